/*
 * Supplies a fixed title string to the inherited replication information service by overriding
 * getTitle alone.
 */
package com.pelmerio.domino.jstore.servlet.services;

import com.pelmerio.jsonstore.services.replication.ReplicationInformationService;

public class DominoInformationService extends ReplicationInformationService {
    @Override
    protected String getTitle() {
        return "Pelmerio synchronization service";
    }
}
