package org.apache.juneau.commons.svl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.juneau.commons.svl.functions.CollectionFunctions;
import org.apache.juneau.commons.svl.functions.JsonFunctions;
import org.apache.juneau.commons.svl.functions.OpFunctions;
import org.apache.juneau.commons.svl.functions.RegexFunctions;
import org.apache.juneau.commons.svl.functions.StructureFunctions;
import org.apache.juneau.commons.utils.ThrowableUtils;

/**
 * Compiles templates of <c>${...}</c> vars and <c>#{...}</c> expressions against a set of vars and functions.
 */
public class VarResolver {

	/** How deeply vars and expressions may nest. */
	static final int DEFAULT_MAX_EXPR_DEPTH = 64;

	/**
	 * Creates a builder.
	 *
	 * @return A new builder.
	 */
	public static Builder create() {
		return new Builder();
	}

	/**
	 * Builder for {@link VarResolver}.
	 */
	public static class Builder {

		private final Map<String,Var> vars = new LinkedHashMap<>();
		private final Map<String,VarFunction> functions = new LinkedHashMap<>();
		private List<String> allowed;
		private boolean strict;
		private int maxCollectionSize = 1000;

		Builder() {}

		/**
		 * Registers every function of the built-in function classes.
		 *
		 * @return This object.
		 */
		public Builder defaultFunctions() {
			for (var all : List.of(OpFunctions.ALL, CollectionFunctions.ALL, JsonFunctions.ALL, RegexFunctions.ALL, StructureFunctions.ALL))
				for (var c : all) {
					try {
						functions(c.getDeclaredConstructor().newInstance());
					} catch (ReflectiveOperationException e) {
						throw ThrowableUtils.toRex(e);
					}
				}
			return this;
		}

		/**
		 * Sets strict mode: syntax and evaluation problems throw instead of leaving the text in place.
		 *
		 * @param value The new value.
		 * @return This object.
		 */
		public Builder strict(boolean value) {
			strict = value;
			return this;
		}

		/**
		 * Sets how many collection elements an evaluation may handle.
		 *
		 * @param value The new value.
		 * @return This object.
		 */
		public Builder maxCollectionSize(int value) {
			maxCollectionSize = value;
			return this;
		}

		/**
		 * Adds vars, each found by its name.
		 *
		 * @param values The vars.
		 * @return This object.
		 */
		public Builder vars(Var...values) {
			for (var v : values)
				vars.put(v.name, v);
			return this;
		}

		/**
		 * Adds functions, each found by its name.
		 *
		 * @param values The functions.
		 * @return This object.
		 */
		public Builder functions(VarFunction...values) {
			for (var f : values)
				functions.put(f.name(), f);
			return this;
		}

		/**
		 * Limits the callable functions to those matching a pattern; without this call every function may be called.
		 *
		 * @param patterns Exact names or <js>"prefix*"</js> globs.
		 * @return This object.
		 */
		public Builder allowFunctions(String...patterns) {
			if (allowed == null)
				allowed = new ArrayList<>();
			allowed.addAll(List.of(patterns));
			return this;
		}

		/**
		 * Builds the resolver.
		 *
		 * @return A new resolver.
		 */
		public VarResolver build() {
			return new VarResolver(this);
		}
	}

	final boolean strict;
	final int maxExprDepth = DEFAULT_MAX_EXPR_DEPTH;
	final int maxCollectionSize;
	private final Map<String,Var> varMap;
	private final Map<String,VarFunction> functionMap;
	private final List<String> allowed;

	VarResolver(Builder b) {
		strict = b.strict;
		maxCollectionSize = b.maxCollectionSize;
		varMap = Map.copyOf(b.vars);
		functionMap = Map.copyOf(b.functions);
		allowed = b.allowed == null ? null : List.copyOf(b.allowed);
	}

	/**
	 * Returns the vars by name.
	 *
	 * @return An unmodifiable map.
	 */
	public Map<String,Var> getVarMap() { return varMap; }

	/**
	 * Returns the functions by name.
	 *
	 * @return An unmodifiable map.
	 */
	public Map<String,VarFunction> getFunctionMap() { return functionMap; }

	/**
	 * Returns whether a function may be called: always when no allowlist was given, else when a pattern matches.
	 *
	 * @param name The function name.
	 * @return <jk>true</jk> if allowed.
	 */
	public boolean isAllowed(String name) {
		if (allowed == null)
			return true;
		for (var p : allowed)
			if (p.endsWith("*") ? name.startsWith(p.substring(0, p.length() - 1)) : p.equals(name))
				return true;
		return false;
	}

	/**
	 * Returns whether a registered function is kept out by the allowlist.
	 *
	 * @param name The function name.
	 * @return <jk>true</jk> if the function is registered but not allowed.
	 */
	public boolean isDenied(String name) {
		return functionMap.containsKey(name) && ! isAllowed(name);
	}

	/**
	 * Returns a function that may be called.
	 *
	 * @param name The function name.
	 * @return The function, or <jk>null</jk> when unknown or denied.
	 */
	public VarFunction findFunction(String name) {
		return isAllowed(name) ? functionMap.get(name) : null;
	}

	/**
	 * Creates a session, which holds the state of resolutions.
	 *
	 * @return A new session.
	 */
	public VarResolverSession createSession() {
		return new VarResolverSession(this);
	}

	/**
	 * Compiles a template.
	 *
	 * @param input The template text.
	 * @return The compiled template.
	 * @throws ExprException In strict mode, on bad syntax.
	 */
	public VarTemplate compile(String input) {
		return VarTemplateCompiler.compile(this, input);
	}
}
