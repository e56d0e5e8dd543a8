package org.apache.juneau.http.remote;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.juneau.commons.AnnotationGroup;

/**
 * Identifies the method as a DELETE endpoint.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@AnnotationGroup(RemoteOp.class)
public @interface RemoteDelete {

	/**
	 * Specifies the URI path.
	 *
	 * @return The URI path.
	 */
	String path() default "";

	/**
	 * Specifies what part of the response to return.
	 *
	 * @return What part of the response to return.
	 */
	RemoteReturn returns() default RemoteReturn.BODY;

	/**
	 * Specifies the URI path.
	 *
	 * Same as {@link #path()}.
	 *
	 * @return The URI path.
	 */
	String value() default "";

	/**
	 * Specifies the base URL to append to the request path.
	 *
	 * @return The REST interface URL.  Never <jk>null</jk>.
	 */
	String baseUrl() default "";

	/**
	 * Specifies the Content-Type header value to set in the request.
	 *
	 * @return The Content-Type header value to set in the request.
	 */
	String contentType() default "";

	/**
	 * Specifies the Accept header value to get.
	 *
	 * @return The Accept header value to get.
	 */
	String accept() default "";

	/**
	 * Specifies headers that should be added to the request.
	 *
	 * @return The headers.
	 */
	String[] headers() default {};

	/**
	 * Specifies query variables to add to the URI.
	 *
	 * @return The query variables to add to the URI.
	 */
	String[] queryData() default {};

	/**
	 * Specifies form post parameters to add to the message body.
	 *
	 * @return The form post parameters to add to the message body.
	 */
	String[] formData() default {};

	/**
	 * Specifies interceptor classes to use with the requests.
	 *
	 * @return The interceptors for this request.
	 */
	Class<?>[] interceptors() default {};

	/**
	 * Specifies a timeout for the request.
	 *
	 * @return The timeout.
	 */
	String timeout() default "";

	/**
	 * Specifies the number of times to retry the same request.
	 *
	 * @return The number of retries.
	 */
	int retries() default 0;

	/**
	 * Specifies whether non-idempotent requests may be retried.
	 *
	 * @return <jk>true</jk> if non-idempotent requests may be retried.
	 */
	boolean retryNonIdempotent() default false;

	/**
	 * Specifies whether this proxy should throw an exception on an error response.
	 *
	 * @return <jk>true</jk> if an exception should be thrown on an error response.
	 */
	boolean throwOnError() default false;
}
