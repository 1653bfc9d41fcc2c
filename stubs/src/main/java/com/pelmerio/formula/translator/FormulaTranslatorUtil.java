/*
 * Stand-in for the vendor's formula translator (not in this repository): translates the formula subset the Domino
 * stand-in evaluates (SELECT, @All, @True, @False, !, &, |, = != <> < > <= >=, ':' lists, item names, string, number
 * and [time] literals, @Modified, @Created, @IsTime, @LowerCase, @IsAvailable).
 *
 * Queries (toQuery) are JSON: {} matches all, {"$and":[..]}, {"$or":[..]}, {"$not":q}, {"item":value},
 * {"item":{"$ne"|"$lt"|"$gt"|"$lte"|"$gte":value}}, {"item":{"$in"|"$nin":[..]}}, {"item":{"$exists":true}}, and
 * {"$expr":"value expression"} for any other condition. Item names are lower-cased, @Modified and @Created become the
 * document dates "_mdate" and "_cdate", a time is {"$date":"ISO-8601"}.
 * Value expressions (toValueExpression) are text: item names, "strings", numbers, date("ISO-8601"), [a, b], !x,
 * a && b, a || b, a == b (!=, <, >, <=, >=), lowercase(x), istime(x), isavailable(x), true, false.
 * Anything else throws an IllegalArgumentException naming the formula.
 */
package com.pelmerio.formula.translator;

import groovy.json.JsonOutput;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FormulaTranslatorUtil {

	/** A selection formula as a JSON query; "" for an empty formula. */
	public static String toQuery(String formula) {
		Node node = parse(formula, true);
		return node == null ? "" : JsonOutput.toJson(query(node));
	}

	/** A value formula as a value expression; "" for an empty formula. */
	public static String toValueExpression(String formula) {
		Node node = parse(formula, false);
		return node == null ? "" : value(node);
	}

	/** The expression a column is sorted on, which is its value. */
	public static String toSortExpression(String formula) {
		return toValueExpression(formula);
	}

	/** Whether the formula is nothing but an item name. */
	public static boolean isSimplePropertyFormula(String formula) {
		Node node = parse(formula, false);
		return node != null && node.kind == Kind.ITEM;
	}

	// --- [Translation]

	private static final String[] OPS = { "=", "!=", "<", ">", "<=", ">=" };
	private static final String[] QUERY_OPS = { null, "$ne", "$lt", "$gt", "$lte", "$gte" };
	private static final String[] MIRRORED_OPS = { "=", "!=", ">", "<", ">=", "<=" };

	private static Object query(Node node) {
		switch(node.kind) {
		case AND:
		case OR: {
			List<Object> list = new ArrayList<Object>();
			for(Node child : node.children) {
				list.add(query(child));
			}
			return single(node.kind == Kind.AND ? "$and" : "$or", list);
		}
		case NOT: {
			Node child = node.children.get(0);
			if(child.kind == Kind.CMP && (child.text.equals("=") || child.text.equals("!="))) {
				Map<String, Object> cmp = comparison(child.text.equals("=") ? "!=" : "=", child.children.get(0), child.children.get(1));
				if(cmp != null) {
					return cmp;
				}
			}
			return single("$not", query(child));
		}
		case CMP: {
			Map<String, Object> cmp = comparison(node.text, node.children.get(0), node.children.get(1));
			if(cmp != null) {
				return cmp;
			}
			break;
		}
		case FUNC:
			if(node.text.equals("@all") || node.text.equals("@true")) {
				return new LinkedHashMap<String, Object>();
			}
			if(node.text.equals("@false")) {
				return single("$not", new LinkedHashMap<String, Object>());
			}
			if(node.text.equals("@isavailable") && node.children.get(0).kind == Kind.ITEM) {
				return single(node.children.get(0).text, single("$exists", Boolean.TRUE));
			}
			break;
		default:
			break;
		}
		return single("$expr", value(node));
	}

	/** {"item": condition} when one side is a document value and the other constant, else null. */
	private static Map<String, Object> comparison(String op, Node left, Node right) {
		if(propertyName(left) == null) {
			Node swap = left;
			left = right;
			right = swap;
			op = MIRRORED_OPS[Arrays.asList(OPS).indexOf(op)];
		}
		String name = propertyName(left);
		Object constant = constant(right);
		if(name == null || constant == null) {
			return null;
		}
		int index = Arrays.asList(OPS).indexOf(op);
		Object condition;
		if(constant instanceof List) {
			if(index > 1) {
				return null;
			}
			condition = single(index == 0 ? "$in" : "$nin", constant);
		} else {
			condition = index == 0 ? constant : single(QUERY_OPS[index], constant);
		}
		return single(name, condition);
	}

	private static String propertyName(Node node) {
		if(node.kind == Kind.ITEM) {
			return node.text;
		}
		if(node.kind == Kind.FUNC && node.text.equals("@modified")) {
			return "_mdate";
		}
		if(node.kind == Kind.FUNC && node.text.equals("@created")) {
			return "_cdate";
		}
		return null;
	}

	/** The JSON value of a literal or a list of literals, else null. */
	private static Object constant(Node node) {
		switch(node.kind) {
		case STR:
			return node.text;
		case NUM:
			return new BigDecimal(node.text);
		case TIME:
			return single("$date", node.text);
		case LIST: {
			List<Object> list = new ArrayList<Object>();
			for(Node child : node.children) {
				Object value = constant(child);
				if(value == null) {
					return null;
				}
				list.add(value);
			}
			return list;
		}
		default:
			return null;
		}
	}

	private static Map<String, Object> single(String key, Object value) {
		return Collections.singletonMap(key, value);
	}

	private static String value(Node node) {
		switch(node.kind) {
		case ITEM:
			return node.text;
		case STR:
			return JsonOutput.toJson(node.text);
		case NUM:
			return node.text;
		case TIME:
			return "date(" + JsonOutput.toJson(node.text) + ")";
		case LIST:
			return "[" + join(node.children, ", ") + "]";
		case NOT:
			return "!" + operand(node.children.get(0));
		case AND:
			return join(node.children, " && ");
		case OR:
			return join(node.children, " || ");
		case CMP:
			return operand(node.children.get(0)) + (node.text.equals("=") ? " == " : " " + node.text + " ") + operand(node.children.get(1));
		default: // FUNC
			String name = propertyName(node);
			if(name != null) {
				return name;
			}
			if(node.text.equals("@all") || node.text.equals("@true")) {
				return "true";
			}
			if(node.text.equals("@false")) {
				return "false";
			}
			return node.text.substring(1) + "(" + value(node.children.get(0)) + ")";
		}
	}

	private static String operand(Node node) {
		boolean binary = node.kind == Kind.AND || node.kind == Kind.OR || node.kind == Kind.CMP;
		return binary ? "(" + value(node) + ")" : value(node);
	}

	private static String join(List<Node> nodes, String separator) {
		StringBuilder result = new StringBuilder();
		for(Node node : nodes) {
			if(result.length() > 0) {
				result.append(separator);
			}
			result.append(node.kind == Kind.AND || node.kind == Kind.OR ? "(" + value(node) + ")" : operand(node));
		}
		return result.toString();
	}

	// --- [Parsing]

	private enum Kind {
		AND, OR, NOT, CMP, LIST, ITEM, STR, NUM, TIME, FUNC
	}

	private static class Node {
		final Kind kind;
		/** Operator, lower-cased item or function name, literal text. */
		final String text;
		final List<Node> children = new ArrayList<Node>();

		Node(Kind kind, String text) {
			this.kind = kind;
			this.text = text;
		}
	}

	/** Functions of the subset and their argument count. */
	private static final Map<String, Integer> FUNCTIONS = new LinkedHashMap<String, Integer>();
	static {
		for(String name : new String[] { "@all", "@true", "@false", "@modified", "@created" }) {
			FUNCTIONS.put(name, 0);
		}
		for(String name : new String[] { "@istime", "@lowercase", "@isavailable" }) {
			FUNCTIONS.put(name, 1);
		}
	}

	private static Node parse(String formula, boolean select) {
		if(formula == null || formula.trim().isEmpty()) {
			return null;
		}
		Parser parser = new Parser(formula);
		if(parser.peekWord("select")) {
			if(!select) {
				throw parser.fail("SELECT in a value formula");
			}
			parser.pos += 6;
		}
		Node node = parser.logical();
		parser.accept(";");
		parser.skipSpaces();
		if(parser.pos < formula.length()) {
			throw parser.fail("unexpected text at " + parser.pos);
		}
		return node;
	}

	/** Recursive descent in the formula language's order: ':' binds first, then comparisons, then '!', then '&' and '|' (left to right). */
	private static class Parser {
		final String formula;
		int pos;

		Parser(String formula) {
			this.formula = formula;
		}

		Node logical() {
			Node left = not();
			while(true) {
				Kind kind = accept("&") ? Kind.AND : accept("|") ? Kind.OR : null;
				if(kind == null) {
					return left;
				}
				Node right = not();
				if(left.kind != kind) {
					Node node = new Node(kind, null);
					node.children.add(left);
					left = node;
				}
				left.children.add(right);
			}
		}

		Node not() {
			if(accept("!")) {
				Node node = new Node(Kind.NOT, null);
				node.children.add(not());
				return node;
			}
			return comparison();
		}

		Node comparison() {
			Node left = list();
			String op = accept("<=") ? "<=" : accept(">=") ? ">=" : accept("!=") || accept("<>") ? "!="
					: accept("=") ? "=" : accept("<") ? "<" : accept(">") ? ">" : null;
			if(op == null) {
				return left;
			}
			Node node = new Node(Kind.CMP, op);
			node.children.add(left);
			node.children.add(list());
			return node;
		}

		Node list() {
			Node first = primary();
			if(!peek(":")) {
				return first;
			}
			Node node = new Node(Kind.LIST, null);
			node.children.add(first);
			while(accept(":")) {
				node.children.add(primary());
			}
			return node;
		}

		Node primary() {
			skipSpaces();
			if(pos >= formula.length()) {
				throw fail("unexpected end");
			}
			char c = formula.charAt(pos);
			if(accept("(")) {
				Node node = logical();
				expect(")");
				return node;
			}
			if(c == '"') {
				return new Node(Kind.STR, quoted());
			}
			if(c == '{') {
				int end = formula.indexOf('}', pos);
				if(end < 0) {
					throw fail("unclosed string");
				}
				String text = formula.substring(pos + 1, end);
				pos = end + 1;
				return new Node(Kind.STR, text);
			}
			if(c == '[') {
				int end = formula.indexOf(']', pos);
				if(end < 0) {
					throw fail("unclosed time");
				}
				String text = formula.substring(pos + 1, end).trim();
				pos = end + 1;
				return new Node(Kind.TIME, time(text));
			}
			if(Character.isDigit(c) || (c == '-' || c == '.') && pos + 1 < formula.length() && Character.isDigit(formula.charAt(pos + 1))) {
				int start = pos++;
				while(pos < formula.length() && (Character.isDigit(formula.charAt(pos)) || formula.charAt(pos) == '.')) {
					pos++;
				}
				String text = formula.substring(start, pos);
				try {
					new BigDecimal(text);
				} catch(NumberFormatException e) {
					throw fail("bad number " + text);
				}
				return new Node(Kind.NUM, text);
			}
			if(c == '@') {
				pos++;
				String name = "@" + word().toLowerCase(Locale.ENGLISH);
				Integer arity = FUNCTIONS.get(name);
				if(arity == null) {
					throw fail("unsupported function " + name);
				}
				Node node = new Node(Kind.FUNC, name);
				if(arity > 0) {
					expect("(");
					node.children.add(logical());
					expect(")");
				}
				return node;
			}
			String name = word();
			if(name.isEmpty()) {
				throw fail("unexpected character '" + c + "'");
			}
			if(peek("(") || peek(":=")) {
				throw fail("unsupported statement " + name);
			}
			return new Node(Kind.ITEM, name.toLowerCase(Locale.ENGLISH));
		}

		String quoted() {
			StringBuilder text = new StringBuilder();
			for(pos++; pos < formula.length(); pos++) {
				char c = formula.charAt(pos);
				if(c == '"') {
					pos++;
					return text.toString();
				}
				if(c == '\\' && pos + 1 < formula.length()) {
					c = formula.charAt(++pos);
				}
				text.append(c);
			}
			throw fail("unclosed string");
		}

		String word() {
			int start = pos;
			while(pos < formula.length() && (Character.isLetterOrDigit(formula.charAt(pos)) || formula.charAt(pos) == '_' || formula.charAt(pos) == '$')) {
				pos++;
			}
			return formula.substring(start, pos);
		}

		boolean peekWord(String word) {
			skipSpaces();
			int end = pos + word.length();
			return formula.regionMatches(true, pos, word, 0, word.length())
					&& (end == formula.length() || !Character.isLetterOrDigit(formula.charAt(end)));
		}

		boolean peek(String token) {
			skipSpaces();
			return formula.startsWith(token, pos);
		}

		boolean accept(String token) {
			if(peek(token)) {
				pos += token.length();
				return true;
			}
			return false;
		}

		void expect(String token) {
			if(!accept(token)) {
				throw fail("expected '" + token + "' at " + pos);
			}
		}

		void skipSpaces() {
			while(pos < formula.length() && Character.isWhitespace(formula.charAt(pos))) {
				pos++;
			}
		}

		/** A time literal as ISO-8601: an instant, a local date-time, a date or a time. */
		String time(String text) {
			try {
				if(text.endsWith("Z")) {
					return Instant.parse(text).toString();
				}
				String iso = text.replace(' ', 'T');
				if(iso.indexOf('/') >= 0) {
					String[] parts = iso.split("T", 2);
					String date = LocalDate.parse(parts[0], DateTimeFormatter.ofPattern("M/d/uuuu")).toString();
					return parts.length == 1 ? date : LocalDateTime.parse(date + "T" + parts[1]).toString();
				}
				if(iso.indexOf('T') >= 0) {
					return LocalDateTime.parse(iso).toString();
				}
				return iso.indexOf(':') >= 0 ? LocalTime.parse(iso).toString() : LocalDate.parse(iso).toString();
			} catch(DateTimeParseException e) {
				throw fail("bad time [" + text + "]");
			}
		}

		IllegalArgumentException fail(String reason) {
			return new IllegalArgumentException("Unsupported formula (" + reason + "): " + formula);
		}
	}
}
