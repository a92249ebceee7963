/**
 * A point in space for PointRing: x, y, z in pixels (z is the depth away from the viewer), and
 * screenX, screenY where Projection.project puts it on the screen.
 */
final class Point3D {
    int x;
    int y;
    int z;
    /**
     * screenX and screenY hold stale values until project has run on the point.
     */
    int screenX;
    int screenY;
}
