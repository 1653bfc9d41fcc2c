package com.pelmerio.domino.jstore.converters;

import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;

import lotus.domino.Document;

/**
 * Callback that can be invoked when a document is converted.
 * 
 * <p> Such plugin should be registered using {@link DocumentConverter#addEvents(DocumentConverterEvents)}. 
 */
public abstract class DocumentConverterEvents {

	/**
	 * Before JSON is converted into Domino fields, see {@link DocumentConverter#toDominoDocument(Document, ReplicationSourceDocument)}.
	 * <p>
	 * Default implementation returns true and does not modify the document.
	 */
	public boolean preConvertPelmerioToDomino(ReplicationSourceDocument jsonDocument) throws Exception {
		return true;
	}

	/**
	 * After JSON is converted into Domino fields, see {@link DocumentConverter#toDominoDocument(Document, ReplicationSourceDocument)}.
	 * <p>
	 * Default implementation returns true and does not modify the document.
	 */
	public boolean postConvertPelmerioToDomino(Document doc) throws Exception {
		return true;
	}

	/**
	 * Before Domino document fields are converted to JSON, see {@link DocumentConverter#toJsonObject(NSFNote)}.
	 * <p>
	 * Default implementation returns true and does not modify the document.
	 */
	public boolean preConvertDominoToPelmerio(NSFNote note) throws Exception {
		return true;
	}

	/**
	 * After Domino document fields are converted to JSON, see {@link DocumentConverter#toJsonObject(NSFNote)}.
	 * <p>
	 * Default implementation returns true and does not modify the JSON.
	 */
	public boolean postConvertDominoToPelmerio(DocumentConverter.JsonHolder jsonHolder) throws Exception {
		return true;
	}
}
