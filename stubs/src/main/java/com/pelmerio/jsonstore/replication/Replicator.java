/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.Replicator (not in this repository): replicates between
 * two sides: push sends the source side's changes to the target side, pull the other way. */
package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.json.JsonException;

public interface Replicator {
	void push(ReplicationOptions options) throws JsonException;

	void pull(ReplicationOptions options) throws JsonException;
}
