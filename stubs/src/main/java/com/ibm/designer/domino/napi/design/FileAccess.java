/* Stand-in for IBM's com.ibm.designer.domino.napi.design.FileAccess (not in this repository): reads the
 * file resources of a database: design notes of class "file" whose "$TITLE" is the file path and whose
 * "$FileData" item holds the content. */
package com.ibm.designer.domino.napi.design;

import com.ibm.designer.domino.napi.NotesAPIException;
import com.ibm.designer.domino.napi.NotesDatabase;
import com.ibm.designer.domino.napi.NotesNote;
import com.pelmerio.domino.napi.c.NItem;
import com.pelmerio.domino.napi.c.NNote;

import java.nio.charset.StandardCharsets;

public class FileAccess {
	/** The file resource at that path, or null. */
	public static NotesNote getFileByPath(NotesDatabase db, String path) throws NotesAPIException {
		NNote n = db.model().design("file", path);
		return n==null ? null : new NotesNote(n.copy());
	}

	public static String readFileContentAsString(NotesNote note) {
		NItem data = note.model().get("$FileData");
		return data==null ? "" : new String(data.bytes(), StandardCharsets.UTF_8);
	}
}
