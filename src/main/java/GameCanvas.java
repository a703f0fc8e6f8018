/*
 * Runs a vertical-scrolling shooter on a full-screen canvas. It loads data through a
 * ResourceLoader, shows a splash screen with a loading bar, then offers LCDUI menus and the game
 * loop. The int state picks the screen: 7 loading, 1 and 8 menu, 2 game, 3 to 6 records, help,
 * info and options, and 9 shows image -1. changeState, through enterState, is the one way to move
 * between screens; each move stops the loop thread by clearing gameThread and may start a new one
 * on run(). run() also serves the short commandThread used for menu actions and the callSerially
 * call that builds the menu. While playing, each tick calls updateStage and then paints through
 * paint, paintFrame and drawGame; both sides share the static arrays for 35 sprite slots and 20
 * enemy slots, and sounds come from a pool of Players kept in parallel arrays with limits on
 * prefetching and bytes.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The class is its own Runnable for both the loop thread and commandThread, its own PlayerListener
 * for every pooled Player, and the CommandListener of every List and Form it builds, so run,
 * playerUpdate and commandAction are its entry points from outside.
 */
public class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {
	public ResourceLoader loader;
	public boolean started = true;
	/**
	 * Bit i is the flag keyMask gives to keyCodes[i]; both arrays have 25 entries and must stay
	 * aligned. A key listed twice gets both bits, e.g. KEY_STAR at indexes 10 and 22 yields 1024 |
	 * 4194304.
	 */
	private static final int[] bitMasks = new int[]{
		1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
		32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216
	};
	Thread gameThread;
	private int frameDelay;
	static boolean pendingExit;
	static boolean resumeFlag;
	static boolean resourcesLoaded;
	public byte[] resourceData;
	public Image splashImage;
	public Image progressImage;
	public Image iconImage;
	boolean imageReady;
	int progressValue;
	boolean initialized;
	/**
	 * Starts at 7, so the first run of the loop thread does the loading. prevState uses the same
	 * numbers and is what replayState and the cancel paths return to.
	 */
	int state = 7;
	int prevState = 7;
	boolean inMenu;
	int barColor;
	int barX;
	int barY;
	int barWidth;
	int barHeight;
	int bgColor;
	int iconX;
	int iconY;
	int iconW;
	int iconH;
	public int frameAnim;
	/**
	 * Matched against the raw key code in keyMask, where each position gives the bit in bitMasks
	 * with the same index; e.g. -7 at index 14 yields 16384 and -6 at index 15 yields 32768.
	 */
	private int[] keyCodes = new int[]{
		KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9,
		KEY_STAR, KEY_POUND, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, KEY_STAR, KEY_NUM0, KEY_POUND
	};
	/**
	 * Extra bits only for the first 12 key codes (digits, star, pound), so a digit key also sets a
	 * bit that a negative code sets. E.g. KEY_NUM2 gets 4 from bitMasks plus 262144, the same bit
	 * keyCodes[18] (-1) gets, and handleKeyPress treats both alike.
	 */
	private int[] keyFlags = new int[]{8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
	Command backCommand;
	Command playCommand;
	/**
	 * Each one is a setting's index in optionValues, or -1 when absent. countOptions gives music 0
	 * and sound 1; the vibrate and extra entries stay -1 unless set elsewhere.
	 */
	int optionMusic = -1;
	int optionSfx = -1;
	int optionVibrate = -1;
	int optionExtra = -1;
	String[] extraOptions;
	boolean[] optionValues;
	/**
	 * The last typed digits, one hex nibble per key, compared with cheatCodes in keyPressed.
	 */
	private int keyBuffer;
	private int[] cheatCodes;
	private int cheatCount;
	private List soundQuestion;
	private Display display;
	long elapsedTime;
	long lastTime;
	boolean onThisScreen;
	private boolean repaintPending;
	/**
	 * heldKeys keeps a bit while its key is down and loses it in keyReleased; pressedKeys collects
	 * presses since the last tick and is zeroed after every update in runLoop.
	 */
	long heldKeys;
	long pressedKeys;
	/**
	 * The screen state recorded by onHide and read by onShow and runLoop to decide whether to
	 * restart or resume; -1 means nothing is pending.
	 */
	int pendingState;
	private Alert alert;
	private int alertAction;
	/**
	 * Kept in the same order as mediaMimeTypes. The index of the extension that finds a file in
	 * loadPlayer picks the MIME type passed to Manager.createPlayer.
	 */
	static final String[] mediaExtensions = new String[]{"mid", "wav", "amr", "mmf", "spf", "mp3"};
	static final String[] mediaMimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
	/**
	 * The sound pool is a set of parallel arrays indexed by slot. playerIds holds a slot's sound
	 * id, with 0 marking a free slot; playerUsage counts starts and drives eviction; streams keep
	 * the loaded bytes so a closed player can be rebuilt. playerCount is the number of slots in
	 * use, freed gaps included.
	 */
	Player[] players;
	InputStream[] streams;
	int[] mimeIndex;
	short[] playerIds;
	short[] playerUsage;
	boolean[] playerLoop;
	int playerCapacity;
	int playerCount;
	/**
	 * Budgets for prefetchPlayer: at most maxPrefetch players prefetched at once, and at most
	 * maxBytes of sound data before streams are dropped. initGame sets them to 6 and 32000.
	 */
	int maxPrefetch;
	int prefetchedCount;
	int maxBytes;
	int bytesLoaded;
	boolean preferStop;
	boolean playing;
	int loopCount;
	String playLabel;
	String newGameLabel;
	String helpLabel;
	String infoLabel;
	String recordsLabel;
	String settingsLabel;
	String exitLabel;
	public Command okCommand;
	public Command selectCommand;
	public Command cancelCommand;
	public Command extraCommand;
	public Command actionCommand;
	Form infoForm;
	Form helpForm;
	Form confirmForm;
	List optionsList;
	List mainMenu;
	Image[] menuIcons;
	String selectedLabel;
	Thread commandThread;
	int pendingAction;
	private static boolean paused;
	private static int stage = 0;
	private static int score;
	private static int screenWidth;
	private static int screenHeight;
	private static int keyHistory;
	private static int difficulty = 2;
	private static int scoreOffset = 0;
	private static int volume = 100;
	private static boolean firstRun = true;
	private static boolean showIntro = true;
	private static boolean wasShown = false;
	private static int queuedSound = -1;
	static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	static int msgId = 0;
	/**
	 * The phase of a play session: -1 intro text, 0 stage start, 1 playing, 2 no lives left, 3
	 * player explosion, 4 respawn, 5 stage cleared, 6 last stage cleared. updateStage moves
	 * between them and uses stateTimer as the clock.
	 */
	static byte phase = -1;
	/**
	 * 1 draws the play field through drawGame; 2 draws the ending through drawEnding.
	 */
	static byte screenMode = 1;
	/**
	 * Direction bits held by the player: 1 moves left, 2 right, 4 up and 8 down. handleKeyPress
	 * sets them and releaseKeys clears them.
	 */
	static int keysDown = 0;
	static int shotCooldown = 0;
	/**
	 * Gates player shooting. While screenMode is 2 it stays false until a key press lets
	 * drawEnding leave the ending screen.
	 */
	static boolean canRestart = true;
	/**
	 * The vertical offset of the two stacked background copies; it wraps to 0 at screenHeight.
	 */
	static int scrollY = 1;
	static int scrollSpeed = 1;
	static int moveSpeed = 4;
	static int playerX;
	static int playerY;
	static int playerWidth;
	static int playerHeight;
	static int playerHalfW;
	static int playerHalfH;
	/**
	 * The player frame offset, from -2 to 2; drawGame shifts the 5-frame strip by tilt frames.
	 */
	static int tilt;
	static int weapon = 0;
	static int energy;
	static int lives;
	static int animFrame = 0;
	static Image[] stageBackgrounds;
	static Image playerImage;
	static Image thrustImage;
	static Image explosionImage;
	static Image blastImage;
	static Image hudImage;
	static Image healthBar;
	static Image[] bulletImages;
	static Image[][] enemySprites;
	static Image backBuffer;
	static int waveIndex = 0;
	static int waveLength = 0;
	static int frameCounter = 0;
	static int stateTimer = 0;
	static int spawnIndex = 0;
	static int currentSpawn = -1;
	private static long startTime = 0L;
	/**
	 * Sprite slots shared by player and enemy shots. sprState -1 is free, 0 to 3 are player shot
	 * kinds, 4 to 13 enemy shot kinds, and 100 to 105 a hit explosion; the kind indexes
	 * weaponTable and spriteTable.
	 */
	public static int[] sprState = new int[35];
	public static int[] sprX = new int[35];
	public static int[] sprY = new int[35];
	public static int[] sprSpeedY = new int[35];
	public static int[] sprFrames = new int[35];
	public static int[] sprFrame = new int[35];
	public static int[] sprWidth = new int[35];
	public static int[] sprHeight = new int[35];
	public static int[] sprHalfW = new int[35];
	public static int[] sprHalfH = new int[35];
	public static int[] sprDamage = new int[35];
	public static int[] sprDx = new int[35];
	/**
	 * Enemy slots. enemyType -1 is free, 0 to 99 is a live kind with 9 a pickup, 100 to 106 a
	 * small blast and 199 to 206 a large blast; the other arrays hold position, path and animation
	 * for the same slot.
	 */
	public static int[] enemyX = new int[20];
	public static int[] enemyY = new int[20];
	public static int[] enemyType = new int[20];
	public static int[] enemyHp = new int[20];
	public static int[] enemyShotGap = new int[20];
	public static int[] enemyNext = new int[20];
	public static int[] enemyAnimStep = new int[20];
	public static int[] enemyShotTimer = new int[20];
	public static int[] enemyFrameW = new int[20];
	public static int[] enemyFrameH = new int[20];
	public static int[] enemyHalfW = new int[20];
	public static int[] enemyHalfH = new int[20];
	public static int[] enemyLife = new int[20];
	public static int[] enemyFrames = new int[20];
	public static int[] enemyFrameIdx = new int[20];
	/**
	 * An index into animTable. A value of 100 or more means the same path mirrored: x is measured
	 * from the right edge and dx is negated.
	 */
	public static int[] enemyPath = new int[20];
	public static int[] enemyTimer = new int[20];
	public static int[] enemyStartFrame = new int[20];
	public static int[] enemyFrameCount = new int[20];
	/**
	 * Shared by every enemy on path 23. It counts loops back to step 9, and on every tenth loop a
	 * kind 8 enemy switches to path 8.
	 */
	public static int cycle = 0;
	/**
	 * The 12 pieces of the large blast: x and y offsets scaled by screen width, and a frame delay
	 * in column 2.
	 */
	static int[][] blastOffsets;
	/**
	 * enemyTable[stage][kind] is {image resource, frame count, life}. loadAssets loads image
	 * [b][a][0] into enemySprites[a][b], so sprites are indexed by kind, then stage.
	 */
	static final int[][][] enemyTable = new int[][][]{
		{{33, 2, 100}, {21, 2, 2}, {22, 2, 2}, {23, 1, 2}, {24, 2, 2}, {31, 1, 2}, {18, 2, 5}, {17, 2, 100}, {34, 2, 50}, {16, 2, 0}},
		{{35, 2, 200}, {25, 2, 3}, {26, 1, 3}, {27, 1, 3}, {28, 2, 3}, {23, 1, 3}, {19, 2, 5}, {17, 2, 100}, {36, 2, 100}, {16, 2, 0}},
		{{37, 2, 300}, {29, 1, 4}, {30, 1, 4}, {31, 1, 4}, {32, 1, 4}, {27, 1, 4}, {20, 2, 5}, {17, 2, 100}, {38, 2, 150}, {16, 2, 0}}
	};
	/**
	 * Per shot kind: {x of the kind's frames in its bullet image, width of all frames, height}.
	 */
	public static int[][] spriteTable;
	/**
	 * For each stage, the waveData rows where each spawn group starts.
	 */
	public static int[][] waveTable;
	/**
	 * Per shot kind: {frame count, damage, vertical speed, cooldown after a player shot}.
	 */
	public static int[][] weaponTable = null;
	/**
	 * 190 rows of {enemy kind, path, x offset, shot gap, kind after first explosion, ticks to wait
	 * before spawning}.
	 */
	public static int[][] waveData = null;
	/**
	 * Movement paths. Entries 0 and 1 give the start x (low 8 bits minus 128) and the start y;
	 * then come pairs of {dx + 128 plus flag bits, dy}. Flag 512 fires once; flag 1024 holds
	 * position while firing.
	 */
	public static int[][] animTable = null;

	public void setLoader(ResourceLoader newLoader) {
		loader = newLoader;
	}

	public void setFullScreenMode(boolean fullScreen) {
	}

	/**
	 * Paints synchronously, so each frame or loading step is on screen before the caller goes on.
	 */
	public void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Exceptions are swallowed, so a failed frame simply paints nothing instead of reaching the
	 * event thread.
	 */
	public void paint(Graphics graphics) {
		try {
			graphics.setClip(0, 0, getWidth(), getHeight());
			paintFrame(graphics);
		} catch (Exception e) {
		}
	}

	/**
	 * A fixed height used for all layout. initScreen copies it into screenHeight, so every "*
	 * screenHeight / 128" scaling multiplies by 208/128.
	 */
	public int getHeight() {
		return 208;
	}

	/**
	 * Vibrates only when the vibration setting is on; 50 is the level argument to
	 * DeviceControl.startVibra, and failures are ignored.
	 */
	public void vibrate(long duration) {
		try {
			if (loader.vibrationOn) {
				DeviceControl.startVibra(50, duration);
			}
		} catch (Exception e) {
		}
	}

	public void onSettingChanged(int index, boolean value) {
	}

	/**
	 * Places the loading bar in the middle third of the width at y 175, and the blinking icon in
	 * the bottom-right 10x7 corner. E.g. width 128 gives barX 42, barWidth 42, iconX 118 and iconY
	 * 201.
	 */
	public void setupCanvas(ResourceLoader newLoader) {
		setLoader(newLoader);
		barX = getWidth() / 3;
		barY = 175;
		barWidth = getWidth() / 3;
		barHeight = 6;
		barColor = 9478093;
		bgColor = 0;
		iconW = 10;
		iconH = 7;
		iconX = getWidth() - iconW;
		iconY = getHeight() - iconH;
		display = Display.getDisplay(newLoader);
	}

	/**
	 * Runs on the loop thread during loading. When loader.init fails it returns early and skips
	 * the rest of the setup; askSound blocks this thread until the user answers.
	 */
	protected void boot() {
		setProgress(0);
		if (!loader.init()) {
			return;
		} else {
			cheatCount = 0;
			cheatCodes = new int[10];
			countOptions();
			loadOptions();

			try {
				loadLevel(3);
			} catch (Exception e) {
			}

			askSound();
			resourceData = ResourceLoader.readResource(5);
		}
	}

	public void loadLevel(int index) throws IOException {
	}

	/**
	 * Waits on this object's monitor until handleListResult, also synchronized, reads the answer
	 * and calls notifyAll. wait releases the lock so that the command callback can enter. The
	 * question is asked only when some sound setting is on.
	 */
	protected synchronized void askSound() {
		if (loader.soundOn || loader.musicOn) {
			soundQuestion = new List(getText(45), List.IMPLICIT, new String[]{getText(7), getText(8)}, null);
			soundQuestion.setCommandListener(this);
			showScreen(soundQuestion);

			try {
				wait();
			} catch (Exception e) {
			}

			showScreen(this);
		}
	}

	/**
	 * Assigns slots in order, so music is 0 and sound is 1, reserves room for extraOptions after
	 * them, and sizes optionValues. This order must match the saved string read by loadOptions.
	 */
	int countOptions() {
		int count = 0;
		optionMusic = count++;
		optionSfx = count++;
		if (extraOptions != null) {
			count += extraOptions.length;
		}

		optionValues = new boolean[count];
		return count;
	}

	/**
	 * Reads one '1' or '0' per option, with "1111" when no config exists. Extra characters are
	 * ignored, and a short string leaves the later options false.
	 */
	void loadOptions() {
		String saved = loader.readConfig("cfg");
		if (saved == null) {
			saved = "1111";
		}

		for (int i = 0; i < Math.min(saved.length(), optionValues.length); i++) {
			optionValues[i] = saved.charAt(i) == '1';
		}

		applyOptions(optionValues);
	}

	void saveOptions() {
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < optionValues.length; i++) {
			buffer.append(optionValues[i] ? '1' : '0');
		}

		loader.writeConfig("cfg", buffer.toString(), true);
	}

	/**
	 * Applies from last to first, so the lower index wins the music/sound exclusion. With "1111",
	 * sound is switched on first, then switching music on turns sound back off.
	 */
	public void applyOptions(boolean[] values) {
		for (int i = values.length - 1; i >= 0; i--) {
			setOption(i, values[i]);
		}
	}

	/**
	 * Keeps music and sound mutually exclusive: switching one on while the other is on turns the
	 * other off through setOption, which also updates the list icon. Switching either off stops
	 * every pooled player.
	 */
	public void setOptionValue(int index, boolean value) {
		optionValues[index] = value;
		if (index == optionMusic) {
			loader.musicOn = value;
			if (value && optionSfx != -1 && loader.soundOn) {
				setOption(optionSfx, false);
			}

			if (!value) {
				stopAll(1);
			}
		} else if (index == optionSfx) {
			loader.soundOn = value;
			if (value && optionMusic != -1 && loader.musicOn) {
				setOption(optionMusic, false);
			}

			if (!value) {
				stopAll(0);
			}
		} else if (index == optionVibrate) {
			loader.vibrationOn = value;
		} else if (index == optionExtra) {
			loader.extraOn = value;
			onSettingChanged(0, value);
		}
	}

	public boolean isOptionOn(int index) {
		return optionValues[index];
	}

	/**
	 * First tries the image as a named png resource, then as raw bytes from
	 * ResourceLoader.readResource; throws IOException when neither gives data.
	 */
	public Image loadImage(int index) throws IOException {
		try {
			Image image = Image.createImage(ResourceLoader.resourcePath(index, "png"));
			if (image != null) {
				return image;
			}
		} catch (Exception e) {
		}

		byte[] bytes = ResourceLoader.readResource(index);
		if (bytes != null) {
			return Image.createImage(bytes, 0, bytes.length);
		} else {
			throw new IOException();
		}
	}

	/**
	 * Milliseconds per frame, e.g. 12 fps gives 1000 / 12 = 83.
	 */
	public void setFrameRate(int fps) {
		frameDelay = 1000 / fps;
	}

	/**
	 * The body of the loop thread, also entered from the event thread through callSerially. With
	 * repaintPending set, it only builds and shows the menu and returns.
	 */
	public void runLoop() {
		if (repaintPending) {
			repaintPending = false;
			createMainMenu();
			showMain();
			return;
		}

		if (state != 9) {
			if (state == 7) {
				// The loading pass reads text and settings, shows the splash, then loads the game
				// data. If loadAssets throws, initialized stays false, so a later entry into state
				// 7 runs loading again.
				if (!initialized) {
					loadResources();
					loadSplash();

					try {
						loadAssets();
						initialized = true;
					} catch (Exception e) {
					}

					if (playCommand != null) {
						addCommand(playCommand);
					}
				}
			} else if (state == 2) {
				// Returning after the screen was hidden mid-game: without resumeFlag the player
				// goes to the menu instead of straight back into play.
				if (pendingState == 2) {
					pendingState = -1;
					if (!resumeFlag) {
						changeState(8);
						return;
					}

					resumeFlag = false;
				}

				// The loading snapshots are not needed once play starts; they are dropped under
				// the same lock that drawFrame holds.
				synchronized (this) {
					iconImage = null;
					progressImage = null;
					System.gc();
				}
			}
		}

		lastTime = System.currentTimeMillis();

		// Runs until enterState or onHide clears or replaces gameThread; the old thread then
		// finishes its current frame and exits.
		while (Thread.currentThread() == gameThread) {
			long now = System.currentTimeMillis();
			long delta = now - lastTime;
			lastTime = now;
			elapsedTime += delta;
			// Toggles between 0 and 3 every 250 ms. E.g. 600 ms gives 600 / 250 = 2, which is
			// even, so 0; 800 ms gives 3, so 3. drawIcon uses this to blink.
			frameAnim = (elapsedTime / 250L & 1L) == 0L ? 0 : 3;
			// pendingExit is set by finishGame. The game is left through changeState with the
			// value from loader.encodeScore, and prevState is set to 1.
			if (state == 2 && pendingExit) {
				changeState(getScoreCode());
				prevState = 1;
				return;
			}

			// Any exception ends this thread; the screen stays as it is until another state change
			// starts a new loop.
			try {
				if (state == 2) {
					updateStage(delta);
				} else {
					updateGame(delta);
				}
			} catch (Exception e) {
				return;
			}

			// Cleared after the update, so each press counts for one tick only.
			pressedKeys = 0L;
			repaintNow();

			try {
				if (frameDelay > 0) {
					// Sleeps for the rest of the frame, but at least 5 ms. E.g. with a delay of
					// 83, a 30 ms frame sleeps 53 ms and a 100 ms frame sleeps 5 ms.
					Thread.sleep(Math.max(5L, frameDelay - (System.currentTimeMillis() - now)));
				} else {
					Thread.yield();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Maps 0..100 to 10..110. drawFrame draws (progressValue - 1) * barWidth / 110 pixels, e.g.
	 * value 50 with barWidth 42 gives 59 * 42 / 110 = 22.
	 */
	public void setProgress(int value) {
		progressValue = 10 + value;
		repaintNow();
	}

	public void paintOverlay(Graphics graphics) {
	}

	public void fillBackground(Graphics graphics) {
		graphics.setColor(bgColor);
		graphics.fillRect(0, 0, getWidth(), getHeight());
	}

	public void updateGame(long keys) {
	}

	/**
	 * Before the first image is ready the canvas is filled white. In state 7 with no splash
	 * nothing is drawn, so the earlier content stays.
	 */
	public void drawBackground(Graphics graphics) {
		if (splashImage != null || state != 7) {
			if (resourcesLoaded) {
				fillBackground(graphics);
			} else {
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, getWidth(), getHeight());
			}
		}

		if (splashImage != null) {
			graphics.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, 20);
		}
	}

	/**
	 * State 2 goes to paintOverlay. On the loading screen the splash is drawn one last time after
	 * imageReady and then dropped. Once loading is done, the bar area is covered with its snapshot
	 * and the icon blinks; before that, the bar grows with progressValue.
	 */
	public synchronized void drawFrame(Graphics graphics) {
		graphics.setClip(0, 0, getWidth(), getHeight());
		if (state == 2) {
			paintOverlay(graphics);
			return;
		}

		drawBackground(graphics);
		if (splashImage != null && imageReady) {
			splashImage = null;
		}

		if (state == 7 && imageReady) {
			if (initialized) {
				if (progressImage != null) {
					graphics.drawImage(progressImage, barX, barY, 20);
				}

				drawIcon(graphics);
			} else if (resourcesLoaded && progressValue > 0) {
				graphics.setColor(barColor);
				graphics.fillRect(barX, barY, (progressValue - 1) * barWidth / 110, barHeight);
				graphics.setColor(bgColor);
				graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
			}
		}
	}

	/**
	 * When frameAnim is 0, draws a 5-row triangle with a one-pixel shadow; otherwise it restores
	 * the saved icon area. The marker therefore blinks every 250 ms.
	 */
	public void drawIcon(Graphics graphics) {
		if (frameAnim < 3) {
			for (int i = 0; i < 5; i++) {
				graphics.setColor(bgColor);
				graphics.drawLine(iconX + i + 1, iconY + i + 1, iconX + 9 - i, iconY + i + 1);
				graphics.setColor(barColor);
				graphics.drawLine(iconX + i, iconY + i, iconX + 8 - i, iconY + i);
			}
		} else if (iconImage != null) {
			graphics.drawImage(iconImage, iconX, iconY, 20);
		}
	}

	/**
	 * On the first run, shows image 0 for 4 seconds with sound 4. Then image 2 becomes the splash,
	 * and the frame is painted into two offscreen images covering the bar and icon rectangles;
	 * translating by -barX, -barY maps the bar's screen position to the image origin. These
	 * snapshots let drawFrame erase the bar and blink the icon without repainting the splash.
	 */
	public void loadSplash() {
		if (!resourcesLoaded) {
			try {
				splashImage = loadImage(0);
				playSound(-1, 4);
				repaintNow();
				Thread.sleep(4000L);
			} catch (Exception e) {
			}
		}

		try {
			splashImage = loadImage(2);
			resourcesLoaded = true;
			progressImage = Image.createImage(barWidth, barHeight);
			Graphics graphics = progressImage.getGraphics();
			graphics.translate(-barX, -barY);
			paintFrame(graphics);
			iconImage = Image.createImage(iconW, iconH);
			Graphics iconGraphics = iconImage.getGraphics();
			iconGraphics.translate(-iconX, -iconY);
			paintFrame(iconGraphics);
			imageReady = true;
			repaintNow();
			playSound(-1, 153);
		} catch (Exception e) {
		}
	}

	/**
	 * The value handed to changeState when a game ends, so what loader.encodeScore returns picks
	 * the next screen.
	 */
	public int getScoreCode() {
		return loader.encodeScore(getScore());
	}

	public void resetTime() {
		lastTime = System.currentTimeMillis();
	}

	public int getState() {
		return state;
	}

	/**
	 * Does nothing when the screen is already current. onThisScreen records whether the canvas
	 * itself is shown; onHide checks it before pausing.
	 */
	public void showScreen(Displayable displayable) {
		Display currentDisplay = Display.getDisplay(loader);
		if (currentDisplay.getCurrent() == displayable) {
			return;
		}

		onThisScreen = displayable == this;
		if (currentDisplay != null) {
			currentDisplay.setCurrent(displayable);
		}
	}

	/**
	 * Records the old state, stops the running loop and clears keys and pendingExit before
	 * switching. Case 1 continues into case 8 and case 9 into case 7; state is assigned at the end
	 * for every case.
	 */
	public void enterState(int newState) {
		prevState = state;
		stopThread();
		pressedKeys = 0L;
		heldKeys = 0L;
		pendingExit = false;
		switch (newState) {
		case 1:
			if (playCommand != null) {
				removeCommand(playCommand);
				addCommand(backCommand);
			}
		// Both menu states build the menu later, on the event thread. callSerially runs run(),
		// whose thread is not commandThread, so runLoop sees repaintPending, creates the menu and
		// returns. Sound 153 is skipped when coming from loading.
		case 8:
			if (prevState != 7) {
				playSound(0, 153);
			}

			splashImage = null;
			repaintPending = true;
			display.callSerially(this);
			break;
		// inMenu false means no game is in progress, so a new one starts; true resumes through
		// onResume. prevState 8 sends a later replayState back to the menu, and inMenu true makes
		// createMainMenu use text 0 and add the new game entry.
		case 2:
			stopMusic();
			if (!inMenu) {
				if (!isTrial()) {
					startGame();
				} else {
					resumeGame();
				}
			} else {
				onResume();
			}

			prevState = 8;
			inMenu = true;
			startThread();
			showGame();
			break;
		case 3:
			showScores();
			break;
		case 4:
			flipHelp();
			break;
		case 5:
			showInfo();
			break;
		case 6:
			showOptions();
			break;
		// Sets state early so the repaint shows the loaded image, then continues into case 7 to
		// show the canvas and start the loop.
		case 9:
			try {
				splashImage = loadImage(-1);
			} catch (Exception e) {
			}

			state = newState;
			repaintNow();
		case 7:
			showScreen(this);
			startThread();
			break;
		}

		state = newState;
	}

	public void onResume() {
	}

	public void onKeyPress(long keys) {
		handleKeyFlags(keys);
	}

	public void onKeyRelease(long keys) {
	}

	/**
	 * On the loading screen, any key goes to the menu once loading has finished. In play, keys
	 * carrying bit 16384 (code -7) or 8192 (code -12) open the menu as state 8.
	 */
	public void handleKeyFlags(long keys) {
		if (state == 7) {
			if (initialized) {
				changeState(1);
			}
		} else if (state == 2 && ((keys & 16384L) > 0L || (keys & 8192L) > 0L)) {
			changeState(8);
		}
	}

	/**
	 * Builds the flag set for one key code from both tables. An unknown code gives 0, which
	 * keyPressed and keyReleased then ignore.
	 */
	int keyMask(int keyCode) {
		int mask = 0;

		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCode == keyCodes[i]) {
				mask |= bitMasks[i];
			}
		}

		for (int i = 0; i < keyFlags.length; i++) {
			if (keyCode == keyCodes[i]) {
				mask |= keyFlags[i];
			}
		}

		return mask;
	}

	/**
	 * Digits shift into keyBuffer one nibble each, e.g. 1 then 2 gives 0x12; any other key resets
	 * it to 0 before a 0 is shifted in. A matching cheatCodes entry calls onCheat and clears the
	 * buffer.
	 */
	public void keyPressed(int key) {
		int digit = 0;

		switch (key) {
		case KEY_POUND:
			digit = 11;
			break;
		case KEY_STAR:
			digit = 10;
			break;
		case KEY_NUM0:
			digit = 0;
			break;
		case KEY_NUM1:
			digit = 1;
			break;
		case KEY_NUM2:
			digit = 2;
			break;
		case KEY_NUM3:
			digit = 3;
			break;
		case KEY_NUM4:
			digit = 4;
			break;
		case KEY_NUM5:
			digit = 5;
			break;
		case KEY_NUM6:
			digit = 6;
			break;
		case KEY_NUM7:
			digit = 7;
			break;
		case KEY_NUM8:
			digit = 8;
			break;
		case KEY_NUM9:
			digit = 9;
			break;
		default:
			keyBuffer = 0;
		}

		keyBuffer = keyBuffer << 4 | digit;

		for (int i = 0; i < cheatCount; i++) {
			if (cheatCodes[i] == keyBuffer) {
				onCheat(i);
				keyBuffer = 0;
				break;
			}
		}

		int mask = keyMask(key);
		pressedKeys |= mask;
		heldKeys |= mask;
		if (mask != 0) {
			handleKeyPress(mask);
		}
	}

	public void onCheat(int index) {
	}

	/**
	 * Clears only the released key's bits from heldKeys; pressedKeys keeps them until the end of
	 * the tick.
	 */
	public void keyReleased(int key) {
		int mask = keyMask(key);
		heldKeys &= ~mask;
		if (mask != 0) {
			releaseKeys(mask);
		}
	}

	/**
	 * Each call makes a new thread; an older loop sees that it is no longer gameThread and stops.
	 */
	void startThread() {
		gameThread = new Thread(this);
		gameThread.setPriority(Thread.MIN_PRIORITY);
		gameThread.start();
	}

	public void replayState() {
		changeState(prevState);
	}

	public void stopThread() {
		gameThread = null;
	}

	public void exitApp() {
		loader.destroyApp(true);
	}

	/**
	 * After the canvas comes back, restarts the loop if loading or the image screen was cut off,
	 * or if play was cut off and no loop is running.
	 */
	public void onShow() {
		if (initialized) {
			if (pendingState != 7 && pendingState != 9) {
				if (pendingState == 2 && gameThread == null) {
					startThread();
				}
			} else {
				pendingState = -1;
				startThread();
			}
		}
	}

	/**
	 * Acts only when the canvas itself was current, so moving between menu screens records no
	 * pending state.
	 */
	public void onHide() {
		if (initialized && onThisScreen) {
			stopThread();
			stopMusic();
			pendingState = state;
			onThisScreen = false;
		}
	}

	public String getText(int index) {
		return loader.getString(index);
	}

	/**
	 * runLoop sees pendingExit on its next tick and leaves the game; inMenu false makes the next
	 * play start fresh.
	 */
	public void finishGame() {
		inMenu = false;
		pendingExit = true;
	}

	/**
	 * Called first for every command. For the sound question, entry 0 keeps the saved settings;
	 * any other choice turns music and sound off. It then wakes askSound.
	 */
	public synchronized void handleListResult(Command command, Displayable displayable) {
		if (displayable == soundQuestion) {
			boolean selected = soundQuestion.isSelected(0);
			soundQuestion = null;
			if (!selected) {
				optionValues[0] = false;
				optionValues[1] = false;
				applyOptions(optionValues);
			}

			notifyAll();
		} else if (displayable == alert) {
			onAlert(alertAction);
		} else if (command == backCommand || command == playCommand) {
			handleKeyFlags(16384L);
		}
	}

	public void onAlert(int action) {
	}

	/**
	 * The pool starts with 5 slots; the budgets set here control prefetchPlayer and releasePlayer.
	 */
	public void initGame(ResourceLoader newLoader) {
		setupCanvas(newLoader);
		loader = newLoader;
		reallocPlayers(5);
		maxPrefetch = 6;
		preferStop = false;
		maxBytes = 32000;
	}

	public void playSound(int index, int soundId) {
		playSoundLoop(index, soundId, 1, false);
	}

	public void playSoundLoop(int index, int soundId, int loops, boolean loop) {
		startPlayer(index, soundId, loops, loop, 100);
	}

	/**
	 * index 0 needs sound on, 1 or more needs music on, and -1 needs either. Every start first
	 * stops all players, so only one sound plays at a time. A level below 100 is applied through
	 * VolumeControl when present, and the media time is rewound so a reused player starts from the
	 * beginning.
	 */
	public void startPlayer(int index, int soundId, int loops, boolean loop, int level) {
		if ((index != 0 || loader.soundOn) && (index < 1 || loader.musicOn) && (loader.soundOn || loader.musicOn)) {
			try {
				stopMusic();
				int i = loadPlayer(soundId);
				playerLoop[i] = loop;
				loopCount = loops;
				players[i].setLoopCount(loops);
				if (level < 100) {
					try {
						((VolumeControl)players[i].getControl("VolumeControl")).setLevel(level);
					} catch (Exception e) {
					}
				}

				try {
					players[i].setMediaTime(0L);
				} catch (Exception e) {
				}

				players[i].start();
				playerUsage[i]++;
				playing = true;
			} catch (Exception e) {
			}
		}
	}

	public void stopAll(int index) {
		loopCount = 0;

		for (int i = 0; i < playerCount; i++) {
			if (players[i] != null) {
				try {
					players[i].stop();
				} catch (MediaException e) {
				}
			}
		}

		playing = false;
	}

	public void stopMusic() {
		stopAll(0);
	}

	/**
	 * Runs on the media event thread. Looping slots count down loopCount at each end event; with
	 * -1, end-of-media is ignored. When the count reaches zero the slot is released through
	 * stopPlayer. playing is cleared on any of these events.
	 */
	public void playerUpdate(Player player, String event, Object data) {
		if (event.equals(END_OF_MEDIA) || event.equals(STOPPED) || event.equals(DEVICE_UNAVAILABLE) || event.equals(CLOSED)) {
			int i;
			for (i = 0; i < playerCount && players[i] != player; i++) {
			}

			if (i < playerCount && playerLoop[i]) {
				if (event.equals(END_OF_MEDIA) && loopCount == -1) {
					return;
				}

				if (--loopCount > 0) {
					return;
				}

				playerLoop[i] = false;
				stopPlayer(playerIds[i]);
			}

			playing = false;
		}
	}

	/**
	 * Finds or allocates the slot for soundId, then loads its bytes once: from the resource table,
	 * or else from the first of mediaExtensions that exists. It rewinds the stream, creates a
	 * player if the slot has none, and prefetches, which may evict others. resetTime keeps the
	 * load time out of the next frame's delta.
	 */
	public int loadPlayer(int soundId) throws MediaException, IOException {
		int i = findPlayerSlot(soundId);
		if (i == -1) {
			i = allocPlayerSlot();
			playerIds[i] = (short)soundId;
			playerUsage[i] = 0;
		}

		if (streams[i] == null) {
			byte[] bytes = ResourceLoader.readResource(soundId);
			int j;
			if (bytes == null) {
				for (j = 0; j < mediaExtensions.length; j++) {
					bytes = ResourceLoader.readAsset(ResourceLoader.resourcePath(soundId, mediaExtensions[j]));
					if (bytes != null) {
						break;
					}
				}

				if (bytes == null) {
					throw new IOException();
				}
			} else {
				// Data from the resource table uses the format the loader reports, shifted down by
				// 3 into mediaMimeTypes.
				j = loader.audioFormat() - 3;
			}

			bytesLoaded += bytes.length;
			streams[i] = new ByteArrayInputStream(bytes);
			mimeIndex[i] = j;
		}

		streams[i].reset();
		if (players[i] == null) {
			players[i] = Manager.createPlayer(streams[i], mediaMimeTypes[mimeIndex[i]]);
			players[i].addPlayerListener(this);
		}

		prefetchPlayer(i);
		resetTime();
		return i;
	}

	/**
	 * Frees the slot for reuse. playerCount shrinks only when the freed slot is the last one, so
	 * gaps in the middle are left for allocPlayerSlot.
	 */
	public void stopPlayer(int soundId) {
		int i = findPlayerSlot(soundId);
		if (i != -1) {
			try {
				releasePlayer(i, false);
				streams[i] = null;
				playerIds[i] = 0;
				if (i == playerCount - 1) {
					playerCount--;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Grows all six arrays together, copying the first playerCount slots; the arrays must stay the
	 * same length.
	 */
	private void reallocPlayers(int capacity) {
		Player[] oldPlayers = players;
		boolean[] oldLoop = playerLoop;
		short[] oldIds = playerIds;
		short[] oldUsage = playerUsage;
		InputStream[] oldStreams = streams;
		int[] oldMime = mimeIndex;
		players = new Player[capacity];
		playerIds = new short[capacity];
		playerLoop = new boolean[capacity];
		playerUsage = new short[capacity];
		streams = new InputStream[capacity];
		mimeIndex = new int[capacity];
		if (oldPlayers != null) {
			System.arraycopy(oldPlayers, 0, players, 0, playerCount);
			System.arraycopy(oldLoop, 0, playerLoop, 0, playerCount);
			System.arraycopy(oldIds, 0, playerIds, 0, playerCount);
			System.arraycopy(oldUsage, 0, playerUsage, 0, playerCount);
			System.arraycopy(oldStreams, 0, streams, 0, playerCount);
			System.arraycopy(oldMime, 0, mimeIndex, 0, playerCount);
		}

		playerCapacity = capacity;
	}

	private int findPlayerSlot(int soundId) {
		int i;
		for (i = 0; i < playerCount && playerIds[i] != soundId; i++) {
		}

		if (i < playerCount) {
			return i;
		} else {
			return -1;
		}
	}

	/**
	 * Reuses the first freed slot (id 0) below playerCount; otherwise it appends, growing by 5
	 * when full. E.g. with 5 of 5 slots used, capacity grows to 10 and slot 5 is returned.
	 */
	private int allocPlayerSlot() {
		int i;
		for (i = 0; i < playerCount && playerIds[i] > 0; i++) {
		}

		if (i == playerCount) {
			if (playerCount == playerCapacity) {
				reallocPlayers(playerCapacity + 5);
			}

			playerCount++;
		}

		return i;
	}

	/**
	 * Does nothing when the player is already prefetched or started. If no other player can be
	 * released it returns without prefetching, and start then prefetches on its own.
	 */
	private void prefetchPlayer(int slot) {
		int state = players[slot].getState();
		if (state != Player.PREFETCHED && state != Player.STARTED) {
			// Free the least used players until there is room for another prefetched one
			while (prefetchedCount >= maxPrefetch || bytesLoaded > maxBytes) {
				int lowest = -1;
				int minUsage = Integer.MAX_VALUE;

				for (int i = 0; i < playerCount; i++) {
					if (slot != i && players[i] != null) {
						int otherState = players[i].getState();
						// Over the byte budget any loaded player can be evicted; otherwise only
						// prefetched or started ones. Among them the lowest playerUsage wins, e.g.
						// usages 3, 1, 4 evict the second.
						if ((otherState == Player.PREFETCHED || otherState == Player.STARTED || bytesLoaded > maxBytes) && playerUsage[i] < minUsage) {
							lowest = i;
							minUsage = playerUsage[i];
						}
					}
				}

				if (lowest == -1) {
					return;
				}

				releasePlayer(lowest, preferStop);
			}

			try {
				players[slot].prefetch();
				prefetchedCount++;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Lowers prefetchedCount if the player held resources. Over the byte budget it always closes
	 * the player and drops its stream: after reset, available() on a byte stream equals its
	 * length, so bytesLoaded falls by the whole sound. Otherwise preferStop chooses stop and
	 * deallocate, which keeps the Player, over close.
	 */
	private void releasePlayer(int slot, boolean stop) {
		int state = players[slot].getState();
		if (state == Player.PREFETCHED || state == Player.STARTED) {
			prefetchedCount--;
		}

		if (bytesLoaded > maxBytes) {
			stop = false;
		}

		if (stop) {
			try {
				players[slot].stop();
				players[slot].deallocate();
			} catch (Exception e) {
			}
		} else {
			players[slot].close();
			players[slot] = null;
		}

		if (bytesLoaded > maxBytes) {
			try {
				streams[slot].reset();
				bytesLoaded -= streams[slot].available();
				streams[slot] = null;
			} catch (Exception e) {
			}
		}
	}

	public void reloadLoader(ResourceLoader newLoader) {
		initGame(newLoader);
	}

	/**
	 * Loaded once from resources 6 to 12, with missing ones left null. Entries 5 and 6 are the off
	 * and on marks in the options list.
	 */
	private Image[] getMenuIcons() {
		if (menuIcons == null) {
			menuIcons = new Image[7];

			for (int i = 0; i < menuIcons.length; i++) {
				menuIcons[i] = loadImageSafe(6 + i);
			}
		}

		return menuIcons;
	}

	/**
	 * Must run before createMainMenu, because it sets every label and the commands that the menu
	 * and forms use. The help text joins strings 200, 199 and 198, skipping absent ones.
	 */
	protected void loadResources() {
		boot();
		createCommands();
		helpLabel = loader.getString(2);
		settingsLabel = loader.getString(19);
		recordsLabel = loader.getString(1);
		exitLabel = loader.getString(9);
		newGameLabel = loader.getString(40);
		createConfirmForm();
		String helpText = loader.getString(200);
		String secondPart = loader.getString(199);
		String thirdPart = loader.getString(198);
		if (secondPart != null) {
			helpText = helpText + secondPart;
		}

		if (thirdPart != null) {
			helpText = helpText + thirdPart;
		}

		showHelpText(helpText);
		infoLabel = loader.getString(10);
		infoForm = new Form(loader.getString(10));
		appendText(infoForm, loader.getString(42) + loader.getAppProperty("MIDlet-Version") + "\n(2005/03/30 14:53h)");
		infoForm.setCommandListener(this);
		infoForm.addCommand(okCommand);
	}

	public void createConfirmForm() {
		confirmForm = new Form(loader.getString(40));
		confirmForm.append(loader.getString(41));
		confirmForm.addCommand(selectCommand);
		confirmForm.addCommand(cancelCommand);
		confirmForm.setCommandListener(this);
	}

	/**
	 * okCommand and cancelCommand share the same text but are distinct objects; commandAction
	 * treats both as a return to prevState.
	 */
	public void createCommands() {
		selectCommand = new Command(loader.getString(35), Command.OK, 0);
		cancelCommand = new Command(loader.getString(12), Command.BACK, 0);
		okCommand = new Command(loader.getString(12), Command.BACK, 0);
	}

	/**
	 * Before a menu state, replaces the menu's back-type command: text 9 for state 1, text 0 for
	 * state 8. commandAction compares against the current actionCommand, so the old one is removed
	 * first.
	 */
	public void changeState(int target) {
		if (target == 8 || target == 1) {
			if (mainMenu != null) {
				mainMenu.removeCommand(actionCommand);
			}

			actionCommand = new Command(loader.getString(target == 1 ? 9 : 0), Command.BACK, 0);
			if (mainMenu != null) {
				mainMenu.addCommand(actionCommand);
			}
		}

		enterState(target);
	}

	/**
	 * Rebuilt on every entry to the menu. A game in progress or trial mode adds the new game
	 * entry. commandAction matches entries by identity with the label fields, so the entries are
	 * appended with those same String objects.
	 */
	public synchronized void createMainMenu() {
		boolean trial = isTrial();
		mainMenu = new List(loader.getString(201), List.IMPLICIT);
		Image[] images = getMenuIcons();
		playLabel = loader.getString(inMenu ? 0 : (trial ? 13 : 31));
		mainMenu.append(playLabel, images[0]);
		if (trial || inMenu) {
			mainMenu.append(newGameLabel, images[0]);
		}

		Vector extras = getExtraItems();
		if (extras != null) {
			// Items come in triples: label, icon, flags (1 = before a game, 2 = during a game)
			for (int i = 0; i < extras.size() / 3; i++) {
				int flags = ((Integer)extras.elementAt(i * 3 + 2)).intValue();
				if (!inMenu && (flags & 1) == 1 || inMenu && (flags & 2) == 2) {
					mainMenu.append((String)extras.elementAt(i * 3), (Image)extras.elementAt(i * 3 + 1));
				}
			}
		}

		mainMenu.append(helpLabel, images[1]);
		mainMenu.append(settingsLabel, images[2]);
		mainMenu.append(recordsLabel, images[3]);
		mainMenu.append(infoLabel, images[1]);
		mainMenu.append(exitLabel, images[4]);
		mainMenu.setCommandListener(this);
		mainMenu.addCommand(actionCommand);
		if (extraCommand != null) {
			mainMenu.addCommand(extraCommand);
		}
	}

	/**
	 * Returns null in this class, so the menu holds only the fixed entries.
	 */
	public Vector getExtraItems() {
		return null;
	}

	/**
	 * Returns null instead of throwing; used for optional icons.
	 */
	Image loadImageSafe(int index) {
		try {
			return loadImage(index);
		} catch (Exception e) {
			return null;
		}
	}

	public void showConfirm() {
		showScreen(confirmForm);
	}

	/**
	 * Lists loader.count entries as position, label and name, one per line.
	 */
	public void showScores() {
		Form form = new Form(loader.getString(1));
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < loader.count; i++) {
			buffer.append(i + 1);
			buffer.append(". ");
			buffer.append(loader.labels[i]);
			buffer.append(" ");
			buffer.append(loader.names[i]);
			buffer.append("\n");
		}

		form.append(buffer.toString());
		form.addCommand(okCommand);
		form.setCommandListener(this);
		showScreen(form);
	}

	/**
	 * Builds the help form without showing it; flipHelp shows it.
	 */
	public void showHelpText(String text) {
		helpForm = new Form(loader.getString(2));
		appendText(helpForm, text);
		helpForm.setCommandListener(this);
		helpForm.addCommand(okCommand);
	}

	/**
	 * Failures to append are ignored, leaving the form without that text.
	 */
	void appendText(Form form, String text) {
		try {
			form.append(text);
		} catch (Exception e) {
		}
	}

	public void showMain() {
		showScreen(mainMenu);
	}

	public void showGame() {
		showScreen(this);
	}

	/**
	 * Moves the first item to the end before showing the form.
	 */
	public void flipHelp() {
		Item item = helpForm.get(0);
		helpForm.delete(0);
		helpForm.append(item);
		showScreen(helpForm);
	}

	public void showInfo() {
		showScreen(infoForm);
	}

	/**
	 * Rows follow the option indexes, so the selected row index is also the optionValues index;
	 * applyOptions then sets each row's icon.
	 */
	public void showOptions() {
		optionsList = new List(loader.getString(19), List.IMPLICIT);
		if (optionMusic != -1) {
			optionsList.append(loader.getString(3), null);
		}

		if (optionSfx != -1) {
			optionsList.append(loader.getString(4), null);
		}

		if (optionVibrate != -1) {
			optionsList.append(loader.getString(5), null);
		}

		if (optionExtra != -1) {
			optionsList.append(loader.getString(6), null);
		}

		if (extraOptions != null) {
			for (int i = 0; i < extraOptions.length; i++) {
				optionsList.append(extraOptions[i], null);
			}
		}

		optionsList.setCommandListener(this);
		optionsList.addCommand(okCommand);
		applyOptions(optionValues);
		showScreen(optionsList);
	}

	/**
	 * Updates the row icon only while the options list exists: icon 6 for on, 5 for off.
	 */
	public void setOption(int index, boolean value) {
		setOptionValue(index, value);
		if (optionsList != null) {
			String label = optionsList.getString(index);
			optionsList.set(index, label, getMenuIcons()[value ? 6 : 5]);
		}
	}

	public void onMenuItem(String label) {
	}

	/**
	 * Runs on the event thread; anything that needs a new state goes through runAction, so this
	 * method returns at once. The exit checks come before the generic ok/cancel branch, and
	 * selectCommand on the confirm form starts a new game.
	 */
	public void commandAction(Command command, Displayable displayable) {
		handleListResult(command, displayable);
		if (displayable == mainMenu) {
			selectedLabel = mainMenu.getString(mainMenu.getSelectedIndex());
		}

		// Exit confirmation reuses confirmForm, the new game question, with the exit title.
		// selectedLabel equal to exitLabel marks exit mode.
		if (displayable == mainMenu && selectedLabel == exitLabel || command == actionCommand && !inMenu && state != 7) {
			prevState = state;
			selectedLabel = exitLabel;
			confirmForm.setTitle(exitLabel);
			showScreen(confirmForm);
		} else if (displayable == confirmForm && selectedLabel == exitLabel) {
			if (command == selectCommand) {
				exitApp();
			} else {
				changeState(prevState);
				confirmForm.setTitle(loader.getString(40));
			}
		} else if (command == okCommand || command == cancelCommand) {
			// Any ok or cancel returns to the state that opened the form.
			runAction(prevState);
		} else {
			if (command == selectCommand) {
				if (displayable == confirmForm) {
					startGame();
					inMenu = true;
					runAction(2);
				} else {
					changeState(1);
				}
			}

			// Only the list's own select toggles a setting, and the change is saved at once.
			if (displayable == optionsList) {
				int selectedIndex = optionsList.getSelectedIndex();
				if (command != List.SELECT_COMMAND) {
					return;
				}

				setOption(selectedIndex, !isOptionOn(selectedIndex));
				saveOptions();
			} else if (displayable == mainMenu) {
				String label = mainMenu.getString(mainMenu.getSelectedIndex());
				if (label == playLabel) {
					runAction(2);
				} else if (label == newGameLabel) {
					prevState = 1;
					showConfirm();
				} else if (label == helpLabel) {
					runAction(4);
				} else if (label == recordsLabel) {
					runAction(3);
				} else if (label == infoLabel) {
					runAction(5);
				} else if (label == settingsLabel) {
					runAction(6);
				} else if (label == exitLabel) {
					exitApp();
				} else {
					onMenuItem(label);
				}
			}
		}
	}

	/**
	 * run compares the current thread with commandThread to route this thread to changeState.
	 */
	void runAction(int action) {
		pendingAction = action;
		commandThread = new Thread(this);
		commandThread.start();
	}

	/**
	 * Dispatches by thread: commandThread performs the queued state change, while the loop thread
	 * and callSerially run runLoop.
	 */
	public void run() {
		if (Thread.currentThread() == commandThread) {
			changeState(pendingAction);
		} else {
			runLoop();
		}
	}

	public void attachLoader(ResourceLoader newLoader) {
		reloadLoader(newLoader);
	}

	/**
	 * Constructor path: attachLoader, reloadLoader, initGame, then setupCanvas. The static screen
	 * size is fixed here from getWidth and getHeight.
	 */
	public void initScreen(ResourceLoader newLoader) throws IOException {
		attachLoader(newLoader);
		paused = false;
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/**
	 * Runs on the loop thread during loading, with progress steps. Resource 102 is read in one
	 * pass: 48 bytes for weaponTable, 1140 for waveData and 36 for blastOffsets, all as signed
	 * bytes.
	 */
	public void loadAssets() throws IOException {
		setProgress(0);
		setFrameRate(12);
		frameCounter = 0;
		stateTimer = 0;
		startTime = System.currentTimeMillis();
		// An out-of-range difficulty falls back to 1. Difficulty picks moveSpeed 2, 4 or 5 and the
		// HUD layout.
		if (difficulty < 0 || difficulty > 2) {
			difficulty = 1;
		}

		switch (difficulty) {
		case 0:
			moveSpeed = 2;
			break;
		case 1:
			moveSpeed = 4;
			break;
		case 2:
			moveSpeed = 5;
		}

		if (scoreOffset < 0) {
			scoreOffset = 0;
		}

		if (volume < 0 || volume > 100) {
			volume = 100;
		}

		setProgress(1);
		byte[] tableBytes = ResourceLoader.readResource(102);
		int i = 0;
		int weaponCols = 4;
		int weaponRows = 12;
		weaponTable = new int[weaponRows][weaponCols];

		for (int row = 0; row < weaponRows; row++) {
			for (int col = 0; col < weaponCols; col++) {
				weaponTable[row][col] = tableBytes[i++];
				// Except on difficulty 1, shot speeds in column 2 scale with the height, e.g. 4 *
				// 208 / 128 = 6. The three row ranges together cover every row.
				if (difficulty != 1 && col == 2) {
					if (row >= 0 && row <= 3) {
						weaponTable[row][col] = weaponTable[row][col] * screenHeight / 128;
					}

					if (row >= 4 && row <= 8) {
						weaponTable[row][col] = weaponTable[row][col] * screenHeight / 128;
					}

					if (row >= 9 && row <= 11) {
						weaponTable[row][col] = weaponTable[row][col] * screenHeight / 128;
					}
				}
			}
		}

		int waveCols = 6;
		int waveRows = 190;
		waveData = new int[waveRows][waveCols];

		for (int row = 0; row < waveRows; row++) {
			for (int col = 0; col < waveCols; col++) {
				waveData[row][col] = tableBytes[i++];
			}
		}

		int blastCols = 3;
		int blastRows = 12;
		blastOffsets = new int[blastRows][blastCols];

		for (int row = 0; row < blastRows; row++) {
			for (int col = 0; col < blastCols; col++) {
				byte b = tableBytes[i++];
				if (col == 2) {
					blastOffsets[row][col] = b;
				} else {
					// Offsets scale with the width; the frame delay in column 2 does not.
					blastOffsets[row][col] = b * screenWidth / 128;
				}
			}
		}

		setProgress(10);
		byte[] groupBytes = ResourceLoader.readResource(99);
		waveTable = new int[3][];
		int pos = 0;

		for (int w = 0; w < 3; w++) {
			byte b = groupBytes[pos++];
			int[] wave = new int[b];

			for (int k = 0; k < b; k++) {
				// Entries are unsigned row indexes, so a byte of -56 becomes 200.
				int value = groupBytes[pos++];
				if (value < 0) {
					value += 256;
				}

				wave[k] = value;
			}

			waveTable[w] = wave;
		}

		setProgress(20);
		byte[] shotBytes = ResourceLoader.readResource(101);
		int sprCols = 3;
		int sprRows = shotBytes.length / sprCols;
		spriteTable = new int[sprRows][sprCols];

		for (int r = 0; r < sprRows; r++) {
			for (int c = 0; c < sprCols; c++) {
				spriteTable[r][c] = shotBytes[r * sprCols + c];
			}
		}

		setProgress(30);
		byte[] pathBytes = ResourceLoader.readResource(100);
		int p = 0;
		// Each count takes two bytes as high * 128 + low, e.g. 1 and 5 give 133.
		int animCount = pathBytes[p++] * 128 + pathBytes[p++];
		animTable = new int[animCount][];

		for (int a = 0; a < animCount; a++) {
			int len = pathBytes[p++] * 128 + pathBytes[p++];
			int[] anim = new int[len];

			for (int k = 0; k < len; k++) {
				anim[k] = pathBytes[p++] * 128 + pathBytes[p++];
			}

			animTable[a] = anim;
		}

		setProgress(40);

		try {
			// Loads the effect sounds 161 to 165 into the pool before play; failures are printed
			// and loading goes on.
			loadPlayer(161);
			loadPlayer(162);
			loadPlayer(163);
			loadPlayer(164);
			loadPlayer(165);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setProgress(50);

		try {
			thrustImage = loadImage(46);
			playerImage = loadImage(52);
			healthBar = loadImage(43);
			setProgress(55);
			explosionImage = loadImage(41);
			blastImage = loadImage(42);
			hudImage = loadImage(45);
			setProgress(60);
			bulletImages = new Image[3];
			bulletImages[0] = loadImage(44);
			bulletImages[1] = loadImage(40);
			bulletImages[2] = loadImage(39);
			setProgress(70);
			enemySprites = new Image[10][3];

			for (int a = 0; a < 10; a++) {
				for (int b = 0; b < 3; b++) {
					enemySprites[a][b] = loadImage(enemyTable[b][a][0]);
				}
			}

			setProgress(80);
			stageBackgrounds = new Image[4];
			stageBackgrounds[0] = loadImage(49);
			stageBackgrounds[1] = loadImage(50);
			stageBackgrounds[2] = loadImage(51);
			stageBackgrounds[3] = loadImage(53);
			backBuffer = Image.createImage(screenWidth, screenHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setProgress(90);
		// The tables must be read before this point, because resetLevel needs waveTable,
		// playerImage and thrustImage. The background tune loops endlessly with sound on, or plays
		// once with only music on.
		backBuffer.getGraphics().drawImage(stageBackgrounds[stage], 0, 0, 20);
		setProgress(95);
		waveLength = waveTable[stage].length;
		phase = 0;
		resetLevel();
		if (loader.soundOn) {
			startPlayer(0, 160, -1, false, volume);
		} else if (loader.musicOn) {
			startPlayer(-1, 160, 1, false, volume);
		}

		setProgress(100);
		setProgress(0);
	}

	/**
	 * Skipped until the first stage has been cleared.
	 */
	public void rebuildBuffer() {
		if (!firstRun) {
			backBuffer = null;

			try {
				backBuffer = Image.createImage(screenWidth, screenHeight);
			} catch (Exception e) {
				e.printStackTrace();
			}

			backBuffer.getGraphics().drawImage(stageBackgrounds[stage], 0, 0, 20);
		}
	}

	/**
	 * Outside state 2 this draws the loading screen; if that throws, it falls through to the game
	 * drawing.
	 */
	public void paintFrame(Graphics graphics) {
		if (getState() != 2) {
			try {
				drawFrame(graphics);
				return;
			} catch (Exception e) {
			}
		}

		switch (screenMode) {
		case 1:
			try {
				drawGame(graphics);
			} catch (Exception e) {
			}
			break;
		case 2:
			drawEnding(graphics);
		}
	}

	/**
	 * Both texts bob by one pixel on alternate frames. Once a key has set canRestart, it leaves
	 * the ending for the intro state and calls finishGame, which sends runLoop out of the game.
	 */
	public void drawEnding(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (stageBackgrounds[3] != null) {
			graphics.drawImage(stageBackgrounds[3], 0, 0, 20);
		}

		graphics.setFont(smallFont);
		drawOutlinedText(graphics, getText(307), screenWidth >> 1, (screenHeight >> 2) + (stateTimer % 2 == 0 ? 1 : 0), 33);
		drawOutlinedText(graphics, getText(310), screenWidth >> 1, (screenHeight * 3 >> 2) + (stateTimer % 2 == 0 ? 1 : 0), 17);
		frameCounter++;
		stateTimer++;
		if (canRestart) {
			screenMode = 1;
			showIntro = true;
			phase = -1;
			finishGame();
		}
	}

	public void resumeGame() {
		screenMode = 1;
	}

	/**
	 * resetGame runs before stage is set to 0, so after a game that ended on a later stage it
	 * keeps the score. Phase -1 then makes updateStage call resetGame again with stage 0, which
	 * clears score, energy and weapon.
	 */
	public void startGame() {
		resetGame();
		screenMode = 1;
		lives = 3;
		if (stage != 0) {
			showIntro = true;
			phase = -1;
		} else {
			phase = 0;
		}

		stage = 0;
		resetLevel();
	}

	/**
	 * Starts the next stage with the intro text; updateStage has already advanced stage.
	 */
	public void restartLevel() {
		resetGame();
		screenMode = 1;
		showIntro = true;
		phase = -1;
		resetLevel();
	}

	/**
	 * Frees every enemy and sprite slot, then centres the player above the bottom edge, leaving
	 * room for half the thrust image; the player strip has 5 frames.
	 */
	public void resetLevel() {
		if (stage <= 2 && stage >= 0) {
			waveLength = waveTable[stage].length;
		}

		frameCounter = 0;
		stateTimer = 0;

		for (int i = 0; i < 20; i++) {
			enemyType[i] = -1;
		}

		for (int i = 0; i < 35; i++) {
			sprState[i] = -1;
		}

		playerWidth = playerImage.getWidth() / 5;
		playerHeight = playerImage.getHeight();
		playerHalfW = playerWidth / 2;
		playerHalfH = playerHeight / 2;
		playerX = screenWidth / 2;
		playerY = screenHeight - playerHalfH - (thrustImage.getHeight() >> 1);
		energy = 40;
	}

	/**
	 * Bit 32768 toggles pause and plays sound 165 when music is on. For the key history, bit 1
	 * gives nibble 0, bit 32 gives 5, bit 2048 gives 1, bit 1024 gives 2, and any other key gives
	 * 9.
	 */
	public void handleKeyPress(long keys) {
		onKeyPress(keys);
		if (getState() == 1 || getState() == 8) {
			wasShown = true;
		}

		switch (screenMode) {
		case 1:
			if ((keys & 256L) > 0L || (keys & 524288L) > 0L) {
				keysDown |= 8;
			}

			if ((keys & 4L) > 0L || (keys & 262144L) > 0L) {
				keysDown |= 4;
			}

			if ((keys & 16L) > 0L || (keys & 65536L) > 0L) {
				keysDown |= 1;
			}

			if ((keys & 64L) > 0L || (keys & 131072L) > 0L) {
				keysDown |= 2;
			}

			if ((keys & 32768L) > 0L) {
				paused = !paused;
				if (loader.musicOn) {
					startPlayer(1, 165, 1, false, volume);
				}
			}

			if (keys > 0L) {
				int b = 9;
				if ((keys & 1L) > 0L) {
					b = 0;
				}

				if ((keys & 32L) > 0L) {
					b = 5;
				}

				if ((keys & 2048L) > 0L) {
					b = 1;
				}

				if ((keys & 1024L) > 0L) {
					b = 2;
				}

				// Key sequences that grant extra lives or end the current stage
				keyHistory = keyHistory << 4 | b;
				// Only the last five keys count: 1048575 keeps the low 20 bits, which is five
				// nibbles.
				if ((keyHistory & 1048575) == 132353) {
					lives = 99;
				}

				if ((keyHistory & 1048575) == 151633) {
					stateTimer = 0;
					waveIndex = waveLength;
					if (stage != 2) {
						phase = 5;
					} else {
						phase = 6;
					}
				}
			}
			break;
		case 2:
			// On the ending screen, any key except the one with bit 16384 lets drawEnding leave.
			if (screenMode == 2 && keys > 0L && keys != 16384L) {
				canRestart = true;
			}
		}
	}

	/**
	 * Clears the same direction bits that handleKeyPress sets, so either key code of a direction
	 * clears it.
	 */
	public void releaseKeys(long keys) {
		onKeyRelease(keys);
		if ((keys & 256L) > 0L || (keys & 524288L) > 0L) {
			keysDown &= ~8;
		}

		if ((keys & 4L) > 0L || (keys & 262144L) > 0L) {
			keysDown &= ~4;
		}

		if ((keys & 16L) > 0L || (keys & 65536L) > 0L) {
			keysDown &= ~1;
		}

		if ((keys & 64L) > 0L || (keys & 131072L) > 0L) {
			keysDown &= ~2;
		}
	}

	/**
	 * keysDown is cleared so that a key held across the switch does not keep moving the player;
	 * wasShown makes updateStage restart or stop audio on its next tick.
	 */
	public void showNotify() {
		onShow();
		keysDown = 0;
		wasShown = true;
		stopMusic();
	}

	public void hideNotify() {
		onHide();
		keysDown = 0;
		wasShown = true;
		stopMusic();
	}

	/**
	 * Score, energy and weapon reset only when stage is 0, so they carry across stages.
	 */
	public void resetGame() {
		tilt = 0;
		spawnIndex = 0;
		currentSpawn = -1;
		waveIndex = 0;
		phase = 0;
		canRestart = true;
		paused = false;
		if (stage == 0) {
			score = 0;
			energy = 40;
			weapon = 0;
		}
	}

	/**
	 * Phase -1 only draws the intro text, and clearing showIntro is what lets updateStage go on;
	 * updateStage therefore needs one paint before it leaves phase -1.
	 */
	public void drawGame(Graphics graphics) {
		if (phase == -1) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setFont(smallFont);
			drawOutlinedText(graphics, getText(305), screenWidth / 2, screenHeight / 2 + 15, 17);
			showIntro = false;
		} else {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// Two copies stacked at scrollY - screenHeight and at scrollY tile the scroll, e.g.
			// scrollY 50 puts them at -158 and 50.
			graphics.drawImage(stageBackgrounds[stage], 0, scrollY - screenHeight, 20);
			graphics.drawImage(stageBackgrounds[stage], 0, scrollY, 20);

			for (int i = 19; i >= 0; i--) {
				drawEnemy(graphics, i);
			}

			// Each hit explosion is drawn twice, halfGap to either side of the shot, using frame
			// sprState - 100 of a 3-cell strip.
			int halfGap = explosionImage.getWidth() / 9;

			for (int i = 34; i >= 0; i--) {
				if (sprState[i] >= 100) {
					int cellW = explosionImage.getWidth() / 3;
					int cellH = explosionImage.getHeight();
					int left = sprX[i] - (cellW >> 1);
					int top = sprY[i] - (cellH >> 1);
					if (clipRect(graphics, left - halfGap, top, cellW, cellH)) {
						graphics.drawImage(explosionImage, left - halfGap - (sprState[i] - 100) * cellW, top, 20);
					}

					if (clipRect(graphics, left + halfGap, top, cellW, cellH)) {
						graphics.drawImage(explosionImage, left + halfGap - (sprState[i] - 100) * cellW, top, 20);
					}
				} else if (sprState[i] != -1) {
					int kind = sprState[i];
					// Kinds 0 to 3 use bulletImages[0], kinds 9 to 11 use bulletImages[2], and all
					// other kinds use bulletImages[1].
					int bulletIdx = kind != 0 && kind != 1 && kind != 2 && kind != 3
							? (kind != 9 && kind != 10 && kind != 11 ? 1 : 2)
							: 0;
					int bx = sprX[i] - sprHalfW[i];
					int by = sprY[i] - sprHalfH[i];
					if (clipRect(graphics, bx, by, sprWidth[i], sprHeight[i])) {
						graphics.drawImage(bulletImages[bulletIdx],
								bx - sprFrame[i] * sprWidth[i] - spriteTable[kind][0], by, 20);
					}
				}
			}

			// The player is hidden in phases 2 and 3 and blinks in phase 4: stateTimer 0 and 1
			// hide it, 2 and 3 show it. Phase 3 draws the large blast instead, for 21 ticks.
			if (phase != 1 && phase != 0 && phase != 5 && phase != 6
					&& (phase != 4 || (stateTimer & 2) == 0)) {
				if (phase == 3 && stateTimer <= 21) {
					// Counts from 7 down to 0 over 21 ticks; each piece shows frame frameIdx minus
					// its delay.
					int frameIdx = 7 - stateTimer / 3;
					int blastW = blastImage.getWidth() / 4;
					int blastH = blastImage.getHeight();
					int bx = playerX - blastW / 2;
					int by = playerY - blastH / 2;

					for (int i = 0; i < blastOffsets.length; i++) {
						if (clipRect(graphics, bx + blastOffsets[i][0], by + blastOffsets[i][1], blastW, blastH)) {
							graphics.drawImage(blastImage,
									bx + blastOffsets[i][0] - (frameIdx - blastOffsets[i][2]) * blastW,
									by + blastOffsets[i][1], 20);
						}
					}
				}
			} else {
				if (clipRect(graphics, playerX - playerHalfW, playerY - playerHalfH, playerWidth, playerHeight)) {
					// Anchor 3 centres the 5-frame strip. Shifting it by -tilt frames puts frame
					// tilt + 2 over playerX, e.g. tilt -2 shows frame 0.
					graphics.drawImage(playerImage, playerX - tilt * playerWidth, playerY, 3);
				}

				if (clipRect(graphics, playerX - (thrustImage.getWidth() >> 2),
						playerY + (playerImage.getHeight() >> 1),
						thrustImage.getWidth() >> 1,
						thrustImage.getHeight())) {
					graphics.drawImage(thrustImage,
							playerX - (thrustImage.getWidth() >> 2) + animFrame * (thrustImage.getWidth() >> 1),
							playerY + (playerImage.getHeight() >> 1), 3);
				}
			}

			graphics.setColor(0xFFFFFF);
			msgId = 0;
			// Later checks win, so pause text 302 overrides any phase message. Phase texts appear
			// only after 10 ticks of their phase.
			if (phase == 0 && stateTimer > 10) {
				msgId = 304;
			}

			if (phase == 5 && stateTimer > 10) {
				msgId = 308;
			}

			if (phase == 2 && stateTimer > 10) {
				msgId = 303;
			}

			if (phase == 6 && stateTimer > 10) {
				msgId = 309;
			}

			if (paused) {
				msgId = 302;
			}

			if (msgId != 0) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setFont(smallFont);
				if (msgId == 304) {
					drawOutlinedText(graphics, getText(msgId) + (stage + 1), screenWidth / 2, screenHeight / 2, 17);
				} else if (msgId == 302) {
					drawOutlinedText(graphics, getText(msgId), screenWidth / 2, screenHeight / 2, 17);
				} else {
					drawOutlinedText(graphics, getText(msgId), screenWidth / 2, screenHeight / 2, 17);
				}
			}

			graphics.setClip(0, 0, hudImage.getWidth(), hudImage.getHeight());
			graphics.drawImage(hudImage, 0, 0, 20);
			int labelX = 15;
			// Energy 40 fills the bar, and the bar width scales per difficulty; e.g. energy 20 on
			// difficulty 2 clips to 20 * 60 / 40 = 30 pixels.
			switch (difficulty) {
			case 0:
				labelX = 11;
				graphics.setClip(27, 1, energy * 24 / 40, 3);
				graphics.drawImage(healthBar, 27, 1, 20);
				break;
			case 1:
				labelX = 15;
				graphics.setClip(30, 3, energy * 40 / 40, 3);
				graphics.drawImage(healthBar, 30, 3, 20);
				break;
			case 2:
				labelX = 24;
				graphics.setClip(46, 4, energy * 60 / 40, 5);
				graphics.drawImage(healthBar, 46, 4, 20);
			}

			String livesText;
			if (lives > 0) {
				livesText = "" + lives;
			} else {
				livesText = "0";
			}

			if (livesText.length() != 0) {
				graphics.setClip(labelX, 0, 20, 20);
				graphics.setFont(smallFont);
				drawOutlinedText(graphics, livesText, labelX, 1, 20);
			}

			graphics.setClip(screenWidth - 50, 0, 50, 20);
			// Anchor 24 (TOP|RIGHT) right-aligns the score one pixel from the edge, moved left by
			// scoreOffset.
			drawOutlinedText(graphics, "" + score, screenWidth - 1 - scoreOffset, 1, 24);
		}
	}

	/**
	 * Draws four black copies one pixel around the white text to form an outline, and returns the
	 * text width plus 2.
	 */
	public static int drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor) {
		graphics.setColor(0);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(text, x, y, anchor);
		return graphics.getFont().stringWidth(text) + 2;
	}

	/**
	 * Fills the slot from waveData row waveTable[stage][waveIdx] + offset. Column 2, stored in
	 * enemyHp, is added to the path's start x. Widths 128 to 130 and heights 127 to 132 use path
	 * numbers as they are; other sizes scale by size / 128, e.g. start 64 on width 176 gives 88.
	 * Mirrored paths (100 or more) start at screenWidth - x.
	 */
	void spawnEnemy(int slot, int waveIdx, int offset) {
		int entry = waveTable[stage][waveIdx] + offset;
		enemyHp[slot] = waveData[entry][2];
		if (screenWidth >= 128 && screenWidth <= 130) {
			enemyX[slot] = (animTable[waveData[entry][1] < 100 ? waveData[entry][1]
					: waveData[entry][1] - 100][0] & 255) - 128
					+ enemyHp[slot];
		} else {
			enemyX[slot] = ((animTable[waveData[entry][1] < 100 ? waveData[entry][1]
					: waveData[entry][1] - 100][0] & 255) - 128 + enemyHp[slot])
					* screenWidth / 128;
		}

		if (screenHeight >= 127 && screenHeight <= 132) {
			enemyY[slot] = animTable[waveData[entry][1] < 100 ? waveData[entry][1]
					: waveData[entry][1] - 100][1];
		} else {
			enemyY[slot] = animTable[waveData[entry][1] < 100 ? waveData[entry][1]
					: waveData[entry][1] - 100][1] * screenHeight / 128;
		}

		int kind;
		enemyType[slot] = kind = waveData[entry][0];
		enemyShotGap[slot] = waveData[entry][3];
		enemyNext[slot] = waveData[entry][4];
		enemyAnimStep[slot] = 0;
		enemyShotTimer[slot] = -1;
		enemyPath[slot] = waveData[entry][1];
		if (enemyPath[slot] >= 100) {
			enemyX[slot] = screenWidth - enemyX[slot];
		}

		enemyFrames[slot] = enemyTable[stage][kind][1];
		enemyLife[slot] = enemyTable[stage][kind][2];
		enemyTimer[slot] = 3;
		enemyFrameW[slot] = enemySprites[kind][stage].getWidth() / enemyFrames[slot];
		enemyFrameH[slot] = enemySprites[kind][stage].getHeight();
		enemyHalfW[slot] = enemyFrameW[slot] / 2;
		enemyHalfH[slot] = enemyFrameH[slot] / 2;
		enemyStartFrame[slot] = 0;
		enemyFrameIdx[slot] = enemyStartFrame[slot];
		enemyFrameCount[slot] = enemyFrames[slot];
	}

	/**
	 * Fills free sprite slots with this enemy's shots. The default kind is 4 + (type - 1) % 5,
	 * e.g. type 3 gives 6; types 0, 2 and 8 then change kind, speed, x and dx per stage and per
	 * bullet.
	 */
	void spawnBullet(int slot) {
		int fanIndex = 0;
		int shotIndex = 0;

		for (int i3 = 0; i3 < 35; i3++) {
			if (sprState[i3] == -1) {
				int kind;
				sprState[i3] = kind = 4 + (enemyType[slot] - 1) % 5;
				sprSpeedY[i3] = weaponTable[kind][2];
				sprDx[i3] = 0;
				sprX[i3] = enemyX[slot];
				sprY[i3] = enemyY[slot] + sprSpeedY[i3];
				sprFrames[i3] = weaponTable[kind][0];
				sprDamage[i3] = weaponTable[kind][1];
				if (enemyType[slot] == 0 || enemyType[slot] == 2 || enemyType[slot] == 8) {
					if (enemyType[slot] == 0) {
						if (stage == 0) {
							if (fanIndex != 0 && fanIndex != 4) {
								if (fanIndex != 1 && fanIndex != 3) {
									if (fanIndex == 2) {
										sprState[i3] = 8;
										sprSpeedY[i3] = 4;
									}
								} else {
									sprState[i3] = 5;
									sprSpeedY[i3] = 7;
									if (fanIndex == 1) {
										sprX[i3] = enemyX[slot] - 7;
									} else if (fanIndex == 3) {
										sprX[i3] = enemyX[slot] + 7;
									}
								}
							} else {
								sprState[i3] = 9 + stage;
								sprSpeedY[i3] = 4;
								if (fanIndex == 0) {
									sprDx[i3] = -2;
								} else if (fanIndex == 4) {
									sprDx[i3] = 2;
								}
							}
						} else if (stage == 1) {
							if (fanIndex != 0 && fanIndex != 4) {
								if (fanIndex != 1 && fanIndex != 3) {
									if (fanIndex == 2) {
										sprState[i3] = 9 + stage;
										sprSpeedY[i3] = 4;
									}
								} else {
									sprState[i3] = 7;
									sprSpeedY[i3] = 5;
									if (fanIndex == 1) {
										sprX[i3] = enemyX[slot] - 10;
									} else if (fanIndex == 3) {
										sprX[i3] = enemyX[slot] + 10;
									}
								}
							} else {
								sprState[i3] = 5;
								sprSpeedY[i3] = 7;
								if (fanIndex == 0) {
									sprX[i3] = enemyX[slot] - 14;
									sprDx[i3] = -1;
								} else if (fanIndex == 4) {
									sprX[i3] = enemyX[slot] + 14;
									sprDx[i3] = 1;
								}
							}
						} else if (stage == 2) {
							if (fanIndex != 0 && fanIndex != 4) {
								if (fanIndex != 1 && fanIndex != 3) {
									if (fanIndex == 2) {
										sprState[i3] = 9 + stage;
										sprSpeedY[i3] = 6;
									}
								} else {
									sprState[i3] = 6;
									sprSpeedY[i3] = 5;
									if (fanIndex == 1) {
										sprX[i3] = enemyX[slot] - 10;
										sprDx[i3] = -1;
									} else if (fanIndex == 3) {
										sprX[i3] = enemyX[slot] + 10;
										sprDx[i3] = 1;
									}
								}
							} else {
								sprState[i3] = 4;
								sprSpeedY[i3] = 4;
								if (fanIndex == 0) {
									sprX[i3] = enemyX[slot] - 14;
									sprDx[i3] = -2;
								} else if (fanIndex == 4) {
									sprX[i3] = enemyX[slot] + 14;
									sprDx[i3] = 2;
								}
							}
						}

						sprFrames[i3] = weaponTable[sprState[i3]][0];
						sprDamage[i3] = weaponTable[sprState[i3]][1];
					} else if (enemyType[slot] == 2) {
						if (stage == 0) {
							if (fanIndex == 0 || fanIndex == 1 || fanIndex == 3 || fanIndex == 4) {
								// On stage 0 the outer bullets of type 2 do no damage.
								sprDamage[i3] = 0;
							}
						} else if (stage == 1) {
							if (fanIndex == 1) {
								sprDx[i3] = -2;
							} else if (fanIndex == 3) {
								sprDx[i3] = 2;
							} else if (fanIndex == 0 || fanIndex == 4) {
								sprDamage[i3] = 0;
							}
						} else if (stage == 2) {
							if (fanIndex == 0) {
								sprDx[i3] = -4;
							} else if (fanIndex == 1) {
								sprDx[i3] = -2;
							} else if (fanIndex == 3) {
								sprDx[i3] = 2;
							} else if (fanIndex == 4) {
								sprDx[i3] = 4;
							}
						}
					} else if (enemyType[slot] == 8) {
						sprState[i3] = 9 + stage;
						sprFrames[i3] = weaponTable[sprState[i3]][0];
						sprDamage[i3] = weaponTable[sprState[i3]][1];
						if (stage == 0) {
							sprSpeedY[i3] = 6;
							if (shotIndex == 0) {
								sprX[i3] = enemyX[slot] - 7;
							} else if (shotIndex == 1) {
								sprX[i3] = enemyX[slot] + 7;
							}
						} else if (stage == 1) {
							sprSpeedY[i3] = 6;
							if (shotIndex == 0) {
								sprX[i3] = enemyX[slot] - 7;
								sprDx[i3] = -1;
							} else if (shotIndex == 2) {
								sprX[i3] = enemyX[slot] + 7;
								sprDx[i3] = 1;
							}
						} else if (stage == 2) {
							sprSpeedY[i3] = 6;
							if (shotIndex == 0) {
								sprX[i3] = enemyX[slot] - 7;
								sprDx[i3] = -2;
							} else if (shotIndex == 2) {
								sprX[i3] = enemyX[slot] + 7;
								sprDx[i3] = 2;
							}
						}
					}
				}

				// Size is taken from the final kind, so it must be computed after the per-type
				// changes.
				sprWidth[i3] = spriteTable[sprState[i3]][1] / sprFrames[i3];
				sprHeight[i3] = spriteTable[sprState[i3]][2];
				sprHalfW[i3] = sprWidth[i3] / 2;
				sprHalfH[i3] = sprHeight[i3] / 2;
				// fanIndex counts the bullets placed in this call and picks each one's offset. The
				// outer loop keeps claiming free slots until the limit below is reached, so with
				// few free slots fewer bullets appear.
				fanIndex++;
				// Types 0 and 2 fire a fan of five bullets, type 8 fires several single shots
				if (enemyType[slot] != 2 && enemyType[slot] != 0 || fanIndex >= 5) {
					shotIndex++;
					if (enemyType[slot] != 8) {
						return;
					}

					switch (stage) {
					case 0:
						if (shotIndex < 2) {
							break;
						}
						return;
					case 1:
						if (shotIndex < 3) {
							break;
						}
						return;
					case 2:
						if (shotIndex < 3) {
							break;
						}
						return;
					default:
						return;
					}
				}
			}
		}
	}

	/**
	 * Advances one enemy slot by one tick. Blasts count up: a small blast reaches 107 seven ticks
	 * after 100, and the slot is then freed, or with a nonzero enemyNext becomes that kind on path
	 * 8. A large blast ends at 207.
	 */
	void updateEnemy(int slot) {
		if (enemyType[slot] >= 100) {
			enemyType[slot]++;
			if (enemyType[slot] == 107) {
				if (enemyNext[slot] == 0 && enemyType[slot] != 9) {
					enemyType[slot] = -1;
				} else {
					int next;
					enemyType[slot] = next = enemyNext[slot];
					enemyPath[slot] = 8;
					enemyAnimStep[slot] = 0;
					enemyTimer[slot] = 200;
					enemyFrames[slot] = enemyTable[stage][next][1];
					enemyLife[slot] = enemyTable[stage][next][2];
					enemyFrameW[slot] = enemySprites[next][stage].getWidth() / enemyFrames[slot];
					enemyFrameH[slot] = enemySprites[next][stage].getHeight();
					enemyHalfW[slot] = enemyFrameW[slot] / 2;
					enemyHalfH[slot] = enemyFrameH[slot] / 2;
					Random random = new Random();
					// Random start frame 0 or 1; for a kind 9 pickup, the frame decides what it
					// gives when touched.
					enemyStartFrame[slot] = Math.abs(random.nextInt()) % 2;
					enemyFrameIdx[slot] = enemyStartFrame[slot];
					enemyFrameCount[slot] = enemyFrames[slot];
				}
			} else if (enemyType[slot] == 207) {
				enemyType[slot] = -1;
			}
		} else {
			// Frames advance every 3 ticks, or every 6 for kind 9, cycling from enemyStartFrame to
			// enemyFrameCount - 1. With 2 frames, start 1 stays on frame 1 and start 0 alternates.
			enemyTimer[slot]--;
			if (enemyTimer[slot] == 0 && enemyType[slot] >= 0 && enemyType[slot] < 100) {
				enemyFrameIdx[slot]++;
				if (enemyFrameIdx[slot] >= enemyFrameCount[slot]) {
					enemyFrameIdx[slot] = enemyStartFrame[slot];
				}

				if (enemyType[slot] == 9) {
					enemyTimer[slot] = 6;
				} else {
					enemyTimer[slot] = 3;
				}
			}

			if (enemyType[slot] >= 0) {
				enemyAnimStep[slot]++;
				int path = enemyPath[slot];
				if (path >= 100) {
					path -= 100;
				}

				// At the end of its path the enemy leaves, except on path 23, which loops back to
				// step 9.
				if (enemyAnimStep[slot] >= animTable[path].length) {
					if (path == 23) {
						enemyAnimStep[slot] = 9;
						if (cycle++ == 9) {
							cycle = 0;
							if (enemyType[slot] == 8) {
								enemyPath[slot] = 8;
							}
						}
					} else {
						enemyType[slot] = -1;
					}
				} else {
					if (enemyPath[slot] == 28 && enemyLife[slot] <= 0) {
						phase = 5;
					}

					int step = enemyAnimStep[slot];
					// Each path entry is spread over two ticks. idx is the step rounded down to
					// even; the even tick adds dx - (dx >> 1) and the odd tick adds dx >> 1. E.g.
					// dx 5 gives 3 then 2, and dx -5 gives -2 then -3. Entry 0 is the start point
					// and is never applied.
					int idx = step / 2 * 2;
					int flags = animTable[path][idx] & 1536;
					if (flags == 1024) {
						// Flag 1024 holds the enemy: enemyAnimStep is stepped back each tick while
						// enemyShotTimer counts up to enemyShotGap, then the path goes on.
						if (enemyShotTimer[slot] == -1) {
							enemyShotTimer[slot] = 0;
						} else if (enemyShotTimer[slot] < enemyShotGap[slot]) {
							enemyShotTimer[slot]++;
							enemyAnimStep[slot]--;
						} else {
							enemyShotTimer[slot] = -1;
						}
					}

					if ((step & 1) != 0) {
						int dx = (animTable[path][idx] & 255) - 128;
						if (idx != 0 && (animTable[path][idx] & 1536) != 1024) {
							if (screenWidth >= 128 && screenWidth <= 130) {
								enemyX[slot] += enemyPath[slot] < 100 ? dx >> 1 : -(dx >> 1);
							} else {
								enemyX[slot] += enemyPath[slot] < 100 ? (dx >> 1) * screenWidth / 128
										: -((dx >> 1) * screenWidth / 128);
							}

							if (screenHeight >= 127 && screenHeight <= 132) {
								enemyY[slot] += animTable[path][idx + 1] / 2;
							} else {
								enemyY[slot] += animTable[path][idx + 1] / 2 * screenHeight / 128;
							}
						}
					} else {
						int dx = (animTable[path][idx] & 255) - 128;
						if ((animTable[path][idx] & 1536) != 1024) {
							if (screenWidth >= 128 && screenWidth <= 130) {
								enemyX[slot] += enemyPath[slot] < 100 ? dx - (dx >> 1) : -(dx - (dx >> 1));
							} else {
								enemyX[slot] += enemyPath[slot] < 100 ? (dx - (dx >> 1)) * screenWidth / 128
										: -((dx - (dx >> 1)) * screenWidth / 128);
							}

							if (screenHeight >= 127 && screenHeight <= 132) {
								enemyY[slot] += animTable[path][idx + 1] - animTable[path][idx + 1] / 2;
							} else {
								enemyY[slot] += (animTable[path][idx + 1] - animTable[path][idx + 1] / 2) * screenHeight / 128;
							}
						}
					}

					// Flag 512 fires once, on the odd tick. While held, most kinds fire every 3 *
					// (5 - stage) ticks, e.g. 15 on stage 0 and 9 on stage 2; kind 8 fires every
					// 15 ticks, and kind 0 also fires every 9.
					if ((step & 1) != 0 && flags == 512 || flags == 1024) {
						if (flags == 512) {
							spawnBullet(slot);
						} else if (flags == 1024) {
							if (enemyShotTimer[slot] % (3 * (5 - stage)) == 0 && enemyType[slot] != 8) {
								spawnBullet(slot);
							} else if (enemyShotTimer[slot] % 15 == 0 && enemyType[slot] == 8) {
								spawnBullet(slot);
							} else if (enemyShotTimer[slot] % 9 == 0 && enemyType[slot] == 0) {
								spawnBullet(slot);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Live kinds draw one frame of their strip. Kinds 100 to 199 show frame kind - 100 of the
	 * 4-cell blast, and 200 and up draw the 12 blast pieces, each delayed by its own frame offset.
	 */
	void drawEnemy(Graphics graphics, int slot) {
		int kind = enemyType[slot];
		if (kind >= 0 && kind < 100) {
			int dx = enemyX[slot] - enemyHalfW[slot];
			int dy = enemyY[slot] - enemyHalfH[slot];
			if (clipRect(graphics, dx, dy, enemyFrameW[slot], enemyFrameH[slot])) {
				graphics.drawImage(enemySprites[kind][stage],
						dx - enemyFrameIdx[slot] * enemyFrameW[slot], dy, 20);
			}
		} else if (kind >= 100 && kind < 200) {
			int blastW = blastImage.getWidth() / 4;
			int blastH = blastImage.getHeight();
			int bx = enemyX[slot] - enemyFrameW[slot] / 2;
			int by = enemyY[slot] - enemyFrameH[slot] / 2;
			if (clipRect(graphics, bx, by, blastW, blastH)) {
				graphics.drawImage(blastImage, bx - (kind - 100) * blastW, by, 20);
			}
		} else if (kind >= 200) {
			int blastW = blastImage.getWidth() / 4;
			int blastH = blastImage.getHeight();
			int bx = enemyX[slot] - enemyFrameW[slot] / 2;
			int by = enemyY[slot] - enemyFrameH[slot] / 2;

			for (int i = 0; i < blastOffsets.length; i++) {
				if (clipRect(graphics, bx + blastOffsets[i][0], by + blastOffsets[i][1], blastW, blastH)) {
					graphics.drawImage(blastImage,
							bx + blastOffsets[i][0] - (kind - blastOffsets[i][2] - 200) * blastW,
							by + blastOffsets[i][1], 20);
				}
			}
		}
	}

	/**
	 * Returns false for a rectangle that lies fully off screen. Otherwise it sets the clip to the
	 * on-screen part, so the caller can draw a whole strip and show one cell; e.g. x -10, w 30
	 * clips to x 0, w 20.
	 */
	boolean clipRect(Graphics graphics, int x, int y, int w, int h) {
		if (x > screenWidth) {
			return false;
		} else if (y > screenHeight) {
			return false;
		} else if (x + w < 0) {
			return false;
		} else if (y + h < 0) {
			return false;
		} else {
			if (x < 0) {
				w += x;
				x = 0;
			}

			if (y < 0) {
				h += y;
				y = 0;
			}

			if (x + w > screenWidth) {
				w = screenWidth - x;
			}

			if (y + h > screenHeight) {
				h = screenHeight - y;
			}

			graphics.setClip(x, y, w, h);
			return true;
		}
	}

	public int getScore() {
		return score;
	}

	/**
	 * Returns false in this class, so enterState starts a new game and createMainMenu picks text
	 * 31 or 0.
	 */
	public boolean isTrial() {
		return false;
	}

	/**
	 * One game tick, called by runLoop in state 2.
	 */
	public void updateStage(long keys) {
		// After a show, a hide or a menu key, restarts the endless tune when sound is on and stops
		// audio otherwise.
		if (wasShown) {
			wasShown = false;
			keysDown = 0;
			if (loader.soundOn) {
				startPlayer(0, 160, -1, false, volume);
			} else {
				stopAll(0);
			}
		}

		if (phase == -1) {
			// Waits here until drawGame has shown the intro text once and cleared showIntro.
			backBuffer = null;
			if (showIntro) {
				return;
			}

			try {
				rebuildBuffer();
				resetGame();
			} catch (Exception e) {
			}

			phase = 0;
			return;
		}

		// While paused, the whole update is frozen, and drawGame shows text 302.
		if (paused) {
			return;
		}

		// The background moves scrollSpeed pixels per tick and wraps at screenHeight.
		scrollY += scrollSpeed;
		if (scrollY >= screenHeight) {
			scrollY = 0;
		}

		// Spawns rows of the current group while each row's wait (column 5) has passed;
		// frameCounter restarts on every pass, and nothing spawns while the player explodes or
		// respawns. A group ends at the first row whose path % 100 differs, e.g. paths 12, 12, 12,
		// 7 spawn three enemies and then move waveIndex on.
		while (waveIndex < waveLength
				&& waveData[waveTable[stage][waveIndex] + spawnIndex][5] <= frameCounter
				&& phase != 3
				&& phase != 4) {
			frameCounter = 0;
			if (currentSpawn != waveData[waveTable[stage][waveIndex] + spawnIndex][1] % 100) {
				spawnIndex = 0;
				if (currentSpawn != -1) {
					waveIndex++;
				}

				if (waveIndex != waveLength) {
					currentSpawn = waveData[waveTable[stage][waveIndex] + spawnIndex][1] % 100;
				} else {
					stateTimer = 0;
				}
			} else {
				int slot;
				// Takes the first slot whose enemyType is -1. With none free the row waits.
				for (slot = 0; slot < 20 && enemyType[slot] != -1; slot++) {
				}

				if (slot == 20) {
					break;
				}

				spawnEnemy(slot, waveIndex, spawnIndex++);
			}
		}

		// Stage clear: after 100 ticks in phase 5, or once the player has flown off the top, the
		// next stage loads. After the third stage, phase 6 starts the ending instead.
		if (waveIndex == waveLength && phase == 5 && stage < 3) {
			firstRun = false;
			if (stateTimer >= 100) {
				phase = 1;
			}

			if (phase == 1) {
				waveIndex = 0;
				currentSpawn = waveData[waveTable[stage][waveIndex] + spawnIndex][1] % 100;
				if (++stage == 3) {
					phase = 6;
					stateTimer = 0;
				} else {
					try {
						restartLevel();
					} catch (Exception e) {
					}
				}
			}
		}

		frameCounter++;
		stateTimer++;
		// After 40 ticks of phase 6 the ending screen takes over with canRestart false. A key
		// press there sets canRestart again, and drawEnding then leaves through finishGame.
		if (phase == 6 && stateTimer > 40) {
			screenMode = 2;
			stateTimer = 0;
			canRestart = false;
			return;
		}

		// Phase 2 plays sound 4 on its first tick and ends the session through finishGame after 40
		// ticks; phase 6 is caught by the check above at the same count.
		if (phase == 2 || phase == 6) {
			if (stateTimer == 1 && loader.musicOn && phase == 2) {
				queueSound(4);
			}

			if (stateTimer > 40) {
				finishGame();
				return;
			}
		}

		if (phase != 5 && phase != 6) {
			// Phase 3 lasts 20 ticks, with sound 3 and a one-second vibration at its start. It
			// then goes to respawn (phase 4) while lives remain, and to phase 2 otherwise.
			if (phase == 3) {
				if (stateTimer > 20) {
					if (lives > 0) {
						phase = 4;
					} else {
						phase = 2;
					}

					stateTimer = 0;
				} else if (stateTimer == 1) {
					if (loader.musicOn) {
						queueSound(3);
					}

					if (loader.vibrationOn) {
						vibrate(1000L);
					}
				}
			} else if (phase == 4) {
				// Respawn refills energy, resets the weapon and returns to play after 30 ticks;
				// the player can move during it but cannot shoot.
				energy = 40;
				weapon = 0;
				if (stateTimer >= 30) {
					phase = 1;
					stateTimer = 0;
				}
			} else if (phase == 0) {
				// Cancels the increment below, so spawn waits do not run during the stage start
				// text.
				frameCounter--;
				if (stateTimer == 20) {
					phase = 1;
				}

				keysDown = 0;
			}
		} else {
			// While a stage is being cleared, the player flies up at moveSpeed after 10 ticks, and
			// tilt stays 0.
			tilt = 0;
			if (playerY > -(playerImage.getHeight() >> 1) - thrustImage.getHeight() && stateTimer > 10) {
				playerY -= moveSpeed;
			}

			if (phase == 5 && playerY < -(playerImage.getHeight() >> 1) - thrustImage.getHeight()) {
				stateTimer = 100;
			}

			if ((keysDown & 2) != 0 && --tilt < 0) {
				tilt = 0;
			}

			if ((keysDown & 1) != 0 && ++tilt > 0) {
				tilt = 0;
			}
		}

		for (int i = 0; i < 20; i++) {
			updateEnemy(i);
		}

		if (energy < 0) {
			energy = 0;
			if (phase == 1) {
				lives--;
				phase = 3;
				stateTimer = 0;
			}
		}

		// Bit 1 moves left and bit 2 moves right, each pushing tilt one step toward -2 or 2;
		// moving up is limited to the lower half of the screen. Without sideways movement, tilt
		// eases back one step per tick, e.g. 2, 1, 0.
		if (phase == 1 || phase == 4) {
			int moved = 0;
			if ((keysDown & 1) != 0) {
				if (playerX > playerHalfW) {
					playerX -= moveSpeed;
				}

				if (--tilt < -2) {
					tilt = -2;
				}

				moved = 1;
			}

			if ((keysDown & 2) != 0) {
				if (playerX < screenWidth - playerHalfW - 1) {
					playerX += moveSpeed;
				}

				if (++tilt > 2) {
					tilt = 2;
				}

				moved = 1;
			}

			if ((keysDown & 4) != 0 && playerY > screenHeight / 2) {
				playerY -= moveSpeed;
			}

			if ((keysDown & 8) != 0 && playerY < screenHeight - playerHalfH - (thrustImage.getHeight() >> 1)) {
				playerY += moveSpeed;
			}

			if (moved == 0) {
				if (tilt < 0) {
					tilt++;
				} else if (tilt > 0) {
					tilt--;
				}
			}

			animFrame = ++animFrame % 2;
			// Fires automatically into the first free slot. The cooldown drops once in this same
			// tick, so a cooldown of 3 gives a shot every third tick.
			if (phase == 1 && canRestart && shotCooldown == 0) {
				for (int i = 0; i < 35; i++) {
					if (sprState[i] == -1) {
						sprState[i] = weapon;
						sprSpeedY[i] = weaponTable[weapon][2];
						sprDx[i] = 0;
						sprX[i] = playerX;
						sprY[i] = playerY - playerHeight / 2 - sprSpeedY[i];
						sprFrames[i] = weaponTable[weapon][0];
						sprDamage[i] = weaponTable[weapon][1];
						shotCooldown = weaponTable[weapon][3];
						sprWidth[i] = spriteTable[weapon][1] / sprFrames[i];
						sprHeight[i] = spriteTable[weapon][2];
						sprHalfW[i] = sprWidth[i] / 2;
						sprHalfH[i] = sprHeight[i] / 2;
						break;
					}
				}
			}

			if (shotCooldown > 0) {
				shotCooldown--;
			}
		}

		sprites:
		for (int i = 0; i < 35; i++) {
			// Hit explosions last 6 ticks, from 100 to 105.
			if (sprState[i] >= 100) {
				sprState[i]++;
				if (sprState[i] == 106) {
					sprState[i] = -1;
				}
			} else if (sprState[i] != -1) {
				sprY[i] += sprSpeedY[i];
				sprX[i] += sprDx[i];
				sprFrame[i] = ++sprFrame[i] % sprFrames[i];
				// A shot that leaves through the top or bottom frees its slot.
				if (sprY[i] < 0 || sprY[i] > screenHeight) {
					sprState[i] = -1;
				}

				if (phase == 1) {
					// Player shots against enemies
					if (sprState[i] >= 0 && sprState[i] <= 3) {
						if (phase != 1) {
							break;
						}

						int slot = 0;

						while (true) {
							if (slot >= 20) {
								continue sprites;
							}

							if (enemyType[slot] >= 0
									&& enemyType[slot] < 100
									&& sprX[i] - sprHalfW[i] <= enemyX[slot] + enemyHalfW[slot]
									&& sprX[i] + sprHalfW[i] >= enemyX[slot] - enemyHalfW[slot]
									&& sprY[i] - sprHalfH[i] <= enemyY[slot] + enemyHalfH[slot]
									&& sprY[i] + sprHalfH[i] >= enemyY[slot] - enemyHalfH[slot]
									&& enemyType[slot] != 9) {
								// The shot turns into an explosion, its damage reduces enemyLife,
								// and ten points are added per point of damage. The enemy is
								// destroyed only once its life drops below 0. Destroying kind 0
								// clears the stage, with phase 6 on the last stage. Kinds 0 and 8
								// get the large blast; the rest get the small one.
								sprState[i] = 100;
								enemyLife[slot] -= sprDamage[i];
								score += sprDamage[i] * 10;
								if (enemyLife[slot] < 0) {
									if (enemyType[slot] == 0) {
										stateTimer = 0;
										if (stage != 2) {
											phase = 5;
										} else {
											phase = 6;
										}
									}

									if (enemyType[slot] != 0 && enemyType[slot] != 8) {
										enemyType[slot] = 100;
										if (loader.musicOn) {
											queueSound(1);
										}
									} else {
										enemyType[slot] = 199;
										if (loader.musicOn) {
											queueSound(3);
										}
									}
								}

								continue sprites;
							}

							slot++;
						}
					}

					// Enemy shots against the player
					if (sprState[i] >= 4
							&& sprState[i] <= 13
							&& sprX[i] - sprHalfW[i] < playerX + playerHalfW - 1
							&& sprX[i] + sprHalfW[i] > playerX - playerHalfW + 1
							&& sprY[i] - sprHalfH[i] < playerY + playerHalfH - 1
							&& sprY[i] + sprHalfH[i] > playerY - playerHalfH + 1) {
						// The player's hit box shrinks by one pixel on each side.
						sprState[i] = 100;
						energy -= sprDamage[i];
						if (energy <= 0) {
							lives--;
							phase = 3;
							stateTimer = 0;
						} else if (loader.vibrationOn) {
							vibrate(100L);
						}
					}
				}
			}
		}

		if (phase == 1) {
			for (int i = 0; i < 20 && phase == 1; i++) {
				if (enemyType[i] >= 0
						&& enemyType[i] < 100
						&& enemyX[i] - enemyHalfW[i] < playerX + playerHalfW - 1
						&& enemyX[i] + enemyHalfW[i] > playerX - playerHalfW + 1
						&& enemyY[i] - enemyHalfH[i] < playerY + playerHalfH - 1
						&& enemyY[i] + enemyHalfH[i] > playerY - playerHalfH + 1) {
					if (enemyType[i] != 9) {
						// Ramming trades energy: e.g. energy 40 against enemyLife 5 leaves energy
						// 35 and enemyLife -35, which destroys the enemy and adds 800 points.
						int energyBefore = energy;
						energy -= enemyLife[i];
						if (energy <= 0) {
							lives--;
							phase = 3;
							stateTimer = 0;
						} else if (loader.vibrationOn) {
							vibrate(100L);
						}

						enemyLife[i] -= energyBefore;
						score += energyBefore * 20;
						if (enemyLife[i] < 0) {
							if (enemyType[i] == 0) {
								stateTimer = 0;
								if (stage != 2) {
									phase = 5;
								} else {
									phase = 6;
								}
							}

							if (enemyType[i] != 0 && enemyType[i] != 8) {
								enemyType[i] = 100;
								if (loader.musicOn) {
									queueSound(1);
								}
							} else {
								enemyType[i] = 199;
								if (loader.musicOn) {
									queueSound(3);
								}
							}
						}
					} else {
						// Bonus item: frame 0 upgrades the weapon, frame 1 refills energy
						if (enemyFrameIdx[i] == 0) {
							// Frame 0 raises the weapon up to kind 3; at 3 it adds to the cooldown
							// instead, capped at the table value plus 3.
							if (weapon < 3) {
								weapon++;
							} else if (shotCooldown < weaponTable[weapon][3] + 3) {
								shotCooldown++;
							}
						} else if (enemyFrameIdx[i] == 1) {
							energy = 40;
						}

						enemyType[i] = -1;
						if (loader.musicOn) {
							queueSound(2);
						}

						score += 50;
					}
				}
			}

			if (lives <= 0) {
				lives = 0;
			}
		}

		playQueuedSound();
	}

	/**
	 * Keeps only the first request in a tick; playQueuedSound plays it at the end of updateStage
	 * and clears it.
	 */
	public void queueSound(int index) {
		if (queuedSound < 0) {
			queuedSound = index;
		}
	}

	/**
	 * 0 is the tune on index 0, which needs sound on; 1 to 5 are the effects 161 to 165 on index
	 * 1, which need music on.
	 */
	public void playQueuedSound() {
		switch (queuedSound) {
		case 0:
			startPlayer(0, 160, 1, false, volume);
			break;
		case 1:
			startPlayer(1, 161, 1, false, volume);
			break;
		case 2:
			startPlayer(1, 162, 1, false, volume);
			break;
		case 3:
			startPlayer(1, 163, 1, false, volume);
			break;
		case 4:
			startPlayer(1, 164, 1, false, volume);
			break;
		case 5:
			startPlayer(1, 165, 1, false, volume);
		}

		queuedSound = -1;
	}

	/**
	 * All setup goes through initScreen; loading happens later, on the loop thread in state 7.
	 */
	public GameCanvas(ResourceLoader newLoader) throws IOException {
		initScreen(newLoader);
	}
}
