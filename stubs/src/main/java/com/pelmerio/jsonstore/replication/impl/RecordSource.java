/* Part of the stand-in replication engine (the vendor's jsonstore library is not in this repository): a source whose
 * changes are document records (see Records): the local JSON store, an HTTP server's changes list, a pushed update. */
package com.pelmerio.jsonstore.replication.impl;

import java.util.List;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.jsonstore.replication.ReplicationOptions;

public abstract class RecordSource extends AbstractReplicationSource {
	@Override
	public ReplicationSourceDocument loadDocument(DocumentDataChangeEntry entry) throws JsonException {
		return new RecordSourceDocument(((Records.Entry)entry).record);
	}

	/** A cursor over these records, read up to endDate; instId and replicaId fill records that lack them. */
	protected ReplicationSourceChangeCursor createCursor(ReplicationOptions options, final List<JsonObject> records, final long endDate,
			final String instId, final String replicaId) {
		return new ReplicationSourceChangeCursor(this, options) {
			private int next;
			private DocumentChangeEntry entry;

			@Override
			public int getEstimatedCount() {
				return records.size();
			}

			@Override
			public long getSourceReplicationDate() {
				return endDate;
			}

			@Override
			public boolean next() throws JsonException {
				entry = next < records.size() ? new Records.Entry(records.get(next++), instId, replicaId) : null;
				return entry != null;
			}

			@Override
			public DocumentChangeEntry getEntry() {
				return entry;
			}
		};
	}
}
