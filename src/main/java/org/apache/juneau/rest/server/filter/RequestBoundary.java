package org.apache.juneau.rest.server.filter;

import jakarta.servlet.http.HttpServletRequest;

/**
 * A boundary that decides whether a servlet request may pass.
 */
public interface RequestBoundary {

	/**
	 * Decides whether the request may pass.
	 *
	 * @param req The request.  Must not be <jk>null</jk>.
	 * @return {@link BoundaryResult#ALLOWED}, or the refusal.
	 */
	BoundaryResult check(HttpServletRequest req);

	/**
	 * Returns the token a page serving this request must send back in the {@link #csrfHeader()} header.
	 *
	 * @param req The request.  Must not be <jk>null</jk>.
	 * @return The token.
	 */
	String tokenFor(HttpServletRequest req);

	/**
	 * Returns the request header that carries the token.
	 *
	 * @return The header name.
	 */
	String csrfHeader();
}
