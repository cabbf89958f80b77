/*
 * Runs NativeLibrary initialization once, when this class first loads.
 */
package unnamed;

public final class LibraryLoader implements Loadable {
    static {
        NativeLibrary.initialize();
    }
}
