package org.apache.juneau.bean.jsonschema;

import org.apache.juneau.marshall.Marshalled;

/**
 * A JSON Schema document, such as a tool's input or output schema.
 *
 * @param <T> The schema type.
 */
@Marshalled
public class JsonSchema<T> {
}
