package com.pelmerio.domino.jstore;

import com.pelmerio.jsonstore.replication.ReplicationProfile;

/**
 * Java bean used as a holder for replication  profile settings specific to Domino.
 */
public class ReplicationProfileDomino extends ReplicationProfile {

    /**
     * New Domino profiles have social data turned off by default.
     */
    public ReplicationProfileDomino() {
        // Disable social data
        setDisableSocial(true);
    }
}
