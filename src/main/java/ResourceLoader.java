import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It starts the GameCanvas and serves it the string table, the resources (loose
 * files at the jar's root, named by number), the saved settings and the high-score table.
 */
public class ResourceLoader extends MIDlet {
	public boolean soundOn;
	public boolean musicOn;
	public boolean vibrationOn;
	public boolean extraOn;
	public int count;
	public String[] labels = new String[5];
	public String[] names = new String[5];
	private Hashtable strings;
	GameCanvas canvas;

	protected void startApp() throws MIDletStateChangeException {
		if (canvas == null) {
			try {
				canvas = new GameCanvas(this);
			} catch (IOException e) {
				throw new MIDletStateChangeException();
			}

			canvas.changeState(7);
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * Loads the string table, lines of "number=text", and reads the high-score table back.
	 */
	public boolean init() {
		byte[] bytes = readAsset("/strings.txt");
		if (bytes == null) {
			return false;
		}

		try {
			strings = new Hashtable();
			String text = new String(bytes, "UTF-8");
			int start = 0;

			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}

				int split = text.indexOf('=', start);
				strings.put(Integer.valueOf(text.substring(start, split)), text.substring(split + 1, end));
				start = end + 1;
			}
		} catch (IOException e) {
			return false;
		}

		String saved = readConfig("scores");
		count = 0;

		for (int pos = 0; saved != null && pos < saved.length() && count < 5; count++) {
			int split = saved.indexOf(' ', pos);
			int end = saved.indexOf('\n', split);
			labels[count] = saved.substring(pos, split);
			names[count] = saved.substring(split + 1, end);
			pos = end + 1;
		}

		return true;
	}

	public String getString(int index) {
		return (String)strings.get(new Integer(index));
	}

	public String readConfig(String key) {
		try {
			RecordStore store = RecordStore.openRecordStore(key, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Keeps value as the only record of the record store named key, which is made first when
	 * create is set.
	 */
	public void writeConfig(String key, String value, boolean create) {
		try {
			RecordStore store = RecordStore.openRecordStore(key, create);
			byte[] data = value.getBytes("UTF-8");
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Enters a finished game's score into the table, best first and five at most, with the date
	 * it was made, and saves the table. Returns the state to enter: 3, the table, when the score
	 * entered it, else 1, the main menu.
	 */
	public int encodeScore(int score) {
		int i = count;
		while (i > 0 && Integer.parseInt(labels[i - 1]) < score) {
			i--;
		}

		if (i == 5) {
			return 1;
		}

		if (count < 5) {
			count++;
		}

		for (int j = count - 1; j > i; j--) {
			labels[j] = labels[j - 1];
			names[j] = names[j - 1];
		}

		Calendar today = Calendar.getInstance();
		labels[i] = "" + score;
		names[i] = today.get(Calendar.DAY_OF_MONTH) + "." + (today.get(Calendar.MONTH) + 1) + "." + today.get(Calendar.YEAR);
		StringBuffer buffer = new StringBuffer();

		for (int j = 0; j < count; j++) {
			buffer.append(labels[j]).append(' ').append(names[j]).append('\n');
		}

		writeConfig("scores", buffer.toString(), true);
		return 3;
	}

	/**
	 * The format of a packed sound, as 3 + its index in GameCanvas.mediaMimeTypes: audio/x-wav.
	 */
	public int audioFormat() {
		return 4;
	}

	/**
	 * The bytes of a packed resource, the file number.bin, or null.
	 */
	public static byte[] readResource(int index) {
		return readAsset(resourcePath(index, "bin"));
	}

	public static String resourcePath(int index, String ext) {
		return "/" + index + "." + ext;
	}

	public static byte[] readAsset(String path) {
		InputStream in = ResourceLoader.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];

			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}

			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
