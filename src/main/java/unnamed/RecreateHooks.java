// The plainest declaration a library fragment needs.
package unnamed;

import android.os.Handler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class RecreateHooks {
   public static Handler mainHandler;
   public static Method relaunchMethod, stopHookPrimary, stopHookSecondary;
   public static Field tokenField, mainThreadField;
}
