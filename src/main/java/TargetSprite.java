/*
 * Target actor drawn through its ModeScreen4 owner, starting live in state 2. hitTest switches it
 * to state 15 when a point lies within 25 px, meaning a squared distance below 625: 24 px hits and
 * 25 px does not. update then counts 5 explosion frames and sets state -1, after which paint draws
 * nothing. hitTest returns false outside state 2, so each target is hit at most once.
 */
import javax.microedition.lcdui.Graphics;

public final class TargetSprite extends Actor
{        
	ModeScreen4 owner;
	
    TargetSprite(ModeScreen4 owner, int startX, int startY)
    {
    	this.owner = owner;
        this.worldX = startX;
        this.screenX = startX;
        this.worldY = startY;
        this.screenY = startY;        
        state = 2;        
        hitFrames = 0;
    }
    
    final void onStart()
    {
    }
        
    public final void update()
    {
        if(15 == state)
        {
            hitFrames++;
            if(hitFrames >= 5)
            {                
                state = -1;
            }
        }                
    }

    public final void paint(Graphics g, int offsetX, int offsetY)
    {              
        if(15 == state)
        {
            owner.drawExplosion((screenX - offsetX), screenY - offsetY, hitFrames);           
            return;
        }
        if(2 == state)
        {
    		owner.drawTarget ((screenX - offsetX), (screenY - offsetY));
            
        }                
    }
  
    int hitFrames;  
    
    private static int squaredDistance(int x1, int y1, int x2, int y2)
    {
        int i;
        i = 0;
        i = i + ((x2 - x1) * (x2 - x1));
        return i + ((y2 - y1) * (y2 - y1));
    }
    
    public final boolean hitTest(int px, int py)
    {
        if(2 != state)
        {
            return false;
        }
        // Comparing squared values avoids a square root.
        if(625 > squaredDistance(screenX, screenY, px, py))
        {            
            state = 15;
            return true;            
        }
        return false;
    }
}
