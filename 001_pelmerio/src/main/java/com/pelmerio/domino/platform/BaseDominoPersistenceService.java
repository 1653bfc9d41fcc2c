/*
 * Stores JSON objects as Domino documents, one per caller key, with the serialized text in the
 * json item. The key is hashed into a Domino universal id, so load, save and delete reach the same
 * document by direct lookup rather than a search. A NotesException with id 4091 from that lookup
 * counts as absent: load returns null, delete does nothing and save creates the document.
 */
package com.pelmerio.domino.platform;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.persistence.PersistenceService;
import com.pelmerio.commons.util.StringUtil;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * T is the concrete subclass, so form can return it for chained calls.
 */
public abstract class BaseDominoPersistenceService<T extends BaseDominoPersistenceService<?>> implements PersistenceService {

	public static final String JSON_FIELD = "json";
	/**
	 * Names the item that keeps the caller's original key, since the universal id holds only its
	 * hash.
	 */
	public static final String JSON_KEY = "key";
	
	public static final String DEFAULT_FORM = "DwoPersistedObject";
	
	
	private String form = DEFAULT_FORM; // The default form name - empty for none
	
	
	@SuppressWarnings("unchecked")
	public T form(String form) {
		this.form = form;
		return (T)this;
	}
	
	public String getForm() {
		return form;
	}
	
	public JsonObject load(Database db, String unid) throws JsonException {
		try {
			Document doc = loadDocument(db, unid);
			String json = doc.getItemValueString(JSON_FIELD);
			// An empty or missing json item yields null rather than an empty object.
			return StringUtil.isNotEmpty(json) ? JsonObject.fromJson(json) : null;
		} catch(NotesException nex) {
			if(nex.id!=4091) {
				throw new JsonException(nex);
			}
		}
		return null;
	}
	
	public void save(Database db, String unid, JsonObject value) throws JsonException {
		Document doc = null;
		try {
			try {
				doc = loadDocument(db,unid);
			} catch(NotesException nex) {
				if(nex.id!=4091) {
					throw new JsonException(nex);
				}

				// Create a new one then
				doc = db.createDocument();
				// Give it the given universal id
				String dominoUnid = toDominoUnid(unid);
				if(dominoUnid!=null) {
					doc.setUniversalID(dominoUnid);
				}
			    // Form is written only when the document is created; an empty form name writes
			    // none.
			    if(StringUtil.isNotEmpty(getForm())) {
			        doc.replaceItemValue("Form", getForm());
			    }
			}
			// Key and JSON are written on every save, whether the document was found or created.
			doc.replaceItemValue(JSON_KEY, unid);
			doc.replaceItemValue(JSON_FIELD, value.toJson(true));
			doc.save();
		} catch(Exception ex) {
            // Every failure is wrapped again with the key in the message, including the
            // JsonException thrown above.
            throw new JsonException(ex, "Error while saving persisted object unid {0}", unid);
		}
	}
	
	public void delete(Database db, String unid) throws JsonException {
		try {
			Document doc = loadDocument(db,unid);
			doc.remove(true);
		} catch(NotesException nex) {
			if(nex.id!=4091) {
				throw new JsonException(nex);
			}
		}
	}
	
	protected Document loadDocument(Database db, String unid) throws NotesException {
		String dominoUnid = toDominoUnid(unid);
		return db.getDocumentByUNID(dominoUnid);
	}
	
	protected String toDominoUnid(String id) {
		// Because a given key always maps to the same id, save finds a document that an earlier
		// save created.
		return StringUtil.md5Hex(id).toUpperCase();
	}
}
