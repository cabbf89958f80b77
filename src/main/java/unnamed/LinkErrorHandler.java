// The plainest declaration a library fragment needs.
package unnamed;

public interface LinkErrorHandler {
   boolean tryLoad(UnsatisfiedLinkError error, NativeLibrarySource[] sources);
}
