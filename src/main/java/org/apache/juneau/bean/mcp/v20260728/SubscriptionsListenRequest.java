package org.apache.juneau.bean.mcp.v20260728;

import org.apache.juneau.marshall.Marshalled;

/**
 * {@code subscriptions/listen} params.
 *
 * <ul class='normal'>
 * 	<li>{@link #getNotifications()} — the notification types the caller wants to subscribe to.
 * </ul>
 *
 * <h5 class='section'>See Also:</h5>
 * <ul class='spec'>
 * 	<li class='jc'>{@link SubscriptionFilter}
 * 	<li class='jc'>{@link SubscriptionsAcknowledgedNotification}
 * </ul>
 */
@Marshalled
public class SubscriptionsListenRequest extends RequestParams<SubscriptionsListenRequest> {

	/**
	 * The filter the caller asks for; the acknowledged notification answers with the same type. It
	 * is null when no filter is set.
	 */
	private SubscriptionFilter notifications;

	/**
	 * Returns {@link #notifications}.
	 *
	 * @return The notification-type subscriptions being requested, or <jk>null</jk>.
	 */
	public SubscriptionFilter getNotifications() { return notifications; }

	/**
	 * Sets {@link #notifications}.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public SubscriptionsListenRequest setNotifications(SubscriptionFilter value) { notifications = value; return this; }
}
