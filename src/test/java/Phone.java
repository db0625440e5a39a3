import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/** Test helper: runs Jungle Flight from its JAD on MicroEmulator's headless host, presses the
 * phone's keys and reads the texts its screen shows. */
final class Phone {

	/** Key codes of the emulated phone. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** The host the MIDlet runs on; its record store lasts until the next new phone. */
	private static Common emulator;

	/** Starts the MIDlet on a new phone, and continues past its intro to the main menu. */
	static void start() throws Exception {

		Headless host = new Headless();
		// The host's emulator is read by reflection, since it is declared on Headless and opened
		// with setAccessible.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		emulator = (Common) field.get(host);
		// The in-memory record store lasts until the next Headless host. A 240x320 device matches
		// the image textsDrawnBy paints into.
		emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
			"--resizableDevice", "240", "320", "JungleFlight", "--propertiesjad", "target/JungleFlight.jad")),
			new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		restart();

	}

	/** Quits the MIDlet as the platform does and starts it again on the same phone. */
	static void restart() {

		// Any running MIDlet is destroyed first, so only one instance runs.
		stop();
		emulator.initMIDlet(true);
		// Continue is shown after the intro; the left soft key passes it.
		waitForText("Continue");
		press(LEFT_SOFT);
		waitForText("Start");

	}

	/** Destroys the MIDlet, if it runs, as the platform does. */
	static void stop() {

		if (JungleFlight.instance != null)
			JungleFlight.instance.destroyApp(true);

	}

	/** Presses and releases a key. */
	static void press(int keyCode) {

		// Press and release come together. Viewport drops the key only at the frame's end, so the
		// game still sees it held for one frame.
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		// 150 ms is three 50 ms frames, which lets the game act on the key before the next one.
		pause(150);

	}

	/** Presses a key and holds it. */
	static void hold(int keyCode) {

		// The key stays held until the MIDlet is replaced.
		display().keyPressed(keyCode);

	}

	/** Returns the texts the screen shows now. */
	static List<String> screen() {

		// Paints in the test's thread into an offscreen image, so it can meet a screen in
		// mid-change; waitFor retries.
		return textsDrawnBy(display()::paint);

	}

	/** Returns the texts a painter draws on a 240x320 screen. */
	static List<String> textsDrawnBy(Consumer<Graphics> painter) {

		List<String> texts = new ArrayList<>();
		J2SEMutableImage image = new J2SEMutableImage(240, 320);
		Graphics2D canvas = (Graphics2D) image.getImage().getGraphics();
		canvas.setClip(0, 0, 240, 320);
		// Every drawString call is recorded in order, along with being drawn.
		painter.accept(new J2SEDisplayGraphics(canvas, image) {
			public void drawString(String text, int x, int y, int anchor) {
				texts.add(text);
				super.drawString(text, x, y, anchor);
			}
		});
		return texts;

	}

	/** Waits up to 20 seconds until the screen shows a text. */
	static void waitForText(String text) {

		waitFor(() -> screen().contains(text), text);

	}

	/** Waits up to 20 seconds until a condition holds. */
	static void waitFor(BooleanSupplier condition, String what) {

		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.getAsBoolean())
					return;
			} catch (RuntimeException e) {
				// The screen changed while it was read: try again
			}
			pause(50);
		}
		// Fails with the texts the screen shows at the timeout.
		assertTrue(new StringBuilder("timed out waiting for ").append(what).append("; the screen shows ")
			.append(screen()).toString(), false);

	}

	/** Sleeps for some milliseconds. */
	static void pause(int milliseconds) {

		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}

	}

	/** Returns the display of the running MIDlet. */
	private static DisplayAccess display() {

		return MIDletBridge.getMIDletAccess().getDisplayAccess();

	}

}
