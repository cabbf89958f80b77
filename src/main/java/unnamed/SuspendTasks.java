// The plainest declaration a library fragment needs.
package unnamed;

public final class SuspendTasks {
   public static Object execute(Object a, Object b, Object c, Resumable continuation) {
      return null;
   }
}
