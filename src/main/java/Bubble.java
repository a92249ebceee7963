/*
 * Runs one shrinking-ring prompt as an Actor: a filled circle stays at a world point while a ring
 * closes in on it by speed pixels per update. When the ring reaches zero, the bubble takes the
 * level's damage from the GameScreen's health, counts a streak and may start a player reaction. It
 * then shows rising text and marks itself for removal. The inherited state is the lifecycle (0
 * new, 1 live, -1 remove), and the own state field, which hides it, is the phase (0 closing, 1 pop
 * text, 2 animation).
 */
import javax.microedition.lcdui.Graphics;

public final class Bubble extends Actor
{

    /**
     * The ring starts distance pixels out, and screenX/screenY hold its top-left corner for
     * drawArc. A player bubble starts animation 0 of the one-shot sprite at once, so the current
     * screen must be a GameScreen.
     */
    public Bubble(int px, int py, int spd, int distance, int startRadius, int version, boolean isPlayerBubble, int enemyAnimIdx)
    {
        this.isPlayerBubble = isPlayerBubble;
        animIndex = enemyAnimIdx;
        if(this.isPlayerBubble)
            ((GameScreen)GameCanvas.currentScreen).oneShotSprite.play(0, 1, false);
        worldX = px;
        worldY = py;
        screenX = px - distance;
        screenY = py - distance;
        targetRadius = distance;
        radius = startRadius;
        speed = spd;
        super.state = 0;
        state = 0;
    }

    public final void onRemove()
    {
    }

    public final void update()
    {
        // The first update only moves the lifecycle from 0 to 1; paint skips lifecycle 0, so
        // nothing is drawn before one update.
        switch(super.state)
        {
        case 0: // '\0'
            super.state = 1;
            break;

        case 1: // '\001'
            switch(state)
            {
            case 0: // '\0'
                // The corner follows the radius so the ring stays centred: with worldX 100,
                // targetRadius 30 and speed 4, the new radius is 26 and the left edge is at 74.
                targetRadius -= speed;
                screenX = worldX - targetRadius;
                screenY = worldY - targetRadius;
                if(targetRadius <= 0)
                {
                    state = 1;
                    popped = true;
                    ((GameScreen)GameCanvas.currentScreen).previousHealth = ((GameScreen)GameCanvas.currentScreen).health;
                    ((GameScreen)GameCanvas.currentScreen).health -= ((GameScreen)GameCanvas.currentScreen).levelTable[((GameScreen)GameCanvas.currentScreen).levelIndex][0];
                    ((GameScreen)GameCanvas.currentScreen).streak++;
                    if(((GameScreen)GameCanvas.currentScreen).streak >= 3)
                    {
                        ((GameScreen)GameCanvas.currentScreen).health -= ((GameScreen)GameCanvas.currentScreen).levelTable[((GameScreen)GameCanvas.currentScreen).levelIndex][0] * 2;
                        ((GameScreen)GameCanvas.currentScreen).streak = 0;
                        // The reaction plays only with no photo held and shakeTimer at 8 or more;
                        // zeroing it makes the next reaction wait again.
                        if(CameraScreen.photo == null && ((GameScreen)GameCanvas.currentScreen).shakeTimer >= 8)
                        {
                            ((GameScreen)GameCanvas.currentScreen).shakeTimer = 0;
                            if(GameUtil.random(2) == 0)
                            {
                                ((GameScreen)GameCanvas.currentScreen).playerAnim = 4;
                                ((GameScreen)GameCanvas.currentScreen).player.play(4, 28, false);
                            } else
                            {
                                ((GameScreen)GameCanvas.currentScreen).playerAnim = 3;
                                ((GameScreen)GameCanvas.currentScreen).player.play(3, 27, false);
                            }
                        }
                    } else
                    if(CameraScreen.photo == null)
                    {
                        if(GameUtil.random(2) == 0)
                            ((GameScreen)GameCanvas.currentScreen).playerAnim = 5;
                        else
                            ((GameScreen)GameCanvas.currentScreen).playerAnim = 6;
                        ((GameScreen)GameCanvas.currentScreen).player.play(5, 29, false);
                    }
                }
                break;

            case 1: // '\001'
                popTimer++;
                // The pop text lasts 8 updates (popTimer 1 to 8) before the lifecycle turns -1.
                if(popTimer > 7)
                    super.state = -1;
                break;

            case 2: // '\002'
                popTimer++;
                // In phase 2 a player bubble lasts 6 updates, while an enemy one waits for the
                // player sprite's animIndex animation to finish.
                if(isPlayerBubble)
                {
                    if(popTimer > 5)
                        super.state = -1;
                } else
                if(((GameScreen)GameCanvas.currentScreen).player.isDone(animIndex))
                    super.state = -1;
                break;
            }
            break;
        }
    }

    public final void paint(Graphics g, int dx, int dy)
    {
        if(0 == super.state)
            return;
        // Phase 2 steps the shared animation inside paint, so it advances with drawing rather than
        // with update.
        if(state == 2)
        {
            if(isPlayerBubble)
            {
                ((GameScreen)GameCanvas.currentScreen).oneShotSprite.updateAnimation(0);
                ((GameScreen)GameCanvas.currentScreen).oneShotSprite.drawAnimation(g, 0, worldX, worldY);
            } else
            {
                ((GameScreen)GameCanvas.currentScreen).player.updateAnimation(animIndex);
                ((GameScreen)GameCanvas.currentScreen).player.drawAnimation(g, animIndex, worldX, worldY);
                GameUtil.primaryFont.setColor(1);
                GameUtil.primaryFont.drawText(g, 211, worldX, worldY, 3);
                GameUtil.primaryFont.setColor(0);
            }
            return;
        }
        if(state == 1)
        {
            if(popped)
            {
                GameUtil.primaryFont.setColor(1);
                // The text climbs 3 pixels per pop update, reaching 24 pixels above the centre at
                // popTimer 8.
                GameUtil.primaryFont.drawText(g, 220, worldX, worldY - popTimer * 3, 3);
            } else
            {
                GameUtil.primaryFont.setColor(1);
                GameUtil.primaryFont.drawText(g, 108, worldX, worldY - popTimer * 3, 3);
            }
            GameUtil.primaryFont.setColor(0);
            return;
        }
        int k = worldX - radius;
        int l = worldY - radius;
        if(isPlayerBubble)
        {
            g.setColor(0xf1a829);
            g.fillArc(k, l, radius * 2, radius * 2, 0, 360);
            g.setColor(0xa46902);
            // MIDP drawArc covers width + 1 pixels, so the one-pixel-smaller outline matches the
            // fill's 2 * radius square.
            g.drawArc(k, l, radius * 2 - 1, radius * 2 - 1, 0, 360);
            GameUtil.iconFont.drawAnimation(g, 33, worldX - 10, worldY - 12);
        } else
        {
            g.setColor(0xff0000);
            g.fillArc(k, l, radius * 2, radius * 2, 0, 360);
            g.setColor(0xaa0000);
            g.drawArc(k, l, radius * 2 - 1, radius * 2 - 1, 0, 360);
        }
        g.setColor(0xffff00);
        // The closing ring is three concentric arcs: yellow at targetRadius and grey one pixel
        // inside and outside.
        g.drawArc(screenX, screenY, targetRadius * 2, targetRadius * 2, 0, 360);
        g.setColor(0x888888);
        g.drawArc(screenX + 1, screenY + 1, (targetRadius - 1) * 2, (targetRadius - 1) * 2, 0, 360);
        g.setColor(0x888888);
        g.drawArc(screenX - 1, screenY - 1, (targetRadius + 1) * 2, (targetRadius + 1) * 2, 0, 360);
    }

    int speed;
    int radius;
    int targetRadius;
    int popTimer;
    boolean isPlayerBubble;
    int state;
    int animIndex;
    /**
     * Set when the ring closed fully; it selects text 220 instead of 108 for the pop text.
     */
    boolean popped;
}
