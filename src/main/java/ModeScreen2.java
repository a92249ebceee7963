/**
 * Minigame 2.
 */
final class ModeScreen2 extends GameScreen3 {
    ModeScreen2(boolean flag) {
        interactive = flag;
    }
}
