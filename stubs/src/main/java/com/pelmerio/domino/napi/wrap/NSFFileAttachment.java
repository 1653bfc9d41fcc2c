/* Stand-in for the vendor's native binding (not in this repository): a file attached in a rich text
 * item, whose bytes are in the "$FILE" item of that file name. */
package com.pelmerio.domino.napi.wrap;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.NItem;
import com.pelmerio.domino.napi.wrap.item.NSFCompositeDataItem;
import com.pelmerio.domino.napi.wrap.item.NSFFileItem;

public class NSFFileAttachment {
	private final NSFCompositeDataItem parent;
	private final String fileName;

	public NSFFileAttachment(NSFCompositeDataItem parent, String fileName) {
		this.parent = parent;
		this.fileName = fileName;
	}

	public NSFCompositeDataItem getParent() throws DominoException {
		return parent;
	}

	public String getInternalFileName() throws DominoException {
		return fileName;
	}

	/** The "$FILE" item of the file (to be freed by the caller), or null. */
	public NSFFileItem getFileItem() throws DominoException {
		NSFNote note = parent.getParent();
		NItem f = note.note.file(fileName);
		return f==null ? null : new NSFFileItem(note, f);
	}
}
