/*
 * Tests the example contacts application end to end over HTTP. The class starts the host on the
 * sample data once for all tests. It seeds documents directly through a system JSON store session,
 * then reads them back through the REST paths with Basic credentials. save writes one document
 * into one instance, and call sends a GET, asserts the status and parses the JSON body. The second
 * test stops and restarts the host, so it reassigns the shared port that call and later tests
 * connect to.
 */
package com.pelmerio.domino.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.domino.application.PelmerioDominoApplication;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.Session;

import groovy.json.JsonSlurper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.Host;

/** The example application as the host serves it: its services run with the user, the instance and a JSON store session. */
public class ContactsApplicationTest {
	/**
	 * User and password in "name:secret" form, which call encodes into the Basic Authorization
	 * header.
	 */
	private static final String ANN = "asmith:ann-secret"; //$NON-NLS-1$
	/**
	 * Path of the default store's documents in the Contacts database. It is appended to each mount
	 * point: /contacts, /contacts/[[east]] for an instance, or the XPages database's xsp path.
	 */
	private static final String DOCUMENTS = "/.pelmerio-jstore/databases/Contacts/stores/_default/documents"; //$NON-NLS-1$
	/**
	 * This is static because the class-level start method sets it. Every start, including the
	 * restart in the second test, reassigns it.
	 */
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		Host.useDataCopy(new File("../stubs/data"), new File("target/example-data")); //$NON-NLS-1$ //$NON-NLS-2$
		// The port that Host.start returns, not the 0 passed in, is the one call connects to.
		port = Host.start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		Host.stop();
	}

	@Test
	public void requestsRunWithTheUserTheInstanceAndAJsonStoreSession() throws Exception {
		// The HTTP task started the application, which deploys its database
		PelmerioDominoApplication app = ContactsActivator.instance.getApplication();
		// Waits at most 5000 ms and fails otherwise, because the saves below use the application's
		// local JSON server.
		assertTrue(app.waitInitializationCompleted(5000));
		// One document goes in the default instance (null) and one in "east". The listings below
		// can then show that each instance sees only its own document.
		save(app, null, "C1", "John"); //$NON-NLS-1$ //$NON-NLS-2$
		save(app, "east", "E1", "Erin"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// Only C1 is listed here, because E1 is in "east". Each entry is a map whose "unid" is the
		// id and whose "json" holds the saved fields.
		List<?> docs = (List<?>)call("/contacts"+DOCUMENTS, ANN, 200); //$NON-NLS-1$
		assertEquals(1, docs.size());
		assertEquals("John", ((Map<?,?>)((Map<?,?>)docs.get(0)).get("json")).get("firstname")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// [[east]] in the path selects the east instance, whose list holds only E1.
		docs = (List<?>)call("/contacts/[[east]]"+DOCUMENTS, ANN, 200); //$NON-NLS-1$
		assertEquals("E1", ((Map<?,?>)docs.get(0)).get("unid")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, docs.size());
		// Mounted in the XPages database by its servlet factory
		docs = (List<?>)call("/demo/notify.nsf/xsp/contacts"+DOCUMENTS, ANN, 200); //$NON-NLS-1$
		// The XPages mount reads the default instance, so its first document is C1.
		assertEquals("C1", ((Map<?,?>)docs.get(0)).get("unid")); //$NON-NLS-1$ //$NON-NLS-2$

		Map<?,?> me = (Map<?,?>)call("/contacts/.pelmerio-social/users", ANN, 200); //$NON-NLS-1$
		assertEquals("CN=Ann Smith/O=Pelmerio", me.get("dn")); //$NON-NLS-1$ //$NON-NLS-2$
		Map<?,?> mobile = (Map<?,?>)call("/contacts/.pelmerio-mobile", ANN, 200); //$NON-NLS-1$
		assertEquals("domino", mobile.get("serverIdentifier")); //$NON-NLS-1$ //$NON-NLS-2$

		// Anonymous has no access to the JSON store
		assertEquals(401, ((Map<?,?>)call("/contacts"+DOCUMENTS, null, 401)).get("code")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void theApplicationEndsWithTheHttpTask() throws Exception {
		// The activator is kept before stopping, so the same object is checked for losing its
		// application when the HTTP task ends.
		ContactsActivator activator = ContactsActivator.instance;
		assertNotNull(activator.getApplication());
		Host.stop();
		assertNull(activator.getApplication());
		// Restarting here reassigns port, so the class-level stop and any later test find a
		// running host at the current port.
		port = Host.start(0);
		assertNotNull(ContactsActivator.instance.getApplication());
	}

	/**
	 * Creates a document with the given unid and a firstname field in the default store of
	 * ContactsManifest.DATABASE. It uses a system session of the given instance, where null means
	 * the default instance. The finally block closes the session even when the save throws.
	 */
	private static void save(PelmerioDominoApplication app, String instance, String unid, String firstName) throws Exception {
		Session session = app.getLocalJsonDBServer().createSystemSession(instance);
		try {
			Document doc = session.getDatabase(ContactsManifest.DATABASE).getStore("_default").newDocument(unid); //$NON-NLS-1$
			doc.getJson().put("firstname", firstName); //$NON-NLS-1$
			doc.save();
		} finally {
			session.close();
		}
	}

	/**
	 * Sends a GET to the local host, with Basic credentials unless they are null. It asserts the
	 * response status, then returns the body parsed by JsonSlurper as a List or a Map.
	 */
	private static Object call(String path, String credentials, int status) throws IOException {
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:"+port+path).openConnection(); //$NON-NLS-1$
		if(credentials!=null) {
			c.setRequestProperty("Authorization", "Basic "+Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		assertEquals(status, c.getResponseCode());
		// HttpURLConnection.getInputStream throws for statuses of 400 and above, so error bodies
		// come from getErrorStream. The expected status can pick the stream because the assertion
		// above has already made it equal the actual status.
		InputStream in = status<400 ? c.getInputStream() : c.getErrorStream();
		try {
			return new JsonSlurper().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
	}
}
