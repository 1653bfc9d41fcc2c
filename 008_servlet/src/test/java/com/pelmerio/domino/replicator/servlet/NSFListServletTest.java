package com.pelmerio.domino.replicator.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import groovy.json.JsonSlurper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.Host;

/** The NSF list and check servlets through the host's HTTP task, signed in and anonymous. */
public class NSFListServletTest {
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		Host.useDataCopy(new File("../stubs/data"), new File("target/nsflist-data")); //$NON-NLS-1$ //$NON-NLS-2$
		port = Host.start(0);
	}

	@Test
	public void signedInUserGetsTheDatabases() throws Exception {
		Map<?,?> list = call("GET", "/pelmerio/nsflist", "asmith:ann-secret", 200); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		List<?> apps = (List<?>)list.get("applications"); //$NON-NLS-1$
		assertTrue(apps.contains(entry("Contacts", "demo/contacts.nsf"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(apps.contains(entry("Pelmerio Directory", "names.nsf"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(apps.contains(entry("Pelmerio Sync Admin", "pelmeriosync.nsf"))); //$NON-NLS-1$ //$NON-NLS-2$

		// The check servlet shows the user and the replicator's contribution
		Map<?,?> check = call("GET", "/pelmerio/check", "asmith:ann-secret", 200); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("CN=Ann Smith/O=Pelmerio", check.get("username")); //$NON-NLS-1$ //$NON-NLS-2$
		Map<?,?> replicator = (Map<?,?>)((Map<?,?>)check.get("info")).get("replicator"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("pelmeriosync.nsf", replicator.get("syncadmin")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void anonymousAndOtherMethodsAreRefused() throws Exception {
		Map<?,?> list = call("GET", "/pelmerio/nsflist", null, 401); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Not authenticated", list.get("message")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, list.size());
		// Only GET is served
		Map<?,?> post = call("POST", "/pelmerio/nsflist", "asmith:ann-secret", 500); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("Method not implemented in this servlet", post.get("message")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static Map<String,String> entry(String title, String path) {
		Map<String,String> m = new java.util.HashMap<String,String>();
		m.put("name", title); //$NON-NLS-1$
		m.put("filePath", path); //$NON-NLS-1$
		return m;
	}

	private static Map<?,?> call(String method, String path, String credentials, int status) throws IOException {
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:"+port+path).openConnection(); //$NON-NLS-1$
		c.setRequestMethod(method);
		if(credentials!=null) {
			c.setRequestProperty("Authorization", "Basic "+Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		assertEquals(status, c.getResponseCode());
		InputStream in = status<400 ? c.getInputStream() : c.getErrorStream();
		try {
			return (Map<?,?>)new JsonSlurper().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
	}
}
