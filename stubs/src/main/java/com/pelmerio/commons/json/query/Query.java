/* Stand-in for the vendor's com.pelmerio.commons.json.query.Query (not in this repository): a parsed JSON query,
 * in the object form QueryParser reads:
 *   {"field": value}                 equal (a list field matches when it holds the value); several keys = and
 *   {"field": {"$eq"|"$ne"|"$gt"|"$gte"|"$lt"|"$lte": value, "$in"|"$nin": [..], "$exists": bool}}
 *   {"$and": [q, ..]}, {"$or": [q, ..]}, {"$not": q}
 * A field is a key, or a dotted path into nested objects. Strings compare case-sensitively, numbers by value. */
package com.pelmerio.commons.json.query;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;

public class Query {
	private final JsonObject node;

	public Query(JsonObject node) {
		this.node = node;
	}

	public boolean evaluateBoolean(QueryContext context, Object document) throws JsonException {
		return matches(node, document);
	}

	private static boolean matches(Map<?, ?> q, Object doc) throws JsonException {
		for(Map.Entry<?, ?> e : q.entrySet()) {
			String key = e.getKey().toString();
			Object arg = e.getValue();
			boolean ok;
			if(key.equals("$and") || key.equals("$or")) {
				boolean and = key.equals("$and");
				ok = and;
				for(Object sub : list(key, arg)) {
					if(matches(map(key, sub), doc) != and) {
						ok = !and;
						break;
					}
				}
			} else if(key.equals("$not")) {
				ok = !matches(map(key, arg), doc);
			} else if(key.startsWith("$")) {
				throw new JsonException(null, "Unknown query operator {0}", key);
			} else {
				ok = test(path(doc, key), arg);
			}
			if(!ok) {
				return false;
			}
		}
		return true;
	}

	private static boolean test(Object value, Object arg) throws JsonException {
		if(!(arg instanceof Map)) {
			return equal(value, arg);
		}
		for(Map.Entry<?, ?> e : ((Map<?, ?>)arg).entrySet()) {
			String op = e.getKey().toString();
			Object a = e.getValue();
			boolean ok;
			switch(op) {
			case "$eq": ok = equal(value, a); break;
			case "$ne": ok = !equal(value, a); break;
			case "$in": ok = anyEqual(value, list(op, a)); break;
			case "$nin": ok = !anyEqual(value, list(op, a)); break;
			case "$exists": ok = (value != null) == Boolean.TRUE.equals(a); break;
			case "$gt": ok = compare(value, a) > 0; break;
			case "$gte": ok = compare(value, a) >= 0; break;
			case "$lt": ok = compare(value, a) < 0; break;
			case "$lte": ok = compare(value, a) <= 0; break;
			default: throw new JsonException(null, "Unknown query operator {0}", op);
			}
			if(!ok) {
				return false;
			}
		}
		return true;
	}

	private static boolean anyEqual(Object value, List<?> candidates) {
		for(Object c : candidates) {
			if(equal(value, c)) {
				return true;
			}
		}
		return false;
	}

	private static boolean equal(Object value, Object arg) {
		if(value instanceof Collection && !(arg instanceof Collection)) {
			for(Object v : (Collection<?>)value) {
				if(equal(v, arg)) {
					return true;
				}
			}
			return false;
		}
		if(value instanceof Number && arg instanceof Number) {
			return ((Number)value).doubleValue() == ((Number)arg).doubleValue();
		}
		return value == null ? arg == null : value.equals(arg);
	}

	/** Compares numbers by value and anything else as strings; a missing value is below everything. */
	private static int compare(Object value, Object arg) {
		if(value == null || arg == null) {
			return value == arg ? 0 : value == null ? -1 : 1;
		}
		if(value instanceof Number && arg instanceof Number) {
			return Double.compare(((Number)value).doubleValue(), ((Number)arg).doubleValue());
		}
		return value.toString().compareTo(arg.toString());
	}

	private static Object path(Object doc, String path) {
		Object v = doc;
		for(String part : path.split("\\.")) {
			if(!(v instanceof Map)) {
				return null;
			}
			v = ((Map<?, ?>)v).get(part);
		}
		return v;
	}

	private static List<?> list(String op, Object arg) throws JsonException {
		if(!(arg instanceof List)) {
			throw new JsonException(null, "Query operator {0} takes an array", op);
		}
		return (List<?>)arg;
	}

	private static Map<?, ?> map(String op, Object arg) throws JsonException {
		if(!(arg instanceof Map)) {
			throw new JsonException(null, "Query operator {0} takes an object", op);
		}
		return (Map<?, ?>)arg;
	}
}
