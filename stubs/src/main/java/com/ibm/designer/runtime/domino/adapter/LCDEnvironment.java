/* Stand-in for IBM's com.ibm.designer.runtime.domino.adapter.LCDEnvironment (not in this repository): the HTTP
 * task's environment that holds its services. The server stand-in creates one, loads each registered
 * IServiceFactory into it, passes console lines to tellCommand and calls destroyServices at the end. */
package com.ibm.designer.runtime.domino.adapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LCDEnvironment {
	private final List<HttpService> services = new CopyOnWriteArrayList<HttpService>();

	public HttpService[] loadServices(IServiceFactory factory) {
		HttpService[] s = factory.getServices(this);
		if(s != null) {
			services.addAll(Arrays.asList(s));
		}
		return s;
	}

	/** The answers of the services that handled the command (empty: no service knows it). */
	public List<Object> tellCommand(String command) {
		List<Object> answers = new ArrayList<Object>();
		for(HttpService s : services) {
			Object a = s.tellCommand(command);
			if(a != null) {
				answers.add(a);
			}
		}
		return answers;
	}

	public void destroyServices() {
		for(HttpService s : services) {
			s.destroyService();
		}
		services.clear();
	}
}
