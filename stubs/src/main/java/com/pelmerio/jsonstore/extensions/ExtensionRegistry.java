/* Stand-in for the vendor's com.pelmerio.jsonstore.extensions.ExtensionRegistry (not in this repository): the
 * callbacks a JSON store server asks for per database and store (a null answer: none). */
package com.pelmerio.jsonstore.extensions;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.ServerACL;
import com.pelmerio.jsonstore.callback.BinaryStore;
import com.pelmerio.jsonstore.callback.DocumentMap;
import com.pelmerio.jsonstore.local.DatabaseACLFactory;

public interface ExtensionRegistry {
	BinaryStore getBinaryStore(String database, String store) throws JsonException;

	DocumentEvents getDocumentEvents(String database, String store) throws JsonException;

	DocumentMap getIndexMap(String database, String store, String index) throws JsonException;

	ReplicationEvents getSynchronizationEvents(String database, String store) throws JsonException;

	FieldFunction getFieldFunction(String database, String functionName) throws JsonException;

	QueryFactory getQueryFactory() throws JsonException;

	JsqlQueryFactory getJsqlQueryFactory() throws JsonException;

	ServerACL getServerACL() throws JsonException;

	DatabaseACLFactory getDatabaseACLFactory() throws JsonException;

	DynamicSecurity getDynamicSecurity() throws JsonException;

	MetadataEvents getMetadataEvents() throws JsonException;
}
