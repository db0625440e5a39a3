import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Makes the game's placeholder resources and its eight levels; run:
 * <code>java src/main/resources/res/MakeResources.java src/main/resources/res</code> from the repository's root.
 * Writes the paks (blank one-colour sprites, the level data) and the silent sounds into the folder given. */
public class MakeResources {

	/** The kinds of the items of each level, taken in turn: 0 bat, 1 dragonfly, 2 monkey, 3 parrot, 4 snake,
	 * 5 spider, 6 coconut. */
	private static final String[] KINDS = { "001", "01303", "032013", "0341302", "05341023", "035620461",
		"3052614", "25304610" };
	/** The width in pixels of each kind of item, to find the ground below it. */
	private static final int[] WIDTHS = { 24, 24, 24, 24, 32, 16, 8 };
	/** The names of the sounds. */
	private static final String[] SOUNDS = { "title", "jungle", "die", "game_over", "end_level" };

	/** The folder written to. */
	private static File folder;

	/** Writes every resource.
	 * @param args the folder to write to */
	public static void main(String[] args) throws IOException {

		// Write the sprites
		folder = new File(args[0]);
		folder.mkdirs();
		write("jungle.pak", pak("background.s", sprite(1, 0, 0, 240, 320, 0, 0x87CEEB),
			"tiles.s", sprite(2, 0, 0, 16, 16, 0, 0x3C9A3C, 0x8B5A2B)));
		write("menu.pak", pak("arrow.s", sprite(1, 0, 0, 10, 10, 0, 0xFFC000),
			"logo.s", sprite(1, 0, 0, 160, 40, 0, 0x2E8B57)));
		write("intro.pak", pak("intro.s", sprite(1, 0, 0, 200, 150, 0, 0x303030),
			"beak.s", sprite(2, 170, 20, 24, 16, 0, 0xFFA000)));
		write("game.pak", pak(
			"enemy-bat.s", sprite(2, 0, 0, 24, 16, 0, 0x503070), "enemy-bat-hit.s", sprite(1, 0, 0, 24, 16, 0, 0xB090D0),
			"enemy-dragonfly.s", sprite(2, 0, 0, 24, 12, 0, 0x00A0A0),
			"enemy-dragonfly-hit.s", sprite(1, 0, 0, 24, 12, 0, 0x80E0E0),
			"enemy-monkey.s", sprite(11, 0, 0, 24, 32, 0, 0xD2691E), "enemy-monkey-hit.s", sprite(1, 0, 0, 24, 32, 0, 0xF0B080),
			"enemy-parrot.s", sprite(2, 0, 0, 24, 20, 0, 0xE02020), "enemy-parrot-hit.s", sprite(1, 0, 0, 24, 20, 0, 0xFF9090),
			"enemy-snake.s", sprite(9, 0, 0, 32, 16, 0, 0xE0E000), "enemy-snake-hit.s", sprite(1, 0, 0, 32, 16, 0, 0xFFFF90),
			"enemy-spider.s", sprite(16, 0, 0, 16, 16, 4, 0x202020), "enemy-spider-hit.s", sprite(1, 0, 0, 16, 16, 0, 0x909090),
			"coconut.s", sprite(1, 0, 0, 8, 8, 0, 0x6B3E1E),
			"fruits.s", sprite(4, 0, 0, 12, 12, 0, 0xFF8C00),
			"power-ups.s", sprite(4, 0, 0, 14, 14, 0, 0xFF00FF),
			"fernando-lives.s", sprite(8, 0, 0, 16, 16, 0, 0xFFE040),
			"fruit-counter.s", sprite(1, 0, 0, 14, 14, 0, 0xFFA500),
			"points.s", sprite(10, 0, 0, 8, 10, 0, 0xF0F0F0),
			"hugo-platform.s", sprite(1, 0, 0, 48, 24, 0, 0x808080),
			"hugo-wave.s", sprite(4, 0, 0, 48, 24, 0, 0x4060FF),
			"fernando.s", sprite(2, 0, 0, 28, 20, 0, 0xFFD700),
			"shot.s", sprite(1, 0, 0, 6, 4, 0, 0xFFFFA0)));

		// Write the silent sounds
		for (String name : SOUNDS) {
			write(name + ".wav", silence());
		}

		// Write the levels
		for (int level = 1; level <= 8; level++) {
			byte[] ground = ground(level);
			write("level" + level + ".pak", pak("level", ground, "items", items(level, ground)));
		}

	}

	/** Returns a pak holding the entries given.
	 * @param entries each entry's name followed by its data
	 * @return the pak's bytes */
	private static byte[] pak(Object... entries) throws IOException {

		// Write the count, then every name, length and data
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Names and data alternate, so the entry count is half the arguments.
		out.writeShort(entries.length / 2);
		for (int i = 0; i < entries.length; i += 2) {
			byte[] data = (byte[]) entries[i + 1];
			// writeUTF prefixes a 2-byte length; DataInputStream.readUTF reads it back.
			out.writeUTF((String) entries[i]);
			out.writeInt(data.length);
			out.write(data);
		}
		return bytes.toByteArray();

	}

	/** Returns a sprite entry of blank frames.
	 * @param frames the number of frames
	 * @param x the default bounds' x offset
	 * @param y the default bounds' y offset
	 * @param w the frames' width
	 * @param h the frames' height
	 * @param step if not 0, per-frame bounds follow whose y offset is step * frame
	 * @param colours the frames' colours, taken in turn
	 * @return the entry's bytes */
	private static byte[] sprite(int frames, int x, int y, int w, int h, int step, int... colours) throws IOException {

		// Write the default bounds and the per-frame bounds
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(frames);
		// The last short is 1 when per-frame bounds follow.
		writeShorts(out, x, y, w, h, step != 0 ? 1 : 0);
		for (int frame = 0; step != 0 && frame < frames; frame++) {
			// With step 4, as for the spider, frame 3's y offset is y + 12.
			writeShorts(out, x, y + step * frame, w, h);
		}

		// Write every frame as a one-colour image
		for (int frame = 0; frame < frames; frame++) {
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < w * h; i++) {
				// Colours cycle by frame, so the two tile frames get the two colours.
				image.setRGB(i % w, i / w, colours[frame % colours.length]);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			// The PNG length is a 16-bit short, so a frame's PNG must stay under 65536 bytes.
			out.writeShort(png.size());
			png.writeTo(out);
		}
		return bytes.toByteArray();

	}

	/** Writes shorts.
	 * @param out the stream to write to
	 * @param values the values to write */
	private static void writeShorts(DataOutputStream out, int... values) throws IOException {

		for (int value : values) {
			out.writeShort(value);
		}

	}

	/** Returns a silent sound: 0.25 s of 8 kHz 8-bit mono PCM.
	 * @return the WAV file's bytes */
	private static byte[] silence() {

		// Write the header, then the samples at their mid level
		int samples = 2000;
		ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the file length minus 8: 44 header bytes + samples - 8.
		wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16);
		// The values are PCM format 1, one channel, 8000 Hz, 8000 bytes a second, 1-byte blocks
		// and 8 bits.
		wav.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
		wav.put("data".getBytes()).putInt(samples);
		while (wav.hasRemaining()) {
			// 8-bit PCM is unsigned, so 0x80 is the silent mid level.
			wav.put((byte) 0x80);
		}
		return wav.array();

	}

	/** Returns the ground of a level: rolling heights between 24 and 96 px, at most 8 px apart.
	 * @param level the level, 1 to 8
	 * @return the height of every 16 px column */
	private static byte[] ground(int level) {

		// Sum two waves, then limit the steps and the range
		byte[] ground = new byte[(1600 + 200 * (level - 1)) / 16];
		int last = 60;
		for (int i = 0; i < ground.length; i++) {
			// StrictMath gives the same heights on every JVM, so the level data can be reproduced.
			double height = 60 + 24 * StrictMath.sin(2 * Math.PI * i / (36 + 2 * level) + level)
				+ 12 * StrictMath.sin(2 * Math.PI * i / (15 + level) + 2 * level);
			// The step is limited to 8 px before the range, so a clamp at 24 or 96 can make a
			// longer step.
			int h = Math.max(last - 8, Math.min(last + 8, (int) Math.round(height)));
			last = Math.max(24, Math.min(96, h));
			// Heights up to 96 fit a signed byte.
			ground[i] = (byte) last;
		}
		return ground;

	}

	/** Returns the items of a level, from x 320 px to its end, sorted by x.
	 * @param level the level, 1 to 8
	 * @param ground the height of every column of the level
	 * @return the entry's bytes */
	private static byte[] items(int level, byte[] ground) throws IOException {

		// Place the items in turn after room for their count, the gaps shrinking in later levels
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0);
		String kinds = KINDS[level - 1];
		int count = 0;
		// Items stop where a 32 px item would pass the level's end. The gap is 100 - 3 * (level -
		// 1) px, plus (13 * count % 5 - 2) * 6, which ranges from -12 to +12.
		for (int x = 320; x + 32 <= ground.length * 16; x += 100 - 3 * (level - 1) + (13 * count % 5 - 2) * 6) {

			// Find the highest ground below the item, at the x that the game reads back at 80/55 of the stored one
			int kind = kinds.charAt(count % kinds.length()) - '0', top = 0, storedX = x * 55 / 80, left = storedX * 80 / 55;
			for (int column = left / 16; column <= (left + WIDTHS[kind] - 1) / 16; column++) {
				top = Math.max(top, ground[column]);
			}

			// Place it in the sky, on the ground, or hanging
			int y;
			switch (kind) {
				// y counts down from a 320 px view top, with ground heights measured up from its
				// bottom. A 32 px monkey stands on the highest ground column it covers.
				case 2: y = 320 - top - 32; break;
				case 4: y = 320 - top - 16; break;
				case 5: y = 8 + 11 * count % 33; break;
				case 6: y = 320 - top - 110; break;
				// Sky items are placed between 40 and 164 px; hanging items (kind 5) between 8 and
				// 40 px.
				default: y = 40 + (110 + 53 * count + 17 * (level - 1)) % 125;
			}

			// Make some of the later ones stronger
			int chance = (7 * count + level) % 10;
			out.writeByte(kind);
			// Strength is 1 or 2 when chance < level - 2, so levels 1 and 2 have only plain items.
			out.writeByte(chance < level - 2 ? 1 + chance % 2 : 0);
			// The game reads y back at 60/42: rounded up, it lands on y or a pixel below
			writeShorts(out, storedX, (y * 42 + 59) / 60);
			count++;
		}

		// Put the count first
		byte[] entry = bytes.toByteArray();
		// The count goes in big-endian, as writeShort stores it, over the placeholder written
		// first.
		entry[0] = (byte) (count >> 8);
		entry[1] = (byte) count;
		return entry;

	}

	/** Writes a file into the folder.
	 * @param name the file's name
	 * @param data the file's bytes */
	private static void write(String name, byte[] data) throws IOException {

		Files.write(new File(folder, name).toPath(), data);

	}

}
