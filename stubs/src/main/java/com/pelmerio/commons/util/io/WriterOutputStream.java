/*
 * Stand-in for the vendor's com.pelmerio.commons.util.io.WriterOutputStream (not in this repository):
 * an OutputStream that decodes the bytes written to it with a charset and writes the text to a
 * Writer. Characters split across writes are kept until complete; flush() and close() write them.
 */
package com.pelmerio.commons.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class WriterOutputStream extends OutputStream {

	private final Writer writer;
	private final CharsetDecoder decoder;
	private final ByteBuffer in = ByteBuffer.allocate(1024);
	private final CharBuffer out = CharBuffer.allocate(1024);

	public WriterOutputStream(Writer writer, Charset charset) {
		this.writer = writer;
		this.decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] {(byte)b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		while(len>0) {
			int n = Math.min(len, in.remaining());
			in.put(b, off, n);
			off += n;
			len -= n;
			decode(false);
		}
	}

	private void decode(boolean end) throws IOException {
		in.flip();
		while(decoder.decode(in, out, end).isOverflow()) {
			drain();
		}
		if(end) {
			decoder.flush(out);
			decoder.reset();
		}
		drain();
		in.compact();
	}

	private void drain() throws IOException {
		writer.write(out.array(), 0, out.position());
		out.clear();
	}

	@Override
	public void flush() throws IOException {
		writer.flush();
	}

	@Override
	public void close() throws IOException {
		decode(true);
		writer.close();
	}
}
