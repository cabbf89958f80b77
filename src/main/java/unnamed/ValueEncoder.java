// The plainest declaration a library fragment needs.
package unnamed;

public interface ValueEncoder {
   void encode(Object value, Object context);
}
