/* Stand-in for IBM's com.ibm.designer.runtime.domino.adapter.IServiceFactory (not in this repository): a service
 * factory registered in plugin.xml (com.ibm.xsp.adapter.serviceFactory); the HTTP task (here the server stand-in,
 * through LCDEnvironment.loadServices) asks it for its services at start. */
package com.ibm.designer.runtime.domino.adapter;

public interface IServiceFactory {
	HttpService[] getServices(LCDEnvironment env);
}
