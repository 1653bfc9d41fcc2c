/*
 * Stand-in for the vendor's com.pelmerio.platform.events.builder.EventBuilder (not in this
 * repository): creates the triggers that an EventBuilderFactory installs.
 */
package com.pelmerio.platform.events.builder;

import com.pelmerio.platform.events.EventTrigger;

import java.util.List;

public abstract class EventBuilder {

	/** Adds the triggers this builder defines to the list. */
	protected abstract void createTriggers(List<EventTrigger<?>> triggers);
}
