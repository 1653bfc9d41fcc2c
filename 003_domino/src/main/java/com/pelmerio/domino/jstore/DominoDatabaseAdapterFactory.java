/*
 * Looks up, among the adapters ReplicatorAPI reports, the first one whose dbName equals the
 * requested name ignoring case, and returns it as the adapter for that database.
 */
package com.pelmerio.domino.jstore;

import com.pelmerio.domino.jstore.basic.BasicDatabaseAdapter;
import com.pelmerio.domino.replicator.ReplicatorAPI;
import com.ibm.commons.util.StringUtil;

import java.util.Collection;

/**
 * This factory returns instances of database adapters based on a database name.
 * 
 */
public class DominoDatabaseAdapterFactory {
	
    public static final String USER_NAME = "domino";
    
	/**
	 * Default constructor
	 */
	public DominoDatabaseAdapterFactory() {
	}

	public DominoDatabaseAdapter createAdapter(String dbName) {
		Collection<BasicDatabaseAdapter> basicAdapters = ReplicatorAPI.getDatabaseAdapters(false);
        String name = StringUtil.toString(dbName);
        for(BasicDatabaseAdapter basicAdapter : basicAdapters) {
            if(StringUtil.equalsIgnoreCase(name, basicAdapter.getDbName())) {
                return basicAdapter;
            }
        }
		// No adapter matched, so callers must handle a null result.
		return null;
	}

}
