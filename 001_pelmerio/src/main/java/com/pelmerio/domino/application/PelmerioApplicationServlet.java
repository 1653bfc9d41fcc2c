/*
 * Abstract servlet that a subclass ties to one activator. Init runs the activator's context setup
 * when asked, then builds the server context, the instance finder and user context factory named
 * by init parameters, and the service factory list. On each request it finishes the one-time JSON
 * store URL setup, waits up to 5 seconds for the application, resolves user and instance, opens a
 * JSON store session and a Domino session, and dispatches through the parent servlet. The rewriter
 * set in resetServices rewrites each URI before the parent picks a service. initPelmerioPath and
 * completeInitialization share the fullyInitialized flag, so only the first of them to run can set
 * the URL builder.
 */
package com.pelmerio.domino.application;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.i18n.rest.I18NRestServiceFactory;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.microservices.JsonMicroServiceFactory;
import com.pelmerio.commons.microservices.JsonMicroServiceSession;
import com.pelmerio.commons.microservices.rest.JsonMicroServiceRestServiceFactory;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserContextFactory;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.services.HttpServerContext;
import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.commons.services.api.ApiServiceFactory;
import com.pelmerio.commons.services.path.PathRewriter;
import com.pelmerio.commons.services.resources.ResourcesRestFactory;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.platform.DominoExtensionLoaderFactory;
import com.pelmerio.j2ee.application.PelmerioJ2EEInstanceFinder;
import com.pelmerio.j2ee.application.instance.UrlInstanceFinder;
import com.pelmerio.j2ee.services.mobile.MobileRestServiceFactory;
import com.pelmerio.j2ee.servlet.ServletExceptionEx;
import com.pelmerio.j2ee.servlet.authentication.AuthenticationService;
import com.pelmerio.j2ee.servlet.server.http.ServletHttpServerContext;
import com.pelmerio.j2ee.servlet.server.http.ServletServiceContext;
import com.pelmerio.j2ee.servlet.server.servlet.ServiceDispatcherServlet;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.impl.UrlBuilderImpl;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;
import com.pelmerio.platform.PelmerioApplication;
import com.pelmerio.platform.resources.PelmerioGlobalPathRewriter;
import com.pelmerio.platform.resources.PelmerioLibsResourcesRestFactory;
import com.pelmerio.runtime.util.HttpUtil;
import com.pelmerio.services.social.rest.PreferencesRestFactory;
import com.pelmerio.services.social.rest.UserRestFactory;
import com.ibm.domino.osgi.core.context.ContextInfo;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches the Pelmerio HTTP services of one Domino-hosted application. Each request runs with
 * the activator pushed on the extension loader stack and a Pelmerio context pushed on the context
 * factory.
 */
public abstract class PelmerioApplicationServlet extends ServiceDispatcherServlet {
	
	private static final long serialVersionUID = 1L;
	
	public static final String JSONSTORE_PATH = ".pelmerio-jstore";
	public static final String SOCIAL_PATH = ".pelmerio-social";
	public static final String HYBRID_PATH = ".pelmerio-hybrid";
	public static final String PROFILE_PATHINFO = "profiles";
	
	/**
	 * When non-empty, service stores the request's JSON store session as a request attribute under
	 * this name.
	 */
	private String varName;
	/**
	 * Set once by completeInitialization or initPelmerioPath; service reads it without the lock as
	 * a fast path.
	 */
	private boolean fullyInitialized;
	/**
	 * Replaced by resetServices with the default global rewriter; createServiceContext skips
	 * rewriting while it is null.
	 */
	private PathRewriter rewriter; 
	/**
	 * Built in initDominoSpecific before resetServices runs, because the resources and libs
	 * factories are created with it.
	 */
	private HttpServerContext applicationContext;
	/**
	 * Folder handed to the libs resource factory; a change only takes effect at the next
	 * resetServices.
	 */
	private String libsLocation = "libs";
	/**
	 * Stays null unless the instanceFinder init parameter names a class; extractInstance returns
	 * null while it is null.
	 */
	private PelmerioJ2EEInstanceFinder instanceFinder;
	/**
	 * Optional, from the userContextFactory init parameter; while null, getUserContext returns the
	 * user unchanged.
	 */
	private UserContextFactory userContextFactory; 

	public PelmerioApplicationServlet() {
	}
	
	public PelmerioJ2EEInstanceFinder getInstanceFinder() {
		return instanceFinder;
	}
	
	public UserContextFactory getUserContextFactory() {
		return userContextFactory;
	}

	/**
	 * Each subclass supplies the activator; the application, the context factory and every
	 * extension loader push go through it.
	 */
	public abstract PelmerioActivator getActivator();
	public PelmerioDominoApplication getApplication() {
		return getActivator().getApplication();
	}
	public PelmerioDominoContextFactory getContextFactory() {
		return getActivator().getContextFactory();
	}
	
	/**
	 * Builds a label for error messages, for example config id "crm" gives "crm (a.b.MyServlet)".
	 * An empty id, a null application or any failure, such as a null manifest, falls back to the
	 * class name alone.
	 */
	public String getApplicationLogId() {
		try {
			PelmerioApplication pelmerioApplication = getActivator().getApplication();
			if(pelmerioApplication!=null) {
				String id = pelmerioApplication.getManifest().getConfigId();
				if(StringUtil.isNotEmpty(id)) {
					return StringUtil.format("{0} ({1})",id,getClass().getName());
				}
			}
		} catch(Throwable t) {}
		return getClass().getName();
	}
	
	/**
	 * Runs with the activator pushed on the extension loader stack; the pop in finally keeps the
	 * stack balanced even when setup fails, and every failure, checked or not, is rethrown as a
	 * RuntimeException carrying the log id.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		DominoExtensionLoaderFactory.push(getActivator());
		try {
			super.init(config);
			
			// Context initialization happens only when the activator asks for it, and it comes
			// before initDominoSpecific builds the server context and services.
			if(getActivator().shouldInitializePelmerio()) {
				ServletContextEvent event = new ServletContextEvent(getServletContext());
				getActivator().contextInitialized(event);
			}
			initDominoSpecific(config);
		} catch(Throwable ex) {
			throw new RuntimeException(StringUtil.format("Error while initializing Pelmerio Web Application, {0}",getApplicationLogId()),ex);
		} finally {
			DominoExtensionLoaderFactory.pop();
		}
	}
	/**
	 * super.destroy runs inside the pushed scope on the teardown path only; otherwise it runs with
	 * nothing pushed.
	 */
	@Override
	public void destroy() {
		// Pelmerio teardown only runs when the activator asks for it, with the activator pushed as
		// it is during init.
		if(getActivator().shouldDestroyPelmerio()) {
			DominoExtensionLoaderFactory.push(getActivator());
			try {
				ServletContextEvent event = new ServletContextEvent(getServletContext());
				getActivator().contextDestroyed(event);
				super.destroy();
			} finally {
				DominoExtensionLoaderFactory.pop();
			}
		} else {
			super.destroy();
		}
	}
	
	/**
	 * Reads init parameters, so it needs the servlet config; a class named in either parameter
	 * that cannot be created or initialized ends init with a ServletException naming that class.
	 */
	public void initDominoSpecific(ServletConfig config) throws ServletException {
		
		// Create the HTTP server context
		applicationContext = createHttpServerContext(getServletContext());
		
		// Load the instance finder if specified
		String instClass = getInitParameter(config, "instanceFinder");
		if(StringUtil.isNotEmpty(instClass)) {
			try {
				instanceFinder = (PelmerioJ2EEInstanceFinder)Platform.createInstance(instClass);
				// The finder is initialized as if it were a filter: this adapter forwards the
				// servlet context and init parameters from the servlet config and reports an empty
				// filter name.
				final ServletConfig lconfig = config;
				instanceFinder.init(new FilterConfig() {
					@Override
					public ServletContext getServletContext() {
						return lconfig.getServletContext();
					}
					@Override
					public Enumeration<?> getInitParameterNames() {
						return lconfig.getInitParameterNames();
					}
					@Override
					public String getInitParameter(String name) {
						return lconfig.getInitParameter(name);
					}
					@Override
					public String getFilterName() {
						return "";
					}
				});
			} catch(Exception ex) {
				throw new ServletException(StringUtil.format("Error while loading instance finder {0}, {1}",instClass,getApplicationLogId()));
			}
		}

		// Load the user context factory if specified
		String ucClass = getInitParameter(config, "userContextFactory");
		if(StringUtil.isNotEmpty(ucClass)) {
			try {
				userContextFactory = (UserContextFactory)Platform.createInstance(ucClass);
			} catch(Exception ex) {
				throw new ServletException(StringUtil.format("Error while loading user context factory {0}, {1}",ucClass,getApplicationLogId()));
			}
		}

		// And finally finish the service initialization
		resetServices();
	}

	/**
	 * Hook for subclasses; the default ignores the servlet context and wraps the Domino
	 * application.
	 */
	protected HttpServerContext createHttpServerContext(ServletContext servletContext) throws ServletException {
		return new DominoHttpServerContext(getApplication());
	}
	
	public String getLibsLocation() {
		return libsLocation;
	}
	public void setLibsLocation(String libsLocation) {
		this.libsLocation = libsLocation;
	}
	
	//
	// By default, this application exposes:
	//  - The JSONStore service under the folder .pelmerio-jstore
	//  - The standard libs injection under .pelmerio-libs
	//  - The Mobile services under .pelmerio-mobile
	//  - The Social services under .pelmerio-social
	// 
	public void resetServices() {
		// Each call builds a fresh factory list and rewriter, so calling it again after changing
		// libsLocation replaces the whole service set.
		HttpServiceFactories factories = new HttpServiceFactories();
		initServicesFactories(factories);
		setPathRewriter(createDefaultPathRewriter());

		setServiceFactories(factories);
	}
	
	protected PathRewriter createDefaultPathRewriter() {
		return new PelmerioGlobalPathRewriter();
	}
	
	// These can be overriden to tune the services available
	protected void initServicesFactories(HttpServiceFactories factories) {
		addResourcesServiceFactories(factories);
		addLibsServiceFactories(factories);
		addI18NServiceFactories(factories);
		addJsonStoreServiceFactories(factories);
		addMobileServiceFactories(factories);
		addSocialServiceFactories(factories);
		addGraphQLServiceFactories(factories);
		addMicroServiceFactories(factories);
		addApplicationServiceFactories(factories);
		addLibrariesServiceFactories(factories);
		// Added last on purpose: the discovery factory is passed the list that holds every factory
		// added before it.
		addApiServiceFactories(factories);
	}
	
	protected void addResourcesServiceFactories(HttpServiceFactories factories) {
		factories.add(new ResourcesRestFactory(getApplicationContext(),"",null));		
	}
	protected void addLibsServiceFactories(HttpServiceFactories factories) {
		factories.add(new PelmerioLibsResourcesRestFactory(getApplicationContext(),".pelmerio-libs",getLibsLocation()));		
	}
	protected void addI18NServiceFactories(HttpServiceFactories factories) {
		factories.add(new I18NRestServiceFactory(".pelmerio-i18n"));		
	}
	protected void addJsonStoreServiceFactories(HttpServiceFactories factories) {
		factories.add(new DominoJsonStoreServiceFactory(".pelmerio-jstore"));		
	}
	protected void addMobileServiceFactories(HttpServiceFactories factories) {
		factories.add(new MobileRestServiceFactory(".pelmerio-mobile"));		
	}
	protected void addSocialServiceFactories(HttpServiceFactories factories) {
		factories.add(new UserRestFactory(".pelmerio-social/users"));		
		factories.add(new PreferencesRestFactory(".pelmerio-social/preferences"));		
	}
	protected void addGraphQLServiceFactories(HttpServiceFactories factories) {
		// Nothing
	}
	protected void addMicroServiceFactories(HttpServiceFactories factories) {
		factories.add(new JsonMicroServiceRestServiceFactory(".pelmerio-services") {
			@Override
			protected JsonMicroServiceSession createSession(JsonMicroServiceFactory factory) throws JsonException {
				// The micro services are executed in privileged mode
				return new JsonMicroServiceSession(factory) {
					{
						// Instance initializer, so privileged mode is already set when the session
						// is returned.
						setExecutePrivileged(true);
					}
				};
			}
		});		
	}
	protected void addApplicationServiceFactories(HttpServiceFactories factories) {
		// Nothing
	}
	protected void addLibrariesServiceFactories(HttpServiceFactories factories) {
		// Automatically add all the HttpServiceFactory extensions
		List<HttpServiceFactory> list = Platform.findExtensions(HttpServiceFactory.class);
		// Every HttpServiceFactory extension the platform finds is appended as is, with no path
		// prefix chosen here.
		factories.getFactories().addAll(list);		
	}
	protected void addApiServiceFactories(HttpServiceFactories factories) {
		factories.add(new ApiServiceFactory(factories.getFactories(),".pelmerio-discovery"));		
	}
	
	//
	// Access to the application context
	//
	public HttpServerContext getApplicationContext() {
		return applicationContext;
	}
	
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The first request derives the JSON store URL from its servlet URL, unless
		// initPelmerioPath already did it. The unlocked check is a fast path;
		// completeInitialization checks again under the lock.
		if(!fullyInitialized) {
			completeInitialization(request);
		}
		
		// A request during startup blocks up to 5000 ms for the application; if it is still not
		// ready, the request fails with a ServletException instead of proceeding.
		if(!getApplication().isInitializationComplete()) {
// TODO Wait for the init on demand + display a loading page while the wait happens
			long maxTime = 5000;
			if(!getApplication().waitInitializationCompleted(maxTime)) {
				throw new ServletException(StringUtil.format("Application is being initialized and not yet available - Please try again later"));
			}
		}
		// Everything below runs with the activator pushed; the outer finally pops it on every exit
		// path, including a JsonException.
		DominoExtensionLoaderFactory.push(getActivator());
		try {
			// First step - Create an user session
			User user = getUser(request);
			// The instance id is found from the authenticated user, then the user context factory
			// may replace the user for that instance; the JSON store session is opened for the
			// replaced user.
			String instanceId = this.extractInstance(request, response, user);
			user = getUserContext(user,instanceId);
			// Null when the application has no local JSON DB server; an access failure has already
			// set status 401 before the exception reaches the catch below.
			Session session = createSession(request, response, user);

			// The context receives a null user context factory, not the one loaded from init
			// parameters.
			UserContextFactory factory = null; 
			PelmerioDominoContext context = new PelmerioDominoContext(getApplication(), request, response, user, factory, instanceId, session, createDominoSession(request,response,user));
			try {
				// Pushed before dispatch so services can reach it through the context factory, and
				// popped before close so it is off the stack when closed.
				getContextFactory().push(context);
				try {
					if(StringUtil.isNotEmpty(varName)) {
						request.setAttribute(varName, session);
					}
			
					// And let the standard work occur
					super.service(request,response);
				} finally {
					getContextFactory().pop();
				}
			} finally {
				context.close();
			}
		} catch (JsonException ex) {
			// Only JsonException is wrapped here; ServletException and IOException pass through
			// unchanged.
			throw new ServletException(StringUtil.format("Error while creating the json store session, {0}",getApplicationLogId()), ex);
		} finally {
			DominoExtensionLoaderFactory.pop();
		}
	}

	/**
	 * The rewriter may change the URI before the parent maps it to a service, and each parameter
	 * it extracts becomes a request attribute.
	 */
	@Override
	protected ServletServiceContext createServiceContext(ServletHttpServerContext applicationContext, String uri, HttpServletRequest request, HttpServletResponse response) {
		PathRewriter rewriter = getPathRewriter();
		if(rewriter!=null) {
			uri = rewriter.rewrite(uri,new PathRewriter.RequestParams() {
				@Override
				public void put(String key, Object value) {
					request.setAttribute(key, value);
				}
			});
		}
		return super.createServiceContext(applicationContext, uri, request, response);
	}
	
	/**
	 * Find the instance id from the uri
	 */
	protected String extractInstance(HttpServletRequest request, HttpServletResponse response, User user) throws ServletException, IOException {
		if(instanceFinder!=null) {
			// A finder other than UrlInstanceFinder decides on its own; a UrlInstanceFinder is
			// never called, and the id is read from a "/[[...]]" marker in the request URI
			// instead.
			if(!(instanceFinder instanceof UrlInstanceFinder)) {
				return instanceFinder.findInstanceId(request, user);
			} else {
				// Find if the url was rewriten for this purpose
				String uri = request.getRequestURI();
				int startInstance = uri.indexOf("/[[");
				if(startInstance>=0) {
					int endInstance = uri.indexOf("]]",startInstance);
					if(endInstance>startInstance) {
						// Example: URI "/app/[[my%20inst]]/x" yields "my%20inst" after skipping
						// the three marker characters, decoded to "my inst". Without a closing
						// "]]" after the marker, null is returned.
						String s = uri.substring(startInstance+3,endInstance);
						// The instance id is URL encoded
						return URLDecoder.decode(s,"utf-8");
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Finish the initialization of the application.
	 */
	protected synchronized void completeInitialization(HttpServletRequest request) {
		if(!fullyInitialized) {
			// Set before the work, so a failure below is not retried on later requests.
			fullyInitialized = true;
			
			// Find the URI for this service
			LocalFullJsonDBServerImpl server = getApplication().getLocalJsonDBServer();
			// Only a server without a builder gets one; the URL is the servlet URL with
			// "$pelmerio-jstore" appended under a '/' separator.
			if(server!=null && server.getUrlBuilder()==null) {
				String path = "/";
				path = HttpUtil.getServletUrl(request);
				path = PathUtil.concat(path, "$pelmerio-jstore", '/');
				
				// Init the url builder
				server.setUrlBuilder(new UrlBuilderImpl(path));
			}
		}
	}
	/**
	 * Complete the setup of this application.
	 */
	public synchronized void initPelmerioPath(String ... pelmerioPath) {
		// This is the same one-time setup as completeInitialization, but built from explicit
		// segments joined under "/" in order, then "$pelmerio-jstore". Whichever runs first wins;
		// the other does nothing.
		if(!fullyInitialized) {
			fullyInitialized = true;
			
			// Find the URI for this service
			LocalFullJsonDBServerImpl server = getApplication().getLocalJsonDBServer();
			if(server!=null && server.getUrlBuilder()==null) {
				String path = "/";
				// With no segments the path is just "/" followed by "$pelmerio-jstore".
				for(int i=0; i<pelmerioPath.length; i++) {
					path = PathUtil.concat(path, pelmerioPath[i], '/');
				}
				path = PathUtil.concat(path, "$pelmerio-jstore", '/');
				
				// Init the url builder
				server.setUrlBuilder(new UrlBuilderImpl(path));
			}
		}
	}
	
	//
	// Delegated methods
	//
	
	//  Find the user
	protected User getUser(HttpServletRequest request) throws ServletException {
		// Override to authenticate differently; the default asks the AuthenticationService the
		// platform registers.
		AuthenticationService svc = Platform.getService(AuthenticationService.class);
		return svc.getUser(request);
	}
	
	// Specialize the context
	protected User getUserContext(User user, String instanceId) throws ServletException {
		UserContextFactory f = getUserContextFactory();
		if(f!=null) {
			try {
				return f.getUserContext(user,instanceId);
			} catch (UserException ex) {
				throw new ServletExceptionEx(ex,StringUtil.format("Error while creating the user context, {0}",getApplicationLogId()));
			}
		}
		return user;
	}
	
	protected Session createSession(HttpServletRequest request, HttpServletResponse response, User user) throws JsonException {
		LocalFullJsonDBServerImpl server = getApplication().getLocalJsonDBServer();
		if(server==null) {
			return null;
		}
		try {

			// Without access the status is set to 401, then a JsonException is thrown; the catch
			// below wraps it again, and service turns it into a ServletException.
			if (!server.hasAccess(user)) {
				errorUnauthorized(request, response);
				throw new JsonException(null,"Empty user");
			}
	
			// Create the access session
			return server.createSession(user, getInstanceName(request,response,user), true);
		
		} catch(JsonException ex) {
			throw new JsonException(ex,StringUtil.format("Error while creating the session, {0}",getApplicationLogId()));
		}
	}

	protected lotus.domino.Session createDominoSession(HttpServletRequest request, HttpServletResponse response, User user) throws JsonException {
		// The default takes the user session from the Domino OSGi ContextInfo and uses none of its
		// arguments.
		return ContextInfo.getUserSession();
	}

	protected String getInstanceName(HttpServletRequest request, HttpServletResponse response, User user) {
		return null;
	}

	protected void errorUnauthorized(HttpServletRequest request, HttpServletResponse response) {
		// This default only sets status 401 and writes no body; override it to send a fuller
		// response.
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);		
	}
	
	//
	// Path rewriter, before a service is found
	//
	public PathRewriter getPathRewriter() {
		return rewriter;
	}
	public void setPathRewriter(PathRewriter rewriter) {
		// Setting null turns off URI rewriting in createServiceContext until resetServices
		// installs a new rewriter.
		this.rewriter = rewriter;
	}
}
