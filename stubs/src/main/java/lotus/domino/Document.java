/* Stand-in for Domino's lotus.domino.Document (not in this repository): a document, a working copy of a note that save() writes back. */
package lotus.domino;

import java.util.Vector;

/**
 * Only some of Domino's Document methods are declared here; Domino's interface also has others,
 * such as getItemValue and the save overloads that take flags.
 */
public interface Document extends Base {
	String getUniversalID() throws NotesException;

	void setUniversalID(String unid) throws NotesException;

	String getNoteID() throws NotesException;

	Database getParentDatabase() throws NotesException;

	String getParentDocumentUNID() throws NotesException;

	DateTime getLastModified() throws NotesException;

	boolean isNewNote() throws NotesException;

	boolean isDeleted() throws NotesException;

	boolean isValid() throws NotesException;

	boolean hasItem(String name) throws NotesException;

	boolean hasEmbedded() throws NotesException;

	Item getFirstItem(String name) throws NotesException;

	Vector<Item> getItems() throws NotesException;

	String getItemValueString(String name) throws NotesException;

	int getItemValueInteger(String name) throws NotesException;

	Item replaceItemValue(String name, Object value) throws NotesException;

	Item replaceItemValueCustomDataBytes(String name, String dataTypeName, byte[] data) throws NotesException;

	void removeItem(String name) throws NotesException;

	RichTextItem createRichTextItem(String name) throws NotesException;

	Vector<EmbeddedObject> getEmbeddedObjects() throws NotesException;

	MIMEEntity createMIMEEntity(String name) throws NotesException;

	boolean closeMIMEEntities() throws NotesException;

	boolean closeMIMEEntities(boolean save, String name) throws NotesException;

	boolean computeWithForm(boolean doDataTypes, boolean raiseError) throws NotesException;

	boolean save() throws NotesException;

	boolean remove(boolean force) throws NotesException;
}
