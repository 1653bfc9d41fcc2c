/*
 * Starts the host with HTTP and calls the design analysis servlets under /pelmerio/, with and
 * without basic credentials. It checks their JSON for the contacts sample: the JSON schema, the UI
 * description, the signed-in user check and the error answers. Form.io generation runs directly on
 * an NSFAnalysis of the same database. The call helper does the HTTP round trip and parses the
 * body, and values and message pick fields from the parsed maps and lists. The host runs for the
 * whole class and is stopped after the last test.
 */
package com.pelmerio.domino.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.domino.analysis.formio.FormIOGenerator;
import com.pelmerio.domino.analysis.nsf.NSFAnalysis;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.wrap.NSFSession;

import groovy.json.JsonSlurper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.Host;

/** The design analysis servlets over HTTP, as registered in plugin.xml, and Form.io generation. */
public class DesignAnalysisTest {
	/**
	 * Credentials in user:password form, sent by call as a Basic Authorization header.
	 */
	private static final String ANN = "asmith:ann-secret";
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		Host.useDataCopy(new File("../stubs/data"), new File("target/domino-data"));
		// The port returned here is the one call connects to.
		port = Host.start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		Host.stop();
	}

	@Test
	public void jsonSchemaServletDescribesTheForms() throws Exception {
		// One schema per form, in design order.
		List<?> schemas = (List<?>)call("GET", "jsonschema?dbpath=demo/contacts.nsf", ANN, 200);
		assertEquals(2, schemas.size());
		Map<?,?> contact = (Map<?,?>)schemas.get(0);
		assertEquals("Contact", contact.get("title"));
		assertEquals("Company", ((Map<?,?>)schemas.get(1)).get("title"));
		Map<?,?> props = (Map<?,?>)contact.get("properties");
		// Property names are the lowercased field names, in form order.
		assertEquals(Arrays.asList("firstname", "lastname", "fullname", "age", "birthday", "owner", "tags", "status", "email", "body"),
				Arrays.asList(props.keySet().toArray()));
		assertEquals("number", ((Map<?,?>)props.get("age")).get("type"));
		// Birthday is described as a string with the date-time format.
		assertEquals("date-time", ((Map<?,?>)props.get("birthday")).get("format"));
		// A computed field is read-only; a check box holds several values
		assertEquals(Boolean.TRUE, ((Map<?,?>)props.get("fullname")).get("readOnly"));
		assertEquals("array", ((Map<?,?>)props.get("tags")).get("type"));
	}

	@Test
	public void uiServletDescribesFormsViewsOutlineAndAcl() throws Exception {
		Map<?,?> ui = (Map<?,?>)call("GET", "ui?dbpath=demo/contacts.nsf", ANN, 200);
		assertEquals("Contacts", ui.get("title"));
		List<?> forms = (List<?>)ui.get("forms");
		Map<?,?> contact = (Map<?,?>)forms.get(0);
		assertEquals("Contact", contact.get("name"));
		// Index 6 is the seventh field, Tags, rendered as a check box.
		Map<?,?> tags = (Map<?,?>)((List<?>)contact.get("fields")).get(6);
		assertEquals("CHECKBOX", tags.get("uiType"));
		assertEquals("Company", ((Map<?,?>)forms.get(1)).get("name"));

		List<?> views = (List<?>)ui.get("views");
		assertEquals(Arrays.asList("Contacts", "Companies"), values(views, "name"));
		Map<?,?> view = (Map<?,?>)views.get(0);
		// The selection formula is translated to a query and gives the entries' form
		assertEquals("Contact", view.get("form"));
		List<?> columns = (List<?>)view.get("columns");
		assertEquals(5, columns.size());
		// Column 1 of the first view sorts ascending, and column 1 of the second view descending.
		assertEquals("ASCENDING", ((Map<?,?>)columns.get(1)).get("sortOrder"));
		assertEquals("DESCENDING", ((Map<?,?>)((List<?>)((Map<?,?>)views.get(1)).get("columns")).get(1)).get("sortOrder"));
		Map<?,?> cursor = (Map<?,?>)((List<?>)ui.get("cursors")).get(0);
		// The cursor for the first view orders by lastname and counts one category column.
		assertEquals(Arrays.asList("lastname"), cursor.get("orderBy"));
		assertEquals(1, cursor.get("categoryCount"));
		// A column formula that is no plain item stays a formula in the extract
		assertEquals("@LowerCase(Tags)", ((Map<?,?>)((Map<?,?>)cursor.get("extract")).get("tags")).get("$atFormula"));

		// Outline: view, form and URL entries; at the "other views" marker, the views it does not link yet
		Map<?,?> outline = (Map<?,?>)((List<?>)ui.get("navigators")).get(0);
		List<?> entries = (List<?>)outline.get("entries");
		// The fourth entry is not linked by the outline itself; it is filled in at the marker for
		// the Companies view.
		assertEquals(Arrays.asList("VIEW", "FORM", "URL", "VIEW"), values(entries, "type"));
		assertEquals(Arrays.asList("contacts", "contact", "https://example.com/", "companies"), values(entries, "target"));
		assertEquals("Companies", ((Map<?,?>)entries.get(3)).get("title"));

		// ACL: entry types and rights bits (read 1, create 2, update 4, delete 8, manage 16)
		Map<?,?> acl = (Map<?,?>)ui.get("acl");
		assertEquals(Arrays.asList("Admin", "Editor"), acl.get("roles"));
		List<?> aclEntries = (List<?>)acl.get("entries");
		assertEquals(Arrays.asList(1, 0, 2, 4, 4, 2, 2), values(aclEntries, "type"));
		// Managers hold every right; a designer's no-delete flag takes the delete bit away
		assertEquals(Arrays.asList(9, 0, 31, 31, 3, 15, 7), values(aclEntries, "rights"));
		// The fourth entry holds both roles.
		assertEquals(Arrays.asList("Admin", "Editor"), ((Map<?,?>)aclEntries.get(3)).get("roles"));
	}

	@Test
	public void checkServletAnswersTheSignedInUser() throws Exception {
		Map<?,?> check = (Map<?,?>)call("GET", "check", ANN, 200);
		assertEquals("CN=Ann Smith/O=Pelmerio", check.get("username"));
		assertEquals("Authenticated as CN=Ann Smith/O=Pelmerio", check.get("message"));
		assertTrue(check.get("info") instanceof Map);

		// Without credentials the servlet answers 401 with a JSON body holding only the message.
		check = (Map<?,?>)call("GET", "check", null, 401);
		assertEquals("Not authenticated", check.get("message"));
		assertEquals(1, check.size());
	}

	@Test
	public void servletsAnswerTheirErrors() throws Exception {
		for(String servlet : new String[] { "jsonschema", "ui" }) {
			// An empty dbpath and no dbpath at all give the same 500 message.
			assertEquals("dbpath parameter cannot be empty", message(call("GET", servlet+"?dbpath=", ANN, 500)));
			assertEquals("dbpath parameter cannot be empty", message(call("GET", servlet, ANN, 500)));
			assertTrue(message(call("GET", servlet+"?dbpath=demo/missing.nsf", ANN, 500)).contains("File does not exist: demo/missing.nsf"));
			// The sample's ACL gives Anonymous no access
			assertTrue(message(call("GET", servlet+"?dbpath=demo/contacts.nsf", null, 500)).contains("not authorized"));
		}
		for(String servlet : new String[] { "jsonschema", "ui", "check" }) {
			// Each servlet answers GET only; POST gets 500 with this message.
			assertEquals("Method not implemented in this servlet", message(call("POST", servlet+"?dbpath=demo/contacts.nsf", ANN, 500)));
		}
	}

	@Test
	public void formIOGenerationOnTheSampleDesign() throws Exception {
		NSFSession session = new NSFSession(DominoAPI.get());
		try {
			NSFAnalysis analysis = new NSFAnalysis(session.getDatabase("demo/contacts.nsf"));
			// The output is JSON text keyed by form name, in design order.
			Map<?,?> forms = (Map<?,?>)new JsonSlurper().parseText(new FormIOGenerator(true).process(analysis));
			assertEquals(Arrays.asList("Contact", "Company"), Arrays.asList(forms.keySet().toArray()));
			Map<?,?> contact = (Map<?,?>)forms.get("Contact");
			assertEquals("form", contact.get("display"));
			List<?> components = (List<?>)contact.get("components");
			// Ten fields, then the submit button
			assertEquals(Arrays.asList("textfield", "textfield", "textfield", "number", "datetime", "textfield", "textfield", "textfield", "textfield", "textarea", "button"),
					values(components, "type"));
			assertEquals("First Name", ((Map<?,?>)components.get(0)).get("label"));
			// The key joins the form name and the component index, 10 for the button.
			assertEquals("Contact:10", ((Map<?,?>)components.get(10)).get("$$hashKey"));

			// With false, Company yields only its three fields, Name, Website and Employees, so no
			// button follows.
			forms = (Map<?,?>)new JsonSlurper().parseText(new FormIOGenerator(false).process(analysis));
			assertEquals(3, ((List<?>)((Map<?,?>)forms.get("Company")).get("components")).size());
		} finally {
			session.free();
		}
	}

	/**
	 * Reads one key from each map, keeping list positions; a missing key gives null at that
	 * position.
	 */
	private static List<Object> values(List<?> maps, String key) {
		Object[] r = new Object[maps.size()];
		for(int i = 0; i < r.length; i++) {
			r[i] = ((Map<?,?>)maps.get(i)).get(key);
		}
		return Arrays.asList(r);
	}

	private static String message(Object json) {
		return (String)((Map<?,?>)json).get("message");
	}

	/** Calls a servlet of /pelmerio/, with basic credentials if any; checks the status, answers the JSON body. */
	private static Object call(String method, String path, String credentials, int status) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:"+port+"/pelmerio/"+path).openConnection();
		c.setRequestMethod(method);
		if(credentials!=null) {
			// The header value is the Base64 of user:password in UTF-8.
			c.setRequestProperty("Authorization", "Basic "+Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if("POST".equals(method)) {
			// setDoOutput must come before getOutputStream; the small JSON body makes the POST
			// carry content.
			c.setDoOutput(true);
			c.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
		}
		// The message names the request, so a failed status check shows which call failed.
		assertEquals(method+" "+path, status, c.getResponseCode());
		// HttpURLConnection throws from getInputStream on an error status, so error answers are
		// read from getErrorStream.
		InputStream in = status<400 ? c.getInputStream() : c.getErrorStream();
		try {
			return new JsonSlurper().parse(in, "UTF-8");
		} finally {
			// The stream is closed after parsing, also when parsing fails.
			in.close();
		}
	}
}
