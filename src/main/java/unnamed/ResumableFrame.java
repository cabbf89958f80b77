// The plainest declaration a library fragment needs.
package unnamed;

public abstract class ResumableFrame extends BaseContinuation {
   public ResumableFrame(Resumable completion) {
      super(completion);
   }
}
