package com.pelmerio.domino.platform;

import com.pelmerio.commons.platform.impl.ExtensionLoader;
import com.pelmerio.commons.platform.impl.ExtensionLoaderFactory;
import com.pelmerio.domino.DominoPlatformLog;
import com.pelmerio.domino.application.PelmerioActivator;
import com.pelmerio.domino.j2ee.DominoServletContextWrapper;
import com.pelmerio.equinox.EquinoxExtensionLoader;
import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;

import java.util.Map;

import javax.servlet.ServletContext;

public class DominoExtensionLoaderFactory implements ExtensionLoaderFactory {
	/**
	 * Holds a ServletContext, a PelmerioActivator or a Map for the current thread, set by push and
	 * cleared by pop.
	 */
	public static ThreadLocal<Object> contextThreadLocal = new ThreadLocal<Object>();

	private static EquinoxExtensionLoader nonServletExtensionLoader = new EquinoxExtensionLoader();
	
	private static final String ATTR_EXTENSIONLOADER = "_dwosingletonmap";
	
	/**
	 * Push and pop must pair, ideally in a finally block, or the value stays on a pooled thread.
	 * The asserts only fire with assertions enabled.
	 */
	public static void push(ServletContext ctx) {
		assert contextThreadLocal.get()==null;
		// Unwrapping means the loader attribute is stored on the underlying context, shared by
		// every wrapper around it.
		if(ctx instanceof DominoServletContextWrapper) {
			ctx = ((DominoServletContextWrapper)ctx).getWrapped();
		}
		contextThreadLocal.set(ctx);
	}
	public static void push(PelmerioActivator activator) {
		assert contextThreadLocal.get()==null;
		contextThreadLocal.set(activator);
	}
	public static void push(Map<String,Object> map) {
		assert contextThreadLocal.get()==null;
        contextThreadLocal.set(map);
	}
	public static void pop() {
		assert contextThreadLocal.get()!=null;
        contextThreadLocal.remove();
	}

	/**
	 * Resolution order: an explicit activator or loader, then the current Notes context's module,
	 * then the servlet context, else the shared default.
	 */
	public ExtensionLoader get() {
        Object ctx = contextThreadLocal.get();
        
        // If we have an explicit one, use it
        if(ctx instanceof PelmerioActivator) {
        	return ((PelmerioActivator)ctx).getExtensionLoader();
        }
        if(ctx instanceof ExtensionLoader) {
            return (ExtensionLoader)ctx;
        }
        
        // Otherwise, let's go to the platform
        
        // If we're not in a servlet call, then look it up in the Notes context
        if(ctx==null) {
            NotesContext xspContext = NotesContext.getCurrentUnchecked();
        	if(xspContext!=null) {
        		NSFComponentModule module = xspContext.getModule();
        		if(module!=null) {
		        	ctx = module.getServletContext();
        		} else {
        			if(DominoPlatformLog.PLATFORM_LOG.isWarnEnabled()) {
	        			// The new Throwable is only there to log the stack that reached this
	        			// state.
	        			DominoPlatformLog.PLATFORM_LOG.w(new Throwable(), "Encountered active NotesContext without a current NSFComponentModule");
        			}
        		}
        	}
        }
        
        // If we're in a servlet, look it up in the servlet context
        if(ctx instanceof ServletContext) {
        	// One loader per servlet context, created on first use and kept as a context
        	// attribute.
        	ExtensionLoader loader = (ExtensionLoader)((ServletContext)ctx).getAttribute(ATTR_EXTENSIONLOADER); 
        	if(loader==null) {
        		loader = new EquinoxExtensionLoader();
        		((ServletContext)ctx).setAttribute(ATTR_EXTENSIONLOADER, loader);
        	}
        	return loader;
        }
        
        // Otherwise, just return the default one
        return nonServletExtensionLoader;
	}
}
