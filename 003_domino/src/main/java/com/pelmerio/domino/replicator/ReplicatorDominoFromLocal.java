/*
 * Sets up a BaseReplicator between a local Pelmerio Database and a Domino database. The local
 * database's id becomes the Domino factory's database id. Source and target get logging wrappers
 * only when debug is enabled.
 */
package com.pelmerio.domino.replicator;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.domino.jstore.DominoDatabaseAdapter;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.replication.BaseReplicator;
import com.pelmerio.jsonstore.replication.impl.LoggingReplicationSourceWrapper;
import com.pelmerio.jsonstore.replication.impl.LoggingReplicationTargetWrapper;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;
import com.pelmerio.jsonstore.replication.impl.ReplicationTarget;

/**
 * Replicates between a local Pelmerio database, passed as the first factory, and the Domino
 * database, passed as the second.
 */
public class ReplicatorDominoFromLocal extends BaseReplicator {


    /**
     * The id is read inside the super(...) argument list, where no try block can catch the checked
     * JsonException. A failure gives an empty id instead of aborting construction.
     */
    private static String getId(Database sourceDatabase) {
        try {
            return sourceDatabase.getId();
        }catch (JsonException ex) {
            return "";
        }
    }

    /**
     * sourceDatabase must be non-null, because getId dereferences it before the superclass
     * constructor runs.
     */
    public ReplicatorDominoFromLocal(NSFSession nsfSession, DominoDatabaseAdapter adapter, String instanceId, Database sourceDatabase) {
        super(
                new ReplicatorLocalDatabaseFactory(sourceDatabase),
                new ReplicatorLocalDominoFactory(nsfSession, adapter, instanceId, getId(sourceDatabase))
                );
    }

    @Override
    public ReplicationSource wrapSource(ReplicationSource source) throws JsonException {
        Logger log = getLogger();
        // Wrappers are created only at debug level, so normal runs replicate against the unwrapped
        // source and target.
        if (log!=null && log.isDebugEnabled()) {
            return new LoggingReplicationSourceWrapper(source, getLogger());
        } else {
            return source;
        }
    }

    @Override
    public ReplicationTarget wrapTarget(ReplicationTarget target) throws JsonException {
        Logger log = getLogger();
        if (log!=null && log.isDebugEnabled()) {
            return new LoggingReplicationTargetWrapper(target, getLogger());
        } else {
            return target;
        }
    }

    @Override
    public Logger getLogger() {
        return ReplicatorLog.REPLICATOR;
    }
}
