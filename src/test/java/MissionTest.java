/*
 * Drives one shared GameCanvas through the Phone helper and checks a mission from start to end. It
 * covers the briefing on a new mission, the starting map with its base, ore, enemy and fog, and
 * the pause menu's resume, help and quit entries. It also covers the prompt after a won mission,
 * the win and loss screens, and that both map data files load whole. Phone.start and Phone.newGame
 * put the canvas back on the menu first, so each test builds its own state. winMission is shared
 * by the end-of-mission tests.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The map data, a mission's start and briefing, the pause menu, the mission's end. */
public class MissionTest {

    @Test
    public void newMissionShowsTheBriefingThenTheMapWithBaseOreFogAndCredits() throws Exception {
        GameCanvas canvas = Phone.start();
        // FIRE on the menu starts a game and shows its briefing; Phone.newGame presses FIRE a
        // second time to close it.
        Phone.press(Phone.code(Canvas.FIRE));
        assertEquals(canvas.stateGame, Phone.state());
        Game game = canvas.board;
        assertNotNull(game.briefing);
        long before = Phone.now;
        // Three ticks of 100 ms pass while the briefing is open, and still no sprite of either
        // side has been made.
        Phone.ticks(3, 100);
        assertEquals(0, game.sprites.size() + game.hostileSprites.size());
        Phone.press(Canvas.KEY_NUM8);
        // After key 8 and soft key -7 the briefing is gone and the map is in play.
        Phone.press(-7);
        assertNull(game.briefing);
        Phone.paint(1);

        assertEquals(1500, game.gold);
        // The cursor starts over the player's base, so findTarget at the cursor returns the unit
        // of type 0.
        Unit base = (Unit) game.findTarget(game.playerUnits, game.playerUnits, game.cursorX, game.cursorY);
        assertEquals(0, base.type);
        assertEquals(5, ((Entity) game.neutralUnits.elementAt(0)).type);
        assertTrue(((Unit) game.enemyUnits.elementAt(0)).hostile);
        // Positions divided by 15 give the placement cell and divided by 30 the occupancy cell. A
        // base at (135, 105), for instance, is checked at cell (9, 7) and at occupancy row 3,
        // column 4. The high nibble is set under the base and clear in the far corner.
        assertTrue(game.map.checkPlacement(base.posX / 15, base.posY / 15, true, false) == -1);
        assertTrue((BattleMap.occupancy[base.posY / 30][base.posX / 30] & 0xF0) != 0);
        assertEquals(0, BattleMap.occupancy[BattleMap.mapRows - 1][BattleMap.mapCols - 1] & 0xF0);
    }

    @Test
    public void pauseMenuResumesOpensHelpAndQuits() throws Exception {
        GameCanvas canvas = Phone.start();
        Game game = Phone.newGame();
        // Soft key -6 opens the pause menu, and FIRE takes its first entry, which closes the sub
        // view.
        Phone.press(-6);
        Phone.paint(1);
        Phone.press(Phone.code(Canvas.FIRE));
        assertFalse(((Boolean) Phone.get("inSubView")).booleanValue());
        // setCurrent hides and shows the canvas again: the resume prompt takes the next key.
        for(int i = 0; i < 100 && !((Boolean) Phone.get("paused")).booleanValue(); i++)
            Thread.sleep(10);
        // Key 0 answers the resume prompt once paused is set; the loop above waits at most a
        // second for that.
        Phone.press(Canvas.KEY_NUM0);
        Phone.paint(1);

        // The second entry opens help, and -7 returns to the game with the pause menu still open
        // and the same Game, so help does not restart the mission.
        Phone.press(-6);
        Phone.press(Phone.code(Canvas.DOWN));
        Phone.press(Phone.code(Canvas.FIRE));
        assertEquals(canvas.stateHelp, Phone.state());
        Phone.press(-7);
        assertEquals(canvas.stateGame, Phone.state());
        assertTrue(((Boolean) Phone.get("inSubView")).booleanValue());
        assertSame(game, canvas.board);

        // From the still-open pause menu, two steps down reach the entry that quits to the menu.
        Phone.press(Phone.code(Canvas.DOWN));
        Phone.press(Phone.code(Canvas.DOWN));
        Phone.press(Phone.code(Canvas.FIRE));
        assertEquals(canvas.stateMenu, Phone.state());
    }

    @Test
    public void newMissionAndQuitWhileTheCanvasThreadRunsKeepItRunning() throws Exception {
        GameCanvas canvas = Phone.start();
        // Phone.start stopped the canvas thread, so running is set again through reflection. run
        // then goes on a thread of the test's own while keys start and quit missions beside it.
        java.lang.reflect.Field running = GameCanvas.class.getDeclaredField("running");
        running.setAccessible(true);
        running.setBoolean(canvas, true);
        Thread loop = new Thread(canvas);
        loop.start();
        try {
            // Ten rounds of FIRE to start a mission and the pause menu's third entry to quit. The
            // loop stops early if the thread has died, and the assertion then fails.
            for(int i = 0; i < 10 && loop.isAlive(); i++) {
                Phone.press(Phone.code(Canvas.FIRE));
                Thread.sleep(40);
                Phone.press(-6);
                Phone.press(Phone.code(Canvas.DOWN));
                Phone.press(Phone.code(Canvas.DOWN));
                Phone.press(Phone.code(Canvas.FIRE));
                Thread.sleep(40);
            }
            assertTrue(loop.isAlive());
        } finally {
            // Clearing running and joining end the loop before the next test reuses the shared
            // canvas.
            running.setBoolean(canvas, false);
            loop.join();
        }
    }

    /** Destroys every enemy building, as the player's shots would. */
    static void winMission(Game game) throws Exception {
        // Each round deals 10000 damage to the first enemy building and ticks once so it can be
        // removed. Fifty rounds bound the loop, and once none is left game.ask must be set: the
        // prompt after a won mission.
        for(int i = 0; i < 50 && !game.enemyUnits.isEmpty(); i++) {
            ((Unit) game.enemyUnits.elementAt(0)).takeDamage(10000);
            Phone.ticks(1, 50);
        }
        assertTrue(game.ask);
    }

    @Test
    public void wonMissionAsksAndYesStartsTheNextNoReturnsToTheMenu() throws Exception {
        GameCanvas canvas = Phone.start();
        Game game = Phone.newGame();
        winMission(game);
        Phone.paint(1);
        // Key 3 on the prompt starts mission 2 with its briefing; in the second round key 1 leads
        // back to the menu.
        Phone.press(Canvas.KEY_NUM3);
        Phone.ticks(1, 50);
        assertEquals(2, game.mission);
        assertNotNull(game.briefing);

        Phone.press(Phone.code(Canvas.FIRE));
        winMission(game);
        Phone.press(Canvas.KEY_NUM1);
        Phone.ticks(1, 50);
        assertEquals(canvas.stateMenu, Phone.state());
    }

    @Test
    public void lastMissionWonShowsTheWinScreenAndLosingEverythingTheLossScreen() throws Exception {
        GameCanvas canvas = Phone.start();
        Game game = Phone.newGame();
        // Map 2 mission 2 is the last in the order checked by missionsFollowInOrderAcrossTheMaps,
        // so winning it shows the win screen, and seven painted frames bring the menu back.
        game.startMission(2, 2);
        Phone.press(Phone.code(Canvas.FIRE));
        winMission(game);
        Phone.press(Canvas.KEY_NUM3);
        Phone.ticks(1, 50);
        assertEquals(canvas.stateWin, Phone.state());
        Phone.paint(7);
        assertEquals(canvas.stateMenu, Phone.state());

        game = Phone.newGame();
        // Losing needs no buildings and no map units. Buildings are removed directly, and each map
        // unit is given order 54, which must take it off the list or the loop never ends.
        while(!game.playerUnits.isEmpty())
            game.removeEntity((Entity) game.playerUnits.elementAt(0));
        while(!game.playerMapUnits.isEmpty())
            OrdersTest.tank(game).issueOrder(54, -1, -1);
        Phone.ticks(1, 50);
        assertEquals(canvas.stateLose, Phone.state());
        Phone.paint(7);
        assertEquals(canvas.stateMenu, Phone.state());
    }

    @Test
    public void missionsFollowInOrderAcrossTheMaps() throws Exception {
        Game game = Phone.newGame();
        // Each pair is the map and mission reached by winning the one before, starting from map 1
        // mission 1. Map 1 holds four missions, then map 2 follows; -7 closes each new briefing.
        int[][] order = {{1, 2}, {1, 3}, {1, 4}, {2, 1}, {2, 2}};
        for(int i = 0; i < order.length; i++) {
            winMission(game);
            Phone.press(Canvas.KEY_NUM3);
            Phone.ticks(1, 50);
            assertEquals(order[i][0], game.level);
            assertEquals(order[i][1], game.mission);
            Phone.press(-7);
        }
    }

    @Test
    public void mapDataHoldsItsMissionsAndEveryRecordReadsBack() throws Exception {
        Phone.newGame();
        int[] missions = {4, 2};
        for(int level = 1; level <= 2; level++) {
            // available() is taken as the whole resource length, and the single read must fill it.
            // loadMap must then consume exactly that many bytes, so no record is left unread.
            InputStream in = getClass().getResourceAsStream("/map" + level + ".dat");
            byte[] data = new byte[in.available()];
            assertEquals(data.length, in.read(data));
            BattleMap map = new BattleMap(Phone.canvas.board, 176, 220, 3);
            assertEquals(data.length, map.loadMap(data, 0));
            assertEquals(missions[level - 1], map.getMissionCount());
            for(int m = 1; m <= map.getMissionCount(); m++) {
                BattleMap.Mission mission = map.getMission(m);
                // Credits must be at least 550. Every unit a mission places needs hit points, must
                // lie within the map's pixel bounds and must pass canPlaceUnit. Each mission needs
                // a friendly type 0, a type 5 and a hostile type 2.
                assertTrue(mission.credits >= 400 + 150);
                boolean base = false, ore = false, factory = false;
                for(int i = 0; i < mission.getUnitCount(); i++) {
                    Entity e = mission.getUnit(i);
                    assertTrue(e.hitPoints > 0);
                    assertTrue(e.posX + e.width <= map.mapWidthPx && e.posY + e.height <= map.mapHeightPx);
                    assertTrue(map.canPlaceUnit(e, 0, 0, false));
                    if(e instanceof Unit) {
                        base |= e.type == 0 && !((Unit) e).hostile;
                        ore |= e.type == 5;
                        factory |= e.type == 2 && ((Unit) e).hostile;
                    }
                }
                assertTrue("map " + level + " mission " + m, base && ore && factory);
            }
        }
    }
}
