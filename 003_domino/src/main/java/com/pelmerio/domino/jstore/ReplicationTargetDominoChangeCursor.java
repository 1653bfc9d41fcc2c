/*
 * Reads the replication metadata of a document already in the Domino target and returns it as a
 * change entry. The lookup goes through the target's cached Database. A found document is wrapped
 * as a native note inside a short-lived NSFSession, so that DominoAccessor can read its unid,
 * sequence, update id, dates, users and changes. Missing, deleted, invalid or ID-less documents
 * give null, and user entries are always null.
 */
package com.pelmerio.domino.jstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.jstore.impl.DataChangeEntry;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.lsxbe.NapiLotusUtil;
import com.pelmerio.domino.napi.util.DominoUtils;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentUserChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationTargetChangeCursor;

import java.io.IOException;

import lotus.domino.Document;
import lotus.domino.NotesException;

public class ReplicationTargetDominoChangeCursor extends ReplicationTargetChangeCursor {

	
	private static final Logger log = ReplicatorLog.REPLICATOR;

	private final ReplicationTargetDomino target;
	
	private DominoDatabaseAdapter adapter;
	
	public ReplicationTargetDominoChangeCursor(ReplicationOptions options, ReplicationTargetDomino target, DominoDatabaseAdapter adapter) {
		super(options);
		this.target = target;
		this.adapter = adapter;
	}
	
	public DominoDatabaseAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void close() throws IOException {
	}
	
	@Override
	public DocumentDataChangeEntry loadDocumentDataEntry(String instId,String storeId,String unid) throws JsonException {
		try {
			Document document = null;
			try {
	            // Any NotesException during the lookup is treated as an absent document, not only
	            // a missing UNID.
	            document = target.getTargetDatabase().getDocumentByUNID(DominoUtils.toUnid(unid));
	            // Null, deleted and invalid handles all give no entry; a non-null handle is
	            // recycled first.
	            if(document==null || document.isDeleted() || !document.isValid()) {
	            	if(document!=null) {
	            		document.recycle();
	            	}
	            	return null;
	            }
				// A valid document with an empty note ID is logged at warn level and treated as
				// absent.
				if(StringUtil.isEmpty(document.getNoteID())) {
					if(log.isWarnEnabled()) {
						log.warn("Encountered valid document with blank note ID for UNID {0}, database {1}", unid, target.getTargetDatabase().getFilePath());
	            	}
	            	document.recycle();
	            	return null;
				}
			} catch(NotesException ex) {
				//Document does not exist, we return null
				return null;
			}
			
			DataChangeEntry ret;
			try {
				DominoDatabaseAdapter adapter = getAdapter();

				// A new native session is opened for each call and freed in finally, and the
				// Document is recycled after it, so no native object outlives the call.
				NSFSession nsfSession = new NSFSession(DominoAPI.get());
				try {
					NSFDatabase nsfDatabase = NapiLotusUtil.fromLotus(nsfSession, document.getParentDatabase());
					NSFNote nsfNote = NapiLotusUtil.fromLotus(nsfDatabase, document);
					DominoAccessor.DocumentInfo docInfo = DominoAccessor.getDocumentInfo(nsfNote, adapter);
					// The instance id comes from the database file path, the store id from the
					// note, and the replica id from the database; all other fields come from
					// docInfo.
					ret = new DataChangeEntry(
							false, false,
							adapter.getInstanceId(nsfDatabase.getFilePath()), adapter.getStoreId(nsfNote),
							docInfo.getUnid(), DominoAccessor.getReplicaId(nsfDatabase), docInfo.getSeqId(), docInfo.getUpdateId(), docInfo.getSynchronizationDate(),
							docInfo.getCreationDate(), docInfo.getCreationUser(), docInfo.getLastModificationDate(), docInfo.getLastModificationUser(),
							docInfo.getChanges() );
				} finally {
					nsfSession.free();
				}
			} finally {
				document.recycle();
			}

			return ret;
			
		} catch (NotesException ex) {
			throw new JsonException(ex, "Error while reading document information in the Domino database");
		} catch (DominoException ex) {
			throw new JsonException(ex, "Error while reading document information in the Domino database");
		}
	}
	@Override
	public DocumentUserChangeEntry loadDocumentUserEntry(String instId,String storeId,String unid, String userName) throws JsonException {
		// This target supplies no per-user entries.
		return null;
	}
}
