/*
 * Presses keys on a fresh mission and checks what the player sees and controls. It covers the
 * cursor's cell steps and key repeat, and the view scrolling to each map edge. It also covers
 * selecting the base and a tank, with the action strip each shows, and the minimap toggle.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The cursor, the view, the selection and its action strip, the minimap. */
public class PlayTest {

    @Test
    public void cursorMovesByCellsAndTheViewFollowsToEachEdgeAndStops() throws Exception {
        Game game = Phone.newGame();
        int x = game.cursorX;
        // RIGHT moves the cursor one 15-pixel cell, and key 4 moves it back.
        Phone.press(Phone.code(Canvas.RIGHT));
        assertEquals(x + 15, game.cursorX);
        Phone.press(Canvas.KEY_NUM4);
        assertEquals(x, game.cursorX);

        // Sixty steps each way are enough to reach the far corner. There the cursor stays in the
        // last cell, and the view's offsets stop one pixel short of map size minus view size.
        for(int i = 0; i < 60; i++) {
            Phone.press(Phone.code(Canvas.RIGHT));
            Phone.press(Phone.code(Canvas.DOWN));
        }
        assertTrue(game.cursorX < game.map.mapWidthPx && game.cursorX + 15 >= game.map.mapWidthPx);
        assertTrue(game.cursorY < game.map.mapHeightPx && game.cursorY + 15 >= game.map.mapHeightPx);
        assertEquals(game.map.mapWidthPx - game.map.viewWidth - 1, BattleMap.offsetX);
        assertEquals(game.map.mapHeightPx - game.map.viewHeight - 1, BattleMap.offsetY);
        Phone.paint(1);

        for(int i = 0; i < 60; i++) {
            // Keys 4 and 2 move back to the first cell and bring both offsets to zero.
            Phone.press(Canvas.KEY_NUM4);
            Phone.press(Canvas.KEY_NUM2);
        }
        assertTrue(game.cursorX >= 0 && game.cursorX < 15 && game.cursorY >= 0 && game.cursorY < 15);
        assertEquals(0, BattleMap.offsetX);
        assertEquals(0, BattleMap.offsetY);
    }

    @Test
    public void heldDirectionRepeatsUntilReleased() throws Exception {
        Game game = Phone.newGame();
        int y = game.cursorY;
        // Holding DOWN across four ticks of 100 ms moves three cells; after release, four more
        // ticks move it no further.
        Phone.canvas.keyPressed(Phone.code(Canvas.DOWN));
        Phone.ticks(4, 100);
        Phone.canvas.keyReleased(Phone.code(Canvas.DOWN));
        Phone.ticks(4, 100);
        assertEquals(y + 3 * 15, game.cursorY);
    }

    @Test
    public void selectedBaseShowsItsFiveActionsStepsThroughThemAndIsDropped() throws Exception {
        Game game = Phone.newGame();
        // The cursor starts over the base, so FIRE selects it.
        Phone.press(Phone.code(Canvas.FIRE));
        Unit base = (Unit) game.selection;
        assertEquals(0, base.type);
        assertTrue(base.selected);
        // The strip shows these action ids in this order, with their names at labels 1 to 5. Key 9
        // steps forward each time and stays on the last, 4.
        int[] actions = {0, 1, 3, 2, 4};
        String[] names = {"矿场", "军工厂", "炮塔", "围墙", "拆除"};
        for(int i = 0; i < actions.length; i++) {
            assertEquals(actions[i], game.strip.current());
            assertEquals(names[i], game.labels[new int[] {1, 2, 3, 4, 5}[i]]);
            Phone.paint(1);
            Phone.press(Canvas.KEY_NUM9);
        }
        assertEquals(4, game.strip.current());
        // Key 7 steps back one place, from 4 to 2, and the base's pending type becomes 6. -7 then
        // drops the selection and empties the strip.
        Phone.press(Canvas.KEY_NUM7);
        assertEquals(2, game.strip.current());
        assertEquals(6, base.pending.type);
        Phone.press(-7);
        assertNull(game.selection);
        assertFalse(base.selected);
        assertEquals(-1, game.strip.current());
    }

    @Test
    public void selectingAUnitShowsItsCommandsThenAnotherEntityTakesTheSelection() throws Exception {
        Game game = Phone.newGame();
        MapUnit tank = OrdersTest.tank(game);
        Phone.cursorTo(tank.posX + 7, tank.posY + 7);
        Phone.press(Canvas.KEY_NUM5);
        assertSame(tank, game.selection);
        // A selected tank's strip starts at 50, and key 9 steps to 51. Selecting the base then
        // deselects the tank, and the strip starts at 0.
        assertEquals(50, game.strip.current());
        Phone.press(Canvas.KEY_NUM9);
        assertEquals(51, game.strip.current());
        Unit base = (Unit) game.playerUnits.elementAt(0);
        Phone.cursorTo(base.posX + 7, base.posY + 7);
        Phone.press(Canvas.KEY_NUM5);
        assertSame(base, game.selection);
        assertFalse(tank.selected);
        assertEquals(0, game.strip.current());
    }

    @Test
    public void zeroTogglesTheMinimap() throws Exception {
        Game game = Phone.newGame();
        Phone.press(Canvas.KEY_NUM0);
        assertTrue(game.minimap);
        Phone.paint(1);
        Phone.press(Canvas.KEY_NUM0);
        assertFalse(game.minimap);
    }
}
