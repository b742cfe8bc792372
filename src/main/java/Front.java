/*
 * MIDlet entry point. It creates the canvas, publishes itself in instance, shows the canvas on
 * start and stops the canvas thread on pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Front
extends MIDlet
{
	protected GameCanvas canvas = null;
	public static Front instance = null;
	
	public Front()
	{
		instance = this;
		canvas = new GameCanvas();
	}
	
	public void pauseApp ()
	{
		canvas.stopThread();
	}
	
	public void destroyApp (boolean unconditional)
	{
		notifyDestroyed();
	}
	
	public void startApp ()
	{
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	public static int toUnsigned (byte b)
	{
		// Maps bytes -128 to -1 onto 128 to 255.
		if (b >= 0) return b;
		else return b + 256;
	}
}
