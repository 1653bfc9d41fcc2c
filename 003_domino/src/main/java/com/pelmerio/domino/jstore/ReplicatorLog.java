/*
 * Holds the replicator's Logger constants and reapplies their levels and output destinations from
 * the replicator configuration kept in Domino. initLoggerConfig reads ReplicatorConfiguration
 * through a session, sets each Logger found by getLoggerFields by its field name, then configures
 * console and file output on DominoConsoleStreamService and copies the REPLICATOR level onto the
 * JSON store loggers. The logToDatabase overloads pass entries to DBLogger, turning a Throwable
 * into an error-level entry.
 */
package com.pelmerio.domino.jstore;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.DominoPlatformLog;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.platform.DominoConsoleStreamService;
import com.pelmerio.domino.replicator.configdb.DBLogger;
import com.pelmerio.domino.replicator.configdb.ReplicatorConfiguration;
import com.pelmerio.jsonstore.log.JsonStoreLoggers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * This class contains the static Logger instances for the replicator
 */

public enum ReplicatorLog {
    /**
     * An enum with no constants cannot be instantiated, so the type serves only as a holder for
     * the static members below.
     */
    ;
    
    /**
     * Each Logger field's Java name, such as REPLICATOR or DSL_LOADER, is the key looked up in the
     * configured log levels, so renaming a field changes which configured level it receives.
     */
    public static final Logger REPLICATOR = Platform.logService().getLogMgr("PelmerioReplication");
    public static final Logger REPLICATOR_SCHEDULER = Platform.logService().getLogMgr("PelmerioReplication.Scheduler");
    public static final Logger REPLICATOR_SERVICE = Platform.logService().getLogMgr("PelmerioReplication.Service");
    public static final Logger REPLICATION_TARGET = Platform.logService().getLogMgr("PelmerioReplication.ReplicationTarget");
    public static final Logger DOCUMENT_CONVERTER = Platform.logService().getLogMgr("PelmerioReplication.DocumentConverter");
    public static final Logger DSL = Platform.logService().getLogMgr("PelmerioReplication.DSL");
    public static final Logger DSL_LOADER = Platform.logService().getLogMgr("PelmerioReplication.DSLLoader");
    public static final Logger SYNC_ADMIN = Platform.logManager("PelmerioReplication.SyncAdmin");
    public static final Logger EM_LOG = DominoPlatformLog.EM_LOG;
    public static final Logger PLATFORM_LOG = DominoPlatformLog.PLATFORM_LOG;
    
    
    public static final String CONFIG_ITEM_LOG_DESTINATIONS = "LogDestinations";
    public static final String CONFIG_ITEM_LOG_FILE_PATH = "LogFilePath";
    
    
    public static final String CONFIG_ITEM_LOG_LEVEL_PREFIX = "logLevel_";
    
    
    public static final String DEST_CONSOLE = "console";
    public static final String DEST_FILE = "file";
    
    /** Reload the logging prefs from the config and apply them */
    public static void initLoggerConfig() throws Exception {
        // The body runs with this class's own permissions rather than those of every caller on the
        // stack; checked exceptions thrown inside reach the caller wrapped in a
        // PrivilegedActionException.
        AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
            @Override
            public Void run() throws DominoException, IllegalArgumentException, IllegalAccessException {
                NSFSession session = new NSFSession(DominoAPI.get());
                try {
                    ReplicatorConfiguration config = ReplicatorConfiguration.get(session);
                    
                    // A logger with a configured level gets that level, and every other logger is
                    // reset to warning level, so dropping an entry from the configuration lowers
                    // that logger back to warnings on the next reload.
                    for(Field field : getLoggerFields()) {
                        Logger logger = (Logger)field.get(null);
                        
                        Integer level = config.getLogLevels().get(field.getName());
                        if(level != null) {
                            if(level instanceof Number) {
                                logger.setLogLevel(level);
                            } else {
                                logger.setLogLevel(Logger.LOG_WARN_LEVEL);
                            }
                        } else {
                            logger.setLogLevel(Logger.LOG_WARN_LEVEL);
                        }
                    }
                    
                    // Console and file output are switched independently, so both, either or
                    // neither can be on.
                    DominoConsoleStreamService.setLogToConsole(config.getLogDestinations().contains(ReplicatorConfiguration.LogDestination.console));
                    DominoConsoleStreamService.setLogToFile(config.getLogDestinations().contains(ReplicatorConfiguration.LogDestination.file));
                    String logFilePath = config.getLogFilePath();
                    if(StringUtil.isEmpty(logFilePath)) {
                        logFilePath = "IBM_TECHNICAL_SUPPORT";
                    }
                    DominoConsoleStreamService.setLogFilePath(logFilePath);
                    
                    // This comes after the loop so the JSON store loggers get the level just
                    // applied to REPLICATOR, not its earlier one.
                    JsonStoreLoggers.JSONSTORE_TARGET.setLogLevel(REPLICATOR.getLogLevel());
                    JsonStoreLoggers.JSONSTORE_TARGET_JDBC.setLogLevel(REPLICATOR.getLogLevel());
                    
                    
                } catch(DominoException de) {
                    // A DominoException with status 259 is swallowed and the method returns
                    // normally, keeping whatever was applied before the failure; any other status
                    // is rethrown.
                    if(de.getStatus() == 259) {
                        // Ignore
                    } else {
                        throw de;
                    }
                } finally {
                    // The session is freed on every path, including the swallowed and rethrown
                    // exceptions.
                    session.free();
                }
                
                return null;
            }
        });
    }
    
    public static Collection<String> getLoggerNames() {
        Collection<String> result = new ArrayList<>();
        for(Field field : getLoggerFields()) {
            result.add(field.getName());
        }
        return result;
    }
    
    /**
     * Only static fields whose declared type is exactly Logger are collected, which here are the
     * ten constants above; a field declared as a Logger subtype would be left out.
     */
    public static Collection<Field> getLoggerFields() {
        Collection<Field> result = new ArrayList<>();
        for(Field field : ReplicatorLog.class.getDeclaredFields()) {
            if(Modifier.isStatic(field.getModifiers()) && field.getType().equals(Logger.class)) {
                result.add(field);
            }
        }
        return result;
    }
    
    public static void logToDatabase(int level, String summary, String detail, String contextDocumentId, String contextName, Map<String, Object> metadata) {
        DBLogger.get().logToDatabase(level, summary, detail, contextDocumentId, contextName, metadata);
    }

    public static void logToDatabase(Throwable t, String contextName, Map<String, Object> metadata) {
        // The summary is the localized message, which may be null for a throwable without a
        // message.
        String summary = t.getLocalizedMessage();
        logToDatabase(t, summary, contextName, metadata);
    }
    
    public static void logToDatabase(Throwable t,String summary, String contextName, Map<String, Object> metadata) {
        // The stack trace becomes the entry's detail, logged at error level with an empty context
        // document id.
        StringWriter detail = new StringWriter();
        t.printStackTrace(new PrintWriter(detail));
        logToDatabase(Logger.LOG_ERROR_LEVEL, summary, detail.toString(), "", contextName, metadata);
    }
    
    
}
