/*
 * Stand-in for the vendor's com.pelmerio.equinox.EquinoxExtensionLoader (not in this repository): an
 * extension loader whose plug-ins are the <plugin class="..."/> elements of the extension point
 * com.pelmerio.commons.plugins in the default Eclipse extension registry
 * (RegistryFactory.getRegistry()); with no registry it has only the plug-ins registered on it.
 */
package com.pelmerio.equinox;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.impl.ExtensionLoader;
import com.pelmerio.commons.platform.impl.PluginImpl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

public class EquinoxExtensionLoader extends ExtensionLoader {

	public static final String EXTENSION_POINT = "com.pelmerio.commons.plugins"; //$NON-NLS-1$

	@Override
	protected List<PluginImpl> loadPlugins() {
		List<PluginImpl> result = new ArrayList<PluginImpl>();
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		if(registry!=null) {
			for(IConfigurationElement e : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
				if("plugin".equals(e.getName())) { //$NON-NLS-1$
					try {
						PluginImpl plugin = (PluginImpl)e.createExecutableExtension("class"); //$NON-NLS-1$
						result.add(plugin);
						Platform.log("Plug-in {0} loaded from the extension registry", plugin); //$NON-NLS-1$
					} catch(Throwable t) {
						Platform.log(t, "Cannot create the plug-in {0}", e.getAttribute("class")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}
		return result;
	}
}
