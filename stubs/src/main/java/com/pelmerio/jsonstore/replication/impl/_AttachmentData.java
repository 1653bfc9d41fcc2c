/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.impl._AttachmentData (not in this repository): the
 * metadata a target writes with an attachment. */
package com.pelmerio.jsonstore.replication.impl;

import java.util.Date;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Attachment;

public class _AttachmentData {
	public final String mimeType;
	public final long mdate;

	public _AttachmentData(Attachment source) throws JsonException {
		this.mimeType = source.getMimeType();
		Date d = source.getLastModificationDate();
		this.mdate = d != null ? d.getTime() : 0;
	}
}
