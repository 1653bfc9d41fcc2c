/*
 * Provides Domino-side helpers for event builders: looking up a user in the server's address books
 * and building links to XPages. dominoUser opens a Notes session, searches each address book's
 * ($Users) view and copies selected column values into a DominoUser. The URL methods join
 * dominoServer with a relative XPage path that opens a document for editing.
 */
package com.pelmerio.domino.notifications;

import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.UrlUtil;
import com.pelmerio.platform.events.builder.EventBuilder;

import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewEntry;

public abstract class DominoEventBuilder extends EventBuilder {

	public static final String DEFAULT_SERVER = "http://localhost";
	public static final String DEFAULT_DATABASE = "darwinoclient.nsf";

	/**
	 * Represent a Domino User by carrying name aliases and other
	 * attributes.
	 */
	static public class DominoUser {
		private String[] fullNames;
		private String mailAddress;
		private String shortName;
		private String internetMail;

		private DominoUser() {
		}
		
		public String toString() {
			return getCn();
		}

		/**
		 * Prefers an alias starting with CN=, then any hierarchical alias containing '/', and
		 * otherwise the first alias; for example {"x", "A B/Org"} returns "A B/Org".
		 */
		public String getDn() {
			if(fullNames!=null) {
				for(int i=0; i<fullNames.length; i++) {
					String n = fullNames[i];
					if(StringUtil.startsWithIgnoreCase(n,"CN="))
						return n;
				}
				for(int i=0; i<fullNames.length; i++) {
					String n = fullNames[i];
					if(n.indexOf('/')>=0)
						return n;
				}
				return fullNames[0];
			} else {
				return null;
			}
		}
		
		/**
		 * Strips a leading CN= and everything from the first '/', so "CN=A B/O=Org" gives "A B".
		 */
		public String getCn() {
			String dn = getDn();
			if(StringUtil.isNotEmpty(dn)) {
				if(StringUtil.startsWithIgnoreCase(dn,"CN=")) {
					dn = dn.substring(3);
				}
				int pos = dn.indexOf('/');
				if(pos>=0) {
					dn = dn.substring(0,pos);
				}
				return dn;
			} else {
				return null;
			}
		}
		
		public String[] getFullNames() {
			return fullNames;
		}
		
		public String getMailAddress() {
			return mailAddress;
		}
		public String getShortName() {
			return shortName;
		}
		public String getInternetMail() {
			return internetMail;
		}
	}

	public final String dominoServer;
	public final String mobileDatabase;
	
	public DominoEventBuilder(String dominoServer, String mobileDatabase) {
		this.dominoServer = dominoServer;
		this.mobileDatabase = mobileDatabase;
	}
	
	protected String asString(Object o) {
		if(o!=null) {
			if(o instanceof String) {
				return (String)o;
			} else {
				return o.toString();
			}
		} else {
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	protected String[] asStringArray(Object o) {
		if(o!=null) {
			if(o instanceof Vector) {
				Vector<Object> v = (Vector<Object>)o;
				String[] a = new String[v.size()];
				for(int i=0; i<a.length; i++) {
					a[i] = asString(v.get(i));
				}
				return a;
			} else {
				return new String[]{asString(o)};
			}
		} else {
			return null;
		}
	}
	
	public DominoUser dominoUser(Document doc, String fieldName) throws NotesException {
		// An empty item value makes the lookup below return null.
		return dominoUser(doc.getItemValueString(fieldName));
	}

	@SuppressWarnings("unchecked")
	public DominoUser dominoUser(String userName) throws NotesException {
		if(StringUtil.isNotEmpty(userName)) {
			Session session = NotesFactory.createSession();
			try {
				// Address books are searched in the order the session returns them, and the first
				// book with a match wins. Each opened database is recycled whether or not it
				// matched.
				Vector<Database> adb = session.getAddressBooks();
				for(int i=0; i<adb.size(); i++) {
					Database database = adb.get(i);
					if(database.open()) {
						try {
							// Get the view containing all the Users
							View v = database.getView("($Users)");
							ViewEntry ve = v.getEntryByKey(userName.toLowerCase());
							if(ve!=null) {
								Vector<Object> val = ve.getColumnValues();
									DominoUser user = new DominoUser();
									// Uses fixed column positions: 2 holds the full-name aliases,
									// 8 the mail address, 9 the short name and 16 the internet
									// address.
									user.fullNames = asStringArray(val.get(2));
									user.mailAddress = asString(val.get(8));
									user.shortName = asString(val.get(9));
									user.internetMail = asString(val.get(16));
									return user;
							}
						} finally {
							database.recycle();
						}
					}
				}
				// Returns null when no address book holds the name or none could be opened.
				return null;
			} finally {
				session.recycle();
			}
		} else {
			return null;
		}
	}
	
	public String xpagesUrl(String xspPage, String docDatabase, String docId) throws NotesException {
		return xpagesUrl(mobileDatabase, xspPage, docDatabase, docId);
	}
	
	public String xpagesUrl(String xspDatabase, String xspPage, String docDatabase, String docId) throws NotesException {
		String url = xpagesUrlRel(xspDatabase, xspPage, docDatabase, docId);
		return UrlUtil.concat(dominoServer, url);
	}
	
	/**
	 * Appends .xsp when it is missing, and adds databaseName only when the document lives in
	 * another database. For example ("app.nsf","Form","other.nsf","123") gives
	 * "/app.nsf/Form.xsp?databaseName=other.nsf&documentId=123&action=editDocument". Only
	 * docDatabase and docId are UTF-8 encoded.
	 */
	public String xpagesUrlRel(String xspDatabase, String xspPage, String docDatabase, String docId) throws NotesException {
		if(!xspPage.endsWith(".xsp")) {
			xspPage = xspPage + ".xsp";
		}
		if(StringUtil.isEmpty(docDatabase) || StringUtil.equals(xspDatabase, docDatabase)) {
			return StringUtil.format("/{0}/{1}?documentId={2}&action=editDocument", xspDatabase, xspPage, UrlUtil.encodeUtf8(docId));
		} else {
			return StringUtil.format("/{0}/{1}?databaseName={2}&documentId={3}&action=editDocument", xspDatabase, xspPage, UrlUtil.encodeUtf8(docDatabase), UrlUtil.encodeUtf8(docId));
		}
	}
}
