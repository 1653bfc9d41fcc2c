/* Stand-in for the vendor's com.pelmerio.platforms.ApplicationEnvironmentFinder (not in this repository): the
 * platform service that tells the application environment of this server. */
package com.pelmerio.platforms;

public abstract class ApplicationEnvironmentFinder {
	public abstract ApplicationEnvironment getApplicationEnvironment();
}
