/*
 * Runs a timing minigame in which bubbles spawn inside a central rectangle, and a select press
 * scores when the nearest live bubble's targetRadius is within 4 of its radius. setState,
 * updateGame, handleKey and paintGame form one state machine over the shared state field. In it,
 * 1007 loads in steps, 1010 asks about the camera, 1011 starts capture, 1012 crops the photo with
 * a mask, 1001 runs play, 1005 moves to the next level, and 1008 closes a curtain before the
 * results in 1002. The levelTable row picked by levelIndex sets penalties, gains, speeds, spawn
 * limits and the hit goal. Health from 0 to 100 drives the bar, and reaching 0 ends the run.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends MinigameScreen
{
	NodeList spriteList;
	CameraScreen cameraScreen;
	public boolean firstRun;
	/**
	 * Top-left corner of the crop taken from the photo in state 1012, moved in 5 px steps.
	 */
	static int maskX, maskY;
	static Image snapshotImage;
	/**
	 * These percentages are taken once, when the class initialises, from the screen size at that
	 * moment.
	 */
	public static final int HEALTH_BAR_WIDTH = GameUtil.screenWidth * 70 / 100;
	public static final int HEALTH_BAR_Y = GameUtil.screenHeight * 90 / 100;
	public static final int PLAYER_Y = GameUtil.screenHeight * 70 / 100;
	
	/**
	 * Bubbles spawn in this rectangle; on a 240x320 screen x runs from 93 to 156 and y from 153 to
	 * 281.
	 */
	public static final int SPAWN_MIN_X = GameUtil.screenWidth * 39 / 100;
	public static final int SPAWN_MAX_X = GameUtil.screenWidth * 65 / 100;
	public static final int SPAWN_MIN_Y = GameUtil.screenHeight * 48 / 100;
	public static final int SPAWN_MAX_Y = GameUtil.screenHeight * 88 / 100;
	
	/**
	 * Counts up to 8. Below 8 the screen shakes, with a sound at 2 and offset swings from 3 to 7;
	 * 8 means idle.
	 */
	int shakeTimer;
	/**
	 * 9 means no curtain. paintGame closes it one step per frame from 0, and curtainShown then
	 * keeps the screen black.
	 */
	int curtainStep = 9;
	boolean curtainShown;
	int scrollX = 0;
	int shakeOffset = 0;
	int levelIndex;
	/**
	 * Frame counter for the banner drawn by advanceTimer; 16 hides it and 0 restarts it.
	 */
	int bannerFrame;
	GameScene scene;
	Sprite player;
	Sprite oneShotSprite;
	Sprite loopingSprite;
	int health;
	int previousHealth;
	/**
	 * A positive value counts consecutive hits and a negative one consecutive misses. Three in a
	 * row either way plays a sound and resets it.
	 */
	int streak;
	int healthAnimTimer;
	int spawnTimer;
	/**
	 * A bonus bubble spawns once hitsSinceBonus exceeds this value, which is redrawn from
	 * randomRange(4, 9) after each bonus.
	 */
	int bonusInterval;
	int hitsSinceBonus;
	/**
	 * Player reaction: -1 idle, 1 and 2 a hit on the left or right, 3 and 4 after three misses, 5
	 * and 6 after a single miss. drawPlayer adds it to the level's frame offset.
	 */
	int playerAnim;
	/**
	 * Frames since the reaction began; reactions 1 and 2 return to idle after more than 2.
	 */
	int playerAnimFrames;
	int bubbleColor;
	// hits made in this level and hits the level needs (the progress bar)
	int hitCount;
	int hitGoal;
	/**
	 * One row per level, read at levelIndex with the columns named in the header; column 6 is a
	 * delay in frames and column 7 the hit goal.
	 */
	int levelTable[][] =
	{
//       	HP_penalty	HP_gain,	enemy_Speed_Min		enemy_Speed_Max		accelerator		enemies		spawn_Delay		  enemiesNeeded 
//		 	0    	     	1             	2	                3              	4    	    5           6            	7                 	   
		{	
			4             ,3              ,2	                ,80              ,12             ,2          ,6           ,10	    	
		},
		{	
			4             ,3              ,2	                ,80              ,12             ,3          ,6           ,10	    	
		},
		{	
			4             ,3              ,2	                ,80              ,12             ,3          ,6           ,10	    	
		},
		{	
			4             ,3              ,2	                ,80              ,12             ,3          ,6           ,15	    	
		},
		{	
			4             ,3              ,2	                ,80              ,12             ,3          ,6           ,15	    	
		},
		{	
			4             ,3              ,3	                ,80              ,11             ,3          ,6           ,15	    	
		},
		{
			5             ,3              ,3	                ,80              ,11             ,3          ,6           ,15	    	
		},
		{	
			5             ,3              ,3	                ,80              ,11             ,3          ,6           ,20	    	
		},
		{	
			5             ,3              ,3	                ,80              ,11             ,3          ,5           ,20	    	
		},
		{	
			5             ,3              ,3	                ,80              ,11             ,4          ,5           ,20	    	
		},
		{
			5             ,3              ,3	                ,80              ,10             ,4          ,5           ,20	    	
		},
		{	
			5             ,3              ,3	                ,80              ,10             ,4          ,5           ,20	    	
		},
		{	
			5             ,3              ,3	                ,80              ,10             ,4          ,5           ,25	    	
		},
		{	
			5             ,3              ,3	                ,80              ,10             ,4          ,5           ,25	    	
		},
		{
			6             ,3              ,4	                ,80              ,10             ,4          ,5           ,25	    	
		},
		{	
			6             ,3              ,3	                ,80              ,10             ,4          ,7           ,25	    	
		},
		{	
			6             ,3              ,3	                ,80              ,10             ,4          ,7           ,30	    	
		},
		{	
			6             ,3              ,3	                ,80              ,9             ,4          ,7           ,30	    	
		},
		{	
			6             ,3              ,3	                ,80              ,9              ,4          ,7           ,30	    	
		},
		{	
			6             ,3              ,3	                ,80              ,9              ,4          ,7           ,30	    	
		}
	};
	
	/**
	 * Starts in the loading state, which updateGame advances once per frame.
	 */
	public GameScreen(boolean interactive) 
	{							
		super.interactive = interactive;   		
		setState(1007); 
	}	
	
	final void onIdle(int tick) {}
	
	/**
	 * Level 0 is taken as 1 and levelNumber is kept zero-based, so newLevel 25 gives levelNumber
	 * 24.
	 */
	final void startLevel(int newLevel)  
	{
		if(newLevel == 0)
		{
			newLevel++;
		}   
		levelNumber = newLevel - 1;
		levelIndex = levelNumber;
		
		if(20 <= levelNumber)
		{
			// Beyond the table, random(2) picks row 17 or 18, assuming it returns 0 or 1.
			levelIndex = 17 + GameUtil.random(2);
		}
		setState(1000);
	}  	
	
	/**
	 * ResultScreen: go on at the current level.
	 */
	final void startLevel()
	{
		prepareLevel();
	}
	
	final void prepareLevel()
	{	
		// Undoes the increment made on entering state 1002, so the same level is played again.
		// Health restarts at 50 while previousHealth keeps the old value, so the bar animates to
		// 50.
		levelNumber--; 
		spriteList = new NodeList();
		
		playerAnim = -1;
		previousHealth = health;
		health = 50;
		hitCount = 0;
		hitGoal = levelTable[levelIndex][7];
		spawnTimer = levelTable[levelIndex][6];
		bonusInterval = GameUtil.randomRange(4, 9);
		streak = 0;
		shakeTimer = 8;
		hitsSinceBonus = 0;		
		bannerFrame = 16;  
		setState(1000);	
	}

	/**
	 * Resets to the first level. The first call after loading (firstRun is set in load step 4)
	 * shows the camera question in state 1010; later calls go straight to 1000.
	 */
	final void restartGame()
	{
		spriteList = new NodeList();
		levelNumber = points = 0;   				
		levelIndex = levelNumber;
		
		if(20 <= levelNumber)
		{
			levelIndex = 17 + GameUtil.random(2);
		}
		
		previousHealth = health;
		health = 50;		
		playerAnim = -1;	
		streak = 0;
		shakeTimer = 8;		
		hitCount = 0;   
				
		hitGoal = levelTable[levelIndex][7];
		
		spawnTimer = levelTable[levelIndex][6];
		bonusInterval = GameUtil.randomRange(4, 9);
		hitsSinceBonus = 0;		
		bannerFrame = 16;  						
	
		if(firstRun)
		{					
			setState(1010);	
			GameUtil.setSoftKeys(4, 3);	
			firstRun = false;  			
		}	
		else
		{
			setState(1000);		
			GameUtil.setSoftKeys(1, 4);	
			firstRun = false;
		}
		GameCanvas.frameCount = 0;
	}	
		
	final void setState(int newState)
	{	  		
		state = newState;
		switch (state)   
		{	
		// Opens the curtain fully and resets the round score, the bubble colour cycle and the map
		// drawer.
		case 1000:
			{
				GameUtil.setSoftKeys(1, 4);	      			
				curtainStep = 9;
				curtainShown = false;
				score = 0;
				bubbleColor = 0; 
				mapDrawer.reset(); 					
			}
			break;
		case 1001:
			{	
				GameUtil.playMusic(SaveData.character);
			}
			break;
		case 1002:   
			{			
				// Counted before showResults; prepareLevel undoes it when the level is replayed.
				levelNumber++;						  
				showResults(mapDrawer, points, score);				
			}
			break;    	
		case 1005:
			{	 	 						 
				// Capped at 98. Going from levelNumber 19 to 20 switches to row 17 or 18.
				levelNumber++;				
				if(98 < levelNumber)
				{
					levelNumber = 98; 
				}
				levelIndex = levelNumber;
				 				
				if(levelNumber >= 20)
				{
					levelIndex = 17 + GameUtil.random(2);
				}																												
				hitCount = 0;
				hitGoal = levelTable[levelIndex][7];
				previousHealth = health;
				bannerFrame = 0;				
				// Assigned directly instead of through setState, so case 1001's music is not
				// restarted between levels; bannerFrame 0 shows the banner again.
				state = 1001;
				
			}
			break; 	 
		case 1008:
			{					
				// Starting the curtain at 0 makes paintGame close it over 9 frames; updateGame
				// then moves to the results.
				curtainStep = 0;
				if(null == CameraScreen.photo)
				{
					playerAnim = 3;
					player.play(3, 27, false); 
				}
			}
			break;  
		case 1010:
			{					
				cameraScreen = new CameraScreen();				   
			}
			break;         
		case 1011:  
			{					
				try 
				{
					// When the camera fails to start, the game goes on without a photo.
					MediaManager.startCapture(GloftRRR3.instance, GameCanvas.midlet);
				} 
				catch (Exception e) 
				{
					setState(1000);
				}
			}
			break;         
		}				 
	}	    
		
	public final void updateGame()
	{						   		
		switch(state)
		{	    		  
		case 1001:  
			{
				// Health is clamped and checked before the goal. If health hits 0 and the goal is
				// met in the same frame, the level-end state, set last, wins.
				updateEnemies();
				updateHealth(); 
				checkLevelEnd();								
			}
			break; 
		case 1005:
			{	    								 
				return;
			}
		case 1007:  
			{												
				switch (loadStep)
				{
				// Each frame runs one load step and advances loadStep until it reaches 7.
				case 0:
					{				    						
						scene = new GameScene(GameUtil.graphics, 8);
						scene.resetScene();				    						
					}
					break;	     						
				case 1:   
					{   
						player = new Sprite(GameUtil.loadSprite(41, true));
						player.play(0, 28, true);  		    		     				    	   
					}
					break;	     
				case 2:   
					{      	    							     	        
						oneShotSprite = new Sprite(GameUtil.loadSprite(74, true)); 
						oneShotSprite.play(0, 1, false);  
					}
					break;
				case 3:
					{						
						loopingSprite = new Sprite(GameUtil.loadSprite(23, true));
						loopingSprite.play(0, 8, true);	    						 
						createObjects();
					}
					break;
				case 4:
					{	    	   
						mapDrawer = new Projectile(GameUtil.graphics, SaveData.stage);
						mapDrawer.loadSprites();	    						
						CameraScreen.selectedOption = 1;
						firstRun = true;					
						System.gc();
					}
					break;
				case 5: 
					{  			    						
						GameUtil.loadResources();						
					}
					break;
				case 100:   
					{			    						
						restartGame(); 
					}
					break; 
				}	 	    					 
				if(loadStep < 7)
				{	    	    	
					loadStep++;					   					
				}					   
				else
				{
					return;
				}  
			}
			break;
		case 1008:
			{
				// The results wait until paintGame has drawn the curtain to its last step.
				if(curtainStep >= 9)
				{					 
					setState(1002);	        	    		
				}
			}	 	    		
			break;
		case 1010:
			return;
		}
	}  	
	
	public final void handleKey()
	{
		switch (state) 
		{ 
			case 1001:
				{
					if(GameUtil.keyCode == -5 ||
		    				GameUtil.keyCode == '5')
					{
						handleHit();
						
					}
				}
				break;
			case 1007:
				{				
					// During loading, a key is passed on with the current step and the total of 7.
					checkConfirm(loadStep, 7);
				}
				return;
			case 1010:
				{  		    	
		    		switch (GameUtil.keyCode) 
		    		{   		    		   
		    		case -5:   
		    		case '5':   
		    			{		    				
		    				// selectedOption 0 accepts and starts capture; any other value skips
		    				// the camera and starts play.
		    				if(CameraScreen.selectedOption == 0)
		    				{	    					
		    					setState(1011);
		    				}	
		    				else
		    				{
		    					setState(1000);		
		    					GameUtil.setSoftKeys(1, 4);	 
		    				}		    				
		    			}
		    			return;
		    		case -3:   
		    		case '4':
		    		case -4:   
		    		case '6':
		    			{	    				
		    				// Left and right keys flip between the two answers.
		    				CameraScreen.selectedOption = (CameraScreen.selectedOption == 0) ? 1: 0;
		    			}
		    			return;
		    		}		
				}
				return;
			case 1012: 
				{
					switch (GameUtil.keyCode) 
					{   		    	
					case -1:   
					case '2':
						{
							if(maskY > 5)
							{
								maskY -= 5;
							}
						}
						return;
					case -2:   
					case '8':
						{
							// The mask stays inside a fixed 240x320 area with a 5 px margin; with
							// a 100 px tall mask, maskY stops at 215.
							if(maskY < 320 - CameraScreen.maskImage.getHeight() - 5)
							{
								maskY += 5;
							}
						}
						return;
					case -3:   
					case '4': 
						{
							if(maskX > 5)
							{
								maskX -= 5;
							}
						}
						return;
					case -4:   
					case '6':
						{
							if(maskX < 240 - CameraScreen.maskImage.getWidth() - 5)
							{
								maskX += 5;
							}
						}
						return;
					case -5:   
					case '5':
						{
							// The photo is replaced by a mask-sized crop taken at (maskX, maskY).
							// The region must lie inside the photo, or getRGB throws.
							snapshotImage = CameraScreen.photo;
							CameraScreen.photo = null; 
							
							int maskWidth = CameraScreen.maskImage.getWidth(); 
							int maskHeight = CameraScreen.maskImage.getHeight();
							int screenX = maskX; 
							int screenY = maskY;
							int screenWidth = snapshotImage.getWidth();
							int screenHeight = snapshotImage.getHeight();
							int screenImgData[] = new int[maskWidth * maskHeight];
							
							snapshotImage.getRGB(screenImgData, 0, maskWidth, screenX, screenY, maskWidth, maskHeight);
							
							int maskImgData[] = new int[maskWidth * maskHeight];
							
							CameraScreen.maskImage.getRGB(maskImgData, 0, maskWidth, 0, 0,	maskWidth, maskHeight);
							
							// Pixels under opaque black mask pixels become fully transparent
							for(int j = 0; j < maskHeight; j++)
							{
								// ANDing with 0xFFFFFF keeps the colour and zeroes alpha, so
								// 0xFF336699 becomes 0x00336699.
								for(int i = 0; i < maskWidth; i++)
									if(maskImgData[j * maskWidth + i] == 0xFF000000)
										screenImgData[j * maskWidth + i] &= 0xFFFFFF;
							
							}				
							
							// Passing true keeps per-pixel alpha, so masked pixels draw as
							// transparent.
							CameraScreen.photo = Image.createRGBImage(screenImgData, maskWidth, maskHeight, true);
							
							snapshotImage = null;
							// Mask images are dropped once used; a new CameraScreen reloads them
							// since maskImage is null.
							CameraScreen.maskImage2 = null;
							CameraScreen.maskImage = null;					
							setState(1000);
						}
						return;
					}		
				}
				return;
			}					
	}   
	
	/**
	 * Draws the view for the current state. While the curtain runs, the play view is redrawn under
	 * it whatever the state.
	 */
	final void paintGame()
	{		
				
		switch (state) 
		{
		case 1001:
			{					
				scene.currentScene.sceneState = 0;
				scene.renderScene(GameUtil.graphics, scrollX, shakeOffset);
				drawPlayer();                   
				drawEnemies(); 
				advanceTimer();
				drawHealthBar();
				drawHud(levelNumber + 1, points);  
				drawProgressBar(hitCount, hitGoal, 4, 25);
			}
			break;
		case 1007:
			{   
				paintLoading(loadStep, 7, SaveData.screenId);				
			}
			break;
		case 1010:
			{
				cameraScreen.drawMenu(GameUtil.graphics, false); 
			}
			break;
		case 1012:
			{				
				GameUtil.graphics.drawImage(CameraScreen.photo, 0, 0, 0);
				GameUtil.graphics.drawImage(CameraScreen.maskImage2, maskX - 10, maskY - 20, 0);
				
				GameUtil.graphics.fillRect(0, 290, 240, 30);
				GameUtil.textRenderer.drawText(GameUtil.graphics, 1, GameUtil.centerX, 300, 17, 2);
				GameUtil.setSoftKeys(4, 4);
				GameUtil.drawSoftKeys(); 
			}	 	    		
			break;
		}		
				
		if(curtainStep < 9)
		{	    					
			curtainShown = true;
			curtainStep++; 
			scene.currentScene.sceneState = 0;
			scene.renderScene(GameUtil.graphics, scrollX, shakeOffset);
			drawPlayer();                   
			drawEnemies(); 
			advanceTimer();
			drawHealthBar();
			drawHud(levelNumber + 1, points);  
			drawProgressBar(hitCount, hitGoal, 4, 25);
			// Each bar grows by centerY / 9. With centerY 160 that is 17 px a step, so at step 9
			// each bar is 153 px and a 14 px gap remains until the full black fill takes over.
			int curtainHeight = curtainStep * (GameUtil.centerY / 9);
			GameUtil.graphics.setColor(0);
			GameUtil.graphics.fillRect(0, 0, GameUtil.screenWidth, curtainHeight);			
			GameUtil.graphics.fillRect(0, GameUtil.screenHeight - curtainHeight, GameUtil.screenWidth, curtainHeight);
		}
		else if(curtainShown)
		{
			GameUtil.graphics.setColor(0);
			GameUtil.graphics.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);	
		}   	 
	}	     	
									
	final void advanceTimer()
	{
		// During the first 5 banner frames the round score rises by 1 each, 5 in total.
		if(bannerFrame < 16)				
		{
			if(bannerFrame < 5)
			{	    	
				score += 1;
				
			}
																    												
			// Text is drawn piecewise, each '^' segment alternating its vertical offset
			String s = GameUtil.getText(210);
			int k = bannerFrame % 2;
			
			int v = GameUtil.primaryFont.stringWidth(s) >> 1;
			int z = 0;
			int index; 
			// Each '^' starts a new piece and stays at its front, where it is drawn. Searching
			// from index 1 skips it, so "A^B" draws "A" and then "^B". The pieces alternate a 3 px
			// vertical offset starting from the frame parity, so the text wobbles.
			while((index = s.indexOf('^', 1)) > -1)
			{	    	
				GameUtil.primaryFont.drawText(GameUtil.graphics, s.substring(0, index), GameUtil.centerX - v + z, PLAYER_Y - 99 - (k * 3) - 30, 20);
				k = (k + 1) % 2;
				z += GameUtil.primaryFont.stringWidth(s.substring(0, index));
				s = s.substring(index);
			}    	
			GameUtil.primaryFont.drawText(GameUtil.graphics, s, GameUtil.centerX - v + z, PLAYER_Y - 99 - (k * 3) - 30, 20); 
			bannerFrame++;
		} 
	}

	private void drawPlayer()
	{
		int scaledLevel = levelIndex;
		
		if(levelNumber >= 20)
		{
			scaledLevel = 20;
		}	
		
		// Frame rows step by 6 every 5 levels: levelIndex 3 uses offset 0, levelIndex 4 uses 6,
		// and any levelNumber from 20 uses 24.
		int row = Math.abs((scaledLevel + 1) / 5);
		int frameOffset = row * 6;  
			
		if (playerAnim == -1)	        	
		{
			player.updateAnimation(0 + frameOffset);
			player.drawFrame(GameUtil.graphics, 0 + frameOffset, GameUtil.centerX, PLAYER_Y + (shakeOffset >> 1));  
			playerAnimFrames = 0; 
        	
		} 
		else if(playerAnim == 1)
		{
			player.updateAnimation(1 + frameOffset);
			player.drawFrame(GameUtil.graphics, 1 + frameOffset, GameUtil.centerX, PLAYER_Y + (shakeOffset >> 1));
			
			if(playerAnimFrames > 2)
			{
				playerAnim = -1; 
			}
		}
		else if(playerAnim == 2)
		{
			player.updateAnimation(2 + frameOffset);
			player.drawFrame(GameUtil.graphics, 2 + frameOffset, GameUtil.centerX, PLAYER_Y + (shakeOffset >> 1));
			
			if(playerAnimFrames > 2)
			{
				playerAnim = -1; 
			}
		}
		else if(playerAnim == 5)
		{
			player.updateAnimation(5 + frameOffset);
			player.drawFrame(GameUtil.graphics, 5 + frameOffset, GameUtil.centerX, PLAYER_Y + (shakeOffset >> 1));				
		}
		else if(playerAnim == 6)
		{
			player.updateAnimation(5 + frameOffset);
			player.drawAnimation(GameUtil.graphics, 5 + frameOffset, GameUtil.centerX, PLAYER_Y + (shakeOffset >> 1), 1);				
		}
		else if(playerAnim == 3)
		{
			player.updateAnimation(3 + frameOffset);
			player.drawFrame(GameUtil.graphics, 3 + frameOffset, GameUtil.centerX, PLAYER_Y + (shakeOffset >> 1));				
		}
		else
		{
			player.updateAnimation(4 + frameOffset);
			player.drawFrame(GameUtil.graphics, 4 + frameOffset, GameUtil.centerX, PLAYER_Y + (shakeOffset >> 1));				
		}
		
		playerAnimFrames++;
		
		
		if(player.isDone(5 + frameOffset))
		{
			playerAnim = -1;			
		}
		
		if(null != CameraScreen.photo)
		{
			// The photo is centred on the player, nudged right by 2% of the width plus 1, and
			// moves by half the shake.
			int px = GameUtil.centerX - (CameraScreen.photo.getWidth() >> 1) + GameUtil.screenWidth * 2 / 100 + 1;
			int py = GameUtil.screenHeight * 48 / 100 + 2;
			GameUtil.graphics.drawImage(CameraScreen.photo, px, py + (shakeOffset >> 1), 0);
		}
		
		// In the curtain state the shake is frozen.
		if(state == 1008)	        	
		{
			return;
		} 
		
		if ((playerAnim == 4 || playerAnim == 3) && shakeTimer >= 8)	        	
		{
			playerAnim = -1;
		}  
		    
		if(shakeTimer == 2)
		{		    
			GameUtil.playSound(688, false);
			
		}
		// Timer steps 3 to 7 swing the offset to -7, 0, -7, 0, -7, and at 8 it resets to 0; the
		// player moves by half, -7 >> 1 being -4.
		if (shakeTimer < 8)	        	
		{
			if(shakeTimer > 2)
			{
				if(shakeOffset < 0)
				{
					shakeOffset += 7;
				}
				else
				{
					shakeOffset -= 7;
				}
			}
			shakeTimer++;
		}
		else
		{
			shakeOffset = 0;
		}		
	}
	
		
	/**
	 * Spawns only while fewer bubbles than the row's limit are alive and the timer has reached the
	 * delay. Because the timer resets to 0 before the increment, delay 6 allows a spawn at most
	 * every 6th call.
	 */
	private void spawnEnemy()
	{
		
		//Enemy properties
		int minSpeed = levelTable[levelIndex][2]; 
		int maxSpeed = levelTable[levelIndex][3];
		int accelerator = levelTable[levelIndex][4];
		
		
		int maxEnemies = levelTable[levelIndex][5];
		int spawnDelay = levelTable[levelIndex][6];
		
		//Spawning															
		if(spriteList.count() < maxEnemies && spawnTimer >= spawnDelay)
		{
			boolean bonus = false;
			
			// With bonusInterval 4, the fifth hit since the last bonus makes the next bubble a
			// bonus one.
			if(hitsSinceBonus > bonusInterval)			
			{
				bonus = true;
				hitsSinceBonus = 0;
				bonusInterval = GameUtil.randomRange(4, 9);
			}
						
			// The last argument cycles from 33 to 38 as bubbleColor counts up.
			Bubble en = new Bubble
			(
				GameUtil.randomRange(SPAWN_MIN_X, SPAWN_MAX_X),
				GameUtil.randomRange(SPAWN_MIN_Y, SPAWN_MAX_Y),
				minSpeed, maxSpeed, accelerator, 0, bonus,
				33 + bubbleColor++ % 6
			);
			
			spriteList.add(en);
			
			spawnTimer = 0x0;
		}
		spawnTimer++;  
	}
	
	private void checkLevelEnd()
	{   	    	
		if (hitCount >= hitGoal)
		{  		
			setState(1005);
		} 
	}
				
	/**
	 * Walks the list from its start, updating each actor and removing those whose state became -1.
	 * After a removal moveNext is not called, so the walk goes on from wherever remove() leaves
	 * the cursor.
	 */
	private void updateEnemies()
	{
		spawnEnemy(); 
		spriteList.rewindToStart();
	
		do
		{			
			if(null == spriteList.cursor)
			{ 
				break; 
			}			
			spriteList.cursor.update();
			
			if(-1 == spriteList.cursor.state)
			{
				spriteList.remove();
			}
			else
			{ 							
				if(spriteList.cursor == spriteList.tail)
				{   				
					break; 
				}					
				spriteList.moveNext();  					 
			}
		}while(true);
	}	  	
			
	/**
	 * Acts only on the selected bubble when its state is neither 1 nor 2. A hit needs targetRadius
	 * at most radius + 4, so radius 10 accepts 14 but not 15. Health may pass 100 until
	 * updateHealth clamps it.
	 */
	private void handleHit()
	{  		 
		selectNearestEnemy();
		if
		(	
			null != spriteList.cursor
				&&
			   2 != ((Bubble)spriteList.cursor).state
				&&
			   1 != ((Bubble)spriteList.cursor).state
		)
		{
			Bubble en = null;
			if((en = (Bubble)spriteList.cursor).targetRadius <= (en.radius + 4))
			{		
				((Bubble)spriteList.cursor).state = 2;

				int boom = ((Bubble)spriteList.cursor).animIndex;
				player.play(boom, 33, false);
				
				previousHealth = health;
				health += levelTable[levelIndex][1];
				
				points = MinigameScreen.gridIndex(points, 2);
				hitCount++; 
				hitsSinceBonus++; 
				
				if(streak < 0)
				{
					streak = 0;
				}
								
				GameUtil.playSound(688, false);
								
				if(((Bubble)spriteList.cursor).isPlayerBubble)  
				{  		
					score += 1; 
					GameUtil.playSound(697, false); 
				}
				else
				{
					streak++;
					if(streak >= 3)
					{
						streak = 0;
						GameUtil.playSound(696, false);
					}					
				}
				
				// Without a photo, the player turns toward the side the bubble is on.
				if(null == CameraScreen.photo)
				{					
					if(((Bubble)spriteList.cursor).screenX < GameUtil.centerX)
					{
						playerAnim = 1;
					}
					else
					{
						playerAnim = 2;
					}
				}
			}
			else 
			{   
				((Bubble)spriteList.cursor).state = 1;
				
				previousHealth = health;
				// A miss costs the row's penalty. The third miss in a row costs twice that again,
				// so with penalty 4 it takes 12 in total, and it starts a shake when none is
				// running.
				health -= levelTable[levelIndex][0];
				
				if(streak > 0)
				{
					streak = 0;
				}
				
				streak--;
				{
					if(-streak >= 3)
					{	
						GameUtil.playSound(696, false);
						health -= levelTable[levelIndex][0] * 2;
						streak = 0;	 	
						
						if(null == CameraScreen.photo && shakeTimer >= 8)	 	
						{
							shakeTimer = 0; 
							if(0 == GameUtil.random(2))
							{
								playerAnim = 4;
								player.play(4, 28, false);
							}
							else
							{
								playerAnim = 3;
								player.play(3, 27, false);
							}
							return;
						}
					}
					else
					{	
						// Single misses without a photo sometimes play sound 694 and pick reaction
						// 5 or 6 at random.
						if(null == CameraScreen.photo)	 	
						{
							if(0 == GameUtil.random(3))
							{
								GameUtil.playSound(694, false);
							}
							
							if(0 == GameUtil.random(2))
							{
								playerAnim = 5;
							}
							else
							{
								playerAnim = 6;
							}
							player.play(5, 29, false);
						}
					}								    					    					     			
				}    					    	
			}
		}    		    		
	}

	/**
	 * Picks the state-0 bubble with the smallest targetRadius below the screen height and leaves
	 * the cursor on it. If none qualifies, the cursor goes to the first bubble, which handleHit
	 * rejects when its state is 1 or 2. When the first node is already the tail, no search runs.
	 */
	private void selectNearestEnemy()
	{
		spriteList.rewindToStart();
		if(spriteList.cursor != spriteList.tail)
		{
			int min = GameUtil.screenHeight; 										
			Bubble en = (Bubble)spriteList.cursor; 
			for(int i = 0; i < spriteList.size; i++) 
			{    					
				if(((Bubble)spriteList.cursor).targetRadius < min && 0 == ((Bubble)spriteList.cursor).state)
				{    						 
					min = ((Bubble)spriteList.cursor).targetRadius; 
					en = (Bubble)spriteList.cursor;    						 
				}    					
				spriteList.moveNext(); 
			}
			spriteList.setCursorNode(en);
		}    					
	}	
		 
	/**
	 * Same traversal as updateEnemies, painted with no view offset.
	 */
	private void drawEnemies()
	{
		spriteList.rewindToStart();
		do
		{	
			if(null == spriteList.cursor)
			{ 
				break; 
			}  				
			spriteList.cursor.paint(GameUtil.graphics, 0, 0);
			if(spriteList.cursor == spriteList.tail)
			{
				break;				
			}
			spriteList.moveNext();
		}while(true);
	}	
	
	private void updateHealth()
	{	
		// Clamps the overshoot left by hits. At 0 or below the curtain state begins; updateGame
		// calls this only in state 1001, so it fires once.
		if(health >= 100)
		{
			health = 100; 	
		}
		
		if(health <= 0)
		{
			setState(1008);			
		}
		
	}
		
	private void drawHealthBar()
	{
		int x = GameUtil.centerX - (HEALTH_BAR_WIDTH >> 1);
		int y = HEALTH_BAR_Y;
		
		// On a 240-wide screen the bar is 168 px, so health 50 gives 84 px.
		int newWidth = health * HEALTH_BAR_WIDTH / 100;
		
		if(health != previousHealth)
		{
			healthAnimTimer++;
			
			int newWidth2 = previousHealth * HEALTH_BAR_WIDTH / 100;		
							
			// When health changes, the width moves from the old value to the new one over 10
			// frames, and then previousHealth catches up.
			newWidth = GameUtil.lerp(healthAnimTimer, 10, newWidth2, newWidth);
					
			if(healthAnimTimer >= 10)
			{
				previousHealth = health;
			}
		}
		else
		{
			healthAnimTimer = 0;
		}
		
		GameUtil.graphics.setColor(2236962);
		GameUtil.graphics.drawRect(x - 1, y - 1, HEALTH_BAR_WIDTH + 1, 7);
		
		GameUtil.graphics.setColor(4473924);
		GameUtil.graphics.fillRect(x, y, HEALTH_BAR_WIDTH, 6);
		
		if(newWidth < 0)
		{
			newWidth = 0;
		}
		else if (newWidth > HEALTH_BAR_WIDTH)
		{
			newWidth = HEALTH_BAR_WIDTH;
		}
		
		// Green grows and red shrinks with the width: at 84 of 168 px the colour is (128, 127, 0).
		int g = 255 * newWidth / HEALTH_BAR_WIDTH;
		int r = 255 - (255 * newWidth / HEALTH_BAR_WIDTH);
		
		GameUtil.graphics.setColor(r, g, 0);			
		GameUtil.graphics.fillRect(x, y, newWidth, 6);
		
	}
	
}
