/*
 * Runs as an HTTP service that handles no requests and exists to start and stop a background
 * replicator broker. Its constructor reads a notes.ini switch and checks whether the extension
 * manager add-in is available. If both allow it, the constructor hands the shared broker singleton
 * to the platform task scheduler. destroyService later stops that same singleton. A
 * DominoException during startup is logged and not rethrown, so construction still completes.
 */
package com.pelmerio.domino.replicator.emwatcher;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.scheduler.TaskScheduler;
import com.pelmerio.domino.DominoPlatformLog;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.replicator.servlet.service.PelmerioReplicatorService;
import com.ibm.designer.runtime.domino.adapter.ComponentModule;
import com.ibm.designer.runtime.domino.adapter.HttpService;
import com.ibm.designer.runtime.domino.adapter.LCDEnvironment;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletRequestAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletResponseAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpSessionAdapter;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

public class EMWatcherService extends HttpService {
  private static final Logger log = DominoPlatformLog.EM_LOG;
  /**
   * The notes.ini key read at startup; only the exact value "0" disables the watcher.
   */
  private static final String NOTES_INI_PROPERTY = "PelmerioEMWatcherService"; //$NON-NLS-1$

  public EMWatcherService(LCDEnvironment env) {
    super(env);

    try {
      if(this.isEnabledAtStartup()) {
        if(PelmerioReplicatorService.isExtMgrAddinAvailable()) {
          if(log.isInfoEnabled()) {
            log.info("Initializing Replicator EM watcher");
          }

          TaskScheduler scheduler = Platform.getService(TaskScheduler.class);
          // The broker runs as a scheduled task, and destroyService calls stop on this same
          // INSTANCE.
          scheduler.executeTask(Task.from(EMReplicatorBroker.INSTANCE));
        }
      }
    } catch(DominoException e) {
      log.e(e, "Error during EM watcher initialization");
    }
  }

  /**
   * @return whether notes.ini is configured to enable the watcher at startup
   * @throws DominoException
   */
  private boolean isEnabledAtStartup() throws DominoException {
    String iniProperty = DominoAPI.get().OSGetEnvironmentString(NOTES_INI_PROPERTY);
    // Any other value, such as "1", falls through to enabled, so the watcher is on unless
    // explicitly switched off.
    if("0".equals(iniProperty)) { //$NON-NLS-1$
      if( log.isInfoEnabled() ) {
        log.info("{0}: EM watcher is disabled via notes.ini", getClass().getSimpleName()); //$NON-NLS-1$
      }
      return false;
    } else {
      return true;
    }
  }

  public void destroyService() {
    if(log.isInfoEnabled()) {
      log.info("Terminating replicator EM watcher");
    }
    // This runs whether or not the constructor scheduled the broker.
    EMReplicatorBroker.INSTANCE.stop();
  }

  /**
   * Contributes no component modules.
   */
  public void getModules(List<ComponentModule> m) {}

  public boolean doService(String contextPath, String path, HttpSessionAdapter httpSession, HttpServletRequestAdapter httpRequest, HttpServletResponseAdapter httpResponse) throws ServletException, IOException {
    // Returns false for every request, handling none of them.
    return false;
  }
}
