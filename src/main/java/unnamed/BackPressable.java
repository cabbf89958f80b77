package unnamed;

/** The default back handling, for when JS does not take the press. */
public interface BackPressable {
   void backPressedFallback();
}
