/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument (not in this
 * repository): a source document as a replication reads it: metadata, JSON and attachments. */
package com.pelmerio.jsonstore.replication.impl;

import java.io.Closeable;
import java.io.IOException;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Attachment;

public abstract class ReplicationSourceDocument implements Closeable {
	public abstract String getStoreId() throws JsonException;

	public abstract String getUnid() throws JsonException;

	public abstract int getSeqId() throws JsonException;

	public abstract int getUpdateId() throws JsonException;

	public abstract long getCreationDate() throws JsonException;

	public abstract String getCreationUser() throws JsonException;

	public abstract long getLastModificationDate() throws JsonException;

	public abstract String getLastModificationUser() throws JsonException;

	public abstract String getChanges() throws JsonException;

	/** The document's JSON object; null when the document is not to be replicated. */
	public abstract Object getJson() throws JsonException;

	public abstract Attachment[] getAttachments() throws JsonException;

	/** The top document of a response chain; a plain document is its own root. */
	public ReplicationSourceDocument getRootDocument() throws JsonException {
		return this;
	}

	@Override
	public void close() throws IOException {
	}
}
