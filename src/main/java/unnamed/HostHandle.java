package unnamed;

/** A React host, as the activity's delegate holds it. */
public interface HostHandle {
}
