/*
 * Stand-in for the vendor's com.pelmerio.commons.util.io.Content (not in this repository): a piece of
 * binary content, read once through a stream or copied to one, then closed.
 */
package com.pelmerio.commons.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Content {

	/** A new stream over the bytes (the caller closes it). */
	InputStream createInputStream() throws IOException;

	void copyTo(OutputStream os) throws IOException;

	void close() throws IOException;
}
