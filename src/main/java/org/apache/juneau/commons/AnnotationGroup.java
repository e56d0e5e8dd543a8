package org.apache.juneau.commons;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Places an annotation type in a group of related annotations.
 */
@Documented
@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AnnotationGroup {

	/**
	 * The annotation that names the group.
	 *
	 * @return The group's annotation class.
	 */
	Class<? extends java.lang.annotation.Annotation> value();
}
