package unnamed;

import java.net.URI;

public final class UrlValidator {
   /** A well-formed https URL with a host. */
   public static boolean isValid(String url) {
      try {
         URI uri = new URI(url);
         return "https".equals(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isEmpty();
      } catch (Exception e) {
         return false;
      }
   }
}
