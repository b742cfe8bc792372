/*
 * Runs one unit on the battle map: it steps along a heading or a path from a path queue, launches
 * projectiles, takes hits, and paints itself with selection blink and health bars. issueOrder and
 * issueTargetOrder reset movement through stop() and then call moveTo, which picks a clear target
 * through findMoveTarget and sets direction and heading. Each move() call advances at most one
 * step. A first full block enqueues a path request on the player queue for type 100 and on the
 * enemy queue otherwise, and update() later takes the reply. read() fills the unit's fields from a
 * byte record.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MapUnit extends Entity {

	protected int command;

	//movement
	public boolean heading = false;
	public int direction;
	public int targetX;
	public int targetY;
	public boolean blocked = false;
	private Vector path;
	/**
	 * -1 means no path is in use; move() and update() test this before touching path or
	 * goalX/goalY.
	 */
	public int pathIndex;
	public int goalX, goalY;
	public boolean pathPending = false;

	public boolean moving = false;
	public boolean repositioning = false;

	public int ammo;

	public int orderState;

	//combat
	public Entity targetUnit;
	public Entity attacker;
	public int fireRange, firingDelay;
	public int rangeY;
	public boolean hitFlash = false;
	public long hitTime;

	public long lastMoveTime;

	public long lastUpdate;

	public Unit home;

	public int cost;

	public boolean hidden = false;

	public boolean visibleOnTop = true;

	public MapUnit(Game g, int unitType, int dir, int x, int y) {
		super(x, y, 15, 15);

		game = g;
		type = unitType;
		direction = dir;
		command = 51;
		// game is assigned just above, so this call reaches the markVisible branch instead of
		// skipping it.
		setActive(false);
		// path must exist before any stop(), which clears it.
		path = new Vector();

	}
	public void update(long currentTime) {
		if (pathPending) {
			EventQueue.Entry pathReq = null;
			// The queue must match the one move() enqueued on for this type, or the reply is never
			// found.
			if(type == 100){
				pathReq = game.playerPathQueue.takeMatching(this);
			}else {
				pathReq = game.enemyPathQueue.takeMatching(this);
			}
			if (pathReq != null) {
				pathPending = false;
				// Reset before the status check, so a failed or empty reply leaves no path active.
				pathIndex =-1;
				if (pathReq.status == 0) {
					if (pathReq.pList.size() > 0) {
						path = pathReq.pList;
						heading = true;
						pathIndex = 0;
						fire();
					}
				} else {
					// path request failed
					heading = false;
				}
			}
		}

		// Counts blinkCount down once per 50 ms. setActive(true) sets it to 11, so the blink takes
		// about 550 ms, after which a type 100 unit is deselected.
		if (blinkCount > 0 && (currentTime - timestamp) > 50) {
			if (--blinkCount == 0 && type == 100) {
				selected = false;
			}
			timestamp = currentTime;
			dirty = true;
		}
		// The flash ends 1200 ms after onHit set hitTime; the area from 5 px above is repainted to
		// erase the bar.
		if (hitFlash
				&& ((currentTime - hitTime) > 1200)) {
			hitFlash = false;
			BattleMap.markVisible(posX, posY - 5, width, height);
			dirty = true;
		}
	}

	/**
	 * Tries the full step first; only when blocked is already set does it try sliding along one
	 * axis. A failure while not blocked queues a path request; a failure while blocked ends
	 * heading.
	 */
	protected void move() {  // 简单的移动
		int dx = game.map.getDirectionX(direction);
		int dy = game.map.getDirectionY(direction);
		boolean moved = false;
		if (game.map.canPlaceUnit(this, dx, dy, true)) {
			posX += dx;
			posY += dy;
			moved = true;
			// adjust heading to move smoother
			if (pathIndex != -1) {
				int pDir = game.map.getDirection(direction, posX
						+ halfWidth, posY + halfHeight, goalX, goalY);
				dx = game.map.getDirectionX(pDir);
				dy = game.map.getDirectionY(pDir);
				if (game.map.canPlaceUnit(this, dx, dy, true)) {
					direction = pDir;
				}
			}
		}// can move full speed
		else if (blocked && dx != 0 && game.map.canPlaceUnit(this, dx, 0, true)) {
			posX += dx;
			moved = true;
			if (dx > 0) {
				direction = 2; // east
			} else if (dx < 0) {
				direction = 6; // west
			}
		} else if (blocked && dy != 0 && game.map.canPlaceUnit(this, 0, dy, true)) {
			posY += dy;
			moved = true;
			if (dy > 0) {
				direction = 4; // south
			} else if (dy < 0) {
				direction = 0; // north
			}
		} else if (!blocked) {
			stop();
			// Set after stop(), so the next failure ends heading instead of queuing another
			// request.
			blocked = true;
			pathPending = true;
			if(type == 100){
				game.playerPathQueue.enqueue(this);
			}else {
				game.enemyPathQueue.enqueue(this);
			}
			return;
		} else {
			heading = false;
			return;
		}

		if (moved) {
			visible = game.map.isAreaClear(this);
			if (selected) {
				// Selected units also dirty 1 px on each side and 9 px above, covering the
				// selection rectangle and the bars drawn 4 and 8 px above.
				BattleMap.markVisible(posX - 1, posY - 9, width + 2, height + 9);
			} else {
				BattleMap.markVisible(posX, posY - 1, width, height + 1);
			}
		}
		if (!blocked
				&& pathIndex == -1) {
			direction = game.map.getDirection(direction, posX
					+ halfWidth, posY + halfHeight, targetX, targetY);
		}
		if (pathIndex != -1
				&& path.size() > pathIndex) {
			// arrived at waypoint
			if (inRange(goalX - 1, goalX + 1, posX + halfWidth)
					&& inRange(goalY - 1, goalY + 1, posY + halfHeight)) {
				fire();
			}
		} else if (heading) {
			int pDir = game.map.getDirection(direction, posX
					+ halfWidth, posY + halfHeight, targetX, targetY);

			dx = game.map.getDirectionX(pDir);
			dy = game.map.getDirectionY(pDir);
			if (game.map.canPlaceUnit(this, dx, dy, true)) {
				direction = pDir;
			}

			// Heading ends once the target point lies inside the unit's bounds.
			if (containsPoint(targetX,targetY)) {
				heading = false;
			}
		}
	}

	/**
	 * Projectile kind is 0 for types 100 and 101, 1 for 102 and 103, and -1 otherwise. Type 100
	 * shots go to hostileSprites and all others to sprites.
	 */
	protected void fire() {   // projectile kind depends on the unit type

		int x = 0;
		int y = 0;
		int index = -1;

		switch(type){
		case 100:case 101:
			index = 0;
			break;
		case 102: case 103:
			index = 1;
			break;
		}
		// launch point on the side the unit is facing
		switch (direction) {
			case 0: // north
				x = posX + halfWidth;
				y = posY;
				break;
			case 1: // north-east
				x = posX + width;
				y = posY;
				break;
			case 2: // east
				x = posX + width;
				y = posY + halfHeight;
				break;
			case 3: // south-east
				x = posX + width;
				y = posY + height;
				break;
			case 4: // south
				x = posX + halfWidth;
				y = posY + height;
				break;
			case 5: // south-west
				x = posX;
				y = posY + height;
				break;
			case 6: // west
				x = posX;
				y = posY + halfHeight;
				break;
			case 7: // north-west
				x = posX;
				y = posY;
				break;
		}
		AnimatedSprite b = new AnimatedSprite(game,this, index, x, y,direction);

		if(type == 100){
			game.hostileSprites.addElement(b);
		}else {
			game.sprites.addElement(b);
		}
	}

	protected void moveTo(int x, int y) {     //怎样移动到眼前这个目的地？
		int pDir;
		blocked = false;
		if(findMoveTarget(x,y)){	//找到了空的地方
			pDir = game.map.getDirection(direction, posX+halfWidth, posY+ halfHeight, targetX, targetY);	//找到这地方的方向
			System.out.println(" k1: "+pDir);
			if (pDir != -1) { //有
				direction = pDir;
				BattleMap.markVisible(posX, posY - 5, width, height + 5);
				// Setting blocked here makes move() try axis slides and then stop heading, without
				// queuing a path, on its first failure.
				blocked = true;
				heading = true;
			}
		}
	}

	/**
	 * Uses (x, y) if that point is clear. Otherwise it scans rings of 15 px cells, radius 1 to 9,
	 * checking top, bottom, left and right edges, and aims at the first clear cell's centre (+7).
	 * For example, x=50 and y=35 give cell (3,2); radius 1 first checks cell (3,1) at (52,22).
	 */
	private boolean findMoveTarget(int x,int y){
		System.out.println(" === be Moveable === ");

		if (game.map.isCellClear(x,y, true)) {
			System.out.println(" === go direct === ");
			targetX = x;
			targetY = y;
			return true;
		}
		// search for free cell
		int tx = x/15;
		int ty = y/15;
		int xi = -1;
		int yi = -1;
		for (int radius = 1; radius < 10; radius++) {
			for (int i = -radius + 1; i < radius; i++) {
				if (game.map.isCellClear(
						(tx + i) * 15 + 7,
						(ty - radius) * 15 + 7, true)) {
					System.out.println(" === go 0 ok === ");
					xi = tx + i;
					yi = ty - radius;
				}else if (game.map.isCellClear(
						(tx + i) * 15 + 7,
						(ty + radius) * 15 + 7, true)) {
					System.out.println(" === go 1 ok === ");
					xi = tx + i;
					yi = ty + radius;
				}else if (game.map.isCellClear(
						(tx - radius) * 15 + 7,
						(ty + i) * 15 + 7, true)) {
					System.out.println(" === go 2 ok === ");
					xi = tx - radius;
					yi = ty + i;
				}else if (game.map.isCellClear(
						(tx + radius) * 15 + 7,
						(ty + i) * 15 + 7, true)) {
					System.out.println(" === go 3 ok === ");
					xi = tx + radius;
					yi = ty + i;
				}
				// Breaking both loops keeps the first hit, so nearer rings win.
				if (xi != -1 && yi != -1) {
					break;
				}
			}
			if (xi != -1 && yi != -1) {
				break;
			}
		}
		if (xi != -1 && yi != -1) {
			targetX = xi * 15 + 7;
			targetY = yi * 15 + 7;
			return true;
		} else {
			System.out.println(" === can not go! === ");
			return false;
		}
	}

	/**
	 * Returns false when the hit kills: health is clamped to 0 and alive is cleared with no flash.
	 * With health 10 and damage 10 the unit dies; with damage 4 health becomes 6 and the flash
	 * starts.
	 */
	public boolean onHit(AnimatedSprite bullet) {
		System.out.println("====== be hited =====");
		attacker = bullet.shooter;
		// The cast assumes any shooter with type below 100 is a Unit.
		if(attacker.type == 100 || (attacker.type < 100 && ((Unit)attacker).hostile)){
			game.map.revealArea(attacker.posX, attacker.posY,1);
		}
		System.out.println("this unit unitType: " + type);
		if(health - bullet.damage <= 0){
			System.out.println( "return false; bullet.unit.unitType: "+bullet.shooter.type);
			health = 0;
			alive = false;
			return false;
		}else {
			System.out.println("return true; bullet.unit.unitType: "+bullet.shooter.type);
			health -= bullet.damage;
		}

		hitFlash = true;
		hitTime = System.currentTimeMillis();
		return true;
	}
	/**
	 * Draws only when dirty and visible, and for type 104 only when visibleOnTop. The sheet is
	 * shifted so that column direction and row type-100 land at the unit. For direction 2 and type
	 * 101 the offset is 30 px left and 15 px up.
	 */
	public void paint(Graphics g) {
		if(!dirty||!visible||(type == 104 && !visibleOnTop))return;
		dirty = false;
		game.drawBackground(g, posX - BattleMap.offsetX, posY
					- BattleMap.offsetY, width, height);
		g.drawImage(game.canvas.unitsImage, posX - BattleMap.offsetX
                    - ((direction != -1 ? direction : 0) * width), posY - BattleMap.offsetY
                    - (type - 100) * height, Graphics.TOP|Graphics.LEFT);

		// Other types show the rectangle whenever selected, type 100 only while blinking. Odd or
		// zero counts draw bright and even counts draw dark, which makes the blink.
		if (selected&&(type != 100||blinkCount>0)) {
			// draw chasis blink
			if (blinkCount == 0 || blinkCount % 2 == 1) {
				g.setColor(type != 100 ? 0x00ff00 : 0xff8080);
			} else {
				g.setColor(type != 100 ? 0x006000 : 0x800000);
			}
			g.drawRect(posX - BattleMap.offsetX, posY
						- BattleMap.offsetY, width - 1, height - 1);
		}
		if (hitFlash || selected) {
			// draw health frame
			game.drawBackground(g, posX - BattleMap.offsetX, posY
						- BattleMap.offsetY
						- (type != 104 ? 4 : 8), width,type != 104 ? 3 : 7);
			// draw health
			drawBar(g, posX - BattleMap.offsetX, posY
							- BattleMap.offsetY - 4, width - 1, 0xa0ffa0,
					hitPoints, health);
					if (selected && type == 104) {
				// draw ammo frame
				drawBar(g, posX - BattleMap.offsetX, posY
								- BattleMap.offsetY - 8, width, 0xa0a0ff, 50, ammo);
			}
		}
	}

	public void setActive(boolean active) {
		selected = active;
		if (active) {
			blinkCount = 11;
			timestamp = System.currentTimeMillis();
		} else {
			if(game != null) BattleMap.markVisible(posX, posY - 5, width, height);
		}
	}

	/**
	 * Command 54 removes the unit at once. Any other command drops the current target, clears
	 * movement and moves only when both px and py are not -1.
	 */
	public void issueOrder(int command,int px, int py){ // 当/各/位/指/挥/官/按/下/某/个/按/钮/时
		if(command == 54){
			alive = false;
			game.removeEntity(this);

			return;
		}

		this.command = command;
		if(targetUnit != null){
			targetUnit.setActive(false);
			targetUnit = null;
		}
		moving = false;
		repositioning = false;
		stop();
		if(px != -1 && py != -1){
			moveTo(px, py);
		}

		if (command == 53) {
			targetUnit = null;
			orderState = 1;
		}
	}
	/**
	 * Unlike issueOrder, the old target is deselected without a repaint, and the unit always moves
	 * toward the centre of c.
	 */
	public void issueTargetOrder(int command, Entity c){
		if(command == 54){
			alive = false;
			game.removeEntity(this);

			return;
		}

		this.command = command;
		if(targetUnit != null){
			targetUnit.selected = false;
			targetUnit = null;
		}

		repositioning = false;
		moving = false;
		stop();
		moveTo(c.posX + c.width / 2,c.posY + c.height / 2);
		if (command == 52) {
			targetUnit = c;
			c.setActive(true);
		}else if (command == 53) {
			targetUnit = c;
			orderState = 1;
		}
	}

	public void retreat() {
		if (heading || targetUnit == null) {
			return;
		}

		// step away from the target along the dominant axis
		int dw = posX
				+ halfWidth - targetUnit.posX;
		int dh = posY + halfHeight
				- targetUnit.posY;
		heading = true;
		repositioning = true;

		if (Math.abs(dw) > Math.abs(dh)) {
			targetX = posX - dw;
			targetY = posY;
		} else {
			targetX = posX;
			targetY = posY - dh;
		}
	}

	/**
	 * Leaves heading as it is, so callers that want the unit halted must clear it themselves.
	 */
	public void stop() {   //移动终止一下
		if (pathPending) {
			pathPending = false;
		}
		pathIndex = -1;
		path.removeAllElements();
	}

	/**
	 * Reads a record starting at pos. Two-byte fields are read high byte first, so 0x01 then 0x2C
	 * gives 300. The record is 22 bytes, or 28 for type 100, and the offset just past it is
	 * returned. health starts equal to hitPoints.
	 */
	public int read(byte[] b, int pos) {
		pos += 4;
		// type
		type = b[pos++];

		// posX, posY
		posX = Front.toUnsigned(b[pos++]) * 256 + Front.toUnsigned(b[pos++]);
		posY = Front.toUnsigned(b[pos++]) * 256 + Front.toUnsigned(b[pos++]);
		pos += 5;
		// health
		hitPoints = Front.toUnsigned(b[pos++]) * 256 + Front.toUnsigned(b[pos++]);
		health = hitPoints;
		pos += 5;
		// rotation
		direction = Front.toUnsigned(b[pos++]);

		if (type == 100) {
			pos += 6;
		}
		return pos;
	}
}
