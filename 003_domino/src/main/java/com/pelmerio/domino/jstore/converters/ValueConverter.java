package com.pelmerio.domino.jstore.converters;

import com.pelmerio.commons.json.JsonException;

/**
 * Convert value from Notes to Pelmerio (and reverse).
 */
public interface ValueConverter {
	/**
	 * Convert value from a Notes format value to JSON data.
	 */
	Object dominoToPelmerio(Object value) throws JsonException;

	/**
	 * Convert value from json format to Notes data.
	 */
	Object pelmerioToDomino(Object value) throws JsonException;
}
