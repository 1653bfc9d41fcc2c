/* Stand-in for Domino's back-end classes (not in this repository): the base of the implementations of
 * lotus.domino over the in-memory NSF model, with the conversions, errors and native handle they share. */
package lotus.domino.local;

import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.NTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import lotus.domino.Base;
import lotus.domino.NotesException;

public abstract class BaseImpl implements Base {
	/** NotesException ids the stand-in raises. */
	static final int ERR_NOT_OPEN = 4063, ERR_NO_ACCESS = 4060, ERR_BAD_UNID = 4091, ERR_FORMULA = 4005, ERR_IO = 4000, ERR_NOT_SUPPORTED = 4182;

	private long handle;

	/** A handle on the model object in C's handle table, released by recycle(). */
	long handle(Object model) {
		if(handle==0) {
			handle = C.alloc(model);
		}
		return handle;
	}

	@Override
	public void recycle() {
		if(handle!=0) {
			C.free(handle);
			handle = 0;
		}
	}

	@Override
	public void recycle(Vector<?> objects) throws NotesException {
		if(objects!=null) {
			for(Object o : objects) {
				if(o instanceof Base) {
					((Base)o).recycle();
				}
			}
		}
	}

	static NotesException error(int id, String text, Throwable cause) {
		return new NotesException(id, text, cause);
	}

	/** A model value as the back-end classes give it: times become DateTime objects. */
	static Object toLotus(Object v) {
		if(v instanceof NTime) {
			return new DateTimeImpl((NTime)v, null);
		}
		if(v instanceof NTime.Range) {
			return new DateTimeImpl(((NTime.Range)v).lower, ((NTime.Range)v).upper);
		}
		return v;
	}

	static Vector<Object> toLotus(List<Object> values) {
		Vector<Object> r = new Vector<Object>();
		for(Object o : values) {
			r.add(toLotus(o));
		}
		return r;
	}

	/** A value given to the back-end classes as a model value (DateTime objects become times). */
	static Object toModel(Object v) {
		if(v instanceof Collection) {
			List<Object> r = new ArrayList<Object>();
			for(Object o : (Collection<?>)v) {
				r.add(toModel(o));
			}
			return r;
		}
		if(v instanceof DateTimeImpl) {
			return ((DateTimeImpl)v).value();
		}
		return v;
	}
}
