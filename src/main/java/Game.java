/*
 * Runs one mission: it loads the map, sorts the mission's entities into side lists and plays them
 * one 50 ms tick at a time. GameCanvas feeds keyPressed and keyReleased, calls update() as its
 * loop and draw() to paint; tick, draw and the key handlers are synchronized on this object, so a
 * key never lands halfway through a tick or a frame. Keys only move the cursor or record orders,
 * selections and the answer, and tick applies them. Per tick, the path queues and entities run
 * first, then the shots are moved and resolved. Dead entities are removed last, after all damage
 * is in.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The board of one mission: the map, the entities of both sides, the shots, the cursor, the action
 * strip and the messages. GameCanvas hands it the game screen's keys, runs update() as its loop
 * and paints it with draw().
 */
public class Game {
    
    public GameCanvas canvas;
    public BattleMap map;
    public ItemStrip strip;
    /**
     * Credits of the player; set from the mission and charged or refunded by builds and cancels,
     * as the tests trace.
     */
    public int gold;
    
    public String[] labels =
    {
        "攻击", "矿场", "军工厂", "炮塔", "围墙", "拆除", "移动", "警戒", "采矿", "采矿车",
        "轻型坦克", "中型坦克", "重型坦克", "取消"
    };
    /**
     * Only entries 0 and 15 are set: tick shows 0 as the question on a won mission, and a build
     * the player cannot pay for shows 15.
     */
    public String[] messages = new String[16];
    
    // The player's and the enemy's buildings (Unit), the ore, the map units of each side, and the
    // shots of each side.
    public Vector playerUnits = new Vector();
    public Vector enemyUnits = new Vector();
    public Vector neutralUnits = new Vector();
    public Vector playerMapUnits = new Vector();
    public Vector enemyMapUnits = new Vector();
    public Vector sprites = new Vector();
    public Vector hostileSprites = new Vector();
    /**
     * Holds the same Vector objects as the fields above, so clearing or walking this array touches
     * them; onAreaRevealed relies on indices 3 and 4 being the two map-unit lists.
     */
    private Vector[] entityLists = {playerUnits, enemyUnits, neutralUnits, playerMapUnits, enemyMapUnits};
    Vector explosions = new Vector();
    
    public EventQueue playerPathQueue;
    public EventQueue enemyPathQueue;
    
    public Object savedState;
    public int mission;
    public int level;
    
    /**
     * The player's entity the fire key last picked, or null; removeEntity clears it when that
     * entity goes.
     */
    Entity selection;
    int cursorX;
    int cursorY;
    boolean minimap = false;
    TextPanel briefing;
    String message;
    boolean ask;
    private long messageTime;
    private int answer;
    /**
     * The direction key held down, or 0; tick replays it every 150 ms until keyReleased clears it.
     */
    private int heldKey;
    private long heldTime;
    private long lastTick;
    
    public Game(GameCanvas canvas) {
        this.canvas = canvas;
        // Sized to the canvas; the view size the map derives from it is what draw clips the grid
        // to.
        map = new BattleMap(this, canvas.width, canvas.height, 3);
        strip = new ItemStrip(this);
        playerPathQueue = new EventQueue(map);
        enemyPathQueue = new EventQueue(map);
        messages[0] = "任务完成！继续下一个任务吗？";
        messages[15] = "资金不足！";
    }
    
    /**
     * Loads /map<level>.dat and puts mission number mission (both from 1) on the board, then shows
     * its briefing.
     */
    public void startMission(int level, int mission) throws IOException {
        // The whole resource is copied into memory first because loadMap takes a byte array and an
        // offset.
        InputStream in = getClass().getResourceAsStream("/map" + level + ".dat");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for(int b = in.read(); b != -1; b = in.read())
            data.write(b);
        in.close();
        
        // Everything from a previous mission is dropped before loading, including a pending
        // question, the held key and the selection, so nothing carries over into nextMission.
        for(int i = 0; i < entityLists.length; i++)
            entityLists[i].removeAllElements();
        sprites.removeAllElements();
        hostileSprites.removeAllElements();
        explosions.removeAllElements();
        selection = null;
        strip.setTarget(null);
        message = null;
        ask = false;
        heldKey = 0;
        
        map.reset(false);
        map.loadMap(data.toByteArray(), 0);
        map.setMissionText(level - 1);
        BattleMap.Mission m = map.getMission(mission);
        this.level = level;
        this.mission = mission;
        gold = m.credits;
        
        Unit base = null;
        for(int i = 0; i < m.getUnitCount(); i++) {
            Entity e = m.getUnit(i);
            Vector side;
            // Type 5 is ore and belongs to no side; type 100 is an enemy map unit and any type
            // above 100 a player map unit; other types are buildings whose hostile flag picks the
            // side.
            if(e.type == 5)
                side = neutralUnits;
            else if(e.type == 100)
                side = enemyMapUnits;
            else if(e.type > 100)
                side = playerMapUnits;
            else
                side = ((Unit) e).hostile ? enemyUnits : playerUnits;
            side.addElement(e);
            // Buildings mark their ground taken; ore is left out, and removeEntity frees the same
            // ground with true.
            if(e instanceof Unit && e.type != 5)
                map.setOccupied(e, false);
            // 30 px buildings reveal 4 quarters around them, 15 px parts and units 2.
            if(side == playerUnits || side == playerMapUnits)
                map.revealArea(e.posX, e.posY, e.width / 15 * 2);
            // The player's type-0 building is the base the cursor starts on; a mission needs one,
            // since base is dereferenced below.
            if(side == playerUnits && e.type == 0)
                base = (Unit) e;
        }
        // Done after every unit is in its list, because each wall looks for neighbours among the
        // walls of its own side.
        joinWalls(playerUnits);
        joinWalls(enemyUnits);
        
        // With the base at 60 the cursor starts at 67, the point the tests select the base with.
        cursorX = base.posX + 7;
        cursorY = base.posY + 7;
        map.scrollTo(cursorX, cursorY);
        
        briefing = new TextPanel(this, m.name, GameCanvas.wrapText(m.description, canvas.width - 28, GameCanvas.font),
            10, 20, canvas.width - 20, canvas.height - 60, 0x000000, 0xFFFFFF, 0);
    }
    
    /**
     * One tick of the world, paced to about 50 ms since the last one.
     */
    public void update() {
        // Sleeps only for what is left of 50 ms since the last tick, so a slow frame is not slowed
        // further; when more than 50 ms have passed it does not sleep at all.
        long wait = 50 - (System.currentTimeMillis() - lastTick);
        if(wait > 0) {
            try {
                Thread.sleep(wait);
            }
            catch(InterruptedException e) {}
        }
        lastTick = System.currentTimeMillis();
        tick(lastTick);
    }
    
    synchronized void tick(long now) {
        // A held direction key repeats once it has been down more than 150 ms, through the same
        // keyPressed path as a real press.
        if(heldKey != 0 && now - heldTime > 150) {
            keyPressed(heldKey);
            heldTime = now;
        }
        // The won mission's question waits for its answer; the briefing holds the world too.
        if(ask) {
            // Key 3 goes on to the next mission and key 1 returns to the menu; any other key is
            // cleared and the question stays up.
            if(answer == Canvas.KEY_NUM3)
                nextMission();
            else if(answer == Canvas.KEY_NUM1)
                canvas.setState(canvas.stateMenu);
            answer = 0;
            return;
        }
        if(briefing != null)
            return;
        // Expiry is checked only past the ask and briefing returns, so a question never times out
        // and a message's time does not run while the briefing is open.
        if(message != null && now - messageTime > 3000)
            message = null;
        
        playerPathQueue.process(1);
        enemyPathQueue.process(1);
        for(int l = 0; l < entityLists.length; l++) {
            // Walking down from the starting size means entities appended during this pass are
            // first updated on the next tick.
            for(int i = entityLists[l].size() - 1; i >= 0; i--) {
                Entity e = (Entity) entityLists[l].elementAt(i);
                if(e instanceof Unit)
                    ((Unit) e).update(now);
                else
                    ((MapUnit) e).update(now);
            }
        }
        // The player's shots can only hit the enemy lists and hostile shots only the player lists;
        // ore is never a target.
        moveShots(sprites, enemyUnits, enemyMapUnits, now);
        moveShots(hostileSprites, playerUnits, playerMapUnits, now);
        for(int i = explosions.size() - 1; i >= 0; i--) {
            if(!((Animation) explosions.elementAt(i)).advance(now))
                explosions.removeElementAt(i);
        }
        // Death is handled here, after all shots, so an entity killed this tick is gone before the
        // win and loss checks; walking backwards keeps removeElement from skipping the next entry.
        for(int l = 0; l < entityLists.length; l++) {
            for(int i = entityLists[l].size() - 1; i >= 0; i--) {
                Entity e = (Entity) entityLists[l].elementAt(i);
                if(!e.alive)
                    removeEntity(e);
            }
        }
        strip.update(now);
        
        // The mission is won when no enemy building is left, even if enemy map units remain; the
        // question appears once, because ask makes every later tick return early until answered.
        if(enemyUnits.isEmpty())
            showMessage(messages[0], true);
        else if(playerUnits.isEmpty() && playerMapUnits.isEmpty())
            canvas.setState(canvas.stateLose);
    }
    
    /**
     * Moves each shot and lets it hit the first entity of the other side that holds its centre.
     */
    private void moveShots(Vector shots, Vector units, Vector mapUnits, long now) {
        // Backwards so a spent shot can be removed in place.
        for(int i = shots.size() - 1; i >= 0; i--) {
            AnimatedSprite shot = (AnimatedSprite) shots.elementAt(i);
            shot.move(now);
            // The hit point is the shot's centre, e.g. a 4 px shot at posX 100 tests x = 102, and
            // map units are tried before buildings.
            Entity hit = findTarget(mapUnits, units, shot.posX + shot.width / 2, shot.posY + shot.height / 2);
            // A shot that died in move() hits nothing and is only removed below.
            if(shot.alive && hit != null) {
                shot.alive = false;
                if(hit instanceof Unit)
                    ((Unit) hit).takeDamage(shot.damage);
                else
                    ((MapUnit) hit).onHit(shot);
                // The 30 px explosion centres on the shot while the target survives and on the
                // target once it is destroyed.
                Entity at = hit.alive ? shot : hit;
                Animation bang = new Animation(this, at.posX + at.width / 2 - 15, at.posY + at.height / 2 - 15, 1, 8, 60, 3);
                bang.setActive(true);
                explosions.addElement(bang);
            }
            if(!shot.alive)
                shots.removeElementAt(i);
        }
    }
    
    private void nextMission() {
        int next = mission + 1;
        int nextLevel = level;
        // After the last mission of a level, mission 1 of the next level follows; with no map file
        // for that level the game is won.
        if(next > map.getMissionCount()) {
            next = 1;
            nextLevel++;
        }
        try {
            if(getClass().getResourceAsStream("/map" + nextLevel + ".dat") == null)
                canvas.setState(canvas.stateWin);
            else
                startMission(nextLevel, next);
        }
        catch(IOException e) {
            // An unreadable next map returns to the menu instead of leaving the board half loaded.
            canvas.setState(canvas.stateMenu);
        }
    }
    
    /**
     * Paints the whole view: ground, entities, shots, explosions, the placement preview, fog,
     * cursor, strip, minimap and the briefing or message on top.
     */
    public synchronized void draw(Graphics g) {
        g.setClip(0, 0, canvas.width, canvas.height);
        g.setColor(0);
        g.fillRect(0, 0, canvas.width, canvas.height);
        // Marks the rectangle in view, at the map's static scroll offsets, with markVisible before
        // the tiles are painted; removeEntity marks a removed entity's rectangle the same way.
        BattleMap.markVisible(BattleMap.offsetX, BattleMap.offsetY, map.viewWidth, map.viewHeight);
        // Refreshed on every frame, so map units appear and vanish with the fog without waiting
        // for a tick.
        onAreaRevealed();
        map.paintTiles(g);
        for(int l = 0; l < entityLists.length; l++) {
            for(int i = 0; i < entityLists[l].size(); i++) {
                Entity e = (Entity) entityLists[l].elementAt(i);
                // Every entity, shot and the strip are flagged dirty, so all of them are repainted
                // on every frame.
                e.dirty = true;
                if(e instanceof Unit)
                    ((Unit) e).draw(g);
                else
                    ((MapUnit) e).paint(g);
            }
        }
        // One index walks both shot lists: below sprites.size() it reads sprites, above it
        // hostileSprites shifted down by that size.
        for(int i = 0; i < sprites.size() + hostileSprites.size(); i++) {
            AnimatedSprite shot = (AnimatedSprite) (i < sprites.size() ? sprites.elementAt(i) : hostileSprites.elementAt(i - sprites.size()));
            shot.dirty = true;
            shot.paint(g);
        }
        for(int i = 0; i < explosions.size(); i++)
            ((Animation) explosions.elementAt(i)).render(g);
        if(selection instanceof Unit) {
            Unit builder = (Unit) selection;
            // Shows the building a busy base is about to place, snapped to the 15 px grid under
            // the cursor: cursor 97 gives 90; once placing has begun the preview is no longer
            // drawn.
            if(builder.pending instanceof Unit && !builder.placing) {
                builder.pending.posX = cursorX / 15 * 15;
                builder.pending.posY = cursorY / 15 * 15;
                builder.pending.dirty = true;
                ((Unit) builder.pending).draw(g);
            }
        }
        // The grid is clipped to the map view so it does not cover the strip.
        g.setClip(0, 0, map.viewWidth, map.viewHeight);
        map.paintGrid(g);
        g.setClip(0, 0, canvas.width, canvas.height);
        // The crosshair is drawn at map coordinates minus the scroll offset.
        g.drawImage(canvas.crosshairImage, cursorX - BattleMap.offsetX, cursorY - BattleMap.offsetY, Graphics.HCENTER | Graphics.VCENTER);
        strip.dirty = true;
        strip.paint(g);
        g.setClip(0, 0, canvas.width, canvas.height);
        if(minimap)
            map.paintMinimap(g, canvas.width - map.getPixelWidth() - 4, 4);
        if(briefing != null) {
            briefing.paint(g);
            g.setClip(0, 0, canvas.width, canvas.height);
        }
        else if(message != null)
            drawMessage(g, message, ask);
    }
    
    /**
     * The game screen's keys, as GameCanvas passes them on.
     */
    public synchronized void keyPressed(int keyCode) {
        // Both the game-action mapping and the number keys drive the same moves, so 2, 4, 6, 8 and
        // 5 work like the arrow and fire keys.
        int action = canvas.getGameAction(keyCode);
        boolean fire = action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5;
        int dx = 0;
        int dy = 0;
        if(action == Canvas.UP || keyCode == Canvas.KEY_NUM2)
            dy = -1;
        else if(action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
            dy = 1;
        else if(action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
            dx = -1;
        else if(action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
            dx = 1;
        if(dx != 0 || dy != 0) {
            // Held until keyReleased: update repeats it.
            heldKey = keyCode;
            heldTime = System.currentTimeMillis();
        }
        
        // While a question is open every key only becomes the answer, which tick reads on its next
        // pass.
        if(ask) {
            answer = keyCode;
        }
        else if(briefing != null) {
            if(dy < 0)
                briefing.scrollUp();
            else if(dy > 0)
                briefing.scrollDown();
            else if(fire || keyCode == -7) {
                briefing.release();
                briefing = null;
            }
        }
        else if(dx != 0 || dy != 0) {
            // The cursor moves one 15 px cell, and each axis stays within the map's pixel size on
            // its own, so at an edge the other axis still moves.
            int x = cursorX + dx * 15;
            int y = cursorY + dy * 15;
            if(x >= 0 && x < map.mapWidthPx)
                cursorX = x;
            if(y >= 0 && y < map.mapHeightPx)
                cursorY = y;
            map.scrollTo(cursorX, cursorY);
        }
        else if(fire) {
            // The player's buildings are searched before the player's map units.
            Entity own = findTarget(playerUnits, playerMapUnits, cursorX, cursorY);
            // Firing on the selected entity again falls through to its own action below, which is
            // how the tests cancel a busy base or an unfinished building.
            if(own != null && own != selection) {
                if(selection != null)
                    selection.setActive(false);
                selection = own;
                own.setActive(true);
                strip.setTarget(own);
                // A building that has just been picked is also given the strip's current action at
                // the cursor.
                if(own instanceof Unit)
                    ((Unit) own).spawnChild(strip.current(), cursorX, cursorY);
            }
            else if(selection instanceof Unit)
                ((Unit) selection).handleEvent(strip.current(), cursorX, cursorY);
            else if(selection != null) {
                Entity target = findTarget(enemyUnits, enemyMapUnits, cursorX, cursorY);
                // With no enemy under the cursor, ore is tried, passing the neutral list as both
                // of findTarget's lists.
                if(target == null)
                    target = findTarget(neutralUnits, neutralUnits, cursorX, cursorY);
                if(target != null)
                    ((MapUnit) selection).issueTargetOrder(strip.current(), target);
                else
                    ((MapUnit) selection).issueOrder(strip.current(), cursorX, cursorY);
            }
        }
        else if(keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM9) {
            if(keyCode == Canvas.KEY_NUM7)
                strip.previous();
            else
                strip.next();
            // Stepping the strip on a selected building also calls spawnChild with the new action
            // at the cursor.
            if(selection instanceof Unit)
                ((Unit) selection).spawnChild(strip.current(), cursorX, cursorY);
        }
        else if(keyCode == Canvas.KEY_NUM0)
            minimap = !minimap;
        else if(keyCode == -7 && selection != null) {
            selection.setActive(false);
            selection = null;
            strip.setTarget(null);
        }
    }
    
    public synchronized void keyReleased(int keyCode) {
        // Only the held direction key stops the repeat; releasing another key leaves it running.
        if(keyCode == heldKey)
            heldKey = 0;
    }
    
    /**
     * Clips to the rectangle and fills it with the ground colour, so a tile or sprite can be drawn
     * inside it.
     */
    public void drawBackground(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(0x999966);
        g.fillRect(x, y, w, h);
    }
    
    public void drawBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        // Two outlines 2 px apart: for w = 100 the outer spans columns 0 to 99 and the inner 2 to
        // 97.
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }
    
    /**
     * A centred box with the text; with ask, the choices of keys 1 (no) and 3 (yes) below it.
     */
    public void drawMessage(Graphics g, String text, boolean ask) {
        String[] lines = GameCanvas.wrapText(text, canvas.width - 32, GameCanvas.font);
        int lineHeight = GameCanvas.fontHeight + 2;
        // For example, with two text lines, a lineHeight of 16 and ask set, h = 3 * 16 + 12 = 60,
        // centred on the canvas height.
        int h = (lines.length + (ask ? 1 : 0)) * lineHeight + 12;
        int y = (canvas.height - h) / 2;
        g.setClip(0, 0, canvas.width, canvas.height);
        g.setColor(0x000000);
        g.fillRect(10, y, canvas.width - 20, h);
        drawBox(g, 10, y, canvas.width - 20, h, 0xCB0000);
        g.setColor(0xFFFFFF);
        for(int i = 0; i < lines.length; i++)
            g.drawString(lines[i], canvas.width / 2, y + 6 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        if(ask) {
            g.drawString("1 否", 16, y + 6 + lines.length * lineHeight, Graphics.TOP | Graphics.LEFT);
            g.drawString("3 是", canvas.width - 16, y + 6 + lines.length * lineHeight, Graphics.TOP | Graphics.RIGHT);
        }
    }
    
    /**
     * Shows the text over the view for three seconds, or with ask until it is answered.
     */
    public void showMessage(String text, boolean ask) {
        message = text;
        this.ask = ask;
        // Any answer left over is cleared so that an earlier key cannot reply to the new question.
        answer = 0;
        // tick clears the message after 3000 ms from this time, unless ask keeps it up.
        messageTime = System.currentTimeMillis();
    }
    
    /**
     * Takes the entity out of its list, off the map, out of the selection and the strip.
     */
    public void removeEntity(Entity e) {
        // The entity is dropped from every list, so the caller need not know its side.
        for(int i = 0; i < entityLists.length; i++)
            entityLists[i].removeElement(e);
        // Frees the ground startMission marked taken, which lets a building be placed there again.
        if(e instanceof Unit && e.type != 5)
            map.setOccupied(e, true);
        if(e == selection) {
            selection = null;
            strip.setTarget(null);
        }
        // When a wall goes its neighbours rejoin, so an end wall loses its link to it.
        if(e.type == 6) {
            joinWalls(playerUnits);
            joinWalls(enemyUnits);
        }
        // The marked rectangle reaches 8 px above the entity as well as over it.
        BattleMap.markVisible(e.posX, e.posY - 8, e.width, e.height + 8);
    }
    
    /**
     * The first live entity of a, then of b, that holds the point.
     */
    public Entity findTarget(Vector a, Vector b, int x, int y) {
        // One index runs over a, then b; passing the same list twice only searches it twice and
        // returns the same first match.
        for(int i = 0; i < a.size() + b.size(); i++) {
            Entity e = (Entity) (i < a.size() ? a.elementAt(i) : b.elementAt(i - a.size()));
            if(e.alive && e.containsPoint(x, y))
                return e;
        }
        return null;
    }
    
    /**
     * Map units show where the ground is revealed and in view.
     */
    public void onAreaRevealed() {
        // Only the two map-unit lists, from index 3 on, change visibility with the fog; buildings
        // and ore keep theirs.
        for(int l = 3; l < entityLists.length; l++) {
            for(int i = 0; i < entityLists[l].size(); i++) {
                Entity e = (Entity) entityLists[l].elementAt(i);
                e.visible = map.isAreaClear(e);
            }
        }
    }
    
    /**
     * Joins the walls of the list: each wall's direction is the frame that matches its
     * neighbouring walls.
     */
    public void joinWalls(Vector units) {
        for(int i = 0; i < units.size(); i++) {
            Unit wall = (Unit) units.elementAt(i);
            if(wall.type != 6)
                continue;
            // Walls are 15 px, so the neighbours are probed 1 px to the left and above and 15 px
            // to the right and below.
            boolean left = isWall(units, wall.posX - 1, wall.posY);
            boolean right = isWall(units, wall.posX + 15, wall.posY);
            boolean up = isWall(units, wall.posX, wall.posY - 1);
            boolean down = isWall(units, wall.posX, wall.posY + 15);
            // A row of walls at x 15, 30 and 45 gives the left one 6 (right only), the middle 0
            // (both sides) and the right one 7 (left only); a wall with no neighbour is also 0.
            wall.direction = left && right ? 0 : up && down ? 1 : down && right ? 2 : down && left ? 3
                : up && right ? 4 : up && left ? 5 : right ? 6 : left ? 7 : down ? 8 : up ? 9 : 0;
            wall.dirty = true;
        }
    }
    
    private boolean isWall(Vector units, int x, int y) {
        Entity e = findTarget(units, units, x, y);
        return e != null && e.type == 6;
    }
}
