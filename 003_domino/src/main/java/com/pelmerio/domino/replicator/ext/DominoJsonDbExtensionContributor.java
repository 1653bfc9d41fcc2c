package com.pelmerio.domino.replicator.ext;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.ServerACL;
import com.pelmerio.jsonstore.callback.BinaryStore;
import com.pelmerio.jsonstore.callback.DocumentMap;
import com.pelmerio.jsonstore.extensions.DocumentEvents;
import com.pelmerio.jsonstore.extensions.DynamicSecurity;
import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.extensions.FieldFunction;
import com.pelmerio.jsonstore.extensions.JsqlQueryFactory;
import com.pelmerio.jsonstore.extensions.QueryFactory;
import com.pelmerio.jsonstore.extensions.ReplicationEvents;
import com.pelmerio.jsonstore.local.DatabaseACLFactory;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;

/**
 * API useful for implement an extension contributor.
 * <p>
 * It's likely that all contributors which wish to not implement all the
 * methods of the {@link ExtensionRegistry} interface will extend this class.
 * </p>
 */
public abstract class DominoJsonDbExtensionContributor implements Comparable<DominoJsonDbExtensionContributor>,ExtensionRegistry {
    /**
     * Returns true in order to register extensions for the provided databases.
     *
     * @param jsonDb the provided database
     * @return <code>true</code> when this extension should be registered
     */
    public boolean appliesTo(JsonDb jsonDb) {
        // By default every database is accepted; override to limit registration to selected JsonDb
        // instances.
        return true;
    }
    
    /**
     * Returns the extension priority
     * <p>
     * This priority is used in order to detect the "best" contributor when several contributors are
     * available for the same callback. This value is to compare with the one returned by other
     * contributors.
     * </p><p>
     * The default is 0 (zero).
     * </p>
     * @return the priority for this contributor
     */
    public int getPriority() {
        // Contributors with equal priorities compare as 0, so their relative order is left to
        // whatever sort uses compareTo.
        return 0;
    }
  
    /**
     * Compare extension contributor, using the priority value.
     * 
     * @param other the other contributor to compare
     * @return -1 when this instance has a greater priority than the argument
     */
    @Override
    public int compareTo(DominoJsonDbExtensionContributor other) {
    	// Negating the comparison sorts higher priorities first: priorities 10 and 0 give
    	// Integer.compare = 1, negated to -1, so the contributor with 10 comes before the one with
    	// 0.
    	return -1*Integer.compare(getPriority(), other.getPriority());
    }

	/**
	 * Each callback getter returns null here, meaning this contributor supplies nothing for that
	 * callback; subclasses override only the getters they actually provide.
	 */
	public BinaryStore getBinaryStore(String database, String store) throws JsonException {
		return null;
	}

	public DocumentEvents getDocumentEvents(String database, String store) throws JsonException {
		return null;
	}

	public DocumentMap getIndexMap(String database, String store, String index) throws JsonException {
		return null;
	}

	public ReplicationEvents getSynchronizationEvents(String database, String store) throws JsonException {
		return null;
	}

	public FieldFunction getFieldFunction(String database, String functionName) throws JsonException {
		return null;
	}

	public QueryFactory getQueryFactory() throws JsonException {
		return null;
	}

	public JsqlQueryFactory getJsqlQueryFactory() throws JsonException {
		return null;
	}

	public ServerACL getServerACL() throws JsonException {
		return null;
	}

	public DatabaseACLFactory getDatabaseACLFactory() throws JsonException {
		return null;
	}

	public DynamicSecurity getDynamicSecurity() throws JsonException {
		return null;
	}
	
}
