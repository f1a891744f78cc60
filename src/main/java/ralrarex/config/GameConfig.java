/*
 * Holds process-wide settings as public static fields that other classes read and assign directly.
 * fromGameUrl and saveUrl are built from serverUrl only once, when the class initialises, so
 * assigning serverUrl later leaves both pointing at the earlier server.
 */
package ralrarex.config;

import java.util.Locale;

/**
 * Settings of the game: the layout size, the language, and the addresses of the game's server.
 * The server is the stand-in in stubs/ on this machine; its address is read from the system
 * property "ralrarex.server" (a full URL ending in "/"), else built from "ralrarex.server.port"
 * (default 8765) on 127.0.0.1.
 */
public final class GameConfig {
	/**
	 * The class only holds statics and has no instances.
	 */
	private GameConfig() {
	}

	/** The size the game lays out on; the view centres and scales it. */
	public static int baseWidth = 240;
	/**
	 * Starts equal to baseWidth but is a separate field; changing one leaves the other as it was.
	 */
	public static int width = 240;
	public static int height = 240;

	/** The language of the texts; null means the device's default locale. */
	public static Locale locale = null;

	/** A debug switch, toggled on the boot screen by holding key 1. */
	public static boolean ready = false;

	/** The game server's base address, ending in "/". */
	public static String serverUrl = System.getProperty("ralrarex.server",
		"http://127.0.0.1:" + System.getProperty("ralrarex.server.port", "8765") + "/");

	/** The game's web page, opened in the browser from the sign-in error dialog. */
	public static String fromGameUrl = serverUrl + "index.html";

	/** Where save data is uploaded; callers append "&..." parameters. NULLGWDOCOMO becomes the device id. */
	public static String saveUrl = serverUrl + "save.php?uid=NULLGWDOCOMO";

	/** The asset name a path stands for: backslashes become slashes and a leading "./" is dropped. */
	public static String convertAssetPath(String path) {
		// Example: ".\maps\a.png" becomes "./maps/a.png", then "maps/a.png".
		path = path.replace('\\', '/');
		// Only one leading "./" is removed: "././x" gives "./x", and a path without the prefix
		// comes back unchanged.
		return path.startsWith("./") ? path.substring(2) : path;
	}
}
