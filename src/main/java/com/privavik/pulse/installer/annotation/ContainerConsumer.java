/*
 * A runtime annotation on a type that holds a list of arbitrary classes, with no default.
 */
package com.privavik.pulse.installer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContainerConsumer {
	Class<?>[] value();
}
