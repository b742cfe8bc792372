/*
 * Draws a strip of up to three item icons along the bottom of the screen for the current target,
 * with a movable cursor, a short-lived text label for the selected item, and a five-digit gold
 * counter. setTarget loads the item codes from the entity. next and previous move the cursor and
 * scroll the three-slot window. Each of these three marks the band above the strip on the
 * BattleMap, sets dirty and restarts the label timer. paint draws the label while it is flashing
 * but redraws the strip only when dirty; update turns the label off two seconds after the last
 * move.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemStrip {
    
    private Game game;
    /**
     * Index into items of the selected code; setTarget resets it to 0.
     */
    private int cursor;
    /**
     * Index of the item shown in the leftmost slot; next and previous keep it between cursor - 2
     * and cursor, so the cursor is always in one of the three visible slots.
     */
    private int scrollOffset;
    
    /**
     * Public, so other code can force a strip redraw; paint clears it once it has drawn.
     */
    public boolean dirty;
    private boolean flashing;
    /**
     * Time of the last setTarget, next or previous, compared against the time passed to update.
     */
    private long lastMoveTime;
    
    /**
     * When true, the gold counter is drawn even while a target is set.
     */
    private boolean wideScreen = false;
    
    private Entity target;
    /**
     * Item codes of the current target, or null when there is none.
     */
    private int[] items;
    
    public ItemStrip(Game game) {
        this.game = game;
        cursor = 0;
        scrollOffset = 0;
        wideScreen = game.canvas.width > 93;
        dirty = true;
    }
    
    /**
     * Returns the selected item code, or -1 when no target is set.
     */
    public int current() {
        if (items == null) {
            return -1;
        }
        return items[cursor];
    }
    
    public void paint(Graphics g) {
        if (items != null && flashing) {
            String name = itemLabel();
            game.canvas.drawOutlinedText(g, name, 3, game.canvas.bottomY - GameCanvas.fontHeight, Graphics.LEFT | Graphics.TOP,
                    0x000000, 0xffffff);
        }
        if (!dirty) {
            return;
        }
        dirty = false;
        
        // Limits drawing to the 18-pixel band that starts at bottomY.
        g.setClip(0, game.canvas.bottomY, game.canvas.width, 18);
        g.setColor(0x980000);
        g.fillRect(0, game.canvas.bottomY, game.canvas.width, 18);
        g.setColor(0xff0000);
        g.drawLine(0, game.canvas.bottomY, game.canvas.width, game.canvas.bottomY);
        // draw the visible action slots
        if (items != null) {
            // Draws min(3, items.length) slots, with slot i showing item i + scrollOffset; with 5
            // items and the cursor on 4, scrollOffset is 2 and the slots show items 2, 3 and 4.
            for (int i = 0; i < (3 > items.length ? items.length : 3); i++) {
                int ix = 0;
                int iy = 0;
                Image iconsImage = game.canvas.actIconsImage;
                // Chooses the 15-pixel cell for the code. Codes 6 to 9 take unitsImage at x 15 on
                // different rows, and the rest take actIconsImage at row 0. An unlisted code keeps
                // the cell at (0, 0).
                switch (items[i + scrollOffset]) {
                    case 0:
                        ix = 0;
                        break;
                    case 1:
                        ix = 15;
                        break;
                    case 2:
                        ix = 30;
                        break;
                    case 3:
                        ix = 45;
                        break;
                    case 4:
                        ix = 60;
                        break;
                    case 5:
                        ix = 105;
                        break;
                    case 6:
                        iconsImage = game.canvas.unitsImage;
                        ix = 15;
                        iy = 60;
                        break;
                    case 7:
                        iconsImage = game.canvas.unitsImage;
                        ix = 15;
                        iy = 15;
                        break;
                    case 8:
                        iconsImage = game.canvas.unitsImage;
                        ix = 15;
                        iy = 30;
                        break;
                    case 9:
                        iconsImage = game.canvas.unitsImage;
                        ix = 15;
                        iy = 45;
                        break;
                    case 10:
                        ix = 150;
                        break;
                    case 50:
                        ix = 75;
                        break;
                    case 51:
                        ix = 90;
                        break;
                    case 52:
                        ix = 105;
                        break;
                    case 53:
                        ix = 120;
                        break;
                    case 54:
                        ix = 60;
                        break;
                }
                int bgColor;
                if (i + scrollOffset == cursor) {
                    bgColor = 0xeebb22;
                } else {
                    bgColor = 0xeebb22;
                }
                // The 15x15 clip at x = i * 16 + 1 lets the whole sheet be drawn shifted by -ix,
                // -iy so only one cell shows; slot 1 with code 2 clips at x 17 and draws the sheet
                // at 17 - 30 = -13.
                g.setClip(i * 16 + 1, game.canvas.bottomY + 2, 15, 15);
                g.setColor(bgColor);
                g.fillRect(i * 16 + 1, game.canvas.bottomY + 2, 15, 15);
                g.drawImage(iconsImage, i * 16 + 1 - ix, game.canvas.bottomY + 2 - iy, Graphics.LEFT | Graphics.TOP);
                // Every slot except the selected one gets the actIconsImage cell at x 135 drawn
                // over it.
                if (i + scrollOffset != cursor) {
                    g.drawImage(game.canvas.actIconsImage, i * 16 + 1 - 135, game.canvas.bottomY + 2, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // The counter is hidden only on narrow screens while a target is set.
        if (wideScreen || target == null) {
            // zero-padded five-digit credits
            g.setClip(0, game.canvas.bottomY, game.canvas.width, 18);
            g.setColor(0xd0d0d0);
            // Pads, then keeps the last five characters: gold 42 gives "0000042", then "00042";
            // gold above 99999 shows only its last five digits.
            String s = "00000" + game.gold;
            s = s.substring(s.length() - 5);
            g.drawString(s, game.canvas.width - GameCanvas.font.stringWidth(s) - 2, game.canvas.bottomY + 5, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    /**
     * Maps the selected code to a game.labels entry; a code not listed returns an empty string.
     */
    private String itemLabel() {
        if (items == null || cursor == -1) {
            return "";
        }
        String name = "";
        switch (items[cursor]) {
            case 0:
                name = game.labels[1];
                break;
            case 1:
                name = game.labels[2];
                break;
            case 2:
                name = game.labels[4];
                break;
            case 3:
                name = game.labels[3];
                break;
            case 4:
                name = game.labels[5];
                break;
            case 5:
                name = game.labels[0];
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                // Codes 6 to 10 map to labels 9 to 13, so code 8 gives labels[11].
                name = game.labels[9 + (items[cursor] - 6)];
                break;
            case 50:
                name = game.labels[6];
                break;
            case 51:
                name = game.labels[7];
                break;
            case 52:
                name = game.labels[0];
                break;
            case 53:
                name = game.labels[8];
                break;
            case 54:
                name = game.labels[5];
                break;
        }
        return name;
    }
    
    /**
     * Replaces the item list, puts the cursor and window back at the first item, and starts the
     * label.
     */
    public void setTarget(Entity target) {
        this.target = target;
        if (target != null) {
            // Types below 100 take their list from the Unit actions; others use the AttackerUnit
            // commands.
            if (target.type < 100) {
                items = ((Unit) target).getActions();
            } else {
                items = ((AttackerUnit) target).commands;
            }
        } else {
            items = null;
        }
        cursor = 0;
        scrollOffset = 0;
        BattleMap.markVisible(BattleMap.offsetX, BattleMap.offsetY + game.canvas.bottomY - 15, game.canvas.width, 15);
        dirty = true;
        flashing = true;
        lastMoveTime = System.currentTimeMillis();
    }
    
    /**
     * Advances at most one item and stops at the last. When the cursor would pass the rightmost
     * slot, the window scrolls: cursor 3 with scrollOffset 0 gives cursor - scrollOffset = 3, so
     * scrollOffset becomes 1. The redraw and timer restart happen even when the cursor is already
     * at the end.
     */
    public void next() {
        if (items == null) {
            return;
        }
        if (cursor < items.length - 1) {
            cursor++;
            if (cursor - scrollOffset > 2) {
                scrollOffset++;
            }
        }
        BattleMap.markVisible(BattleMap.offsetX, BattleMap.offsetY + game.canvas.bottomY - 15, game.canvas.width, 15);
        dirty = true;
        flashing = true;
        lastMoveTime = System.currentTimeMillis();
    }
    
    /**
     * Mirror of next: stops at item 0 and scrolls the window left when the cursor moves before
     * scrollOffset.
     */
    public void previous() {
        if (items == null) {
            return;
        }
        if (cursor > 0) {
            cursor--;
            if (cursor < scrollOffset) {
                scrollOffset--;
            }
        }
        BattleMap.markVisible(BattleMap.offsetX, BattleMap.offsetY + game.canvas.bottomY - 15, game.canvas.width, 15);
        dirty = true;
        flashing = true;
        lastMoveTime = System.currentTimeMillis();
    }

    /**
     * Compares time with lastMoveTime, which is set from System.currentTimeMillis, so callers
     * should pass a time from the same clock.
     */
    public void update(long time) { 
        if (items != null && flashing) {
            // After two seconds without a move, the label stops and its band above the strip
            // is marked for redraw so it gets erased.
            if (time - lastMoveTime > 2000) {
                lastMoveTime = 0;
                flashing = false;
                BattleMap.markVisible(BattleMap.offsetX, BattleMap.offsetY + game.canvas.bottomY - GameCanvas.fontHeight - 1,
                        game.canvas.width, GameCanvas.fontHeight);
            }
        }
    }
}
