/* Stand-in for the Domino directory and access control (not in this repository): people and groups
 * of names.nsf (found through its "$Users" view), hierarchical names, names lists, passwords and the
 * ACL level and roles of a user in a database of the in-memory model. */
package com.pelmerio.domino.napi.c;

import com.pelmerio.domino.napi.enums.ACLLevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class NDirectory {
	public static final String NAMES = "names.nsf";
	public static final String ANONYMOUS = "Anonymous";
	public static final String DEFAULT = "-Default-";

	private NDirectory() {
	}

	/** The "$Users" view of names.nsf, or null. */
	public static NView users() {
		try {
			NDatabase names = C.database(NAMES);
			NNote v = names.design("view", "$Users");
			return v==null ? null : NView.of(v);
		} catch(IOException e) {
			return null;
		}
	}

	/** The person document found by full, common or short name (or mail address), or null. */
	public static NNote person(String name) {
		NView users = users();
		if(users==null || name==null || name.isEmpty()) {
			return null;
		}
		for(String key : new LinkedHashSet<String>(Arrays.asList(name, canonical(name)))) {
			for(NView.Entry e : users.lookup(Collections.singletonList(key), true)) {
				if(e.note.text("Form").equalsIgnoreCase("Person")) {
					return e.note;
				}
			}
		}
		return null;
	}

	/** "Ann Smith/Sales/Pelmerio" gives "CN=Ann Smith/OU=Sales/O=Pelmerio"; flat names stay as they are. */
	public static String canonical(String name) {
		if(name==null || name.indexOf('/')<0 || name.indexOf('=')>=0) {
			return name;
		}
		String[] parts = name.split("/");
		StringBuilder b = new StringBuilder();
		for(int i = 0; i<parts.length; i++) {
			b.append(i==0 ? "CN=" : "/"+(i==parts.length-1 ? "O=" : "OU=")).append(parts[i].trim());
		}
		return b.toString();
	}

	/** "CN=Ann Smith/O=Pelmerio" gives "Ann Smith/Pelmerio". */
	public static String abbreviated(String name) {
		return name==null ? null : name.replaceAll("(?i)(^|/)(CN|OU|O|C)=", "$1");
	}

	public static String common(String name) {
		String a = abbreviated(name);
		return a==null || a.indexOf('/')<0 ? a : a.substring(0, a.indexOf('/'));
	}

	/** The canonical name of a user known to the directory, or the name itself. */
	public static String resolve(String name) {
		NNote p = person(name);
		if(p!=null && !p.values("FullName").isEmpty()) {
			return canonical(C.toText(p.values("FullName").get(0)));
		}
		return canonical(name);
	}

	public static String hashPassword(String password) {
		// This is a plain SHA-256 in upper-case hex inside parentheses. Domino uses its own
		// password hash, so HTTPPassword values written by a Domino server never match here.
		return "("+NDatabase.digest("SHA-256", password)+")";
	}

	/** The user's canonical name if the directory knows the user and the password matches. */
	public static String checkPassword(String user, String password) {
		NNote p = person(user);
		if(p==null || password==null || !p.has("HTTPPassword") || !hashPassword(password).equals(p.text("HTTPPassword"))) {
			return null;
		}
		return resolve(user);
	}

	/** The user's names: the name, its wildcards ("*&#47;O=Org", "*") and every group that holds it. */
	public static List<String> namesList(String user) {
		Set<String> r = new LinkedHashSet<String>();
		r.add(user);
		if(ANONYMOUS.equalsIgnoreCase(user)) {
			return new ArrayList<String>(r);
		}
		String c = canonical(user);
		for(int i = c.indexOf('/'); i>=0; i = c.indexOf('/', i+1)) {
			r.add("*"+c.substring(i));
		}
		r.add("*");
		List<NNote> groups = new ArrayList<NNote>();
		try {
			for(NNote n : C.database(NAMES).notes(NNote.classOf("document"), false)) {
				if(n.text("Form").equalsIgnoreCase("Group")) {
					groups.add(n);
				}
			}
		} catch(IOException e) {
			// No directory: no groups
		}
		for(boolean added = true; added;) {
			added = false;
			for(NNote g : groups) {
				String name = g.text("ListName");
				if(!contains(r, name) && holdsAny(g, r)) {
					r.add(name);
					added = true;
				}
			}
		}
		return new ArrayList<String>(r);
	}

	private static boolean holdsAny(NNote group, Set<String> names) {
		for(Object m : group.values("Members")) {
			if(contains(names, C.toText(m))) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(Set<String> names, String name) {
		for(String n : names) {
			if(n.equalsIgnoreCase(name) || canonical(n).equalsIgnoreCase(canonical(name))) {
				return true;
			}
		}
		return false;
	}

	/** ACL entries of a database: design.entries of its ACL note, [{"name","level","roles","flags"}]. */
	public static List<Map<String,Object>> aclEntries(NDatabase db) {
		List<NNote> acl = db.notes(NNote.classOf("acl"), false);
		return acl.isEmpty() ? Collections.<Map<String,Object>>emptyList() : acl.get(0).<Map<String,Object>>designList("entries");
	}

	public static ACLLevel level(Map<String,Object> entry) {
		return ACLLevel.valueOf(entry.get("level").toString().toUpperCase(Locale.ENGLISH));
	}

	/** The ACL entries that apply to the user: its own entry, else its groups and wildcards, else the default. */
	public static List<Map<String,Object>> matchingEntries(NDatabase db, String user) {
		List<Map<String,Object>> entries = aclEntries(db);
		List<Map<String,Object>> r = new ArrayList<Map<String,Object>>();
		String anonymous = ANONYMOUS.equalsIgnoreCase(user) ? ANONYMOUS : null;
		for(Map<String,Object> e : entries) {
			String n = String.valueOf(e.get("name"));
			if(n.equalsIgnoreCase(canonical(user)) || n.equalsIgnoreCase(anonymous)) {
				return Collections.singletonList(e);
			}
		}
		if(anonymous==null) {
			Set<String> names = new LinkedHashSet<String>(namesList(user));
			for(Map<String,Object> e : entries) {
				if(contains(names, String.valueOf(e.get("name")))) {
					r.add(e);
				}
			}
		}
		if(r.isEmpty()) {
			for(Map<String,Object> e : entries) {
				if(DEFAULT.equalsIgnoreCase(String.valueOf(e.get("name")))) {
					r.add(e);
				}
			}
		}
		return r;
	}

	/** The user's access; a database without ACL entries gives everyone Manager access. */
	public static ACLLevel access(NDatabase db, String user) {
		if(aclEntries(db).isEmpty()) {
			return ACLLevel.MANAGER;
		}
		ACLLevel level = ACLLevel.NOACCESS;
		for(Map<String,Object> e : matchingEntries(db, user)) {
			if(level(e).isGreaterThan(level)) {
				level = level(e);
			}
		}
		return level;
	}

	/** The access a user needs to save the note: Manager for the ACL, Designer for design elements,
	 * Depositor to create a document and Author to change one. */
	public static ACLLevel neededToSave(NNote n) {
		return n.kind.equals("acl") ? ACLLevel.MANAGER : !n.kind.equals("document") ? ACLLevel.DESIGNER : n.isNew() ? ACLLevel.DEPOSITOR : ACLLevel.AUTHOR;
	}

	@SuppressWarnings("unchecked")
	public static List<String> roles(NDatabase db, String user) {
		Set<String> r = new LinkedHashSet<String>();
		for(Map<String,Object> e : matchingEntries(db, user)) {
			if(e.get("roles")!=null) {
				r.addAll((List<String>)e.get("roles"));
			}
		}
		return new ArrayList<String>(r);
	}
}
