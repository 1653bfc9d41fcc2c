/*
 * Builds the Domino-backed services for the replication endpoints and wraps every request in Notes
 * sessions. JsonFilter's preService opens a Lotus session and a native NSFSession, stores them as
 * the request attributes "lotusSession" and "domSession", and binds the Lotus session to the
 * thread. Its postService frees both sessions and clears that binding. The service getters read
 * parts[1] as the adapter name and resolve the adapter through the DominoDatabaseAdapterFactory.
 * They map the "instance" query parameter to an NSF name and pass the request's NSFSession into
 * the new service, so they depend on preService having run first.
 */
package com.pelmerio.domino.jstore.servlet;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceFilter;
import com.pelmerio.commons.services.impl.AbstractServiceFilter;
import com.pelmerio.domino.jstore.DominoDatabaseAdapter;
import com.pelmerio.domino.jstore.DominoDatabaseAdapterFactory;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.servlet.services.DominoInformationService;
import com.pelmerio.domino.jstore.servlet.services.DominoReplicationChangesListService;
import com.pelmerio.domino.jstore.servlet.services.DominoReplicationCheckService;
import com.pelmerio.domino.jstore.servlet.services.DominoReplicationDateService;
import com.pelmerio.domino.jstore.servlet.services.DominoReplicationUpdateService;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.util.DominoUtil;
import com.pelmerio.jsonstore.services.replication.ReplicationChangesListService;
import com.pelmerio.jsonstore.services.replication.ReplicationCheckService;
import com.pelmerio.jsonstore.services.replication.ReplicationDateService;
import com.pelmerio.jsonstore.services.replication.ReplicationInformationService;
import com.pelmerio.jsonstore.services.replication.ReplicationUpdateService;
import com.pelmerio.jsonstore.services.replication.SynchronizationServiceFactory;

import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

public class DominoSynchronizationServiceFactory extends SynchronizationServiceFactory {
	private static final Logger log = ReplicatorLog.REPLICATOR_SERVICE;
    /**
     * Query parameter whose value getNsfName maps to the database path.
     */
    public static final String  PARAM_INSTANCEID             = "instance";
	
	public class JsonFilter extends AbstractServiceFilter {
		@Override
		public void preService(HttpServiceContext context, HttpService service) {
    	    Session lotusSession = null;
    	    try {
    	    	lotusSession = NotesFactory.createSession();
    	    	// Turning off MIME conversion keeps MIME items as MIME rather than converting them
    	    	// to rich text.
    	    	lotusSession.setConvertMime(false);
    	    	context.getRequestAttributes().put("lotusSession",lotusSession);
    	    	DominoUtil.setThreadSession(lotusSession);
    	    	NSFSession session = new NSFSession(DominoAPI.get());
    	    	context.getRequestAttributes().put("domSession",session);
    	    } catch(Exception ex) {
    	    	// postService does not run after a failed preService, so the Notes session is
    	    	// released here.
    	    	if(lotusSession!=null) {
    	    		context.getRequestAttributes().remove("lotusSession");
    	    		try {
    	    			lotusSession.recycle();
    	    		} catch (NotesException e) {
    	    			Platform.log(e);
    	    		}
    	    		DominoUtil.setThreadSession(null);
    	    	}
    	    	throw HttpServiceError.error500(ex);
    	    }

		}
		@Override
		public void postService(HttpServiceContext context, HttpService service) {
			// The native session is freed first. The Lotus session is then recycled, and last the
			// thread binding is cleared.
			NSFSession session = (NSFSession)context.getRequestAttributes().get("domSession");
	    	context.getRequestAttributes().remove("domSession");
	    	session.free();
	    	
	    	Session lotusSession = (Session)context.getRequestAttributes().get("lotusSession");
	    	context.getRequestAttributes().remove("lotusSession");
	    	try {
				lotusSession.recycle();
			} catch (NotesException e) {
				Platform.log(e);
			}
	    	DominoUtil.setThreadSession(null);
		}
		
	}
	private DominoDatabaseAdapterFactory adapterFactory;
	
	public DominoSynchronizationServiceFactory(DominoDatabaseAdapterFactory adapterFactory) {
		super(null);
		this.adapterFactory = adapterFactory;
	}
	/**
	 * @return the adapterFactory
	 */
	public DominoDatabaseAdapterFactory getDominoAdapterFactory() {
		return adapterFactory;
	}
	
	@Override
	protected HttpServiceFilter createServiceFilter() {
		return new JsonFilter();
	}

	@Override
	protected ReplicationInformationService getInformationService(HttpServiceContext context, String[] parts) {
		return new DominoInformationService();
	}
	
	@Override
	protected ReplicationCheckService getReplicationCheckService(HttpServiceContext context, String[] parts) {
		// Unlike the other getters, this builds the check service straight from the adapter name,
		// with no adapter or database lookup.
		return new DominoReplicationCheckService(getDominoAdapterFactory(),parts[1]);
	}

	@Override
	protected ReplicationDateService getReplicationDateService(HttpServiceContext context, String[] parts) {
		String adapterName = parts[1];
		
		// A null adapter is turned into a 404 by checkAdapter before any database work.
		DominoDatabaseAdapter adapter = getDominoAdapterFactory().createAdapter(adapterName);
		checkAdapter(adapterName,adapter);

		String databaseName = getDatabaseName(context,adapter);
		
		NSFSession session = (NSFSession)context.getRequestAttributes().get("domSession");
		try {
			// The database is opened only to prove it exists, and the returned handle is not kept.
			// Status 259 gives 404, and any other DominoException gives 500.
			session.getDatabase(databaseName);
    		return new DominoReplicationDateService(adapter,session,databaseName);
    	} catch(DominoException e) {
    		// 259: database does not exist
    		if(e.getStatus()==259) {
    			if(log.isInfoEnabled()) {
    				log.info("Received request for unknown database '{0}'",databaseName);
    			}
    			throw HttpServiceError.errorNotFound(null, "Database '{0}' does not exist", databaseName);
    		} else {
    			throw HttpServiceError.error500(e);
    		}
    	}
	}

	@Override
	protected ReplicationChangesListService getReplicationChangesListService(HttpServiceContext context, String[] parts) {
		String adapterName = parts[1];
		// The raw instance parameter is passed to the service together with the resolved NSF name.
		String instanceId = context.getQueryParameterString(PARAM_INSTANCEID);
		
		DominoDatabaseAdapter adapter = getDominoAdapterFactory().createAdapter(adapterName);
		checkAdapter(adapterName,adapter);
		
		String databaseName = getDatabaseName(context,adapter);
		NSFSession session = (NSFSession)context.getRequestAttributes().get("domSession");
		// Unlike the date service, this builds the service without first checking that the
		// database exists.
		return new DominoReplicationChangesListService(adapter,session,databaseName,instanceId);
	}

	@Override
	protected ReplicationUpdateService getReplicationUpdateService(HttpServiceContext context, String[] parts) {
		String adapterName = parts[1];
		DominoDatabaseAdapter adapter = getDominoAdapterFactory().createAdapter(adapterName);
		checkAdapter(adapterName,adapter);
		
		NSFSession session = (NSFSession)context.getRequestAttributes().get("domSession");
		String dbPath = getDatabaseName(context,adapter);

		// Like the changes-list getter, this builds the service without first checking that the
		// database exists.
		return new DominoReplicationUpdateService(adapter,session,dbPath);
	}

	/**
	 * Maps the instance parameter to an NSF path through the adapter. name is first set to the raw
	 * parameter so it can be reported if getNsfName fails. Status 259 gives 404. Any other
	 * exception, including DominoException with another status, gives 500.
	 */
	protected String getDatabaseName(HttpServiceContext context, DominoDatabaseAdapter adapter) {
		String name = null;
		try {
			String paramInstanceId = context.getQueryParameterString(PARAM_INSTANCEID);
			name = paramInstanceId;
			name = adapter.getNsfName(paramInstanceId);
			return name;
		} catch(Exception ex) {
			if(ex instanceof DominoException) {
				DominoException dex = (DominoException)ex;
				// 259: database does not exist
				if(dex.getStatus()==259) {
	    			if(log.isInfoEnabled()) {
	    				// name still holds the requested instance whenever getNsfName itself threw.
	    				log.info("Received request for unknown database '{0}'",name);
	    			}
	    			throw HttpServiceError.errorNotFound(null, "Database '{0}' does not exist", name);
				}
			} 
			throw HttpServiceError.error500(ex);
		}
	}
	/**
	 * Resolves the NSF name from the instance parameter and opens it in the request's NSFSession.
	 * Every failure becomes 500, a missing database included, unlike getDatabaseName, which gives
	 * 404 for status 259.
	 */
	protected NSFDatabase getDatabase(HttpServiceContext context, DominoDatabaseAdapter adapter, String databaseName) {
		String name = null;
		try {
			String paramInstanceId = context.getQueryParameterString(PARAM_INSTANCEID);
			name = adapter.getNsfName(paramInstanceId);
			NSFSession session = (NSFSession)context.getRequestAttributes().get("domSession");
			return session.getDatabase(name);
		} catch(Exception ex) {
			throw HttpServiceError.error500(ex);
		}
	}
	
	/**
	 * An unknown adapter is logged at info level and rejected with a 404 that names the adapter.
	 */
	private void checkAdapter(String adapterName, DominoDatabaseAdapter adapter) {
		if(adapter==null) {
			if(log.isInfoEnabled()) {
				log.info("Received request for unknown database adapter '{0}'",adapterName);
			}
			throw HttpServiceError.errorNotFound(null, "Database adapter '{0}' not found", adapterName);
		}
	}

}
