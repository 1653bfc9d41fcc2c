/* Part of the stand-in servlet filters (the vendor's j2ee library is not in this repository): a request body read
 * through a decoding stream (the chunked and gzip filters'), blocking only: asynchronous reads are not supported. */
package com.pelmerio.j2ee.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

public class DecodedServletInputStream extends ServletInputStream {
	private final InputStream in;
	private boolean finished;

	public DecodedServletInputStream(InputStream in) {
		this.in = in;
	}

	@Override
	public int read() throws IOException {
		return end(in.read());
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return end(in.read(b, off, len));
	}

	private int end(int n) {
		finished = n < 0;
		return n;
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void setReadListener(ReadListener listener) {
		throw new UnsupportedOperationException("Asynchronous reads are not supported");
	}
}
