/*
 * Converter that ignores its input: any Domino value reads as true, and any outgoing value is
 * written as an empty string. It is shared through one INSTANCE.
 */
package com.pelmerio.domino.jstore.basic.field;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.domino.jstore.converters.ValueConverter;

public class ConflictValueConverter implements ValueConverter {
	public static final ConflictValueConverter INSTANCE = new ConflictValueConverter();
	
	@Override
	public Object dominoToPelmerio(Object value) throws JsonException {
		return true;
	}

	@Override
	public Object pelmerioToDomino(Object value) throws JsonException {
		return "";
	}
}
