package com.pelmerio.domino.jstore.dsl;

import com.pelmerio.commons.log.Logger;
import com.pelmerio.domino.dsl.ClassResourceScriptLoader;
import com.pelmerio.domino.dsl.DSLScriptLoader;
import com.pelmerio.domino.jstore.DominoAccessor;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.basic.BasicDatabaseAdapter;
import com.pelmerio.domino.jstore.servlet.IDatabaseAdapterFactory;
import com.ibm.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a derivative of {@link IDatabaseAdapterFactory} that is
 * specific to DSL-defined plug-in factories.
 */
public abstract class DSLDatabaseAdapterFactory implements IDatabaseAdapterFactory {
	
	private static final Logger log = ReplicatorLog.DSL_LOADER;

	@Override
	public List<BasicDatabaseAdapter> buildDatabaseAdapters() {
		List<BasicDatabaseAdapter> adapters = new ArrayList<BasicDatabaseAdapter>();

		String[] scriptNames = getScriptNames();
		if(scriptNames==null || scriptNames.length==0) {
			log.info("{0}: getScriptNames() returned an empty value", getClass().getName()); //$NON-NLS-1$
			return adapters;
		}

		// Use the implementing class's loader to allow for scripts inside its plugin's JAR
		DSLScriptLoader loader = new ClassResourceScriptLoader(getClass().getClassLoader());
		for(String scriptName : scriptNames) {
			// Empty entries in the name array are skipped silently.
			if(StringUtil.isNotEmpty(scriptName)) {
				// Declared outside the try so a failure report can include whatever script text
				// was loaded, or null if loading itself failed.
				String dsl = null;
				try {
					dsl = loader.loadScript(scriptName);
					// The script name serves as both the adapter's dbName and its title.
					DSLDatabaseAdapter adapter = DSLAdapterUtil.constructAdapterForScript(dsl, scriptName, scriptName, loader);
					adapters.add(adapter);
					if(log.isInfoEnabled()) {
						log.info("Loaded plugin-defined adapter \"{0}\" successfully", adapter.getDbName()); //$NON-NLS-1$
					}
				} catch (Exception e) {
					if(log.isErrorEnabled()) {
						log.e(e, "Failed to load plugin-defined adapter \"{0}\"", scriptName); //$NON-NLS-1$

						String message = e.getLocalizedMessage();
						if(StringUtil.isEmpty(message)) {
							message = e.getMessage();
						}
						if(StringUtil.isNotEmpty(message)) {
							log.error(message);
						} else {
							// No message available, so log the stack trace instead
							log.e(e, ""); //$NON-NLS-1$
						}
					}
					// This report runs whether or not error logging is enabled.
					DominoAccessor.logAdapterLoaderException("Plug-in", scriptName, dsl, e, null); //$NON-NLS-1$
				}
			}
		}

		return adapters;
		
	}
	
	/**
	 * This method will be implemented to provide a list of the DSL script
	 * paths used to define the database adapters implemented by this plug-in.
	 * They will be loaded by name from the plug-in's JAR.
	 * 
	 * @return an array of class-relative resource paths for scripts to load
	 */
	public abstract String[] getScriptNames();

}
