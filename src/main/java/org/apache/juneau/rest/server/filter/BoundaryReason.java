package org.apache.juneau.rest.server.filter;

/**
 * The reasons a boundary policy refuses a request.
 */
public enum BoundaryReason {

	// ------------------------------------------------------------------------
	// Host
	// ------------------------------------------------------------------------

	/** The {@code Host} is not one of the trusted hosts. */
	HOST_MISMATCH,

	/** No {@code Host} is present. */
	HOST_MISSING,

	/** The {@code Host} is not a well-formed authority. */
	HOST_MALFORMED,

	/** The {@code Host} is not allowed. */
	HOST_NOT_ALLOWED,

	// ------------------------------------------------------------------------
	// Origin consistency
	// ------------------------------------------------------------------------

	/** {@code Origin} is absent. */
	ORIGIN_MISSING,

	/** {@code Origin: null} is present. */
	ORIGIN_NULL,

	/** {@code Origin} does not match the request origin. */
	ORIGIN_MISMATCH,

	/** {@code Sec-Fetch-Site} is not {@code same-origin}. */
	FETCH_SITE_NOT_SAME_ORIGIN,

	/** A simple request carries no {@code Origin}. */
	SIMPLE_REQUEST_WITHOUT_ORIGIN,

	/** The body media type is not {@code application/json}. */
	CONTENT_TYPE_NOT_JSON,

	// ------------------------------------------------------------------------
	// CSRF token
	// ------------------------------------------------------------------------

	/** No CSRF token is present. */
	CSRF_TOKEN_MISSING,

	/** The CSRF token does not verify against the expected token. */
	CSRF_TOKEN_MISMATCH,

	// ------------------------------------------------------------------------
	// Forwarded headers
	// ------------------------------------------------------------------------

	/** The forwarded claim carries no host. */
	FORWARDED_HOST_MISSING,

	/** The forwarded claim carries no proto. */
	FORWARDED_PROTO_MISSING,

	/** The forwarded host, or the {@code Forwarded} field itself, cannot be parsed. */
	FORWARDED_HOST_MALFORMED,

	/** The forwarded proto cannot be parsed or is not {@code http} or {@code https}. */
	FORWARDED_PROTO_MALFORMED,

	/** The claim carries fewer entries than the configured hop count. */
	FORWARDED_HOPS_INSUFFICIENT,

	/** {@code X-Forwarded-Host} and {@code X-Forwarded-Proto} carry different numbers of entries. */
	FORWARDED_HOPS_MISMATCH,

	/** The forwarded chain does not match the configured proxy chain. */
	FORWARDED_CONTAINER_MISMATCH,

	/** The directly-connected peer is not a trusted proxy. */
	FORWARDED_PEER_NOT_TRUSTED;
}
