package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * Resource contents subtypes.
 */
@Marshalled(typePropertyName="type", dictionary={TextResourceContents.class, BlobResourceContents.class})
public interface ResourceContents {
}
