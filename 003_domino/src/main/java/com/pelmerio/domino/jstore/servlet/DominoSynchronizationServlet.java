/*
 * Serves the replication endpoints as a Domino servlet that pairs an implementation servlet with a
 * filter chain. SyncFilters registers a chunked filter and then a gzip filter, both mapped to "/"
 * and both handling request and response. The implementation servlet dispatches through the single
 * DominoSynchronizationServiceFactory it is given and creates a DominoServiceContext for each
 * request.
 */
package com.pelmerio.domino.jstore.servlet;

import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.profiler.HighResolutionTimerJava;
import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.domino.application.PelmerioSynchronizationServlet;
import com.pelmerio.domino.application.DominoServiceContext;
import com.pelmerio.domino.j2ee.DominoFilterEngine;
import com.pelmerio.domino.j2ee.DominoFilteredServlet;
import com.pelmerio.domino.j2ee.filters.DominoChunkedServletFilter;
import com.pelmerio.domino.j2ee.filters.DominoGZipServletFilter;
import com.pelmerio.j2ee.servlet.server.http.ServletHttpServerContext;
import com.pelmerio.j2ee.servlet.server.http.ServletServiceContext;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DominoSynchronizationServlet extends DominoFilteredServlet {
	public static class SyncFilters extends DominoFilterEngine {
		@SuppressWarnings("unchecked")
		public SyncFilters() {
			addFilter(new FilterEntry("Chunked Filter", new DominoChunkedServletFilter(), new FilterMapping("/")).
				param("handleRequest", "true").
				param("handleResponse", "true"));
			addFilter(new FilterEntry("GZip Filter", new DominoGZipServletFilter(), new FilterMapping("/")).
				param("handleRequest", "true").
				param("handleResponse", "true"));				
					
		}
	}

	public DominoSynchronizationServlet(DominoSynchronizationServiceFactory factory) {
		super(new DominoSynchronizationImplServlet(factory),new SyncFilters());
	}
	
	public static class DominoSynchronizationImplServlet extends PelmerioSynchronizationServlet {
		private static final long serialVersionUID = 1L;

		public DominoSynchronizationImplServlet(DominoSynchronizationServiceFactory factory) {
			// The factory is the only entry in the service factories array, so every request is
			// resolved through it.
			super(new HttpServiceFactories(new HttpServiceFactory[]{factory}));
		}
		
		@Override
    	protected ServletServiceContext createServiceContext(ServletHttpServerContext applicationContext, String url, HttpServletRequest request, HttpServletResponse response) {
    		return new DominoServiceContext(applicationContext,url,request,response);
    	}
		
	    @Override
		public void init(ServletConfig config) throws ServletException {
			// check for profiler
	    	if(StringUtil.equals(config.getInitParameter("profiler"),"true")) {
	    		Profiler.startProfiler(new HighResolutionTimerJava());
	    	}
	    	
			super.init(config);
		}
	}
}
