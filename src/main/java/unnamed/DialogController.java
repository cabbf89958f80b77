// The plainest declaration a library fragment needs.
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class DialogController {
   /**
    * These hold a dialog's content and views; nothing in this class fills them, so they stay null
    * or 0 until set from outside.
    */
   public View customView;
   public CharSequence title, message;
   public TextView titleView, messageView;
   public Drawable icon;
   public ImageView iconView;
   public int listLayout, itemLayoutChecked, itemLayoutSingle, checkedItem;
   public ListAdapter listAdapter;
   public ListView listView;

   /**
    * The body is empty, so the button text and listener passed in are not kept.
    */
   public void setButton(int which, CharSequence text, OnButtonClickListener listener) {
   }
}
