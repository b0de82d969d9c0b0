import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Download a save from the save-server stand-in through the form and SaveDialog's soft keys. */
public class SaveTest extends GameTest
{
	static Process server;

	static int port;

	static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		int free = socket.getLocalPort();
		socket.close();
		return free;
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		port = freePort();
		File dir = new File("target/test-saves-" + port);
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SaveServer.java", String.valueOf(port), dir.getPath()).inheritIO().start();
		for (int i = 0; i < 200; i++)
		{
			try
			{
				new Socket("127.0.0.1", port).close();
				break;
			}
			catch (Exception e)
			{
				Thread.sleep(100);
			}
		}
		store("saveid=42&u=alice&p=pw");
	}

	static void store(String query) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/gs/upstore.do?gamecode=tactics1&" + query).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write("SAVE-0123456789".getBytes());
		out.close();
		assertEquals(200, c.getResponseCode());
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}

	static void waitFor(boolean busy) throws Exception
	{
		for (int i = 0; i < 100 && SaveDialog.busy != busy; i++)
		{
			Thread.sleep(100);
		}
		assertEquals(busy, SaveDialog.busy);
	}

	/**
	 * Opens the form with the left soft key, confirms it, confirms the dialog's question, then
	 * presses the key that closes a failure (right) and the one that closes a success (left).
	 */
	static byte[] download(String server, String id, String user, String password, boolean succeeds) throws Exception
	{
		freshGame();
		Network.server = server;
		press(-6);
		world.saveId.setString(id);
		world.user.setString(user);
		world.password.setString(password);
		world.commandAction(world.ok, world.saveForm);
		waitFor(true);
		press(-6);
		Thread.sleep(1500);
		// a success offers only 确定 (left), a failure only 退出 (right)
		press(succeeds ? -7 : -6);
		Thread.sleep(700);
		assertTrue(SaveDialog.busy);
		press(succeeds ? -6 : -7);
		waitFor(false);
		return world.download;
	}

	@Test
	public void storedSaveDownloadsThroughTheDialog() throws Exception
	{
		assertArrayEquals("SAVE-0123456789".getBytes(), download("http://127.0.0.1:" + port, "42", "alice", "pw", true));
		// & and + in a password reach the server as typed
		store("saveid=44&u=bob&p=p%26w%2B1");
		assertArrayEquals("SAVE-0123456789".getBytes(), download("http://127.0.0.1:" + port, "44", "bob", "p&w+1", true));
	}

	@Test
	public void unknownIdWrongPasswordAndServerDownFail() throws Exception
	{
		assertNull(download("http://127.0.0.1:" + port, "43", "alice", "pw", false));
		assertNull(download("http://127.0.0.1:" + port, "42", "alice", "nope", false));
		assertNull(download("http://127.0.0.1:" + freePort(), "42", "alice", "pw", false));
	}
}
