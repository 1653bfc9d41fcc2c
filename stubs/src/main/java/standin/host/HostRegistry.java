/*
 * Stand-in for the Domino server's extension registry set-up (not in this repository): the real
 * Eclipse registry, in non-OSGi mode, filled from every plugin.xml on the class path and made the
 * default registry. A plugin.xml's contributor is the bundle named by the manifest beside it.
 */
package standin.host;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.IRegistryProvider;
import org.eclipse.core.runtime.spi.RegistryContributor;

public final class HostRegistry {
	private static final Object TOKEN = new Object();
	private static IExtensionRegistry registry;

	private HostRegistry() {
	}

	public static synchronized IExtensionRegistry get() throws Exception {
		if(registry==null) {
			registry = RegistryFactory.createRegistry(null, TOKEN, null);
			ClassLoader loader = HostRegistry.class.getClassLoader();
			for(URL url : Collections.list(loader.getResources("plugin.xml"))) { //$NON-NLS-1$
				String name = bundleName(new URL(url, "META-INF/MANIFEST.MF"), url.toString()); //$NON-NLS-1$
				RegistryContributor contributor = new RegistryContributor(name, name, null, null);
				InputStream is = url.openStream();
				try {
					registry.addContribution(is, contributor, false, url.toString(), null, TOKEN);
				} finally {
					is.close();
				}
			}
			try {
				RegistryFactory.setDefaultRegistryProvider(new IRegistryProvider() {
					@Override
					public IExtensionRegistry getRegistry() {
						return registry;
					}
				});
			} catch(CoreException ex) {
				throw new IllegalStateException(ex);
			}
		}
		return registry;
	}

	private static String bundleName(URL manifest, String fallback) {
		try {
			InputStream is = manifest.openStream();
			try {
				String name = new Manifest(is).getMainAttributes().getValue("Bundle-SymbolicName"); //$NON-NLS-1$
				return name!=null ? name.split(";")[0].trim() : fallback; //$NON-NLS-1$
			} finally {
				is.close();
			}
		} catch(Exception ex) {
			return fallback;
		}
	}
}
