/*
 * Stand-in for the Domino server's OSGi runtime (not in this repository): the parts' bundles as
 * their manifests describe them, their activators started in dependency order, bundle contexts,
 * and the bundle lookup behind org.eclipse.core.runtime.Platform.getBundle. Every part shares the
 * one class path here, so a bundle loads classes and resources through it.
 */
package standin.host;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.resource.Requirement;

public final class HostBundles {
	private static final Map<String, Bundle> bundles = new LinkedHashMap<String, Bundle>();
	private static final List<BundleActivator> started = new ArrayList<BundleActivator>();
	private static final ClassLoader loader = HostBundles.class.getClassLoader();

	private HostBundles() {
	}

	/** The bundle with that symbolic name, made from its manifest headers on first use. */
	public static synchronized Bundle bundle(String symbolicName, Map<String, String> headers) {
		Bundle bundle = bundles.get(symbolicName);
		if(bundle==null) {
			final Hashtable<String, String> h = new Hashtable<String, String>(headers);
			h.put("Bundle-SymbolicName", symbolicName); //$NON-NLS-1$
			final Bundle[] self = new Bundle[1];
			final BundleContext[] context = new BundleContext[1];
			self[0] = proxy(Bundle.class, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
					switch(m.getName()) {
					case "getSymbolicName": return h.get("Bundle-SymbolicName"); //$NON-NLS-1$ //$NON-NLS-2$
					case "getVersion": return Version.parseVersion(h.get("Bundle-Version")); //$NON-NLS-1$ //$NON-NLS-2$
					case "getHeaders": return h; //$NON-NLS-1$
					// Always ACTIVE, also while an activator's start is running, when OSGi reports
					// STARTING.
					case "getState": return Bundle.ACTIVE; //$NON-NLS-1$
					// The id comes from the hash of the symbolic name, so two bundles can share
					// one, whereas OSGi numbers bundles uniquely and keeps 0 for the system
					// bundle.
					case "getBundleId": return (long)(Math.abs(h.get("Bundle-SymbolicName").hashCode())); //$NON-NLS-1$ //$NON-NLS-2$
					case "getLocation": return h.get("Bundle-SymbolicName"); //$NON-NLS-1$ //$NON-NLS-2$
					case "loadClass": return Class.forName((String)args[0], true, loader); //$NON-NLS-1$
					case "getResource": //$NON-NLS-1$
					// getEntry goes through the shared class loader too, whereas OSGi's getEntry
					// reads only the bundle's own entries and does no class loading.
					case "getEntry": return loader.getResource(stripSlash((String)args[0])); //$NON-NLS-1$
					case "getResources": return loader.getResources(stripSlash((String)args[0])); //$NON-NLS-1$
					case "getBundleContext": return context[0]; //$NON-NLS-1$
					default: return objectMethod(proxy, m, args, "Bundle "+h.get("Bundle-SymbolicName")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			});
			context[0] = proxy(BundleContext.class, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
					switch(m.getName()) {
					// Only getBundle() with no argument answers; getBundle(long) gives null here,
					// where OSGi gives the bundle of that id.
					case "getBundle": return args==null ? self[0] : null; //$NON-NLS-1$
					case "getBundles": return all(); //$NON-NLS-1$
					case "getProperty": return System.getProperty((String)args[0]); //$NON-NLS-1$
					default: return objectMethod(proxy, m, args, "BundleContext "+symbolicName); //$NON-NLS-1$
					}
				}
			});
			bundle = self[0];
			bundles.put(symbolicName, bundle);
			installBundleLookup();
		}
		return bundle;
	}

	public static synchronized Bundle[] all() {
		return bundles.values().toArray(new Bundle[bundles.size()]);
	}

	/**
	 * Makes a bundle of every manifest on the class path that names one, and starts their
	 * activators, a bundle after the bundles it requires.
	 */
	public static synchronized List<Bundle> startAll() throws Exception {
		Map<String, Map<String, String>> found = new LinkedHashMap<String, Map<String, String>>();
		for(URL url : Collections.list(loader.getResources("META-INF/MANIFEST.MF"))) { //$NON-NLS-1$
			InputStream is = url.openStream();
			try {
				Map<String, String> headers = new LinkedHashMap<String, String>();
				for(Map.Entry<Object, Object> e : new Manifest(is).getMainAttributes().entrySet()) {
					headers.put(((Attributes.Name)e.getKey()).toString(), (String)e.getValue());
				}
				String name = headers.get("Bundle-SymbolicName"); //$NON-NLS-1$
				if(name!=null && name.startsWith("com.pelmerio.")) { //$NON-NLS-1$
					found.put(name.split(";")[0].trim(), headers); //$NON-NLS-1$
				}
			} finally {
				is.close();
			}
		}
		List<Bundle> result = new ArrayList<Bundle>();
		for(String name : found.keySet()) {
			start(name, found, result);
		}
		return result;
	}

	private static void start(String name, Map<String, Map<String, String>> found, List<Bundle> result) throws Exception {
		Map<String, String> headers = found.get(name);
		if(headers==null || bundles.containsKey(name)) {
			return;
		}
		String required = headers.get("Require-Bundle"); //$NON-NLS-1$
		if(required!=null) {
			for(String req : required.split(",")) { //$NON-NLS-1$
				start(req.split(";")[0].trim(), found, result); //$NON-NLS-1$
			}
		}
		Bundle bundle = bundle(name, headers);
		result.add(bundle);
		String activator = headers.get("Bundle-Activator"); //$NON-NLS-1$
		if(activator!=null) {
			BundleActivator a = (BundleActivator)bundle.loadClass(activator).newInstance();
			a.start(bundle.getBundleContext());
			started.add(a);
			System.out.println("Started bundle "+name); //$NON-NLS-1$
		}
	}

	/** Stops the started activators, the last started first; a later start begins anew. */
	public static synchronized void stopAll() {
		for(int i=started.size()-1; i>=0; i--) {
			try {
				// The activator gets null instead of the bundle context that OSGi passes to stop.
				started.get(i).stop(null);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		started.clear();
		bundles.clear();
	}

	/** Answers Platform.getBundle from the host's bundles: the identity filter names the bundle. */
	private static void installBundleLookup() {
		try {
			Field f = InternalPlatform.class.getDeclaredField("fwkWiring"); //$NON-NLS-1$
			f.setAccessible(true);
			if(f.get(InternalPlatform.getDefault())!=null) {
				return;
			}
			f.set(InternalPlatform.getDefault(), proxy(FrameworkWiring.class, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
					if(!m.getName().equals("findProviders")) { //$NON-NLS-1$
						return objectMethod(proxy, m, args, "FrameworkWiring"); //$NON-NLS-1$
					}
					String filter = ((Requirement)args[0]).getDirectives().get("filter"); //$NON-NLS-1$
					Matcher matcher = Pattern.compile("osgi\\.identity=([^)]+)").matcher(filter); //$NON-NLS-1$
					List<BundleCapability> result = new ArrayList<BundleCapability>();
					final Bundle bundle = matcher.find() ? bundles.get(matcher.group(1)) : null;
					if(bundle!=null) {
						final BundleRevision revision = proxy(BundleRevision.class, new InvocationHandler() {
							@Override
							public Object invoke(Object p, Method m2, Object[] a) throws Throwable {
								return m2.getName().equals("getBundle") ? bundle : objectMethod(p, m2, a, "BundleRevision"); //$NON-NLS-1$ //$NON-NLS-2$
							}
						});
						result.add(proxy(BundleCapability.class, new InvocationHandler() {
							@Override
							public Object invoke(Object p, Method m2, Object[] a) throws Throwable {
								return m2.getName().equals("getRevision") ? revision : objectMethod(p, m2, a, "BundleCapability"); //$NON-NLS-1$ //$NON-NLS-2$
							}
						}));
					}
					return result;
				}
			}));
		} catch(ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static String stripSlash(String path) {
		return path.startsWith("/") ? path.substring(1) : path; //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T)Proxy.newProxyInstance(loader, new Class<?>[] { type }, handler);
	}

	/** Identity, hashing and naming for the proxies; any other method of the host does nothing. */
	static Object objectMethod(Object proxy, Method m, Object[] args, String name) {
		switch(m.getName()) {
		case "equals": return proxy==args[0]; //$NON-NLS-1$
		case "hashCode": return System.identityHashCode(proxy); //$NON-NLS-1$
		case "toString": return name; //$NON-NLS-1$
		// Every other method answers false, 0, an empty enumeration or null, so calls such as
		// registerService register nothing and return null, unlike OSGi.
		default:
			Class<?> type = m.getReturnType();
			if(type==boolean.class) {
				return false;
			} else if(type==long.class) {
				return 0L;
			} else if(type==int.class) {
				return 0;
			} else if(type==Enumeration.class) {
				return Collections.emptyEnumeration();
			}
			return null;
		}
	}
}
