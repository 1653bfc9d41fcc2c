/*
 * Synchronization servlet whose constructors each store the newest instance in a shared static
 * field. The no-argument constructor builds its factory through Activator.
 */
package com.pelmerio.domino.replicator.servlet;

import com.pelmerio.domino.jstore.servlet.DominoSynchronizationServiceFactory;
import com.pelmerio.domino.jstore.servlet.DominoSynchronizationServlet;

public class PelmerioSyncReplicator extends DominoSynchronizationServlet {

	public static PelmerioSyncReplicator instance;

	public PelmerioSyncReplicator() {
		super(Activator.buildDSSFactory());
		
		instance = this;
	}

    public PelmerioSyncReplicator(DominoSynchronizationServiceFactory factory) {
    	super(factory);
    	instance = this;
    }
}
