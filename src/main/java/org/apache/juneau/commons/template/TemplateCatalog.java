package org.apache.juneau.commons.template;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The declared names {@link TemplateResolver#check(String, TemplateCatalog)} checks a template against: scalar
 * fields, lists, and optionally the record shape of each list's rows.
 *
 * <p class='notes'>A name referenced inside a list is accepted when it is a field of the list's row shape or any
 * catalog name; otherwise it is reported as {@code unknown field '…'}. Outside a list, a name must be a catalog name or
 * it is reported as {@code unknown name '…'}. References under an undeclared list name are not reported.</p>
 */
public final class TemplateCatalog {

   /** The top-level names a template may use, in declaration order. */
   private final Set<String> fields;

   /** The declared lists: name → row shape, {@code null} when the list was declared without one. */
   private final Map<String,FieldCatalog> lists;

   private final boolean allowUnknownFunctions;

   private TemplateCatalog(Builder b) {
      // The builder's collections are copied, so later builder calls never change a built catalog.
      // The LinkedHash types keep declaration order.
      fields = Collections.unmodifiableSet(new LinkedHashSet<>(b.fields));
      // The map can hold null row shapes. An unmodifiable view over a LinkedHashMap accepts those
      // nulls, where Map.copyOf would throw.
      lists = Collections.unmodifiableMap(new LinkedHashMap<>(b.lists));
      allowUnknownFunctions = b.allowUnknownFunctions;
   }

   /** Creates a builder. */
   public static Builder create() { return new Builder(); }

/** Builder for {@link TemplateCatalog}. */
public static final class Builder {

   private final Set<String> fields = new LinkedHashSet<>();
   private final Map<String,FieldCatalog> lists = new LinkedHashMap<>();
   private boolean allowUnknownFunctions;

   private Builder() {}

   /**
    * Declares top-level scalar field names.
    *
    * @param names The field names.
    * @return This object, to chain.
    */
   public Builder fields(String...names) {
      for (String n : names)
         fields.add(new FieldDef(n).name());
      return this;
   }

   /**
    * Declares a list without a row shape; names referenced under it are not checked.
    *
    * @param name The list name.
    * @return This object, to chain.
    */
   public Builder list(String name) {
      // Redeclaring a list replaces its row shape but keeps its original position. A null shape
      // here means names under the list are never checked.
      lists.put(new FieldDef(name).name(), null);
      return this;
   }

   /**
    * Declares a list and the shape of its rows.
    *
    * <p class='notes'>In scope inside the list: the row's own fields and anything else in the catalog.</p>
    *
    * @param name The list name.
    * @param rowFields The fields each row carries.
    * @return This object, to chain.
    * @throws NullPointerException if {@code rowFields} is {@code null}.
    */
   public Builder list(String name, FieldCatalog rowFields) {
      // Rejecting null here means a null shape can only come from list(String), which is the
      // no-shape case.
      lists.put(new FieldDef(name).name(), Objects.requireNonNull(rowFields, "rowFields must not be null"));
      return this;
   }

   /**
    * Stops reporting unregistered or denied function calls as problems.
    *
    * <p class='notes'>This is a loosening of the catalog check only, not of the security allowlist in
    * {@link TemplateResolver}.</p>
    *
    * @param value {@code true} to relax.
    * @return This object, to chain.
    */
   public Builder allowUnknownFunctions(boolean value) {
      // This is read only by TemplateResolver.check, to skip FUNCTION problems. Calls still go
      // through the resolver's allowlist when the template is compiled and rendered.
      allowUnknownFunctions = value;
      return this;
   }

   /**
    * Builds the catalog.
    *
    * @return A new, immutable catalog.
    */
   public TemplateCatalog build() { return new TemplateCatalog(this); }
}

   // ── check-side lookups ─────────────────────────────────────────────────────────────────────────────────────────────

   /**
    * Indicates whether {@code name} is a declared starting name &mdash; a field or a list.
    */
   boolean hasName(String name) { return fields.contains(name) || lists.containsKey(name); }

   /**
    * Indicates whether {@code name} is a declared list.
    */
   boolean isList(String name) { return lists.containsKey(name); }

   /**
    * Returns the record shape of {@code list}, or {@code null} when the list was declared without one.
    */
   FieldCatalog rowFields(String list) { return lists.get(list); }

   /**
    * Indicates whether unknown function calls are left unreported (see {@link Builder#allowUnknownFunctions(boolean)}).
    */
   boolean allowUnknownFunctions() { return allowUnknownFunctions; }
}
