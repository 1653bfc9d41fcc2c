/* Stand-in for the vendor's native binding (not in this repository): an item of an open note, a view
 * of the model's item in the note's working copy. */
package com.pelmerio.domino.napi.wrap;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.NItem;
import com.pelmerio.domino.napi.c.NTime;
import com.pelmerio.domino.napi.enums.ItemFlag;
import com.pelmerio.domino.napi.enums.ValueType;
import com.pelmerio.domino.napi.wrap.item.NSFCompositeDataItem;
import com.pelmerio.domino.napi.wrap.item.NSFFileItem;
import com.pelmerio.domino.napi.wrap.item.NSFMimeItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class NSFItem extends NSFBase {
	private final NSFNote parent;
	protected final NItem item;

	protected NSFItem(NSFNote parent, NItem item) {
		super(parent);
		this.parent = parent;
		this.item = item;
	}

	static NSFItem wrap(NSFNote parent, NItem item) {
		switch(item.type) {
		case NItem.MIME:
			return new NSFMimeItem(parent, item);
		case NItem.FILE:
			return new NSFFileItem(parent, item);
		case NItem.RICHTEXT:
			return new NSFCompositeDataItem(parent, item);
		default:
			return new NSFItem(parent, item);
		}
	}

	public NSFNote getParent() throws DominoException {
		return parent;
	}

	public String getName() {
		return item.name;
	}

	public ValueType getType() throws DominoException {
		switch(item.type) {
		case NItem.TEXT:
			return item.list ? ValueType.TEXT_LIST : ValueType.TEXT;
		case NItem.NUMBER:
			return item.list ? ValueType.NUMBER_RANGE : ValueType.NUMBER;
		case NItem.TIME:
			return item.list ? ValueType.TIME_RANGE : ValueType.TIME;
		case NItem.RICHTEXT:
			return ValueType.COMPOSITE;
		case NItem.MIME:
			return ValueType.MIME_PART;
		case NItem.FILE:
			return ValueType.OBJECT;
		default:
			return ValueType.USERDATA;
		}
	}

	public Set<ItemFlag> getFlags() throws DominoException {
		return EnumSet.copyOf(item.flags);
	}

	public void removeFlag(ItemFlag flag) throws DominoException {
		item.flags.remove(flag);
	}

	/** The values: String, Double, NSFDateTime, NSFDateRange or NSFUserData. */
	public Object[] getValue() throws DominoException {
		return values(item);
	}

	/** The first value as String, or all values as String[]; null when there is none. */
	@SuppressWarnings("unchecked")
	public <T> T getValue(Class<T> type) throws DominoException {
		Object[] v = getValue();
		if(type==String[].class) {
			String[] r = new String[v.length];
			for(int i = 0; i<r.length; i++) {
				r[i] = (String)convert(v[i], String.class);
			}
			return (T)r;
		}
		return v.length==0 ? null : (T)convert(v[0], type);
	}

	static Object[] values(NItem item) {
		if(item.type==NItem.RICHTEXT || item.type==NItem.MIME) {
			return item.texts().toArray();
		}
		if(item.type==NItem.USERDATA) {
			return new Object[] { new NSFUserData(item.bytes()) };
		}
		if(item.type==NItem.FILE) {
			return new Object[0];
		}
		Object[] r = item.values.toArray();
		for(int i = 0; i<r.length; i++) {
			r[i] = toJava(r[i]);
		}
		return r;
	}

	static Object toJava(Object v) {
		return v instanceof NTime ? new NSFDateTime((NTime)v) : v instanceof NTime.Range ? new NSFDateRange((NTime.Range)v) : v;
	}

	/** Model values for a Java value: NSFDateTime and NSFDateRange become model times, in lists too. */
	static Object toModel(Object v) {
		if(v instanceof Collection || v instanceof Object[]) {
			List<Object> r = new ArrayList<Object>();
			for(Object o : v instanceof Collection ? (Collection<?>)v : java.util.Arrays.asList((Object[])v)) {
				r.add(toModel(o));
			}
			return r;
		}
		return v instanceof NSFDateTime ? ((NSFDateTime)v).time : v instanceof NSFDateRange ? ((NSFDateRange)v).range : v;
	}

	static Object convert(Object v, Class<?> type) {
		if(v==null || type.isInstance(v)) {
			return v;
		}
		if(type==String.class) {
			return C.toText(v);
		}
		if(v instanceof Number) {
			Number n = (Number)v;
			if(type==Integer.class || type==int.class) {
				return n.intValue();
			}
			if(type==Long.class || type==long.class) {
				return n.longValue();
			}
			if(type==Double.class || type==double.class) {
				return n.doubleValue();
			}
		}
		if(v instanceof String && Number.class.isAssignableFrom(type)) {
			return convert(Double.valueOf((String)v), type);
		}
		throw new IllegalArgumentException("Cannot read a "+v.getClass().getSimpleName()+" value as "+type.getSimpleName());
	}
}
