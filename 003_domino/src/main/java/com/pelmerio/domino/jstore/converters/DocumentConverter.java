package com.pelmerio.domino.jstore.converters;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;

import java.util.Collection;

import lotus.domino.Document;

/**
 * Converts store data to and from JSON format.
 */
public interface DocumentConverter {
	public Document toDominoDocument(final Document doc, final ReplicationSourceDocument jsonDocument) throws JsonException;
	public JsonHolder toJsonObject(final NSFNote doc) throws JsonException;
	public String getStoreId(final NSFNote doc) throws DominoException;

	/**
	 * Check if this document converter uses folder support.
	 */
	public boolean isUseFolderSupport();

	/**
	 * Check if this document converter has tags.
	 */
	boolean hasTags();

	void addEvents(DocumentConverterEvents events);

	void loadPlugin(String classname);

	/**
	 * Pairs the JSON produced from a note with its attachments. Both are set once in the
	 * constructor and returned as given.
	 */
	public static class JsonHolder {
		private JsonObject jsonObject;
		private Collection<Attachment> attachments;

		public JsonHolder(JsonObject jsonObject, Collection<Attachment> attachments) {
			this.jsonObject = jsonObject;
			this.attachments = attachments;
		}

		public JsonObject getJsonObject() {
			return jsonObject;
		}

		public Collection<Attachment> getAttachments() {
			return attachments;
		}
	}
}
