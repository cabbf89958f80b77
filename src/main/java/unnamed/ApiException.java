package unnamed;

/** A server answer that is not a success: its HTTP status, message and error code. */
public final class ApiException extends RuntimeException {
   public final int code;
   public final String errorCode;

   public ApiException(int code, String message) {
      this(message, "", code);
   }

   public ApiException(String message, String errorCode, int code) {
      super(message);
      this.code = code;
      this.errorCode = errorCode;
   }
}
