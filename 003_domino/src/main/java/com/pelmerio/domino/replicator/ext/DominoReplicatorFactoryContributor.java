package com.pelmerio.domino.replicator.ext;

import com.pelmerio.jsonstore.replication.BaseReplicator;

import java.util.Collection;

/**
 * Interface to implement to contribute Domino replicators
 */
public interface DominoReplicatorFactoryContributor {
	
	/**
	 * Returns the factories contributed by this contributor
	 * @return a collection of {@link DominoReplicatorFactory}
	 */
	Collection<DominoReplicatorFactory> getFactories();
	
	/**
	 * Describes one contributed replicator by type, name and id, and creates its BaseReplicator
	 * factory.
	 */
	public interface DominoReplicatorFactory {
		String getType();
		String getName();
		String getId();
		BaseReplicator.ReplicatorFactory createFactory(); 
	}
}
