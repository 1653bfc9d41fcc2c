/* Stand-in for IBM's com.ibm.domino.xsp.module.nsf.ModuleClassLoader (not in this repository): the class loader
 * of an NSF application's code. The stand-in's applications have no classes of their own in the database, so it
 * delegates everything to its parent; it knows its module (read by the parts through reflection). */
package com.ibm.domino.xsp.module.nsf;

public class ModuleClassLoader extends ClassLoader {
	private final NSFComponentModule module;

	public ModuleClassLoader(NSFComponentModule module, ClassLoader parent) {
		super(parent);
		this.module = module;
	}
}
