/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.impl.LoggingReplicationTargetWrapper (not in this
 * repository): a target that logs (debug) each write, then hands it on. */
package com.pelmerio.jsonstore.replication.impl;

import java.io.IOException;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.extensions.ReplicationEvents;
import com.pelmerio.jsonstore.replication.ReplicationOptions;

public class LoggingReplicationTargetWrapper implements ReplicationTarget {
	private final ReplicationTarget target;
	private final Logger log;

	public LoggingReplicationTargetWrapper(ReplicationTarget target, Logger log) {
		this.target = target;
		this.log = log;
	}

	private void log(String what, Object arg) {
		log.debug("Target {0}: {1} {2}", target, what, arg);
	}

	@Override
	public void startTransaction() throws JsonException {
		log("start transaction", "");
		target.startTransaction();
	}

	@Override
	public void commitTransaction() throws JsonException {
		log("commit transaction", "");
		target.commitTransaction();
	}

	@Override
	public void abortTransaction() throws JsonException {
		log("abort transaction", "");
		target.abortTransaction();
	}

	@Override
	public void endTransaction() throws JsonException {
		target.endTransaction();
	}

	@Override
	public String getReplicationId() throws JsonException {
		return target.getReplicationId();
	}

	@Override
	public long getReplicationDate(String sourceId, String profile) throws JsonException {
		long date = target.getReplicationDate(sourceId, profile);
		log("replication date of " + sourceId + "/" + profile + " is", date);
		return date;
	}

	@Override
	public void setReplicationDate(String sourceId, String profile, long date) throws JsonException {
		log("set replication date of " + sourceId + "/" + profile + " to", date);
		target.setReplicationDate(sourceId, profile, date);
	}

	@Override
	public ReplicationTargetChangeCursor createChangeCursor(ReplicationOptions options) throws JsonException {
		return target.createChangeCursor(options);
	}

	@Override
	public ReplicationTargetDocument newDocument(ReplicationSourceDocument sourceDocument, DocumentDataChangeEntry entry) throws JsonException {
		log("new document", entry);
		return target.newDocument(sourceDocument, entry);
	}

	@Override
	public ReplicationTargetDocument loadDocument(ReplicationSourceDocument sourceDocument, DocumentDataChangeEntry entry) throws JsonException {
		log("update document", entry);
		return target.loadDocument(sourceDocument, entry);
	}

	@Override
	public void saveDocument(ReplicationTargetDocument document, _DocumentData data) throws JsonException {
		log("save document, seq", data.seqId);
		target.saveDocument(document, data);
	}

	@Override
	public void deleteDocument(String instId, String storeId, String unid, _DocumentData data) throws JsonException {
		log("delete document", unid);
		target.deleteDocument(instId, storeId, unid, data);
	}

	@Override
	public void eraseDocument(String instId, String storeId, String unid) throws JsonException {
		log("erase document", unid);
		target.eraseDocument(instId, storeId, unid);
	}

	@Override
	public void eraseAllDocuments(String[] stores, long before) throws JsonException {
		log("erase all documents before", before);
		target.eraseAllDocuments(stores, before);
	}

	@Override
	public Attachment newDocumentAttachment(ReplicationTargetDocument document, String name, Content content, _AttachmentData data) throws JsonException {
		log("new attachment", name);
		return target.newDocumentAttachment(document, name, content, data);
	}

	@Override
	public void updateDocumentAttachment(Attachment attachment, Content content, _AttachmentData data) throws JsonException {
		log("update attachment", attachment.getName());
		target.updateDocumentAttachment(attachment, content, data);
	}

	@Override
	public void deleteDocumentAttachment(Attachment attachment) throws JsonException {
		log("delete attachment", attachment.getName());
		target.deleteDocumentAttachment(attachment);
	}

	@Override
	public void updateUserData(DocumentUserChangeEntry entry) throws JsonException {
		target.updateUserData(entry);
	}

	@Override
	public ReplicationEvents findEventHandler(String storeId) throws JsonException {
		return target.findEventHandler(storeId);
	}

	@Override
	public void close() throws IOException {
		log("close", "");
		target.close();
	}
}
