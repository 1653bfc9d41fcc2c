/*
 * Supplies script text by name and the class loader for compiling scripts.
 */
package com.pelmerio.domino.dsl;

import java.io.IOException;

public interface DSLScriptLoader {
	String loadScript(String name) throws IOException;
	ClassLoader getClassLoader();
}
