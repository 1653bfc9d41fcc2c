/*
 * Clears the Pelmerio database named by a replicator definition. It finds the database adapter
 * named in the definition, works out the target database name, and then calls
 * ReplicatorAPI.clearPelmerioDB once per instance id, or once with a null instance. After each
 * clear it writes an info entry with timing metadata to the database log. One properties map holds
 * the schedule title and the current source database path, and the path is replaced on each pass.
 */
package com.pelmerio.domino.replicator.tasks;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.basic.BasicDatabaseAdapter;
import com.pelmerio.domino.replicator.ReplicatorAPI;
import com.pelmerio.domino.replicator.schedule.ReplicatorDefinition;
import com.pelmerio.domino.replicator.schedule.ReplicatorSchedule;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

/**
 * Clears the Pelmerio database for one definition, once per instance id or once without an
 * instance. Failures are logged to the database and never thrown.
 */
public class ClearDatabaseTask extends AbstractNotesContextTask<Void> {

    /**
     * All three fields are set only by the constructor; progress may be null.
     */
    private ReplicatorSchedule schedule;
    private ReplicatorDefinition definition;
    private TaskProgress progress;

    public ClearDatabaseTask(ReplicatorSchedule schedule, ReplicatorDefinition definition, TaskProgress progress) {
        this.schedule = schedule;
        this.definition = definition;
        this.progress = progress;
    }

    @Override
    public Void doExecute(TaskExecutorContext context) throws TaskException {
        try {
            String adapterName = definition.getAdapterName();
            // The lookup yields null for an unknown adapter name, which is handled just below.
            BasicDatabaseAdapter adapter = ReplicatorAPI.getDatabaseAdaptersByName(false).get(adapterName);

            if (adapter == null) {
                // This exception is caught by this method's own catch block, so a missing adapter
                // ends as an error log entry and nothing is cleared.
                throw new TaskException(null, "Adapter '{0}' not found", adapterName);
            }

            // Example: an empty name in the definition with an adapter whose getDbName returns
            // "orders" clears "orders".
            String dbName = definition.getPelmerioDbName();
            // An empty Pelmerio db name in the definition falls back to the adapter's own name.
            if (StringUtil.isEmpty(dbName)) {
                dbName = adapter.getDbName();
            }

            // The same map is passed to every clearPelmerioDB call; only sourceDbPath changes
            // between instances.
            Map<String, Object> properties = JsonObject.of("scheduleTitle", schedule.getTitle());

            // We have instances, clear data one by one
            List<String> instanceIds = definition.getInstanceIds();
            // A null list and an empty list both take the no-instance branch.
            if (instanceIds != null && !instanceIds.isEmpty()) {
                // The catch sits outside the loop, so a failure on one instance stops the loop and
                // later instances are not cleared.
                for (String instanceId : instanceIds) {
                    // The logged duration is measured from here, so it covers getNsfName and
                    // clearPelmerioDB but not the log write.
                    long started = System.currentTimeMillis();
                    properties.put("sourceDbPath", adapter.getNsfName(instanceId));
                    ReplicatorAPI.clearPelmerioDB(definition.getConnectionBeanName(), dbName, instanceId, properties);
                    ReplicatorLog.logToDatabase(
                        Logger.LOG_INFO_LEVEL,
                        "Cleared Pelmerio Database",
                        StringUtil.format("Cleared connectionBeanName={0}, dbName={1}, instanceId={2}", definition.getConnectionBeanName(), dbName, instanceId),
                        schedule.getScheduleDocumentId(),
                        getClass().getSimpleName(),
                        JsonUtil.toJson(new Object[] {
                            "metaPelmerioDbName", dbName,
                            "metaConnectionBean", definition.getConnectionBeanName(),
                            "metaScheduleDocumentId", schedule.getScheduleDocumentId(),
                            "metaInstanceId", instanceId,
                            "metaScheduleTitle", schedule.getTitle(),
                            "metaDuration", System.currentTimeMillis() - started
                        })
                    );
                }
            } else {
                // No instances
                long started = System.currentTimeMillis();
                // A null instance id is passed both to getNsfName and to clearPelmerioDB.
                properties.put("sourceDbPath", adapter.getNsfName(null));
                ReplicatorAPI.clearPelmerioDB(definition.getConnectionBeanName(), dbName, null, properties);
                ReplicatorLog.logToDatabase(
                    Logger.LOG_INFO_LEVEL,
                    "Cleared Pelmerio Database",
                    StringUtil.format("Cleared connectionBeanName={0}, dbName={1}", definition.getConnectionBeanName(), dbName),
                    schedule.getScheduleDocumentId(),
                    getClass().getSimpleName(),
                    JsonUtil.toJson(new Object[] {
                        "metaPelmerioDbName", dbName,
                        "metaConnectionBean", definition.getConnectionBeanName(),
                        "metaScheduleDocumentId", schedule.getScheduleDocumentId(),
                        "metaScheduleTitle", schedule.getTitle(),
                        "metaDuration", System.currentTimeMillis() - started
                    })
                );
            }
        } catch(Exception e) {
            // The full stack trace becomes the log detail; the message argument may be null,
            // because getLocalizedMessage can return null.
            StringWriter detail = new StringWriter();
            e.printStackTrace(new PrintWriter(detail));
            ReplicatorLog.logToDatabase(
                Logger.LOG_ERROR_LEVEL,
                e.getLocalizedMessage(),
                detail.toString(),
                schedule.getScheduleDocumentId(),
                getClass().getSimpleName(),
                null
            );
        } finally {
            // Runs on success and failure alike, so the progress is always ended with 0 and
            // "Completed".
            if(progress!=null) {
                progress.endTask(0, "Completed");
            }
        }
        return null;
    }
}
