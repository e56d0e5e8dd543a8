package org.apache.juneau.http.remote;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Identifies an interface used for REST calls using RRPC (REST Remote Procedure Call).
 *
 * <p>
 * Methods on the interface are identified with annotations such as:
 * <ul class='spaced-list'>
 * 	<li class='ji'>
 * 		{@link RemoteGet @RemoteGet} - GET requests
 * 	<li class='ji'>
 * 		{@link RemotePut @RemotePut} - PUT requests
 * 	<li class='ji'>
 * 		{@link RemotePost @RemotePost} - POST requests
 * 	<li class='ji'>
 * 		{@link RemoteDelete @RemoteDelete} - DELETE requests
 * </ul>
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Remote {

	/**
	 * Specifies the bean class for request headers.
	 *
	 * @return The bean class for request headers.
	 */
	Class<?> headerList() default Void.class;

	/**
	 * Specifies the static headers that should be added to each request.
	 *
	 * @return The static headers that should be added to each request.
	 */
	String[] headers() default {};

	/**
	 * Specifies the query data that should be added to each request.
	 *
	 * @return The query data.
	 */
	String[] queryData() default {};

	/**
	 * Specifies the form data that should be added to each request.
	 *
	 * @return The form data.
	 */
	String[] formData() default {};

	/**
	 * Specifies the path to append to the base URI.
	 *
	 * @return The path.  Never <jk>null</jk>.
	 */
	String path() default "";

	/**
	 * Same as {@link #path()}.
	 *
	 * @return The path.  Never <jk>null</jk>.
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
	 * @return The Content-Type header value.  Never <jk>null</jk>.
	 */
	String contentType() default "";

	/**
	 * Specifies the Accept header value to get.
	 *
	 * @return The Accept header value to get.  Never <jk>null</jk>.
	 */
	String accept() default "";

	/**
	 * Specifies the API version.
	 *
	 * @return The API version.  Never <jk>null</jk>.
	 */
	String version() default "";

	/**
	 * Specifies the header name to use for the API version.
	 *
	 * @return The API version header name.  Never <jk>null</jk>.
	 */
	String versionHeader() default "";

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

	/**
	 * Specifies whether requests to private URLs are allowed.
	 *
	 * @return <jk>true</jk> if private URLs are allowed.
	 */
	boolean allowPrivateUrls() default false;
}
