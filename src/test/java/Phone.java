import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator without a window, as the phone starts it, and works its screens
 * as a player does: keys go to the canvas, choices and commands to the screens' listener.
 */
class Phone {
	static ResourceLoader loader;
	static GameCanvas canvas;
	static Image frame;

	/**
	 * Starts the MIDlet. A fresh phone has no saved settings or scores; otherwise the record
	 * stores of the last run are kept, as across a restart of the emulator.
	 */
	static void start(boolean fresh) throws Exception {
		if (loader != null) {
			canvas.stopThread();
			loader.destroyApp(true);
			Thread.sleep(300);
		}

		if (fresh) {
			File[] stores = new File(System.getProperty("user.home"), ".microemulator").listFiles();
			for (int i = 0; stores != null && i < stores.length; i++) {
				for (File store : stores[i].listFiles()) {
					store.delete();
				}
			}
		}

		Headless.main(new String[]{"--rms", "file", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
				"--appclassloader", "system", "ResourceLoader"});
		loader = (ResourceLoader)MIDletBridge.getCurrentMIDlet();
		canvas = loader.canvas;
		frame = Image.createImage(176, 208);
	}

	/**
	 * Starts a fresh phone, says yes to sound, waits for the loading and opens the main menu.
	 */
	static List menu() throws Exception {
		start(true);
		return boot(7);
	}

	/**
	 * Gives the answer to the sound question, when it is asked, waits for the loading and opens
	 * the main menu with a key.
	 */
	static List boot(int answer) throws Exception {
		await(() -> screen() instanceof List || canvas.initialized);
		if (screen() instanceof List) {
			choose((List)screen(), loader.getString(answer));
		}

		await(() -> canvas.initialized);
		press(53);
		return (List)waitFor(201);
	}

	/**
	 * From the main menu, starts a new game and takes the game loop over, so that the test moves
	 * the game on tick by tick.
	 */
	static void play() throws Exception {
		choose((List)screen(), loader.getString(31));
		waitFor(GameCanvas.class);
		Thread.sleep(300);
		canvas.stopThread();
		Thread.sleep(300);
	}

	/**
	 * One tick of the game loop: the update, then the paint.
	 */
	static void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			canvas.updateStage(83);
			canvas.paint(frame.getGraphics());
		}
	}

	static Displayable screen() {
		return Display.getDisplay(loader).getCurrent();
	}

	static <T> T waitFor(Class<T> type) throws Exception {
		await(() -> type.isInstance(screen()));
		return type.cast(screen());
	}

	static Displayable waitFor(int title) throws Exception {
		await(() -> screen() != null && loader.getString(title).equals(screen().getTitle()));
		return screen();
	}

	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}

		if (!condition.call()) {
			throw new AssertionError("timed out on " + screen() + " " + screen().getTitle());
		}
	}

	static void press(int... keys) {
		for (int key : keys) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
		}
	}

	static void choose(List list, String label) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(label)) {
				list.setSelectedIndex(i, true);
				canvas.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}

		throw new AssertionError(label + " is not on " + list.getTitle());
	}

	/**
	 * Presses the command of that label on the screen, as its soft key does.
	 */
	static void command(Displayable screen, int label) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector)commands.invoke(screen)) {
			if (((Command)command).getLabel().equals(loader.getString(label))) {
				canvas.commandAction((Command)command, screen);
				return;
			}
		}

		throw new AssertionError(loader.getString(label) + " is not on " + screen.getTitle());
	}

	static String[] items(List list) {
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = list.getString(i);
		}

		return items;
	}

	static String text(Form form) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			text.append(((StringItem)form.get(i)).getText());
		}

		return text.toString();
	}

	static String[] strings(int... numbers) {
		String[] strings = new String[numbers.length];
		for (int i = 0; i < numbers.length; i++) {
			strings[i] = loader.getString(numbers[i]);
		}

		return strings;
	}

	static int stage() throws Exception {
		Field stage = GameCanvas.class.getDeclaredField("stage");
		stage.setAccessible(true);
		return stage.getInt(null);
	}
}
