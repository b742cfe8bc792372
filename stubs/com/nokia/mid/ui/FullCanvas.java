// Stand-in for the Nokia UI API's FullCanvas, a phone's device API that no registry serves:
// a Canvas in full-screen mode, nothing more.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas also defines soft key codes such as KEY_SOFTKEY1, which this stub lacks.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
