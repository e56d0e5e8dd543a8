package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * Completion capability configuration.
 */
@Marshalled
public class CompletionCapability {
}
