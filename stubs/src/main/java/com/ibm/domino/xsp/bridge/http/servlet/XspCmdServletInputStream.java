/* Stand-in for IBM's com.ibm.domino.xsp.bridge.http.servlet.XspCmdServletInputStream (not in this repository): the
 * servlet input stream of a request of the HTTP task, over its native context. The server stand-in gives each
 * request one (new XspCmdServletInputStream(request)): it reads the body as the container decoded it, while its
 * native context (_nativeContext, read by the chunked filter) gives the body as the HTTP task sends it. */
package com.ibm.domino.xsp.bridge.http.servlet;

import com.ibm.domino.xsp.bridge.http.engine.XspCmdNativeContext;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

public class XspCmdServletInputStream extends ServletInputStream {
	private final ServletInputStream in;
	private final XspCmdNativeContext _nativeContext;

	public XspCmdServletInputStream(HttpServletRequest request) throws IOException {
		this.in = request.getInputStream();
		String te = request.getHeader("Transfer-Encoding");
		this._nativeContext = new XspCmdNativeContext(in, te != null && te.toLowerCase().contains("chunked"));
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public boolean isFinished() {
		return in.isFinished();
	}

	@Override
	public boolean isReady() {
		return in.isReady();
	}

	@Override
	public void setReadListener(ReadListener listener) {
		in.setReadListener(listener);
	}
}
