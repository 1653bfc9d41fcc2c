/* Stand-in for the vendor's com.pelmerio.jsonstore.services.replication.SynchronizationServiceFactory (not in this
 * repository): the server side of the HTTP replication protocol. Paths, below the factory's servlet, with the
 * optional query parameter "instance" (the instance id):
 *   (empty) or info         GET   ReplicationInformationService   {"title", "date"}
 *   check/<db>              GET   ReplicationCheckService         {"status": "ok"}
 *   date/<db>               GET   ReplicationDateService          ?sourceid&profile -> {"date", "replicaId", ..}
 *   changes/<db>            GET   ReplicationChangesListService   ?since&until&repid -> {"entries", "endDate"}
 *   update/<db>             POST  ReplicationUpdateService        ?sourceid, {"endDate", "entries"} -> {"report"}
 *   reset/<db>              POST  empties the database's instance (JSON store only) -> {"status": "ok"}
 * Entries are document records (see Records). Subclasses (the Domino one) give the services; by default they serve
 * the databases of the JSON store server given to the constructor: an unknown database gives 404, but has date 0
 * and is created (with a "_default" store) by an update, so that a push can start a database. */
package com.pelmerio.jsonstore.services.replication;

import java.io.IOException;
import java.io.InputStream;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.impl.DatabaseFactoryImpl;
import com.pelmerio.jsonstore.meta._Database;
import com.pelmerio.jsonstore.replication.BaseReplicator.ReplicatorLocalDatabaseFactory;
import com.pelmerio.jsonstore.replication.Replicator;
import com.pelmerio.jsonstore.replication.ReplicatorLocal;
import com.pelmerio.jsonstore.replication.http.service.ReplicatorHttpPostFactory;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;
import com.pelmerio.jsonstore.sql.impl.full.DatabaseImpl;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;

public class SynchronizationServiceFactory extends HttpServiceFactory {
	private final LocalFullJsonDBServerImpl server;

	/** A factory serving the databases of this JSON store server (null for a subclass that gives its own services). */
	public SynchronizationServiceFactory(LocalFullJsonDBServerImpl server) {
		super("");
		this.server = server;
	}

	@Override
	protected HttpService createService(HttpServiceContext context, String[] parts) throws JsonException {
		String word = parts.length > 0 ? parts[0] : "info";
		if(word.equals("info")) {
			return getInformationService(context, parts);
		}
		if(parts.length != 2) {
			return null;
		}
		switch(word) {
		case "check":
			return getReplicationCheckService(context, parts);
		case "date":
			return getReplicationDateService(context, parts);
		case "changes":
			return getReplicationChangesListService(context, parts);
		case "update":
			return getReplicationUpdateService(context, parts);
		case "reset":
			return getResetService(context, parts);
		default:
			return null;
		}
	}

	static String requiredParameter(HttpServiceContext context, String name) {
		String value = context.getQueryParameterString(name);
		if(value == null || value.isEmpty()) {
			throw new HttpServiceError(null, 400, "Missing parameter {0}", name);
		}
		return value;
	}

	/** The JSON store database of the request (parts[1], parameter "instance"); 404 if it isn't deployed. */
	private DatabaseImpl database(HttpServiceContext context, String[] parts, boolean create) throws JsonException {
		final String name = parts[1];
		if(server == null || !server.databaseExists(name) && !create) {
			throw HttpServiceError.errorNotFound(null, "Database '{0}' does not exist", name);
		}
		if(!server.databaseExists(name)) {
			server.deployDatabase(name, new DatabaseFactoryImpl() {
				@Override
				public _Database loadDatabase(String databaseName) {
					_Database db = new _Database(databaseName, databaseName, 0);
					db.setReplicationEnabled(true);
					db.addStore("_default");
					return db;
				}
			}, null, 0, null);
		}
		return server.createSystemSession(context.getQueryParameterString("instance")).getDatabase(name);
	}

	protected ReplicationInformationService getInformationService(HttpServiceContext context, String[] parts) {
		return new ReplicationInformationService() {
			@Override
			protected String getTitle() {
				return "JSON store synchronization service";
			}
		};
	}

	protected ReplicationCheckService getReplicationCheckService(HttpServiceContext context, final String[] parts) {
		return new ReplicationCheckService() {
			@Override
			protected void checkDatabase(HttpServiceContext context) {
				try {
					database(context, parts, false);
				} catch(JsonException e) {
					throw HttpServiceError.error500(e);
				}
			}
		};
	}

	/** A database that is not deployed yet has no replication date (its first push creates it). */
	protected ReplicationDateService getReplicationDateService(final HttpServiceContext context, final String[] parts) {
		final boolean exists = server == null || server.databaseExists(parts[1]);
		return new ReplicationDateService() {
			@Override
			protected long getReplicationDate(String sourceId, String profile) throws JsonException {
				return exists ? new ReplicatorLocalDatabaseFactory(database(context, parts, false)).createReplicationTarget().getReplicationDate(sourceId, profile) : 0;
			}

			@Override
			protected String getReplicaId() throws JsonException {
				return exists ? database(context, parts, false).getId() : null;
			}
		};
	}

	protected ReplicationChangesListService getReplicationChangesListService(HttpServiceContext context, String[] parts) {
		try {
			final DatabaseImpl db = database(context, parts, false);
			return new ReplicationChangesListService() {
				@Override
				protected ReplicationSource createReplicationSource(HttpServiceContext context) {
					return new ReplicatorLocalDatabaseFactory(db).createReplicationSource();
				}
			};
		} catch(JsonException e) {
			throw HttpServiceError.error500(e);
		}
	}

	protected ReplicationUpdateService getReplicationUpdateService(HttpServiceContext context, final String[] parts) {
		return new ReplicationUpdateService() {
			@Override
			protected Replicator createReplicator(String sourceId, InputStream is) throws JsonException {
				return new ReplicatorLocal(new ReplicatorLocalDatabaseFactory(database(context, parts, true)), new ReplicatorHttpPostFactory(sourceId, is));
			}
		};
	}

	private HttpService getResetService(final HttpServiceContext context, final String[] parts) throws JsonException {
		final DatabaseImpl db = database(context, parts, false);
		return new HttpService() {
			@Override
			public void service(HttpServiceContext context) throws JsonException, IOException {
				if(!context.isPost()) {
					throw new HttpServiceError(null, 405, "A reset is posted");
				}
				db.getSession().resetDatabase(db.getName());
				context.emitJson(JsonObject.of("status", "ok"));
			}
		};
	}
}
