/*
 * Eclipse plug-in activator that adds nothing to the base Plugin behaviour.
 */
package com.pelmerio.domino.analysis;

import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin {
	public Activator() {
		super();
	}
}
