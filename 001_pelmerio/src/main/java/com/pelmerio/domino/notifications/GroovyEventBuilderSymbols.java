/*
 * Extension point through which modules add name-to-class entries to the DSL vocabulary.
 */
package com.pelmerio.domino.notifications;

import java.util.Map;

public interface GroovyEventBuilderSymbols {

	public void addGroovySymbols(Map<String,Class<?>> symbols);
}
