/* Stand-in for IBM's com.ibm.domino.xsp.bridge.http.engine.XspCmdNativeContext (not in this repository): the HTTP
 * task's native request, read raw. The Domino HTTP task hands a chunked request body on undecoded, while the
 * server stand-in's Jetty has already decoded it: so for a request sent with "Transfer-Encoding: chunked" this
 * frames the decoded body again as chunks (one per read of the body, then the last chunk), and passes any other
 * body as it is. read answers -1 at the end. */
package com.ibm.domino.xsp.bridge.http.engine;

import com.ibm.domino.xsp.bridge.http.exception.XspCmdException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class XspCmdNativeContext {
	private final InputStream body;
	private final boolean chunked;
	private byte[] pending = new byte[0];
	private int pendingPos;
	private boolean ended;

	public XspCmdNativeContext(InputStream body, boolean chunked) {
		this.body = body;
		this.chunked = chunked;
	}

	/** Reads up to len bytes into buffer; waits for data when wait is true (the stand-in always does). */
	public int read(byte[] buffer, int len, boolean wait) throws XspCmdException {
		try {
			if(!chunked) {
				return body.read(buffer, 0, len);
			}
			if(pendingPos >= pending.length && !fill()) {
				return -1;
			}
			int n = Math.min(len, pending.length - pendingPos);
			System.arraycopy(pending, pendingPos, buffer, 0, n);
			pendingPos += n;
			return n;
		} catch(IOException ex) {
			throw new XspCmdException(ex);
		}
	}

	/** Frames the next piece of the body (the last chunk at its end); false after the last chunk. */
	private boolean fill() throws IOException {
		if(ended) {
			return false;
		}
		byte[] data = new byte[8192];
		int n = Math.max(body.read(data), 0);
		byte[] head = (Integer.toHexString(n) + "\r\n").getBytes(StandardCharsets.US_ASCII);
		pending = new byte[head.length + n + 2];
		System.arraycopy(head, 0, pending, 0, head.length);
		System.arraycopy(data, 0, pending, head.length, n);
		pending[pending.length - 2] = '\r';
		pending[pending.length - 1] = '\n';
		pendingPos = 0;
		ended = n == 0;
		return true;
	}
}
