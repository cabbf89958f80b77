package unnamed;

/** Disarms the double-tap detector once its wait is over. */
public final class RunnableTask implements Runnable {
   public final int kind;
   public final DoubleTapDetector detector;

   public RunnableTask(int kind, DoubleTapDetector detector) {
      this.kind = kind;
      this.detector = detector;
   }

   @Override
   public final void run() {
      detector.waitingForSecondTap = false;
   }
}
