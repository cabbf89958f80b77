// The plainest declaration a library fragment needs.
package unnamed;

import android.content.DialogInterface;

public interface KeyEventListener extends DialogInterface.OnKeyListener {
}
