/*
 * Gathers bean factory definitions from XML files in several places, each read through
 * addFactoriesFromFile. initFactories visits the sources in a fixed order inside a privileged
 * block. It starts with the Domino data directory, then paths in the pelmerio-beans system
 * property, then the user home and working directories, then paths in the pelmerio-beans
 * environment variable. Each source catches and logs its own failure, so one unreadable location
 * never stops the others.
 */
package com.pelmerio.domino.platform;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.beans.impl.AbstractXmlBeanExtension;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.application.PelmerioDominoApplication;
import com.pelmerio.domino.napi.DominoAPI;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class DominoBeanExtension extends AbstractXmlBeanExtension {
    public static final String RESOURCEPATH = "/properties/pelmerio-beans.xml";
    
    /**
     * Prefers the class loader of the current application, looked up without requiring one to be
     * active. Falls back to this class's own loader when none is found.
     */
    public ClassLoader getClassLoader() {
        PelmerioDominoApplication app = (PelmerioDominoApplication)PelmerioDominoApplication.getUnchecked();
        if(app!=null) {
            return app.getClassLoader();
        }
        return getClass().getClassLoader();
    }

    @Override
    protected boolean initFactories() {
        // Runs with this code's own permissions, so file, property and environment reads are not
        // refused because of less-privileged callers on the stack.
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
        	@Override
            public Boolean run() {
                initEnvironment();
                initSystemVariables();
                initUserDir();
                initEnvironmentVariables();
                // Always reports success; any failure inside has already been logged.
                return true;
            }
        });
    }

    protected void initEnvironment() {
    	try {
    	    // Retrieve the "Directory" value from the INI.
    	    String dir = DominoAPI.get().OSGetEnvironmentString("Directory");
    	    // Look for RESOURCEPATH starting from the data dir
    	    File dataDir = new File(dir);
    	    addFactoriesFromFile(new File(dataDir,RESOURCEPATH));
    	} catch(Throwable ex) {
    		// Throwable is caught rather than just Exception, so errors as well as exceptions from
    		// the Directory lookup are only logged.
    		Platform.log(ex);
    	}
    }
    
    protected void initUserDir() {
    	// Next try for $HOME/.pelmerio/pelmerio-beans.xml
    	try {
    	    String h = System.getProperty("user.home");
    	    if(StringUtil.isNotEmpty(h)) {
    	        addFactoriesFromFile(new File(h,".pelmerio/pelmerio-beans.xml"));
    	    }
    	} catch(Exception ex) {
    		Platform.log(ex);
    	}
    	// Next try for $DIR/pelmerio-beans.xml
    	try {
    	    // A separate try block, so a failure on the home directory does not skip the working
    	    // directory.
    	    String h = System.getProperty("user.dir");
    	    if(StringUtil.isNotEmpty(h)) {
    	        addFactoriesFromFile(new File(h,"pelmerio-beans.xml"));
    	    }
    	} catch(Exception ex) {
    		Platform.log(ex);
    	}
    }

    protected void initSystemVariables() {
    	try {
    		String value = System.getProperty("pelmerio-beans");
    		if(StringUtil.isNotEmpty(value)) {
    			// One try covers the whole loop, so a failure on one listed file leaves the
    			// remaining entries unread.
    			String[] files = StringUtil.splitList(value);
    			for(int i=0; i<files.length; i++) {
        			addFactoriesFromFile(new File(files[i]));
    			}
    		}
    	} catch(Exception ex) {
    		Platform.log(ex);
    	}
    }

    protected void initEnvironmentVariables() {
    	try {
    		String value = System.getenv("pelmerio-beans");
    		if(StringUtil.isNotEmpty(value)) {
    			String[] files = StringUtil.splitList(value);
    			for(int i=0; i<files.length; i++) {
        			addFactoriesFromFile(new File(files[i]));
    			}
    		}
    	} catch(Exception ex) {
    		Platform.log(ex);
    	}
    }
}
