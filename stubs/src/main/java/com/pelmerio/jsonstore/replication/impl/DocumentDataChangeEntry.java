/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry (not in this
 * repository): a change of a document's data (or its deletion) with the metadata replicas compare: sequence,
 * update id, dates (millis) and users. */
package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.json.JsonException;

public class DocumentDataChangeEntry extends DocumentChangeEntry {
	public boolean deleted;
	public String replicaId;
	public int seqId;
	public int updateId;
	public long sdate;
	public long cdate;
	public String cuser;
	public long mdate;
	public String muser;
	public String changes;

	public DocumentDataChangeEntry(boolean deleted, boolean unreachable, String instId, String storeId, String docUNID,
			String replicaId, int seqId, int updateId, long syncDate, long dbCreationDate, String dbCreationUser,
			long lastModificationDate, String lastModificationUser, String changes) throws JsonException {
		super(instId, storeId, docUNID);
		this.deleted = deleted;
		this.replicaId = replicaId;
		this.seqId = seqId;
		this.updateId = updateId;
		this.sdate = syncDate;
		this.cdate = dbCreationDate;
		this.cuser = dbCreationUser;
		this.mdate = lastModificationDate;
		this.muser = lastModificationUser;
		this.changes = changes;
	}
}
