/**
 * ModeScreen9's camera. Between frames posX/posY hold the top-left of the view in world pixels;
 * follow() turns them into the focus (the world point shown at the screen point velX, velY), moves
 * the focus after the target and leaves it in posX/posY, and the caller then takes velX/velY off
 * again to get the view. The focus moves only when the target is more than the dead zone away
 * from it, and then by easeX/easeY percent of the excess each frame; the target is never let below
 * screen y keepBottom or above keepTop, and the focus stays within minX..maxX, minY..maxY.
 */
final class CameraBox {
    int posX;
    int posY;
    int velX;
    int velY;
    int minX;
    int maxX;
    int minY;
    int maxY;
    int keepTop;
    int keepBottom;
    int zoneX;
    int zoneY;
    int easeX;
    int easeY;

    CameraBox(int focusX, int focusY, int minX, int maxX, int minY, int maxY, int anchorX, int anchorY,
            int keepTop, int keepBottom, int zoneX, int zoneY, int easeX, int easeY) {
        this.velX = anchorX;
        this.velY = anchorY;
        // Stored as the view, as follow() expects to find it
        this.posX = focusX - anchorX;
        this.posY = focusY - anchorY;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.keepTop = keepTop;
        this.keepBottom = keepBottom;
        this.zoneX = zoneX;
        this.zoneY = zoneY;
        this.easeX = easeX;
        this.easeY = easeY;
    }

    final void follow(int targetX, int targetY) {
        // Adding the anchor turns the stored view back into the focus. follow leaves the focus in
        // posX/posY, so calling it again before velX/velY are taken off shifts the view by the
        // anchor a second time.
        this.posX += this.velX;
        this.posY += this.velY;
        this.posX += ease(targetX - this.posX, this.zoneX, this.easeX);
        this.posY += ease(targetY - this.posY, this.zoneY, this.easeY);
        // The target's screen y is targetY - posY + velY
        if (targetY - this.posY + this.velY > this.keepBottom) {
            this.posY = targetY + this.velY - this.keepBottom;
        } else if (targetY - this.posY + this.velY < this.keepTop) {
            this.posY = targetY + this.velY - this.keepTop;
        }
        if (this.posX < this.minX) {
            this.posX = this.minX;
        } else if (this.posX > this.maxX) {
            this.posX = this.maxX;
        }
        // The bounds come last, so they win over the keep band.
        if (this.posY < this.minY) {
            this.posY = this.minY;
        } else if (this.posY > this.maxY) {
            this.posY = this.maxY;
        }
    }

    /**
     * The part of a gap beyond the dead zone, scaled by percent.
     */
    private static int ease(int gap, int zone, int percent) {
        if (gap > zone) {
            // A gap of 30 with zone 10 at 50 percent moves 10. The division truncates towards
            // zero, so an excess of 1 at 50 percent gives no move.
            return (gap - zone) * percent / 100;
        }
        if (gap < -zone) {
            return (gap + zone) * percent / 100;
        }
        return 0;
    }
}
