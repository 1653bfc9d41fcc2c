/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.impl.ReplicationTargetChangeCursor (not in this
 * repository): reads the target's current state of a document, to compare it with an incoming change. */
package com.pelmerio.jsonstore.replication.impl;

import java.io.Closeable;
import java.io.IOException;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.replication.ReplicationOptions;

public abstract class ReplicationTargetChangeCursor implements Closeable {
	public ReplicationTargetChangeCursor(ReplicationOptions options) {
	}

	/** The target's entry for the document, null if it has none. */
	public abstract DocumentDataChangeEntry loadDocumentDataEntry(String instId, String storeId, String unid) throws JsonException;

	public abstract DocumentUserChangeEntry loadDocumentUserEntry(String instId, String storeId, String unid, String userName) throws JsonException;

	@Override
	public void close() throws IOException {
	}
}
