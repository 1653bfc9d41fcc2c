package com.pelmerio.domino.xsp.context;

import com.pelmerio.domino.application.PelmerioDominoManifest;
import com.pelmerio.jsonstore.meta.DatabaseFactory;

/**
 * Manifest given to every DominoApplication that DominoApplicationListener creates.
 */
public class DominoManifest extends PelmerioDominoManifest {
	@Override
	public String getLabel() {
		return "Domino Test";
	}
	
	@Override
	public String getDescription() {
		return "Domino Test DB";
	}
	
	/**
	* The URL of the main XPages page
	*/
	@Override
	public String getMainPageUrl() {
		return "/";
	}
	
	/**
	* The databases used by the application
	*/
	@Override
	public String[] getDatabases() {
		// These names must match the ones DominoDatabaseDef serves.
		return new String[] { "TestDB" };
	}
	
	public DatabaseFactory getDatabaseFactory() {
		// Returns a new factory on every call.
		return new DominoDatabaseDef();
	}
}
