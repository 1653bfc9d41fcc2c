/*
 * Wraps a PelmerioActivator as a Domino service factory. Construction runs the activator's context
 * initialization with a null event while the activator sits on the thread-local extension-loader
 * context. The single HTTP service returned later destroys that context when the server tears the
 * service down.
 */
package com.pelmerio.domino.application;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.platform.DominoExtensionLoaderFactory;
import com.ibm.designer.runtime.domino.adapter.ComponentModule;
import com.ibm.designer.runtime.domino.adapter.HttpService;
import com.ibm.designer.runtime.domino.adapter.IServiceFactory;
import com.ibm.designer.runtime.domino.adapter.LCDEnvironment;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletRequestAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletResponseAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpSessionAdapter;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

/**
 * Service factory that initializes a Pelmerio activator when created and
 * destroys its context when the service is destroyed. NB this is specifically
 * just generic for Pelmerio, while the actual factory can be specific to an
 * application for any registered services.
 */
public class AbstractPelmerioServiceFactory implements IServiceFactory {
	private PelmerioActivator activator;
	
	public AbstractPelmerioServiceFactory(final PelmerioActivator activator) {
		this.activator = activator;
		
		// Pushed before contextInitialized so extension lookups made during initialization resolve
		// to this activator's own loader.
		DominoExtensionLoaderFactory.push(activator);
		try {
			this.activator.contextInitialized(null);
		} catch(Throwable ex) {
			// Logged and rethrown, so the failure is recorded and the factory is not created.
			RuntimeException e = new RuntimeException(StringUtil.format("Error while initializing Pelmerio Web Application"), ex); //$NON-NLS-1$
			Platform.log(e);
			throw e;
		} finally {
			// Popped in finally so the thread-local is cleared even when initialization throws.
			DominoExtensionLoaderFactory.pop();
		}
	}
	
	public PelmerioActivator getActivator() {
		return activator;
	}
	
	@Override
	public HttpService [] getServices(final LCDEnvironment env) {
		HttpService httpService = new HttpService(env) {
			@Override
			public void destroyService() {
				// contextDestroyed decrements the activator's count and only closes the
				// application once it reaches zero.
				activator.contextDestroyed(null);
				super.destroyService();
			}

			@Override
			public void getModules(List<ComponentModule> modules) {
			}

			@Override
			public boolean doService(String contextPath,
									 String path,
								     HttpSessionAdapter httpSession,
								     HttpServletRequestAdapter httpRequest,
								     HttpServletResponseAdapter httpResponse)
								     
					throws ServletException, IOException
			{				
				// Answers false for every request, so this service only carries the lifecycle
				// hook.
				return false;
			}
		};
		
		return new HttpService [] { httpService };
	}
}
