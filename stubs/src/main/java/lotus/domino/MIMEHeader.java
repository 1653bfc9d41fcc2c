/* Stand-in for Domino's lotus.domino.MIMEHeader (not in this repository): a header of a MIME entity. */
package lotus.domino;

public interface MIMEHeader extends Base {
	boolean setHeaderVal(String value) throws NotesException;

	boolean setHeaderValAndParams(String value) throws NotesException;

	boolean setParamVal(String name, String value) throws NotesException;
}
