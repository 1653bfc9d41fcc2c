/* Stand-in for the vendor's native binding (not in this repository): a rich text item. The model keeps
 * its content as HTML and the names of the files attached in it. */
package com.pelmerio.domino.napi.wrap.item;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.NItem;
import com.pelmerio.domino.napi.wrap.NSFFileAttachment;
import com.pelmerio.domino.napi.wrap.NSFItem;
import com.pelmerio.domino.napi.wrap.NSFNote;

import java.util.ArrayList;
import java.util.List;

public class NSFCompositeDataItem extends NSFItem {
	public NSFCompositeDataItem(NSFNote parent, NItem item) {
		super(parent, item);
	}

	public List<NSFFileAttachment> getAttachments() throws DominoException {
		List<NSFFileAttachment> r = new ArrayList<NSFFileAttachment>();
		for(String f : item.files) {
			r.add(new NSFFileAttachment(this, f));
		}
		return r;
	}
}
