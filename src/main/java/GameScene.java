/*
 * Draws and animates twelve background scenes, one per instance, chosen by the scene id given to
 * the constructor. The id drives four parallel switches: initScene loads the sprite sheet and any
 * lists, resetCurrentScene builds the LayerScene or seeds items, updateCurrentScene advances
 * offsets or item lists, and renderCurrentScene draws. These are reached through the public
 * constructor, resetScene, updateScene and renderScene. The per-scene methods share the sprites,
 * layer, graphics, camera, screen-size and list fields, so each scene relies on its own loader and
 * reset having set them. Scenes 0, 3, 5, 7, 9 and 11 create their layer or cloud list only during
 * reset, so resetScene must run before renderScene for them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
   /**
    * Loaded only by loadAssets for scene 3; the exception is swallowed, so the field stays null if
    * the image cannot be created.
    */
   Image asterImage;
   /**
    * Size of frame 0 of the tile sheet, set by loadTileSprites. drawTiledBackground divides by
    * both, so they must be set to nonzero values before scene 10 renders.
    */
   int tileWidth = 0;
   int tileHeight = 0;
   /**
    * These constants are computed once, when the class is first initialized, from GameUtil's
    * screen size, so that size must be set before GameScene is first used. Only scene 8's drawing
    * reads them. For a 240 by 320 screen: groundY 224, groundHeight 96, waveHeight 9, waveTop 173,
    * waveStep 16, waveArcHeight 9, hillHeight 41, hillTop 60, wheelWidth 31, wheelHeight 32,
    * stripeSpacing 31.
    */
   public static final int groundY = GameUtil.screenHeight * 70 / 100;
   public static final int groundHeight = GameUtil.screenHeight - groundY;
   public static final int waveHeight = groundHeight * 10 / 100;
   public static final int waveTop = groundY - GameUtil.screenHeight * 16 / 100;
   public static final int waveStep = GameUtil.screenHeight * 5 / 100;
   public static final int waveArcHeight = GameUtil.screenHeight * 3 / 100;
   public static final int hillHeight = GameUtil.screenHeight * 13 / 100;
   public static final int hillTop = GameUtil.screenHeight * 19 / 100;
   public static final int wheelWidth = GameUtil.screenWidth * 13 / 100;
   public static final int wheelHeight = GameUtil.screenHeight * 10 / 100;
   public static final int stripeSpacing = GameUtil.screenWidth * 13 / 100;
   /**
    * Vertical offset of scene 11, stored by drawScrollingScene and read by drawCityScene to place
    * the repeating rows and the bottom row.
    */
   int scrollOffset;
   /**
    * Number of bands that drawBandLayer and drawBandShadows loop over. Only drawSkyBands sets it,
    * to the five rows of its table, so it must run before those helpers.
    */
   int layerCount;
   /**
    * Upward scroll offsets of scene 0's three sprite clouds, each added to its own base y (40,
    * 140, 250). scrollLayers lowers them by 9 per update and drawClouds wraps them.
    */
   int layerOffset1;
   int layerOffset2;
   int layerOffset3;
   /**
    * Matching offsets for the three filled ellipses. They are lowered by only 3 per update, so the
    * ellipses drift a third as fast as the sprite clouds.
    */
   int layerOffsetA;
   int layerOffsetB;
   int layerOffsetC;
   /**
    * Horizontal positions of the three sprite clouds. Each is drawn again from the same range as
    * in initClouds whenever its cloud wraps.
    */
   int cloud1X;
   int cloud2X;
   int cloud3X;
   /**
    * Horizontal positions of the three ellipses. arcX1's range starts at -40, so that ellipse may
    * begin partly off the left edge.
    */
   int arcX3;
   int arcX1;
   int arcX2;
   /**
    * Scene 9's moving items, created by initRoadCars. updateRoadCars adds to this list and drops
    * items whose draw returns false.
    */
   SpriteList cloudList;
   /**
    * In scene 0 it toggles between 0 and 1, so drawFrame paints only on every other call. In scene
    * 2 it selects what drawEntities draws, and resetRun sets it to 0.
    */
   int sceneState;
   /**
    * Sprite sheet of the active scene. Each loader replaces it, and every frame and animation
    * number below refers to that scene's sheet.
    */
   Sprite sprites;
   /**
    * Graphics of the current render call, stored by the draw entry points so that helpers without
    * a Graphics parameter can draw.
    */
   Graphics graphics;
   /**
    * Camera position from the last render, read by helpers for parallax. In scene 7 the bands
    * follow a quarter of it, the layer half of it and the ground row all of it.
    */
   int cameraX;
   int cameraY;
   /**
    * Copied from GameUtil by initScene and again by several loaders. Some methods draw with fixed
    * 240 and 320 values instead of these fields.
    */
   int screenWidth;
   int screenHeight;
   /**
    * Parallax layer built by the setup*Layout methods during reset; it is null until then.
    */
   LayerScene layer;
   /**
    * Item lists for scenes 2 and 6, filled by kind: 100 goes to blockList, 4 and 6 to bushList, 2
    * to treeList and 7 to coinList.
    */
   NodeList blockList;
   NodeList bushList;
   NodeList treeList;
   NodeList coinList;
   /**
    * Distance at the last spawn. Spawning compares its bucket with the bucket of distance, and
    * scene 6 also offsets new items and the removal line by it.
    */
   int lastDistance;
   /**
    * Copied from the render call's x argument by drawEntities and drawLevel, so the next update
    * spawns against the last rendered distance.
    */
   int distance;
   /**
    * Horizontal shift added to every spawned item. The resets set it negative for a while to seed
    * items already on screen, then put it back to 0.
    */
   int laneOffset;
   /**
    * Selects the branch in all four dispatch switches; ids outside 0 to 11 load, reset, update and
    * draw nothing.
    */
   int sceneId;
   GameScene currentScene;

   /**
    * Scene 3 loader: reads the intro image and sprite sheet 53. A failed image load is ignored and
    * leaves asterImage null.
    */
   private void loadAssets() {
      try {
         this.asterImage = Image.createImage("/img/aster/0.png");
      } catch (Exception e) {
      }

      this.sprites = new Sprite(GameUtil.loadSprite(53, true));
   }

   /**
    * Resets the camera and rebuilds the intro layer from the sheet that loadAssets stored, so
    * loadAssets must have run first.
    */
   private void resetLayout() {
      this.cameraX = 0;
      this.cameraY = 0;
      this.setupIntroLayout();
   }

   /**
    * Draws the image at the top-left, then a horizontally mirrored copy starting at
    * GameUtil.originX (transform 2 is the MIDP mirror transform), and paints the layer on top. The
    * layer center follows half the camera, so the layer moves slower than the camera.
    */
   private void drawAsterIntro(Graphics graphics, int camX, int camY) {
      this.graphics = graphics;
      this.cameraX = camX;
      this.cameraY = camY;
      this.layer.setCenter(camX / 2, camY / 2);
      graphics.drawImage(this.asterImage, 0, 0, 0);
      graphics.drawRegion(this.asterImage, 0, 0, this.asterImage.getWidth(), this.asterImage.getHeight(), 2, GameUtil.originX, 0, 0);
      this.layer.paint(graphics);
   }

   /**
    * Builds scene 3's layer over a fixed 240 by 320 area; the six arrays all have two elements. As
    * in every layout method here, setup and the three bound calls come before build.
    */
   private void setupIntroLayout() {
      int[] startFrames = new int[]{0, 1};
      int[] endFrames = new int[]{-1, -1};
      int[] loopFrames = new int[]{-1, -1};
      int[] delays = new int[]{100, 100};
      int[] steps = new int[]{1, 0};
      int[] offsets = new int[]{0, 0};
      this.layer = new LayerScene(5, 3, false, offsets, 1);
      this.layer.setup(this.sprites, startFrames, endFrames, loopFrames, delays, steps);
      this.layer.setBounds(0, 20, 240, 320);
      this.layer.setScrollBounds(0, 20, 240, 320);
      this.layer.setDrawArea(0, 0, 240, 320);
      this.layer.build();
   }

   /**
    * Scene 1 needs only sheet 51; it has no reset or update step.
    */
   private void loadLevelSprites() {
      this.sprites = new Sprite(GameUtil.loadSprite(51, true));
   }

   /**
    * Shows the camera photo when one exists. Otherwise it tiles frames 0 to 5 in a grid of 2
    * columns and 3 rows with 120 by 150 cells, using frame row*2+col; for example, row 1, column 1
    * gives frame 3 at (120, 150).
    */
   private void drawBackdrop(Graphics graphics) {
      this.graphics = graphics;
      if (CameraScreen.photo != null) {
         graphics.drawImage(CameraScreen.photo, 0, 0, 0);
      } else {
         for(int row = 0; row < 3; ++row) {
            for(int col = 0; col < 2; ++col) {
               this.sprites.drawFrame(graphics, 0 + row * 2 + col, col * 120, row * 150, 0);
            }
         }
      }

   }

   /**
    * Scene 10 loader: records frame 0's size for the tiling math in drawTiledBackground.
    */
   private void loadTileSprites(Graphics graphics) {
      this.sprites = new Sprite(GameUtil.loadSprite(45, true));
      this.tileWidth = this.sprites.getFrameWidth(0);
      this.tileHeight = this.sprites.getFrameHeight(0);
   }

   /**
    * Covers the fixed 240 by 320 area with frame 0, shifted against the camera modulo the tile
    * size so the pattern repeats without seams. Two extra columns and rows cover partial tiles at
    * the edges, and yShift adds a whole tile so drawing starts one row above the top. For example,
    * with 32-pixel tiles and camX 70, xShift is 6 and nine columns start at x -6.
    */
   private void drawTiledBackground(Graphics graphics, int camX, int camY) {
      int cols = 240 / this.tileWidth + 2;
      int rows = 320 / this.tileHeight + 2;
      int yShift = camY % this.tileHeight + this.tileHeight;
      int xShift = camX % this.tileWidth;

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            // Anchor 20 is TOP|LEFT in MIDP, so each tile's top-left corner sits at the computed
            // point.
            this.sprites.drawFrame(graphics, 0, this.tileWidth * col - xShift, this.tileHeight * row - yShift, 20);
         }
      }

   }

   /**
    * Scene 8 loader: sheet 40 is loaded through loadSpriteSheet and a play call is made before any
    * drawing. The screen size is stored for the fills and arcs below.
    */
   private void loadHudSprites() {
      this.sprites = new Sprite(GameUtil.loadSpriteSheet(40, 15, true));
      this.sprites.play(0, 4, true);
      this.screenWidth = GameUtil.screenWidth;
      this.screenHeight = GameUtil.screenHeight;
   }

   /**
    * Paints scene 8 back to front. It clears to black inside a full-screen clip, then draws the
    * mountains, hill row, logo, water gradient and ellipses, with each later layer covering the
    * earlier ones. The offset argument, which is the render y, is added to their vertical
    * positions.
    */
   private void drawGameFrame(Graphics graphics, int offset) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.drawMountains(graphics, offset);
      this.drawHillRow(graphics, offset);
      this.drawLogo(graphics, offset);
      this.drawWaves(graphics, offset);
      this.drawVehicleWheels(graphics, offset);
   }

   /**
    * Draws three overlapping rows of frames spaced 35 pixels apart, using palettes 1 to 3, each
    * row 5 pixels lower than the last. randomRange(0, 1) picks the frame for every tile on every
    * call. count adds one tile to cover the right edge, for example 240 / 35 + 1 = 7 tiles.
    */
   private void drawMountains(Graphics graphics, int offset) {
      int x = 5;
      int count = this.screenWidth / 35 + 1;

      for(int row = 1; row < 4; ++row) {
         this.sprites.setPalette(row);

         for(int col = 0; col < count; ++col) {
            this.sprites.drawFrame(graphics, 0 + GameUtil.randomRange(0, 1), col * 35 + x, groundY - 30 + row * 5 + offset, 0);
         }

         // Doubles x after odd rows and zeroes it after even rows, so the rows start at x 5, 10
         // and 0 and are staggered.
         x += (row % 2 == 0 ? -1 : 1) * x;
      }

   }

   /**
    * Advances animations 0 and 1 once per frame and draws them 10 pixels above groundY. Palette 0
    * is set here because drawMountains left palette 3 active.
    */
   private void drawHillRow(Graphics graphics, int offset) {
      this.sprites.updateAnimation(0);
      this.sprites.updateAnimation(1);
      int count = this.screenWidth / 40 + 1;
      this.sprites.setPalette(0);

      // Alternates tiles 0 and 1 along the row
      for(int col = 0; col < count; ++col) {
         this.sprites.drawAnimation(graphics, 0, col * 40, groundY - 10 + offset);
         // The pre-increment moves col to the odd slot and the loop's own increment skips past it,
         // so each pass fills two slots. With count 7, slots 0 to 7 are drawn at x 0 to 280.
         this.sprites.drawAnimation(graphics, 1, ++col * 40, groundY - 10 + offset);
      }

   }

   /**
    * Advances animation 4 and draws it at x = half the screen width, 6 pixels above groundY.
    */
   private void drawLogo(Graphics graphics, int offset) {
      this.sprites.updateAnimation(4);
      this.sprites.drawAnimation(graphics, 4, this.screenWidth >> 1, groundY - 6 + offset);
   }

   /**
    * Fills everything below groundY + waveHeight with solid blue, then paints one 1-pixel row per
    * level above it. The rows fade from grey (180, 180, 180) at groundY to pure blue (0, 0, 180).
    * Finally it draws three pairs of half-ellipse arcs spaced waveStep apart from waveTop, each
    * pair a bright line with a darker line one pixel below.
    */
   private void drawWaves(Graphics graphics, int offset) {
      graphics.setColor(0, 0, 180);
      graphics.fillRect(0, groundY + waveHeight + offset, this.screenWidth, groundHeight);
      // waveHeight must be above zero or this division throws. With waveHeight 9 the step is 20,
      // so the top row gets red and green 180 and each lower row 20 less.
      int stepColor = 180 / waveHeight;

      int arcY;
      for(int level = waveHeight; level >= 0; --level) {
         graphics.setColor(level * stepColor, level * stepColor, 180);
         // Level waveHeight lands on groundY, and level 0 lands on groundY + waveHeight, the first
         // row of the solid fill.
         graphics.fillRect(0, groundY + waveHeight - level + offset, this.screenWidth, 1);
      }

      arcY = waveTop + offset;
      int step = waveStep;
      graphics.setColor(16711680);
      // A start angle of 180 with an extent of 180 draws the lower half of the ellipse, which
      // gives a downward curve across the full width.
      graphics.drawArc(0, arcY, this.screenWidth, waveArcHeight, 180, 180);
      graphics.setColor(8912896);
      graphics.drawArc(0, arcY + 1, this.screenWidth, waveArcHeight, 180, 180);
      arcY += step;
      graphics.setColor(16711680);
      graphics.drawArc(0, arcY, this.screenWidth, waveArcHeight, 180, 180);
      graphics.setColor(8912896);
      graphics.drawArc(0, arcY + 1, this.screenWidth, waveArcHeight, 180, 180);
      arcY += step;
      graphics.setColor(16711680);
      graphics.drawArc(0, arcY, this.screenWidth, waveArcHeight, 180, 180);
      graphics.setColor(8912896);
      graphics.drawArc(0, arcY + 1, this.screenWidth, waveArcHeight, 180, 180);
   }

   /**
    * Draws, in order: a 3-pixel line, a 5-pixel stripe, a row of slanted bands made of six
    * adjacent lines each, two ellipses at the one-third and two-third points, and three larger
    * ellipses at the quarter points. Each ellipse is a darker fill with a lighter fill inset by 2
    * pixels, which leaves a 2-pixel rim.
    */
   private void drawVehicleWheels(Graphics graphics, int offset) {
      int hillTopY = hillTop + offset;
      int roadLineY = hillTop + (wheelHeight >> 1) + offset;
      graphics.setColor(4473924);
      graphics.fillRect(0, roadLineY, this.screenWidth, 3);
      // The two smaller ellipses are 3% of the width narrower and 2% of the height shorter than
      // wheelWidth and wheelHeight; on a 240 by 320 screen that is 24 by 26.
      int bodyW = wheelWidth - this.screenWidth * 3 / 100;
      int bodyH = wheelHeight - this.screenHeight * 2 / 100;
      // Subtracting half the width centers each ellipse on a third point, for example 80 - 12 = 68
      // and 160 - 12 = 148.
      int bodyX1 = this.screenWidth / 3 - (bodyW >> 1);
      int bodyX2 = this.screenWidth / 3 * 2 - (bodyW >> 1);
      int stripeY = hillHeight + (bodyH >> 1) + offset;
      graphics.setColor(7829367);
      graphics.fillRect(0, stripeY, this.screenWidth, 5);
      int spacing;
      // The bands start one spacing left of the screen, and count has two extra, so bands that
      // lean 25 pixels still reach both edges. With spacing 31 this gives 9 bands starting at x
      // -31.
      int startX = -(spacing = stripeSpacing);
      int count = this.screenWidth / spacing + 2;
      graphics.setColor(5592405);

      for(int col = 0; col < count; ++col) {
         for(int line = 0; line < 6; ++line) {
            // Six lines, each offset by one pixel, make a 6-pixel-wide band. It runs from the y of
            // the 3-pixel line to hillHeight + wheelHeight/2 + 2, ending 25 pixels to the right.
            graphics.drawLine(startX + line + col * spacing, hillTop + (wheelHeight >> 1), startX + line + col * spacing + 25, hillHeight + (wheelHeight >> 1) + 2);
         }
      }

      graphics.setColor(12303104);
      graphics.fillArc(bodyX1, hillTopY, bodyW, bodyH, 0, 360);
      graphics.setColor(16776960);
      graphics.fillArc(bodyX1 + 2, hillTopY + 2, bodyW - 4, bodyH - 4, 0, 360);
      graphics.setColor(12303104);
      graphics.fillArc(bodyX2, hillTopY, bodyW, bodyH, 0, 360);
      graphics.setColor(16776960);
      graphics.fillArc(bodyX2 + 2, hillTopY + 2, bodyW - 4, bodyH - 4, 0, 360);
      int hubY = hillHeight + offset;
      int hubW = wheelWidth;
      int hubH = wheelHeight;
      // The three larger ellipses are centered at one, two and three quarters of the width; with
      // 240 their left edges are at x 45, 105 and 165.
      int hubX1 = this.screenWidth / 4 - (wheelWidth >> 1);
      int hubX2 = this.screenWidth / 4 * 2 - (wheelWidth >> 1);
      int hubX3 = this.screenWidth / 4 * 3 - (wheelWidth >> 1);
      graphics.setColor(15658496);
      graphics.fillArc(hubX1, hubY, hubW, hubH, 0, 360);
      graphics.setColor(16777079);
      graphics.fillArc(hubX1 + 2, hubY + 2, hubW - 4, hubH - 4, 0, 360);
      graphics.setColor(15987456);
      graphics.fillArc(hubX2, hubY, hubW, hubH, 0, 360);
      graphics.setColor(16777079);
      graphics.fillArc(hubX2 + 2, hubY + 2, hubW - 4, hubH - 4, 0, 360);
      graphics.setColor(15987456);
      graphics.fillArc(hubX3, hubY, hubW, hubH, 0, 360);
      graphics.setColor(16777079);
      graphics.fillArc(hubX3 + 2, hubY + 2, hubW - 4, hubH - 4, 0, 360);
   }

   /**
    * Scene 11 loader: sheet 55 plus the screen size for the layer's draw area.
    */
   private void loadBackdropSprites() {
      this.sprites = new Sprite(GameUtil.loadSprite(55, true));
      this.screenWidth = GameUtil.screenWidth;
      this.screenHeight = GameUtil.screenHeight;
   }

   /**
    * Resets the camera and builds scene 11's layer, which drawScrollingScene needs.
    */
   private void resetSplash() {
      this.cameraX = 0;
      this.cameraY = 0;
      this.setupSplashLayout();
   }

   /**
    * Scene 11 uses only the vertical offset. The stripes scroll at a quarter of it, the layer
    * center at a third, and the repeating sprite rows at full speed in 220-pixel steps. The
    * stripes are drawn first so the layer and sprites cover them.
    */
   private void drawScrollingScene(Graphics graphics, int offset) {
      this.graphics = graphics;
      this.cameraY = offset;
      this.scrollOffset = offset;
      this.layer.setCenter(0, offset / 3);
      this.drawRoadStripes();
      this.drawCityScene();
   }

   /**
    * Draws frame 2 at the left edge and frame 0 at x screenWidth, repeated 220 pixels apart at y -
    * 220, y and y + 220. Because y stays within -219 to 219, the three copies span the screen.
    */
   private void drawRowSprites(int y) {
      this.sprites.drawFrame(this.graphics, 2, 0, y - 220);
      this.sprites.drawFrame(this.graphics, 0, this.screenWidth, y - 220);
      this.sprites.drawFrame(this.graphics, 2, 0, y);
      this.sprites.drawFrame(this.graphics, 0, this.screenWidth, y);
      this.sprites.drawFrame(this.graphics, 2, 0, y + 220);
      this.sprites.drawFrame(this.graphics, 0, this.screenWidth, y + 220);
   }

   private void drawCityScene() {
      this.layer.paint(this.graphics);
      // For example, scrollOffset 250 gives 240 % 220 = 20, so rows are drawn at -200, 20 and 240.
      this.drawRowSprites((this.scrollOffset - 10) % 220);
      int col;
      // The bottom row is drawn only while scrollOffset is under 80. It is fifteen 16-pixel tiles
      // of frame 9 across the 240-pixel width, plus frames 3, 8 and 1 at x 0, 120 and 240, all at
      // y scrollOffset + 320.
      if (this.scrollOffset < 80) {
         for(col = 0; col < 15; ++col) {
            this.sprites.drawFrame(this.graphics, 9, col * 16, this.scrollOffset + 320);
         }

         this.sprites.drawFrame(this.graphics, 3, 0, this.scrollOffset + 320);
         this.sprites.drawFrame(this.graphics, 1, 240, this.scrollOffset + 320);
         this.sprites.drawFrame(this.graphics, 8, 120, this.scrollOffset + 320);
      }

   }

   /**
    * Builds scene 11's layer in the same call order as the other layouts; the scroll bounds differ
    * from the plain bounds only in their last value (270 against 200).
    */
   private void setupSplashLayout() {
      int[] startFrames = new int[]{6, 4};
      int[] endFrames = new int[]{7, 5};
      int[] loopFrames = new int[]{-1, -1};
      int[] delays = new int[]{66, 53};
      int[] steps = new int[]{0, 1};
      int[] offsets = new int[]{1, 2};
      this.layer = new LayerScene(5, 2, true, offsets, 1);
      this.layer.setup(this.sprites, startFrames, endFrames, loopFrames, delays, steps);
      this.layer.setBounds(26, 20, 211, 200);
      this.layer.setScrollBounds(26, 20, 211, 270);
      this.layer.setDrawArea(26, 0, 211, this.screenHeight);
      this.layer.build();
   }

   /**
    * Draws five alternating horizontal bands 64, 44, 68, 79 and 90 pixels high (345 in total),
    * then their triangles. The bands start at a quarter of cameraY, wrapped by the screen height.
    * When cameraY is nonzero, a second copy one screen height higher fills the gap above the
    * first; for example, cameraY 400 on a 320 screen puts the copies at 100 and -220.
    */
   private void drawRoadStripes() {
      this.graphics.setColor(6285823);
      // Column 0 is the band height, column 1 the height of the triangle at the band's top, and
      // column 3 the height of the triangle at its bottom; zero means no triangle.
      int[][] bands = new int[][]{{64, 0, 0, 0, 1}, {44, 10, 0, 0, 0}, {68, -6, 0, 0, 1}, {79, -8, 0, 0, 0}, {90, -23, 0, 0, 1}};
      int y = this.cameraY / 4 % this.screenHeight;
      this.drawStripeLayer(y, bands, 61142, 6291431);
      this.drawStripeShadows(y, bands, 61142, 6291431);
      if (this.cameraY != 0) {
         this.drawStripeLayer(y - this.screenHeight, bands, 61142, 6291431);
         this.drawStripeShadows(y - this.screenHeight, bands, 61142, 6291431);
      }

   }

   /**
    * Fills each band across the width, using colorA for even indices and colorB for odd ones, and
    * advances curY by each height so the bands sit edge to edge.
    */
   private void drawStripeLayer(int y, int[][] bands, int colorA, int colorB) {
      int curY = y;

      for(int i = 0; i < 5; ++i) {
         if (i % 2 == 0) {
            this.graphics.setColor(colorA);
         } else {
            this.graphics.setColor(colorB);
         }

         this.graphics.fillRect(0, curY, this.screenWidth, bands[i][0]);
         curY += bands[i][0];
      }

   }

   /**
    * Walks the same band tops as drawStripeLayer and adds a right triangle in the band's own color
    * at its top and bottom. A negative height makes the triangle point up into the previous band,
    * giving a slanted edge. The x start follows a quarter of cameraX.
    */
   private void drawStripeShadows(int y, int[][] bands, int colorA, int colorB) {
      int curY = y;

      for(int i = 0; i < 5; ++i) {
         if (i % 2 == 0) {
            this.graphics.setColor(colorA);
         } else {
            this.graphics.setColor(colorB);
         }

         if (bands[i][1] != 0) {
            this.fillTriangle(22 + this.cameraX / 4, curY, 189, bands[i][1]);
         }

         curY += bands[i][0];
         if (bands[i][3] != 0) {
            this.fillTriangle(22 + this.cameraX / 4, curY, 189, bands[i][3]);
         }
      }

   }

   /**
    * Fills a right triangle with a horizontal edge of width w at y and a vertical edge of height h
    * at x + w. For example, (22, 100, 189, -6) spans x 22 to 211 and rises to y 94 at the right
    * end.
    */
   private void fillTriangle(int x, int y, int w, int h) {
      this.graphics.fillTriangle(x, y, x + w, y, x + w, y + h);
   }

   /**
    * Scene 7 loader: sheet 48 plus the screen size used by the layout and bands.
    */
   private void loadTitleSprites() {
      this.sprites = new Sprite(GameUtil.loadSprite(48, true));
      this.screenWidth = GameUtil.screenWidth;
      this.screenHeight = GameUtil.screenHeight;
   }

   /**
    * Resets the camera and builds scene 7's layer, which drawCityWithOffset paints.
    */
   private void resetTitle() {
      this.cameraX = 0;
      this.cameraY = 0;
      this.setupGroundLayout();
   }

   /**
    * Scene 7 parallax: the sky bands and their triangles follow a quarter of the camera, the layer
    * center half, and the ground row all of it. They are painted in that order, back to front.
    */
   private void drawCityWithOffset(Graphics graphics, int camX, int camY) {
      this.graphics = graphics;
      this.cameraX = camX;
      this.cameraY = camY;
      this.layer.setCenter(camX / 2, camY / 2);
      this.drawSkyBands();
      this.layer.paint(graphics);
      this.drawGroundRow();
   }

   /**
    * Tiles frame 5 across 298 pixels, starting 67 pixels left of cameraX, at y = screenHeight +
    * cameraY. count adds one tile so the span is covered; 26-pixel tiles give 298 / 26 + 1 = 12.
    */
   private void drawGroundRow() {
      int tileW = this.sprites.getFrameWidth(5);
      int count = 298 / tileW + 1;
      int y = this.screenHeight;

      for(int col = 0; col < count; ++col) {
         this.sprites.drawFrame(this.graphics, 5, col * tileW - 29 + this.cameraX - 38, y + this.cameraY);
      }

   }

   /**
    * Uses the same band scheme as drawRoadStripes with other colors and steeper triangles (-40 and
    * -41) that are 393 pixels wide from x -51, wider than the screen. It sets layerCount to the
    * table's five rows before the helpers loop over it.
    */
   private void drawSkyBands() {
      this.graphics.setColor(11395839);
      this.layerCount = 5;
      int[][] bands = new int[][]{{64, 0, 0, 0, 1}, {44, -40, 0, 0, 0}, {68, -6, 0, 0, 1}, {79, -8, 0, 0, 0}, {90, -41, 0, 0, 1}};
      int y = this.cameraY / 4 % this.screenHeight;
      this.drawBandLayer(y, bands, 9558527, 11395839);
      this.drawBandShadows(y, bands, 9558527, 11395839);
      if (this.cameraY != 0) {
         this.drawBandLayer(y - this.screenHeight, bands, 9558527, 11395839);
         this.drawBandShadows(y - this.screenHeight, bands, 9558527, 11395839);
      }

   }

   /**
    * Builds scene 7's layer across the full screen width, in the same call order as the other
    * layouts.
    */
   private void setupGroundLayout() {
      int[] startFrames = new int[]{0, 2};
      int[] endFrames = new int[]{1, 3};
      int[] loopFrames = new int[]{-1, -1};
      int[] delays = new int[]{100, 100};
      int[] steps = new int[]{1, 0};
      int[] offsets = new int[]{1, 2};
      this.layer = new LayerScene(5, 1, true, offsets, 1);
      this.layer.setup(this.sprites, startFrames, endFrames, loopFrames, delays, steps);
      this.layer.setBounds(0, 20, this.screenWidth, 296);
      this.layer.setScrollBounds(0, 20, this.screenWidth, 296);
      this.layer.setDrawArea(0, 0, this.screenWidth, this.screenHeight);
      this.layer.build();
   }

   /**
    * Works like drawStripeLayer but loops layerCount times, so layerCount must not exceed the
    * number of rows in the table.
    */
   private void drawBandLayer(int y, int[][] bands, int colorA, int colorB) {
      int curY = y;

      for(int i = 0; i < this.layerCount; ++i) {
         if (i % 2 == 0) {
            this.graphics.setColor(colorA);
         } else {
            this.graphics.setColor(colorB);
         }

         this.graphics.fillRect(0, curY, this.screenWidth, bands[i][0]);
         curY += bands[i][0];
      }

   }

   /**
    * Works like drawStripeShadows, with the wider 393-pixel triangles starting at x -51 plus a
    * quarter of cameraX.
    */
   private void drawBandShadows(int y, int[][] bands, int colorA, int colorB) {
      int curY = y;

      for(int i = 0; i < this.layerCount; ++i) {
         if (i % 2 == 0) {
            this.graphics.setColor(colorA);
         } else {
            this.graphics.setColor(colorB);
         }

         if (bands[i][1] != 0) {
            this.fillTriangle(-51 + this.cameraX / 4, curY, 393, bands[i][1]);
         }

         curY += bands[i][0];
         if (bands[i][3] != 0) {
            this.fillTriangle(-51 + this.cameraX / 4, curY, 393, bands[i][3]);
         }
      }

   }

   /**
    * Scene 2 loader: creates the four empty lists and loads sheet 42; resetRun then seeds them.
    */
   private void initEntityLists(Graphics graphics) {
      this.blockList = new NodeList();
      this.bushList = new NodeList();
      this.treeList = new NodeList();
      this.coinList = new NodeList();
      this.sprites = new Sprite(GameUtil.loadSprite(42, true));
   }

   /**
    * Adds one of seven preset item groups at x 300 to 350 plus a random jitter and laneOffset.
    * Coins get heights of 310 minus a random amount up to 40, and the groups use speeds of -2, -3
    * or -6. random(100) is reduced modulo 7, and any value outside 0 to 6 adds nothing. Case 6
    * falls into the empty default after its last add.
    */
   private void spawnRandomPattern() {
      int pattern = GameUtil.random(100) % 7;
      int randX = GameUtil.random(20);
      int randY = GameUtil.random(50);
      switch(pattern) {
      case 0:
         this.addBlock(100, 300 + randX, 200 + randY, -2);
         this.addBlock(6, 300 + randX, 100 + randY, -2);
         this.addBlock(2, 300 + randX, 290 + randY, -6);
         return;
      case 1:
         this.addBlock(100, 300 + randX, 100, -2);
         this.addBlock(4, 340 + randX, 0 + randY, -3);
         this.addBlock(4, 300 + randX, 80 + randY, -3);
         this.addBlock(7, 300 + randX, 310 - GameUtil.random(40), -6);
         this.addBlock(7, 320 + randX, 310 - GameUtil.random(40), -6);
         this.addBlock(7, 340 + randX, 310 - GameUtil.random(40), -6);
         return;
      case 2:
         this.addBlock(4, 300 + randX, 80 + randY, -3);
         this.addBlock(6, 340 + randX, 120 + randY, -2);
         this.addBlock(6, 300 + randX, -20 + randY, -2);
         this.addBlock(7, 300 + randX, 310 - GameUtil.random(40), -6);
         this.addBlock(2, 320 + randX, 290, -6);
         return;
      case 3:
         this.addBlock(100, 300 + randX, 200 + randY, -2);
         this.addBlock(4, 300 + randX, 150 + randY, -3);
         this.addBlock(7, 300 + randX, 310 - GameUtil.random(40), -6);
         this.addBlock(2, 300 + randX, 290 + randY, -6);
         return;
      case 4:
         this.addBlock(4, 300 + randX, 80 + randY, -3);
         this.addBlock(7, 300 + randX, 310 - GameUtil.random(40), -6);
         this.addBlock(2, 300 + randX, 290 + randY, -6);
         return;
      case 5:
         this.addBlock(100, 300 + randX, -10 + randY, -2);
         this.addBlock(6, 300 + randX, 200, -2);
         this.addBlock(7, 300 + randX, 310 - GameUtil.random(40), -6);
         this.addBlock(7, 330 + randX, 310 - GameUtil.random(40), -6);
         this.addBlock(2, 320 + randX, 290 + randY, -6);
         return;
      case 6:
         this.addBlock(100, 300 + randX, 200 + randY, -2);
         this.addBlock(6, 350 + randX, 200 + randY, -2);
         this.addBlock(6, 300 + randX, 20 + randY, -2);
         this.addBlock(7, 300 + randX, 310 - GameUtil.random(40), -6);
      default:
      }
   }

   /**
    * Puts a new item into the list for its kind, with x shifted by laneOffset; kinds other than 2,
    * 4, 6, 7 and 100 create nothing. The break after kind 2 and the returns in the other cases all
    * end the method the same way.
    */
   private void addBlock(int kind, int x, int y, int speed) {
      int worldX = x + this.laneOffset;
      SceneItem actor;
      switch(kind) {
      case 2:
         actor = new SceneItem(worldX, y, speed, kind);
         this.treeList.add(actor);
         break;
      case 4:
      case 6:
         actor = new SceneItem(worldX, y, speed, kind);
         this.bushList.add(actor);
         return;
      default:
         break;
      case 7:
         actor = new SceneItem(worldX, y, speed, kind);
         this.coinList.add(actor);
         return;
      case 100:
         actor = new SceneItem(worldX, y, speed, kind);
         this.blockList.add(actor);
      }

   }

   /**
    * Empties all lists and zeroes the distances and state. It then seeds three patterns with
    * laneOffset -250, -180 and -100, so the first items start near x 50, 120 and 200 instead of
    * off screen. laneOffset goes back to 0 for later spawns.
    */
   private void resetRun() {
      this.treeList.reset();
      this.coinList.reset();
      this.bushList.reset();
      this.blockList.reset();
      this.sceneState = 0;
      this.lastDistance = 0;
      this.distance = 0;
      this.laneOffset = 0;
      this.laneOffset = -250;
      this.spawnRandomPattern();
      this.laneOffset = -180;
      this.spawnRandomPattern();
      this.laneOffset = -100;
      this.spawnRandomPattern();
      this.laneOffset = 0;
   }

   /**
    * Spawns a new pattern whenever distance enters a new 400-unit bucket, then updates every item
    * of the four lists and removes those with worldX below -200. For example, lastDistance 350 and
    * distance 410 give buckets 0 and 1, so one pattern is added and lastDistance becomes 410. A
    * jump over several buckets still adds only one pattern.
    */
   private void updateEntities() {
      if (this.distance / 400 != this.lastDistance / 400) {
         this.lastDistance = this.distance;
         this.spawnRandomPattern();
      }

      // After a removal the cursor already points at the next node
      this.treeList.rewindToStart();
      // The tail check ends the walk after the last node has been handled; the null test covers an
      // empty list.
      while (null != this.treeList.cursor) {
         this.treeList.cursor.update();
         if (-200 > this.treeList.cursor.worldX) {
            this.treeList.remove();
            continue;
         }
         if (this.treeList.cursor == this.treeList.tail) {
            break;
         }
         this.treeList.moveNext();
      }

      this.coinList.rewindToStart();
      while (null != this.coinList.cursor) {
         this.coinList.cursor.update();
         if (-200 > this.coinList.cursor.worldX) {
            this.coinList.remove();
            continue;
         }
         if (this.coinList.cursor == this.coinList.tail) {
            break;
         }
         this.coinList.moveNext();
      }

      this.bushList.rewindToStart();
      while (null != this.bushList.cursor) {
         this.bushList.cursor.update();
         if (-200 > this.bushList.cursor.worldX) {
            this.bushList.remove();
            continue;
         }
         if (this.bushList.cursor == this.bushList.tail) {
            break;
         }
         this.bushList.moveNext();
      }

      this.blockList.rewindToStart();
      while (null != this.blockList.cursor) {
         this.blockList.cursor.update();
         if (-200 > this.blockList.cursor.worldX) {
            this.blockList.remove();
            continue;
         }
         if (this.blockList.cursor == this.blockList.tail) {
            // blockList is the last list, so reaching its tail simply returns.
            return;
         }
         this.blockList.moveNext();
      }

   }

   /**
    * Clears the fixed 240 by 320 area to the sky color before scene 2's items are drawn.
    */
   private static void fillSky(Graphics graphics) {
      graphics.setColor(9558527);
      graphics.fillRect(0, 0, 240, 320);
   }

   /**
    * Scene 2 drawing. It first stores distanceIn as distance, which the next updateEntities uses
    * to decide spawning. In state 0 it draws, back to front, block ellipses, bushes, coins and
    * trees, each raised by offsetIn. Blocks and bushes are placed by screenX and screenY, while
    * coins and trees use worldX and worldY. In state 2 it draws only a row of frame 1 that scrolls
    * at 70% of the distance.
    */
   private void drawEntities(Graphics graphics, int distanceIn, int offsetIn) {
      this.distance = distanceIn;
      int zero = 0;
      if (0 == this.sceneState) {
         fillSky(graphics);

         Actor actor;
         for(this.blockList.rewindToStart(); null != this.blockList.cursor; this.blockList.moveNext()) {
            actor = (SceneItem)this.blockList.cursor;
            // Only kind 100 items are drawn here, as filled 152 by 23 ellipses; addBlock puts no
            // other kind in this list.
            if (100 == actor.kind) {
               graphics.setColor(11395839);
               graphics.fillArc(actor.screenX, actor.screenY - offsetIn, 152, 23, 0, 360);
            }

            if (actor == this.blockList.tail) {
               break;
            }
         }

         for(this.bushList.rewindToStart(); null != this.bushList.cursor; this.bushList.moveNext()) {
            actor = (SceneItem)this.bushList.cursor;
            if (4 == actor.kind || 6 == actor.kind) {
               // Each bush draws its own frame, then frame kind - 1 three pixels up and to the
               // left, on top of it.
               this.sprites.drawFrame(graphics, actor.kind, actor.screenX, actor.screenY - offsetIn, 20);
               this.sprites.drawFrame(graphics, actor.kind - 1, actor.screenX - 3, actor.screenY - offsetIn - 3, 20);
            }

            if (actor == this.bushList.tail) {
               break;
            }
         }

         for(this.coinList.rewindToStart(); null != this.coinList.cursor; this.coinList.moveNext()) {
            actor = (SceneItem)this.coinList.cursor;
            this.sprites.drawFrame(graphics, actor.kind, actor.worldX, actor.worldY - offsetIn, 20);
            if (actor == this.coinList.tail) {
               break;
            }
         }

         for(this.treeList.rewindToStart(); null != this.treeList.cursor; this.treeList.moveNext()) {
            actor = (SceneItem)this.treeList.cursor;
            this.sprites.drawFrame(graphics, actor.kind, actor.worldX, actor.worldY - offsetIn, 20);
            if (actor == this.treeList.tail) {
               break;
            }
         }
      } else if (2 == this.sceneState) {
         for(int i = 0; i < 6; ++i) {
            // Unary minus binds before %, so distance 100 gives -(70) % 63 = -7. That places six
            // tiles at x -70, -7, 56 and so on every 63 pixels, up to 245, covering the width.
            this.sprites.drawFrame(graphics, 1, i * 63 + -(distanceIn * 70 / 100) % 63 - 63, 300 - offsetIn);
         }
      }

   }

   /**
    * Scene 0 loader: loads sheet 62 and picks random starting x values for the three sprite clouds
    * and the three ellipses. Their y offsets start at 0, so they begin on their base rows 40, 140
    * and 250.
    */
   private void initClouds() {
      this.sprites = new Sprite(GameUtil.loadSprite(62, true));
      this.screenWidth = GameUtil.screenWidth;
      this.screenHeight = GameUtil.screenHeight;
      this.cloud1X = GameUtil.randomRange(40, 80);
      this.cloud2X = GameUtil.randomRange(140, 190);
      this.cloud3X = GameUtil.randomRange(70, 130);
      this.arcX1 = GameUtil.randomRange(-40, 80);
      this.arcX2 = GameUtil.randomRange(140, 190);
      this.arcX3 = GameUtil.randomRange(70, 130);
   }

   /**
    * Builds scene 0's layer and restarts the two-call draw cycle; scroll offsets and x positions
    * keep their values.
    */
   private void restartView() {
      this.setupCloudLayout();
      this.sceneState = 0;
   }

   /**
    * Moves the sprite clouds up 9 pixels and the ellipses up 3 pixels per update; drawClouds wraps
    * them.
    */
   private void scrollLayers() {
      this.layerOffset1 -= 9;
      this.layerOffset2 -= 9;
      this.layerOffset3 -= 9;
      this.layerOffsetA -= 3;
      this.layerOffsetB -= 3;
      this.layerOffsetC -= 3;
   }

   /**
    * Paints the sky and clouds only when sceneState is 0, then sets it to 1. The next call only
    * sets it back to 0 and draws nothing, so the scene is painted on every second call.
    */
   private void drawFrame(Graphics graphics) {
      this.graphics = graphics;
      if (this.sceneState == 0) {
         this.layer.setCenter(0, 0);
         graphics.setColor(9558527);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.drawClouds();
         ++this.sceneState;
      } else {
         this.sceneState = 0;
      }

   }

   private void drawClouds() {
      graphics.setColor(11395839);
      // Items that scrolled above the screen wrap to the bottom at a new x
      if (40 + this.layerOffsetA < -10) {
         // For example, on a 320-high screen, offset -51 puts the item at y -11, which is past
         // -10. The offset becomes 290 and the item reappears at y 330, just below the screen. The
         // other five checks use the same formula with their own base rows.
         this.layerOffsetA = this.screenHeight + 10 - 40;
         this.arcX1 = GameUtil.randomRange(-40, 80);
      }

      if (40 + this.layerOffset1 < -10) {
         this.layerOffset1 = this.screenHeight + 10 - 40;
         this.cloud1X = GameUtil.randomRange(40, 80);
      }

      if (140 + this.layerOffsetB < -10) {
         this.layerOffsetB = this.screenHeight + 10 - 140;
         this.arcX2 = GameUtil.randomRange(140, 190);
      }

      if (140 + this.layerOffset2 < -10) {
         this.layerOffset2 = this.screenHeight + 10 - 140;
         this.cloud2X = GameUtil.randomRange(140, 190);
      }

      if (250 + this.layerOffsetC < -10) {
         this.layerOffsetC = this.screenHeight + 10 - 250;
         this.arcX3 = GameUtil.randomRange(70, 130);
      }

      if (250 + this.layerOffset3 < -10) {
         this.layerOffset3 = this.screenHeight + 10 - 250;
         this.cloud3X = GameUtil.randomRange(70, 130);
      }

      // The ellipses are drawn first so the sprite clouds overlap them; the graphics field used
      // here comes from drawFrame.
      graphics.fillArc(this.arcX1, 40 + this.layerOffsetA, 152, 23, 0, 360);
      graphics.fillArc(this.arcX3, 250 + this.layerOffsetC, 152, 23, 0, 360);
      graphics.fillArc(this.arcX2, 140 + this.layerOffsetB, 152, 23, 0, 360);
      this.sprites.drawFrame(graphics, 0, this.cloud1X, 40 + this.layerOffset1);
      this.sprites.drawFrame(graphics, 5, this.cloud2X, 140 + this.layerOffset2);
      this.sprites.drawFrame(graphics, 5, this.cloud3X, 250 + this.layerOffset3);
   }

   private void setupCloudLayout() {
      int[] startFrames = new int[]{1, 2};
      int[] endFrames = new int[]{-1, 3};
      int[] loopFrames = new int[]{-1, -1};
      int[] delays = new int[]{100, 100, -1};
      int[] steps = new int[]{1, 0};
      int[] offsets = new int[]{1, 1};
      this.layer = new LayerScene(5, 2, true, offsets, 2);
      this.layer.setup(this.sprites, startFrames, endFrames, loopFrames, delays, steps);
      this.layer.setBounds(0, 20, this.screenWidth, 170);
      this.layer.setScrollBounds(0, 20, this.screenWidth, 170);
      this.layer.setDrawArea(0, 0, this.screenWidth, this.screenHeight);
      this.layer.build();
   }

   /**
    * Scene 9 loader: sheet 60 plus the screen size that bounds the spawn fill.
    */
   private void loadCarSprites() {
      this.sprites = new Sprite(GameUtil.loadSprite(60, true));
      this.screenWidth = GameUtil.screenWidth;
      this.screenHeight = GameUtil.screenHeight;
   }

   /**
    * Resets the camera before initRoadCars, so the initial fill is measured from y 0.
    */
   private void resetRoad() {
      this.cameraX = 0;
      this.cameraY = 0;
      this.initRoadCars();
   }

   /**
    * Draws two colored strips 89 and 99 pixels high, leaving a 9-pixel gap from y 89 to 98. It
    * then draws frame 10 at x 9 and 240, eleven frame-0 tiles every 26 pixels from x -20 in the
    * gap row, and frame 9 at x 0 and 199, twelve pixels above y 106. Everything is offset by the
    * camera.
    */
   private void drawRoadBackground() {
      graphics.setColor(47871);
      graphics.fillRect(0, this.cameraY, this.screenWidth, 89);
      graphics.setColor(55551);
      graphics.fillRect(0, 98 + this.cameraY, this.screenWidth, 99);
      this.sprites.drawFrame(graphics, 10, 9 + this.cameraX, 106 + this.cameraY);
      this.sprites.drawFrame(graphics, 10, 240 + this.cameraX, 106 + this.cameraY);
      int i = 0;

      while(true) {
         // The exit branch draws the two frame-9 sprites after all eleven tiles, so they overlap
         // the tiles.
         if (i >= 11) {
            this.sprites.drawFrame(graphics, 9, 0 + this.cameraX, 106 + this.cameraY - 12);
            this.sprites.drawFrame(graphics, 9, 199 + this.cameraX, 106 + this.cameraY - 12);
            return;
         }

         this.sprites.drawFrame(graphics, 0, -19 + i * 26 + this.cameraX - 1, 89 + this.cameraY);
         ++i;
      }
   }

   /**
    * Creates scene 9's list and configures Cloud with the sheet and the values 188 and 1. It then
    * adds items until Cloud.spawnStep plus cameraY reaches the screen height. The loop body is
    * empty, so the loop can end only if constructing a Cloud changes Cloud.spawnStep.
    */
   private void initRoadCars() {
      this.cloudList = new SpriteList();
      Cloud.setup(188, this.sprites, 1);

      for(; Cloud.spawnStep + this.cameraY < this.screenHeight; this.cloudList.add(new Cloud())) {
      }

   }

   /**
    * Adds at most one item per call while the spawn line is above the screen bottom, then draws
    * every item. When draw returns false the item is removed, so drawing also decides each item's
    * lifetime. This runs from drawRoadScene, so scene 9 advances only when it is rendered.
    */
   private void updateRoadCars() {
      Cloud item = null;
      if (Cloud.spawnStep + this.cameraY < this.screenHeight) {
         this.cloudList.add(new Cloud());
      }

      this.cloudList.rewind();
      while (this.cloudList.hasNext()) {
         item = (Cloud)this.cloudList.next();
         if (!item.draw(this.graphics, this.cameraX, this.cameraY)) {
            this.cloudList.removeCurrent();
         }
      }

   }

   /**
    * Scene 5 loader: sheet 57 plus the screen size used by the fill and the layout.
    */
   private void loadDriveSprites() {
      this.sprites = new Sprite(GameUtil.loadSprite(57, true));
      this.screenWidth = GameUtil.screenWidth;
      this.screenHeight = GameUtil.screenHeight;
   }

   /**
    * Resets the camera and builds scene 5's layer, which drawDriveBackdrop paints when there is no
    * photo.
    */
   private void resetDrive() {
      this.cameraX = 0;
      this.cameraY = 0;
      this.setupDriveLayout();
   }

   /**
    * Uses the camera photo when present, and otherwise a flat fill with the layer on it. Frame 5
    * at (120, 293) is drawn last in both cases, over either backdrop.
    */
   private void drawDriveBackdrop(Graphics graphics) {
      this.graphics = graphics;
      this.layer.setCenter(0, 0);
      if (CameraScreen.photo != null) {
         graphics.drawImage(CameraScreen.photo, 0, 0, 0);
      } else {
         graphics.setColor(64255);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.layer.paint(graphics);
      }

      this.sprites.drawFrame(graphics, 5, 120, 293);
   }

   /**
    * Builds scene 5's layer with three-element arrays; drawDriveBackdrop keeps its center at (0,
    * 0).
    */
   private void setupDriveLayout() {
      int[] startFrames = new int[]{0, 1, 2};
      int[] endFrames = new int[]{-1, 3, 4};
      int[] loopFrames = new int[]{-1, -1, -1};
      int[] delays = new int[]{100, 100, -1};
      int[] steps = new int[]{0, 2, 1};
      int[] offsets = new int[]{1, 1, 1};
      this.layer = new LayerScene(4, 0, true, offsets, 1);
      this.layer.setup(this.sprites, startFrames, endFrames, loopFrames, delays, steps);
      this.layer.setBounds(0, 20, this.screenWidth, 170);
      this.layer.setScrollBounds(0, 20, this.screenWidth, 170);
      this.layer.setDrawArea(0, 0, this.screenWidth, this.screenHeight);
      this.layer.build();
   }

   /**
    * Scene 4 loader: sheet 38, whose frame 0 is tiled by drawScrollingRoad.
    */
   private void loadRoadSprites(Graphics graphics) {
      this.sprites = new Sprite(GameUtil.loadSprite(38, true));
   }

   /**
    * Tiles frame 0 over the fixed 240 by 320 area, shifted up by offset modulo the tile height.
    * Drawing starts one row above the top, with two extra rows to cover the bottom. For example,
    * 40-pixel tiles and offset 90 give a shift of 10 and ten rows from y -50 to 310.
    */
   private void drawScrollingRoad(Graphics graphics, int offset) {
      int frameW = this.sprites.getFrameWidth(0);
      int frameH = this.sprites.getFrameHeight(0);

      for(int row = 0; row < 320 / frameH + 2; ++row) {
         for(int col = 0; col < 240 / frameW + 1; ++col) {
            this.sprites.drawFrame(graphics, 0, col * frameW, row * frameH - offset % frameH - frameH);
         }
      }

   }

   /**
    * Scene 6 loader: creates the same lists and loads the same sheet as scene 2; resetLevel seeds
    * them.
    */
   private void initObstacleLists(Graphics graphics) {
      this.blockList = new NodeList();
      this.bushList = new NodeList();
      this.treeList = new NodeList();
      this.coinList = new NodeList();
      this.sprites = new Sprite(GameUtil.loadSprite(42, true));
   }

   /**
    * Scene 4 draws only the tiled road, scrolled by offsetIn.
    */
   private void drawScrollingBackground(Graphics graphics, int distanceIn, int offsetIn) {
      this.drawScrollingRoad(graphics, offsetIn);
   }

   /**
    * Adds one of seven fixed groups at x 300 to 340 plus laneOffset, with coin heights of 310
    * minus a random amount up to 40. addEntity stores only kinds 2 and 7, and every case includes
    * at least one of those.
    */
   private void spawnPattern7() {
      int pattern = GameUtil.random(7);
      switch(pattern) {
      case 0:
         this.addEntity(100, 300, 200, -2);
         this.addEntity(2, 300, 280, -6);
         return;
      case 1:
         this.addEntity(100, 300, 100, -2);
         this.addEntity(7, 300, 310 - GameUtil.random(40), -6);
         this.addEntity(7, 320, 310 - GameUtil.random(40), -6);
         this.addEntity(7, 340, 310 - GameUtil.random(40), -6);
         return;
      case 2:
         this.addEntity(100, 300, 200, -2);
         this.addEntity(7, 300, 310 - GameUtil.random(40), -6);
         this.addEntity(2, 320, 280, -6);
         return;
      case 3:
         this.addEntity(100, 300, 200, -2);
         this.addEntity(7, 300, 310 - GameUtil.random(40), -6);
         this.addEntity(2, 300, 280, -6);
         return;
      case 4:
         this.addEntity(100, 300, 200, -2);
         this.addEntity(7, 300, 310 - GameUtil.random(40), -6);
         this.addEntity(2, 300, 280, -6);
         return;
      case 5:
         this.addEntity(100, 300, -10, -2);
         this.addEntity(100, 300, 200, -2);
         this.addEntity(7, 300, 310 - GameUtil.random(40), -6);
         this.addEntity(7, 330, 310 - GameUtil.random(40), -6);
         this.addEntity(2, 320, 280, -6);
         return;
      case 6:
         this.addEntity(100, 300, 200, -2);
         this.addEntity(7, 300, 310 - GameUtil.random(40), -6);
      }

   }

   /**
    * Stores kind 2 in treeList and kind 7 in coinList, with zero speed. x is placed lastDistance
    * units ahead, so new items appear at the same screen x whatever the distance. For example, x
    * 300, laneOffset 0 and lastDistance 200000 give worldX 500000, drawn at (500000 - distance) /
    * 1000 = 300 when distance equals lastDistance.
    */
   private void addEntity(int kind, int x, int y, int speed) {
      int scaledX = x * 1;
      int scaledY = y * 1;
      int worldX = scaledX + this.laneOffset;
      SceneItem actor;
      // Positions are kept in thousandths of a pixel
      switch(kind) {
      case 2:
         actor = new SceneItem(worldX * 1000 + this.lastDistance, scaledY * 1000, 0, kind);
         this.treeList.add(actor);
         break;
      case 7:
         actor = new SceneItem(worldX * 1000 + this.lastDistance, scaledY * 1000, 0, kind);
         this.coinList.add(actor);
      }

   }

   /**
    * Empties the lists and seeds five patterns at laneOffset -250, -180, -100, 0 and 100, so items
    * already fill the view and extend past it. laneOffset then returns to 0.
    */
   private void resetLevel() {
      this.treeList.reset();
      this.coinList.reset();
      this.bushList.reset();
      this.blockList.reset();
      this.lastDistance = 0;
      this.distance = 0;
      this.laneOffset = 0;
      this.laneOffset = -250;
      this.spawnPattern7();
      this.laneOffset = -180;
      this.spawnPattern7();
      this.laneOffset = -100;
      this.spawnPattern7();
      this.laneOffset = 0;
      this.spawnPattern7();
      this.laneOffset = 100;
      this.spawnPattern7();
      this.laneOffset = 0;
   }

   /**
    * Spawns whenever distance enters a new 200000-unit (200-pixel) bucket, then updates each item.
    * An item is removed once it is more than 50000 units (50 pixels) left of lastDistance, not of
    * the current distance. For example, with lastDistance 400000, an item at worldX 340000 is at
    * -60000 and is removed.
    */
   private void updateLevel() {
      if (this.distance / 200000 != this.lastDistance / 200000) {
         this.lastDistance = this.distance;
         this.spawnPattern7();
      }

      this.treeList.rewindToStart();
      while (null != this.treeList.cursor) {
         this.treeList.cursor.update();
         if (-50000 > this.treeList.cursor.worldX - this.lastDistance) {
            this.treeList.remove();
            continue;
         }
         if (this.treeList.cursor == this.treeList.tail) {
            break;
         }
         this.treeList.moveNext();
      }

      this.coinList.rewindToStart();
      while (null != this.coinList.cursor) {
         this.coinList.cursor.update();
         if (-50000 > this.coinList.cursor.worldX - this.lastDistance) {
            this.coinList.remove();
            continue;
         }
         if (this.coinList.cursor == this.coinList.tail) {
            break;
         }
         this.coinList.moveNext();
      }

      this.bushList.rewindToStart();
      while (null != this.bushList.cursor) {
         this.bushList.cursor.update();
         if (-50000 > this.bushList.cursor.worldX - this.lastDistance) {
            this.bushList.remove();
            continue;
         }
         if (this.bushList.cursor == this.bushList.tail) {
            break;
         }
         this.bushList.moveNext();
      }

      this.blockList.rewindToStart();
      while (null != this.blockList.cursor) {
         this.blockList.cursor.update();
         if (-50000 > this.blockList.cursor.worldX - this.lastDistance) {
            this.blockList.remove();
            continue;
         }
         if (this.blockList.cursor == this.blockList.tail) {
            return;
         }
         this.blockList.moveNext();
      }

   }

   /**
    * Subtracts delta from both distances and from every item's worldX, so each item keeps its
    * position relative to the distance, and with it its screen x. drawLevel overwrites distance
    * with its argument, so the caller must shift its own distance by the same delta. While the
    * values stay non-negative, a delta that is a multiple of 200000 also keeps scene 6's spawn
    * buckets aligned.
    */
   public final void shiftEntities(int delta) {
      this.distance -= delta;
      this.lastDistance -= delta;

      for(this.treeList.rewindToStart(); null != this.treeList.cursor; this.treeList.moveNext()) {
         this.treeList.cursor.worldX -= delta;
         if (this.treeList.cursor == this.treeList.tail) {
            break;
         }
      }

      for(this.coinList.rewindToStart(); null != this.coinList.cursor; this.coinList.moveNext()) {
         this.coinList.cursor.worldX -= delta;
         if (this.coinList.cursor == this.coinList.tail) {
            break;
         }
      }

      for(this.bushList.rewindToStart(); null != this.bushList.cursor; this.bushList.moveNext()) {
         this.bushList.cursor.worldX -= delta;
         if (this.bushList.cursor == this.bushList.tail) {
            break;
         }
      }

      for(this.blockList.rewindToStart(); null != this.blockList.cursor; this.blockList.moveNext()) {
         this.blockList.cursor.worldX -= delta;
         if (this.blockList.cursor == this.blockList.tail) {
            break;
         }
      }

   }

   /**
    * Fills 240-wide bands 80 pixels tall in two alternating colors and adds a row of 50-pixel
    * half-disc bumps every 52 pixels along each band's top edge. The pattern scrolls left with the
    * distance and up with the offset, both divided by 4000. Eight bands span 640 pixels, so a
    * shift of up to 159 still covers the 320-pixel height.
    */
   private static void drawSkyGradient(Graphics graphics, int distanceIn, int offsetIn) {
      int zero = 0;
      // The double modulo keeps the shift in 0 to 51 even for negative input: distance -8000 gives
      // -2 % 52 = -2, then 50. The vertical period of 160 is two bands, so the color order is
      // unchanged when the shift wraps.
      int bandShiftX = (distanceIn / 4000 % 52 + 52) % 52;
      int bandShiftY = (offsetIn / 4000 % 160 + 160) % 160;

      for(int band = 0; band < 8; ++band) {
         int color = 9558527;
         if (0 == band % 2) {
            color = 11395839;
         }

         int rowY;
         int y = (rowY = band * 80) - bandShiftY;
         graphics.setColor(color);
         graphics.fillRect(0, y, 240, 80);

         for(int x = 0; x < 300; x += 52) {
            // The upper half of a 50-pixel circle set 22 pixels above the band top bulges, in the
            // band's color, into the band above. x runs to 300, so bumps shifted left by up to 51
            // still reach the right edge.
            graphics.fillArc(x - bandShiftX, y - 22, 50, 50, 0, 180);
         }
      }

   }

   /**
    * Scene 6 drawing: stores distanceIn for the next updateLevel and draws the sky. It then draws
    * coins and trees, converted from thousandths to pixels relative to the distance and offset,
    * and finally the two ground strips on top.
    */
   private void drawLevel(Graphics graphics, int distanceIn, int offsetIn) {
      this.distance = distanceIn;
      int zero = 0;
      drawSkyGradient(graphics, distanceIn, offsetIn);

      Actor actor;
      for(this.bushList.rewindToStart(); null != this.bushList.cursor; this.bushList.moveNext()) {
         actor = (SceneItem)this.bushList.cursor;
         if (actor == this.bushList.tail) {
            break;
         }
      }

      for(this.coinList.rewindToStart(); null != this.coinList.cursor; this.coinList.moveNext()) {
         actor = (SceneItem)this.coinList.cursor;
         // For example, worldX 350000 with distanceIn 100000 places the coin at x 250.
         this.sprites.drawFrame(graphics, actor.kind, (actor.worldX - distanceIn) / 1000, (actor.worldY - offsetIn) / 1000, 20);
         if (actor == this.coinList.tail) {
            break;
         }
      }

      for(this.treeList.rewindToStart(); null != this.treeList.cursor; this.treeList.moveNext()) {
         actor = (SceneItem)this.treeList.cursor;
         this.sprites.drawFrame(graphics, actor.kind, (actor.worldX - distanceIn) / 1000, (actor.worldY - offsetIn) / 1000, 20);
         if (actor == this.treeList.tail) {
            break;
         }
      }

      int i;
      for(i = 0; i < 11; ++i) {
         // The ground strip repeats every 26 pixels and scrolls left with the actors (distance in
         // thousandths of a pixel); the shift is 0..25, so eleven tiles from 0 cover the width.
         this.sprites.drawFrame(graphics, 0, i * 26 - distanceIn / 1000 % 26, 282 - offsetIn / 1000);
      }

      // The second strip uses frame 1, 21 pixels lower, with the same horizontal shift, so both
      // rows scroll together.
      for(i = 0; i < 11; ++i) {
         this.sprites.drawFrame(graphics, 1, i * 26 - distanceIn / 1000 % 26, 303 - offsetIn / 1000);
      }

   }

   /**
    * Stores the id and screen size before dispatching, so loaders that do not copy the size still
    * see it; ids outside 0 to 11 load nothing.
    */
   private void initScene(Graphics graphics, int sceneId) {
      this.sceneId = sceneId;
      this.currentScene = this;
      this.screenWidth = GameUtil.screenWidth;
      this.screenHeight = GameUtil.screenHeight;
      switch(this.sceneId) {
      case 0:
         this.initClouds();
         return;
      case 1:
         this.loadLevelSprites();
         return;
      case 2:
         this.initEntityLists(graphics);
         return;
      case 3:
         this.loadAssets();
         return;
      case 4:
         this.loadRoadSprites(graphics);
         return;
      case 5:
         this.loadDriveSprites();
         return;
      case 6:
         this.initObstacleLists(graphics);
         return;
      case 7:
         this.loadTitleSprites();
         return;
      case 8:
         this.loadHudSprites();
         return;
      case 9:
         this.loadCarSprites();
         break;
      case 10:
         this.loadTileSprites(graphics);
         return;
      default:
         break;
      case 11:
         this.loadBackdropSprites();
      }

   }

   /**
    * Scenes 1, 4, 8 and 10 have no reset; their labels, grouped with default, just break.
    */
   private void resetCurrentScene() {
      switch(this.sceneId) {
      case 0:
         this.restartView();
         return;
      case 1:
      case 4:
      case 8:
      case 10:
      default:
         break;
      case 2:
         this.resetRun();
         return;
      case 3:
         this.resetLayout();
         return;
      case 5:
         this.resetDrive();
         return;
      case 6:
         this.resetLevel();
         return;
      case 7:
         this.resetTitle();
         return;
      case 9:
         this.resetRoad();
         break;
      case 11:
         this.resetSplash();
      }

   }

   /**
    * Only scenes 0, 2 and 6 change state here. Each of them lacks a break but falls into labels
    * that only break or end the switch, so nothing else runs.
    */
   private void updateCurrentScene() {
      switch(this.sceneId) {
      case 0:
         this.scrollLayers();
      case 1:
      case 3:
      case 5:
      case 7:
      case 8:
      case 9:
      default:
         break;
      case 2:
         this.updateEntities();
      case 4:
         break;
      case 6:
         this.updateLevel();
      case 10:
      case 11:
      }

   }

   /**
    * Passes the two coordinates on as each scene expects. Scenes 2 and 6 treat x as the distance
    * and y as the vertical offset; 3, 7, 9 and 10 treat them as a camera position; 4, 8 and 11 use
    * only y; 0, 1 and 5 use neither.
    */
   private void renderCurrentScene(Graphics graphics, int x, int y) {
      switch(this.sceneId) {
      case 0:
         this.drawFrame(graphics);
         return;
      case 1:
         this.drawBackdrop(graphics);
         return;
      case 2:
         this.drawEntities(graphics, x, y);
         return;
      case 3:
         this.drawAsterIntro(graphics, x, y);
         return;
      case 4:
         this.drawScrollingBackground(graphics, x, y);
         return;
      case 5:
         this.drawDriveBackdrop(graphics);
         return;
      case 6:
         this.drawLevel(graphics, x, y);
         return;
      case 7:
         this.drawCityWithOffset(graphics, x, y);
         return;
      case 8:
         this.drawGameFrame(graphics, y);
         break;
      case 9:
         this.drawRoadScene(graphics, x, y);
         break;
      case 10:
         this.drawTiledBackground(graphics, x, y);
         return;
      case 11:
         this.drawScrollingScene(graphics, y);
      }

   }

   /**
    * Stores graphics and the camera for the helpers, draws the fixed background, then moves, draws
    * and culls the items.
    */
   private void drawRoadScene(Graphics graphics, int camX, int camY) {
      this.graphics = graphics;
      this.cameraX = camX;
      this.cameraY = camY;
      this.drawRoadBackground();
      this.updateRoadCars();
   }

   /**
    * Only runs the loader for sceneId; nothing is reset or drawn yet.
    */
   public GameScene(Graphics graphics, int sceneId) {
      this.initScene(graphics, sceneId);
   }

   public final void resetScene() {
      this.resetCurrentScene();
   }

   /**
    * Advances the scene by one step; scene 9 ignores this call and advances while rendering
    * instead.
    */
   public final void updateScene() {
      this.updateCurrentScene();
   }

   public final void renderScene(Graphics graphics, int x, int y) {
      this.renderCurrentScene(graphics, x, y);
   }
}
