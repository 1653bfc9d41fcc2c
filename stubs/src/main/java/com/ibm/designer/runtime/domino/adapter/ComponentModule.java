/* Stand-in for IBM's com.ibm.designer.runtime.domino.adapter.ComponentModule (not in this repository): an
 * application module of the HTTP task, known by its name. */
package com.ibm.designer.runtime.domino.adapter;

public abstract class ComponentModule {
	private final String moduleName;

	protected ComponentModule(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getModuleName() {
		return moduleName;
	}
}
