package org.apache.juneau.http.remote;

/**
 * Represents what parts of the response to return in a method call.
 */
public enum RemoteReturn {

	/**
	 * The remote method returns the body of the response.
	 * This is the default value.
	 */
	BODY,

	/**
	 * The remote method returns the status code.
	 */
	STATUS,

	/**
	 * The remote method returns a typed bean.
	 */
	BEAN,

	/**
	 * The remote method returns the response object.
	 */
	RESPONSE,

	/**
	 * The remote method returns nothing.
	 */
	NONE;
}
