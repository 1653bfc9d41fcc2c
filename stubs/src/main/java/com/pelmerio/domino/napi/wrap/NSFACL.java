/* Stand-in for the vendor's native binding (not in this repository): the access control list of a
 * database (design of its ACL note: {"roles": [...], "entries": [...]}). */
package com.pelmerio.domino.napi.wrap;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.NDirectory;
import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.c.NTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NSFACL {
	private final NSFDatabase db;

	NSFACL(NSFDatabase db) {
		this.db = db;
	}

	public List<NSFACLEntry> getEntries() throws DominoException {
		List<NSFACLEntry> r = new ArrayList<NSFACLEntry>();
		for(Map<String,Object> e : NDirectory.aclEntries(db.db)) {
			r.add(new NSFACLEntry(e));
		}
		return r;
	}

	public List<String> getRoles() throws DominoException {
		List<NNote> acl = db.db.notes(NNote.classOf("acl"), false);
		return acl.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(acl.get(0).<String>designList("roles"));
	}

	public NSFDateTime getLastModified() throws DominoException {
		List<NNote> acl = db.db.notes(NNote.classOf("acl"), false);
		return new NSFDateTime(new NTime(acl.isEmpty() ? db.db.designModified : acl.get(0).modified));
	}
}
