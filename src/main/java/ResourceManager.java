import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Loads the game's strings, packs and sprites, and keeps its options and the values it stores
 * across runs. A pack holds named entries; a sprite entry holds its frames as PNG images. */
public final class ResourceManager {

	/** The name of the record store. */
	private static final String STORE_NAME = "JungleFlight";

	/** The single instance, or null. */
	private static ResourceManager instance;

	/** The options, a bit each (bit 1 is the sound); a copy of it restores them. */
	public int optionsToken;

	/** The string table. */
	private Hashtable strings = new Hashtable();
	/** The entries of the open pack, or null. */
	private Hashtable pack;
	/** The stored values, as strings. */
	private Hashtable stored = new Hashtable();
	/** The record store holding the stored values, or null once closed. */
	private RecordStore store;

	/** Reads the string table and the stored values. */
	private ResourceManager() {

		try {

			// Read the string table, a line "key=value" each
			InputStream in = getClass().getResourceAsStream("/res/strings.txt");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int count; (count = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, count);
			in.close();
			String table = new String(bytes.toByteArray(), "UTF-8");
			for (int lineStart = 0; lineStart < table.length();) {
				int lineEnd = table.indexOf('\n', lineStart);
				if (lineEnd < 0)
					lineEnd = table.length();
				int split = table.indexOf('=', lineStart);
				if (split > lineStart && split < lineEnd)
					strings.put(table.substring(lineStart, split), table.substring(split + 1, lineEnd));
				lineStart = lineEnd + 1;
			}

			// Read the stored values, pairs of strings in the first record
			store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() > 0) {
				DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int valueCount = record.readInt(); valueCount > 0; valueCount--)
					stored.put(record.readUTF(), record.readUTF());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Apply the stored options, with the sound on at first
		optionsToken = getStoredInt("Options", 2);

	}

	/** Returns the resource manager, creating it first if needed.
	 * @return the instance
	 */
	public static final ResourceManager getInstance() {

		if (instance == null)
			instance = new ResourceManager();
		return instance;

	}

	/** Writes and closes the record store and releases the resources. */
	public static final void release() {

		if (instance != null) {
			try {
				instance.save(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
			instance = null;
		}

	}

	/** Returns a text of the string table.
	 * @param key the key of the text
	 * @return the text
	 */
	public final String getString(String key) {

		return (String) strings.get(key);

	}

	/** Opens a pack, closing the one open before.
	 * @param path the resource path of the pack
	 * @param loading true to show the wait message until loading ends (setLoading)
	 * @throws IOException if the pack is missing or can't be read
	 */
	public final void loadPak(String path, boolean loading) throws IOException {

		if (loading)
			setLoading(true);

		// Read the named entries
		InputStream stream = getClass().getResourceAsStream(path);
		if (stream == null)
			throw new IOException(path);
		DataInputStream in = new DataInputStream(stream);
		pack = new Hashtable();
		for (int entryCount = in.readShort(); entryCount > 0; entryCount--) {
			String name = in.readUTF();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			pack.put(name, data);
		}
		in.close();

	}

	/** Closes the open pack. */
	public final void unloadPak() {

		pack = null;

	}

	/** Shows or hides the wait message of a loading phase.
	 * @param loading true while loading
	 */
	public final void setLoading(boolean loading) {

		Viewport.getInstance().showProgress(-1, loading ? getString("Please Wait...") : null, false);

	}

	/** Returns an entry of the open pack.
	 * @param name the name of the entry
	 * @return its bytes
	 */
	public final byte[] loadData(String name) {

		return (byte[]) pack.get(name);

	}

	/** Loads a sprite of the open pack: its frame count, default bounds, flags (1: per-frame bounds
	 * follow, 2: per-frame colliders follow), those rectangles, then each frame as a PNG image.
	 * @param name the name of the entry
	 * @return {Image[] frames, int[] bounds, int[][] frame bounds or null, int[][] colliders or null}
	 */
	public final Object[] loadSprite(String name) {

		byte[] data = loadData(name);
		int frameCount = readShort(data, 0);
		int flags = readShort(data, 10);
		int offset = 12;

		// Read the rectangles
		int[][] frameBounds = null, colliders = null;
		if ((flags & 1) != 0) {
			frameBounds = readRects(data, offset, frameCount);
			offset += frameCount * 8;
		}
		if ((flags & 2) != 0) {
			colliders = readRects(data, offset, frameCount);
			offset += frameCount * 8;
		}

		// Decode the frames
		Image[] frames = new Image[frameCount];
		for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
			int length = readShort(data, offset) & 0xFFFF;
			frames[frameIndex] = Image.createImage(data, offset + 2, length);
			offset += 2 + length;
		}

		return new Object[] {frames, readRects(data, 2, 1)[0], frameBounds, colliders};

	}

	/** Reads rectangles of four shorts: x, y, width and height.
	 * @param data the bytes
	 * @param offset the offset of the first rectangle
	 * @param count the number of rectangles
	 * @return the rectangles
	 */
	private static int[][] readRects(byte[] data, int offset, int count) {

		int[][] rects = new int[count][4];
		for (int valueIndex = 0; valueIndex < count * 4; valueIndex++)
			rects[valueIndex / 4][valueIndex % 4] = readShort(data, offset + valueIndex * 2);
		return rects;

	}

	/** Reads a big-endian signed short.
	 * @param data the bytes
	 * @param offset the offset of the short
	 * @return the value
	 */
	public static final int readShort(byte[] data, int offset) {

		return (short) ((data[offset] << 8) | (data[offset + 1] & 0xFF));

	}

	/** Returns true if an option is on.
	 * @param option the option's bit index; 1 is the sound
	 * @return true if it is on
	 */
	public final boolean isEnabled(int option) {

		return (optionsToken & (1 << option)) != 0;

	}

	/** Sets and stores the options.
	 * @param token the options, as optionsToken holds them
	 * @return true if they changed
	 */
	public final boolean applyOptions(int token) {

		boolean changed = token != optionsToken;
		optionsToken = token;
		putStoredInt("Options", token);
		try {
			save(false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return changed;

	}

	/** Returns a stored value.
	 * @param key the key
	 * @return the value, or null if none is stored
	 */
	public final String getStoredString(String key) {

		return (String) stored.get(key);

	}

	/** Returns a stored number.
	 * @param key the key
	 * @param defaultValue the value if none is stored
	 * @return the number
	 */
	public final int getStoredInt(String key, int defaultValue) {

		String value = getStoredString(key);
		return value == null ? defaultValue : Integer.parseInt(value);

	}

	/** Stores a value; save writes it.
	 * @param key the key
	 * @param value the value
	 */
	public final void putStoredString(String key, String value) {

		stored.put(key, value);

	}

	/** Stores a number as a string; save writes it.
	 * @param key the key
	 * @param value the number
	 */
	public final void putStoredInt(String key, int value) {

		putStoredString(key, String.valueOf(value));

	}

	/** Writes the stored values to the record store.
	 * @param close true to close the record store afterwards
	 * @throws IOException if the record store can't be written
	 */
	public final void save(boolean close) throws IOException {

		// Write the pairs into a record
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(stored.size());
		for (Enumeration keys = stored.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			out.writeUTF(key);
			out.writeUTF((String) stored.get(key));
		}
		byte[] record = bytes.toByteArray();

		try {
			if (store.getNumRecords() == 0)
				store.addRecord(record, 0, record.length);
			else
				store.setRecord(1, record, 0, record.length);
			if (close) {
				store.closeRecordStore();
				store = null;
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		}

	}

}
