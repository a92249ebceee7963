/**
 * A scrolling arcade minigame: the hero rides a swinging platform, is launched by a key press,
 * then flies in circular arcs whose direction flips on each further press, moving through a course
 * of enemies, pickups and rising slots while a camera follows. setState moves the screen through
 * loading (1007), setup (1000), play (1001), level advance (1005), crash (1008) and results
 * (1002), and updateGame and paintGame dispatch on that same state each frame. loadLevel builds
 * layers from tileTable and turns their entries into enemies held in 60-entry parallel arrays;
 * slots use 15-entry arrays. Scroll offsets come from the CameraBox and are added to every world
 * position when drawing.
 */
final class ModeScreen9 extends MinigameScreen {
  /**
   * Swing platform: swayX ping-pongs around GameUtil.centerX by up to swayRange at swaySpeed
   * pixels per tick; swayPhase 0 moves left and 1 moves right.
   */
  int swayX;
  int swayY;
  int swaySpeed;
  int swayPhase;
  int swayRange;
  int floorY = 103;
  /**
   * Parallel arrays for at most 15 rising slots, all indexed by the same slot number;
   * allocateSlots sizes them and addSlot fills the first inactive entry.
   */
  boolean[] slotActive;
  int[] slotX;
  int[] slotY;
  int[] slotFrame;
  int[] slotKind;
  int[] slotSpeed;
  int[] slotAge;
  int tickCounter;
  int gapY;
  int spawnInterval = 1;
  Projectile hero;
  Sprite fxLayer;
  CameraBox camera;
  int[][][] levelLayout;
  boolean running;
  /**
   * Hero phase: 0 riding the swing, 1 the launch jump, 2 the circular flight around (flightX,
   * flightY) with radius arcSize.
   */
  int phase;
  int flightX;
  int flightY;
  int arcSize;
  int angle;
  int angleStep;
  int phaseTicks;
  /**
   * Direction of the phase 2 arc: true adds angleStep to angle each tick and false subtracts it;
   * bounceHero flips it.
   */
  boolean turning;
  int heroX;
  int heroY;
  int itemX;
  int itemY;
  int itemState;
  int prevY;
  Sprite spriteSheet;
  int scrollX;
  int scrollY;
  /**
   * Layout that the next setup (state 1000) loads; startNewGame, restartLevel and startLevel(int)
   * set it just before calling setState(1000).
   */
  int stage2;
  /**
   * World Y at which the course ends; set to 133 on setup and lengthened by loadLevel, which also
   * uses its running value to place each layer's enemies.
   */
  int levelEnd;
  // frames since the crash began; the first one flashes
  int frameCount3;
  // reset to 0 on every update of play and of the crash
  java.util.Date timer = new java.util.Date();
  /**
   * Handed to buildLayers together with the layout number whenever a level is loaded.
   */
  int[][] tileTable = {
    {
      272, 273, 274, 275 }
    , {
      276, 277, 278, 279 }
    , {
      280, 281, 282, 283 }
    , {
      284, 285, 286, 287 }
    , {
      288, 289, 290, 291 }
    , {
      292, 293, 294, 295 }
    , {
      296, 297, 298, 299 }
    , {
      300, 301, 302, 303 }
    , {
      304, 305, 306, 307 }
    , {
      308, 309, 310, 311 }
    , {
      312, 313, 314, 315 }
    , {
      316, 317, 318, 319 }
    , {
      320, 321, 322, 323 }
    , {
      324, 325, 326, 327 }
    , {
      328, 329, 330, 331 }
    , {
      332, 333, 334, 335 }
    , {
      336, 337, 338, 339 }
    , {
      340, 341, 342, 343 }
    , {
      344, 345, 346, 347 }
    , {
      348, 349, 350, 351 }
  };
  /**
   * Parallel arrays for at most 60 enemies and pickups, indexed together; enemyMove picks the
   * movement rule, enemyMin and enemyMax bound patrols, and enemyStartX/Y, enemyAngle and
   * enemyRange describe circling paths.
   */
  boolean[] enemyActive;
  int[] enemyKind;
  int[] enemyState;
  int[] enemyPath;
  int[] enemyMove;
  int[] enemyX;
  int[] enemyY;
  int[] enemyAge;
  int[] enemyMin;
  int[] enemyMax;
  int[] enemyStartX;
  int[] enemyStartY;
  int[] enemyAngle;
  int[] enemySpeed;
  int[] enemyRadius;
  int[] enemyRange;

  /**
   * Spawns a slot pattern every spawnInterval ticks; the first one comes on the first tick because
   * spawnInterval starts at 1, and later gaps are multiples of 5.
   */
  private void updateSpawner() {
    this.tickCounter += 1;

    if (this.tickCounter == this.spawnInterval) {
      // A slot's screen Y is slotY + scrollY, so this row always appears at GameUtil.horizon + 20
      // on screen, whatever the scroll.
      int i = -this.scrollY + GameUtil.horizon + 20;
      int n = 0;

      int k;

      // pick a column at least 40 pixels away from the previous one
      do {
        k = GameUtil.random(238);
        // k - 19 + 20 is just k + 1.
        n = k - 19 + 20;
      }
      while (Math.abs(n - this.gapY) <= 40);

      this.gapY = n;
      this.spawnInterval = (GameUtil.random(5) + 1) * 5;
      this.tickCounter = 0;
      int m = GameUtil.random(3);
      int kx = GameUtil.random(4) + 2;

      // Pattern 0 gives one slot, or three when chance(40) fails; pattern 1 gives two or four;
      // pattern 2 always three. Each longer group ends with a kind 1 slot, and every slot in a
      // pattern shares speed kx.
      switch (m) {
        case 0:
          addSlot(n, i, 0, kx);
          if (GameUtil.chance(40))
            break;
          addSlot(n - 5, i + 25, 0, kx);
          addSlot(n + 13, i + 40, 1, kx);
          break;
        case 1:
          addSlot(n - 15, i, 0, kx);
          addSlot(n, i + 20, 0, kx);
          if (GameUtil.chance(40))
            break;
          addSlot(n - 9, i + 40, 0, kx);
          addSlot(n + 5, i + 50, 1, kx);
          break;
        case 2:
          addSlot(n, i, 0, kx);
          addSlot(n + 5, i + 25, 0, kx);
          addSlot(n - 13, i + 50, 1, kx);
          break;
      }
    }
  }

  private void allocateSlots()
  {
    this.slotActive = new boolean[15];
    this.slotX = new int[15];
    this.slotY = new int[15];
    this.slotFrame = new int[15];
    this.slotKind = new int[15];
    this.slotSpeed = new int[15];
    this.slotAge = new int[15];
  }

  /**
   * Takes the first inactive entry; when all 15 are active the request is dropped without notice.
   */
  private void addSlot(int x, int y, int kind, int speed) {
    for (int i = 0; i < 15; i++) {
      if (this.slotActive[i])
        continue;
      this.slotActive[i] = true;
      this.slotX[i] = x;
      this.slotY[i] = y;
      this.slotFrame[i] = 0;
      this.slotKind[i] = kind;
      this.slotSpeed[i] = speed;
      this.slotAge[i] = 0;
      return;
    }
  }

  private void moveSlots() {
    for (int i = 0; i < 15; i++)
      if (this.slotActive[i]) {
        this.slotY[i] -= this.slotSpeed[i];
        // A slot rises by its speed each tick and is freed once its screen Y is below -10 or its
        // world Y is under 133.
        if ((this.slotY[i] + this.scrollY < -10) || (this.slotY[i] < 133))
          this.slotActive[i] = false;
      }
  }

  private void drawSlots() {
    int i = 0;
    while (i < 15) {
      if (this.slotActive[i]) {
        // Kind 0 uses sprite frame 8, any other kind frame 9.
        int j = this.slotKind[i] == 0 ? 8 : 9;
        this.spriteSheet.drawFrame(GameUtil.graphics, j, this.slotX[i] + this.scrollX, this.slotY[i] + this.scrollY);
      }
      i++;
    }
  }

  private void initSway()
  {
    this.swaySpeed = 1;
    this.swayX = GameUtil.centerX;
    this.swayY = 107;
    this.swayPhase = 0;
    this.swayRange = 100;
  }

  private void updateSway() {
    if (this.swayPhase == 0) {
      this.swayX -= this.swaySpeed;
      // Clamped at each end before reversing, so with swayRange 100 the platform stays between
      // GameUtil.centerX - 100 and GameUtil.centerX + 100.
      if (this.swayX < GameUtil.centerX - this.swayRange) {
        this.swayX = (GameUtil.centerX - this.swayRange);
        this.swayPhase = 1;
      }
    }
    else if (this.swayPhase == 1) {
      this.swayX += this.swaySpeed;
      if (this.swayX > GameUtil.centerX + this.swayRange) {
        this.swayX = (GameUtil.centerX + this.swayRange);
        this.swayPhase = 0;
      }
    }
  }

  private void drawSway() {
    // Bob offset from GameUtil.wave, shared by both swing layers and the riding hero so they move
    // as one.
    int i = GameUtil.wave(3, this.animTick) - 1;
    this.spriteSheet.drawAnimation(GameUtil.graphics, 9, this.swayX + this.scrollX, this.swayY + this.scrollY + i);

    if (this.phase == 0) {
      // Drawn between swing animations 9 and 10 so the hero sits inside the swing; the bob is
      // subtracted because paint takes negated scroll offsets, and the +35 matches the phase 1
      // draw in drawHeroLayer.
      this.hero.paint(GameUtil.graphics, -this.scrollX, -this.scrollY - i + 35);
    }
    this.spriteSheet.drawAnimation(GameUtil.graphics, 10, this.swayX + this.scrollX, this.swayY + this.scrollY + i);
  }

  private void initItem()
  {
    this.itemState = 0;

    int i = GameUtil.random(238);
    this.itemX = (i - 19 + 20);
    this.itemY = 9999970;
  }

  private void drawItem() {
    if (this.itemState == 0)
      this.spriteSheet.drawAnimation(GameUtil.graphics, 8, this.itemX + this.scrollX, this.itemY + this.scrollY);
  }

  public ModeScreen9(boolean isFirst)
  {
    this.interactive = isFirst;
    // Starts in the loading state; updateGame then steps loadStep to build the sprite sheet, hero
    // and scene.
    setState(1007);
  }

  final void resetStatics(int resetId) {
    dataSizes = null;
  }

  final void setState(int newState) {
    this.state = newState;
    switch (newState) {
    default:
      break;
    case 1008:
      GameUtil.playSound(695, false);
      this.hero.applyEffectValue(2048, 10);
      break;
    case 1005:
      // The level index is raised before loadLevel, and state is set to 1001 directly rather than
      // through setState, so the music call in case 1001 is not made again between levels.
      super.levelNumber += 1;
      loadLevel(super.levelNumber);
      startPause();
      this.state = 1001;
      this.hero.applyEffectValue(16, 40);
      break;
    case 1000:
      super.score = 0;
      startEffect();
      // Order matters: the enemy arrays and levelEnd = 133 must be in place before loadLevel
      // spawns enemies at offsets taken from levelEnd, and initSway must run before setPhase(0)
      // puts the hero on the swing.
      allocateEnemies();
      allocateSlots();
      this.levelEnd = 133;
      loadLevel(this.stage2);
      initSway();
      initItem();
      setPhase(0);
      this.scene.resetScene();

      this.camera = new CameraBox(120, 103, -19, 259, 103, 10000000, 120, 120, 0, 208, 50, 50, 0, 99);

      resetScroll();
      this.hero.reset();
      this.hero.setVisible(true);
      this.fxLayer = Projectile.fxSprite;
      this.fxLayer.play(4, false);
      this.frameCount3 = 0;
      break;
    case 1001:
      GameUtil.playMusic(SaveData.character);
      break;
    case 1002:
      showResults(this.hero, super.points, super.score);
    }
  }

  final void startNewGame() {
    super.points = 0;
    // A saved level of 0 starts at layout 1; any other value starts at layout 6.
    if (0 == SaveData.level)
      this.stage2 = 1;
    else
      this.stage2 = 6;
    setState(1000);
    GameUtil.setSoftKeys(1, 4);
    GameCanvas.frameCount = 0;
  }

  final void restartLevel() {
    this.stage2 = super.levelNumber;
    setState(1000);
  }

  /** ResultScreen: go on at the current level. */
  final void startLevel() {
    restartLevel();
  }

  /** ResultScreen: restart the game. */
  final void restartGame() {
    startNewGame();
  }

  final void startLevel(int targetLevel) {
    int i = targetLevel;
    if (i > 20) {
      i = 20;
    }
    this.stage2 = i;
    setState(1000);
  }

  private void bounceHero() {
    // Reverses the arc by pivoting: the centre moves two radii along the hero's angle to the other
    // side and the angle turns by about 180. Example from angle 60, turning false, step 15: angle
    // 75, centre moves 40 along 75 degrees, then 75 - 165 = -90, wrapped to 270; later ticks add
    // 15 since turning is now true.
    if (this.turning) {
      addAngle(-this.angleStep);
      this.flightX = (this.flightX + this.arcSize * GameUtil.cosTable[this.angle] * 2 / 1000);
      this.flightY = (this.flightY + this.arcSize * GameUtil.sinTable[this.angle] * 2 / 1000);
      addAngle(180 - this.angleStep);
      this.turning = false;
    } else {
      addAngle(this.angleStep);
      this.flightX = (this.flightX + this.arcSize * GameUtil.cosTable[this.angle] * 2 / 1000);
      this.flightY = (this.flightY + this.arcSize * GameUtil.sinTable[this.angle] * 2 / 1000);
      addAngle(-180 + this.angleStep);
      this.turning = true;
    }
  }

  private void trackHeight(int currentY) {
    // Only gains in heroY count: prevY moves only on a gain, so falling back and rising again is
    // not scored twice. Example: prevY 200 and heroY 211 add 11 to distance and pass 5 to
    // gridIndex.
    int i = currentY - this.prevY;
    if (i > 0) {
      super.distance += i;
      super.points = MinigameScreen.gridIndex(super.points, i / 2);
      this.prevY = currentY;
    }
  }

  private void updateHero() {
    if (!this.running) {
      return;
    }
    this.phaseTicks += 1;

    switch (this.phase) {
    case 0:
      this.heroX = this.swayX;
      this.heroY = this.swayY - 8;
      break;
    case 1:
      this.heroX -= 3;
      // Launch jump: heroY changes by 3 * phaseTicks - 19 each tick, from -16 on tick 1 to +20 on
      // tick 13, a net +26 over the 13 ticks while heroX falls by 39; then the arc begins.
      this.heroY += this.phaseTicks * 3 + -16 + -3;
      if (this.phaseTicks == 13) {
        setPhase(2);
      }
      break;
    case 2:
      if (this.turning) {
        addAngle(this.angleStep);
      } else {
        addAngle(-this.angleStep);
      }
      // Point on the circle: table entries are scaled by arcSize and divided by 1000.
      this.heroX = (this.flightX + this.arcSize * GameUtil.cosTable[this.angle] / 1000);
      this.heroY = (this.flightY + this.arcSize * GameUtil.sinTable[this.angle] / 1000);
      // The edge and floor clamps hold the hero inside the field and shift the centre 6 pixels
      // back inward, so the following ticks carry the hero away from the edge.
      if (this.heroX < -7) {
        this.heroX = -7;
        this.flightX += 6;
      }
      else if (this.heroX > 247) {
        this.heroX = 247;
        this.flightX -= 6;
      }

      this.floorY = (-this.scrollY + 103 + 5);
      if (this.heroY < this.floorY) {
        this.heroY = this.floorY;
        this.flightY += 6;
      }

      // The sprite level depends both on the turning direction and on which half of the circle the
      // angle lies in; flipping turning at the same angle swaps 16 and 1.
      if (!this.turning) {
        if ((this.angle < 180) || (this.angle >= 360)) {
          this.hero.setLevel(16);
        } else {
          this.hero.setLevel(1);
        }

      }
      else if ((this.angle >= 180) && (this.angle < 360)) {
        this.hero.setLevel(16);
      } else {
        this.hero.setLevel(1);
      }
      trackHeight(this.heroY);
    }

    this.hero.updatePosition(this.heroX, this.heroY);
  }

  /**
   * Keeps angle in 0..359 for the table lookups, wrapping once in the direction of delta; the
   * deltas used here are at most 180 in size, so one wrap is enough.
   */
  private void addAngle(int delta)
  {
    this.angle += delta;

    if (delta < 0) {
      if (this.angle < 0)
        this.angle += 360;
    }
    else {
      if (this.angle > 359)
        this.angle -= 360;
    }
  }

  private void resetScroll()
  {
    this.scrollX = 0;
    this.scrollY = 0;
  }

  final void handleKey()
  {
    switch (this.state) {
    case 1007:
      checkConfirm(this.loadStep, 7);
      break;
    case 1001:
      switch (GameUtil.keyCode) {
      // Key 53 is Canvas.KEY_NUM5. A press launches from the swing in phase 0 and reverses the arc
      // in phase 2; phase 1 ignores it.
      case 53:
      case -5:
        switch (this.phase) {
        case 0:
          setPhase(1);
          GameUtil.playSound(698, false);
          break;
        case 2:
          bounceHero();
        }
      }
    }
  }

  private void setPhase(int newPhase)
  {
    // Every phase change resets phaseTicks and sets running, which updateHero and drawHeroLayer
    // both require.
    this.phaseTicks = 0;
    this.phase = newPhase;
    this.running = true;
    switch (newPhase) {
    case 0:
      this.heroX = this.swayX;
      this.heroY = (this.swayY - 8);
      this.hero.setMode(1);
      this.hero.setLevel(1);
      this.hero.updatePosition(this.heroX, this.heroY);
      break;
    case 1:
      this.hero.setMode(16);
      this.hero.setLevel(1);
      break;
    case 2:
      // The arc starts at angle 90 with radius 20 and step 15, which is 24 ticks per full circle;
      // the centre lies a radius below the hero, so the arc goes on from the launch point.
      // prevY restarts height tracking from the launch point.
      this.prevY = this.heroY;
      this.phaseTicks = 0;
      this.arcSize = 20;
      this.angleStep = 15;
      this.angle = 90;
      this.flightX = this.heroX;
      this.flightY = (this.heroY - this.arcSize);
      this.hero.setMode(8);
    }
  }

  final void updateGame()
  {
    this.animTick += 1;
    switch (this.state) {
    case 1000:
      break;
    case 1008:
      // Crash: updateHero is not called, so the hero stays put while the camera, swing, spawner,
      // slots and enemies go on; results follow once effect animation 4 has finished.
      this.timer.setTime(0);
      updateCamera(this.heroX, this.heroY);
      updateSway();
      checkLevelEnd();

      this.hero.updatePosition(this.heroX, this.heroY);

      updateSpawner();
      moveSlots();
      updateEnemies();
      if (this.fxLayer.isDone(4))
        setState(1002);
      break;
    case 1001:
      this.timer.setTime(0);
      // The camera follows the hero position from the previous tick, while enemies are tested
      // against the position updateHero has just set.
      updateCamera(this.heroX, this.heroY);
      updateSway();
      checkLevelEnd();
      updateHero();
      updateSpawner();
      moveSlots();
      updateEnemies();
      break;
    case 1007:
      switch (this.loadStep) {
      case 0:
        this.spriteSheet = new Sprite(GameUtil.loadSprite(59, true));
        this.spriteSheet.play(0, 11, true);
        this.spriteSheet.play(39, 11, true);
        this.spriteSheet.updateAnimation(39);
        break;
      case 1:
        this.hero = new Projectile(GameUtil.graphics, SaveData.stage, 6);
        this.hero.loadSprites();
        break;
      case 3:
        createObjects();
        break;
      case 4:
        this.scene = new GameScene(GameUtil.graphics, 9);
        break;
      case 5:
        GameUtil.loadResources();
        break;
      case 100:
        startNewGame();
        break;
      case 2:
      }
      // loadStep climbs by one per frame and stops at 7, the same total passed to paintLoading and
      // checkConfirm.
      if (this.loadStep < 7)
        this.loadStep += 1;
      break;
    case 1002:
      break;
    }
  }

  final void paintGame()
  {
    switch (this.state) {
    case 1008:
      this.scene.renderScene(GameUtil.graphics, this.scrollX, this.scrollY);
      drawSway();
      drawEnemies();
      drawItem();
      drawSlots();
      // Slots are drawn under the hero layer here but above it during play, so the crash effect
      // stays on top; the flash comes after everything else and covers the whole frame.
      this.frameCount3 += 1;
      drawHeroLayer();
      drawHud(super.levelNumber, super.points);
      MinigameScreen.drawProgressBar(super.distance, super.progress, 4, 25);
      super.objects.paint(GameUtil.graphics, -this.scrollX, -this.scrollY + 55);

      if (this.frameCount3 == 1)
        GameUtil.flash(GameUtil.graphics);
      break;
    case 1001:
      this.scene.renderScene(GameUtil.graphics, this.scrollX, this.scrollY);
      drawSway();
      drawEnemies();
      drawItem();
      drawHeroLayer();
      drawSlots();
      drawHud(super.levelNumber, super.points);
      MinigameScreen.drawProgressBar(super.distance, super.progress, 4, 25);
      super.objects.paint(GameUtil.graphics, -this.scrollX, -this.scrollY + 55);
      break;
    case 1000:
      break;
    case 1002:
      break;
    case 1007:
      paintLoading(this.loadStep, 7, SaveData.screenId);
    }
  }

  private void drawHeroLayer()
  {
    // During the crash the effect animation is drawn at the hero and advanced in place of the
    // hero. In other states a finished effect replaces the hero, and otherwise the hero is drawn
    // only while running, offset by 35 in phase 1 as on the swing.
    if (this.state == 1008) {
      this.fxLayer.drawFrame(GameUtil.graphics, 4, this.hero.posX + this.scrollX, this.hero.posY + this.scrollY);
      this.fxLayer.updateAnimation(4);
      this.hero.paintText(GameUtil.graphics, -this.scrollX, -this.scrollY);
      return;
    }if (this.fxLayer.isDone(4)) {
      this.fxLayer.drawFrame(GameUtil.graphics, 4, this.hero.posX + this.scrollX, this.hero.posY + this.scrollY);
      return;
    }if (!this.running)
      return;
    if (this.phase == 1) {
      this.hero.paint(GameUtil.graphics, -this.scrollX, -this.scrollY + 35);
    } else if (this.phase == 2)
      this.hero.paint(GameUtil.graphics, -this.scrollX, -this.scrollY);
  }

  private void updateCamera(int targetX, int targetY) {
    this.camera.follow(targetX, targetY);

    // While the target is between 103 and 153, posY is pulled back 5 per tick but kept at or above
    // velY, so after the subtraction below it is never negative.
    if ((targetY > 103) && (targetY < 153)) {
      this.camera.posY -= 5;
      if (this.camera.posY < this.camera.velY) {
        this.camera.posY = this.camera.velY;
      }
    }
    this.camera.posX -= this.camera.velX;
    this.camera.posY -= this.camera.velY;
    // Scroll offsets are the negated camera position and are added to world coordinates when
    // drawing.
    this.scrollX = (-this.camera.posX);
    this.scrollY = (-this.camera.posY);
  }

  private void loadLevel(int levelNo) {
    super.levelNumber = levelNo;
    int i = levelNo;
    // Level numbers above 20 reuse a layout numbered 18 or higher, chosen by GameUtil.random(3).
    if (levelNo > 20) {
      i = 18 + GameUtil.random(3);
    }
    this.levelLayout = buildLayers(i, this.tileTable);
    super.progress = 0;
    super.distance = 0;

    for (int j = 0; j < this.levelLayout.length; j++) {
      for (int k = 0; k < this.levelLayout[j].length; k++) {
        switch (this.levelLayout[j][k][0]) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
          // Entries of types 1 to 5 become enemies, offset by the levelEnd value reached before
          // their layer, so the layers stack one after another along Y.
          spawnEnemy(this.levelLayout[j][k], this.levelEnd);
        }
      }
      // Each layer adds its size from dataSizes plus a 70 pixel gap to both progress and levelEnd.
      super.progress += MinigameScreen.dataSizes[j] + 70;
      this.levelEnd += MinigameScreen.dataSizes[j] + 70;
    }

    if (i == 1) {
      // Layout 1 is made 20% longer: for a levelEnd of 1133 this adds 226 (integer division),
      // giving 1359.
      this.levelEnd += this.levelEnd * 20 / 100;
    }
  }

  private void checkLevelEnd() {
    // The next level starts once the camera's Y (-scrollY) comes within 400 of levelEnd, before
    // the end itself is reached.
    if (-this.scrollY > this.levelEnd - 400)
      setState(1005);
  }

  private void allocateEnemies()
  {
    this.enemyActive = new boolean[60];
    this.enemyKind = new int[60];
    this.enemyState = new int[60];
    this.enemyPath = new int[60];
    this.enemyMove = new int[60];
    this.enemyX = new int[60];
    this.enemyY = new int[60];
    this.enemyMin = new int[60];
    this.enemyMax = new int[60];
    this.enemyAge = new int[60];
    this.enemySpeed = new int[60];
    this.enemyRadius = new int[60];
    this.enemyStartX = new int[60];
    this.enemyStartY = new int[60];
    this.enemyAngle = new int[60];
    this.enemyRange = new int[60];
  }

  private void setEnemyState(int state, int idx) {
    this.enemyState[idx] = state;
    this.enemyAge[idx] = 0;
  }

  /**
   * Maps layout codes to enemy kinds, swapping 2 and 3; kind 4 is the pickup. Other codes give -1,
   * though loadLevel only passes 1 to 5.
   */
  private static int mapDirection(int kind) {
    switch (kind) {
    case 1:
      return 0;
    case 3:
      return 1;
    case 2:
      return 2;
    case 4:
      return 3;
    case 5:
      return 4;
    }
    return -1;
  }

  private void spawnEnemy(int[] data, int offset) {
    // Layout entry fields: [0] code, [1] X, [2] Y relative to the layer start, [4] path type, [5]
    // signed speed, [6] range.
    int i = mapDirection(data[0]);
    int j = data[1];
    int k = data[2] + offset;
    int m = data[4];
    int n = data[5];
    int i1 = data[6];

    // Takes the first free enemy entry; with all 60 in use the entry is dropped.
    for (int i2 = 0; i2 < 60; i2++) {
      if (this.enemyActive[i2])
        continue;
      this.enemyActive[i2] = true;
      this.enemyX[i2] = j;
      this.enemyY[i2] = k;
      this.enemyKind[i2] = i;
      this.enemyState[i2] = 0;
      this.enemyPath[i2] = m;

      // Collision radius by kind; updateEnemies adds 12 for the hero.
      switch (this.enemyKind[i2]) {
      case 0:
        this.enemyRadius[i2] = 15;
        break;
      case 1:
        this.enemyRadius[i2] = 17;
        break;
      case 2:
        this.enemyRadius[i2] = 14;
        break;
      case 3:
        this.enemyRadius[i2] = 17;
        break;
      case 4:
        this.enemyRadius[i2] = 10; }
      switch (this.enemyPath[i2]) {
      // Path 0 circles the start point at radius range, starting at angle 90; a negative speed
      // turns the angle down (move 0), any other turns it up (move 1).
      case 0:
        this.enemyStartX[i2] = j;
        this.enemyStartY[i2] = k;
        this.enemyRange[i2] = i1;
        this.enemyAngle[i2] = 90;
        this.enemyX[i2] = GameUtil.rotateX(this.enemyStartX[i2], 90, i1);
        this.enemyY[i2] = GameUtil.rotateY(this.enemyStartY[i2], 90, i1);

        if (n < 0) {
          this.enemyMove[i2] = 0;
        }
        else {
          this.enemyMove[i2] = 1;
        }

        this.enemySpeed[i2] = Math.abs(n);
        break;
      // Path 1 patrols X between start - range and start + range, held within -19 and 259.
      case 1:
        if (n < 0) {
          this.enemyMove[i2] = 2;
        }
        else {
          this.enemyMove[i2] = 3;
        }
        this.enemySpeed[i2] = Math.abs(n);

        this.enemyMin[i2] = (j - i1);
        if (this.enemyMin[i2] < -19) {
          this.enemyMin[i2] = -19;
        }
        this.enemyMax[i2] = (j + i1);
        if (this.enemyMax[i2] > 259) {
          this.enemyMax[i2] = 259;
        }
        break;
      // Path 2 patrols Y from start - range, held at 103 or more, up to start + range.
      case 2:
        if (n < 0) {
          this.enemyMove[i2] = 4;
        }
        else {
          this.enemyMove[i2] = 5;
        }
        this.enemySpeed[i2] = Math.abs(n);

        this.enemyMin[i2] = (k - i1);
        if (this.enemyMin[i2] < 103) {
          this.enemyMin[i2] = 103;
        }
        this.enemyMax[i2] = (k + i1);
        if (this.enemyMin[i2] > 10000000) {
          this.enemyMin[i2] = 10000000;
        }
        break;
      // Path 3 stands still: speed is 0 and move 6 has no motion rule in updateEnemies.
      case 3:
        if (n < 0) {
          this.enemyMove[i2] = 2;
        }
        else {
          this.enemyMove[i2] = 3;
        }
        this.enemySpeed[i2] = 0;

        this.enemyMin[i2] = (j - i1);
        if (this.enemyMin[i2] < -19) {
          this.enemyMin[i2] = -19;
        }
        this.enemyMax[i2] = (j + i1);
        if (this.enemyMin[i2] > 259) {
          this.enemyMin[i2] = 259;
        }

        this.enemyMove[i2] = 6;
        this.enemyStartX[i2] = j;
        this.enemyStartY[i2] = k;
        this.enemyRange[i2] = i1;
      }
      return;
    }
  }

  private void updateEnemies()
  {
    // Advances the 11 shared sprite-sheet animations once per tick; drawSway and drawItem draw
    // from these too.
    for (int i = 0; i < 11; i++)
      this.spriteSheet.updateAnimation(i);
    for (int i = 0; i < 60; i++)
      if (this.enemyActive[i]) {
        // Entries more than 10 pixels above the screen top are freed; the rest of this pass still
        // runs for them on this tick.
        if (this.enemyY[i] + this.scrollY < -10) {
          this.enemyActive[i] = false;
        }
        this.enemyAge[i] += 1;
        switch (this.enemyState[i]) {
        case 0:
          switch (this.enemyMove[i]) {
          case 0:
            this.enemyAngle[i] = GameUtil.normalizeAngle(this.enemyAngle[i] - this.enemySpeed[i]);
            this.enemyX[i] = GameUtil.rotateX(this.enemyStartX[i], this.enemyAngle[i], this.enemyRange[i]);
            this.enemyY[i] = GameUtil.rotateY(this.enemyStartY[i], this.enemyAngle[i], this.enemyRange[i]);
            break;
          case 1:
            this.enemyAngle[i] = GameUtil.normalizeAngle(this.enemyAngle[i] + this.enemySpeed[i]);
            this.enemyX[i] = GameUtil.rotateX(this.enemyStartX[i], this.enemyAngle[i], this.enemyRange[i]);
            this.enemyY[i] = GameUtil.rotateY(this.enemyStartY[i], this.enemyAngle[i], this.enemyRange[i]);
            break;
          case 2:
            this.enemyX[i] -= this.enemySpeed[i];
            if (this.enemyX[i] <= this.enemyMin[i]) {
              this.enemyX[i] = this.enemyMin[i];
              this.enemyMove[i] = 3;
            }
            break;
          case 3:
            this.enemyX[i] += this.enemySpeed[i];
            if (this.enemyX[i] >= this.enemyMax[i]) {
              this.enemyX[i] = this.enemyMax[i];
              this.enemyMove[i] = 2;
            }
            break;
          case 4:
            this.enemyY[i] -= this.enemySpeed[i];
            if (this.enemyY[i] <= this.enemyMin[i]) {
              this.enemyY[i] = this.enemyMin[i];
              this.enemyMove[i] = 5;
            }
            break;
          case 5:
            this.enemyY[i] += this.enemySpeed[i];
            if (this.enemyY[i] >= this.enemyMax[i]) {
              this.enemyY[i] = this.enemyMax[i];
              this.enemyMove[i] = 4;
            }
            break;
          case 6:
          }
          // Collision is skipped during the crash; hits are tested against a point 7 pixels above
          // the hero's position.
          if (this.state != 1008) {
            if (GameUtil.overlaps(this.heroX, this.heroY - 7, this.enemyX[i], this.enemyY[i], 12 + this.enemyRadius[i]))
            {
              // Kind 4 is a pickup. Every other kind ends the run unless GameUtil.invulnerable is
              // set.
              if (this.enemyKind[i] != 4) {
                if (!GameUtil.invulnerable)
                  setState(1008);
                else {
                  this.hero.applyEffectValue(32, 10);
                }
              } else {
                // A collected pickup enters state 1 and is freed once its age passes 6, so
                // drawCollected shows ages 0 to 6, seven frames.
                setEnemyState(1, i);

                // A bonus above 1 is also passed to objects.handlePointer as bonus - 2, together
                // with the hero position.
                int j = MinigameScreen.getHitBonus();
                super.score += j;
                if (j > 1) {
                  super.objects.handlePointer(j - 2, this.heroX, this.heroY);
                }
                GameUtil.playSound(697, false);
                this.hero.applyEffectValue(256, 10);

                this.hero.applyEffectValue(2, 5);
              }

            }

          }

          break;
        case 1:
          if (this.enemyAge[i] > 6)
            this.enemyActive[i] = false;
          break;
        case 2:
          if (this.enemyAge[i] > 5) {
            setEnemyState(0, i);
            break;
          }
        }
      }
  }

  private void drawEnemies() {
    for (int i = 0; i < 60; i++)
      if (this.enemyActive[i]) {
        int j = 0; int k = 0; int l = 0;
        // Each non-pickup kind has two frames, j and k; the move rule below chooses between them.
        switch (this.enemyKind[i]) {
        case 0:
          j = 0; k = 1;
          break;
        case 1:
          j = 4; k = 5;
          break;
        case 2:
          j = 2; k = 3;
          break;
        case 3:
          j = 6; k = 7;
          break;
        case 4:
          if (this.enemyState[i] == 0)
            drawSprite(this.enemyX[i] + this.scrollX, this.enemyY[i] + this.scrollY);
          else
            drawCollected(this.enemyX[i] + this.scrollX, this.enemyY[i] + this.scrollY, this.enemyAge[i]);
          continue;
        }
        switch (this.enemyMove[i]) {
        case 0:
          // For circling paths the frame depends on the turning direction and on which half of the
          // circle the angle lies in; patrols use j when moving toward lower values and k toward
          // higher ones, and stationary enemies use k.
          if ((this.enemyAngle[i] < 180) || (this.enemyAngle[i] >= 360))
            l = k;
          else
            l = j;
          break;
        case 1:
          if ((this.enemyAngle[i] < 180) || (this.enemyAngle[i] >= 360))
            l = j;
          else
            l = k;
          break;
        case 2:
          l = j; break;
        case 3:
          l = k; break;
        case 4:
          l = j; break;
        case 5:
          l = k; break;
        case 6:
          l = k;
        }
        this.spriteSheet.drawFrame(GameUtil.graphics, l, this.enemyX[i] + this.scrollX, this.enemyY[i] + this.scrollY);
      }
  }
}
