// The plainest declaration a library fragment needs.
package unnamed;

public interface TokenFilter {
   boolean reject(TokenEvent event);
}
