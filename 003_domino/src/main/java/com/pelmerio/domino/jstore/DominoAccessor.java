/*
 * Static helpers that read replication metadata for NSF notes, keep per-source replication dates
 * in a history note, and record adapter load failures as notes. getDocumentInfo first builds a
 * DocumentInfo from NSFNoteInfo, which gives the originator ID and dates without opening the note.
 * populateFromNote then opens the note for the creation time, store ID, Pelmerio UNID and users.
 * getReplicationDate and setReplicationDate both go through getReplicationStub, which finds or
 * creates a history note in the replication admin database and hands the caller that note and its
 * open parent database to free. Domino failures are mostly rethrown wrapped as JsonException or
 * JsonDBException.
 */
package com.pelmerio.domino.jstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.NotImplementedException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.util.DominoUtils;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFNoteInfo;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.napi.wrap.NSFView;
import com.pelmerio.domino.replicator.util.ReplicatorConfigUtil;
import com.pelmerio.domino.util.DominoUtil;
import com.pelmerio.jsonstore.JsonDBException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This class provides useful methods for database interaction.
 */
public class DominoAccessor {
	
    private static final Logger log = ReplicatorLog.REPLICATOR;
	public static final String FORM_ADAPTERLOADERROR = "AdapterLoadError";
	/**
	 * View searched by getReplicationStub; FORM_NAME_HISTORY is the form given to stubs it
	 * creates.
	 */
	public static final String VIEW_NAME_HISTORY = "ReplicationHistory";
	public static final String FORM_NAME_HISTORY = "Replication History";
	public static final String ITEM_NAME_ATTACHMENT = "$pelmerioAttach";
	public static final String ITEM_NAME_SOURCEID = "$pelmerioSourceId";
	public static final String ITEM_NAME_SOURCETIME = "$pelmerioSourceTime";
	/**
	 * Item read by populateFromNote; its value replaces unid only when it resolves to the note's
	 * own UNID.
	 */
	public static final String ITEM_NAME_DARWINOUNID = "$pelmerioUnid";
	public static final String SYSTEM_FOLDERS = "_folders";
	public static final String FIELD_NAME_PELMERIO_ALL_READERS = "_allReaders";

		/**
	 * Class to hold NSF-specific information used in determining the status
	 * of replication.
	 */
	public static final class DocumentInfo {
        int noteID;
        boolean deleted;
		String unid;
		String docUnid;
		int seqId; // Originator Sequence Number (not Document Update Sequence Number)
		long sdate; // Synchronization Date
		long cdate; // Added To File Date
		long mdate; // Last Modified Date
		int updateId; // Lowest 32-bits of last modified date
		String cuser; // Creator of...
		String muser; // ...last modification
		String changes = "";
		/**
		 * Set from the adapter, or to a fixed asterisk string for deleted notes; stays null when
		 * no adapter is given or the note cannot be read.
		 */
		String storeId;
		
		/**
		 * Reads only note-info values, so cuser, muser and storeId stay null until
		 * populateFromNote runs. cdate here is the added-to-file time, which populateFromNote may
		 * replace with the note's creation time.
		 */
		public DocumentInfo(NSFNoteInfo noteInfo) {
			this.noteID = noteInfo.getNoteId();
			this.deleted = noteInfo.isDeleted();
			this.unid = noteInfo.getOriginatorId().getUnid();
			// unid and docUnid both start from the originator UNID. Only unid may later be swapped
			// for a stored Pelmerio UNID, so docUnid keeps the NSF value to compare against.
			this.docUnid = noteInfo.getOriginatorId().getUnid();
			this.seqId = (int)noteInfo.getOriginatorId().getSequence();
			this.sdate = noteInfo.getModified().toDate().getTime();
			this.cdate = noteInfo.getAddedToFile().toDate().getTime();
			this.mdate = noteInfo.getOriginatorId().getSequenceTime().toDate().getTime();
			// Keeps the low 32 bits of mdate, e.g. 4294967301 (0x100000005) gives 5.
			this.updateId = DominoAccessor.generateUpdateId(this.mdate);
			
			if(log.isDebugEnabled()) {
				log.debug("   sdate as long={0}", this.sdate);
				log.debug("   cdate as long={0}", this.cdate);
				log.debug("   addedToFile={0},{1}", noteInfo.getAddedToFile().getInnards1(), noteInfo.getAddedToFile().getInnards2());
				log.debug("   mdate={0}", this.mdate);
				log.debug("   seqts={0}", noteInfo.getOriginatorId().getSequenceTime().toDate().getTime());
			}
		}
		
		public int getNoteID() {
			return noteID;
		}
		public String getUnid() {
			return unid;
		}
		public int getSeqId() {
			return seqId;
		}
		public long getSynchronizationDate() {
			return sdate;
		}
		public long getCreationDate() {
			return cdate;
		}
		public long getLastModificationDate() {
			return mdate;
		}
		public int getUpdateId() {
			return updateId;
		}
		public String getCreationUser() {
			return cuser;
		}
		public String getLastModificationUser() {
			return muser;
		}
		public String getChanges() {
			return changes;
		}
		public String getStoreId() {
			return storeId;
		}
		public boolean isDeleted() {
			return deleted;
		}
	}
	
	/**
	 * The caller keeps ownership of the open note and must free it. Note info is fetched from the
	 * note's parent database by note ID, and deleted notes are not treated specially here.
	 */
	public static DocumentInfo getDocumentInfo(NSFNote note, DominoDatabaseAdapter adapter) throws JsonException {
		try {
			if(log.isDebugEnabled()) {
				log.debug("{0}#getDocumntInfo(NSFNote, DominoDatabaseAdapter): going to fetch NSFNoteInfo for note UNID {1}, ID {2}", DominoAccessor.class.getSimpleName(), note.getUniversalID(), Integer.toString(note.getNoteID(), 16));
			}
			NSFNoteInfo info = note.getParent().getNoteInfo(note.getNoteID());
			DocumentInfo docInfo = new DocumentInfo(info);
			populateFromNote(docInfo, note, adapter);
			
			return docInfo;
		} catch(DominoException e) {
			throw new JsonException(e);
		}
	}

	public static DocumentInfo getDocumentInfo(NSFDatabase database, int noteID, DominoDatabaseAdapter adapter) throws JsonException {
		// Rejected before the try block, so this surfaces as IllegalArgumentException, not
		// JsonException.
		if (noteID == 0) {
			throw new IllegalArgumentException("noteID cannot be 0");
		}
		try {
			if(log.isDebugEnabled()) {
				log.debug("{0}#getDocumntInfo(NSFNote, int, DominoDatabaseAdapter): going to fetch NSFNoteInfo for note ID {1}", DominoAccessor.class.getSimpleName(), Integer.toString(noteID, 16));
			}
			NSFNoteInfo info = database.getNoteInfo(noteID);
			DocumentInfo docInfo = new DocumentInfo(info);
			
			// A deleted note is never opened; only the note-info values and the fixed store ID are
			// returned.
			if (!docInfo.deleted) {
				NSFNote note = null;
				try {
					note = database.getNoteByID(noteID);
					populateFromNote(docInfo, note, adapter);
				} finally {
					if (note != null) {
						note.free();
					}
				}
			}
			else {
				docInfo.storeId = "*******";
			}
			
			return docInfo;
		} catch(Exception e) {
			throw new JsonException(e);
		}
	}

	/**
	 * Fills in creation date, store ID, Pelmerio UNID and users. A zero handle or a DominoException
	 * only logs a warning, and the user fallback below still runs.
	 */
	private static void populateFromNote(DocumentInfo docInfo, NSFNote note, DominoDatabaseAdapter adapter) throws DominoException, JsonException {
		String cuser = null;
		String muser = null;
		
		try {
			// A zero handle means the note could not be opened, so nothing is read from it.
			if (note.getHandle() != 0) {
				if(log.isDebugEnabled()) {
					log.debug("{0}#populateFromNote: going to read extra info for note UNID {1}, ID {2}", DominoAccessor.class.getSimpleName(), note.getUniversalID(), Integer.toString(note.getNoteID(), 16));
				}
				// Replaces the added-to-file date set by the DocumentInfo constructor.
				docInfo.cdate = note.getCreated().getTime();
				if (adapter != null) {
					docInfo.storeId = adapter.getStoreId(note);
				}
				
				// See if our integration holds a Pelmerio UNID
				String pelmerioUnid = note.get(ITEM_NAME_DARWINOUNID, String.class);
				// The stored Pelmerio UNID is used only when it maps to the note's own UNID,
				// case-insensitively, so a copied or stale item is ignored.
				if (StringUtil.isNotEmpty(pelmerioUnid) && StringUtil.equalsIgnoreCase(docInfo.docUnid, DominoUtils.toUnid(pelmerioUnid))) {
					docInfo.unid = pelmerioUnid;
				}
		        
				// Populate author information
		        try {
		            // Retrieve the first entry in the $UpdatedBy field, for creator
		        	if(log.isDebugEnabled())
		        		log.debug("Getting {0}", "$UpdatedBy");
		            // The first entry is taken as the creator and the last as the latest modifier;
		            // with a single entry both users are the same name.
		            Object[] updatedBy = (Object[])note.get("$UpdatedBy");
		            if (updatedBy != null && updatedBy.length > 0) {
		                cuser = DominoUtil.dominoNameToLdap(StringUtil.toString(updatedBy[0]));
		                muser = DominoUtil.dominoNameToLdap(StringUtil.toString(updatedBy[updatedBy.length-1]));
		            }
		        } catch(IllegalArgumentException iae) {
		            // $UpdatedBy may not be available
		        } catch(NotImplementedException nie) {
		            // Reading the item may not be supported
		        }
		        
				if(log.isDebugEnabled()) {
					log.debug("{0}#populateFromNote: completed reading extra info for note UNID {1}, ID {2}", DominoAccessor.class.getSimpleName(), note.getUniversalID(), Integer.toString(note.getNoteID(), 16));
				}
			} else {
				if (log.isWarnEnabled()) {
					log.warn("Cannot read document with note ID {0}, unid {1}",Integer.toString(note.getNoteID(),16),docInfo.unid);
				}
			}
		} catch (DominoException de) {
			if (log.isWarnEnabled()) {
				log.warn("Encountered DominoException when reading note UNID {0}: {1}",docInfo.unid,de.getMessage());
			}
		}
        
        // Fall back to the session user name
        if(StringUtil.isEmpty(cuser)) {
        	// This runs outside the try block, so a DominoException from the session lookup
        	// propagates to the caller.
        	cuser = note.getParent().getParent().getUserName();
        }
        if(StringUtil.isEmpty(muser)) {
        	muser = note.getParent().getParent().getUserName();
        }
        
        // Store the values collected
        docInfo.cuser = cuser;
        docInfo.muser = muser;
        
		if(log.isDebugEnabled())
			log.debug("Done determining user info (cuser={0}, muser={1})", cuser, muser);
	}

	public static String getReplicaId(NSFDatabase database) throws JsonException {
		try {
			return database.getReplicaId();
		} catch(DominoException e) {
			throw new JsonException(e);
		}
	}
	
	/**
	 * On success the returned note's parent database is still open, and the caller must free both.
	 * A newly created stub is not saved here, so it only persists if the caller saves it.
	 */
	private static NSFNote getReplicationStub(NSFSession session, String dbName, DominoDatabaseAdapter adapter, String sourceId, String profile) throws JsonException {
		if(log.isDebugEnabled())
			log.debug("Looking up replication stub for database={0}, adapter={1}, sourceId={2}, profile={3}", dbName, adapter, sourceId, profile);
		
		// Find or create access to a document capturing the replication history
		NSFDatabase pelmerioAdmin = null;
		// Set just before returning the note, so the finally block keeps the admin database open
		// for the caller.
		boolean returned = false;
		try {
			pelmerioAdmin = ReplicatorConfigUtil.getReplicationAdminDatabase(session);
			NSFView replicationHistory = pelmerioAdmin.getView(VIEW_NAME_HISTORY);
			try {
				// Refreshed so that entries saved since the view index was last updated can be
				// found.
				replicationHistory.refresh();
				
				// With the adapter's instance ID set to "*", the dbName path is used with
				// backslashes turned into slashes, e.g. "apps\crm.nsf" becomes "apps/crm.nsf";
				// otherwise the configured instance ID is used.
				String instanceId = adapter.getInstanceId(dbName);
				
				// Make the lookup keys
				List<Object> keys = new ArrayList<Object>();
				keys.add(adapter.getDbName());
				keys.add(instanceId);
				keys.add(session.getUserName());
				keys.add(sourceId);
				keys.add(profile);
				if(log.isDebugEnabled())
					log.debug("DominoAccessor.getReplicationStub: Lookup keys: {0}", keys);
				
				// Look up the existing replication history entry
				NSFNote stubDoc = replicationHistory.getFirstNoteByKey(keys, true);
				if(stubDoc == null) {
					if(log.isDebugEnabled())
						log.debug("No stub found - creating anew");
					// Then we are newly creating it
					stubDoc = pelmerioAdmin.createNote();
					stubDoc.set("Form", FORM_NAME_HISTORY);
					stubDoc.set("dbName", adapter.getDbName());
					stubDoc.set("localServerName", session.getUserName());
					stubDoc.set("sourceId", sourceId);
					// Store the actual path as the local database name
					stubDoc.set("localDatabaseName", dbName);
					stubDoc.set("profile", profile);
					stubDoc.set("instanceId", instanceId);
				} else {
					if(log.isDebugEnabled())
						log.debug("Found existing stubDoc={0}", stubDoc);
				}
				if(log.isDebugEnabled())
					log.debug("Returning stubDoc={0}", stubDoc);
				returned = true;
				return stubDoc;
			} finally {
				replicationHistory.free();
			}
		} catch(DominoException ne) {
			// Cancellation is not logged as an error but is still rethrown.
			if(!DominoUtils.isCancelException(ne)) {
				if(log.isErrorEnabled()) {
					log.error("Error finding replication stub from database {0}", ReplicatorConfigUtil.getReplicationAdminDatabasePath());
				}
			}
			throw new JsonException(ne);
		} finally {
			// With no note returned, the caller cannot free the admin database.
			if(!returned && pelmerioAdmin!=null) {
				pelmerioAdmin.free();
			}
		}
	}
	
	/**
	 * Returns 0 when the stub has no stored date. That includes a newly created stub, which this
	 * method never saves.
	 */
	public static long getReplicationDate(NSFSession session, String dbName, DominoDatabaseAdapter adapter, String sourceId, String profile) throws JsonException {
		NSFNote stubDoc = null;
		try {
			long repDate = 0;
			stubDoc = getReplicationStub(session, dbName, adapter, sourceId, profile);
			if(stubDoc != null) {
				try {
					Long repDateLong = stubDoc.get("lastReplicationDate", Long.class);
					if(repDateLong != null) {
						repDate = repDateLong;
					}
				} finally {
					// The parent is fetched before the note is freed, then the admin database left
					// open by getReplicationStub is freed.
					NSFDatabase parent = stubDoc.getParent();
					stubDoc.free();
					parent.free();
				}
			}
			if(ReplicatorLog.REPLICATION_TARGET.isDebugEnabled())
				ReplicatorLog.REPLICATION_TARGET.debug("getReplicationDate got time {0} (current {1})", new Date(repDate), new Date());
			return repDate;
		} catch(Exception e) {
			// Any failure, including JsonException from the lookup, is wrapped as JsonDBException.
			throw new JsonDBException(e);
		}
	}
	
	public static void setReplicationDate(NSFSession session, String dbName, DominoDatabaseAdapter adapter, String sourceId, String profile, long date) throws JsonException {
		NSFNote stubDoc = null;
		try {
			stubDoc = getReplicationStub(session, dbName, adapter, sourceId, profile);
			if(stubDoc != null) {
				try {
					// The date is stored both as milliseconds, which getReplicationDate reads
					// back, and as a Date value.
					stubDoc.set("lastReplicationDate", Long.valueOf(date));
					stubDoc.set("lastReplication", new Date(date));
					// Saving here also persists a stub that getReplicationStub has just created.
					stubDoc.save();
				} finally {
					NSFDatabase parent = stubDoc.getParent();
					stubDoc.free();
					parent.free();
				}
			}
		} catch(Exception e) {
			throw new JsonDBException(e);
		}
	}
	
	/**
	 * Opens its own session and admin database and frees them in reverse order. Domino errors are
	 * only logged and never reach the caller.
	 */
	public static void logAdapterLoaderException(String type, String scriptName, String dsl, Throwable t, Map<String,Object> otherInfo) {
		try {
			NSFSession session = new NSFSession(DominoAPI.get());
			try {
				NSFDatabase adminDB = session.getDatabase(ReplicatorConfigUtil.getReplicationAdminDatabasePath());
				try {
					logAdapterLoaderException(adminDB, type, scriptName, dsl, t, otherInfo);
				} finally {
					adminDB.free();
				}
			} finally {
				session.free();
			}
		} catch(DominoException de) {
			if(log.isErrorEnabled())
				log.e(de, "");
		}
	}
	
	public static void logAdapterLoaderException(NSFDatabase adminDB, String type, String scriptName, String dsl, Throwable t, Map<String,Object> otherInfo) {
		try {
			// Each call saves one new log note, which is freed whether or not the save succeeds.
			NSFNote logNote = adminDB.createNote();
			try {
				logNote.set("Form", FORM_ADAPTERLOADERROR);
				logNote.set("$Created", new Date());
				logNote.set("ScriptName", scriptName);
				logNote.set("Script", dsl);
				logNote.set("Type", type);
				{
					// Falls back to the plain message when the localized one is empty.
					String message = t.getLocalizedMessage();
					if(StringUtil.isEmpty(message)) {
						message = t.getMessage();
					}
					logNote.set("ErrorMessage", message);
				}
				{
					StringWriter writer = new StringWriter();
					t.printStackTrace(new PrintWriter(writer));
					logNote.set("StackTrace", writer.toString());
				}
				logNote.save();
			} finally {
				logNote.free();
			}
		} catch(DominoException de) {
			if(log.isErrorEnabled())
				log.e(de, "");
		}
	}

	/**
	 * Retrieves a 32-bit token suitable to represent a "version" of a
	 * document based on its timestamp.
	 * 
	 * @param modificationDate the last modification date
	 * @return an integer representing the timestamp
	 */
    public static int generateUpdateId(long modificationDate) {
        // Values whose bit 31 is set come out negative, e.g. 0xFFFFFFFF gives -1.
        return (int)(modificationDate & 0xFFFFFFFFL);
    }
	/**
	 * Adds the "unid:" prefix only once, e.g. "ABC" gives "unid:ABC" and "unid:ABC" is returned
	 * unchanged. The check is case-sensitive, and a null repId throws NullPointerException.
	 */
	public static String sanitizeSourceId(String repId) {
		// Sanitize the value to get a proper source id.
		String sourceId = null;
		if (repId.startsWith("unid:")) {
			sourceId = repId;
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("unid:");
			sb.append(repId);
			sourceId = sb.toString();
		}
		return sourceId;
	}
	
}
