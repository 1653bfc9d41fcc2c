/*
 * Stand-in for the vendor's com.pelmerio.commons.preferences.PreferencesService (not in this
 * repository): the platform service type for user preferences ("pelmerio/preferences" bean or
 * DefaultPreferencesService).
 */
package com.pelmerio.commons.preferences;

import java.util.Map;

public interface PreferencesService {
	/** A copy of the user's preferences (key to JSON value); empty when none. */
	Map<String,Object> getPreferences(String user);

	/** Sets one of the user's preferences; a null value removes it. */
	void setPreference(String user, String key, Object value);
}
