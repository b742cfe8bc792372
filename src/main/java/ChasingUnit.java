/*
 * Enemy unit of type 100. On each throttled tick it searches playerUnits, then playerMapUnits, for
 * a unit within fireRange. With no target and no path, it wanders to a random free tile nearby.
 * With a target, it faces it, stops within half the range, re-paths when the target is out of
 * range, and fires at most once per 2000 time units.
 */
import java.util.Random;

public class ChasingUnit extends MapUnit
{
	public	ChasingUnit (Game game, int dir, int x, int y)
	{
		super(game, 100, dir, x, y);
		firingDelay = 70;
		hitPoints = 100;
		moving = pathPending;
		fireRange = 3 * width;
		cost = 50;
	}
	
	public	ChasingUnit ()
	{
		super(null, 100, 0, 0, 0);
		firingDelay = 70;
		hitPoints = 100;
		moving = pathPending;
		fireRange = 3 * width;
	}
	
	public void	update (long time)
	{
		super.update(time);
		
		if (time - lastMoveTime < firingDelay)
		{
			return;
		}
		lastMoveTime = time;
		
		if (heading) move();
		
		if (targetUnit == null)
		{
			targetUnit = game.map.findNearestUnit(this, game.playerUnits, fireRange);
			if (targetUnit == null) targetUnit = game.map.findNearestUnit(this, game.playerMapUnits, fireRange);
			
			if (targetUnit != null)
			{
				heading = false;
				moving = true;
				stop();
			}
			else if (!pathPending && !heading)
			{
				moving = false;
				int offX, offY;
				
				// wander to a random free tile nearby
				do
				{
					// nextInt() can be negative, so each offset runs from -9 to 9 tiles. The loop
					// retries until checkPlacement does not return -1.
					offX = posX / 15 + new Random().nextInt() % 10;
					offY = posY / 15 + new Random().nextInt() % 10;
				}
				while (game.map.checkPlacement(offX, offY, true, false) == -1);
				
				// Converts the tile back to pixels. Adding 7 aims near the centre of the 15-pixel
				// tile.
				moveTo(offX * 15 + 7, offY * 15 + 7);
			}
		}
		if (targetUnit != null)
		{
			if (!targetUnit.alive)
			{
				moving = false;
				targetUnit = null;
				setActive(false);
			}
			else
			{
				int dx = Math.abs((posX + width / 2) - (targetUnit.posX + targetUnit.width / 2));
				int dy = Math.abs((posY + height / 2) - (targetUnit.posY + targetUnit.height / 2));
				
				// Direction is taken from pixel centres on every tick, not only when firing.
				direction = game.map.getDirection(direction, posX + width / 2, posY + height / 2, targetUnit.posX + targetUnit.width / 2, targetUnit.posY + targetUnit.height / 2);
				
				if (dx < fireRange && dy < fireRange) moving = true;
				
				if (heading)
				{
					if (dx < fireRange / 2 && dy < fireRange / 2)
					{
						heading = false;
						stop();
					}
				}
				else if (!pathPending && (dx > fireRange || dy > fireRange))
				{
					moving = false;
					moveTo(targetUnit.posX, targetUnit.posY);
				}
				
				if (moving && time - lastUpdate > 2000)
				{
					lastUpdate = time;
					fire();
				}
			}
		}
	}
}
