/*
 * Stand-in for the vendor's com.pelmerio.commons.util.io.StreamUtil (not in this repository):
 * stream helpers, with the members the parts call.
 */
package com.pelmerio.commons.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtil {

	/** Reads the whole stream as UTF-8 text. */
	public static String readString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for(int n; (n = is.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
