/*
 * Decodes chunked request bodies on the XSP bridge by reading raw bytes from the native request
 * context instead of the servlet input stream. The wrapper created per request pulls the private
 * _nativeContext field out of XspCmdServletInputStream by reflection. It wraps that context in
 * DominoInputStream and hands it to the inherited ChunkedServletInputStream for decoding. The
 * reflected Field is cached in a static shared by every request.
 */
package com.pelmerio.domino.j2ee.filters;

import com.pelmerio.commons.util.IOExceptionEx;
import com.pelmerio.j2ee.servlet.chunk.ChunkedServletFilter;
import com.pelmerio.j2ee.servlet.chunk.ChunkedServletRequestWrapper;
import com.ibm.domino.xsp.bridge.http.engine.XspCmdNativeContext;
import com.ibm.domino.xsp.bridge.http.exception.XspCmdException;
import com.ibm.domino.xsp.bridge.http.servlet.XspCmdServletInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DominoChunkedServletFilter extends ChunkedServletFilter {

	/**
	 * Reflective handle on the private native-context field; stays null until the first chunked
	 * request.
	 */
	private static Field _nativeContextField;

	protected ChunkedServletRequestWrapper createChunkedRequestWrapper(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		
		return new ChunkedServletRequestWrapper(httpRequest) {
			
			protected ChunkedServletInputStream createChunkedInputStream() throws IOException {
				try {
					// The native context of the input stream is only reachable through reflection.
					// The cast fails with a ClassCastException if the stream is not a XspCmdServletInputStream.
					XspCmdServletInputStream is = (XspCmdServletInputStream)httpRequest.getInputStream();
					if(_nativeContextField==null) {
						// The field is looked up once and shared by all the instances.
						// Concurrent lookups give the same result.
						Field f = XspCmdServletInputStream.class.getDeclaredField("_nativeContext");
						f.setAccessible(true);
						_nativeContextField = f;
					}
					XspCmdNativeContext nativeContext = (XspCmdNativeContext)_nativeContextField.get(is);
					return new ChunkedServletInputStream(new DominoInputStream(nativeContext));
				} catch(Exception ex) {
					// Any failure, including a wrong stream type or a missing field, reaches the
					// caller as an IOException.
					throw new IOExceptionEx(ex);
				}
			}
		};
	}

    static protected class DominoInputStream extends InputStream {

		private XspCmdNativeContext nativeContext;
		/**
		 * Scratch buffer of 8192 bytes; both read methods fill it from the native context first,
		 * so one call never returns more than 8192 bytes.
		 */
		private byte[] tempBuffer = new byte[8192];

		public DominoInputStream(XspCmdNativeContext nativeContext) throws IOException {
			this.nativeContext = nativeContext;
		}

		@Override
		public int read() throws IOException {
			try {
				if(nativeContext.read(tempBuffer,1,true)<=0) {
					return -1;
				}
				// Masking maps the signed byte into the 0..255 range InputStream requires, so byte
				// -1 becomes 255.
				return tempBuffer[0] & 0xFF;
			} catch(XspCmdException e) {
				throw new IOExceptionEx(e);
			}
		}
		
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// The data is read into an internal buffer and then copied to the caller's array
			try {
				// Capping len at the buffer size means a request for 20000 bytes yields at most
				// 8192, so callers must loop until -1 or a count of zero or less.
				int blen = nativeContext.read(tempBuffer,Math.min(len,tempBuffer.length),true);
				if(blen>0) {
					System.arraycopy(tempBuffer, 0, b, off, blen);
				}
				return blen;
			} catch(XspCmdException e) {
				throw new IOExceptionEx(e);
			}
		}
	}
}
