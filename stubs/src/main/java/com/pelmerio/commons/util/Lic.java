/*
 * Stand-in for the vendor's com.pelmerio.commons.util.Lic (not in this repository): the edition of
 * this installation. init() reads the key through the registered LicenseService, but this stand-in
 * validates no key (the licence server and key format can't be had): with or without a key the
 * edition is community, never enterprise.
 */
package com.pelmerio.commons.util;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.license.LicenseService;

public class Lic {

	private static volatile boolean keyFound;

	/** Reads the licence key, if any, through the platform's LicenseService. */
	public static void init() {
		LicenseService service = Platform.getService(LicenseService.class);
		String key = service!=null ? service.getLicenseKey() : null;
		keyFound = StringUtil.isNotEmpty(key);
		Platform.log(getLicenseText());
	}

	public static boolean isCommunityEdition() {
		return true;
	}

	public static boolean isEnterpriseEdition() {
		return false;
	}

	public static String getLicenseText() {
		return keyFound
			? "Pelmerio Community Edition (a licence key was found; it is not validated, so it unlocks nothing)" //$NON-NLS-1$
			: "Pelmerio Community Edition (no licence key)"; //$NON-NLS-1$
	}
}
