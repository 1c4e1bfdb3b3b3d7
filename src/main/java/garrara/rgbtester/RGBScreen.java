/*
 * Shows an RGB colour editor. Three swatches across the top third each show one channel and its
 * value, a black bar marks the selected channel, and the lower half is filled with the mixed
 * colour. Key handlers change the shared fields pos, red, green, blue, fineGrain and changeAll,
 * then repaint at once. On devices without key-repeat events, a background thread repeats moveIt
 * for the held key every 20 ms until keyReleased or a left/right move clears keepRunning.
 */
package garrara.rgbtester;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RGBScreen extends Canvas implements CommandListener, Runnable {
	
	final int RED = 0;
	final int GREEN = 1;
	final int BLUE = 2;
	
	private Display display;
	private Command exitCommand;
	private Command helpCommand;
	private RGBTester midlet;
	
	private boolean fineGrain = false;
	private boolean changeAll = false;
	int pos = 0;
	int red = 255;
	int green = 255;
	int blue = 255;

	/**
	 * These are computed once, when the field initialisers run, so the layout keeps its first
	 * size; a 176-pixel width gives thirds of 58.
	 */
	int thirdW = getWidth() / 3;
	int thirdH = getHeight() / 3;
	
	int lastKeyCode;
	volatile Thread runner;
	volatile boolean keepRunning;

	public RGBScreen(RGBTester midlet) {
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		exitCommand = new Command("Exit", Command.SCREEN, 2);
		helpCommand = new Command("Help", Command.SCREEN, 2);
		addCommand(exitCommand);
		addCommand(helpCommand);
        setCommandListener(this);
	}
	
    protected void paint(Graphics g) {
    		g.setColor(255,255,255);
    		g.fillRect(0,0,getWidth(), getHeight());
    		
        g.setColor(red,0,0);
        g.fillRect(0,0,thirdW,thirdH);
        g.setColor(255,255,255);
		g.drawString(Integer.toString(red),0,0,Graphics.TOP | Graphics.LEFT);
        g.setColor(0,green,0);
        g.fillRect(thirdW,0,thirdW,thirdH);
        // Above 0xDA (218) the green swatch's label switches to black text.
        if (green > 0xDA) {
			g.setColor(0,0,0);        	
        } else {
			g.setColor(255,255,255);
        }
		g.drawString(Integer.toString(green),thirdW,0,Graphics.TOP | Graphics.LEFT);
        g.setColor(0,0,blue);
        g.fillRect(thirdW*2,0,thirdW,thirdH);
        g.setColor(255,255,255);
		g.drawString(Integer.toString(blue),thirdW*2,0,Graphics.TOP | Graphics.LEFT);
		
		g.setColor(red,green,blue);
		g.fillRect(0,getHeight()/2,thirdW*3,getHeight()/2);
        // This black also colours the bar below and the mode label drawn after it.
        g.setColor(0,0,0);
		if (changeAll) {
			g.fillRect(0,thirdH,getWidth(),3);
        } else {
			if (pos == RED) g.fillRect(0,thirdH,thirdW,3);
			else if (pos == GREEN) g.fillRect(thirdW,thirdH,thirdW,3);
			else g.fillRect(thirdW*2,thirdH,thirdW,3);
		}
		
		String mode = "";
		if (this.fineGrain) mode = "Fine";
		else mode = "Coarse";
		
		if (this.changeAll) mode = mode + " - All";
		
		g.drawString(mode, 0, getHeight()/2, Graphics.LEFT | Graphics.BASELINE);
		Font f = g.getFont();
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
		g.drawString("vendor.example", getWidth()/2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
		g.setFont(f);
    }
	
public void commandAction(Command command, Displayable displayable) {
	if (command == exitCommand) {
		this.midlet.destroyApp(false);
		this.midlet.notifyDestroyed();
	} else if (command == helpCommand) {
       Alert about = new Alert("#!RGBTester");
       about.setString(
       "By Jane Doe\nCopyright 2001 Example "+
       "Corp\nLeft and right choose a colour to change. "+
       "Up and down alter the colour values. "+
       "Fire sets the mode of alteration.");
       about.setTimeout(Alert.FOREVER);
       display.setCurrent(about);
	}
}
	
	protected void keyPressed(int keyCode) {
		int ga = getGameAction(keyCode);
		// FIRE cycles through four modes in order: Coarse, Fine, Coarse - All, Fine - All, then
		// back to Coarse, because changeAll flips only when leaving fine mode.
		if (ga == Canvas.FIRE) {
			if (this.fineGrain) changeAll = !changeAll;
			this.fineGrain = !this.fineGrain;
			repaint();
			serviceRepaints();
		} else if (!hasRepeatEvents()) {
			// no key repeat events on this device: poll the held key in a thread until release
			lastKeyCode = keyCode;
			// Each press starts a new thread; an older thread stops on its next check, because run
			// loops only while runner still points to it.
			runner = new Thread(this);
			keepRunning = true;
			runner.start();
		} else {
			moveIt(keyCode);
		}
	}
	
	protected void keyReleased(int keyCode) {
		keepRunning = false;
	}
	
	/**
	 * Each repeat event moves two steps, so holding a key in coarse mode changes a value by 20 per
	 * event.
	 */
	protected void keyRepeated(int keyCode) {
		moveIt(keyCode);
		moveIt(keyCode);
	}
	
	public void moveIt(int keyCode) {
		lastKeyCode = keyCode;
		int ga = getGameAction(keyCode);
	
		if ((ga == UP) || (ga == DOWN)) {
			int val = 1;
			// The step is 1 in fine mode and 10 in coarse mode, negated for DOWN; in All mode it
			// applies to all three channels at once.
			if (!fineGrain) val = 10;
			
			if (ga == DOWN) val = -val;
			
			if (changeAll) {
				red = shiftValue(red, val);
				green = shiftValue(green, val);
				blue = shiftValue(blue, val);
			} else if (pos == RED) {
				red = shiftValue(red, val);
			} else if (pos == GREEN) {
				green = shiftValue(green, val);
			} else {
				blue = shiftValue(blue, val);
			}
		} else if (ga == LEFT) {
			// Selection stops at the ends, so LEFT on red and RIGHT on blue keep the same channel;
			// clearing keepRunning makes the polling thread move only once.
			if (pos == BLUE) pos = GREEN;
			else pos = RED;
			keepRunning = false;
		} else if (ga == RIGHT) {
			if (pos == RED) pos = GREEN;
			else pos = BLUE;
			keepRunning = false;
		}
		this.repaint();
		this.serviceRepaints();
	}
	
	/**
	 * Clamps the result to 0..255, e.g. 250 + 10 gives 255 and 5 - 10 gives 0.
	 */
	private int shiftValue(int value, int change) {
		value += change;
		if (value < 0) value = 0;
		if (value > 255) value = 255;
		return value;
	}
	
	protected void pointerDragged(int x,int y) {
	}
	
	protected void pointerPressed(int x,int y) {
	}
	
	protected void pointerReleased(int x,int y) {
	}
	
	public void run() {
		// A tap released before this thread runs still moves once; a newer key's thread takes over.
		do {
			try {
				moveIt(lastKeyCode);
				// The sleep sets the polling rate: at most 50 moves a second, so in coarse mode
				// the 26 steps from 0 to 255 take about half a second.
				Thread.sleep(20);
			} catch(InterruptedException e) {
			}
		} while (keepRunning && runner == Thread.currentThread());
	}
	
}
