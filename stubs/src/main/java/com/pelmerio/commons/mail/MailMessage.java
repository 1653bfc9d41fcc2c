/*
 * Stand-in for the vendor's com.pelmerio.commons.mail.MailMessage (not in this repository): the
 * sender, recipients, subject and a text or HTML body of a mail.
 */
package com.pelmerio.commons.mail;

import java.util.ArrayList;
import java.util.List;

public class MailMessage {

	private String from;
	private final List<String> to = new ArrayList<String>();
	private final List<String> cc = new ArrayList<String>();
	private String subject;
	private String text;
	private String html;

	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}

	public List<String> getTo() {
		return to;
	}
	public void addTo(String address) {
		to.add(address);
	}

	public List<String> getCc() {
		return cc;
	}
	public void addCc(String address) {
		cc.add(address);
	}

	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}

	/** When set, the mail is sent as HTML with this body instead of the text. */
	public String getHtml() {
		return html;
	}
	public void setHtml(String html) {
		this.html = html;
	}
}
