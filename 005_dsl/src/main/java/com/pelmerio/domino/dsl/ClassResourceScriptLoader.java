package com.pelmerio.domino.dsl;

import com.pelmerio.commons.util.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

public class ClassResourceScriptLoader implements DSLScriptLoader {

	private final ClassLoader loader;
	
	public ClassResourceScriptLoader(ClassLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public String loadScript(String name) throws IOException {
		// Appends ".groovy" only when missing, so "main" and "main.groovy" both resolve to
		// "main.groovy" at the root of the class loader.
		String fileName = name + (name.endsWith(".groovy") ? "" : ".groovy"); //$NON-NLS-1$ //$NON-NLS-2$
		InputStream is = loader.getResourceAsStream(fileName);
		try {
			return StreamUtil.readString(is);
		} finally {
			try {
				is.close();
			} catch(IOException e) {}
		}
	}

	@Override
	public ClassLoader getClassLoader() {
		return this.loader;
	}

}
