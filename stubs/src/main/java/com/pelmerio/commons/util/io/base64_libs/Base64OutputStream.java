/*
 * Stand-in for the vendor's com.pelmerio.commons.util.io.base64_libs.Base64OutputStream (not in this
 * repository): writes the Base64 text of the bytes written to it (on java.util.Base64); close()
 * writes the last bytes and closes the target.
 */
package com.pelmerio.commons.util.io.base64_libs;

import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.util.Base64;

public class Base64OutputStream extends FilterOutputStream {

	public Base64OutputStream(OutputStream out) {
		super(Base64.getEncoder().wrap(out));
	}
}
