package garrara.rgbtester;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * This MIDlet represents to a user a simple way to change from 0-255 a RGB value
 *
 */
public class RGBTester extends MIDlet {

    /**
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    public void startApp() {
    	// A fresh screen is made on every start, including a resume after pauseApp, so values
    	// reset to white.
    	RGBScreen rgbs = new RGBScreen(this);
        Display display = Display.getDisplay(this);
        display.setCurrent(rgbs);
    }

    /**
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    public void destroyApp(boolean unconditional) {
    }

    /**
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    public void pauseApp() {
    }

}
