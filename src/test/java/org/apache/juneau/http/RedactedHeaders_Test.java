/*
 * Tests masking of sensitive HTTP header values and query parameters. Header checks match names
 * without regard to case, either against a built-in list or against a set the caller passes in.
 * Query redaction replaces only the values of matching parameters and leaves the rest of the
 * string as it was written.
 */
package org.apache.juneau.http;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RedactedHeaders_Test {

	@Test
	void headers() {
		assertTrue(RedactedHeaders.isSensitive("authorization"));
		assertFalse(RedactedHeaders.isSensitive("Accept"));
		assertFalse(RedactedHeaders.isSensitive(null));
		assertEquals(RedactedHeaders.REDACTED, RedactedHeaders.redact("COOKIE", "a=b"));
		assertEquals("text/html", RedactedHeaders.redact("Accept", "text/html"));
		assertEquals(RedactedHeaders.REDACTED, RedactedHeaders.redact("X-Mine", "v", Set.of("x-mine")));
		// Passing a null name set redacts nothing, so even Authorization comes back unchanged.
		assertEquals("v", RedactedHeaders.redact("Authorization", "v", null));
		assertFalse(RedactedHeaders.isSensitive("a", java.util.Arrays.asList((String)null)));
	}

	@Test
	void queryStrings() {
		var d = RedactedHeaders.DEFAULT_QUERY_PARAMS;
		assertEquals("Token=[REDACTED]&page=2", RedactedHeaders.redactQueryString("Token=abc&page=2", d));
		// The escaped name still matches 'token' and keeps its escaped spelling in the output; a
		// value containing '=' on another parameter is left whole.
		assertEquals("%74oken=[REDACTED]&x=y=z", RedactedHeaders.redactQueryString("%74oken=abc&x=y=z", d));
		assertEquals("token&a=1&", RedactedHeaders.redactQueryString("token&a=1&", d));
		// A bad escape such as %zz does not stop the scan, and the later parameter is still
		// redacted.
		assertEquals("%zz=1&key+=[REDACTED]", RedactedHeaders.redactQueryString("%zz=1&key+=s", d));
		assertEquals("q=1", RedactedHeaders.redactQueryString("q=1", List.of()));
		assertNull(RedactedHeaders.redactQueryString(null, d));
		// Caller-supplied names replace the defaults rather than adding to them, so 'token' passes
		// through here.
		assertEquals("mine=[REDACTED]&token=t", RedactedHeaders.redactQueryString("mine=1&token=t", Set.of("MINE")));
	}
}
