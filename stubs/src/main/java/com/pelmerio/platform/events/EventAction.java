/*
 * Stand-in for the vendor's com.pelmerio.platform.events.EventAction (not in this repository):
 * an action (mail, notification...) that a trigger's handler runs once it is configured.
 */
package com.pelmerio.platform.events;

public interface EventAction {

	public void execute() throws Exception;
}
