package com.pelmerio.domino.replicator.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.httpclnt.HttpClientBean;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.domino.jstore.basic.BasicDatabaseAdapter;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.replicator.ReplicatorAPI;
import com.pelmerio.domino.replicator.ReplicatorDominoFromHttp;
import com.pelmerio.domino.replicator.ReplicatorDominoFromLocal;
import com.pelmerio.domino.replicator.dbadapter.nsfdefined.NSFDefinedAdapter;
import com.pelmerio.domino.replicator.schedule.ReplicatorSchedule;
import com.pelmerio.domino.replicator.servlet.service.PelmerioReplicatorService;
import com.pelmerio.domino.replicator.util.ReplicationTrigger;
import com.pelmerio.domino.replicator.util.ReplicatorConfigUtil;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;
import com.pelmerio.jsonstore.sql.impl.full.SessionImpl;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lotus.domino.NotesFactory;
import standin.host.Host;

/**
 * The synchronization endpoint through the host's HTTP task, its bodies sent chunked and compressed both ways; and the
 * sample schedule that replicates over HTTP with the remote server's stand-in, which the host serves at /remote.
 */
public class SyncEndpointTest {
	private static final String JOHN = "5C3D2E1F0A9B48C7D6E5F4A3B2C1D001", JANE = "5C3D2E1F0A9B48C7D6E5F4A3B2C1D002"; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String HTTP_SCHEDULE = "A1C0F16D2E3B4A5C8D9E0F1A2B3C4D71"; //$NON-NLS-1$
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		Host.stop(); // a fresh host on this data copy
		Host.useDataCopy(new File("../stubs/data"), new File("target/sync-data")); //$NON-NLS-1$ //$NON-NLS-2$
		port = Host.start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		Host.stop();
	}

	/** A request of Ann's to the endpoint (a body is posted chunked and gzip-compressed); the gzip-compressed JSON answer. */
	private static Map<?,?> call(String path, int status, Object body) throws IOException {
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:"+port+"/pelmerio/sync/"+path).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$
		c.setRequestProperty("Authorization", "Basic YXNtaXRoOmFubi1zZWNyZXQ="); // asmith:ann-secret //$NON-NLS-1$ //$NON-NLS-2$
		c.setRequestProperty("Accept-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
		if(body!=null) {
			c.setDoOutput(true);
			c.setChunkedStreamingMode(100);
			c.setRequestProperty("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
			c.setRequestProperty("Content-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
			OutputStream out = new GZIPOutputStream(c.getOutputStream());
			out.write(JsonOutput.toJson(body).getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		assertEquals(status, c.getResponseCode());
		assertEquals("gzip", c.getContentEncoding()); //$NON-NLS-1$
		return (Map<?,?>)new JsonSlurper().parse(new InputStreamReader(new GZIPInputStream(status<400 ? c.getInputStream() : c.getErrorStream()), StandardCharsets.UTF_8));
	}

	/** The entries of a changes list by UNID. */
	private static Map<Object,Map<?,?>> entries(Map<?,?> changes) {
		Map<Object,Map<?,?>> byUnid = new HashMap<Object,Map<?,?>>();
		for(Object e : (List<?>)changes.get("entries")) { //$NON-NLS-1$
			byUnid.put(((Map<?,?>)e).get("unid"), (Map<?,?>)e); //$NON-NLS-1$
		}
		return byUnid;
	}

	private static String nsfItem(String unid, String item) throws Exception {
		return NotesFactory.createSession().getDatabase("", "demo/contacts.nsf").getDocumentByUNID(unid).getItemValueString(item); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void eachServiceThroughTheServlet() throws Exception {
		assertEquals("Pelmerio synchronization service", call("info", 200, null).get("title")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("ok", call("check/Contacts", 200, null).get("status")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Map<?,?> date = call("date/Contacts?sourceid=test", 200, null); //$NON-NLS-1$
		assertEquals("0 C1257F0A00350C30", date.get("date")+" "+date.get("replicaId")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("Database adapter 'Nope' not found", call("changes/Nope", 404, null).get("message")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		NSFDefinedAdapter missing = new NSFDefinedAdapter();
		missing.setTitle("Missing"); //$NON-NLS-1$
		missing.setDefinition("nsfName 'demo/missing.nsf'\nform('Contact')\n"); //$NON-NLS-1$
		NSFSession session = new NSFSession(DominoAPI.get());
		NSFDatabase admin = ReplicatorAPI.getReplicationAdminDatabase(session);
		missing.save(admin);
		admin.free();
		session.free();
		ReplicatorAPI.getDatabaseAdapters(true);
		assertEquals("Database 'demo/missing.nsf' does not exist", call("date/Missing?sourceid=test", 404, null).get("message")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// Pull: the sample documents, with their attachments, and the deletion stub
		Map<?,?> changes = call("changes/Contacts", 200, null); //$NON-NLS-1$
		Map<Object,Map<?,?>> entries = entries(changes);
		assertTrue(entries.keySet().containsAll(Arrays.asList("acl", JOHN, JANE, "5C3D2E1F0A9B48C7D6E5F4A3B2C1D003", "5C3D2E1F0A9B48C7D6E5F4A3B2C1D010"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(true, entries.get("5C3D2E1F0A9B48C7D6E5F4A3B2C1D004").get("deleted")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("John", ((Map<?,?>)entries.get(JOHN).get("json")).get("firstname")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("Body^^notes.txt", ((Map<?,?>)((List<?>)entries.get(JOHN).get("attachments")).get(0)).get("name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// Push: a changed Jane, posted, changes the NSF and records the replication date of its source
		@SuppressWarnings("unchecked")
		Map<Object,Object> jane = (Map<Object,Object>)entries.get(JANE);
		long now = System.currentTimeMillis();
		((Map<Object,Object>)jane.get("json")).put("firstname", "Janet"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		jane.put("seqId", 2); //$NON-NLS-1$
		jane.put("mdate", now); //$NON-NLS-1$
		jane.remove("replicaId"); //$NON-NLS-1$
		Map<Object,Object> update = new HashMap<Object,Object>();
		update.put("endDate", now); //$NON-NLS-1$
		update.put("entries", Collections.singletonList(jane)); //$NON-NLS-1$
		assertEquals(1, ((Map<?,?>)call("update/Contacts?sourceid=test", 200, update).get("report")).get("updated")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("Janet", nsfItem(JANE, "FirstName")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(now, ((Number)call("date/Contacts?sourceid=test", 200, null).get("date")).longValue()); //$NON-NLS-1$ //$NON-NLS-2$
		// and it is the one change since the list above
		assertEquals(new ArrayList<Object>(Collections.singleton(JANE)), new ArrayList<Object>(entries(call("changes/Contacts?since="+changes.get("endDate"), 200, null)).keySet())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The JSON of a contact in the remote server's store, null when it holds none. */
	private static JsonObject remote(String unid) throws Exception {
		LocalFullJsonDBServerImpl server = ReplicatorConfigUtil.getServerInstance((JsonDb)ReplicatorAPI.getConnectionBean("remote")); //$NON-NLS-1$
		if(!server.databaseExists("Contacts")) { //$NON-NLS-1$
			return null;
		}
		SessionImpl store = server.createSystemSession(null);
		try {
			Document doc = store.getDatabase("Contacts").getStore("_default").loadDocument(unid); //$NON-NLS-1$ //$NON-NLS-2$
			return doc!=null ? doc.getJson() : null;
		} finally {
			store.close();
		}
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		for(int i = 0; i<600 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	@Test
	public void theHttpScheduleReplicatesWithTheRemoteServerAndItIsClearedOverHttp() throws Exception {
		// At start the schedule pushed the contacts to the remote server
		await(() -> remote(JOHN)!=null);
		assertEquals("John", remote(JOHN).get("firstname")); //$NON-NLS-1$ //$NON-NLS-2$

		// A change made on the remote server reaches the NSF on the schedule's next run
		SessionImpl store = ReplicatorConfigUtil.getServerInstance((JsonDb)ReplicatorAPI.getConnectionBean("remote")).createSystemSession(null); //$NON-NLS-1$
		Document john = store.getDatabase("Contacts").getStore("_default").loadDocument(JOHN); //$NON-NLS-1$ //$NON-NLS-2$
		john.getJson().put("lastname", "Doe-Remote"); //$NON-NLS-1$ //$NON-NLS-2$
		john.save();
		store.close();
		for(ReplicatorSchedule schedule : ReplicatorAPI.getReplicatorSchedules()) {
			if(HTTP_SCHEDULE.equals(schedule.getScheduleDocumentId())) {
				PelmerioReplicatorService.triggerReplication(schedule, ReplicationTrigger.MANUAL);
			}
		}
		await(() -> "Doe-Remote".equals(nsfItem(JOHN, "LastName"))); //$NON-NLS-1$ //$NON-NLS-2$

		// Cleared over HTTP (with no scheduled run meanwhile), the remote database is empty
		Host.command("pelmerio stop"); //$NON-NLS-1$
		await(() -> Host.command("pelmerio status").contains(": STOPPED (")); //$NON-NLS-1$ //$NON-NLS-2$
		ReplicatorConfigUtil.clearPelmerioDB("remotehttp", "Contacts", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(remote(JOHN));

		// The replicators of the NSF with a remote server, and with a JSON store database of this process
		NSFSession session = new NSFSession(DominoAPI.get());
		store = ReplicatorConfigUtil.getServerInstance((JsonDb)ReplicatorAPI.getConnectionBean("remote")).createSystemSession(null); //$NON-NLS-1$
		try {
			BasicDatabaseAdapter adapter = ReplicatorAPI.getDatabaseAdaptersByName(false).get("Contacts"); //$NON-NLS-1$
			new ReplicatorDominoFromHttp(session, adapter, ((HttpClientBean)ReplicatorAPI.getConnectionBean("remotehttp")).getHttpClient(), null).push(new ReplicationOptions()); //$NON-NLS-1$
			assertNotNull(remote(JOHN));
			Document jane = store.getDatabase("Contacts").getStore("_default").loadDocument(JANE); //$NON-NLS-1$ //$NON-NLS-2$
			jane.getJson().put("lastname", "Roe-Local"); //$NON-NLS-1$ //$NON-NLS-2$
			jane.save();
			new ReplicatorDominoFromLocal(session, adapter, null, store.getDatabase("Contacts")).push(new ReplicationOptions()); //$NON-NLS-1$
			assertEquals("Roe-Local", nsfItem(JANE, "LastName")); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			store.close();
			session.free();
		}
	}
}
