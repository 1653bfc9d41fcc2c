/* Stand-in for an item of a Domino note (not in this repository): name, type, flags and values of the
 * in-memory NSF model. Values are String, Double, NTime, NTime.Range or byte[] (MIME part, file,
 * user data). */
package com.pelmerio.domino.napi.c;

import com.pelmerio.domino.napi.enums.ItemFlag;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class NItem {
	public static final int TEXT = 1, NUMBER = 2, TIME = 3, RICHTEXT = 4, MIME = 5, FILE = 6, USERDATA = 7;
	private static final List<String> TYPE_NAMES = Arrays.asList("", "text", "number", "time", "richtext", "mime", "file", "userdata");

	public String name;
	public int type;
	/** Whether the value is a list (TEXT_LIST...) rather than a single value. */
	public boolean list;
	public Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
	public List<Object> values = new ArrayList<Object>();
	/** MIME part headers, user data format name or attached file name. */
	public String meta;
	/** Files attached in a rich text item. */
	public List<String> files = new ArrayList<String>();
	/** File modification time of a FILE item. */
	public long fileModified;

	public NItem(String name, int type) {
		this.name = name;
		this.type = type;
		if(type==TEXT || type==NUMBER || type==TIME) {
			flags.add(ItemFlag.SUMMARY);
		}
	}

	/** An item for a Java value: String, Number, Boolean, Date, NTime, Range or a collection of them. */
	public static NItem of(String name, Object value) {
		List<Object> vals = new ArrayList<Object>();
		boolean list = value instanceof Collection || value instanceof Object[];
		for(Object o : list ? (value instanceof Collection ? (Collection<?>)value : Arrays.asList((Object[])value)) : Arrays.asList(value)) {
			if(o!=null) {
				vals.add(normalize(o));
			}
		}
		int type = TEXT;
		if(!vals.isEmpty()) {
			Object first = vals.get(0);
			type = first instanceof Double ? NUMBER : (first instanceof NTime || first instanceof NTime.Range) ? TIME : TEXT;
			if(type==TEXT) {
				for(int i = 0; i<vals.size(); i++) {
					vals.set(i, C.toText(vals.get(i)));
				}
			}
		} else if(!list) {
			vals.add("");
		}
		NItem item = new NItem(name, type);
		item.list = list;
		item.values = vals;
		return item;
	}

	private static Object normalize(Object o) {
		if(o instanceof Number) {
			return ((Number)o).doubleValue();
		}
		if(o instanceof Boolean) {
			return ((Boolean)o) ? 1d : 0d;
		}
		if(o instanceof java.util.Date) {
			return new NTime(((java.util.Date)o).getTime());
		}
		if(o instanceof java.util.Calendar) {
			return new NTime(((java.util.Calendar)o).getTimeInMillis());
		}
		return o instanceof NTime || o instanceof NTime.Range || o instanceof byte[] ? o : o.toString();
	}

	public NItem copy() {
		NItem c = new NItem(name, type);
		c.list = list;
		c.flags = EnumSet.copyOf(flags);
		c.values = new ArrayList<Object>(values);
		c.meta = meta;
		c.files = new ArrayList<String>(files);
		c.fileModified = fileModified;
		return c;
	}

	public byte[] bytes() {
		Object v = values.isEmpty() ? null : values.get(0);
		return v instanceof byte[] ? (byte[])v : v==null ? new byte[0] : v.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The values as text, as @Text would show them. */
	public List<String> texts() {
		List<String> r = new ArrayList<String>();
		for(Object v : values) {
			r.add(v instanceof byte[] ? new String((byte[])v, StandardCharsets.UTF_8) : C.toText(v));
		}
		return r;
	}

	/** The values as formulas and views see them: text, numbers and times as they are, the rest as text. */
	public List<Object> plainValues() {
		return type==TEXT || type==NUMBER || type==TIME ? values : new ArrayList<Object>(texts());
	}

	// --- JSON form: {"name","type","flags","value" | "data","headers","format","file","files","modified"}

	@SuppressWarnings("unchecked")
	static NItem fromJson(Map<String,Object> m) {
		String typeName = (String)m.get("type");
		Object value = m.get("value");
		int type = typeName!=null ? TYPE_NAMES.indexOf(typeName.toLowerCase(Locale.ENGLISH)) : 0;
		if(type<=0) {
			Object first = value instanceof List && !((List<?>)value).isEmpty() ? ((List<?>)value).get(0) : value;
			type = typeName==null && first instanceof Number ? NUMBER : TEXT;
		}
		NItem item = new NItem((String)m.get("name"), type);
		item.list = value instanceof List;
		List<Object> raw = value==null ? new ArrayList<Object>() : item.list ? (List<Object>)value : new ArrayList<Object>(Arrays.asList(value));
		for(Object o : raw) {
			item.values.add(type==NUMBER ? (Object)((Number)o).doubleValue() : type==TIME ? NTime.parseValue(o.toString()) : o.toString());
		}
		if(m.containsKey("data")) {
			item.values.clear();
			item.values.add(Base64.getDecoder().decode((String)m.get("data")));
		} else if(type==MIME || type==FILE || type==USERDATA) {
			item.values.clear();
			item.values.add(value==null ? new byte[0] : value.toString().getBytes(StandardCharsets.UTF_8));
		}
		item.meta = (String)(type==MIME ? m.get("headers") : type==FILE ? m.get("file") : m.get("format"));
		if(m.get("files")!=null) {
			item.files.addAll((List<String>)m.get("files"));
		}
		if(m.get("modified")!=null) {
			item.fileModified = NTime.parse((String)m.get("modified")).millis;
		}
		if(m.get("flags")!=null) {
			item.flags.clear();
			for(Object f : (List<Object>)m.get("flags")) {
				item.flags.add(ItemFlag.valueOf(f.toString().toUpperCase(Locale.ENGLISH)));
			}
		}
		return item;
	}

	Map<String,Object> toJson() {
		Map<String,Object> m = new LinkedHashMap<String,Object>();
		m.put("name", name);
		if(type!=TEXT) {
			m.put("type", TYPE_NAMES.get(type));
		}
		if(!flags.equals(new NItem(name, type).flags)) {
			List<String> f = new ArrayList<String>();
			for(ItemFlag flag : flags) {
				f.add(flag.name().toLowerCase(Locale.ENGLISH));
			}
			m.put("flags", f);
		}
		if(meta!=null) {
			m.put(type==MIME ? "headers" : type==FILE ? "file" : "format", meta);
		}
		if(type==MIME || type==FILE || type==USERDATA) {
			byte[] b = bytes();
			String s = new String(b, StandardCharsets.UTF_8);
			if(type!=FILE && Arrays.equals(s.getBytes(StandardCharsets.UTF_8), b)) {
				m.put("value", s);
			} else {
				m.put("data", Base64.getEncoder().encodeToString(b));
			}
		} else {
			List<Object> out = new ArrayList<Object>();
			for(Object v : values) {
				out.add(v instanceof Double || v instanceof String ? v : v.toString());
			}
			m.put("value", list ? out : out.isEmpty() ? "" : out.get(0));
		}
		if(!files.isEmpty()) {
			m.put("files", files);
		}
		if(fileModified!=0) {
			m.put("modified", new NTime(fileModified).toString());
		}
		return m;
	}
}
