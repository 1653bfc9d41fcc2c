/*
 * Wraps a cause as a JsonException, with or without a message and its parameters, and is also a
 * CancelProcessingException for handlers that check that interface.
 */
package com.pelmerio.domino.replicator;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.CancelProcessingException;

public class DominoProcessingException extends JsonException implements CancelProcessingException {
	private static final long serialVersionUID = 1L;
	public DominoProcessingException(Throwable e, String msg, Object... params ) {
		super(e,msg,params);
	}
	public DominoProcessingException(Throwable e) {
		super(e);
	}
}
