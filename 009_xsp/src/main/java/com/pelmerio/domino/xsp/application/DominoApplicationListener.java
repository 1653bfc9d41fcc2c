/*
 * Listens for XPages application lifecycle events through a synchronized map keyed by application
 * id. Creation registers and initialises an entry and can deploy its databases; destruction closes
 * and removes the entry. Lookups return null for ids never registered or already destroyed, and
 * errors during creation are logged, not thrown.
 */
package com.pelmerio.domino.xsp.application;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.xsp.Activator;
import com.pelmerio.domino.xsp.PelmerioLibrary;
import com.pelmerio.domino.xsp.context.DominoManifest;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.application.events.ApplicationListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one DominoApplication per XPages application id, created only for applications that depend
 * on the Pelmerio library.
 */
public class DominoApplicationListener implements ApplicationListener {
	private static final Logger log = Activator.log;

	public static DominoApplication getDominoApplication( ApplicationEx app ) {
		return appMap_.get(app.getApplicationId());
	}

	private static Map<String, DominoApplication> appMap_ = Collections.synchronizedMap(new HashMap<String, DominoApplication>());

	public void applicationCreated( ApplicationEx app ) {
		if(log.isDebugEnabled()) {
			log.debug("applicationCreated");
		}
		String appId = app.getApplicationId();
		// The split does no trimming, so in 'a, b' the second item is ' b', and an empty property
		// gives one empty string.
		String[] libraries = app.getApplicationProperty("xsp.library.depends","").split(",");
		
		// only initialise Pelmerio apps
		if (!Arrays.asList(libraries).contains(PelmerioLibrary.LIBRARY_ID) )
			return;
		
		if(log.isDebugEnabled()) {
			log.debug("it's a pelmerio app");
		}
		try {
			// Initialise local JSON DB server
			try {
				// The entry is stored before init, so if init throws it stays in the map and
				// applicationDestroyed still closes it.
				appMap_.put(appId, new DominoApplication(null, new DominoManifest()));
				appMap_.get(appId).init();
				
				String deployDb = app.getApplicationProperty("dwo-auto-deploy-jsonstore","");
				if (StringUtil.equals(deployDb,"true") || StringUtil.equals(deployDb,"force") || StringUtil.equals(deployDb,"update")) {
					// 'true' gives mode 0, 'update' gives 1 and 'force' gives 2; any other value,
					// empty included, skips deployment.
					int deployMode = 0;
					if (StringUtil.equals(deployDb,"force")) deployMode=2;
					else if (StringUtil.equals(deployDb,"update")) deployMode=1;
					appMap_.get(appId).initDatabases(deployMode);
				}
			} catch (JsonException ex) {
				throw new RuntimeException(StringUtil.format("Error while initializing the local application {0}",new Object[]{app.toString()}),ex);
			}

		} catch (Throwable t) {
			// Any error, including the wrapped JsonException, is only logged, so the XPages
			// application still starts.
			Platform.log(t);
		}
	}

	public void applicationDestroyed( ApplicationEx app ) {
		if(log.isDebugEnabled()) {
			log.debug("applicationDestroyed");
		}
		String appId = app.getApplicationId();
		// Ids of applications that were never registered are ignored.
		if (appMap_.containsKey(appId)) {
			appMap_.get(appId).close();
			appMap_.remove(app.getApplicationId());
		}
	}
}
