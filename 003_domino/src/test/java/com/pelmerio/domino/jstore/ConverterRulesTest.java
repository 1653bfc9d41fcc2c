package com.pelmerio.domino.jstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.domino.dsl.ClassResourceScriptLoader;
import com.pelmerio.domino.dsl.enums.DominoFlag;
import com.pelmerio.domino.dsl.enums.DominoType;
import com.pelmerio.domino.jstore.basic.BasicDocumentConverter;
import com.pelmerio.domino.jstore.basic.field.ArrayFieldMapping;
import com.pelmerio.domino.jstore.basic.field.FieldMapping;
import com.pelmerio.domino.jstore.basic.field.FieldMappingImpl;
import com.pelmerio.domino.jstore.converters.DocumentConverter;
import com.pelmerio.domino.jstore.converters.DocumentConverter.JsonHolder;
import com.pelmerio.domino.jstore.dsl.DSLAdapterUtil;
import com.pelmerio.domino.jstore.dsl.DSLDatabaseAdapter;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.NItem;
import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.replication.impl.RecordSourceDocument;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesFactory;
import standin.host.Host;

/** The document converter's rules, both ways, as a DSL adapter sets them up for a replication. */
public class ConverterRulesTest {
	/**
	 * Fields the tests rely on: Owner as names, and Status as a boolean stored as 'Active' or
	 * 'Inactive'. Code is text. Phone is an indexed array (Phone1, Phone2, ...). Labels is an
	 * array whose first element is plain 'Label' and later ones 'Label_2' and so on. Body is rich
	 * text. Items not declared here, such as Birthday, still reach the JSON under lowercased
	 * names.
	 */
	private static final String DSL = "nsfName 'demo/contacts.nsf'\n" //$NON-NLS-1$
			+ "form('Contact') {\n" //$NON-NLS-1$
			+ "	field 'Owner', type: TEXT, flags: NAMES\n" //$NON-NLS-1$
			+ "	field 'Status', type: BOOLEAN, trueValue: 'Active', falseValue: 'Inactive'\n" //$NON-NLS-1$
			+ "	field 'Code', type: TEXT\n" //$NON-NLS-1$
			+ "	arrayField 'Phone', type: TEXT\n" //$NON-NLS-1$
			+ "	arrayField 'Labels', type: TEXT, pattern: 'Label', delimiter: '_', initialIndexed: false\n" //$NON-NLS-1$
			+ "	field 'Body', type: RICHTEXT\n" //$NON-NLS-1$
			+ "}\n"; //$NON-NLS-1$

	private static NSFSession session;
	private static NSFDatabase contacts;
	private static DSLDatabaseAdapter adapter;

	@BeforeClass
	public static void start() throws Exception {
		Host.useDataCopy(new File("../stubs/data"), new File("target/domino-data")); //$NON-NLS-1$ //$NON-NLS-2$
		Host.start(-1);
		session = new NSFSession(DominoAPI.get());
		contacts = session.getDatabase("demo/contacts.nsf"); //$NON-NLS-1$
		// Built once and reused by every test; getDocumentConverter then picks the converter of
		// the form named by the note or record.
		adapter = DSLAdapterUtil.constructAdapterForScript(DSL, "Contacts", "Contacts", new ClassResourceScriptLoader(ConverterRulesTest.class.getClassLoader())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@AfterClass
	public static void stop() {
		contacts.free();
		session.free();
	}

	/**
	 * Answers null when the converter leaves the document out, as it does for a Status value that
	 * matches neither boolean value.
	 */
	private static JsonHolder toJson(NSFNote note) throws Exception {
		return adapter.getDocumentConverter(note).toJsonObject(note);
	}

	/**
	 * Shortcut for stored notes: looks the note up by universal id and keeps only the JSON of the
	 * holder.
	 */
	private static JsonObject toJson(String unid) throws Exception {
		return toJson(contacts.getNoteByUNID(unid)).getJsonObject();
	}

	/** A new Contact document written from the JSON as a replication to Domino writes it. */
	private static Document toDomino(JsonObject json) throws Exception {
		// Setting form lets getDocumentConverter pick the Contact form's converter for this
		// record.
		json.put("form", "Contact"); //$NON-NLS-1$ //$NON-NLS-2$
		RecordSourceDocument source = new RecordSourceDocument(JsonObject.of("json", json)); //$NON-NLS-1$
		DocumentConverter converter = adapter.getDocumentConverter(source);
		// The document is created in the database but not saved; tests call save themselves when
		// they need to read it back.
		return converter.toDominoDocument(NotesFactory.createSession().getDatabase("", "demo/contacts.nsf").createDocument(), source); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void namesDatesBooleansArraysAndRichTextConvertBothWays() throws Exception {
		// Domino to JSON
		JsonObject json = toJson("5C3D2E1F0A9B48C7D6E5F4A3B2C1D001"); //$NON-NLS-1$
		// JSON names use the comma form (cn=...,o=...), while Domino holds the slash form
		// (CN=.../O=...), as the JSON-to-Domino half below shows.
		assertEquals("cn=Ann Smith,o=Pelmerio", json.get("owner")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("1982-03-14", json.get("birthday")); //$NON-NLS-1$ //$NON-NLS-2$
		// True because the item holds the trueValue 'Active'.
		assertEquals(Boolean.TRUE, json.get("status")); //$NON-NLS-1$
		assertEquals(Arrays.asList("+1 555 0100", "+1 555 0199"), json.get("phone")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(Arrays.asList("customer", "vip"), json.get("tags")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A file attachment in the rich text comes out as a link with class domino-attachment
		// whose href is $document-attachment/ plus the file name.
		assertEquals("<p>Met John at the fair. See the attached notes.</p><a class=\"domino-attachment\" href=\"$document-attachment/notes.txt\">notes.txt</a>", json.get("body")); //$NON-NLS-1$ //$NON-NLS-2$
		JsonObject jane = toJson("5C3D2E1F0A9B48C7D6E5F4A3B2C1D002"); //$NON-NLS-1$
		assertEquals(Boolean.FALSE, jane.get("status")); //$NON-NLS-1$
		// Author items are grouped under _writers, keyed by lowercased item name, with roles kept
		// in brackets.
		assertEquals(Arrays.asList("cn=Bob Jones,o=Pelmerio", "[Editor]"), ((JsonObject)jane.get("_writers")).get("docauthors")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		JsonObject max = toJson("5C3D2E1F0A9B48C7D6E5F4A3B2C1D003"); //$NON-NLS-1$
		// A date-time comes out as ISO 8601 UTC with milliseconds, while a date-only value such as
		// birthday above comes out as yyyy-MM-dd.
		assertEquals("2024-02-05T13:45:00.000Z", max.get("lastcontact")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("<p>Hello <b>Max</b>, thanks for your order.</p>", max.get("body")); //$NON-NLS-1$ //$NON-NLS-2$

		// A note built by hand to probe edge cases; it is never saved and is freed at the end.
		NSFNote odd = contacts.createNote();
		odd.set("Form", "Contact"); //$NON-NLS-1$ //$NON-NLS-2$
		// A number in a TEXT field: 4930123456d comes out as "4930123456", with no fraction or
		// exponent.
		odd.set("Code", 4930123456d); //$NON-NLS-1$
		// Labels has initialIndexed false, so 'Label' is element one and 'Label_2' element two.
		odd.set("Label", "first"); //$NON-NLS-1$ //$NON-NLS-2$
		odd.set("Label_2", "second"); //$NON-NLS-1$ //$NON-NLS-2$
		odd.set("Phone2", "+1 555 0102"); //$NON-NLS-1$ //$NON-NLS-2$
		// a plain item under the array's base name right after an element is not part of that element
		odd.set("Phone", "+1 555 0000"); //$NON-NLS-1$ //$NON-NLS-2$
		json = toJson(odd).getJsonObject();
		// Phone1 is absent, so position one is null and Phone2 fills position two; the bare
		// 'Phone' item is not counted.
		assertEquals(Arrays.asList(null, "+1 555 0102"), json.get("phone")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("4930123456", json.get("code")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Arrays.asList("first", "second"), json.get("labels")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		odd.set("Status", "Unknown"); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(toJson(odd)); // not a boolean value: the document is left out
		odd.free();

		// JSON to Domino
		json = JsonObject.of("owner", "cn=Bob Jones,o=Pelmerio", "status", false, "birthday", "2000-01-31", "lastcontact", "2024-05-06T07:08:09.000Z"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		json.put("phone", Arrays.asList("1", "2", "3")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		json.put("labels", Arrays.asList("first", "second")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		json.put("_writers", JsonObject.of("docauthors", Arrays.asList("cn=Ann Smith,o=Pelmerio"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		json.put("body", "<p>See <a href=\"\">this</a></p>"); //$NON-NLS-1$ //$NON-NLS-2$
		Document doc = toDomino(json);
		assertEquals("CN=Bob Jones/O=Pelmerio", doc.getItemValueString("Owner")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Item.NAMES, doc.getFirstItem("Owner").getType()); //$NON-NLS-1$
		assertEquals("Inactive", doc.getItemValueString("Status")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Item.DATETIMES, doc.getFirstItem("Birthday").getType()); //$NON-NLS-1$
		// The three-element list goes to Phone1, Phone2 and Phone3, numbered from 1.
		assertEquals("1|2|3", doc.getItemValueString("Phone1")+"|"+doc.getItemValueString("Phone2")+"|"+doc.getItemValueString("Phone3")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// With initialIndexed false the first label goes to plain 'Label' and the second to
		// 'Label_2'.
		assertEquals("first|second", doc.getItemValueString("Label")+"|"+doc.getItemValueString("Label_2")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(Item.AUTHORS, doc.getFirstItem("DocAuthors").getType()); //$NON-NLS-1$
		// The comma-form name is turned into slash form inside the AUTHORS item.
		assertEquals("[CN=Ann Smith/O=Pelmerio]", doc.getFirstItem("DocAuthors").getValues().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		// An HTML body is stored as MIME, and reading the saved document back below yields the
		// same HTML.
		assertEquals(Item.MIME_PART, doc.getFirstItem("Body").getType()); //$NON-NLS-1$
		doc.save();
		// Saved first, since toJson(String) looks the note up by universal id.
		json = toJson(doc.getUniversalID());
		assertEquals("<p>See <a href=\"\">this</a></p>", json.get("body")); //$NON-NLS-1$ //$NON-NLS-2$
		// the items are written as lists, which come back as arrays
		assertEquals(Arrays.asList("2024-05-06T07:08:09.000Z"), json.get("lastcontact")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Arrays.asList("2000-01-31"), json.get("birthday")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void attachmentsReadTwiceAndAnImageLinkToAnAttachmentAmongOtherLinks() throws Exception {
		// an attachment of the note and an image of MIME rich text, each read twice
		NSFNote john = contacts.getNoteByUNID("5C3D2E1F0A9B48C7D6E5F4A3B2C1D001"); //$NON-NLS-1$
		// Wraps a stored sample note with the adapter and its document info; its first attachment
		// is the notes.txt file linked from Body.
		ReplicationSourceDocumentDomino source = new ReplicationSourceDocumentDomino(adapter, john, DominoAccessor.getDocumentInfo(john, adapter));
		Attachment notes = source.getAttachments()[0];
		// An inline data: image in the HTML body is stored as an attachment of the saved note,
		// whose bytes come back through readAsBase64.
		Document doc = toDomino(JsonObject.of("body", "<p><img src=\"data:image/png;base64,iVBORw0KGgo=\"></p>")); //$NON-NLS-1$ //$NON-NLS-2$
		doc.save();
		Attachment image = toJson(contacts.getNoteByUNID(doc.getUniversalID())).getAttachments().iterator().next();
		// Each attachment is read twice to check that a read does not use it up: both reads must
		// return the same content.
		for(int i = 0; i<2; i++) {
			assertEquals("Meeting notes: call John back on Monday.\n", notes.readAsString()); //$NON-NLS-1$
			assertEquals("iVBORw0KGgo=", image.readAsBase64()); //$NON-NLS-1$
		}
		// Closed only after all reads, since the attachment was taken from this source.
		source.close();

		NSFNote odd = contacts.createNote();
		odd.set("Form", "Contact"); //$NON-NLS-1$ //$NON-NLS-2$
		NItem body = new NItem("Body", NItem.RICHTEXT); //$NON-NLS-1$
		// The raw RICHTEXT item holds an attachment link wrapped around an image of the same file,
		// followed by an ordinary link.
		body.values.add("<a style=\"\" class=\"domino-attachment-link\" href=\"$document-attachment/plan.png\" title=\"plan.png\"><img src=\"$document-attachment/plan.png\"></a> and <a href=\"http://example.com/\">the site</a>"); //$NON-NLS-1$
		((NNote)C.get(odd.getHandle())).put(body);
		// The attachment link and its image collapse into one domino-attachment-ref element naming
		// the file, while the ordinary link is left as it was.
		assertEquals("<i class=\"domino-attachment-ref\" data-file-name=\"plan.png\">(See attached file: plan.png)</i> and <a href=\"http://example.com/\">the site</a>", toJson(odd).getJsonObject().get("body")); //$NON-NLS-1$ //$NON-NLS-2$
		odd.free();
	}

	@Test
	public void localeClosuresWithoutALocaleLongNonSummaryTextAndNullMappings() throws Exception {
		// An adapter for this test only: the database-level locale closure returns null and the
		// form-level one an empty string, so neither yields a locale. Notes is NONSUMMARY text,
		// and Fax followed by a non-digit is an array pattern.
		BasicDocumentConverter converter = (BasicDocumentConverter)DSLAdapterUtil.constructAdapterForScript("nsfName 'demo/contacts.nsf'\nlocale { note, json -> null }\n" //$NON-NLS-1$
				+ "form('Contact') {\n	locale { note, json, value -> '' }\n	field 'Age', type: NUMBER\n	field 'Notes', type: TEXT, flags: NONSUMMARY\n	arrayField(~/Fax\\D/, type: TEXT)\n}\n", //$NON-NLS-1$
				"Other", "Other", new ClassResourceScriptLoader(getClass().getClassLoader())).getForm("Contact").getConverter(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// names registered with no mapping, then a TAGS field
		converter.field("Legacy", (FieldMapping)null); //$NON-NLS-1$
		// Registering names with null mappings must be accepted; the TAGS field added after them
		// shows that registration still works.
		converter.arrayField("Fax", (ArrayFieldMapping)null); //$NON-NLS-1$
		converter.field("Keywords", new FieldMappingImpl(DominoType.TEXT, DominoFlag.TAGS)); //$NON-NLS-1$
		// Fax2 would be element two of the name Fax, which is registered with no mapping, and it
		// does not match the pattern Fax\D because 2 is a digit; FaxB does match the pattern.
		assertNull(converter.getArrayFieldMapping("Fax2")); //$NON-NLS-1$
		assertNotNull(converter.getArrayFieldMapping("FaxB")); //$NON-NLS-1$

		// numbers in text are read with the default format, both ways
		NSFNote note = contacts.createNote();
		note.set("Form", "Contact"); //$NON-NLS-1$ //$NON-NLS-2$
		// Age is a NUMBER field but the item holds the text "42", which is parsed to the number
		// 42.
		note.set("Age", "42"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(42, ((Number)converter.toJsonObject(note).getJsonObject().get("age")).intValue()); //$NON-NLS-1$
		note.free();
		// 4000 copies of ten digits make a 40000-character text for the NONSUMMARY Notes field,
		// which must be written whole.
		String notes = String.join("", Collections.nCopies(4000, "0123456789")); //$NON-NLS-1$ //$NON-NLS-2$
		RecordSourceDocument source = new RecordSourceDocument(JsonObject.of("json", JsonObject.of("form", "Contact", "age", "43", "notes", notes))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		Document doc = converter.toDominoDocument(NotesFactory.createSession().getDatabase("", "demo/contacts.nsf").createDocument(), source); //$NON-NLS-1$ //$NON-NLS-2$
		// The JSON string "43" becomes the number 43 in the NUMBER item.
		assertEquals(43, doc.getItemValueInteger("Age")); //$NON-NLS-1$
		assertEquals(notes, doc.getItemValueString("Notes")); //$NON-NLS-1$
	}
}
