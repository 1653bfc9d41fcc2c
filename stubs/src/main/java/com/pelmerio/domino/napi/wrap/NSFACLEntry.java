/* Stand-in for the vendor's native binding (not in this repository): one ACL entry:
 * {"name", "level" (ACLLevel name), "roles": ["[Admin]"], "flags": ["PERSON", "GROUP", "NODELETE"]}. */
package com.pelmerio.domino.napi.wrap;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.NDirectory;
import com.pelmerio.domino.napi.enums.ACLEntryFlag;
import com.pelmerio.domino.napi.enums.ACLLevel;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class NSFACLEntry {
	private final Map<String,Object> entry;

	NSFACLEntry(Map<String,Object> entry) {
		this.entry = entry;
	}

	public String getName() throws DominoException {
		return String.valueOf(entry.get("name"));
	}

	public ACLLevel getAccessLevel() throws DominoException {
		return NDirectory.level(entry);
	}

	@SuppressWarnings("unchecked")
	public List<String> getRoles() throws DominoException {
		return entry.get("roles")==null ? new ArrayList<String>() : new ArrayList<String>((List<String>)entry.get("roles"));
	}

	public Set<ACLEntryFlag> getFlags() throws DominoException {
		Set<ACLEntryFlag> r = EnumSet.noneOf(ACLEntryFlag.class);
		if(entry.get("flags") instanceof List) {
			for(Object f : (List<?>)entry.get("flags")) {
				r.add(ACLEntryFlag.valueOf(f.toString().toUpperCase(Locale.ENGLISH)));
			}
		}
		return r;
	}

	public boolean isDefaultEntry() throws DominoException {
		return NDirectory.DEFAULT.equalsIgnoreCase(getName());
	}

	public boolean isAnonymous() throws DominoException {
		return NDirectory.ANONYMOUS.equalsIgnoreCase(getName());
	}
}
