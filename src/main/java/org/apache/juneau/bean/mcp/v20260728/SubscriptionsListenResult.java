package org.apache.juneau.bean.mcp.v20260728;

import org.apache.juneau.marshall.Marshalled;

/**
 * Final result of a {@code subscriptions/listen} request.
 *
 * <p>
 * It carries no fields of its own.
 *
 * <h5 class='section'>See Also:</h5>
 * <ul class='spec'>
 * 	<li class='jc'>{@link SubscriptionsListenRequest}
 * 	<li class='jc'>{@link SubscriptionsAcknowledgedNotification}
 * </ul>
 */
@Marshalled
public class SubscriptionsListenResult extends Result<SubscriptionsListenResult> {}
