/* Stand-in for the vendor's com.pelmerio.j2ee.servlet.chunk.ChunkedServletRequestWrapper (not in this
 * repository): a request whose body, sent with "Transfer-Encoding: chunked", is read through a
 * ChunkedServletInputStream that takes the chunk framing off. By default the framed bytes come from the wrapped
 * request's stream (a container that passes chunked bodies undecoded); subclasses may read them elsewhere. */
package com.pelmerio.j2ee.servlet.chunk;

import com.pelmerio.j2ee.servlet.DecodedServletInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ChunkedServletRequestWrapper extends HttpServletRequestWrapper {
	private ChunkedServletInputStream stream;

	public ChunkedServletRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		if(stream == null) {
			stream = createChunkedInputStream();
		}
		return stream;
	}

	protected ChunkedServletInputStream createChunkedInputStream() throws IOException {
		return new ChunkedServletInputStream(getRequest().getInputStream());
	}

	/** Decodes the chunked transfer coding (RFC 7230 4.1) of the stream it reads, never reading past the end. */
	public static class ChunkedServletInputStream extends DecodedServletInputStream {
		public ChunkedServletInputStream(InputStream in) {
			super(new ChunkedInputStream(in));
		}
	}

	private static class ChunkedInputStream extends InputStream {
		private final InputStream in;
		private long remaining;
		private boolean started;
		private boolean finished;

		ChunkedInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if(finished) {
				return -1;
			}
			if(len == 0) {
				return 0;
			}
			if(remaining == 0) {
				if(started) {
					readLine(); // the CRLF after the previous chunk's data
				}
				started = true;
				String size = readLine();
				int ext = size.indexOf(';');
				try {
					remaining = Long.parseLong((ext >= 0 ? size.substring(0, ext) : size).trim(), 16);
				} catch(NumberFormatException ex) {
					throw new IOException("Invalid chunk size: " + size);
				}
				if(remaining == 0) {
					while(!readLine().isEmpty()) {
						// trailer fields are skipped
					}
					finished = true;
					return -1;
				}
			}
			int n = in.read(b, off, (int)Math.min(len, remaining));
			if(n < 0) {
				throw new EOFException("Chunked body ends inside a chunk");
			}
			remaining -= n;
			return n;
		}

		private String readLine() throws IOException {
			StringBuilder s = new StringBuilder();
			for(int c = in.read(); c != '\n'; c = in.read()) {
				if(c < 0) {
					throw new EOFException("Chunked body ends inside a chunk header");
				}
				if(c != '\r') {
					s.append((char)c);
				}
			}
			return s.toString();
		}
	}
}
