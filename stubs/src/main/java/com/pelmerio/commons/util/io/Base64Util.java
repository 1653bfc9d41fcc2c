/*
 * Stand-in for the vendor's com.pelmerio.commons.util.io.Base64Util (not in this repository): Base64
 * decoding (line breaks allowed), on java.util.Base64.
 */
package com.pelmerio.commons.util.io;

import java.util.Base64;

public class Base64Util {

	public static byte[] decodeBase64(String base64) {
		return Base64.getMimeDecoder().decode(base64);
	}
}
