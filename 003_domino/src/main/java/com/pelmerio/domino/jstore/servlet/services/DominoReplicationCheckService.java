/*
 * Domino variant of the replication check service, built from an adapter factory and a database
 * name, whose checkDatabase override has an empty body.
 */
package com.pelmerio.domino.jstore.servlet.services;

import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.domino.jstore.DominoDatabaseAdapterFactory;
import com.pelmerio.jsonstore.services.replication.ReplicationCheckService;

public class DominoReplicationCheckService extends ReplicationCheckService {

    public DominoReplicationCheckService(DominoDatabaseAdapterFactory adapterFactory, String database) {
    }

    @Override
    protected void checkDatabase(HttpServiceContext context) {
    }
}
