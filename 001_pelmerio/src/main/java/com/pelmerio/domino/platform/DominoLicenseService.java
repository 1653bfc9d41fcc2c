/*
 * Looks for license key text in up to three files and returns the first non-empty one, or null
 * when none yields text. The privileged search checks the Domino data directory first, then the
 * user home directory, then the working directory. A failure at any location is logged and the
 * search moves on.
 */
package com.pelmerio.domino.platform;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.license.impl.AbstractLicenseService;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.napi.DominoAPI;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class DominoLicenseService extends AbstractLicenseService {
    public static final String RESOURCEPATH = "/properties/pelmerio-license.txt";
    
    public String getLicenseKey() {
        // Privileged, so file and property access rests on this code's permissions, not its
        // callers'.
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				String key;
			    key = initEnvironment();
			    if(key!=null) {
			    	return key;
			    }
			    key = initUserDir();
			    if(key!=null) {
			    	return key;
			    }
			    return null;
			}
        });
    }

    protected String initEnvironment() {
    	try {
    	    // Retrieve the "Directory" value from the INI.
    	    String dir = DominoAPI.get().OSGetEnvironmentString("Directory");
    	    // Look for RESOURCEPATH starting from the data dir
    	    File dataDir = new File(dir);
    	    String s = getLicense(new File(dataDir,RESOURCEPATH));
    	    // Empty text counts as no key, so the search continues to the user directories.
    	    return StringUtil.isNotEmpty(s) ? s : null;
    	} catch(Throwable ex) {
    		Platform.log(ex);
    	}
    	return null;
    }
    
    protected String initUserDir() {
    	// Next try for $HOME/.pelmerio
    	try {
    	    String h = System.getProperty("user.home");
    	    if(StringUtil.isNotEmpty(h)) {
    	        File f = new File(h,".pelmerio/pelmerio-license.txt");
    	        String s = getLicense(f);
    	        if(StringUtil.isNotEmpty(s)) {
    	        	return s;
    	        }
    	    }
    	} catch(Exception ex) {
    		Platform.log(ex);
    	}
    	// Next try for $DIR/pelmerio-license.txt
    	try {
    	    String h = System.getProperty("user.dir");
    	    if(StringUtil.isNotEmpty(h)) {
    	        File f = new File(h,"pelmerio-license.txt");
    	        String s = getLicense(f);
    	        // The working directory is the last place tried, so its result ends the search
    	        // whether it is empty or not.
    	        return StringUtil.isNotEmpty(s) ? s : null;
    	    }
    	} catch(Exception ex) {
    		Platform.log(ex);
    	}
    	return null;
    }

}
