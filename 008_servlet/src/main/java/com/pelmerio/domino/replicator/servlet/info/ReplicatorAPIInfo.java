/*
 * Check contributor named "replicator" that reports the active admin database path under
 * "syncadmin", with backslashes turned into forward slashes, so "a\b.nsf" becomes "a/b.nsf".
 */
package com.pelmerio.domino.replicator.servlet.info;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.domino.analysis.info.PelmerioCheckContributor;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.replicator.ReplicatorAPI;

public class ReplicatorAPIInfo implements PelmerioCheckContributor {
	public static final String NAME = "replicator";
	public static final String PROP_SYNCADMIN = "syncadmin";

	@Override
	public String getName() {
		return NAME;
	}

	public JsonObject getInfo() {
		try {
			JsonObject result = new JsonObject();
			result.put(PROP_SYNCADMIN,ReplicatorAPI.getActiveAdminDatabasePath().replace('\\','/'));
			return result;
		} catch (DominoException e) {
			Platform.log(e);
			return null;
		}
	}
}
