/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.impl.CancelReplicationException (not in this
 * repository): stops a whole replication (a document error only skips that document). */
package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.util.CancelProcessingException;
import com.pelmerio.jsonstore.JsonDBException;

public class CancelReplicationException extends JsonDBException implements CancelProcessingException {
	private static final long serialVersionUID = 1L;

	public CancelReplicationException(Throwable cause, String message, Object... params) {
		super(cause, message, params);
	}
}
