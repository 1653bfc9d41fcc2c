/* Stand-in for the vendor's com.pelmerio.jsonstore.Store (not in this repository): a store (collection of
 * documents) of a JSON store database. */
package com.pelmerio.jsonstore;

import java.util.List;

import com.pelmerio.commons.json.JsonException;

public interface Store {
	String getId();

	Database getDatabase();

	/** The UNIDs of the live (not deleted) documents. */
	List<String> getDocumentUnids() throws JsonException;

	/** The document, or null if there is none or it was deleted. */
	Document loadDocument(String unid) throws JsonException;

	/** A new, unsaved document; a null UNID gets a generated one. */
	Document newDocument(String unid) throws JsonException;

	/** Deletes the document, keeping a deletion stub for replication; false if there was none. */
	boolean deleteDocument(String unid) throws JsonException;
}
