/* Stand-in for the vendor's com.pelmerio.j2ee.application.PelmerioJ2EEApplication (not in this repository): a
 * Pelmerio application served by servlets (its servlet context, which may be null, is taken for the vendor's
 * signature), with its initialization state (created, then initialized or in error), which requests can wait for. */
package com.pelmerio.j2ee.application;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;
import com.pelmerio.platform.PelmerioApplication;
import com.pelmerio.platform.PelmerioManifest;

import javax.servlet.ServletContext;

public abstract class PelmerioJ2EEApplication extends PelmerioApplication {
	public enum STATE {
		CREATED, INITIALIZED, ERROR
	}

	private STATE state = STATE.CREATED;

	public PelmerioJ2EEApplication(ServletContext servletContext, PelmerioManifest manifest) {
		super(manifest);
	}

	/** The manifest when it is a J2EE one, else null. */
	public PelmerioJ2EEManifest getJ2EEManifest() {
		return getManifest() instanceof PelmerioJ2EEManifest ? (PelmerioJ2EEManifest)getManifest() : null;
	}

	@Override
	public LocalFullJsonDBServerImpl getLocalJsonDBServer() {
		try {
			return super.getLocalJsonDBServer();
		} catch(JsonException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Sets the state and wakes the requests waiting for it; the message (an error's description) is the caller's
	 * to log. */
	public synchronized void setState(STATE state, String message) {
		this.state = state;
		notifyAll();
	}

	/** Whether initialization has ended, well (INITIALIZED) or not (ERROR). */
	public synchronized boolean isInitializationComplete() {
		return state != STATE.CREATED;
	}

	/** Waits up to maxTime ms for initialization to end; answers whether it did. */
	public synchronized boolean waitInitializationCompleted(long maxTime) {
		long end = System.currentTimeMillis() + maxTime;
		try {
			for(long left = maxTime; !isInitializationComplete() && left > 0; left = end - System.currentTimeMillis()) {
				wait(left);
			}
		} catch(InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		return isInitializationComplete();
	}

	@Override
	public synchronized void close() {
		super.close();
		setState(STATE.CREATED, null);
	}
}
