// The plainest declaration a library fragment needs.
package unnamed;

import android.view.View;
import android.widget.AdapterView;

public class ListItemClickListener implements AdapterView.OnItemClickListener {
   /**
    * Neither argument is kept, so a listener made this way holds no state.
    */
   public ListItemClickListener(AlertParams params, DialogController controller) {
   }

   /**
    * As shown, a click on any item changes nothing and calls nothing.
    */
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
   }
}
