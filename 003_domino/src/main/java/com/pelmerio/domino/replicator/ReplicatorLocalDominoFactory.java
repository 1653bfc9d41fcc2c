/*
 * Supplies Domino replication endpoints. Each create call builds a new ReplicationSourceDomino or
 * ReplicationTargetDomino over the same session and adapter, and resolves the NSF name when it is
 * called. The source receives the instance id, while the target receives the database id given at
 * construction.
 */
package com.pelmerio.domino.replicator;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.jstore.DominoDatabaseAdapter;
import com.pelmerio.domino.jstore.ReplicationSourceDomino;
import com.pelmerio.domino.jstore.ReplicationTargetDomino;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.jsonstore.replication.BaseReplicator;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;
import com.pelmerio.jsonstore.replication.impl.ReplicationTarget;

public class ReplicatorLocalDominoFactory extends BaseReplicator.ReplicatorLocalFactory {
    private final NSFSession nsfSession;
    private final DominoDatabaseAdapter adapter;
    private final String instanceId;
    private final String databaseId;

    public ReplicatorLocalDominoFactory(NSFSession nsfSession, DominoDatabaseAdapter adapter, String instanceId, String databaseId) {
        this.nsfSession = nsfSession;
        this.adapter = adapter;
        this.databaseId = databaseId;
        this.instanceId = instanceId;
    }


    @Override
    public ReplicationSource createReplicationSource() throws JsonException {
        return new ReplicationSourceDomino(nsfSession, _getEffectiveNsfName(), adapter, instanceId);
    }

    @Override
    public ReplicationTarget createReplicationTarget() throws JsonException {
        return new ReplicationTargetDomino(nsfSession, _getEffectiveNsfName(), adapter, databaseId);
    }

    /**
     * A null or empty instance id is replaced by adapter.getInstanceId(null) before getNsfName, so
     * the NSF name then comes from the adapter's own instance id. The stored field is not changed.
     */
    private String _getEffectiveNsfName() throws JsonException { 
        String effectiveInstanceId = instanceId;
        if(StringUtil.isEmpty(effectiveInstanceId)) {
            effectiveInstanceId = adapter.getInstanceId(null);
        }

        return adapter.getNsfName(effectiveInstanceId);
    }
}
