/* Stand-in for a Domino note (not in this repository): one note of the in-memory NSF model. The
 * database keeps the stored notes; callers work on copies that a save writes back. */
package com.pelmerio.domino.napi.c;

import com.pelmerio.domino.napi.util.DominoNativeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NNote {
	/** JSON class names; design kinds share the Domino note classes. */
	private static final List<String> KINDS = Arrays.asList("document", "info", "form", "subform", "file", "view", "folder", "icon", "acl", "outline", "field");
	private static final int[] CLASSES = { 0x0001, 0x0002, 0x0004, 0x0004, 0x0004, 0x0008, 0x0008, 0x0010, 0x0040, 0x0200, 0x0400 };

	public final NDatabase db;
	public int id;
	public String unid;
	public String kind = "document";
	public boolean deleted;
	/** Creation time (of the originator ID), time added to this file, last write in this file. */
	public long created, addedToFile, modified;
	/** Originator sequence number and time of the last edit (the @Modified time). */
	public int seq;
	public long seqTime;
	public List<NItem> items = new ArrayList<NItem>();
	/** Structure of a design element: form fields, view columns, outline entries, ACL entries. */
	public Map<String,Object> design;

	public NNote(NDatabase db) {
		this.db = db;
	}

	public int noteClass() {
		return CLASSES[KINDS.indexOf(kind)];
	}

	public static int classOf(String kind) {
		return CLASSES[KINDS.indexOf(kind)];
	}

	public boolean isNew() {
		return id==0;
	}

	public NNote copy() {
		NNote c = new NNote(db);
		c.id = id;
		c.unid = unid;
		c.kind = kind;
		c.deleted = deleted;
		c.created = created;
		c.addedToFile = addedToFile;
		c.modified = modified;
		c.seq = seq;
		c.seqTime = seqTime;
		for(NItem i : items) {
			c.items.add(i.copy());
		}
		c.design = design;
		return c;
	}

	public NItem get(String name) {
		for(NItem i : items) {
			if(i.name.equalsIgnoreCase(name)) {
				return i;
			}
		}
		return null;
	}

	public List<NItem> getAll(String name) {
		List<NItem> r = new ArrayList<NItem>();
		for(NItem i : items) {
			if(i.name.equalsIgnoreCase(name)) {
				r.add(i);
			}
		}
		return r;
	}

	public boolean has(String name) {
		return get(name)!=null;
	}

	public void remove(String name) {
		for(Iterator<NItem> it = items.iterator(); it.hasNext();) {
			if(it.next().name.equalsIgnoreCase(name)) {
				it.remove();
			}
		}
	}

	/** Replaces every item of that name. */
	public NItem put(NItem item) {
		remove(item.name);
		items.add(item);
		return item;
	}

	public NItem set(String name, Object value) {
		return put(NItem.of(name, value));
	}

	/** The first value as text, "" when missing. */
	public String text(String name) {
		NItem i = get(name);
		return i==null || i.values.isEmpty() ? "" : i.texts().get(0);
	}

	/** The values, an empty list when missing. */
	public List<Object> values(String name) {
		NItem i = get(name);
		return i==null ? new ArrayList<Object>() : i.values;
	}

	/** Title and aliases of a design element, from "$TITLE" ("Title|alias"). */
	public List<String> designNames() {
		List<String> r = new ArrayList<String>();
		for(Object v : values("$TITLE")) {
			r.addAll(DominoNativeUtils.getEffectiveDesignNames(v.toString(), null));
		}
		return r;
	}

	public String designTitle() {
		List<String> n = designNames();
		return n.isEmpty() ? "" : n.get(0);
	}

	public List<String> designAliases() {
		List<String> n = designNames();
		return n.size()<2 ? Collections.<String>emptyList() : n.subList(1, n.size());
	}

	public boolean matchesDesignName(String name) {
		return DominoNativeUtils.matchesDesignName(null, designNames(), name);
	}

	/** A list of the design structure ("fields", "columns", "documents"...), empty when there is none. */
	@SuppressWarnings("unchecked")
	public <T> List<T> designList(String key) {
		Object v = design==null ? null : design.get(key);
		return v instanceof List ? (List<T>)v : Collections.<T>emptyList();
	}

	/** The "$FILE" item of the attached file of that name, or null. */
	public NItem file(String name) {
		for(NItem i : getAll("$FILE")) {
			if(name.equalsIgnoreCase(i.meta)) {
				return i;
			}
		}
		return null;
	}

	/** @Created: the "$Created" item if the note has one, else the creation time. */
	public long createdTime() {
		NItem c = get("$Created");
		return c!=null && !c.values.isEmpty() && c.values.get(0) instanceof NTime ? ((NTime)c.values.get(0)).millis : created;
	}

	// --- JSON form

	@SuppressWarnings("unchecked")
	static NNote fromJson(NDatabase db, Map<String,Object> m) {
		NNote n = new NNote(db);
		n.id = m.get("id")==null ? 0 : ((Number)m.get("id")).intValue();
		n.unid = (String)m.get("unid");
		if(m.get("class")!=null) {
			n.kind = m.get("class").toString().toLowerCase(Locale.ENGLISH);
			if(!KINDS.contains(n.kind)) {
				throw new IllegalArgumentException("Unknown note class "+n.kind+" in "+db.path);
			}
		}
		n.deleted = Boolean.TRUE.equals(m.get("deleted"));
		n.created = time(m.get("created"), NDatabase.DEFAULT_TIME);
		n.modified = time(m.get("modified"), n.created);
		n.addedToFile = time(m.get("addedToFile"), n.created);
		n.seqTime = time(m.get("seqTime"), n.modified);
		n.seq = m.get("seq")==null ? 1 : ((Number)m.get("seq")).intValue();
		if(m.get("items")!=null) {
			for(Map<String,Object> i : (List<Map<String,Object>>)m.get("items")) {
				n.items.add(NItem.fromJson(i));
			}
		}
		n.design = (Map<String,Object>)m.get("design");
		return n;
	}

	private static long time(Object o, long def) {
		return o==null ? def : NTime.parse(o.toString()).millis;
	}

	Map<String,Object> toJson() {
		Map<String,Object> m = new LinkedHashMap<String,Object>();
		m.put("unid", unid);
		m.put("id", id);
		m.put("class", kind);
		if(deleted) {
			m.put("deleted", true);
		}
		m.put("created", new NTime(created).toString());
		m.put("modified", new NTime(modified).toString());
		if(addedToFile!=created) {
			m.put("addedToFile", new NTime(addedToFile).toString());
		}
		if(seqTime!=modified) {
			m.put("seqTime", new NTime(seqTime).toString());
		}
		if(seq!=1) {
			m.put("seq", seq);
		}
		if(design!=null) {
			m.put("design", design);
		}
		if(!items.isEmpty()) {
			List<Object> l = new ArrayList<Object>();
			for(NItem i : items) {
				l.add(i.toJson());
			}
			m.put("items", l);
		}
		return m;
	}
}
