/*
 * Tests the #{...} expression language run by VarResolver: arithmetic, conditionals, selection and
 * projection over collections, built-in functions, and vars and typed var values inside
 * expressions. It also checks strict versus lenient error handling, function allowlists, argument
 * counts, short-circuit operators, collection-size and nesting limits, and the folding of constant
 * expressions at compile time. Each eval compiles the template and resolves it in a new session
 * whose scope looks names up in SCOPE.
 */
package org.apache.juneau.commons.svl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExprEvaluator_Test {

	static class X extends MapVar {
		X() { super("X", Map.of("key", "v1")); }
	}

	/**
	 * people holds ann aged 40 and bob aged 20, so the filter age > 30 keeps only ann.
	 */
	static final Map<String,Object> SCOPE = Map.of("a", 5, "people", List.of(Map.of("name", "ann", "age", 40), Map.of("name", "bob", "age", 20)));

	static VarResolver.Builder builder() {
		return VarResolver.create().defaultFunctions().vars(new X());
	}

	static String eval(VarResolver r, String template) {
		return r.compile(template).resolve(r.createSession().scope(SCOPE::get));
	}

	@Test
	void expressions() {
		var r = builder().build();
		assertEquals("7", eval(r, "#{1 + 2 * 3}"));
		assertEquals("big", eval(r, "#{a > 2 ? 'big' : 'small'}"));
		// .?[...] keeps the matching elements and .![...] maps each one to its name, giving a JSON
		// array.
		assertEquals("[\"ann\"]", eval(r, "#{people.?[age > 30].![name]}"));
		assertEquals("[1,2]", eval(r, "#{take(list(1,2,3), 2)}"));
		assertEquals("2", eval(r, "#{jsonPath('{\"a\":[1,2]}', '/a/1')}"));
		// The var ${X:key} resolves first, to v1, and then the expression appends '!'.
		assertEquals("v1!", eval(r, "#{${X:key} + '!'}"));
		// Operators can also be called as functions: $op.add(1, 2) gives 3.
		assertEquals("3", eval(r, "#{$op.add(1, 2)}"));
		// A var's typed value reaches the expression; a missing key still gives the default.
		var t = new DefaultingVar("T") {
			@Override public String resolve(VarResolverSession s, String k) { return k.equals("num") ? "41" : null; }
			@Override public Object resolveValue(VarResolverSession s, String k) { return k.equals("num") ? 41L : null; }
		};
		var u = new SimpleVar("U") {
			@Override public String resolve(VarResolverSession s, String k) { return "41"; }
			@Override public Object resolveValue(VarResolverSession s, String k) { return 41L; }
		};
		// T gives the typed Long 41, so adding 1 yields 42 by arithmetic; T's missing key falls
		// back to dflt, and U, a SimpleVar, also feeds its typed value into the sum.
		assertEquals("42 dflt 42", eval(builder().vars(t, u).build(), "#{${T:num} + 1} #{${T:missing:dflt}} #{${U:n} + 1}"));
		// The value formatter renders a Structure as its kind followed by its items, so
		// ul(list('a','b')) prints UL[a, b] rather than the encoder's enc.
		var s = r.createSession().valueFormatter(v -> v instanceof Structure x ? x.kind() + "" + x.items() : "" + v);
		assertEquals("UL[a, b]", r.compile("#{ul(list('a','b'))}").resolve(s, v -> "enc"));
	}

	@Test
	void strictErrorsPointAtFault_lenientKeepsText() {
		var strict = builder().strict(true).build();
		var e = assertThrows(ExprException.class, () -> strict.compile("x #{1 +}"));
		// The caret sits under position 7, the end of "x #{1 +}", where the parser ran out of
		// input.
		assertEquals("Unexpected end of expression at position 7:\nx #{1 +}\n       ^", e.getMessage());
		e = assertThrows(ExprException.class, () -> strict.compile("#{nope(1)}"));
		assertTrue(e.getMessage().startsWith("unknown function 'nope' at position 2"), e.getMessage());
		e = assertThrows(ExprException.class, () -> eval(strict, "#{a.b}"));
		// This error arises at resolve time, and its position counts within the expression text
		// a.b, not within the template.
		assertTrue(e.getMessage().startsWith("no property 'b' on Integer at position 1:\na.b\n ^"), e.getMessage());
		var lenient = builder().build();
		// Lenient mode leaves a malformed expression or an unknown call as written, and gives an
		// empty string for a missing property.
		assertEquals("x #{1 +}", eval(lenient, "x #{1 +}"));
		assertEquals("#{nope(1)}", eval(lenient, "#{nope(1)}"));
		assertEquals("", eval(lenient, "#{a.b}"));
		// With this allowlist only list and the operators matching $op.a* pass, so add works,
		// while sub and take are refused at compile time.
		var denied = builder().strict(true).allowFunctions("list", "$op.a*").build();
		e = assertThrows(ExprException.class, () -> denied.compile("#{take(list(1), 1)}"));
		assertTrue(e.getMessage().startsWith("function 'take' is not permitted"), e.getMessage());
		e = assertThrows(ExprException.class, () -> denied.compile("#{1 - 1}"));
		assertTrue(e.getMessage().startsWith("operator '$op.sub' is not permitted"), e.getMessage());
		assertEquals("[1]3", eval(denied, "#{list(1)}#{1 + 2}"));
		// In lenient mode a denied function leaves its expression as written.
		assertEquals("#{take(list(1), 1)}", eval(builder().allowFunctions("list").build(), "#{take(list(1), 1)}"));
	}

	@Test
	void operatorRules() {
		var r = builder().build();
		// Arity is checked even in lenient mode.
		assertTrue(assertThrows(ExprException.class, () -> eval(r, "#{take(list(1))}")).getMessage().contains("expected 2..2 argument(s), got 1"));
		// Division by zero throws even in lenient mode, whereas 1.0 / 0 gives Infinity and 7 / 2
		// stays integral at 3.
		assertTrue(assertThrows(ExprException.class, () -> eval(r, "#{a / 0}")).getMessage().startsWith("Operator '/' division by zero"));
		// Adding 1 to Long.MAX_VALUE gives 9223372036854775808, so the sum widens rather than
		// wrapping to a negative value.
		assertEquals("Infinity 3 3.5 9223372036854775808", eval(r, "#{1.0 / 0} #{7 / 2} #{7.0 / 2} #{9223372036854775807 + 1}"));
		// The right side is not evaluated when the left side decides.
		assertEquals("false true d", eval(r, "#{a < 0 and a / 0 > 1} #{a > 0 or a / 0 > 1} #{missing ?: 'd'}"));
		var strict = builder().strict(true).build();
		// Safe navigation with ?. gives empty for a missing base, while plain . throws in strict
		// mode.
		assertEquals("", eval(strict, "#{missing?.name}"));
		assertThrows(ExprException.class, () -> eval(strict, "#{missing.name}"));
		assertEquals("ann 2 true", eval(strict, "#{people[0].name} #{size(people)} #{'abc' matches 'a.*'}"));
	}

	@Test
	void collectionSizeAndDepthLimits() {
		var lenient = builder().maxCollectionSize(2).build();
		// In lenient mode a selection or list longer than 2 is cut to its first two elements; the
		// inner list(1,2,3) is still too long, so take throws in strict mode as well.
		assertEquals("[1,2] [1,2] [1]", eval(lenient, "#{list(1,2,3).?[true]} #{list(1,2,3)} #{take(list(1,2,3), 1)}"));
		var strict = builder().maxCollectionSize(2).strict(true).build();
		assertTrue(assertThrows(ExprException.class, () -> eval(strict, "#{list(1,2,3).?[true]}")).getMessage().contains("exceeds maxCollectionSize 2"));
		assertTrue(assertThrows(ExprException.class, () -> eval(strict, "#{list(1,2,3)}")).getMessage().contains("exceeds the limit of 2"));
		assertTrue(assertThrows(ExprException.class, () -> eval(strict, "#{take(list(1,2,3), 1)}")).getMessage().contains("exceeds the limit of 2"));
		// One hundred nested parentheses exceed the depth limit: strict compile throws, while
		// lenient mode keeps the template text.
		var deep = "#{" + "(".repeat(100) + "1" + ")".repeat(100) + "}";
		assertTrue(assertThrows(ExprException.class, () -> strict.compile(deep)).getMessage().startsWith("expression nested too deeply"));
		assertEquals(deep, eval(lenient, deep));
	}

	@Test
	void constantPartsFold() {
		var r = builder().build();
		// A template whose only expression uses constants folds to a literal; a scope name or a
		// call to size keeps it dynamic.
		assertTrue(r.compile("x#{1 + 2 * 3}y").isLiteral());
		assertEquals("x7y", r.compile("x#{1 + 2 * 3}y").resolve(r.createSession(), s -> "enc"));
		assertFalse(r.compile("#{a + 1}").isLiteral());
		assertFalse(r.compile("#{size(list(1))}").isLiteral());
		assertEquals("6", eval(r, "#{a + 1}"));
	}
}
