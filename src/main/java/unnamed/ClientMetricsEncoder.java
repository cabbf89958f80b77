/*
 * Its encode method always throws: NullPointerException for a null value and ClassCastException
 * otherwise; class loading calls FieldName.of.
 */
package unnamed;

public final class ClientMetricsEncoder implements ValueEncoder {
   public static final ClientMetricsEncoder INSTANCE = new ClientMetricsEncoder();

   @Override
   public final void encode(Object value, Object context) {
      value.getClass();
      throw new ClassCastException();
   }

   static {
      FieldName.of("clientMetrics");
   }
}
