/* Stand-in for the vendor's com.pelmerio.platform.PelmerioApplication (not in this repository): a running Pelmerio
 * application: its manifest and its local JSON store server, built on the "pelmerio/jsondb" managed bean (the
 * JSON store of the platform; no server when there is no such bean) with the manifest's runtime checker and
 * extension registry. initDatabases deploys the manifest's databases with its database factory. The current
 * application is the one of the current PelmerioContext. The JSON store is the first bean of that type. */
package com.pelmerio.platform;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.platform.ManagedBeansService;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.meta.DatabaseFactory;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;

import java.sql.SQLException;

public abstract class PelmerioApplication {
	public static final String JSONDB_BEAN = "pelmerio/jsondb";

	private final PelmerioManifest manifest;
	private LocalFullJsonDBServerImpl server;
	private boolean initialized;

	protected PelmerioApplication(PelmerioManifest manifest) {
		this.manifest = manifest;
	}

	/** The current application; IllegalStateException when there is none. */
	public static PelmerioApplication get() {
		PelmerioApplication app = getUnchecked();
		if(app == null) {
			throw new IllegalStateException("No current Pelmerio application");
		}
		return app;
	}

	/** The current application, or null. */
	public static PelmerioApplication getUnchecked() {
		PelmerioContext ctx = PelmerioContext.get();
		return ctx != null ? ctx.getApplication() : null;
	}

	public PelmerioManifest getManifest() {
		return manifest;
	}

	/** Builds the JSON store server (once). */
	public synchronized void init() throws JsonException {
		if(initialized) {
			return;
		}
		ManagedBeansService beans = Platform.getManagedBeansService();
		String[] names = beans.enumerate(JSONDB_BEAN, false);
		Object bean = names.length > 0 ? beans.getUnchecked(JSONDB_BEAN, names[0]) : null;
		if(bean instanceof JsonDb) {
			try {
				LocalFullJsonDBServerImpl s = new LocalFullJsonDBServerImpl(((JsonDb)bean).createSqlContext());
				s.setDatabaseChecker(manifest.getDatabaseRuntimeChecker());
				ExtensionRegistry reg = manifest.getExtensionRegistry();
				if(reg != null) {
					s.setExtensionRegistry(reg);
				}
				server = s;
			} catch(SQLException ex) {
				throw new JsonException(ex, "Cannot open the JSON store of {0}", manifest.getLabel());
			}
		}
		initialized = true;
	}

	/** The JSON store server, null when the platform has none. */
	public LocalFullJsonDBServerImpl getLocalJsonDBServer() throws JsonException {
		init();
		return server;
	}

	/** Deploys the manifest's databases: 0 deploys the missing ones, 1 updates, 2 forces a new deployment. */
	public void initDatabases(int deployMode) throws JsonException {
		LocalFullJsonDBServerImpl s = getLocalJsonDBServer();
		DatabaseFactory factory = manifest.getDatabaseFactory();
		if(s == null || factory == null) {
			return;
		}
		for(String name : manifest.getDatabases()) {
			if(deployMode == 0 && s.databaseExists(name)) {
				continue;
			}
			s.deployDatabase(name, factory, null, deployMode, TaskProgress.CONSOLE_PROGRESS);
		}
	}

	public synchronized void close() {
		server = null;
		initialized = false;
	}
}
