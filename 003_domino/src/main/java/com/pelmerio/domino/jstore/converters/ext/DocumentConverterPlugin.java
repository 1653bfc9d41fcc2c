package com.pelmerio.domino.jstore.converters.ext;

import com.pelmerio.domino.jstore.converters.DocumentConverterEvents;

/**
 * Subclasses of this class are exposed to the replicator through an
 * {@link IDocumentConverterPluginFactory} factory.
 * 
 */
public abstract class DocumentConverterPlugin {

	/**
	 * Determines the name of this plugin
	 */
	public abstract String getName();

	/**
	 * Retrieves the event handler definitions to use for this plugin. If a value other than null
	 * is returned, each of the values in the returned bean will be wrapped in the callbacks
	 * used by the {@code DocumentConverter}.
	 */
	public DocumentConverterEvents getEvents() {
		// Returning null means the plugin contributes no event handlers, so nothing is wrapped
		// into the converter callbacks.
		return null;
	}

	/**
	 * Determines how this plugin relates to adapter plugins.
	 * 
	 * <p>This method controls how plugin-defined Pelmerio fields relate to the
	 * plugin's adapter and data map.</p>
	 * 
	 * <ul>
	 * <li>If this plugin's getEvents method returns default field converter event handlers (ie, at least one
	 * of the callback properties is set to non-null on the returned object), then this method should
	 * return <code>true</code>.</li>
	 * <li>If this plugin simply sets default field converter objects into the converter settings, then this
	 * method should return <code>true</code> if it is specific to this plugin, or <code>false</code> if
	 * it should apply in all instances.</li>
	 * <li>If the plugin defines at least one field-specific converter, then this method should return <code>false</code>,
	 * as the specific converters will only apply to the plugin's associated adapter.</li>
	 * </ul>
	 */
	public boolean isGlobal() {
		// Defaults to plugin-specific, which is the required answer for any plugin that defines
		// field-specific converters.
		return false;
	}

	/**
	 * Determines whether or not this plugin should be enabled.
	 * 
	 * <p>If this method returns <code>false</code>, the plugin will be ignored.</p>
	 */
	public boolean isEnabled() {
		// Plugins are enabled unless a subclass overrides this.
		return true;
	}
}
