/*
 * An empty class used only as a type; it declares no members.
 */
package com.privavik.pulse.installer.annotation;

public class BooleanKey {
}
