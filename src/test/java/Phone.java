/*
 * Every test shares the canvas, screen and clock in these static fields. start always leaves the
 * canvas on the menu, and newGame goes on into a mission, so each test begins from a known state
 * whatever the one before left.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the MIDlet Front once in headless MicroEmulator, stops the canvas's own
 * thread, and then drives the canvas by hand: its keys, its paint, and the game's ticks on a
 * clock of the test's own.
 */
class Phone {
    static GameCanvas canvas;
    static Image screen;
    static long now = System.currentTimeMillis();

    static GameCanvas start() throws Exception {
        if(canvas == null) {
            // Memory-backed record stores and the system class loader keep the emulator in this
            // JVM, so the test sees the same Front class; the wait below lasts at most five
            // seconds.
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Front"});
            for(int i = 0; i < 500 && (Front.instance == null || Front.instance.canvas == null); i++)
                Thread.sleep(10);
            canvas = Front.instance.canvas;
            // With the canvas thread stopped, only the test paints and ticks. Eleven frames are
            // painted in the loading state before the menu is set.
            canvas.stopThread();
            screen = Image.createImage(canvas.width, canvas.height);
            canvas.setState(canvas.stateLoading);
            paint(11);
        }
        // A test may leave the game paused; key 0 answers its resume prompt.
        if(((Boolean) get("paused")).booleanValue())
            press(Canvas.KEY_NUM0);
        canvas.setState(canvas.stateMenu);
        return canvas;
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    static int code(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static void paint(int frames) {
        for(int i = 0; i < frames; i++)
            canvas.paint(screen.getGraphics());
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static int state() throws Exception {
        return ((Byte) get("state")).intValue();
    }

    /** Menu, 新的任务, briefing closed: mission 1 of map 1 in play. */
    static Game newGame() throws Exception {
        start();
        press(code(Canvas.FIRE));
        press(code(Canvas.FIRE));
        return canvas.board;
    }

    static void ticks(int n, int ms) {
        // The clock never goes back. From now = 1000 and an older wall time, ticks(3, 100) passes
        // 1100, 1200 and 1300 and leaves now at 1300.
        now = Math.max(now, System.currentTimeMillis());
        for(int i = 0; i < n; i++)
            canvas.board.tick(now += ms);
    }

    /** Puts a map unit, as a factory finishes one, at (x, y) in the list of its side. */
    static MapUnit place(MapUnit unit, int x, int y, java.util.Vector side) {
        unit.posX = x;
        unit.posY = y;
        unit.health = unit.hitPoints;
        side.addElement(unit);
        return unit;
    }

    /** Puts the cursor on the given map point, as the arrow keys would. */
    static void cursorTo(int x, int y) {
        Game game = canvas.board;
        // The cursor moves one 15-pixel cell per key, so each loop stops once the cursor is in the
        // same cell as the point.
        while(game.cursorX / 15 != x / 15)
            press(code(game.cursorX < x ? Canvas.RIGHT : Canvas.LEFT));
        while(game.cursorY / 15 != y / 15)
            press(code(game.cursorY < y ? Canvas.DOWN : Canvas.UP));
    }
}
