/*
 * Stand-in for the vendor's com.pelmerio.commons.util.io.content.EmptyContent (not in this
 * repository): content without bytes.
 */
package com.pelmerio.commons.util.io.content;

import com.pelmerio.commons.util.io.Content;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class EmptyContent implements Content {

	@Override
	public InputStream createInputStream() {
		return new ByteArrayInputStream(new byte[0]);
	}

	@Override
	public void copyTo(OutputStream os) {
	}

	@Override
	public void close() {
	}
}
