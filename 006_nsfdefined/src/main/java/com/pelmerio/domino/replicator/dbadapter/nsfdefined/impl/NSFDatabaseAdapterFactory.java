/*
 * Supplies the DSL database adapters built from the definitions stored in the admin database. Each
 * NSFDefinedAdapter's script is compiled into a DSLDatabaseAdapter by DSLAdapterUtil. Scripts it
 * references are resolved through an NSFScriptLoader. A definition that fails to build is logged
 * and recorded in the replication admin database, and loading goes on with the rest. Only a
 * failure to list the definitions aborts the whole build.
 */
package com.pelmerio.domino.replicator.dbadapter.nsfdefined.impl;

import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.jstore.DominoAccessor;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.basic.BasicDatabaseAdapter;
import com.pelmerio.domino.jstore.dsl.DSLAdapterUtil;
import com.pelmerio.domino.jstore.dsl.DSLDatabaseAdapter;
import com.pelmerio.domino.jstore.servlet.IDatabaseAdapterFactory;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.replicator.ReplicatorAPI;
import com.pelmerio.domino.replicator.dbadapter.nsfdefined.NSFDefinedAdapter;
import com.pelmerio.domino.replicator.dbadapter.nsfdefined.NSFDefinedAdapterAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This factory class constructs database adapters for all
 * NSF-defined adapters. 
 * 
 */
public class NSFDatabaseAdapterFactory implements IDatabaseAdapterFactory {
	private static final Logger log = ReplicatorLog.DSL_LOADER;
	
	public NSFDatabaseAdapterFactory() {
		if(log.isInfoEnabled()) {
			log.info("Initializing NSF-defined database adapters"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Returns an adapter for all database adapters provided via
	 * DSL scripts stored in the admin database.
	 */
	@Override
	public List<BasicDatabaseAdapter> buildDatabaseAdapters() {
		List<BasicDatabaseAdapter> adapters = new ArrayList<BasicDatabaseAdapter>();
		
		try {
			for(NSFDefinedAdapter nsfAdapter : NSFDefinedAdapterAPI.getNSFDefinedAdapters()) {
				try {
					// Passes the script text, the cleaned database name, the display title and a
					// loader that resolves further scripts from the same definitions view.
					DSLDatabaseAdapter adapter = DSLAdapterUtil.constructAdapterForScript(nsfAdapter.getDefinition(), nsfAdapter.getTitleDbName(), nsfAdapter.getTitle(), new NSFScriptLoader());

					if(log.isInfoEnabled()) {
						log.info("Loaded NSF-defined adapter \"{0}\" successfully", nsfAdapter.getTitle()); //$NON-NLS-1$
					}
					adapters.add(adapter);
				} catch(Exception e) {
					// Falls back to the plain message when the localized one is empty.
					String message = e.getLocalizedMessage();
					if(StringUtil.isEmpty(message)) {
						message = e.getMessage();
					}
					if(log.isErrorEnabled()) {
						log.error("Failed to load NSF-defined adapter \"{0}\"", nsfAdapter.getTitle()); //$NON-NLS-1$
						// With no text message at all, the exception itself is logged so its
						// details are not lost.
						if(StringUtil.isNotEmpty(message)) {
							log.error(message);
						} else {
							log.e(e, ""); //$NON-NLS-1$
						}
					}
					
					Map<String, Object> opts = new HashMap<String, Object>();
					// Records the source note's UNID so the stored error points back to the
					// definition document.
					opts.put("DocumentUNID", nsfAdapter.getDocumentId());
					
					// Opens a separate session just for recording this failure and frees it right
					// after.
					NSFSession session = new NSFSession(DominoAPI.get());
					try {
						DominoAccessor.logAdapterLoaderException(ReplicatorAPI.getReplicationAdminDatabase(session), "NSF", nsfAdapter.getTitle(), nsfAdapter.getDefinition(), e, opts); //$NON-NLS-1$
					} finally {
						session.free();
					}
				}
			}
		} catch(Exception e) {
			// buildDatabaseAdapters declares no checked exceptions, so checked ones are wrapped
			// and unchecked ones rethrown unchanged.
			if(e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				throw new RuntimeException(e);
			}
		}
		return adapters;
	}
}
