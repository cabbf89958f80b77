// The plainest declaration a library fragment needs.
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;

/**
 * Collects a dialog's settings in public fields before they are applied; nothing here checks or
 * copies them.
 */
public class AlertParams {
   public final Context context;
   public View customView;
   public CharSequence title;
   public Drawable icon;
   /**
    * The texts are plain Strings, while title is a CharSequence and so may carry styling.
    */
   public String message, positiveText, neutralText, negativeText;
   public OnButtonClickListener positiveListener, neutralListener, negativeListener;
   public CharSequence[] items;
   public ListAdapter adapter;
   public LayoutInflater inflater;
   public DialogInterface.OnClickListener onItemClickListener;
   public KeyEventListener keyListener;
   /**
    * Both default to false and 0, so the first item counts as checked unless checkedItem is set.
    */
   public boolean isSingleChoice;
   public int checkedItem;

   public AlertParams(Context context) {
      this.context = context;
   }
}
