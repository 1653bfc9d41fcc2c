/*
 * Stand-in for the vendor's com.pelmerio.platform.events.builder.EventBuilderFactory (not in this
 * repository): installs the triggers its builder creates, giving them the persistence service,
 * and uninstalls them.
 */
package com.pelmerio.platform.events.builder;

import com.pelmerio.commons.persistence.PersistenceService;
import com.pelmerio.platform.events.EventTrigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventBuilderFactory {

	private final EventBuilder builder;
	private final PersistenceService persistenceService;
	private List<EventTrigger<?>> triggers = Collections.emptyList();

	public EventBuilderFactory(EventBuilder builder, PersistenceService persistenceService) {
		this.builder = builder;
		this.persistenceService = persistenceService;
	}

	public EventBuilder getBuilder() {
		return builder;
	}

	/** The installed triggers (empty when not installed). */
	public synchronized List<EventTrigger<?>> getTriggers() {
		return triggers;
	}

	public synchronized void install() {
		uninstall();
		List<EventTrigger<?>> list = new ArrayList<EventTrigger<?>>();
		builder.createTriggers(list);
		for(EventTrigger<?> t : list) {
			t.setPersistenceService(persistenceService);
			t.install();
		}
		triggers = Collections.unmodifiableList(list);
	}

	public synchronized void uninstall() {
		for(EventTrigger<?> t : triggers) {
			t.uninstall();
		}
		triggers = Collections.emptyList();
	}
}
