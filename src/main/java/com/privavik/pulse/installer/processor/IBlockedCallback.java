/*
 * A type without members that cancel-blocking processors receive as their callback.
 */
package com.privavik.pulse.installer.processor;

public interface IBlockedCallback {
}
