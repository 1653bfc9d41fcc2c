/* Part of the stand-in replication engine (the vendor's jsonstore library is not in this repository): a source
 * document read from a record (see Records). */
package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.jsonstore.Attachment;

public class RecordSourceDocument extends ReplicationSourceDocument {
	private final JsonObject record;

	public RecordSourceDocument(JsonObject record) {
		this.record = record;
	}

	@Override
	public String getStoreId() {
		return record.getString("storeId");
	}

	@Override
	public String getUnid() {
		return record.getString("unid");
	}

	@Override
	public int getSeqId() {
		return record.getInt("seqId");
	}

	@Override
	public int getUpdateId() {
		return record.getInt("updateId");
	}

	@Override
	public long getCreationDate() {
		return Records.num(record, "cdate");
	}

	@Override
	public String getCreationUser() {
		return record.getString("cuser");
	}

	@Override
	public long getLastModificationDate() {
		return Records.num(record, "mdate");
	}

	@Override
	public String getLastModificationUser() {
		return record.getString("muser");
	}

	@Override
	public String getChanges() {
		return record.getString("changes");
	}

	@Override
	public JsonObject getJson() {
		Object json = record.get("json");
		return json instanceof JsonObject ? (JsonObject)json : null;
	}

	@Override
	public Attachment[] getAttachments() {
		JsonArray list = Records.attachments(record);
		Attachment[] result = new Attachment[list.size()];
		for(int i = 0; i < result.length; i++) {
			result[i] = new RecordAttachment(list.getObject(i), record, null, null);
		}
		return result;
	}
}
