/*
 * Runs the camera snapshot step and shares it with GameScreen through static fields. The
 * constructor loads the two mask images once. drawLoading is called each frame and shows a waiting
 * message until MediaManager reports ready. After that it draws a prompt once and acts on
 * pendingKey: it stores a captured picture in photo and moves the current screen to state 1012 or
 * 1000, or it drops the picture on the cancel keys. drawMenu draws the yes/no question and
 * highlights the answer held in selectedOption.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public final class CameraScreen extends GameUtil
{        
    /**
     * Set true on the first frame MediaManager.isReady() answers true. That frame draws nothing,
     * and every later call takes the ready branch.
     */
    static boolean initDone;
    /**
     * Key code that drawLoading acts on in the ready branch. It goes back to 0 after each ready
     * frame, so a press is handled once.
     */
    static int pendingKey;
    /**
     * Holds 0 or 1. GameScreen flips it with left/right and treats 0 on select as accepting the
     * camera.
     */
    static int selectedOption;
    static boolean showingFirstMessage;
    /**
     * Its size sets the crop region GameScreen cuts from photo, and its opaque black pixels mark
     * what becomes transparent. maskImage2 is the guide GameScreen draws at (maskX - 10, maskY -
     * 20) while the crop is placed.
     */
    static Image maskImage;
    static Image maskImage2;
    /**
     * Non-null while a snapshot exists. GameScreen then draws it over the player and skips several
     * player reactions.
     */
    static Image photo;
    /**
     * Limits the full-screen clear and the prompt to the first ready frame; later frames only
     * redraw the soft keys.
     */
    static boolean promptDrawn;
    static boolean snapshotConfirmed = false;
    public CameraScreen()
    {
        // Both masks load together, only when maskImage is null. An IOException is printed and not
        // rethrown, so construction still finishes.
        if(maskImage == null)
        {
            try
            {
                maskImage = Image.createImage("/mask"); 
                maskImage2 = Image.createImage("/mask2"); 
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setSoftKeys(2, 3);
    }
    
    static void drawLoading(Graphics g)
    {
        if(!initDone)
        {
            // Returning here skips drawing for this one frame; the next call goes to the ready
            // branch.
            if(MediaManager.isReady())
            {
                initDone = true;
                return;
            }
            
            // Black full screen with text 110 centred, wrapped within 95% of the width and 60% of
            // the height.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            
            textRenderer.reset();
            textRenderer.setColor(2);
            textRenderer.drawText(g, 110, centerX, centerY, screenWidth * 95 / 100, screenHeight * 60 / 100, 3, false);
        }
        else if(initDone)
        {
            if(!promptDrawn)
            {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                
                textRenderer.reset();
                textRenderer.setColor(2);
                // Prompt text 109 is centred at 86% of the screen height.
                textRenderer.drawText(g, 109, centerX, (screenHeight * 86) / 100, (90 * screenWidth) / 100, (screenHeight * 30) / 100, 3, false);
                
                promptDrawn = true;
            }
            
            setSoftKeys(2, 3);
            drawSoftKeys();
            // An empty clip means nothing else drawn through g in this frame shows.
            g.setClip(0, 0, 0, 0);
            switch(pendingKey)
            {
            // Select keys (-5, -6) capture: the picture goes to photo, capture stops, and the
            // frame time is stamped even if capture threw.
            case -5:
            case -6:
                {
                	try
                	{
                		photo = MediaManager.captureImage();
                		MediaManager.stopCapture();
                		Thread.yield();
                	} 
                	catch(Exception e)
                	{
                		//publish the error
                		e.printStackTrace();
                	}
                	
                	MediaManager.frameTime = System.currentTimeMillis();
                    // releasePlayer (MediaManager.stopCapture) sets snapshotConfirmed, so a photo goes on
                    // to the state change below; only a failed snapshot restarts the camera here.
                    if(!snapshotConfirmed)
                    {
                        try
                        {
                            MediaManager.stopCapture();
                            Thread.yield();

                            snapshotConfirmed = false;
                            MediaManager.startCapture(GloftRRR3.instance, GameCanvas.midlet);
                        } 
                        catch(Exception exception)
                        {
                            exception.printStackTrace();
                            GameCanvas.currentScreen.setState(1000);
                        }
                    }                	
                	
                    // A confirmed snapshot goes to state 1012, where GameScreen lets the player
                    // place the mask, only when GameCanvas.bonusScreen is set; otherwise it goes
                    // to state 1000.
                    if(GameCanvas.bonusScreen && snapshotConfirmed)
                    {
                        GameCanvas.currentScreen.setState(1012);
                    }
                    else if(snapshotConfirmed)
    				{
    					GameCanvas.currentScreen.setState(1000);	 
    				}
                }
                break;           
            // Cancel keys (126, -7) drop any photo, stop capture and return to state 1000 with
            // soft keys 1 and 4.
            case 126:
            case -7:
                {
                    photo = null; 
                    try 
                    {
                    	MediaManager.stopCapture();	                        
                    } 
                    catch (MediaException e) 
                    {	                
                    	e.printStackTrace();	
                    }
                    GameCanvas.currentScreen.setState(1000);	
                    GameUtil.setSoftKeys(1, 4);
                }
                break;           
            default: 
                break;
            }
            pendingKey = 0;
        }
    }
    
    /**
     * Lays out a panel inset 8 px at the sides and 30 px at top and bottom; on a 240x320 screen
     * that is 224x260, with the 50 px yes/no control at y 270. The first message wraps at
     * snapWidth - 10, the second at the narrower snapWidth - 50.
     */
    final void drawMenu(Graphics g, boolean showFirstMessage)
    {          	            
        int snapWidth = screenWidth - 16;
        int snapHeight = screenHeight - 30 - 30;
        
        drawBackground(0, 0, screenWidth, screenHeight, false, true);
        
        drawPanel(8, 30, snapWidth, snapHeight, 2);
        
        textRenderer.reset();
        textRenderer.setColor(2);
        if(showFirstMessage)
        {
            textRenderer.drawText(g, TextRenderer.getText(112), centerX, 30 + 10, snapWidth - 10, snapHeight - 20, 17, false);
        }
        else
        {
        	textRenderer.drawText(g, TextRenderer.getText(113), centerX, 30 + 10, snapWidth - 50, snapHeight - 20, 17, false);
        }
        
        showingFirstMessage = showFirstMessage;
        
        drawYesNo
        (
		GameUtil.centerX - (50 >> 1), 
		30 + snapHeight - 20, 
		50,
        selectedOption       	
		);
        			
    }
}
