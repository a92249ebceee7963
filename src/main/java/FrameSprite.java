/*
 * Actor that shows one animation index of a Sprite at its world position, and setAnimation must
 * run first. update advances that index each frame. paint subtracts the view offset and divides by
 * 1000, so positions are kept at 1000 times pixel scale: worldX 52000 with offset 2000 draws at x
 * 50.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameSprite extends Actor
{        
    FrameSprite()
    {
    }
    
    FrameSprite(int startX, int startY)
    {
        worldX = startX;
        worldY = startY;
    }
        
    int frameIndex;        
    Sprite animation;
    
    public final void setAnimation(Sprite sprite, int i)
    {
        frameIndex = i;
        animation = sprite;
    }
    
    final void onStart()
    {
    }
        
    public final void update() 
    {        
        animation.updateAnimation(frameIndex);        
    }

    public final void paint(Graphics g, int offsetX, int offsetY)
    {                
        animation.drawFrame(g, frameIndex, (worldX - offsetX) / 1000, (worldY - offsetY) / 1000, 20);        
    }
}
