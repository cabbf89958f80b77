// The plainest declaration a library fragment needs.
package unnamed;

public class TokenResult {
   public final String token;
   public final long expiresAt, issuedAt;

   public TokenResult(String token, long expiresAt, long issuedAt) {
      this.token = token;
      this.expiresAt = expiresAt;
      this.issuedAt = issuedAt;
   }
}
