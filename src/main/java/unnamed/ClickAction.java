package unnamed;

import android.view.View;

/**
 * Runs a task on click; kind plays no part in the click.
 */
public final class ClickAction implements View.OnClickListener {
   public final int kind;
   public final Runnable task;

   public ClickAction(int kind, Runnable task) {
      this.kind = kind;
      this.task = task;
   }

   @Override
   public final void onClick(View view) {
      task.run();
   }
}
