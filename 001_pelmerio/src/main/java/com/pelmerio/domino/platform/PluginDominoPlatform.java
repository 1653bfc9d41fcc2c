/*
 * Registers the Domino-specific implementations that the platform finds by service class.
 * findExtensions appends extension objects for a requested extension type to the caller's list.
 * findDefaultService returns one default implementation per service type. For user directory, mail
 * and preferences, a managed bean looked up by name wins and a Domino or default object is created
 * only when no bean exists. Unrecognised service classes get nothing: no extension is added, and
 * null is returned.
 */
package com.pelmerio.domino.platform;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.credentials.CredentialStore;
import com.pelmerio.commons.i18n.I18NLocaleService;
import com.pelmerio.commons.log.ConsoleLogServiceImpl;
import com.pelmerio.commons.log.LogService;
import com.pelmerio.commons.mail.MailService;
import com.pelmerio.commons.persistence.PersistenceService;
import com.pelmerio.commons.platform.ConsoleStreamService;
import com.pelmerio.commons.platform.beans.ManagedBeansExtension;
import com.pelmerio.commons.platform.impl.PluginImpl;
import com.pelmerio.commons.platform.license.LicenseService;
import com.pelmerio.commons.platform.properties.PropertiesExtension;
import com.pelmerio.commons.preferences.PreferencesService;
import com.pelmerio.commons.preferences.impl.DefaultPreferencesService;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.services.HttpTracerService;
import com.pelmerio.commons.tasks.TaskExecutorService;
import com.pelmerio.config.user.UserDir;
import com.pelmerio.domino.application.PelmerioDominoContextFactory;
import com.pelmerio.domino.application.DominoEnvironmentFinder;
import com.pelmerio.domino.notifications.DSLDominoEventBuilderSymbols;
import com.pelmerio.domino.notifications.GroovyEventBuilderSymbols;
import com.pelmerio.domino.resources.JavaMailDomino;
import com.pelmerio.domino.resources.UserDirDomino;
import com.pelmerio.j2ee.i18n.J2EELocaleService;
import com.pelmerio.j2ee.services.notifications.PushNotificationService;
import com.pelmerio.j2ee.servlet.authentication.AuthenticationService;
import com.pelmerio.platform.PelmerioContextFactory;
import com.pelmerio.platforms.ApplicationEnvironmentFinder;

import java.util.List;

/**
 * This is the main Plugin class to handle the different Platform
 * Services
 * 
 * @implementor
 */
public final class PluginDominoPlatform extends PluginImpl {

	public PluginDominoPlatform() {
		super("Domino Platform");
	}
	
	/**
	 * Adds to the caller's list rather than replacing it; each call for most types appends a new
	 * instance, so repeated calls grow the list.
	 */
	@Override
	public void findExtensions(Class<?> serviceClass, List<Object> extensions) {
		if(serviceClass==ManagedBeansExtension.class) {
			extensions.add( new DominoBeanExtension() );
		} else if(serviceClass==PropertiesExtension.class) {
			extensions.add( new DominoPropertiesExtension() );
		} else if(serviceClass==LicenseService.class) {
			extensions.add( new DominoLicenseService() );
		} else if(serviceClass==ConsoleStreamService.class) {
			// The console stream service is a single shared instance, so it is added only if the
			// list does not already hold it, keeping it from appearing twice.
			if(!extensions.contains(DominoConsoleStreamService.instance)) {
				extensions.add( DominoConsoleStreamService.instance );
			}
		} else if(serviceClass==GroovyEventBuilderSymbols.class) {
			extensions.add( new DSLDominoEventBuilderSymbols() );
		}
	}
	
    /**
     * Builds a new object on each call for most types, so callers that need a single shared
     * instance must cache the result themselves.
     */
    @Override
	public Object findDefaultService(Class<?> serviceClass) {
		if(serviceClass==AuthenticationService.class) {
			return new AuthenticationService();
    	
    	} else if(serviceClass==UserService.class || serviceClass==UserDir.class) {
    		// A managed bean named "pelmerio/userdir" takes precedence, and the Domino user
    		// directory is the fallback. The same lookup serves both UserService and UserDir.
    		Object svc = Platform.getManagedBeanUnchecked("pelmerio/userdir");
    		if(svc==null) {
    			svc = new UserDirDomino();
    		}
    		return svc;
    	
    	} else if(serviceClass==MailService.class) {
    		// Use the managed bean as a mail service if available
    		Object svc = Platform.getManagedBeanUnchecked("pelmerio/mail");
    		if(svc==null) {
    			// Else, use the Domino mail service
    			svc = new JavaMailDomino();
    		}
    		return svc;
    		
    	} else if(serviceClass==PersistenceService.class) {
    		return findServiceAsBean("pelmerio/persistence");
    		
    	} else if(serviceClass==CredentialStore.class) {
    		return findServiceAsBean("pelmerio/credentialstore");

    	} else if(serviceClass==HttpTracerService.class) {
            return findServiceAsBean("pelmerio/httptracer");
    	} else if(serviceClass==PushNotificationService.class) {
    		return findServiceAsBean("pelmerio/push-notifications");
    		
    	} else if(serviceClass==PreferencesService.class) {
    		// Falls back to DefaultPreferencesService when no "pelmerio/preferences" bean is
    		// defined, so this branch never returns null.
    		Object svc = Platform.getManagedBeanUnchecked( "pelmerio/preferences" );
    		if(svc==null) {
    			svc = new DefaultPreferencesService();
    		}
    		return svc;
    		
    	} else if(serviceClass==HttpTracerService.class) {
    		return Platform.getManagedBeanUnchecked( "pelmerio/httptracer" );
    		
    	} else if(serviceClass==PelmerioContextFactory.class) {
    		// The Domino context factory and the task executor service are always created
    		// directly, with no managed-bean override.
    		return new PelmerioDominoContextFactory();
    	} else if(serviceClass==TaskExecutorService.class) {
    		return new DominoTaskExecutorService();
    	} else if(serviceClass==I18NLocaleService.class) {
    		return new J2EELocaleService();
    	} else if(serviceClass==ApplicationEnvironmentFinder.class) {
    		return new DominoEnvironmentFinder();
    	} else if(serviceClass==LogService.class) {
    		return new ConsoleLogServiceImpl();
    	} else if(serviceClass==LicenseService.class) {
    		return new DominoLicenseService();

    	} else {
    		// Null signals that this plugin supplies no default for the requested class.
    		return null;
    	}
	}
}
