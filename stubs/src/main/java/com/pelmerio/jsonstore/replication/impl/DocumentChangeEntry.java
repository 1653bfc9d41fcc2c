/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.impl.DocumentChangeEntry (not in this repository):
 * one change a source's change cursor reports, for a document of an instance and store. */
package com.pelmerio.jsonstore.replication.impl;

public abstract class DocumentChangeEntry {
	public String instId;
	public String storeId;
	public String unid;

	protected DocumentChangeEntry(String instId, String storeId, String unid) {
		this.instId = instId;
		this.storeId = storeId;
		this.unid = unid;
	}

	public String getUnid() {
		return unid;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + instId + "/" + storeId + "/" + unid + "]";
	}
}
