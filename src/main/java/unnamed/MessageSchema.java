// The plainest declaration a library fragment needs.
package unnamed;

public interface MessageSchema {
   void mergeFrom(Object message, Object other);

   void makeImmutable(Object message);
}
