/*
 * Runs the game's front-end screens: a splash that asks about sound, a staged loader, a title
 * banner, a scrolling main menu, sub-screens handed to an OptionsMenu, a quit prompt, multi-tap
 * name entry and a closing screen. The current screen is the integer state inherited from
 * BaseScreen. setScreen does the one-time setup for a state (sprites, tweens, soft keys, timers).
 * handleInput turns GameUtil.keyCode into state changes, update advances per-tick counters, and
 * render draws, with a few states also switching state from inside render. Many fields are static,
 * so mode, selection, the typed name and the ad and bonus flags carry over to the next TitleScreen
 * instance.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Menu, splash and name-entry screen driven by an integer state; setScreen does one-time entry
 * work, handleInput maps GameUtil.keyCode per state, tick advances timers and render draws. Unknown
 * states fall through every switch and do nothing.
 */
final class TitleScreen extends BaseScreen
{
	/**
	 * Menu code that handleMenuKey sends to state 7 after its switch; 9 sits at index 2 of
	 * menuCodes and has no case of its own.
	 */
	static int limit = 9;

	/**
	 * Set to menuCodes by the constructor; drawMenu passes each entry to primaryFont as a text id,
	 * and handleMenuKey switches on the selected entry.
	 */
	static int[] menuItems = null;
	
	/**
	 * Seven menu codes in display order. 4 starts play, 5 opens state 8, 6 opens state 16, 7 opens
	 * state 18, 8 opens the quit prompt (11), 12 resumes through GameCanvas screen 17, and 9
	 * matches limit. With seven entries and four visible rows, drawMenu has to scroll.
	 */
	static int[] menuCodes = {4, 12, 9, 5, 6, 7, 8};

	/**
	 * The animated menu object for this screen.
	 */
	OptionsMenu animator;

	/**
	 * When set, entering the main menu skips its sound effect.
	 */
	boolean pendingTransition = false;

	Sprite loadingSprite;

	/**
	 * Loaded at loader step 6, drawn by drawTicker2 in states 4 and 22, and dropped when the menu
	 * is entered.
	 */
	Sprite backgroundSprite;

	/**
	 * Animations 1 to 4 are the brackets around the selected menu row, and frame 6 is the
	 * highlight strip behind it.
	 */
	Sprite frameSprite;

	/**
	 * Frame 0 is the title drawn at y 57 in the banner and menu screens.
	 */
	Sprite titleSprite;

	/**
	 * The loading animation (animation 8) is created at loader step -20, advanced every update in
	 * state 0, and released at step 8 through releaseSprites(0).
	 */
	Sprite menuSprite;

	/**
	 * Loaded on entering state 2 and cleared on entering state 3; a failed load leaves it null.
	 */
	Image logoImage = null;

	/**
	 * State 4 creates it with one channel, and render copies channel 0 into scrollOffset each
	 * frame; state 5 recreates it with five channels, of which setLayout starts 0 to 2.
	 */
	Tweener menuLayout;

	/**
	 * Static. On the splash, 1 records sound off and 2 sound on; in state 3 it is the yes/no
	 * index, defaulted to 1 by enterState(3).
	 */
	static int selection;

	int bannerY = 0;

	int scrollOffset;
	int thirdX;
	int baseX;
	int spacingX;
	/**
	 * 1 after setLayout(1), which is set just before a sub-screen opens and makes handleMenuKey
	 * ignore keys; entering state 5 resets it to 2.
	 */
	int layoutState;
	int tickCount;
	/**
	 * Prompt position and yes/no box size; states 3 and 11 overwrite these before drawing their
	 * prompts.
	 */
	int titleX = GameUtil.centerX;
	int titleY = 96;
	int boxWidth = 40;
	int boxHeight = 25;
	/**
	 * Top y and height of the panel that drawBackground(int, int) and the name-entry screen draw;
	 * each panel state sets the pair on entry, for example 60 and 200.
	 */
	int timer = 0;
	int timerLimit = 0;
	/**
	 * Index of the first of the four visible menu rows; reset to 0 on entering state 5 and
	 * adjusted by drawMenu.
	 */
	int scrollIndex = 0;

	// Text input state
	static String committedText = "";
	/**
	 * What the name field shows: committedText plus at most one pending multi-tap character.
	 */
	static String inputText = "";
	/**
	 * Digit whose character is pending, or -1 when nothing is pending.
	 */
	static int lastKey;
	/**
	 * Index into keyChars[lastKey] of the pending character.
	 */
	static int keyRepeat;
	static int keyTimeout; // 0 = no pending input, >0 = countdown frames until auto-advance

	// Characters cycled through by repeated presses, indexed by the digit pressed
	static char keyChars[][] = {
		{' '},
		{'.', ',', '-'}, // key 1
		{'A', 'B', 'C'}, // key 2
		{'D', 'E', 'F'}, // key 3
		{'G', 'H', 'I'}, // key 4
		{'J', 'K', 'L'}, // key 5
		{'M', 'N', 'O'}, // key 6
		{'P', 'Q', 'R', 'S'}, // key 7
		{'T', 'U', 'V'}, // key 8
	{'W', 'X', 'Y', 'Z'}, // key 9
	};

	/**
	 * Drops any pending character by restoring inputText from committedText. Clearing lastKey
	 * makes the next digit start a fresh cycle, even if it is the same digit.
	 */
	private static void resetInput() {
		keyTimeout = 0;
		lastKey = -1;
		keyRepeat = 0;
		inputText = committedText;
	}

	/**
	 * Accepts the pending character by copying inputText into committedText, then clears the
	 * multi-tap state.
	 */
	private static void commitInput() {
		committedText = inputText;
		resetInput();
	}

	/**
	 * Builds inputText from committedText rather than from inputText, so each repeat press of one
	 * digit replaces the pending character instead of adding another. Example: committed "AB", key
	 * 2 gives "ABA", and key 2 again gives "ABB". The 8-character check is on committedText, so
	 * the field can reach 8 characters at most. keyTimeout of 15 gives update 15 ticks before it
	 * commits the character.
	 */
	private static void appendChar(char ch) {
		if (committedText.length() < 8) {
			keyTimeout = 15;
			inputText = new StringBuffer().append(committedText).append(ch).toString();
		}
	}

	/**
	 * Chooses the constructor's entry path. 0 opens the splash (25). 1 opens the menu, silently if
	 * resuming. 2 and 6 open the menu and then feed one or two select presses. 3 and 4 open name
	 * entry. 5 opens the bonus screen 21. Name entry also checks mode == 4 to return to state 8
	 * instead of 21 or 5.
	 */
	static int mode = 0;
	/**
	 * One-shot flag: the constructor puts the menu cursor on index 1 and clears it.
	 */
	public static boolean restartFlag = false;
	/**
	 * Set by the quit prompt. State 27 then exits the game on the -7 key when true, or goes back
	 * to the menu when false; it also picks the soft keys of states 7 and 27.
	 */
	public static boolean hasBonus;
	/**
	 * Loader step in state 0, and the wait counter in states 1 and 2.
	 */
	int stepCounter;

	/**
     * Constructor for the main game screen.
     */
	public TitleScreen(boolean fromMenu) {
		Font.getFont(0, 0, Font.SIZE_SMALL);
		phaseLimit = 10;
		music = null;
		this.interactive = fromMenu;

		if (restartFlag) {
			SaveData.menuIndex = 1;
			restartFlag = false;
		} else {
			SaveData.menuIndex = 0;
		}
		// Default soft keys, which most entry states then replace in setScreen.
		GameUtil.setSoftKeys(4, 4);
		menuItems = menuCodes;
		switch (mode) {
			case 0:
				setScreen(25);
				break;
			case 1:
				// resumeFlag is set by menu code 12 before leaving for the game; coming back with
				// it set makes the menu entry skip its sound.
				if (GameUtil.resumeFlag) {
					GameUtil.resumeFlag = false;
					pendingTransition = true;
				}
				else
				{
					pendingTransition = false;
				}
				setScreen(5);
				break;
			case 2:
				// Opens the menu, then simulates select on index 0 (code 4, the start path);
				// pauseRequested is cleared afterwards because that path can set it.
				setScreen(5);
				SaveData.menuIndex = 0;
				GameUtil.keyCode = -5;
				handleInput();
				SaveData.pauseRequested = 0;
				break;
			case 3:
			case 4:
				setScreen(20);
				break;
			case 5:
				setScreen(21);
				break;
			// Same as mode 2, plus a second simulated select, which is handled by whatever state
			// the first press reached.
			case 6:
				setScreen(5);
				SaveData.menuIndex = 0;
				GameUtil.keyCode = -5;
				handleInput();
				SaveData.pauseRequested = 0;
				GameUtil.keyCode = -5;
				handleInput();
				break;
		}
	}

	/**
	 * Frees sprites for a leaving code. -1 and 5 drop every menu sprite, the menu tweener and the
	 * OptionsMenu; 0 frees only the loading animation; 25 frees the splash sprite and then falls
	 * into the empty default.
	 */
	final void releaseSprites(int code)
	{
		switch (code)
		{
			case -1 :
			case 5 :
				menuLayout = null;
				if (loadingSprite != null) { loadingSprite.release(); loadingSprite = null; }
				if (menuSprite != null) { menuSprite.release(); menuSprite = null; }
				if (frameSprite != null) { frameSprite.release(); frameSprite = null; }
				if (titleSprite != null) { titleSprite.release(); titleSprite = null; }
				animator = null;
				break;

			case 0 :
				menuSprite.release();
				menuSprite = null;
				break;

			case 3 :
				break;

			case 4 :
				break;

			case 25 :
				fadeSprite.release();
				fadeSprite = null;

			default :
				break;
		}
	}

	/**
	 * Runs step 0 of an outcome; only outcomes 3 and 5 do anything at that step.
	 */
	private void enterState(int outcomeId)
	{
		handleAction(outcomeId, 0);
	}

	/**
	 * Outcome 0 is the staged loader that state 0 steps once per tick, so loading is spread over
	 * frames: -20 creates the loading animation, 0 to 7 show or load one shared resource each, and
	 * 8 frees the animation and requests GC. Outcome 5 does the menu's loading all at once. Each
	 * load is guarded by a null check, so re-entering the menu reuses sprites that already exist.
	 */
	private void handleAction(int outcomeId, int step)
	{
		switch (outcomeId)
		{
			case 0 :
				switch (step)
				{
					case -20 :
						menuSprite = new Sprite(GameUtil.loadSprite(65, true));
						menuSprite.play(8, false);
						break;

					case 0 :
						GameUtil.showBanner(true);
						GameUtil.playSound(703, true);
						break;

					case 1 :
						GameUtil.drawHelp();
						break;

					case 2 :
						GameUtil.showScores();
						break;

					case 3 :
						GameUtil.setTextVisible(true);
						break;

					case 4 :
						GameUtil.showInfo();
						break;

					case 5 :
						if (GameUtil.cursorSprite == null)
						{
							GameUtil.cursorSprite = new Sprite(GameUtil.loadSprite(70, true));
							GameUtil.cursorSprite.play(0, 0, true);
						}
						break;

					case 6 :
						if (backgroundSprite == null) backgroundSprite = new Sprite(GameUtil.loadSprite(83, true));
						if (titleSprite == null) titleSprite = new Sprite(GameUtil.loadSprite(81, true));
						if (frameSprite == null) frameSprite = new Sprite(GameUtil.loadSprite(67, true));
						break;

					case 7 :
						if (GameUtil.glowSprite == null) GameUtil.glowSprite = new Sprite(GameUtil.loadSprite(71, true));
						GameUtil.showSoftKeys(true);
						break;

					case 8 :
						releaseSprites(0);
						System.gc();
						break;
				}
				break;

			case 1 :
				break;

			case 3 :
				selection = 1;
				break;

			case 4 :
				break;

			case 5 :
				// The menu draws through drawBackground and titleSprite, not this sprite, so the
				// reference is dropped.
				backgroundSprite = null;
				if (titleSprite == null) titleSprite = new Sprite(GameUtil.loadSprite(81, true));
				if (frameSprite == null) frameSprite = new Sprite(GameUtil.loadSprite(67, true));
				// Restarts the brackets: 1 and 2 play once, 3 and 4 loop, and drawMenu switches to
				// 3 and 4 once 1 has finished.
				frameSprite.play(1, false);
				frameSprite.play(2, false);
				frameSprite.play(3, true);
				frameSprite.play(4, true);
				GameUtil.showScores();
				GameUtil.setTextVisible(true);
				if (GameUtil.cursorSprite == null)
				{
					GameUtil.cursorSprite = new Sprite(GameUtil.loadSprite(70, true));
					GameUtil.cursorSprite.play(0, 0, true);
				}
				if (GameUtil.glowSprite == null) GameUtil.glowSprite = new Sprite(GameUtil.loadSprite(71, true));
				GameUtil.showSoftKeys(true);
				break;

			default:
				break;
		}

	}

	/** BaseScreen's setState is setScreen here (OptionsMenu returns to the menu through it). */
	final void setState(int newState)
	{
		setScreen(newState);
	}

	/**
	 * Stores the new state, resets animTick and runs the state's one-time setup. States without a
	 * case here (for example 22 and 30) only get the reset.
	 */
	final void setScreen(int newState)
	{
		state = newState;
		animTick = 0;
		switch (state)
		{
			case 0 :
				// Runs loader step -20 now, then leaves stepCounter at -19 for update. Update
				// calls steps -19 to 8 (28 calls, of which -19 to -1 do nothing) and switches to
				// state 4 once the counter passes 8.
				stepCounter = -20;
				handleAction(0, stepCounter);
				stepCounter++;
				break;

			case 1 :
				stepCounter = 0;
				break;

			case 2 :
				stepCounter = 0;
				try {
					logoImage = Image.createImage("/ubiLogo.png");
				}
				catch (Exception e) {}
				break;

			case 3 :
				logoImage = null;
				boxHeight = 30;
				boxWidth = 60;
				titleX = GameUtil.centerX - 40;
				titleY = GameUtil.centerY - 20;
				enterState(3);
				GameUtil.setSoftKeys(4, 3);
				break;

			case 4 :
				SaveData.loadName();
				enterState(4);
				// screenHeight cancels out, so bannerY is always 35.
				bannerY = GameUtil.screenHeight + 35 - GameUtil.screenHeight;
				menuLayout = new Tweener(1);
				menuLayout.start(0, 35, bannerY, 20, 90, 60);
				GameUtil.playSound(705, false);
				GameUtil.setSoftKeys(4, 4);
				break;

			case 5 :
				enterState(5);
				menuLayout = new Tweener(5);
				// setLayout writes into the five-channel tweener created just above, so it must
				// come after it.
				setLayout(2);
				if (animator == null)
				{
					animator = new OptionsMenu(false, 0, this);
				}
				// pendingTransition is consumed here: when set, the entry sound is skipped once
				// and the flag cleared.
				if (!pendingTransition) {
					GameUtil.playSound(705, false);
				} else {
					pendingTransition = false;
				}
				GameUtil.setSoftKeys(4, 3);
				scrollIndex = 0;
				break;

			case 7 :
			case 27 :
				if (hasBonus) GameUtil.setSoftKeys(8, 3);
				else GameUtil.setSoftKeys(2, 3);
				if (GameUtil.isSoundEnabled()) GameUtil.playSound();
				pendingTransition = true;
				break;

			case 8 :
			case 12 :
			case 13 :
				if (animator == null)
				{
					animator = new OptionsMenu(false, 0, this);
				}
				pendingTransition = true;
				// Panel at y 60 with height 200, drawn by render through drawBackground(timer,
				// timerLimit).
				timer = 60;
				timerLimit = 200;
				animator.setState(this.state);
				GameUtil.setSoftKeys(2, 3);
				break;

			case 9 :
			case 16 :
			case 17 :
			case 18 :
			case 19 :
				if (animator == null)
				{
					animator = new OptionsMenu(false, 0, this);
				}
				pendingTransition = true;
				timer = 20;
				timerLimit = 265;
				animator.setState(this.state);
				break;

			case 11 :
				timer = 70;
				timerLimit = 200;
				boxWidth = 70;
				boxHeight = 95;
				titleX = GameUtil.centerX;
				titleY = 120;
				// pauseRequested doubles as the quit prompt's yes/no index and starts on 1, so an
				// immediate select goes back to the menu.
				SaveData.pauseRequested = 1;
				GameUtil.textRenderer.reset();
				GameUtil.setSoftKeys(2, 3);
				pendingTransition = true;
				break;

			case 20 :
				timer = 60;
				timerLimit = 200;
				// Starts editing from the saved name, trimmed, or from an empty field.
				committedText = SaveData.savedName != null ? SaveData.savedName.trim() : "";
				resetInput();
				// In name entry, 0 means the text field has focus and 1 means the confirm label
				// has focus.
				SaveData.pauseRequested = 0;
				GameUtil.setSoftKeys(2, 3);
				pendingTransition = true;
				break;

			case 21 :
				GameUtil.setSoftKeys(4, 3);
				GameUtil.textRenderer.reset();
				break;

			case 25 :
				try
				{
					fadeSprite = new Sprite(GameUtil.loadSprite(82, true));
					// The player is created and prefetched during the splash so it can start as
					// soon as sound is chosen. Failures are swallowed, leaving music with whatever
					// it held when the exception came.
					music = Manager.createPlayer("is".getClass().getResourceAsStream("/mm"), "audio/midi");
					music.realize();
					music.prefetch();
				}
				catch (Exception e)
				{
				}
				break;
		}
	}

	/**
	 * In several states a getKeyState of 2 is rewritten to a select code and a getKeyState of 1 to
	 * 126, which every state that handles it treats as back.
	 */
	final void handleInput()
	{
		switch (state)
		{
			case 0 :
				break;

			case 3 :
				// Sound prompt: selection 1 turns sound off and any other value turns it on, then
				// the title banner (state 4) opens.
				if( GameUtil.getKeyState() == 2 ){ GameUtil.keyCode = 53; }
				switch (GameUtil.keyCode)
				{
					case -5 :
					case 53 :
						if (selection == 1)
						{
							GameUtil.setSoundOn(false);
						} else
						{
							GameUtil.setSoundOn(true);
						}
						setScreen(4);
						break;

					case -3 :
					case 52:
						selection = GameUtil.prevIndex(selection, 2);
						break;

					case -4 :
					case 54:
						selection = GameUtil.nextIndex(selection, 2);
						break;

					default :
						break;
				}
				break;

			case 4 :
				switch (GameUtil.keyCode)
				{
					case -5 :
					case 53:
						// Select on the banner starts the state 22 slide into the menu.
						setScreen(22);
						break;
				}
				break;

			case 5 :
				handleMenuKey();
				break;

			case 7 :
				break;

			case 8 :
			case 12 :
			case 13 :
				GameUtil.keyCode = GameUtil.keyCode;
				animator.handleInput();
				break;

			case 9 :
			case 16 :
			case 17 :
			case 18 :
			case 19 :
				GameUtil.keyCode = GameUtil.keyCode;
				animator.handleInput();
				break;

			case 11 :
				if( GameUtil.getKeyState() == 2 ){ GameUtil.keyCode = 53; }
				else if( GameUtil.getKeyState() == 1 ){ GameUtil.keyCode = 126; }
				switch (GameUtil.keyCode)
				{
					case -5 :
					case 53 :
						// Index 0 sets hasBonus and opens the closing screen 27; index 1 returns
						// to the menu.
						if (state == 11)
						{
							if (SaveData.pauseRequested == 0)
							{
								hasBonus = true;
								setScreen(27);
							}
							else
							{
								hasBonus = false;
								setScreen(5);
							}
						}
						break;

					case -3 :
					case 52:
						GameUtil.playSound(692, false);
						SaveData.pauseRequested = GameUtil.prevIndex(SaveData.pauseRequested, 2);
						break;

					case -4 :
					case 54:
						GameUtil.playSound(692, false);
						SaveData.pauseRequested = GameUtil.nextIndex(SaveData.pauseRequested, 2);
						break;

					case 126 :
						GameUtil.playSound(690, false);
						if (state == 11)
						{
							setScreen(5);
						}
						break;
				}
				break;

			case 20 :
			{
				if( GameUtil.getKeyState() == 2 ){ GameUtil.keyCode = -5; }
				else if( GameUtil.getKeyState() == 1 ){ GameUtil.keyCode = 126; }
				// While the confirm label has focus, '5' acts as select; while editing, '5' stays
				// a letter key (J, K, L).
				if (GameUtil.keyCode == 53 && SaveData.pauseRequested == 1) { GameUtil.keyCode = -5; }
				int key = -1;
				if (SaveData.pauseRequested == 0) {
					switch (GameUtil.keyCode)
					{
						case -3 :
						case 42:
							// Deletes a committed character only when nothing is pending;
							// otherwise it just cancels the pending character. Example: committed
							// "AB" with "C" pending: the first press shows "AB", and a second
							// press leaves "A".
							if (committedText.length() > 0 && keyTimeout == 0) {
								committedText = committedText.substring(0, committedText.length() - 1);
							}
							resetInput();
							break;

						case 48+1 : key = 1; break;
						case 48+2 : key = 2; break;
						case 48+3 : key = 3; break;
						case 48+4 : key = 4; break;
						case 48+5 : key = 5; break;
						case 48+6 : key = 6; break;
						case 48+7 : key = 7; break;
						case 48+8 : key = 8; break;
						case 48+9 : key = 9; break;
					}
				} else {
					// With the confirm label focused, '2', '8' and '5' become the -1, -2 and -5
					// codes handled below.
					switch (GameUtil.keyCode)
					{
						case 48+2 : GameUtil.keyCode = -1; break;
						case 48+5 : GameUtil.keyCode = -5; break;
						case 48+8 : GameUtil.keyCode = -2; break;
					}
				}

				switch (GameUtil.keyCode)
				{
					case -5 :
						// A blank name is not accepted. Setting value 2 to 1 makes handleMenuKey
						// skip name entry on later starts.
						if (inputText.trim().length() > 0)
						{
							GameUtil.playSound(691, false);
							SaveData.saveName(inputText);
							SaveData.setValue(2, 1);
							if (mode == 4)
							{
								setScreen(8);
							}
							else
							{
								setScreen(21);
							}
						}
						break;

					case -1 :
					case -2 :
						GameUtil.playSound(692, false);
						// Switches focus between field and confirm label only when the text is not
						// blank, committing any pending character first.
						if (inputText.trim().length() > 0)
						{
							SaveData.pauseRequested = GameUtil.nextIndex(SaveData.pauseRequested, 2);
							commitInput();
						}
						break;

					case 126 :
						GameUtil.playSound(690, false);
						// Back discards the whole name.
						committedText = "";
						resetInput();
						if (mode == 4)
						{
							setScreen(8);
						}
						else
						{
							setScreen(5);
						}
						break;
				}

				// Multi-tap: the same digit cycles keyRepeat modulo the group size, and a
				// different digit commits the pending character and starts at index 0. Example:
				// key 7 pressed five times shows P, Q, R, S, P. After the 15-tick timeout commits
				// a character, lastKey is -1, so the same digit starts a new letter. When the
				// field holds 8 characters, lastKey and keyRepeat still change but appendChar adds
				// nothing.
				if (key >= 0)
				{
					if (key == lastKey)
					{
						keyRepeat = (keyRepeat + 1) % keyChars[lastKey].length;
					}
					else
					{
						commitInput();
						keyRepeat = 0;
					}
					lastKey = key;
					char ch;
					appendChar((ch = keyChars[lastKey][keyRepeat]));
				}
				break;
			}
			case 21 :
				if( GameUtil.getKeyState() == 2 ){ GameUtil.keyCode = -5; }
				switch (GameUtil.keyCode)
				{
					case -5 :
					case 53:
						GameUtil.playSound(691, false);
						// Value 1 set to 1 stops handleMenuKey from routing to this screen again;
						// 150 coins are added before the game screen opens.
						SaveData.setValue(1, 1);
						SaveData.addCoins(150);
						GameCanvas.setScreen(14, true);
						break;
				}
				break;

			case 25 :
				// The splash accepts keys only in phase phaseLimit + 1, where drawSplash holds and
				// shows the prompt frame. Both branches advance phase to release that hold.
				if (phase == phaseLimit + 1)
				{
					switch (GameUtil.keyCode)
					{
						case -7 :
							selection = 1;
							GameUtil.setSoundOn(false);
							if (music != null)
							{
								try
								{
									// Choosing sound off closes the prefetched player; a failure
									// while closing still clears the reference.
									music.close(); music = null;
								} catch (Exception e)
								{
									music = null;
								}
							}
							phase++;
							break;

						case -5 :
						case -6 :
						case 53:
							selection = 2;
							GameUtil.setSoundOn(true);
							if (music != null)
							{
								try
								{
									music.start();
								} catch (Exception e)
								{
									music = null;
								}
							}
							phase++;
							break;
					}
				}
				break;

			case 27 :
				switch (GameUtil.keyCode)
				{
					case -7 :
						if (hasBonus) {
							// With hasBonus set, -7 exits the game; otherwise it returns to the
							// menu and stops sound.
							GameCanvas.exitGame();
						} else {
							GameUtil.playSound(690, false);
							setScreen(5);
							if (GameUtil.isSoundEnabled()) GameUtil.stopSound();
						}
						break;

					case -5 :
					case -6 :
					case 53:
						setScreen(7);
						break;
				}
				// Clearing the image after any key event makes drawLastScreen reload it on the
				// next frame.
				lastImage = null;
				break;
		}
	}

	/**
	 * Menu keys, ignored while layoutState is 1. Moving the selection restarts the bracket
	 * animations and plays a sound; select acts on the code at SaveData.menuIndex.
	 */
	private void handleMenuKey()
	{
		if( GameUtil.getKeyState() == 2 ){ GameUtil.keyCode = 53; }
		else if( GameUtil.getKeyState() == 1 ){ GameUtil.keyCode = 126; }
		if (layoutState != 1)
		{
			switch (GameUtil.keyCode)
			{
				case -2 :
				case 56:
					SaveData.menuIndex = GameUtil.nextIndex(SaveData.menuIndex, menuItems.length);
					frameSprite.play(1, false);
					frameSprite.play(2, false);
					frameSprite.play(3, true);
					frameSprite.play(4, true);
					GameUtil.playSound(692, false);
					break;

				case -1 :
				case 50:
					SaveData.menuIndex = GameUtil.prevIndex(SaveData.menuIndex, menuItems.length);
					frameSprite.play(1, false);
					frameSprite.play(2, false);
					frameSprite.play(3, true);
					frameSprite.play(4, true);
					GameUtil.playSound(692, false);
					break;

				case -5 :
				case 53:
					GameUtil.playSound(691, false);

					switch (menuItems[SaveData.menuIndex])
					{
						case 4 :
							// On the first start (skipIntro false), the menu index is stored and
							// the ad state 30 opens; state 30 sets skipIntro, so the next select
							// continues below.
							if (5 == state && !skipIntro)
							{
								firstFrame = true;
								savedIndex = SaveData.menuIndex;
								GameUtil.stopSound();
								GameUtil.setSoftKeys(4, 4);
								setScreen(30);
								return;
							}
							// Start flow: with no saved name, go to name entry (mode 3); with a
							// name but value 1 unset, go to the bonus screen 21; otherwise open
							// GameCanvas screen 14.
							if (SaveData.getValue(2) == 0)
							{
								mode = 3;
								setScreen(20);
							}
							else
								if (SaveData.getValue(1) == 0)
								{
									setScreen(21);
								}
								else
								{
									GameCanvas.setScreen(14, true);
								}
							break;

						case 5 :
							setLayout(1);
							setScreen(8);
							break;

						case 6 :
							setLayout(1);
							SaveData.pauseRequested = 0;
							setScreen(16);
							break;

						case 7 :
							setLayout(1);
							SaveData.pauseRequested = 0;
							setScreen(18);
							break;

						case 8 :
							setLayout(1);
							setScreen(11);
							break;

						case 12 :
							GameUtil.resumeFlag = true;
							GameCanvas.setScreen(17, true);
							break;
					}
					// Checked after the switch, so code 9, which the switch skips, opens state 7.
					if (menuItems[SaveData.menuIndex] == limit)
					{
						setScreen(7);
					}
					break;
			}
		}
	}

	/**
	 * Per-tick logic. It runs the loader in state 0, advances the menu and OptionsMenu counters,
	 * and in states 1 and 2 waits two updates before moving on, since stepCounter starts at 0 and
	 * only a value above 0 triggers the switch.
	 */
	final void update()
	{
		animTick++;

		switch (state)
		{
			case 0 :
				menuSprite.updateAnimation(8);
				handleAction(0, stepCounter);
				stepCounter++;
				if (stepCounter > 8) { setScreen(4); return; }
				break;

			case 1 :
				if (stepCounter++ > 0) { setScreen(2); return; }
				break;

			case 2 :
				if (stepCounter++ > 0) { setScreen(3); return; }
				break;

			case 4 :
				break;

			case 5 :
				drawTicker();
				break;

			case 8 :
			case 12 :
			case 13 :
				animator.update();
				break;

			case 9 :
			case 16 :
			case 17 :
			case 18 :
			case 19 :
				animator.update();
				break;

			case 20 :
				// The pending-character countdown runs only while the field has focus; reaching 0
				// commits the character.
				if (SaveData.pauseRequested == 0 && keyTimeout > 0) {
					keyTimeout--;
					if (keyTimeout == 0) {
						commitInput();
					}
				}
				// Soft keys change to show whether the name can be confirmed.
				if (inputText.trim().length() > 0)
				{
					GameUtil.setSoftKeys(2, 3);
				}
				else
				{
					GameUtil.setSoftKeys(2, 4);
				}
				break;
		}
	}

	/**
	 * Counts menu ticks since the last setLayout, which resets it.
	 */
	private void drawTicker()
	{
		tickCount++;
	}

	final void render()
	{
		// States 6 to 18, except 7 and 17, draw the panel background first; all three branches do
		// the same thing. The clip is then reset to the full screen for the state's own drawing.
		if ((state > 5) && (state < 19) && (state != 17) && (state != 7))
		{
			switch (state)
			{
				case 9 :
				case 16 :
				case 17 :
					drawBackground(timer, timerLimit);
					break;

				case 8 :
				case 12 :
				case 13 :
					drawBackground(timer, timerLimit);
					break;

				default :
					drawBackground(timer, timerLimit);
					break;
			}
			GameUtil.graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		}

		switch (state)
		{
			case 0 :
				// Any splash music is closed on the first loading frame, so it plays only during
				// the splash animation.
				if (music != null)
				{
					try
					{
						music.close(); music = null;
					} catch (Exception e)
					{
						music = null;
					}
				}
				// Black background
				GameUtil.graphics.setColor(0x000000);
				GameUtil.graphics.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				// Loading text
				GameUtil.graphics.setColor(0xFFFFFF);
				GameUtil.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				GameUtil.graphics.drawString("读取中", 90, GameUtil.screenHeight - 10, 0);
				GameUtil.graphics.drawString("游戏天地-快乐分享", 90, GameUtil.screenHeight - 30, 0);
				GameUtil.graphics.drawString("wap.gamesite.example", 90, GameUtil.screenHeight - 60, 0);
				// Simple progress bar
				GameUtil.graphics.setColor(0x666666);
				int barX = GameUtil.centerX - 24;
				int barY = GameUtil.screenHeight - 40;
				int barW = 40;
				GameUtil.graphics.fillRect(barX, barY, barW, 5);
				GameUtil.graphics.setColor(0xFF4444);
				// The red bar grows with the loader step: step 4 gives 40 * 4 / 8 = 20 pixels. At
				// negative steps its width is below zero, and MIDP fillRect draws nothing.
				GameUtil.graphics.fillRect(barX, barY, barW * stepCounter / 8, 5);
				break;

			case 1 :
				GameUtil.graphics.setColor(0);
				GameUtil.graphics.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				GameUtil.textRenderer.reset();
				GameUtil.textRenderer.setAlign(0);
				GameUtil.textRenderer.drawText(GameUtil.graphics, GameUtil.getText(49), GameUtil.centerX, GameUtil.centerY >> 2, GameUtil.screenWidth - 40, GameUtil.screenHeight, 3, false);
				break;

			case 2 :
				GameUtil.graphics.setColor(0x000000);
				GameUtil.graphics.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				// The logo is centred on x 120, and the text starts 10 pixels below it.
				GameUtil.graphics.drawImage(logoImage, 120 - (logoImage.getWidth()/2), 51, Graphics.TOP | Graphics.LEFT);
				GameUtil.textRenderer.reset();
				GameUtil.textRenderer.setAlign(0);
				GameUtil.textRenderer.drawText(GameUtil.graphics, GameUtil.getText(50), GameUtil.centerX, (logoImage.getHeight()+10) + 51, GameUtil.screenWidth-5, GameUtil.screenHeight, 3, false);
				break;

			case 3 :
				drawBackground(0, 0, GameUtil.screenWidth, GameUtil.screenHeight, false, true);
				GameUtil.drawPanel(40, 50, GameUtil.screenWidth - 80, GameUtil.screenHeight - 100, 2);
				GameUtil.textRenderer.setAlign(2);
				GameUtil.textRenderer.drawText(GameUtil.graphics, 43, GameUtil.centerX, titleY, 17);
				GameUtil.drawYesNo(GameUtil.centerX - (boxWidth >> 1), titleY + 40, boxWidth, selection);
				drawText(42, GameUtil.centerX, 33);
				break;

			case 4 :
				// The banner tween advances once per rendered frame, not per update.
				menuLayout.step();
				scrollOffset = menuLayout.valueAt(0);
				drawTicker2();
				// The prompt blinks: visible for 3 of every 6 ticks.
				if ((animTick % 6) < 3)
				{
					GameUtil.textRenderer.drawText(GameUtil.graphics, 1, GameUtil.centerX, GameUtil.screenHeight - 30, 3, 0);
				}
				titleSprite.drawFrame(GameUtil.graphics, 0, GameUtil.centerX, 57);
				break;

			case 5 :
				drawLoadingScreen();
				// Soft keys are drawn here for the menu, which is why the final check at the end
				// of render excludes state 5.
				if (!ScreenLoader.active) { GameUtil.drawSoftKeys(); }
				break;

			case 7 :
				// openUrl clears portalUrl on its first call, so later renders of state 7 do
				// nothing.
				openUrl();
				break;

			case 8 :
			case 12 :
			case 13 :
				drawLabel(5);
				GameUtil.graphics = GameUtil.graphics;
				animator.render();
				break;

			case 9 :
				GameUtil.graphics = GameUtil.graphics;
				animator.render();
				drawLabel(6);
				break;

			case 11 :
				String pauseText = TextRenderer.getText(39);
				GameUtil.textRenderer.setAlign(2);
				GameUtil.textRenderer.drawText(GameUtil.graphics, pauseText, titleX, titleY, 110, 40, 17, false);
				GameUtil.drawYesNo(titleX - (boxWidth >> 1), titleY + boxHeight, boxWidth, SaveData.pauseRequested);
				if (state == 11)
				{
					drawLabel(8);
				}
				else
				{
					drawLabel(13);
				}
				break;

			case 16 :
			case 17 :
			case 19 :
				GameUtil.graphics = GameUtil.graphics;
				animator.render();
				drawLabel(6);
				break;

			case 18 :
				GameUtil.graphics = GameUtil.graphics;
				animator.render();
				drawLabel(7);
				break;

			case 20 : {
				String text;
				drawBackground(0, 0, GameUtil.screenWidth, GameUtil.screenHeight, false, true);
				GameUtil.drawPanel(30, timer, 180, timerLimit, 2);
				GameUtil.textRenderer.reset();
				GameUtil.textRenderer.setAlign(0);
				GameUtil.textRenderer.drawText(GameUtil.graphics, GameUtil.getText(178), GameUtil.centerX, timer + 20, 170, 60, 17, false);
				GameUtil.textRenderer.drawText(GameUtil.graphics, GameUtil.getText(179), GameUtil.centerX - 90 + 10, timer + timerLimit - 20, 170, 60, 20, false);
				int textY = GameUtil.centerY;
				int fieldPadX = 20;
				// The field is wide enough for eight underscores plus 20 pixels of padding on each
				// side. Example: a 6-pixel underscore gives 48 + 40 = 88 pixels, and fieldX =
				// centerX - 44.
				int textMaxW = GameUtil.primaryFont.stringWidth("_") * 8 + fieldPadX * 2;
				int fieldX = GameUtil.centerX - (textMaxW >> 1);
				int fieldPadY = 0;
				int fieldH = GameUtil.primaryFont.getLineHeight() + GameUtil.primaryFont.sheet.lineGap * 2;
				// Input box
				if (SaveData.pauseRequested == 0)
				{
					// Input box border
					GameUtil.graphics.setColor(0xFFFFFF);
					GameUtil.graphics.drawRect(fieldX, textY - fieldPadY - 7, textMaxW, fieldH + fieldPadY * 2+14);
					// Render the text
					text = inputText;
					GameUtil.primaryFont.drawText(GameUtil.graphics, text, GameUtil.centerX, textY, 17, 1);
					// Blinking cursor
					if (inputText.length() < 8 && keyTimeout == 0 && (animTick % 10) > 2)
					{
						GameUtil.primaryFont.drawText(GameUtil.graphics, "_", GameUtil.centerX + (GameUtil.primaryFont.stringWidth(text) >> 1), textY, 20, 1);
					}
					GameUtil.drawUnderline(fieldX, textY + 5, textMaxW, GameUtil.primaryFont, false);
					if (inputText.trim().length() > 0)
					{
						GameUtil.textRenderer.drawText(GameUtil.graphics, GameUtil.getText(48), GameUtil.centerX, 200, 17, 1);
					}
				}
				else
				{
					// With the confirm label focused, the name is drawn without its box, and the
					// label is drawn highlighted.
					GameUtil.primaryFont.drawText(GameUtil.graphics, inputText, GameUtil.centerX, textY, 17);
					GameUtil.drawTextHighlight(GameUtil.centerX, 200, GameUtil.getText(48), GameUtil.textRenderer, true);
					GameUtil.textRenderer.drawText(GameUtil.graphics, GameUtil.getText(48), GameUtil.centerX, 200, 17, 2);
				}

				break;
			}
			case 21 :
				String text = null;
				int frameHeight = 0;
				int frameWidth = 0;

				frameWidth = GameUtil.screenWidth - 60;
				frameHeight = GameUtil.screenHeight - 100;
				drawBackground(0, 0, GameUtil.screenWidth, GameUtil.screenHeight, false, true);
				GameUtil.drawPanel(30, 50, frameWidth, frameHeight, 2);
				text = TextRenderer.wrap(TextRenderer.getText(33), 150);
				GameUtil.textRenderer.setAlign(2);
				GameUtil.textRenderer.drawText(GameUtil.graphics, text, GameUtil.centerX, 90, frameWidth - 25, frameHeight - 10, 17, false);
				// Arrow placed 15 pixels in from the panel's bottom-right corner.
				GameUtil.drawNextArrow(30 + frameWidth - 15, 50 + frameHeight - 15);

				break;

			case 22:
				drawTicker2();
				// Menu slide: easeOut over 15 ticks gives the height of background drawn, and the
				// title's y is eased over the same ticks.
				int factor = GameUtil.easeOut(animTick, 15, GameUtil.screenHeight / 15, GameUtil.screenHeight);
				drawBackground(0, 0, GameUtil.screenWidth, factor, false, true);
				int lines;
				// Bar count is 15% of the undrawn height, and the check above zero also keeps the
				// division below safe from zero. Example: height 320 and factor 120 give 30 bars,
				// an alpha step of 5, and alpha falling from 176 to 26. The bars are 2 pixels tall
				// and stacked upward from factor.
				if ((lines = (GameUtil.screenHeight - factor) * 15 / 100) > 0)
				{
					short inc = (short)(176 / lines);
					short alpha;
					int color, i;
					for (i = 0; i <= lines; i++)
					{
						color = (alpha = (short)(176 - inc * i)) << 24 | 0x2b0000 | 0xdc00 | 0xf0;
						GameUtil.drawBar(GameUtil.graphics, color, 0, factor - i * 2, GameUtil.screenWidth, 2);
					}
				}
				GameUtil.graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				factor = GameUtil.easeOut(animTick, 15, -115, 57);
				titleSprite.drawFrame(GameUtil.graphics, 0, GameUtil.centerX, factor);
				// After 15 ticks the menu opens; pendingTransition set here makes state 5 skip its
				// entry sound.
				if (animTick > 15)
				{
					backgroundSprite = null;
					pendingTransition = true;
					setScreen(5);
				}
				break;

			case 25 :
				drawSplash(GameUtil.graphics);
				break;

			case 27 :
				drawLastScreen(GameUtil.graphics);
				break;

			case 30:
			{
				// One-shot per run because firstFrame is static. With no ad manager, or a disabled
				// one, the menu index is restored, skipIntro is set and the menu reopens.
				// Otherwise the ad is shown: its show callback returns to the menu, and its hide
				// callback also restores the index and sets skipIntro.
				if (firstFrame)
				{
					firstFrame = false;
					if (adManager != null)
					{
						if (com.jaldania.AdManager.isDisabled())
						{
							adManager = null;
							GameUtil.keyCode = 0;
							SaveData.menuIndex = savedIndex;
							skipIntro = true;
							GameCanvas.repaintRequested = true;
							setScreen(5);
							break;
						}
						adManager.show(GloftRRR3.adId, GameCanvas.midlet, 0L,
							new com.jaldania.Callback ()
							{
								private final TitleScreen screen;
								{ screen = TitleScreen.this; }
								public final void onShow()
								{
									screen.setScreen(5);
								}
								public final void onHide()
								{
									screen.adManager = null;
									GameUtil.keyCode = 0;
									skipIntro = true;
									GameCanvas.repaintRequested = true;
									SaveData.menuIndex = savedIndex;
									screen.setScreen(5);
								}
							});
					} else {
						GameUtil.keyCode = 0;
						SaveData.menuIndex = savedIndex;
						skipIntro = true;
						GameCanvas.repaintRequested = true;
						setScreen(5);
					}
				}
			}
			break;
		}

		// Soft keys for state 3 and every state above 4, except 5 (drawn earlier) and 7, and only
		// while no ScreenLoader is active.
		if (((state > 4) || (state == 3)) && state != 7 && state != 5 && !ScreenLoader.active) { GameUtil.drawSoftKeys(); }
	}

	/**
	 * Draws the background sprite at the origin; it needs loader step 6 to have run.
	 */
	private void drawTicker2()
	{
		backgroundSprite.drawFrame(GameUtil.graphics, 0, 0, 0, 0);
	}

	/**
	 * Draws the text with the given id centred at the top of the screen.
	 */
	private static void drawLabel(int label)
	{
		GameUtil.primaryFont.drawText(GameUtil.graphics, label, GameUtil.centerX, 2, 17);
	}

	private static void drawText(int textId, int x, int y)
	{
		GameUtil.primaryFont.drawText(GameUtil.graphics, textId, x, y, 17);
	}

	/**
	 * Draws the main menu: background, title, four rows from y 200 spaced 28 apart, with the soft
	 * keys hidden.
	 */
	private void drawLoadingScreen()
	{
		drawBackground(0, 0, GameUtil.screenWidth, GameUtil.screenHeight, false, true);
		titleSprite.drawFrame(GameUtil.graphics, 0, GameUtil.centerX, 57);
		drawMenu(120, 200, 28);
		GameUtil.showSoftKeys(false);
	}

	/**
	 * Full 240 by 320 background plus a panel starting at y i with height i2.
	 */
	private void drawBackground(int i, int i2)
	{
		drawBackground(0, 0, 240, 320, false, true);
		GameUtil.drawPanel(0, i, 240, i2, 0);
	}

	private void drawMenu(int refCenterX, int startY, int itemSpacing)
	{
		int menuCenterX = refCenterX;
		int menuStartY = startY;

		int j = SaveData.menuIndex;
		int itemWidth = 0;
		int row = 0;
		int col = 0;

		// Keep the selected entry inside the four visible rows
		while (SaveData.menuIndex <= scrollIndex && scrollIndex > 0)
		{
			scrollIndex--;
		}
		// Scrolls down until the selection is within the first three rows, capped at length - 4,
		// which is 3 for seven items. Example: index 5 moves scrollIndex from 0 to 3, showing rows
		// 3 to 6 with the selection in the third row. Index 6 stays at scrollIndex 3, in the last
		// row.
		while (SaveData.menuIndex - scrollIndex >= 3 && scrollIndex < menuItems.length - 4)
		{
			scrollIndex++;
		}

		GameUtil.primaryFont.setAlign(0);

		for (row = 0; row < 4; row++)
		{
			if (row + scrollIndex == j)
			{
				// The highlight is 20 pixels narrower than the item text. Shift binds looser than
				// minus, so the clip x is (screenWidth - itemWidth) / 2, and frame 6 is tiled
				// every 80 pixels inside that clip.
				itemWidth = GameUtil.primaryFont.stringWidth( menuItems[row + scrollIndex]) - 20;
				GameUtil.graphics.setClip(GameUtil.screenWidth - itemWidth >> 1, 0, itemWidth, 320);

				for (col = 0; col <= 3; col++)
				{
					frameSprite.drawFrame(GameUtil.graphics, 6, col * 80, menuStartY + row * itemSpacing);
				}
				GameUtil.graphics.setClip(0, 0, 240, 320);

				// Shows the one-shot bracket animations until animation 1 finishes, then the
				// looping pair.
				if (frameSprite.isDone(1))
				{
					frameSprite.drawAnimation(GameUtil.graphics, 3, menuCenterX - (itemWidth >> 1), menuStartY + row * itemSpacing);
					frameSprite.drawAnimation(GameUtil.graphics, 4, menuCenterX + (itemWidth >> 1), menuStartY + row * itemSpacing);
				}
				else
				{
					frameSprite.drawAnimation(GameUtil.graphics, 1, menuCenterX - (itemWidth >> 1), menuStartY + row * itemSpacing);
					frameSprite.drawAnimation(GameUtil.graphics, 2, menuCenterX + (itemWidth >> 1), menuStartY + row * itemSpacing);
				}
			}

			GameUtil.primaryFont.drawText(GameUtil.graphics, menuItems[row + scrollIndex], menuCenterX, menuStartY + row * itemSpacing - 6, 17);
		}
		// Frames 2 and 3 of the cursor sprite are drawn half a row above the first row and below
		// the fourth.
		GameUtil.cursorSprite.drawFrame(GameUtil.graphics, 2, menuCenterX, menuStartY - (itemSpacing >> 1));
		GameUtil.cursorSprite.drawFrame(GameUtil.graphics, 3, menuCenterX, menuStartY + itemSpacing * 4 - (itemSpacing >> 1) + 7);
		// Bracket animations advance once per drawn frame, after drawing.
		frameSprite.updateAnimation(1);
		frameSprite.updateAnimation(2);
		frameSprite.updateAnimation(3);
		frameSprite.updateAnimation(4);
	}

	/**
	 * Sets layoutState, resets tickCount and starts tween channels 0 to 2 with the chosen layout's
	 * targets; state 5 must have created menuLayout first.
	 */
	private void setLayout(int newLayout)
	{
		layoutState = newLayout;
		tickCount = 0;
		switch (layoutState)
		{
			case 1 :
				menuLayout.start(0, baseX, 11, 80, 80, 30);
				menuLayout.start(1, baseX + spacingX, 228, 80, 80, 34);
				menuLayout.start(2, thirdX, 5, 80, 80, 35);
				break;

			case 2 :
				menuLayout.start(0, baseX, 34, 80, 80, 35);
				menuLayout.start(1, baseX + spacingX, 90, 80, 80, 35);
				menuLayout.start(2, thirdX, 61, 80, 80, 35);
				break;
		}
	}

	/**
	 * Splash sprite, loaded on entering state 25 and released when the splash ends.
	 */
	Sprite fadeSprite;
	int phase = 0, phaseLimit;
	/**
	 * Phases 0 to phaseLimit show the static logo, one phase per frame. Phase phaseLimit + 1 holds
	 * with the prompt frame until handleInput advances it. The next 54 phases play the animation,
	 * after which the sprite is released and the loader (state 0) starts. Each frame sleeps 50 ms.
	 */
	private void drawSplash(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (phase <= phaseLimit)
		{
			fadeSprite.drawFrame(g, 0, GameUtil.centerX, GameUtil.screenHeight / 3, 20);
			phase++;
		}
		else if (phase == phaseLimit + 1)
		{
			fadeSprite.drawFrame(g, 0, GameUtil.centerX, GameUtil.screenHeight / 3, 20);
			fadeSprite.drawFrame(g, 1, GameUtil.centerX, GameUtil.screenHeight - 24, 20);
		}
		else if (phase >= phaseLimit + 2 && phase < phaseLimit+2+54)
		{
			fadeSprite.drawAnimation(g, 0, GameUtil.centerX, GameUtil.centerY);
			fadeSprite.updateAnimation(0);
			phase++;
		}
		else
		{
			releaseSprites(25);
			System.gc();
			setScreen(0);
		}
		try { Thread.sleep(50L); } catch (InterruptedException ie) {}
	}

	Player music = null;

	/**
	 * Static: once the ad step has run, later starts skip it.
	 */
	static boolean skipIntro = false;
	/**
	 * Menu index saved before state 30 and restored afterwards.
	 */
	static int savedIndex;

	/**
	 * Created with each instance and cleared after the ad closes or turns out to be disabled.
	 */
	com.jaldania.AdManager adManager = new com.jaldania.AdManager(false);

	static boolean firstFrame = true;

	/**
	 * One-shot: portalUrl is cleared before the platform request, then the MIDlet asks to be
	 * destroyed; any exception is swallowed.
	 */
	public static void openUrl() {
		if( portalUrl == null || portalUrl.length() <= 0 ) return;

		try
		{
			String url = "" + portalUrl;
			portalUrl = null;
			((MIDlet)GameCanvas.midlet).platformRequest(url);
			((MIDlet)GameCanvas.midlet).notifyDestroyed();
		} catch (Exception e) {}
	}

	// Portal opened once when leaving the game
	static String portalUrl = "http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel";

	static Image lastImage = null;

	/**
	 * Loads the closing image on demand, fills the 240 by 320 screen black, draws the image and
	 * centres text 10 at (120, 160).
	 */
	static void drawLastScreen(Graphics g)
	{
		if (lastImage == null) { try { lastImage = Image.createImage("/last"); } catch (Exception ie) {} }
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(lastImage, 0, 0, 0);
		String finalMessage = null;
		finalMessage = TextRenderer.getText(10);
		GameUtil.textRenderer.setAlign(2);
		GameUtil.textRenderer.drawText(g, finalMessage, 120, 160, 230, 40, 17, false);
	}

}
