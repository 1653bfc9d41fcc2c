/* Stand-in for the vendor's com.pelmerio.commons.json.JsonException (not in this repository): the checked
 * exception of JSON parsing, serialization and the JSON store; the message may hold {0}-style parameters. */
package com.pelmerio.commons.json;

import com.pelmerio.commons.util.StringUtil;

public class JsonException extends Exception {
	private static final long serialVersionUID = 1L;

	public JsonException(Throwable cause) {
		super(cause);
	}

	public JsonException(Throwable cause, String message, Object... params) {
		super(params.length > 0 ? StringUtil.format(message, params) : message, cause);
	}
}
