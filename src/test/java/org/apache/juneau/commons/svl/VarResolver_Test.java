/*
 * Tests ${...} var resolution: lookup, defaults, nested vars, escaping, quoted keys, multipart
 * arguments, values holding vars, streamed output, strict versus lenient syntax errors, and stable
 * vars folded into literal text.
 */
package org.apache.juneau.commons.svl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VarResolver_Test {

	static class X extends MapVar {
		/**
		 * Each entry serves a case below: a names key for nesting, 'k,1' needs quoting, empty is a
		 * blank value, and rec holds a var that resolves to v1-r.
		 */
		X() { super("X", Map.of("key", "v1", "a", "key", "k,1", "comma", "empty", "", "rec", "${X:key}-r")); }
	}

	static class StableX extends X {
		@Override protected boolean isStable() { return true; }
	}

	static class M extends MultipartVar {
		M() { super("M"); }
		@Override public String resolve(VarResolverSession session, String[] args) { return String.join("|", args); }
	}

	static String resolve(VarResolver r, String template) {
		return r.compile(template).resolve(r.createSession());
	}

	@Test
	void vars() {
		var r = VarResolver.create().vars(new X(), new M()).build();
		assertEquals("[v1]", resolve(r, "[${X:key}]"));
		assertEquals("fallback", resolve(r, "${X:missing:fallback}"));
		// The inner ${X:a} gives key, so the outer var becomes ${X:key} and yields v1.
		assertEquals("v1", resolve(r, "${X:${X:a}}"));
		assertEquals("${X:key}", resolve(r, "\\${X:key}"));
		assertEquals("comma", resolve(r, "${X:'k,1'}"));
		assertEquals("a|b", resolve(r, "${M:a:b}"));
	}

	@Test
	void defaultsRecursionAndStreaming() throws Exception {
		var r = VarResolver.create().vars(new X()).build();
		// An empty value counts as missing, so the default d is used.
		assertEquals("d", resolve(r, "${X:empty:d}"));
		// Everything after the key's colon is the default, further colons and commas included.
		assertEquals("a:b,c", resolve(r, "${X:missing:a:b,c}"));
		assertEquals("", resolve(r, "${X:missing}"));
		assertEquals("v1-r", resolve(r, "${X:rec}"));
		assertEquals("<v1>", r.compile("<${X:key}>").resolveTo(r.createSession(), new StringWriter()).toString());
		// No var for the default prefix: the marker stays as written.
		assertEquals("${Q:x}", resolve(r, "${Q:x}"));
	}

	@Test
	void strictThrowsWithCaret_lenientKeepsText() {
		var strict = VarResolver.create().strict(true).vars(new X()).build();
		var e = assertThrows(ExprException.class, () -> strict.compile("ab ${X:key"));
		// The caret sits at position 3, where the unterminated ${ begins.
		assertEquals("Unterminated ${ at position 3:\nab ${X:key\n   ^", e.getMessage());
		assertThrows(ExprException.class, () -> strict.compile("$X{key}"));
		var lenient = VarResolver.create().vars(new X()).build();
		assertEquals("ab ${X:key", resolve(lenient, "ab ${X:key"));
		assertEquals("$X{key}", resolve(lenient, "$X{key}"));
	}

	@Test
	void stableVarFoldsButIsStillEncoded() {
		var r = VarResolver.create().vars(new StableX()).build();
		var t = r.compile("a${X:key}b");
		// A stable var folds into the literal at compile time, yet the encoder still wraps its
		// value as [v1]; a value holding another var, or a var that is not stable, stays dynamic.
		assertTrue(t.isLiteral());
		assertEquals("a[v1]b", t.resolve(r.createSession(), s -> "[" + s + "]"));
		assertFalse(r.compile("${X:rec}").isLiteral());
		assertFalse(VarResolver.create().vars(new X()).build().compile("${X:key}").isLiteral());
	}
}
