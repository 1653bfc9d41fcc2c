/* Stand-in for the vendor's native binding (not in this repository): a formula that does not compile. */
package com.pelmerio.domino.napi.wrap;

public class FormulaException extends Exception {
	private static final long serialVersionUID = 1L;

	public FormulaException(String message, Throwable cause) {
		super(message, cause);
	}
}
