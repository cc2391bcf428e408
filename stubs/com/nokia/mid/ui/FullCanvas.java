/*
 * Stand-in for the Nokia UI API, which no package registry serves: a Canvas that takes the whole
 * screen, built on MIDP 2.0 full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
