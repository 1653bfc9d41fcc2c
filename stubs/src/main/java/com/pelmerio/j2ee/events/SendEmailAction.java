/*
 * Stand-in for the vendor's com.pelmerio.j2ee.events.SendEmailAction (not in this repository):
 * the DSL's sendEmail action; it builds a MailMessage and sends it through the platform's
 * MailService.
 */
package com.pelmerio.j2ee.events;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.mail.MailMessage;
import com.pelmerio.commons.mail.MailService;
import com.pelmerio.platform.events.EventAction;

public class SendEmailAction implements EventAction {

	private final MailMessage message = new MailMessage();

	public SendEmailAction from(String from) {
		message.setFrom(from);
		return this;
	}

	public SendEmailAction to(String... addresses) {
		for(String a : addresses) {
			message.addTo(a);
		}
		return this;
	}

	public SendEmailAction cc(String... addresses) {
		for(String a : addresses) {
			message.addCc(a);
		}
		return this;
	}

	public SendEmailAction subject(String subject) {
		message.setSubject(subject);
		return this;
	}

	public SendEmailAction text(String text) {
		message.setText(text);
		return this;
	}

	public SendEmailAction html(String html) {
		message.setHtml(html);
		return this;
	}

	@Override
	public void execute() throws Exception {
		MailService mail = Platform.getService(MailService.class);
		if(mail==null) {
			throw new IllegalStateException("No mail service is available");
		}
		if(!mail.send(message)) {
			Platform.log("sendEmail: the message \"{0}\" has no recipient, nothing sent", message.getSubject());
		}
	}
}
