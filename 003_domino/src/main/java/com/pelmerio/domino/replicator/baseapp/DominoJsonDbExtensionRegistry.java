/*
 * Picks at most one extension contributor for a given JsonDb and forwards every extension lookup
 * to it. At construction, the contributors found through Platform are sorted by their own
 * ordering. The first one whose appliesTo accepts the database is kept, and the rest are never
 * consulted. If none applies, each lookup returns null, which callers must read as "no extension".
 * getMetadataEvents returns null whichever contributor was chosen.
 */
package com.pelmerio.domino.replicator.baseapp;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.domino.replicator.ext.DominoJsonDbExtensionContributor;
import com.pelmerio.jsonstore.ServerACL;
import com.pelmerio.jsonstore.callback.BinaryStore;
import com.pelmerio.jsonstore.callback.DocumentMap;
import com.pelmerio.jsonstore.extensions.DocumentEvents;
import com.pelmerio.jsonstore.extensions.DynamicSecurity;
import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.extensions.FieldFunction;
import com.pelmerio.jsonstore.extensions.JsqlQueryFactory;
import com.pelmerio.jsonstore.extensions.MetadataEvents;
import com.pelmerio.jsonstore.extensions.QueryFactory;
import com.pelmerio.jsonstore.extensions.ReplicationEvents;
import com.pelmerio.jsonstore.local.DatabaseACLFactory;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;

import java.util.Collections;
import java.util.List;

public class DominoJsonDbExtensionRegistry implements ExtensionRegistry {
	
	/**
	 * Chosen once in the constructor and never changed; it is null when no contributor applies to
	 * the database.
	 */
	private final DominoJsonDbExtensionContributor contributor;
	

	public DominoJsonDbExtensionRegistry(JsonDb jsonDb) {
		List<DominoJsonDbExtensionContributor> contributors = Platform.findExtensions(DominoJsonDbExtensionContributor.class);
		// The sort order decides precedence when several contributors would accept the same
		// database, because only the first accepted one is kept.
		Collections.sort(contributors);
		DominoJsonDbExtensionContributor contributor = null;
		for(DominoJsonDbExtensionContributor contrib : contributors) {
			if(contrib.appliesTo(jsonDb)) {
				contributor = contrib;
				// Stopping at the first match means lower-ranked contributors cannot add to or
				// override the chosen one.
				break;
			}
		}
		this.contributor = contributor;
	}
	
	/**
	 * Every getter from here on has the same shape: it delegates with unchanged arguments when a
	 * contributor was chosen, and otherwise returns null.
	 */
	public BinaryStore getBinaryStore(String database, String store) throws JsonException {
		if(contributor!=null) {
			return contributor.getBinaryStore(database, store);
		}
		return null;
	}

	public DocumentEvents getDocumentEvents(String database, String store) throws JsonException {
		if(contributor!=null) {
			return contributor.getDocumentEvents(database, store);
		}
		return null;
	}

	public DocumentMap getIndexMap(String database, String store, String index) throws JsonException {
		if(contributor!=null) {
			return contributor.getIndexMap(database, store, index);
		}
		return null;
	}

	public ReplicationEvents getSynchronizationEvents(String database, String store) throws JsonException {
		if(contributor!=null) {
			return contributor.getSynchronizationEvents(database, store);
		}
		return null;
	}
	
	public FieldFunction getFieldFunction(String database, String functionName) throws JsonException {
		if(contributor!=null) {
			return contributor.getFieldFunction(database, functionName);
		}
		return null;
	}

	public QueryFactory getQueryFactory() throws JsonException {
		if(contributor!=null) {
			return contributor.getQueryFactory();
		}
		return null;
	}

	public JsqlQueryFactory getJsqlQueryFactory() throws JsonException {
		if(contributor!=null) {
			return contributor.getJsqlQueryFactory();
		}
		return null;
	}

	public ServerACL getServerACL() throws JsonException {
		if(contributor!=null) {
			return contributor.getServerACL();
		}
		return null;
	}

	public DatabaseACLFactory getDatabaseACLFactory() throws JsonException {
		if(contributor!=null) {
			return contributor.getDatabaseACLFactory();
		}
		return null;
	}

	public DynamicSecurity getDynamicSecurity() throws JsonException {
		if(contributor!=null) {
			return contributor.getDynamicSecurity();
		}
		return null;
	}
	
	public MetadataEvents getMetadataEvents() throws JsonException {
		// Metadata events are never delegated, so a contributor's own metadata events are not
		// reachable through this registry.
		return null;
	}
}
