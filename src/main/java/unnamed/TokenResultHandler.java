/*
 * Passes a token outcome to a TokenSink: errors go straight through, and results pass only when
 * accepted and carrying a token.
 */
package unnamed;

public final class TokenResultHandler implements TokenListener {
   public final TokenFilter filter;
   public final TokenSink listener;

   public TokenResultHandler(TokenFilter filter, TokenSink listener) {
      this.filter = filter;
      this.listener = listener;
   }

   @Override
   public final boolean onError(Exception error) {
      this.listener.setError(error);
      return true;
   }

   @Override
   public final boolean handleResult(TokenEvent event) {
      // Accepted means state 4 and not rejected by the filter. A null token is then reported and
      // false is returned, as for any unaccepted event.
      if (event.state == 4 && !filter.reject(event)) {
         String token = event.token;
         if (token != null) {
            listener.setResult(new TokenResult(token, event.expiresAt, event.issuedAt));
            return true;
         }

         Logger.report("Null token");
      }

      return false;
   }
}
