// The plainest declaration a library fragment needs.
package unnamed;

import android.content.Context;

public class AlertParams {
   public final Context context;
   public Object customView, title, icon, message, positiveText, positiveListener, neutralText, neutralListener;
   public Object negativeText, negativeListener, items, adapter, inflater, onItemClickListener, keyListener;
   public boolean isSingleChoice;
   public int checkedItem;

   public AlertParams(Context context) {
      this.context = context;
   }
}
