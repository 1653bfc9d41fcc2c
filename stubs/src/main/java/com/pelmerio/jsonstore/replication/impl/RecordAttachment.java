/* Part of the stand-in replication engine (the vendor's jsonstore library is not in this repository): an attachment
 * kept in a document record (see Records), with its content in Base64. */
package com.pelmerio.jsonstore.replication.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Date;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.content.InputStreamContent;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.Store;

public class RecordAttachment implements Attachment {
	private final JsonObject data;
	private final JsonObject docRecord;
	private final Document document;
	private final String url;

	/** An attachment of the record docRecord; document and url are null outside a store. */
	public RecordAttachment(JsonObject data, JsonObject docRecord, Document document, String url) {
		this.data = data;
		this.docRecord = docRecord;
		this.document = document;
		this.url = url;
	}

	private byte[] bytes() {
		String s = data.getString("data");
		return s != null ? Base64.getDecoder().decode(s) : new byte[0];
	}

	@Override
	public int getDbOperation() {
		return 0;
	}

	@Override
	public int getSeqId() {
		return 1;
	}

	@Override
	public Date getLastModificationDate() {
		Object d = data.get("mdate");
		return d instanceof Number ? new Date(((Number)d).longValue()) : null;
	}

	@Override
	public String getETag() {
		return data.getString("length") + "-" + data.getString("mdate");
	}

	@Override
	public String getName() {
		return data.getString("name");
	}

	@Override
	public long getLength() {
		return data.getInt("length");
	}

	@Override
	public String getMimeType() {
		return data.getString("mimeType");
	}

	@Override
	public String getBinKey() {
		return null;
	}

	@Override
	public void read(OutputStream os) throws JsonException {
		try {
			os.write(bytes());
		} catch(IOException e) {
			throw new JsonDBException(e, "Error while reading attachment {0}", getName());
		}
	}

	@Override
	public Content getContent() {
		return new InputStreamContent(getInputStream());
	}

	@Override
	public InputStream getInputStream() {
		return new ByteArrayInputStream(bytes());
	}

	@Override
	public String readAsBase64() {
		return data.getString("data");
	}

	@Override
	public String readAsString() {
		return readAsString(Charset.forName("UTF-8"));
	}

	@Override
	public String readAsString(String encoding) {
		return readAsString(Charset.forName(encoding));
	}

	@Override
	public String readAsString(Charset encoding) {
		return new String(bytes(), encoding);
	}

	@Override
	public Session getSession() {
		Database db = getDatabase();
		return db != null ? db.getSession() : null;
	}

	@Override
	public Database getDatabase() {
		Store store = getStore();
		return store != null ? store.getDatabase() : null;
	}

	@Override
	public Store getStore() {
		return document != null ? document.getStore() : null;
	}

	@Override
	public Document getDocument() {
		return document;
	}

	/** Replaces the content; a store document keeps it when it is saved. */
	@Override
	public void update(Content content) throws JsonException {
		update(content, new _AttachmentData(this));
		data.put("mdate", System.currentTimeMillis());
	}

	void update(Content content, _AttachmentData meta) throws JsonException {
		try {
			Records.setContent(data, content.createInputStream(), meta);
		} catch(IOException e) {
			throw new JsonDBException(e, "Error while updating attachment {0}", getName());
		}
	}

	/** Removes the attachment from its document; a store document keeps that when it is saved. */
	@Override
	public void deleteAttachment() {
		Records.attachments(docRecord).remove(data);
	}

	@Override
	public String getAttachmentUrl() {
		return url;
	}

	@Override
	public String toString() {
		return "[Attachment " + getName() + ", " + getLength() + " bytes]";
	}
}
