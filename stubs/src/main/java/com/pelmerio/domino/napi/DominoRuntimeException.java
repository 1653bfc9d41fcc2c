/* Stand-in for the vendor's native binding (not in this repository): an unchecked Domino error. */
package com.pelmerio.domino.napi;

public class DominoRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int status;

	public DominoRuntimeException(int status, String message) {
		super(message);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
