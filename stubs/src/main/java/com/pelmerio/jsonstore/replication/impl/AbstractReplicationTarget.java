/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.impl.AbstractReplicationTarget (not in this
 * repository): the base of the replication targets. */
package com.pelmerio.jsonstore.replication.impl;

public abstract class AbstractReplicationTarget implements ReplicationTarget {
}
