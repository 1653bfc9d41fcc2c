/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.impl._DocumentData (not in this repository): the
 * metadata a target writes with a document: the source's sequence, dates, users and replica. */
package com.pelmerio.jsonstore.replication.impl;

public class _DocumentData {
	public final String replicaId;
	public final int seqId;
	public final int updateId;
	public final long cdate;
	public final String cuser;
	public final long mdate;
	public final String muser;

	public _DocumentData(DocumentDataChangeEntry e) {
		this.replicaId = e.replicaId;
		this.seqId = e.seqId;
		this.updateId = e.updateId;
		this.cdate = e.cdate;
		this.cuser = e.cuser;
		this.mdate = e.mdate;
		this.muser = e.muser;
	}
}
