/*
 * Wraps a lotus.domino Document as the target of replication. setJson writes a source document's
 * JSON into it through the adapter's converter and records the parent UNID carried in the JSON.
 * Sequence, update and modification data are loaded lazily by opening the same note through the
 * native API. close recycles the document.
 */
package com.pelmerio.domino.jstore;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.domino.jstore.converters.DocumentConverter;
import com.pelmerio.domino.jstore.impl.RemoteAttachmentLotus;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.lsxbe.NapiLotusUtil;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;
import com.pelmerio.jsonstore.replication.impl.ReplicationTargetDocument;
import com.pelmerio.jsonstore.replication.impl.SkipDocumentException;

import java.io.IOException;
import java.util.Map;

import lotus.domino.Document;
import lotus.domino.NotesException;

public class ReplicationTargetDocumentDomino extends ReplicationTargetDocument {
	/**
	 * The database adapter
	 */
	private DominoDatabaseAdapter adapter;
	
	/**
	 * The target Domino document
	 */
	private Document document;
	
	/**
	 * The additional info data about the document.
	 * 
	 * This field is lazy-loaded, using {@link #getDocumentInfo()}.
	 */
	private DominoAccessor.DocumentInfo documentInfo;
	
	/**
	 * The corresponding JSON ID
	 */
	private String jsonId;
	
	/**
	 * The corresponding UNID of the parent document
	 */
	private String parentUnid;

	public ReplicationTargetDocumentDomino(DominoDatabaseAdapter adapter, Document document, String jsonId) {
		this.adapter=adapter;
		this.document = document;
		this.jsonId = jsonId;
	}

	@Override
	public void close() throws IOException {
		if(document!=null) {
			try {
				// A failure to recycle is only logged; the field is cleared either way.
				document.recycle();
			} catch (NotesException e) {
				Platform.log(e);
			}
			document = null;
		}
		super.close();
	}
	
	private DominoAccessor.DocumentInfo getDocumentInfo() throws JsonException {
		if(documentInfo==null) {
			try {
				// The note ID string is parsed as hexadecimal; for example "8F6" gives 2294.
				int noteId = Integer.parseInt(document.getNoteID(), 16);
				NSFSession session=null;
				try {
					// Temporary native session and database wrappers are built from the Lotus
					// objects. The database is freed in the inner finally and the session in the
					// outer one.
					session = NapiLotusUtil.fromLotus(DominoAPI.get(), document.getParentDatabase().getParent(), false, false);
					NSFDatabase db = NapiLotusUtil.fromLotus(session, document.getParentDatabase());
					try {
						documentInfo = DominoAccessor.getDocumentInfo(db, noteId, adapter);
					} finally {
						db.free();
					}
				} catch (NotesException e) {
					throw new JsonException(e);
				} catch (DominoException e) {
					throw new JsonException(e);
				} finally {
					if(session!=null) {
						session.free();
					}
				}
			} catch (NotesException ne) {
				throw new JsonException(ne);
			}
		}
		return documentInfo;
	}
	
	public Document getDocument(){
		return document;
	}
	
	public String getJsonId() {
		return jsonId;
	}
	
	public String getParentUnid() {
		return parentUnid;
	}

	public int getSeqId() throws JsonException {
		// The first call to any of these getters loads the info; later calls use the cached value.
		return getDocumentInfo().getSeqId();
	}

	public int getUpdateId() throws JsonException {
		return getDocumentInfo().getUpdateId();
	}

	public long getLastModificationDate() throws JsonException {
		return getDocumentInfo().getLastModificationDate();
	}

	public void setJson(ReplicationSourceDocument sourceDocument) throws JsonException {
		try {
			Object data = sourceDocument.getJson();
			// A null JSON means nothing is written and parentUnid keeps its previous value.
			if(data==null) {
				// Not to be replicated
				return;
			}
			DocumentConverter converter = adapter.getDocumentConverter(sourceDocument);
			// The converter writes into the existing document; a null return means the document
			// must be skipped.
			Document result = converter.toDominoDocument(document, sourceDocument);
			if(result==null) {
				// We need to skip the whole document
				throw new SkipDocumentException(null);
			}
			// Reset on every call so that a value from an earlier call does not carry over. It is
			// set only when the data is a Map holding a String under "_parentid".
			parentUnid = null;
			if(data instanceof Map<?,?>) {
				Object p = ((Map<?,?>)data).get("_parentid");
				if(p instanceof String) {
					parentUnid = (String)p;
				}
			}
		} catch(SkipDocumentException ex) {
			// Passed on as it is, so callers recognise the skip
			throw ex;
		} catch(Exception ex) {
			// Every other failure is wrapped
			throw new JsonException(ex, "Error while assigning the JSON content to the Domino document");
		}
	}

	@Override
	public RemoteAttachmentLotus[] getAttachments() throws JsonException {
		try {
			// Any failure while listing the attachments is wrapped in a JsonException.
			return RemoteAttachmentLotus.getAttachments(document);
		} catch(Exception ex) {
			throw new JsonException(ex, "Error while reading the list of attachements");
		}
	}
}
