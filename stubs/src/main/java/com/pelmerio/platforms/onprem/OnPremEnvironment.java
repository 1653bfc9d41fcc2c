/* Stand-in for the vendor's com.pelmerio.platforms.onprem.OnPremEnvironment (not in this repository): a server
 * run on the customer's premises; its configuration files carry the ".onprem" suffix. */
package com.pelmerio.platforms.onprem;

import com.pelmerio.platforms.ApplicationEnvironment;

public class OnPremEnvironment extends ApplicationEnvironment {
	@Override
	public String[] getConfigFilesSuffixes() {
		return new String[] {".onprem"};
	}
}
