/*
 * Drives the RGB tester MIDlet inside a headless MicroEmulator and checks its channel values,
 * drawing, key handling, commands and lifecycle. Before each test the emulator is launched and the
 * first displayable is taken as the screen under test. Keys are sent by calling the canvas key
 * methods directly, with codes mapped from game actions. Drawing is checked by painting into an
 * offscreen image and reading its pixels. Display changes land on the event thread, so tests that
 * expect a new displayable poll for it with next.
 */
package garrara.rgbtester;

import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.*;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Each test is a job of ../shared/jobs.md, run in MicroEmulator as the phone runs it. */
public class RGBTesterTest {

	/**
	 * Set by start before every test; the polling test replaces it with its own subclass instance.
	 */
	RGBScreen screen;

	@Before
	public void start() throws InterruptedException {
		// Records are kept in memory and the MIDlet is loaded by the system class loader.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "garrara.rgbtester.RGBTester"});
		screen = (RGBScreen) next(null);
	}

	/** The phone shows a displayable a little after setCurrent, on its event thread. */
	static Displayable next(Displayable old) throws InterruptedException {
		// Polls at most 100 times, 20 ms apart (about 2 s). If nothing changes in that time it
		// still returns the current displayable, so callers assert on it.
		for (int i = 0; i < 100 && current() == old; i++) Thread.sleep(20);
		return current();
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	void press(int action, int times) {
		for (int i = 0; i < times; i++) {
			// Each repetition sends a press and then a release, so a screen that steps on press
			// moves once per repetition.
			screen.keyPressed(screen.getKeyCode(action));
			screen.keyReleased(screen.getKeyCode(action));
		}
	}

	void assertValues(int red, int green, int blue) {
		// Joining the three values into one string makes a failure show the whole colour at once.
		assertEquals(red + "," + green + "," + blue, screen.red + "," + screen.green + "," + screen.blue);
	}

	Command command(String label) {
		Vector commands = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			// Returns the first command with a matching label on the current displayable, or null
			// if there is none.
			if (c.getLabel().equals(label)) return c;
		}
		return null;
	}

	int[] draw() {
		int w = screen.getWidth(), h = screen.getHeight();
		Image image = Image.createImage(w, h);
		screen.paint(image.getGraphics());
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		// Masks off the alpha byte so pixels compare as 0xRRGGBB.
		for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
		return rgb;
	}

	int pixel(int[] rgb, int x, int y) {
		// Pixels are row-major, so the index is y times the width plus x.
		return rgb[y * screen.getWidth() + x];
	}

	@Test
	public void startShowsWhiteScreenWithRedChosenAndItsCommands() {
		assertValues(255, 255, 255);
		assertEquals(screen.RED, screen.pos);
		assertNotNull(command("Help"));
		assertNotNull(command("Exit"));
	}

	@Test
	public void paintDrawsSwatchesMixAndBar() {
		// Three steps of 10 take red from 255 to 225 (0xE1), the value the red swatch and the mix
		// are checked against.
		press(Canvas.DOWN, 3);
		press(Canvas.RIGHT, 1);
		int w = screen.thirdW, h = screen.thirdH;
		int[] rgb = draw();
		assertEquals(0xE10000, pixel(rgb, w - 4, h - 4));
		assertEquals(0x00FF00, pixel(rgb, 2 * w - 4, h - 4));
		assertEquals(0x0000FF, pixel(rgb, 3 * w - 4, h - 4));
		assertEquals(0xE1FFFF, pixel(rgb, 2 * w, screen.getHeight() * 3 / 4));
		assertEquals(0xFFFFFF, pixel(rgb, w / 2, h + 1));
		assertEquals(0, pixel(rgb, w + w / 2, h + 1));
		// After two FIRE presses the mode steps every channel, as fireStepsTheFourModes shows, so
		// the bars under red and blue turn black too.
		press(Canvas.FIRE, 2);
		rgb = draw();
		assertEquals(0, pixel(rgb, w / 2, h + 1));
		assertEquals(0, pixel(rgb, 2 * w + w / 2, h + 1));
	}

	@Test
	public void greenLabelIsBlackAboveDAAndWhiteOtherwise() {
		press(Canvas.RIGHT, 1);
		press(Canvas.DOWN, 3);
		press(Canvas.FIRE, 1);
		// After the mode change each step is 1, so 225 minus 6 gives 0xDB; one more step gives
		// 218.
		press(Canvas.DOWN, 6);
		assertEquals(0xDB, screen.green);
		assertEquals("black", labelColour(draw()));
		press(Canvas.DOWN, 1);
		assertEquals("white", labelColour(draw()));
	}

	String labelColour(int[] rgb) {
		boolean black = false, white = false;
		for (int y = 0; y < screen.thirdH / 2; y++)
			for (int x = screen.thirdW; x < 2 * screen.thirdW; x++) {
				black |= pixel(rgb, x, y) == 0;
				white |= pixel(rgb, x, y) == 0xFFFFFF;
			}
		// A colour is reported only when exactly one of black or white appears in the top half of
		// the middle third.
		return black == white ? "both or none" : black ? "black" : "white";
	}

	@Test
	public void leftAndRightChooseAndStopAtTheEnds() {
		// LEFT on red and RIGHT on blue leave the choice unchanged.
		press(Canvas.LEFT, 1);
		assertEquals(screen.RED, screen.pos);
		press(Canvas.RIGHT, 1);
		assertEquals(screen.GREEN, screen.pos);
		press(Canvas.RIGHT, 2);
		assertEquals(screen.BLUE, screen.pos);
		press(Canvas.LEFT, 1);
		assertEquals(screen.GREEN, screen.pos);
	}

	@Test
	public void upAndDownChangeTheChosenValueWithinRange() {
		press(Canvas.UP, 1);
		assertValues(255, 255, 255);
		press(Canvas.DOWN, 2);
		assertValues(235, 255, 255);
		// 24 more steps of 10 would go below zero, so the value is clamped at 0.
		press(Canvas.DOWN, 24);
		assertValues(0, 255, 255);
		press(Canvas.UP, 1);
		assertValues(10, 255, 255);
	}

	@Test
	public void fireStepsTheFourModes() {
		// Each row is the expected value after one DOWN. FIRE then moves to the next mode: 10 on
		// the chosen channel, 1 on it, 10 on all three, 1 on all three, and back to the first.
		int[][] afterDown = {{245, 255, 255}, {244, 255, 255}, {234, 245, 245}, {233, 244, 244}, {223, 244, 244}};
		for (int[] expected : afterDown) {
			press(Canvas.DOWN, 1);
			assertValues(expected[0], expected[1], expected[2]);
			press(Canvas.FIRE, 1);
		}
	}

	@Test
	public void heldKeyRepeatsTwoStepsAnEvent() {
		screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
		screen.keyRepeated(screen.getKeyCode(Canvas.DOWN));
		screen.keyReleased(screen.getKeyCode(Canvas.DOWN));
		// The press moves 10 and the repeat moves 20, which gives 255 − 30.
		assertValues(225, 255, 255);
	}

	@Test
	public void heldKeyIsPolledWithoutRepeatEvents() throws InterruptedException {
		// Reporting no repeat events makes the screen poll a held key on its runner thread.
		screen = new RGBScreen((RGBTester) MIDletBridge.getCurrentMIDlet()) {
			public boolean hasRepeatEvents() {
				return false;
			}
		};
		screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
		screen.runner.join(1000);
		assertEquals(screen.GREEN, screen.pos);
		screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
		// Waits up to 2 s for at least three polled steps down from 255.
		for (int i = 0; i < 100 && screen.green > 225; i++) Thread.sleep(20);
		screen.keyReleased(screen.getKeyCode(Canvas.DOWN));
		screen.runner.join(1000);
		assertFalse(screen.runner.isAlive());
		assertTrue(screen.green <= 225);
		int green = screen.green;
		press(Canvas.DOWN, 1);
		screen.runner.join(1000);
		assertEquals("a quick tap moves once", green - 10, screen.green);
		screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
		Thread first = screen.runner;
		Thread.sleep(5);
		screen.keyReleased(screen.getKeyCode(Canvas.DOWN));
		// Pressing again right after a release must end the first polling thread rather than run a
		// second one beside it.
		screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
		first.join(1000);
		assertFalse("one polling thread at a time", first.isAlive());
		screen.keyReleased(screen.getKeyCode(Canvas.DOWN));
	}

	@Test
	public void helpShowsTheAboutAlertUntilDismissed() throws InterruptedException {
		screen.commandAction(command("Help"), screen);
		Alert about = (Alert) next(screen);
		assertTrue(about.getString().startsWith("By Jane Doe"));
		assertEquals(Alert.FOREVER, about.getTimeout());
		// Dismissing goes through the emulator's display so that it switches back as it would on
		// the phone.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, about);
		assertSame(screen, next(about));
	}

	@Test
	public void exitLeavesTheMIDlet() {
		screen.commandAction(command("Exit"), screen);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof RGBTester);
	}

	@Test
	public void resumeShowsAFreshWhiteScreen() throws Exception {
		press(Canvas.DOWN, 1);
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		// Waits for a displayable other than the old screen, so the resumed screen is a new
		// instance with all channels back at 255.
		screen = (RGBScreen) next(screen);
		assertValues(255, 255, 255);
	}
}
