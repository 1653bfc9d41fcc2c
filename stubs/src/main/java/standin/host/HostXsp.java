/*
 * Stand-in for the Domino server's XPages runtime as host (not in this repository): a database with a
 * design file WEB-INF/xsp.properties is an XPages application. At start each gets a module and an
 * ApplicationEx with those properties, which the application listeners registered in plugin.xml
 * (com.ibm.xsp.adapter.applicationListener) are told of; each servlet factory registered there
 * (com.ibm.xsp.adapter.servletFactory) is set up for each application and serves the requests below
 * <database>/<path info 1>. Code for an application runs with its module's class loader and a
 * NotesContext of its module.
 */
package standin.host;

import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.application.events.ApplicationListener;
import com.ibm.xsp.extlib.servlet.ServletFactory;
import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.NNote;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

final class HostXsp {
	private final List<ApplicationListener> listeners = new ArrayList<ApplicationListener>();
	private final Map<NSFComponentModule, ApplicationEx> applications = new LinkedHashMap<NSFComponentModule, ApplicationEx>();

	/** Creates the applications; with an HTTP context, mounts their servlet factories in it. */
	HostXsp(IExtensionRegistry registry, ServletContextHandler http) throws Exception {
		for(IConfigurationElement e : registry.getConfigurationElementsFor("com.ibm.xsp.adapter.applicationListener")) { //$NON-NLS-1$
			listeners.add((ApplicationListener)e.createExecutableExtension("class")); //$NON-NLS-1$
		}
		// Every database that has WEB-INF/xsp.properties gets its module and ApplicationEx here,
		// once, when the host starts. The Domino server instead loads an NSF's module and creates
		// its application on the first request to that database. The application listeners
		// therefore hear of all applications at start-up rather than one by one as databases are
		// used.
		for(String path : C.databasePaths()) {
			NNote file = C.database(path).design("file", "WEB-INF/xsp.properties"); //$NON-NLS-1$ //$NON-NLS-2$
			if(file==null) {
				continue;
			}
			Properties p = new Properties();
			p.load(new StringReader(new String(file.get("$FileData").bytes(), StandardCharsets.UTF_8))); //$NON-NLS-1$
			Map<String, String> properties = new HashMap<String, String>();
			for(String name : p.stringPropertyNames()) {
				properties.put(name, p.getProperty(name));
			}
			NSFComponentModule module = new NSFComponentModule(path, http!=null ? http.getServletContext() : null);
			ApplicationEx app = new ApplicationEx(module, properties);
			// Each application stays in this map until stop. The Domino server also discards an
			// application that has been idle past its timeout, which this stub never does.
			applications.put(module, app);
			ClassLoader previous = enter(module);
			try {
				for(ApplicationListener l : listeners) {
					l.applicationCreated(app);
				}
				System.out.println("XPages application "+path+" created, it depends on ["+app.getApplicationProperty("xsp.library.depends", "")+"]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				if(http!=null) {
					for(IConfigurationElement e : registry.getConfigurationElementsFor("com.ibm.xsp.adapter.servletFactory")) { //$NON-NLS-1$
						ServletFactory factory = (ServletFactory)e.createExecutableExtension("class"); //$NON-NLS-1$
						factory.init(module);
						http.addServlet(new ServletHolder(new ModuleServlet(module, factory)), "/"+path+"/"+factory.getPathInfo1()+"/*"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
			} finally {
				leave(previous);
			}
		}
	}

	/** Tells the listeners that the applications end, and forgets them. */
	void stop() {
		for(Map.Entry<NSFComponentModule, ApplicationEx> e : applications.entrySet()) {
			ClassLoader previous = enter(e.getKey());
			try {
				for(ApplicationListener l : listeners) {
					l.applicationDestroyed(e.getValue());
				}
			} finally {
				leave(previous);
			}
			e.getValue().dispose();
		}
		applications.clear();
	}

	private static ClassLoader enter(NSFComponentModule module) {
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(module.getModuleClassLoader());
		NotesContext.initThread(new NotesContext(module));
		return previous;
	}

	private static void leave(ClassLoader previous) {
		NotesContext.termThread();
		Thread.currentThread().setContextClassLoader(previous);
	}

	/** A servlet factory's servlet, run for its application. */
	private static final class ModuleServlet extends GenericServlet {
		private static final long serialVersionUID = 1L;
		private final NSFComponentModule module;
		private final ServletFactory factory;

		ModuleServlet(NSFComponentModule module, ServletFactory factory) {
			this.module = module;
			this.factory = factory;
		}

		@Override
		public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
			ClassLoader previous = enter(module);
			try {
				factory.getServlet().service(request, response);
			} finally {
				leave(previous);
			}
		}

		@Override
		public void destroy() {
			ClassLoader previous = enter(module);
			try {
				factory.getServlet().destroy();
			} catch(ServletException ex) {
				ex.printStackTrace();
			} finally {
				leave(previous);
			}
		}
	}
}
