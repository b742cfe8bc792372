/*
 * Holds a grid-based battlefield and answers placement, visibility and drawing questions for it.
 * loadMap reads the cell dimensions, one terrain byte per cell and any mission records that follow
 * from a byte buffer. These fill three static grids (terrain, occupancy, visibility) shared by
 * every instance and by the static markVisible. Each 30-pixel cell is split into four 15-pixel
 * quarters; shapeOf turns a terrain byte into the quarters it blocks, and the placement checks
 * combine that with the occupancy bits kept by setOccupied. revealArea and scrollTo set the
 * revealed and visible bits that paintTiles, paintGrid and paintMinimap read to decide what to
 * draw and what to black out.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BattleMap {

    // Each map cell is split into 2x2 quarters: the low nibble marks occupied quarters,
    // the high nibble marks revealed quarters.
    private static final int[][] bitMasks = {{1, 2}, {4, 8}};
    private static final int[][] flagMasks = {{16, 32}, {64, 128}};

    /**
     * Mission records in the order loadMap read them; setMissionText and getMission address them
     * by that position.
     */
    private Vector missions;
    /**
     * Static, so all instances and the static markVisible see the same grids; each is indexed
     * [row][column] of 30-pixel cells.
     */
    protected static byte[][] terrain;
    protected static byte[][] occupancy;
    protected static byte[][] visibility;
    public int mapWidthPx;
    public int mapHeightPx;
    /**
     * Scroll position: the map pixel shown at the top-left corner of the view.
     */
    public static int offsetX;
    public static int offsetY;
    public int viewWidth;
    public int viewHeight;
    public Game game;
    /**
     * Minimap pixels per map cell, used by getPixelWidth, getPixelHeight and the minimap painters.
     */
    private int tileSize;
    public static int mapRows;
    public static int mapCols;
    private int visibleCols;
    private int visibleRows;

    public BattleMap(Game g, int vw, int vh, int ts) {
        this.game = g;
        this.viewWidth = vw;
        this.viewHeight = vh;
        offsetX = 0;
        offsetY = 0;
        this.tileSize = ts;
        this.missions = new Vector();
        // One extra column covers a partial tile at each edge when the view is scrolled off a
        // 30-pixel boundary; e.g. a width of 176 gives 5 + 1 + 1 = 7.
        this.visibleCols = this.viewWidth / 30 + (this.viewWidth % 30 <= 0 ? 0 : 1) + 1;
        this.visibleRows = this.viewHeight / 30 + (this.viewHeight % 30 <= 0 ? 0 : 1) + 1;
    }

    /**
     * x and y are quarter coordinates (cell = x / 2, quarter = x % 2). Returns -1 when the spot is
     * off the map, blocked by terrain or occupied; otherwise it returns the cost. In quarter mode
     * only the one quarter is tested and the cost is 10, or 14 when bld is set. In whole-cell mode
     * the cell must have no blocked or occupied quarter, and the cost is 20, or 28.
     */
    public int checkPlacement(int x, int y, boolean quarter, boolean bld) {
        int cost = -1;
        if (x < 0 || x / 2 > mapCols - 1 || y < 0 || y / 2 > mapRows - 1) {
            return -1;
        }
        int[][] type = this.shapeOf(terrain[y / 2][x / 2]);
        if (quarter) {
            if (type[y % 2][x % 2] == 1) {
                return -1;
            }
            cost = bld ? 14 : 10;
            if ((occupancy[y / 2][x / 2] & bitMasks[y % 2][x % 2]) != 0) {
                return -1;
            }
        } else {
            if (type[0][0] + type[0][1] + type[1][0] + type[1][1] > 0) {
                return -1;
            }
            cost = bld ? 28 : 20;
            if ((occupancy[y / 2][x / 2] & bitMasks[0][0]) != 0 || (occupancy[y / 2][x / 2] & bitMasks[0][1]) != 0 || (occupancy[y / 2][x / 2] & bitMasks[1][0]) != 0 || (occupancy[y / 2][x / 2] & bitMasks[1][1]) != 0) {
                return -1;
            }
        }
        return cost;
    }

    /**
     * Centres the view on map pixel (x, y), clamping it to 0..map size - view size - 1. An axis
     * whose coordinate is not strictly inside the map keeps its offset. Example: map 600 wide,
     * view 176, x 580 gives 492, clamped to 423. The upper clamp runs first, so a map narrower
     * than the view ends at 0.
     */
    public boolean scrollTo(int x, int y) {
        int ox = offsetX;
        int oy = offsetY;
        if (x > 0 && x < mapWidthPx - 1) {
            ox = x - this.viewWidth / 2;
            if (ox > mapWidthPx - viewWidth - 1) {
                ox = mapWidthPx - viewWidth - 1;
            }
            if (ox < 0) {
                ox = 0;
            }
        }
        if (y > 0 && y < mapHeightPx - 1) {
            oy = y - this.viewHeight / 2;
            if (oy > mapHeightPx - viewHeight - 1) {
                oy = mapHeightPx - viewHeight - 1;
            }
            if (oy < 0) {
                oy = 0;
            }
        }
        // Returning false without touching the visibility grid lets callers skip a redraw when
        // nothing moved.
        if (ox == offsetX && oy == offsetY) {
            return false;
        }
        offsetX = ox;
        offsetY = oy;
        markVisible(offsetX, offsetY, this.viewWidth, this.viewHeight);
        return true;
    }

    /**
     * Takes map pixels; returns false off the map or on a terrain-blocked quarter, and with
     * includeStatic also on an occupied quarter.
     */
    public boolean isCellClear(int x, int y, boolean includeStatic) {
        int sub_y = y / 15;
        int sub_x = x / 15;
        if (x < 0 || y < 0 || x > mapWidthPx - 1 || y > mapHeightPx - 1 || sub_y / 2 > mapRows - 1 || sub_x / 2 > mapCols - 1) {
            return false;
        }
        if (this.shapeOf(terrain[sub_y / 2][sub_x / 2])[sub_y % 2][sub_x % 2] != 0) {
            return false;
        }
        if (includeStatic) {
            return (occupancy[sub_y / 2][sub_x / 2] & bitMasks[sub_y % 2][sub_x % 2]) == 0;
        }
        return true;
    }

    /**
     * Only the four corner pixels of the shifted bounding box are tested, each through
     * isCellClear.
     */
    public boolean canPlaceUnit(Entity u, int offX, int offY, boolean includeStatic) {
        int x = u.posX + offX;
        int y = u.posY + offY;
        return this.isCellClear(x, y, includeStatic)
            && this.isCellClear(x + u.width - 1, y, includeStatic)
            && this.isCellClear(x, y + u.height - 1, includeStatic)
            && this.isCellClear(x + u.width - 1, y + u.height - 1, includeStatic);
    }

    /**
     * Returns a 2x2 [row][column] array where 1 marks a blocked quarter. Values 4, 8, 10 and 2
     * leave one corner open: top-right, bottom-left, bottom-right and top-left in that order.
     * Values 3, 5, 6, 7 and 9 block all four quarters, and every other value blocks none.
     */
    private int[][] shapeOf(int shape) {
        int[][] cells = new int[2][2];
        switch (shape) {
            case 4:
                cells[0][0] = 1;
                cells[1][0] = 1;
                cells[1][1] = 1;
                break;
            case 8:
                cells[0][0] = 1;
                cells[0][1] = 1;
                cells[1][1] = 1;
                break;
            case 10:
                cells[0][0] = 1;
                cells[0][1] = 1;
                cells[1][0] = 1;
                break;
            case 2:
                cells[0][1] = 1;
                cells[1][0] = 1;
                cells[1][1] = 1;
                break;
            case 3:
            case 5:
            case 6:
            case 7:
            case 9:
                cells[0][0] = 1;
                cells[0][1] = 1;
                cells[1][0] = 1;
                cells[1][1] = 1;
                break;
        }

        return cells;
    }

    /**
     * Fails if the unit's corners are blocked or occupied, if its spot is not revealed, or if it
     * collides with any neutral unit or player or enemy map unit.
     */
    public boolean canSpawnAt(Entity u) {
        if (!this.canPlaceUnit(u, 0, 0, true)) {
            return false;
        }
        int x = u.posX / 15;
        int y = u.posY / 15;
        boolean hasVisibility = false;

        // A unit no larger than one quarter needs its own quarter revealed. A larger one only
        // needs the byte of the cell under its top-left corner to be nonzero, which any revealed
        // or occupied bit satisfies.
        if (u.width <= 15 && u.height <= 15) {
            hasVisibility = (occupancy[y / 2][x / 2] & flagMasks[y % 2][x % 2]) != 0;
        } else {
            hasVisibility = occupancy[y / 2][x / 2] != 0;
        }
        if (!hasVisibility) {
            return false;
        }
        for (int i = game.neutralUnits.size() - 1; i >= 0; --i) {
            if (u.collidesWith((Unit)game.neutralUnits.elementAt(i))) {
                return false;
            }
        }
        for (int i = game.playerMapUnits.size() - 1; i >= 0; --i) {
            if (u.collidesWith((MapUnit)game.playerMapUnits.elementAt(i))) {
                return false;
            }
        }
        for (int i = game.enemyMapUnits.size() - 1; i >= 0; --i) {
            if (u.collidesWith((MapUnit)game.enemyMapUnits.elementAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the tiles under the view, starting at the cell that holds offsetX, offsetY. A cell is
     * skipped unless it has a visible bit and at least one revealed quarter. Screen positions are
     * whole multiples of 30, and paintTile shifts them by the scroll remainder.
     */
    public void paintTiles(Graphics g) {
        int cols = BattleMap.offsetX / 30;
        int rows = BattleMap.offsetY / 30;

        for (int j = 0; j < visibleRows; ++j) {
            // Past the last map row nothing more can be drawn, so the clip is restored to the view
            // before returning.
            if (j + rows > mapRows - 1) {
                g.setClip(0, 0, this.viewWidth, this.viewHeight);
                return;
            }
            for (int i = 0; i < visibleCols; ++i) {
                if (i + cols > mapCols - 1
                    || visibility[rows + j][cols + i] == 0
                    || (occupancy[rows + j][cols + i] & 0xF0) == 0) {
                    continue;
                }

                // The terrain byte minus one selects the tile frame.
                this.paintTile(g, (byte) (terrain[rows + j][cols + i] - 1), visibility[rows + j][cols + i], i * 30, j * 30);
            }
        }
    }

    /**
     * Draws the background for the visible quarters of vmask, then the tile sheet placed so frame
     * (cx, cy) lands on the cell. Indices 1..10 pick a frame in a 5-per-row sheet, e.g. 7 gives cx
     * 60, cy 30; any other index uses the frame at 0,0.
     */
    private void paintTile(Graphics g, byte tile, byte vmask, int x, int y) {
        int xx = BattleMap.offsetX % 30;
        int yy = BattleMap.offsetY % 30;
        int cx = 0;
        int cy = 0;
        if (tile > 0 && tile <= 10) {
            cx = tile % 5 * 30;
            cy = tile / 5 * 30;
        }

        // Four visible quarters, or any three, get the full 30x30 background.
        if ((vmask & 15) == 15
            || ((vmask & 1) <= 0 ? 0 : 1) + ((vmask & 2) <= 0 ? 0 : 1) + ((vmask & 4) <= 0 ? 0 : 1) + ((vmask & 8) <= 0 ? 0 : 1) == 3) {
            this.game.drawBackground(g, x - xx, y - yy, 30, 30);
        } else {
            boolean flag = false;
            // Two quarters sharing a side get one half-tile background: top, bottom, left or
            // right.
            if ((vmask & 3) == 3) {
                this.game.drawBackground(g, x - xx, y - yy, 30, 15);
            } else if ((vmask & 12) == 12) {
                this.game.drawBackground(g, x - xx, y - yy + 15, 30, 15);
            } else if ((vmask & 5) == 5) {
                this.game.drawBackground(g, x - xx, y - yy, 15, 30);
            } else if ((vmask & 10) == 10) {
                this.game.drawBackground(g, (x - xx) + 15, y - yy, 15, 30);
            } else {
                // Only one quarter in the top row and one in the bottom remain, such as a diagonal
                // pair (9 or 6) or a single quarter. Each gets its own 15x15 background, and the
                // sheet is drawn between the two draws when both are present.
                if ((vmask & 3) > 0) {
                    this.game.drawBackground(g, (x - xx) + ((vmask & 2) <= 0 ? 0 : 15), y - yy, 15, 15);
                    flag = true;
                }
                if ((vmask & 12) > 0) {
                    if (flag) {
                        g.drawImage(GameCanvas.tilesImage, x - cx - xx, y - cy - yy, Graphics.LEFT | Graphics.TOP);
                    }
                    this.game.drawBackground(g, (x - xx) + ((vmask & 8) <= 0 ? 0 : 15), (y - yy) + 15, 15, 15);
                }
            }
        }
        g.drawImage(GameCanvas.tilesImage, x - cx - xx, y - cy - yy, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Fog overlay: cells with all four quarters revealed stay untouched. Partly revealed cells get
     * a black 15x15 square over each unrevealed quarter, and cells with nothing revealed are
     * filled black as a whole.
     */
    public void paintGrid(Graphics g) {
        int cols = BattleMap.offsetX / 30;
        int rows = BattleMap.offsetY / 30;
        int xx = BattleMap.offsetX % 30;
        int yy = BattleMap.offsetY % 30;
        g.setColor(0);
        for (int j = 0; j < visibleRows; ++j) {
            if (j + rows > mapRows - 1) {
                return;
            }
            for (int i = 0; i < visibleCols; ++i) {
                if (i + cols > mapCols - 1) {
                    continue;
                }
                byte flag = occupancy[j + rows][i + cols];
                if ((flag & 0xF0) == 0xF0) {
                    continue;
                }
                if ((flag & 0xF0) != 0) {
                    for (int k1 = 0; k1 < 2; ++k1) {
                        for (int k2 = 0; k2 < 2; ++k2) {
                            if ((flag & flagMasks[k1][k2]) != 0) {
                                continue;
                            }
                            g.fillRect(30 * i + k2 * 15 - xx, 30 * j + k1 * 15 - yy, 15, 15);
                        }
                    }
                } else {
                    g.fillRect(30 * i - xx, 30 * j - yy, 30, 30);
                }
            }
        }
    }

    /**
     * Directions run clockwise from 0 (up) to 7, as getDirection produces them; 1-3 step right,
     * 5-7 step left, and 0, 4 or any other value give 0.
     */
    public int getDirectionX(int dir) {
        int ddx = 0;
        switch (dir) {
            case 3:
            case 2:
            case 1:
                ddx = 1;
                break;
            case 7:
            case 6:
            case 5:
                ddx = -1;
                break;
        }
        return ddx;
    }

    /**
     * Screen y grows downwards, so 3-5 return +1 and 7, 0 and 1 return -1.
     */
    public int getDirectionY(int dir) {
        int ddy = 0;
        switch (dir) {
            case 5:
            case 4:
            case 3:
                ddy = 1;
                break;
            case 1:
            case 0:
            case 7:
                ddy = -1;
                break;
        }
        return ddy;
    }

    /**
     * Marks revealed a (2*rad+1)-quarter square centred on the quarter holding pixel (x, y),
     * leaving out its four corner quarters and anything off the map. With rad 2 that is 25 - 4 =
     * 21 quarters. With rad 0 the single quarter is also a corner, so nothing is revealed.
     */
    public void revealArea(int x, int y, int rad) {
        int xx = x / 15 - rad;
        int yy = y / 15 - rad;
        boolean revealed = false;
        for (int i = 0; i < rad * 2 + 1; ++i) {
            for (int j = 0; j < rad * 2 + 1; ++j) {
                int x_ = xx + j;
                int y_ = yy + i;
                if (y_ < 0 
                    || y_ >= mapRows * 2 
                    || x_ < 0
                    || x_ >= mapCols * 2
                    || i == 0 && j == 0
                    || i == 0 && j == rad * 2
                    || i == rad * 2 && j == 0) {
                    continue;
                }

                if (i == rad * 2 && j == rad * 2) {
                    continue;
                }
                byte dat = occupancy[y_ / 2][x_ / 2];
                if ((dat & flagMasks[y_ % 2][x_ % 2]) == 0) {
                    revealed = true;
                }
                occupancy[y_ / 2][x_ / 2] = (byte) (dat | flagMasks[y_ % 2][x_ % 2]);
            }
        }

        // The game is told, and a region rad*45 pixels square from (x - 15*rad, y - 15*rad) is
        // marked visible, only when at least one quarter was newly revealed.
        if (revealed) {
            markVisible(x - 15 * rad, y - 15 * rad, rad * 15 * 3, rad * 15 * 3);
            this.game.onAreaRevealed();
        }
    }

    /**
     * Minimap size, not map pixels: columns times tileSize.
     */
    public int getPixelWidth() {
        return mapCols * this.tileSize;
    }

    public int getPixelHeight() {
        return mapRows * this.tileSize;
    }

    /**
     * Fills each cell that has any revealed quarter with one colour. Terrain 3, 5, 6, 7 and 9 are
     * dark green and every other value is khaki. Unrevealed quarters are blacked out later by
     * paintMinimap.
     */
    private void paintTerrain(Graphics g, int x, int y) {
        for (int j = 0; j < mapRows; ++j) {
            for (int i = 0; i < mapCols; ++i) {
                if ((occupancy[j][i] & 0xF0) != 0) {
                    int c;
                    switch (terrain[j][i]) {
                        case 9:
                        case 7:
                        case 6:
                        case 5:
                        case 3:
                            c = 0x006600;
                            break;
                        case 4:
                        case 8:
                        case 10:
                        case 15:
                        case 16:
                        default:
                            c = 0x999966;
                    }
                    if (c > 0) {
                        g.setColor(c);
                        g.fillRect(i * this.tileSize + x, j * this.tileSize + y, this.tileSize, this.tileSize);
                    } else {
                        this.paintShape(g, terrain[j][i], i * this.tileSize + x, j * this.tileSize + y, this.tileSize);
                    }
                }
            }
        }
    }

    public void paintMinimap(Graphics g, int x, int y) {
        // Scale from map pixels to minimap pixels; tileSize 3 gives 10, so a unit at posX 150
        // lands 15 pixels in. tileSize must be 1..30, since a larger one makes this 0 and the
        // divisions below throw.
        int smlDiv = 30 / this.tileSize;
        int halfTile = this.tileSize / 2;

        this.paintTerrain(g, x, y);

        Unit mu = null;
        MapUnit u = null;
        g.setColor(0xFFCC00);
        for (int i = game.neutralUnits.size() - 1; i >= 0; --i) {
            mu = (Unit)game.neutralUnits.elementAt(i);
            g.fillRect(x + mu.posX / smlDiv, y + mu.posY / smlDiv, mu.width / smlDiv, mu.height / smlDiv);
        }

        g.setColor(0xFF0000);
        for (int i = game.enemyMapUnits.size() - 1; i >= 0; --i) {
            u = (MapUnit)game.enemyMapUnits.elementAt(i);
            g.fillRect(x + u.posX / smlDiv, y + u.posY / smlDiv, u.width / smlDiv, u.height / smlDiv);
        }
        for (int i = game.enemyUnits.size() - 1; i >= 0; --i) {
            mu = (Unit)game.enemyUnits.elementAt(i);
            g.fillRect(x + mu.posX / smlDiv, y + mu.posY / smlDiv, mu.width / smlDiv, mu.height / smlDiv);
        }

        g.setColor(0x00FF00);
        for (int i = game.playerMapUnits.size() - 1; i >= 0; --i) {
            u = (MapUnit)game.playerMapUnits.elementAt(i);
            g.fillRect(x + u.posX / smlDiv, y + u.posY / smlDiv, u.width / smlDiv, u.height / smlDiv);
        }
        for (int i = game.playerUnits.size() - 1; i >= 0; --i) {
            mu = (Unit)game.playerUnits.elementAt(i);
            g.fillRect(x + mu.posX / smlDiv, y + mu.posY / smlDiv, mu.width / smlDiv, mu.height / smlDiv);
        }

        // The fog is painted after the unit markers so units on unrevealed ground stay hidden. The
        // +1 on each square closes gaps left by the integer halving of tileSize.
        g.setColor(0);
        for (int j = 0; j < mapRows; ++j) {
            for (int i = 0; i < mapCols; ++i) {
                int flag = occupancy[j][i];

                if ((flag & 240) == 240) {
                    continue;
                }
                if ((flag & 240) != 0) {
                    for (int k1 = 0; k1 < 2; ++k1) {
                        for (int k2 = 0; k2 < 2; ++k2) {
                            if ((flag & flagMasks[k1][k2]) != 0) {
                                continue;
                            }
                            g.fillRect(x + i * this.tileSize + k2 * halfTile, y + j * this.tileSize + k1 * halfTile, halfTile + 1, halfTile + 1);
                        }
                    }
                    continue;
                }
                g.fillRect(x + i * this.tileSize, y + j * this.tileSize, this.tileSize + 1, this.tileSize + 1);
            }
        }

        // Outlines the part of the map the main view currently shows.
        g.setColor(0XD0D0D0);
        g.drawRect(x + offsetX / smlDiv, y + offsetY / smlDiv, this.viewWidth / smlDiv, this.viewHeight / smlDiv);
    }

    /**
     * Colours a tile pixel by pixel, khaki for open ground and dark green for the blocked part.
     * Shapes 4, 8, 10 and 2 are split on a diagonal so the open corner matches shapeOf. Shapes
     * 15-18 draw a diagonal line and 11-14 a half boundary in olive. Other values stay khaki.
     */
    private void paintShape(Graphics g, int shape, int x, int y, int tileSize) {
        int color = 0x999966;
        for (int j = 0; j < tileSize; ++j) {
            for (int i = 0; i < tileSize; ++i) {
                switch (shape) {
                    case 4:
                        color = (i > j) ? 0x999966 : 0x006600;
                        break;
                    case 8:
                        color = (i < j) ? 0x999966 : 0x006600;
                        break;
                    case 10:
                        color = (i > tileSize - 1 - j) ? 0x999966 : 0x006600;
                        break;
                    case 2:
                        color = i < tileSize - j - 1 ? 0x999966 : 0x006600;
                        break;
                    case 18:
                    case 16:
                        color = i != j ? 0x999966 : 0x909000;
                        break;
                    case 13:
                        color = i >= tileSize / 2 - 1 ? 0x999966 : 0x909000;
                        break;
                    case 17:
                    case 15:
                        color = tileSize - i != j ? 0x999966 : 0x909000;
                        break;
                    case 14:
                        color = i <= tileSize / 2 - 1 ? 0x999966 : 0x909000;
                        break;
                    case 12:
                        color = j >= tileSize / 2 - 1 ? 0x999966 : 0x909000;
                        break;
                    case 11:
                        color = j <= tileSize / 2 - 1 ? 0x999966 : 0x909000;
                        break;
                }
                g.setColor(color);
                g.drawLine(x + i, y + j, x + i, y + j);
            }
        }
    }

    /**
     * Gaps are measured edge to edge per axis: centre distance minus both half widths, so
     * overlapping entities give negative gaps. Example: widths 30 at posX 0 and 60 give 60 - 15 -
     * 15 = 30. A candidate needs both gaps below maxRange - 1 and both smaller than the current
     * best, which starts at 1000. Returns null when none qualifies.
     */
    public Entity findNearestUnit(Entity u, Vector units, int maxRange) {
        Entity n = null;
        int dx = 1000;
        int dy = 1000;
        for (int i = units.size() - 1; i >= 0; --i) {
            Entity othr = (Entity) units.elementAt(i);
            int dist_x = Math.abs(u.posX + u.width / 2 - (othr.posX + othr.width / 2)) - u.width / 2 - othr.width / 2;
            int dist_y = Math.abs(u.posY + u.height / 2 - (othr.posY + othr.height / 2)) - u.height / 2 - othr.height / 2;
            if (dist_x >= maxRange - 1 || dist_y >= maxRange - 1 || dist_x >= dx || dist_y >= dy) {
                continue;
            }
            dx = dist_x;
            dy = dist_y;
            n = othr;
        }
        return n;
    }

    /**
     * Converts the sign of the step from (sx, sy) to (dx, dy) into a direction code 0..7. A zero
     * step keeps dir, and a purely upward step leaves it 0. Example: (10,10) to (20,5) gives 1.
     */
    public int getDirection(int dir, int sx, int sy, int dx, int dy) {
        int deltaX = dx - sx;
        int deltaY = dy - sy;

        if (deltaX == 0 && deltaY == 0) {
            return dir;
        }
        else {
            dir = 0;

            if (deltaX > 0) {
                if (deltaY > 0) {
                    dir = 3;
                } else if (deltaY < 0) {
                    dir = 1;
                } else {
                    dir = 2;
                }
            } else if (deltaX < 0) {
                if (deltaY > 0) {
                    dir = 5;
                } else if (deltaY < 0) {
                    dir = 7;
                } else {
                    dir = 6;
                }
            } else {
                if (deltaY > 0) {
                    dir = 4;
                }
            }

            return dir;
        }
    }

    /**
     * Sets, or with erase clears, the occupied bits of the quarters under the entity, from the
     * quarter holding its top-left pixel. The count is width / 15 by height / 15, rounded down.
     * Example: posX 45, width 30 covers quarters 3 and 4, which lie in cells 1 and 2.
     */
    public void setOccupied(Entity u, boolean erase) {
        int col_x = u.posX / 15;
        int col_y = u.posY / 15;
        int cols = u.width / 15;
        int rows = u.height / 15;
        for (int j = 0; j < rows; ++j) {
            for (int i = 0; i < cols; ++i) {
                byte val = occupancy[(col_y + j) / 2][(col_x + i) / 2];
                if (erase) {
                    // XOR with 0xFF makes the complement of the mask, so only this quarter's bit
                    // is cleared and the revealed bits survive.
                    val = (byte) (val & (bitMasks[(col_y + j) % 2][(col_x + i) % 2] ^ 0xFF));
                } else {
                    val = (byte) (val | bitMasks[(col_y + j) % 2][(col_x + i) % 2]);
                }
                occupancy[(col_y + j) / 2][(col_x + i) / 2] = val;
            }
        }
    }

    /**
     * Returns true only when the entity touches at least one cell with a revealed quarter and also
     * overlaps the view rectangle. Cells beyond the map edge are ignored.
     */
    public boolean isAreaClear(Entity u) {
        int x_ = u.posX / 30;
        int columns = (u.posX + u.width - 1) / 30 - x_ + 1;
        int y_ = u.posY / 30;
        int rows = (u.posY + u.height - 1) / 30 - y_ + 1;
        boolean clear = true;
        for (int i = 0; i < columns; ++i) {
            for (int j = 0; j < rows; ++j) {
                if (y_ + j < mapRows
                    && x_ + i < mapCols
                    && (occupancy[y_ + j][x_ + i] & 240) != 0) {
                    clear = false;
                    break;
                }
            }

            if (!clear) {
                break;
            }
        }

        // No revealed cell under the entity means false without testing the view.
        if (clear) {
            return false;
        }
        else {
            return u.overlapsRect(offsetX, offsetY, offsetX + viewWidth, offsetY + viewHeight);
        }
    }

    /**
     * Skips a 4-byte header, then reads the column and row counts as unsigned bytes and one
     * terrain byte per cell, row by row. Example: from 0, a 20x15 map leaves start at 306.
     * Missions are appended rather than replaced, and the returned offset is just past the last
     * record consumed.
     */
    public int loadMap(byte[] map, int start) {
        start = start + 4;
        mapCols = Front.toUnsigned(map[start++]);
        System.out.println("=========== mapUnitWidth: " + mapCols);
        mapRows = Front.toUnsigned(map[start++]);
        System.out.println("=========== mapUnitHeight: " + mapRows);
        mapWidthPx = mapCols * 30;
        mapHeightPx = mapRows * 30;
        offsetX = 0;
        offsetY = 0;
        // The view is shrunk to the map when the map is smaller than the canvas.
        this.viewWidth = mapWidthPx >= this.game.canvas.width ? this.game.canvas.width : mapWidthPx;
        this.viewHeight = mapHeightPx >= this.game.canvas.height ? this.game.canvas.height : mapHeightPx;

        terrain = new byte[mapRows][mapCols];
        occupancy = new byte[mapRows][mapCols];
        visibility = new byte[mapRows][mapCols];

        for (int i = 0; i < mapRows; ++i) {
            for (int j = 0; j < mapCols; ++j) {
                terrain[i][j] = map[start++];
                occupancy[i][j] = 0;
                visibility[i][j] = 0;
            }
        }

        // Stopping before the last byte keeps peekRecordType's two-byte read inside the array.
        while (start < map.length - 1
                && BattleMap.peekRecordType(map, start) == 1) {
            Mission m = new Mission();
            start = m.load(map, start);
            missions.addElement(m);
        }
        return start;
    }

    /**
     * Inner class, so load can hand each entity the outer map's game.
     */
    class Mission {

        public String name;
        public String description;
        public int credits = 0;
        private Vector units;

        public Entity getUnit(int i) {
            return (Entity) units.elementAt(i);
        }

        public int getUnitCount() {
            return units.size();
        }

        public int load(byte[] bytes, int start) {
            start = start + 4;
            this.name = "";
            // Credits are a big-endian 16-bit value after the 4-byte header, e.g. bytes 1 and 44
            // give 300.
            this.credits = Front.toUnsigned(bytes[start]) * 256 + Front.toUnsigned(bytes[start + 1]);
            start = start + 2;
            while (start < bytes.length - 1 && BattleMap.peekRecordType(bytes, start) == 2) {
                Entity u = Entity.create(Entity.readType(bytes, start));
                u.game = BattleMap.this.game;
                start = u.read(bytes, start);
                units.addElement(u);
            }
            return start;
        }

        public Mission() {
            units = new Vector();
        }
    }

    /**
     * Campaign 0 holds four name/description pairs and campaign 1 holds two. Mission i takes
     * entries 2i and 2i + 1, so a campaign outside 0..1 or more missions than pairs throws.
     */
    public void setMissionText(int campaign) {
        String[][] texts = { { "训练", "欢迎进入绝地风暴，你的第一个任务就是摧毁敌军的所有建筑。", "采集资源", "建造采矿厂，随后建造坦克营攻击敌人。", "进攻", "小心你的敌人,他们现在有很多的资源", "撤退", "警告，四周布满了敌军，我们必须撤退后重新建立基地！" },
                { "新战区", "一个新的敌军战区,小心敌军已经在召唤他们的援军。", "奋战", "敌军出动了最精锐的部队准备摧毁你。在敌军行动之前，向敌军发动进攻。" } };
        for (int i = 0; i < missions.size(); ++i) {
            ((Mission)missions.elementAt(i)).name = texts[campaign][i * 2];
            ((Mission)missions.elementAt(i)).description = texts[campaign][i * 2 + 1];
        }
    }

    /**
     * Sets visible bits for every quarter the pixel rectangle touches, both edges included.
     * Example: _x 100, width 60 gives quarters 6..10. Rows below the map and quarters outside it
     * are skipped, and it does nothing before a map is loaded or after reset(true).
     */
    public static void markVisible(int _x, int _y, int width, int height) {
        if (visibility == null) {
            return;
        }
        int x = _x / 15;
        int columns = (_x + width) / 15 - x + 1;
        int y = _y / 15;
        int rows = (_y + height) / 15 - y + 1;
        for (int i = 0; i < rows && y + i <= mapRows * 2 - 1; ++i) {
            if (y + i < 0) {
                continue;
            }
            for (int j = 0; j < columns; ++j) {
                if (x + j > mapCols * 2 - 1 || x + j < 0) {
                    continue;
                }
                visibility[(y + i) / 2][(x + j) / 2] |= bitMasks[(y + i) % 2][(x + j) % 2];
            }
        }
    }

    /**
     * A record starts with marker byte 79 followed by its type byte; anything else reports -1.
     */
    public static byte peekRecordType(byte[] bytes, int start) {
        if (bytes[start] != 79) {
            return -1;
        }
        return bytes[start + 1];
    }

    /**
     * Numbered from 1; a number past the count gives null, while 0 or less throws from elementAt.
     */
    public Mission getMission(int mission) {
        if (mission - 1 < missions.size()) {
            return (Mission) missions.elementAt(mission - 1);
        }
        return null;
    }

    public int getMissionCount() {
        return missions.size();
    }

    /**
     * Walks back to front so removing each mission does not shift the ones still to visit.
     */
    public void reset(boolean resources) {
        for (int i = missions.size() - 1; i >= 0; --i) {
            ((Mission) missions.elementAt(i)).units.removeAllElements();
            ((Mission) missions.elementAt(i)).units = null;
            missions.removeElementAt(i);
        }
        // Dropping the grids also makes markVisible a no-op until the next loadMap.
        if (resources) {
            terrain = null;
            occupancy = null;
            visibility = null;
        }
        Runtime.getRuntime().gc();
    }
}
