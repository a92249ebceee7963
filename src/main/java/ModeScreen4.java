import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Minigame 4 (screen 4): shooting the targets on the road. The road (GameScene variant 4) scrolls
 * down the screen with its offset, and targets (TargetSprite) appear on it above the top and
 * travel down with it. The arrows move a crosshair; fire tests every target at the crosshair, and
 * a hit one explodes over five frames and scores. One round of ROUND_TICKS updates, shown by the
 * progress bar; when the time is up the hero's crash effect plays and the results open (table 4).
 */
final class ModeScreen4 extends MinigameScreen {
    /** The load steps of state 1007. */
    static final int LOAD_STEPS = 5;
    /**
     * The round's length in updates; timeLeft counts down from it only in play.
     */
    static final int ROUND_TICKS = 300;
    /** Pixels the road moves down each update. */
    static final int ROAD_SPEED = 4;
    /** Updates between two new targets. */
    static final int SPAWN_TICKS = 4;
    /** The road's edges: targets appear between them. */
    static final int ROAD_LEFT = 24;
    static final int ROAD_RIGHT = 216;
    /** How far past an edge of the screen a target still counts as on it. */
    static final int TARGET_MARGIN = 16;
    /**
     * Pixels the crosshair moves per key press.
     */
    static final int CROSS_STEP = 8;
    /** The crosshair stays below the HUD. */
    static final int CROSS_TOP = 40;
    /** A hit's points, before the 50 percent of scoreScale[4]; a round can reach table 4's range. */
    static final int TARGET_POINTS = 100;
    static final int CROSS_COLOR = 0xff2020;

    Projectile hero;
    /** The live and exploding targets, in road coordinates (drawn at y - roadOffset). */
    Vector targets;
    /** The road's scroll: it falls as the road moves down, so a point of the road shows at y - roadOffset. */
    int roadOffset;
    int crossX;
    int crossY;
    int spawnTimer;
    /** Frames since the crash began; the first one flashes. */
    int crashFrames;

    ModeScreen4(boolean interactive) {
        this.interactive = interactive;
        setState(1007);
    }

    final void setState(int newState) {
        state = newState;
        switch (newState) {
        case 1000:
            score = 0;
            levelNumber = 1;
            timeLeft = ROUND_TICKS;
            resetStage();
            scene.resetScene();
            roadOffset = 0;
            spawnTimer = 0;
            // Clearing the list keeps targets of the last round out of a restart.
            targets.removeAllElements();
            crossX = GameUtil.centerX;
            crossY = GameUtil.centerY;
            hero.reset();
            hero.setVisible(true);
            hero.setMode(1);
            hero.updatePosition(GameUtil.centerX, heroY());
            crashFrames = 0;
            break;
        case 1001:
            GameUtil.playMusic(SaveData.character);
            break;
        case 1008:
            GameUtil.playSound(695, false);
            hero.applyEffectValue(2048, 10);
            Projectile.fxSprite.play(0, false);
            crashFrames = 0;
            break;
        case 1002:
            showResults(hero, points, score);
            break;
        }
    }

    final void startGame() {
        points = 0;
        setState(1000);
        GameUtil.setSoftKeys(1, 4);
    }

    /** ResultScreen: go on; there is one round only, so it starts again. */
    final void startLevel() {
        startGame();
    }

    /** ResultScreen: restart the game. */
    final void restartGame() {
        startGame();
    }

    /** The hero rides at the bottom of the road. */
    static int heroY() {
        return GameUtil.screenHeight - 40;
    }

    final void drawTarget(int x, int y) {
        drawSprite(x, y);
    }

    final void drawExplosion(int x, int y, int frame) {
        drawEffectAt(x, y, frame);
    }

    private void moveCross(int dx, int dy) {
        // The crosshair is clamped to 0..screenWidth across and CROSS_TOP..screenHeight down, both
        // ends included.
        crossX = Math.min(Math.max(crossX + dx, 0), GameUtil.screenWidth);
        crossY = Math.min(Math.max(crossY + dy, CROSS_TOP), GameUtil.screenHeight);
    }

    /** Every live target under the crosshair explodes and scores. */
    private void fire() {
        // The loop goes on after a hit, so every target under the crosshair scores on one press.
        for (int i = 0; i < targets.size(); i++) {
            TargetSprite target = (TargetSprite) targets.elementAt(i);
            // Adding roadOffset turns the crosshair's screen y into road coordinates.
            if (!target.hitTest(crossX, crossY + roadOffset))
                continue;
            points = gridIndex(points, TARGET_POINTS);
            int bonus = MinigameScreen.getHitBonus();
            score += bonus;
            // the popup takes bonus - 2, so it shows only for bonuses above 1
            if (bonus > 1)
                objects.handlePointer(bonus - 2, crossX, crossY);
            GameUtil.playSound(697, false);
        }
    }

    /**
     * The road moves down and the targets with it; a new one appears above the top every
     * SPAWN_TICKS updates, and those done or past the bottom are dropped.
     */
    private void moveRoad() {
        // The offset falls by 4 an update, for example to −1200 after the 300 updates of a round.
        roadOffset -= ROAD_SPEED;
        scene.updateScene();
        // spawnTimer starts at 0, so a target appears on the first update and then every fourth
        // one: 4, 3, 2, 1, 0.
        if (--spawnTimer <= 0) {
            spawnTimer = SPAWN_TICKS;
            // A road y of roadOffset − 16 shows at screen y −16, just above the top.
            targets.addElement(new TargetSprite(this, GameUtil.randomRange(ROAD_LEFT, ROAD_RIGHT), roadOffset - TARGET_MARGIN));
        }
        // Walking backward keeps removeElementAt from skipping the element after a removed one.
        for (int i = targets.size() - 1; i >= 0; i--) {
            TargetSprite target = (TargetSprite) targets.elementAt(i);
            target.update();
            // A target is dropped when it is done (state −1), or when its screen y (screenY −
            // roadOffset) is past the bottom by more than TARGET_MARGIN.
            if (target.getState() == -1 || target.screenY - roadOffset > GameUtil.screenHeight + TARGET_MARGIN)
                targets.removeElementAt(i);
        }
    }

    final void handleKey() {
        switch (state) {
        case 1007:
            checkConfirm(loadStep, LOAD_STEPS);
            break;
        case 1001:
            switch (GameUtil.keyCode) {
            case -1:
            case 50:
                moveCross(0, -CROSS_STEP);
                break;
            case -2:
            case 56:
                moveCross(0, CROSS_STEP);
                break;
            case -3:
            case 52:
                moveCross(-CROSS_STEP, 0);
                break;
            case -4:
            case 54:
                moveCross(CROSS_STEP, 0);
                break;
            case -5:
            case 53:
                fire();
                break;
            }
            break;
        }
    }

    final void updateGame() {
        switch (state) {
        case 1001:
            moveRoad();
            hero.updatePosition(GameUtil.centerX, heroY());
            timeLeft--;
            if (timeLeft <= 0)
                setState(1008);
            break;
        case 1008:
            // The road and its targets keep moving under the crash, and explosions still finish.
            moveRoad();
            hero.playEffects();
            Projectile.fxSprite.updateAnimation(0);
            // The results come once the crash animation has finished.
            if (Projectile.fxSprite.isDone(0))
                setState(1002);
            break;
        case 1007:
            switch (loadStep) {
            case 0:
                hero = new Projectile(GameUtil.graphics, SaveData.stage);
                hero.loadSprites();
                break;
            case 1:
                createObjects();
                break;
            case 2:
                scene = new GameScene(GameUtil.graphics, 4);
                break;
            case 3:
                targets = new Vector();
                // the explosion's five frames (drawEffectAt), as MinigameScreen.spawnObject loads them
                effectSprite = new Sprite(GameUtil.loadSprite(49, true));
                effectSprite.play(0, 4, true);
                break;
            case 4:
                GameUtil.loadResources();
                break;
            case 100:
                startGame();
                break;
            }
            // The cap keeps steps 0 to 4 from running twice. Step 100 never comes from this
            // increment.
            if (loadStep < LOAD_STEPS)
                loadStep++;
            break;
        }
    }

    final void paintGame() {
        Graphics g = GameUtil.graphics;
        if (state == 1007) {
            paintLoading(loadStep, LOAD_STEPS, SaveData.screenId);
            return;
        }
        // the road's tiles cover the frame; the blank placeholder ones leave it to be cleared
        clearScreen(true);
        scene.renderScene(g, 0, roadOffset);
        for (int i = 0; i < targets.size(); i++)
            ((TargetSprite) targets.elementAt(i)).paint(g, 0, roadOffset);
        if (state == 1008) {
            crashFrames++;
            Projectile.fxSprite.drawAnimation(g, 0, hero.posX, hero.posY);
            hero.paintText(g, 0, 0);
        } else if (state != 1002) {
            hero.paint(g, 0, 0);
        }
        // The crosshair shows only in play, not in the intro, the crash or the results.
        if (state == 1001) {
            g.setColor(CROSS_COLOR);
            g.drawArc(crossX - 10, crossY - 10, 20, 20, 0, 360);
            g.drawLine(crossX - 14, crossY, crossX + 14, crossY);
            g.drawLine(crossX, crossY - 14, crossX, crossY + 14);
        }
        drawHud(levelNumber, points);
        drawProgressBar(timeLeft, ROUND_TICKS, 4, 25);
        // The popups are painted last, over everything else.
        objects.paint(g, 0, 0);
        if (crashFrames == 1)
            GameUtil.flash(g);
    }
}
