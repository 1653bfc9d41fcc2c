/* Stand-in for Domino's lotus.domino.NotesThread (not in this repository): the thread set-up of the back-end classes; the in-memory model needs none, so the thread calls do nothing. */
package lotus.domino;

public class NotesThread {
	public static void sinitThread() {
	}

	public static void stermThread() {
	}
}
