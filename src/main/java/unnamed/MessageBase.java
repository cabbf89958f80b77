// The plainest declaration a library fragment needs.
package unnamed;

public abstract class MessageBase {
   public abstract boolean isMutable();

   public abstract MessageBase newMutableInstance();

   public abstract void setImmutable();

   public abstract Object dynamicMethod(int method);

   /**
    * As shown, returns false for every message and ignores memoize.
    */
   public static boolean isInitialized(MessageBase message, boolean memoize) {
      return false;
   }
}
