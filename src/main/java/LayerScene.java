import javax.microedition.lcdui.Graphics;

/**
 * A layer of small animated decorations (stars, birds, clouds) over part of a GameScene backdrop.
 * Each sort of decoration (a kind, one entry of the setup arrays) has count copies, scattered at
 * random over the bounds by build(). A kind shows its start frame and, when it has an end frame
 * (not -1) and a delay above 0, steps a frame every delay milliseconds up to the end frame and goes
 * on from its loop frame (-1: the start frame). It moves sideways by step * speedScale pixels every
 * moveDelay + 1 paints. The layer is shifted by the centre given to setCenter, divided by 2 to the
 * kind's depth for parallax. With wrap set, a decoration leaving the scroll bounds comes in again on
 * the other side (so the layer never runs out while the centre scrolls); without it, a moving one
 * turns back at the sides of the scroll bounds. Painting is clipped to the draw area. All areas are
 * given as left, top, right, bottom.
 */
final class LayerScene {
    int count;
    int moveDelay;
    boolean wrap;
    int[] depths;
    int speedScale;

    Sprite sprite;
    int[] startFrames;
    int[] endFrames;
    int[] loopFrames;
    int[] delays;
    int[] steps;

    int left;
    int top;
    int right;
    int bottom;
    int scrollLeft;
    int scrollTop;
    int scrollRight;
    int scrollBottom;
    int drawLeft;
    int drawTop;
    int drawRight;
    int drawBottom;
    int centerX;
    int centerY;
    int ticks;

    int[] itemKind;
    int[] itemX;
    int[] itemY;
    int[] itemFrame;
    int[] itemDir;
    long[] itemTime;

    LayerScene(int count, int moveDelay, boolean wrap, int[] depths, int speedScale) {
        this.count = count;
        this.moveDelay = moveDelay;
        this.wrap = wrap;
        this.depths = depths;
        this.speedScale = speedScale;
    }

    final void setup(Sprite sprite, int[] startFrames, int[] endFrames, int[] loopFrames, int[] delays, int[] steps) {
        this.sprite = sprite;
        this.startFrames = startFrames;
        this.endFrames = endFrames;
        this.loopFrames = loopFrames;
        this.delays = delays;
        this.steps = steps;
    }

    final void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    final void setScrollBounds(int left, int top, int right, int bottom) {
        this.scrollLeft = left;
        this.scrollTop = top;
        this.scrollRight = right;
        this.scrollBottom = bottom;
    }

    final void setDrawArea(int left, int top, int right, int bottom) {
        this.drawLeft = left;
        this.drawTop = top;
        this.drawRight = right;
        this.drawBottom = bottom;
    }

    /**
     * Places count decorations of every kind; setup and setBounds must come first.
     */
    final void build() {
        int kinds = this.startFrames.length;
        int total = kinds * this.count;
        // Every decoration starts from the same time, so all their first frame steps fall on the
        // same paint.
        long now = System.currentTimeMillis();
        this.itemKind = new int[total];
        this.itemX = new int[total];
        this.itemY = new int[total];
        this.itemFrame = new int[total];
        this.itemDir = new int[total];
        this.itemTime = new long[total];
        for (int i = 0; i < total; i++) {
            // Copies of one kind sit next to each other. With count 4, items 0-3 are kind 0 and
            // items 4-7 are kind 1. count must not be 0.
            int kind = i / this.count;
            this.itemKind[i] = kind;
            this.itemX[i] = GameUtil.randomRange(this.left, this.right - 1);
            this.itemY[i] = GameUtil.randomRange(this.top, this.bottom - 1);
            this.itemFrame[i] = this.startFrames[kind];
            this.itemDir[i] = (0 == GameUtil.random(2)) ? 1 : -1;
            this.itemTime[i] = now;
        }
        this.ticks = 0;
    }

    final void setCenter(int x, int y) {
        this.centerX = x;
        this.centerY = y;
    }

    /**
     * Moves and animates the decorations one step and draws them.
     */
    final void paint(Graphics g) {
        // This is tested before ticks rises, so the first paint after build already moves. With
        // moveDelay 2, moves happen on paints 0, 3, 6.
        boolean move = 0 == this.ticks % (this.moveDelay + 1);
        long now = System.currentTimeMillis();
        // The caller's clip is kept so it can be put back after the draw-area clip.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        this.ticks++;
        g.setClip(this.drawLeft, this.drawTop, this.drawRight - this.drawLeft, this.drawBottom - this.drawTop);
        for (int i = 0; i < this.itemKind.length; i++) {
            int kind = this.itemKind[i];
            if (move && 0 != this.steps[kind]) {
                // For example, step 2 with speedScale 3 moves a decoration 6 pixels per move.
                this.itemX[i] += this.itemDir[i] * this.steps[kind] * this.speedScale;
                if (this.wrap) {
                    this.itemX[i] = wrapInto(this.itemX[i], this.scrollLeft, this.scrollRight);
                } else if (this.itemX[i] < this.scrollLeft) {
                    this.itemX[i] = this.scrollLeft;
                    this.itemDir[i] = 1;
                } else if (this.itemX[i] >= this.scrollRight) {
                    this.itemX[i] = this.scrollRight - 1;
                    this.itemDir[i] = -1;
                }
            }
            // itemTime becomes now rather than itemTime + delay, so a late paint steps only one
            // frame and does not catch up.
            if (-1 != this.endFrames[kind] && 0 < this.delays[kind] && now - this.itemTime[i] >= this.delays[kind]) {
                this.itemTime[i] = now;
                this.itemFrame[i]++;
                if (this.itemFrame[i] > this.endFrames[kind]) {
                    this.itemFrame[i] = (-1 == this.loopFrames[kind]) ? this.startFrames[kind] : this.loopFrames[kind];
                }
            }
            // The arithmetic shift divides by 2 to the depth, rounding down. A centre of 100 at
            // depth 2 shifts the layer by 25; depth 0 moves with the centre.
            int x = this.itemX[i] - (this.centerX >> this.depths[kind]);
            int y = this.itemY[i] - (this.centerY >> this.depths[kind]);
            // Wrapping after the parallax shift keeps the drawn position inside the scroll bounds
            // however far the centre has gone.
            if (this.wrap) {
                x = wrapInto(x, this.scrollLeft, this.scrollRight);
                y = wrapInto(y, this.scrollTop, this.scrollBottom);
            }
            this.sprite.drawFrame(g, this.itemFrame[i], x, y);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Brings value into low..high-1, going round as many times as needed either way.
     */
    private static int wrapInto(int value, int low, int high) {
        // span must be above 0, or the remainder divides by zero.
        int span = high - low;
        int offset = (value - low) % span;
        // Java's % keeps the sign of value - low. With low 0 and high 240, -10 gives -10 here and
        // 230 after the correction.
        if (offset < 0) {
            offset += span;
        }
        return low + offset;
    }
}
