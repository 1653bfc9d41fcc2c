/*
 * Stand-in for the vendor's com.pelmerio.commons.platform.license.impl.AbstractLicenseService (not in
 * this repository): the base of a licence service that reads the key from a text file.
 */
package com.pelmerio.commons.platform.license.impl;

import com.pelmerio.commons.platform.license.LicenseService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public abstract class AbstractLicenseService implements LicenseService {

	/** The trimmed text of that file, or null when the file doesn't exist. */
	protected String getLicense(File file) throws IOException {
		if(!file.isFile()) {
			return null;
		}
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
	}
}
