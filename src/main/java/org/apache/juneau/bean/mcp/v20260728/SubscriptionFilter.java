package org.apache.juneau.bean.mcp.v20260728;

import java.util.List;

import org.apache.juneau.commons.utils.Shorts;
import org.apache.juneau.marshall.Marshalled;

/**
 * Notification-type filter carried in {@link SubscriptionsListenRequest#getNotifications() notifications}
 * and {@link SubscriptionsAcknowledgedNotification#getNotifications() notifications}.
 *
 * <ul class='normal'>
 * 	<li>{@link #getToolsListChanged()} / {@link #getPromptsListChanged()} /
 * 		{@link #getResourcesListChanged()} — per-category subscription flags.
 * 	<li>{@link #getResourceSubscriptions()} — the resource URIs or templates being subscribed to.
 * </ul>
 *
 * <h5 class='section'>See Also:</h5>
 * <ul class='spec'>
 * 	<li class='jc'>{@link SubscriptionsListenRequest}
 * 	<li class='jc'>{@link SubscriptionsAcknowledgedNotification}
 * </ul>
 */
@Marshalled
public class SubscriptionFilter {

	/**
	 * The flags are boxed, so null (not sent) stays distinct from an explicit false.
	 */
	private Boolean toolsListChanged;
	private Boolean promptsListChanged;
	private Boolean resourcesListChanged;
	/**
	 * The getter wraps this list in a read-only view, but the setter stores the caller's list
	 * without copying it, so outside changes still show through. Null means no resource
	 * subscriptions were given.
	 */
	private List<String> resourceSubscriptions;

	/**
	 * Returns {@link #toolsListChanged}.
	 *
	 * @return <jk>true</jk> to receive {@code tools/list_changed} notifications.
	 */
	public Boolean getToolsListChanged() { return toolsListChanged; }

	/**
	 * Sets {@link #toolsListChanged}.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public SubscriptionFilter setToolsListChanged(Boolean value) { toolsListChanged = value; return this; }

	/**
	 * Returns {@link #promptsListChanged}.
	 *
	 * @return <jk>true</jk> to receive {@code prompts/list_changed} notifications.
	 */
	public Boolean getPromptsListChanged() { return promptsListChanged; }

	/**
	 * Sets {@link #promptsListChanged}.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public SubscriptionFilter setPromptsListChanged(Boolean value) { promptsListChanged = value; return this; }

	/**
	 * Returns {@link #resourcesListChanged}.
	 *
	 * @return <jk>true</jk> to receive {@code resources/list_changed} notifications.
	 */
	public Boolean getResourcesListChanged() { return resourcesListChanged; }

	/**
	 * Sets {@link #resourcesListChanged}.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public SubscriptionFilter setResourcesListChanged(Boolean value) { resourcesListChanged = value; return this; }

	/**
	 * Returns {@link #resourceSubscriptions} (read-only view).
	 *
	 * @return The resource URIs or templates being subscribed to, or <jk>null</jk>/empty.
	 */
	public List<String> getResourceSubscriptions() { return Shorts.u(resourceSubscriptions); }

	/**
	 * Sets {@link #resourceSubscriptions}.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public SubscriptionFilter setResourceSubscriptions(List<String> value) { resourceSubscriptions = value; return this; }
}
