/*
 * Plugin that adds a ReplicatorAPIInfo when asked for check contributors, then lets the base class
 * add its own extensions.
 */
package com.pelmerio.domino.replicator.servlet;

import com.pelmerio.commons.platform.impl.PluginImpl;
import com.pelmerio.domino.analysis.info.PelmerioCheckContributor;
import com.pelmerio.domino.replicator.servlet.info.ReplicatorAPIInfo;

import java.util.List;

/**
 * Plugin contributing the replicator information to the Pelmerio checks.
 *
 */
public class PluginReplicatorServlet extends PluginImpl {
	public PluginReplicatorServlet() {
		super("Pelmerio Domino Replicator Servlet");
	}

	@Override
	public void findExtensions(Class<?> serviceClass, List<Object> extensions) {
		if(serviceClass==PelmerioCheckContributor.class) {
			extensions.add(new ReplicatorAPIInfo());
		}
		
		// Runs for every service class, including the contributor class, so inherited extensions
		// come after the replicator entry.
		super.findExtensions(serviceClass, extensions);
	}
}
