/*
 * A detached replication source document whose values are public fields set directly by callers;
 * every getter returns its field as it is. The defaults are empty strings, zeros, a newly
 * generated UUID as the UNID, an empty attachment array, and an empty JsonObject unless one is
 * passed in.
 */
package com.pelmerio.domino.jstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.UUIDGenerator;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;

public class ReplicationSourceDocumentFacade extends ReplicationSourceDocument {

	public String instId = "";
	public String storeId = "";
	/**
	 * Each instance gets its own generated UUID unless a caller overwrites it.
	 */
	public String unid = UUIDGenerator.uuid();
	public String replicaId = "";
	public int seqId = 0;
	public int updateId = 0;
	public long creationDate = 0;
	public String creationUser = "";
	public long lastModificationDate = 0;
	public String lastModificationUser = "";
	public String changes = "";
	public JsonObject json;

	/**
	 * An empty array rather than null, so callers can iterate it without a null check.
	 */
	public Attachment[] attachments = new Attachment[0];

	public ReplicationSourceDocumentFacade() {
		json = new JsonObject();
	}

	/**
	 * The given object is stored as it is; passing null makes getJson return null.
	 */
	public ReplicationSourceDocumentFacade( JsonObject json ) {
		this.json = json;
	}

	public String getInstId() throws JsonException {
		return instId;
	}

	@Override
	public String getStoreId() throws JsonException {
		return storeId;
	}

	@Override
	public String getUnid() throws JsonException {
		return unid;
	}

	public String getReplicaId() throws JsonException {
		return replicaId;
	}

	@Override
	public int getSeqId() throws JsonException {
		return seqId;
	}

	@Override
	public int getUpdateId() throws JsonException {
		return updateId;
	}

	@Override
	public long getCreationDate() throws JsonException {
		return creationDate;
	}

	@Override
	public String getCreationUser() throws JsonException {
		return creationUser;
	}

	@Override
	public long getLastModificationDate() throws JsonException {
		return lastModificationDate;
	}

	@Override
	public String getLastModificationUser() throws JsonException {
		return lastModificationUser;
	}

	@Override
	public String getChanges() throws JsonException {
		return changes;
	}

	@Override
	public JsonObject getJson() throws JsonException {
		return json;
	}

	@Override
	public Attachment[] getAttachments() throws JsonException {
		return attachments;
	}
}
