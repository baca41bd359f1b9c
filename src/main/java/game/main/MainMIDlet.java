/*
 * MIDlet entry point: the constructor publishes itself and its Display through static fields, and
 * startApp creates MainCanvas once, shows it and runs it on a new thread.
 */
package game.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet
{
    public static Display display = null;
    public static MainMIDlet instance = null; 

    public MainMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
    }

    protected void destroyApp(boolean unconditional) {}

	protected void pauseApp() {}

	protected void startApp() {
        // Later startApp calls, such as after a pause, keep the existing canvas.
        if (MainCanvas.instance != null) return;
        MainCanvas.instance = new MainCanvas();
        Display.getDisplay(this).setCurrent(MainCanvas.instance);
        new Thread(MainCanvas.instance).start();
    }

}
