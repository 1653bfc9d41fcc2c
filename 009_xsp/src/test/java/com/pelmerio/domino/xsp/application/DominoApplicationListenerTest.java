/*
 * Tests DominoApplicationListener through the host's XPages runtime over a copy of the sample
 * data. Before each test, enter() starts the host and puts a NotesContext for demo/notify.nsf and
 * Ann's user name on the test thread, and leave() removes both. ApplicationEx.getInstance() and
 * DominoPelmerioUtils.getSession() therefore see Ann's request. One test shows that only an
 * application listing the library gets a Domino application, which ends with the host. The other
 * writes a document as the system and reads it back in the user's session.
 */
package com.pelmerio.domino.xsp.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.xsp.application.ApplicationEx;
import com.pelmerio.domino.napi.c.C;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.Session;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.Host;

/** The XPages runtime (the host) tells the listener of demo/notify.nsf, whose xsp.properties lists the library. */
public class DominoApplicationListenerTest {
	@BeforeClass
	public static void data() throws Exception {
		// The data is copied once for the class, and the host reuses it for every test.
		Host.useDataCopy(new File("../stubs/data"), new File("target/xsp-data")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Before
	public void enter() throws Exception {
		// The host is started before every test because the first test stops it.
		Host.start(-1);
		// A request of Ann's to the XPages application
		NotesContext.initThread(new NotesContext(new NSFComponentModule("demo/notify.nsf", null))); //$NON-NLS-1$
		C.setThreadUser("CN=Ann Smith/O=Pelmerio"); //$NON-NLS-1$
	}

	@After
	public void leave() {
		C.setThreadUser(null);
		NotesContext.termThread();
	}

	@Test
	public void theApplicationOfALibraryUserLivesWithItsXPagesApplication() throws Exception {
		ApplicationEx xsp = ApplicationEx.getInstance();
		DominoApplication app = DominoApplicationListener.getDominoApplication(xsp);
		assertEquals("domino", app.getJ2EEManifest().getMobileServerIdentifier()); //$NON-NLS-1$

		// This application's dependency property names only another library, so the listener
		// attaches no Domino application to it.
		ApplicationEx other = new ApplicationEx(new NSFComponentModule("demo/contacts.nsf", null), Collections.singletonMap("xsp.library.depends", "com.example.other")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		new DominoApplicationListener().applicationCreated(other);
		assertNull(DominoApplicationListener.getDominoApplication(other));
		other.dispose();

		Host.stop();
		// After the host stops, the listener no longer has a Domino application for the XPages
		// application.
		assertNull(DominoApplicationListener.getDominoApplication(xsp));
	}

	@Test
	public void getSessionReadsTheApplicationsDatabaseAsTheNotesUser() throws Exception {
		DominoApplication app = DominoApplicationListener.getDominoApplication(ApplicationEx.getInstance());
		// The system session writes N1 so that the user session below has a document to read.
		Session system = app.getLocalJsonDBServer().createSystemSession(null);
		Document doc = system.getDatabase("TestDB").getStore("nsfdata").newDocument("N1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		doc.getJson().put("name", "Laptop for Bob"); //$NON-NLS-1$ //$NON-NLS-2$
		doc.save();
		system.close();

		Session session = DominoPelmerioUtils.getSession();
		// The user was set in slash form but appears in comma form. The session string serves as
		// the failure message.
		assertTrue(session.toString(), session.toString().contains("CN=Ann Smith,O=Pelmerio")); //$NON-NLS-1$
		Document read = session.getDatabase("TestDB").getStore("nsfdata").loadDocument("N1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertNotNull(read);
		assertEquals("Laptop for Bob", read.getJson().get("name")); //$NON-NLS-1$ //$NON-NLS-2$
		session.close();
	}
}
