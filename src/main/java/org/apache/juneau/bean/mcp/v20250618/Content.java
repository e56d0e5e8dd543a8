package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * Content subtypes.
 */
@Marshalled(typePropertyName="type", dictionary={TextContent.class})
public interface Content {
}
