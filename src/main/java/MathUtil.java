/**
 * Minigame 4: shooting the targets on the road. Also the angle helper Pendulum uses.
 */
final class MathUtil extends GameScreen3 {
    MathUtil(boolean flag) {
        interactive = flag;
    }

    /** The angle of the vector (x, y) in degrees, 0..359, from the trig tables. */
    static int angleOf(int x, int y) {
        if (x == 0 && y == 0)
            return 0;
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 360; a++) {
            long dot = (long) x * GameUtil.cosTable[a] + (long) y * GameUtil.sinTable[a];
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    final void drawTarget(int x, int y) {
        drawSprite(x, y);
    }

    final void drawExplosion(int x, int y, int frame) {
        drawEffectAt(x, y, frame);
    }
}
