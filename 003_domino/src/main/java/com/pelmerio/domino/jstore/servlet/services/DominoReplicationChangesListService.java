/*
 * Serves pull change lists by handing the inherited service a ReplicationSourceDomino built from
 * the constructor's session, path, adapter and instance id. An optional debug mode traces native
 * allocations. A positive integer read from the environment once, at class load, sets how many
 * pull requests are traced. Each traced request runs with thread debug raised and ends with an
 * object dump. A static counter shared by all instances picks those requests, and once it reaches
 * the limit, tracing is switched off for good.
 */
package com.pelmerio.domino.jstore.servlet.services;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.domino.jstore.DominoDatabaseAdapter;
import com.pelmerio.domino.jstore.ReplicationSourceDomino;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.struct.NativeAllocationTracer;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.impl.ReplicationSource;
import com.pelmerio.jsonstore.services.replication.ReplicationChangesListService;

import java.io.OutputStream;

public class DominoReplicationChangesListService extends ReplicationChangesListService {
    /**
     * The number of requests to trace; 0 or less disables tracing, and createPullChangeList resets
     * it to 0 once the quota is used.
     */
    public static int MAX_MEMORY_ALLOCATION;
    private static int MEMORY_ALLOCATION;
    static {
        // Any failure, including one from the native API, is printed and swallowed so the class
        // still loads; the limit then stays at its default of 0.
        try {
            MAX_MEMORY_ALLOCATION = DominoAPI.get().OSGetEnvironmentInt("Pelmerio_Servlet_DebugAlloc");
            if(MAX_MEMORY_ALLOCATION>0) {
                NativeAllocationTracer.TRACE_OBJECTS = true;
                System.out.println(">>> TRACKING CHANGESLIST SERVICE ALLOCATION: " + MAX_MEMORY_ALLOCATION);
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }
    
    
    private DominoDatabaseAdapter adapter;
    private final NSFSession session;
    private final String dbPath;
    private final String instanceId;
    
    public DominoReplicationChangesListService(DominoDatabaseAdapter adapter, NSFSession session, String dbPath, String instanceId) {
        this.adapter = adapter;
        this.session = session;
        this.dbPath = dbPath;
        this.instanceId = instanceId;
    }

    @Override
    protected void createPullChangeList(HttpServiceContext context, OutputStream os,
            ReplicationOptions options, long startDate, long endDate, String repId)
            throws JsonException {
        if(MAX_MEMORY_ALLOCATION>0) {
            // Post-increment numbers the requests 0, 1, 2 and so on; with a limit of 2, requests
            // #0 and #1 are traced and the third falls into the else branch.
            int mem = MEMORY_ALLOCATION++;
            if(mem<MAX_MEMORY_ALLOCATION) {
                System.out.println(">>> BEGIN MEMORY ALLOC TRACK #"+mem);
                long previousThreadDebug = DominoAPI.get().OSGetThreadDebug();
                try {
                    DominoAPI.get().OSSetThreadDebug(3);
                    super.createPullChangeList(context, os, options, startDate, endDate, repId);
                } finally {
                    DominoAPI.get().OSSetThreadDebug(previousThreadDebug);
                    
                    System.out.println(">>> OBJECT DUMP #"+mem);
                    NativeAllocationTracer.dump();
                    System.out.println(">>> END MEMORY ALLOC TRACK #"+mem);
                }
                // Returns so the change list is not written a second time by the call below.
                return;
            } else {
                // Zeroing the limit makes every later call skip this block entirely.
                MAX_MEMORY_ALLOCATION = 0;
                NativeAllocationTracer.TRACE_OBJECTS = false;
            }
        }
        super.createPullChangeList(context, os, options, startDate, endDate, repId);
    }

    @Override
    protected ReplicationSource createReplicationSource(HttpServiceContext context) throws JsonException {
        try {
            // A new source is built per call; any constructor failure is wrapped to fit the
            // JsonException signature.
            return new ReplicationSourceDomino(session, dbPath, adapter, instanceId);
        } catch(Exception ex) {
            throw new JsonDBException(ex);
        }
    }
}
