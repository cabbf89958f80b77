// The plainest declaration a library fragment needs.
package unnamed;

public class LinkSpanInfo {
   public String text;
   public int start, end, index;
}
