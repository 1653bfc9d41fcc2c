/*
 * Stand-in for the vendor's com.pelmerio.platform.events.EventTrigger (not in this repository):
 * a trigger that an EventBuilderFactory installs and uninstalls. T is the concrete trigger type.
 */
package com.pelmerio.platform.events;

import com.pelmerio.commons.persistence.PersistenceService;

public interface EventTrigger<T extends EventTrigger<?>> {

	/** Where the trigger keeps its state between runs; null lets the trigger choose. */
	public void setPersistenceService(PersistenceService persistenceService);

	public void install();

	public void uninstall();
}
