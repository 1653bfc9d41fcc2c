/* Stand-in for IBM's com.ibm.domino.napi.c.NsfNote (not in this repository): checks the signature of a
 * note holding code. The model's signature is the note's last "$UpdatedBy" name: it must be the signer
 * named, and that signer must be at least Designer in the note's database. */
package com.ibm.domino.napi.c;

import com.ibm.domino.napi.NException;
import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.NDirectory;
import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.enums.ACLLevel;

import java.util.List;

public class NsfNote {
	public static void NSFNoteCheckSignature(long noteHandle, String signer) throws NException {
		NNote note = (NNote)C.get(noteHandle);
		List<Object> updatedBy = note.values("$UpdatedBy");
		String last = updatedBy.isEmpty() ? "" : NDirectory.canonical(C.toText(updatedBy.get(updatedBy.size()-1)));
		if(!last.equalsIgnoreCase(NDirectory.canonical(signer))) {
			throw new NException("The note "+note.unid+" is not signed by "+signer);
		}
		if(!NDirectory.access(note.db, last).isAtLeast(ACLLevel.DESIGNER)) {
			throw new NException("The signer "+signer+" of note "+note.unid+" may not run code in "+note.db.path);
		}
	}
}
