package com.pelmerio.commons.platform.bootstrap;

import com.pelmerio.commons.platform.impl.ExtensionLoader;
import com.pelmerio.domino.DominoPlatformLog;
import com.pelmerio.domino.application.PelmerioActivator;
import com.pelmerio.domino.j2ee.DominoServletContextWrapper;
import com.pelmerio.domino.platform.DominoExtensionLoaderFactory;
import com.pelmerio.equinox.EquinoxExtensionLoader;
import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;

import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Modified version of the extension loader factory that detects the current Pelmerio App being initialized when there
 * is no current servlet context.
 */
public class ExtensionLoaderFactory implements com.pelmerio.commons.platform.impl.ExtensionLoaderFactory {
	/**
	 * Holds what the current thread pushed: a ServletContext, a PelmerioActivator or a Map. get()
	 * picks a loader by the runtime type of this value.
	 */
	public static ThreadLocal<Object> contextThreadLocal = DominoExtensionLoaderFactory.contextThreadLocal;	
	private static EquinoxExtensionLoader nonServletExtensionLoader = new EquinoxExtensionLoader();

	public static void push(ServletContext ctx) {
		// Each push must be paired with pop on the same thread. The asserts only run when
		// assertions are enabled.
		assert contextThreadLocal.get() == null;
		
		// Unwrap Pelmerio's wrapper to store the underlying servlet context
		if(ctx instanceof DominoServletContextWrapper) {
			ctx = ((DominoServletContextWrapper)ctx).getWrapped();
		}
		
		contextThreadLocal.set(ctx);
	}
	public static void push(PelmerioActivator activator) {
		assert contextThreadLocal.get() == null;
		contextThreadLocal.set(activator);
	}
	public static void push(Map<String,Object> map) {
		assert contextThreadLocal.get() == null;
		contextThreadLocal.set(map);
	}
	public static void pop() {
		assert contextThreadLocal.get() != null;
		contextThreadLocal.remove();
	}
	
	/**
	 * Attribute under which each servlet context caches its own extension loader.
	 */
	private static final String ATTR_EXTENSIONLOADER = "_dwosingletonmap";
	
	@Override
	public ExtensionLoader get() {
		Object ctx = contextThreadLocal.get();
		if(ctx instanceof PelmerioActivator) {
			return ((PelmerioActivator)ctx).getExtensionLoader();
		}
		if(ctx instanceof ExtensionLoader) {
			return (ExtensionLoader)ctx;
		}
		// The NotesContext is consulted only when nothing was pushed on this thread. A pushed
		// value always wins.
		if(ctx==null) {
			// Check the current NotesContext
			NotesContext xspContext = NotesContext.getCurrentUnchecked();
			if(xspContext!=null) {
				NSFComponentModule module = xspContext.getModule();
				if(module!=null) {
					ctx = module.getServletContext();
				} else {
					if(DominoPlatformLog.PLATFORM_LOG.isWarnEnabled()) {
						DominoPlatformLog.PLATFORM_LOG.w(new Throwable(), "Encountered active NotesContext without a current NSFComponentModule");
					}
				}
			}
		}
		if(ctx instanceof ServletContext) {
			ExtensionLoader loader = (ExtensionLoader)((ServletContext)ctx).getAttribute(ATTR_EXTENSIONLOADER);
			// The first lookup for a servlet context creates its loader. Later lookups reuse the
			// cached attribute.
			if(loader==null) {
				loader = new EquinoxExtensionLoader();
				((ServletContext)ctx).setAttribute(ATTR_EXTENSIONLOADER, loader);
			}
			return loader;
		}
		// Used for anything else: no context at all, a pushed Map, or a NotesContext without a
		// module.
		return new DominoExtensionLoaderFactory().get();
	}

}
