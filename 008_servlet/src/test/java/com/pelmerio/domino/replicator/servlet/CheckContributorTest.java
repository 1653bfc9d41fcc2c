package com.pelmerio.domino.replicator.servlet;

import static org.junit.Assert.assertEquals;

import groovy.json.JsonSlurper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;

import standin.host.Host;

/** The design analysis check servlet (004) carries the replicator's information from this part. */
public class CheckContributorTest {

	@Test
	public void checkServletShowsTheReplicatorInfo() throws Exception {
		Host.useDataCopy(new File("../stubs/data"), new File("target/check-data"));
		int port = Host.start(0);
		try {
			HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:"+port+"/pelmerio/check").openConnection();
			c.setRequestProperty("Authorization", "Basic "+Base64.getEncoder().encodeToString("asmith:ann-secret".getBytes(StandardCharsets.UTF_8)));
			assertEquals(200, c.getResponseCode());
			InputStream in = c.getInputStream();
			Map<?,?> info;
			try {
				info = (Map<?,?>)((Map<?,?>)new JsonSlurper().parse(in, "UTF-8")).get("info");
			} finally {
				in.close();
			}
			// The admin database named in notes.ini (PelmerioSyncDB)
			assertEquals("pelmeriosync.nsf", ((Map<?,?>)info.get("replicator")).get("syncadmin"));
		} finally {
			Host.stop();
		}
	}
}
