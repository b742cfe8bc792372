/*
 * JUnit tests that drive the base and the factory through Phone key presses and ticks, then check
 * credits, placement, occupancy and wall frames. order() selects an entity, steps the action strip
 * with key 9 and fires at a point. build() adds the waiting for the building to stand, and at()
 * looks up the player's building at a point. Costs show in the credit arithmetic: refinery 400,
 * factory 700, turret 250, wall 50, harvester 150 and the first tank 100, from a starting 1500.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The base builds, the factory produces, cancel, demolish, walls. */
public class BuildTest {

    /** Selects the entity at the point, steps to the action at index and fires at (x, y). */
    static void order(int atX, int atY, int index, int x, int y) {
        Phone.cursorTo(atX, atY);
        // Selecting a building also calls spawnChild with the strip's current action, so the strip
        // position after the key-9 presses is what the second fire uses.
        Phone.press(Phone.code(Canvas.FIRE));
        for(int i = 0; i < index; i++)
            Phone.press(Canvas.KEY_NUM9);
        Phone.cursorTo(x, y);
        Phone.press(Phone.code(Canvas.FIRE));
    }

    /** Builds with the base's action at index at (x, y) and waits until the building stands. */
    static Unit build(Game game, int index, int x, int y) {
        // Every build starts from the base the cursor starts on, at (67, 67).
        order(67, 67, index, x, y);
        Phone.ticks(110, 110);
        return at(game, x, y);
    }

    static Unit at(Game game, int x, int y) {
        return (Unit) game.findTarget(game.playerUnits, game.playerUnits, x, y);
    }

    @Test
    public void baseBuildsARefineryAFactoryATurretAndWallsThatJoin() throws Exception {
        Game game = Phone.newGame();
        Unit base = at(game, 67, 67);
        // The refinery exists at once but is unplaced; the base is busy placing it and 400 is
        // charged.
        order(67, 67, 0, 97, 67);
        Unit refinery = at(game, 97, 67);
        assertEquals(1, refinery.type);
        assertFalse(refinery.placed);
        assertTrue(base.placing);
        assertEquals(1100, game.gold);
        // Cell (6, 4) is 97 / 15 and 67 / 15, the ground the unfinished refinery already holds.
        assertEquals(-1, game.map.checkPlacement(6, 4, true, false));
        Phone.paint(1);
        Phone.ticks(110, 110);
        assertTrue(refinery.placed);
        assertFalse(base.placing);
        assertEquals(refinery.hitPoints + 1, refinery.health);

        game.gold = 5000;
        assertTrue(build(game, 1, 97, 97).placed);
        assertEquals(7, build(game, 2, 37, 37).type);

        // The base keeps the wall action, so each further fire after a step right places another
        // wall: three in all, joined as 6, 0, 7.
        order(67, 67, 3, 22, 112);
        Phone.press(Phone.code(Canvas.RIGHT));
        Phone.press(Phone.code(Canvas.FIRE));
        Phone.press(Phone.code(Canvas.RIGHT));
        Phone.press(Phone.code(Canvas.FIRE));
        Phone.paint(1);
        assertEquals(6, at(game, 22, 112).direction);
        assertEquals(0, at(game, 37, 112).direction);
        assertEquals(7, at(game, 52, 112).direction);
        assertTrue(at(game, 52, 112).placed);
        assertEquals(5000 - 700 - 250 - 3 * 50, game.gold);
    }

    @Test
    public void tooFewCreditsShowTheMessageAndChargeNothing() throws Exception {
        Game game = Phone.newGame();
        game.gold = 399;
        order(67, 67, 0, 97, 67);
        // A refusal leaves the credits untouched and puts no building on the map.
        assertEquals(game.messages[15], game.message);
        assertEquals(399, game.gold);
        assertNull(at(game, 97, 67));
        Phone.paint(1);
    }

    @Test
    public void cancelOnTheBusyBaseOrOnTheUnfinishedBuildingRefundsAndFreesTheBase() throws Exception {
        Game game = Phone.newGame();
        Unit base = at(game, 67, 67);
        order(67, 67, 0, 97, 67);
        Phone.cursorTo(67, 67);
        // On a busy base the strip stands on action 10, so firing there cancels the build.
        assertEquals(10, game.strip.current());
        Phone.press(Phone.code(Canvas.FIRE));
        assertEquals(1500, game.gold);
        assertFalse(base.placing);
        assertNull(at(game, 97, 67));
        assertTrue(game.map.checkPlacement(6, 4, true, false) != -1);

        Phone.press(Canvas.KEY_NUM9);
        Phone.cursorTo(97, 67);
        // 1500 - 700 for the factory; the next fire picks the unfinished factory and the one after
        // cancels it, refunding and deselecting.
        Phone.press(Phone.code(Canvas.FIRE));
        assertEquals(800, game.gold);
        Phone.press(Phone.code(Canvas.FIRE));
        assertSame(at(game, 97, 67), game.selection);
        Phone.press(Phone.code(Canvas.FIRE));
        assertEquals(1500, game.gold);
        assertFalse(base.placing);
        assertNull(game.selection);
    }

    @Test
    public void factoryProducesAHarvesterAndATankAndCancelsAThird() throws Exception {
        Game game = Phone.newGame();
        game.gold = 2000;
        build(game, 1, 97, 67);
        int units = game.playerMapUnits.size();
        // The factory's action 0 is a harvester for 150 and becomes a type-104 map unit beside the
        // factory, not on it.
        order(97, 67, 0, 97, 67);
        assertEquals(1300 - 150, game.gold);
        Phone.ticks(60, 110);
        assertEquals(units + 1, game.playerMapUnits.size());
        MapUnit harvester = (MapUnit) game.playerMapUnits.lastElement();
        assertEquals(104, harvester.type);
        assertNull(at(game, harvester.posX, harvester.posY));
        assertFalse(harvester.collidesWith(at(game, 97, 67)));

        Phone.press(Canvas.KEY_NUM9);
        Phone.press(Phone.code(Canvas.FIRE));
        Phone.ticks(80, 110);
        assertEquals(101, ((MapUnit) game.playerMapUnits.lastElement()).type);
        assertEquals(1150 - 100, game.gold);

        Phone.press(Canvas.KEY_NUM9);
        Phone.press(Canvas.KEY_NUM9);
        // The third order is charged 150 and refunded by a fire on the busy factory, so only two
        // units come out.
        Phone.press(Phone.code(Canvas.FIRE));
        assertEquals(1050 - 150, game.gold);
        Phone.ticks(10, 110);
        Phone.press(Phone.code(Canvas.FIRE));
        assertEquals(1050, game.gold);
        Phone.ticks(120, 110);
        assertEquals(units + 2, game.playerMapUnits.size());
    }

    @Test
    public void demolishedWallFreesItsGroundAndItsNeighbourRejoins() throws Exception {
        Game game = Phone.newGame();
        order(67, 67, 3, 22, 112);
        Phone.press(Phone.code(Canvas.RIGHT));
        Phone.press(Phone.code(Canvas.FIRE));
        assertEquals(6, at(game, 22, 112).direction);
        // The wall's action 0 at its own place demolishes it; its left neighbour falls back to
        // frame 0 and cell (2, 7) is free for a new wall.
        order(37, 112, 0, 37, 112);
        assertNull(at(game, 37, 112));
        assertEquals(0, at(game, 22, 112).direction);
        assertTrue(game.map.checkPlacement(2, 7, true, false) != -1);
        order(67, 67, 3, 37, 112);
        assertEquals(6, at(game, 37, 112).type);
    }

    @Test
    public void placementIsRefusedOnBlockedOrOccupiedGroundOnOreAndInTheFog() throws Exception {
        Game game = Phone.newGame();
        // canSpawnAt is asked directly with a refinery moved around: it is refused over the base,
        // next to ore, in the fog, at (240, 180) even once revealed, and next to a tank.
        Unit refinery = new Unit(game, 1, 90, 60);
        assertTrue(game.map.canSpawnAt(refinery));
        refinery.posX = 60;
        assertFalse(game.map.canSpawnAt(refinery));
        Entity ore = (Entity) game.neutralUnits.elementAt(0);
        game.map.revealArea(ore.posX, ore.posY, 4);
        refinery.posX = ore.posX + 15;
        refinery.posY = ore.posY;
        assertFalse(game.map.canSpawnAt(refinery));
        refinery.posY = ore.posY + 30;
        assertTrue(game.map.canSpawnAt(refinery));
        refinery.posX = 240;
        refinery.posY = 180;
        assertFalse(game.map.canSpawnAt(refinery));
        game.map.revealArea(240, 180, 4);
        assertFalse(game.map.canSpawnAt(refinery));
        refinery.posY = 150;
        assertTrue(game.map.canSpawnAt(refinery));
        MapUnit tank = OrdersTest.tank(game);
        refinery.posX = tank.posX;
        refinery.posY = tank.posY - 15;
        assertFalse(game.map.canSpawnAt(refinery));
    }
}
