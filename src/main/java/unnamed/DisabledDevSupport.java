package unnamed;

/** The release build's dev support: never enabled, no dev menu. */
public final class DisabledDevSupport implements DevSupport {
   @Override
   public final void showDevOptions() {
   }

   @Override
   public final boolean isEnabled() {
      return false;
   }
}
