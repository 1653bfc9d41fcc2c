/* Stand-in for Domino's lotus.domino.DocumentCollection (not in this repository): notes found by a
 * search, with the time the search covers. */
package lotus.domino.local;

import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.c.NTime;

import java.util.List;

import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;

public class DocumentCollectionImpl extends BaseImpl implements DocumentCollection {
	private final DatabaseImpl db;
	private final List<NNote> notes;
	private final NTime until;
	private int next;

	DocumentCollectionImpl(DatabaseImpl db, List<NNote> notes, NTime until) {
		this.db = db;
		this.notes = notes;
		this.until = until;
	}

	@Override
	public Document getFirstDocument() {
		next = 0;
		return getNextDocument();
	}

	@Override
	public Document getNextDocument() {
		return next<notes.size() ? new DocumentImpl(db, notes.get(next++).copy()) : null;
	}

	@Override
	public DateTime getUntilTime() {
		return new DateTimeImpl(until, null);
	}
}
