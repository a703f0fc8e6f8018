/*
 * Checks the first start on a fresh phone: the sound question, the loading, the main menu and what
 * each answer does to the settings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
	@Test
	public void startAsksAboutSoundLoadsAndOpensTheMainMenu() throws Exception {
		Phone.start(true);
		List question = Phone.waitFor(List.class);
		assertEquals(Phone.loader.getString(45), question.getTitle());
		assertArrayEquals(Phone.strings(7, 8), Phone.items(question));
		// Yes (string 7) turns music on, and the canvas shows once loading ends.
		Phone.choose(question, Phone.loader.getString(7));
		Phone.await(() -> Phone.canvas.initialized);
		assertSame(Phone.canvas, Phone.screen());
		assertTrue(Phone.canvas.imageReady);
		assertTrue(Phone.loader.musicOn);

		// Key 5 opens the main menu, titled 201. It has six entries and none of the in-game ones.
		Phone.press(53);
		List menu = Phone.waitFor(List.class);
		assertEquals(Phone.loader.getString(201), menu.getTitle());
		assertArrayEquals(Phone.strings(31, 2, 19, 1, 10, 9), Phone.items(menu));
	}

	@Test
	public void noToTheSoundQuestionTurnsMusicAndSoundOff() throws Exception {
		Phone.start(true);
		// No (string 8) turns both music and sound off.
		Phone.choose(Phone.waitFor(List.class), Phone.loader.getString(8));
		Phone.await(() -> Phone.canvas.initialized);
		assertFalse(Phone.loader.musicOn);
		assertFalse(Phone.loader.soundOn);
	}
}
