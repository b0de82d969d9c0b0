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
			// the host shows the canvas (showNotify) a moment after startApp
			while (GameMIDlet.gameCanvas.world.timeNow < 500)
			{
				Thread.sleep(50);
			}
		}
		canvas = GameMIDlet.gameCanvas;
		world = canvas.world;
		return canvas;
	}

	/**
	 * Stops the game loop and gives the canvas a new World built from the chapter, so that a test
	 * drives its ticks itself.
	 */
	static World freshGame() throws Exception
	{
		start();
		GameMIDlet.instance.pauseApp();
		Thread.sleep(120);
		world = new World();
		canvas.world = world;
		return world;
	}

	static void ticks(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
		{
			world.update();
		}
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
