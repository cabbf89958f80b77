package unnamed;

/**
 * What dev tooling offers: a menu and whether it is active.
 */
public interface DevSupport {
   void showDevOptions();

   boolean isEnabled();
}
