/* Stand-in for the vendor's com.pelmerio.commons.json.serialization.JsonWriter (not in this repository): a
 * streaming JSON writer. Calls build a JsonObject/JsonArray tree; when the outermost value ends it is written to
 * the Writer through JsonJavaFactory. startArrayItem/endArrayItem only mark items of an array and add nothing
 * elsewhere (an item started directly under a property is that property's value). */
package com.pelmerio.commons.json.serialization;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;

public class JsonWriter {
	private final Writer out;
	private final boolean compact;
	private final Deque<Object> stack = new ArrayDeque<Object>();
	private final Deque<String> properties = new ArrayDeque<String>();

	private JsonWriter(Writer out, boolean compact) {
		this.out = out;
		this.compact = compact;
	}

	public static JsonWriter create(Writer out, boolean compact) {
		return new JsonWriter(out, compact);
	}

	public void startObject() {
		start(new JsonObject());
	}

	public void endObject() throws IOException, JsonException {
		end();
	}

	public void startArray() {
		start(new JsonArray());
	}

	public void endArray() throws IOException, JsonException {
		end();
	}

	public void startArrayItem() {
	}

	public void endArrayItem() {
	}

	public void startProperty(String name) {
		properties.push(name);
	}

	public void endProperty() {
		properties.pop();
	}

	public void outStringProperty(String name, String value) {
		property(name, value);
	}

	public void outIntProperty(String name, int value) {
		property(name, value);
	}

	public void outBooleanProperty(String name, boolean value) {
		property(name, value);
	}

	@SuppressWarnings("unchecked")
	private void property(String name, Object value) {
		((Map<String, Object>)stack.peek()).put(name, value);
	}

	@SuppressWarnings("unchecked")
	private void start(Object value) {
		Object parent = stack.peek();
		if(parent instanceof List) {
			((List<Object>)parent).add(value);
		} else if(parent != null) {
			((Map<String, Object>)parent).put(properties.peek(), value);
		}
		stack.push(value);
	}

	private void end() throws IOException, JsonException {
		Object value = stack.pop();
		if(stack.isEmpty()) {
			out.write(JsonJavaFactory.instance.toJson(value, compact));
			out.flush();
		}
	}
}
