/*
 * Decides, as a boolean, on the range start to end of a text, with a SpanFlags holder.
 */
package unnamed;

public interface TextFilter {
   Object getSelf();

   boolean filter(CharSequence text, int start, int end, SpanFlags flags);
}
