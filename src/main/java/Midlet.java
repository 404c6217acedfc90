import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point. The constructor stores itself in the static instance field so other code can reach
 * the MIDlet without holding a reference.
 */
public class Midlet extends MIDlet
{
	/** instance of this MIDlet */
	public static Midlet instance = null;
	
	/** the game canvas */
	Canvas canvas = null;
	
	/** instance of the display */
	Display display = null;

	/** constructor */
	public Midlet()
	{
		// Save a copy of this instance in a static variable.
		instance = this;
		
		// Create game canvas.
		canvas = new SniperGame();

		// Get a reference to the display.
		display = Display.getDisplay(this);		
	}
	
	
	/**
	 * Called right after the constructor.
	 */
	protected void startApp()
	{
		// Set the current screen.
		display.setCurrent(canvas);
	}

	
	/**
	 * Does nothing, so no game state is saved or stopped on pause.
	 */
	protected void pauseApp()
	{
	}

	
	/**
	 * Releases nothing; images and the canvas stay referenced until the process ends.
	 */
	protected void destroyApp(boolean unconditional)
	{
	}
}
