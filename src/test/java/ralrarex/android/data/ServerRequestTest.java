/*
 * Each test starts GameServer from stubs as a child process through ServerStandIn and checks
 * ServerRequest against it. An upload chunk must arrive byte for byte as the only file in a fresh
 * folder. An unknown path must throw IOException and leave the server's code and message in
 * ServerRequest's static fields.
 */
package ralrarex.android.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import ralrarex.config.GameConfig;

/** ServerRequest against the server stand-in in stubs/. */
public class ServerRequestTest {
	private ServerStandIn server;
	private File uploads;

	private String startServer() throws Exception {
		uploads = Files.createTempDirectory("uploads").toFile();
		server = new ServerStandIn(uploads);
		return server.url;
	}

	@After
	public void stopServer() {
		if (server != null) server.process.destroy();
	}

	@Test
	public void uploadArrivesWhole() throws Exception {
		String base = startServer();
		byte[] chunk = {'s', 'a', 'v', 'e', '0', 2, -1, 0, 0, 0, 3, 7, 8, 9};
		String url = GameConfig.saveUrl.replace(GameConfig.serverUrl, base);
		// GameServer refuses a body that does not end with the int 1234567890 and stores the rest,
		// so equal bytes show that ServerRequest appends that trailer.
		ServerRequest.request(url + "&ver=107&file=save&index=0&date=(2026.01.02_03.04.05)", chunk, true);
		File[] stored = uploads.listFiles();
		assertEquals(1, stored.length);
		assertArrayEquals(chunk, Files.readAllBytes(stored[0].toPath()));
	}

	@Test
	public void refusalCarriesTheServersCodeAndMessage() throws Exception {
		String base = startServer();
		try {
			ServerRequest.request(base + "unknown.php", null, true);
			fail("an NG reply must fail");
		} catch (IOException expected) {
			// -99 and this message are what GameServer.refuse sends for any path it does not
			// handle.
			assertEquals(-99, ServerRequest.resultCode);
			assertEquals("\u4e0d\u660e\u306a\u8981\u6c42\u3067\u3059\u3002", ServerRequest.errorMessage);
		}
	}
}
