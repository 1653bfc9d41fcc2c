/* Stand-in for Domino's lotus.domino.Item (not in this repository): an item of a document. */
package lotus.domino;

import java.util.Vector;

public interface Item extends Base {
	int UNKNOWN = 0, RICHTEXT = 1, COLLATION = 2, NOTEREFS = 4, ICON = 6, NOTELINKS = 7, SIGNATURE = 8, QUERYCD = 15,
		ACTIONCD = 16, ASSISTANTINFO = 17, VIEWMAPDATA = 18, VIEWMAPLAYOUT = 19, LSOBJECT = 20, HTML = 21, MIME_PART = 25,
		ERRORITEM = 256, UNAVAILABLE = 512, NUMBERS = 768, DATETIMES = 1024, NAMES = 1074, READERS = 1075, AUTHORS = 1076,
		ATTACHMENT = 1084, OTHEROBJECT = 1085, EMBEDDEDOBJECT = 1090, TEXT = 1280, RFC822TEXT = 1282, FORMULA = 1536,
		USERID = 1792;

	String getName() throws NotesException;

	int getType() throws NotesException;

	@SuppressWarnings("rawtypes")
	Vector getValues() throws NotesException;

	Document getParent() throws NotesException;

	DateTime getLastModified() throws NotesException;

	MIMEEntity getMIMEEntity() throws NotesException;

	boolean isAuthors() throws NotesException;

	boolean isReaders() throws NotesException;

	void setAuthors(boolean flag) throws NotesException;

	void setReaders(boolean flag) throws NotesException;

	void setNames(boolean flag) throws NotesException;

	void setSummary(boolean flag) throws NotesException;

	Item copyItemToDocument(Document doc, String newName) throws NotesException;

	void remove() throws NotesException;
}
