/* Stand-in for the vendor's com.pelmerio.jsonstore.services.JsonStoreServiceFactory (not in this repository): the
 * JSON store REST services of an application, on the session that getSession gives. Paths below the factory's path:
 *   (empty) or databases                                  GET     {"databases": [name, ...]}
 *   databases/<db>                                        GET     {"name", "id", "stores": [id, ...]}
 *   databases/<db>/stores/<store>/documents               GET     [document, ...]
 *   databases/<db>/stores/<store>/documents/<unid>        GET     document; PUT or POST {json}: save; DELETE
 *   .../documents/<unid>/attachments/<name>               GET     the attachment's content
 * A document is {"unid", "storeId", "cdate", "mdate", "json", "attachments": [{"name", "mimeType", "length", "url"}]}.
 * An unknown database, store document or attachment gives 404. */
package com.pelmerio.jsonstore.services;

import java.io.IOException;
import java.util.Map;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceFactory;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.Store;

public abstract class JsonStoreServiceFactory extends HttpServiceFactory {
	public JsonStoreServiceFactory(String pathInfo) {
		super(pathInfo);
	}

	public abstract LocalJsonDBServer getJsonDBServer();

	public abstract Session getSession(HttpServiceContext context);

	@Override
	protected HttpService createService(HttpServiceContext context, final String[] parts) {
		if(parts.length > 8 || parts.length > 0 && !parts[0].equals("databases") || parts.length > 2 && !parts[2].equals("stores")
				|| parts.length > 4 && !parts[4].equals("documents") || parts.length > 6 && !parts[6].equals("attachments") || parts.length == 7) {
			return null;
		}
		return new HttpService() {
			@Override
			public void service(HttpServiceContext context) throws JsonException, IOException {
				if(parts.length < 2) {
					context.emitJson(JsonObject.of("databases", getJsonDBServer().getDatabaseNames()));
					return;
				}
				if(!getJsonDBServer().databaseExists(parts[1])) {
					throw HttpServiceError.errorNotFound(null, "Database {0} does not exist", parts[1]);
				}
				Database db = getSession(context).getDatabase(parts[1]);
				if(parts.length < 4) {
					context.emitJson(JsonObject.of("name", db.getName(), "id", db.getId(), "stores", db.getStoreIds()));
					return;
				}
				Store store = db.getStore(parts[3]);
				if(parts.length < 6) {
					JsonArray docs = new JsonArray();
					for(String unid : store.getDocumentUnids()) {
						docs.add(toJson(store.loadDocument(unid)));
					}
					context.emitJson(docs);
					return;
				}
				document(context, store, parts);
			}
		};
	}

	private static void document(HttpServiceContext context, Store store, String[] parts) throws JsonException, IOException {
		Document doc = store.loadDocument(parts[5]);
		if(context.isDelete() && parts.length == 6) {
			if(!store.deleteDocument(parts[5])) {
				throw HttpServiceError.errorNotFound(null, "Document {0} does not exist", parts[5]);
			}
			context.emitJson(JsonObject.of("status", "ok"));
		} else if((context.isPut() || context.isPost()) && parts.length == 6) {
			Object json = context.getContentAsJson();
			if(!(json instanceof Map)) {
				throw new HttpServiceError(null, 400, "The document must be a JSON object");
			}
			if(doc == null) {
				doc = store.newDocument(parts[5]);
			}
			doc.getJson().clear();
			doc.getJson().putAll((JsonObject)json);
			doc.save();
			context.emitJson(toJson(doc));
		} else if(doc == null) {
			throw HttpServiceError.errorNotFound(null, "Document {0} does not exist", parts[5]);
		} else if(parts.length == 6) {
			context.emitJson(toJson(doc));
		} else {
			for(Attachment a : doc.getAttachments()) {
				if(a.getName().equals(parts[7])) {
					if(a.getMimeType() != null) {
						context.setResponseContentType(a.getMimeType());
					}
					a.read(context.getResponseOutputStream());
					return;
				}
			}
			throw HttpServiceError.errorNotFound(null, "Attachment {0} does not exist", parts[7]);
		}
	}

	private static JsonObject toJson(Document doc) throws JsonException {
		JsonArray atts = new JsonArray();
		for(Attachment a : doc.getAttachments()) {
			atts.add(JsonObject.of("name", a.getName(), "mimeType", a.getMimeType(), "length", a.getLength(), "url", a.getAttachmentUrl()));
		}
		return JsonObject.of("unid", doc.getUnid(), "storeId", doc.getStore().getId(), "cdate", doc.getCreationDate(),
				"mdate", doc.getLastModificationDate(), "json", doc.getJson(), "attachments", atts);
	}
}
