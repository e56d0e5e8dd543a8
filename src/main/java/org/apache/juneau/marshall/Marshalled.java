package org.apache.juneau.marshall;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Metadata on how a type is marshalled: its type name, the property that carries the type name, and
 * the subtypes that may stand in its place.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Marshalled {

	/**
	 * The name of this type in marshalled form.
	 *
	 * @return The type name, or empty.
	 */
	String typeName() default "";

	/**
	 * The name of the property that carries the type name.
	 *
	 * @return The property name, or empty.
	 */
	String typePropertyName() default "";

	/**
	 * The types that may stand in the place of this one.
	 *
	 * @return The dictionary.
	 */
	Class<?>[] dictionary() default {};
}
