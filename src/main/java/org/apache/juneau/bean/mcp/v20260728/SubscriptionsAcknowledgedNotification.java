package org.apache.juneau.bean.mcp.v20260728;

import org.apache.juneau.marshall.Marshalled;

/**
 * {@code notifications/subscriptions/acknowledged} — the server's confirmation of a listener's
 * subscription set.
 *
 * <p>
 * Carries the effective {@link #getNotifications() notifications} filter:
 * <ul class='normal'>
 * 	<li>{@link #getNotifications()} — the echoed subscription-type filter from the server.
 * </ul>
 *
 * <h5 class='section'>See Also:</h5>
 * <ul class='spec'>
 * 	<li class='jc'>{@link SubscriptionFilter}
 * 	<li class='jc'>{@link SubscriptionsListenRequest}
 * </ul>
 */
@Marshalled
public class SubscriptionsAcknowledgedNotification extends RequestParams<SubscriptionsAcknowledgedNotification> {

	/**
	 * Uses the same filter type as the listen request, so the server can echo back the set it
	 * accepted. It is null when the notification carries no filter.
	 */
	private SubscriptionFilter notifications;

	/**
	 * Returns {@link #notifications}.
	 *
	 * @return The notification-type filter echoed by the server, or <jk>null</jk>.
	 */
	public SubscriptionFilter getNotifications() { return notifications; }

	/**
	 * Sets {@link #notifications}.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public SubscriptionsAcknowledgedNotification setNotifications(SubscriptionFilter value) { notifications = value; return this; }
}
