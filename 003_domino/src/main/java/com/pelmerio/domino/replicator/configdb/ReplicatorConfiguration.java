package com.pelmerio.domino.replicator.configdb;

import com.pelmerio.commons.log.Logger;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.struct.TIMEDATE;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFDateTime;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.replicator.ReplicatorAPI;
import com.pelmerio.domino.replicator.util.ReplicatorConfigUtil;
import com.ibm.commons.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This object is used to hold the replication configuration from
 * the replication administration database.
 * 
 * This class is immutable.
 *
 */
public class ReplicatorConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum RunAs {
		Server,
		Name
	}
	
	public enum LogDestination {
		console,
		file
	}
	
	private static final String LOGLEVEL_PREFIX = "logLevel_";
	
	/**
	 * Represents an internal cache for the {@link ReplicatorConfiguration}
	 * object. This is used when requesting it from {@link #get(NSFDatabase)}
	 */
	private static ReplicatorConfiguration instance;
	
	/**
	 * Retrieves the {@link ReplicatorConfiguration} for the current database.
	 * 
	 * <p>Note that the cached object is only used when the database has the
	 * same path as the cached configuration.</p>
	 * 
	 * @param adminDb the replication administration database
	 * @return the configuration object
	 * @throws DominoException if there is an issue reading the database metadata or configuration
	 */
	public static synchronized ReplicatorConfiguration get(NSFDatabase adminDb) throws DominoException {
		// If it's the same path, use that cache
		if(instance == null || !StringUtil.equals(adminDb.getFilePath(), instance.getSyncAdminPath())) {
			// Taken when nothing is cached or the path differs. A fresh configuration is read from
			// the given database, is not stored as the cache, and the database is not freed here.
			return new ReplicatorConfiguration(adminDb, adminDb.getFilePath());
		}

		// Use the other
		return get(adminDb.getSession());
	}
	
	/**
	 * Retrieves the {@link ReplicatorConfiguration} for the current database.
	 * 
	 * <p>Note that this actually caches the object by looking at the modification
	 * time of the replication configuration database.</p>
	 * 
	 * @param session an NSFSession to load documents from
	 * @return the configuration object
	 * @throws DominoException if there is an issue reading the database metadata or configuration
	 */
	public static synchronized ReplicatorConfiguration get(NSFSession session) throws DominoException {
		String syncAdminPath = ReplicatorConfigUtil.getReplicationAdminDatabasePath();
		// Both static getters synchronize on the class, so the cache check and its replacement
		// never interleave. A reload replaces the cached instance.
		if(!isUpToDate(instance, session, syncAdminPath)) {
			NSFDatabase database = session.getDatabase(syncAdminPath);
			try {
				instance = new ReplicatorConfiguration(database, syncAdminPath);
			} finally {
				database.free();
			}
		}
		
		return instance;
	}
	
	/**
	 * The cache is stale when nothing is cached, when the admin path changed, or when the
	 * database's data was modified after the configuration was read.
	 */
	private static boolean isUpToDate(ReplicatorConfiguration config, NSFSession session, String syncAdminPath) throws DominoException {
		if(config == null) {
			return false;
		}
		
		if(!StringUtil.equals(syncAdminPath, config.syncAdminPath)) {
			return false;
		}
		
		File file = new File(syncAdminPath);
		
		NSFDatabase.ModificationTimePair modTimes;
		// An absolute path is opened to read its times. A relative path is queried through the
		// session by path.
		if(file.isAbsolute()) {
			NSFDatabase db = session.getDatabase(syncAdminPath);
			try {
				modTimes = db.getLastModified();
			} finally {
				db.free();
			}
		} else {
			modTimes = session.getDatabaseLastModified(ReplicatorConfigUtil.getReplicationAdminDatabasePath());
		}
		
		// Strictly after: a modification stamped exactly at the retrieval time still counts as up
		// to date.
		if(modTimes.getDataModified().toDate().after(config.retrieved.toDate())) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Stores the time that this configuration file was retrieved.
	 */
	private final NSFDateTime retrieved;
	
	/**
	 * Holds the path to the replication admin database
	 */
	private final String syncAdminPath;
	
	/**
	 * Holds whether or not replications should be scheduled to run.
	 */
	private boolean scheduledReplicationEnabled;
	
	/**
	 * Controls the context that replication/synchronization will run as.
	 */
	private RunAs scheduledReplicationRunAs;
	
	private String scheduledReplicationRunAsName;
	
	/**
	 * Holds the temporary directory for replication to store
	 * "temporary" data.
	 */
	private String temporaryDirectory;
	
	/**
	 * Stores the time before a log is purged.
	 */
	private String logAgeLimit;
	
	/**
	 * Holds the set of log entries and respective log levels
	 * defined in the configuration.
	 */
	private Map<String, Integer> logLevels;
	
	private Set<LogDestination> logDestinations;
	
	private String logFilePath;
	
	private String beansXml;
	
	private ReplicatorConfiguration(NSFDatabase database, String syncAdminPath) throws DominoException {
		// The retrieval time is taken before the note is read. A change saved during reading is
		// then stamped later and forces a reload next time.
		TIMEDATE timeDate = new TIMEDATE();
		try {
			database.getAPI().OSCurrentTIMEDATE(timeDate);
			this.retrieved = new NSFDateTime(timeDate);
		} finally {
			timeDate.free();
		}
		
		this.syncAdminPath = syncAdminPath;
		
		// Read the settings from the configuration note
		NSFNote configNote = ReplicatorAPI.getOrCreateConfigurationNote(database);
		try {
			// Any value other than exactly "N", including an empty one, enables scheduled
			// replication.
			this.scheduledReplicationEnabled = !"N".equals(configNote.getAsString("scheduledReplicationEnabled", ','));
			String runAs = configNote.getAsString("scheduledReplicationRunAs", ',');
			// An empty value falls back to Server. Any other value must match a constant name
			// exactly, or valueOf throws IllegalArgumentException.
			this.scheduledReplicationRunAs = StringUtil.isEmpty(runAs) ? RunAs.Server : RunAs.valueOf(runAs);
			this.scheduledReplicationRunAsName = configNote.getAsString("scheduledReplicationRunAsName", ',');
			this.temporaryDirectory = configNote.getAsString("temporaryDirectory", ',');
			this.logAgeLimit = configNote.getAsString("logAgeLimit", ',');

			{
				Map<String, Integer> logLevels = new TreeMap<String, Integer>();
				configNote.eachItemValue(new NSFNote.NSFNoteItemProc() {
					public void callback(String itemName, Object[] value) throws Exception {
						// Items whose names start with "logLevel_", case ignored, become entries
						// keyed by the rest of the name, e.g. "logLevel_sync" = "3" gives sync →
						// 3. A missing or empty value gives the warn level, and non-numeric text
						// throws NumberFormatException. Keys are sorted case-sensitively.
						if(StringUtil.startsWithIgnoreCase(itemName, LOGLEVEL_PREFIX)) {
							String log = itemName.substring(LOGLEVEL_PREFIX.length());
							if(value.length > 0) {
								String val = StringUtil.toString(value[0]);
								if(StringUtil.isNotEmpty(val)) {
									logLevels.put(log, Integer.parseInt(val, 10));
								} else {
									logLevels.put(log, Logger.LOG_WARN_LEVEL);
								}
							} else {
								logLevels.put(log, Logger.LOG_WARN_LEVEL);
							}
						}
					}
				});
				// Wrapped so the getter can hand out the map without copying.
				this.logLevels = Collections.unmodifiableMap(logLevels);
			}
			
			{
				Set<LogDestination> dests = EnumSet.noneOf(LogDestination.class);
				if(configNote.hasItem("LogDestinations")) {
					for(String dest : configNote.get("LogDestinations", String[].class)) {
						if(StringUtil.isNotEmpty(dest)) {
							// Empty entries are skipped. Any other entry must be exactly "console"
							// or "file", or valueOf throws.
							dests.add(LogDestination.valueOf(dest));
						}
					}
				}
				this.logDestinations = Collections.unmodifiableSet(dests);
			}
			
			this.logFilePath = configNote.getAsString("LogFilePath", ',');

			this.beansXml = configNote.getAsString("BeansXML", ',');
		} finally {
			configNote.free();
		}
	}
	
	public String getSyncAdminPath() {
		return syncAdminPath;
	}
	
	/**
	 * @return the scheduledReplicationEnabled
	 * @see #scheduledReplicationEnabled
	 */
	public boolean isScheduledReplicationEnabled() {
		return scheduledReplicationEnabled;
	}

	/**
	 * @return the scheduledReplicationRunAs
	 * @see #scheduledReplicationRunAs
	 */
	public RunAs getScheduledReplicationRunAs() {
		return scheduledReplicationRunAs;
	}

	/**
	 * @return the scheduledReplicationRunAsName
	 * @see #scheduledReplicationRunAsName
	 */
	public String getScheduledReplicationRunAsName() {
		return scheduledReplicationRunAsName;
	}

	/**
	 * @return the temporaryDirectory
	 * @see #temporaryDirectory
	 */
	public String getTemporaryDirectory() {
		return temporaryDirectory;
	}

	/**
	 * @return the logAgeLimit
	 * @see #logAgeLimit
	 */
	public String getLogAgeLimit() {
		return logAgeLimit;
	}

	/**
	 * @return the logLevels
	 * @see #logLevels
	 */
	public Map<String, Integer> getLogLevels() {
		return logLevels;
	}

	/**
	 * @return the logDestinations
	 * @see #logDestinations
	 */
	public Set<LogDestination> getLogDestinations() {
		return logDestinations;
	}

	/**
	 * @return the logFilePath
	 * @see #logFilePath
	 */
	public String getLogFilePath() {
		return logFilePath;
	}

	/**
	 * @return the beansXml
	 * @see #beansXml
	 */
	public String getBeansXml() {
		return beansXml;
	}

}
