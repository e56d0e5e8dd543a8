package org.apache.juneau.commons.template;

import java.util.function.Function;

import org.apache.juneau.commons.svl.Structure;

/**
 * Renders a {@link org.apache.juneau.commons.svl.Structure Structure} to its final text form.
 *
 * <p class='notes'>What a Structure <em>means</em> is decided by the caller; how it is <em>spelled</em> is decided by
 * the destination. Swapping the {@code StructureRenderer} changes the output format without changing the template.</p>
 *
 * <p class='notes'>Nested content is converted through the supplied value function, so the renderer owns only the
 * spelling.</p>
 */
@FunctionalInterface
public interface StructureRenderer {

   /**
    * Renders the structure.
    *
    * @param structure The structure to render.
    * @param value Converts nested (non-Structure) content to text; use it instead of calling {@code toString()} on
    *    nested content directly.
    * @return The final formatted text.
    */
   String render(Structure structure, Function<Object, String> value);
}
