/*
 * Work that returns a result and may throw any exception.
 */
package unnamed;

public interface ApiCall {
   Object run() throws Exception;
}
