/* Stand-in for the vendor's com.pelmerio.jsonstore.Attachment (not in this repository): a file attached to a
 * document of the JSON store or of a replication source/target. */
package com.pelmerio.jsonstore;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.io.Content;

public interface Attachment {
	int getDbOperation();

	int getSeqId();

	Date getLastModificationDate() throws JsonException;

	String getETag() throws JsonException;

	String getName() throws JsonException;

	long getLength() throws JsonException;

	String getMimeType() throws JsonException;

	String getBinKey() throws JsonException;

	void read(OutputStream os) throws JsonException;

	Content getContent() throws JsonException;

	InputStream getInputStream() throws JsonException;

	String readAsBase64() throws JsonException;

	String readAsString() throws JsonException;

	String readAsString(String encoding) throws JsonException;

	String readAsString(Charset encoding) throws JsonException;

	Session getSession();

	Database getDatabase();

	Store getStore();

	Document getDocument();

	void update(Content content) throws JsonException;

	void deleteAttachment() throws JsonException;

	String getAttachmentUrl() throws JsonException;
}
