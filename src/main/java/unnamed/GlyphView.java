/*
 * Draws a filled placeholder shape that scales with the view's size. The shape depends on kind,
 * and the color is fixed at construction.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** A plain placeholder glyph: kind 0 (the lock) a square, kind 1 (the fingerprint) a circle. */
public final class GlyphView extends View {
   public final int kind;
   private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

   public GlyphView(Context context, int kind, int color) {
      super(context);
      this.kind = kind;
      paint.setColor(color);
   }

   @Override
   protected final void onDraw(Canvas canvas) {
      float w = getWidth();
      float h = getHeight();
      // Any kind other than 0 draws the circle.
      if (kind == 0) {
         // The inset is 20% on each side. On a 100×60 view this gives the rect from (20,12) to
         // (80,48).
         canvas.drawRect(w * 0.2F, h * 0.2F, w * 0.8F, h * 0.8F, paint);
      } else {
         // The radius is 40% of the shorter side. On 100×60 that is 24, centered at (50,30), so
         // the circle fits inside.
         canvas.drawCircle(w / 2, h / 2, Math.min(w, h) * 0.4F, paint);
      }
   }
}
