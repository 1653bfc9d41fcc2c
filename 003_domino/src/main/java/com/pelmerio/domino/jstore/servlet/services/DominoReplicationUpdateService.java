/*
 * Applies pushed replication updates to a Domino database. For each request, createReplicator
 * pairs two factories: a local one whose target writes into the database named by the session and
 * path, and an HTTP POST one that reads the incoming stream for the given source id.
 */
package com.pelmerio.domino.jstore.servlet.services;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.domino.jstore.DominoDatabaseAdapter;
import com.pelmerio.domino.jstore.ReplicationTargetDomino;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.BaseReplicator;
import com.pelmerio.jsonstore.replication.Replicator;
import com.pelmerio.jsonstore.replication.ReplicatorLocal;
import com.pelmerio.jsonstore.replication.http.service.ReplicatorHttpPostFactory;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;
import com.pelmerio.jsonstore.replication.impl.ReplicationTarget;
import com.pelmerio.jsonstore.services.replication.ReplicationUpdateService;

import java.io.InputStream;

public class DominoReplicationUpdateService extends ReplicationUpdateService {
	private DominoDatabaseAdapter adapter;
	private NSFSession session;
	private String dbPath;

	/**
	 * This is an inner class, not a static one, so each target it creates uses the enclosing
	 * service's session, path and adapter. It serves only as the receiving side of replication.
	 */
	public class DominoReplicator extends BaseReplicator.ReplicatorLocalFactory {
		private String sourceId;
		
		public DominoReplicator(String sourceId) {
			this.sourceId = sourceId;
		}

        @Override
        public ReplicationSource createReplicationSource() throws JsonException {
            // This side only receives changes, so asking it for a source always throws.
            throw new JsonDBException(null,"Not supported as a target source"); 
        }

        @Override
        public ReplicationTarget createReplicationTarget() throws JsonException {
            try {
                // Any constructor failure is wrapped to fit the JsonException signature.
                return new ReplicationTargetDomino(session, dbPath, adapter, sourceId);
            }catch(Exception e) {
                throw new JsonDBException(e);
            }
		}
	}

	public DominoReplicationUpdateService(DominoDatabaseAdapter adapter, NSFSession session, String dbPath) {
		this.adapter = adapter;
		this.session = session;
		this.dbPath = dbPath;
	}

	@Override
	protected Replicator createReplicator(String sourceId, InputStream is)
			throws JsonException {
        return new ReplicatorLocal(new DominoReplicator(sourceId),new ReplicatorHttpPostFactory(sourceId,is));
	}

}
