/* Part of the stand-in JSON store (the vendor's jsonstore library is not in this repository): a document of a store,
 * a copy of its record (see Records) until save() writes it back as a new version. */
package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.impl.UrlBuilderImpl;
import com.pelmerio.jsonstore.replication.impl.RecordAttachment;
import com.pelmerio.jsonstore.replication.impl.Records;

public class DocumentImpl implements Document {
	private final StoreImpl store;
	private final JsonObject record;

	DocumentImpl(StoreImpl store, JsonObject record) {
		this.store = store;
		this.record = record;
	}

	@Override
	public String getUnid() {
		return record.getString("unid");
	}

	@Override
	public StoreImpl getStore() {
		return store;
	}

	@Override
	public JsonObject getJson() {
		return (JsonObject)record.get("json");
	}

	@Override
	public long getCreationDate() {
		return Records.num(record, "cdate");
	}

	@Override
	public long getLastModificationDate() {
		return Records.num(record, "mdate");
	}

	@Override
	public Attachment[] getAttachments() {
		JsonArray list = Records.attachments(record);
		UrlBuilderImpl urls = store.database.session.server.getUrlBuilder();
		Attachment[] result = new Attachment[list.size()];
		for(int i = 0; i < result.length; i++) {
			JsonObject a = list.getObject(i);
			String url = urls != null ? urls.getAttachmentUrl(store.database.name, store.id, getUnid(), a.getString("name")) : null;
			result[i] = new RecordAttachment(a, record, this, url);
		}
		return result;
	}

	@Override
	public void save() throws JsonException {
		StoreFile sf = store.database.storeFile();
		synchronized(sf) {
			JsonObject docs = store.database.documents();
			JsonObject old = (JsonObject)docs.get(getUnid());
			if(old == null || Boolean.TRUE.equals(old.get("deleted"))) {
				record.put("cdate", System.currentTimeMillis());
				record.put("cuser", store.database.session.getUserName());
			}
			record.put("seqId", old != null ? old.getInt("seqId") : 0);
			record.remove("from");
			record.put("deleted", false);
			touch(record, store);
			docs.put(getUnid(), Records.copy(record));
			sf.save();
		}
	}

	/** Makes the record a new local version: next sequence, modified now by the session's user. */
	static void touch(JsonObject r, StoreImpl store) {
		long now = store.database.storeFile().stamp();
		r.put("seqId", r.getInt("seqId") + 1);
		r.put("mdate", now);
		r.put("updateId", (int)now);
		r.put("muser", store.database.session.getUserName());
		r.put("sdate", now);
	}
}
