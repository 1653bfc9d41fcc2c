/*
 * Serves attachment content held in a ByteBuffer in memory. The length is fixed when the
 * attachment is built. Each read goes through a fresh duplicate of the buffer, so reads never move
 * the stored buffer's position and can be repeated. readAsBase64 and readAsString both stream
 * through read. The metadata is fixed: sequence 1, operation 0, an empty ETag and no bin key.
 * Store, database, document, URL, update and delete operations all throw IllegalStateException.
 */
package com.pelmerio.domino.jstore.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.io.WriterOutputStream;
import com.pelmerio.commons.util.io.base64_libs.Base64OutputStream;
import com.pelmerio.commons.util.io.content.InputStreamContent;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.Store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Date;

public class MemoryAttachment implements Attachment {
	private String name;
	private String mimeType;
	private final ByteBuffer data;
	private final int length;
	
	public MemoryAttachment(String name, String mimeType, ByteBuffer data) {
		super();
		this.name = name;
		this.mimeType = mimeType;
		this.data = data;
		// The length is the count of bytes between the buffer's position and limit at
		// construction. For example, position 4 and limit 10 give 6, and that value stays the same
		// even if the buffer is changed later.
		this.length=data.remaining();	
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
		// A new Date is made on every call, so two calls can return different times.
		return new Date();
	}

	@Override
	public String getETag() {
		return "";
	}

	@Override
	public String getBinKey() {
		return null;
	}

	@Override
	public String getName() {
		
		return name;
	}
	
	public void setName(String n){
		name = n;
	}

	@Override
	public long getLength() {
		return length;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public void read(OutputStream os) throws JsonException {
		try {
			// The stream from getInputStream starts at the buffer's saved position; os is left
			// open for the caller.
			StreamUtil.copyStream(getInputStream(), os);
		} catch (IOException e) {
			throw new JsonException(e,"Error while reading from input stream");
		}
	}

	@Override
	public Content getContent() throws JsonException {
		return new InputStreamContent( getInputStream() );
	}

	@Override
	public InputStream getInputStream(){
		// Each stream reads its own view of the buffer, so every read starts at the beginning
		return new ByteBufferBackedInputStream(data.duplicate());
	}


	@Override
	public String readAsBase64() throws JsonException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Base64OutputStream bos = new Base64OutputStream(baos);
		read(bos);
		// The stream is closed before baos is read, so the encoder writes out whatever it still
		// buffers.
		StreamUtil.close(bos);
		return baos.toString();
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
		// The initial capacity is only a size hint taken from the byte count; the int length makes
		// the cast lossless.
		StringWriter sw = new StringWriter((int)getLength());
        OutputStream os = new WriterOutputStream(sw, encoding);
        try {
			read(os);
			// The flush pushes characters still held by WriterOutputStream into sw before its text
			// is taken.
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


	/*
	 * Input stream reading directly from a ByteBuffer, advancing the buffer's position.
	 */
	private static class ByteBufferBackedInputStream extends InputStream {
        /**
         * Each instance receives its own duplicate, so advancing this position affects no other
         * reader.
         */
        ByteBuffer buf;

        public ByteBufferBackedInputStream(ByteBuffer buf) {
            this.buf = buf;
        }

        public int read() throws IOException {
            if (!buf.hasRemaining()) {
                return -1;
            }
            // The mask maps a signed byte to 0..255, so a data byte of 0xFF returns 255 and -1
            // stays reserved for end of stream.
            return buf.get()&0xFF;
        }

        public int read(byte[] bytes, int off, int len) throws IOException {
            if (!buf.hasRemaining()) {
                return -1;
            }

            // The request is clamped to what remains, so get never underflows. For example, len
            // 8192 with 100 bytes left reads and returns 100.
            len = Math.min(len, buf.remaining());
            buf.get(bytes, off, len);
            return len;
        }
    }
	
	@Override
	public String toString() {
		return StringUtil.format("[{0}: name={1}, mimeType={2}, length={3}]", getClass().getSimpleName(), name, mimeType, length);
	}
}
