/*
 * Stand-in for the vendor's com.pelmerio.ibm.watson.work.events.WatsonWorkNotificationAction (not
 * in this repository): the DSL's watsonWorkNotification action. The remote chat service can't be
 * had, so this plain stand-in writes the message it would post to the platform log.
 */
package com.pelmerio.ibm.watson.work.events;

import com.pelmerio.commons.Platform;
import com.pelmerio.platform.events.EventAction;

public class WatsonWorkNotificationAction implements EventAction {

	private String space;
	private String title;
	private String text;

	public WatsonWorkNotificationAction space(String space) {
		this.space = space;
		return this;
	}

	public WatsonWorkNotificationAction title(String title) {
		this.title = title;
		return this;
	}

	public WatsonWorkNotificationAction text(String text) {
		this.text = text;
		return this;
	}

	@Override
	public void execute() {
		if(space==null) {
			throw new IllegalStateException("watsonWorkNotification: no space given");
		}
		Platform.log("watsonWorkNotification to space {0}: {1}: {2}", space, title, text);
	}
}
