/*
 * Wraps a file attachment embedded in a Lotus Notes rich-text item as a read-only jsonstore
 * Attachment. The static getAttachments scans a document's rich-text items and builds one wrapper
 * for each embedded file attachment, holding the document, item and embedded object. Metadata
 * comes from the Notes objects: the name joins the item name and the file name, the MIME type is
 * derived from that name's extension, and content is streamed from the embedded object. Writes,
 * and lookups of the jsonstore session, database, store or document, throw IllegalStateException
 * instead.
 */
package com.pelmerio.domino.jstore.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.io.WriterOutputStream;
import com.pelmerio.commons.util.io.content.InputStreamContent;
import com.pelmerio.domino.napi.util.DominoNativeUtils;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.Store;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;

public class RemoteAttachmentLotus implements Attachment {

	public Document doc;
	public RichTextItem item;
	public EmbeddedObject embObject;
	
	/**
	 * Returns an empty array, never null, when the document has no embedded objects or none of
	 * them is a file attachment. Embedded objects of other types are skipped. Any NotesException
	 * is wrapped in JsonException.
	 */
	public static RemoteAttachmentLotus[] getAttachments(Document document) throws JsonException {
		try {
			if(document.hasEmbedded()) {
				ArrayList<RemoteAttachmentLotus> attList = new ArrayList<RemoteAttachmentLotus>();
		        Vector<Item> items = document.getItems();
		        for (Item it: items) {
		        	// The type check guards the cast below, so items that are not rich text are
		        	// never scanned.
		        	if(it.getType()==Item.RICHTEXT) {
		        		RichTextItem rt = (RichTextItem)it;
				        Vector<EmbeddedObject> emList = rt.getEmbeddedObjects();
				        for (EmbeddedObject em : emList) {
				        	if(em.getType()==EmbeddedObject.EMBED_ATTACHMENT) {
				        		attList.add(new RemoteAttachmentLotus(document,rt,em));
				        	}
				        }
		        	}
		        }
		        if(!attList.isEmpty()) {
		        	return attList.toArray(new RemoteAttachmentLotus[attList.size()]);
		        }
			}
			return new RemoteAttachmentLotus[0];
		} catch (NotesException e) {
			throw new JsonException(e);
		}
	}
	public RemoteAttachmentLotus(Document doc, RichTextItem item, EmbeddedObject embObject) {
		this.doc = doc;
		this.item = item;
		this.embObject = embObject;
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
	public Date getLastModificationDate() throws JsonException {
		try {
			DateTime lastMod = null;
			// Uses the item's modification time when an item is set, otherwise the document's. The
			// DateTime is recycled after conversion to release its Notes handle.
			if(item!=null) {
				lastMod = item.getLastModified();
			} else {
				lastMod = doc.getLastModified();
			}	
			Date result = lastMod.toJavaDate();
			lastMod.recycle();
			return result;
		} catch(NotesException ex) {
			throw new JsonException(ex);
		}
	}
	@Override
	public String getETag() throws JsonException {
		return "";
	}
	
	@Override
	public String getName() throws JsonException {
		try {
			if(item!=null) {
				// The item name and file name are joined by "^^", so item Body holding report.pdf
				// gives Body^^report.pdf. Files with the same name in different items therefore
				// get different names.
				return item.getName()+"^^"+embObject.getName();
			} else {
				return embObject.getName();
			}	
		} catch(NotesException ex) {
			throw new JsonException(ex);
		}
	}

	@Override
	public long getLength() throws JsonException {
		try {
			return embObject.getFileSize();
		} catch(NotesException ex) {
			throw new JsonException(ex);
		}
	}

	@Override
	public String getMimeType() throws JsonException {
		// The extension is cut from the full joined name after its last dot, so Body^^report.pdf
		// gives pdf. A name with no dot gives an empty MIME type, and a trailing dot passes an
		// empty extension.
		String name = getName();
		int extIndex = name.lastIndexOf('.');
		if(extIndex==-1) {
			return "";
		} 
		return DominoNativeUtils.getMIMETypeForExtension(name.substring(extIndex+1));
	}

	@Override
	public String getBinKey() throws JsonException {
		return null;
	}

	@Override
	public void read(OutputStream os) throws JsonException {
		try {
			// The input stream is closed in finally even when copying fails. Any exception,
			// IOException included, becomes JsonException.
			InputStream is = embObject.getInputStream();
			try {
				StreamUtil.copyStream(is,os);
			} finally {
				StreamUtil.close(is);
			}
		} catch(Exception ex) {
			throw new JsonException(ex);
		}
	}

	@Override
	public Content getContent() throws JsonException {
		try {
			return new InputStreamContent(embObject.getInputStream());
		} catch(NotesException ex) {
			throw new JsonException(ex);
		}
	}

	@Override
	public InputStream getInputStream() throws JsonException {
		try {
			// Each call opens a new stream that the caller owns and must close.
			return embObject.getInputStream();
		} catch(NotesException ex) {
			throw new JsonException(ex);
		}
	}

	@Override
	public String readAsBase64() throws JsonException {
		throw new IllegalStateException();
	}

	@Override
	public String readAsString() throws JsonException {
		return readAsString(StringUtil.UTF_8);
	}

	@Override
	public String readAsString(String encoding) throws JsonException {
		return readAsString(StringUtil.getCharset(encoding));
	}

	@Override
	public String readAsString(Charset encoding) throws JsonException {
		// The writer is presized to the file length in bytes, narrowed to int.
		StringWriter sw = new StringWriter((int)getLength());
		// Bytes written by read are decoded with the given charset into the writer. The flush
		// pushes any decoded characters still buffered before the string is taken.
		OutputStream os = new WriterOutputStream(sw,encoding);
		try {
			read(os);
			os.flush();
			return sw.toString();
		} catch(IOException ex) {
			throw new JsonException(ex);
		} finally {
			StreamUtil.close(os);
		}
	}
	
	@Override
	public Session getSession() {
		throw new IllegalStateException();
	}
	@Override
	public Database getDatabase() {
		throw new IllegalStateException();
	}
	@Override
	public Store getStore() {
		throw new IllegalStateException();
	}
	@Override
	public com.pelmerio.jsonstore.Document getDocument() {
		throw new IllegalStateException();
	}
	@Override
	public void update(Content content) throws JsonException {
		throw new IllegalStateException();
	}
	@Override
	public void deleteAttachment() throws JsonException {
		throw new IllegalStateException();
	}
	@Override
	public String getAttachmentUrl() throws JsonException {
		throw new IllegalStateException();
	}

}
