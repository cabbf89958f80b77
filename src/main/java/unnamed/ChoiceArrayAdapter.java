// The plainest declaration a library fragment needs.
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

public class ChoiceArrayAdapter extends ArrayAdapter<CharSequence> {
   public ChoiceArrayAdapter(Context context, int resource, int textViewId, CharSequence[] items) {
      super(context, resource, textViewId, items);
   }
}
