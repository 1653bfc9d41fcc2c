/*
 * Gives the HTTP adapter one EMWatcherService built with the supplied environment, so creating the
 * service runs the watcher's startup checks.
 */
package com.pelmerio.domino.replicator.emwatcher;

import com.ibm.designer.runtime.domino.adapter.HttpService;
import com.ibm.designer.runtime.domino.adapter.IServiceFactory;
import com.ibm.designer.runtime.domino.adapter.LCDEnvironment;

public class WatcherFactory implements IServiceFactory {
  @SuppressWarnings("nls")
  public HttpService[] getServices(LCDEnvironment env) {
    return new HttpService[] {
      new EMWatcherService(env)
    };
  }
}
