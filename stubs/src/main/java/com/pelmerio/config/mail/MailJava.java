/*
 * Stand-in for the vendor's com.pelmerio.config.mail.MailJava (not in this repository): sends
 * mail with javax.mail over SMTP. The platform properties (pelmerio.properties) mail.smtp.host,
 * mail.smtp.port and mail.from (default sender) are handed to the javax.mail session.
 */
package com.pelmerio.config.mail;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.mail.MailException;
import com.pelmerio.commons.mail.MailMessage;
import com.pelmerio.commons.mail.MailService;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailJava implements MailService {

	private static final String[] SESSION_PROPERTIES = {"mail.smtp.host", "mail.smtp.port", "mail.from"};

	@Override
	public boolean send(MailMessage message) throws MailException {
		return _send(message);
	}

	protected boolean _send(MailMessage message) throws MailException {
		if(message.getTo().isEmpty() && message.getCc().isEmpty()) {
			return false;
		}
		Properties props = new Properties();
		for(String name : SESSION_PROPERTIES) {
			String value = Platform.getProperty(name);
			if(value!=null) {
				props.setProperty(name, value);
			}
		}
		try {
			MimeMessage mime = new MimeMessage(Session.getInstance(props));
			if(message.getFrom()!=null) {
				mime.setFrom(new InternetAddress(message.getFrom()));
			} else {
				mime.setFrom();
			}
			mime.setRecipients(Message.RecipientType.TO, addresses(message.getTo()));
			mime.setRecipients(Message.RecipientType.CC, addresses(message.getCc()));
			mime.setSubject(message.getSubject(), "UTF-8");
			if(message.getHtml()!=null) {
				mime.setText(message.getHtml(), "UTF-8", "html");
			} else {
				mime.setText(message.getText()!=null ? message.getText() : "", "UTF-8");
			}
			mime.setSentDate(new Date());
			Transport.send(mime);
			return true;
		} catch(MessagingException ex) {
			throw new MailException(ex);
		}
	}

	private static InternetAddress[] addresses(List<String> list) throws MessagingException {
		InternetAddress[] a = new InternetAddress[list.size()];
		for(int i=0; i<a.length; i++) {
			a[i] = new InternetAddress(list.get(i));
		}
		return a;
	}
}
