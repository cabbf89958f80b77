/*
 * Collects the clickable spans of a text as LinkSpanInfo entries holding their text, bounds and
 * index, for later lookup by index.
 */
package unnamed;

import android.text.Spanned;
import android.text.style.ClickableSpan;

import java.util.ArrayList;
import java.util.Arrays;

public final class LinkSpanParser {
   public final ArrayList<LinkSpanInfo> links;

   public LinkSpanParser(Spanned spanned) {
      ArrayList<LinkSpanInfo> links = new ArrayList<>();
      int length = spanned.length();
      ClickableSpan[] spans = spanned.getSpans(0, length, ClickableSpan.class);
      spans.getClass();
      // a single span covering the whole text yields no links
      if (spans.length != 1 || (spanned.getSpanStart(spans[0]) != 0 || spanned.getSpanEnd(spans[0]) != spanned.length())) {
         if (spans.length > 1) {
            // Sorted with SpanOrderComparator; each entry's index records its position in this
            // sorted array.
            Arrays.sort(spans, new SpanOrderComparator(spanned));
         }

         int count = spans.length;

         for(int i = 0; i < count; ++i) {
            ClickableSpan span = spans[i];
            int start = spanned.getSpanStart(span);
            int end = spanned.getSpanEnd(span);
            // Empty spans and detached ones (start or end -1) are skipped but still use up an
            // index, so indices can have gaps: spans sorted as [0,4), [5,5), [6,9) give indices 0
            // and 2.
            if (start != end && start >= 0 && end >= 0 && start <= spanned.length() && end <= spanned.length()) {
               LinkSpanInfo info = new LinkSpanInfo();
               info.text = spanned.subSequence(start, end).toString();
               info.start = start;
               info.end = end;
               info.index = i;
               links.add(info);
            }
         }

      }
      this.links = links;
   }

   /**
    * Linear search by recorded index; returns null when no entry has it, such as the index of a
    * skipped span.
    */
   public final LinkSpanInfo findByIndex(int index) {
      for(LinkSpanInfo info : this.links) {
         if (info.index == index) {
            return info;
         }
      }

      return null;
   }
}
