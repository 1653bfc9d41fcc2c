package com.pelmerio.domino.jstore.converters;

/**
 * Thrown when a Domino document cannot be converted.
 */
public class UnconvertibleDocumentException extends RuntimeException {
	/**
	 * Unchecked, so it can escape conversion methods that declare only JsonException.
	 */
	private static final long serialVersionUID = 1L;

	public UnconvertibleDocumentException() {
	}

	public UnconvertibleDocumentException(String message) {
		super(message);
	}

	public UnconvertibleDocumentException(Throwable cause) {
		super(cause);
	}
}
