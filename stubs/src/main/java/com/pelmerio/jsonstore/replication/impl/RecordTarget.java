/* Part of the stand-in replication engine (the vendor's jsonstore library is not in this repository): a target that
 * writes document records (see Records): the local JSON store, or the body of an HTTP update. */
package com.pelmerio.jsonstore.replication.impl;

import java.io.IOException;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.extensions.ReplicationEvents;
import com.pelmerio.jsonstore.replication.ReplicationOptions;

public abstract class RecordTarget extends AbstractReplicationTarget {
	/** A copy of the target's record of the document, null if it has none. */
	protected abstract JsonObject load(String instId, String unid) throws JsonException;

	/** Writes the record of a document (a deletion stub if "deleted" is true). */
	protected abstract void put(String instId, JsonObject record) throws JsonException;

	private static class TargetDocument extends ReplicationTargetDocument {
		final JsonObject record;
		final String instId;

		TargetDocument(JsonObject record, String instId) {
			this.record = record;
			this.instId = instId;
		}

		@Override
		public void setJson(ReplicationSourceDocument sourceDocument) throws JsonException {
			record.put("json", Records.copy(sourceDocument.getJson()));
		}

		@Override
		public Attachment[] getAttachments() {
			return new RecordSourceDocument(record).getAttachments();
		}
	}

	@Override
	public void startTransaction() throws JsonException {
	}

	@Override
	public void commitTransaction() throws JsonException {
	}

	@Override
	public void abortTransaction() throws JsonException {
	}

	@Override
	public void endTransaction() throws JsonException {
	}

	@Override
	public ReplicationTargetChangeCursor createChangeCursor(ReplicationOptions options) throws JsonException {
		return new ReplicationTargetChangeCursor(options) {
			@Override
			public DocumentDataChangeEntry loadDocumentDataEntry(String instId, String storeId, String unid) throws JsonException {
				JsonObject r = load(instId, unid);
				return r != null ? new Records.Entry(r, instId, null) : null;
			}

			@Override
			public DocumentUserChangeEntry loadDocumentUserEntry(String instId, String storeId, String unid, String userName) {
				return null;
			}
		};
	}

	@Override
	public ReplicationTargetDocument newDocument(ReplicationSourceDocument sourceDocument, DocumentDataChangeEntry entry) throws JsonException {
		return new TargetDocument(JsonObject.of("unid", entry.unid, "storeId", entry.storeId), entry.instId);
	}

	@Override
	public ReplicationTargetDocument loadDocument(ReplicationSourceDocument sourceDocument, DocumentDataChangeEntry entry) throws JsonException {
		JsonObject r = load(entry.instId, entry.unid);
		if(r == null) {
			throw new JsonDBException(null, "Cannot load document {0}", entry.unid);
		}
		r.put("storeId", entry.storeId);
		return new TargetDocument(r, entry.instId);
	}

	@Override
	public void saveDocument(ReplicationTargetDocument document, _DocumentData data) throws JsonException {
		TargetDocument doc = (TargetDocument)document;
		Records.stamp(doc.record, data);
		doc.record.put("deleted", false);
		put(doc.instId, doc.record);
	}

	@Override
	public void deleteDocument(String instId, String storeId, String unid, _DocumentData data) throws JsonException {
		JsonObject r = JsonObject.of("unid", unid, "storeId", storeId, "deleted", true);
		Records.stamp(r, data);
		put(instId, r);
	}

	@Override
	public void eraseDocument(String instId, String storeId, String unid) throws JsonException {
		throw new JsonDBException(null, "Erasing documents is not supported by {0}", this);
	}

	@Override
	public void eraseAllDocuments(String[] stores, long before) throws JsonException {
		throw new JsonDBException(null, "Erasing documents is not supported by {0}", this);
	}

	@Override
	public Attachment newDocumentAttachment(ReplicationTargetDocument document, String name, Content content, _AttachmentData data) throws JsonException {
		JsonObject r = ((TargetDocument)document).record;
		JsonArray list = Records.attachments(r);
		try {
			JsonObject a = Records.attachment(name, content.createInputStream(), data);
			list.add(a);
			return new RecordAttachment(a, r, null, null);
		} catch(IOException e) {
			throw new JsonDBException(e, "Error while reading attachment {0}", name);
		}
	}

	@Override
	public void updateDocumentAttachment(Attachment attachment, Content content, _AttachmentData data) throws JsonException {
		((RecordAttachment)attachment).update(content, data);
	}

	@Override
	public void deleteDocumentAttachment(Attachment attachment) throws JsonException {
		attachment.deleteAttachment();
	}

	@Override
	public void updateUserData(DocumentUserChangeEntry entry) throws JsonException {
	}

	@Override
	public ReplicationEvents findEventHandler(String storeId) throws JsonException {
		return null;
	}

	@Override
	public void close() throws IOException {
	}
}
