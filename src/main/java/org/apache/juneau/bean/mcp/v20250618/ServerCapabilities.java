package org.apache.juneau.bean.mcp.v20250618;

import java.util.Map;

import org.apache.juneau.commons.utils.CollectionUtils;
import org.apache.juneau.commons.utils.Shorts;
import org.apache.juneau.marshall.Marshalled;

/**
 * Server capabilities.
 */
@Marshalled
public class ServerCapabilities {

	/**
	 * Each capability stays null until set. A null field and an empty capability object are
	 * different states.
	 */
	private ToolCapability tools;
	private PromptCapability prompts;
	private ResourceCapability resources;
	private LoggingCapability logging;
	private CompletionCapability completions;
	/**
	 * Stays null until set or first put. setExperimental keeps the caller's map, so
	 * putExperimental writes into it, and it fails if that map rejects puts.
	 */
	private Map<String,Object> experimental;

	/**
	 * Gets the <dt>tools</dt> capability.
	 *
	 * @return The tools capability object.
	 * @see #setTools(ToolCapability)
	 */
	public ToolCapability getTools() { return tools; }

	/**
	 * Sets the <dt>tools</dt> capability.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public ServerCapabilities setTools(ToolCapability value) { tools = value; return this; }

	/**
	 * Returns prompts capability.
	 *
	 * @return the prompts capability object.
	 */
	public PromptCapability getPrompts() { return prompts; }

	/**
	 * Sets prompts capability.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public ServerCapabilities setPrompts(PromptCapability value) { prompts = value; return this; }

	/**
	 * Returns resources capability.
	 *
	 * @return the resources capability object.
	 */
	public ResourceCapability getResources() { return resources; }

	/**
	 * Sets resources capability.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public ServerCapabilities setResources(ResourceCapability value) { resources = value; return this; }

	/**
	 * Returns logging capability.
	 *
	 * @return the logging capability object.
	 */
	public LoggingCapability getLogging() { return logging; }

	/**
	 * Sets logging capability.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public ServerCapabilities setLogging(LoggingCapability value) { logging = value; return this; }

	/**
	 * Returns completions capability.
	 *
	 * @return the completions capability object.
	 */
	public CompletionCapability getCompletions() { return completions; }

	/**
	 * Sets completions capability.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public ServerCapabilities setCompletions(CompletionCapability value) { completions = value; return this; }

	/**
	 * Experimental capabilities map.
	 *
	 * @return Experimental capabilities.
	 */
	public Map<String,Object> getExperimental() { return Shorts.u(experimental); }

	/**
	 * Sets experimental.
	 *
	 * @param value New value.
	 * @return This object.
	 */
	public ServerCapabilities setExperimental(Map<String,Object> value) { experimental = value; return this; }

	/**
	 * Adds an experimental capability.
	 *
	 * @param name The capability name.
	 * @param value The capability value.
	 * @return This object.
	 */
	public ServerCapabilities putExperimental(String name, Object value) {
		// Created on the first put, so a server with no experimental entries keeps a null map.
		if (experimental == null) experimental = CollectionUtils.map();
		// A repeated name replaces the earlier value rather than adding a second entry.
		experimental.put(name, value);
		return this;
	}
}
