// The plainest declaration a library fragment needs.
package unnamed;

public class TokenEvent {
   public int state;
   public String token;
   public long expiresAt, issuedAt;
}
