/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.impl.ReplicationTargetDocument (not in this
 * repository): a target document being written: takes the source's JSON, lists its attachments. */
package com.pelmerio.jsonstore.replication.impl;

import java.io.Closeable;
import java.io.IOException;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Attachment;

public abstract class ReplicationTargetDocument implements Closeable {
	public abstract void setJson(ReplicationSourceDocument sourceDocument) throws JsonException;

	public abstract Attachment[] getAttachments() throws JsonException;

	@Override
	public void close() throws IOException {
	}
}
