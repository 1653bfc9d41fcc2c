/*
 * Generates adapter DSL from the contacts sample design and compares it with the expected text,
 * first with no options and then with every GenerationOption. The second result is parsed back
 * into an adapter, and its settings are checked. It also checks that a database path holding an
 * apostrophe survives generation and parsing. The host gets its own data copy and is stopped in a
 * finally block.
 */
package com.pelmerio.domino.jstore.dsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.domino.analysis.dsl.DSLGenerator;
import com.pelmerio.domino.dsl.ClassResourceScriptLoader;
import com.pelmerio.domino.dsl.enums.DominoFlag;
import com.pelmerio.domino.dsl.enums.DominoType;
import com.pelmerio.domino.jstore.basic.BasicDocumentConverter;
import com.pelmerio.domino.util.DominoUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;

import lotus.domino.Session;

import org.junit.Test;

import standin.host.Host;

/** DSL generation from the sample design (design analysis, 004), and the generated DSL read back as an adapter. */
public class DSLGenerationTest {
	/**
	 * Expected form blocks; each %s takes the text inserted after the form header: empty without
	 * options, or the restrictToDefinedFields line with them. Fields shown without a type are
	 * text, and Owner and Tags carry flags.
	 */
	private static final String FORMS =
		"form('contact') { // Contact\n%s"
		+ "\tfield 'FirstName'\n\tfield 'LastName'\n\tfield 'FullName'\n\tfield 'Age', type:NUMBER\n"
		+ "\tfield 'Birthday', type:DATETIME\n\tfield 'Owner', flags:[NAMES]\n\tfield 'Tags', flags:[MULTIPLE]\n"
		+ "\tfield 'Status'\n\tfield 'Email'\n\tfield 'Body', type:RICHTEXT\n}\n"
		+ "form('company') { // Company\n%s"
		+ "\tfield 'Name'\n\tfield 'Website'\n\tfield 'Employees', type:NUMBER\n}\n";

	@Test
	public void generateDSLForTheSampleDatabase() throws Exception {
		Host.useDataCopy(new File("../stubs/data"), new File("target/dsl-data"));
		Host.start(-1);
		try {
			checkGenerated(DominoUtil.getUserSession());
		} finally {
			Host.stop();
		}
	}

	private void checkGenerated(Session session) throws Exception {
		assertEquals("nsfName 'demo/contacts.nsf'\n\n" + String.format(FORMS, "", ""),
				DSLAdapterUtil.generateDSLForDatabase(session, "demo/contacts.nsf", null));

		String restricted = "\trestrictToDefinedFields true\n\n";
		// All options together add restrictToDefinedForms at the top and restrictToDefinedFields
		// in each form.
		String dsl = DSLAdapterUtil.generateDSLForDatabase(session, "demo/contacts.nsf", EnumSet.allOf(DSLGenerator.GenerationOption.class));
		assertEquals("nsfName 'demo/contacts.nsf'\n\nrestrictToDefinedForms true\n\n" + String.format(FORMS, restricted, restricted), dsl);

		// The generated DSL is a working adapter definition
		DSLDatabaseAdapter adapter = DSLAdapterUtil.constructAdapterForScript(dsl, "contacts", "Contacts", new ClassResourceScriptLoader(getClass().getClassLoader()));
		assertEquals("demo/contacts.nsf", adapter.getNsfName());
		assertTrue(adapter.isRestrictToDefinedForms());
		BasicDocumentConverter contact = (BasicDocumentConverter)adapter.getForm("contact").getConverter();
		assertTrue(contact.isRestrictToDefinedFields());
		assertEquals(DominoType.NUMBER, contact.getFieldMapping("Age", false).getType());
		assertEquals(EnumSet.of(DominoFlag.MULTIPLE), contact.getFieldMapping("Tags", false).getFlags());

		// A name with an apostrophe stays one quoted literal
		Files.copy(new File("target/dsl-data/demo/contacts.nsf.json").toPath(), new File("target/dsl-data/demo/o'brien.nsf.json").toPath());
		dsl = DSLAdapterUtil.generateDSLForDatabase(session, "demo/o'brien.nsf", null);
		// Had the quote ended the literal early, the script would not parse or would give another
		// path.
		assertEquals("demo/o'brien.nsf", DSLAdapterUtil.constructAdapterForScript(dsl, "contacts", "Contacts", new ClassResourceScriptLoader(getClass().getClassLoader())).getNsfName());
	}
}
