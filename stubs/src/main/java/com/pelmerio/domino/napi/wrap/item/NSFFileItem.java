/* Stand-in for the vendor's native binding (not in this repository): a "$FILE" item holding the bytes
 * of an attached file. */
package com.pelmerio.domino.napi.wrap.item;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.NItem;
import com.pelmerio.domino.napi.struct.FILEOBJECT;
import com.pelmerio.domino.napi.wrap.NSFItem;
import com.pelmerio.domino.napi.wrap.NSFNote;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class NSFFileItem extends NSFItem {
	public NSFFileItem(NSFNote parent, NItem item) {
		super(parent, item);
	}

	public String getFileName() throws DominoException {
		return item.meta;
	}

	public FILEOBJECT getFileObject() throws DominoException {
		return new FILEOBJECT(item.fileModified, item.bytes().length);
	}

	public void extractFile(File file) throws DominoException {
		try {
			Files.write(file.toPath(), item.bytes());
		} catch(IOException e) {
			throw new DominoException(e, DominoException.ERR_IO, "Cannot write {0}", file);
		}
	}
}
