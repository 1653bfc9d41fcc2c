package com.pelmerio.domino.analysis.nsf;

import com.pelmerio.design.analysis.impl.AbstractACLEntry;

import java.util.Collection;

/**
 * Implements {@link ACLEntry} to be compatible with NSF reading.
 */
public class NSFAnalysisACLEntry extends AbstractACLEntry {

    /**
     * Type is 0 anonymous, 1 default, 2 group or 4 person; rights is the bit set built in
     * NSFAnalysisACL.
     */
    public NSFAnalysisACLEntry(int type, String id, int rights, Collection<String> roles) {
        super(type, id, rights, roles);
    }

}
