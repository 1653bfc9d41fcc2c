/* Stand-in for Domino's lotus.domino.MIMEEntity (not in this repository): a MIME entity of a document's MIME item. */
package lotus.domino;

public interface MIMEEntity extends Base {
	MIMEEntity createChildEntity() throws NotesException;

	MIMEHeader createHeader(String name) throws NotesException;

	MIMEHeader getNthHeader(String name) throws NotesException;

	String getContentType() throws NotesException;

	String getContentSubType() throws NotesException;

	MIMEEntity getFirstChildEntity() throws NotesException;

	MIMEEntity getNextSibling() throws NotesException;

	void setPreamble(String preamble) throws NotesException;

	void setContentFromText(Stream stream, String contentType, int encoding) throws NotesException;

	void setContentFromBytes(Stream stream, String contentType, int encoding) throws NotesException;

	void remove() throws NotesException;
}
