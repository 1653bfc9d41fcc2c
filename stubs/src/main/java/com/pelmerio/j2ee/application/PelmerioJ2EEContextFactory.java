/* Stand-in for the vendor's com.pelmerio.j2ee.application.PelmerioJ2EEContextFactory (not in this repository):
 * the context factory of servlet-served applications; it narrows the found context. */
package com.pelmerio.j2ee.application;

import com.pelmerio.platform.PelmerioContextFactory;

public class PelmerioJ2EEContextFactory extends PelmerioContextFactory {
	@Override
	public PelmerioJ2EEContext find() {
		return (PelmerioJ2EEContext)super.find();
	}
}
