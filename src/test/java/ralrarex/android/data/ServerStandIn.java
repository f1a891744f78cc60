/*
 * Starts stubs/GameServer.java as a separate JVM on a free local port, with newest version 107 and
 * the given upload folder, then polls until a socket connects.
 */
package ralrarex.android.data;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** The server stand-in (stubs/GameServer.java) run for a test on a free port of this machine. */
public final class ServerStandIn {
	public final Process process;
	/** The server's address, "http://127.0.0.1:PORT/". */
	public final String url;

	/** Starts the stand-in, storing uploads in the folder uploads, and waits until it answers. */
	public ServerStandIn(File uploads) throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed before the child binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java",
			"" + port, "107", uploads.getPath())
			.directory(new File(System.getProperty("basedir", "."))).inheritIO().start();
		// At most 200 tries 100 ms apart, about 20 s; if none connects, the constructor still
		// returns.
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		url = "http://127.0.0.1:" + port + "/";
	}
}
