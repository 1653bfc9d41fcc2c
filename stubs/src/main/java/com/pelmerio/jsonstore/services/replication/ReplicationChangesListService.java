/* Stand-in for the vendor's com.pelmerio.jsonstore.services.replication.ReplicationChangesListService (not in this
 * repository): the pull side of the protocol. GET changes/<db>?since=<millis>&until=<millis>&repid=<replica> answers
 * {"entries": [record, ...], "endDate": <millis>}: the source's changes after "since" (0: all) up to "until" (0:
 * now), leaving out those that came from the replica "repid" (default "": none), as records with their JSON and
 * attachments (see Records); "endDate" is what the client records as its next "since". */
package com.pelmerio.jsonstore.services.replication;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.DocumentChangeEntry;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.Records;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceChangeCursor;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;

public abstract class ReplicationChangesListService extends HttpService {
	protected abstract ReplicationSource createReplicationSource(HttpServiceContext context) throws JsonException;

	@Override
	public void service(HttpServiceContext context) throws JsonException, IOException {
		String repId = context.getQueryParameterString("repid");
		context.setResponseContentType("application/json; charset=utf-8");
		createPullChangeList(context, context.getResponseOutputStream(), new ReplicationOptions(), number(context, "since"),
				number(context, "until"), repId != null ? repId : "");
	}

	private static long number(HttpServiceContext context, String name) {
		String s = context.getQueryParameterString(name);
		return s == null || s.isEmpty() ? 0 : Long.parseLong(s);
	}

	/** Writes the changes list; documents whose JSON is null (not to be replicated) are left out. */
	protected void createPullChangeList(HttpServiceContext context, OutputStream os, ReplicationOptions options, long startDate, long endDate, String repId) throws JsonException {
		ReplicationSource source = createReplicationSource(context);
		try {
			ReplicationSourceChangeCursor cursor = source.createChangeCursor(options, startDate, endDate, repId);
			try {
				Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
				w.write("{\"entries\":[");
				String sep = "";
				while(cursor.next()) {
					DocumentChangeEntry entry = cursor.getEntry();
					if(!(entry instanceof DocumentDataChangeEntry)) {
						continue;
					}
					DocumentDataChangeEntry e = (DocumentDataChangeEntry)entry;
					ReplicationSourceDocument doc = e.deleted ? null : source.loadDocument(e);
					try {
						if(doc == null && !e.deleted || doc != null && doc.getJson() == null) {
							continue;
						}
						w.write(sep);
						w.write(JsonJavaFactory.instance.toJson(Records.toRecord(e, doc), true));
						sep = ",";
					} finally {
						if(doc != null) {
							doc.close();
						}
					}
				}
				w.write("],\"endDate\":" + cursor.getSourceReplicationDate() + "}");
				w.flush();
			} finally {
				cursor.close();
			}
		} catch(IOException e) {
			throw new JsonDBException(e, "Error while writing the changes list");
		} finally {
			try {
				source.close();
			} catch(IOException e) {
				throw new JsonDBException(e, "Error while closing {0}", source);
			}
		}
	}
}
