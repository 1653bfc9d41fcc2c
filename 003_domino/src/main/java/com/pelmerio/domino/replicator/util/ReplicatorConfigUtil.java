package com.pelmerio.domino.replicator.util;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpClientBean;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.platform.ManagedBeansService;
import com.pelmerio.commons.tasks.SplitterTaskProgress;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.Lic;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.basic.BasicDatabaseAdapter;
import com.pelmerio.domino.jstore.converters.ext.DocumentConverterPlugin;
import com.pelmerio.domino.jstore.converters.ext.IDocumentConverterPluginFactory;
import com.pelmerio.domino.jstore.servlet.IDatabaseAdapterFactory;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.napi.wrap.NSFView;
import com.pelmerio.domino.napi.wrap.NSFViewEntry;
import com.pelmerio.domino.napi.wrap.NSFViewEntryCollection;
import com.pelmerio.domino.napi.wrap.NSFViewEntryCollection.ViewEntryVisitor;
import com.pelmerio.domino.replicator.ReplicatorAPI;
import com.pelmerio.domino.replicator.ReplicatorLocalDominoFactory;
import com.pelmerio.domino.replicator.baseapp.DominoPelmerioManifest;
import com.pelmerio.domino.replicator.ext.DominoReplicatorFactoryContributor;
import com.pelmerio.domino.replicator.ext.DominoReplicatorFactoryContributor.DominoReplicatorFactory;
import com.pelmerio.domino.replicator.schedule.ReplicatorSchedule;
import com.pelmerio.domino.util.DominoUtil;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.http.HttpStoreClient;
import com.pelmerio.jsonstore.meta.DatabaseRuntimeChecker;
import com.pelmerio.jsonstore.meta._Database;
import com.pelmerio.jsonstore.replication.BaseReplicator;
import com.pelmerio.jsonstore.replication.BaseReplicator.ReplicatorFactory;
import com.pelmerio.jsonstore.replication.BaseReplicator.ReplicatorHttpFactory;
import com.pelmerio.jsonstore.replication.BaseReplicator.ReplicatorLocalFactory;
import com.pelmerio.jsonstore.replication.ConsoleReplicationProgress;
import com.pelmerio.jsonstore.replication.GenericReplicator;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.ReplicationProfile;
import com.pelmerio.jsonstore.replication.impl.ReplicationTarget;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;
import com.pelmerio.jsonstore.sql.impl.full.SessionImpl;
import com.pelmerio.jsonstore.sql.impl.full.SqlContext;
import com.pelmerio.platform.PelmerioManifest;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Enum with no constants, so it cannot be instantiated; all state below is static and shared by
 * every caller in the JVM.
 */
public enum ReplicatorConfigUtil {
	;

	private static final Logger log = ReplicatorLog.REPLICATOR;

	/**
	 * These caches stay null until first use, and setPelmerioSyncDB resets adapters and schedules
	 * to null so they are rebuilt.
	 */
	private static List<BasicDatabaseAdapter> adapters = null;
	private static List<ReplicatorSchedule> schedules = null;
	private static List<DocumentConverterPlugin> documentConverterPlugins = null;
	/**
	 * -1 means the schedules have never been read; otherwise it holds the admin database's
	 * data-modified time at the last rebuild.
	 */
	private static long schedulesUpdated = -1;
	
	/**
	 * One lock guards the adapter, converter plugin and schedule caches, so building any one of
	 * them blocks the others.
	 */
	private static final Object adaptersSyncTarget = new Object();

	private static final int COMMUNITY_ADAPTER_LIMIT = 3;
	
	// A list of bean types that can be used
	private static final String[] BEAN_TYPES = new String[] {
		"pelmerio/jsondb", //$NON-NLS-1$
		"pelmerio/httpclient" //$NON-NLS-1$
	};

	private static String pelmerioSyncDB;
	
	static {
		try {
			// Read once at class load. If the lookup fails, the error is logged and the default
			// path below is used.
			pelmerioSyncDB = DominoAPI.get().OSGetEnvironmentString("PelmerioSyncDB"); //$NON-NLS-1$
		} catch(Exception ex) {
			Platform.log(ex);
		}
		if(StringUtil.isEmpty(pelmerioSyncDB)) {
			pelmerioSyncDB = "darwinosync.nsf"; //$NON-NLS-1$
		}
	}
	public static void setPelmerioSyncDB(String dbPath) {
		if(StringUtil.isEmpty(dbPath)) {
			throw new IllegalArgumentException("dbPath cannot be empty");
		}
		// Caches are only cleared when the path really changes. The converter plugin list is kept
		// because it comes from extensions, not from the admin database.
		if(!StringUtil.equals(pelmerioSyncDB, dbPath)) {
			// Under the caches' lock, so a rebuild in progress finishes before they are reset
			synchronized (adaptersSyncTarget) {
				adapters = null;
				schedules = null;
				schedulesUpdated = -1;
				pelmerioSyncDB = dbPath;
			}
			try {
				ReplicatorLog.initLoggerConfig();
			} catch(Exception e) {
				Platform.log(e);
			}
		}
	}

	/**
	 * Retrieves the database that hosts Pelmerio replication settings, retrying while
	 * the server reports it as busy.
	 * 
	 * @param session the active Java NSF session
	 * @return the admin database, or {@code null} if interrupted while waiting
	 * @throws DominoException 
	 */
	public static synchronized NSFDatabase getReplicationAdminDatabase(NSFSession session) throws DominoException {
		String path = getReplicationAdminDatabasePath();

		try {
			NSFDatabase result = null;
			// Retries with no limit while the server reports the database as busy, waiting 5
			// seconds each time. Any other status goes to the outer catch.
			while(result==null) {
				try {
					result = session.getDatabase(path);
				} catch(DominoException e) {
					switch(e.getStatus()) {
					case 716: // database busy; wait and retry
						try {
							TimeUnit.SECONDS.sleep(5);
						} catch (InterruptedException e1) {
							// Interruption ends the wait, and callers get null instead of a
							// database; the thread keeps its interrupt status.
							Thread.currentThread().interrupt();
							return null;
						}
						break;
					default:
						throw e;
					}
				}
			}
			return result;
		} catch(DominoException e) {
			// Rewraps the failure with the path added but keeps the Domino status, so callers can
			// still switch on it.
			throw new DominoException(e, e.getStatus(), "Encountered exception opening admin database using path '{0}'", path);
		}
	}

	/**
	 * Returns a standard string representing the path to the Pelmerio replication
	 * admin database for the current environment.
	 * 
	 * <p>This string is in the format that would be handed to {@link NSFSession#getDatabase(String)}.</p>
	 */
	public static String getReplicationAdminDatabasePath() {
		return pelmerioSyncDB;
	}

	/**
	 * Enumerates all {@link BasicDatabaseAdapter}s from the provided {@link IDatabaseAdapterFactory}s
	 * in an unmodifiable {@link List}.
	 * 
	 * @return all {@link BasicDatabaseAdapter}s
	 */
	public static Collection<BasicDatabaseAdapter> getDatabaseAdapters(boolean regenerate) {
		synchronized (adaptersSyncTarget) {
			// regenerate forces a rebuild. The list is replaced with a new one and the old one is
			// not changed.
			if(adapters==null || regenerate) {
				AccessController.doPrivileged(new PrivilegedAction<Void>() {
					@Override
					public Void run() {
						boolean isCommunity = Lic.isCommunityEdition();
						Collection<String> skippedTemplate = new ArrayList<String>();
						Collection<String> skippedTooMany = new ArrayList<String>();
						List<IDatabaseAdapterFactory> factories = ReplicatorAPI.getDatabaseAdapterFactories();

						// The community limit counts adapters kept so far across all factories, in
						// factory order. For example, with a limit of 3 and two factories each
						// giving 2 non-template adapters, the first three are kept and the fourth
						// is skipped.
						adapters = new ArrayList<BasicDatabaseAdapter>();
						for(IDatabaseAdapterFactory factory : factories) {
							List<BasicDatabaseAdapter> created = factory.buildDatabaseAdapters();

							for(BasicDatabaseAdapter adapter : created) {
								if(isCommunity) {
									// An instance id of "*" marks a templated adapter. Community
									// edition skips these whatever the count, and they do not use
									// up the limit.
									if("*".equals(adapter.getInstanceId())) { //$NON-NLS-1$
										skippedTemplate.add(adapter.getDbName());
									} else if(adapters.size() >= COMMUNITY_ADAPTER_LIMIT) {
										skippedTooMany.add(adapter.getDbName());
									} else {
										adapters.add(adapter);
									}
								} else {
									adapters.add(adapter);
								}
							}
						}

						if(!skippedTemplate.isEmpty()) {
							log.warn("Templated database adapters require Pelmerio Enterprise Edition; skipping load of adapters {0}", skippedTemplate);
						}
						if(!skippedTooMany.isEmpty()) {
							log.warn("Pelmerio Community Edition is limited to {0} active database adapters; skipping load of adapters {1}", COMMUNITY_ADAPTER_LIMIT, skippedTooMany);
						}
						return null;
					}
				});
			}

			// Callers get a read-only view of the current list, taken under the lock so that it is
			// never one being built.
			return Collections.unmodifiableList(adapters);
		}
	}

	/**
	 * Enumerates all {@link BasicDatabaseAdapter}s from the provided {@link IDatabaseAdapterFactory}s
	 * in a {@link Map} keyed on their names.
	 * 
	 * @return all {@link BasicDatabaseAdapter}s
	 */
	public static Map<String,BasicDatabaseAdapter> getDatabaseAdaptersByName(boolean regenerate) {
		Collection<BasicDatabaseAdapter> databaseAdapters = getDatabaseAdapters(regenerate);
		Map<String,BasicDatabaseAdapter> databaseAdaptersByName = new HashMap<String,BasicDatabaseAdapter>();
		for(BasicDatabaseAdapter adapter : databaseAdapters) {
			// If two adapters have the same database name, the later one replaces the earlier one.
			databaseAdaptersByName.put(adapter.getDbName(), adapter);
		}

		return databaseAdaptersByName;
	}

	public static Collection<IDocumentConverterPluginFactory> getDocumentConverterPluginFactories() {
		Collection<IDocumentConverterPluginFactory> factories = new ArrayList<IDocumentConverterPluginFactory>();
		// Platform extensions come first, then Equinox registry entries, which are only read when
		// running under Equinox.
		factories.addAll(Platform.findExtensions(IDocumentConverterPluginFactory.class));

		if(DominoUtil.isEquinox()) {
			IConfigurationElement[] config = org.eclipse.core.runtime.Platform.getExtensionRegistry().getConfigurationElementsFor("com.pelmerio.domino.replicator.documentconverterplugin"); //$NON-NLS-1$
			// Each element has its own try, so one failing element is logged and the rest still
			// load.
			for(IConfigurationElement e: config) {
				try {
					Object extension = e.createExecutableExtension("class"); //$NON-NLS-1$
					// Extensions of any other type are ignored without a warning.
					if(extension instanceof IDocumentConverterPluginFactory) {
						factories.add((IDocumentConverterPluginFactory)extension);
					}
				} catch(Exception ex) {
					Platform.log(ex);
				}
			}

		}

		return factories;
	}
	/**
	 * Enumerates all {@link DocumentConverterPlugin}s from the provided {@link IDocumentConverterPluginFactory}s
	 * in an unmodifiable {@link Collection}.
	 * 
	 * @return all {@link DocumentConverterPlugin}s
	 */
	public static Collection<DocumentConverterPlugin> getDocumentConverterPlugins() {
		synchronized (adaptersSyncTarget) {
			// Built once. Nothing in this class clears this list, so plugins added later are not
			// seen.
			if(documentConverterPlugins==null) {
				documentConverterPlugins = AccessController.doPrivileged(new PrivilegedAction<List<DocumentConverterPlugin>>() {
					@Override
					public List<DocumentConverterPlugin> run() {
						List<DocumentConverterPlugin> result = new ArrayList<DocumentConverterPlugin>();
						Collection<IDocumentConverterPluginFactory> factories = getDocumentConverterPluginFactories();

						for(IDocumentConverterPluginFactory factory : factories) {
							// Null factories and null or empty plugin collections are skipped.
							if(factory!=null) {
								Collection<DocumentConverterPlugin> plugins = factory.getDocumentConverterPlugins();
								if(plugins!=null && !plugins.isEmpty()) {
									result.addAll(plugins);
								}
							}
						}
						return result;
					}
				});
			}
			return Collections.unmodifiableCollection(documentConverterPlugins);
		}
	}
	
	public static Map<String,DocumentConverterPlugin> getDocumentConverterPluginsByName() {
		Map<String,DocumentConverterPlugin> result = new HashMap<String, DocumentConverterPlugin>();
		Collection<DocumentConverterPlugin> plugins = getDocumentConverterPlugins();
		
		for(DocumentConverterPlugin plugin : plugins) {
			if(plugin!=null) {
				// Put both the class name and any "name" if used as keys
				result.put(plugin.getClass().getName(), plugin);
				String name = plugin.getName();
				// If a name matches another plugin's name or class name, the plugin handled later
				// replaces that entry.
				if(StringUtil.isNotEmpty(name)) {
					result.put(name, plugin);
				}
			}
		}
		
		return result;
	}
	
	public static Collection<DocumentConverterPlugin> getGlobalDocumentConverterPlugins() {
		Collection<DocumentConverterPlugin> result = new ArrayList<DocumentConverterPlugin>();
		Collection<DocumentConverterPlugin> plugins = getDocumentConverterPlugins();
		for(DocumentConverterPlugin plugin : plugins) {
			if(plugin.isGlobal()) {
				result.add(plugin);
			}
		}
		
		return result;
	}

	/**
	 * Locates any beans capable of providing DB connectivity for later usage.
	 * 
	 * @return a {@link Map} of connection bean names
	 * @throws Exception if the ManagedBeans service could not load its definitions
	 */
	public static Map<String,List<String>> getConnectionBeanNames() throws Exception {
		return AccessController.doPrivileged(new PrivilegedExceptionAction<Map<String,List<String>>>() {
			public Map<String,List<String>> run() throws Exception {
				// Keys are case-insensitive, so contributor types that differ only in case from
				// each other or from a bean type end up in one list.
				Map<String,List<String>> result = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
				ManagedBeansService managedBeanService = Platform.getManagedBeansService();

				// Start with JSON DBs and HTTP clients
				for(String beanType : BEAN_TYPES) {
					// Every built-in bean type gets a key, even when it has no beans.
					String[] names = managedBeanService.enumerate(beanType, false);
					result.put(beanType, new ArrayList<String>(Arrays.asList(names)));
				}
				// Then add any in replicator factory contributors
				for(DominoReplicatorFactoryContributor contrib : Platform.findExtensions(DominoReplicatorFactoryContributor.class)) {
					Collection<DominoReplicatorFactoryContributor.DominoReplicatorFactory> facs = contrib.getFactories();
					for(DominoReplicatorFactoryContributor.DominoReplicatorFactory fac : facs) {
						String type = fac.getType();
						String name = fac.getName();
						
						// Contributor factories are appended under their own type. Duplicate names
						// are not removed.
						if(!result.containsKey(type)) {
							result.put(type, new ArrayList<String>());
						}
						Collection<String> typeBeans = result.get(type);
						typeBeans.add(name);
					}
				}
				
				for(List<String> beanList : result.values()) {
					// Each list is sorted case-insensitively after merging, so managed beans and
					// contributor entries end up mixed together.
					Collections.sort(beanList, String.CASE_INSENSITIVE_ORDER);
				}
				return result;
			}
		});
	}

	/**
	 * Enumerates all {@link ReplicatorSchedule}s from the specified database, rebuilding the
	 * cached list when the database data has been modified since the last read.
	 * 
	 * @param adminDatabase the replication admin database
	 * @return a {@link List} of {@link ReplicatorSchedule} objects
	 * @throws DominoException 
	 */
	public static List<ReplicatorSchedule> getAllReplicatorSchedules(final NSFDatabase adminDatabase) throws DominoException {
		synchronized (adaptersSyncTarget) {
			boolean needUpdate = schedules==null || schedulesUpdated==-1;
			long adminDbModified = -1;
			if(!needUpdate) {
				// The cache is reused when the data-modified time is equal to or older than the
				// last rebuild's time.
				adminDbModified = adminDatabase.getLastModified().getDataModified().toDate().getTime();
				needUpdate = adminDbModified>schedulesUpdated;
			}

			if(needUpdate) {
				if(true) {
					// The timestamp is taken before the view is read. A change made during the
					// read gives a later time, so the next call rebuilds again.
					adminDbModified = adminDatabase.getLastModified().getDataModified().toDate().getTime();
				}
				
				List<ReplicatorSchedule> result = new ArrayList<ReplicatorSchedule>();
				if(log.isDebugEnabled()) {
					log.d(new Throwable(), "{0}#getReplicatorSchedules: Rebuilding replicator schedules due to call from", ReplicatorConfigUtil.class.getSimpleName());
				}

				NSFView schedulesView = adminDatabase.getView("ReplicationSchedules"); //$NON-NLS-1$
				NSFViewEntryCollection scheduleEntries = schedulesView.getAllEntries();
				try {
					// Read the note ID and UNID of each entry
					scheduleEntries.setReadMask(3);
					scheduleEntries.setReadColumnNames(false);
					scheduleEntries.eachEntry(new ViewEntryVisitor() {
						public void visit(NSFViewEntry entry) throws Exception {
							if(log.isDebugEnabled()) {
								log.debug("{0}#getReplicatorSchedules: looking at view entry {1}", ReplicatorConfigUtil.class.getSimpleName(), entry);
							}
							int noteId = entry.getNoteId();
							// Each note is opened one at a time and freed in the finally block. A
							// document that fails to parse is logged and skipped, and the rest are
							// still read.
							NSFNote scheduleDoc = adminDatabase.getNoteByID(noteId);
							try {
								String unid = scheduleDoc.getUniversalID();
								if(log.isDebugEnabled()) {
									log.debug("{0}#getReplicatorSchedules: Creating replication schedule from note UNID {1}", ReplicatorConfigUtil.class.getSimpleName(), unid);
								}
								ReplicatorSchedule schedule = new ReplicatorSchedule(scheduleDoc);
								result.add(schedule);
							} catch(Exception e) {
								if(log.isWarnEnabled()) {
									log.warn("{0}: Skipping replication schedule document {1} ({2})",
											ReplicatorConfigUtil.class.getSimpleName(), entry.getUniversalID(), e);
								}
							} finally {
								scheduleDoc.free();
							}
						}
					});
				} catch(Exception e) {
					Platform.log(e);
					if(e instanceof DominoException) {
						throw ((DominoException)e);
					} else {
						throw new RuntimeException(e);
					}
				} finally {
					scheduleEntries.free();
					schedulesView.free();
				}
				if(log.isDebugEnabled()) {
					log.debug("{0}#getReplicatorSchedules: Finished retrieving schedules", ReplicatorConfigUtil.class.getSimpleName());
				}
				// Callers get the shared cached list itself, not a copy.
				schedules = result;
				schedulesUpdated = adminDbModified;
			}
			
			return schedules;
		}
	}

	public static List<ReplicatorSchedule> getAllReplicatorSchedules() throws DominoException {
		// Each call opens and frees its own session and admin database. Cached schedules are still
		// returned when the database has not changed.
		NSFSession session = new NSFSession(DominoAPI.get());
		try {
			NSFDatabase adminDatabase = getReplicationAdminDatabase(session);
			if(adminDatabase == null) {
				throw new IllegalStateException("Could not load sync admin database"); //$NON-NLS-1$
			}
			try {
				return getAllReplicatorSchedules(adminDatabase);
			} finally {
				adminDatabase.free();
			}
		} finally {
			session.free();
		}
	}
	
	/**
	 * Enumerates all enabled {@link ReplicatorSchedule}s from the replication admin database,
	 * skipping disabled schedules.
	 * 
	 * @return a {@link List} of {@link ReplicatorSchedule} objects
	 * @throws DominoException 
	 */
	public static List<ReplicatorSchedule> getReplicatorSchedules() throws DominoException {
		List<ReplicatorSchedule> result = new ArrayList<ReplicatorSchedule>();
		List<ReplicatorSchedule> all = getAllReplicatorSchedules();

		for(ReplicatorSchedule schedule : all) {
			// Filters into a new list, so the cached list is left as it is.
			if(schedule.isEnabled()) {
				result.add(schedule);
			}
		}
		
		return result;
	}

	/**
	 * Runs the described replication between a local database and another, managing
	 * an ephemeral session.
	 * 
	 * @param adapterName the name of the adapter to connect to
	 * @param connectionBeanName the name of the connection provider
	 * @param instanceId the instance ID, or {@code null} for a system instance
	 * @param nsfSession the Domino session
	 * @param fromDomino whether to replicate in "From Domino" mode
	 * @param toDomino whether to replicate in "To Domino" mode
	 * @param taskProgress the {@link TaskProgress} to update with logging, may be {@code null}
	 * @param pelmerioDbName the name of the JSON DB target, or {@code null} to base it on the adapter name
	 * @param properties properties to set on the target factory, may be {@code null}
	 */
	public static void runReplication(final String adapterName, final String connectionBeanName, final String instanceId, final NSFSession nsfSession, final boolean fromDomino, final boolean toDomino, final TaskProgress taskProgress, final String pelmerioDbName, final Map<String, Object> properties) throws Exception {
		Logger log = ReplicatorLog.REPLICATOR_SCHEDULER;
		
		// Start with the database adapters, to get the destination
		Collection<BasicDatabaseAdapter> databaseAdapters = getDatabaseAdapters(false);
		BasicDatabaseAdapter adapter = null;
		for(BasicDatabaseAdapter installedAdapter : databaseAdapters) {
			// The adapter name must match the database name exactly, including case.
			if(adapterName.equals(installedAdapter.getDbName())) {
				adapter = installedAdapter;
				break;
			}
		}
		// An unknown adapter only logs a warning and returns. It does not throw.
		if(adapter==null) {
			if(log.isWarnEnabled()) {
				log.warn("Pelmerio Replication: skipping requested replication for unknown adapter {0}", adapterName);
			}
			return;
		}
		
		// This throws IllegalStateException when no bean has this name. The final else only covers
		// a bean that was found but has an unsupported type.
		Object connectionBean = getConnectionBean(connectionBeanName);
		if(connectionBean instanceof JsonDb) {
			runReplication(adapter, (JsonDb)connectionBean, instanceId, nsfSession, fromDomino, toDomino, taskProgress, pelmerioDbName);
			
		} else if(connectionBean instanceof HttpClientBean) {
			HttpClient httpClient = ((HttpClientBean)connectionBean).getHttpClient();
			runReplication(adapter, httpClient, instanceId, nsfSession, fromDomino, toDomino, taskProgress);
			
		} else if(connectionBean instanceof DominoReplicatorFactory) {
			ReplicatorFactory source = new ReplicatorLocalDominoFactory(
				nsfSession,
				adapter,
				instanceId,
				((DominoReplicatorFactory)connectionBean).getId()
			);
			ReplicatorFactory target = ((DominoReplicatorFactory)connectionBean).createFactory();
			
			// properties are only applied on this contributor path. The JsonDb and HTTP paths
			// ignore them.
			if(properties != null) {
				for(Map.Entry<String, Object> entry : properties.entrySet()) {
					target.setProperty(entry.getKey(), entry.getValue());
				}
			}
			
			// Domino is the source here, so push means from Domino and pull means to Domino.
			runReplication(source, target, fromDomino, toDomino, taskProgress);
		} else {
			throw new UnsupportedOperationException(
				"Unable to run replication with unknown bean type " + connectionBean); //$NON-NLS-1$
		}
	}

	/**
	 * Runs the described replication between a local database and another, managing
	 * an ephemeral session.
	 * 
	 * @param adapter the database adapter to connect to
	 * @param connectionBean the connection provider
	 * @param instanceId the instance ID, or {@code null} for a system instance
	 * @param nsfSession the Domino session
	 * @param fromDomino whether to replicate in "From Domino" mode
	 * @param toDomino whether to replicate in "To Domino" mode
	 * @param taskProgress the {@link TaskProgress} to update with logging, may be {@code null}
	 * @param pelmerioDbName the name of the JSON DB target, or {@code null} to base it on the adapter name
	 * @throws JsonException if there is a problem interacting with Pelmerio using the replication
	 * @throws SQLException if there is a problem interacting with SQL using the replication
	 */
	public static void runReplication(final BasicDatabaseAdapter adapter, final JsonDb connectionBean, final String instanceId, final NSFSession nsfSession, final boolean fromDomino, final boolean toDomino, final TaskProgress taskProgress, final String pelmerioDbName) throws JsonException, SQLException {
		Logger log = ReplicatorLog.REPLICATOR_SCHEDULER;
		
		try {
			LocalFullJsonDBServerImpl server = getServerInstance(connectionBean);
			SessionImpl impl = null;
			try {
				if(log.isDebugEnabled()) {
					log.debug("ReplicatorConfigUtil#runReplication: server is {0}", server);
					log.debug("ReplicatorConfigUtil#runReplication: DB driver is {0}", server.getSqlContext().getDbDriver());
				}
				// System session for the instance, closed in the finally block even if replication
				// fails.
				impl = server.createSystemSession(instanceId);
				if(log.isDebugEnabled()) {
					log.debug("ReplicatorConfigUtil#runReplication: session is {0}", impl);
				}
				String dbName = pelmerioDbName;
				if(StringUtil.isEmpty(dbName)) {
					// TODO revise this; use a cleaned-up name?
					dbName = adapter.getDbName();
				}
				Database database = impl.getDatabase(dbName);
				if(log.isDebugEnabled()) {
					log.debug("ReplicatorConfigUtil#runReplication: database is {0}", database);
				}
				
				ReplicatorFactory source = new BaseReplicator.ReplicatorLocalDatabaseFactory(database);
				ReplicatorFactory target = new ReplicatorLocalDominoFactory(nsfSession, adapter, instanceId, database.getId());
				runReplication(source, target, toDomino, fromDomino, taskProgress);
			} finally {
				if(impl!=null) {
					impl.close();
				}
			}
		} catch(IOException ioe) {
			throw new JsonException(ioe);
		}
	}

	/**
	 * Runs the described replication between a local database and another, managing
	 * an ephemeral session.
	 * 
	 * @param adapter the database adapter to connect to
	 * @param httpClient the {@link HttpClient} to use for the remote DB
	 * @param instanceId the instance ID, or {@code null} for a system instance
	 * @param nsfSession the Domino session
	 * @param fromDomino whether to replicate in "From Domino" mode
	 * @param toDomino whether to replicate in "To Domino" mode
	 * @param taskProgress the {@link TaskProgress} to update with logging, may be {@code null}
	 * @throws JsonException if there is a problem interacting with Pelmerio using the replication
	 * @throws SQLException if there is a problem interacting with SQL using the replication
	 */
	public static void runReplication(final BasicDatabaseAdapter adapter, final HttpClient httpClient, final String instanceId, final NSFSession nsfSession, final boolean fromDomino, final boolean toDomino, final TaskProgress taskProgress) throws JsonException, SQLException {
		// The remote side is identified by the client's base URL. The JsonDb path uses the
		// database id instead.
		ReplicatorFactory source = new ReplicatorLocalDominoFactory(nsfSession, adapter, instanceId, httpClient.getBaseUrl());
		ReplicatorFactory target = new ReplicatorHttpFactory(
			httpClient,
			adapter.getDbName(),	// TODO is this right or should it be transformed?
			instanceId
		);
		runReplication(source, target, fromDomino, toDomino, taskProgress);
	}

	/**
	 * Runs the described replication between two replicator factories.
	 * 
	 * @param source the {@link ReplicatorFactory} to use to drive replication
	 * @param target the {@link ReplicatorFactory} indicating the replication destination
	 * @param push whether to push from the source to the target
	 * @param pull whether to pull from the target to the source
	 * @param taskProgress the {@link TaskProgress} to update with logging, may be {@code null}
	 * @throws JsonException if there is a problem interacting with Pelmerio using the replication
	 */
	public static void runReplication(final ReplicatorFactory source, final ReplicatorFactory target, final boolean push, final boolean pull, final TaskProgress taskProgress) throws JsonException {
		Logger log = ReplicatorLog.REPLICATOR_SCHEDULER;
		
		ReplicationOptions opts = new ReplicationOptions();
		ReplicationProfile profile = new ReplicationProfile();

		// Get the complete replication report
		opts.setProfile(profile);
		// When info logging is on, progress goes to the console and also to the caller's
		// TaskProgress if one was given. Otherwise only the caller's progress is used, which may
		// be null.
		if(log.isInfoEnabled()) {
			ConsoleReplicationProgress progress = new ConsoleReplicationProgress();
			if(taskProgress==null) {
				opts.setReplicationProgress(progress);
			} else {
				SplitterTaskProgress splitter = new SplitterTaskProgress(progress, taskProgress);
				opts.setReplicationProgress(splitter);
			}
		} else {
			opts.setReplicationProgress(taskProgress);
		}
		// Trace follows debug on the scheduler logger, while the replicator itself writes to the
		// REPLICATOR logger.
		GenericReplicator replicator = new GenericReplicator(source, target, ReplicatorLog.REPLICATOR);
		replicator.setTrace(log.isDebugEnabled());
		// Push always runs before pull, and both use the same options and profile.
		if(push) {
			if(log.isDebugEnabled()) {
				log.debug("ReplicatorConfigUtil#runReplication: initializing push"); //$NON-NLS-1$
			}
			replicator.push(opts);
			if(log.isDebugEnabled()) {
				log.debug("ReplicatorConfigUtil#runReplication: finished push"); //$NON-NLS-1$
			}
		}

		if(pull) {
			if(log.isDebugEnabled()) {
				log.debug("ReplicatorConfigUtil#runReplication: initializing pull"); //$NON-NLS-1$
			}
			replicator.pull(opts);
			if(log.isDebugEnabled()) {
				log.debug("ReplicatorConfigUtil#runReplication: finished pull"); //$NON-NLS-1$
			}
		}
	}
	
	public static void clearPelmerioDB(String connectionBeanName, String dbName, String instanceId, Map<String, Object> properties) throws SQLException, IOException, JsonException {
		Logger log = ReplicatorLog.REPLICATOR_SCHEDULER;
		
		if(log.isDebugEnabled()) {
			log.debug("ReplicatorConfigUtil#clearPelmerioDB: clear database with connectionBeanName={0}, dbName={1}, instanceId={2}", connectionBeanName,dbName,instanceId); //$NON-NLS-1$
		}
		
		Object connectionBean = getConnectionBean(connectionBeanName);
		// JsonDb beans are reset through the cached local server, HTTP beans through a remote
		// reset call, and contributor factories only when they are local.
		if(connectionBean instanceof JsonDb) {
			LocalFullJsonDBServerImpl server = getServerInstance((JsonDb)connectionBean);
			SessionImpl impl = null;
			try {
				impl = server.createSystemSession(instanceId);
				if(log.isDebugEnabled()) {
					log.debug("ReplicatorConfigUtil#clearPelmerioDB: clearing all data"); //$NON-NLS-1$
				}
				impl.resetDatabase(dbName);
			} finally {
				if(impl!=null) {
					impl.close();
				}
			}
		} else if(connectionBean instanceof HttpClientBean) {
			HttpStoreClient client = new HttpStoreClient(((HttpClientBean)connectionBean).getHttpClient(), instanceId);
			client.resetDatabase(dbName, instanceId);
		} else if(connectionBean instanceof DominoReplicatorFactory) {
			ReplicatorFactory fac = ((DominoReplicatorFactory)connectionBean).createFactory();
			// A contributor factory that is not a local factory is not reset at all, and no error
			// is raised.
			if(fac instanceof ReplicatorLocalFactory) {
				if(properties != null) {
					for(Map.Entry<String, Object> entry : properties.entrySet()) {
						fac.setProperty(entry.getKey(), entry.getValue());
					}
				}
				ReplicationTarget target = ((ReplicatorLocalFactory)fac).createReplicationTarget();
				// The current time is passed as the erase timestamp.
				target.eraseAllDocuments(new String[] { "*******" }, System.currentTimeMillis()); //$NON-NLS-1$
			}
		} else {
			throw new IllegalArgumentException(StringUtil.format("clearPelmerioDB not implemented for connection bean {0}", connectionBean)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Lookup order is each built-in bean type in BEAN_TYPES order, then contributor factories by
	 * exact name. A managed bean therefore wins over a contributor with the same name.
	 */
	public static Object getConnectionBean(final String connectionBeanName) {
		return AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				ManagedBeansService managedBeanService = Platform.getManagedBeansService();

				// Rely on the known bean types
				for(String beanType : BEAN_TYPES) {
					Object bean = managedBeanService.getUnchecked(beanType, connectionBeanName);
					if(bean!=null) {
						return bean;
					}
				}

				// Then split off between plugins
				for(DominoReplicatorFactoryContributor contrib : Platform.findExtensions(DominoReplicatorFactoryContributor.class)) {
					Collection<com.pelmerio.domino.replicator.ext.DominoReplicatorFactoryContributor.DominoReplicatorFactory> facs = contrib.getFactories();
					for(DominoReplicatorFactory fac : facs) {
						String name = fac.getName();
						if(StringUtil.equals(connectionBeanName, name)) {
							return fac;
						}
					}
				}

				throw new IllegalStateException(StringUtil.format("Could not locate a connection bean named '{0}' among the known types: {1}", connectionBeanName, Arrays.asList(BEAN_TYPES)));
			}
		});
	}

	/**
	 * Uses the class lock, the same lock getReplicationAdminDatabase holds while it waits on a
	 * busy database, so server creation can be blocked by that wait.
	 */
	public static synchronized LocalFullJsonDBServerImpl getServerInstance(JsonDb jsonDb) throws JsonException, SQLException {
		if(!beanServers.containsKey(jsonDb)) {
			beanServers.put(jsonDb, initLocalDBServer(jsonDb));
		}
		return beanServers.get(jsonDb);
	}

	/**
	 * Keyed by object identity: two distinct but equal JsonDb beans get separate servers. Entries
	 * are never removed.
	 */
	private static Map<JsonDb, LocalFullJsonDBServerImpl> beanServers = new IdentityHashMap<JsonDb, LocalFullJsonDBServerImpl>();

	private static LocalFullJsonDBServerImpl initLocalDBServer(JsonDb jsonDb) throws JsonException, SQLException  {
		PelmerioManifest mf = new DominoPelmerioManifest(jsonDb);
		
		SqlContext sqlContext = jsonDb.createSqlContext();
		DatabaseRuntimeChecker checker = mf.getDatabaseRuntimeChecker();
		LocalFullJsonDBServerImpl app = createLocalServer(sqlContext, checker);
		ExtensionRegistry extReg = mf.getExtensionRegistry();
		if(extReg!=null) {
			app.setExtensionRegistry(extReg);
		}
		return app;
	}
	
	protected static LocalFullJsonDBServerImpl createLocalServer(SqlContext sqlContext, DatabaseRuntimeChecker databaseChecker) {
		LocalFullJsonDBServerImpl app = new LocalFullJsonDBServerImpl(sqlContext);
		// Security is turned off on every server built here, so sessions from it are not checked
		// for access.
		app.setSecurityEnabled(false);
		app.setDatabaseChecker(databaseChecker);
		return app;
	}

	public static String cleanTitleDbName(String title) {
		// All whitespace is removed, not just leading and trailing. For example, "My Data Base"
		// becomes "MyDataBase". A result that is still not a valid database name throws.
		String dbName = StringUtil.toString(title).replaceAll("\\s+", ""); //$NON-NLS-1$ //$NON-NLS-2$
		
		if(!_Database.isValidDatabaseName(dbName)) {
			throw new IllegalArgumentException(StringUtil.format("Title '{0}' cannot be cleaned to match Pelmerio requirements", title));
		}
		
		return dbName;
	}
}
