/* Stand-in for the vendor's com.pelmerio.platform.PelmerioManifest (not in this repository): the description of a
 * Pelmerio application: label, description, main page, the JSON databases it uses and how they are defined
 * (database factory, runtime checker, extension registry). Subclasses override what they give. */
package com.pelmerio.platform;

import com.pelmerio.jsonstore.extensions.ExtensionRegistry;
import com.pelmerio.jsonstore.meta.DatabaseFactory;
import com.pelmerio.jsonstore.meta.DatabaseRuntimeChecker;

public class PelmerioManifest {
	/** A section of the application's configuration. The parts only pass sections through (none is built in this
	 * repository), so a section carries nothing here. */
	public static class Section {
	}

	public PelmerioManifest() {
	}

	public PelmerioManifest(Section... sections) {
	}

	/** The id of the application's configuration; none by default. */
	public String getConfigId() {
		return null;
	}

	public String getLabel() {
		return getClass().getSimpleName();
	}

	public String getDescription() {
		return getLabel();
	}

	public String getMainPageUrl() {
		return "/";
	}

	/** The names of the JSON databases the application deploys and uses. */
	public String[] getDatabases() {
		return new String[0];
	}

	/** The definitions of the databases; null when the application deploys none. */
	public DatabaseFactory getDatabaseFactory() {
		return null;
	}

	public DatabaseRuntimeChecker getDatabaseRuntimeChecker() {
		return null;
	}

	public ExtensionRegistry getExtensionRegistry() {
		return null;
	}
}
