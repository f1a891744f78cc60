package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.After;
import org.junit.Test;
import ralrarex.android.data.ServerRequest;
import ralrarex.android.resource.StringUtils;
import ralrarex.config.GameConfig;

/** The boot server check (Game.fetchBytes) against the server stand-in in stubs/. */
public class ServerCheckTest {
	private Process server;

	private int startServer(String newestVersion) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String java = System.getProperty("java.home") + "/bin/java";
		server = new ProcessBuilder(java, "stubs/GameServer.java", "" + port, newestVersion,
			System.getProperty("java.io.tmpdir") + "/server-check-test")
			.directory(new File(System.getProperty("basedir", "."))).inheritIO().start();
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		GameConfig.serverUrl = "http://127.0.0.1:" + port + "/";
		return port;
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) server.destroy();
	}

	@Test
	public void checkSucceedsWithTheServerAndFailsWithout() throws Exception {
		startServer("108");
		String[] lines = StringUtils.split(new String(Game.fetchBytes("-1", "0")), "\n");
		assertEquals("108", lines[1]);

		server.destroy();
		server.waitFor();
		try {
			Game.fetchBytes("-1", "0");
			fail("the check must fail without the server");
		} catch (IOException expected) {
			assertEquals(-98, ServerRequest.resultCode);
			assertNotNull(ServerRequest.lastFailedUrl);
		}
	}
}
