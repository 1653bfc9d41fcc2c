/*
 * Holds only the library id as a public constant, with no other members or behaviour.
 */
package com.pelmerio.domino.xsp;

/**
 * The XPages library of this plug-in: an application that lists its id in its
 * "xsp.library.depends" property gets a Pelmerio application.
 */
public class PelmerioLibrary {
	public static final String LIBRARY_ID = "com.pelmerio.domino.xsp.library"; //$NON-NLS-1$
}
