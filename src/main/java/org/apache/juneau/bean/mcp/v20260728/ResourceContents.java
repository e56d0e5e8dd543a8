package org.apache.juneau.bean.mcp.v20260728;

import org.apache.juneau.marshall.Marshalled;

/**
 * Resource contents subtypes (2026-07-28).
 */
@Marshalled(typePropertyName="type", dictionary={TextResourceContents.class})
public interface ResourceContents {
}
