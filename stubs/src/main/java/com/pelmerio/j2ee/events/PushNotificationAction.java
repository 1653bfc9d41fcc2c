/*
 * Stand-in for the vendor's com.pelmerio.j2ee.events.PushNotificationAction (not in this
 * repository): the DSL's pushNotification action, handed to the platform's
 * PushNotificationService.
 */
package com.pelmerio.j2ee.events;

import com.pelmerio.commons.Platform;
import com.pelmerio.j2ee.services.notifications.PushNotificationService;
import com.pelmerio.platform.events.EventAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PushNotificationAction implements EventAction {

	private final List<String> users = new ArrayList<String>();
	private String title;
	private String text;

	public PushNotificationAction to(String... users) {
		this.users.addAll(Arrays.asList(users));
		return this;
	}

	public PushNotificationAction title(String title) {
		this.title = title;
		return this;
	}

	public PushNotificationAction text(String text) {
		this.text = text;
		return this;
	}

	@Override
	public void execute() throws Exception {
		PushNotificationService svc = Platform.getService(PushNotificationService.class);
		if(svc==null) {
			throw new IllegalStateException("No push notification service is available (bean pelmerio/push-notifications)");
		}
		svc.sendNotification(users, title, text);
	}
}
