/**
 * A player unit whose stats and command list depend on type 101 to 104. update() runs at most once
 * per firingDelay and skips work while a path is pending. stepTarget() retaliates against an
 * attacker, closes range and fires for the combat types. Command 51 picks the nearest enemy, and
 * command 53 runs the gathering cycle for type 104. In that cycle the unit stalks a target and
 * drains it one point per tick into ammo, up to 50. It then returns to the nearest type-1 player
 * unit, unloads ammo into gold one per tick, and goes back to its old target if that target still
 * lives.
 */
public	class	AttackerUnit extends MapUnit
{
	public int[]	commands;
	
	public	AttackerUnit (Game game, int type, int dir, int x, int y)
	{
		super(game, type, dir, x, y);
		configure();
	}

	public	AttackerUnit (int type)
	{
		super(null, type, -1, 0, 0);
		configure();
	}

	private	void	configure()
	{
		// Every unit starts on command 50, which is the first entry of each commands list below.
		issueOrder(50, -1, -1);
		
		switch (type)
		{
			case 101:
				cost = 100;
				hitPoints = 70;
				firingDelay = 30;
				// Ranges are multiples of the unit's own width.
				fireRange = 3 * width;
				commands = new int[4];
				commands[0] = 50;
				commands[1] = 51;
				commands[2] = 52;
				commands[3] = 54;
				break;
			
			case 102:
				cost = 150;
				hitPoints = 100;
				firingDelay = 60;
				fireRange = 4 * width;
				commands = new int[4];
				commands[0] = 50;
				commands[1] = 51;
				commands[2] = 52;
				commands[3] = 54;
				break;
			
			case 103:
				cost = 250;
				hitPoints = 120;
				firingDelay = 100;
				fireRange = 4 * width;
				commands = new int[4];
				commands[0] = 50;
				commands[1] = 51;
				commands[2] = 52;
				commands[3] = 54;
				break;
				
			case 104:
				cost = 150;
				hitPoints = 50;
				firingDelay = 50;
				fireRange = 2 * width;
				// Type 104 starts empty and LURKING. Its commands include 53, the command that
				// drives updateState, instead of 51 and 52.
				ammo = 0;
				orderState = LURKING;
				commands = new int[3];
				commands[0] = 50;
				commands[1] = 53;
				commands[2] = 54;
				break;
		}
		moving = pathPending;
	}
	
	private	static 	final byte	LURKING = 0, STALKING = 1, GUARDING = 2, RETURNING = 3, DEPLOYING = 4;		// order states
	
	private	void	advance()
	{
		if (heading)
		{
			move();
			// Reveals map area around the new position after each step.
			game.map.revealArea(posX, posY, 2);
			dirty = true;
		}
	}

	private	void	acquireTarget()
	{
		if (targetUnit == null)
		{
			// Searches enemyUnits first and falls back to enemyMapUnits only when none lies within
			// fireRange.
			targetUnit = game.map.findNearestUnit(this, game.enemyUnits, fireRange);
			if (targetUnit == null) targetUnit = game.map.findNearestUnit(this, game.enemyMapUnits, fireRange);
			if (targetUnit != null)
			{
				targetUnit.setActive(true);
			}
		}
	}
	
	private	void	updateState()
	{
		switch (orderState)
		{
			case STALKING:
				if (targetUnit != null && targetUnit.alive)
				{
					// Turns to GUARDING once the target point lies inside this unit and it is not
					// heading.
					if (containsPoint(targetX, targetY) && !heading)
					{
						orderState = GUARDING;
					}
				}
				else
				{
					orderState = LURKING;
					stop();
				}
				break;
				
			case GUARDING:
				// Draining continues until ammo reaches 50. At 50 the unit heads home instead.
				if (ammo < 50)
				{
					if (targetUnit.collidesWith(this))
					{
						// When takeDamage returns false the target leaves neutralUnits and the unit
						// heads for a type-1 unit with whatever it holds.
						if (((Unit)targetUnit).takeDamage(1))
						{
							ammo ++;
						}
						else
						{
							ammo ++;
							game.neutralUnits.removeElement(targetUnit);
							targetUnit = null;
							orderState = RETURNING;
							home = findNearestRefinery();
							if (home != null)
								moveTo(home.posX, home.posY);
						}
					}
				}
				else
				{
					orderState = RETURNING;
					home = findNearestRefinery();
					if (home != null && home.placed)
					{
						moveTo(home.posX, home.posY);
					}
				}
				break;
			
			case RETURNING:				
				// With no home yet, it searches again on each tick until a placed type-1 unit
				// exists.
				if (home == null)
				{
					home = findNearestRefinery();
					if (home != null && home.placed)
					{
						moveTo(home.posX, home.posY);
					}
				}
				else if (home != null && home.alive && home.placed)
				{
					// Coming within 5 pixels of home counts as arrival.
					if (home.collidesWithMargin(this, 5))
					{
						if (heading)
						{
							heading = false;
							stop();
						}
						// home.setMode(true, false) and home.target claim the home. DEPLOYING
						// releases them with setMode(false, false) once ammo is empty.
						if (!home.placing && home.placed)
						{
							orderState = DEPLOYING;
							home.setMode(true, false);
							home.target = this;
							visibleOnTop = false;
							if (selected) game.strip.setTarget(null);
							if (home.selected) game.strip.setTarget(home);
						}
					}
					else
					{
						if (!heading) heading = true;
					}
				}
				else
				{
					home = null;
					stop();
				}
				break;
			
			case DEPLOYING:
				// Unloads one ammo per tick into the gold; when empty, releases home and stalks
				// the old target again if it still lives.
				if (ammo > 0)
				{
					ammo --;
					game.gold ++;
					game.strip.dirty = true;
					
				}
				else
				{
					visibleOnTop = true;
					home.target = null;
					home.setMode(false, false);
					if (targetUnit != null && targetUnit.alive)
					{
						orderState = STALKING;
						moveTo(targetUnit.posX + targetUnit.width / 2, targetUnit.posY + targetUnit.height / 2);
					}
					else
					{
						orderState = LURKING;
					}
					if (selected) game.strip.setTarget(this);
				}
				break;
		}
	}
	
	/**
	 * Scans game.playerUnits for type-1 units and returns null if none exist. A candidate replaces the
	 * pick when dtx + dty is under dist, which starts at 10000 and then holds the pick's dtx + dty.
	 */
	private	Unit	findNearestRefinery ()
	 {
		int dist = 10000;
		Unit tu = null;
		
		for (int i = 0 ; i < game.playerUnits.size() ; i++)
		{
			Unit a = (Unit)game.playerUnits.elementAt(i);
			
			if (a.type == 1)
			{
				// Distance is the sum of the horizontal and vertical gaps between centres, so gaps
				// of 30 and 12 give 42. Because the comparison is strict, a tie keeps the earlier
				// unit.
				int dtx = Math.abs(posX + halfWidth - (a.posX + a.width / 2));
				int dty = Math.abs(posY + halfHeight - (a.posY + a.height / 2));
				
				if (dtx + dty < dist)
				{
					dist = dtx + dty;
					tu = a;
				}
			}
		}
		return tu;
	}
	
	private	void	aimAndFire (long time)
	{
		// Fires at most once per 2000 time units, and only while checkRange has set moving.
		// Direction is worked out in 15-pixel cells, so a centre at x 37 falls in cell 2.
		if (moving && targetUnit != null && time - lastUpdate > 2000)
		{
			int prevDir = direction;
			direction = game.map.getDirection(direction, (posX + halfWidth) / 15, (posY + halfHeight) / 15, (targetUnit.posX + targetUnit.width / 2) / 15, (targetUnit.posY + targetUnit.height / 2) / 15);
			if (!heading)
			{
				if (direction != prevDir)
				{
					// A turn in place repaints the unit plus 5 pixels above it. A heading unit is
					// already repainted by advance.
					BattleMap.markVisible(posX, posY - 5, width, height  + 5);
				}
			}
			lastUpdate = time;
			fire();
		}
	}

	private	void	checkRange()
	{
		if (targetUnit == null) return;
		
		/**
		Determining the distance to our target has to consider both objects' sizes,
		determining if they actually "intersect".
		*/
		
		int dx = Math.abs(posX + halfWidth - (targetUnit.posX + targetUnit.width / 2));
		int dy = Math.abs(posY + halfHeight - (targetUnit.posY + targetUnit.height / 2));
		
		// Subtracting both half-sizes turns centre distances into edge gaps, which are negative on
		// overlap. Centres 40 apart with half-widths 7 and 7 give a gap of 26.
		dx -= halfWidth + targetUnit.width / 2;
		dy -= halfHeight + targetUnit.height / 2;
		
		if (dx < fireRange && dy < fireRange)
		{
			moving = true;
		}
			
		// While heading, the unit stops once both gaps are under half the range. When it is idle
		// and the target is beyond range, it clears moving and paths to the target's corner.
		if (heading && !repositioning)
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
	}
	
	private	boolean	stepTarget(long time)
	{
		boolean	engaged = false;
		
		// Type 104 never retaliates or fires.
		if (type == 104) return false;
		
		// An attacker replaces the current target, and the old target is deselected.
		if (attacker != null && attacker != targetUnit)
		{
			if (targetUnit != null) targetUnit.selected = false;
			targetUnit = attacker;
			attacker = null;
			targetUnit.setActive(true);
		}
		if (targetUnit != null)
		{
			if (!targetUnit.alive)
			{
				targetUnit = null;
				moving = false;
				return false;
			}
			
			checkRange();
			aimAndFire(time);
			engaged = true;
		}
		
		return engaged;
	}
	
	public	void	update (long time)
	{
		super.update(time);
		
		// Throttles all behaviour, so type 101 acts every 30 time units and type 103 every 100.
		if (time - lastMoveTime < firingDelay) return;
		lastMoveTime = time;
		
		if (pathPending) return;
		
		stepTarget(time);
		
		if (heading) advance();
		
		switch (command)
		{
			case 51:
				acquireTarget();
				break;
			
			case 53:
				updateState();
				break;
		}
	}
}
