/*
 * Wraps one stored adapter definition: its title, script text, JSON metadata and the UNID of the
 * note that holds them. The note constructor copies everything out of a note, so the note can be
 * freed right after. save writes the values back, reopening the same note by UNID or creating a
 * new one. The title and metadata are set through the NSFNote wrapper and saved first. The script
 * text is then written as a plain-text MIME entity through the lotus.domino API, on the document
 * reopened by that UNID.
 */
package com.pelmerio.domino.replicator.dbadapter.nsfdefined;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.enums.ItemFlag;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFItem;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.domino.napi.wrap.item.NSFMimeItem;
import com.pelmerio.domino.replicator.util.ReplicatorConfigUtil;
import com.pelmerio.domino.util.DominoUtil;

import java.io.IOException;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.MIMEEntity;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.Stream;

public class NSFDefinedAdapter {
	public final static String FORM_NAME = "AdapterDefinition";
	public final static String ITEM_TITLE = "title";
	public final static String ITEM_DEFINITION = "definition";
	public final static String ITEM_METADATA = "metadata";

	private String documentId;
	private String title;
	private String definition;
	private JsonObject metadata;
	
	public NSFDefinedAdapter(NSFNote note) throws DominoException, IOException, JsonException {
		// Multi-value titles are joined into one string with newline separators.
		this.title = note.getAsString(ITEM_TITLE, '\n');
		
		NSFItem dslItem = note.getFirstItem(ITEM_DEFINITION);
		if(dslItem==null) {
			this.definition = "";
		} else {
			try {
				// MIME items are decoded as UTF-8 bytes, which is how save stores the definition;
				// any other item type is read as a plain string value.
				if(dslItem instanceof NSFMimeItem) {
					this.definition = new String(((NSFMimeItem)dslItem).getDataBytes(), StringUtil.UTF_8);
				} else {
					this.definition = dslItem.getValue(String.class);
				}
			} finally {
				// Freed in finally so the item handle is released even when decoding throws.
				dslItem.free();
			}
		}
		// After this constructor the definition is never null, whatever the item read produced.
		if(this.definition==null) {
			this.definition = "";
		}
		
		String metadataJson = note.get(ITEM_METADATA, String.class);
		// An absent or empty metadata item yields an empty object; a non-object JSON value fails
		// to load.
		if(StringUtil.isNotEmpty(metadataJson)) {
			this.metadata = JsonObject.fromJson(metadataJson);
		} else {
			this.metadata = new JsonObject();
		}
		
		// Kept so that a later save updates this note instead of creating a new one.
		this.documentId = note.getUniversalID();
	}
	
	/**
	 * Blank adapter with no document id, so its first save creates a new note; metadata starts as
	 * an empty object so save can serialize it.
	 */
	public NSFDefinedAdapter() {
		this.metadata = new JsonObject();
	}

	public String getDocumentId() {
		return this.documentId;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The title is cleaned by ReplicatorConfigUtil into a form used as a database name.
	 */
	public String getTitleDbName() {
		return ReplicatorConfigUtil.cleanTitleDbName(this.title);
	}
	public String getDefinition() {
		return this.definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	/**
	 * Returns the held object itself, so changes made to it are written by the next save.
	 */
	public JsonObject getMetadata() {
		return this.metadata;
	}
	
	public void save(NSFDatabase database) throws DominoException, NotesException, JsonException, IOException {
		NSFNote note = null;
		// A new note is created both when there is no id and when the stored UNID no longer finds
		// a note.
		if(StringUtil.isNotEmpty(this.documentId)) {
			note = database.getNoteByUNID(this.documentId);
			if(note==null) {
				note = database.createNote();
			}
		} else {
			note = database.createNote();
		}
		try {
			note.set("Form", FORM_NAME); //$NON-NLS-1$
		
			String title = this.title;
			if(title==null) {
				title = "";
			}
			note.set(ITEM_TITLE, title);
		
			note.set(ITEM_METADATA, this.metadata.toJson());
			NSFItem metadataItem = note.getFirstItem(ITEM_METADATA);
			try {
				// Clearing the summary flag keeps the JSON out of the note's summary data, which
				// views read.
				metadataItem.removeFlag(ItemFlag.SUMMARY);
			} finally {
				metadataItem.free();
			}
		
			// Saving first gives the note a UNID, so the lotus.domino document can be opened by it
			// below.
			note.save();
		
			Session session = DominoUtil.getUserSession();
			Database nsfDatabase = session.getDatabase(database.getServer(), database.getFilePath());
		
			Document doc = nsfDatabase.getDocumentByUNID(note.getUniversalID());
			// The old definition is removed so the new MIME entity replaces it rather than sitting
			// beside it.
			doc.removeItem(ITEM_DEFINITION);
		
			MIMEEntity entity = doc.createMIMEEntity(ITEM_DEFINITION);
			Stream stream = session.createStream();
			stream.writeText(this.definition);
			entity.setContentFromText(stream, "text/plain; charset=UTF-8", 1725); //$NON-NLS-1$
			// MIME entities are closed before doc.save so the written content is committed to the
			// document.
			doc.closeMIMEEntities();
			doc.save();
		
			// Storing the UNID makes later saves update this same note.
			this.documentId = note.getUniversalID();
		} finally {
			note.free();
		}
	}
}
