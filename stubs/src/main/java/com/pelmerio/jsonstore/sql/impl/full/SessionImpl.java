/* Stand-in for the vendor's com.pelmerio.jsonstore.sql.impl.full.SessionImpl (not in this repository): a session of
 * a LocalFullJsonDBServerImpl for a user (null: the system) and an instance (null or "": none). */
package com.pelmerio.jsonstore.sql.impl.full;

import java.io.IOException;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.Session;

public class SessionImpl implements Session {
	final LocalFullJsonDBServerImpl server;
	final User user;
	final String instanceId;
	private boolean closed;

	SessionImpl(LocalFullJsonDBServerImpl server, User user, String instanceId) {
		this.server = server;
		this.user = user;
		this.instanceId = instanceId != null ? instanceId : "";
	}

	@Override
	public DatabaseImpl getDatabase(String name) throws JsonException {
		if(closed) {
			throw new JsonDBException(null, "The session is closed");
		}
		if(!server.databaseExists(name)) {
			throw new JsonDBException(null, "Database {0} does not exist", name);
		}
		return new DatabaseImpl(this, name);
	}

	/** Empties the database for this session's instance: documents, deletions and replication dates. */
	public void resetDatabase(String name) throws JsonException {
		StoreFile sf = server.storeFile();
		synchronized(sf) {
			sf.instance(name, instanceId).clear();
			sf.save();
		}
	}

	/** The name recorded as the author of changes. */
	String getUserName() {
		return user != null ? user.getDn() : "system";
	}

	/** Ends the session: it opens no database afterwards. */
	@Override
	public void close() throws IOException {
		closed = true;
	}

	@Override
	public String toString() {
		return "SessionImpl[" + getUserName() + ", instance '" + instanceId + "', " + server + "]";
	}
}
