package com.pelmerio.domino.replicator.servlet.service;

import com.pelmerio.commons.log.Logger;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.ibm.designer.runtime.domino.adapter.HttpService;
import com.ibm.designer.runtime.domino.adapter.IServiceFactory;
import com.ibm.designer.runtime.domino.adapter.LCDEnvironment;

/**
 * Service factory that creates the Pelmerio replicator HTTP service.
 */
public class PelmerioReplicatorServiceFactory implements IServiceFactory {
	private static final Logger log = ReplicatorLog.REPLICATOR_SCHEDULER;

	public PelmerioReplicatorServiceFactory() {
		if(log.isDebugEnabled()) {
			log.debug("{0}: starting up", getClass().getSimpleName());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.designer.runtime.domino.adapter.IServiceFactory#getServices(com.
	 * ibm.designer.runtime.domino.adapter.LCDEnvironment)
	 */
	@Override
	public HttpService[] getServices(LCDEnvironment env) {
		if(log.isDebugEnabled()) {
			log.debug("{0}: creating services", getClass().getSimpleName());
		}
		// Every call builds a new service, which replaces PelmerioReplicatorService.instance and
		// runs its startup initialization again.
		return new HttpService[]{new PelmerioReplicatorService(env)};
	}
}
