package org.apache.juneau.bean.mcp.v20260728;

import org.apache.juneau.marshall.Marshalled;

/**
 * Content block subtypes (2026-07-28).
 */
@Marshalled(typePropertyName="type", dictionary={TextContent.class})
public interface Content {
}
