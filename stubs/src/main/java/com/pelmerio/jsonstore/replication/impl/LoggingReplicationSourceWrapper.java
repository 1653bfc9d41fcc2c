/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.impl.LoggingReplicationSourceWrapper (not in this
 * repository): a source that logs (debug) each call and the entries of its cursors, then hands it on. */
package com.pelmerio.jsonstore.replication.impl;

import java.io.IOException;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.jsonstore.replication.ReplicationOptions;

public class LoggingReplicationSourceWrapper implements ReplicationSource {
	private final ReplicationSource source;
	private final Logger log;

	public LoggingReplicationSourceWrapper(ReplicationSource source, Logger log) {
		this.source = source;
		this.log = log;
	}

	@Override
	public String getSourceId() throws JsonException {
		return source.getSourceId();
	}

	@Override
	public ReplicationSourceChangeCursor createChangeCursor(ReplicationOptions options, long startDate, long endDate, String repId) throws JsonException {
		log.debug("Source {0}: changes from {1} to {2}, excluding replica {3}", source, startDate, endDate, repId);
		final ReplicationSourceChangeCursor c = source.createChangeCursor(options, startDate, endDate, repId);
		return new ReplicationSourceChangeCursor(this, options) {
			@Override
			public int getEstimatedCount() throws JsonException {
				return c.getEstimatedCount();
			}

			@Override
			public long getSourceReplicationDate() throws JsonException {
				return c.getSourceReplicationDate();
			}

			@Override
			public boolean next() throws JsonException {
				boolean next = c.next();
				log.debug("Source {0}: next entry {1}", source, next ? c.getEntry() : "(end)");
				return next;
			}

			@Override
			public DocumentChangeEntry getEntry() throws JsonException {
				return c.getEntry();
			}

			@Override
			public void close() throws IOException {
				c.close();
			}
		};
	}

	@Override
	public ReplicationSourceDocument loadDocument(DocumentDataChangeEntry entry) throws JsonException {
		log.debug("Source {0}: load document {1}", source, entry);
		return source.loadDocument(entry);
	}

	@Override
	public void close() throws IOException {
		log.debug("Source {0}: close", source);
		source.close();
	}
}
