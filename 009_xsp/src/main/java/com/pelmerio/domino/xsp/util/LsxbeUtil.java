/*
 * Static helpers that turn lotus.domino back-end objects (session, database, document) into NAPI
 * wrappers by delegating to NapiLotusUtil; the enum has no constants and only holds static
 * methods.
 */
package com.pelmerio.domino.xsp.util;

import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.lsxbe.NapiLotusUtil;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFSession;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Utility class to bridge between LSXBE objects and NAPI
 *
 */
public enum LsxbeUtil {
	;
	
	/**
	 * The overloads chain: a session from the third, then a database of that session, then a note
	 * within that database.
	 */
	public static NSFDatabase fromLotus(NSFSession session, Database lotusDatabase) throws NotesException, DominoException {
		return NapiLotusUtil.fromLotus(session, lotusDatabase);
	}
	public static NSFNote fromLotus(NSFDatabase parent, Document lotusDoc) throws NotesException, DominoException {
		return NapiLotusUtil.fromLotus(parent, lotusDoc);
	}
	public static NSFSession fromLotus(DominoAPI api, Session lotusSession, boolean internetSession, boolean fullAccess) throws NotesException, DominoException {
		return NapiLotusUtil.fromLotus(api, lotusSession, internetSession, fullAccess);
	}
}
