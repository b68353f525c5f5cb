// Stand-in for the phone's Nokia UI API (not served by any registry reached here): a Canvas that
// fills the whole display, done with MIDP 2.0's full screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
