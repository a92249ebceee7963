/**
 * Perspective projection of Point3D points onto the 240x320 screen, with the viewer in front of
 * the screen centre: a point at depth 0 keeps its size, and deeper points shrink toward the centre.
 */
final class Projection {
    /**
     * Distance from the viewer's eye to the screen plane, in pixels.
     */
    static final int FOCAL = 256;

    static void project(Point3D[] points) {
        for (int i = 0; i < points.length; i++) {
            Point3D p = points[i];
            int distance = FOCAL + p.z;
            // A point at or behind the eye is drawn as if it were on the nearest plane
            if (distance < 1) {
                distance = 1;
            }
            // Multiplying before dividing keeps precision: z 256 gives a distance of 512, so x 100
            // lands 50 pixels right of centre. The division truncates toward zero.
            p.screenX = GameUtil.centerX + p.x * FOCAL / distance;
            p.screenY = GameUtil.centerY + p.y * FOCAL / distance;
        }
    }
}
