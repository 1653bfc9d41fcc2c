/* Stand-in for the vendor's com.pelmerio.platforms.ApplicationEnvironment (not in this repository): the kind of
 * server an application runs on, which tells the suffixes of the configuration files that apply to it (e.g. a
 * "pelmerio.domino.properties" next to "pelmerio.properties"). */
package com.pelmerio.platforms;

public abstract class ApplicationEnvironment {
	public abstract String[] getConfigFilesSuffixes();
}
