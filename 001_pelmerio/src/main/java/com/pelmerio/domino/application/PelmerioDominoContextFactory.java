/*
 * Context factory whose find returns the current context already cast to the Domino context type.
 */
package com.pelmerio.domino.application;

import com.pelmerio.j2ee.application.PelmerioJ2EEContextFactory;

public final class PelmerioDominoContextFactory extends PelmerioJ2EEContextFactory {
	public PelmerioDominoContextFactory() {
	}
	@Override
	public PelmerioDominoContext find() {
		return (PelmerioDominoContext)super.find();
	}
}
