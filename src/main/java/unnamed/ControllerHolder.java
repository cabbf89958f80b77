// The plainest declaration a library fragment needs.
package unnamed;

public abstract class ControllerHolder {
   public boolean attached, forceAttach, visible;
   public ControllerHierarchy hierarchy;

   public abstract void onVisibilityChanged(boolean visible);

   public abstract void attach();
}
