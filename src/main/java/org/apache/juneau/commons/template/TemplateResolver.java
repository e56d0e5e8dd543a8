package org.apache.juneau.commons.template;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.apache.juneau.commons.svl.ExprException;
import org.apache.juneau.commons.svl.JsonValueFormatter;
import org.apache.juneau.commons.svl.Structure;
import org.apache.juneau.commons.svl.TemplateReference;
import org.apache.juneau.commons.svl.Var;
import org.apache.juneau.commons.svl.VarFunction;
import org.apache.juneau.commons.svl.VarResolver;
import org.apache.juneau.commons.svl.VarTemplate;
import org.apache.juneau.commons.utils.Shorts;

/**
 * A template resolver for untrusted template text, built on SVL.
 *
 * <p class='notes'>Function calls are default-deny: only names matching the {@link SafeFunctions} allowlist (or the
 * caller's replacement or additions) are admitted, and {@code $P{...}} reads only from the per-render scope.</p>
 *
 * <h5 class='section'>Layering:</h5>
 * <ul>
 *   <li>{@link #render(ParsedTemplate,Map)} substitutes the caller's data.</li>
 *   <li>{@link #check(String,TemplateCatalog)} and {@link #validate(String,TemplateCatalog)} look for structural
 *       problems and unknown names before anything renders.</li>
 * </ul>
 */
public final class TemplateResolver {

	/**
	 * Fluent builder for {@link TemplateResolver}.
	 *
	 * <p class='notes'>{@link #allowFunctions(String...)} <em>extends</em> the default allowlist. Passing the pattern
	 * {@code "*"} throws an {@link IllegalArgumentException}, since it would disable default-deny.</p>
	 */
	public static final class Builder {

		private final List<Var> vars = new ArrayList<>();
		private final List<VarFunction> functions = new ArrayList<>();
		private final List<String> extra = new ArrayList<>();
		private final List<String> only = new ArrayList<>();
		private boolean replaced;
		private boolean strict;
		/**
		 * The same limit goes to both the VarResolver and the JsonValueFormatter in build().
		 */
		private int maxCollectionSize = 1000;
		private StructureRenderer renderer;
		private Destination destination;

		private Builder() {}

		/**
		 * Registers additional vars on the resolver this builder produces.
		 *
		 * @param values The vars.
		 * @return This object, to chain.
		 */
		public Builder vars(Var...values) {
			for (var v : values)
				vars.add(Objects.requireNonNull(v, "var must not be null"));
			return this;
		}

		/**
		 * Registers additional functions on the resolver this builder produces.
		 *
		 * @param values The functions.
		 * @return This object, to chain.
		 */
		public Builder functions(VarFunction...values) {
			for (var f : values)
				functions.add(Objects.requireNonNull(f, "function must not be null"));
			return this;
		}

		/**
		 * Admits additional functions beyond the default allowlist.
		 *
		 * @param patterns Exact names or {@code "f*"} prefix globs.
		 * @return This object, to chain.
		 */
		public Builder allowFunctions(String...patterns) {
			addPatterns(extra, patterns);
			return this;
		}

		/**
		 * Replaces the default allowlist with the given patterns.
		 *
		 * @param patterns Exact names or {@code "f*"} prefix globs.
		 * @return This object, to chain.
		 */
		public Builder allowOnlyFunctions(String...patterns) {
			// This is set even when no patterns are passed. An empty allowOnlyFunctions() call
			// therefore admits only the allowFunctions additions.
			replaced = true;
			addPatterns(only, patterns);
			return this;
		}

		private static void addPatterns(List<String> to, String[] patterns) {
			for (var p : patterns) {
				Objects.requireNonNull(p, "pattern must not be null");
				// The pattern is trimmed, so a padded "*" is rejected as well. The check runs in
				// addPatterns, so it covers both allowFunctions and allowOnlyFunctions.
				if (p.trim().equals("*"))
					throw Shorts.iaex("allowFunctions pattern '*' would disable default-deny");
				to.add(p);
			}
		}

		/**
		 * Enables strict mode on the underlying resolver and value formatter.
		 *
		 * @param value {@code true} to enable.
		 * @return This object, to chain.
		 */
		public Builder strict(boolean value) {
			strict = value;
			return this;
		}

		/**
		 * Sets the maximum collection size used by the resolver and value formatter.
		 *
		 * @param value The maximum size; must be positive.
		 * @return This object, to chain.
		 */
		public Builder maxCollectionSize(int value) {
			if (value <= 0)
				throw Shorts.iaex("maxCollectionSize must be positive: %s", value);
			this.maxCollectionSize = value;
			return this;
		}

		/**
		 * Sets the renderer for {@code Structure} values; takes precedence over the destination's renderer.
		 *
		 * @param value The renderer.
		 * @return This object, to chain.
		 */
		public Builder structureRenderer(StructureRenderer value) {
			renderer = value;
			return this;
		}

		/**
		 * Sets the output destination, bundling the structure renderer with the value encoder.
		 *
		 * <p class='notes'>The renderer is the destination's when no explicit
		 * {@link #structureRenderer(StructureRenderer) renderer} is given.</p>
		 *
		 * @param value The destination.
		 * @return This object, to chain.
		 */
		public Builder destination(Destination value) { this.destination = value; return this; }

		/**
		 * Builds the resolver.
		 *
		 * @return A new resolver.
		 */
		public TemplateResolver build() {
			var b = VarResolver.create()
				.defaultFunctions()
				.strict(strict)
				.maxCollectionSize(maxCollectionSize);
			// ScopeVar is always registered, whatever vars the caller adds.
			b.vars(new ScopeVar());   // $P reads only from the per-render scope
			b.vars(vars.toArray(new Var[0]));
			b.functions(functions.toArray(new VarFunction[0]));
			// The patterns are copied because SafeFunctions.patterns() is immutable and addAll
			// follows. The allowFunctions extras are appended even after allowOnlyFunctions,
			// whatever order the calls came in.
			var patterns = new ArrayList<String>(replaced ? only : SafeFunctions.patterns());
			patterns.addAll(extra);
			b.allowFunctions(patterns.toArray(new String[0]));
			// Precedence is the explicit renderer, then the destination's renderer, then none.
			var r = renderer != null ? renderer : (destination != null ? destination.renderer() : null);
			var e = destination == null ? null : destination.encoder();
			// The formatter shares the resolver's strict flag and collection limit, so values are
			// formatted under the same limits they were resolved with.
			return new TemplateResolver(b.build(), r, e, new JsonValueFormatter(maxCollectionSize, strict));
		}
	}

	/** A default instance constructed with default settings. */
	public static final TemplateResolver DEFAULT = create().build();

	/** Creates a builder. */
	public static Builder create() { return new Builder(); }

	private final VarResolver resolver;
	private final UnaryOperator<String> encoder;
	private final Function<Object,String> formatter;

	private TemplateResolver(VarResolver resolver, StructureRenderer renderer, UnaryOperator<String> encoder,
		   Function<Object,String> baseFormatter) {
		this.resolver = resolver;
		this.encoder = encoder;
		// Without a renderer the formatter stays null, and render() leaves the session's own value
		// formatter in place.
		this.formatter = renderer == null ? null : new StructureFormatter(renderer, baseFormatter);
	}

	/**
	 * Wraps the base formatter so a {@code Structure} is handed to the renderer, while every other value is formatted
	 * by the base formatter.
	 */
	private record StructureFormatter(StructureRenderer renderer, Function<Object,String> base) implements Function<Object,String> {
		@Override public String apply(Object o) {
			// The renderer gets the base formatter for nested content, not this wrapper.
			return o instanceof Structure s ? renderer.render(s, base) : base.apply(o);
		}
	}

	/**
	 * Compiles {@code template} for repeated rendering with this resolver.
	 *
	 * @param template The template.
	 * @return A pre-parsed template owned by this resolver.
	 */
	public ParsedTemplate parse(String template) {
		// The template records this resolver as its owner, because its vars and allowlist were
		// fixed when it was compiled here.
		return new ParsedTemplate(resolver.compile(template), this);
	}

	/**
	 * Resolves {@code template} against {@code scope} with the configured resolver.
	 *
	 * @param template The template.
	 * @param scope Caller data backing {@code $P{...}}; may be {@code null}.
	 * @return The rendered text.
	 */
	public String render(ParsedTemplate template, Map<String,?> scope) {
		return render(template, scope, null);
	}

	/**
	 * Resolves {@code template} against {@code scope}, encoding substituted values per {@code encoder}.
	 *
	 * @param template The template.
	 * @param scope Caller data backing {@code $P{...}}; may be {@code null}.
	 * @param encoder Per-value encoder; when {@code null}, the destination's encoder is used.
	 * @return The rendered text.
	 * @throws IllegalArgumentException if {@code template} was parsed by a different resolver.
	 */
	public String render(ParsedTemplate template, Map<String,?> scope, UnaryOperator<String> encoder) {
		Objects.requireNonNull(template, "template must not be null");
		// This is an identity check: two resolvers built with the same settings still count as
		// different owners.
		if (template.owner() != this)
			throw Shorts.iaex("template was parsed by a different TemplateResolver");
		// A null key returns null without ever reaching scope.get.
		Function<String,Object> lookup = n -> n == null ? null : scope.get(n);
		// With a null scope, every lookup yields null instead of throwing on scope.get.
		if (scope == null)
			lookup = n -> null;
		var session = resolver.createSession().scope(lookup);
		if (formatter != null)
			session.valueFormatter(formatter);
		// An encoder passed to this call overrides the destination's encoder for this render only.
		return template.template().resolve(session, encoder != null ? encoder : this.encoder);
	}

	/**
	 * Checks {@code template} against {@code catalog} and returns every problem, in position order, without rendering.
	 *
	 * <p class='notes'>{@link #validate} throws; {@code check} is the read-only form. A template that fails to compile
	 * yields a single problem at the failure position.</p>
	 *
	 * @param template The template string.
	 * @param catalog The declared names.
	 * @return The problems found; empty when the template is clean.
	 * @throws NullPointerException if {@code catalog} is {@code null}.
	 */
	public List<TemplateProblem> check(String template, TemplateCatalog catalog) {
		Objects.requireNonNull(catalog, "catalog must not be null");
		return check(compileOrProblems(template), catalog);
	}

	/**
	 * A compiled template, or the single problem that replaced it when compilation failed.
	 */
	private record Compiled(VarTemplate template, List<TemplateProblem> failure) {}

	private Compiled compileOrProblems(String template) {
		try {
			return new Compiled(resolver.compile(template), null);
		} catch (ExprException e) {
			// A negative position is clamped to 0, so the problem spans 0..1. Each compile failure
			// marks exactly one character.
			var at = Math.max(0, e.getPos());
			return new Compiled(null, List.of(new TemplateProblem(at, at + 1, e.getBaseMessage())));
		}
	}

	private List<TemplateProblem> check(Compiled c, TemplateCatalog catalog) {
		// A compile failure returns just that one problem, and no references are checked.
		if (c.failure() != null)
			return c.failure();
		var t = c.template();
		var out = new ArrayList<TemplateProblem>();
		for (var r : t.references()) {
			switch (r.kind()) {
				case SYNTAX ->
					// For syntax references the name carries the message.
					out.add(new TemplateProblem(r.start(), r.end(), r.name()));
				case VAR -> {
					if (! r.bound())
						out.add(new TemplateProblem(r.start(), r.end(), "unknown var '" + r.name() + "'"));
				}
				case FUNCTION -> {
					if (! r.bound() && ! catalog.allowUnknownFunctions())
						out.add(new TemplateProblem(r.start(), r.end(), "unknown or denied function '" + r.name() + "'"));
				}
				case IDENT -> checkIdent(r, catalog, out);
				default -> {}
			}
		}
		// Sorting by start puts the problems in position order. List.sort is stable, so problems
		// that share a start keep their reference order.
		out.sort(Comparator.comparingInt(TemplateProblem::start));
		return out;
	}

	/** Checks one identifier reference against the catalog, recording a problem when it is not in scope. */
	private static void checkIdent(TemplateReference r, TemplateCatalog catalog, List<TemplateProblem> out) {
		var name = r.name();
		var list = r.listName();
		if (list == null) {
			if (! catalog.hasName(name))
				out.add(new TemplateProblem(r.start(), r.end(), "unknown name '" + name + "'"));
		} else if (catalog.isList(list)) {
			// A null shape means the list was declared without rows, so nothing under it is
			// reported.
			var rows = catalog.rowFields(list);
			// Inside a list, a name may also be any catalog entry, not only a row field.
			if (rows != null && ! rows.has(name) && ! catalog.hasName(name))
				out.add(new TemplateProblem(r.start(), r.end(), "unknown field '" + name + "' in list '" + list + "'"));
		} else if (catalog.hasName(list)) {
			// This catches a field used as a list. For example, after fields("user"), a reference
			// under "user" is reported as "'user' is not a declared list".
			out.add(new TemplateProblem(r.start(), r.end(), "'" + list + "' is not a declared list"));
		}
		// else: the list name is undeclared; nothing is reported for the names under it.
	}

	/**
	 * Checks {@code template} against {@code catalog} and returns it ready to render.
	 *
	 * <p class='notes'>Runs the same checks as {@link #check(String, TemplateCatalog)} and throws when anything was
	 * found.</p>
	 *
	 * @param template The template string.
	 * @param catalog The names and row shapes the template is allowed to reference.
	 * @return A validated template owned by this resolver.
	 * @throws TemplateValidationException if any problem is found.
	 * @throws NullPointerException if {@code catalog} is {@code null}.
	 */
	public ParsedTemplate validate(String template, TemplateCatalog catalog) {
		Objects.requireNonNull(catalog, "catalog must not be null");
		// The template is compiled once and reused for both the check and the returned
		// ParsedTemplate, so the template that renders is the one that was checked.
		var c = compileOrProblems(template);
		var problems = check(c, catalog);
		if (! problems.isEmpty())
			throw new TemplateValidationException(problems);
		return new ParsedTemplate(c.template(), this);
	}
}
