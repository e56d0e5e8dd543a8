package org.apache.juneau.rest.server.filter;

/**
 * The decision of a {@link RequestBoundary}.
 *
 * @param reason The refusal reason, or <jk>null</jk> when the request may pass.
 * @param status The HTTP status of a refusal, or 200 when the request may pass.
 * @param message The refusal message, or <jk>null</jk> when the request may pass.
 */
public record BoundaryResult(BoundaryReason reason, int status, String message) {

	/** The request may pass. */
	public static final BoundaryResult ALLOWED = new BoundaryResult(null, 200, null);
}
