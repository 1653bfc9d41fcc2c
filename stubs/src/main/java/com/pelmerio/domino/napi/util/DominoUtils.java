/* Stand-in for the vendor's native binding (not in this repository): helpers on UNIDs, profile
 * document names and Domino error statuses. */
package com.pelmerio.domino.napi.util;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.NDatabase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum DominoUtils {
	;

	/** "$Name" of a profile document: "$profile_", the length of the profile name in 3 digits, the name, "_", the user. */
	public static final Pattern PATTERN_PROFILE_NAME = Pattern.compile("(?i)^\\$profile_(\\d{3})(.*)_(.*)$");

	/** The profile name in such a "$Name", or null. */
	public static String getProfileForm(String name) {
		Matcher m = name==null ? null : Pattern.compile("(?i)^\\$profile_(\\d{3})(.*)$").matcher(name);
		if(m==null || !m.matches()) {
			return null;
		}
		int length = Integer.parseInt(m.group(1));
		return m.group(2).length()>=length ? m.group(2).substring(0, length) : null;
	}

	/** A Domino UNID for an ID: a 32-digit hex ID upper-cased, any other ID hashed to 32 hex digits. */
	public static String toUnid(String id) {
		if(id==null) {
			return null;
		}
		return id.matches("[0-9A-Fa-f]{32}") ? id.toUpperCase() : NDatabase.hash(id);
	}

	private static boolean hasStatus(Throwable t, int status) {
		for(; t!=null; t = t.getCause()) {
			if(t instanceof DominoException && ((DominoException)t).getStatus()==status) {
				return true;
			}
		}
		return false;
	}

	public static boolean isCancelException(DominoException e) {
		return hasStatus(e, DominoException.ERR_CANCEL);
	}

	public static boolean isCancelException(Throwable t) {
		return hasStatus(t, DominoException.ERR_CANCEL);
	}

	public static boolean isDatabaseTemporarilyUnavailable(DominoException e) {
		return hasStatus(e, DominoException.ERR_DB_BUSY);
	}

	public static boolean isDatabaseTemporarilyUnavailable(Throwable t) {
		return hasStatus(t, DominoException.ERR_DB_BUSY);
	}
}
