/**
 * Minigame 0.
 */
final class ModeScreen0 extends GameScreen3 {
    ModeScreen0(boolean flag) {
        interactive = flag;
    }
}
