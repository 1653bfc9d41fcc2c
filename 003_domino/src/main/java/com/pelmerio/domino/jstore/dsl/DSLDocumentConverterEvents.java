/*
 * Adapts four optional DSL closures to the DocumentConverterEvents hooks, two for each conversion
 * direction. Each hook calls its closure with the hook's single argument through
 * DSLUtil.callClosure and returns false only when the closure returns Boolean.FALSE; a null
 * closure or any other result gives true.
 */
package com.pelmerio.domino.jstore.dsl;

import com.pelmerio.domino.dsl.DSLUtil;
import com.pelmerio.domino.jstore.converters.DocumentConverter;
import com.pelmerio.domino.jstore.converters.DocumentConverterEvents;
import com.pelmerio.domino.napi.wrap.NSFNote;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;

import groovy.lang.Closure;

import lotus.domino.Document;

/**
 * Implementation of the {@link DocumentConverterEvents} class for
 * use by the field-mapping DSL.
 * 
 */
public class DSLDocumentConverterEvents extends DocumentConverterEvents {
	/**
	 * Any of these may be null, meaning the matching hook always returns true.
	 */
	private final Closure<?> preConvertDominoToPelmerio;
	private final Closure<?> postConvertDominoToPelmerio;

	private final Closure<?> preConvertPelmerioToDomino;
	private final Closure<?> postConvertPelmerioToDomino;
	
	/**
	 * Argument order is pre then post for Domino-to-Pelmerio, then pre then post for
	 * Pelmerio-to-Domino; swapping two arguments wires a closure to the wrong event without any
	 * error.
	 */
	public DSLDocumentConverterEvents(
			Closure<?> preConvertDominoToPelmerio,
			Closure<?> postConvertDominoToPelmerio,
			Closure<?> preConvertPelmerioToDomino,
			Closure<?> postConvertPelmerioToDomino) {
		this.preConvertDominoToPelmerio = preConvertDominoToPelmerio;
		this.postConvertDominoToPelmerio = postConvertDominoToPelmerio;
		
		this.preConvertPelmerioToDomino = preConvertPelmerioToDomino;
		this.postConvertPelmerioToDomino = postConvertPelmerioToDomino;
	}

	@Override
	public boolean preConvertDominoToPelmerio(NSFNote document) {
		if(preConvertDominoToPelmerio != null) {
			Object result = DSLUtil.callClosure(preConvertDominoToPelmerio, new Object[] { document });
			// Only an actual Boolean false vetoes, so a closure returning null, 0 or the string
			// "false" still yields true, unlike Groovy truthiness.
			if(Boolean.FALSE.equals(result)) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
	
	@Override
	public boolean postConvertDominoToPelmerio(DocumentConverter.JsonHolder jsonHolder) {
		if(postConvertDominoToPelmerio != null) {
			// The closure gets the JsonHolder wrapper rather than the JSON value itself.
			Object result = DSLUtil.callClosure(postConvertDominoToPelmerio, new Object[] { jsonHolder });
			if(Boolean.FALSE.equals(result)) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
	
	@Override
	public boolean preConvertPelmerioToDomino(ReplicationSourceDocument jsonDocument) {
		if(preConvertPelmerioToDomino != null) {
			Object result = DSLUtil.callClosure(preConvertPelmerioToDomino, new Object[] { jsonDocument });
			if(Boolean.FALSE.equals(result)) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
	
	@Override
	public boolean postConvertPelmerioToDomino(Document doc) {
		if(postConvertPelmerioToDomino != null) {
			// This closure gets the lotus.domino.Document written to, not an NSFNote.
			Object result = DSLUtil.callClosure(postConvertPelmerioToDomino, new Object[] { doc });
			if(Boolean.FALSE.equals(result)) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

}
