/**
 * Minigame 1.
 */
final class ModeScreen1 extends GameScreen3 {
    ModeScreen1(boolean flag) {
        interactive = flag;
    }
}
