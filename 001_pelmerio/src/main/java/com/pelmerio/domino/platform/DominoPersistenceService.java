/*
 * Persists JSON objects into a Domino database named by server and path, opening its own Notes
 * session for every call. load, save and delete each initialise the thread for Notes, create a
 * session, open the database and run the base-class operation. They then recycle the session and
 * terminate the thread in reverse order. No session or database is kept between calls.
 */
package com.pelmerio.domino.platform;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;

public class DominoPersistenceService extends BaseDominoPersistenceService<DominoPersistenceService> {
	
	private String server;
	private String database;
	
	public DominoPersistenceService() {
	}

	public DominoPersistenceService server(String server) {
		this.server = server;
		return this;
	}
	
	public String getServer() {
		return server;
	}
	
	public DominoPersistenceService database(String database) {
		this.database = database;
		return this;
	}
	
	public String getDatabase() {
		return database;
	}
	
	/**
	 * Overridable hook; releaseSession receives whatever session this returns.
	 */
	protected Session createSession() throws NotesException {
		return NotesFactory.createSession();
	}
	protected void releaseSession(Session session) throws NotesException {
		session.recycle();
	}
	
	@Override
	public JsonObject load(String unid) throws JsonException {
		try {
			// stermThread sits in the outermost finally, so the thread is terminated even when
			// session creation fails.
			NotesThread.sinitThread();
			try {
				Session session = createSession();
				try {
					Database db = session.getDatabase(getServer(), getDatabase());
	
					return load(db,unid);
				
				} finally {
					// The session is recycled in the inner finally, before the thread is
					// terminated, even if the load throws.
					releaseSession(session);
				}

			} finally {
				NotesThread.stermThread();
			}
		} catch(Exception ex) {
            // Any failure, including a JsonException from the base load, is wrapped again with the
            // key in the message.
            throw new JsonException(ex, "Error while loading persisted object unid {0}", unid);
		}
	}
	
	@Override
	public void save(String unid, JsonObject value) throws JsonException {
		try {
			NotesThread.sinitThread();
			try {
				Session session = createSession();
				try {
					Database db = session.getDatabase(getServer(), getDatabase());
	
					save(db,unid,value);

				} finally {
					releaseSession(session);
				}

			} finally {
				NotesThread.stermThread();
			}
		} catch(Exception ex) {
            throw new JsonException(ex, "Error while saving persisted object unid {0}", unid);
		}
	}
	
	public void delete(String unid) throws JsonException {
		try {
			NotesThread.sinitThread();
			try {
				Session session = createSession();
				try {
					Database db = session.getDatabase(getServer(), getDatabase());
	
					delete(db,unid);
				
				} finally {
					releaseSession(session);
				}

			} finally {
				NotesThread.stermThread();
			}
		} catch(Exception ex) {
            throw new JsonException(ex, "Error while deleting persisted object unid {0}", unid);
		}
	}
}
