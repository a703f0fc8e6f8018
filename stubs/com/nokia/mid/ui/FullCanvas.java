package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's FullCanvas, which no registry serves: a Canvas that covers the whole
 * screen, soft keys included. Only the members the game calls.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		super.setFullScreenMode(true);
	}
}
