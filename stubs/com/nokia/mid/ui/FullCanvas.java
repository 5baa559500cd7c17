/*
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves. It is a plain
 * MIDP Canvas shown in full-screen mode; only what the game's canvas uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
