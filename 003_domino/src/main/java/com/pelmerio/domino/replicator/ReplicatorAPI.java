package com.pelmerio.domino.replicator;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.tasks.scheduler.TaskScheduler;
import com.pelmerio.commons.util.Callback;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.xml.DomUtil;
import com.pelmerio.domino.jstore.DominoDatabaseAdapter;
import com.pelmerio.domino.jstore.basic.BasicDatabaseAdapter;
import com.pelmerio.domino.jstore.servlet.IDatabaseAdapterFactory;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.napi.wrap.NSFView;
import com.pelmerio.domino.napi.wrap.NSFViewEntry;
import com.pelmerio.domino.napi.wrap.NSFViewEntryCollection;
import com.pelmerio.domino.platform.DominoConsoleStreamService;
import com.pelmerio.domino.replicator.configdb.ReplicatorConfiguration;
import com.pelmerio.domino.replicator.schedule.ReplicatorSchedule;
import com.pelmerio.domino.replicator.tasks.CreateApplicationTask;
import com.pelmerio.domino.replicator.util.ReplicatorConfigUtil;
import com.pelmerio.domino.util.DominoUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.impl.CancelReplicationException;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.sql.drivers.DBDriverFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.core.runtime.IConfigurationElement;
import org.w3c.dom.Document;

/**
 * Core functionality of the Pelmerio Replicator.
 *
 * If the settings database is not accessible, the methods of this class will either throw an
 * IllegalStateException or return an empty collection/map, respectively.
 */
public enum ReplicatorAPI {
    /**
     * Enum with no constants, so it can never be instantiated; it serves only as a holder for
     * static API methods and constants.
     */
    ;

    public static final String VIEW_NAME_CONFIGURATION   = "Configuration";
    public static final String FORM_CONFIGURATION        = "Configuration";

    public static final String VIEW_NAME_SCHEDULES       = "ReplicationSchedules";

    public static final String DEFAULT_SYNC_DB      = "darwinosync.nsf";
    public static final String INI_SYNCDBPATH       = "PelmerioSyncDB";

    public static final String ADAPTER_EXT_POINT_ID  = "com.pelmerio.domino.replicator.dbadapter";
    public static final String CONVERTER_EXT_POINT_ID = "com.pelmerio.domino.replicator.documentconverterplugin";

    public static final String CONFIG_ITEM_RUNAS        = "scheduledReplicationRunAs";
    public static final String CONFIG_RUNAS_OPT_SERVER  = "Server";
    public static final String CONFIG_RUNAS_OPT_NAME    = "Name";
    public static final String CONFIG_ITEM_RUNAS_NAME   = "scheduledReplicationRunAsName";
    public static final String CONFIG_ITEM_TEMPDIR      = "temporaryDirectory";
    public static final String CONFIG_ITEM_BEANSXML     = "BeansXML";
    public static final String EMPTY_BEANSXML           = "<beans/>";

    /**
     * Collects factories from the platform service loader first, then, only under Equinox, from
     * the adapter extension point. The result may hold duplicates if a factory is registered both
     * ways.
     */
    public static List<IDatabaseAdapterFactory> getDatabaseAdapterFactories() {
        List<IDatabaseAdapterFactory> factories = new ArrayList<IDatabaseAdapterFactory>();
        // Get it from the service loader
        factories.addAll(Platform.findExtensions(IDatabaseAdapterFactory.class));

        if(DominoUtil.isEquinox()) {
            IConfigurationElement[] config = org.eclipse.core.runtime.Platform
                .getExtensionRegistry().getConfigurationElementsFor(ADAPTER_EXT_POINT_ID);
            // A single failing extension aborts the loop and is only logged. Factories found
            // before it are kept, and those after it are lost.
            try {
                for (IConfigurationElement e : config) {
                    // TODO allow parameters?
                    final Object object = e.createExecutableExtension("class"); //$NON-NLS-1$
                    // Extensions whose class is not an IDatabaseAdapterFactory are silently
                    // skipped.
                    if(object instanceof IDatabaseAdapterFactory) {
                        factories.add((IDatabaseAdapterFactory)object);
                    }
                }
            } catch (Exception ex) {
                Platform.log(ex);
            }
        }
        
        return factories;
    }

    /**
     * Returns an empty list instead of failing when the admin database cannot be reached, matching
     * the class-level contract.
     */
    public static Collection<BasicDatabaseAdapter> getDatabaseAdapters(boolean regenerate) {
        if (!isActiveAdminDatabaseAccessible()) {
            return Collections.emptyList();
        }
        return ReplicatorConfigUtil.getDatabaseAdapters(regenerate);
    }

    public static Map<String, BasicDatabaseAdapter> getDatabaseAdaptersByName(boolean regenerate) {
    	if (!isActiveAdminDatabaseAccessible()) {
    		return Collections.emptyMap();
    	}
        return ReplicatorConfigUtil.getDatabaseAdaptersByName(regenerate);
    }

    /**
     * INTERNAL API. Sets the Pelmerio Sync DB path for server-side threads that have no Domino Session bound.
     */
    public static void setPelmerioSyncDB(String dbPath) {
        ReplicatorConfigUtil.setPelmerioSyncDB(dbPath);
    }

    /**
     * Returns the file path of the NSF that is the active administration database.
     */
    public static String getActiveAdminDatabasePath() throws DominoException {
        // We need to operate with a NSFSession here, because we want to check whether the database
        // is locally available
        NSFSession session = new NSFSession(DominoAPI.get());
        try {
            NSFDatabase db = ReplicatorConfigUtil.getReplicationAdminDatabase(session);
            try {
                return db.getFilePath();
            } finally {
                // The database handle is freed before the session in the outer finally, because
                // the handle belongs to that session.
                db.free();
            }
        } catch (DominoException e) {
            // very likely the database is not available; in this case, we fall back to the general
            // configured path.
            return ReplicatorConfigUtil.getReplicationAdminDatabasePath();
        } finally {
            session.free();
        }
    }

    /**
     * Gets the path to the replicator database and checks
     * with the NSFSession wrapper whether local access is granted or not.
     */
    public static boolean isActiveAdminDatabaseAccessible() {
        NSFSession session = new NSFSession(DominoAPI.get());
        try {
            String dbPath = ReplicatorConfigUtil.getReplicationAdminDatabasePath();
            File file = new File(dbPath);
            // An absolute path is opened and its file path is read to force a real access. A
            // relative path is only probed through its last-modified time, which still throws when
            // the database is missing.
            if (file.isAbsolute()) {
                NSFDatabase db = session.getDatabase(dbPath);
                try {
                    db.getFilePath();
                } finally {
	                db.free();
                }
            } else {
	        	session.getDatabaseLastModified(ReplicatorConfigUtil.getReplicationAdminDatabasePath());
            }
            return true;
        } catch (DominoException e) {
            return false;
        } finally {
        	session.free();
        }
    }

    /**
     * Deletes all data from the given connection bean that relates to the selected Domino application.
     */
    public static void clearPelmerioDB(String connectionBeanName, String dbName, String instanceId,
            Map<String, Object> properties) throws SQLException, IOException, JsonException {
        if (!isActiveAdminDatabaseAccessible()) {
            return;
        }
        ReplicatorConfigUtil.clearPelmerioDB(connectionBeanName, dbName, instanceId, properties);
    }

    public static List<ReplicatorSchedule> getReplicatorSchedules() throws DominoException {
        if (!isActiveAdminDatabaseAccessible()) {
            return Collections.emptyList();
        }
        return ReplicatorConfigUtil.getReplicatorSchedules();
    }

    public static List<ReplicatorSchedule> getAllReplicatorSchedules() throws DominoException {
        if (!isActiveAdminDatabaseAccessible()) {
            return Collections.emptyList();
        }
        return ReplicatorConfigUtil.getAllReplicatorSchedules();
    }

    /**
     * The accessibility check uses the configured admin database, not the one passed in, so an
     * unreachable configured database yields an empty list even for a valid argument.
     */
    public static List<ReplicatorSchedule> getAllReplicatorSchedules(NSFDatabase adminDatabase) throws DominoException {
        if (!isActiveAdminDatabaseAccessible()) {
            return Collections.emptyList();
        }
        return ReplicatorConfigUtil.getAllReplicatorSchedules(adminDatabase);
    }

    /**
     * Executes replication between a Domino application and the database referenced by the connection bean name.
     *
     * @param adapterName           Name of the adapter
     * @param connectionBeanName    Label of the connection bean
     * @param instanceId            Label of the data instance
     * @param nsfSession            NSFSession with a user identity bound
     * @param fromDomino            direction of replication: data from Domino to Pelmerio
     * @param toDomino              direction of replication: data from Pelmerio to Domino
     * @param taskProgress          task progress reporting
     * @param pelmerioDbName         database/schema names
     * @param properties            connection properties
     */
    public static void runReplication(String adapterName, String connectionBeanName, String instanceId,
            NSFSession nsfSession, boolean fromDomino, boolean toDomino, TaskProgress taskProgress,
            String pelmerioDbName, Map<String, Object> properties) throws Exception {
        ReplicatorConfigUtil.runReplication(adapterName, connectionBeanName, instanceId, nsfSession, fromDomino, toDomino,
                taskProgress, pelmerioDbName, properties);
    }

    public static void runReplication(BasicDatabaseAdapter adapter, JsonDb connectionBean, String instanceId,
            NSFSession nsfSession, boolean fromDomino, boolean toDomino, TaskProgress taskProgress,
            String pelmerioDbName) throws Exception {
        ReplicatorConfigUtil.runReplication(adapter, connectionBean, instanceId, nsfSession, fromDomino, toDomino,
                taskProgress, pelmerioDbName);
    }

    public static Map<String, List<String>> getConnectionBeanNames() throws Exception {
        return ReplicatorConfigUtil.getConnectionBeanNames();
    }

    /**
     * An IllegalStateException from the lookup is turned into null. Other runtime exceptions still
     * propagate.
     */
    public static Object getConnectionBean(String connectionBeanName) {
        try {
            return ReplicatorConfigUtil.getConnectionBean(connectionBeanName);
        } catch(IllegalStateException e) {
            return null;
        }
    }

    public static NSFDatabase getReplicationAdminDatabase(NSFSession session) throws DominoException {
        return ReplicatorConfigUtil.getReplicationAdminDatabase(session);
    }

    /**
     * Creates and deploys a Pelmerio application to the given Pelmerio connection bean.
     *
     * <p>The creation will be done synchronously.</p>
     *
     * @param appLabel         application template label
     * @param applicationName  template identifier
     * @param databaseAdapter  code that describes the Pelmerio application to create
     * @param databaseVersion  number of the database version inside the Pelmerio application that will be used by the Domino database
     * @param connectionBeanName   label of the connection bean
     * @throws JsonDBException if the deployment task failed
     */
    public static void autoDeployPelmerioDatabase(String appLabel, String applicationName, DominoDatabaseAdapter databaseAdapter,
        int databaseVersion, String connectionBeanName) throws TaskException, JsonDBException {
        // One-element array so the anonymous callback can record a failure. executeTaskSync runs
        // synchronously, so it is read only after the task ends.
        final Throwable[] result = new Throwable[1];

        CreateApplicationTask task = new CreateApplicationTask(appLabel, applicationName, databaseAdapter, databaseVersion, connectionBeanName);
        Callback<Void> cb = new Callback<Void>() {
            @Override
            public Object success(Void value) {
                return null;
            }

            @Override
            public void failure(Throwable t) {
                result[0] = t;
            }
        };

        TaskScheduler scheduler = Platform.getService(TaskScheduler.class);
        // A null second argument is passed straight to the scheduler. Success returns nothing, and
        // only failure is inspected afterwards.
        scheduler.executeTaskSync(task, null, cb);

        if(result[0] != null) {
            // Any task failure is rethrown wrapped as a CancelReplicationException, with the
            // application and bean names filled into the {0} and {1} placeholders.
            throw new CancelReplicationException(result[0],
                "Exception while auto-deploying Pelmerio application '{0}' to connection bean '{1}'",
                new Object[]{applicationName, connectionBeanName});
        }
    }

    /**
     * Returns the note that contains the configuration document for the synchronization configuration database.
     * There can only be one such note; if we don't find any, an empty note is created here. However, this note
     * is not yet saved.
     *
     * If the database cannot be loaded, this method will throw an IllegalStateException.
     */
    @Nonnull
    public static NSFNote getOrCreateConfigurationNote(NSFSession session) throws DominoException {
        // The null check only covers a null return; a DominoException from opening the database
        // propagates as is.
        NSFDatabase database = ReplicatorConfigUtil.getReplicationAdminDatabase(session);
        if (database == null) {
            throw new IllegalStateException("Could not load sync admin database");
        }
        return getOrCreateConfigurationNote(database);
    }

    /**
     * Returns the note that contains the configuration document for the synchronization configuration database.
     * There can only be one such note; if we don't find any, an empty note is created here. However, this note
     * is not yet saved.
     */
    @Nonnull
    public static NSFNote getOrCreateConfigurationNote(@Nonnull NSFDatabase database) throws DominoException {
        // A newly created note gets only the Form item and stays unsaved, so nothing is written
        // until the caller saves it.
        NSFNote note = getConfigurationNote(database);
        if (note == null) {
            note = database.createNote();
            note.set("Form", FORM_CONFIGURATION);
        }
        return note;
    }

    /**
     * Returns the note that contains the configuration document for the synchronization configuration database.
     * There can only be one such note; if we don't find any, null is returned.
     *
     * If the database cannot be loaded, null is returned as well.
     */
    @Nullable
    public static NSFNote getConfigurationNote(NSFSession session) throws DominoException {
        NSFDatabase database = ReplicatorConfigUtil.getReplicationAdminDatabase(session);
        if (database == null) {
            return null;
        }
        NSFNote note = getConfigurationNote(database);
        // With no note the caller cannot reach the database to free it.
        if (note == null) {
            database.free();
        }
        return note;
    }

    /**
     * Returns the note that contains the configuration document for the synchronization configuration database.
     * There can only be one such note; if we don't find any, null is returned.
     */
    @Nullable
    public static NSFNote getConfigurationNote(NSFDatabase database) throws DominoException {
        NSFView view = database.getView(VIEW_NAME_CONFIGURATION);
        // Only the first entry of the view is fetched; if more configuration documents exist, the
        // view's sort order decides which one is used.
        NSFViewEntryCollection entries = view.getEntries(0, 1);
        try {
            if (entries.getCount() == 0) {
                return null;
            }
            // The read mask is limited so that reading the entry is enough to get its universal ID
            // before the note is loaded by UNID.
            entries.setReadMask(2);
            NSFViewEntry entry = entries.getFirst();
            String documentId = null;
            if (entry != null) {
                documentId = entry.getUniversalID();
                // The entry is freed immediately, but the collection and view stay open until the
                // finally block.
                entry.free();
            }
            if (StringUtil.isNotEmpty(documentId)) {
                return database.getNoteByUNID(documentId);
            }
            return null;
        } finally {
            entries.free();
            view.free();
        }
    }

    /**
     * Loads the &lt;beans&gt; definition from the applications database defined with the current replicator parameters.
     * Always returns a non-null document.
     */
    public static Document loadDatabaseBeansXml(NSFSession session) throws DominoException {
        String beansXml = ReplicatorConfiguration.get(session).getBeansXml();
        // An empty or missing stored XML becomes an empty <beans/> document, so the result is
        // never null. Malformed stored XML still fails in createDocument.
        return StringUtil.isNotEmpty(beansXml) ? DomUtil.createDocument(beansXml) : DomUtil.createDocument(EMPTY_BEANSXML);
    }

	public static Document loadDatabaseBeansXml(NSFDatabase database) throws DominoException {
		String beansXml = ReplicatorConfiguration.get(database).getBeansXml();
        return StringUtil.isNotEmpty(beansXml) ? DomUtil.createDocument(beansXml) : DomUtil.createDocument(EMPTY_BEANSXML);
	}

    /**
     * Stores the &lt;beans&gt; definition to the applications database defined with the current replicator parameters.
     */
    public static void storeDatabaseBeansXml(NSFSession session, Document beansXml) throws Exception {
        if (!isActiveAdminDatabaseAccessible()) {
            throw new IllegalStateException("Active admin database is not accessible");
        }

        NSFNote note = getOrCreateConfigurationNote(session);
        try {
            // The serialized XML replaces the BeansXML item on the configuration note, which is
            // created here if the database has none.
            note.set(CONFIG_ITEM_BEANSXML, DomUtil.getXMLString(beansXml), (short) 0);
            note.save();
        } finally {
            NSFDatabase parent = note.getParent();
            note.free();
            parent.free();
        }
    }

    /**
     * Unlike the session variant, this skips the accessibility check and writes to whichever
     * database is given.
     */
    public static void storeDatabaseBeansXml(@Nonnull NSFDatabase database, Document beansXml) throws Exception {
        NSFNote note = getOrCreateConfigurationNote(database);
        note.set(CONFIG_ITEM_BEANSXML, DomUtil.getXMLString(beansXml), (short) 0);
        note.save();
    }

    /**
     * Enumerates the values of all static DB_* fields of the DBDriverFactory class.
     *
     * @return  the db types as declared in the DBDriverFactory class.
     */
    public static List<String> getKnownDbDrivers() throws PrivilegedActionException {
        // Reflection on declared fields runs in a privileged block so it works under a security
        // manager. Failures surface as PrivilegedActionException.
        return AccessController.doPrivileged(new PrivilegedExceptionAction<List<String>>() {
            @Override
            public List<String> run() throws Exception {
                List<String> result = new ArrayList<String>();
                final Class<?> dbDriverFactory = DBDriverFactory.class;
                for(Field field : dbDriverFactory.getDeclaredFields()) {
                    // Only static fields whose names start with DB_ are read. Null or empty values
                    // are dropped, so an unset constant is never listed as a driver.
                    if(Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("DB_")) { //$NON-NLS-1$
                        String dbName = StringUtil.toString(field.get(null));
                        if(StringUtil.isNotEmpty(dbName)) {
                            result.add(dbName);
                        }
                    }
                }
                return result;
            }
        });
    }

    public static List<File> getLogFiles() throws DominoException {
        File outDir = DominoConsoleStreamService.getConfiguredFilePath();
        // A missing or non-directory log path yields an empty list rather than an error.
        if (!outDir.exists() || !outDir.isDirectory()) {
            return Collections.emptyList();
        }
        List<File> result = new ArrayList<File>();
        for (String fileName: outDir.list()) {
            if (DominoConsoleStreamService.LOGFILE_MATCHER.matcher(fileName).matches()) {
                result.add(new File(outDir, fileName));
            }
        }
        // Files are sorted oldest first by the date captured in group 1 of the file name.
        // Non-matching names sort ahead, though only matching names reach this list.
        Collections.sort(result, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                try {
                    Matcher m1 = DominoConsoleStreamService.LOGFILE_MATCHER.matcher(a.getName());
                    if (!m1.matches()) {
                        return -1;
                    }
                    Date date1 = DominoConsoleStreamService.LOGFILE_DATEFORMAT.get().parse(m1.group(1));
                    Matcher m2 = DominoConsoleStreamService.LOGFILE_MATCHER.matcher(b.getName());
                    if (!m2.matches()) {
                        return 1;
                    }
                    Date date2 = DominoConsoleStreamService.LOGFILE_DATEFORMAT.get().parse(m2.group(1));
                    return date1.compareTo(date2);
                } catch (ParseException e) {
                    // A name that matches the pattern but whose date fails to parse aborts the
                    // whole sort with a RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        });
        return result;
    }

    /**
     * <p>Returns the user to run the replication as, as set in the replicator configuration document,
     * or {@code null} if "run as server" is configured or no name is set.</p>
     *
     * <p>Note that this is the user name as found in the replicator configuration document; if the user name
     * is abbreviated, it will not be normalized.</p>
     */
    public static String getReplicationRunAsUser() throws DominoException {
        final NSFSession session = new NSFSession(DominoAPI.get());
        try {
            final ReplicatorConfiguration config = ReplicatorConfiguration.get(session);
            // Any run-as mode other than Name, including the server mode, yields null.
            if (config.getScheduledReplicationRunAs() != ReplicatorConfiguration.RunAs.Name) {
                return null;
            }
            final String runAsName = config.getScheduledReplicationRunAsName();
            if (!StringUtil.isEmpty(runAsName)) {
                return runAsName;
            }
        } finally {
            session.free();
        }
        return null;
    }

    /**
     * <p>Returns a temporary directory that is used by the Pelmerio Sync Database.</p>
     *
     * <p>If a path is configured, it will be resolved using {@link DominoUtil#resolveDataRelativePath}.
     * If no custom temporary directory is configured, the system temporary directory
     * (returned by {@link DominoUtil#getSystemTempDirectory()}) will be returned instead.</p>
     *
     * @return a directory for temporary data
     */
    public static File getTemporaryDirectory() throws DominoException {
        final NSFSession session = new NSFSession(DominoAPI.get());
        try {
            final ReplicatorConfiguration config = ReplicatorConfiguration.get(session);
            String tempDir = config.getTemporaryDirectory();
            if (StringUtil.isNotEmpty(tempDir)) {
                // A configured directory is resolved through the session, so a relative value is
                // taken against the Domino data directory.
                return DominoUtil.resolveDataRelativePath(session, tempDir);
            }
            return DominoUtil.getSystemTempDirectory();
        } finally {
            session.free();
        }
    }

}
