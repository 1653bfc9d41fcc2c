/*
 * Runs a list of servlet filters in front of a servlet without relying on a container's own filter
 * support. Callers register FilterEntry objects (a filter, its init parameters and its URL
 * mappings) and ServletContextListeners, then call init with the servlet config. The service
 * method walks the filter list in order and gives each matching filter a Chain that resumes the
 * walk after it; when no filter is left, the servlet runs. The destroy method shuts down filters
 * and then listeners once the init count falls back to zero, using the config saved by init.
 */
package com.pelmerio.domino.j2ee;

import com.ibm.commons.util.IteratorEnumeration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>DominoFilterEngine</code> implements a limited Filter dispatcher for servlets.
 * 
 */
public class DominoFilterEngine {

	/**
	 * Counts active initializations: init does its work only at zero, and destroy tears down only
	 * when its decrement reaches zero.
	 */
	private int initializationCount;
	/**
	 * Saved by init; destroy reads its context to build listener events, so destroy depends on
	 * init having run.
	 */
	private ServletConfig config;
	
	/**
	 * A URL pattern plus the dispatch types it applies to (direct request, forward, include);
	 * match reads these fields directly.
	 */
	public class FilterMapping {
		private String urlPattern;
		private boolean dispatcherRequest;
		private boolean dispatcherForward;
		private boolean dispatcherInclude;
		
		/**
		 * The one-argument form applies to direct requests only, not to forwards or includes.
		 */
		public FilterMapping(String urlPattern) {
			this(urlPattern,true,false,false);
		}
		public FilterMapping(String urlPattern, boolean request, boolean forward, boolean include) {
			this.urlPattern = urlPattern;
			this.dispatcherRequest = request;
			this.dispatcherForward = forward;
			this.dispatcherInclude = include;
		}
	}
	
	/**
	 * A named filter with its init parameters and mappings; param and mapping return the entry so
	 * calls can be chained. An entry with no mappings never matches a request.
	 */
	public class FilterEntry {
		private String name;
		private Filter filter;
		private Map<String,String> initParams = new HashMap<String,String>();
		private List<FilterMapping> mappings = new ArrayList<FilterMapping>();
		
		public FilterEntry(String name, Filter filter) {
			this(name,filter,null);
		}
		/**
		 * A null mapping leaves the mapping list empty.
		 */
		public FilterEntry(String name, Filter filter, FilterMapping mapping) {
			this.name = name;
			this.filter = filter;
			if(mapping!=null) {
				mappings.add(mapping);
			}
		}
		public String getName() {
			return name;
		}
		public Filter getFilter() {
			return filter;
		}
		public Map<String,String> getInitParams() {
			return initParams;
		}
		public FilterEntry param(String key, String value) {
			initParams.put(key, value);
			return this;
		}
		public List<FilterMapping> getMappings() {
			return mappings;
		}
		public FilterEntry mapping(String mapping) {
			mappings.add(new FilterMapping(mapping));
			return this;
		}
	}

	/**
	 * Presents a FilterEntry as the FilterConfig passed to Filter.init; parameters are read from
	 * the entry's map on each call, so later param calls are visible.
	 */
	protected class Config implements FilterConfig {
		private ServletContext ctx;
		private FilterEntry filterEntry;
		
		public Config(ServletContext ctx, FilterEntry filterEntry) {
			this.ctx = ctx;
			this.filterEntry = filterEntry;
		}
		public String getFilterName() {
			return filterEntry.getName();
		}
		public String getInitParameter(String name) {
			return filterEntry.getInitParams().get(name);
		}
		public Enumeration<?> getInitParameterNames() {
			return new IteratorEnumeration(filterEntry.getInitParams().keySet().iterator());
		}
		public ServletContext getServletContext() {
			return ctx;
		}
	}
	
	/**
	 * The continuation handed to a filter: doFilter resumes the filter search at index, so a
	 * filter that never calls it stops the request before any later filter or the servlet.
	 */
	protected class Chain implements FilterChain {
		private Servlet servlet;
		private int index;
		public Chain(Servlet servlet, int index) {
			this.servlet = servlet;
			this.index = index;
		}
		/**
		 * The casts throw ClassCastException for non-HTTP requests or responses.
		 */
		public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse) throws IOException, ServletException {
			service(
					servlet, 
					(HttpServletRequest)servletRequest, 
					(HttpServletResponse)servletResponse,
					index);
		}
	}
	
	/**
	 * Listeners are notified at init and at destroy.
	 */
	private List<ServletContextListener> listeners = new ArrayList<ServletContextListener>();
	private List<FilterEntry> filters = new ArrayList<FilterEntry>();
	
	
	/**
	 * Returns the live list; a listener must be added before init to be notified.
	 */
	public List<ServletContextListener> getServletContextListener() {
		return listeners;
	}
	public List<FilterEntry> getFilters() {
		return filters;
	}
	/**
	 * Null entries are ignored; the engine is returned for chaining.
	 */
	public DominoFilterEngine addFilter(FilterEntry entry) {
		if(entry!=null) {
			filters.add(entry);
		}
		return this;
	}
	
	/**
	 * Synchronized with destroy so the count and the one-time setup don't interleave. Listeners
	 * are notified before any filter is initialized.
	 */
	public synchronized void init(ServletConfig config) throws ServletException {
		if(initializationCount==0) {
			initializationCount++;
			this.config = config;
			
			for(ServletContextListener listener: listeners) {
				init(config, listener);
			}
			for(FilterEntry entry: filters) {
				init(config, entry);
			}
		}
	}
	
	/**
	 * Each listener gets a new event over the servlet context.
	 */
	protected void init(ServletConfig config, ServletContextListener listener) throws ServletException {
		ServletContextEvent event = new ServletContextEvent(config.getServletContext());
		listener.contextInitialized(event);
	}
	
	/**
	 * Wraps the entry in a Config so the filter sees its own name and init parameters.
	 */
	protected void init(ServletConfig config, FilterEntry filterEntry) throws ServletException {
		Config cfg = new Config(config.getServletContext(), filterEntry);
		filterEntry.getFilter().init(cfg);
	}
	
	public synchronized void destroy() {
		initializationCount--;
		if(initializationCount==0) {
			// The filters are destroyed, then the listeners are notified
			for(FilterEntry entry: filters) {
				destroy(entry);
			}
			for(ServletContextListener listener: listeners) {
				destroy(listener);
			}
		}
	}
	
	protected void destroy(ServletContextListener listener) {
		ServletContextEvent event = new ServletContextEvent(config.getServletContext());
		listener.contextDestroyed(event);
	}
	
	protected void destroy(FilterEntry filterEntry) {
		filterEntry.getFilter().destroy();
	}
	
	/**
	 * Starts the filter search at the first entry.
	 */
	public void service(Servlet servlet, ServletRequest servletRequest, ServletResponse servletResponse) throws IOException, ServletException {
		service(
				servlet, 
				(HttpServletRequest)servletRequest, 
				(HttpServletResponse)servletResponse, 
				0);
	}
	
	/**
	 * Finds the first entry at or after index that matches and runs it with a chain that starts at
	 * the next entry. The return keeps this frame from also reaching the servlet, because the
	 * chain does that. Example: with filters A (matches), B (no match) and C (matches), A runs
	 * with chain 1; its doFilter skips B and runs C with chain 3, whose doFilter finds no match
	 * and calls the servlet.
	 */
	protected void service(Servlet servlet, HttpServletRequest servletRequest, HttpServletResponse servletResponse, int index) throws IOException, ServletException {
		for(int i=index; i<filters.size(); i++) {
			FilterEntry filterEntry = filters.get(i);
			
			if(match(servlet, servletRequest, filterEntry)) {
				Chain chain = new Chain(servlet, i+1);
				filterEntry.getFilter().doFilter(servletRequest, servletResponse, chain);
				return;
			}
		}
		
		// Reached when no remaining entry matches; with a null servlet the request ends with no
		// target.
		if(servlet!=null) {
			servlet.service(servletRequest, servletResponse);
		}
	}
	
	/**
	 * True if any of the entry's mappings matches.
	 */
	protected boolean match(Servlet servlet, HttpServletRequest servletRequest, FilterEntry filterEntry) throws IOException, ServletException {
		for(FilterMapping mapping: filterEntry.mappings) {
			if(match(servlet, servletRequest, filterEntry, mapping)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The dispatch type comes from the standard forward and include request attributes; a request
	 * that carries both needs both flags.
	 */
	protected boolean match(Servlet servlet, HttpServletRequest servletRequest, FilterEntry filterEntry, FilterMapping mapping) throws IOException, ServletException {
		boolean forwarded = (servletRequest.getAttribute(FORWARD_REQUEST_URI)!=null);
		if(forwarded && !mapping.dispatcherForward) {
			return false;
		}
		boolean included = (servletRequest.getAttribute(INCLUDE_REQUEST_URI)!=null);
		if(included && !mapping.dispatcherInclude) {
			return false;
		}
		// A direct request (neither forwarded nor included) needs the request dispatcher flag.
		if(!forwarded && !included && !mapping.dispatcherRequest) {
			return false;
		}
		
		// The URL pattern is checked only after the dispatch type is accepted.
		return filterMatch(servletRequest,filterEntry,mapping.urlPattern);
	}
	
	/**
	 * Very basic matching function.
	 * No position accounting for the mapping attributes.
	 *
	 * @param request
	 * @param filterEntry
	 * @param urlPath
	 * @return true if the request path matches the URL pattern
	 */
	protected boolean filterMatch(HttpServletRequest request, FilterEntry filterEntry, String urlPath) {
		// The path compared is the servlet path plus the path info; the context path is not part
		// of it.
		String pi = request.getPathInfo();
		String sp = request.getServletPath();
		
		// With no path info the path is the servlet path alone; otherwise path info follows it,
		// e.g. servlet "/s" and info "/a" give "/s/a".
		String path = (pi!=null) ? sp+pi : sp;
		if(urlPath.startsWith("/") && urlPath.endsWith("/*")) {
			String match = urlPath.substring(0, urlPath.length()-2);
			return path.startsWith(match);
		}
		// Extension pattern: "*.jsp" keeps ".jsp" and matches paths that end with it, such as
		// "/a/b.jsp".
		if(urlPath.startsWith("*.")) {
			String ext = urlPath.substring(1);
			return path.endsWith(ext);
		}
		// "/" matches every request.
		if(urlPath.equals("/")) {
			return true;
		}
		// Any other pattern must equal the path exactly.
		return urlPath.equals(path);
	}
	
	/**
	 * Standard attribute names whose presence marks an included or a forwarded request.
	 */
	private static final String INCLUDE_REQUEST_URI = "javax.servlet.include.request_uri";
	private static final String FORWARD_REQUEST_URI = "javax.servlet.forward.request_uri";
}
