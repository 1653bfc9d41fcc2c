/*
 * Loads configuration properties from files in several places, each read through
 * addPropertiesFromFile. initProperties visits them in a fixed order. It starts with the
 * properties file under the Domino data directory, then paths in the pelmerio-properties system
 * property, then the user home and working directories, then paths in the pelmerio-properties
 * environment variable. Each source logs its own failure, so the rest are still read.
 */
package com.pelmerio.domino.platform;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.properties.impl.AbstractPropertiesExtension;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.napi.DominoAPI;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class DominoPropertiesExtension extends AbstractPropertiesExtension {
    public static final String RESOURCEPATH = "/properties/pelmerio.properties";
    
    @Override
    protected boolean initProperties() {
        initEnvironment();
        initSystemVariables();
        initUserDir();
        initEnvironmentVariables();
        // Always reports success; failures inside have only been logged.
        return true;
    }

    protected void initEnvironment() {
    	try {
    	    // Retrieve the "Directory" value from the INI.
    	    String dir = DominoAPI.get().OSGetEnvironmentString("Directory");
    	    // Look for RESOURCEPATH starting from the data dir
    	    File dataDir = new File(dir);
    	    addPropertiesFromFile(new File(dataDir,RESOURCEPATH));
    	} catch(Throwable ex) {
    		// Throwable is caught, so errors as well as exceptions from the Directory lookup are
    		// only logged.
    		Platform.log(ex);
    	}
    }
    
    protected void initUserDir() {
    	// Next try for $HOME/.pelmerio/pelmerio.properties
    	try {
    	    String h = System.getProperty("user.home");
    	    if(StringUtil.isNotEmpty(h)) {
    	        addPropertiesFromFile(new File(h,".pelmerio/pelmerio.properties"));
    	    }
    	} catch(Exception ex) {
    		Platform.log(ex);
    	}
    	// Next try for $DIR/pelmerio.properties
    	try {
    	    // A separate try block, so a failure on the home directory does not skip the working
    	    // directory.
    	    String h = System.getProperty("user.dir");
    	    if(StringUtil.isNotEmpty(h)) {
    	        addPropertiesFromFile(new File(h,"pelmerio.properties"));
    	    }
    	} catch(Exception ex) {
    		Platform.log(ex);
    	}
    }

    protected void initSystemVariables() {
    	try {
    		String value = System.getProperty("pelmerio-properties");
    		if(StringUtil.isNotEmpty(value)) {
    			// One try covers the whole loop, so a failure on one listed file leaves the later
    			// entries unread.
    			String[] files = StringUtil.splitList(value);
    			for(int i=0; i<files.length; i++) {
        			addPropertiesFromFile(new File(files[i]));
    			}
    		}
    	} catch(Exception ex) {
    		Platform.log(ex);
    	}
    }

    protected void initEnvironmentVariables() {
    	try {
    		String value = getenv("pelmerio-properties");
    		if(StringUtil.isNotEmpty(value)) {
    			String[] files = StringUtil.splitList(value);
    			for(int i=0; i<files.length; i++) {
        			addPropertiesFromFile(new File(files[i]));
    			}
    		}
    	} catch(Exception ex) {
    		Platform.log(ex);
    	}
    }

	/**
	 * Reads the variable with this code's own permissions, so a security manager does not refuse
	 * it because of callers on the stack.
	 */
	private static String getenv(final String property) {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				return System.getenv(property);
			}
		});
	}
}
