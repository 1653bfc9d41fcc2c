/* Stand-in for IBM's com.ibm.designer.runtime.domino.adapter.HttpService (not in this repository): a service of
 * the Domino HTTP task. It lives from its factory's getServices to destroyService, may serve requests
 * (doService answers whether it did), lists its modules and answers console "tell" commands (null: not its
 * command). */
package com.ibm.designer.runtime.domino.adapter;

import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletRequestAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletResponseAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpSessionAdapter;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

public abstract class HttpService {
	/** The environment that holds the service (LCDEnvironment.loadServices keeps it). */
	public HttpService(LCDEnvironment env) {
	}

	public void refreshSettings() {
	}

	public void destroyService() {
	}

	public Object tellCommand(String command) {
		return null;
	}

	public abstract void getModules(List<ComponentModule> modules);

	public abstract boolean doService(String contextPath, String path, HttpSessionAdapter httpSession, HttpServletRequestAdapter httpRequest, HttpServletResponseAdapter httpResponse) throws ServletException, IOException;
}
