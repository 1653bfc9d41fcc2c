/* Stand-in for the vendor's com.pelmerio.jsonstore.Session (not in this repository): a user's (or the system's)
 * access to the databases of a JSON store server, for one instance. */
package com.pelmerio.jsonstore;

import java.io.Closeable;
import java.io.IOException;

import com.pelmerio.commons.json.JsonException;

public interface Session extends Closeable {
	/** The deployed database of that name; JsonDBException if there is none. */
	Database getDatabase(String name) throws JsonException;

	@Override
	void close() throws IOException;
}
