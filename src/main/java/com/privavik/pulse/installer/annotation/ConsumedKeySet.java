/*
 * An empty interface; ConfigurationConsumer accepts only classes that implement it.
 */
package com.privavik.pulse.installer.annotation;

public interface ConsumedKeySet {
}
