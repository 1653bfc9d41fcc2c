/*
 * Stand-in for the vendor's com.pelmerio.commons.mail.MailException (not in this repository):
 * a failure while sending mail.
 */
package com.pelmerio.commons.mail;

public class MailException extends Exception {

	private static final long serialVersionUID = 1L;

	public MailException(Throwable cause) {
		super(cause!=null ? cause.getMessage() : null, cause);
	}
}
