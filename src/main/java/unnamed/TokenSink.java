// The plainest declaration a library fragment needs.
package unnamed;

public interface TokenSink {
   void setError(Exception error);

   void setResult(TokenResult result);
}
