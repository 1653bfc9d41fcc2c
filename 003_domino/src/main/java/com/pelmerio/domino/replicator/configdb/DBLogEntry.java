/*
 * Holds one log record for DBLogger to write into the admin database. It is stamped with the time
 * it was constructed, and its fields are final.
 */
package com.pelmerio.domino.replicator.configdb;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class DBLogEntry {
	private final int level;
	private final String summary;
	private final String detail;
	private final String contextDocumentId;
	private final String contextName;
	private final Map<String, Object> metadata;
	private final long time;

	public DBLogEntry(int level, String summary, String detail,
			String contextDocumentId, String contextName,
			Map<String, Object> metadata) {
		// The time is taken here, when the log call is made, not when the note is saved. The
		// note's posting date reflects the call, even if opening the database takes a while.
		this.time = System.currentTimeMillis();
		this.level = level;
		this.summary = summary;
		this.detail = detail;
		this.contextDocumentId = contextDocumentId;
		this.contextName = contextName;
		// Null metadata becomes an immutable empty map, so readers can iterate without a null
		// check. A non-null map is copied, so later changes to the caller's map do not reach the
		// entry.
		if (metadata == null) {
			this.metadata = Collections.emptyMap();
		} else {
			this.metadata = new HashMap<String, Object>(metadata);
		}
	}

	public int getLevel() {
		return level;
	}

	public String getSummary() {
		return summary;
	}

	public String getDetail() {
		return detail;
	}

	public String getContextDocumentId() {
		return contextDocumentId;
	}

	public String getContextName() {
		return contextName;
	}

	/**
	 * Returns the internal map itself. For a non-null input this is the mutable copy, so changes
	 * made through it alter the entry.
	 */
	public Map<String, Object> getMetadata() {
		return metadata;
	}

	public long getTime() {
		return time;
	}

	@Override
	public String toString() {
		return String
				.format("DBLogEntry [level=%s, summary=%s, detail=%s, contextDocumentId=%s, contextName=%s, metadata=%s, time=%s]",
						level, summary, detail, contextDocumentId, contextName,
						metadata, time);
	}
}
