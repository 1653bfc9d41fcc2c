/*
 * Stand-in for the vendor's com.pelmerio.commons.mail.MailService (not in this repository): the
 * platform service that sends mail (Platform.getService(MailService.class)).
 */
package com.pelmerio.commons.mail;

public interface MailService {

	/** Sends the message; false when it names no recipient and nothing was sent. */
	public boolean send(MailMessage message) throws MailException;
}
