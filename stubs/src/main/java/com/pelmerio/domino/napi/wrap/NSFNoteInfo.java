/* Stand-in for the vendor's native binding (not in this repository): what the database header tells of
 * a note (also of a deletion stub) without opening it. */
package com.pelmerio.domino.napi.wrap;

import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.c.NTime;

public class NSFNoteInfo {
	/** The originator ID: UNID, sequence number and sequence time. */
	public static class OriginatorId {
		private final NNote note;

		OriginatorId(NNote note) {
			this.note = note;
		}

		public String getUnid() {
			return note.unid;
		}

		public int getSequence() {
			return note.seq;
		}

		public NSFDateTime getSequenceTime() {
			return new NSFDateTime(new NTime(note.seqTime));
		}
	}

	private final NNote note;

	NSFNoteInfo(NNote note) {
		this.note = note;
	}

	public int getNoteId() {
		return note.id;
	}

	public boolean isDeleted() {
		return note.deleted;
	}

	public OriginatorId getOriginatorId() {
		return new OriginatorId(note);
	}

	public NSFDateTime getModified() {
		return new NSFDateTime(new NTime(note.modified));
	}

	public NSFDateTime getAddedToFile() {
		return new NSFDateTime(new NTime(note.addedToFile));
	}
}
