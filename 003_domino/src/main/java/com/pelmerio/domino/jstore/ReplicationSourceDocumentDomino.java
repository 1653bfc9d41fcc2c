/*
 * Wraps one Domino note as a document that replication reads from. The metadata getters read the
 * DocumentInfo given at construction and return "" or 0 when it is null. getJson converts the note
 * once through the adapter's converter, adds the parent UNID, and caches the result;
 * getAttachments relies on that cache. getRootDocument and getDescendantDocuments walk the
 * response links and wrap each note they reach in a new instance. Each instance frees its note in
 * close.
 */
package com.pelmerio.domino.jstore;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.jstore.converters.DocumentConverter;
import com.pelmerio.domino.jstore.impl.RemoteAttachment;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReplicationSourceDocumentDomino extends ReplicationSourceDocument {
	
	private DominoDatabaseAdapter adapter;
	private NSFNote document;
	/**
	 * May be null, in which case every metadata getter returns an empty string or 0 instead of
	 * failing.
	 */
	private DominoAccessor.DocumentInfo documentInfo;
	/**
	 * Cache of the conversion. It stays null when the converter returns null, so each getJson call
	 * on such a note runs the conversion again.
	 */
	private DocumentConverter.JsonHolder convertedJson;
	
	private static final Logger log = ReplicatorLog.REPLICATOR;

	/**
	 * The instance takes ownership of the note and frees it in close; the constructor itself only
	 * logs.
	 */
	public ReplicationSourceDocumentDomino(DominoDatabaseAdapter adapter, NSFNote document, DominoAccessor.DocumentInfo docInfo) throws JsonException {
		this.adapter=adapter;
		this.document = document;
		this.documentInfo = docInfo;
		
		if(log.isDebugEnabled()) {
			try  {
				log.debug("{0}: Constructed document {1}", getClass().getSimpleName(), document.getUniversalID());
			} catch(DominoException e) {
				log.debug("{0}: Constructed document (exception when retrieving UNID: {1})", getClass().getSimpleName(), e.getLocalizedMessage());
			}
		}
	}
	
	@Override
	public void close() throws IOException {
		if(document!=null) {
			if(log.isDebugEnabled()) {
				try  {
					log.debug("{0}: Closing document {1}", getClass().getSimpleName(), document.getUniversalID());
				} catch(DominoException e) {
					log.debug("{0}: Closing document (exception when retrieving UNID: {1})", getClass().getSimpleName(), e.getLocalizedMessage());
				}
			}
			// The note is freed and the field cleared so that a second close does not free it
			// again.
			document.free();
			document=null;
		}
		super.close();
	}

	public NSFNote getDocument(){
		return document;
	}
	
	public String getInstId() throws JsonException {
		try {
			// The instance id is looked up by the file path of the database that holds the note.
			return adapter.getInstanceId(document.getParent().getFilePath());
		} catch (DominoException e) {
			throw new JsonException(e);
		}
	}
	
	@Override
	public String getStoreId() throws JsonException {
		return adapter.getStoreId(document);
	}

	@Override
	public String getUnid() throws JsonException {
		if(documentInfo!=null) {
			return documentInfo.getUnid();
		} else {
			return "";
		}
	}

	public String getReplicaId() throws JsonException {
		return DominoAccessor.getReplicaId(document.getParent());
	}

	@Override
	public int getSeqId() throws JsonException {
		if(documentInfo!=null) {
			return documentInfo.getSeqId();
		} else {
			return 0;
		}
	}

	@Override
	public int getUpdateId() throws JsonException {
		if(documentInfo!=null) {
			return documentInfo.getUpdateId();
		} else {
			return 0;
		}
	}

	@Override
	public long getCreationDate() throws JsonException {
		if(documentInfo!=null) {
			return documentInfo.getCreationDate();
		} else {
			return 0;
		}
	}

	@Override
	public String getCreationUser() throws JsonException {
		if(documentInfo!=null) {
			return documentInfo.getCreationUser();
		} else {
			return "";
		}
	}
	
	@Override
	public long getLastModificationDate() throws JsonException {
		if(documentInfo!=null) {
			return documentInfo.getLastModificationDate();
		} else {
			return 0;
		}
	}

	@Override
    public String getLastModificationUser() throws JsonException {
		if(documentInfo!=null) {
			return documentInfo.getLastModificationUser();
		} else {
			return "";
		}
	}

	@Override
	public String getChanges() throws JsonException {
		if(documentInfo!=null) {
			return documentInfo.getChanges();
		} else {
			return "";
		}
	}

	@Override
	public JsonObject getJson() throws JsonException {
		// The conversion runs only on the first call; later calls return the cached object.
		if(convertedJson==null) {
			if(log.isDebugEnabled()) {
				try  {
					log.debug("{0}#getJson: Going to convert document {1}", getClass().getSimpleName(), document.getUniversalID());
				} catch(DominoException e) {
					// A failure to read the UNID is only logged here and the conversion still goes
					// ahead.
					Platform.log(e);
				}
			}
			// The adapter picks the converter for this particular note.
			DocumentConverter converter = adapter.getDocumentConverter(document);
			DocumentConverter.JsonHolder result = converter.toJsonObject(document);
			if(log.isDebugEnabled()) {
				log.debug("{0}#getJson: Conversion complete", getClass().getSimpleName());
			}
			// A null result returns null without setting the cache.
			if(result==null) {
				// Not to be replicated
				return null;
			}
			// Add the parent document id
			JsonObject json = result.getJsonObject();
			try {
				// The parent UNID is stored under "_parentid" only when it is non-empty;
				// ReplicationTargetDocumentDomino.setJson reads the same key back.
				String parentId = document.getParentDocumentUNID();
				if(StringUtil.isNotEmpty(parentId)) {
					json.putString("_parentid", parentId); 
				}
			} catch (DominoException ne) {
				throw new JsonDBException(ne);
			}
			if(log.isDebugEnabled()) {
				log.debug("{0}#getJson: Conversion process complete", getClass().getSimpleName());
			}
			convertedJson=result;
		}
		
		return convertedJson.getJsonObject();
	}

	@Override
	public Attachment[] getAttachments() throws JsonException {
		// getJson fills convertedJson first. If it returned null, only the note's own attachments
		// come back.
		if(convertedJson==null) {
			getJson();
		}
		// A null result from RemoteAttachment becomes an empty array, so the length arithmetic
		// below always has an array to work with.
		Attachment[] newStyleAttachments = RemoteAttachment.getAttachments(document);
		if(newStyleAttachments==null) {
			newStyleAttachments = new Attachment[0]; 
		}
		Attachment[] returnVal = null;
		// Attachments from the note come first, converter attachments after them. For example, 2
		// from the note and 3 from the converter give an array of 5, with indexes 0–1 from the
		// note and 2–4 from the converter.
		if(convertedJson!=null && convertedJson.getAttachments()!=null && !convertedJson.getAttachments().isEmpty()) {
			returnVal = new Attachment[newStyleAttachments.length + convertedJson.getAttachments().size()];
			System.arraycopy(newStyleAttachments, 0, returnVal, 0, newStyleAttachments.length);
			Attachment[] converterAttachments = convertedJson.getAttachments().toArray(new Attachment[convertedJson.getAttachments().size()]);
			System.arraycopy(converterAttachments, 0, returnVal, newStyleAttachments.length, converterAttachments.length);
		} else {
			returnVal = newStyleAttachments;
		}
		return returnVal;
	}
	
	@Override
	public ReplicationSourceDocumentDomino getRootDocument() throws JsonException {
		try {
			// The walk returns either this object's own note or a separately opened top note; the
			// notes passed on the way up are freed.
			NSFNote topDoc = getTopOfResponseChain(document);
			if(topDoc==document) {
				// The result owns its note, so this object's own note is opened once more for it
				topDoc = document.getParent().getNoteByID(document.getNoteID());
			}
			// The returned instance owns topDoc, so the caller has to close it.
			return new ReplicationSourceDocumentDomino(adapter, topDoc, DominoAccessor.getDocumentInfo(topDoc, adapter));
		} catch (DominoException ne) {
			throw new JsonException(ne);
		}
	}
	
	/**
	 * Follows parent UNIDs upward until a note has no parent. If a parent cannot be opened, the
	 * last reachable note is treated as the top. The parents passed on the way are freed. A cycle
	 * in the parent links would recurse without end.
	 */
	private NSFNote getTopOfResponseChain(NSFNote doc) throws DominoException {
		String parentId = doc.getParentDocumentUNID();
		if(StringUtil.isEmpty(parentId)) {
			return doc;
		}
		NSFNote parent = null;
		try {
			parent = doc.getParent().getNoteByUNID(parentId);
		} catch(DominoException ne) {
			// When a parent cannot be opened, the walk stops at the current note.
			return doc;
		}
		// The starting note belongs to this object and is never freed here; only notes opened
		// during the walk are freed.
		if(doc!=document) {
			doc.free();
		}
		return getTopOfResponseChain(parent);
	}

	/**
	 * Collects every response at any depth below this note, but not the note itself. Each response
	 * is wrapped in an instance that owns it.
	 */
	public Collection<ReplicationSourceDocument> getDescendantDocuments() throws JsonException {
		try {
			// Because a HashSet is used, the result comes back in no particular order, and parents
			// are not guaranteed to come before their responses.
			Set<NSFNote> responses = new HashSet<NSFNote>();
			getResponseTree(document, responses);
			List<ReplicationSourceDocument> result = new ArrayList<ReplicationSourceDocument>(responses.size());
			for(NSFNote doc: responses) {
				result.add(new ReplicationSourceDocumentDomino(adapter, doc, DominoAccessor.getDocumentInfo(doc, adapter)));
			}
			return result;
		} catch (DominoException ne) {
			throw new JsonException(ne);
		}
	}
	
	private void getResponseTree(NSFNote doc, Set<NSFNote> runningResult) throws DominoException {
	    // Depth-first: each response is opened by its note ID and then searched for responses of
	    // its own.
	    for(int responseId: doc.getResponses()) {
	    	NSFNote response = doc.getParent().getNoteByID(responseId);
	    	runningResult.add(response);
	    	getResponseTree(response, runningResult);
	    }
	}
}
