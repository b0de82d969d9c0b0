/*
 * Glue between the device's MIDlet lifecycle and the game canvas. The first startApp call stores
 * the static instance and builds the single Platform canvas. Later start and pause calls forward
 * to the canvas's showNotify and hideNotify.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet 
{
	public static Platform gameCanvas;
	
	public static GameMIDlet instance;                             
	
	protected void startApp() 
	{
		if (gameCanvas != null) 
		{
			gameCanvas.showNotify();
		}
		if (gameCanvas == null) {this.instance = this;
		gameCanvas = new Platform(this);}
	}
	
	protected void pauseApp() 
	{
		if (gameCanvas != null) 
		{
			gameCanvas.hideNotify();
		}
	}
	
	protected void destroyApp(boolean unconditional) 
	{
		notifyDestroyed();
	}
}
