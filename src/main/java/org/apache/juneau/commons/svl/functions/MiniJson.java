package org.apache.juneau.commons.svl.functions;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.juneau.commons.svl.JsonValueFormatter;

/**
 * A small JSON reader and writer for the {@link JsonFunctions}.
 */
public final class MiniJson {

	private static final JsonValueFormatter WRITER = new JsonValueFormatter(Integer.MAX_VALUE, false);

	private final String s;
	private int i;

	private MiniJson(String s) {
		this.s = s;
	}

	/**
	 * Parses JSON: objects become insertion-ordered maps, arrays lists; text that is not JSON is taken as a plain
	 * string.
	 *
	 * @param json The text.
	 * @return The value, or <jk>null</jk> for <jk>null</jk> or blank text.
	 */
	public static Object parse(String json) {
		if (json == null || json.isBlank())
			return null;
		try {
			var p = new MiniJson(json);
			var v = p.value();
			p.ws();
			if (p.i == json.length())
				return v;
		} catch (RuntimeException e) { /* not JSON */ }
		return json;
	}

	/**
	 * Renders a value: a string as its own text, anything else as compact JSON.
	 *
	 * @param o The value.
	 * @return The text.
	 */
	public static String render(Object o) {
		return o == null ? "null" : WRITER.apply(o);
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private boolean eat(char c) {
		ws();
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (! eat(c))
			throw new IllegalArgumentException();
	}

	private Object value() {
		ws();
		var c = s.charAt(i);
		if (c == '{') {
			i++;
			var m = new LinkedHashMap<String,Object>();
			if (! eat('}')) {
				do {
					ws();
					var k = string();
					expect(':');
					m.put(k, value());
				} while (eat(','));
				expect('}');
			}
			return m;
		}
		if (c == '[') {
			i++;
			var l = new ArrayList<Object>();
			if (! eat(']')) {
				do
					l.add(value());
				while (eat(','));
				expect(']');
			}
			return l;
		}
		if (c == '"')
			return string();
		for (var w : new String[] {"true", "false", "null"})
			if (s.startsWith(w, i)) {
				i += w.length();
				return w.equals("null") ? null : Boolean.valueOf(w);
			}
		var st = i;
		while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0)
			i++;
		var n = s.substring(st, i);
		return n.matches("-?\\d+") ? (Object)Long.valueOf(n) : (Object)Double.valueOf(n);
	}

	private String string() {
		if (s.charAt(i++) != '"')
			throw new IllegalArgumentException();
		var sb = new StringBuilder();
		for (var c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
			if (c == '\\') {
				c = s.charAt(i++);
				switch (c) {
					case 'n' -> c = '\n';
					case 't' -> c = '\t';
					case 'r' -> c = '\r';
					case 'b' -> c = '\b';
					case 'f' -> c = '\f';
					case 'u' -> { c = (char)Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
					default -> { /* '"', '\\', '/' stand for themselves */ }
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
