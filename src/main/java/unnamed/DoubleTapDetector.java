package unnamed;

/** Armed by a first "R" key; a second one while armed reloads. */
public final class DoubleTapDetector {
   public boolean waitingForSecondTap;
}
