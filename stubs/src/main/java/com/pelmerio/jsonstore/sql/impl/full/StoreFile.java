/* Part of the stand-in JSON store (the vendor's jsonstore library is not in this repository): the data of one store
 * file, kept in memory and written back as a whole (through a temporary file) after changes. One instance per file,
 * shared by every server on it; callers synchronize on it. The file holds:
 *   {"databases": {"<name>": {"id", "label", "version", "replicationEnabled", "documentSecurity", "instanceEnabled",
 *     "stores": {"<store id>": {definition}},
 *     "instances": {"<instance id, "" for none>": {
 *       "replicationDates": {"<source id>|<profile>": millis},
 *       "documents": {"<unid>": record (see Records; deleted documents stay as stubs)}}}}}} */
package com.pelmerio.jsonstore.sql.impl.full;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.jsonstore.JsonDBException;

final class StoreFile {
	private static final Map<File, StoreFile> FILES = new HashMap<File, StoreFile>();

	final File file;
	final JsonObject databases;
	private long lastStamp;

	static synchronized StoreFile get(File file) throws JsonException {
		File f = file.getAbsoluteFile();
		StoreFile sf = FILES.get(f);
		if(sf == null) {
			sf = new StoreFile(f);
			FILES.put(f, sf);
		}
		return sf;
	}

	private StoreFile(File file) throws JsonException {
		this.file = file;
		JsonObject root = new JsonObject();
		if(file.exists()) {
			try {
				root = JsonObject.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} catch(IOException e) {
				throw new JsonDBException(e, "Cannot read JSON store file {0}", file);
			}
		}
		JsonObject dbs = (JsonObject)root.get("databases");
		this.databases = dbs != null ? dbs : new JsonObject();
	}

	/** A time stamp for a write: now, but always after the previous one. */
	synchronized long stamp() {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return lastStamp;
	}

	/** The stamp of the last write (or now if later): changes up to it are all visible. */
	synchronized long lastStamp() {
		return Math.max(lastStamp, System.currentTimeMillis() - 1);
	}

	synchronized void save() throws JsonException {
		try {
			File dir = file.getParentFile();
			dir.mkdirs();
			File tmp = new File(dir, file.getName() + ".tmp");
			Files.write(tmp.toPath(), JsonObject.of("databases", databases).toJson(false).getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch(IOException e) {
			throw new JsonDBException(e, "Cannot write JSON store file {0}", file);
		}
	}

	/** The database's data, null if it is not deployed. */
	synchronized JsonObject database(String name) {
		return (JsonObject)databases.get(name);
	}

	/** The data of an instance of a deployed database, created when missing. */
	synchronized JsonObject instance(String dbName, String instanceId) throws JsonException {
		JsonObject db = database(dbName);
		if(db == null) {
			throw new JsonDBException(null, "Database {0} does not exist", dbName);
		}
		JsonObject instances = child(db, "instances");
		JsonObject inst = (JsonObject)instances.get(instanceId);
		if(inst == null) {
			inst = JsonObject.of("replicationDates", new JsonObject(), "documents", new JsonObject());
			instances.put(instanceId, inst);
		}
		return inst;
	}

	synchronized JsonObject documents(String dbName, String instanceId) throws JsonException {
		return child(instance(dbName, instanceId), "documents");
	}

	static JsonObject child(JsonObject o, String key) {
		JsonObject c = (JsonObject)o.get(key);
		if(c == null) {
			c = new JsonObject();
			o.put(key, c);
		}
		return c;
	}
}
