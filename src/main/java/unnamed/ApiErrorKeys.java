package unnamed;

public final class ApiErrorKeys {
   public static String concat(String a, String b) {
      return a + b;
   }

   /** The JS error code of an HTTP status, e.g. 404 with "api_" gives "api_404". */
   public static String keyFor(int code, String prefix) {
      return prefix + code;
   }
}
