/*
 * Plug-in activator that publishes its instance statically and sets the shared logger to warning
 * level when the class loads.
 */
package com.pelmerio.domino.xsp;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.Logger;

import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin {
	public static final boolean _debug = false;
	public static final Logger log = Platform.logService().getLogMgr(Activator.class.getPackage().getName());

	public Activator() {
		if(log.isDebugEnabled()) {
			log.debug("Loading Pelmerio XSP Library");
		}
		// DominoApplication.getBundle reads this field.
		instance = this;
		com.pelmerio.domino.Activator.getDefault();
	}
	
	public static Activator instance;

	static {
		log.setLogLevel( Logger.LOG_WARN_LEVEL );
	}
}
