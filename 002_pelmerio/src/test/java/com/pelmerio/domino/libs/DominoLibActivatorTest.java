/*
 * Checks that the library activator resolves resources under PELMERIO-INF/resources with or
 * without a leading slash, and answers null for a missing one. It also checks that both extension
 * factories give the same loader once the host is running. The host must be started from a fresh
 * data copy before either test. assertSame demands the very same instance, so both factories must
 * reach one shared loader rather than each building its own.
 */
package com.pelmerio.domino.libs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.platform.bootstrap.ExtensionFactory;
import com.pelmerio.domino.platform.DominoExtensionLoaderFactory;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.Host;

public class DominoLibActivatorTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.useDataCopy(new File("../stubs/data"), new File("target/domino-data")); //$NON-NLS-1$ //$NON-NLS-2$
		Host.start(-1);
	}

	@Test
	public void resourcesComeFromTheLibrariesFolder() {
		assertNotNull(DominoLibActivator.getDefault());
		assertTrue(DominoLibActivator.getDefault().getResource("js/pelmerio.js").getPath().endsWith("/PELMERIO-INF/resources/js/pelmerio.js")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNotNull(DominoLibActivator.getDefault().getResource("/js/pelmerio.js")); //$NON-NLS-1$
		assertNull(DominoLibActivator.getDefault().getResource("js/missing.js")); //$NON-NLS-1$
	}

	@Test
	public void bootstrapFactoryFindsThePlatformBundle() {
		assertSame(new DominoExtensionLoaderFactory().get(), new ExtensionFactory().get());
	}
}
