/* Stand-in for the vendor's com.pelmerio.commons.services.HttpServiceError (not in this repository): an unchecked
 * error that carries the HTTP status the service dispatcher answers with (see AbstractHttpServiceContext.emitException). */
package com.pelmerio.commons.services;

import com.pelmerio.commons.util.StringUtil;

public class HttpServiceError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int status;

	public HttpServiceError(Throwable cause, int status, String message, Object... params) {
		super(message != null && params.length > 0 ? StringUtil.format(message, params) : message, cause);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public static HttpServiceError error500(Throwable cause) {
		return new HttpServiceError(cause, 500, cause != null ? cause.getMessage() : "Internal server error");
	}

	public static HttpServiceError errorNotFound(Throwable cause, String message, Object... params) {
		return new HttpServiceError(cause, 404, message, params);
	}
}
