/*
 * Stand-in for the vendor's com.pelmerio.j2ee.services.notifications.PushNotificationService (not
 * in this repository): the platform service that pushes a notification to users' devices; an
 * application provides it as the managed bean "pelmerio/push-notifications".
 */
package com.pelmerio.j2ee.services.notifications;

import java.util.List;

public interface PushNotificationService {

	public void sendNotification(List<String> users, String title, String text) throws Exception;
}
