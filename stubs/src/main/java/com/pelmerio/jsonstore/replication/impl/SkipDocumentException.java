/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.impl.SkipDocumentException (not in this repository):
 * a target that won't take a document throws it (possibly wrapped); the replication skips that document. */
package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.json.JsonException;

public class SkipDocumentException extends JsonException {
	private static final long serialVersionUID = 1L;

	public SkipDocumentException(Throwable cause) {
		super(cause, "Document skipped");
	}
}
