/*
 * Draws a titled, scrollable text box. Type 0 uses a red box with an outlined white title, and
 * other types an orange title with a yellow underline. Text lines are clipped below the title and
 * shifted up by mScroll pixels.
 */
import javax.microedition.lcdui.Graphics;

public class TextPanel
{
	private Game	owner;
	private String	title;
	private int		x, y, width, height, bgcolor, tcolor, type;
	private String[] text;
	private int 	mScroll;
	
	public	TextPanel (Game game, String title, String[] text, int x, int y, int w, int h, int bgcolor, int tcolor, int type)
	{
		this.owner = game;
		this.title = title;
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.bgcolor = bgcolor;
		this.tcolor = tcolor;
		this.type = type;
		this.text = text;
	}
	
	public void	scrollDown()
	{
		// Scrolls 2 pixels per call. The limit is the total line height minus the panel height
		// minus 20, so 10 lines at fontHeight 11 in an 80-pixel panel stop at 30.
		if (mScroll < text.length * (GameCanvas.fontHeight + 1) - height - 10 - 10) mScroll += 2;
	}
	
	public void scrollUp()
	{
		if (mScroll > 0) mScroll -= 2;
	}
	
	public	void paint (Graphics g)
	{
		if (bgcolor != -1)
		{
			g.setColor(bgcolor);
			g.fillRect(x, y, width, height);
		}
		
		if (type == 0)
		{
			owner.drawBox(g, x, y, width, height, 0xCB0000);
			owner.canvas.drawOutlinedText(g, title, x + 5, y + 5, Graphics.TOP | Graphics.LEFT, 0, 0xFFFFFF);
		}
		
		else
		{
			g.setColor(0xfe6500);
			g.drawString(title, x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffff00);
			g.drawLine(x, y + 14, x + GameCanvas.font.stringWidth(title) + 5, y + 14);
		}
		
		// The clip starts 18 pixels down, leaving the title band unclipped by text.
		g.setClip(x + 4, y + 18, width - 8, height - 10 - 10);
		g.setColor(tcolor);
		
		for (int i = 0 ; i < text.length ; i ++)
		{
			int lpos = i * (GameCanvas.fontHeight + 1) - mScroll;
			// Skips lines that lie wholly above or below the visible band.
			if (lpos > -GameCanvas.fontHeight && lpos < height - 20)
				g.drawString(text[i], x + 4, y + 18 + lpos, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public	void release()
	{
		for (int i = 0 ; i < text.length ; i ++)
		{
			text[i] = null;
		}
		text = null;
		
		System.gc();
	}
}
