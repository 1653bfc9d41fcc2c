/* Stand-in for the vendor's native binding (not in this repository): renders a rich text item (or a
 * form's "$Body") as HTML. The model keeps rich text as HTML, so the export is that HTML followed by a
 * link, made by the attachment handler, for each file attached in the item. */
package com.pelmerio.domino.napi.wrap;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.c.NItem;

import java.nio.ByteBuffer;

public class HTMLExporter {
	public interface InlineImageHandler {
		String handle(String imageName, String format, ByteBuffer data);
	}

	public interface DoclinkHandler {
		String handle(String replicaId, String viewId, String documentId, String serverHint);
	}

	public interface InlineAttachmentHandler {
		String handle(String databaseName, String unid, String fileName, String actualFileName);
	}

	private final NSFNote note;
	private final String itemName;
	private InlineAttachmentHandler attachmentHandler;

	HTMLExporter(NSFNote note, String itemName) {
		this.note = note;
		this.itemName = itemName==null ? "$Body" : itemName;
	}

	/** The model holds no images as CD records, so no image reaches this handler. */
	public HTMLExporter inlineImageHandler(InlineImageHandler handler) {
		return this;
	}

	/** The model holds doclinks as HTML links already, so no doclink reaches this handler. */
	public HTMLExporter doclinkHandler(DoclinkHandler handler) {
		return this;
	}

	public HTMLExporter inlineAttachmentHandler(InlineAttachmentHandler handler) {
		this.attachmentHandler = handler;
		return this;
	}

	public String export() throws DominoException {
		NItem item = note.note.get(itemName);
		if(item==null || item.type!=NItem.RICHTEXT) {
			throw new DominoException(DominoException.ERR_NOT_SUPPORTED, "No rich text item "+itemName+" in note "+note.getUniversalID());
		}
		StringBuilder b = new StringBuilder(item.texts().isEmpty() ? "" : item.texts().get(0));
		for(String f : item.files) {
			String href = attachmentHandler==null ? f : attachmentHandler.handle(note.getParent().getFilePath(), note.getUniversalID(), f, f);
			b.append("<a class=\"domino-attachment\" href=\"").append(href).append("\">").append(f).append("</a>");
		}
		return b.toString();
	}
}
