/*
 * Bundle activator for the example application. The constructor stores the activator in the static
 * instance and turns on auto-deploy of the JSON store through an init parameter.
 * createPelmerioApplication builds the application from ContactsManifest and takes its bundle from
 * this activator. ServiceFactory and ContactsServlet both read the static instance, so the
 * activator must be constructed before either is used.
 */
package com.pelmerio.domino.example;

import com.pelmerio.domino.application.AbstractPelmerioServiceFactory;
import com.pelmerio.domino.application.PelmerioActivator;
import com.pelmerio.domino.application.PelmerioDominoApplication;

import javax.servlet.ServletContext;

import org.osgi.framework.Bundle;

/**
 * The example application's bundle activator. Its application, described by ContactsManifest,
 * deploys its JSON database when missing ("dwo-auto-deploy-jsonstore").
 */
public class ContactsActivator extends PelmerioActivator {
	public static ContactsActivator instance;

	public ContactsActivator() {
		instance = this;
		getInitParameters().put("dwo-auto-deploy-jsonstore", "true"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected PelmerioDominoApplication createPelmerioApplication(ServletContext servletContext) {
		return new PelmerioDominoApplication(servletContext, new ContactsManifest()) {
			@Override
			public Bundle getBundle() {
				return ContactsActivator.this.getBundle();
			}
		};
	}

	/** Starts the application with the HTTP task and ends it with the task (registered in plugin.xml). */
	public static class ServiceFactory extends AbstractPelmerioServiceFactory {
		public ServiceFactory() {
			// Reads the static instance when the factory is constructed, so a factory made before
			// the activator gets null.
			super(instance);
		}
	}
}
