/*
 * Base for game objects, holding position, size, liveness, hit points and draw flags. It offers
 * rectangle tests and a factory that maps type codes to unit classes. readType reads the type from
 * byte 4 of a record, and drawBar draws a one-pixel value bar.
 */
import javax.microedition.lcdui.Graphics;

/**
Base class for the entities used in the game.
*/

public	abstract class	Entity
{
	protected Game	game;
	protected int	posX, posY;
	protected int	width, height;
	protected int	halfWidth, halfHeight;
	protected boolean	alive = true;
	protected int	type;
	protected int	hitPoints, health, blinkCount;
	protected boolean	dirty, visible = true;
	protected	boolean	selected;
	protected	long	timestamp;
	
	public	Entity (int x, int y, int w, int h)
	{
		this.posX 	= x;
		this.posY 	= y;
		this.width	= w;
		this.height	= h;
		// The half sizes are computed only here, so setting width or height later leaves them
		// unchanged.
		halfWidth 	= w / 2;
		halfHeight 	= h / 2;
	}
	
	protected static boolean inRange(int min, int max, int value)
	{
		return (value >= min && value <= max);
	}
	
	public	boolean	collidesWith (Entity e)
	{
		return overlapsRect(e.posX, e.posY, e.width, e.height);
	}
	
	/**
	Determines whether a corner of the given entity lies within this entity's
	bounds grown by "margin" pixels on every side.
	*/
	public	boolean	collidesWithMargin (Entity e, int margin)
	{
		boolean	overlap = false;
		
		// Only the four corners of e are tested.
		if (
			(inRange(posX - margin, posX + margin + width - 1, e.posX) && inRange(posY - margin, posY + margin + height - 1, e.posY)) ||
			(inRange(posX - margin, posX + margin + width - 1, e.posX + e.width - 1) && inRange(posY - margin, posY + margin + height - 1, e.posY)) ||
			(inRange(posX - margin, posX + margin + width - 1, e.posX + e.width - 1) && inRange(posY - margin, posY + margin + height - 1, e.posY + e.height - 1)) ||
			(inRange(posX - margin, posX + margin + width - 1, e.posX) && inRange(posY - margin, posY + margin + height - 1, e.posY + e.height - 1))
			)
			
			overlap = true;
		
		return overlap;
	}
	
	public	boolean	overlapsRect (int x, int y, int w, int h)
	{
		int dx = posX - x;
		
		// Per axis, the rectangles overlap when the one starting later begins before the other
		// ends. With posX 10, width 5 and x 15, dx is -5 and -5 + 5 is not above 0, so touching
		// edges do not overlap.
		if (dx <= 0 && dx + width > 0 || dx > 0 && dx - w < 0)
		{
			dx = posY - y;
			
			if (dx <= 0 && dx + height > 0 || dx > 0 && dx - h < 0)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public	boolean	containsPoint (int x, int y)
	{
		// A point is a 1-by-1 rectangle.
		return overlapsRect(x, y, 1, 1);
	}
	
	public	abstract 	void setActive (boolean enabled);
	public	abstract 	int read (byte[] data, int position);
	
	public static int	readType (byte[] data, int position)
	{
		return data[position + 4];
	}
	
	public static Entity	create (int type)
	{
		Entity entity = null;
		
		switch (type)
		{
			case 0:
			case 1:
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
				entity = new Unit(type);
				break;
			
			case 100:
				entity = new ChasingUnit();
				break;
			
			case 101:
			case 102:
			case 103:
			case 104:
				entity = new AttackerUnit(type);
				break;
		}
		
		// Unknown type codes return null.
		return entity;
	}

	protected	void drawBar (Graphics g, int x, int y, int width, int color, int max, int value)
	{
		g.setColor(0);
		g.fillRect(x, y, width + 1, 3);
		
		int w = 0;
		
		if (value < max)
		{
			// Each bar pixel stands for max / (width - 2) units. With max 100 and width 12 that is
			// 10, so a value of 45 draws 4 pixels.
			w = value / (max / (width - 2));
		}
		else w = width - 2;
		if (w > width - 2) w = width - 2;
		// Any positive value shows at least one pixel.
		if (value > 0 && w == 0) w = 1;
		
		if (w > 0)
		{
			g.setColor(color);
			g.drawLine(x + 1, y + 1, x + 1 + w, y + 1);
		}
	}
}
