package com.pelmerio.domino.jstore.converters.ext;

import java.util.Collection;

/**
 * Implementations of this interface are used to expose
 * {@link DocumentConverterPlugin} objects.
 * 
 */
public interface IDocumentConverterPluginFactory {

	/**
	 * Returns a collection of {@link DocumentConverterPlugin} objects or subclasses thereof
	 */
	Collection<DocumentConverterPlugin> getDocumentConverterPlugins();
}
