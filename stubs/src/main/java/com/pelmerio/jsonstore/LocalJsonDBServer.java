/* Stand-in for the vendor's com.pelmerio.jsonstore.LocalJsonDBServer (not in this repository): a JSON store server
 * in this process (sessions are opened through its implementation). */
package com.pelmerio.jsonstore;

import java.util.List;

public interface LocalJsonDBServer {
	List<String> getDatabaseNames();

	boolean databaseExists(String name);
}
