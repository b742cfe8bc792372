/*
 * Gives units their orders through the action strip, as a player would, and ticks the game until
 * each order has played out. The orders checked are moving, a harvester's mine-and-unload cycle, a
 * refinery sending its docked harvester out, the choice of the nearest refinery, attacking,
 * guarding and self-destruct. command selects a unit at its point and gives the strip entry at an
 * index, and tank returns the first player map unit. enemyBase and harvester set up scenes, and
 * other tests reuse these helpers.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Units obey the strip's commands given at the cursor. */
public class OrdersTest {

    /** Selects the unit, steps to the command at index and gives it at (x, y). */
    static void command(MapUnit unit, int index, int x, int y) {
        // Adding 7 to the unit's corner puts the point inside the unit's first 15-pixel cell,
        // where the cursor selects it.
        BuildTest.order(unit.posX + 7, unit.posY + 7, index, x, y);
    }

    static MapUnit tank(Game game) {
        return (MapUnit) game.playerMapUnits.elementAt(0);
    }

    @Test
    public void moveDrivesToThePointAndStopsBesideABuilding() throws Exception {
        Game game = Phone.newGame();
        MapUnit tank = tank(game);
        command(tank, 0, 157, 127);
        // heading holds while the tank drives; within 200 ticks of 50 ms it must clear, with the
        // tank over the point.
        assertTrue(tank.heading);
        Phone.ticks(200, 50);
        assertFalse(tank.heading);
        assertTrue(tank.containsPoint(157, 127));
        Phone.paint(1);

        Unit base = enemyBase(game, tank);
        // Moving onto a building stops the tank beside it, not overlapping but within a 15-pixel
        // margin.
        command(tank, 0, base.posX + 7, base.posY + 7);
        Phone.ticks(200, 50);
        assertFalse(tank.heading);
        assertFalse(tank.collidesWith(base));
        assertTrue(base.collidesWithMargin(tank, 15));
    }

    /** The enemy base, with the tank put in sight of it and the enemy factory gone. */
    static Unit enemyBase(Game game, MapUnit tank) {
        ((Unit) game.enemyUnits.elementAt(0)).takeDamage(1000);
        Phone.ticks(1, 50);
        Unit base = (Unit) game.enemyUnits.elementAt(0);
        tank.posX = base.posX - 75;
        tank.posY = base.posY;
        game.map.revealArea(tank.posX, tank.posY, 4);
        return base;
    }

    static MapUnit harvester(Game game, int x, int y) {
        // An AttackerUnit of type 104 serves as the harvester, placed at (x, y) in the player's
        // list.
        return Phone.place(new AttackerUnit(game, 104, 0, 0, 0), x, y, game.playerMapUnits);
    }

    @Test
    public void harvesterMinesReturnsDocksUnloadsAndGoesBack() throws Exception {
        Game game = Phone.newGame();
        Unit refinery = BuildTest.build(game, 0, 127, 97);
        Unit ore = (Unit) game.neutralUnits.elementAt(0);
        MapUnit harvester = harvester(game, 135, 135);
        // Strip index 1 on the ore starts mining, state 1.
        command(harvester, 1, ore.posX + 7, ore.posY + 7);
        assertEquals(1, harvester.orderState);
        int gold = game.gold;
        int[] seen = new int[5];
        // The loop runs until gold has risen by more than 50 and the harvester is back in state 1,
        // counting ticks spent in each state. In state 4 it is docked, so the refinery is taken
        // and the harvester hidden.
        for(int i = 0; i < 3000 && (game.gold <= gold + 50 || harvester.orderState != 1); i++) {
            Phone.ticks(1, 50);
            seen[harvester.orderState]++;
            if(harvester.orderState == 4) {
                assertTrue(refinery.placing);
                assertFalse(harvester.visibleOnTop);
            }
        }
        // One full load adds exactly 100 gold and takes 100 from the ore's health, and every state
        // from 1 to 4 must have been seen on the way.
        assertEquals(gold + 100, game.gold);
        for(int s = 1; s < 5; s++)
            assertTrue("state " + s, seen[s] > 0);
        assertEquals(ore.hitPoints - 100, ore.health);
        assertTrue(harvester.visibleOnTop);
        assertFalse(refinery.placing);
        Phone.paint(1);
    }

    @Test
    public void refineryCancelSendsTheDockedHarvesterOut() throws Exception {
        Game game = Phone.newGame();
        Unit refinery = BuildTest.build(game, 0, 127, 97);
        MapUnit harvester = harvester(game, 135, 135);
        // A cargo of 50, order 53 and state 3 send the harvester home. Once docked, it unloads for
        // five ticks before the refinery's first entry is given at its own point.
        harvester.ammo = 50;
        harvester.issueOrder(53, -1, -1);
        harvester.orderState = 3;
        for(int i = 0; i < 400 && harvester.orderState != 4; i++)
            Phone.ticks(1, 50);
        assertEquals(4, harvester.orderState);
        Phone.ticks(5, 50);
        int gold = game.gold;
        BuildTest.order(127, 97, 0, 127, 97);
        // That entry frees the refinery, shows the harvester in state 0 and stops the unloading,
        // so gold no longer changes.
        assertEquals(0, harvester.orderState);
        assertTrue(harvester.visibleOnTop);
        assertFalse(refinery.placing);
        Phone.ticks(5, 50);
        assertEquals(gold, game.gold);
    }

    @Test
    public void fullHarvesterReturnsToTheNearestRefinery() throws Exception {
        Game game = Phone.newGame();
        // Gold of 5000 pays for two refineries. The second one's area is revealed so it can be
        // placed, and -7 drops the selection between builds.
        game.gold = 5000;
        Unit level = BuildTest.build(game, 0, 97, 67);
        game.map.revealArea(217, 112, 4);
        Phone.press(-7);
        Unit near = BuildTest.build(game, 0, 217, 112);
        // The harvester starts 200 pixels right of the first refinery, nearer the second, which
        // becomes its home within two ticks.
        MapUnit harvester = harvester(game, level.posX + 200, level.posY + 8);
        harvester.ammo = 50;
        harvester.issueOrder(53, -1, -1);
        harvester.orderState = 3;
        Phone.ticks(2, 50);
        assertSame(near, harvester.home);
    }

    @Test
    public void attackDrivesToTheEnemyBuildingAndFiresUntilItIsDestroyed() throws Exception {
        Game game = Phone.newGame();
        MapUnit tank = tank(game);
        Unit building = enemyBase(game, tank);
        // Strip index 2 at the building makes it the target at once. Up to 3000 ticks let the tank
        // drive, fire and destroy it, after which it leaves the enemy list.
        command(tank, 2, building.posX + 7, building.posY + 7);
        assertSame(building, tank.targetUnit);
        for(int i = 0; i < 3000 && building.alive; i++)
            Phone.ticks(1, 50);
        assertFalse(building.alive);
        assertFalse(game.enemyUnits.contains(building));
    }

    @Test
    public void guardShootsAnAlienThatComesInRange() throws Exception {
        Game game = Phone.newGame();
        MapUnit tank = tank(game);
        // Index 1 at the tank's own point guards there; an alien put 30 pixels away must be
        // targeted and hit within 200 ticks.
        command(tank, 1, tank.posX + 7, tank.posY + 7);
        Phone.ticks(20, 50);
        MapUnit alien = CombatTest.alien(game, tank.posX + 30, tank.posY);
        for(int i = 0; i < 200 && alien.health == alien.hitPoints; i++)
            Phone.ticks(1, 50);
        assertSame(alien, tank.targetUnit);
        assertTrue(alien.health < alien.hitPoints);
    }

    @Test
    public void selfDestructRemovesTheUnit() throws Exception {
        Game game = Phone.newGame();
        MapUnit tank = tank(game);
        // Index 3 removes the tank at once, whatever the point, and clears the selection and the
        // strip.
        command(tank, 3, 10, 10);
        assertFalse(tank.alive);
        assertFalse(game.playerMapUnits.contains(tank));
        assertNull(game.selection);
        assertEquals(-1, game.strip.current());
    }
}
