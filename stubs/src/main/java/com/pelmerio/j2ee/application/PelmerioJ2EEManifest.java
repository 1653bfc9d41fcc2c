/* Stand-in for the vendor's com.pelmerio.j2ee.application.PelmerioJ2EEManifest (not in this repository): the
 * manifest of an application served by servlets; it adds the server identifier given to mobile clients. */
package com.pelmerio.j2ee.application;

import com.pelmerio.platform.PelmerioManifest;

public class PelmerioJ2EEManifest extends PelmerioManifest {
	public String getMobileServerIdentifier() {
		return "j2ee";
	}
}
