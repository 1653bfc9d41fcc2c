/*
 * Gives the inherited replication information service its fixed title through a getTitle override
 * only.
 */
package com.pelmerio.domino.jstore.servlet.services;

import com.pelmerio.jsonstore.services.replication.ReplicationInformationService;

public class DominoReplicationInformationService extends ReplicationInformationService {
    @Override
    protected String getTitle() {
        return "Pelmerio synchronization service";
    }
}
