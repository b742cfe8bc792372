/*
 * JUnit tests for fighting: shots resolved by side, turrets and map units choosing and chasing
 * targets, the enemy factory's production, damage, death and removal, and fog hiding enemies.
 * alien() places an enemy ChasingUnit through Phone.place, and most tests then run ticks of 50 ms
 * until a health or state change appears.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Shots, hits by side, turrets, the enemy's aliens, fog. */
public class CombatTest {

    static MapUnit alien(Game game, int x, int y) {
        return Phone.place(new ChasingUnit(game, 0, 0, 0), x, y, game.enemyMapUnits);
    }

    @Test
    public void playerTurretShootsAnAlienInRangeUntilItIsDestroyed() throws Exception {
        Game game = Phone.newGame();
        Unit turret = BuildTest.build(game, 2, 127, 112);
        assertTrue(turret.placed);
        MapUnit alien = alien(game, 127, 142);
        // Selecting the turret and firing on the alien with action 0 makes the alien the turret's
        // target.
        BuildTest.order(127, 112, 0, 127, 142);
        assertSame(alien, turret.target);
        boolean exploded = false;
        // The explosion may finish before the alien dies, so whether one ever appeared is gathered
        // tick by tick.
        for(int i = 0; i < 4000 && alien.alive; i++) {
            Phone.ticks(1, 50);
            exploded |= !game.explosions.isEmpty();
        }
        assertFalse(alien.alive);
        assertTrue(exploded);
        assertFalse(game.enemyMapUnits.contains(alien));
        Phone.paint(1);
    }

    @Test
    public void hostileFactoryBuildsAliensThatShootThePlayersBuildings() throws Exception {
        Game game = Phone.newGame();
        assertEquals(0, game.enemyMapUnits.size());
        // The enemy factory delivers one alien after 350 ticks of 50 ms, none more in the next 45
        // s, and a second after another 350.
        Phone.ticks(350, 50);
        assertEquals(1, game.enemyMapUnits.size());
        Phone.ticks(45000 / 50, 50);
        assertEquals(1, game.enemyMapUnits.size());
        Phone.ticks(350, 50);
        assertEquals(2, game.enemyMapUnits.size());

        Unit base = BuildTest.at(game, 67, 67);
        // An alien 45 px from the base damages it within 400 ticks without destroying it.
        alien(game, base.posX + 45, base.posY + 8);
        for(int i = 0; i < 400 && base.health == base.hitPoints; i++)
            Phone.ticks(1, 50);
        assertTrue(base.health < base.hitPoints);
        assertTrue(base.alive);
    }

    @Test
    public void shotsHitOnlyTheOtherSide() throws Exception {
        Game game = Phone.newGame();
        MapUnit tank = OrdersTest.tank(game);
        // A player shot over the player's tank is ignored and stays in flight, since moveShots
        // only tests it against enemy lists.
        game.sprites.addElement(new AnimatedSprite(game, tank, 0, tank.posX + 5, tank.posY + 5, 2));
        Phone.ticks(1, 50);
        assertEquals(tank.hitPoints, tank.health);
        assertEquals(1, game.sprites.size());

        MapUnit alien = alien(game, 300, 300);
        game.hostileSprites.addElement(new AnimatedSprite(game, alien, 0, tank.posX + 5, tank.posY + 5, 2));
        Phone.ticks(1, 50);
        // A kind-0 hostile shot takes 7 from the tank, is removed and leaves one explosion; the
        // shooter's 30 px cell gets a bit in the upper four bits of its occupancy.
        assertEquals(tank.hitPoints - 7, tank.health);
        assertTrue(tank.hitFlash);
        assertEquals(0, game.hostileSprites.size());
        assertEquals(1, game.explosions.size());
        assertTrue(tank.visible);
        assertTrue((BattleMap.occupancy[alien.posY / 30][alien.posX / 30] & 0xF0) != 0);

        Unit enemy = (Unit) game.enemyUnits.elementAt(0);
        game.sprites.addElement(new AnimatedSprite(game, tank, 1, enemy.posX + 5, enemy.posY + 5, 2));
        Phone.ticks(1, 50);
        // A kind-1 shot takes 15 from an enemy building.
        assertEquals(enemy.hitPoints - 15, enemy.health);
    }

    @Test
    public void hitsDamageOrDestroyAndTheDeadLeaveTheMap() throws Exception {
        Game game = Phone.newGame();
        MapUnit tank = OrdersTest.tank(game);
        AnimatedSprite shot = new AnimatedSprite(game, tank, 1, 0, 0, 0);
        MapUnit alien = alien(game, 300, 300);
        alien.health = 16;
        // onHit and takeDamage return true while the target survives: 16 - 15 = 1, then a second
        // hit ends at 0.
        assertTrue(alien.onHit(shot));
        assertEquals(1, alien.health);
        assertFalse(alien.onHit(shot));
        assertEquals(0, alien.health);
        assertFalse(alien.alive);

        Unit base = BuildTest.at(game, 67, 67);
        assertTrue(base.takeDamage(149));
        // takeDamage(149) leaves the base standing and cell (4, 4) taken; the last point frees the
        // ground at once, before the tick removes it.
        assertEquals(-1, game.map.checkPlacement(4, 4, true, false));
        Phone.press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertSame(base, game.selection);
        assertFalse(base.takeDamage(1));
        assertTrue(game.map.checkPlacement(4, 4, true, false) != -1);
        Unit ore = (Unit) game.neutralUnits.elementAt(0);
        // Ore reports false for damage equal to its health.
        assertFalse(ore.takeDamage(ore.health));
        Phone.ticks(1, 50);
        assertFalse(game.playerUnits.contains(base));
        assertFalse(game.enemyMapUnits.contains(alien));
        assertNull(game.selection);
        // Removing the selected base clears the selection and leaves the strip with no action, -1.
        assertEquals(-1, game.strip.current());
    }

    @Test
    public void hitAlienAimsAndMeasuresFromItsOwnCentre() throws Exception {
        Game game = Phone.newGame();
        MapUnit tank = OrdersTest.tank(game);
        MapUnit alien = alien(game, tank.posX - 40, tank.posY);
        alien.direction = 4;
        alien.hitTime = System.currentTimeMillis();
        alien.targetUnit = tank;
        // A hit alien 40 px left of its target turns to face it and moves towards it rather than
        // heading elsewhere.
        alien.update(Phone.now += 100);
        assertEquals(2, alien.direction);
        assertTrue(alien.moving);
        assertFalse(alien.heading);
    }

    @Test
    public void turretTurnsTheShortWayToItsTargetAndDropsOneThatLeavesItsRange() throws Exception {
        Game game = Phone.newGame();
        Unit turret = BuildTest.build(game, 2, 127, 112);
        turret.direction = 7;
        MapUnit alien = alien(game, turret.posX, turret.posY - 45);
        // From direction 7 the turret reaches 0 in one step instead of turning through the other
        // frames, and damages the alien; once the alien is 120 px away the target is dropped.
        Phone.ticks(240, 50);
        assertEquals(0, turret.direction);
        assertTrue(alien.health < alien.hitPoints);
        alien.posX += 120;
        Phone.ticks(1, 50);
        assertNull(turret.target);
    }

    @Test
    public void unitsCloseInOnATargetThatIsOutOfTheirRange() throws Exception {
        Game game = Phone.newGame();
        MapUnit tank = OrdersTest.tank(game);
        MapUnit alien = alien(game, tank.posX + 30, tank.posY);
        Phone.ticks(2, 50);
        assertSame(tank, alien.targetUnit);
        // A target moved 60 px out of range makes the alien close in.
        tank.posX -= 60;
        Phone.ticks(2, 50);
        assertTrue(alien.heading);

        game = Phone.newGame();
        tank = OrdersTest.tank(game);
        Unit base = OrdersTest.enemyBase(game, tank);
        // A shot from the enemy base at the tank makes the tank target that base and damage it.
        game.hostileSprites.addElement(new AnimatedSprite(game, base, 0, tank.posX + 5, tank.posY + 5, 2));
        for(int i = 0; i < 400 && base.health == base.hitPoints; i++)
            Phone.ticks(1, 50);
        assertSame(base, tank.targetUnit);
        assertTrue(base.health < base.hitPoints);
    }

    @Test
    public void enemiesInTheFogStayHiddenAndShowWhenRevealed() throws Exception {
        Game game = Phone.newGame();
        // The alien lies in the fog until its area is revealed; revealArea alone is enough to
        // update visible.
        MapUnit alien = alien(game, 150, 150);
        game.onAreaRevealed();
        assertFalse(alien.visible);
        game.map.revealArea(150, 150, 2);
        assertTrue(alien.visible);
    }
}
