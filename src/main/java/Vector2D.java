/**
 * A swinging arm for RopeSwing: a length (thousandths of a pixel) pointing at an angle in degrees
 * (0..359, on the 1000-scaled trig tables), with dx/dy the arm's end relative to its start. speed
 * is the angular speed; step() swings the arm like a pendulum about the angle it was made with,
 * and it comes to rest there with speed 0.
 */
final class Vector2D {
    int angle;
    int speed;
    int length;
    int dx;
    int dy;
    int restAngle;

    Vector2D(int angle, int length, int speed) {
        // angle indexes the 360-entry trig tables, so it has to be brought into 0..359 first.
        this.angle = GameUtil.normalizeAngle(angle);
        // The arm swings about the angle it was made with; rotate() never moves this rest angle.
        this.restAngle = this.angle;
        this.length = length;
        this.speed = speed;
        this.updateEnd();
    }

    /**
     * The tilt, in degrees, for a bend given in percent of a right angle; e.g. 40 gives 36.
     */
    static int angleOffset(int percent) {
        return percent * 90 / 100;
    }

    final void rotate(int delta) {
        this.angle = GameUtil.normalizeAngle(this.angle + delta);
        this.updateEnd();
    }

    /**
     * One tick of the swing. The pull toward the rest angle is a quarter of the gap, and a tenth
     * of the speed is lost each tick. A speed that rounds to 0 away from rest still creeps one
     * degree, so the arm always ends exactly at rest.
     */
    final void step() {
        // The gap from the current angle to the rest angle, taken the short way round (-180..179)
        int gap = (this.restAngle - this.angle + 540) % 360 - 180;
        // Integer division drops fractions toward zero: rest 10 and angle 350 give gap 20, so
        // speed 10 becomes (10 + 5) * 9 / 10 = 13.
        this.speed = (this.speed + gap / 4) * 9 / 10;
        if (0 == this.speed && 0 != gap) {
            this.speed = (0 < gap) ? 1 : -1;
        }
        this.rotate(this.speed);
    }

    private void updateEnd() {
        // The tables are 1000-scaled, so a table value of 1000 with length 2000 gives dx 2000.
        this.dx = GameUtil.cosTable[this.angle] * this.length / 1000;
        this.dy = GameUtil.sinTable[this.angle] * this.length / 1000;
    }
}
