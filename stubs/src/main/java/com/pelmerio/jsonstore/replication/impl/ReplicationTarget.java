/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.impl.ReplicationTarget (not in this repository): the
 * side a replication writes to: documents, deletions, attachments, and the replication date of each source. */
package com.pelmerio.jsonstore.replication.impl;

import java.io.Closeable;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.extensions.ReplicationEvents;
import com.pelmerio.jsonstore.replication.ReplicationOptions;

public interface ReplicationTarget extends Closeable {
	void startTransaction() throws JsonException;

	void commitTransaction() throws JsonException;

	void abortTransaction() throws JsonException;

	void endTransaction() throws JsonException;

	/** The id of this replica; a source leaves out the changes that came from it. */
	String getReplicationId() throws JsonException;

	/** The end date of the last replication from that source and profile, 0 if none. */
	long getReplicationDate(String sourceId, String profile) throws JsonException;

	void setReplicationDate(String sourceId, String profile, long date) throws JsonException;

	/** Reads this target's own state of the documents. */
	ReplicationTargetChangeCursor createChangeCursor(ReplicationOptions options) throws JsonException;

	ReplicationTargetDocument newDocument(ReplicationSourceDocument sourceDocument, DocumentDataChangeEntry entry) throws JsonException;

	ReplicationTargetDocument loadDocument(ReplicationSourceDocument sourceDocument, DocumentDataChangeEntry entry) throws JsonException;

	void saveDocument(ReplicationTargetDocument document, _DocumentData data) throws JsonException;

	void deleteDocument(String instId, String storeId, String unid, _DocumentData data) throws JsonException;

	/** Removes the document without leaving a deletion for replication. */
	void eraseDocument(String instId, String storeId, String unid) throws JsonException;

	/** Removes, without deletions, the documents of these stores ("*******": all) changed before that date. */
	void eraseAllDocuments(String[] stores, long before) throws JsonException;

	Attachment newDocumentAttachment(ReplicationTargetDocument document, String name, Content content, _AttachmentData data) throws JsonException;

	void updateDocumentAttachment(Attachment attachment, Content content, _AttachmentData data) throws JsonException;

	void deleteDocumentAttachment(Attachment attachment) throws JsonException;

	void updateUserData(DocumentUserChangeEntry entry) throws JsonException;

	ReplicationEvents findEventHandler(String storeId) throws JsonException;
}
