package com.pelmerio.domino.application;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.iterators.IteratorEnumeration;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.commons.platform.impl.ExtensionLoader;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskExecutor;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.commons.tasks.TaskExecutorService;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.AbstractException;
import com.pelmerio.commons.util.CallbackImpl;
import com.pelmerio.commons.util.ParameterProcessor;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.profiler.HighResolutionTimerJava;
import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.domino.j2ee.DominoServletContextWrapper;
import com.pelmerio.equinox.EquinoxExtensionLoader;
import com.pelmerio.j2ee.application.PelmerioJ2EEApplication;
import com.pelmerio.platform.PelmerioContextFactory;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.eclipse.core.runtime.Plugin;

/**
 * The activator class controls the plug-in life cycle of a Pelmerio application.
 * 
 */
public abstract class PelmerioActivator extends Plugin {
	private PelmerioDominoApplication pelmerioApplication;
	private PelmerioDominoContextFactory contextFactory;
	/**
	 * Counts contextInitialized calls not yet matched by contextDestroyed. Those two methods
	 * change it under the instance lock.
	 */
	private int initCount;
	private Map<String, String> initParameters;
	private ExtensionLoader extensionLoader;
	
	/**
	 * The constructor
	 */
	public PelmerioActivator() {
		super();
		// Each activator owns its own loader. ExtensionLoaderFactory.get() returns it while this
		// activator is pushed.
		extensionLoader = new EquinoxExtensionLoader();
		this.initParameters = new HashMap<String, String>();
	}

	/**
	 * Get init parameters.
	 */
	public Map<String,String> getInitParameters() {
		// The live map, not a copy. Its entries take precedence over the servlet context's init
		// parameters in the wrapper.
		return this.initParameters;
	}

	/**
	 * Returns the Pelmerio application
	 * 
	 * @return the application instance
	 */
	public PelmerioDominoApplication getApplication() {
		return pelmerioApplication;
	}
	
	/**
	 * @return the config ID of the application's manifest, concatenated with the
	 * activator class name, useful for debugging
	 */
	public String getApplicationLogId() {
		// Never throws. Example result: "cfg (a.b.MyActivator)", or just the class name when there
		// is no application or config ID.
		try {
			if(pelmerioApplication!=null) {
				String id = pelmerioApplication.getManifest().getConfigId();
				if(StringUtil.isNotEmpty(id)) {
					return StringUtil.format("{0} ({1})", id, getClass().getName()); //$NON-NLS-1$
				}
			}
		} catch(Throwable t) {
			// Keep going
		}
		return getClass().getName();
	}
	
	/**
	 * @return the Pelmerio context factory for this app
	 */
	public PelmerioDominoContextFactory getContextFactory() {
		return contextFactory;
	}
	
	/**
	 * Returns the extension loader for this application
	 * 
	 * @return the extension loader
	 */
	public ExtensionLoader getExtensionLoader() {
		return extensionLoader;
	}

	/**
	 * Check whether we should initialise the Pelmerio app, which we want to do when its
	 * count is at zero. Call this before incrementing the count.
	 * 
	 * @return true if the app needs to be initialised
	 */
	public boolean shouldInitializePelmerio() {
		// True only before the first unmatched contextInitialized call.
		if(initCount==0) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Check whether we should destroy the Pelmerio app, which we want to do when its
	 * count is at one. Call this before decrementing the count.
	 * 
	 * @return true if the app needs to be destroyed
	 */
	public boolean shouldDestroyPelmerio() {
		if(initCount==1) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Hook for subclasses. Returning null defers to the servlet context.
	 */
	protected String getInitParameter(String key) {
		return null;
	}
	
	public final String getInitParameter(ServletContext servletContext, String key) {
		String value = getInitParameter(key);
		if(value==null) {
			value = servletContext.getInitParameter(key);
		}
		// The value goes through property processing even when it is null.
		return ParameterProcessor.processProperties(value);
	}
	
	
	// ---------------------------------------------------------------
	// Plug-in maintenance
	// ---------------------------------------------------------------
	
	
	public synchronized void contextInitialized(ServletContextEvent sce) {
		// Only the first call initializes. Nested calls just raise the count, and each needs a
		// matching contextDestroyed.
		this.initCount++;
		if(this.initCount>1) {
			return;
		}
		
    	// Wrap the servlet context to expose the activator's init parameters
		ServletContext servletContext = new ServletContextWrapper(sce!=null ? sce.getServletContext() : null);
		
		// Initialize the application
		try {
			initSync( servletContext );
		}catch(Throwable ex) {
			// pelmerioApplication is still null if createPelmerioApplication threw, so no error
			// state is recorded. The count stays incremented, so a later call won't retry
			// initialization.
			if(pelmerioApplication!=null) {
				pelmerioApplication.setState(PelmerioJ2EEApplication.STATE.ERROR, StringUtil.format("{0}", AbstractException.exceptionAsJson(ex,true,false)));
			}
			throw new RuntimeException(StringUtil.format("Error while initializing Pelmerio Web Application"), ex);
		}
		
		// Launch the rest of the initialization
		{
			// The application reaches INITIALIZED only after initAsync finishes on the executor,
			// after this method has returned.
			Task<Void> task = new Task<Void>() {
				@Override
				public String toString() {
					return "Async web app initialization";
				}
				@Override
				public Void execute(TaskExecutorContext context) throws TaskException {
					try {
						// Skipped if the application was destroyed before the task ran.
						if(pelmerioApplication!=null) {
							initAsync(servletContext, TaskProgress.CONSOLE_PROGRESS);
							pelmerioApplication.setState(PelmerioJ2EEApplication.STATE.INITIALIZED, null);
						}
					}catch(Throwable ex) {
						if(pelmerioApplication!=null) {
							pelmerioApplication.setState(PelmerioJ2EEApplication.STATE.ERROR, StringUtil.format("{0}", AbstractException.exceptionAsJson(ex,true,false)));
						}
						throw new TaskException(ex, "Error while initializing Pelmerio Web Application, {0}", getApplicationLogId());
					}
					return null;
				}
			};
			TaskExecutor<Void> executor = Platform.getService(TaskExecutorService.class).createExecutor(true);
			executor.exec(task, null, new CallbackImpl<Void>() {
				@Override
				public void failure(Throwable t) {
					// Async failures are only logged, because the caller has already returned.
					Platform.log(t, "Error while initializing application asynchronously");
				}
			});
		}
	}
	
    public synchronized void contextDestroyed(ServletContextEvent sce) {
    	// Only the call that brings the count to zero destroys the application.
    	this.initCount--;
    	if(this.initCount > 0) {
    		return;
    	}
    	
    	// Wrap the servlet context to expose the activator's init parameters
		ServletContext servletContext = new ServletContextWrapper(sce!=null ? sce.getServletContext() : null);
    	
    	try {
    		destroyApplication(servletContext, TaskProgress.CONSOLE_PROGRESS);
    	}catch(Throwable ex) {
			throw new RuntimeException(StringUtil.format("Error while destroying Pelmerio Web Application"), ex);
    	}
    }

    public void initSync(ServletContext servletContext) throws Exception {
		// Does nothing while an application exists. destroyApplication clears it, so a later init
		// builds a new one.
		if(pelmerioApplication!=null) {
			return;
		}

		// Get the Pelmerio app
		pelmerioApplication = createPelmerioApplication(servletContext);
		// Throws ClassCastException if the registered context factory is of another type.
		contextFactory = (PelmerioDominoContextFactory)Platform.getService(PelmerioContextFactory.class);
		
		// Handle profiler-on flag
		if( StringUtil.equals(getInitParameter(servletContext, "dwo-profiler"), "true") ) { //$NON-NLS-1$ //$NON-NLS-2$
			Profiler.setAvailable(true);
			Profiler.startProfiler(new HighResolutionTimerJava());
		}
	}
    
    public void destroyApplication(ServletContext servletContext, TaskProgress progress) throws Exception {
		if(pelmerioApplication!=null) {
			pelmerioApplication.close();
			pelmerioApplication = null;
		}
	}

    protected abstract PelmerioDominoApplication createPelmerioApplication(ServletContext servletContext) throws JsonException;
	protected void initAsync(ServletContext servletContext, TaskProgress progress) throws JsonException {
		initDatabases(servletContext, progress);
	}
	
    protected void initDatabases(ServletContext servletContext, TaskProgress progress) throws JsonException {
		String deployDb = getInitParameter(servletContext, "dwo-auto-deploy-jsonstore"); //$NON-NLS-1$
		
        // Only "true", "update" and "force" deploy. Any other value, including null, skips
        // deployment. Mapping: "true" → 0, "update" → 1, "force" → 2.
        if( StringUtil.equals(deployDb,"true") || StringUtil.equals(deployDb,"force") || StringUtil.equals(deployDb,"update") ) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        	// Deploy mode: 0 = default, 1 = update, 2 = force
        	int deployMode = 0;
        	if( StringUtil.equals(deployDb,"force") ) { //$NON-NLS-1$
        		deployMode = 2;
        	} else if( StringUtil.equals(deployDb,"update") ) { //$NON-NLS-1$
        		deployMode = 1;
        	}
        	// The elapsed time is logged in finally, so it is logged even when deployment throws.
        	long start = System.currentTimeMillis();
        	try {
        		pelmerioApplication.initDatabases(deployMode);
        	}finally {
        		long end = System.currentTimeMillis();
        		CommonsLogger.log("Auto deployed databases [{0}] to {1} in {2}ms", StringUtil.join(pelmerioApplication.getManifest().getDatabases(),","), pelmerioApplication.getLocalJsonDBServer(), end-start); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        	}
        }
	}
    
    /** Wrapper to add init parameters from the activator */
    private final class ServletContextWrapper extends DominoServletContextWrapper {
     	ServletContextWrapper(ServletContext ctx) {
			super(ctx);
		}
    	
    	@Override
    	public String getInitParameter(String name) {
    		// Activator parameters override the wrapped context's parameter of the same name.
    		if( getInitParameters().containsKey(name)) { 
    			return getInitParameters().get(name);
    		}
    		return super.getInitParameter(name);
    	}
    	
    	@Override
    	public Enumeration<?> getInitParameterNames() {
    		if( getInitParameters().isEmpty() ) {
    			return super.getInitParameterNames();
    		}
    		// A set, so a name defined in both places is listed once.
    		Set<String> names = new HashSet<String>();
    		names.addAll(getInitParameters().keySet());
    		Enumeration<?> wrappedNames = getWrapped().getInitParameterNames();
    		while(wrappedNames.hasMoreElements()) {
    			names.add( (String) wrappedNames.nextElement() );
    		}
    		return new IteratorEnumeration(names.iterator());
    	}
    	
    }
    
}
