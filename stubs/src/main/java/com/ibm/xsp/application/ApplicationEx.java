/* Stand-in for IBM's com.ibm.xsp.application.ApplicationEx (not in this repository). The XPages runtime can't be
 * had: this is a plain XPages application of one NSF module, with its application properties (its xsp.properties,
 * e.g. xsp.library.depends) and a variable resolver for "session" and "database" (the current NotesContext's).
 * The server stand-in creates one per NSF application with new ApplicationEx(module, properties), then calls the
 * registered ApplicationListeners; getInstance() is the application of the current NotesContext's module, so a
 * request or test sets NotesContext.initThread(new NotesContext(module)) first. dispose() forgets it. */
package com.ibm.xsp.application;

import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.VariableResolver;

import lotus.domino.NotesException;

@SuppressWarnings("deprecation")
public class ApplicationEx {
	private static final Map<NSFComponentModule, ApplicationEx> applications = new ConcurrentHashMap<NSFComponentModule, ApplicationEx>();

	private final NSFComponentModule module;
	private final Map<String, String> properties;

	public ApplicationEx(NSFComponentModule module, Map<String, String> properties) {
		this.module = module;
		this.properties = new HashMap<String, String>(properties);
		applications.put(module, this);
	}

	public static ApplicationEx getInstance() {
		NotesContext ctx = NotesContext.getCurrentUnchecked();
		return ctx != null && ctx.getModule() != null ? applications.get(ctx.getModule()) : null;
	}

	public void dispose() {
		applications.remove(module);
	}

	/** The application's id: its module's name, the database path. */
	public String getApplicationId() {
		return module.getModuleName();
	}

	public String getApplicationProperty(String name, String defaultValue) {
		String v = properties.get(name);
		return v != null ? v : defaultValue;
	}

	public VariableResolver getVariableResolver() {
		return new VariableResolver() {
			@Override
			public Object resolveVariable(FacesContext context, String name) {
				NotesContext ctx = NotesContext.getCurrentUnchecked();
				if(ctx == null) {
					return null;
				}
				try {
					if("session".equals(name)) {
						return ctx.getCurrentSession();
					}
					if("database".equals(name)) {
						return ctx.getCurrentDatabase();
					}
					return null;
				} catch(NotesException ex) {
					throw new EvaluationException(ex);
				}
			}
		};
	}

	@Override
	public String toString() {
		return "XPages application " + getApplicationId();
	}
}
