package unnamed;

/** The end of the error shake: the dialog moves back to 0. */
public final class ShakeStep implements Runnable {
   public final PinPromptDialog dialog;
   public final int kind;

   public ShakeStep(PinPromptDialog dialog, int kind) {
      this.dialog = dialog;
      this.kind = kind;
   }

   @Override
   public final void run() {
      dialog.root.animate().translationX(0.0F).setDuration(50L);
   }
}
