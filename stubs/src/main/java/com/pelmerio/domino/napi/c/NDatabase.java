/* Stand-in for a Domino database file (not in this repository): one NSF of the in-memory model, read
 * from and written back to "<data dir>/<path>.json" with groovy.json. */
package com.pelmerio.domino.napi.c;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class NDatabase {
	/** Creation time of notes whose file gives none. */
	static final long DEFAULT_TIME = NTime.parse("2020-01-01T00:00:00Z").millis;
	/** NSFNoteUpdate flag that keeps the originator sequence set on the note. */
	public static final int UPDATE_REPLICA = 8;

	public final String path;
	public final File file;
	public String title;
	public String replicaId;
	public List<String> options = new ArrayList<String>();
	private final TreeMap<Integer,NNote> notes = new TreeMap<Integer,NNote>();
	private final Map<String,NNote> byUnid = new TreeMap<String,NNote>(String.CASE_INSENSITIVE_ORDER);
	/** Last change of a document and of anything else (design, ACL). */
	public long dataModified, designModified;
	/** Bumped on every change, so that views know when to rebuild. */
	public int changeCount;

	@SuppressWarnings("unchecked")
	NDatabase(String path, File file) throws IOException {
		this.path = path;
		this.file = file;
		Map<String,Object> m = (Map<String,Object>)new JsonSlurper().parse(file, "UTF-8");
		title = m.get("title")==null ? "" : m.get("title").toString();
		replicaId = m.get("replicaId")==null ? hash(path).substring(0, 16) : m.get("replicaId").toString();
		if(m.get("options")!=null) {
			options.addAll((List<String>)m.get("options"));
		}
		int index = 0;
		if(m.get("notes")!=null) {
			for(Map<String,Object> nm : (List<Map<String,Object>>)m.get("notes")) {
				NNote n = NNote.fromJson(this, nm);
				if(n.unid==null) {
					n.unid = hash(path+"#"+index);
				}
				index++;
				add(n);
			}
		}
		for(NNote n : new ArrayList<NNote>(byUnid.values())) {
			if(n.id==0) {
				n.id = nextId();
				notes.put(n.id, n);
			}
		}
	}

	private void add(NNote n) {
		if(n.id!=0) {
			notes.put(n.id, n);
		}
		byUnid.put(n.unid, n);
		touch(n);
	}

	private void touch(NNote n) {
		if(n.kind.equals("document")) {
			dataModified = Math.max(dataModified, n.modified);
		} else {
			designModified = Math.max(designModified, n.modified);
		}
		changeCount++;
	}

	private int nextId() {
		return notes.isEmpty() ? 4 : ((notes.lastKey()/4)+1)*4;
	}

	public static String hash(String s) {
		return digest("MD5", s);
	}

	/** The digest of the text's UTF-8 bytes, in upper-case hex. */
	static String digest(String algorithm, String s) {
		try {
			byte[] d = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder();
			for(byte x : d) {
				b.append(String.format("%02X", x));
			}
			return b.toString();
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String newUnid() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	/** The stored note (not a copy), or null. */
	public synchronized NNote stored(int id) {
		return notes.get(id);
	}

	public synchronized NNote storedByUnid(String unid) {
		return unid==null ? null : byUnid.get(unid);
	}

	/** A snapshot of the stored notes whose class is in the mask, with or without deletion stubs. */
	public synchronized List<NNote> notes(int classMask, boolean withStubs) {
		List<NNote> r = new ArrayList<NNote>();
		for(NNote n : notes.values()) {
			if((n.noteClass() & classMask)!=0 && (withStubs || !n.deleted)) {
				r.add(n);
			}
		}
		return r;
	}

	/** The first live design note of that kind whose title or alias matches. */
	public synchronized NNote design(String kind, String name) {
		for(NNote n : notes.values()) {
			if(!n.deleted && n.kind.equals(kind) && n.matchesDesignName(name)) {
				return n;
			}
		}
		return null;
	}

	/** A new working note, not yet in the database. */
	public NNote create() {
		NNote n = new NNote(this);
		n.unid = newUnid();
		n.created = C.now();
		n.seq = 0;
		return n;
	}

	/** Writes a working note to the database; returns the stored copy. */
	public NNote save(NNote work, int flags) throws IOException {
		synchronized(this) {
			long now = C.now();
			NNote old = byUnid.get(work.unid);
			if(work.isNew()) {
				if(old!=null && !old.deleted) {
					throw new IOException("A note with UNID "+work.unid+" already exists in "+path);
				}
				work.id = old!=null ? old.id : nextId();
				work.addedToFile = now;
			}
			if((flags & UPDATE_REPLICA)==0 || work.seqTime==0) {
				work.seq++;
				work.seqTime = now;
			}
			work.modified = now;
			work.deleted = false;
			if(old!=null && old.id!=work.id) {
				notes.remove(old.id);
			}
			NNote stored = work.copy();
			add(stored);
			write();
		}
		C.noteSaved(path);
		return work;
	}

	/** Turns the note into a deletion stub, or without a stub removes every trace of it. */
	public void delete(int id, boolean keepStub) throws IOException {
		synchronized(this) {
			NNote n = notes.get(id);
			if(n==null || (n.deleted && keepStub)) {
				return;
			}
			if(!keepStub) {
				notes.remove(id);
				byUnid.remove(n.unid);
				changeCount++;
				write();
				return;
			}
			NNote stub = new NNote(this);
			stub.id = n.id;
			stub.unid = n.unid;
			stub.kind = n.kind;
			stub.deleted = true;
			stub.created = n.created;
			stub.addedToFile = n.addedToFile;
			stub.seq = n.seq+1;
			stub.modified = stub.seqTime = C.now();
			add(stub);
			write();
		}
		C.noteSaved(path);
	}

	/**
	 * Every save or delete rewrites the whole JSON file by writing a temporary file and then
	 * moving it over the old one. A Domino database writes its NSF in place instead.
	 */
	private void write() throws IOException {
		Map<String,Object> m = new LinkedHashMap<String,Object>();
		m.put("title", title);
		m.put("replicaId", replicaId);
		if(!options.isEmpty()) {
			m.put("options", options);
		}
		List<Object> l = new ArrayList<Object>();
		for(NNote n : notes.values()) {
			l.add(n.toJson());
		}
		m.put("notes", l);
		File tmp = new File(file.getPath()+".tmp");
		Files.write(tmp.toPath(), JsonOutput.prettyPrint(JsonOutput.toJson(m)).getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
