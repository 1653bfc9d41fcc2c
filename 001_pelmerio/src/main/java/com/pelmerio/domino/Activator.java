package com.pelmerio.domino;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.license.LicenseService;
import com.pelmerio.commons.util.Lic;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.struct.BaseStruct;
import com.pelmerio.domino.napi.wrap.NSFBase;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.platform.DominoLicenseService;
import com.pelmerio.domino.util.DominoUtil;
import com.pelmerio.equinox.PelmerioEquinoxActivator;
import com.pelmerio.jdbc.drivers.JDBCDriverIdentifier;
import com.pelmerio.jdbc.drivers.JDBCDriverProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends PelmerioEquinoxActivator {
	// The plug-in ID
    public static final String ID = "pelmerio.eclipse"; //$NON-NLS-1$

    /**
     * Only the value "1" turns creation tracing on. Any other value, including an unset one, turns
     * it off explicitly.
     */
    public static final String INI_TRACESTRUCTCREATION = "PelmerioTraceStructCreation";
	
	// The shared instance
	private static Activator instance;

	public static Activator getDefault() {
		return instance;
	}
	
	// The bundle
	private Bundle bundle;
	
	// The list of server names that this user is known as
	private Collection<String> serverNameList;

	/**
	 * The constructor
	 */
	public Activator() {
		// Set in the constructor, so getDefault() is non-null once the bundle activator exists.
		// RuntimeEnvironment.current() relies on this to report DOMINO_OSGI.
		instance = this;
	}

	// --- [Bundle]
	
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		// Sets the TYCHO and NOTES flags that RuntimeEnvironment.current() reads later.
		RuntimeEnvironment.init(bundleContext);
		this.bundle = bundleContext.getBundle();
		
		initPlatform(bundleContext);
		
		initJdbc();
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		super.stop(bundleContext);
	}

	public Bundle getBundle() {
		return bundle;
	}

	// --- [Platform]
	
	/**
	 * Initializes the environment.
	 * 
	 * @param bundleContext the bundle context
	 * @throws DominoException in case of error
	 */
	protected void initPlatform(BundleContext bundleContext) throws DominoException {
		DominoUtil.initEnvironment(bundleContext);
		
		// Register the Domino license service
		Platform.registerService(LicenseService.class, new DominoLicenseService());
		
		// Load the appropriate license
		Lic.init();
		
		// Check for debug flags in the NAPI stuff
		try {
			// A DominoException anywhere in this block is swallowed. Tracing then keeps its
			// previous setting, and serverNameList stays null if the exception comes before it is
			// assigned.
			String traceCreation = DominoAPI.get().OSGetEnvironmentString(INI_TRACESTRUCTCREATION);
			if("1".equals(traceCreation)) {
				if(DominoPlatformLog.PLATFORM_LOG.isInfoEnabled()) {
					DominoPlatformLog.PLATFORM_LOG.info("Enabling creation trace for NAPI structs and objects");
				}
				BaseStruct.setTraceCreation(true);
				NSFBase.setTraceCreation(true);
			} else {
				BaseStruct.setTraceCreation(false);
				NSFBase.setTraceCreation(false);
			}
			
			// Get the list of names for this user that the server might be called
			NSFSession session = new NSFSession(DominoAPI.get());
			try {
				// Case-insensitive, so names differing only in case collapse into one entry and
				// lookups ignore case.
				serverNameList = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
				serverNameList.addAll(Arrays.asList( session.getUserNamesList() ));
			} finally {
				// The session is freed even when getUserNamesList throws.
				session.free();
			}
		} catch(DominoException ex) {
			//nothing
		}
	}

	/**
	 * Pre-loads the default driver of each JDBC driver provider.
	 */
	private void initJdbc() {
		List<JDBCDriverProvider> providers = Platform.findExtensions(JDBCDriverProvider.class);
		for(JDBCDriverProvider provider : providers) {
			if(provider instanceof JDBCDriverIdentifier) {
				JDBCDriverIdentifier id = (JDBCDriverIdentifier)provider;
				
				// Load the default driver
				try {
					// Throwable is caught so that a driver missing from the runtime, including a
					// linkage error, doesn't abort bundle start.
					id.loadDriver(id.getDefaultDriverClassName());
				} catch(Throwable t) {
					// Nothing - it may not be available
				}
			}
		}
	}
	
	// --- [API]
	
	/**
	 * Retrieves the list of server names that this user is known as, or {@code null}
	 * if it has yet to be retrieved.
	 * 
	 * @return the list of names that this current user might be known as in the server.
	 */
	public Collection<String> getServerNameList() {
		// Stays null if initPlatform failed before the list was built.
		return serverNameList;
	}
}
