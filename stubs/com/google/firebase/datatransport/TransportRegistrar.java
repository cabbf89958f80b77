// Stand-in for Firebase datatransport: only the members the app's code calls.
package com.google.firebase.datatransport;

public class TransportRegistrar {
   public static Object a(Object container) {
      return null;
   }

   public static Object b(Object container) {
      return null;
   }

   public static Object c(Object container) {
      return null;
   }
}
