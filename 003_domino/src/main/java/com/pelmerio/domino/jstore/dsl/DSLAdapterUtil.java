package com.pelmerio.domino.jstore.dsl;

import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.analysis.dsl.DSLGenerator;
import com.pelmerio.domino.analysis.nsf.NSFAnalysis;
import com.pelmerio.domino.dsl.DSLScriptLoader;
import com.pelmerio.domino.dsl.DSLUtil;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.basic.BasicGlobalSettings;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.enums.ACLLevel;
import com.pelmerio.domino.napi.enums.DBClass;
import com.pelmerio.domino.napi.enums.DBOption;
import com.pelmerio.domino.napi.enums.TimeConstant;
import com.pelmerio.domino.napi.lsxbe.NapiLotusUtil;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFDateTime;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.util.DominoUtil;

import java.io.File;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lotus.domino.Database;
import lotus.domino.DbDirectory;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * This enum provides constants and utility classes used in the DSL replication scripts.
 * 
 *
 */
public enum DSLAdapterUtil {
	/**
	 * An enum with no constants cannot be instantiated, so this serves as a static utility holder.
	 */
	;
	private static final Logger log = ReplicatorLog.DSL;
	
	/**
	 * The name used to bind the GlobalSettings object used by the DSL class
	 */
	public static final String BINDING_VAR_SETTINGS = "settings"; //$NON-NLS-1$
	
	/**
	 * The name used to bind the DSLDatabaseAdapter object used by the DSL class
	 */
	public static final String BINDING_VAR_ADAPTER = "adapter"; //$NON-NLS-1$
	
	/**
	 * This method is used by the {@link DSLDatabaseAdapterFactory} class to
	 * evaluate a replicator script and return the resulting
	 * {@link DSLDatabaseAdapter} object.
	 * 
	 * @param dsl the script to evaluate
	 * @param dbName the {@link BasicDatabaseAdapter#getDbName() dbName} value to assign to the adapter
	 * @param title the {@link DSLDatabaseAdapter#getTitle() title} value to assign to the adapter
	 * @param scriptLoader the script loader to use for loading from the plug-in
	 * @return a new {@link DSLDatabaseAdapter} object
	 */
	public static DSLDatabaseAdapter constructAdapterForScript(String dsl, String dbName, String title, DSLScriptLoader scriptLoader) throws CompilationFailedException {
		// The settings and adapter are created before evaluation so the script can mutate both
		// through the bindings; the adapter returned is the one the script configured.
		BasicGlobalSettings settings = new BasicGlobalSettings();
		DSLDatabaseAdapter adapter = new DSLDatabaseAdapter(settings, dbName, title);
		Map<String, Object> bindings = new HashMap<>();
		// These binding names must match the variable names the replicator scripts use.
		bindings.put(BINDING_VAR_SETTINGS, settings);
		bindings.put(BINDING_VAR_ADAPTER, adapter);
		
		List<Class<?>> importClasses = new ArrayList<>();
		// DominoUtil is added to the script's imports so scripts can call it without qualifying
		// it.
		importClasses.add(DominoUtil.class);
		DSLUtil.evaluateScript(dsl, DSLReplicatorScript.class, scriptLoader, bindings, importClasses);
		
		return adapter;
	}
	
	/**
	 * Converts the provided value to a java.util.Locale object, or null if it is null or empty.
	 * This is a fairly flexible method, returning the input if it is a Locale, parsing it if it
	 * is a 2-character language string, or sanitizing then parsing it if it is a 5-character
	 * xx_XX or xx-XX locale string. Other values cause an {@link IllegalArgumentException}.
	 */
	public static Locale toLocale(Object localeObj) {
		if(localeObj == null) {
			return null;
		}
		if(localeObj instanceof Locale) {
			return (Locale)localeObj;
		} else if(localeObj instanceof CharSequence) {
			String localeString = localeObj.toString();
			// An empty string is treated like null rather than as an error.
			if(localeString.isEmpty()) {
				return null;
			} else if(localeString.length() == 2) {
				// Language-only form: "EN" becomes a locale with language "en" and no country.
				return new Locale(localeString.toLowerCase());
			} else if(localeString.length() == 5 && (localeString.charAt(2) == '_' || localeString.charAt(2) == '-')) {
				String lang = localeString.substring(0, 2);
				String country = localeString.substring(3);
				return new Locale(lang.toLowerCase(), country.toUpperCase());
			} else {
				throw new IllegalArgumentException("Cannot convert string value to a Locale: " + localeObj);
			}
		} else {
			throw new IllegalArgumentException("Cannot convert value of type " + localeObj.getClass().getName() + " to a Locale");
		}
	}
	
	/**
	 * Generates a replicator DSL for the provided database
	 * 
	 * @param session the Domino session to generate with
	 * @param filePath the FilePath of the database to generate for
	 * @param options the options to generate the DSL with
	 * @return the generated DSL text
	 * @throws Exception if generation is disrupted by a Domino error 
	 */
	public static String generateDSLForDatabase(final Session session, final String filePath, final Collection<DSLGenerator.GenerationOption> options) throws Exception {
		// Runs under doPrivileged so the Domino calls use this code's permissions instead of those
		// of the calling script or code.
		return AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
			@Override
			public String run() throws Exception {
				Database database = getDatabase(session, filePath);
				// The wrapped session is freed in the finally block, so it must not escape this
				// method; the analysis and generated DSL are complete before it is freed.
				NSFSession nsfSession = NapiLotusUtil.fromLotus(DominoAPI.get(), session, false, false);
				try {
					NSFDatabase nsfDatabase = NapiLotusUtil.fromLotus(nsfSession, database);
					NSFAnalysis analysis = new NSFAnalysis(nsfDatabase);
					return new DSLGenerator(options).process(analysis);
				} finally {
					nsfSession.free();
				}
			}
		});
	}
	
	/**
	 * Retrieves a database object at a path that may include an optional server
	 * name, represented as "servername!!path". The generated {@code Database}
	 * object may be for a server or local database.
	 * 
	 * @param session the Domino session to generate with
	 * @param filePath the optional server name and path of the database to open
	 * @return a {@code Database} object for the provided path, or {@code null} if the path is empty
	 */
	public static Database getDatabase(Session session, String filePath) throws NotesException {
		// A null or empty path returns null instead of opening a database, so callers must handle
		// a null result.
		if(StringUtil.isEmpty(filePath)) {
			return null;
		}
		String server;
		String path;
		// "server!!path" splits on the first "!!": "srv!!apps/db.nsf" gives server "srv" and path
		// "apps/db.nsf"; without "!!" the server is "", meaning local.
		if(filePath.contains("!!")) { //$NON-NLS-1$
			server = DSLUtil.strLeft(filePath, "!!"); //$NON-NLS-1$
			path = DSLUtil.strRight(filePath, "!!"); //$NON-NLS-1$
		} else {
			server = ""; //$NON-NLS-1$
			path = filePath;
		}
		return session.getDatabase(server, path);
	}

	/**
	 * Simple bean representing a database in the user's default Domino server's data directory
	 */
	public static class DatabaseInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		
		private String filePath;
		private String title;
		
		public String getFilePath() {
			return filePath;
		}
		public String getTitle() {
			return title;
		}
	}
	
	/**
	 * Retrieves a list of databases in a Domino server's data
	 * directory. The retrieved list may be empty.
	 * 
	 * @param session the Domino session to retrieve data with
	 * @param serverName the server name to look at, or {@code ""} for local
	 * @return a {@link List} of {@link DatabaseInfo} objects, indicating the
	 *         title and file path of the databases found
	 */
	public static List<DatabaseInfo> getDatabaseList(NSFSession session, String serverName) throws DominoException {
		List<DatabaseInfo> result = new ArrayList<>();
		
		// The minimum time constant as the since-date makes this list every database path, not
		// only recently changed ones.
		String[] dbPaths = session.getChangedDBPaths(serverName, NSFDateTime.fromTimeConstant(TimeConstant.MINIMUM));
		for(String dbPath : dbPaths) {
			File dbFile = new File(dbPath);
			// Absolute paths are skipped, so only paths relative to the data directory are listed.
			if(!dbFile.isAbsolute()) {
				NSFDatabase database = null;
				try {
					database = session.getDatabase(StringUtil.isEmpty(serverName) ? dbPath : serverName + "!!" + dbPath); //$NON-NLS-1$
					DBClass dbClass = database.getDatabaseClass();
					
					// Templates and mail boxes are skipped
					boolean isDatabase = dbClass.isDatabase();
					if(isDatabase) {
						// The extension check is case-insensitive, so "Mail.BOX" and "x.NTF" are
						// excluded as well.
						isDatabase = !database.getFilePath().toLowerCase().endsWith(".ntf") && !database.getFilePath().toLowerCase().endsWith(".box"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					
					if(isDatabase) {
						// Make sure the current user has at least reader access to it
						if(database.getCurrentAccessLevel().isAtLeast(ACLLevel.READER)) {
							// Skip personal journals and catalogs
							Set<DBOption> options = database.getOptions();
							if(options.contains(DBOption.IS_PERSONALJOURNAL)) {
								// The continue still runs the finally block, so the database is
								// freed on these paths too.
								continue;
							} else if(options.contains(DBOption.IS_SITEDB)) {
								continue;
							}
							
							String title = database.getTitle();
							DatabaseInfo node = new DatabaseInfo();
							node.title = title;
							node.filePath = dbPath;
							result.add(node);
						}
					}
				} catch (DominoException e) {
					// Databases that cannot be opened are skipped
				} finally {
					if(database != null) {
						database.free();
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Retrieves a list of databases in a Domino server's data
	 * directory. The retrieved list may be empty.
	 * 
	 * @param session the Domino session to retrieve data with
	 * @param serverName the server name to look at, or "" for local
	 * @return a List of DatabaseInfo objects, indicating the
	 *         title and file path of the databases found
	 */
	public static List<DatabaseInfo> getDatabaseList(Session session, String serverName) throws NotesException {
		List<DatabaseInfo> result = new ArrayList<>();
		
		DbDirectory dbDir = session.getDbDirectory(serverName);
		Database db = dbDir.getFirstDatabase(DbDirectory.DATABASE);
		while(db != null) {
			String filePath = db.getFilePath();
			try {
				String title = db.getTitle();
				DatabaseInfo node = new DatabaseInfo();
				node.title = title;
				node.filePath = filePath;
				result.add(node);
			} catch(NotesException ne) {
				if(log.isInfoEnabled()) {
					log.info("PelmerioSyncAdmin: Skipping database {0} due to NotesException: {1}", new Object[] {filePath, ne.toString()}); //$NON-NLS-1$
				}
			}
			
			// The next database must be fetched before the current one is recycled, since
			// recycling first would break the directory iteration.
			Database tempDb = db;
			db = dbDir.getNextDatabase();
			tempDb.recycle();
		}
		
		return result;
	}
}
