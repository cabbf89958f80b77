// The plainest declaration a library fragment needs.
package unnamed;

public class ContextException extends RuntimeException {
   public ContextException(String message, int code) {
      super(message);
   }
}
