/*
 * Mutable flags holder passed to TextFilter.filter along with the text range.
 */
package unnamed;

public final class SpanFlags {
   public int flags;
}
