/**
 * Minigame 11.
 */
final class ModeScreen11 extends GameScreen3 {
    ModeScreen11(boolean flag) {
        interactive = flag;
    }
}
