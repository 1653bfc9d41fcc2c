/*
 * Sets up a BaseReplicator for replication between Domino and a remote HTTP endpoint. The
 * constructor builds both factories from one adapter and instance id. The wrap hooks put logging
 * wrappers around the source and target only when the replicator logger has debug enabled, and
 * otherwise pass them through unchanged.
 */
package com.pelmerio.domino.replicator;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.domino.jstore.DominoDatabaseAdapter;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.jsonstore.replication.BaseReplicator;
import com.pelmerio.jsonstore.replication.impl.LoggingReplicationSourceWrapper;
import com.pelmerio.jsonstore.replication.impl.LoggingReplicationTargetWrapper;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;
import com.pelmerio.jsonstore.replication.impl.ReplicationTarget;

/**
 * Replicates between the local Domino database, passed as the first factory, and a remote Pelmerio
 * server reached through the HTTP client, passed as the second.
 */
public class ReplicatorDominoFromHttp extends BaseReplicator {

    /**
     * The HTTP client's base URL becomes the Domino factory's database id, which
     * ReplicatorLocalDominoFactory passes to the Domino replication target. The adapter's database
     * name selects the remote database.
     */
    public ReplicatorDominoFromHttp(NSFSession nsfSession, DominoDatabaseAdapter adapter, HttpClient httpClient, String instanceId) {
        super(
                new ReplicatorLocalDominoFactory(nsfSession,adapter, instanceId, httpClient.getBaseUrl()),
                new ReplicatorHttpFactory(httpClient, adapter.getDbName(),instanceId)
                );
    }

    @Override
    public ReplicationSource wrapSource(ReplicationSource source) throws JsonException {
        Logger log = getLogger();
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
        // Both wrap hooks read this logger, so its debug level alone turns the wrappers on or off.
        return ReplicatorLog.REPLICATOR;
    }
}
