/*
 * Adds to the document data change entry a reference to the replication source document it
 * describes. The constructor passes every argument unchanged to the superclass. The source
 * document is attached afterwards through the setter and is null until then.
 */
package com.pelmerio.domino.jstore.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;

public class DataChangeEntry extends DocumentDataChangeEntry {
	/**
	 * This field is public as well as reachable through the accessor, so code can read or write it
	 * either way.
	 */
	public ReplicationSourceDocument sourceDocument;
	
	public DataChangeEntry(boolean deleted, boolean unreachable, String instId,
			String storeId, String docUNID, String replicaId, int seqId,
			int updateId, long syncDate, long dbCreationDate,
			String dbCreationUser, long lastModificationDate,
			String lastModificationUser, String changes) throws JsonException {
		super(deleted, unreachable, instId, storeId, docUNID, replicaId, seqId,
				updateId, syncDate, dbCreationDate, dbCreationUser, lastModificationDate,
				lastModificationUser, changes);
	}
	
	public void setSourceDocument(ReplicationSourceDocument doc) {
		this.sourceDocument = doc;
	}

	public ReplicationSourceDocument getSourceDocument() {
		return sourceDocument;
	}
}
