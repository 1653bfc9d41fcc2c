/* Stand-in for the vendor's native binding (not in this repository): one MIME part item (headers and
 * content) of a MIME body, which is stored as several items of the same name. */
package com.pelmerio.domino.napi.wrap.item;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.C;
import com.pelmerio.domino.napi.c.NItem;
import com.pelmerio.domino.napi.c.NNote;
import com.pelmerio.domino.napi.struct.MIME_PART;
import com.pelmerio.domino.napi.wrap.NSFItem;
import com.pelmerio.domino.napi.wrap.NSFNote;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class NSFMimeItem extends NSFItem {
	public NSFMimeItem(NSFNote parent, NItem item) {
		super(parent, item);
	}

	public MIME_PART getMimePart() throws DominoException {
		return new MIME_PART(item.meta, item.bytes());
	}

	public byte[] getDataBytes() throws DominoException, IOException {
		return item.bytes();
	}

	public String getDataAsString() throws DominoException {
		return new String(item.bytes(), StandardCharsets.UTF_8);
	}

	public InputStream getInputStream() throws DominoException {
		return new ByteArrayInputStream(item.bytes());
	}

	/** The position of this item among the items of the same name. */
	public int getDupItemId() throws DominoException {
		return ((NNote)C.get(getParent().getHandle())).getAll(getName()).indexOf(item);
	}
}
