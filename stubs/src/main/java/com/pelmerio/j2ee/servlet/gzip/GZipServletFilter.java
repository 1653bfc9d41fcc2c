/* Stand-in for the vendor's com.pelmerio.j2ee.servlet.gzip.GZipServletFilter (not in this repository): inflates a
 * request body sent with "Content-Encoding: gzip" (init parameter handleRequest, default true) and compresses the
 * answer with gzip when the client accepts it (handleResponse, default true). */
package com.pelmerio.j2ee.servlet.gzip;

import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.servlet.DecodedServletInputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class GZipServletFilter implements Filter {
	private boolean handleRequest = true;
	private boolean handleResponse = true;

	@Override
	public void init(FilterConfig config) throws ServletException {
		String v = config.getInitParameter("handleRequest");
		if(v != null) {
			handleRequest = Boolean.parseBoolean(v);
		}
		v = config.getInitParameter("handleResponse");
		if(v != null) {
			handleResponse = Boolean.parseBoolean(v);
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if(!(request instanceof HttpServletRequest)) {
			chain.doFilter(request, response);
			return;
		}
		HttpServletRequest req = (HttpServletRequest)request;
		if(handleRequest && "gzip".equalsIgnoreCase(StringUtil.trim(req.getHeader("Content-Encoding")))) {
			req = new GZipRequest(req);
		}
		String accept = req.getHeader("Accept-Encoding");
		if(handleResponse && accept != null && accept.toLowerCase().contains("gzip")) {
			GZipResponse resp = new GZipResponse((HttpServletResponse)response);
			try {
				chain.doFilter(req, resp);
			} finally {
				resp.finish();
			}
		} else {
			chain.doFilter(req, response);
		}
	}

	@Override
	public void destroy() {
	}

	private static class GZipRequest extends HttpServletRequestWrapper {
		private ServletInputStream stream;

		GZipRequest(HttpServletRequest request) {
			super(request);
		}

		@Override
		public ServletInputStream getInputStream() throws IOException {
			if(stream == null) {
				stream = new DecodedServletInputStream(new GZIPInputStream(getRequest().getInputStream()));
			}
			return stream;
		}

		@Override
		public int getContentLength() {
			return -1;
		}

		@Override
		public String getHeader(String name) {
			return "Content-Encoding".equalsIgnoreCase(name) ? null : super.getHeader(name);
		}
	}

	private static class GZipResponse extends HttpServletResponseWrapper {
		private GZIPOutputStream gzip;
		private ServletOutputStream stream;
		private PrintWriter writer;

		GZipResponse(HttpServletResponse response) {
			super(response);
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			if(stream == null) {
				final OutputStream out = open();
				stream = new ServletOutputStream() {
					@Override
					public void write(int b) throws IOException {
						out.write(b);
					}

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						out.write(b, off, len);
					}

					@Override
					public void flush() throws IOException {
						out.flush();
					}

					@Override
					public boolean isReady() {
						return true;
					}

					@Override
					public void setWriteListener(WriteListener listener) {
						throw new UnsupportedOperationException("Asynchronous writes are not supported");
					}
				};
			}
			return stream;
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			if(writer == null) {
				writer = new PrintWriter(new OutputStreamWriter(open(), StringUtil.getCharset(getCharacterEncoding())));
			}
			return writer;
		}

		private OutputStream open() throws IOException {
			if(gzip == null) {
				HttpServletResponse r = (HttpServletResponse)getResponse();
				r.setHeader("Content-Encoding", "gzip");
				r.addHeader("Vary", "Accept-Encoding");
				gzip = new GZIPOutputStream(r.getOutputStream(), true);
			}
			return gzip;
		}

		@Override
		public void setHeader(String name, String value) {
			if(!"Content-Length".equalsIgnoreCase(name)) { // the compressed length differs
				super.setHeader(name, value);
			}
		}

		@Override
		public void flushBuffer() throws IOException {
			if(writer != null) {
				writer.flush();
			} else if(gzip != null) {
				gzip.flush();
			}
			super.flushBuffer();
		}

		void finish() throws IOException {
			if(writer != null) {
				writer.flush();
			}
			if(gzip != null) {
				gzip.finish();
			}
		}
	}
}
