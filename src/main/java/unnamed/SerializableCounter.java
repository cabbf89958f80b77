/*
 * A mutable, serializable int holder whose toString gives the count as decimal text.
 */
package unnamed;

import java.io.Serializable;

public final class SerializableCounter implements Serializable {
   public int count;

   @Override
   public final String toString() {
      return String.valueOf(this.count);
   }
}
