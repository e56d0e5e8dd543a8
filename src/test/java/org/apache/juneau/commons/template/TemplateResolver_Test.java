package org.apache.juneau.commons.template;

import static org.apache.juneau.commons.template.Destinations.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.apache.juneau.commons.svl.ExprException;
import org.apache.juneau.commons.svl.Structure;
import org.junit.jupiter.api.Test;

class TemplateResolver_Test {

	private static final Map<String,Object> SCOPE = Map.of("name", "Ann", "v", "<a & \"b\">", "xs", List.of("a<b", "c"), "b", "q",
		"cols", List.of("key", "val"), "rows", List.of(List.of(1, "x y")),
		"items", List.of(Map.of("name", "Bo", "age", 40), Map.of("name", "Cy", "age", 20)));

	private static String render(TemplateResolver r, String template) {
		return r.render(r.parse(template), SCOPE);
	}

	@Test
	void renderWithScope() {
		var d = TemplateResolver.DEFAULT;
		assertEquals("Hello Ann", render(d, "Hello ${name}"));
		assertEquals("Hello ", d.render(d.parse("Hello ${name}"), null));
		assertEquals("[\"Bo\"] of 2", render(d, "#{items.?[age > 30].![name]} of #{size(items)}"));
	}

	@Test
	void structuresThroughDestinations() {
		var t = "${v}|#{ul(xs)}|#{ol(xs)}|#{block(b)}|#{table(cols, rows)}";
		var expected = Map.of(
			HTML, "&lt;a &amp; &quot;b&quot;&gt;|<ul><li>a&lt;b</li><li>c</li></ul>|<ol><li>a&lt;b</li><li>c</li></ol>|<blockquote>q</blockquote>"
				+ "|<table><thead><tr><th>key</th><th>val</th></tr></thead><tbody><tr><td>1</td><td>x y</td></tr></tbody></table>",
			MARKDOWN, "\\<a \\& \"b\"\\>|- a\\<b\n- c|1. a\\<b\n2. c|> q|| key | val |\n| --- | --- |\n| 1 | x y |",
			PLAIN_TEXT, "<a & \"b\">|- a<b\n- c|1. a<b\n2. c|> q|key  val\n---  ---\n1    x y",
			JSON_STRING, "<a & \\\"b\\\">|- a<b\\n- c|1. a<b\\n2. c|> q|key  val\\n---  ---\\n1    x y",
			URL_COMPONENT, "%3Ca%20%26%20%22b%22%3E|-%20a%3Cb%0A-%20c|1.%20a%3Cb%0A2.%20c|%3E%20q|key%20%20val%0A---%20%20---%0A1%20%20%20%20x%20y");
		expected.forEach((d, s) -> assertEquals(s, render(TemplateResolver.create().destination(d).build(), t), d.name()));
		// A column narrower than the rule's three dashes is padded to them.
		assertEquals("k    v\n---  ---\n1    x", render(TemplateResolver.create().destination(PLAIN_TEXT).build(), "#{table(list('k','v'), list(list(1,'x')))}"));
		// A caller's renderer takes precedence over the destination's; the destination still encodes values.
		var r = TemplateResolver.create().destination(HTML)
			.structureRenderer((s, f) -> s.kind() + f.apply(s.kind() == Structure.Kind.TABLE ? s.rows() : s.items())).build();
		assertEquals("&lt;a &amp; &quot;b&quot;&gt;|UL[\"a<b\",\"c\"]|OL[\"a<b\",\"c\"]|BLOCK[\"q\"]|TABLE[[1,\"x y\"]]", render(r, t));
	}

	@Test
	void functionAllowlist() {
		var t = "#{replaceRegex('a-b', '-', '+')}";
		assertEquals(t, render(TemplateResolver.DEFAULT, t));
		var e = assertThrows(ExprException.class, () -> TemplateResolver.create().strict(true).build().parse("x " + t));
		assertEquals("function 'replaceRegex' is not permitted", e.getBaseMessage());
		assertEquals(4, e.getPos());
		assertEquals("a+b", render(TemplateResolver.create().allowFunctions("replaceRegex").build(), t));
		assertEquals("a+b #{size(xs)}", render(TemplateResolver.create().allowOnlyFunctions("replaceRegex").build(), t + " #{size(xs)}"));
		assertThrows(IllegalArgumentException.class, () -> TemplateResolver.create().allowFunctions("*"));
		assertThrows(IllegalArgumentException.class, () -> TemplateResolver.create().allowOnlyFunctions("upper", " * "));
	}

	@Test
	void checkAndValidate() {
		var cat = TemplateCatalog.create().fields("name", "user").list("items", FieldCatalog.of("name")).build();
		var d = TemplateResolver.DEFAULT;
		assertEquals(List.of(
			new TemplateProblem(2, 5, "unknown name 'nme'"),
			new TemplateProblem(17, 20, "unknown field 'age' in list 'items'"),
			new TemplateProblem(32, 33, "'user' is not a declared list"),
			new TemplateProblem(38, 42, "unknown or denied function 'nope'"),
			new TemplateProblem(47, 53, "Unexpected end of expression")),
			d.check("${nme} #{items.![age]} #{user.![x]} #{nope(1)} #{1 +}", cat));
		assertEquals(List.of(), d.check("${name} #{items.![name]}", cat));
		var loose = TemplateCatalog.create().allowUnknownFunctions(true).build();
		assertEquals(List.of(), d.check("#{nope(1)}", loose));
		assertEquals(List.of(new TemplateProblem(8, 9, "Unexpected end of expression")),
			TemplateResolver.create().strict(true).build().check("ab #{1 +}", cat));

		var e = assertThrows(TemplateValidationException.class, () -> d.validate("${nme} #{1 +}", cat));
		assertEquals(List.of(new TemplateProblem(2, 5, "unknown name 'nme'"), new TemplateProblem(7, 13, "Unexpected end of expression")), e.problems());
		assertEquals("Template has 2 problem(s)\n  at 2-5: unknown name 'nme'\n  at 7-13: Unexpected end of expression", e.getMessage());
		assertEquals("Hi Ann", d.render(d.validate("Hi ${name}", cat), SCOPE));
	}

	@Test
	void foreignTemplateRefused() {
		var p = TemplateResolver.DEFAULT.parse("x");
		var e = assertThrows(IllegalArgumentException.class, () -> TemplateResolver.create().build().render(p, SCOPE));
		assertEquals("template was parsed by a different TemplateResolver", e.getMessage());
	}

	@Test
	void encoders() {
		var md = MARKDOWN.encoder();
		assertEquals("\\- a-b + c", md.apply("- a-b + c"));
		assertEquals("12\\) x 3\\) y", md.apply("12) x 3) y"));
		assertEquals("a b \\*c\\* see http\\://x\\.y ", md.apply("\n a \t\r\n b\u0007 *c* see http://x.y  "));
		assertEquals("a\nb\tc", PLAIN_TEXT.encoder().apply("a\r\nb\u0000\u001b\u007F\tc"));
		assertEquals("\\\"\\\\\\n\\r\\t\\b\\f\\u0001\\u007f\\u2028x", JSON_STRING.encoder().apply("\"\\\n\r\t\b\f\u0001\u007F\u2028x"));
	}
}
