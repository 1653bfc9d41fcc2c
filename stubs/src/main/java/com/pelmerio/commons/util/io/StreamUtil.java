/*
 * Stand-in for the vendor's com.pelmerio.commons.util.io.StreamUtil (not in this repository):
 * stream helpers, with the members the parts call.
 */
package com.pelmerio.commons.util.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtil {

	/** Reads the whole stream as UTF-8 text. */
	public static String readString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStream(is, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Copies what is left of the input to the output (neither is closed); returns the byte count. */
	public static long copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		long count = 0;
		for(int n; (n = is.read(buffer)) > 0; ) {
			os.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	/** Closes quietly; null is allowed. */
	public static void close(Closeable c) {
		if(c!=null) {
			try {
				c.close();
			} catch(IOException ex) {
				// Nothing to do: the stream is done with
			}
		}
	}
}
