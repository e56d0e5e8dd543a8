package org.apache.juneau.commons.template;

import org.apache.juneau.commons.svl.DefaultingVar;
import org.apache.juneau.commons.svl.Structure;
import org.apache.juneau.commons.svl.VarResolverSession;

/**
 * Resolves {@code $P{key}} from the per-render scope.
 *
 * <p class='notes'>Never recursive: scope values are data, so they are emitted raw and are not resolved as templates.
 * Nested vars therefore do not run inside {@code $P{}}.</p>
 */
final class ScopeVar extends DefaultingVar {

   ScopeVar() {
      super("P");
   }

   @Override
   protected boolean allowNested() {
      return false;
   }

   @Override
   protected boolean allowRecurse() {
      return false;
   }

   @Override
   public String resolve(VarResolverSession session, String key) {
      // When render was given a null scope, the lookup returns null for every key, so $P{} then
      // resolves to null.
      var v = session.scope().apply(key);
      if (v == null)
         return null; // key not in scope
      if (v instanceof String s)
         return s; // emitted as is, not re-parsed as a template
      if (v instanceof Structure)
         return v.toString(); // composed structures render only at the output layer
      // Non-string values go through the session's formatter. TemplateResolver swaps in its
      // StructureFormatter only when a renderer is configured.
      return session.formatValue(v);
   }
}
