// The plainest declaration a library fragment needs.
package unnamed;

public interface InputTarget {
   int getStagedInputType();

   void setStagedInputType(int type);
}
