/*
 * Drives a runner that moves right by a fixed step each frame, can jump up to twice before
 * landing, and draws itself through a Projectile view. update moves the base position and, while
 * jumping, derives a vertical offset from speed, acceleration and elapsed ticks. start launches a
 * jump, setBase lands it on a surface, and enterWait hands control to the view until isDone sees
 * its animation finish.
 */
import javax.microedition.lcdui.Graphics;

public final class ChargeBar extends Actor
{
    int speed;
    int acceleration;
    int elapsed;
    int jumpOffset;
    Projectile view;
    /**
     * Jumps begun since the last landing. start ignores a third jump, and setBase clears the count
     * only when it ends a jump.
     */
    public int stage;
    /**
     * Added to the fixed 10 units of horizontal advance on every update. A negative value slows
     * the runner.
     */
    int drag;

    public ChargeBar(Graphics graphics)
    {
        this.view = new Projectile(graphics, SaveData.stage);
        this.view.loadSprites();
        this.reset();
    }

    public final void reset()
    {
        this.view.reset();
        this.view.setVisible(false);
        this.view.setParticlesVisible(true);
        this.view.setTrailLength(6);
        this.view.setLevel(16);
        this.view.setMode(2);
        this.drag = 0;
        this.stage = 0;
        this.jumpOffset = 0;
        this.state = 1;
        this.worldX = 60;
        this.baseX = 60;
        this.worldY = 160;
        this.baseY = 160;
    }

    public final void release()
    {
        // After this, any method that touches the view throws NullPointerException, so release
        // must be the last call.
        this.view = null;
    }

    public final int probe(int left, int top, int right, int bottom)
    {
        return 0;
    }

    public final void update()
    {
        // Horizontal motion happens in every state, including jumping and waiting.
        this.baseX = this.baseX + 10 + this.drag;
        switch (this.state)
        {
            case 2:
                this.elapsed++;
                // jump offset follows v*t + a*t^2/2
                this.jumpOffset = this.speed * this.elapsed + this.acceleration * this.elapsed * this.elapsed / 2;
                break;
            default:
                break;
        }
        this.worldX = this.baseX;
        this.worldY = this.baseY + this.jumpOffset;
    }

    public final void paint(Graphics g, int offsetX, int offsetY)
    {
        // Uses baseX, which equals worldX once update has run.
        this.view.updatePosition(this.baseX, this.worldY);
        this.view.paint(g, offsetX, offsetY);
    }

    public final void start(int initialSpeed)
    {
        // A third call before landing is ignored.
        if (1 < this.stage)
        {
            return;
        }
        if (0 < this.stage)
        {
            // A second jump starts from the current airborne height, because the offset is
            // recomputed from zero elapsed ticks against this new base.
            this.baseY = this.worldY;
        }
        Engine.playSound(689, false);
        this.elapsed = 0;
        this.acceleration = 4;
        this.speed = initialSpeed;
        this.state = 2;
        if (1 == this.stage)
        {
            this.view.applyEffect(512);
        }
        this.stage++;
        this.view.setMode(16);
        this.view.setParticlesVisible(false);
    }

    public final void setBase(int base)
    {
        if (2 == this.state)
        {
            // Ground met within the first two ticks of a jump keeps the jump state, so take-off is
            // not cancelled. The offset and base below are reset in either case.
            if (2 < this.elapsed)
            {
                this.elapsed = 0;
                this.stage = 0;
                this.state = 1;
                this.view.setMode(2);
                this.view.setParticlesVisible(true);
            }
        }
        this.jumpOffset = 0;
        this.baseY = base;
        this.worldY = base;
    }

    public final void enterWait()
    {
        this.view.setMode(256);
        this.state = 3;
        this.jumpOffset = 0;
    }

    public final boolean isDone()
    {
        // Outside the wait state there is nothing to wait for, so it reports done.
        if (this.state == 3)
        {
            return this.view.isFinished();
        }
        return true;
    }

    public final void playAnim(int effect, int value)
    {
        this.view.applyEffectValue(effect, value);
    }

    public final void showHint()
    {
        this.view.applyEffectValue(256, 20);
    }

    public final void showCheck()
    {
        this.view.applyEffectValue(16, 20);
    }

    public final void showAlert()
    {
        this.view.applyEffectValue(1024, 20);
    }

    public final void setDrag(int value)
    {
        this.drag = value;
    }
}
