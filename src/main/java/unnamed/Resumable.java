// The plainest declaration a library fragment needs.
package unnamed;

public interface Resumable {
}
