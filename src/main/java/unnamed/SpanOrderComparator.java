// The plainest declaration a library fragment needs.
package unnamed;

import android.text.Spanned;
import android.text.style.ClickableSpan;

import java.util.Comparator;

public class SpanOrderComparator implements Comparator<ClickableSpan> {
   public final Spanned spanned;

   public SpanOrderComparator(Spanned spanned) {
      this.spanned = spanned;
   }

   @Override
   public int compare(ClickableSpan a, ClickableSpan b) {
      // Orders spans by their start in the text: a span at 3 sorts before one at 10, since 3 minus
      // 10 is negative.
      return spanned.getSpanStart(a) - spanned.getSpanStart(b);
   }
}
