/* Part of the stand-in replication engine (the vendor's jsonstore library is not in this repository): a document
 * "record" is the one JSON form the stand-in JSON store keeps and the HTTP protocol sends:
 *   {"unid", "storeId", "instId", "replicaId", "seqId", "updateId", "sdate", "cdate", "cuser", "mdate", "muser",
 *    "changes", "deleted", "from", "json": {...}, "attachments": [{"name", "mimeType", "length", "mdate", "data"}]}
 * (dates in epoch millis, "data" in Base64, "from" the replica a replication brought the version from). This class
 * turns entries and documents into records and back. */
package com.pelmerio.jsonstore.replication.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.JsonDBException;

public final class Records {
	/** A change entry read from a record, which it keeps for loading the document. */
	public static class Entry extends DocumentDataChangeEntry {
		public final JsonObject record;

		Entry(JsonObject r, String instId, String replicaId) throws JsonException {
			super(Boolean.TRUE.equals(r.get("deleted")), false, str(r, "instId", instId), r.getString("storeId"), r.getString("unid"),
					str(r, "replicaId", replicaId), r.getInt("seqId"), r.getInt("updateId"), num(r, "sdate"), num(r, "cdate"),
					r.getString("cuser"), num(r, "mdate"), r.getString("muser"), str(r, "changes", ""));
			this.record = r;
		}
	}

	private Records() {
	}

	/** The record of a change, with the document's JSON and attachments unless it is a deletion. */
	public static JsonObject toRecord(DocumentDataChangeEntry e, ReplicationSourceDocument doc) throws JsonException {
		JsonObject r = JsonObject.of("unid", e.unid, "storeId", e.storeId, "instId", e.instId, "replicaId", e.replicaId,
				"seqId", e.seqId, "updateId", e.updateId, "sdate", e.sdate, "cdate", e.cdate, "cuser", e.cuser, "mdate", e.mdate,
				"muser", e.muser, "changes", e.changes, "deleted", e.deleted);
		if(doc != null) {
			r.put("json", copy(doc.getJson()));
			JsonArray atts = new JsonArray();
			for(Attachment a : doc.getAttachments()) {
				atts.add(attachment(a.getName(), a.getInputStream(), new _AttachmentData(a)));
			}
			r.put("attachments", atts);
		}
		return r;
	}

	/** Writes the metadata a target receives with a document into its record. */
	static void stamp(JsonObject r, _DocumentData d) {
		r.putAll(JsonObject.of("seqId", d.seqId, "updateId", d.updateId, "cdate", d.cdate, "cuser", d.cuser, "mdate", d.mdate,
				"muser", d.muser, "from", d.replicaId));
	}

	static JsonObject attachment(String name, InputStream content, _AttachmentData data) throws JsonException {
		JsonObject a = JsonObject.of("name", name);
		setContent(a, content, data);
		return a;
	}

	static void setContent(JsonObject a, InputStream content, _AttachmentData data) throws JsonException {
		byte[] bytes = readAll(content);
		a.putAll(JsonObject.of("mimeType", data.mimeType, "length", bytes.length,
				"mdate", data.mdate != 0 ? data.mdate : System.currentTimeMillis(), "data", Base64.getEncoder().encodeToString(bytes)));
	}

	/** The record's attachment list, created if absent. */
	public static JsonArray attachments(JsonObject r) {
		JsonArray a = r.getArray("attachments");
		if(a == null) {
			a = new JsonArray();
			r.put("attachments", a);
		}
		return a;
	}

	/** The objects of a JSON array (none if it is null). */
	public static List<JsonObject> objects(Collection<?> values) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		if(values != null) {
			for(Object v : values) {
				result.add((JsonObject)v);
			}
		}
		return result;
	}

	static byte[] readAll(InputStream is) throws JsonException {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			StreamUtil.copyStream(is, os);
			is.close();
			return os.toByteArray();
		} catch(IOException e) {
			throw new JsonDBException(e, "Error while reading attachment content");
		}
	}

	/** A deep copy of a JSON value (maps become JsonObject, lists JsonArray). */
	@SuppressWarnings("unchecked")
	public static <T> T copy(T v) {
		if(v instanceof Map) {
			JsonObject o = new JsonObject();
			for(Map.Entry<?, ?> e : ((Map<?, ?>)v).entrySet()) {
				o.put(String.valueOf(e.getKey()), copy(e.getValue()));
			}
			return (T)o;
		}
		if(v instanceof Collection) {
			JsonArray a = new JsonArray();
			for(Object e : (Collection<?>)v) {
				a.add(copy(e));
			}
			return (T)a;
		}
		return v;
	}

	private static String str(JsonObject r, String key, String def) {
		String s = r.getString(key);
		return s != null ? s : def;
	}

	/** A number of a record as a long, 0 if absent. */
	public static long num(JsonObject r, String key) {
		Object v = r.get(key);
		return v instanceof Number ? ((Number)v).longValue() : 0;
	}
}
