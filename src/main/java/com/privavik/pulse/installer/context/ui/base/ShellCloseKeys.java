/*
 * Key set with no keys of its own that extends ConsumedKeySet.
 */
package com.privavik.pulse.installer.context.ui.base;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;

public interface ShellCloseKeys extends ConsumedKeySet {
}
