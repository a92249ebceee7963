import javax.microedition.lcdui.Graphics;

/**
 * One SpriteSheet as the screens draw and animate it. Animation slot n always runs sequence n, so
 * the callers name a slot and its sequence by one number. Frames drawn by number are the sheet's
 * frames, placed by a Graphics anchor; slots are drawn through the sheet's own frame records.
 */
final class Sprite {
    SpriteSheet data;

    Sprite(SpriteSheet data) {
        this.data = data;
    }

    // ---- animation slots ----

    /** Starts slots first..last (either order), each on its own sequence. */
    final void play(int first, int last, boolean loop) {
        int to = Math.max(first, last);
        // A call of play(5, 2, ...) starts slots 2, 3, 4 and 5.
        for (int slot = Math.min(first, last); slot <= to; slot++)
            data.playSequence(slot, slot, loop);
    }

    final void play(int slot, boolean loop) {
        play(slot, slot, loop);
    }

    /** One tick of the slot's sequence. */
    final void updateAnimation(int slot) {
        data.advanceSlot(slot);
    }

    /** Restarts the slot (not looping) and runs it on by the given number of ticks. */
    final void setFrameTimed(int slot, int ticks) {
        play(slot, slot, false);
        // Zero or negative ticks only restart the slot.
        while (ticks-- > 0)
            updateAnimation(slot);
    }

    /** Ticks of all frames of a sequence. */
    final int durationOf(int sequence) {
        int ticks = 0;
        // Bytes are read unsigned, so counts and tick lengths up to 255 stay positive. Each frame
        // record is 5 bytes, with its tick count at offset 1. For a sequence starting at record 4,
        // the first tick count is byte 21.
        int count = data.sequenceFrameCounts[sequence] & 0xFF;
        for (int i = 0; i < count; i++)
            ticks += data.frameRecords[(data.sequenceStart[sequence] + i) * 5 + 1] & 0xFF;
        return ticks;
    }

    /** True once a non-looping slot has shown its last frame for its full time. */
    final boolean isDone(int slot) {
        return data.isSlotLastFrame(slot);
    }

    // ---- drawing a slot's current frame (transform bit 1 mirrors, bit 2 flips) ----

    final void drawAnimation(Graphics g, int slot, int x, int y, int transform) {
        data.drawSlot(g, slot, x, y, transform, 0, 0);
    }

    final void drawAnimation(Graphics g, int slot, int x, int y) {
        drawAnimation(g, slot, x, y, 0);
    }

    // ---- drawing one frame by number ----

    final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
        // HCENTER wins over RIGHT, and VCENTER over BOTTOM, when both are set. TOP, LEFT and 0 all
        // leave the position unchanged, so each places the frame by its top-left corner. The shift
        // halves the size, so a 15-pixel-wide frame moves 7 pixels left.
        if ((anchor & Graphics.HCENTER) != 0)
            x -= data.getFrameWidth(frame) >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= data.getFrameWidth(frame);
        if ((anchor & Graphics.VCENTER) != 0)
            y -= data.getFrameHeight(frame) >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= data.getFrameHeight(frame);
        data.drawImage(g, frame, x, y, transform);
    }

    final void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
        drawFrame(g, frame, x, y, anchor, 0);
    }

    final void drawFrame(Graphics g, int frame, int x, int y) {
        drawFrame(g, frame, x, y, 0, 0);
    }

    final void drawMirrored(Graphics g, int frame, int x, int y, boolean mirrored) {
        // Transform 1 is the mirror bit.
        drawFrame(g, frame, x, y, 0, mirrored ? 1 : 0);
    }

    final int getFrameWidth(int frame) {
        return data.getFrameWidth(frame);
    }

    final int getFrameHeight(int frame) {
        return data.getFrameHeight(frame);
    }

    // ---- palette page, frame map, release ----

    final void setPalette(int page) {
        data.setCurrentPage(page);
    }

    /** Installs a frame map (4-byte records: from, to) and draws through it. */
    final void setSequence(byte[] map) {
        data.setIndexMap(0, map);
        // Slot 0 of the frame maps is both written and selected.
        data.setMapIndex(0);
    }

    /** Frees the sheet's undecoded pixels; frames already made into images still draw. */
    final void release() {
        data.releasePixelData();
    }
}
