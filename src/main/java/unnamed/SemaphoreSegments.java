// The plainest declaration a library fragment needs.
package unnamed;

public final class SemaphoreSegments {
   public static int SEGMENT_CONSTANT;
}
