/*
 * Stand-in for the vendor's com.pelmerio.commons.platform.impl.ExtensionLoader (not in this
 * repository): the set of plug-ins, and the services found through them, of one context.
 */
package com.pelmerio.commons.platform.impl;

public abstract class ExtensionLoader {
}
