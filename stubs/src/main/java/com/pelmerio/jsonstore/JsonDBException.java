/* Stand-in for the vendor's com.pelmerio.jsonstore.JsonDBException (not in this repository): an error of the JSON
 * store or of a replication. */
package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;

public class JsonDBException extends JsonException {
	private static final long serialVersionUID = 1L;

	public JsonDBException(Throwable cause) {
		super(cause);
	}

	public JsonDBException(Throwable cause, String message, Object... params) {
		super(cause, message, params);
	}
}
