/*
 * Builds a ring of 20 three-dimensional points at one depth, placed at angles 0, 18, ..., 342
 * through Engine's ring helpers and sine and cosine tables, and draws it as a closed thick
 * outline. Points are set in the constructor or by rebuild, then projected to screen coordinates
 * by normalize through Projection.project. normalize must run before draw, because draw reads only
 * screenX and screenY.
 */
import javax.microedition.lcdui.Graphics;

final class PointRing
{
    Point3D[] points;
    int centerX;
    int centerY;
    int angle;
    int offset;

    public PointRing(int centerX, int centerY, int depth, int angle)
    {
        this.points = new Point3D[20];
        this.angle = 0;
        this.centerY = centerY;
        this.centerX = centerX;
        this.angle = angle;
        this.offset = 0;
        int index = 0;
        while (index < 20)
        {
            this.points[index] = new Point3D();
            this.setPoint(index, depth, index * 18);
            index++;
        }
    }

    final void rebuild(int centerY, int depth)
    {
        this.centerY = centerY;
        int index = 0;
        while (index < 20)
        {
            // Adds the stored offset to every point's angle, turning the whole ring by the same
            // amount. The angle is normalised by Engine before it is used.
            this.setPoint(index, depth, Engine.normalizeAngle((index * 18) + this.offset));
            index++;
        }
    }

    private void setPoint(int index, int depth, int pointAngle)
    {
        this.points[index].x = Engine.ringX(Engine.cosTable, pointAngle, this.centerY);
        this.points[index].y = Engine.ringY(Engine.sinTable, pointAngle, this.centerY);
        this.points[index].z = depth;
    }

    final void normalize()
    {
        Projection.project(this.points);
    }

    final void draw(Graphics g)
    {
        int index = 0;
        while (index < 20)
        {
            // The last point joins back to the first to close the ring.
            if (index == 19)
            {
                g.drawLine(this.points[index].screenX, this.points[index].screenY, this.points[0].screenX, this.points[0].screenY);
                // Each edge is drawn three times, shifted by one pixel diagonally each way, to
                // thicken it.
                g.drawLine(this.points[index].screenX + 1, this.points[index].screenY + 1, this.points[0].screenX + 1, this.points[0].screenY + 1);
                g.drawLine(this.points[index].screenX - 1, this.points[index].screenY - 1, this.points[0].screenX - 1, this.points[0].screenY - 1);
            }
            else
            {
                g.drawLine(this.points[index].screenX, this.points[index].screenY, this.points[index + 1].screenX, this.points[index + 1].screenY);
                g.drawLine(this.points[index].screenX + 1, this.points[index].screenY + 1, this.points[index + 1].screenX + 1, this.points[index + 1].screenY + 1);
                g.drawLine(this.points[index].screenX - 1, this.points[index].screenY - 1, this.points[index + 1].screenX - 1, this.points[index + 1].screenY - 1);
            }
            index++;
        }
    }
}
