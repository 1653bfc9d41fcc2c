/* Stand-in for the vendor's com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl (not in this
 * repository): a JSON store server on a SqlContext (a JSON store file): deploys databases from their definitions and
 * opens sessions. With security enabled (the default) only a signed-in user has access. */
package com.pelmerio.jsonstore.sql.impl.full;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.impl.UrlBuilderImpl;
import com.pelmerio.jsonstore.meta.DatabaseCustomizer;
import com.pelmerio.jsonstore.meta.DatabaseFactory;
import com.pelmerio.jsonstore.meta.DatabaseRuntimeChecker;
import com.pelmerio.jsonstore.meta._Database;

public class LocalFullJsonDBServerImpl implements LocalJsonDBServer {
	private static final int DEPLOY_FORCE = 2;

	private final SqlContext sqlContext;
	private boolean securityEnabled = true;
	private DatabaseRuntimeChecker databaseChecker;
	private ExtensionRegistry extensionRegistry;
	private UrlBuilderImpl urlBuilder;

	public LocalFullJsonDBServerImpl(SqlContext sqlContext) {
		this.sqlContext = sqlContext;
	}

	public SqlContext getSqlContext() {
		return sqlContext;
	}

	StoreFile storeFile() {
		return sqlContext.storeFile;
	}

	public void setSecurityEnabled(boolean securityEnabled) {
		this.securityEnabled = securityEnabled;
	}

	public void setDatabaseChecker(DatabaseRuntimeChecker databaseChecker) {
		this.databaseChecker = databaseChecker;
	}

	public void setExtensionRegistry(ExtensionRegistry extensionRegistry) {
		this.extensionRegistry = extensionRegistry;
	}

	ExtensionRegistry getExtensionRegistry() {
		return extensionRegistry;
	}

	public UrlBuilderImpl getUrlBuilder() {
		return urlBuilder;
	}

	public void setUrlBuilder(UrlBuilderImpl urlBuilder) {
		this.urlBuilder = urlBuilder;
	}

	/** Without security everyone has access; with it, any user but Anonymous. */
	public boolean hasAccess(User user) {
		return !securityEnabled || (user != null && !user.isAnonymous());
	}

	@Override
	public List<String> getDatabaseNames() {
		synchronized(storeFile()) {
			return new ArrayList<String>(storeFile().databases.keySet());
		}
	}

	@Override
	public boolean databaseExists(String name) {
		return storeFile().database(name) != null;
	}

	public SessionImpl createSession(User user, String instanceId) throws JsonException {
		return createSession(user, instanceId, false);
	}

	/** A session for the user; with checkAccess, a user without access gets a JsonDBException. */
	public SessionImpl createSession(User user, String instanceId, boolean checkAccess) throws JsonException {
		if(checkAccess && !hasAccess(user)) {
			throw new JsonDBException(null, "User {0} has no access to this JSON store", user);
		}
		return new SessionImpl(this, user, instanceId);
	}

	public SessionImpl createSystemSession(String instanceId) throws JsonException {
		return new SessionImpl(this, null, instanceId);
	}

	/**
	 * Deploys the database that the factory defines: creates it, or replaces the definition of an existing one and
	 * keeps its documents; DEPLOY_FORCE also removes its documents.
	 */
	public void deployDatabase(String name, DatabaseFactory factory, DatabaseCustomizer customizer, int deployMode, TaskProgress progress) throws JsonException {
		_Database def = factory.loadDatabase(name);
		if(def == null) {
			throw new JsonDBException(null, "No definition for database {0}", name);
		}
		if(progress != null) {
			progress.beginTask(1, "Deploying database " + name);
		}
		StoreFile sf = storeFile();
		synchronized(sf) {
			JsonObject db = sf.database(name);
			JsonObject deployed = def.toJson();
			if(db == null || deployMode == DEPLOY_FORCE) {
				deployed.put("id", db != null ? db.get("id") : UUID.randomUUID().toString().replace("-", "").toUpperCase());
				deployed.put("instances", new JsonObject());
				sf.databases.put(name, deployed);
			} else {
				db.putAll(deployed);
			}
			sf.save();
		}
		if(progress != null) {
			progress.endTask(1, "Deployed database " + name);
		}
	}

	@Override
	public String toString() {
		return "LocalFullJsonDBServerImpl[" + sqlContext.getDbDriver() + "]";
	}
}
