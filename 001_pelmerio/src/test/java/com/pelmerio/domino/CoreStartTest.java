/*
 * Starts the host on a private copy of the stub data, then checks that the Domino plug-in has set
 * up the platform. It checks the server's names, the runtime environment and the edition flags. It
 * checks that the console stream, the jsondb bean and the task executor are the Domino
 * implementations. It checks that the bootstrap loader factory hands on to the Domino factory
 * unless a loader is set on the thread.
 */
package com.pelmerio.domino;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.ConsoleStreamService;
import com.pelmerio.commons.platform.bootstrap.ExtensionLoaderFactory;
import com.pelmerio.commons.platform.impl.ExtensionLoader;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.commons.tasks.TaskExecutorService;
import com.pelmerio.commons.util.Callback;
import com.pelmerio.commons.util.Lic;
import com.pelmerio.domino.platform.DominoConsoleStreamService;
import com.pelmerio.domino.platform.DominoExtensionLoaderFactory;
import com.pelmerio.domino.platform.DominoTaskExecutorService;
import com.pelmerio.equinox.EquinoxExtensionLoader;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.Host;

public class CoreStartTest {

	@BeforeClass
	public static void start() throws Exception {
		// The stub data is copied into target first, so any changes the tests make never touch the
		// checked-in files.
		Host.useDataCopy(new File("../stubs/data"), new File("target/domino-data")); //$NON-NLS-1$ //$NON-NLS-2$
		Host.start(-1);
	}

	@Test
	public void activatorStartsThePlatformOnTheServer() {
		// The list holds the server's name in both its canonical and its lower-case LDAP form,
		// plus a group name.
		assertTrue(Activator.getDefault().getServerNameList().containsAll(
				Arrays.asList("CN=Server1/O=Pelmerio", "cn=server1/o=pelmerio", "LocalDomainServers"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertSame(RuntimeEnvironment.DOMINO_OSGI, RuntimeEnvironment.current());
		assertTrue(Lic.isCommunityEdition());
		assertFalse(Lic.isEnterpriseEdition());
	}

	@Test
	public void platformServicesComeFromTheDominoPlugin() throws Exception {
		assertTrue(Platform.findExtensions(ConsoleStreamService.class).contains(DominoConsoleStreamService.instance));
		assertTrue(Platform.getManagedBeanUnchecked("jsondb") instanceof JsonDb); //$NON-NLS-1$

		TaskExecutorService service = Platform.getService(TaskExecutorService.class);
		assertTrue(service instanceof DominoTaskExecutorService);
		// A queue with capacity 1 carries the task's result, or its failure text, from the
		// executor thread back to the test thread.
		final BlockingQueue<String> done = new ArrayBlockingQueue<String>(1);
		service.<String>createExecutor(true).exec(new Task<String>() {
			@Override
			public String execute(TaskExecutorContext context) {
				return Thread.currentThread().getName();
			}
		}, null, new Callback<String>() {
			@Override
			public Object success(String value) {
				return done.offer(value);
			}
			@Override
			public void failure(Throwable t) {
				done.offer("failed: "+t); //$NON-NLS-1$
			}
		});
		String thread = done.poll(10, TimeUnit.SECONDS);
		// A thread name different from the test thread's shows that the task ran on an executor
		// thread, not inline.
		assertFalse(Thread.currentThread().getName().equals(thread));
		assertFalse(thread.startsWith("failed")); //$NON-NLS-1$
	}

	@Test
	public void bootstrapFactoryHandsOnToTheDominoFactory() {
		// With no loader set on the thread, the bootstrap factory returns the same loader as the
		// Domino factory.
		assertSame(new DominoExtensionLoaderFactory().get(), new ExtensionLoaderFactory().get());
		ExtensionLoader loader = new EquinoxExtensionLoader();
		DominoExtensionLoaderFactory.contextThreadLocal.set(loader);
		try {
			assertSame(loader, new ExtensionLoaderFactory().get());
		} finally {
			// The thread-local loader is removed in finally, so later code on this thread sees the
			// default loader again.
			DominoExtensionLoaderFactory.pop();
		}
	}
}
