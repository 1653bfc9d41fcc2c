package com.pelmerio.domino.replicator.util;

/**
 * Identifies what invoked a replication run.
 */
public enum ReplicationTrigger {
    SCHEDULED, //perform replication when called from agent scheduler
    MANUAL, //perform replication when called from agent manually run
    EM; //perform replication when called from extension manager
}
