package org.apache.juneau.bean.mcp.v20260728;

import org.apache.juneau.marshall.Marshalled;

/**
 * {@code notifications/tools/list_changed} — the server's tool set changed (2026-07-28).
 */
@Marshalled
public class ToolsListChangedNotification extends RequestParams<ToolsListChangedNotification> {}
