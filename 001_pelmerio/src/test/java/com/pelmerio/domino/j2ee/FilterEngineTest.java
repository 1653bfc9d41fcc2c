package com.pelmerio.domino.j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.domino.xsp.bridge.http.engine.XspCmdNativeContext;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.domino.j2ee.filters.DefaultAppFilters;
import com.pelmerio.domino.j2ee.filters.DominoChunkedServletFilter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A servlet wrapped in the default application filters and mapped test filters, served by a servlet container. */
public class FilterEngineTest {
	private static Server server;
	private static int port;

	/** Notes in the request that it ran, under its configured name. */
	static class Mark implements Filter {
		private String name;

		@Override
		public void init(FilterConfig config) {
			// Each Mark takes its note from the "note" init parameter set through param(...) when
			// the entry is added.
			name = config.getInitParameter("note"); //$NON-NLS-1$
		}

		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			Object ran = request.getAttribute("ran"); //$NON-NLS-1$
			// The notes build a space-separated list in the order the filters ran, for example
			// "prefix extension all".
			request.setAttribute("ran", ran==null ? name : ran+" "+name); //$NON-NLS-1$ //$NON-NLS-2$
			chain.doFilter(request, response);
		}

		@Override
		public void destroy() {
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		DominoFilterEngine engine = new DefaultAppFilters(true);
		engine.addFilter(engine.new FilterEntry("prefix", new Mark(), engine.new FilterMapping("/app/data/*")).param("note", "prefix")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		engine.addFilter(engine.new FilterEntry("extension", new Mark(), engine.new FilterMapping("*.json")).param("note", "extension")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		engine.addFilter(engine.new FilterEntry("exact", new Mark(), engine.new FilterMapping("/app/about")).mapping("/app/help").param("note", "exact")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// The assertions show that this mapping runs for both direct and forwarded requests, while
		// the next one runs only for forwarded requests.
		engine.addFilter(engine.new FilterEntry("forwards", new Mark(), engine.new FilterMapping("/", true, true, false)).param("note", "all")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		engine.addFilter(engine.new FilterEntry("forward only", new Mark(), engine.new FilterMapping("/", false, true, false)).param("note", "forward")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// With no mapping, this filter never runs: "unmapped" appears in no expected body.
		engine.addFilter(engine.new FilterEntry("unmapped", new Mark()).param("note", "unmapped")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new DominoFilteredServlet(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print(req.getAttribute("ran")); //$NON-NLS-1$
			}
		}, engine)), "/app/*"); //$NON-NLS-1$
		context.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
				// Forwarding /forward/x to /app/x makes the /app filters run with forward
				// dispatch, which is checked by the last assertion of the mapping test.
				req.getRequestDispatcher("/app"+req.getPathInfo()).forward(req, resp); //$NON-NLS-1$
			}
		}), "/forward/*"); //$NON-NLS-1$
		// Port 0 asks for any free port. The port actually bound is read back from the connector
		// after start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0)); //$NON-NLS-1$
		server.setHandler(context);
		server.start();
		port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpURLConnection open(String method, String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:"+port+path).openConnection(); //$NON-NLS-1$
		c.setRequestMethod(method);
		return c;
	}

	private static String get(String path) throws IOException {
		return StreamUtil.readString(open("GET", path).getInputStream()); //$NON-NLS-1$
	}

	@Test
	public void mappingRulesPickTheFiltersOfARequest() throws Exception {
		assertEquals("prefix extension all", get("/app/data/list.json")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("extension all", get("/app/list.json")); //$NON-NLS-1$ //$NON-NLS-2$
		// A prefix mapping also matches its base path without the trailing segment.
		assertEquals("prefix all", get("/app/data")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("exact all", get("/app/about")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("exact all", get("/app/help")); //$NON-NLS-1$ //$NON-NLS-2$
		// An exact mapping matches only the whole path, so "/app/about/more" passes only the "/"
		// filter.
		assertEquals("all", get("/app/about/more")); //$NON-NLS-1$ //$NON-NLS-2$
		// A forwarded request passes only the filters mapped for forwards
		assertEquals("all forward", get("/forward/data/list.json")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The body of a request as the HTTP task hands it to the chunked filter. */
	static class NativeBody extends DominoChunkedServletFilter {
		/**
		 * This class extends the filter only so that it can name the nested DominoInputStream
		 * type. The body is given as ASCII bytes.
		 */
		static InputStream of(String body) throws IOException {
			return new DominoInputStream(new XspCmdNativeContext(new ByteArrayInputStream(body.getBytes(StandardCharsets.US_ASCII)), false));
		}
	}

	@Test
	public void chunkedFilterNativeBodyEndsWithTheRequestBody() throws Exception {
		InputStream in = NativeBody.of("a"); //$NON-NLS-1$
		assertEquals('a', in.read());
		// Once the single byte is read, the stream stays at its end. Both the single-byte and the
		// array form of read keep returning -1.
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(new byte[4], 0, 4));
	}

	/** A request as written (HttpURLConnection drops the CORS headers); answers the whole response. */
	private static String raw(String request) throws IOException {
		// The request is written as HTTP/1.0 and ends with an empty line, so the server closes the
		// connection after answering. That lets readString read to the end of the socket.
		Socket socket = new Socket("127.0.0.1", port); //$NON-NLS-1$
		try {
			socket.getOutputStream().write((request+"\r\n\r\n").getBytes(StandardCharsets.US_ASCII)); //$NON-NLS-1$
			return StreamUtil.readString(socket.getInputStream());
		} finally {
			socket.close();
		}
	}

	@Test
	public void defaultFiltersAnswerCorsAndCompress() throws Exception {
		HttpURLConnection c = open("GET", "/app/about"); //$NON-NLS-1$ //$NON-NLS-2$
		c.setRequestProperty("Accept-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("gzip", c.getContentEncoding()); //$NON-NLS-1$
		// Once gzip is negotiated, the decompressed body equals the plain response, so compression
		// does not change the filters that ran.
		assertEquals("exact all", StreamUtil.readString(new GZIPInputStream(c.getInputStream()))); //$NON-NLS-1$

		String answer = raw("GET /app/about HTTP/1.0\r\nOrigin: http://example.com"); //$NON-NLS-1$
		// The allowed origin echoes the Origin header of the request.
		assertTrue(answer, answer.contains("Access-Control-Allow-Origin: http://example.com\r\n")); //$NON-NLS-1$
		assertTrue(answer, answer.endsWith("\r\n\r\nexact all")); //$NON-NLS-1$
		// A preflight request is answered by the CORS filter: the servlet isn't reached
		answer = raw("OPTIONS /app/about HTTP/1.0\r\nOrigin: http://example.com\r\nAccess-Control-Request-Method: POST"); //$NON-NLS-1$
		// The preflight gets a 200 status, the allowed methods and an empty body.
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 ")); //$NON-NLS-1$
		assertTrue(answer, answer.contains("Access-Control-Allow-Methods: GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS\r\n")); //$NON-NLS-1$
		assertTrue(answer, answer.endsWith("\r\n\r\n")); //$NON-NLS-1$
	}
}
