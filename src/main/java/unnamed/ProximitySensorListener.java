/*
 * Turns each sensor reading into a ProximityEvent posted on handler, flagged true or false by two
 * thresholds.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

public final class ProximitySensorListener implements SensorEventListener {
   public SensorCallback callback;
   public Handler handler;

   @Override
   public final void onAccuracyChanged(Sensor sensor, int accuracy) {
   }

   @Override
   public final void onSensorChanged(SensorEvent event) {
      Handler handler = this.handler;
      float value = event.values[0];
      // Readings at or below 45 post true, readings at or above 450 post false, and values in
      // between, such as 100, post nothing. handler must be set before readings arrive.
      if (value <= 45.0F) {
         handler.post(
            new ProximityEvent(
               this, true, 0
            )
         );
      } else if (value >= 450.0F) {
         handler.post(
            new ProximityEvent(
               this, false, 0
            )
         );
      }
   }
}
