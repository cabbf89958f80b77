package unnamed;

import android.widget.CompoundButton;

/** Keeps the biometric switch's state for the PIN setup. */
public final class LockSwitchListener implements CompoundButton.OnCheckedChangeListener {
   public final boolean[] biometric;

   public LockSwitchListener(boolean[] biometric) {
      this.biometric = biometric;
   }

   @Override
   public final void onCheckedChanged(CompoundButton button, boolean checked) {
      biometric[0] = checked;
   }
}
