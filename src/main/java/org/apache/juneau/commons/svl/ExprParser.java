package org.apache.juneau.commons.svl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Internal parser and lexer for the expression engine: tokenizes <c>#{...}</c> expressions and parses them into an
 * <c>Expr</c> AST via precedence climbing.
*/
class ExprParser {

	/** Default maximum operator count before <c>ExprException</c> is thrown. */
	static final int MAX_OPERATORS = 1000;

	/** Token types produced by the expression lexer. */
	enum TokenType {
		STRING,
		NUMBER,
		VARREF,
		IDENT,
		DOT,
		SAFE_DOT,
		SELECT,
		PROJECT,
		ELVIS,
		QUESTION,
		COLON,
		AND,
		OR,
		NOT,
		MATCHES,
		TRUE,
		FALSE,
		NULL,
		EQ,
		NE,
		LT,
		LE,
		GT,
		GE,
		PLUS,
		MINUS,
		STAR,
		SLASH,
		PERCENT,
		LPAREN,
		RPAREN,
		LBRACKET,
		RBRACKET,
		COMMA,
		/**
		 * END is always the last token, so the parser can peek without running off the list.
		 */
		END
	}

	/**
	 * A single expression lexer token.
	 *
	 * @param type The token type.
	 * @param text The token text, as it appears in the source.
	 * @param pos The zero-based source offset of the token start.
	 * @param value The decoded literal value: <c>String</c> for <c>STRING</c>, <c>Long</c> or <c>Double</c> for
	 * 	<c>NUMBER</c>; <jk>null</jk> otherwise.
	 */
	record Token(TokenType type, String text, int pos, Object value) {}

	/** Reserved words, mapped to their keyword token type. Everything else is an <c>IDENT</c>. */
	private static final Map<String,TokenType> KEYWORDS = Map.of(
		"and", TokenType.AND,
		"or", TokenType.OR,
		"not", TokenType.NOT,
		"matches", TokenType.MATCHES,
		"true", TokenType.TRUE,
		"false", TokenType.FALSE,
		"null", TokenType.NULL
	);

	/**
	 * Tokenizes an expression body. Inline <c>${...}</c> reference bodies are brace-balanced and emitted as a single
	 * <c>VARREF</c> token, reusing <c>VarSplit.closeOfBody(...)</c>.
	 *
	 * @param src The expression source.
	 * @return The token list, terminated by an <c>END</c> token.
	 */
	static List<Token> lex(String src) {
		// The whole source is lexed before parsing starts, so a lexical error is reported before
		// any syntax error.
		var out = new ArrayList<Token>();
		var n = src.length();
		var i = 0;
		while (i < n) {
			var c = src.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			var start = i;
			// Only the opening quote character ends the literal, so "it's" needs no escape.
			if (c == '\'' || c == '"') {  // String literal with doubled-quote escape.
				var sb = new StringBuilder();
				i++;
				while (true) {
					if (i >= n)
						throw new ExprException("Unterminated string", src, start);
					var d = src.charAt(i);
					if (d == c) {
						// A doubled quote decodes to one quote: 'it''s' becomes it's.
						if (i + 1 < n && src.charAt(i + 1) == c) {  // Escaped quote.
							sb.append(c);
							i += 2;
							continue;
						}
						i++;
						break;
					}
					sb.append(d);
					i++;
				}
				out.add(new Token(TokenType.STRING, src.substring(start, i), start, sb.toString()));
			}
			else if (c == '$') {  // Inline ${...} reference: brace-balanced opaque side.
				if (i + 1 < n && src.charAt(i + 1) == '{') {
					i = VarSplit.closeOfBody(src, i + 2);  // Index of the closing '}'.
					// A negative result means the braces never balanced before the end of the
					// source.
					if (i < 0)
						throw new ExprException("Unterminated ${", src, start);
					i++;  // Move past the closing '}'.
					out.add(new Token(TokenType.VARREF, src.substring(start, i), start, null));
				}
				else if (src.startsWith("$op.", i)) {  // An operator function named in a call: $op.add(1, 2).
					i += 4;
					while (i < n && Character.isJavaIdentifierPart(src.charAt(i)))
						i++;
					out.add(new Token(TokenType.IDENT, src.substring(start, i), start, null));
				}
				else
					throw new ExprException("Unexpected character '$'", src, i);
			}
			else if (isDigit(c) || (c == '.' && i + 1 < n && isDigit(src.charAt(i + 1)))) {  // Numeric literal.
				i = scanNumber(src, i, out);
			}
			else if (Character.isJavaIdentifierStart(c)) {  // Name or keyword.
				// Keyword lookup is case-sensitive, so "AND" is an IDENT.
				while (i < n && Character.isJavaIdentifierPart(src.charAt(i)))
					i++;
				var w = src.substring(start, i);
				out.add(new Token(KEYWORDS.getOrDefault(w, TokenType.IDENT), w, start, null));
			}
			else {  // Operator / punctuation: try 3-char, then 2-char, then 1-char.
				// Longest match wins: three characters, then two, then one. A lone '=', '&' or '|'
				// has no token and is rejected.
				var two = i + 1 < n ? src.substring(i, i + 2) : "";
				var three = i + 2 < n ? src.substring(i, i + 3) : "";
				TokenType t = null;
				int len = 0;
				if (three.equals(".?[")) {
					t = TokenType.SELECT;
					len = 3;
				}
				else if (three.equals(".![")) {
					t = TokenType.PROJECT;
					len = 3;
				}
				else switch (two) {
					case "&&" -> { t = TokenType.AND; len = 2; }
					case "||" -> { t = TokenType.OR; len = 2; }
					case "?:" -> { t = TokenType.ELVIS; len = 2; }
					case "?." -> { t = TokenType.SAFE_DOT; len = 2; }
					case "==" -> { t = TokenType.EQ; len = 2; }
					case "!=" -> { t = TokenType.NE; len = 2; }
					case "<=" -> { t = TokenType.LE; len = 2; }
					case ">=" -> { t = TokenType.GE; len = 2; }
					default -> len = 1;
				}
				if (t == null) {
					t = switch (c) {
						case '(' -> TokenType.LPAREN;
						case ')' -> TokenType.RPAREN;
						case '[' -> TokenType.LBRACKET;
						case ']' -> TokenType.RBRACKET;
						case ',' -> TokenType.COMMA;
						case '.' -> TokenType.DOT;
						case '+' -> TokenType.PLUS;
						case '-' -> TokenType.MINUS;
						case '*' -> TokenType.STAR;
						case '/' -> TokenType.SLASH;
						case '%' -> TokenType.PERCENT;
						case '?' -> TokenType.QUESTION;
						case ':' -> TokenType.COLON;
						case '<' -> TokenType.LT;
						case '>' -> TokenType.GT;
						// '!' shares the NOT type with the word "not"; isWord tells the two apart
						// later.
						case '!' -> TokenType.NOT;
						default -> null;
					};
				}
				if (t == null)
					throw new ExprException("Unexpected character '" + c + "'", src, i);
				i += len;
				out.add(new Token(t, src.substring(start, i), start, null));
			}
		}
		// END sits at offset n, so an "end of expression" error points just past the last
		// character.
		out.add(new Token(TokenType.END, "", n, null));
		return out;
	}

	/** Test for an ASCII digit (unlike <c>Character.isDigit(char)</c>, which accepts all Unicode digits). */
	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * Scans a numeric literal starting at <c>start</c> and appends a <c>NUMBER</c> token.
	 *
	 * @param src The expression source.
	 * @param start The offset of the literal start.
	 * @param out The token list to append to.
	 * @return The offset just past the literal.
	 */
	private static int scanNumber(String src, int start, List<Token> out) {
		var n = src.length();
		var i = start;
		var dec = false;
		while (i < n && isDigit(src.charAt(i)))
			i++;
		// A '.' begins a fraction only when not followed by an identifier start, '.', '?' or '!'
		// ('.foo' path, '.?[' select, '.![' project).
		if (i < n && src.charAt(i) == '.'
			&& (i + 1 >= n || !(Character.isJavaIdentifierStart(src.charAt(i + 1)) || src.charAt(i + 1) == '.' || src.charAt(i + 1) == '?' || src.charAt(i + 1) == '!'))) {
			dec = true;
			i++;
			while (i < n && isDigit(src.charAt(i)))
				i++;
		}
		// An exponent counts only when digits follow it. "1e5" is Double 100000.0, but "1e" lexes
		// as Long 1 followed by IDENT "e".
		if (i < n && (src.charAt(i) == 'e' || src.charAt(i) == 'E')) {
			var j = i + 1;
			if (j < n && (src.charAt(j) == '+' || src.charAt(j) == '-'))
				j++;
			if (j < n && isDigit(src.charAt(j))) {
				while (j < n && isDigit(src.charAt(j)))
					j++;
				dec = true;
				i = j;
			}
		}
		var text = src.substring(start, i);
		Object v;
		// For example, "3.x" gives Long 3, then DOT and IDENT. "1." at the end of the source gives
		// Double 1.0.
		if (! dec) {
			try {
				v = Long.parseLong(text);
			} catch (@SuppressWarnings("unused") NumberFormatException e) {
				// For example, "9223372036854775808" becomes Double 9.223372036854776E18.
				v = Double.parseDouble(text);  // Overflowed long.
			}
		}
		else {
			v = Double.parseDouble(text);
		}
		out.add(new Token(TokenType.NUMBER, text, start, v));
		return i;
	}

	/**
	 * Tokenizes and parses an expression body.
	 *
	 * @param src The expression source.
	 * @param maxDepth The maximum nesting depth (guards against stack overflow on pathological input).
	 * @return The parsed AST.
	 */
	static Expr parse(String src, int maxDepth) {
		return parse(src, maxDepth, MAX_OPERATORS);
	}

	/**
	 * Tokenizes and parses an expression body.
	 *
	 * @param src The expression source.
	 * @param maxDepth The maximum nesting depth (guards against stack overflow on pathological input).
	 * @param maxOps The maximum operator count before <c>ExprException</c> is thrown.
	 * @return The parsed AST.
	 */
	static Expr parse(String src, int maxDepth, int maxOps) {
		return new Parser(src, lex(src), maxDepth, maxOps).parseAll();
	}

	/**
	 * Recursive-descent / precedence-climbing parser: a lower binding power means a lower precedence.
	 */
	private static final class Parser {

		private Parser(String src, List<Token> toks, int maxDepth, int maxOps) {
			this.maxOps = maxOps;
			this.src = src;
			this.toks = toks;
			this.maxDepth = maxDepth;
		}

		// Binding powers (lowest first): ternary < elvis < or < and < cmp < additive < multiplicative < prefix < postfix.
		private static final int BP_TERNARY = 1, BP_ELVIS = 2, BP_OR = 3, BP_AND = 4, BP_CMP = 5, BP_ADD = 6, BP_MUL = 7;
		private static final int BP_PREFIX = 8;

		private final String src;
		private final List<Token> toks;
		private final int maxDepth;
		private final int maxOps;

		private int i;
		/**
		 * Starts at -1 so the outermost parseExpr runs at depth 0; every nested operand or bracket
		 * adds one.
		 */
		private int depth = -1;
		/**
		 * This counts both infix and postfix operators across the whole parse; "a.b[0] + 1" counts
		 * 3.
		 */
		private int ops;

		/**
		 * Parses the whole token stream as a single expression.
		 *
		 * @return The parsed AST.
		 */
		Expr parseAll() {
			if (peek().type() == TokenType.END)
				throw new ExprException("Empty expression", src, peek().pos());
			var e = parseExpr(0);
			// Leftover tokens are rejected, so "1 2" fails with "Unexpected '2'".
			if (peek().type() != TokenType.END)
				throw unexpected(peek());
			return e;
		}

		private Token peek() { return toks.get(i); }

		/**
		 * The lookahead is clamped to END, so peeking past the end never throws.
		 */
		private Token peek(int ahead) { return toks.get(Math.min(i + ahead, toks.size() - 1)); }

		private Token next() {  // Consuming: never advances past END.
			var t = toks.get(i);
			if (t.type() != TokenType.END)
				i++;
			return t;
		}

		private Token expect(TokenType type, String what) {
			var t = peek();
			if (t.type() != type)
				throw new ExprException("Expected '" + what + "' but found " + describe(t), src, t.pos());
			return next();
		}

		private ExprException unexpected(Token t) {
			return new ExprException("Unexpected " + describe(t), src, t.pos());
		}

		/** <c>end of expression</c> for END, otherwise the quoted token text. */
		private static String describe(Token t) {
			return t.type() == TokenType.END ? "end of expression" : "'" + t.text() + "'";
		}

		/** Test whether a token is written as a word (and, or, not) instead of a symbol. */
		private static boolean isWord(Token t) {
			return !t.text().isEmpty() && Character.isJavaIdentifierStart(t.text().charAt(0));
		}

		/** Returns the infix binding power of a token, or <c>-1</c> if not infix. */
		private static int infixBp(TokenType t) {
			return switch (t) {
				case QUESTION -> BP_TERNARY;
				case ELVIS -> BP_ELVIS;
				case OR -> BP_OR;
				case AND -> BP_AND;
				case EQ, NE, LT, LE, GT, GE, MATCHES -> BP_CMP;
				case PLUS, MINUS -> BP_ADD;
				case STAR, SLASH, PERCENT -> BP_MUL;
				default -> -1;
			};
		}

		/** Returns the normalized operator string for a binary token (the word and symbol forms agree). */
		private static String binaryOp(Token t) {
			return switch (t.type()) {
				case AND -> "and";
				case OR -> "or";
				case MATCHES -> "matches";
				default -> t.text();
			};
		}

		/**
		 * Parses an expression with binding powers greater than <c>minBp</c>.
		 *
		 * @param minBp The minimum binding power accepted at this level.
		 * @return The parsed (sub)expression.
		 */
		private Expr parseExpr(int minBp) {
			if (++depth > maxDepth)
				throw new ExprException("expression nested too deeply", src, peek().pos());
			try {
				var left = parsePrefix();
				var lastWasMatches = false;
				while (true) {
					var t = peek();

					// Postfix accessors bind tightest: parsePostfix consumes a member/index access and returns
					// non-null; null means 't' is not a postfix, so fall through to the infix operators below.
					var pf = parsePostfix(left);
					if (pf != null) {
						countOp(t);
						left = pf;
						continue;
					}
					var bp = infixBp(t.type());
					// Stopping on equal power makes binary operators left-associative: "1-2-3"
					// parses as (1-2)-3. Other comparisons chain the same way: "a < b < c" is
					// (a<b)<c.
					if (bp <= minBp)
						break;
					// "a matches b matches c" is rejected instead of being grouped silently.
					if (t.type() == TokenType.MATCHES && lastWasMatches)
						throw new ExprException("'matches' is non-associative; use parentheses", src, t.pos());
					countOp(t);
					next();
					lastWasMatches = t.type() == TokenType.MATCHES;
					if (t.type() == TokenType.QUESTION) {
						// Both branches parse from power 0, so "a ? b : c ? d : e" nests as a ? b
						// : (c ? d : e).
						var a = parseExpr(0);
						expect(TokenType.COLON, ":");
						left = new Expr.Ternary(left, a, parseExpr(0), t.pos());
					}
					else if (t.type() == TokenType.ELVIS) {
						left = new Expr.Elvis(left, parseExpr(BP_ELVIS - 1), t.pos());  // Right-associative; a ternary ends the right operand.
					}
					else {
						left = new Expr.Binary(binaryOp(t), left, parseExpr(bp), t.pos());
					}
				}
				return left;
			} finally {
				// The depth is restored even when a nested parse throws.
				depth--;
			}
		}

		/** Increments the operator tally; throws when it exceeds the configured cap. */
		private void countOp(Token t) {
			if (++ops > maxOps)
				throw new ExprException("expression too complex", src, t.pos());
		}

		/**
		 * Tries to consume a postfix accessor (member access, index, index-select, projection) starting at
		 * <c>target</c>. All postfix syntax begins with a DOT, SAFE_DOT, SELECT, PROJECT or bracket token.
		 *
		 * @param target The AST to extend.
		 * @return The extended AST, or <jk>null</jk> if the next token is not a postfix start.
		 */
		private Expr parsePostfix(Expr target) {
			var t = peek();
			switch (t.type()) {
				case DOT -> {  // Member access: foo.bar.
					next();
					return new Expr.Path(target, propertyName(), false, t.pos());
				}
				case SAFE_DOT -> {  // '?.': member access, or indexed access when followed by '['.
					next();
					if (peek().type() == TokenType.LBRACKET) {
						next();
						var idx = parseExpr(0);
						expect(TokenType.RBRACKET, "]");
						return new Expr.Index(target, idx, true, t.pos());
					}
					return new Expr.Path(target, propertyName(), true, t.pos());
				}
				case LBRACKET -> {  // Index access: xs[0], m['k'].
					next();
					var idx = parseExpr(0);
					expect(TokenType.RBRACKET, "]");
					return new Expr.Index(target, idx, false, t.pos());
				}
				case SELECT -> {  // '.?[predicate]': selection over the target.
					next();
					var pred = parseExpr(0);
					expect(TokenType.RBRACKET, "]");
					return new Expr.Select(target, pred, t.pos());
				}
				case PROJECT -> {  // '.![mapping]': projection over the target.
					next();
					var map = parseExpr(0);
					expect(TokenType.RBRACKET, "]");
					return new Expr.Project(target, map, t.pos());
				}
				default -> {
					return null;
				}
			}
		}

		/** Consumes the property name after '.' or '?.'. Reserved words are accepted as property names. */
		private String propertyName() {
			var t = peek();
			var ok = switch (t.type()) {
				case IDENT, TRUE, FALSE, NULL, MATCHES -> true;
				// "x.and" is a valid path, but "x.&&" is rejected.
				case AND, OR, NOT -> isWord(t);   // Only the word forms of the reserved words.
				default -> false;
			};
			if (ok)
				return next().text();
			throw new ExprException("Expected property name but found " + describe(t), src, t.pos());
		}

		/**
		 * Parses a prefix operand (a primary or a unary operation over one).
		 *
		 * @return The parsed operand.
		 */
		private Expr parsePrefix() {
			var t = peek();
			switch (t.type()) {
				case STRING -> {
					next();
					return new Expr.Literal(t.value(), t.pos());
				}
				case NUMBER -> {
					next();
					return new Expr.Literal(t.value(), t.pos());
				}
				case TRUE, FALSE -> {
					next();
					return new Expr.Literal(t.type() == TokenType.TRUE, t.pos());
				}
				case NULL -> {
					next();
					return new Expr.Literal(null, t.pos());
				}
				case VARREF -> {
					next();
					return new Expr.VarRef(t.text(), t.pos());
				}
				case NOT -> {
					next();
					// "not(a)" is a call named "not", while "!(a)" is unary not over a
					// parenthesized operand.
					if (isWord(t) && peek().type() == TokenType.LPAREN)
						return parseCall(t);  // Word form 'not(' is a function call.
					// The operand is parsed at prefix power, so "-a*b" is (-a)*b. Postfix still
					// binds tighter: "-a.b" is -(a.b).
					return new Expr.Unary("not", parseExpr(BP_PREFIX), t.pos());
				}
				case MINUS, PLUS -> {
					next();
					return new Expr.Unary(t.text(), parseExpr(BP_PREFIX), t.pos());
				}
				case LPAREN -> {
					next();
					var e = parseExpr(0);
					expect(TokenType.RPAREN, ")");
					return e;
				}
				// "matches" can never start an operand, not even as a call.
				case MATCHES -> {
					throw unexpected(t);
				}
				case AND, OR -> {
					// The token is still unconsumed here, unlike NOT, so the '(' is one token
					// ahead. "&&(" is rejected.
					if (isWord(t) && peek(1).type() == TokenType.LPAREN) {  // Word form 'and(' / 'or(' is a function call.
						next();
						return parseCall(t);
					}
					throw unexpected(t);  // Reserved word in operand position; only call syntax is allowed.
				}
				case IDENT -> {
					next();
					if (peek().type() == TokenType.LPAREN)
						return parseCall(t);
					return new Expr.Ident(t.text(), t.pos());
				}
				default -> {
					throw unexpected(t);
				}
			}
		}

		/** Parses the argument list of a function call; '(' is the next token. */
		private Expr parseCall(Token name) {
			next();
			var args = new ArrayList<Expr>();
			if (peek().type() != TokenType.RPAREN) {
				while (true) {
					// A trailing comma, as in "f(a,)", fails because ')' cannot start an operand.
					args.add(parseExpr(0));
					if (peek().type() == TokenType.COMMA) { next(); continue; }
					break;
				}
			}
			expect(TokenType.RPAREN, ")");
			return new Expr.Call(name.text(), List.copyOf(args), name.pos());
		}
	}
}
