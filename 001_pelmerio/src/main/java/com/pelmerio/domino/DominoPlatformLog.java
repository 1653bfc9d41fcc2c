package com.pelmerio.domino;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.Logger;

/**
 * Logger accessor for the Pelmerio Domino platform.
 */
public enum DominoPlatformLog {
	/**
	 * An enum with no constants, used only as a holder for the static loggers.
	 */
	;
	
	/** The generic Pelmerio Platform log */
	public static final Logger PLATFORM_LOG = Platform.logService().getLogMgr("DominoPlatform"); //$NON-NLS-1$
	/** The Pelmerio Entry Manager log */
	public static final Logger EM_LOG = Platform.logService().getLogMgr("DominoPlatformEM"); //$NON-NLS-1$
	
	static {
		// Both loggers start at warn level, so info messages such as the tracing notice are
		// dropped unless the level is raised.
		PLATFORM_LOG.setLogLevel(Logger.LOG_WARN_LEVEL);
		EM_LOG.setLogLevel(Logger.LOG_WARN_LEVEL);
	}
}
