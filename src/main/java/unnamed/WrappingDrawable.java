// The plainest declaration a library fragment needs.
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

/**
 * A Drawable that passes drawing, alpha, color filter and opacity through to the drawable it
 * wraps.
 */
public class WrappingDrawable extends Drawable {
   public final Drawable current;

   public WrappingDrawable(Drawable current) {
      this.current = current;
   }

   @Override
   public void draw(Canvas canvas) {
      current.draw(canvas);
   }

   @Override
   public void setAlpha(int alpha) {
      current.setAlpha(alpha);
   }

   @Override
   public void setColorFilter(ColorFilter filter) {
      current.setColorFilter(filter);
   }

   @Override
   public int getOpacity() {
      // Reports the wrapped drawable's own opacity, so a translucent inner drawable makes this one
      // translucent too.
      return current.getOpacity();
   }
}
