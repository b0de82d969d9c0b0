import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless host, as a phone would start it.
 */
public abstract class GameTest
{
	static Platform canvas;

	static World world;

	static synchronized Platform start() throws Exception
	{
		if (GameMIDlet.gameCanvas == null)
		{
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
			for (int i = 0; i < 200 && GameMIDlet.gameCanvas == null; i++)
			{
				Thread.sleep(50);
			}
		}
		canvas = GameMIDlet.gameCanvas;
		world = canvas.world;
		// the host shows the canvas (showNotify) a moment after startApp
		while (world.timeNow < 500)
		{
			Thread.sleep(50);
		}
		return canvas;
	}

	/** Presses and releases a key on the running canvas. */
	static void press(int keyCode) throws Exception
	{
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		Thread.sleep(20);
	}

	static int code(int gameAction)
	{
		return canvas.getKeyCode(gameAction);
	}
}
