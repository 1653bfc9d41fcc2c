/* Stand-in for IBM's com.ibm.xsp.application.events.ApplicationListener (not in this repository): told by the
 * XPages runtime (here the server stand-in) when an XPages application is created and destroyed. */
package com.ibm.xsp.application.events;

import com.ibm.xsp.application.ApplicationEx;

public interface ApplicationListener {
	void applicationCreated(ApplicationEx app);

	void applicationDestroyed(ApplicationEx app);
}
