/*
 * Manifest that supplies a Domino-specific extension registry. Each constructor passes its
 * sections, if any, to the parent and builds a new registry for the given JsonDb. Contributor
 * selection therefore happens once per manifest, and getExtensionRegistry returns that same
 * registry on every call.
 */
package com.pelmerio.domino.replicator.baseapp;

import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.platform.PelmerioManifest;

/**
 * {@link PelmerioManifest} extension for the Replicator Base application.
 * 
 */
public class DominoPelmerioManifest extends PelmerioManifest {
	
	private ExtensionRegistry reg;

	/**
	 * Uses the parent's no-argument constructor, so no sections are passed up.
	 */
	public DominoPelmerioManifest(JsonDb jsonDb) {
		this.reg = new DominoJsonDbExtensionRegistry(jsonDb);
	}
	
	public DominoPelmerioManifest(JsonDb jsonDb, PelmerioManifest.Section section) {
		super(section);
		this.reg = new DominoJsonDbExtensionRegistry(jsonDb);
	}
	
	public DominoPelmerioManifest(JsonDb jsonDb, PelmerioManifest.Section...sections) {
		super(sections);
		this.reg = new DominoJsonDbExtensionRegistry(jsonDb);
	}
	
	@Override
	public ExtensionRegistry getExtensionRegistry() {
		return reg;
	}

}
