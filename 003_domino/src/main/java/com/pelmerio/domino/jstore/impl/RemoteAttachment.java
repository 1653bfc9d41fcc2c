/*
 * Builds attachments from a native note. getAttachments walks the note's composite-data items,
 * wraps each file attachment that has a file item, and returns them ordered by name, ignoring
 * case. Each constructor copies the content into a temporary file at once and records the names
 * and modification date, so later reads come from disk and not from the note. getName joins the
 * item name and the file name, and getMimeType works from that name's extension. finalize closes
 * the last opened stream and deletes the temp file, and deleteOnExit also removes it when the JVM
 * exits.
 */
package com.pelmerio.domino.jstore.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.io.WriterOutputStream;
import com.pelmerio.commons.util.io.content.EmptyContent;
import com.pelmerio.commons.util.io.content.InputStreamContent;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.exceptions.InvalidNoteException;
import com.pelmerio.domino.napi.struct.FILEOBJECT;
import com.pelmerio.domino.napi.util.DominoNativeUtils;
import com.pelmerio.domino.napi.wrap.NSFFileAttachment;
import com.pelmerio.domino.napi.wrap.NSFItem;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.item.NSFCompositeDataItem;
import com.pelmerio.domino.napi.wrap.item.NSFFileItem;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.Store;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * Attachment read from a native note item into a temporary file; operations that need a Pelmerio
 * store throw IllegalStateException.
 */
public class RemoteAttachment implements Attachment {
	/**
	 * Null on either side compares as equal. A JsonException from getName is rethrown unchecked,
	 * because compare cannot throw checked exceptions.
	 */
	private enum AttachmentNameComparator implements Comparator<Attachment> {
		instance;
		
		@Override
		public int compare(Attachment o1, Attachment o2) {
			if(o1!=null && o2!=null) {
				try {
					return StringUtil.compareToIgnoreCase(o1.getName(), o2.getName());
				} catch(JsonException e) {
					throw new RuntimeException(e);
				}
			} else {
				return 0;
			}
		}
	}
	public static RemoteAttachment[] getAttachments(NSFNote document) throws JsonException {
		try {
			if(document.hasEmbedded()) {
				// Because the TreeSet uses this comparator, names differing only in case count as
				// duplicates and only the first one added is kept. For example, "Body^^Report.pdf"
				// and "Body^^report.PDF" collapse to one entry.
				Collection<RemoteAttachment> attList = new TreeSet<RemoteAttachment>(AttachmentNameComparator.instance);
				List<NSFItem> items = document.getItems();
				for(NSFItem item : items) {
					if(item instanceof NSFCompositeDataItem) {
						NSFCompositeDataItem compositeItem = (NSFCompositeDataItem)item;
						for (NSFFileAttachment att : compositeItem.getAttachments()) {
							NSFFileItem fileItem = att.getFileItem();
							if (fileItem!=null) {
								try {
									// An attachment that raises InvalidNoteException is left out
									// silently. The finally block frees the native file item
									// whether or not construction succeeded, and the content is
									// already in the temp file by then.
									attList.add(new RemoteAttachment(att,fileItem));
								} catch(InvalidNoteException ine) {
									// Not there, continue
								} finally {
									fileItem.free();
								}
							}
						}
					} else if(item instanceof NSFFileItem) {
					}
				}
				if (attList.isEmpty()) {
					return new RemoteAttachment[0];
				} else {
					return attList.toArray(new RemoteAttachment[attList.size()]);
				}
			} else {
				// A note without embedded objects returns an empty array without its items being
				// scanned.
				return new RemoteAttachment[0];
			}
		} catch(DominoException e) {
			// Only DominoException is converted here; the IllegalStateException raised for a
			// nameless attachment propagates unchanged.
			throw new JsonException(e);
		}
	}

	private static final Logger log = ReplicatorLog.DOCUMENT_CONVERTER;

	private final String itemName;
	private final String fileName;
	private final String internalFileName;
	private final File tempFile;
	private final Date lastModificationDate;
	/**
	 * This holds the most recently opened stream, kept so finalize can close it.
	 */
	private InputStream tempFileInputStream;
	
	public RemoteAttachment(NSFFileAttachment att, NSFFileItem item) throws DominoException {
		this.fileName = item.getFileName();
		this.internalFileName = att.getInternalFileName();
		// Requiring at least one non-empty name here, in final fields, means getName always has a
		// name to return for an instance built by this constructor.
		if(StringUtil.isEmpty(fileName) && StringUtil.isEmpty(internalFileName)) {
			// This should give us a UNID
			throw new IllegalStateException(StringUtil.format("Unable to identify name for attachment in document {0}, database {1}",
					att.getParent().getParent().getUniversalID(), att.getParent().getParent().getParent().getFilePath()));
		}
		this.itemName = att.getParent().getName();
		FILEOBJECT fo = item.getFileObject();
		try {
			this.lastModificationDate = fo.getFileModified().toJavaDate();
		} finally {
			// The native file object is freed even if converting its date throws.
			fo.free();
		}
		
		File tmpFile = null;
		String ext = ".dat";
		// The prefix joins the class name and the note's UNID; createTempFile inserts generated
		// characters between it and ".dat", so each extraction gets a distinct file.
		String baseName = this.getClass().getSimpleName() + "-" + item.getParent().getUniversalID() + "-";
		try {
			tmpFile = File.createTempFile(baseName, ext);
		} catch (IOException e) {
			throw new DominoException(e);
		}
		// deleteOnExit is registered before extraction, so the file is still removed at JVM exit
		// if extractFile throws and the constructor fails.
		tmpFile.deleteOnExit();
		item.extractFile(tmpFile);
		this.tempFile = tmpFile;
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
		return lastModificationDate;
	}
	
	@Override
	public String getETag() throws JsonException {
		return "";
	}
	
	@Override
	public String getName() throws JsonException {
		// The internal file name wins over the plain file name. For example, item "Body" with
		// internal name "report.pdf" gives "Body^^report.pdf"; an empty item name gives just
		// "report.pdf".
		String prefix = StringUtil.isEmpty(itemName) ? "" : (itemName+"^^");
		if(StringUtil.isNotEmpty(internalFileName)) {
			return prefix + internalFileName;
		} else if(StringUtil.isNotEmpty(fileName)) {
			return prefix + fileName;
		} else {
			throw new IllegalStateException("Unable to determine name for attachment");
		}
	}

	@Override
	public long getLength() throws JsonException {
		if (null != tempFile) {
			// This is the current size of the file on disk, read on each call.
			return tempFile.length();
		}
		else {
			return 0;
		}
	}

	@Override
	public String getMimeType() throws JsonException {
		String name = getName();
		// The extension is taken after the last dot of the composed name, so "Body^^report.pdf"
		// looks up "pdf" and a name with no dot yields "".
		int extIndex = name.lastIndexOf('.');
		if(extIndex==-1) {
			return "";
		} else {
			return DominoNativeUtils.getMIMETypeForExtension(name.substring(extIndex+1));
		}
	}

	@Override
	public String getBinKey() throws JsonException {
		return null;
	}
	
	@Override
	public void read(OutputStream os) throws JsonException {
		try {
			if (null != tempFile) {
				// The file stream is closed here after copying, but os stays open. Any failure,
				// I/O included, reaches the caller as a JsonException.
				InputStream is = getInputStream();
				try {
					StreamUtil.copyStream(is, os);
				} finally {
					StreamUtil.close(is);
				}
			}
		} catch (Exception ex) {
			throw new JsonException(ex);
		}
	}

	@Override
	public Content getContent() throws JsonException {
		if(log.isDebugEnabled()) {
			log.debug("{0}: Going to get content", getClass().getSimpleName());
		}
		if (null != tempFile) {
			return new InputStreamContent(getInputStream());
		}
		else {
			return new EmptyContent();
		}
	}
	
	@Override
	public InputStream getInputStream() throws JsonException {
		if(log.isDebugEnabled()) {
			log.debug("{0}: Going to get input stream", getClass().getSimpleName());
		}
		try {
			if (null != tempFile) {
				if(log.isDebugEnabled()) {
					log.debug("{0}: getting temp file input stream", getClass().getSimpleName());
				}
				// Readers close the stream they are given, so each call opens the file afresh; the
				// last stream is kept for finalize.
				tempFileInputStream = null;
				return getTempFileInputStream();
			}
			else {
				if(log.isDebugEnabled()) {
					log.debug("{0}: returning empty BAIS", getClass().getSimpleName());
				}
				return new ByteArrayInputStream(new byte[0]);
			}
		} catch (IOException ex) {
			throw new JsonException(ex);
		}
	}
	
	@Override
	public String readAsBase64() throws JsonException {
		// Unlike MemoryAttachment, this class does not produce base64 text.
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
		// The initial capacity is only a size hint from the file length; a file longer than int
		// range would truncate the hint, not the result.
		StringWriter sw = new StringWriter((int)getLength());
        OutputStream os = new WriterOutputStream(sw, encoding);
        try {
			read(os);
			os.flush();
			return sw.toString();
		} catch (IOException ex) {
			throw new JsonException(ex);
		}finally{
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
	public Document getDocument() {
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
	
	@Override
	protected void finalize() throws Throwable {
		// Close and delete errors are ignored, so finalization always reaches super.finalize.
		if(tempFileInputStream!=null) {
			try {
				tempFileInputStream.close();
			} catch(Exception ignore) {
			}
		}
		try {
			if(tempFile.exists()) {
				tempFile.delete();
			}
		} catch(Exception ignore) {
			
		}
		super.finalize();
	}
	
	@Override
	public String toString() {
		try {
			// If reading the name or type throws JsonException, the exception's class name is
			// shown instead of the details.
			return StringUtil.format("[{0}: name={1}, mimeType={2}, length={3}]", getClass().getSimpleName(), getName(), getMimeType(), getLength());
		} catch (JsonException e) {
			return StringUtil.format("[{0}: ({1} reading attachment information)]", getClass().getSimpleName(), e.getClass().getSimpleName());
		}
	}
	
	private InputStream getTempFileInputStream() throws IOException {
		// A stream is opened only when none is cached; because getInputStream clears the field
		// first, each call through it opens a new FileInputStream.
		if(tempFileInputStream==null) {
			if(log.isDebugEnabled()) {
				log.debug("{0}: need to open temp file input stream", getClass().getSimpleName());
			}
			if (null != tempFile) {
				if(log.isDebugEnabled()) {
					log.debug("{0}: item is not null - getting its input stream", getClass().getSimpleName());
				}
				tempFileInputStream = new FileInputStream(tempFile);
			}
			if(log.isDebugEnabled()) {
				log.debug("{0}: ended up with new input stream {1}", getClass().getSimpleName(), tempFileInputStream);
			}
		}
		return tempFileInputStream;
	}
}
