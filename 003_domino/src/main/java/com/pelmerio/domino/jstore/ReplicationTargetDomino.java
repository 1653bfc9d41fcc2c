/*
 * Writes replicated JSON-store documents into a Domino database. The engine calls newDocument or
 * loadDocument to get a wrapped Domino document, then saveDocument to set parent, creation,
 * author, revision, source and sequence items on its native note and save it. The attachment
 * methods embed files into, or remove them from, the $pelmerioAttach rich-text item by way of a
 * temporary copy under the system temp directory. The Database is opened lazily with the current
 * user session, cached in a field and recycled by close. Native wrappers are created per call and
 * freed in finally blocks, and replication dates are delegated to DominoAccessor.
 */
package com.pelmerio.domino.jstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.NotImplementedException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.domino.jstore.impl.RemoteAttachmentLotus;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFDateTime;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.util.DominoUtil;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.extensions.ReplicationEvents;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.AbstractReplicationTarget;
import com.pelmerio.jsonstore.replication.impl.CancelReplicationException;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentUserChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;
import com.pelmerio.jsonstore.replication.impl.ReplicationTargetChangeCursor;
import com.pelmerio.jsonstore.replication.impl.ReplicationTargetDocument;
import com.pelmerio.jsonstore.replication.impl._AttachmentData;
import com.pelmerio.jsonstore.replication.impl._DocumentData;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.domino.napi.c.BackendBridge;
import com.ibm.domino.napi.c.xsp.XSPNative;
import com.ibm.xsp.acl.NoAccessSignal;
import com.ibm.xsp.model.domino.DominoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.faces.FacesException;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.Session;

/**
 * Implements a replication target to a Domino Database.
 */
@SuppressWarnings("nls")
public class ReplicationTargetDomino extends AbstractReplicationTarget {
	
	public static final String DOMINO_TYPE = "domino";  //$NON-NLS-1$

	private static final Logger log = ReplicatorLog.REPLICATION_TARGET;
	
	/**
	 * Replica-specific UpdateNote flag: always update the note.Replica ID.
	 */
	public static final int UPDATE_REPLICA = 8;

	/**
	 * Replica-specific UpdateNote flag: set the replica's LastModifiedTime to
	 * the asOfTime database property value when updating note.
	 */
	public static final int UPDATE_RTR =(1 << 11);
	
	/**
	 * Replica-specific UpdateNote flag: don't modify the Modified field when
	 * writing the note. This should only be used if form formula explicitly assigns the Modified field.
	 */
	public static final int UPDATE_KEEP_MODTIME = 131072;
	
	/**
	 * Native session, used only to wrap the cached database's C handle for note-level writes; the
	 * Database itself is opened with the current user session.
	 */
	private final NSFSession session;
	private final String dbPath;
	/**
	 * Null until the first getTargetDatabase call, then reused by every method and by the change
	 * cursors this target creates.
	 */
	private Database database;
	private String sourceId;
	private DominoDatabaseAdapter adapter;
	
	public ReplicationTargetDomino(NSFSession session, String dbPath, DominoDatabaseAdapter adapter, String sourceId) {
		this.session = session;
		this.dbPath = dbPath;
		this.adapter = adapter;
		this.sourceId = sourceId;
	}

	/**
	 * Opens dbPath on first use and caches it. Delayed updates are switched off, so each save or
	 * remove is written straight away rather than batched. Access denial and Faces errors become
	 * CancelReplicationException, which stops replication; any other Notes error is rethrown
	 * unchecked.
	 */
	public Database getTargetDatabase() throws CancelReplicationException {
		if(database==null) {
			try {
				Session session = DominoUtil.getUserSession();
				Database database = DominoUtils.openDatabaseByName(session, dbPath);
				database.setDelayUpdates(false);
				
				this.database = database;
			} catch (NotesException e) {
				throw new RuntimeException(e);
			} catch (NoAccessSignal e) {
				throw new CancelReplicationException(e,"Unable to open database {0}",dbPath);
			} catch (FacesException e) {
				throw new CancelReplicationException(e,"Unable to open database {0}",dbPath);
			}
		}
		return database;
	}
	
	/**
	 * Builds a new NSFDatabase over the cached database's handle on each call, and every caller
	 * must free it; saveDocument and eraseDocument do this in finally blocks.
	 */
	private NSFDatabase getTargetNSFDatabase() throws NotesException, CancelReplicationException {
		Database database = getTargetDatabase();
		return new NSFDatabase(session,XSPNative.getDBHandle(database), database.getServer(),false);
	}
	
	public DominoDatabaseAdapter getAdapter() {
		return this.adapter;
	}
	
	public String getSourceId() {
		return this.sourceId;
	}
	
	@Override
	public void close() throws IOException {
		// Recycle the remote database obtained by Domino.
		if(database != null) {
			// Only the cached Database is recycled here, because the native wrappers are freed by
			// the methods that create them.
			DominoUtil.incinerate(database);
		}
	}

	/**
	 * Writes are not grouped: each save or delete is applied as it happens, so all four
	 * transaction hooks are empty.
	 */
	@Override
	public void startTransaction() throws JsonException {
	}

	@Override
	public void commitTransaction() throws JsonException {
	}
	
	@Override
	public void endTransaction() throws JsonException {
	}
	
	@Override
	public void abortTransaction() throws JsonException {
	}

    @Override
    public String getReplicationId() throws JsonException {
		try {
			Database database = getTargetDatabase();
			// The replication id of this target is the Domino replica ID of the opened database.
			return database.getReplicaID();
		} catch (NotesException e) {
			throw new JsonException(e);
		}
    }
    
    @Override
    public long getReplicationDate(String sourceId,String profile) throws JsonException {
    	// Replication dates are stored through DominoAccessor, keyed by source id and profile.
    	return DominoAccessor.getReplicationDate(session, dbPath,adapter, sourceId,profile);
    }
    @Override
    public void setReplicationDate(String sourceId, String profile, long date) throws JsonException {
    	if(log.isInfoEnabled()) {
    		log.info("setReplicationDate: sourceId={0}, profile={1}, date={2}", sourceId, profile, date);
    	}
    	
    	DominoAccessor.setReplicationDate(session, this.dbPath, adapter, sourceId, profile, date);

		// At trace level, also writes a summary entry to the replicator log database, with source,
		// profile, date and calling method as JSON metadata.
		if(log.isTraceEnabled()) {
			String logSummary = StringUtil.format("Completed replication for sourceId={0}, profile={1} at {2}",sourceId,profile,new Date(date));
			ReplicatorLog.logToDatabase(Logger.LOG_INFO_LEVEL,
					logSummary,"","", getClass().getSimpleName(),
					JsonUtil.toJson(new Object[]{"metaSourceID",sourceId,"metaProfile",profile,"metaDate",date,"metaSourceMethod", getClass().getName()+"#setReplicationDate"}) );
    	}
    }

    @Override
	public ReplicationTargetChangeCursor createChangeCursor(ReplicationOptions options) throws JsonException {
		// The cursor reads through this target, so it shares the same cached database.
		return new ReplicationTargetDominoChangeCursor(options,this,getAdapter());
	}

	/**
	 * Creates an unsaved document and writes nothing until saveDocument runs.
	 */
	@Override
	public ReplicationTargetDocument newDocument(ReplicationSourceDocument sourceDocument,DocumentDataChangeEntry entry) throws JsonException {
		try {
			DominoDatabaseAdapter adapter = getAdapter();
			
			Database database = getTargetDatabase();
			Document doc = database.createDocument();
	        
	        // The Domino UNID is derived from the JSON-store unid by toUnid, and the original is
	        // kept in $pelmerioUnid so it can be recovered from the note.
	        String dominoUnid = com.pelmerio.domino.napi.util.DominoUtils.toUnid(entry.getUnid());
	        doc.setUniversalID(dominoUnid);
	        doc.replaceItemValue("$pelmerioUnid", entry.getUnid());
	        
			if (log.isDebugEnabled()) {
				log.debug("{3}: Create new document [{0}], id={1}, unid={2}",
						entry.getUnid(), doc.getNoteID(), doc.getUniversalID(),
						this.getClass().getSimpleName());
			}
			return new ReplicationTargetDocumentDomino(adapter,doc,entry.getUnid());
		} catch (Exception e) {
			// A Notes error passes its message text into the JsonDBException; any other failure is
			// wrapped as it is.
			if( e instanceof NotesException ) {
				throw new JsonDBException( e, ((NotesException)e).text );
			} else {
				throw new JsonDBException( e );
			}
		}
	}
	/**
	 * Unlike newDocument, this needs the document to exist already.
	 */
	@Override
	public ReplicationTargetDocument loadDocument(ReplicationSourceDocument sourceDocument, DocumentDataChangeEntry entry) throws JsonException {
		try {
			DominoDatabaseAdapter adapter = getAdapter();
			String docId = entry.getUnid();

			Document doc = loadDocumentIfExist(docId);
			if (log.isDebugEnabled()) {
				if (doc != null) {
					log.debug("Update document [{0}], id={1}, unid={2}",
							entry.getUnid(), doc.getNoteID(), doc.getUniversalID());
				} else {
					log.debug("Update document [{0}], does not exist",entry.getUnid());
				}
			}
			// A missing document is an error here; the JsonDBException thrown is caught below and
			// wrapped again.
			if(doc==null) {
				throw new JsonDBException(null, "Cannot load document {0}", entry.getUnid());
			}
			return new ReplicationTargetDocumentDomino(adapter,doc,entry.getUnid());
			
		} catch (Exception e) {
			if( e instanceof NotesException ) {
				throw new JsonDBException( e, ((NotesException)e).text );
			} else {
				throw new JsonDBException( e );
			}
		}
	}
	@Override
	public void saveDocument(ReplicationTargetDocument document,_DocumentData data) throws JsonException {
		try {
			ReplicationTargetDocumentDomino tgtDoc = (ReplicationTargetDocumentDomino) document;
	        Document doc = tgtDoc.getDocument();
	        // A document counts as new when Domino flags it as new or when its hex note ID parses
	        // to 0, for example "0".
	        boolean newDoc = doc.isNewNote() || (Integer.parseInt(doc.getNoteID(),16)==0);

			if(log.isDebugEnabled()) {
				log.debug("{4}: Save document, id={0}, unid={1} (Pelmerio {2}), parent={3})",
						doc.getNoteID(),doc.getUniversalID(),doc.getItemValueString("$pelmerioUnid"),doc.getParentDocumentUNID(),this.getClass().getSimpleName());
			}
	        
	        // The write goes through the native note instead of the Document so that the sequence
	        // number and modified time can be forced. The note is taken from the Document's
	        // read-write handle, so it carries the Document's pending changes such as embedded
	        // attachments.
	        NSFDatabase nsfDatabase = getTargetNSFDatabase();
	        try {
		        // Convert to NSFNote
		        NSFNote note = nsfDatabase.getNoteByHandle(BackendBridge.getDocumentHandleRW(doc),false);
		        try {
	        	
		        	// Parent UNID
		        	String parentUNID = tgtDoc.getParentUnid();
					// For a new note the parent is always set; for an existing note it is set only
					// when the converted UNID differs from the current one.
					if(StringUtil.isNotEmpty(parentUNID)) { 
		        		String dominoNewParent = com.pelmerio.domino.napi.util.DominoUtils.toUnid(parentUNID);
						String existingParent = note.getParentDocumentUNID();
						if(newDoc || !StringUtil.equals(existingParent, dominoNewParent)) {
							note.setParentDocumentUNID(dominoNewParent);
						}
					} else {
	        			// New notes have no $REF to remove, so only existing notes are checked.
	        			if(!newDoc && StringUtil.isNotEmpty(note.getParentDocumentUNID())) {
	        				// Had a parent, now no longer
	            			note.removeItem("$REF");
	        			}
	        		}
					
					// Local time of this write, stored in $pelmerioSourceTime; the source's own
					// modification time comes from data.mdate.
					Date sourceTime = new Date();

					if(log.isDebugEnabled()) {
						log.debug("{3}: Setting modification of doc {0} to {1} ({2})",
								Integer.toHexString(note.getNoteID()),data.mdate,new Date(data.mdate),getClass().getSimpleName());
						log.debug("{0}: created={1}, modified={2}, sourceId={3}, sourceTime={4}",
								this.getClass().getSimpleName(),new Date(data.cdate),new Date(data.mdate),getSourceId(),sourceTime);
					}

					// $Created hook
					if(newDoc || ( note.hasItem("$pelmerioUnid") && !note.hasItem("$Created"))) {
						// Set for every new note, and for a note already written by replication
						// (it has $pelmerioUnid) that lacks $Created; other existing notes keep
						// their value.
						note.set("$Created", new Date(data.cdate));
					}
					
					// Set $UpdatedBy for compatibility
	        		List<String> updatedBy;
	        		if(note.hasItem("$UpdatedBy")) {
	        			// Arrays.asList returns a fixed-size list, so it is copied before anything
	        			// is appended.
	        			updatedBy = Arrays.asList(note.get("$UpdatedBy", String[].class));
	        			updatedBy = new ArrayList<String>(updatedBy);
	        		} else {
	        			updatedBy = new ArrayList<String>();
	        		}
                    String name = StringUtil.toString(adapter.getDefaultNamesConverter().pelmerioToDomino(data.muser));
                    if(StringUtil.isNotEmpty(name)) { 
            			// The converted author is appended only if it differs from the last entry,
            			// so repeated saves by one user don't grow the list. For example, [A, B]
            			// plus B stays [A, B], and plus A becomes [A, B, A]. An empty converted
            			// name leaves the item as it was.
            			if(updatedBy.isEmpty() || !StringUtil.equals(name,updatedBy.get(updatedBy.size()-1))) {
	            			updatedBy.add(name);
	            			note.set("$UpdatedBy", updatedBy);
            			}
                    }

                    // Set $Revision for compatibility
					if(!newDoc) {
						// Only existing notes get a revision. The sequence time appended is the
						// one the note held before this save, because it is read before the new
						// time is forced below.
						List<NSFDateTime> revisions;
		        		if(note.hasItem("$Revisions")) {
		        			revisions = Arrays.asList(note.get("$Revisions", NSFDateTime[].class));
		        			revisions = new ArrayList<NSFDateTime>(revisions);
		        		} else {
		        			revisions = new ArrayList<NSFDateTime>();
		        		}
		        		revisions.add(note.getSequenceModified());
						note.set("$Revisions", revisions);
					}
	        		
				// Specific Pelmerio items
					note.set("$pelmerioSourceId", DominoAccessor.sanitizeSourceId(getSourceId()));
					// The source id is stored sanitized, next to the local write time.
					note.set("$pelmerioSourceTime", sourceTime);

					// Force existing sequence so that sequence always matches
					note.setSequence(data.seqId);
					// The sequence number and modified time are forced to the source's data.seqId
					// and data.mdate so both sides report the same version. The save then uses the
					// UPDATE_REPLICA flag declared above.
					note.setSequenceModified(new NSFDateTime(new Date(data.mdate)));
	        		
					// Save
					note.save( UPDATE_REPLICA );
	        		
		        } finally {
		        	// The note is freed before the database wrapper, in the reverse of the order
		        	// they were obtained.
		        	note.free();
		        }
	        } finally {
	        	nsfDatabase.free();
	        }
			
		} catch (Exception e) {
			// Any failure becomes a JsonDBException, including a ClassCastException when the
			// document did not come from this target.
			throw new JsonDBException( e );
		}
	}
	
	@Override
	public void deleteDocument(String instId,String storeId,String unid,_DocumentData data) throws JsonException {
		try {
			// Removes through the Document API with force set; a missing document is ignored. The
			// Document is recycled even when remove throws.
			Document doc = loadDocumentIfExist(unid);
			if (doc != null) {
				log.debug("Delete document [{0}], id={1}, unid={2}",unid, doc.getNoteID(), doc.getUniversalID());
			} else {
				log.debug("Delete document [{0}], does not exist",unid);
			}
			if(doc!=null) {
				try {
					doc.remove(true);
				} finally {
					doc.recycle();
				}
			}
		} catch (Exception e) {
			throw new JsonDBException( e );
		}
	}

	@Override
	public void eraseDocument(String instId,String storeId,String unid) throws JsonException {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Erase document [{0}]", unid);
			}
	        // Unlike deleteDocument, this erases through the native API by note ID.
	        NSFDatabase nsfDatabase = getTargetNSFDatabase();
	        try {
				int noteId = nsfDatabase.getNoteIDForUNID(com.pelmerio.domino.napi.util.DominoUtils.toUnid(unid));
				if(log.isDebugEnabled()) {
					log.debug("Erase document note ID is {0}", noteId);
				}
				// A note ID of 0 means the UNID has no note, so there is nothing to erase.
				if(noteId!=0) {
					nsfDatabase.deleteNoteByID(noteId, true, true);
				}
	        } finally {
	        	nsfDatabase.free();
	        }
		} catch (Exception e) {
			throw new JsonDBException( e );
		}
	}
	
	@Override
	public Attachment newDocumentAttachment(ReplicationTargetDocument document,String name,Content content,_AttachmentData data) throws JsonException {
		// This is unsupported in the lotus version if
		// the attachment's name contain anything after ||
		if ((name.contains("||")) || (name.contains("^^"))) {
			return null;
		}
		
        // Copy the data to a temporary file
		File tempDirectory = new File(System.getProperty("java.io.tmpdir") + File.separator + "pelmerio");
		if (!tempDirectory.exists()) {
			tempDirectory.mkdir();
		}
		// The temp file keeps the attachment's name because embedObject takes the file name as the
		// attachment name; updateDocumentAttachment and deleteDocumentAttachment match that name
		// later.
		String filePath = tempDirectory.getAbsolutePath() + File.separator + name;
		// Rejects names that resolve outside the temp directory before any file is opened.
		checkTempFile(tempDirectory, filePath);
		FileOutputStream fos = null;
		InputStream is = null;

		try {
			fos = new FileOutputStream(filePath);
			is = content.createInputStream();
			StreamUtil.copyStream(is, fos);
		} catch (FileNotFoundException fnfe) {
			throw new JsonException(fnfe, "Error creating temporary file"); 
		} catch (IOException ioe) {
			throw new JsonException(ioe, "Error creating temporary file");
		} finally {
			// Both streams are closed whether the copy succeeds or fails.
			StreamUtil.close(is);
			StreamUtil.close(fos);
		}

		// The temporary file is deleted once it is embedded, or when embedding fails.
		try {
			ReplicationTargetDocumentDomino dominoDocument = (ReplicationTargetDocumentDomino) document;
			Document doc = dominoDocument.getDocument();
			RichTextItem attachmentItem = null;
			// Every attachment of a document goes into the single item $pelmerioAttach, which is
			// created with the first attachment.
			if (doc.hasItem("$pelmerioAttach")) {
				attachmentItem = (RichTextItem)doc.getFirstItem("$pelmerioAttach");
			} else {
				attachmentItem = doc.createRichTextItem("$pelmerioAttach");
			}
			EmbeddedObject result = attachmentItem.embedObject(EmbeddedObject.EMBED_ATTACHMENT, "", filePath, "");
			// The returned attachment holds the document, item and embedded object, so later
			// update and delete calls can reach the document through it.
			return new RemoteAttachmentLotus(doc,attachmentItem,result);
		} catch (NotesException ne) {
			throw new JsonException(ne);
		} finally {
			// The temp copy is deleted whether embedding succeeded or failed.
			new File(filePath).delete();
		}
	}
	
	/**
	 * Replaces an attachment in two steps: it removes the first embedded attachment whose source
	 * equals the name, then embeds the new temp copy. Names containing "||" or "^^" are skipped,
	 * as in newDocumentAttachment.
	 */
	@Override
	public void updateDocumentAttachment(Attachment attachment, Content content, _AttachmentData data) throws JsonException {
		String name=attachment.getName();
		// This is unsupported in the lotus version if
		// the attachment's name contain anything after ||
		if ((name.contains("||")) || (name.contains("^^"))) {
			return;
		}
		
        // Copy the data to a temporary file
		File tempDirectory = new File(System.getProperty("java.io.tmpdir") + File.separator + "pelmerio");
		if (!tempDirectory.exists()) {
			tempDirectory.mkdir();
		}
		String filePath = tempDirectory.getAbsolutePath() + File.separator + name;
		checkTempFile(tempDirectory, filePath);
		FileOutputStream fos = null;
		InputStream is = null;

		try {
			fos = new FileOutputStream(filePath);
			is = content.createInputStream();
			StreamUtil.copyStream(is, fos);
		} catch (FileNotFoundException fnfe) {
			throw new JsonException(fnfe, "Error creating temporary file"); 
		} catch (IOException ioe) {
			throw new JsonException(ioe, "Error creating temporary file");
		} finally {
			StreamUtil.close(is);
			StreamUtil.close(fos);
		}

		try {
			// The attachment must be a RemoteAttachmentLotus, because the owning document is read
			// from it.
			RemoteAttachmentLotus att = (RemoteAttachmentLotus)attachment;
			Document doc = att.doc;
			RichTextItem attachmentItem = null;
			if (doc.hasItem("$pelmerioAttach")) {
				attachmentItem = (RichTextItem)doc.getFirstItem("$pelmerioAttach");
			} else {
				attachmentItem = doc.createRichTextItem("$pelmerioAttach");
			}
			// Embedded objects are fetched from the whole document, not only from $pelmerioAttach.
			Vector<EmbeddedObject> embeds = doc.getEmbeddedObjects();
			for(EmbeddedObject embed : embeds) {
				if (embed.getType() == EmbeddedObject.EMBED_ATTACHMENT && embed.getSource().equals(name)) {					
					embed.remove();
					break;
				}
			}
			// Recycles the Notes objects in the vector through the item's recycle(Vector).
			attachmentItem.recycle(embeds);
			attachmentItem.embedObject(EmbeddedObject.EMBED_ATTACHMENT, "", filePath, "");
		} catch (NotesException ne) {
			throw new JsonException(ne);
		} finally {
			new File(filePath).delete();
		}
	}
	
	@Override
	public void deleteDocumentAttachment(Attachment attachment) throws JsonException {
		// Any other attachment class is rejected, because the owning document can only be read
		// from a RemoteAttachmentLotus.
		if (!(attachment instanceof RemoteAttachmentLotus)) {
			throw new IllegalStateException(StringUtil.format("Attachment is unexpected class {0}",attachment.getClass().getName()));
		}
		String name = attachment.getName();
		// We don't support attachment names after || or ^^
		if ((name.contains("||")) || (name.contains("^^"))) {
			return;
		}
		try {
			RemoteAttachmentLotus att = (RemoteAttachmentLotus)attachment;
			Document doc = att.doc;
			RichTextItem attachmentItem = null;
			if (doc.hasItem("$pelmerioAttach")) {
				attachmentItem = (RichTextItem)doc.getFirstItem("$pelmerioAttach");
			} else {
				attachmentItem = doc.createRichTextItem("$pelmerioAttach");
			}
			// Only the first attachment whose source equals the name is removed; if none matches,
			// the document is unchanged.
			Vector<EmbeddedObject> embeds = doc.getEmbeddedObjects();
			for(EmbeddedObject embed : embeds) {
				if (embed.getType() == EmbeddedObject.EMBED_ATTACHMENT && embed.getSource().equals(attachment.getName())) {					
					embed.remove();
					break;
				}
			}
			attachmentItem.recycle(embeds);
		} catch (NotesException ne) {
			throw new JsonException(ne);
		}
	}
	
	@Override
	public void eraseAllDocuments(String[] stores, long before) throws JsonException {
		// Bulk erase always throws NotImplementedException.
		throw new NotImplementedException();
	}

	/**
	 * User data changes are ignored by this target.
	 */
	@Override
	public void updateUserData(DocumentUserChangeEntry entry) throws JsonException {
	}
	
	@Override
	public ReplicationEvents findEventHandler(String storeId) throws JsonException {
		// No per-store event handler; always null.
		return null;
	}
	
	// ---------------------------------------------------------------------------------------
	// Utilities
	// ---------------------------------------------------------------------------------------
	
	private static void checkTempFile(File tempDirectory, String filePath) throws JsonException {
		String base;
		String target;
		try {
			// Both paths are made canonical so that ".." segments and links are resolved before
			// the prefix test. The trailing separator makes a sibling such as "pelmerio2/x" fail
			// as well. For example, the name "../a.txt" resolves to the temp root itself and is
			// rejected.
			base = tempDirectory.getCanonicalPath() + File.separator;
			target = new File(filePath).getCanonicalPath();
		} catch (IOException ioe) {
			throw new JsonException(ioe, "Error creating temporary file");
		}
		if (!target.startsWith(base)) {
			throw new JsonException((Throwable)null, "Invalid attachment name");
		}
	}
	
	/**
	 * Returns the document for the converted UNID. A NotesException with id 4091 gives null, and
	 * any other Notes error becomes a JsonDBException.
	 */
	private Document loadDocumentIfExist(String unid) throws JsonException {
		try {
			String dominoUnid = com.pelmerio.domino.napi.util.DominoUtils.toUnid(unid);
			return getTargetDatabase().getDocumentByUNID(dominoUnid);
		} catch (NotesException ne) {
			if(ne.id == 4091) {
				return null;
			} else {
				throw new JsonDBException(ne);
			}
		}
	}

}
