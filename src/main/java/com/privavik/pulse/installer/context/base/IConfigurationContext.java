/*
 * Typed context that maps configuration keys to values, with one get overload for each key kind:
 * text, integer, boolean, image stream and integer array. PageToolkit and ImagesContextImpl treat
 * a null text or stream as absent, and ImagesContextImpl closes the stream itself.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerArrayKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.NamedInputStream;

public interface IConfigurationContext extends ITypedContext {
	String get(TextKey key);

	Integer get(IntegerKey key);

	Boolean get(BooleanKey key);

	NamedInputStream get(ImageKey key);

	int[] get(IntegerArrayKey key);
}
