/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.impl.ReplicationSourceChangeCursor (not in this
 * repository): walks the changes of a source: next() then getEntry(), until next() is false. */
package com.pelmerio.jsonstore.replication.impl;

import java.io.Closeable;
import java.io.IOException;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.replication.ReplicationOptions;

public abstract class ReplicationSourceChangeCursor implements Closeable {
	private final ReplicationSource source;

	public ReplicationSourceChangeCursor(ReplicationSource source, ReplicationOptions options) {
		this.source = source;
	}

	public ReplicationSource getSource() {
		return source;
	}

	/** About how many entries will come, -1 if unknown. */
	public abstract int getEstimatedCount() throws JsonException;

	/** The source's time the changes were read up to: the target keeps it as the next start date. */
	public abstract long getSourceReplicationDate() throws JsonException;

	public abstract boolean next() throws JsonException;

	public abstract DocumentChangeEntry getEntry() throws JsonException;

	@Override
	public void close() throws IOException {
	}
}
