/* Stand-in for the vendor's native binding (not in this repository): one part of a MIME item, its
 * headers read with javax.mail. */
package com.pelmerio.domino.napi.struct;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

public class MIME_PART extends BaseStruct {
	private final byte[] body;

	public MIME_PART(String headers, byte[] body) {
		super((headers==null ? "" : headers.trim()+"\r\n\r\n").getBytes(StandardCharsets.UTF_8), 0);
		this.body = body;
	}

	public InternetHeaders getInternetHeaders() throws MessagingException {
		return new InternetHeaders(new ByteArrayInputStream(data));
	}

	public ContentType getContentType() throws MessagingException {
		String h = getInternetHeaders().getHeader("Content-Type", null);
		return h==null ? null : new ContentType(h);
	}

	public ContentDisposition getContentDisposition() throws MessagingException {
		String h = getInternetHeaders().getHeader("Content-Disposition", null);
		return h==null ? null : new ContentDisposition(h);
	}

	public MimeBodyPart toMimeBodyPart() throws MessagingException {
		return new MimeBodyPart(getInternetHeaders(), body);
	}
}
