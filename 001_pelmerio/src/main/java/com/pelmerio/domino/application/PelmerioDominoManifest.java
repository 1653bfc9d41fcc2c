package com.pelmerio.domino.application;

import com.pelmerio.j2ee.application.PelmerioJ2EEManifest;

/**
 * Differs from the J2EE manifest only in the mobile server identifier.
 */
public class PelmerioDominoManifest extends PelmerioJ2EEManifest {
	public PelmerioDominoManifest() {
		
	}
	
	// We want to support the Domino server identifier
	@Override
	public String getMobileServerIdentifier() {
		return "domino";
	}
}
