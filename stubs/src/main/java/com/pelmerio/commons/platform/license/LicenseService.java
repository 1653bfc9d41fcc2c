/*
 * Stand-in for the vendor's com.pelmerio.commons.platform.license.LicenseService (not in this
 * repository): the service that finds the licence key of this installation.
 */
package com.pelmerio.commons.platform.license;

public interface LicenseService {

	/** The licence key text, or null when there is none. */
	String getLicenseKey();
}
