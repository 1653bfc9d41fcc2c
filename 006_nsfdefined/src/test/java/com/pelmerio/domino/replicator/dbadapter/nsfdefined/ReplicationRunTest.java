package com.pelmerio.domino.replicator.dbadapter.nsfdefined;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.basic.BasicDatabaseAdapter;
import com.pelmerio.domino.jstore.servlet.IDatabaseAdapterFactory;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.enums.ItemFlag;
import com.pelmerio.domino.napi.util.DominoUtils;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.replicator.ReplicatorAPI;
import com.pelmerio.domino.replicator.ReplicatorLocalDominoFactory;
import com.pelmerio.domino.replicator.dbadapter.nsfdefined.impl.NSFDatabaseAdapterFactory;
import com.pelmerio.domino.replicator.util.ReplicatorConfigUtil;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.replication.http.service.ReplicatorHttpPostFactory;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.jsonstore.sql.impl.full.SessionImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lotus.domino.NotesFactory;
import standin.host.Host;

public class ReplicationRunTest {
	private static final String JOHN = "5C3D2E1F0A9B48C7D6E5F4A3B2C1D001", JANE = "5C3D2E1F0A9B48C7D6E5F4A3B2C1D002", MAX = "5C3D2E1F0A9B48C7D6E5F4A3B2C1D003"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private static final String COMPANY = "5C3D2E1F0A9B48C7D6E5F4A3B2C1D010"; //$NON-NLS-1$

	private static NSFSession session;

	@BeforeClass
	public static void start() throws Exception {
		Host.useDataCopy(new File("../stubs/data"), new File("target/domino-data")); //$NON-NLS-1$ //$NON-NLS-2$
		Host.start(-1);
		session = new NSFSession(DominoAPI.get());
	}

	@AfterClass
	public static void stop() {
		session.free();
	}

	/** Runs a replication as a schedule does; answers the documents it transferred. */
	private static int replicate(boolean fromDomino, boolean toDomino) throws Exception {
		final int[] transferred = new int[1];
		ReplicatorAPI.runReplication("Contacts", "jsondb", null, session, fromDomino, toDomino, new TaskProgress() { //$NON-NLS-1$ //$NON-NLS-2$
			@Override
			public void endTask(int processed, Object status) {
				transferred[0] = processed;
			}
		}, null, null);
		return transferred[0];
	}

	/** The documents of the Contacts database as the JSON store file holds them. */
	private static JsonObject documents() throws Exception {
		JsonObject docs = (JsonObject)JsonObject.fromJson(new String(Files.readAllBytes(new File("target/domino-data/jsonstore/jsondb.json").toPath()), StandardCharsets.UTF_8)); //$NON-NLS-1$
		return (JsonObject)((JsonObject)((JsonObject)((JsonObject)((JsonObject)docs.get("databases")).get("Contacts")).get("instances")).get("")).get("documents"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Test
	public void contactsReplicateBothWaysThroughTheNsfDefinedAdapter() throws Exception {
		BasicDatabaseAdapter adapter = ReplicatorAPI.getDatabaseAdaptersByName(true).get("Contacts"); //$NON-NLS-1$
		ReplicatorAPI.autoDeployPelmerioDatabase("Contacts", "Contacts", adapter, 0, "jsondb"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The admin's setting that makes the target log each completed replication to the admin database
		NSFNote config = ReplicatorAPI.getOrCreateConfigurationNote(session);
		config.set(ReplicatorLog.CONFIG_ITEM_LOG_LEVEL_PREFIX+"REPLICATION_TARGET", String.valueOf(Logger.LOG_TRACE_LEVEL)); //$NON-NLS-1$
		config.save();
		config.free();
		ReplicatorLog.initLoggerConfig();

		assertEquals(5, replicate(true, false)); // the ACL, three contacts and the company; the deletion stub has nothing to delete
		JsonObject docs = documents();
		JsonObject john = (JsonObject)((JsonObject)docs.get(JOHN)).get("json"); //$NON-NLS-1$
		assertEquals(Arrays.asList("+1 555 0100", "+1 555 0199"), john.get("phones")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(Boolean.TRUE, john.get("active")); //$NON-NLS-1$
		assertEquals("cn=Ann Smith,o=Pelmerio", john.get("owner")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("1982-03-14", john.get("birthday")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(john.getString("body").contains("href=\"$document-attachment/notes.txt\"")); //$NON-NLS-1$ //$NON-NLS-2$
		JsonObject attachment = (JsonObject)((List<?>)((JsonObject)docs.get(JOHN)).get("attachments")).get(0); //$NON-NLS-1$
		assertEquals("Body^^notes.txt", attachment.getString("name")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Meeting notes: call John back on Monday.\n", new String(Base64.getDecoder().decode(attachment.getString("data")), StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		JsonObject jane = (JsonObject)((JsonObject)docs.get(JANE)).get("json"); //$NON-NLS-1$
		assertEquals(Boolean.FALSE, jane.get("active")); //$NON-NLS-1$
		assertEquals("{\"docauthors\":[\"cn=Bob Jones,o=Pelmerio\",\"[Editor]\"]}", ((JsonObject)jane.get("_writers")).toJson(true)); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(docs.containsKey("5C3D2E1F0A9B48C7D6E5F4A3B2C1D004")); //$NON-NLS-1$

		assertEquals(0, replicate(true, false));
		NSFDatabase nsf = session.getDatabase("demo/contacts.nsf"); //$NON-NLS-1$
		NSFNote note = nsf.getNoteByUNID(JANE);
		note.set("FirstName", "Janet"); //$NON-NLS-1$ //$NON-NLS-2$
		note.save();
		note.free();
		nsf.deleteNoteByID(nsf.getNoteIDForUNID(COMPANY), false, true);
		assertEquals(2, replicate(true, false));
		docs = documents();
		assertEquals("Janet", ((JsonObject)((JsonObject)docs.get(JANE)).get("json")).get("firstname")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(Boolean.TRUE, ((JsonObject)docs.get(COMPANY)).get("deleted")); //$NON-NLS-1$

		SessionImpl store = ReplicatorConfigUtil.getServerInstance((JsonDb)ReplicatorAPI.getConnectionBean("jsondb")).createSystemSession(null); //$NON-NLS-1$
		Store contacts = store.getDatabase("Contacts").getStore("_default"); //$NON-NLS-1$ //$NON-NLS-2$
		Document changed = contacts.loadDocument(JOHN);
		changed.getJson().put("lastname", "Doe-Smith"); //$NON-NLS-1$ //$NON-NLS-2$
		changed.getJson().put("phones", Arrays.asList("+1 555 0100", "+1 555 0142", "+1 555 0143")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		changed.save();
		assertTrue(contacts.deleteDocument(MAX));
		store.close();
		assertEquals(2, replicate(false, true));

		note = nsf.getNoteByUNID(JOHN);
		assertEquals("Doe-Smith", note.getAsString("LastName", ',')); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("+1 555 0142|+1 555 0143", note.getAsString("Phone2", ',')+"|"+note.getAsString("Phone3", ',')); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("CN=Ann Smith/O=Pelmerio", note.getAsString("Owner", ',')); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(note.getFirstItem("Owner").getFlags().contains(ItemFlag.NAMES)); //$NON-NLS-1$
		assertEquals("Active", note.getAsString("Status", ',')); //$NON-NLS-1$ //$NON-NLS-2$
		note.free();
		assertNull(nsf.getNoteByUNID(MAX));
		assertTrue(nsf.getNoteIDForUNID(MAX)!=0); // its deletion stub
		assertNotNull(NotesFactory.createSession().getDatabase("", "pelmeriosync.nsf").search("Form=\"LogEntry\" & ContextName=\"ReplicationTargetDomino\"").getFirstDocument()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// A document posted to the update service with an attachment: the attachment's temporary copy is removed
		String posted = "{\"entries\":[{\"unid\":\"memo-1\",\"storeId\":\"_default\",\"seqId\":1,\"mdate\":1700000000000,\"json\":{\"form\":\"Contact\",\"firstname\":\"Memo\"}," //$NON-NLS-1$
				+ "\"attachments\":[{\"name\":\"run-memo.txt\",\"data\":\"TWVtbw==\"}]}]}"; //$NON-NLS-1$
		ReplicatorConfigUtil.runReplication(new ReplicatorLocalDominoFactory(session, adapter, null, "poster"), //$NON-NLS-1$
				new ReplicatorHttpPostFactory("poster", new ByteArrayInputStream(posted.getBytes(StandardCharsets.UTF_8))), false, true, null); //$NON-NLS-1$
		note = nsf.getNoteByUNID(DominoUtils.toUnid("memo-1")); //$NON-NLS-1$
		assertTrue(note.hasEmbedded());
		note.free();
		assertFalse(new File(System.getProperty("java.io.tmpdir"), "pelmerio/run-memo.txt").exists()); //$NON-NLS-1$ //$NON-NLS-2$

		// A filter that can't be parsed leaves every changed document out, and each one is logged
		note = nsf.getNoteByUNID(JANE);
		note.set("FirstName", "Jo"); //$NON-NLS-1$ //$NON-NLS-2$
		note.save();
		note.free();
		nsf.free();
		adapter.setFilter("Status = \"Active\""); // a formula where a JSON query belongs //$NON-NLS-1$
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			assertEquals(0, replicate(true, false));
		} finally {
			System.setOut(out);
			adapter.setFilter(null);
		}
		assertTrue(console.toString().contains("Unhandled error while converting document")); //$NON-NLS-1$
	}

	@Test
	public void aBrokenDefinitionIsLoggedAndTheOthersStillLoad() throws Exception {
		NSFDefinedAdapter broken = new NSFDefinedAdapter();
		broken.setTitle("Broken"); //$NON-NLS-1$
		broken.setDefinition("form('Contact') {"); //$NON-NLS-1$
		NSFDatabase admin = ReplicatorAPI.getReplicationAdminDatabase(session);
		try {
			broken.save(admin);
		} finally {
			admin.free();
		}
		assertEquals("form('Contact') {", NSFDefinedAdapterAPI.getNSFDefinedAdapterByTitle("Broken").getDefinition()); //$NON-NLS-1$ //$NON-NLS-2$

		List<IDatabaseAdapterFactory> factories = ReplicatorAPI.getDatabaseAdapterFactories();
		assertTrue(factories.get(0) instanceof NSFDatabaseAdapterFactory);
		List<String> names = new ArrayList<String>();
		for(BasicDatabaseAdapter adapter : factories.get(0).buildDatabaseAdapters()) {
			names.add(adapter.getDbName()+":"+adapter.getNsfName()); //$NON-NLS-1$
		}
		assertEquals("[Contacts:demo/contacts.nsf, ContactsTemplate:null]", names.toString()); //$NON-NLS-1$
		assertNotNull(NotesFactory.createSession().getDatabase("", "pelmeriosync.nsf").search("Form=\"AdapterLoadError\" & ScriptName=\"Broken\"").getFirstDocument()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
