/*
 * A stationary actor. Its world position is set once from the constructor and never changes, and
 * its release, update, paint and probe do nothing or return 0.
 */
import javax.microedition.lcdui.Graphics;

public final class FixedBlock extends Actor
{
    public FixedBlock(int startX, int startY)
    {
        this.baseX = startX;
        this.worldX = this.baseX;
        this.baseY = startY;
        this.worldY = this.baseY;
    }

    public final void release()
    {
    }

    public final int probe(int left, int top, int right, int bottom)
    {
        return 0;
    }

    public final void update()
    {
    }

    public final void paint(Graphics g, int offsetX, int offsetY)
    {
    }
}
