/* Stand-in for the vendor's native binding (not in this repository): an error of the Domino C API with
 * its status code. The stand-in raises the codes listed here. */
package com.pelmerio.domino.napi;

import java.text.MessageFormat;

public class DominoException extends Exception {
	private static final long serialVersionUID = 1L;

	public static final int ERR_FILE_NOT_FOUND = 0x0103;
	public static final int ERR_NOACCESS = 0x0FD8;
	public static final int ERR_INVALID_NOTE = 0x0226;
	public static final int ERR_NOTE_DELETED = 0x0227;
	public static final int ERR_FORMULA = 0x0500;
	public static final int ERR_DB_BUSY = 716;
	public static final int ERR_CANCEL = 0x0AD0;
	public static final int ERR_MQ_QUITTING = 1126;
	public static final int ERR_NO_SUCH_MQ = 1127;
	public static final int ERR_NOT_SUPPORTED = 0x0230;
	public static final int ERR_IO = 0x0104;

	private final int status;

	public DominoException(int status, String message) {
		super(message);
		this.status = status;
	}

	public DominoException(Throwable cause) {
		super(cause==null ? null : cause.getMessage(), cause);
		this.status = cause instanceof DominoException ? ((DominoException)cause).status : ERR_IO;
	}

	public DominoException(Throwable cause, int status, String message, Object... params) {
		super(MessageFormat.format(message, params), cause);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
