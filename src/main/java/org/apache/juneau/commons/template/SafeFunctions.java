package org.apache.juneau.commons.template;

import java.util.List;

/**
 * The default function allowlist: the only functions reachable from a template unless the caller widens it with
 * {@link TemplateResolver.Builder#allowFunctions(String...)} or replaces it with
 * {@link TemplateResolver.Builder#allowOnlyFunctions(String...)}.
 */
public final class SafeFunctions {

   /**
    * Every entry is an exact function name except "$op.*", which is a prefix glob. List.of makes
    * the list immutable, so patterns() returns it directly without copying.
    */
   private static final List<String> PATTERNS = List.of(//
      // strings
      "upper", "lower", "trim", "len", "size", "substring",
      "split", "join", "concat", "replace", "startsWith", "endsWith", "contains",
      // conditionals
      "if", "coalesce", "notEmpty",
      // structure - rendered by the destination's StructureRenderer
      "ul", "ol", "block", "table",
      // list plumbing
      "list", "take",
      // structural operators
      "$op.*");

   private SafeFunctions() {}

   /**
    * Returns the default allowlist patterns.
    *
    * @return An immutable list of exact names and {@code "*"}-suffixed globs.
    */
   public static List<String> patterns() {
      return PATTERNS;
   }
}
