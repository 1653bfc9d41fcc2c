/* Stand-in for Domino's lotus.domino.Database (not in this repository): a database of the in-memory NSF model. */
package lotus.domino;

import java.util.Vector;

/**
 * Only some of Domino's Database methods are declared here; Domino's interface also has others,
 * such as getAllDocuments and remove.
 */
public interface Database extends Base {
	boolean isOpen() throws NotesException;

	boolean open() throws NotesException;

	Session getParent() throws NotesException;

	String getServer() throws NotesException;

	String getFilePath() throws NotesException;

	String getTitle() throws NotesException;

	String getReplicaID() throws NotesException;

	Document createDocument() throws NotesException;

	Document getDocumentByUNID(String unid) throws NotesException;

	DocumentCollection getModifiedDocuments() throws NotesException;

	DocumentCollection getModifiedDocuments(DateTime since) throws NotesException;

	DocumentCollection search(String formula) throws NotesException;

	View getView(String name) throws NotesException;

	Vector<View> getViews() throws NotesException;

	Outline getOutline(String name) throws NotesException;

	Vector<String> queryAccessRoles(String name) throws NotesException;

	void setDelayUpdates(boolean delay) throws NotesException;
}
