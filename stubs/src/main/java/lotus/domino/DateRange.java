/* Stand-in for Domino's lotus.domino.DateRange (not in this repository): a range of two date/time values. */
package lotus.domino;

public interface DateRange extends Base {
}
