package com.pelmerio.domino.events;

import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.UrlUtil;

import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewEntry;

public class DominoUtil {

    
    /**
     * Instances are created only by getUser, from address book view columns.
     */
    public static class DominoUser {
    	private String[] fullNames;
    	private String	mailAddress;
    	private String	shortName;
    	private String	internetMail;
    	
    	private DominoUser() {}
    	
    	public String toString() {
    		return getCn();
    	}
    	
    	public String getDn() {
    		// The first name starting with "CN=" is preferred, then the first one containing '/',
    		// then the first entry.
    		if(fullNames!=null) {
    			for(int i=0; i<fullNames.length; i++) {
    				String n = fullNames[i];
    				if(StringUtil.startsWithIgnoreCase(n, "CN=")) {
    					return n;
    				}
    			}
    			for(int i=0; i<fullNames.length; i++) {
    				String n = fullNames[i];
    				if(n.indexOf('/')>=0) {
    					return n;
    				}
    			}
    			return fullNames[0];
    		}
    		return null;
    	}
    	
    	public String getCn() {
    		// For example, "CN=Server1/O=Org" gives "Server1".
    		String dn = getDn();
    		if(StringUtil.isNotEmpty(dn)) {
    			if(StringUtil.startsWithIgnoreCase(dn, "CN=")) {
    				dn = dn.substring(3);
    			}
    			int pos = dn.indexOf('/');
    			if(pos>=0) {
    				dn = dn.substring(0,pos);
    			}
    			return dn;
    		}
    		return null;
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
    
    public static String asString(Object o) {
    	if(o!=null) {
    		return o.toString();
    	}
    	return null;
    }
    /**
     * A Vector becomes an array of its elements' strings, any other value a one-element array;
     * null gives null.
     */
    public static String[] asStringArray(Object o) {
    	if(o!=null) {
	    	if(o instanceof Vector) {
	    		Vector<?> v = (Vector<?>)o;
	    		String[] a = new String[v.size()];
	    		for(int i=0; i<a.length; i++) {
	    			a[i] = asString(v.get(i));
	    		}
	    		return a;
	    	} else {
	    		return new String[] { asString(o) };
	    	}
    	}
    	return null;
    }

	/**
	 * Get the user corresponding to a particular field in a document
	 * @param doc
	 * @param fieldName
	 */
	public static DominoUtil.DominoUser getUser(Document doc, String fieldName) throws NotesException {
		return getUser(doc.getParentDatabase().getParent(), doc.getItemValueString(fieldName));
	}

	/**
	 * The user details.
	 * @param session
	 * @param userName
	 * @return The user, or null if not found
	 * @throws NotesException
	 */
	public static DominoUtil.DominoUser getUser(Session session, String userName) throws NotesException {
		// An empty name returns null without any lookup. Address books are searched in session
		// order, the key is lowercased, and the first match wins.
		if(StringUtil.isNotEmpty(userName)) {
			// Start by users
			Vector<?> adb = session.getAddressBooks();
			for(int i=0; i<adb.size(); i++) {
				Database database = (Database) adb.get(i);
				if(database.open()) {
					try {
						View v = database.getView("($Users)");
						ViewEntry ve = v.getEntryByKey(userName.toLowerCase());
						// The finally block still recycles this address book before the next one
						// is tried.
						if(ve==null) {
							continue;
						}
						
						Vector<?> val = ve.getColumnValues();
						
						DominoUtil.DominoUser user = new DominoUtil.DominoUser();
						// The column positions are fixed: 2 full names, 8 mail address, 9 short
						// name, 16 internet mail.
						user.fullNames = DominoUtil.asStringArray(val.get(2));	// Might contain multiple
						user.mailAddress = DominoUtil.asString(val.get(8));
		    			user.shortName = DominoUtil.asString(val.get(9));
		    			user.internetMail = DominoUtil.asString(val.get(16));
		    			return user;
					} finally {
						database.recycle();
					}
				}
			}
		}
		return null;
	}

    // ==========================================================
    // Misc. utilities
    // ==========================================================
	
	/**
	 * Create an XPages URL, using the specified XPages application.
	 * 
	 * @param xspDatabase The XPages database
	 * @param xspPage The XSP page to invoke
	 * @param docId The Notes document universal ID
	 * @return The XPages URL
	 */
    public static String xpagesUrl(String xspDatabase, String xspPage, String docId) throws NotesException {
    	return xpagesUrl(xspDatabase,null,xspPage,docId);
    }
	
	/**
	 * Create an XPages URL, using the specified XPages application.
	 * 
	 * @param xspDatabase The XPages database
	 * @param docDatabase The data database, if different
	 * @param xspPage The XSP page to invoke (without ".xsp" suffix)
	 * @param docId The Notes document universal ID
	 * @return The XPages URL
	 */
    public static String xpagesUrl(String xspDatabase, String docDatabase, String xspPage, String docId) throws NotesException {
    	// ".xsp" is appended only when missing, so "Home" and "Home.xsp" give the same URL.
    	if(!xspPage.endsWith(".xsp")) {
    		xspPage += ".xsp";
    	}
		// databaseName is added only when the data database differs. Ids are URL-encoded, but the
		// database and page are inserted as given. The result is protocol-relative, e.g.
		// "//app.nsf/Home.xsp?documentId=ABC&action=editDocument".
		if(StringUtil.isEmpty(docDatabase) || StringUtil.equals(xspDatabase,docDatabase)) {
			return StringUtil.format("//{0}/{1}?documentId={2}&action=editDocument",xspDatabase,xspPage,UrlUtil.encodeUtf8(docId));
		} else {
			return StringUtil.format("//{0}/{1}?databaseName={2}&documentId={3}&action=editDocument",xspDatabase,xspPage,UrlUtil.encodeUtf8(docDatabase),UrlUtil.encodeUtf8(docId));
		}
    }
	
}
