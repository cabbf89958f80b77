/*
 * Wraps a drawable so that drawing and visibility drive a ControllerHolder. Visibility changes
 * reach the holder before the wrapped drawable sees them. Each draw while visible first attaches a
 * holder that isn't attached yet, logging that case, then draws the wrapped drawable and finally
 * the overlay on the same bounds.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class ControllerDrawable extends WrappingDrawable {
   public Drawable overlay;
   public ControllerHolder controller;

   public ControllerDrawable(Drawable drawable) {
      super(drawable);
   }

   @Override
   public final int getIntrinsicHeight() {
      // -1 reports no intrinsic size, so containers size this drawable from its bounds.
      return -1;
   }

   @Override
   public final int getIntrinsicWidth() {
      return -1;
   }

   @Override
   public final boolean setVisible(boolean visible, boolean restart) {
      ControllerHolder holder = this.controller;
      if (holder != null) {
         holder.onVisibilityChanged(visible);
      }

      return super.setVisible(visible, restart);
   }

   @Override
   public final void draw(Canvas canvas) {
      if (this.isVisible()) {
         ControllerHolder holder = this.controller;
         if (holder != null && !holder.attached) {
            DebugLog.report(BaseController.class, "%x: Draw requested for a non-attached controller %x. %s", System.identityHashCode(holder), System.identityHashCode(holder.hierarchy), holder.toString());
            holder.forceAttach = true;
            holder.visible = true;
            holder.attach();
         }

         super.draw(canvas);
         Drawable overlay = this.overlay;
         if (overlay != null) {
            overlay.setBounds(this.getBounds());
            overlay.draw(canvas);
         }

      }
   }
}
