package com.pelmerio.domino.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.domino.events.DominoDocumentChangesTrigger;
import com.pelmerio.domino.platform.DominoPersistenceService;
import com.pelmerio.platform.events.EventTrigger;

import java.io.File;

import javax.mail.internet.MimeMessage;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.Host;

public class NotificationsTest {

	private static final String DB = "demo/notify.nsf"; //$NON-NLS-1$
	private static GreenMail smtp;

	@BeforeClass
	public static void start() throws Exception {
		Host.useDataCopy(new File("../stubs/data"), new File("target/notify-data")); //$NON-NLS-1$ //$NON-NLS-2$
		Host.start(-1);
		// The SMTP server listens where the sample pelmerio.properties sends the mail
		smtp = new GreenMail(new ServerSetup(Integer.parseInt(Platform.getProperty("mail.smtp.port")), "127.0.0.1", "smtp")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		smtp.start();
	}

	@AfterClass
	public static void stop() {
		smtp.stop();
	}

	@Test
	public void changesTriggerOfTheDesignFileMailsASavedDocument() throws Exception {
		DominoGroovyEventBuilderManager manager = new DominoGroovyEventBuilderManager("http://localhost", DB); //$NON-NLS-1$
		manager.install();
		try {
			assertEquals(1, manager.getTriggers().size());
			DominoDocumentChangesTrigger trigger = (DominoDocumentChangesTrigger)manager.getTriggers().get(0);
			DominoPersistenceService state = new DominoPersistenceService().database(DB);
			// The first run (at install) keeps its date
			for(int i=0; i<50 && state.load("requests")==null; i++) { //$NON-NLS-1$
				Thread.sleep(100);
			}
			JsonObject first = state.load("requests"); //$NON-NLS-1$
			assertNotNull(first);

			Database db = NotesFactory.createSession().getDatabase(null, DB);
			Document doc = db.createDocument();
			doc.replaceItemValue("Form", "Request"); //$NON-NLS-1$ //$NON-NLS-2$
			doc.replaceItemValue("Subject", "New chairs"); //$NON-NLS-1$ //$NON-NLS-2$
			doc.replaceItemValue("Approver", "CN=Ann Smith/O=Pelmerio"); //$NON-NLS-1$ //$NON-NLS-2$
			doc.save();

			trigger.execute(null);
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("Request: New chairs", mail.getSubject()); //$NON-NLS-1$
			assertEquals("ann.smith@example.com", mail.getAllRecipients()[0].toString()); //$NON-NLS-1$
			assertTrue(GreenMailUtil.getBody(mail), GreenMailUtil.getBody(mail).contains("http://localhost/demo/notify.nsf/request.xsp?documentId="+doc.getUniversalID())); //$NON-NLS-1$

			trigger.execute(null);
			Thread.sleep(500);
			assertEquals(1, smtp.getReceivedMessages().length);
			System.out.println(first+" -> "+state.load("requests"));
		} finally {
			manager.uninstall();
		}
	}
}
