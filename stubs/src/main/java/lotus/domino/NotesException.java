/* Stand-in for Domino's lotus.domino.NotesException (not in this repository): an error of the back-end classes, with its id. */
package lotus.domino;

/**
 * Extends Exception here, where Domino's extends org.omg.CORBA.UserException.
 */
public class NotesException extends Exception {
	private static final long serialVersionUID = 1L;

	public final int id;
	public final String text;

	public NotesException(int id, String text, Throwable cause) {
		super(text, cause);
		this.id = id;
		this.text = text;
	}
}
