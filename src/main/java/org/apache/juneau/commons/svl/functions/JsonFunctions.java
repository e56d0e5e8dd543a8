package org.apache.juneau.commons.svl.functions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.juneau.commons.svl.TypedFunction;
import org.apache.juneau.commons.svl.VarFunction;
import org.apache.juneau.commons.svl.VarResolverSession;
import org.apache.juneau.commons.utils.Shorts;

/**
 * SVL functions over JSON documents, used by {@link JsonShortcut}.
 *
 * <p>
 * Each function parses its JSON input with {@link MiniJson} and navigates to a part. Lookups absent from the
 * document render as the empty string ({@code jsonPath} renders its default value instead). Array-shaped results
 * encode their elements via {@link JsonShortcut#encodeArray}.
 *
 * @see JsonShortcut
 * @see MiniJson
 */
public final class JsonFunctions {

	private JsonFunctions() { /* non-instantiable */ }

	/** All JSON functions, for default registration. */
	public static final Class<? extends VarFunction>[] ALL = (Class<? extends VarFunction>[]) new Class<?>[] {
		JsonPath.class, Get.class, Keys.class, Values.class, Size.class
	};

	/** {@code $F{jsonPath(json, path)}} — navigates a {@code /a/b/0}-style path, rendering the leaf. */
	public static class JsonPath extends TypedFunction {
		@Override
		public String name() {
			return "jsonPath";
		}

		public String invoke(String json, String path) {
			return invoke(json, path, "");
		}

		public String invoke(String json, String path, String defaultValue) {
			var root = MiniJson.parse(json);
			var v = navigate(root, path);
			// A path that cannot be followed, or whose leaf is null, renders the default.
			return v == null ? Shorts.or(defaultValue, "") : MiniJson.render(v);
		}

		private static Object navigate(Object root, String path) {
			if (root == null || path == null)
				return null;
			// The leading slash is optional: "/a/0" and "a/0" navigate alike. Both "" and "/"
			// return the whole document.
			var p = path.startsWith("/") ? path.substring(1) : path;
			if (p.isEmpty())
				return root;
			Object current = root;
			// String.split drops trailing empty segments, so "a/b/" equals "a/b". By contrast,
			// "a//b" looks up the empty key between the slashes.
			for (var seg : p.split("/")) {
				if (current == null)
					return null;
				if (current instanceof Map<?,?> map) {
					current = map.get(seg);
				} else if (current instanceof List<?> list) {
					int idx;
					// A non-numeric segment on an array ends navigation with null instead of
					// throwing. "-1" parses but then fails the range check.
					try { idx = Integer.parseInt(seg); } catch (NumberFormatException e) { return null; }
					if (idx < 0 || idx >= list.size())
						return null;
					current = list.get(idx);
				} else {
					// A scalar before the last segment cannot be descended into, so the path
					// counts as absent.
					return null;
				}
			}
			return current;
		}
	}

	/** {@code $F{get(json, key)}} — a direct key (object) / index (array) lookup, rendering the leaf. */
	public static class Get extends TypedFunction {
		@Override
		public String name() {
			return "get";
		}

		public String invoke(String json, String key) {
			var parsed = MiniJson.parse(json);
			if (parsed == null || key == null)
				return "";
			if (parsed instanceof Map<?,?> map) {
				// The key is used literally with no path splitting, so "a/b" looks up a single
				// key.
				var value = map.get(key);
				return value == null ? "" : MiniJson.render(value);
			}
			if (parsed instanceof List<?> list) {
				int idx;
				// Same index rules as jsonPath: a non-numeric or out-of-range key renders as the
				// empty string.
				try { idx = Integer.parseInt(key); } catch (NumberFormatException e) { return ""; }
				if (idx < 0 || idx >= list.size())
					return "";
				var value = list.get(idx);
				return value == null ? "" : MiniJson.render(value);
			}
			return "";
		}
	}

	/** {@code $F{keys(json)}} — the immediate keys of an object, as an encoded array.
	 *
	 * <p>
	 * Returns an empty array {@code []} when the root is not an object (e.g., a list, string, or scalar).
	 */
	public static class Keys extends TypedFunction {
		@Override
		public String name() {
			return "keys";
		}

		public String invoke(String json) {
			var parsed = MiniJson.parse(json);
			if (parsed instanceof Map<?,?> map)
				return JsonShortcut.encodeArray(new ArrayList<Object>(map.keySet()));
			return "[]";
		}
	}

	/** {@code $F{values(json)}} — the immediate values of an object (or the elements of an array), as an encoded
	 * array.
	 *
	 * <p>
	 * Returns an empty array {@code []} when the root is neither an object nor an array (e.g., a string or scalar).
	 */
	public static class Values extends TypedFunction {
		@Override
		public String name() {
			return "values";
		}

		public String invoke(String json) {
			var parsed = MiniJson.parse(json);
			if (parsed instanceof Map<?,?> map)
				return JsonShortcut.encodeArray(map.values().stream().map(MiniJson::render).toList());
			if (parsed instanceof List<?> list)
				return JsonShortcut.encodeArray(list.stream().map(MiniJson::render).toList());
			return "[]";
		}
	}

	/** {@code $F{size(arg)}} — the size of a list or map value; otherwise the argument's text is parsed as JSON and
	 * the size of an array or object, or the length of a string, is returned; {@code null} or any other value
	 * returns 0.
	 */
	public static class Size implements VarFunction {
		@Override
		public String name() {
			return "size";
		}

		@Override
		public int minArity() {
			return 1;
		}

		@Override
		public int maxArity() {
			return 1;
		}

		@Override
		public String invoke(VarResolverSession session, List<Object> args) {
			return String.valueOf(invokeValue(session, args));
		}

	/**
	 * Returns the size as a {@code Long}.
	 */
	@Override
	public Object invokeValue(VarResolverSession session, List<Object> args) {
		// Returned as a Long so the size feeds the operator functions as a whole number, e.g.
		// $op.eq(size(x), 3).
		final var o = args.get(0);
		if (o == null)
			return 0L;
		// Typed collections and maps are counted directly, before any text parsing.
		if (o instanceof Collection<?> c)
			return (long)c.size();
		if (o instanceof Map<?,?> m)
			return (long)m.size();
		// Anything else is rendered to text and parsed. A parsed string counts its characters, and
		// any parsed value other than an object, array or string gives 0.
		final var parsed = MiniJson.parse(o.toString());
		if (parsed == null)
			return 0L;
		if (parsed instanceof Map<?,?> parsedMap)
			return (long)parsedMap.size();
		if (parsed instanceof List<?> parsedList)
			return (long)parsedList.size();
		if (parsed instanceof String parsedStr)
			return (long)parsedStr.length();
		return 0L;
	}
	}
}
