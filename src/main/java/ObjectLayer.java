/*
 * Keeps a NodeList of PointerActor objects sharing one background sprite. handlePointer reuses the
 * first actor whose state is 0, or else appends a new one. tick updates each actor and drops those
 * whose state turned -1, and paint draws them all at an offset. Each walk stops at tail itself
 * rather than waiting for the cursor to become null.
 */
import javax.microedition.lcdui.Graphics;

public final class ObjectLayer
{
    /**
     * Loaded once per layer and passed to every new PointerActor.
     */
    Sprite background = new Sprite(GameUtil.loadSprite(74, true));
    NodeList screens;

    ObjectLayer(Graphics g)
    {
        screens = new NodeList();
    }

    public final void release()
    {
        screens.reset();
        screens = null;
        background = null;
    }

    public final void update()
    {
        // Clears the list, idle actors included, so later pointers create new actors.
        screens.reset();
    }

    public final void handlePointer(int type, int x, int y)
    {
        PointerActor pointer;

        // Reuse the first idle actor if there is one
        for (screens.rewindToStart(); null != screens.cursor; screens.moveNext())
        {
            if (0 == ((Actor) (screens.cursor)).state)
            {
                screens.cursor.handleKey(100, type, x, y);
                return;
            }

            if (screens.cursor == screens.tail)
            {
                break;
            }
        }

        pointer = new PointerActor(background);
        pointer.handleKey(100, type, x, y);
        screens.add(pointer);
    }

    public final void tick()
    {
        screens.rewindToStart();
        while (null != screens.cursor)
        {
            screens.cursor.update();

            // Removing an actor already moves the cursor on
            if (-1 == ((Actor) (screens.cursor)).state)
            {
                screens.remove();
                continue;
            }

            if (screens.cursor == screens.tail)
	    {
		return;
	    }

            screens.moveNext();
        }
    }

    public final void paint(Graphics g, int x, int y)
    {
        for (screens.rewindToStart(); null != screens.cursor; screens.moveNext())
        {
            screens.cursor.paint(g, x, y);
            
            if (screens.cursor == screens.tail)
	    {
		return;
	    }
        }
    }
}
