/*
 * Moves a projectile a fixed step in one of eight directions each time its frame interval passes,
 * and paints it from a strip image that holds one frame per direction. move() sets alive to false
 * when the map blocks the next step or the lifetime runs out. paint() redraws only after a step
 * has left the sprite dirty and visible.
 */
import javax.microedition.lcdui.Graphics;

public	class	AnimatedSprite extends Entity
{
	private int		imageIndex;
	private int		frame;
	private long	lastStepTime;
	private int		lifetime, frameTime;
	public Entity	shooter;
	public int		damage;
	
	public	AnimatedSprite (Game game, Entity shooter, int type, int x, int y, int dir)
	{
		super(x, y, 0, 0);
		
		this.game = game;
		this.shooter = shooter;
		this.imageIndex = type;
		this.posX 	= x;
		this.posY	= y;
		this.frame 	= dir;
		
		// the image holds one frame per direction
		width  = this.game.canvas.projectileImages[type].getWidth() / 8;
		height = this.game.canvas.projectileImages[type].getHeight();
		
		// Type 0 steps every 5 time units with lifetime 50, so it lasts 25 steps because each step
		// costs 2. Other types step every 40 units and last 35 steps.
		if (type == 0)
		{
			damage = 7;
			frameTime = 5;
			lifetime = 50;
		}
		else
		{
			damage = 15;
			frameTime = 40;
			lifetime = 70;
		}
	}

	public	void	move (long time)
	{
		if (time - lastStepTime > frameTime)
		{
			lastStepTime = time;
			
			if (game.map.canPlaceUnit(this, game.map.getDirectionX(frame), game.map.getDirectionY(frame), false) && lifetime > 0)
			{
				// Each step moves two pixels per direction unit. The blocking check before it
				// tests one unit.
				posX += game.map.getDirectionX(frame) << 1;
				posY += game.map.getDirectionY(frame) << 1;
				lifetime -= 2;
				dirty = true;
				visible = game.map.isAreaClear(this);
			}
			
			else alive = false;
		}
	}
	
	public	void	paint (Graphics g)
	{
		if (dirty && visible)
		{
			dirty = false;
			game.drawBackground(g, posX - BattleMap.offsetX, posY - BattleMap.offsetY, width, height);
			// Shifting the whole strip left by frame * width puts only this direction's frame at
			// the sprite position.
			g.drawImage(game.canvas.projectileImages[imageIndex], posX - BattleMap.offsetX - frame * width, posY - BattleMap.offsetY, Graphics.TOP | Graphics.LEFT);
			BattleMap.markVisible(posX, posY, width, height);
		}
	}
	
	public void	setActive (boolean active){}
	public 	int		read (byte[] map, int pos){ return pos; }
}
