/*
 * Plugin that counts as available only when the extension loader asked about is the very one its
 * activator returns, compared by identity.
 */
package com.pelmerio.domino.application;

import com.pelmerio.commons.platform.impl.ExtensionLoader;
import com.pelmerio.commons.platform.impl.PluginImpl;

public class DominoApplicationPlugin extends PluginImpl {

	private PelmerioActivator activator;

	public DominoApplicationPlugin(PelmerioActivator activator, String name) {
		super(name);
		this.activator = activator;
	}
	
	@Override
	public boolean isAvailableInContext(ExtensionLoader loader) {
		if(activator.getExtensionLoader()==loader) {
			return true;
		}
		return false;
	}
}
