/*
 * Stand-in for the vendor's com.pelmerio.commons.util.io.content.InputStreamContent (not in this
 * repository): the content of an input stream.
 */
package com.pelmerio.commons.util.io.content;

import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamContent implements Content {

	private final InputStream is;

	public InputStreamContent(InputStream is) {
		this.is = is;
	}

	@Override
	public InputStream createInputStream() {
		return is;
	}

	@Override
	public void copyTo(OutputStream os) throws IOException {
		StreamUtil.copyStream(is, os);
	}

	@Override
	public void close() throws IOException {
		is.close();
	}
}
