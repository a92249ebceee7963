/**
 * Minigame 10.
 */
final class ModeScreen10 extends GameScreen3 {
    ModeScreen10(boolean flag) {
        interactive = flag;
    }
}
