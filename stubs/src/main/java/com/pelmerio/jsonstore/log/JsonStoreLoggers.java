/* Stand-in for the vendor's com.pelmerio.jsonstore.log.JsonStoreLoggers (not in this repository): the loggers of
 * the JSON store's replication targets. */
package com.pelmerio.jsonstore.log;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.Logger;

public class JsonStoreLoggers {
	public static final Logger JSONSTORE_TARGET = Platform.logManager("jsonstore.target");
	public static final Logger JSONSTORE_TARGET_JDBC = Platform.logManager("jsonstore.target.jdbc");
}
