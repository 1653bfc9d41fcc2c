/*
 * Tests two helpers on plain objects. LsxbeUtil turns lotus.domino objects from the data copy into
 * their NSF wrapper counterparts, and PropertyUtils reads and writes bean properties by name. The
 * conversion goes session, then database, then document, and each call takes the wrapper made by
 * the call before. The property calls show how the helper handles case, mismatched types, boolean
 * getters, missing names, null beans and primitive setters.
 */
package com.pelmerio.domino.xsp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFSession;

import java.io.File;
import java.util.Date;

import javax.faces.application.FacesMessage;

import org.junit.Test;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.Session;
import standin.host.Host;

public class UtilTest {
	@Test
	public void lotusObjectsBecomeTheirNativeCounterparts() throws Exception {
		Host.useDataCopy(new File("../stubs/data"), new File("target/util-data")); //$NON-NLS-1$ //$NON-NLS-2$
		Session session = NotesFactory.createSession();
		Database db = session.getDatabase("", "demo/contacts.nsf"); //$NON-NLS-1$ //$NON-NLS-2$
		Document doc = db.getDocumentByUNID("5C3D2E1F0A9B48C7D6E5F4A3B2C1D001"); //$NON-NLS-1$
		NSFSession nsfSession = LsxbeUtil.fromLotus(DominoAPI.get(), session, false, true);
		NSFDatabase nsfDb = LsxbeUtil.fromLotus(nsfSession, db);
		NSFNote note = LsxbeUtil.fromLotus(nsfDb, doc);
		assertEquals(session.getEffectiveUserName(), nsfSession.getEffectiveUserName());
		assertEquals("demo/contacts.nsf", nsfDb.getFilePath()); //$NON-NLS-1$
		assertEquals(doc.getUniversalID(), note.getUniversalID());
		// Frees the wrapper session. The database and note wrappers were made from it.
		nsfSession.free();
	}

	@Test
	public void propertiesAreReadAndSetThroughTheBeansAccessors() {
		FacesMessage bean = new FacesMessage("old"); //$NON-NLS-1$
		// The name is matched regardless of case, since "SUMMARY" sets the summary that is read
		// back as "new".
		PropertyUtils.setProperty(bean, "SUMMARY", "new"); //$NON-NLS-1$ //$NON-NLS-2$
		// A value no setter accepts is skipped without an exception, so summary keeps "new".
		PropertyUtils.setProperty(bean, "summary", Integer.valueOf(1)); // no setter takes it //$NON-NLS-1$
		assertEquals("new", PropertyUtils.getProperty(bean, "summary")); //$NON-NLS-1$ //$NON-NLS-2$
		// A boolean property is read through its is-getter.
		assertEquals(Boolean.FALSE, PropertyUtils.getProperty(bean, "rendered")); // isRendered() //$NON-NLS-1$
		// An unknown property and a null bean both give null instead of throwing.
		assertNull(PropertyUtils.getProperty(bean, "missing")); //$NON-NLS-1$
		assertNull(PropertyUtils.getProperty(null, "summary")); //$NON-NLS-1$
		// A setter of a primitive takes the boxed value
		Date date = new Date(0);
		// Date.setTime takes a long, so the boxed Long is unboxed for the call.
		PropertyUtils.setProperty(date, "time", Long.valueOf(1000)); //$NON-NLS-1$
		assertEquals(Long.valueOf(1000), PropertyUtils.getProperty(date, "time")); //$NON-NLS-1$
	}
}
