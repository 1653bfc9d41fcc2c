/*
 * Authenticates users and looks them up against the Domino directory. Authentication fetches the
 * user's HTTPPassword hash with an @NameLookup formula and checks the password with
 * @VerifyPassword. Lookups turn LDAP-style names into Domino names, read FullName, ShortName and
 * InternetAddress from the $Users view through a DirectoryNavigator, and build UserImpl objects,
 * with groups from the user's names list and roles from the user database's ACL. All Domino calls
 * go through getSession. The schema is only created in beanInitialize, so getSchema, typeAhead and
 * translateAttributes need that call to have run first.
 */
package com.pelmerio.domino.resources;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.UserAuthenticator;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.config.user.UserDir;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.lsxbe.NapiLotusUtil;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.util.DominoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.Directory;
import lotus.domino.DirectoryNavigator;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * {@link UserDir} implementation for Domino.
 */
public class UserDirDomino extends UserDir {
	public static class DominoSchema extends BaseSchema {
	
		
		/**
		 * Maps the generic "dn" attribute to the FullName item and "email" to InternetAddress,
		 * both single-valued with type 0.
		 */
		public DominoSchema() {
			getMappings().put("dn", new Attr("FullName",0,false));
			getMappings().put("email",new Attr("InternetAddress",0,false));
		}
	}
	
	public static class Attr extends BaseAttr {
	
		public Attr() {
		}
		
		public Attr(String mapping, int type, boolean multiple) {
			super(mapping, type, multiple);
		}
	

	}
	
	/**
	 * The directory view used by both typeAhead and _loadUsers.
	 */
	private static final String VIEW_USERS_LOOKUP = "$Users";
	
	/**
	 * Session passed to the constructor; while it is null, getSession asks DominoUtil for the
	 * current user session on every call.
	 */
	private Session providedSession;

	private DominoSchema schema;

	public UserDirDomino() {
	}
	
	public UserDirDomino(Session session) {
		this.providedSession = session;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void beanInitialize() {
		super.beanInitialize();
		// getSchema returns null until this runs.
		schema = new DominoSchema();
	}
	
	// *******************************************************************************
	// * Override UserDir methods
	// *******************************************************************************

	@Override
	public BaseSchema getSchema() {
		return schema;
	}
	
	@Override
	public UserAuthenticator getAuthenticator() throws UserException {
		// Returns the user's dn on success, or null when the user has no password hash or the
		// password does not verify.
		return new UserAuthenticator() {
			@Override
			public String authenticate(String userName, String password) throws UserException {
				try {
					Session session = getSession();

					String dominoName = ""; //$NON-NLS-1$
					dominoName = DominoUtil.ldapNameToDomino(userName);

					String hashPassword = getHashPasswordForUser(session, dominoName);

					// An empty hash, including the one returned for an empty name, ends
					// authentication with null rather than an exception.
					if (StringUtil.isEmpty(hashPassword)) {
						return null;
					} else {
						@SuppressWarnings("nls")
						String verifyFormula = StringUtil.format(" @VerifyPassword(\"{0}\"; \"{1}\") ",
								escapeForFormulaString(password),
								hashPassword);

						// Only a numeric result equal to 1.0 counts as a match; any other value,
						// such as 0, fails.
						Object result = (session.evaluate(verifyFormula)).get(0);

						if (!Double.valueOf(1).equals(result)) {
							return null;
						} else {
							// The returned dn comes from a second lookup through findUser with the
							// original name, not from the formula.
							return findUser(userName).getDn();
						}
					}
				} catch (NotesException ne) {
					throw new UserException(ne);
				}
			}

		};
	}

	/**
	 * Canonicalizes the name through the session, so unlike _findUser it accepts non-canonical
	 * input; returns null for empty input or an empty canonical result, otherwise the single entry
	 * from _loadUsers, which is itself null when the directory has no match.
	 */
	public UserImpl _findUserByLoginId(String id) throws UserException {
		if (StringUtil.isEmpty(id)) {
			return null;
		}

		String dominoName = ""; //$NON-NLS-1$
		dominoName = DominoUtil.ldapNameToDomino(id);
		
		try {
			dominoName = DominoUtil.nameToCanonical(getSession(), dominoName);
		} catch (NotesException ne) {
			throw new UserException(ne);
		}
		if (StringUtil.isEmpty(dominoName)) {
			return null; // cannot find user
		} else {
			return _loadUsers(dominoName)[0];
		}
	}

	/**
	 * Names that are not canonical after LDAP conversion return null without any directory lookup.
	 */
	protected UserImpl _findUser(String id) throws UserException {
		if (!DominoUtil.nameIsCanonical(DominoUtil.ldapNameToDomino(id))) {
			return null;
		}
		String dominoName = ""; //$NON-NLS-1$
		dominoName = DominoUtil.ldapNameToDomino(id);
		if (StringUtil.isEmpty(dominoName)) {
			return null; // cannot find user
		} else {
			return _loadUsers(dominoName)[0];
		}
	}


	/**
	 * A name that is not canonical leaves a null slot in dominoNames, so the result keeps the same
	 * length and order as dn.
	 */
	protected UserImpl[] _findUsers(String[] dn) throws UserException {
		if (dn == null || dn.length == 0) {
			return new UserImpl[0];
		}
		
		String[] dominoNames = new String[dn.length];
		for (int i=0;i<dn.length;++i) {
			String dominoName = ""; //$NON-NLS-1$
			dominoName = DominoUtil.ldapNameToDomino(dn[i]);
			if(DominoUtil.nameIsCanonical(dominoName)){
				dominoNames[i] = dominoName;
			}
		}
		return _loadUsers(dominoNames);
	}

	@Override
	public List<Map<String, Object>> typeAhead(String text, String[] attributes, int skip, int limit, Map<String, Object> options) throws UserException {
		// Built as a JsonArray of JsonObjects and cast on return to the declared list-of-maps
		// type.
		List<Object> result = new JsonArray();
		if(StringUtil.isEmpty(text)) {
			return (List)result;
		}
		if(attributes==null) {
			attributes = UserService.DEFAULT_SEARCH_ATTRIBUTES;
		}

		Directory dir = null;
		DirectoryNavigator nav = null;
		try {
			Session session = getSession();
			
			// Convert to Domino attribute names
			String[] fields = translateAttributes(attributes);
			
			BaseSchema schema = getSchema();
			
			dir = session.getDirectory();
			
			Vector<String> names = new Vector<String>(Arrays.asList(text));
			Vector<String> items = new Vector<String>(Arrays.asList(fields));
	
			// Partial matching is on here, so the typed prefix can match several entries;
			// _loadUsers passes false for exact matches.
			nav = dir.lookupNames(VIEW_USERS_LOOKUP, names, items, true);
			if (nav.isNameLocated()) {
				int match = 0;
				while (nav.isMatchLocated()) {
					// Matches are counted before they are kept: with skip=2, the first two are
					// passed over and the third is the first one built.
					if(match++>=skip) {
						Map<String,Object> object = new JsonObject();
						for(int i=0; i<attributes.length; i++) {
							String attr = attributes[i];
							List<?> value;
							// Item values come back in the order of fields, so attribute i reads
							// the i-th item by calling getFirstItemValue once and then
							// getNextItemValue.
							if(i==0) {
								value = nav.getFirstItemValue();
							} else {
								value = nav.getNextItemValue();
							}
							
							// "cn" was requested as FullName, so the full name is turned into its
							// common form.
							if("cn".equals(attr)) {
								String dn = StringUtil.toString(toScalar(value));
								object.put(attr, DominoUtil.nameToCommon(session, dn));
							} else {
								BaseAttr attrObj = schema.getAttribute(attr);
								if(attrObj!=null && attrObj.isMultiple()) {
									object.put(attr,  value);
								} else {
									object.put(attr, toScalar(value));
								}
							}
						}
						result.add(object);
						
						// A limit of zero or below means no limit; with limit=10 the loop stops as
						// soon as the tenth object is added.
						if(limit>0 && result.size()==limit) {
							break;
						}
					}
					
					nav.findNextMatch();
				}
			}
			return (List)result;
		} catch (NotesException ne) {
			throw new UserException(ne);
		} finally {
			DominoUtil.incinerate(dir, nav);
		}
	}

	/**
	 * Looks up every name in one call; result[i] matches dominoNames[i] because the navigator
	 * moves on once per name whether or not that name was located.
	 */
	private UserImpl[] _loadUsers(String... dominoNames) throws UserException {
		Directory dir = null;
		DirectoryNavigator nav = null;
		
		try {
			Session session = getSession();
			dir = session.getDirectory();
			
			Vector<String> names = new Vector<String>(Arrays.asList(dominoNames));
			Vector<String> items = new Vector<String>(); 
			items.add("FullName"); //$NON-NLS-1$
			items.add("ShortName");  //$NON-NLS-1$
			items.add("InternetAddress"); //$NON-NLS-1$

			// Exact matching, unlike typeAhead.
			nav = dir.lookupNames(VIEW_USERS_LOOKUP, names, items, false);

			UserImpl[] result = new UserImpl[dominoNames.length]; 				
			for (int i = 0; i < dominoNames.length; i++) {
				if (nav.isNameLocated()) {
					result[i] = createUserForDirectoryEntry(session, nav);
					
					// Each user built from the directory is passed to the event handler when one
					// is set.
					if(getEventHandler()!=null) {
						getEventHandler().onLoadedFromSource(this, result[i]);
					}
				} else {
					result[i] = null;
				}
				
				nav.findNextName();
			}
			return result;
		} catch (NotesException ne) {
			throw new UserException(ne,"NotesException when loading users"); //$NLX-UserDirDomino.NotesExceptionwhenloadingusers-2$
		} catch(DominoException e) {
			throw new UserException(e,"DominoException when loading users"); //$NLX-UserDirDomino.DominoExceptionwhenloadingusers-2$
		} finally {
			DominoUtil.incinerate(dir, nav);
		}
	}

	/**
	 * Reads the three items in the order _loadUsers adds them; changing that list means changing
	 * the reads here.
	 */
	@SuppressWarnings("unchecked")
	private UserImpl createUserForDirectoryEntry(Session session, DirectoryNavigator nav) throws NotesException, DominoException {
		Name notesName = null;
		
		try {
			List<?> fullName = nav.getFirstItemValue();
			List<?> shortName = nav.getNextItemValue();
			List<?> internetAddress = nav.getNextItemValue();

			String cn = ""; //$NON-NLS-1$
			String dn = ""; //$NON-NLS-1$
			String[] groups = null;
			String[] roles = null;

			// An entry with no FullName is treated as anonymous: empty dn and cn, no groups and no
			// roles.
			if (!fullName.isEmpty()) {
				notesName = session.createName(StringUtil.toString(fullName.get(0)));
				String canonical = notesName.getCanonical();
				cn = notesName.getCommon();
				dn = notesName.getCanonical();
				//for anonymous user DN is Anonymous - need to return anonymous.
				if (dn.equals("Anonymous")) {//$NON-NLS-1$
					dn = "anonymous";//$NON-NLS-1$
				}

				String[] namesList = null;
				//get all names and groups of the user
				NSFSession nsfSession = NapiLotusUtil.fromLotus(DominoAPI.get(), session, false, false);
				try {
					namesList = nsfSession.getUserNamesList(canonical);
				} finally {
					nsfSession.free();
				}
				List<String> groupsList = new ArrayList<String>();
				for (String nameEntry:namesList) {
					//user is implicitly in his name and wildcard group. We don't want to bother with those.
					if (nameEntry.equals(canonical) || nameEntry.contains("*")) {
						//don't  add them
					} else {
						groupsList.add(nameEntry);
					}
				}
				groups = groupsList.toArray(new String[groupsList.size()]);
				
				// Roles come from the user database's ACL; with no database the user gets an empty
				// role array.
				Database database = DominoUtil.getUserDatabase();
				if (database != null) {
					List<String> rolesList = database.queryAccessRoles(canonical);
					roles = new String[rolesList.size()];
					for (int i=0;i<rolesList.size();i++) {
						String role = rolesList.get(i);
						// Strips the first and last character, so "[Admin]" becomes "Admin".
						roles[i] = role.substring(1,role.length()-1);
					}
				} else {
					//without a database we can't query role
					roles = new String[0];	
				}
				
			} else {
				//anonymous
				groups = new String[0];
				roles  = new String[0];
			}

			String uid = "";  //$NON-NLS-1$
			// uid and email take the first value of ShortName and InternetAddress, or "" when the
			// item is empty.
			if (!shortName.isEmpty()) {
				uid = StringUtil.toString(shortName.get(0));
			}
			String email = ""; //$NON-NLS-1$
			if (!internetAddress.isEmpty()) {
				email = StringUtil.toString(internetAddress.get(0));
			}

			UserImpl result = new UserImpl(dn, cn, groups, roles);
			result.putAttribute("email", email); //$NON-NLS-1$
			result.putAttribute("uid", uid); //$NON-NLS-1$

			return result;
		} finally {
			// The Name handle is released whether or not building the user succeeded.
			DominoUtil.incinerate(notesName);
		}
	}

	// *******************************************************************************
	// * Internal utilities
	// *******************************************************************************
	
	private String escapeForFormulaString(String value) {
		// Null or empty input becomes "".
		if (StringUtil.isEmpty(value)) {
			return ""; //$NON-NLS-1$
		}

		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again: a"b\ becomes a\"b\\.
		return value.replace("\\", "\\\\").replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private String getHashPasswordForUser(Session session, String dominoName)
			throws NotesException {
		if (StringUtil.isEmpty(dominoName)) {
			return ""; //$NON-NLS-1$
		}

		@SuppressWarnings("nls")
		String lookupFormula = StringUtil.format(" @NameLookup([NoCache]:[Exhaustive]; \"{0}\"; \"HTTPPassword\") ",
				escapeForFormulaString(dominoName));

		return StringUtil.toString(session.evaluate(lookupFormula) .get(0));
	}

    private Session getSession() {
    	if(providedSession!=null) {
    		return providedSession;
    	}
    	try {
			return DominoUtil.getUserSession();
		} catch (NotesException e) {
			// Wrapped unchecked, so this error reaches callers as a RuntimeException instead of
			// the NotesException their catch blocks handle.
			throw new RuntimeException(e);
		}
    }
    
    /**
     * Returns Domino item names in the same order as attributes: "cn" always maps to FullName,
     * anything else goes through the schema's mapping.
     */
    private String[] translateAttributes(String[] attributes) {
		String[] result = new String[attributes.length];
		BaseSchema schema = getSchema();
    	for(int i=0; i<attributes.length; i++) {
    		String attr = attributes[i];
    		if("cn".equals(attr)) {
    			result[i] = "FullName";
    		} else { 
    			result[i] = schema.mapAttribute(attr);
    		}
    	}
    	return result;
    }
    /**
     * Reduces an item value list to its first element, or null when the list is null or empty.
     */
    private Object toScalar(List<?> value) {
    	if(value==null || value.isEmpty()) {
    		return null;
    	} else {
        	return value.get(0);
    	}
    }
}
