/*
 * A marker interface: it extends CompoundMarker and declares no members of its own.
 */
package unnamed;

public interface ResultMarker extends CompoundMarker {
}
