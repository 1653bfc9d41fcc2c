/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.impl.ReplicationSource (not in this repository): the
 * side a replication reads changes from: a change cursor since a date, and the documents of its entries. */
package com.pelmerio.jsonstore.replication.impl;

import java.io.Closeable;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.replication.ReplicationOptions;

public interface ReplicationSource extends Closeable {
	/** The id the target keeps this source's replication date under. */
	String getSourceId() throws JsonException;

	/**
	 * The changes after startDate (0: all) up to endDate (0: now), leaving out the changes that came from the
	 * replica repId (the target).
	 */
	ReplicationSourceChangeCursor createChangeCursor(ReplicationOptions options, long startDate, long endDate, String repId) throws JsonException;

	ReplicationSourceDocument loadDocument(DocumentDataChangeEntry entry) throws JsonException;
}
