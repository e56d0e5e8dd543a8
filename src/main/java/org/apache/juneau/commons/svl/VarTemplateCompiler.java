package org.apache.juneau.commons.svl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.juneau.commons.lang.AsciiSet;
import org.apache.juneau.commons.utils.StringUtils;

@SuppressWarnings("javadoc")
final class VarTemplateCompiler {

	private static final AsciiSet ESCAPABLE_CHARS = AsciiSet.of("\\${}");

	private static final String DEFAULT_PREFIX = "P";

	private static final String LEGACY_SYNTAX_MSG = "Legacy variable syntax $X{...} is no longer supported; use ${X:...}";

	private final VarResolver resolver;
	private final int depth;
	private final List<TemplateReference> refs = new ArrayList<>();

	private VarTemplateCompiler(VarResolver resolver, int depth) {
		this.resolver = resolver;
		this.depth = depth;
	}

	static VarTemplate compile(VarResolver resolver, String input) {
		return compile(resolver, input, 0);
	}

	private static VarTemplate compile(VarResolver resolver, String input, int depth) {
		if (input == null)
			return new VarTemplate(resolver, null, new TemplateSegment[0]);
		if (input.isEmpty())
			return new VarTemplate(resolver, input, new TemplateSegment[0]);
		// With no '$', '\\' or '#' there can be no marker and no escape, so the whole input
		// becomes one literal segment without scanning.
		if (input.indexOf('$') == -1 && input.indexOf('\\') == -1 && input.indexOf('#') == -1)
			return new VarTemplate(resolver, input, new TemplateSegment[] {new LiteralSegment(input)});
		return new VarTemplateCompiler(resolver, depth).compileImpl(input);
	}

	private VarTemplate compileImpl(String input) {
		var segments = new ArrayList<TemplateSegment>();
		var literal = new StringBuilder();
		int n = input.length(), i = 0;
		while (i < n) {
			char c = input.charAt(i);
			if (c == '\\') {
				if (i + 1 < n) {
					char d = input.charAt(i + 1);
					// A backslash is removed only before '\\', '$' or '#'. Before any other
					// character both are kept, so "\{" stays two characters.
					if (d != '\\' && d != '$' && d != '#')
						literal.append('\\');
					literal.append(d);
					i += 2;
				} else {
					// A backslash as the last character has nothing to escape and is kept as
					// literal text.
					literal.append('\\');
					i++;
				}
			} else if (c == '$') {
				i = dollar(input, i, segments, literal);
			} else if (c == '#' && i + 1 < n && input.charAt(i + 1) == '{') {
				i = hash(input, i, segments, literal);
			} else {
				literal.append(c);
				i++;
			}
		}
		flushLiteral(segments, literal);
		// The refs are copied, so later changes to this compiler's list do not reach the template.
		return new VarTemplate(resolver, input, segments.toArray(new TemplateSegment[0]), List.copyOf(refs));
	}

	/**
	 * Handles a {@code $} at {@code start}. Consumes either a {@code ${...}} variable reference, the
	 * legacy sigil form {@code $X{...}} (rejected in strict mode, scanned past in lenient), or a lone
	 * {@code $}. Returns the index to continue scanning at.
	 */
	private int dollar(String input, int start, List<TemplateSegment> segments, StringBuilder literal) {
		int n = input.length();
		// Optional legacy sigil run: $[A-Za-z]{
		int j = start + 1;
		while (j < n && isAsciiLetter(input.charAt(j))) j++;
		// A '{' after the letter run makes this a marker. Exactly one character after '$' (j ==
		// start + 1) is the ${...} form, and more than one is the legacy sigil form.
		if (j < n && input.charAt(j) == '{') {
			int close = VarSplit.closeOfBody(input, j + 1);
			if (j > start + 1) { // legacy $X{...}
				if (resolver.strict)
					throw new ExprException(LEGACY_SYNTAX_MSG, input, start);
				// An unterminated legacy marker swallows the rest of the input as literal text.
				int end = close < 0 ? n : close + 1;
				syntax(LEGACY_SYNTAX_MSG, start, end);
				literal.append(StringUtils.unescapeChars(input.substring(start, end), ESCAPABLE_CHARS));
				return end;
			}
			// ${...}
			if (close < 0) {
				if (resolver.strict)
					throw new ExprException("Unterminated ${", input, start);
				syntax("Unterminated ${", start, n);
				// Without a closing brace, everything after "${" is kept as literal text and
				// scanning stops at the end of the input.
				literal.append("${").append(StringUtils.unescapeChars(input.substring(j + 1), ESCAPABLE_CHARS));
				return n;
			}
			String inner = input.substring(j + 1, close);
			// The unescaped marker text. It is emitted as literal when the marker cannot be
			// compiled and is handed to the segment as its fallthrough.
			String fallthrough = StringUtils.unescapeChars(input.substring(start, close + 1), ESCAPABLE_CHARS);
			// Depth grows by one for each variable body compiled through compileNested. It is
			// checked before translating so deep nesting stops without recursing further.
			if (depth >= resolver.maxExprDepth) {
				if (resolver.strict)
					throw new ExprException("Variable nested too deeply (max " + resolver.maxExprDepth + ")", input, start);
				syntax("Variable nested too deeply (max " + resolver.maxExprDepth + ")", start, close + 1);
				literal.append(fallthrough);
				return close + 1;
			}
			VarCall call = translate(resolver.getVarMap()::get, inner);
			if (call.error() != null) {
				if (resolver.strict)
					throw new ExprException(call.error(), input, start);
				syntax(call.error(), start, close + 1);
				literal.append(fallthrough);
				return close + 1;
			}
			VarTemplate body = compileNested(call, inner, input, j + 1, start);
			// Any '{' in the body counts as a possible nested variable and blocks compile-time
			// folding.
			boolean hasInternalVar = call.body().indexOf('{') != -1;
			String folded = tryFoldStableVar(call.varDef(), body, hasInternalVar);
			if (folded != null) {
				flushLiteral(segments, literal);
				segments.add(new LiteralSegment(folded, true));
			} else {
				refs.add(new TemplateReference(TemplateReference.Kind.VAR,
					call.prefix().isEmpty() ? DEFAULT_PREFIX : call.prefix(), call.varDef() != null, null, start, close + 1));
				// The inner text starts two characters after the '$', just past "${". The legacy
				// check above guarantees j == start + 1 here.
				addKeyRef(call, inner, start + 2);
				flushLiteral(segments, literal);
				segments.add(new VarRefSegment(call.varDef(), call.prefix(), body, hasInternalVar, fallthrough));
			}
			return close + 1;
		}
		// Not a variable reference: copy the (possible) sigil run verbatim and continue after it.
		literal.append(input, start, j);
		return j;
	}

	/**
	 * Handles a {@code #} at {@code start} where {@code input[start+1] == '{'}. Consumes a
	 * {@code #\{...\}} reference. Returns the index to continue scanning at.
	 */
	private int hash(String input, int start, List<TemplateSegment> segments, StringBuilder literal) {
		int n = input.length();
		// Find the matching '}'.
		int close = VarSplit.closeOfExpr(input, start + 2);
		if (close < 0) {
			if (resolver.strict)
				throw new ExprException("Unterminated #{", input, start);
			syntax("Unterminated #{", start, n);
			literal.append("#{").append(StringUtils.unescapeChars(input.substring(start + 2), ESCAPABLE_CHARS));
			return n;
		}
		String src = input.substring(start + 2, close);
		Expr ast;
		Expr unknown;
		ExprSegment seg;
		LiteralSegment folded;
		try {
			// Parsing and folding can throw ExprException or, on very deep nesting,
			// StackOverflowError.
			ast = ExprParser.parse(src, resolver.maxExprDepth);
			// Find the first function or operator that is unknown or not permitted.
			unknown = findUnknownCall(ast);
			seg = new ExprSegment(ast, src);
			// Compile-time folding: only attempted when every function and operator is available.
			folded = unknown == null ? seg.fold(resolver) : null;
		} catch (StackOverflowError e) {
			// Deeply nested input: handle like an ExprException.
			if (resolver.strict)
				throw new ExprException("expression too complex", input, start + 2, e);
			syntax("expression too complex", start, close + 1);
			literal.append(StringUtils.unescapeChars(input.substring(start, close + 1), ESCAPABLE_CHARS));
			return close + 1;
		} catch (ExprException e) {
			if (resolver.strict)
				throw new ExprException(e.getBaseMessage(), input, start + 2 + e.getPos(), e);
			// lenient: leave `#{src}` intact as literal text.
			syntax(e.getBaseMessage(), start, close + 1);
			literal.append(StringUtils.unescapeChars(input.substring(start, close + 1), ESCAPABLE_CHARS));
			return close + 1;
		}

		if (unknown != null) {
			if (resolver.strict)
				throw new ExprException(unavailableMessage(unknown), input, start + 2 + unknown.pos());
			// In lenient mode refs are still collected so the names inside stay navigable. Unlike
			// the other lenient paths, no SYNTAX ref is recorded.
			collectRefs(ast, start + 2);
			literal.append(StringUtils.unescapeChars(input.substring(start, close + 1), ESCAPABLE_CHARS));
			return close + 1;  // Leave intact as literal in lenient mode.
		}
		if (folded != null) {
			// A folded value that is not text stays its own segment. Text joins the neighbouring
			// literal.
			if (folded.value) { // non-text: emit as resolved segment
				flushLiteral(segments, literal);
				segments.add(folded);
			} else { // text: merge into pending literal (adjacent-text merging)
				literal.append(folded.text);
			}
		} else {
			collectRefs(ast, start + 2);
			flushLiteral(segments, literal);
			segments.add(seg);
		}
		return close + 1;
	}

	/** Records the key of a defaulting variable referenced with the default prefix as an IDENT ref. */
	private void addKeyRef(VarCall call, String inner, int innerStart) {
		// Only a defaulting variable under the default prefix records its key.
		if (!(call.varDef() instanceof DefaultingVar) || !DEFAULT_PREFIX.equals(call.prefix()))
			return;
		// The IDENT span covers the raw key up to the first top-level ':'. The key text comes from
		// the body, where the key and the default are joined by a comma. Example: inner "foo:bar"
		// at innerStart 10 gives body "foo,bar" and key "foo", spanning 10..13.
		String rest = inner.substring(call.restStart());
		int j = VarSplit.firstTopLevel(rest, ':');
		int len = j < 0 ? rest.length() : j;
		String body = call.body();
		int comma = body.indexOf(',');
		String key = comma < 0 ? body : body.substring(0, comma);
		int from = innerStart + call.restStart();
		refs.add(new TemplateReference(TemplateReference.Kind.IDENT, key, true, null, from, from + len));
	}

	private void syntax(String message, int start, int end) {
		refs.add(new TemplateReference(TemplateReference.Kind.SYNTAX, message, false, null, start, end));
	}

	/** Walks a parsed expression for the navigable Refs, appended to the shared refs list. */
	private void collectRefs(Expr root, int base) {
		walk(root, base, ROOT);
	}

	// Scope markers compared by identity.
	private static final String ROOT = new String("<root>"), OPAQUE = new String("<opaque>");

	private void walk(Expr e, int base, String scope) {
		if (e instanceof Expr.Ident n) {
			// Names inside an opaque scope are not recorded.
			if (scope != OPAQUE)
				refs.add(new TemplateReference(TemplateReference.Kind.IDENT, n.name(), true,
					scope == ROOT ? null : scope, base + n.pos(), base + n.pos() + n.name().length()));
		} else if (e instanceof Expr.VarRef v) {
			String raw = v.raw();
			// raw is the full "${...}" text, and the substring strips the "${" and the closing
			// '}'.
			VarCall call = translate(resolver.getVarMap()::get, raw.substring(2, raw.length() - 1));
			// When translation fails, the whole raw marker is used as the ref name.
			String name = call.error() != null ? raw : (call.prefix().isEmpty() ? DEFAULT_PREFIX : call.prefix());
			refs.add(new TemplateReference(TemplateReference.Kind.VAR, name, call.error() == null && call.varDef() != null,
				null, base + v.pos(), base + v.pos() + raw.length()));
			if (call.error() == null)
				addKeyRef(call, raw.substring(2, raw.length() - 1), base + v.pos() + 2);
		} else if (e instanceof Expr.Call c) {
			boolean bound = !isDenied(c.fn()) && (resolver.getFunctionMap().containsKey(c.fn()) || c.fn().startsWith("$op."));
			refs.add(new TemplateReference(TemplateReference.Kind.FUNCTION, c.fn(), bound, null, base + c.pos(), base + c.pos() + c.fn().length()));
			c.args().forEach(a -> walk(a, base, scope));
		} else {
			String op = opName(e);
			// An operator is recorded only when it is not allowed. Its span is one character wide
			// at the operator position.
			if (op != null && !resolver.isAllowed(op))
				refs.add(new TemplateReference(TemplateReference.Kind.FUNCTION, op, false, null, base + e.pos(), base + e.pos() + 1));
			if (e instanceof Expr.Unary n) walk(n.e(), base, scope);
			else if (e instanceof Expr.Binary n) { walk(n.l(), base, scope); walk(n.r(), base, scope); }
			else if (e instanceof Expr.Ternary n) { walk(n.c(), base, scope); walk(n.a(), base, scope); walk(n.b(), base, scope); }
			else if (e instanceof Expr.Elvis n) { walk(n.l(), base, scope); walk(n.r(), base, scope); }
			else if (e instanceof Expr.Path n) walk(n.target(), base, scope);
			else if (e instanceof Expr.Index n) { walk(n.target(), base, scope); walk(n.idx(), base, scope); }
			else if (e instanceof Expr.Select n) { walk(n.target(), base, scope); walk(n.pred(), base, bodyScope(n.target(), scope)); }
			else if (e instanceof Expr.Project n) { walk(n.target(), base, scope); walk(n.map(), base, bodyScope(n.target(), scope)); }
		}
	}

	// body of a select/project scopes unqualified names to the item only at the root (a bare collection).
	private static String bodyScope(Expr target, String scope) {
		// Only a bare identifier at root level names the item scope. Anything deeper makes the
		// body opaque, so its identifiers are not recorded.
		return target instanceof Expr.Ident t && scope == ROOT ? t.name() : OPAQUE;
	}

	private String unavailableMessage(Expr e) {
		if (e instanceof Expr.Call c)
			return isDenied(c.fn()) ? "function '" + c.fn() + "' is not permitted" : "unknown function '" + c.fn() + "'";
		return "operator '" + opName(e) + "' is not permitted";
	}

	private boolean isDenied(String fn) {
		return resolver.isDenied(fn) || (fn.startsWith("$op.") && !resolver.isAllowed(fn));
	}

	private static String opName(Expr e) {
		String n = null;
		if (e instanceof Expr.Unary x) n = ExprEvaluator.unaryName(x.op());
		else if (e instanceof Expr.Binary x) n = ExprEvaluator.binaryName(x.op());
		else if (e instanceof Expr.Ternary) n = "ternary";
		else if (e instanceof Expr.Elvis) n = "elvis";
		else if (e instanceof Expr.Select) n = "select";
		else if (e instanceof Expr.Project) n = "project";
		return n == null ? null : "$op." + n;
	}

	private Expr findUnknownCall(Expr root) {
		// This uses an explicit stack instead of recursion. Children are pushed in reverse, so
		// nodes pop in source order and the first unavailable node in a pre-order walk is
		// returned.
		var stack = new ArrayDeque<Expr>();
		stack.push(root);
		while (!stack.isEmpty()) {
			Expr e = stack.pop();
			String op = opName(e);
			// Operator permission is checked before function availability on the same node.
			if (op != null && !resolver.isAllowed(op))
				return e;
			if (e instanceof Expr.Call c) {
				// "$op." names need no registered function; they are gated only by isDenied.
				if (isDenied(c.fn()) || (resolver.findFunction(c.fn()) == null && !c.fn().startsWith("$op.")))
					return e;
				var args = c.args(); for (int i = args.size() - 1; i >= 0; i--) stack.push(args.get(i));
			} else if (e instanceof Expr.Unary n) stack.push(n.e());
			else if (e instanceof Expr.Binary n) { stack.push(n.r()); stack.push(n.l()); }
			else if (e instanceof Expr.Ternary n) { stack.push(n.b()); stack.push(n.a()); stack.push(n.c()); }
			else if (e instanceof Expr.Elvis n) { stack.push(n.r()); stack.push(n.l()); }
			else if (e instanceof Expr.Path n) stack.push(n.target());
			else if (e instanceof Expr.Index n) { stack.push(n.idx()); stack.push(n.target()); }
			else if (e instanceof Expr.Select n) { stack.push(n.pred()); stack.push(n.target()); }
			else if (e instanceof Expr.Project n) { stack.push(n.map()); stack.push(n.target()); }
		}
		return null;
	}

	private VarTemplate compileNested(VarCall call, String inner, String input, int bodyStart, int markerStart) {
		String body = call.body();
		try {
			return compile(resolver, body, depth + 1);
		} catch (ExprException e) {
			// Project the error onto the real input Position when the body was taken verbatim
			// (no escape replacement); fallback to the variable marker Position when escapes
			// perturbed the lengths and the column isn't real.
			boolean exact = body.length() == inner.length() - call.restStart();
			int pos = exact ? bodyStart + call.restStart() + e.getPos() : markerStart;
			throw new ExprException(e.getBaseMessage(), input, pos, e);
		}
	}

	private static boolean isAsciiLetter(char c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}

	private static void flushLiteral(List<TemplateSegment> out, StringBuilder buf) {
		// Only non-empty text is emitted, and the buffer is reset so the next literal starts
		// fresh.
		if (!buf.isEmpty()) {
			out.add(new LiteralSegment(buf.toString()));
			buf.setLength(0);
		}
	}

	/** Sentinel for an escaped or quoted comma. */
	private static final String COMMA_COOKIE = "\uE000";
	/** Sentinel for an escaped backslash. */
	private static final String BSLASH_COOKIE = "\uE001";

	/**
	 * The result of translating a raw variable marker ({@code ${inner}}).
	 *
	 * @param prefix The captured prefix, or {@code "P"} when prefix-less.
	 * @param varDef The resolved variable, or {@code null} when not found or an error occurred.
	 * @param body The body string to re-render through {@link Var#doResolve}.
	 * @param error A non-null error message to surface as a syntax error, or {@code null}.
	 * @param restStart Offset of {@code rest} within {@code inner}.
	 *                  {@code inner.substring(restStart)} equals {@code rest}.
	 */
	record VarCall(String prefix, Var varDef, String body, String error, int restStart) {}

	/**
	 * Translates a raw variable marker inner, {@code inner} = the text between {@code ${} and the final {@code }},
	 * into a {@link VarCall}.
	 */
	static VarCall translate(Function<String, Var> lookup, String inner) {
		int i = VarSplit.firstTopLevel(inner, ':');
		String prefix = null;
		Var v = null;
		String rest = inner;
		int restStart = 0;
		// A prefix needs at least one character before the ':' and only ASCII letters. If the
		// lookup fails, the whole inner text belongs to the default prefix.
		if (i > 0 && isAsciiLetters(inner, i)) {
			v = lookup.apply(inner.substring(0, i));
			if (v != null) {
				prefix = inner.substring(0, i);
				rest = inner.substring(i + 1);
				restStart = i + 1;
			}
		}
		if (v == null) {
			prefix = DEFAULT_PREFIX;
			v = lookup.apply(DEFAULT_PREFIX);
		}
		if (v instanceof MultipartResolvingVar || v instanceof MultipartVar) {
			// Multipart: each top-level ':'-separated part is a key; the keys are joined with commas.
			// An unquoted part may not contain a top-level comma.
			var sb = new StringBuilder();
			// Example: rest "a:'b,c'" gives body "a,b" + sentinel + "c". The quoted comma is kept
			// apart from the separators.
			for (String part : VarSplit.splitTopLevel(rest, ':')) {
				if (hasTopLevelComma(part) && !isQuoted(part))
					return commaError(prefix, part, restStart);
				String p = keyPart(part);
				if (! sb.isEmpty())
					sb.append(',');
				sb.append(p);
			}
			return new VarCall(prefix, v, sb.toString(), null, restStart);
		}
		// An unknown variable is handled like a defaulting one so a body is still built. Its
		// varDef stays null.
		if (v == null || v instanceof DefaultingVar) {
			// Defaulting: the key runs up to the first top-level ':', the rest is the default.
			// Checked before keyPart, which replaces the commas of a quoted key with a sentinel.
			int j = VarSplit.firstTopLevel(rest, ':');
			String rawKey = j < 0 ? rest : rest.substring(0, j);
			if (hasTopLevelComma(rawKey) && !isQuoted(rawKey))
				return commaError(prefix, rawKey, restStart);
			String key = keyPart(rawKey);
			// Example: rest "foo:bar" gives body "foo,bar". A rest with no ':' gives just the key.
			return new VarCall(prefix, v, j < 0 ? key : key + "," + unescape(rest.substring(j+1)), null, restStart);
		}
		// Other vars: unescape the body as a whole.
		return new VarCall(prefix, v, VarSplit.restoreCommas(unescape(rest)), null, restStart);
	}

	private static VarCall commaError(String prefix, String key, int restStart) {
		return new VarCall(prefix, null, null, "Variable '" + prefix + "' key '" + key + "' contains ',' which is not supported in a key", restStart);
	}

	// True when the string is wrapped in matching single or double quotes.
	private static boolean isQuoted(String s) {
		int n = s.length();
		// A single quote character alone is not quoted, since at least two characters are needed.
		return n >= 2 && (s.charAt(0) == '\'' || s.charAt(0) == '"') && s.charAt(n-1) == s.charAt(0);
	}

	private static boolean isAsciiLetters(String s, int end) {
		for (int i = 0; i < end; i++)
			if (! isAsciiLetter(s.charAt(i)))
				return false;
		return true;
	}

	// A quoted key loses its quotes and its commas become the comma sentinel; any other key is unescaped.
	private static String keyPart(String s) {
		int n = s.length();
		if (n >= 2) {
			char q = s.charAt(0);
			if ((q == '\'' || q == '"') && s.charAt(n-1) == q)
				return s.substring(1, n - 1).replace(',', VarSplit.COMMA);
		}
		return unescape(s);
	}

	// Removes escapes outside nested braces; escaped commas and backslashes become sentinel characters.
	// Escapes inside braces are kept as they are.
	private static String unescape(String s) {
		if (s.indexOf('\\') == -1)
			return s;
		var sb = new StringBuilder(s.length());
		int depth = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char d = s.charAt(++i);
				// At top level, escapes of ':', quotes and '}' lose the backslash. Inside braces
				// the escape is kept whole so the nested compile handles it.
				if (depth == 0 && (d == ':' || d == '\'' || d == '"' || d == '}'))
					sb.append(d);
				else if (depth == 0 && d == ',')
					sb.append(COMMA_COOKIE); // '\,' → comma sentinel
				else if (depth == 0 && d == '\\')
					sb.append(BSLASH_COOKIE); // '\\' → backslash sentinel
				else
					sb.append(c).append(d);
				continue;
			}
			if (c == '{')
				depth++;
			else if (c == '}' && depth > 0) // an unmatched `}` doesn't lower the depth
				depth--;
			sb.append(c);
		}
		return sb.toString();
	}

	private static boolean hasTopLevelComma(String s) {
		int depth = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// The character after a backslash is skipped, so an escaped comma or brace neither
			// ends the key nor changes the depth.
			if (c == '\\')
				i++;
			else if (c == '{')
				depth++;
			else if (c == '}' && depth > 0)
				depth--;	// Unmatched `}` never absorbs the delimiter
			else if (c == ',' && depth == 0)
				return true;
		}
		return false;
	}

	// ======================================================================================================
	// Compile-time stable-var constant-folding. A stable SimpleVar whose body is a literal is resolved at
	// compile time and inlined as a literal segment. Any exception falls back to the dynamic segment.
	// ======================================================================================================

	/** True for a stable {@link SimpleVar} whose body contains no nested variable. */
	static boolean isStable(Var v, boolean hasInternalVar) {
		return v != null && v.isStable() && !hasInternalVar && v instanceof SimpleVar;
	}

	/**
	 * Folds a stable variable to text, or returns {@code null} to keep the segment dynamic.
	 * The body must itself compile to a literal-only {@link VarTemplate} so its text is known at compile time.
	 */
	private String tryFoldStableVar(Var v, VarTemplate body, boolean hasInternalVar) {
		// The body must compile to a literal only, so it resolves without any runtime input.
		if (isStable(v, hasInternalVar) && body.isLiteral())
			return foldStableVarText(resolver, v, body::resolve);
		return null;
	}

	/**
	 * The shared stable-folding core: canResolve-gate, doResolve with {@code body} text, apply the
	 * allowRecurse fallback. Returns the folded text, or {@code null} to defer to the dynamic path.
	 * Any exception returns {@code null}.
	 */
	static String foldStableVarText(VarResolver resolver, Var v, Function<VarResolverSession, String> body) {
		try {
			var session = resolver.createSession();
			// A variable that cannot resolve in a fresh session stays dynamic.
			if (! v.canResolve(session))
				return null;
			String resolved = v.doResolve(session, body.apply(session));
			if (resolved == null)
				return null;
			// If the variable allows recursion and its result contains '$', the result may need
			// further resolution at run time, so it is not folded.
			if (! v.allowRecurse() || resolved.indexOf('$') == -1)
				return resolved;
		} catch (Exception e) { // fall back to the dynamic path
		}
		return null;
	}
}
