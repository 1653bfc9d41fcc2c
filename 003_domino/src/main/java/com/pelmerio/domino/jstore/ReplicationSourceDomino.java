/*
 * Provides a Domino database as a replication source. The database is opened lazily from the
 * session and path and freed in close. Failures to open it are turned into cancellation exceptions
 * where the cause is temporary unavailability or a missing file. The class also creates the change
 * cursor and turns change entries into source documents.
 */
package com.pelmerio.domino.jstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.jstore.impl.DataChangeEntry;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.util.DominoUtils;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.AbstractReplicationSource;
import com.pelmerio.jsonstore.replication.impl.CancelReplicationException;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceChangeCursor;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;

import java.io.IOException;

public class ReplicationSourceDomino extends AbstractReplicationSource {
	private final NSFSession session;
	private final String dbPath;
	/**
	 * Opened on first use by getSourceDatabase and freed in close.
	 */
	private NSFDatabase database;
	private DominoDatabaseAdapter adapter;
	
	private final String instanceId;

	public ReplicationSourceDomino(NSFSession session, String dbPath, DominoDatabaseAdapter adapter, String instanceId) {
		this.session = session;
		this.dbPath = dbPath;
		this.adapter = adapter;
		this.instanceId = instanceId;
	}
	
	public JsonFactory getJsonFactory() throws JsonException {
		return JsonJavaFactory.instance;
	}
	
	public NSFDatabase getSourceDatabase() throws DominoException, CancelReplicationException {
		// The database is opened on the first call and reused by later calls.
		if(database==null) {
			try {
				database = session.getDatabase(dbPath);
			} catch(DominoException de){
				// Temporary unavailability cancels the replication instead of failing it.
				if(DominoUtils.isCancelException(de)) {
					throw new CancelReplicationException(de, "Domino database \'{0}\' is temporarily unavailable", dbPath);
				}
				// The status is masked with 0x3fff before it is compared. Only the missing-file
				// code becomes a cancellation; every other error is rethrown unchanged.
				switch(de.getStatus() & 0x3fff) {
				case 0x0103:
					// File does not exist
					throw new CancelReplicationException(de, "Domino database \'{0}\' does not exist", dbPath);
				default:
					throw de;
				}
			}
		}
		return database;
	}
	public String getDbPath() {
		return dbPath;
	}
	
	public NSFSession getSession() {
		return session;
	}
	public DominoDatabaseAdapter getAdapter() {
		return adapter;
	}
	
	@Override
	public void close() throws IOException {
		super.close();
		// The database is freed only if it was ever opened.
		if(database!=null) {
			database.free();
		}
	}

	public String getSourceId() throws JsonException {
		// The source is identified by its database path.
		return dbPath;
	}

	public ReplicationSourceDocument loadDocument(DocumentDataChangeEntry entry) throws JsonException {
		// The entry must be a DataChangeEntry, otherwise the cast throws ClassCastException. The
		// document comes ready-made from the entry.
		return ((DataChangeEntry)entry).getSourceDocument();
	}

	public ReplicationSourceChangeCursor createChangeCursor(ReplicationOptions options, long startDate, long endDate,  String repId) throws JsonException {
		// The cursor receives this source, from which it can reach the database, together with the
		// instance id.
		return new ReplicationSourceChangeCursorDomino(this,options,startDate,endDate,repId,instanceId);
	}

	@Override
	public String toString() {
		return StringUtil.format("[{0}: adapter={1}, instanceId={2}, dbPath={3}]", getClass().getName(), adapter, instanceId, dbPath);
	}
}
