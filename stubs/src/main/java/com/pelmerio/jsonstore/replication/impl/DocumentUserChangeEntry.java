/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.impl.DocumentUserChangeEntry (not in this
 * repository): a change of a user's own data on a document (social data); the stand-in sources report none. */
package com.pelmerio.jsonstore.replication.impl;

public class DocumentUserChangeEntry extends DocumentChangeEntry {
	public DocumentUserChangeEntry(String instId, String storeId, String unid) {
		super(instId, storeId, unid);
	}
}
