/* Stand-in for the vendor's com.pelmerio.jsonstore.replication.BaseReplicator (not in this repository): the
 * replication engine between a source side and a target side, each given by a factory that makes its replication
 * source and target. push() runs source side -> target side, pull() the other way; each run:
 *  1. reads the target's replication date for the source (profile "default") and the target's replication id;
 *  2. opens the source's change cursor since that date, leaving out changes that came from the target;
 *  3. applies each entry: a deletion is passed on unless the target has it deleted already (it counts as deleted
 *     when the target had the document, as skipped otherwise); a document creates the target's document or updates
 *     it, unless the target already has that version (same sequence and date) or a newer one (later date): JSON,
 *     then attachments (new, changed by size or date, removed), then the save with the source's metadata; a
 *     document whose JSON is null or that a target skips (SkipDocumentException) is skipped, a failing one is
 *     logged and counted, a CancelReplicationException (or a stop asked by the progress) ends the run;
 *  4. when no document failed, records the cursor's end date as the new replication date.
 * Counts go to the options' ReplicationProfile report; the progress gets beginTask (entries estimated), updateTask
 * after each transferred document and endTask with the documents transferred by this replicator so far. */
package com.pelmerio.jsonstore.replication;

import java.io.Closeable;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.http.HttpStoreClient;
import com.pelmerio.jsonstore.log.JsonStoreLoggers;
import com.pelmerio.jsonstore.replication.impl.CancelReplicationException;
import com.pelmerio.jsonstore.replication.impl.DocumentChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentUserChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceChangeCursor;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;
import com.pelmerio.jsonstore.replication.impl.ReplicationTarget;
import com.pelmerio.jsonstore.replication.impl.ReplicationTargetChangeCursor;
import com.pelmerio.jsonstore.replication.impl.ReplicationTargetDocument;
import com.pelmerio.jsonstore.replication.impl.SkipDocumentException;
import com.pelmerio.jsonstore.replication.impl._AttachmentData;
import com.pelmerio.jsonstore.replication.impl._DocumentData;
import com.pelmerio.jsonstore.sql.impl.full.DatabaseImpl;
import com.pelmerio.jsonstore.sql.impl.full.LocalReplicationSource;
import com.pelmerio.jsonstore.sql.impl.full.LocalReplicationTarget;

public abstract class BaseReplicator implements Replicator {
	/** The profile name the replication dates are kept under. */
	public static final String PROFILE = "default";

	/** Makes the replication source and target of one side. */
	public abstract static class ReplicatorFactory {
		protected final Map<String, Object> properties = new HashMap<String, Object>();

		public abstract ReplicationSource createReplicationSource() throws JsonException;

		public abstract ReplicationTarget createReplicationTarget() throws JsonException;

		public void setProperty(String name, Object value) {
			properties.put(name, value);
		}
	}

	/** A side in this process (as opposed to a remote server). */
	public abstract static class ReplicatorLocalFactory extends ReplicatorFactory {
	}

	/** A database of the stand-in JSON store, for the instance of the session it was opened by. */
	public static class ReplicatorLocalDatabaseFactory extends ReplicatorLocalFactory {
		private final Database database;

		public ReplicatorLocalDatabaseFactory(Database database) {
			this.database = database;
		}

		@Override
		public ReplicationSource createReplicationSource() {
			return new LocalReplicationSource((DatabaseImpl)database);
		}

		@Override
		public ReplicationTarget createReplicationTarget() {
			return new LocalReplicationTarget((DatabaseImpl)database);
		}
	}

	/** A database of a remote server spoken to over the HTTP replication protocol (see SynchronizationServiceFactory). */
	public static class ReplicatorHttpFactory extends ReplicatorFactory {
		private final HttpStoreClient client;
		private final String database;

		public ReplicatorHttpFactory(HttpClient httpClient, String database, String instanceId) {
			this.client = new HttpStoreClient(httpClient, instanceId);
			this.database = database;
		}

		@Override
		public ReplicationSource createReplicationSource() {
			return client.createReplicationSource(database);
		}

		@Override
		public ReplicationTarget createReplicationTarget() {
			return client.createReplicationTarget(database);
		}
	}

	private final ReplicatorFactory sourceFactory;
	private final ReplicatorFactory targetFactory;
	private int transferred;

	protected BaseReplicator(ReplicatorFactory source, ReplicatorFactory target) {
		this.sourceFactory = source;
		this.targetFactory = target;
	}

	public ReplicationSource wrapSource(ReplicationSource source) throws JsonException {
		return source;
	}

	public ReplicationTarget wrapTarget(ReplicationTarget target) throws JsonException {
		return target;
	}

	public Logger getLogger() {
		return JsonStoreLoggers.JSONSTORE_TARGET;
	}

	@Override
	public void push(ReplicationOptions options) throws JsonException {
		replicate(sourceFactory.createReplicationSource(), targetFactory.createReplicationTarget(), options, "Push");
	}

	@Override
	public void pull(ReplicationOptions options) throws JsonException {
		replicate(targetFactory.createReplicationSource(), sourceFactory.createReplicationTarget(), options, "Pull");
	}

	private void replicate(ReplicationSource rawSource, ReplicationTarget rawTarget, ReplicationOptions options, String direction) throws JsonException {
		Closeable[] open = { rawSource, rawTarget, null, null };
		try {
			ReplicationSource source = wrapSource(rawSource);
			ReplicationTarget target = wrapTarget(rawTarget);
			open[0] = source;
			open[1] = target;
			TaskProgress progress = options.getReplicationProgress();
			ReplicationProfile report = options.getProfile();
			String sourceId = source.getSourceId();
			long since = target.getReplicationDate(sourceId, PROFILE);
			ReplicationSourceChangeCursor changes = source.createChangeCursor(options, since, 0, target.getReplicationId());
			open[2] = changes;
			ReplicationTargetChangeCursor current = target.createChangeCursor(options);
			open[3] = current;
			String title = direction + " from " + source + " to " + target;
			if(progress != null) {
				progress.beginTask(changes.getEstimatedCount(), title);
			}
			int errors = 0;
			target.startTransaction();
			try {
				while(changes.next()) {
					DocumentChangeEntry entry = changes.getEntry();
					String outcome;
					try {
						if(entry instanceof DocumentDataChangeEntry) {
							outcome = apply(source, target, current, (DocumentDataChangeEntry)entry);
						} else {
							if(entry instanceof DocumentUserChangeEntry && !report.isDisableSocial()) {
								target.updateUserData((DocumentUserChangeEntry)entry);
							}
							outcome = "skipped";
						}
					} catch(CancelReplicationException e) {
						throw e;
					} catch(JsonException | RuntimeException e) {
						outcome = isSkip(e) ? "skipped" : "errors";
						if(!isSkip(e)) {
							getLogger().e(e, "{0}: error while replicating {1} from {2} to {3}", direction, entry, source, target);
						}
					}
					report.count(outcome);
					if(outcome.equals("errors")) {
						errors++;
					} else if(!outcome.equals("skipped")) {
						transferred++;
						if(progress != null && progress.updateTask(transferred, outcome + " " + entry)) {
							throw new CancelReplicationException(null, "{0} stopped", title);
						}
					}
				}
				target.commitTransaction();
			} catch(JsonException | RuntimeException e) {
				target.abortTransaction();
				throw e;
			} finally {
				target.endTransaction();
			}
			if(errors == 0) {
				target.setReplicationDate(sourceId, PROFILE, changes.getSourceReplicationDate());
			}
			if(progress != null) {
				progress.endTask(transferred, title + ": " + report);
			}
		} finally {
			for(int i = open.length - 1; i >= 0; i--) {
				close(open[i]);
			}
		}
	}

	private String apply(ReplicationSource source, ReplicationTarget target, ReplicationTargetChangeCursor current, DocumentDataChangeEntry e) throws JsonException {
		DocumentDataChangeEntry mine = current.loadDocumentDataEntry(e.instId, e.storeId, e.unid);
		boolean exists = mine != null && !mine.deleted;
		if(e.deleted) {
			if(mine != null && mine.deleted) {
				return "skipped";
			}
			target.deleteDocument(e.instId, e.storeId, e.unid, new _DocumentData(e));
			return exists ? "deleted" : "skipped";
		}
		ReplicationSourceDocument doc = source.loadDocument(e);
		try {
			if(exists && (mine.mdate > e.mdate || (mine.mdate == e.mdate && mine.seqId == e.seqId)) || doc.getJson() == null) {
				return "skipped";
			}
			ReplicationTargetDocument t = exists ? target.loadDocument(doc, e) : target.newDocument(doc, e);
			try {
				t.setJson(doc);
				copyAttachments(target, doc, t);
				target.saveDocument(t, new _DocumentData(e));
			} finally {
				close(t);
			}
			return exists ? "updated" : "created";
		} finally {
			close(doc);
		}
	}

	private static void copyAttachments(ReplicationTarget target, ReplicationSourceDocument doc, ReplicationTargetDocument t) throws JsonException {
		Map<String, Attachment> old = new LinkedHashMap<String, Attachment>();
		for(Attachment a : t.getAttachments()) {
			old.put(a.getName(), a);
		}
		for(Attachment a : doc.getAttachments()) {
			Attachment mine = old.remove(a.getName());
			if(mine == null) {
				target.newDocumentAttachment(t, a.getName(), a.getContent(), new _AttachmentData(a));
			} else if(mine.getLength() != a.getLength() || time(mine) != time(a)) {
				target.updateDocumentAttachment(mine, a.getContent(), new _AttachmentData(a));
			}
		}
		for(Attachment a : old.values()) {
			target.deleteDocumentAttachment(a);
		}
	}

	private static long time(Attachment a) throws JsonException {
		Date d = a.getLastModificationDate();
		return d != null ? d.getTime() : 0;
	}

	private static boolean isSkip(Throwable t) {
		for(; t != null; t = t.getCause()) {
			if(t instanceof SkipDocumentException) {
				return true;
			}
		}
		return false;
	}

	private static void close(Closeable c) {
		try {
			if(c != null) {
				c.close();
			}
		} catch(IOException e) {
			Platform.log(e);
		}
	}
}
