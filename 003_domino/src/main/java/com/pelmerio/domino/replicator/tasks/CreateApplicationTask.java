/*
 * Deploys a Pelmerio database through a JsonDb connection. Its two constructors pick the source:
 * either a JsonDb passed in directly, or a connection bean name that is resolved through
 * ReplicatorAPI each time execute runs. Deployment happens only when the connection is a JsonDb.
 * HTTP client beans get no deployment, and other bean types are logged and skipped. To deploy, the
 * code gets the local server for the JsonDb, builds a BaseAppDatabaseDef factory from the label,
 * adapter and version, and calls deployDatabase in mode 0. It skips that call when the database
 * already exists and its factory reports version 0.
 */
package com.pelmerio.domino.replicator.tasks;

import com.pelmerio.commons.httpclnt.HttpClientBean;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.jstore.DominoDatabaseAdapter;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.replicator.ReplicatorAPI;
import com.pelmerio.domino.replicator.baseapp.BaseAppDatabaseDef;
import com.pelmerio.domino.replicator.util.ReplicatorConfigUtil;
import com.pelmerio.jsonstore.meta.DatabaseCustomizer;
import com.pelmerio.jsonstore.meta.DatabaseFactory;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;

import java.sql.SQLException;

/**
 * This task is responsible to initialize and deploy a Pelmerio database.
 *
 */
public class CreateApplicationTask extends Task<Void> {

	private static final Logger log = ReplicatorLog.REPLICATOR;

	/**
	 * Exactly one of jsonDb and connectionBeanName is non-null, as set by the constructor used.
	 */
	private final String appLabel;
	private final String applicationName;
	private final JsonDb jsonDb;
	private final String connectionBeanName;
	private final DominoDatabaseAdapter databaseAdapter;
	private final int databaseVersion;

	/**
	 * Only applicationName is checked; the adapter and jsonDb are stored as given.
	 */
	public CreateApplicationTask(String appLabel, String applicationName, DominoDatabaseAdapter databaseAdapter, int databaseVersion, JsonDb jsonDb) {
		if (StringUtil.isEmpty(applicationName)) {
			throw new IllegalArgumentException(
				StringUtil.format("{0} cannot be empty", "applicationName")
			);
		}
		this.appLabel = appLabel;
		this.applicationName = applicationName;
		this.databaseAdapter = databaseAdapter;
		this.jsonDb = jsonDb;
		this.connectionBeanName = null;
		this.databaseVersion = databaseVersion;
	}

	public CreateApplicationTask(String appLabel, String applicationName, DominoDatabaseAdapter databaseAdapter, int databaseVersion, String connectionBeanName) {
		if (StringUtil.isEmpty(applicationName)) {
			throw new IllegalArgumentException(
				StringUtil.format("{0} cannot be empty", "applicationName")
			);
		}
		this.appLabel = appLabel;
		this.applicationName = applicationName;
		this.databaseAdapter = databaseAdapter;
		// Throwing here aborts construction, so the fields assigned above are never seen.
		if (StringUtil.isEmpty(connectionBeanName)) {
			throw new IllegalArgumentException(
				StringUtil.format("{0} cannot be empty", "connectionBeanName")
			);
		}
		this.connectionBeanName = connectionBeanName;
		this.jsonDb = null;
		this.databaseVersion = databaseVersion;
	}

	@Override
	public Void execute(TaskExecutorContext context) throws TaskException {
		// jsonDb is non-null only when the first constructor was used.
		if (jsonDb != null) {
			deployJdbc(jsonDb, context);
		} else {
			// See which type of connection we need to deploy
			Object connectionBean = ReplicatorAPI.getConnectionBean(connectionBeanName);
			// A null or unknown bean fails both instanceof tests and reaches the logged skip.
			if (connectionBean instanceof JsonDb) {
				deployJdbc((JsonDb)connectionBean, context);
			} else if(connectionBean instanceof HttpClientBean) {
				// Nothing is deployed for HTTP connections
			} else {
				if (log.isInfoEnabled()) {
					log.info("{0}: Skipping deployment for unknown connection bean {1}",
						getClass().getSimpleName(),
						connectionBeanName
					);
				}
			}
		}
		return null;
	}

	private void deployJdbc(JsonDb jsonDb, final TaskExecutorContext context) throws TaskException {
		if (log.isTraceEnabled()) {
			log.trace("{0}: Going to create application {1}, JSON DB {2}",
				getClass().getSimpleName(),
				applicationName, jsonDb
			);
		}
		try {
			LocalFullJsonDBServerImpl server = ReplicatorConfigUtil.getServerInstance(jsonDb);

			// The application name doubles as the database name, and the deploy mode is fixed at
			// 0.
			initDatabase(server, applicationName, 0, context);

			if (log.isDebugEnabled()) {
				log.debug("{0}: Initialized databases",
					getClass().getSimpleName()
				);
			}
		} catch(JsonException je) {
			// Both checked exceptions are wrapped so that callers only see TaskException.
			throw new TaskException(je);
		} catch (SQLException e) {
			throw new TaskException(e);
		}
	}

	/**
	 * Initialize a Pelmerio Database using the base application definition.
	 * @param deployMode deployment mode
	 * @throws JsonException
	 */
	public void initDatabase(LocalFullJsonDBServerImpl localServer, String dbName, int deployMode, TaskExecutorContext context) throws JsonException {
		// A new factory is built on each call from the label, adapter and version fixed at
		// construction.
		DatabaseFactory factory = new BaseAppDatabaseDef(appLabel, dbName, databaseAdapter, databaseVersion);
		initDatabase(localServer, dbName, deployMode, factory, null, context);
	}

	/**
	 * Initialize a Pelmerio Database using a custom Pelmerio definition.
	 * @param deployMode deployment mode
	 * @param dbFactory The database factory used to create the database.
	 * @param customizer Optional customizer for the database deployment.
	 * @throws JsonException
	 */
	public void initDatabase(LocalFullJsonDBServerImpl localServer, String dbName, int deployMode, DatabaseFactory dbFactory, DatabaseCustomizer customizer, TaskExecutorContext context) throws JsonException {
		// Deployment is skipped only when both conditions hold. For example, an existing database
		// whose factory reports version 3 is still deployed, and so is a database that does not
		// exist yet.
		if (localServer.databaseExists(dbName) && dbFactory.getDatabaseVersion(dbName)==0) {
			return;
		}
		// The task progress from the context is passed so that the deployment can report to it;
		// the customizer may be null, as the other overload passes.
		localServer.deployDatabase( dbName, dbFactory, customizer, deployMode, context.getTaskProgress());
	}

}
