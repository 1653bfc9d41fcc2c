/*
 * Stand-in for the vendor's com.pelmerio.commons.platform.properties.impl.AbstractPropertiesExtension
 * (not in this repository): properties read from java.util.Properties files (key=value lines) that
 * the subclass adds in initProperties(), on first use. A key keeps the value of the first file that
 * defines it.
 */
package com.pelmerio.commons.platform.properties.impl;

import com.pelmerio.commons.platform.properties.PropertiesExtension;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public abstract class AbstractPropertiesExtension implements PropertiesExtension {

	private Properties properties;

	/** Adds the property files of this extension (addPropertiesFromFile). */
	protected abstract boolean initProperties();

	@Override
	public synchronized String getProperty(String name) {
		if(properties==null) {
			properties = new Properties();
			initProperties();
		}
		return properties.getProperty(name);
	}

	/** Adds the properties of that UTF-8 file; a missing file adds nothing. */
	protected void addPropertiesFromFile(File file) throws IOException {
		if(file.isFile()) {
			Properties p = new Properties();
			InputStream is = Files.newInputStream(file.toPath());
			try {
				p.load(new InputStreamReader(is, StandardCharsets.UTF_8));
			} finally {
				is.close();
			}
			for(String key : p.stringPropertyNames()) {
				if(!properties.containsKey(key)) {
					properties.setProperty(key, p.getProperty(key));
				}
			}
		}
	}
}
