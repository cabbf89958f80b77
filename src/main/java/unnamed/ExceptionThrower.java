/*
 * Groups static helpers that build a message and throw, plus a ResultTransformer whose transform
 * picks a TransportRegistrar factory by kind. Every static throw helper throws on each path, so a
 * caller's statement after the call is never reached, as with the return in
 * ForwardingReadSource.read. Most messages append the arguments straight after the prefix, with no
 * separator.
 */
package unnamed;

import com.facebook.react.bridge.UnexpectedNativeTypeException;
import com.google.firebase.datatransport.TransportRegistrar;

import java.io.IOException;

public final class ExceptionThrower implements ResultTransformer {
   public final int kind;

   public ExceptionThrower(int kind) {
      this.kind = kind;
   }

   public static void throwIllegalArgument() {
      throw new IllegalArgumentException();
   }

   public static void throwIllegalStateWithIndex(int k, String what) {
      what = new StringBuilder(what).append(k).toString();
      throw new IllegalStateException(what);
   }

   public static void throwIllegalState(Object what) {
      // A null argument throws NullPointerException from toString instead of the
      // IllegalStateException.
      throw new IllegalStateException(what.toString());
   }

   public static void throwUnexpectedNativeType(Object key, Object from, Object to) {
      String message = new StringBuilder().append("Value for ").append(key).append(" cannot be cast from ").append(from).append(to).toString();
      throw new UnexpectedNativeTypeException(message);
   }

   public static void throwIllegalStateWithObjects(Object a, Object b, String what) {
      what = new StringBuilder(what).append(a).append(b).toString();
      throw new IllegalStateException(what);
   }

   public static void throwIllegalStateMessage(String message) {
      throw new IllegalStateException(message);
   }

   // Throws the checked IOException without declaring it.
   public static void throwIoException(String message, Object cause) {
      try {
         throw new IOException(new StringBuilder(message).append(cause).toString());
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public static void throwRuntimeWithCause(String message, Throwable cause) {
      throw new RuntimeException(message, cause);
   }

   public static void throwCheckedWithContext(Object kind, Object format, String arg) {
      throw new ContextException(new StringBuilder(arg).append(kind).append(format).toString(), 0);
   }

   public static void throwIllegalStateWithContext(Object _class, Object id, String msg) {
      msg = new StringBuilder(msg).append(_class).append(id).toString();
      throw new IllegalStateException(msg);
   }

   public static void throwIllegalArgumentWithContext(Object a, Object b, String msg) {
      throw new IllegalArgumentException(new StringBuilder(msg).append(a).append(b).toString());
   }

   public static void throwRuntimeWithContext(Object key, Object code, String message) {
      // For message "Key ", key "a" and code 3 the text is "Key a#3".
      throw new RuntimeException(new StringBuilder(message).append(key).append("#").append(code).toString());
   }

   @Override
   public Object transform(ComponentLookup container) {
      // Kind 10 uses c, kind 11 uses b, and any other kind falls back to a.
      switch(this.kind) {
      case 10:
         return TransportRegistrar.c(container);
      case 11:
         return TransportRegistrar.b(container);
      default:
         return TransportRegistrar.a(container);
      }
   }

   /**
    * The cast to T is erased, so the throwable is rethrown as it is while T is inferred as
    * unchecked at the call site; the RuntimeException return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
