/* Stand-in for the vendor's com.pelmerio.jsonstore.Document (not in this repository): a JSON document of a store,
 * with its attachments and dates. */
package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;

public interface Document {
	String getUnid();

	Store getStore();

	/** The document's JSON; changes are kept by save(). */
	JsonObject getJson();

	long getCreationDate();

	long getLastModificationDate();

	Attachment[] getAttachments();

	/** Writes the document, as a new version made by the session's user. */
	void save() throws JsonException;
}
