/*
 * Stand-in for the vendor's com.pelmerio.commons.platform.impl.ExtensionLoaderFactory (not in this
 * repository): gives the extension loader of the current context.
 */
package com.pelmerio.commons.platform.impl;

public interface ExtensionLoaderFactory {
	ExtensionLoader get();
}
