// The plainest declaration a library fragment needs.
package unnamed;

public interface TokenListener {
   boolean onError(Exception error);

   boolean handleResult(TokenEvent event);
}
