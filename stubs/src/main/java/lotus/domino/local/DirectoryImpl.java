/* Stand-in for Domino's lotus.domino.Directory and DirectoryNavigator (not in this repository): name
 * lookups in a view of names.nsf (keyed by its first sorted column), giving per name its matching
 * documents and the values of the items asked for. */
package lotus.domino.local;

import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.NDatabase;
import com.pelmerio.domino.napi.c.NDirectory;
import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.c.NView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import lotus.domino.Directory;
import lotus.domino.DirectoryNavigator;
import lotus.domino.NotesException;

public class DirectoryImpl extends BaseImpl implements Directory {
	@Override
	public DirectoryNavigator lookupNames(String view, Vector<String> names, Vector<String> items, boolean partialMatches) throws NotesException {
		NNote design;
		try {
			NDatabase db = C.database(NDirectory.NAMES);
			design = db.design("view", view);
		} catch(IOException e) {
			throw error(ERR_IO, "Cannot read the directory: "+e.getMessage(), e);
		}
		if(design==null) {
			throw error(ERR_NOT_SUPPORTED, "The directory has no view "+view, null);
		}
		List<List<NNote>> matches = new ArrayList<List<NNote>>();
		for(String name : names) {
			Set<NNote> found = new LinkedHashSet<NNote>();
			for(NView.Entry e : NView.of(design).lookup(Collections.singletonList(name), !partialMatches)) {
				found.add(e.note);
			}
			matches.add(new ArrayList<NNote>(found));
		}
		return new Navigator(matches, items);
	}

	static final class Navigator extends BaseImpl implements DirectoryNavigator {
		private final List<List<NNote>> matches;
		private final List<String> items;
		private int name, match, item;

		Navigator(List<List<NNote>> matches, List<String> items) {
			this.matches = matches;
			this.items = items;
		}

		@Override
		public boolean isNameLocated() {
			return name<matches.size() && !matches.get(name).isEmpty();
		}

		@Override
		public boolean isMatchLocated() {
			return name<matches.size() && match<matches.get(name).size();
		}

		@Override
		public boolean findNextName() {
			name++;
			match = 0;
			return isNameLocated();
		}

		@Override
		public boolean findNextMatch() {
			match++;
			return isMatchLocated();
		}

		@Override
		public Vector<Object> getFirstItemValue() {
			item = 0;
			return value();
		}

		@Override
		public Vector<Object> getNextItemValue() {
			item++;
			return value();
		}

		private Vector<Object> value() {
			if(!isMatchLocated() || item>=items.size()) {
				return new Vector<Object>();
			}
			return toLotus(matches.get(name).get(match).values(items.get(item)));
		}
	}
}
