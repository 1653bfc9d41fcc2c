/*
 * Base for scheduled triggers that work on Domino data. createSession prepares the calling thread
 * for Notes and opens a session. closeSession recycles that session and then ends the thread, so
 * each createSession call needs a matching closeSession call on the same thread.
 * findPersistenceService returns the trigger's configured persistence service, or else one that
 * stores state in the given database.
 */
package com.pelmerio.domino.events;

import com.pelmerio.commons.persistence.PersistenceService;
import com.pelmerio.domino.platform.DominoDatabasePersistenceService;
import com.pelmerio.platform.events.triggers.ScheduledTaskEventTrigger;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;

public abstract class AbstractDominoTrigger<T extends AbstractDominoTrigger<?>> extends ScheduledTaskEventTrigger<T> {

	public DominoUtil.DominoUser getUser(Session session, String userName) throws NotesException {
		return DominoUtil.getUser(session, userName);
	}

	public Session createSession() throws NotesException {
		NotesThread.sinitThread();
		try {
			return NotesFactory.createSession();
		} catch(NotesException ex) {
			// No session for closeSession to end: the thread is terminated here
			NotesThread.stermThread();
			throw ex;
		}
	}

	public void closeSession(Session session) {
		if(session!=null) {
			try {
				session.recycle();
				session = null;
			} catch (NotesException ignore) {}
			// The thread is ended even when recycle fails; a null session skips both steps.
			NotesThread.stermThread();
		}
	}
	
	
	public PersistenceService findPersistenceService(Database db) {
		PersistenceService p = super.getPersistenceService();
		if(p!=null) {
			return p;
		}
		return createDatabasePersistenceService(db);
	}
	
	protected PersistenceService createDatabasePersistenceService(final Database db) {
		return new DominoDatabasePersistenceService(db);
	}

}
