/*
 * Moves an actor horizontally by swingSpeed each update, and for kinds 4 and 6 also bobs it
 * vertically. swingOffset steps by 5 and turns once it passes 70 in either direction, so it spans
 * -75 to 75. screenY gets that value divided by 5 for kind 4 (up to 15 px) or by 10 for kind 6 (up
 * to 7 px). paint draws nothing and getScore always returns 0.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneItem extends Actor
{        
    int  swingSpeed;
    int  swingVelocity;
    int  swingOffset;  
            
    public SceneItem(int startX, int startY, int speed, int type)
    {    	
        this.worldX = startX;
        screenX = startX;
        this.worldY = startY;
        screenY = startY;
        this.swingSpeed = speed;
        this.kind = type;
        swingVelocity = 5;
        swingOffset = -70;
    }
    
    public final void onStart()
    {    	
    }
         
    public final int getScore(int x1, int y1, int x2, int y2)
    {
        return 0;
    }                                     
         
    public final void update()
    {
        worldX += swingSpeed;
        
        if(4 == kind 
        		|| 
        		6 == kind)
        {
	        swingOffset += swingVelocity;
	        if(70 < swingOffset)
	        {
	            swingVelocity = -5;
	        }
	        if(-70 > swingOffset)
	        {
	            swingVelocity = 5;
	        }
        }
        
        screenX = worldX;
        if(4 == kind)
        {       
            screenY = worldY + swingOffset / 5;	        	        
        }
        else if(6 == kind)
    	{
            screenY = worldY + swingOffset / 10; 
    	}
    }
    
    public final void paint(Graphics g, int offsetX, int offsetY)
    {
    }
}
