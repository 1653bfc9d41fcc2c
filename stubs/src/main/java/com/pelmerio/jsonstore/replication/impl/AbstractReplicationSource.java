/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.impl.AbstractReplicationSource (not in this
 * repository): the base of the replication sources. */
package com.pelmerio.jsonstore.replication.impl;

import java.io.IOException;

public abstract class AbstractReplicationSource implements ReplicationSource {
	@Override
	public void close() throws IOException {
	}
}
