package org.apache.juneau.commons.template;

import java.util.List;
import java.util.StringJoiner;
import java.util.function.Function;

import org.apache.juneau.commons.svl.Structure;
import org.apache.juneau.commons.svl.functions.EncodingFunctions;

/**
 * Stock {@link Destination Destinations}.
 *
 * <p>
 * Each pairs the target's boundary {@link Destination#encoder() encoder} with its native
 * {@link Destination#renderer() structure rendering}.
 */
public final class Destinations {

	private Destinations() {}

	/** HTML body/attribute context: escaped text, {@code <ul>} / {@code <ol>} / {@code <table>} / {@code <blockquote>}. */
	public static final Destination HTML = new Destination("html", Destinations::htmlEncode, Destinations::renderHtml);

	/**
	 * Markdown: inline-ready text (single-line, leading block syntax escaped), real Markdown structure.
	 */
	public static final Destination MARKDOWN = new Destination("markdown", Destinations::markdownEncode, Destinations::renderMarkdown);

	/** Plain text: control characters stripped; lists, block quotes and padded tables in text form. */
	public static final Destination PLAIN_TEXT = new Destination("plain-text", Destinations::plainEncode, Destinations::renderPlain);

	/** A value slotted into a JSON string: JSON string escaping only; structures are rendered plain first. */
	public static final Destination JSON_STRING = new Destination("json-string", Destinations::jsonEncode, (s, t) -> jsonEncode(renderPlain(s, t)));

	/** A value slotted into a URL: percent-encoding; structures are rendered plain first. */
	public static final Destination URL_COMPONENT = new Destination("url-component", Destinations::urlEncode, (s, t) -> urlEncode(renderPlain(s, t)));

	/**
	 * One shared encoder instance is used for all calls.
	 */
	private static final EncodingFunctions.HtmlEscape HTML_ESCAPE = new EncodingFunctions.HtmlEscape();
	private static final EncodingFunctions.UrlEncode URL_ENCODE = new EncodingFunctions.UrlEncode();

	private static String htmlEncode(String s) {
		return HTML_ESCAPE.invoke(s);
	}

	/**
	 * The URL-component encoder, built on {@link EncodingFunctions.UrlEncode}, with {@code +} replaced
	 * by {@code %20} so that a space stays a space in a URL path.
	 */
	private static String urlEncode(String s) {
		return URL_ENCODE.invoke(s).replace("+", "%20");
	}

	private static String plainEncode(String s) {
		var sb = new StringBuilder(s.length());
		for (var i = 0; i < s.length(); i++) {
			var c = s.charAt(i);
			// CR, the other C0 controls and DEL are dropped, while newline and tab are kept.
			// "a\r\nb" becomes "a\nb".
			if (c == '\n' || c == '\t' || (c >= 0x20 && c != 0x7F))
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Emits a JSON string literal <b>body</b> (without the surrounding quotes).
	 *
	 * <p>
	 * Control characters, DEL and the Unicode line/paragraph separators (U+2028/U+2029) are escaped
	 * as {@code \\uXXXX} alongside the quote and backslash escapes.
	 */
	private static String jsonEncode(String s) {
		// The extra 8 chars leave room for a few escapes before the builder has to grow.
		var sb = new StringBuilder(s.length() + 8);
		for (var i = 0; i < s.length(); i++) {
			var c = s.charAt(i);
			switch (c) {
				case '"' -> sb.append("\\\"");
				case '\\' -> sb.append("\\\\");
				case '\n' -> sb.append("\\n");
				case '\r' -> sb.append("\\r");
				case '\t' -> sb.append("\\t");
				case '\b' -> sb.append("\\b");
				case '\f' -> sb.append("\\f");
				default -> {
					if (c < 0x20 || c == 0x7F || c == '\u2028' || c == '\u2029')
						sb.append(String.format("\\u%04x", (int)c));
					else
						sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Emits single-line Markdown text.
	 *
	 * <p>
	 * Whitespace runs collapse to one space and control characters are dropped. Markdown punctuation
	 * is escaped everywhere; {@code #}, {@code +}, {@code -} and {@code =} only at the first position.
	 * A URL scheme colon ({@code :} immediately before {@code //}) is escaped, and a leading digit run
	 * followed by {@code )} has the {@code )} escaped so it does not start an ordered list.
	 */
	private static String markdownEncode(String s) {
		// Collapse whitespace and strip control characters.
		var sb = new StringBuilder(s.length() + 8);
		var space = false;
		for (var i = 0; i < s.length(); i++) {
			var c = s.charAt(i);
			if (Character.isWhitespace(c))
				space = space || !sb.isEmpty();
			else if (c >= 0x20 && c != 0x7F) {
				if (space) {
					sb.append(' ');
					space = false;
				}
				sb.append(c);
			}
		}
		// Trailing whitespace is kept as one space, so "a  " becomes "a ".
		if (space && !sb.isEmpty())
			sb.append(' ');
		var t = sb.toString();

		// Escape punctuation everywhere, block markers only at the first non-space position.
		var out = new StringBuilder(t.length() + 8);
		// After collapsing, t never starts with a space, so lead is 0.
		var lead = firstNonSpace(t);
		for (var i = 0; i < t.length(); i++) {
			var c = t.charAt(i);
			if ("\\`*_[]<>|~&{}()!.".indexOf(c) >= 0
				|| (i == lead && "#+-=".indexOf(c) >= 0)
				|| (c == ':' && t.startsWith("//", i + 1)))
				out.append('\\');
			// A leading digit run followed by ')' would open an ordered list.
			if (c >= '0' && c <= '9' && i == lead) {
				var j = i;
				while (j < t.length() && t.charAt(j) >= '0' && t.charAt(j) <= '9') j++;
				if (j < t.length() && t.charAt(j) == ')') {
					out.append(t, i, j).append("\\)");
					// Setting i to j and continuing lets the loop's i++ step past the ')' that was
					// already written. "12) x" becomes "12\) x".
					i = j;
					continue;
				}
			}
			out.append(c);
		}
		return out.toString();
	}

	private static int firstNonSpace(String t) {
		var i = 0;
		while (i < t.length() && t.charAt(i) == ' ') i++;
		return i;
	}

	private static String renderHtml(Structure s, Function<Object, String> toText) {
		var sb = new StringBuilder();
		switch (s.kind()) {
			case UL, OL -> {
				var tag = s.kind() == Structure.Kind.UL ? "ul" : "ol";
				sb.append('<').append(tag).append('>');
				for (var o : s.items())
					sb.append("<li>").append(htmlItem(o, toText)).append("</li>");
				sb.append("</").append(tag).append('>');
			}
			// A block holds exactly one item, at index 0.
			case BLOCK -> sb.append("<blockquote>").append(htmlItem(s.items().get(0), toText)).append("</blockquote>");
			case TABLE -> {
				sb.append("<table><thead><tr>");
				for (var c : s.columns())
					sb.append("<th>").append(htmlEncode(c)).append("</th>");
				sb.append("</tr></thead><tbody>");
				for (var r : s.rows()) {
					sb.append("<tr>");
					for (var o : r)
						sb.append("<td>").append(htmlItem(o, toText)).append("</td>");
					sb.append("</tr>");
				}
				sb.append("</tbody></table>");
			}
		}
		return sb.toString();
	}

	private static String htmlItem(Object o, Function<Object, String> toText) {
		return o instanceof Structure n ? renderHtml(n, toText) : htmlEncode(toText.apply(o));
	}

	private static String renderMarkdown(Structure s, Function<Object, String> toText) {
		var sb = new StringBuilder();
		switch (s.kind()) {
			case UL, OL -> {
				var n = 1;
				for (var o : s.items()) {
					// n advances only for OL, so ordered markers run "1. ", "2. " and so on.
					var marker = (s.kind() == Structure.Kind.UL) ? "- " : (n++ + ". ");
					// Continuation lines are indented to the marker width, for example 4 columns
					// for "10. ".
					line(sb, marker + indentRest(mdItem(o, toText), marker.length()));
				}
			}
			case BLOCK -> {
				// The -1 limit keeps trailing empty lines, so each of them still gets a "> "
				// prefix.
				for (var l : mdItem(s.items().get(0), toText).split("\n", -1))
					line(sb, "> " + l);
			}
			case TABLE -> {
				// Columns a and b give "| a | b |" with the rule "| --- | --- |".
				var cols = new StringJoiner(" | ", "| ", " |");
				var rule = new StringJoiner(" | ", "| ", " |");
				for (var c : s.columns()) {
					cols.add(markdownEncode(c));
					rule.add("---");
				}
				line(sb, cols.toString());
				line(sb, rule.toString());
				for (var r : s.rows()) {
					var row = new StringJoiner(" | ", "| ", " |");
					for (var o : r)
						row.add(mdCell(o, toText));
					line(sb, row.toString());
				}
			}
		}
		return sb.toString();
	}

	private static String mdItem(Object o, Function<Object, String> toText) {
		return o instanceof Structure n ? renderMarkdown(n, toText) : markdownEncode(toText.apply(o));
	}

	// A pipe cell is one line: nested structures reduce to a flat one-liner (their newlines would
	// break the grid).
	private static String mdCell(Object o, Function<Object, String> toText) {
		return o instanceof Structure n ? markdownEncode(renderPlain(n, toText)) : markdownEncode(toText.apply(o));
	}

	// Continuation lines are indented by the marker width so they stay inside the item.
	private static String indentRest(String text, int indent) {
		return text.replace("\n", "\n" + " ".repeat(indent));
	}

	private static String renderPlain(Structure s, Function<Object, String> toText) {
		var sb = new StringBuilder();
		switch (s.kind()) {
			case UL, OL -> {
				var n = 1;
				for (var o : s.items()) {
					var marker = (s.kind() == Structure.Kind.UL) ? "- " : (n++ + ". ");
					line(sb, marker + indentRest(plainItem(o, toText), marker.length()));
				}
			}
			case BLOCK -> {
				for (var l : plainItem(s.items().get(0), toText).split("\n", -1))
					line(sb, "> " + l);
			}
			case TABLE -> {
				var grid = new java.util.ArrayList<List<String>>();
				var head = new java.util.ArrayList<String>();
				for (var c : s.columns())
					head.add(cell(c));
				grid.add(head);
				for (var r : s.rows()) {
					var row = new java.util.ArrayList<String>();
					for (var o : r)
						row.add(o instanceof Structure n ? cell(renderPlain(n, toText)) : cell(toText.apply(o)));
					grid.add(row);
				}
				// There is one width per header column; Table rejects rows whose length differs
				// from the header. Every width starts at 3, the rule's least, so the rule lines up.
				var widths = new int[head.size()];
				java.util.Arrays.fill(widths, 3);
				for (var row : grid)
					for (var i = 0; i < row.size(); i++)
						widths[i] = Math.max(widths[i], row.get(i).length());
				for (var r = 0; r < grid.size(); r++) {
					line(sb, padRow(grid.get(r), widths));
					if (r == 0) {
						var rule = new java.util.ArrayList<String>();
						for (var w : widths)
							rule.add("-".repeat(Math.max(3, w)));
						line(sb, padRow(rule, widths));
					}
				}
			}
		}
		return sb.toString();
	}

	private static String plainItem(Object o, Function<Object, String> toText) {
		return o instanceof Structure n ? renderPlain(n, toText) : plainEncode(toText.apply(o));
	}

	// A cell is one line: newlines and tabs become spaces.
	private static String cell(String s) {
		return plainEncode(s).replace('\n', ' ').replace('\t', ' ');
	}

	private static String padRow(List<String> row, int[] widths) {
		var sb = new StringBuilder();
		for (var i = 0; i < row.size(); i++) {
			// Cells are joined by two spaces. The last cell is not padded, so lines have no
			// trailing spaces: widths [3, 4] and the row 7, bob give "7    bob".
			if (i > 0)
				sb.append("  ");
			sb.append(row.get(i));
			if (i < row.size() - 1)
				sb.append(" ".repeat(Math.max(0, widths[i] - row.get(i).length())));
		}
		return sb.toString();
	}

	private static void line(StringBuilder sb, String s) {
		// Newlines go only between lines, so the output has no trailing newline.
		if (!sb.isEmpty())
			sb.append('\n');
		sb.append(s);
	}
}
