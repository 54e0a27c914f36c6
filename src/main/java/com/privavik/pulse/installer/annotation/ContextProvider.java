/*
 * A runtime annotation on a type that lists ITypedContext types, with no default, and stays
 * readable through reflection.
 */
package com.privavik.pulse.installer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.privavik.pulse.installer.context.ITypedContext;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContextProvider {
	Class<? extends ITypedContext>[] value();
}
