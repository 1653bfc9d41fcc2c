/* Stand-in for IBM's com.ibm.domino.xsp.module.nsf.NSFComponentModule (not in this repository): the XPages
 * runtime's module of one NSF application: its name is the database path; it has the application's servlet
 * context (may be null) and a ModuleClassLoader. The server stand-in creates one per NSF application; a module
 * made for the same database (e.g. by a test that enters the application) is that module. */
package com.ibm.domino.xsp.module.nsf;

import com.ibm.designer.runtime.domino.adapter.ComponentModule;

import javax.servlet.ServletContext;

public class NSFComponentModule extends ComponentModule {
	private final ServletContext servletContext;
	private final ModuleClassLoader classLoader;

	public NSFComponentModule(String databasePath, ServletContext servletContext) {
		super(databasePath);
		this.servletContext = servletContext;
		this.classLoader = new ModuleClassLoader(this, NSFComponentModule.class.getClassLoader());
	}

	public String getDatabasePath() {
		return getModuleName();
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public ModuleClassLoader getModuleClassLoader() {
		return classLoader;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NSFComponentModule && ((NSFComponentModule)o).getModuleName().equals(getModuleName());
	}

	@Override
	public int hashCode() {
		return getModuleName().hashCode();
	}
}
