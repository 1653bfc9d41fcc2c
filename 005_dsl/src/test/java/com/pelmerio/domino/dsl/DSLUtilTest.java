package com.pelmerio.domino.dsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.pelmerio.domino.dsl.enums.SecurityModel;

import groovy.lang.Closure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DSLUtilTest {

	/** Base class of the test scripts: records each call in the bound "calls" list. */
	public static abstract class RecordingScript extends DSLDatabaseScript {
		@SuppressWarnings("unchecked")
		private void record(Object... call) {
			((List<Object>)getBinding().getVariable("calls")).add(Arrays.asList(call));
		}
		@Override public void importTemplate(String templateName) throws Exception { record("importTemplate", templateName); }
		@Override public void filter(String dql) { record("filter", dql); }
		@Override public void storeId(String field) { record("storeId", field); }
		@Override public void storeId(Closure<Object> callback) { record("storeId", callback.call()); }
		@Override public void useSecurityFields(boolean use) { record("useSecurityFields", use); }
		@Override public void instanceId(String id) { record("instanceId", id); }
		@Override public void nsfName(String name) { record("nsfName", name); }
		@Override public void pelmerioDbName(String name) { record("pelmerioDbName", name); }
		@Override public void locale(Closure<Object> callback) { record("locale", callback.call()); }
		@Override public void locale(Object locale) { record("locale", locale); }
		@Override public void folderSupport(boolean support) { record("folderSupport", support); }
		@Override public void plugin(String className) { record("plugin", className); }
		@Override public void plugin(List<String> classNames) { record("plugin", classNames); }
		@Override public void form(String name, Closure<Void> callback) { record("form", name); callback.call(); }
		@Override public void form(String name) { record("form", name); }
		@Override public void formConverter(Closure<Object> callback) { record("formConverter"); }
		@Override public void useDefaultExcludedFields(boolean use) { record("useDefaultExcludedFields", use); }
		@Override public void restrictToDefinedForms(boolean restrict) { record("restrictToDefinedForms", restrict); }
		@Override public void securityModel(SecurityModel model) { record("securityModel", model); }
		@Override public void pushDesign(boolean push) { record("pushDesign", push); }
		@Override public void convertAllToStringsDominoToPelmerio(boolean convert) { record("convertAll", convert); }
		@Override public void includeProfiles(boolean include) { record("includeProfiles", include); }
		@Override public void nameConverter(Closure<Void> callback) { record("nameConverter"); }
		@Override public void allowEmptyDates(boolean allow) { record("allowEmptyDates", allow); }
	}

	@Test
	public void evaluateScriptRunsTheDslThroughItsBaseClassAndBindings() throws Exception {
		List<Object> calls = new ArrayList<Object>();
		ClassResourceScriptLoader loader = new ClassResourceScriptLoader(getClass().getClassLoader());
		String dsl = "nsfName dbPath\n"
				+ "securityModel RESTRICTIVE\n"
				+ "form('Contact') { storeId { TEXT.name() + '/' + READERS.implied } }\n"
				+ "calls << (scriptLoader.is(getScriptLoader()))\n";
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("calls", calls);
		vars.put("dbPath", "demo/contacts.nsf");
		DSLUtil.evaluateScript(dsl, RecordingScript.class, loader, vars);

		assertEquals("[[nsfName, demo/contacts.nsf], [securityModel, RESTRICTIVE], [form, Contact], "
				+ "[storeId, TEXT/[NAMES]], true]", calls.toString());
		assertSame(SecurityModel.RESTRICTIVE, ((List<?>)calls.get(1)).get(1));
	}

	@Test
	public void classResourceScriptLoaderReadsScriptsFromTheClassPath() throws Exception {
		ClassResourceScriptLoader loader = new ClassResourceScriptLoader(getClass().getClassLoader());
		assertEquals("form \"Person\"\n", loader.loadScript("template"));
		assertEquals(loader.loadScript("template"), loader.loadScript("template.groovy"));
		try {
			loader.loadScript("missing");
			fail("a missing script must not load");
		} catch(NullPointerException e) {
			// no resource: the loader has no stream to read or close
		}
	}
}
