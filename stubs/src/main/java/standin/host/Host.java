/*
 * Stand-in for the Domino server as the host of the plug-ins (not in this repository): it copies
 * the data directory, builds the extension registry, starts the bundles, creates the registered
 * service factories of the HTTP task and the XPages applications (HostXsp), serves the registered
 * servlets (with their init-param elements) with Jetty on 127.0.0.1 (basic credentials checked
 * against names.nsf) and passes console commands to the services. Once bound, its HTTP port is
 * the system property "port" (read by the sample "pelmerio/httpclient" bean). It also serves the stand-in for a remote server of the HTTP
 * replication, which can't be had: the JSON store of the "pelmerio/jsondb" bean "remote", if the
 * data defines one, at /remote over the replication protocol.
 */
package standin.host;

import com.ibm.designer.runtime.domino.adapter.IServiceFactory;
import com.ibm.designer.runtime.domino.adapter.LCDEnvironment;
import com.ibm.domino.xsp.bridge.http.servlet.XspCmdServletInputStream;
import com.pelmerio.commons.Platform;
import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.j2ee.servlet.server.servlet.ServiceDispatcherServlet;
import com.pelmerio.jsonstore.services.replication.SynchronizationServiceFactory;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public final class Host {
	public static final String ANONYMOUS = "Anonymous"; //$NON-NLS-1$

	private static LCDEnvironment environment;
	private static Server http;
	private static HostXsp xsp;

	private Host() {
	}

	/** Copies the sample data to a fresh data directory, which the Domino stand-in then uses. */
	public static File useDataCopy(File source, File target) throws IOException {
		final Path from = source.toPath();
		final Path to = target.toPath();
		if(Files.exists(to)) {
			Files.walkFileTree(to, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}
				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					Files.delete(dir);
					return FileVisitResult.CONTINUE;
				}
			});
		}
		Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				Files.createDirectories(to.resolve(from.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
				return FileVisitResult.CONTINUE;
			}
		});
		C.setDataDirectory(target);
		return target;
	}

	/**
	 * Starts what the class path holds: registry, bundles, service factories and, with a port
	 * (0 picks a free one; negative: none), the servlets. Answers the HTTP port.
	 */
	public static synchronized int start(int port) throws Exception {
		if(environment!=null) {
			return http!=null ? ((ServerConnector)http.getConnectors()[0]).getLocalPort() : -1;
		}
		IExtensionRegistry registry = HostRegistry.get();
		if(port>=0) {
			// Bound before the plug-ins start, so that their services see the real port from the first run
			http = new Server(new InetSocketAddress("127.0.0.1", port)); //$NON-NLS-1$
			ServerConnector connector = (ServerConnector)http.getConnectors()[0];
			connector.open();
			System.setProperty("port", String.valueOf(connector.getLocalPort())); //$NON-NLS-1$
		}
		HostBundles.startAll();
		NSFSession session = new NSFSession(DominoAPI.get());
		try {
			System.out.println("Server "+DominoAPI.get().OSGetEnvironmentString("ServerName")+", known as "+Arrays.toString(session.getUserNamesList())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} finally {
			session.free();
		}
		environment = new LCDEnvironment();
		for(IConfigurationElement e : registry.getConfigurationElementsFor("com.ibm.xsp.adapter.serviceFactory")) { //$NON-NLS-1$
			environment.loadServices((IServiceFactory)e.createExecutableExtension("class")); //$NON-NLS-1$
		}
		ServletContextHandler context = port<0 ? null : new ServletContextHandler(ServletContextHandler.SESSIONS);
		xsp = new HostXsp(registry, context);
		if(port<0) {
			return port;
		}
		context.addFilter(new FilterHolder(new BasicAuthentication()), "/*", EnumSet.of(DispatcherType.REQUEST)); //$NON-NLS-1$
		for(IConfigurationElement e : registry.getConfigurationElementsFor("org.eclipse.equinox.http.registry.servlets")) { //$NON-NLS-1$
			ServletHolder holder = new ServletHolder((Servlet)e.createExecutableExtension("class")); //$NON-NLS-1$
			for(IConfigurationElement p : e.getChildren("init-param")) { //$NON-NLS-1$
				holder.setInitParameter(p.getAttribute("name"), p.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			context.addServlet(holder, e.getAttribute("alias")+"/*"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The stand-in for the remote server of the HTTP replication (see above)
		Object remote = Platform.getManagedBeansService().getUnchecked("pelmerio/jsondb", "remote"); //$NON-NLS-1$ //$NON-NLS-2$
		if(remote instanceof JsonDb) {
			SynchronizationServiceFactory factory = new SynchronizationServiceFactory(new LocalFullJsonDBServerImpl(((JsonDb)remote).createSqlContext()));
			context.addServlet(new ServletHolder(new ServiceDispatcherServlet(new HttpServiceFactories(new HttpServiceFactory[] { factory }))), "/remote/*"); //$NON-NLS-1$
		}
		http.setHandler(context);
		http.start();
		return ((ServerConnector)http.getConnectors()[0]).getLocalPort();
	}

	/** Hands a console line to the services; answers what they printed, one answer a line. */
	public static String command(String line) {
		StringBuilder b = new StringBuilder();
		List<Object> answers = environment.tellCommand(line);
		for(Object answer : answers) {
			b.append(answer).append('\n');
		}
		return b.toString();
	}

	public static synchronized void stop() throws Exception {
		if(environment!=null) {
			environment.destroyServices();
			environment = null;
		}
		if(http!=null) {
			http.stop();
			http = null;
			System.clearProperty("port"); //$NON-NLS-1$
		}
		if(xsp!=null) {
			xsp.stop();
			xsp = null;
		}
		HostBundles.stopAll();
		C.restartQueues(); // readers of the message queues, such as the EM watcher, end
	}

	/**
	 * The HTTP task's authentication: a request runs as the user whose basic credentials
	 * names.nsf accepts, as Anonymous without credentials, and is refused with wrong ones.
	 */
	private static class BasicAuthentication implements Filter {
		@Override
		public void init(FilterConfig filterConfig) {
		}

		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			String user = ANONYMOUS;
			// Only basic credentials are read, whereas Domino's HTTP task also signs users in
			// through session cookies; a request carrying only such a cookie runs as Anonymous
			// here.
			String auth = ((HttpServletRequest)request).getHeader("Authorization"); //$NON-NLS-1$
			if(auth!=null && auth.regionMatches(true, 0, "Basic ", 0, 6)) { //$NON-NLS-1$
				String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2); //$NON-NLS-1$
				user = pair.length==2 ? C.checkPassword(pair[0], pair[1]) : null;
				if(user==null) {
					((HttpServletResponse)response).setHeader("WWW-Authenticate", "Basic realm=\"Domino\""); //$NON-NLS-1$ //$NON-NLS-2$
					((HttpServletResponse)response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
			}
			C.setThreadUser(user);
			try {
				chain.doFilter(new DominoRequest((HttpServletRequest)request, user), response);
			} finally {
				C.setThreadUser(null);
			}
		}

		@Override
		public void destroy() {
		}
	}

	/** A request as the HTTP task gives it: its signed-in user, and its body through the XSP bridge. */
	private static class DominoRequest extends HttpServletRequestWrapper {
		private final String user;
		private ServletInputStream in;

		DominoRequest(HttpServletRequest request, String user) {
			super(request);
			this.user = user;
		}

		@Override
		public String getRemoteUser() {
			return ANONYMOUS.equals(user) ? null : user;
		}

		@Override
		public ServletInputStream getInputStream() throws IOException {
			if(in==null) {
				in = new XspCmdServletInputStream((HttpServletRequest)getRequest());
			}
			return in;
		}
	}
}
