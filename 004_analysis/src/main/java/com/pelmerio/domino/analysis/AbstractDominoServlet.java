/*
 * Wraps every servlet request in a service context: it sets the response buffer size, builds the
 * context from the application context, and pushes it for the duration of the subclass's
 * service(context, factories) call. When the profiler is enabled it also times that call, and it
 * closes the context at the end.
 */
package com.pelmerio.domino.analysis;

import com.pelmerio.commons.services.AbstractHttpServiceContext;
import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.commons.util.profiler.ProfilerAggregator;
import com.pelmerio.domino.application.PelmerioSynchronizationServlet;
import com.pelmerio.j2ee.servlet.server.http.ServletHttpServerContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractDominoServlet extends PelmerioSynchronizationServlet {
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException { 
		AbstractHttpServiceContext serviceContext;
		{ 
			String target = getRequestURI(req);

			// Specifies the buffer size we want
			resp.setBufferSize(HTTP_BUFFER_SIZE);
			
			// Allocate the service context
			serviceContext = createServiceContext((ServletHttpServerContext)getApplicationContext(), target, req, resp);
		}

		try {
			// Initialize the service context
			AbstractHttpServiceContext.push(serviceContext);
			
			try {
				// Profile if required
				if( Profiler.isEnabled() ) {
					ProfilerAggregator agg = Profiler.startProfileBlock("ServiceDispatcherServlet",null); //$NON-NLS-1$
					long ts = Profiler.getCurrentTime();  
					try {
						service(serviceContext, null);
					} finally {
						Profiler.endProfileBlock(agg, ts);
					}
				} else {
					service(serviceContext, null);
				}
			} finally {
				AbstractHttpServiceContext.pop();
			}

		} catch(Throwable ex) {
			// Any Throwable, errors included, is reported through the context rather than
			// propagated to the container.
			serviceContext.emitException(ex);
	    	
		} finally {
			serviceContext.close();
		}
	}
}
