package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * Logging capability configuration.
 */
@Marshalled
public class LoggingCapability {
}
