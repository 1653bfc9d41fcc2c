/* Stand-in for the vendor's com.pelmerio.jsonstore.Database (not in this repository): a deployed database of the
 * JSON store, seen through a session (so for one instance). */
package com.pelmerio.jsonstore;

import java.util.List;

import com.pelmerio.commons.json.JsonException;

public interface Database {
	/** The database's unique id, the replication id other replicas know it by. */
	String getId() throws JsonException;

	String getName();

	Session getSession();

	/** The ids of the defined stores and of the stores that hold documents. */
	List<String> getStoreIds() throws JsonException;

	Store getStore(String id);
}
