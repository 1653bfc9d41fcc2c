package com.pelmerio.domino.resources;

import com.pelmerio.commons.mail.MailException;
import com.pelmerio.commons.mail.MailMessage;
import com.pelmerio.config.mail.MailJava;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Specialized version of {@link MailJava} that properly sends mail in a Domino context.
 * 
 */
public class JavaMailDomino extends MailJava {

	@Override
	protected boolean _send(final MailMessage message) throws MailException {
		// Send with the system ClassLoader as the context ClassLoader, restoring the
		// previous one afterwards
		try {
			// The privileged block lets the context ClassLoader be swapped and mail sent even
			// where a security manager restricts the calling code.
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {
				@Override
				public Boolean run() throws Exception {
					ClassLoader cl = Thread.currentThread().getContextClassLoader();
					try {
						Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
						return sendAsSuper(message);
					} finally {
						// Always restores the caller's loader, even when sending fails.
						Thread.currentThread().setContextClassLoader(cl);
					}
				}
			});
		} catch(PrivilegedActionException e) {
			// Any checked exception from the send arrives wrapped here and is rewrapped as a
			// MailException.
			throw new MailException(e);
		}
	}

	/**
	 * Lets the anonymous action reach the superclass send, which it cannot call directly.
	 */
	@SuppressWarnings("unused")
	private boolean sendAsSuper(MailMessage message) throws MailException {
		return super._send(message);
	}
}
