/*
 * Answers replication date and replica id requests for one Domino database, identified by a
 * session and a path. The date lookup goes to DominoAccessor together with the adapter, the source
 * id and the profile. The replica id is read from a database handle that is opened on each call
 * and freed before returning.
 */
package com.pelmerio.domino.jstore.servlet.services;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.domino.jstore.DominoAccessor;
import com.pelmerio.domino.jstore.DominoDatabaseAdapter;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.services.replication.ReplicationDateService;

/**
 * This service allows to return the date of last replication of a database for a given source.
 */
public class DominoReplicationDateService extends ReplicationDateService {
    private final DominoDatabaseAdapter adapter;
    private final NSFSession session;
    private final String dbPath;
    
    public DominoReplicationDateService(DominoDatabaseAdapter adapter, NSFSession session, String dbPath) {
        this.adapter = adapter;
        this.session = session;
        this.dbPath = dbPath;
    }
    
    @Override
    protected long getReplicationDate(String sourceId, String profile) throws JsonException {
        return DominoAccessor.getReplicationDate(session, dbPath, adapter, sourceId, profile);
    }

    @Override
    protected String getReplicaId() throws JsonException {
        // Any failure, whether opening the database or reading its id, is wrapped in
        // JsonDBException; the finally block frees the handle on both the normal and the failing
        // path.
        try {
            NSFDatabase database = session.getDatabase(dbPath);
            try {
                return DominoAccessor.getReplicaId(database);
            } finally {
                database.free();
            }
        } catch(Exception e) {
            throw new JsonDBException(e);
        }
    }
}
