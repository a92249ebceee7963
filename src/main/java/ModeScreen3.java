/**
 * Minigame 3.
 */
final class ModeScreen3 extends GameScreen3 {
    ModeScreen3(boolean flag) {
        interactive = flag;
    }
}
