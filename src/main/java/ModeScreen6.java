/**
 * Minigame 6.
 */
final class ModeScreen6 extends GameScreen3 {
    ModeScreen6(boolean flag) {
        interactive = flag;
    }
}
