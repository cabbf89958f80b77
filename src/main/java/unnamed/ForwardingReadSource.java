/*
 * Reads from the base source until it reports end of input, then marks itself exhausted, closes
 * the delegate and answers -1 to every later read. close closes the delegate only if that hasn't
 * happened yet, so this class calls closeDelegate at most once; reading after close throws
 * IllegalStateException.
 */
package unnamed;

public final class ForwardingReadSource extends BaseBodySource {
   public boolean exhausted;

   public ForwardingReadSource(StreamCodec codec) {
      super(codec);
   }

   @Override
   public final long read(ReadBuffer sink, long byteCount) {
      sink.getClass();
      if (!this.closed) {
         if (this.exhausted) {
            return -1L;
         } else {
            long read = super.read(sink, byteCount);
            if (read == -1L) {
               this.exhausted = true;
               this.closeDelegate();
               return -1L;
            } else {
               return read;
            }
         }
      } else {
         ExceptionThrower.throwIllegalStateMessage("closed");
         return 0L;
      }
   }

   @Override
   public final void close() {
      if (!this.closed) {
         if (!this.exhausted) {
            this.closeDelegate();
         }

         this.closed = true;
      }

   }
}
