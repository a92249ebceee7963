/**
 * Minigame 7.
 */
final class ModeScreen7 extends GameScreen3 {
    ModeScreen7(boolean flag) {
        interactive = flag;
    }
}
