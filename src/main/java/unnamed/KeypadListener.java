/*
 * Callback that receives the entered PIN as a string once the keypad submits it.
 */
package unnamed;

public interface KeypadListener {
   void onPinEntered(String pin);
}
