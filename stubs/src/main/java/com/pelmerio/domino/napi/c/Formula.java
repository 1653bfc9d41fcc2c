/* Stand-in for Domino's formula language (not in this repository): a small evaluator for the formulas
 * that the parts build and the sample data uses: SELECT, @All, @True, @False, !, &, |, =, !=, <, >,
 * <=, >=, ":" lists, item names, "text"/{text}/'text', number and [time] literals, @Modified, @Created,
 * @IsTime, @LowerCase, @IsAvailable, @Text, @Implode, @NameLookup, @VerifyPassword, @Password, @Unique.
 * Any other construct makes compile() throw IllegalArgumentException with the formula's text. */
package com.pelmerio.domino.napi.c;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class Formula {
	/** What a formula is evaluated against: a note (may be null) and the user. */
	public static final class Context {
		final NNote note;
		final String user;

		public Context(NNote note, String user) {
			this.note = note;
			this.user = user;
		}
	}

	private interface Node {
		List<Object> eval(Context c);
	}

	private static final List<Object> TRUE = Collections.<Object>singletonList(1d), FALSE = Collections.<Object>singletonList(0d);

	public final String text;
	private final Node root;
	private int pos;

	private Formula(String text) {
		this.text = text;
		String t = text.trim();
		if(t.regionMatches(true, 0, "SELECT", 0, 6) && t.length()>6 && !Character.isLetterOrDigit(t.charAt(6))) {
			pos = text.indexOf(t)+6;
		}
		root = parseOr();
		skip();
		if(pos<text.length()) {
			throw unsupported();
		}
	}

	/** Compiles the formula or throws IllegalArgumentException naming it. */
	public static Formula compile(String text) {
		return new Formula(text==null ? "" : text);
	}

	public List<Object> eval(Context c) {
		return root.eval(c);
	}

	public boolean matches(Context c) {
		return truthy(eval(c));
	}

	public static boolean truthy(List<Object> v) {
		for(Object o : v) {
			if(o instanceof Double && (Double)o!=0) {
				return true;
			}
		}
		return false;
	}

	private IllegalArgumentException unsupported() {
		return new IllegalArgumentException("Unsupported formula (at "+pos+"): "+text);
	}

	// --- Parser

	private void skip() {
		while(pos<text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private boolean eat(String op) {
		skip();
		if(text.startsWith(op, pos)) {
			pos += op.length();
			return true;
		}
		return false;
	}

	private Node parseOr() {
		Node left = parseAnd();
		while(eat("|")) {
			final Node l = left, r = parseAnd();
			left = c -> truthy(l.eval(c)) || truthy(r.eval(c)) ? TRUE : FALSE;
		}
		return left;
	}

	/**
	 * Here & binds tighter than |, so a | b & c reads as a | (b & c). In Domino's formula
	 * language, & and | share one precedence and are taken left to right, giving (a | b) & c.
	 */
	private Node parseAnd() {
		Node left = parseNot();
		while(eat("&")) {
			final Node l = left, r = parseNot();
			left = c -> truthy(l.eval(c)) && truthy(r.eval(c)) ? TRUE : FALSE;
		}
		return left;
	}

	private Node parseNot() {
		skip();
		if(text.startsWith("!", pos) && !text.startsWith("!=", pos)) {
			pos++;
			final Node n = parseNot();
			return c -> truthy(n.eval(c)) ? FALSE : TRUE;
		}
		return parseCompare();
	}

	private Node parseCompare() {
		final Node l = parseList();
		for(final String op : new String[] { "!=", "<>", "<=", ">=", "=", "<", ">" }) {
			if(text.startsWith(":=", pos)) {
				throw unsupported();
			}
			if(eat(op)) {
				final Node r = parseList();
				return c -> compare(l.eval(c), r.eval(c), op) ? TRUE : FALSE;
			}
		}
		return l;
	}

	private Node parseList() {
		Node left = parsePrimary();
		while(!text.startsWith(":=", pos) && eat(":")) {
			final Node l = left, r = parsePrimary();
			left = c -> {
				List<Object> v = new ArrayList<Object>(l.eval(c));
				v.addAll(r.eval(c));
				return v;
			};
		}
		return left;
	}

	private Node parsePrimary() {
		skip();
		if(pos>=text.length()) {
			throw unsupported();
		}
		char ch = text.charAt(pos);
		if(ch=='(') {
			pos++;
			Node n = parseOr();
			if(!eat(")")) {
				throw unsupported();
			}
			return n;
		}
		if(ch=='"' || ch=='{' || ch=='\'') {
			return constant(readString());
		}
		if(ch=='[') {
			int end = text.indexOf(']', pos);
			if(end<0) {
				throw unsupported();
			}
			String s = text.substring(pos+1, end);
			pos = end+1;
			try {
				return constant(NTime.parseValue(s));
			} catch(RuntimeException e) {
				return constant("["+s+"]");
			}
		}
		if(Character.isDigit(ch) || ch=='.') {
			int start = pos;
			while(pos<text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos)=='.')) {
				pos++;
			}
			return constant(Double.valueOf(text.substring(start, pos)));
		}
		if(ch=='@') {
			pos++;
			return function(readName());
		}
		if(Character.isLetter(ch) || ch=='$' || ch=='_') {
			final String name = readName();
			return c -> item(c, name);
		}
		throw unsupported();
	}

	private static Node constant(Object o) {
		final List<Object> v = Collections.singletonList(o);
		return c -> v;
	}

	private String readString() {
		char close = text.charAt(pos)=='{' ? '}' : text.charAt(pos);
		StringBuilder b = new StringBuilder();
		for(pos++; pos<text.length(); pos++) {
			char ch = text.charAt(pos);
			if(ch=='\\' && close=='"' && pos+1<text.length()) {
				b.append(text.charAt(++pos));
			} else if(ch==close) {
				pos++;
				return b.toString();
			} else {
				b.append(ch);
			}
		}
		throw unsupported();
	}

	private String readName() {
		int start = pos;
		while(pos<text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos)=='$' || text.charAt(pos)=='_')) {
			pos++;
		}
		if(start==pos) {
			throw unsupported();
		}
		return text.substring(start, pos);
	}

	private List<Node> args() {
		List<Node> a = new ArrayList<Node>();
		if(eat("(")) {
			if(!eat(")")) {
				do {
					a.add(parseOr());
				} while(eat(";"));
				if(!eat(")")) {
					throw unsupported();
				}
			}
		}
		return a;
	}

	private Node function(String name) {
		String fn = name.toLowerCase(Locale.ENGLISH);
		if(fn.equals("isavailable")) {
			if(!eat("(")) {
				throw unsupported();
			}
			skip();
			final String item = readName();
			if(!eat(")")) {
				throw unsupported();
			}
			return c -> c.note!=null && c.note.has(item) ? TRUE : FALSE;
		}
		final List<Node> a = args();
		switch(fn + "/" + a.size()) {
		case "all/0":
		case "true/0":
			return c -> TRUE;
		case "false/0":
			return c -> FALSE;
		case "modified/0":
			return c -> Collections.<Object>singletonList(new NTime(c.note==null ? C.now() : c.note.seqTime));
		case "created/0":
			return c -> Collections.<Object>singletonList(new NTime(c.note==null ? C.now() : c.note.createdTime()));
		case "unique/0":
			return c -> Collections.<Object>singletonList(NDatabase.newUnid().substring(0, 12));
		case "istime/1":
			return c -> {
				List<Object> v = a.get(0).eval(c);
				for(Object o : v) {
					if(!(o instanceof NTime || o instanceof NTime.Range)) {
						return FALSE;
					}
				}
				return v.isEmpty() ? FALSE : TRUE;
			};
		case "lowercase/1":
			return c -> {
				List<Object> r = new ArrayList<Object>();
				for(Object o : a.get(0).eval(c)) {
					r.add(o instanceof String ? ((String)o).toLowerCase() : o);
				}
				return r;
			};
		case "text/1":
			return c -> {
				List<Object> r = new ArrayList<Object>();
				for(Object o : a.get(0).eval(c)) {
					r.add(C.toText(o));
				}
				return r;
			};
		case "implode/1":
		case "implode/2":
			return c -> {
				String sep = a.size()>1 ? C.toText(a.get(1).eval(c).get(0)) : " ";
				StringBuilder b = new StringBuilder();
				for(Object o : a.get(0).eval(c)) {
					b.append(b.length()>0 ? sep : "").append(C.toText(o));
				}
				return Collections.<Object>singletonList(b.toString());
			};
		case "password/1":
			return c -> Collections.<Object>singletonList(NDirectory.hashPassword(C.toText(a.get(0).eval(c).get(0))));
		case "verifypassword/2":
			return c -> NDirectory.hashPassword(C.toText(a.get(0).eval(c).get(0))).equals(C.toText(a.get(1).eval(c).get(0))) ? TRUE : FALSE;
		case "namelookup/3":
			return c -> {
				for(Object option : a.get(0).eval(c)) {
					if(!Arrays.asList("[nocache]", "[exhaustive]", "[returnfirstmatch]").contains(C.toText(option).toLowerCase(Locale.ENGLISH))) {
						throw new IllegalArgumentException("Unsupported @NameLookup option "+option+" in formula: "+text);
					}
				}
				String item = C.toText(a.get(2).eval(c).get(0));
				for(Object n : a.get(1).eval(c)) {
					NNote person = NDirectory.person(C.toText(n));
					if(person!=null && person.has(item)) {
						return new ArrayList<Object>(person.values(item));
					}
				}
				return Collections.<Object>singletonList("");
			};
		default:
			throw unsupported();
		}
	}

	// --- Evaluation

	private static List<Object> item(Context c, String name) {
		NItem i = c.note==null ? null : c.note.get(name);
		if(i==null || i.values.isEmpty()) {
			return Collections.<Object>singletonList("");
		}
		return i.plainValues();
	}

	/** Pairwise comparison of two lists, the shorter one repeating its last value; true if any pair holds. */
	private static boolean compare(List<Object> l, List<Object> r, String op) {
		int n = l.isEmpty() || r.isEmpty() ? 0 : Math.max(l.size(), r.size());
		for(int i = 0; i<n; i++) {
			Object a = l.get(Math.min(i, l.size()-1)), b = r.get(Math.min(i, r.size()-1));
			int cmp;
			if(a instanceof Double && b instanceof Double) {
				cmp = ((Double)a).compareTo((Double)b);
			} else if(a instanceof String && b instanceof String) {
				cmp = ((String)a).compareTo((String)b);
			} else if(a instanceof NTime && b instanceof NTime) {
				cmp = ((NTime)a).compareTo((NTime)b);
			} else {
				// A pair of different types, such as a number and text, is skipped here and counts
				// as not holding. Domino instead stops such a comparison with an incorrect data
				// type error.
				continue;
			}
			boolean ok;
			switch(op) {
			case "=": ok = cmp==0; break;
			case "!=": case "<>": ok = cmp!=0; break;
			case "<": ok = cmp<0; break;
			case ">": ok = cmp>0; break;
			case "<=": ok = cmp<=0; break;
			default: ok = cmp>=0; break;
			}
			if(ok) {
				return true;
			}
		}
		return false;
	}
}
