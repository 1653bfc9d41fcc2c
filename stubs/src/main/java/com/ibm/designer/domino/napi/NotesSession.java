/* Stand-in for IBM's com.ibm.designer.domino.napi.NotesSession (not in this repository): a session of
 * the thread's user (or the server) for design access. The in-memory model needs no process or thread
 * set-up, so the init and term calls do nothing. */
package com.ibm.designer.domino.napi;

import com.pelmerio.domino.napi.c.C;

public class NotesSession {
	final String user = C.getThreadUser();

	public static void notesInit() {
	}

	public static void notesTerm() {
	}

	public static void notesInitThread() {
	}

	public static void notesTermThread() {
	}

	public NotesDatabase getDatabase(String server, String path) {
		return new NotesDatabase(this, path);
	}

	public void recycle() {
	}
}
