/*
 * MIDlet entry that builds and starts the game canvas once and signals exit through a static flag.
 */
package com.iplay.ff42d;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class FF42D extends MIDlet {
    public static boolean exitRequested;
    private GameCanvas canvas;

    protected void startApp() {
        // The null check keeps a later startApp call from building a second canvas and thread.
        if (canvas == null) {
            canvas = new GameCanvas(Display.getDisplay(this), this);
            canvas.startThread();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        exitRequested = true;
    }
}
