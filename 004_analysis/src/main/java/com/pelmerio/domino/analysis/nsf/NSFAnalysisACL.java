/*
 * Copies a database ACL into immutable analysis data when it is constructed. Each native entry has
 * its access level turned into a bit mask of rights, gains a delete bit unless NODELETE is set,
 * and gets a type code. Its roles have their brackets stripped before it is stored as an
 * NSFAnalysisACLEntry. The ACL's own role list gets the same normalization, and the last-modified
 * time is kept as milliseconds. The getters hand out read-only list views and a new Date, so
 * callers cannot change the stored state through them.
 */
package com.pelmerio.domino.analysis.nsf;

import com.pelmerio.commons.util.NotImplementedException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.design.analysis.ACL;
import com.pelmerio.design.analysis.ACLEntry;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.enums.ACLEntryFlag;
import com.pelmerio.domino.napi.enums.ACLLevel;
import com.pelmerio.domino.napi.wrap.NSFACL;
import com.pelmerio.domino.napi.wrap.NSFACLEntry;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.jsonstore.meta._DatabaseACL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Implements {@link ACL} wrapping a Domino ACL.
 */
public class NSFAnalysisACL implements ACL {
    private List<ACLEntry> entries;
    private List<String> roles;
    private long lastModified;

    public NSFAnalysisACL(NSFDatabase database) throws DominoException {
        NSFACL acl = database.getACL();
        
        List<NSFACLEntry> aclEntries = acl.getEntries();
        // Presized to the native entry count, since each native entry yields exactly one analysis
        // entry.
        this.entries = new ArrayList<ACLEntry>(aclEntries.size());
        for(NSFACLEntry aclEntry : aclEntries) {
            
            // Determine the rights
            int access;
            // Levels map onto the cumulative right bits, e.g. EDITOR gives 1|2|4 = 7; MANAGER
            // adds the manage bit, and any other level throws.
            switch(aclEntry.getAccessLevel()) {
            case NOACCESS: access=DatabaseACLProxy.ACL_NOACCESS; break;
            case DEPOSITOR: access=DatabaseACLProxy.ACL_CREATE; break;
            case READER: access=DatabaseACLProxy.ACL_READ; break;
            case AUTHOR: access=DatabaseACLProxy.ACL_READ|DatabaseACLProxy.ACL_CREATE; break;
            case EDITOR: access=DatabaseACLProxy.ACL_READ|DatabaseACLProxy.ACL_CREATE|DatabaseACLProxy.ACL_UPDATE; break;
            case DESIGNER: access=DatabaseACLProxy.ACL_READ|DatabaseACLProxy.ACL_CREATE|DatabaseACLProxy.ACL_UPDATE; break;
            case MANAGER: access=DatabaseACLProxy.ACL_READ|DatabaseACLProxy.ACL_CREATE|DatabaseACLProxy.ACL_UPDATE|DatabaseACLProxy.ACL_MANAGE; break;
            // An unlisted level aborts the whole constructor, so no partially built ACL is ever
            // returned.
            default: throw new NotImplementedException("No handler implemented for ACL level {0}", aclEntry.getAccessLevel());
            }
            Set<ACLEntryFlag> flags = aclEntry.getFlags();
            // Above DEPOSITOR the delete bit is added unless NODELETE is set, e.g. AUTHOR becomes
            // 1|2|8 = 11, and DESIGNER without NODELETE becomes 15.
            if(aclEntry.getAccessLevel().isGreaterThan(ACLLevel.DEPOSITOR) && !flags.contains(ACLEntryFlag.NODELETE)) {
                access |= DatabaseACLProxy.ACL_DELETE;
            }
            
            // Determine the entry type: 0 anonymous, 1 default, 2 group, 4 person
            int type=0;
            // The checks are ordered, so the default entry is typed 1 even if it also carries
            // GROUP or PERSON flags. An entry with neither flag falls through and is treated like
            // a person.
            if(aclEntry.isDefaultEntry()) {
                type = 1;
            } else if(aclEntry.isAnonymous()) {
                type = 0;
            } else if(flags.contains(ACLEntryFlag.GROUP)) {
                type = 2;
            } else if(flags.contains(ACLEntryFlag.PERSON)) {
                type = 4;
            } else {
                // TODO log something
                type = 4;
            }
            
            // Build the role list, sans roles keyword
            List<String> userRoles = new ArrayList<String>();
            for(String userRole : aclEntry.getRoles()) {
                String role = normalizeRole(userRole);
                // Roles that normalize to nothing are dropped. For example, "[]" becomes an empty
                // string and is skipped, and a null role yields null.
                if(StringUtil.isNotEmpty(role)) {
                    userRoles.add(role);
                }
            }
            
            NSFAnalysisACLEntry entry = new NSFAnalysisACLEntry(type, aclEntry.getName(), access, userRoles);
            this.entries.add(entry);
        }
        
        // ACL-level roles use the same normalization as entry roles, so an entry's role names can
        // be matched directly against this list.
        List<String> aclRoles = acl.getRoles();
        List<String> roles = new ArrayList<String>(aclRoles.size());
        for(String aclRole : aclRoles) {
            String role = normalizeRole(aclRole);
            if(StringUtil.isNotEmpty(role)) {
                roles.add(role);
            }
        }
        this.roles = roles;
        
        // TODO emit ACL$Checksum as a serial number?
        
        lastModified = acl.getLastModified().toDate().getTime();
    }

    public List<ACLEntry> getEntries() {
        return Collections.unmodifiableList(this.entries);
    }

    public List<String> getRoles() {
        return Collections.unmodifiableList(this.roles);
    }

    public Date getLastModified() {
        // Only the millisecond value is stored, and a new Date is built on each call, so changing
        // a returned Date does not affect this ACL.
        return new Date(lastModified);
    }
    
    /**
     * Returns null for null or empty input. Brackets are removed only when they are at both ends:
     * "[Admin]" gives "Admin", while "[Admin" and "Admin" come back unchanged.
     */
    private static String normalizeRole(String aclRole) {
        if(StringUtil.isNotEmpty(aclRole)) {
            // The ACL value contains the brackets
            if(aclRole.charAt(0)=='[' && aclRole.charAt(aclRole.length()-1)==']') {
                return aclRole.substring(1, aclRole.length()-1);
            } else {
                return aclRole;
            }
        } else {
            return null;
        }
    }
    
    // Exposes the ACL right flags of _DatabaseACL
    private static class DatabaseACLProxy extends _DatabaseACL {
        // Make these accessible
        protected static final int ACL_NOACCESS = 0;
        /**
         * Each right is a separate power-of-two bit, so OR-ed combinations such as 1|2|4 = 7 can
         * still be tested bit by bit.
         */
        protected static final int ACL_READ = 1;
        protected static final int ACL_CREATE = 2;
        protected static final int ACL_UPDATE = 4;
        protected static final int ACL_DELETE = 8;
        protected static final int ACL_MANAGE = 16;
        protected static final int ACL_UPDATESOCIAL = 32;
    }
}
