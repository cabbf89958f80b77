// The plainest declaration a library fragment needs.
package unnamed;

public abstract class BaseBodySource {
   public boolean closed;

   public BaseBodySource(StreamCodec codec) {
   }

   public long read(ReadBuffer sink, long byteCount) {
      return -1L;
   }

   public final void closeDelegate() {
   }

   public abstract void close();
}
