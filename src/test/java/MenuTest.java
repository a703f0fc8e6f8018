/*
 * Drives the main menu's entries on a headless phone and checks what each one opens: the settings
 * list, whose two toggles exclude each other and are kept across restarts, the help and about
 * texts, the exit question, and the in-game menu. Every test begins with Phone.menu, so it starts
 * from a phone with no saved settings or scores. Some tests then restart with Phone.start(false)
 * so that the record stores are kept. The pause test takes the game loop over with Phone.play, so
 * stateTimer only moves when the test ticks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
	@Test
	public void settingsExcludeEachOtherAndAreKeptAcrossARestart() throws Exception {
		Phone.choose(Phone.menu(), Phone.loader.getString(19));
		List settings = (List)Phone.waitFor(19);
		// Icon 6 marks the item that is on and icon 5 the one that is off. After yes to the sound
		// question, the first item is on.
		assertArrayEquals(Phone.strings(3, 4), Phone.items(settings));
		assertSame(Phone.canvas.menuIcons[6], settings.getImage(0));
		assertSame(Phone.canvas.menuIcons[5], settings.getImage(1));

		// Choosing the second item turns it on and the first one off, and the two icons swap to
		// match.
		Phone.choose(settings, Phone.loader.getString(4));
		assertTrue(Phone.loader.soundOn);
		assertFalse(Phone.loader.musicOn);
		assertSame(Phone.canvas.menuIcons[5], settings.getImage(0));
		assertSame(Phone.canvas.menuIcons[6], settings.getImage(1));

		// The restart keeps the record stores, so the choice must survive it. boot answers the
		// sound question only if it is asked.
		Phone.start(false);
		Phone.choose(Phone.boot(7), Phone.loader.getString(19));
		settings = (List)Phone.waitFor(19);
		assertTrue(Phone.loader.soundOn);
		assertFalse(Phone.loader.musicOn);
		// Choosing the item that is already on turns it off. The next restart shows that having
		// both off is kept too.
		Phone.choose(settings, Phone.loader.getString(4));
		assertFalse(Phone.loader.soundOn);

		// With settings saved, the start asks no question, and the canvas itself is current once
		// loading ends.
		Phone.start(false);
		Phone.await(() -> Phone.canvas.initialized);
		assertSame(Phone.canvas, Phone.screen());
		assertFalse(Phone.loader.soundOn);
		assertFalse(Phone.loader.musicOn);
	}

	@Test
	public void helpShowsItsTextsAndBackReturns() throws Exception {
		Phone.choose(Phone.menu(), Phone.loader.getString(2));
		Form help = (Form)Phone.waitFor(2);
		// The help form joins strings 200, 199 and 198, in that order.
		assertEquals(String.join("", Phone.strings(200, 199, 198)), Phone.text(help));
		// Command 12 leads back to the screen titled 201, which StartTest shows is the main menu.
		Phone.command(help, 12);
		Phone.waitFor(201);
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		Phone.choose(Phone.menu(), Phone.loader.getString(10));
		// The about text is string 42, then the MIDlet-Version from the manifest that Phone passes
		// as the JAD, then a fixed line. The version must be two or three dot-separated numbers.
		String version = Phone.loader.getAppProperty("MIDlet-Version");
		assertTrue(version.matches("\\d+\\.\\d+(\\.\\d+)?"));
		assertEquals(Phone.loader.getString(42) + version + "\n(2005/03/30 14:53h)", Phone.text((Form)Phone.waitFor(10)));
	}

	@Test
	public void exitAsksFirstThenEndsTheMidlet() throws Exception {
		Phone.choose(Phone.menu(), Phone.loader.getString(9));
		Form confirm = (Form)Phone.waitFor(9);
		assertEquals(Phone.loader.getString(41), Phone.text(confirm));
		Phone.command(confirm, 12);
		List menu = (List)Phone.waitFor(201);

		// The menu also carries a command labelled string 9, which opens the same question.
		// Command 35 answers yes.
		Phone.command(menu, 9);
		Phone.command(Phone.waitFor(9), 35);
		// Once the MIDlet has ended, MIDletBridge holds no context for it.
		assertNull(MIDletBridge.getMIDletContext(Phone.loader));
	}

	@Test
	public void theLeftSoftKeyPausesPlay() throws Exception {
		Phone.menu();
		Phone.play();
		Phone.tick(30);
		// Key -6 freezes stateTimer and shows message 302. Pressing it again resumes the timer, so
		// 5 ticks add exactly 5, and clears the message.
		Phone.press(-6);
		int timer = GameCanvas.stateTimer;
		Phone.tick(5);
		assertEquals(timer, GameCanvas.stateTimer);
		assertEquals(302, GameCanvas.msgId);

		Phone.press(-6);
		Phone.tick(5);
		assertEquals(timer + 5, GameCanvas.stateTimer);
		assertEquals(0, GameCanvas.msgId);
	}

	@Test
	public void theInGameMenuContinuesTheGameOrStartsANewOne() throws Exception {
		Phone.choose(Phone.menu(), Phone.loader.getString(31));
		Phone.await(() -> GameCanvas.phase == 1);
		// The keys *, 5, 0, 5, # skip to stage 1. The game thread still runs here, so the test
		// waits instead of ticking.
		Phone.press(42, 53, 48, 53, 35);
		Phone.await(() -> Phone.stage() == 1 && GameCanvas.phase == 1);

		Phone.press(-7);
		List menu = (List)Phone.waitFor(201);
		// During a game, the menu puts string 0 (go on) and string 40 (new game) before the main
		// entries.
		assertArrayEquals(Phone.strings(0, 40, 2, 19, 1, 10, 9), Phone.items(menu));
		int timer = GameCanvas.stateTimer;
		// Going on keeps stage 1, and the timer runs again.
		Phone.choose(menu, Phone.loader.getString(0));
		Phone.waitFor(GameCanvas.class);
		Phone.await(() -> GameCanvas.stateTimer > timer + 5);
		assertEquals(1, Phone.stage());

		Phone.press(-7);
		Phone.choose((List)Phone.waitFor(201), Phone.loader.getString(40));
		Form question = (Form)Phone.waitFor(40);
		assertEquals(Phone.loader.getString(41), Phone.text(question));
		// Yes to the question restarts at stage 0 with 3 lives.
		Phone.command(question, 35);
		Phone.waitFor(GameCanvas.class);
		Phone.await(() -> Phone.stage() == 0 && GameCanvas.phase == 1);
		assertEquals(3, GameCanvas.lives);
	}

	@Test
	public void hidingTheCanvasInPlayStopsItAndItsReturnOpensTheInGameMenu() throws Exception {
		Phone.choose(Phone.menu(), Phone.loader.getString(31));
		Phone.await(() -> GameCanvas.phase == 1);
		// Another screen taking the display stops the game thread and play, and stateTimer holds
		// still over 300 ms.
		Display.getDisplay(Phone.loader).setCurrent(new Form("call"));
		Phone.await(() -> Phone.canvas.gameThread == null);
		assertFalse(Phone.canvas.playing);
		int timer = GameCanvas.stateTimer;
		Thread.sleep(300);
		assertEquals(timer, GameCanvas.stateTimer);

		// When the canvas comes back, the in-game menu shows instead, led by string 0.
		Display.getDisplay(Phone.loader).setCurrent(Phone.canvas);
		List menu = (List)Phone.waitFor(201);
		assertEquals(Phone.loader.getString(0), menu.getString(0));
	}
}
