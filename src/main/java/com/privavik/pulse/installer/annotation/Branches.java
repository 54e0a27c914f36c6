/*
 * A runtime annotation on a type that lists required and optional IBranch classes; both lists
 * default to empty.
 */
package com.privavik.pulse.installer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.privavik.pulse.installer.branch.IBranch;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Branches {
	Class<? extends IBranch>[] required() default {};

	Class<? extends IBranch>[] optional() default {};
}
