/*
 * Typed context that is also the ITransBrandingProvider from which PageToolkit gives page widgets
 * their branding.
 */
package com.privavik.pulse.installer.context.ui.base;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.installer.context.ITypedContext;

public interface IShellBrandingContext extends ITypedContext, ITransBrandingProvider {
}
