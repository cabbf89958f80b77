// Stand-in for AndroidX AppCompat: only the members the app's code calls.
package androidx.appcompat.app;

import android.content.Context;
import android.util.AttributeSet;

public class AlertController$RecycleListView extends android.widget.ListView {
   public AlertController$RecycleListView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }
}
