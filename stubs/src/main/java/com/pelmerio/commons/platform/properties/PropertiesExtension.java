/*
 * Stand-in for the vendor's com.pelmerio.commons.platform.properties.PropertiesExtension (not in this
 * repository): an extension giving platform properties, read through Platform.getProperty.
 */
package com.pelmerio.commons.platform.properties;

public interface PropertiesExtension {

	/** The value of that property, or null when this extension doesn't define it. */
	String getProperty(String name);
}
