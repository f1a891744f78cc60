/*
 * Holds the one game object that ties the system save, the tables loaded at boot, the game in
 * progress and the drawing helpers the forms share. getInstance creates it lazily; the boot fills
 * the table fields, calls init to size the system record's per-table rows, then finishLoad to
 * apply volumes and pick the start screen. startGame or loadGame resets or reads every table's
 * state, builds the unlock scan and creates the room form, and save(boolean) writes exactly the
 * order loadGame reads. During play the room calls refresh, stepEvents, stepWorld and the
 * draw-list methods each pass, while post, applyRewards and grantItems feed the message and reward
 * queues.
 */
package app.game;

/**
 * The game: its tables, its state and the helpers the forms, the cup model and the race call.
 * GameData, GameState and the forms' gameState field are this one object.
 */
public final class Game {

	// ---- The one game object --------------------------------------------------------------
	// GameData, GameState, gameData and the forms' gameState field all stand for it. Game state
	// and the tables loaded at boot are instance members; fixed tables and plain helpers are
	// static.

	private static Game instance;

	/**
	 * The null check and the assignment are not synchronized; after the first call every caller
	 * gets the same object, whose instance fields the boot and the forms fill in place.
	 */
	public static Game getInstance() {
		if (instance == null) {
			instance = new Game();
		}
		return instance;
	}

	// ---- Fixed tables ---------------------------------------------------------------------

	/** The current save version; saveData.values[0] holds the version a save was written by. */
	public static final int VERSION = 107;

	/**
	 * Save-format code of each version, indexed by version - 100; [7] is the current one. A save
	 * whose code differs from the current code is reset at boot.
	 */
	public static final int[] codes = {1, 1, 1, 1, 1, 1, 2, 2};

	/**
	 * BGM ids by scene index: forms pass a pair of indices, the first played once (-1 none), the
	 * second looped (-1 silence).
	 */
	public static final int[] bgmIds = {-1, 0, 1, 2, 3, 4, 5, 6, 7, 8};

	/**
	 * Palette and sheet selectors: [1][3] the ranking animation's palette, [1][4] the board
	 * sheet, [1][8..10] the room by layout, [1][18] UI, [1][19] race.
	 */
	public static final int[][] configTable = {
			new int[20],
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19} };

	/**
	 * Record names of slot 1 (RecordStore.setNames): record i is the packaged asset NAME.dat.
	 * Records 0 and 15 are loose files under assets/data and assets/info.
	 */
	public static final String[] assetNames = {
			"data", "main", "effects", "pictures", "board", "sprites", "status", "tiles0", "room", "room",
			"room", "room", "room", "room", "room", "info", "matrix", "grid", "secondary",
			"match", "tiles2", "tiles1", "tiles0b", "frame", "infox" };

	/** First slot-1 record of each asset: one record per asset. */
	public static final int[] assetStarts = new int[assetNames.length + 1];

	static {
		// The loop runs assetNames.length + 1 times, so every asset gets its own index plus one
		// closing entry: with 25 names, assetStarts[25] = 25, and asset i covers the single record
		// range i up to i + 1.
		for (int i = 0; i < assetStarts.length; i++) {
			assetStarts[i] = i;
		}
	}

	/** Board slots set back to frame 0, then the slots that start on frame 1. */
	public static final int[] resetIndices = {};
	public static final int[] startIndices = {};

	/** The holder names the ranking pages show before anyone set a record. */
	public static final String[] defaultNames = {"-----", "-----"};

	/** Upper bound of each trimmed table (trimArray kind 0..6), -1 = no bound. */
	private static final int[] tableLimits = {-1, -1, -1, -1, -1, -1, -1};

	/** Conversation lines from talk.txt (entries split on "|"). */
	public static String[] talkLines;

	// ---- The system record (slot 0, record 0) ---------------------------------------------

	/** The system data: settings, boot counters, save-slot summaries and best records. */
	public static final class SaveData {
		/**
		 * [0] save version, [1] install step, [2] assets installed, [3] BGM volume 0..5, [4] SE
		 * volume, [5] boots until the next server check, [6..7] save-slot dates and [8..9]
		 * interrupted-game dates (y*10000+m*100+w, zero-based, -1 empty), [12..14] best-score
		 * car (cup, car model, laps), [16] orientation (-1 turns with the device), [17] 1 = dollars,
		 * [19] keys on.
		 */
		public int[] values = new int[20];
		/** [0..1] best-score and best-money holders, [2..3] slot titles, [4..5] slot money, [6] last error. */
		public String[] texts = new String[7];
		/** [0][j] owned count of each items row (the ranking draws one of them). */
		public int[][] counts = new int[1][0];
		/** [0][driver] drivers acquired, [2][industry] best industry level. */
		public byte[][] flagMap = new byte[3][0];
		/** [0] best clear score, [1] highest funds by year 13. */
		public long[] best = new long[2];
	}

	/**
	 * load and initialize replace this object wholesale rather than editing it, so code that keeps
	 * a reference to an older SaveData stops seeing the current values.
	 */
	public SaveData saveData = new SaveData();

	/** Device id sent with uploads (support only). */
	public String deviceId = "android_id";

	/** Cached price lookups; cleared when the currency changes. */
	public static final class PriceCache {
		/**
		 * All three start at -1, meaning nothing is cached yet; init swaps in a fresh PriceCache
		 * rather than resetting these fields.
		 */
		public int lastIndex = -1;
		public int lastLevel = -1;
		public long lastPrice = -1L;
	}

	public PriceCache priceCache = new PriceCache();

	// ---- Tables loaded at boot (BootForm.loadData) ----------------------------------------

	public app.cup.Driver[] drivers;          // charas.txt
	public String[] charaNames;               // charas.txt lines
	public app.cup.Stage[] chips;             // chips.txt
	public app.cup.Team[] teams;              // circuits.txt
	public app.cup.Cup[] cups;                // entries.txt
	public app.cup.Industry[] industries;     // sponsors.txt
	public app.cup.Event[] teamRecords;       // teams.txt (rival teams)
	public app.cup.Part[] parts;              // carBodies.txt (car models)
	public app.cup.CupDefinition[] drives;    // drives.txt
	public app.cup.Trainee[] trainees;        // items.txt (research topics)
	public app.cup.Coach[] coaches;           // trainings.txt
	public app.cup.Car[] cars;                // parts.txt (car parts)
	public app.cup.Item[] items;              // partsType.txt (part types)
	public app.cup.Sponsor[] events;          // events.txt (story-event triggers)
	/**
	 * A subset of events built at boot; buildUnlockScan scans this array for category 1, not the
	 * full events table.
	 */
	public app.cup.Sponsor[] eventsActive;    // events.txt rows whose first reward is not type 0
	public String[] manualLines;              // manual.txt pages
	public int[] newsIds;                     // news.txt
	public String[] newsTitles;
	public String[] newsBodies;
	public String[] eventMessages;            // evtmsgs.txt
	/**
	 * Filled by parseInfo; each row is the comma-split fields of one info.csv line, so a row can
	 * hold more or fewer than three fields if the file does.
	 */
	public String[][] courses;                // info.csv rows: index, circuit name, laps
	public byte[][] courseImages;             // courseNN.gif of each course

	// ---- Sheets loaded at boot ------------------------------------------------------------

	public ralrarex.android.ui.TileSet icons;          // record 1: the UI bank (pointers, arrows, icons)
	public ralrarex.android.ui.TileSet uiSheet;        // record 18: the room and menu UI (RoomForm, MS)
	/**
	 * Three sheet slots; the trailing note gives the slot-1 record numbers each one is built from.
	 */
	public ralrarex.android.ui.TileSet[] tileSets = new ralrarex.android.ui.TileSet[3]; // 7+22, 21, 20
	public ralrarex.android.ui.TileSet matrix;         // record 16
	public int[] minima;                               // per matrix entry: -[7] of its last [1]==0 row
	public ralrarex.android.ui.TileSet gridSheet;      // record 17
	public ralrarex.android.ui.TileSet frameSheet;     // record 23
	public ralrarex.android.ui.TileSet figureSheet;    // record 5
	public ralrarex.android.ui.Image[] sprites;        // record 5 img.inf, by id
	public ralrarex.android.ui.TileSet infoSheetX;     // record 24
	public ralrarex.android.ui.TileSet board;          // configTable[1][4]

	/** The form the boot hands over to once loading ends: the save-slot menu. */
	public ralrarex.android.form.Form startScreen;

	/** The room form of the running game (the base form while a game runs). */
	public app.management.RoomForm mainForm;

	/**
	 * SaveParser's arguments: where a game save keeps its summary. progress.ints indices of the
	 * year, month and week, the funds index of the money and the strings index of the team name.
	 */
	public static final int yearIndex = 0, monthIndex = 1, weekIndex = 2, moneyIndex = 0, nameIndex = 0;

	// ---- Boot chain -----------------------------------------------------------------------

	/** The records of one asset, for the install into slot 1: the packaged NAME.dat. */
	public static byte[][] loadAssets(String name) {
		// The packaged file is wrapped in a one-element array, matching assetStarts' one record
		// per asset; the result of AssetReader.load is passed through unchecked.
		return new byte[][] {ralrarex.android.data.AssetReader.load(name + ".dat")};
	}

	/**
	 * Drops null rows and cuts a table to its bound (tableLimits[kind]). The result has the
	 * array's own runtime type, so callers cast it back to Driver[], Sponsor[] and so on.
	 */
	public static Object[] trimArray(Object[] rows, int kind) {
		// Non-null rows are counted first so the output array can be created at its exact final
		// size.
		int n = 0;
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] != null) {
				n++;
			}
		}
		// A kind outside 0..6 throws ArrayIndexOutOfBoundsException here. Example: rows {a, null,
		// b, c} with a bound of 2 count 3 live rows, are cut to 2 and give {a, b}.
		int limit = tableLimits[kind];
		if (limit >= 0 && n > limit) {
			n = limit;
		}
		// Array.newInstance with the input's component type makes the result a Driver[] when a
		// Driver[] came in, which is why the callers' casts back to the table type succeed.
		Object[] out = (Object[]) java.lang.reflect.Array.newInstance(rows.getClass().getComponentType(), n);
		// j < n ends the copy once the bound is reached, so live rows after the cut are dropped
		// and the kept ones stay in their original order.
		for (int i = 0, j = 0; i < rows.length && j < n; i++) {
			if (rows[i] != null) {
				out[j++] = rows[i];
			}
		}
		return out;
	}

	/**
	 * Runs once every table is loaded: sizes the system record's per-table rows (kept when a
	 * save already filled them) and forgets cached prices.
	 */
	public static void init() {
		// Needs items, cups, parts, cars and drivers already loaded; any of them still null throws
		// NullPointerException.
		Game game = getInstance();
		// Only grows, never shrinks: a save that counted 5 item rows against a table of 8 gets an
		// 8-long row whose first five counts are copied and the last three start at 0.
		if (game.saveData.counts[0].length < game.items.length) {
			int[] owned = new int[game.items.length];
			System.arraycopy(game.saveData.counts[0], 0, owned, 0, game.saveData.counts[0].length);
			game.saveData.counts[0] = owned;
		}
		// Unlike the item counts, old cup flags are not carried over: a shorter array is replaced
		// by a zeroed one of one column per cup.
		if (game.cupFlags.length < game.cups.length) {
			game.cupFlags = new int[game.cups.length][1];
		}
		// The widths 10, 8 and 7 match the carry-over row layouts listed at partHistory; rows a
		// save already had are kept as they are.
		game.partHistory = grow(game.partHistory, game.parts.length, 10);
		game.partDataHistory = grow(game.partDataHistory, game.cars.length, 8);
		game.driverHistory = grow(game.driverHistory, game.drivers.length, 7);
		// A new cache makes every price lookup compute afresh after the tables were (re)loaded.
		game.priceCache = new PriceCache();
	}

	/** rows with n rows of width columns, the rows it already has kept. */
	private static int[][] grow(int[][] rows, int n, int width) {
		// Returning the same array when it is long enough means grow never shrinks a table and
		// never changes an existing row's width.
		if (rows.length >= n) {
			return rows;
		}
		int[][] out = new int[n][width];
		// arraycopy copies the row references, so old rows keep their own widths and only the
		// appended rows get the new width, filled with zeros.
		System.arraycopy(rows, 0, out, 0, rows.length);
		return out;
	}

	/** The text of the last server failure: the server's own message, else one by result code. */
	public static String getErrorText() {
		// Both values are static fields of ServerRequest that hold the last request's outcome, so
		// this reads whatever the most recent request left there.
		String message = ralrarex.android.data.ServerRequest.errorMessage;
		if (message != null && message.length() > 0) {
			return message;
		}
		// With no server message, the fixed text is followed by the numeric result code in
		// parentheses.
		return "\u901a\u4fe1\u9519\u8bef\u3002(" + ralrarex.android.data.ServerRequest.resultCode + ")";
	}

	/**
	 * Asks the game's server (GameConfig.serverUrl, the stand-in in stubs/) for the boot check.
	 * The reply is "OK\n<notices>\n<newest version>"; the OK line is stripped, so the returned
	 * text's line 1 is the newest version. "NG\n<code>\n<message>" fails with that code.
	 */
	public static byte[] fetchBytes(String id, String page) throws java.io.IOException {
		// id and page are concatenated into the query as given, with no URL encoding, so they must
		// not contain characters reserved in a query string; the current VERSION is always sent.
		return ralrarex.android.data.ServerRequest.request(ralrarex.config.GameConfig.serverUrl
				+ "check.php?id=" + id + "&page=" + page + "&ver=" + VERSION + "&uid=NULLGWDOCOMO", null, true);
	}

	/** True when the form is the one on top of the screen stack (it gets the keys). */
	public static boolean isActive(ralrarex.android.form.Form form) {
		// A reference comparison with the top of GameLoop's stack: a form hidden under another one
		// gets false.
		return app.management.GameLoop.getInstance().top() == form;
	}

	/** Soft command n given this frame (Display.command): 3 back, 7 save, 8 menu, 11 news, ... */
	public static boolean isPressed(int command) {
		// Display holds one command value per frame, so only a single soft command can be seen in
		// a frame.
		return ralrarex.android.ui.Display.getInstance().command == command;
	}

	/** World units to screen pixels. */
	public static int toPixel(float v) {
		// The cast truncates toward zero: 3.9 gives 3 and -1.5 gives -1.
		return (int) v;
	}

	/** Long values: the best clear score and the highest funds by year 13. */
	public long getHighScore() {
		// The setters below store without comparing; earn is where a higher funds value is checked
		// before it becomes the record.
		return saveData.best[0];
	}

	public void setHighScore(long score) {
		saveData.best[0] = score;
	}

	public long getHighMoney() {
		return saveData.best[1];
	}

	public void setHighMoney(long money) {
		saveData.best[1] = money;
	}

	/** Fresh system data, for the first start. */
	public void initialize() {
		// The histories are emptied with zero rows of the documented widths, so init's grow later
		// sizes them to the tables.
		saveData = new SaveData();
		partHistory = new int[0][10];
		partDataHistory = new int[0][8];
		driverHistory = new int[0][7];
		// Stamping the current version lets the next boot compare the save's format code against
		// codes.
		saveData.values[0] = VERSION;
		// Both volumes start at 3 of 0..5, which finishLoad turns into 153 of 255.
		saveData.values[3] = 3;
		saveData.values[4] = 3;
		// The first server check comes on the 30th boot, then every 30th.
		saveData.values[5] = 30;
		// Indices 6..9 are the two slot dates and two interrupted-game dates; -1 makes hasGame
		// report both slots empty.
		for (int i = 6; i <= 9; i++) {
			saveData.values[i] = -1;
		}
		// -1 lets the screen turn with the device.
		saveData.values[16] = -1;
		saveData.values[19] = 1;
		// Holders start as the placeholder names the ranking pages show.
		saveData.texts[0] = defaultNames[0];
		saveData.texts[1] = defaultNames[1];
		// Slot titles, slot money and the last error start empty rather than null.
		for (int i = 2; i < saveData.texts.length; i++) {
			saveData.texts[i] = "";
		}
	}

	/**
	 * Reads the system record into saveData. False when there is none yet or it cannot be read
	 * (first start).
	 */
	public boolean load() {
		// Reads the layout save writes, in the same order: values, texts, counts rows, flagMap
		// rows, best, then the three carry-over row blocks.
		try {
			ralrarex.android.data.RecordStore store = ralrarex.android.data.RecordStore.forSlot(0);
			// nextIndex() of 0 means the store holds no records yet, the first-start case.
			if (store.nextIndex() == 0) {
				return false;
			}
			byte[] data = store.read(0);
			if (data.length == 0) {
				return false;
			}
			java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
			SaveData d = new SaveData();
			int n = in.readInt();
			// The array is at least 20 long so every fixed index up to [19] exists even for a
			// shorter save. Example: a save with 18 values gets [18] and [19] as 0; a longer save
			// keeps its extra values.
			d.values = new int[Math.max(n, 20)];
			for (int i = 0; i < n; i++) {
				d.values[i] = in.readInt();
			}
			n = in.readInt();
			// At least 7 entries; the loop walks the whole array but reads only the first n, so
			// missing texts become "".
			d.texts = new String[Math.max(n, 7)];
			for (int i = 0; i < d.texts.length; i++) {
				d.texts[i] = i < n ? in.readUTF() : "";
			}
			d.counts = new int[in.readInt()][];
			for (int i = 0; i < d.counts.length; i++) {
				d.counts[i] = new int[in.readInt()];
				for (int j = 0; j < d.counts[i].length; j++) {
					d.counts[i][j] = in.readInt();
				}
			}
			d.flagMap = new byte[in.readInt()][];
			for (int i = 0; i < d.flagMap.length; i++) {
				d.flagMap[i] = new byte[in.readInt()];
				in.readFully(d.flagMap[i]);
			}
			d.best = new long[in.readInt()];
			for (int i = 0; i < d.best.length; i++) {
				d.best[i] = in.readLong();
			}
			// The three history fields are assigned as they are read, while saveData is swapped
			// only after the last block succeeded.
			partHistory = readRows(in);
			partDataHistory = readRows(in);
			driverHistory = readRows(in);
			saveData = d;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Writes saveData to slot 0, record 0. Failures are logged, not thrown. */
	public void save() {
		// The write order must stay in step with load's read order; adding a field means changing
		// both.
		try {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
			SaveData d = saveData;
			out.writeInt(d.values.length);
			for (int i = 0; i < d.values.length; i++) {
				out.writeInt(d.values[i]);
			}
			out.writeInt(d.texts.length);
			for (int i = 0; i < d.texts.length; i++) {
				// Null texts are written as "" because writeUTF cannot take null.
				out.writeUTF(d.texts[i] == null ? "" : d.texts[i]);
			}
			out.writeInt(d.counts.length);
			for (int i = 0; i < d.counts.length; i++) {
				out.writeInt(d.counts[i].length);
				for (int j = 0; j < d.counts[i].length; j++) {
					out.writeInt(d.counts[i][j]);
				}
			}
			out.writeInt(d.flagMap.length);
			for (int i = 0; i < d.flagMap.length; i++) {
				out.writeInt(d.flagMap[i].length);
				out.write(d.flagMap[i]);
			}
			out.writeInt(d.best.length);
			for (int i = 0; i < d.best.length; i++) {
				out.writeLong(d.best[i]);
			}
			writeRows(out, partHistory);
			writeRows(out, partDataHistory);
			writeRows(out, driverHistory);
			out.flush();
			// The whole buffer replaces record 0 of slot 0 only after every field was written and
			// flushed.
			ralrarex.android.data.RecordStore.forSlot(0).write(0, bytes.toByteArray());
		} catch (Exception e) {
			// The exception is only logged, so callers cannot tell a failed save from a good one.
			ralrarex.android.resource.Logger.log("save failed: " + e);
		}
	}

	/** The carry-over rows of the system record: int n, then per row int m + m ints. */
	private static int[][] readRows(java.io.DataInputStream in) throws java.io.IOException {
		// Each row carries its own length, so rows of different widths round-trip unchanged
		// through writeRows and readRows.
		int[][] rows = new int[in.readInt()][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new int[in.readInt()];
			for (int j = 0; j < rows[i].length; j++) {
				rows[i][j] = in.readInt();
			}
		}
		return rows;
	}

	/**
	 * Mirror of readRows: row count, then each row's length followed by its ints.
	 */
	private static void writeRows(java.io.DataOutputStream out, int[][] rows) throws java.io.IOException {
		out.writeInt(rows.length);
		for (int i = 0; i < rows.length; i++) {
			out.writeInt(rows[i].length);
			for (int j = 0; j < rows[i].length; j++) {
				out.writeInt(rows[i][j]);
			}
		}
	}

	/**
	 * Forgets the install progress (values[1], values[2]), so the next boot installs and loads
	 * the assets afresh. Called when a save from an incompatible version is found and when
	 * loading fails.
	 */
	public void reset() {
		// Both install counters go to 0 and the record is saved at once, so the reinstall happens
		// even if the app ends before another save.
		saveData.values[1] = 0;
		saveData.values[2] = 0;
		save();
	}

	/** Logs a message; with store, keeps it as the last error (sent with uploads) and saves. */
	public void log(String message, boolean store, Throwable error) {
		// The error is logged as a second line; String.valueOf gives its class and message.
		ralrarex.android.resource.Logger.log(message);
		if (error != null) {
			ralrarex.android.resource.Logger.log(String.valueOf(error));
		}
		if (store) {
			// Storing rewrites the whole system record just to keep this one text.
			saveData.texts[6] = message;
			save();
		}
	}

	/** Reads info.csv: one line per course, "index,circuitName,laps". */
	public void parseInfo(String text) {
		// Trimming the whole text first avoids an empty last row from a trailing newline, and
		// trimming each line drops a trailing carriage return. Example: "1,Alpha,3\n2,Beta,5"
		// gives courses[0] = {"1", "Alpha", "3"} and courses[1] = {"2", "Beta", "5"}.
		String[] lines = ralrarex.android.resource.StringUtils.split(text.trim(), "\n");
		courses = new String[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			courses[i] = ralrarex.android.resource.StringUtils.split(lines[i].trim(), ",", true);
		}
	}

	/**
	 * Ends the load: applies the saved volumes and names the form the boot hands over to, the
	 * save-slot menu.
	 */
	public void finishLoad() {
		// Channel 0 is the BGM and channel 1 the sound effects; the 0..5 setting times 51 spans
		// 0..255, so 3 gives 153 and 5 gives 255, and 0 also mutes the channel.
		ralrarex.android.ui.SoundManager sound = ralrarex.android.ui.SoundManager.getInstance();
		sound.setVolume(0, saveData.values[3] * 51);
		sound.setMute(0, saveData.values[3] == 0);
		sound.setVolume(1, saveData.values[4] * 51);
		sound.setMute(1, saveData.values[4] == 0);
		sound.apply();
		// The form is only created here; the boot shows it once loading ends.
		startScreen = new app.management.ManagementScreen(17);
	}


	/**
	 * Parses an int list written "3,4,5" (one table field). An empty field gives an empty array.
	 */
	public static int[] parseIntArray(String text) {
		// Each field is trimmed, so "3, 4,5" gives {3, 4, 5}; a field that is not a number throws
		// NumberFormatException.
		if (text == null || text.length() == 0) {
			return new int[0];
		}
		String[] parts = ralrarex.android.resource.StringUtils.split(text, ",", true);
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Integer.parseInt(parts[i].trim());
		}
		return values;
	}

	/** Copies a Vector of Integer into an int array, in order. */
	public static int[] toIntArray(java.util.Vector vector) {
		// An element that is not an Integer throws ClassCastException.
		int[] values = new int[vector.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = ((Integer) vector.elementAt(i)).intValue();
		}
		return values;
	}

	/**
	 * Work-time factors by the key a table row gives (Car.weight, Part.tier, Trainee durationKey). One
	 * unit is 200 seconds of game time (86400 / 432), so key 2 (36) is 7200 seconds of work. Keys
	 * past the table take its last value.
	 */
	public static final int[] timeWeights = {12, 24, 36, 48, 72, 96, 120, 168, 240, 336};

	public int lookupWeight(int key) {
		// The key is clamped into the table: key -2 gives 12, key 4 gives 72 and key 15 gives the
		// last value, 336.
		return timeWeights[key < 0 ? 0 : (key >= timeWeights.length ? timeWeights.length - 1 : key)];
	}

	// ---- Boot chain: sound ids, ranking flags and the window drawing the forms share ------

	/** Sound-effect ids: [7] the effect played when the effect volume is set. */
	public static final class SoundData {
		/**
		 * Identity mapping from effect index to sound id; playSound indexes it, so ids outside
		 * 0..15 throw.
		 */
		public int[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
	}

	public final SoundData soundData = new SoundData();

	/** [cup][0] == 1: the cup is shown on the ranking podium. Sized by init. */
	public int[][] cupFlags = new int[0][1];

	/**
	 * All colours are ARGB with a fully opaque alpha byte.
	 */
	private static final int WINDOW_COLOR = 0xFFF0E8D8, TITLE_COLOR = 0xFF3C64C8, PANEL_COLOR = 0xFFFFFFFF,
			EDGE_COLOR = 0xFF806040;

	/**
	 * A w x h window centred on the 240 x 240 layout, with a 16 px title strip on top (the strip
	 * drawPagedBox's bounds start below).
	 */
	public void drawWindow(ralrarex.android.ui.Graphics g, int w, int h, String title) {
		// Example: w 200, h 100 give x 20 and y 70, a title strip from y 70 to 86, and the title
		// centred on x 120 with anchor 2; an odd width loses the half pixel to integer division.
		int x = 120 - w / 2;
		int y = 120 - h / 2;
		g.setColor(WINDOW_COLOR);
		g.fillRect(x, y, w, h);
		g.setColor(TITLE_COLOR);
		g.fillRect(x, y, w, 16);
		g.setColor(EDGE_COLOR);
		// drawRect with w - 1 and h - 1 keeps the border inside the filled area.
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0xFFFFFFFF);
		g.drawString(title, 120, y + 2, 2);
	}

	/** The inner panel of a window, from (left, top) to (right, bottom). */
	public void drawPanel(ralrarex.android.ui.Graphics g, int left, int top, int right, int bottom) {
		// right and bottom are exclusive: (10, 20, 110, 70) fills a 100 x 50 panel and outlines
		// its last row and column.
		g.setColor(PANEL_COLOR);
		g.fillRect(left, top, right - left, bottom - top);
		g.setColor(EDGE_COLOR);
		g.drawRect(left, top, right - left - 1, bottom - top - 1);
	}

	/**
	 * A car of the given model standing at (x, y) (its bottom centre): body in the colour of
	 * the model's rank, wheels turning with tick. scale is in quarters (4 = full size).
	 */
	public void drawRacer(ralrarex.android.ui.Graphics g, int x, int y, app.cup.Part car, int scale, int laps, int driver,
			int tick, int rank) {
		// Example: scale 4 gives a 40 x 12 body and scale 2 a 20 x 6 body, both raised 4 px above
		// y.
		int w = 40 * scale / 4;
		int h = 12 * scale / 4;
		int[] colors = {0xFFC83232, 0xFF3264C8, 0xFF32A050, 0xFFC8A032};
		// The double modulo keeps negative ranks in range: rank -1 gives (-1 % 4 + 4) % 4 = 3, the
		// last colour.
		g.setColor(colors[(rank % colors.length + colors.length) % colors.length]);
		g.fillRect(x - w / 2, y - h - 4, w, h);
		g.setColor(0xFF202020);
		// turn flips every 4 ticks (ticks 0..3 give 0, 4..7 give 1); the wheels then move down 1
		// px and lose 1 px of height, so their bottom edge stays at y.
		int turn = tick / 4 % 2;
		g.fillRect(x - w / 2 + 4, y - 6 + turn, 8, 6 - turn);
		g.fillRect(x + w / 2 - 12, y - 6 + turn, 8, 6 - turn);
	}

	/** A three-step podium whose top centre is (x, y). */
	public void drawPodium(ralrarex.android.ui.Graphics g, int x, int y, int kind, int tick) {
		// Gold centre, silver left, bronze right; the three steps are 30, 20 and 14 px tall and
		// all end at y + 50.
		g.setColor(0xFFD4AF37);
		g.fillRect(x - 20, y + 20, 40, 30);
		g.setColor(0xFFC0C0C0);
		g.fillRect(x - 60, y + 30, 40, 20);
		g.setColor(0xFFCD7F32);
		g.fillRect(x + 20, y + 36, 40, 14);
	}

	// ---- Plain helpers: random numbers, min, max, clamp -----------------------------

	private static final java.util.Random randomSource = new java.util.Random();

	/** A random int in 0..n-1; 0 when n is 0 or less. */
	public static int random(int n) {
		// Random.nextInt throws for n <= 0, which is why that case returns 0 instead.
		return n <= 0 ? 0 : randomSource.nextInt(n);
	}

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static float min(float a, float b) {
		return a < b ? a : b;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	public static float max(float a, float b) {
		return a > b ? a : b;
	}

	/** v kept within lo..hi. */
	public static int clamp(int v, int lo, int hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	public static float clamp(float v, float lo, float hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	/** Nearest int, halves rounded up. */
	public static int round(float v) {
		// floor(v + 0.5) rounds halves toward positive infinity: 2.5 gives 3 and -2.5 gives -2.
		return (int) Math.floor(v + 0.5F);
	}

	/** The ints of a Vector of Integer in a random order. */
	public static int[] shuffledOrder(java.util.Vector values) {
		// A Fisher-Yates shuffle on a copy: each step swaps position i with a random position
		// 0..i, so the Vector passed in is not changed.
		int[] order = toIntArray(values);
		for (int i = order.length - 1; i > 0; i--) {
			int j = random(i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
		return order;
	}

	// ---- Course geometry tables -----------------------------------------------------
	// Screen space: x right, y down; isometric tiles are 60 x 30.

	/** Unit vector of heading k: bearing 45(k+1) degrees clockwise from up, (sin, -cos). */
	public static final float[][] directions = {
			{0.70710677F, -0.70710677F}, {1.0F, 0.0F}, {0.70710677F, 0.70710677F}, {0.0F, 1.0F},
			{-0.70710677F, 0.70710677F}, {-1.0F, 0.0F}, {-0.70710677F, -0.70710677F}, {0.0F, -1.0F}};

	/** Screen x sign (and y sign) of a figure's facing 0..3: up-right, down-right, down-left, up-left. */
	public static final int[][] facingOffsets = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

	/**
	 * Lines {x0, y0, x1, y1} that split a tile (tag-1 chips), relative to the tile's top-left
	 * (toScreen); picked by subtype % length. null: the whole tile takes the cup's surface.
	 */
	public static final int[][] collisionBoxes = {null, {0, 15, 60, 15}, {60, 15, 0, 15}, {30, 0, 30, 30}, {30, 30, 30, 0}};

	/** The same for breakable objects (flag-16 chips): the side of the line that knocks them over. */
	public static final int[][] breakableBoxes = {{0, 15, 60, 15}, {60, 15, 0, 15}, {30, 0, 30, 30}, {30, 30, 30, 0}};

	/** Per sprite animation: [1] = ticks per frame ([0] unused). */
	public static final int[][] intervals = {
			{0, 4}, {0, 6}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4},
			{0, 8}, {0, 4}, {0, 2}, {0, 4}, {0, 4}, {0, 4}, {0, 8}, {0, 8},
			// 16..27: the people animations of the menus (17..20 training, 27 prop)
			{0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}};

	/** Top-left of the bounding box of tile (col, row): {30(col-row), 15(col+row)}. */
	public static int[] toScreen(int col, int row) {
		// Example: tile (2, 1) gives {30, 45}; a column step moves 30 right and 15 down, a row
		// step 30 left and 15 down.
		return new int[] {30 * (col - row), 15 * (col + row)};
	}

	/**
	 * Screen point to the isometric grid, 60 units per tile: {x + 2y, 2y - x}; tile (c, r) covers
	 * 60c..60c+60 and 60r-30..60r+30 (see TrackMap.tilesAt).
	 */
	public static int[] toGrid(int x, int y) {
		// Example: the point (30, 45) gives {120, 60}, which by the coverage rule lies in tile (2,
		// 1).
		return new int[] {x + 2 * y, 2 * y - x};
	}

	/** Bounds {dx, dy, w, h} of a sheet part row {flags, image, sx, sy, w, h, dx, dy}. */
	public static short[] boundsOf(int[] part) {
		// Picks dx, dy, w, h from indices 6, 7, 4 and 5; the short casts wrap values outside
		// -32768..32767.
		return new short[] {(short) part[6], (short) part[7], (short) part[4], (short) part[5]};
	}

	// ---- Figure commands --------------------------------------------------------------

	/** A new emote or action replaces the current one when none runs or its id is not lower. */
	public static boolean hasPriority(int newId, int currentId) {
		// Equal ids replace: with current 5, new 5 wins and new 4 is refused; with nothing running
		// (-1) any id wins.
		return currentId == -1 || newId >= currentId;
	}

	/** A Vector of int[] commands: int count, then per command byte length and the ints. */
	public static java.util.Vector readCommands(java.io.InputStream in) {
		// Counterpart of writeCommands: an int count, then per command a byte length and that many
		// ints.
		java.util.Vector commands = new java.util.Vector();
		int n = ralrarex.android.resource.StreamUtils.readInt(in);
		for (int i = 0; i < n; i++) {
			int[] command = new int[ralrarex.android.resource.StreamUtils.readByte(in)];
			for (int j = 0; j < command.length; j++)
				command[j] = ralrarex.android.resource.StreamUtils.readInt(in);
			commands.addElement(command);
		}
		return commands;
	}

	public static void writeCommands(java.io.OutputStream out, java.util.Vector commands) throws java.io.IOException {
		// A null Vector is written as zero commands; each length is cast to a byte, so a command
		// must fit in that byte for readCommands to read it back.
		int n = commands == null ? 0 : commands.size();
		ralrarex.android.resource.StreamUtils.writeInt(out, n);
		for (int i = 0; i < n; i++) {
			int[] command = (int[]) commands.elementAt(i);
			ralrarex.android.resource.StreamUtils.writeByte(out, (byte) command.length);
			for (int j = 0; j < command.length; j++)
				ralrarex.android.resource.StreamUtils.writeInt(out, command[j]);
		}
	}

	// ---- Race state --------------------------------------------------------------------

	/** The course being raced, or null in the room. */
	public app.race.TrackMap track;
	/** Figures by group: [1] = the cars in the race ([0] the room's figures). */
	public java.util.Vector[] racerLists = {new java.util.Vector(), new java.util.Vector()};
	/** Every figure (room people and cars, race cars). */
	public java.util.Vector racers = new java.util.Vector();
	/** Garage cars. */
	public app.race.Creature[] creatures = new app.race.Creature[0];
	/** Work groups (room work slots; RoomForm, Driver and MS call them squads). */
	public app.race.Squad[] squads = new app.race.Squad[0];
	/** Short-lived effects {x, y, type, vx, vy, age, size}; the oldest go past 64. */
	public java.util.Vector particles = new java.util.Vector();
	/** Cars knocked out in the current race. */
	public java.util.Vector wrecks = new java.util.Vector();
	/** Bonus coins of the last pop-up in the race, and their sum. */
	public int lastBonus, raceBonus;
	/** Counts changes of the course's tiles, so a course view knows when to redraw. */
	public int mapVersion;

	/** The room figure of a driver (a racer of kind 0 whose slot is the driver), or null. */
	public app.race.Racer getRacer(int driverId) {
		// A linear scan of every figure; the first one that is not kind 1 (a car) and has this
		// slot wins.
		for (int i = 0; i < racers.size(); i++) {
			app.race.Racer r = (app.race.Racer) racers.elementAt(i);
			if (r.kind != 1 && r.slot == driverId)
				return r;
		}
		return null;
	}

	/** Index of a garage car in creatures, -1 for null or unknown. */
	public int indexOfCreature(app.race.Creature creature) {
		// The null check sits in the loop condition, so a null creature returns -1 without
		// scanning.
		for (int i = 0; creature != null && i < creatures.length; i++)
			if (creatures[i] == creature)
				return i;
		return -1;
	}

	/** Adds an effect (0 skid smoke, 2 start dust, 3 tile debris, 5 burst, 9 repair done, 10 damage smoke). */
	public void spawnEffect(int x, int y, int type, float vx, float vy) {
		// Layout {x, y, type, vx, vy, age, size}: age starts at 0 for stepWorld to count, and once
		// more than 64 effects exist the oldest is dropped.
		particles.addElement(new float[] {x, y, type, vx, vy, 0, 0});
		if (particles.size() > 64)
			particles.removeElementAt(0);
	}

	/** Adds a flying piece of a wrecked car (piece 0..3, size, velocity). */
	public void spawnDebris(int x, int y, int size, int piece, float vx, float vy) {
		// The type 100 + piece makes drawOverlay put it in overlay 2, and its % 100 gives the
		// piece back as the animation index; size goes to slot 6.
		particles.addElement(new float[] {x, y, 100 + piece, vx, vy, 0, size});
		if (particles.size() > 64)
			particles.removeElementAt(0);
	}

	/** Notes a car knocked out in this race. */
	public void recordWreck(app.race.Creature creature) {
		// contains compares with equals, so a car wrecked twice is listed once.
		if (!wrecks.contains(creature))
			wrecks.addElement(creature);
	}

	/** Shows bonus coins won in the race. */
	public void announceBonus(int coins) {
		// lastBonus holds only the newest pop-up while raceBonus sums them until resetState clears
		// both.
		lastBonus = coins;
		raceBonus += coins;
	}

	/** Clears the race's effects, wrecks and bonus (a course is loaded or cleared). */
	public static void resetState() {
		Game game = getInstance();
		// Only race leftovers are cleared; the figure lists and the course itself stay.
		game.particles.removeAllElements();
		game.wrecks.removeAllElements();
		game.lastBonus = 0;
		game.raceBonus = 0;
	}

	// ---- The game in progress: save values, ledger, messages, room, save and load ------

	/**
	 * One game's save values (saved first in records 1 to 4 of slot 0; SaveParser reads this
	 * head). ints: [0] year index (shown +1; the game ends in year 13), [1] month 0..11, [2] week
	 * 0..3, [3] seconds of the day 0..86399 (+432 a logic pass, one day a week), [6] bit flags,
	 * [8] message speaker (driver id, -1 none), [9] display setting (copied to
	 * saveData.values[19] in the room), [10] 1 = double speed, [11] 1 = end reached, [12] next
	 * racer uid, [13] 1 = entity saves carry their trailing values, [14] months played, [15] team
	 * colour, [16] room layout 0..2, [17] last race place (0 win, -1 none), [20] 6-pass counter,
	 * [22] research points, [23] entered format-0 cup (-1 none), [24] entered league cup (-1),
	 * [25] cup being raced (-1), [37] seasons played, [38] hint gate, [40]/[41] last reaction
	 * rolls, [46..49] unlock-scan countdowns. funds: [0] money in units of 10,000 yen. strings:
	 * [0] team name.
	 */
	public static final class Record {
		/**
		 * loadGame widens a shorter saved array to 64, so every fixed index listed above exists
		 * after a load.
		 */
		public int[] ints = new int[64];
		public long[] funds = new long[1];
		public String[] strings = {""};
	}

	/** The game in progress. */
	public Record progress = new Record();

	/** Save slot (0 or 1) of the game in progress; its records are 1 + slot and 3 + slot. */
	public int saveSlot;

	/** Text of the last failed save (shown by the save screen). */
	public String saveError = "";

	// Ledger

	/**
	 * Income [.][0][c] and expenses [.][1][c] by category c (0..5) of this month [0][.][.] and
	 * this year [1][.][.]. The finance report (kind 64) reads them; the room zeroes the month on
	 * a new month and the year on a new year.
	 */
	public long[][][] records = new long[2][2][6];

	/** Names of the ledger categories: prize money, sponsors, drivers, staff, parts, other. */
	public static final String[] categoryNames = {"\u5956\u91d1", "\u8d5e\u52a9\u5546", "\u8f66\u624b", "\u5458\u5de5", "\u96f6\u4ef6", "\u5176\u4ed6"};

	/** Per category: bit 1 shows the income column, bit 2 the expense column. */
	public static final int[] categoryFlags = {1, 1, 3, 3, 3, 3};

	/** Pays an amount (10,000 yen units) from the team's money; money may go negative. */
	public void spend(long amount) {
		// No floor and no record check: only earn updates the funds record.
		progress.funds[0] -= amount;
	}

	/** Adds an amount (10,000 yen units) to the team's money; through year 13 a new high is the funds record. */
	public void earn(long amount) {
		// The funds record only counts while the year index is below 13. Example: funds 8000 to
		// 9000 in year index 5, with a record of 8500, sets the record to 9000 and names the team
		// as its holder.
		progress.funds[0] += amount;
		if (progress.ints[0] < 13 && progress.funds[0] > getHighMoney()) {
			setHighMoney(progress.funds[0]);
			saveData.texts[1] = progress.strings[0];
		}
	}

	/** Books an amount in the month's and the year's accounts: dir 0 income, 1 expense. */
	public void recordBalance(int dir, int category, long amount) {
		// Each booking goes into both the month and the year totals; a dir outside 0..1 or
		// category outside 0..5 throws.
		records[0][dir][category] += amount;
		records[1][dir][category] += amount;
	}

	/** The monthly salaries of everyone in a squad (driver and members). */
	public int computePayroll() {
		// Sums Squad.getSalary over every squad, so the result is only as complete as that
		// method's view of its people.
		int total = 0;
		for (int i = 0; i < squads.length; i++) {
			total += squads[i].getSalary();
		}
		return total;
	}

	/** Signed sponsors (industries in state 2), by index; the half-year report lists them. */
	public java.util.Vector signedSponsors = new java.util.Vector();

	/**
	 * Once a logic pass: the signed-sponsor list follows the industries, and racers of people
	 * who left every squad go.
	 */
	public void refresh() {
		// The list is rebuilt from the industries every pass, so its order follows industry index
		// rather than the order applyIndustry appended them in.
		signedSponsors.removeAllElements();
		for (int i = 0; i < industries.length; i++) {
			if (industries[i].state == 2) {
				signedSponsors.addElement(new Integer(i));
			}
		}
		// The loop runs backwards because removeRacer takes entries out of racers while the loop
		// walks it; cars (kind 1) and figures whose slot is outside the drivers table are kept.
		for (int i = racers.size() - 1; i >= 0; i--) {
			app.race.Racer r = (app.race.Racer) racers.elementAt(i);
			if (r.kind != 1 && r.slot >= 0 && r.slot < drivers.length && findSquadOf(r.slot) == -1) {
				removeRacer(r);
			}
		}
	}

	/** Weekly work: people not yet hireable come a week closer, hired people serve a week. */
	public void updateWeekly(boolean newWeek) {
		// Does nothing unless a new week began.
		if (!newWeek) {
			return;
		}
		for (int i = 0; i < drivers.length; i++) {
			app.cup.Driver d = drivers[i];
			// Someone not yet hireable (state -1) with a negative raceIndex counts up by one a
			// week: -3 reaches 0 after three weeks and then stops changing.
			if (d.state == -1 && d.raceIndex < 0) {
				d.raceIndex++;
			} else if (d.state != -1) {
				d.weekCount++;
			}
		}
	}

	// Messages, flags, news

	/** Message and event flags: unlocks[id] != 0 once id was posted (or marked as seen). */
	public int[] unlocks = new int[512];

	/** True once message or event id was posted. */
	public boolean hasFlag(int id) {
		// Out-of-range ids, negative or past the array, are reported as not set instead of
		// throwing.
		return id >= 0 && id < unlocks.length && unlocks[id] != 0;
	}

	/** Posted messages not yet shown, oldest first: Object[] {Integer id, String tabArgs, int[] vals}. */
	public java.util.Vector eventQueue = new java.util.Vector();

	/**
	 * Posts message (or story event) id: sets its flag and queues its conversation, shown in
	 * the room by stepEvents. tabArgs fill the <0>, <1>... of the text; vals[0], when given, is
	 * money (10,000 yen units) the message hands over.
	 */
	public void post(int id, String tabArgs, int[] vals) {
		// An id outside unlocks is still queued, just without setting a flag.
		if (id >= 0 && id < unlocks.length) {
			unlocks[id] = 1;
		}
		eventQueue.addElement(new Object[] {new Integer(id), tabArgs, vals});
	}

	/**
	 * The message script by message id (built from evtmsgs.txt): "speaker\tnext\tpage\tpage...",
	 * next -1 = end. Ids without an entry are null and show nothing.
	 */
	public static String[] MESSAGES;

	/** Builds MESSAGES from eventMessages (entries "id\tspeaker\ttext"; one id's entries are its pages). */
	private void buildMessages() {
		// Sized by unlocks, so entries whose id falls outside it are skipped.
		String[] script = new String[unlocks.length];
		for (int i = 0; eventMessages != null && i < eventMessages.length; i++) {
			String entry = eventMessages[i].trim();
			String[] f = ralrarex.android.resource.StringUtils.split(entry, "\t", true);
			if (f.length < 3) {
				continue;
			}
			// A non-numeric id field throws NumberFormatException out of buildMessages and so out
			// of stepEvents.
			int id = Integer.parseInt(f[0].trim());
			if (id < 0 || id >= script.length) {
				continue;
			}
			// Fields after the text are joined back with tabs, so a page may itself contain tabs.
			StringBuilder text = new StringBuilder(f[2]);
			for (int k = 3; k < f.length; k++) {
				text.append('\t').append(f[k]);
			}
			// The first entry of an id fixes its speaker and a next of -1; later entries only
			// append pages and their speaker is ignored. Example: "7\tA\tHello" then "7\tB\tBye"
			// give MESSAGES[7] = "A\t-1\tHello\tBye".
			script[id] = script[id] == null ? f[1].trim() + "\t-1\t" + text : script[id] + "\t" + text;
		}
		MESSAGES = script;
		// Remembering the source array lets stepEvents see that the tables were reloaded, by
		// reference comparison.
		messagesSource = eventMessages;
	}

	/** The eventMessages MESSAGES was built from (a new load of the tables builds it again). */
	private String[] messagesSource;

	/**
	 * Shows the oldest queued message when the room is the top form: its money is paid and its
	 * conversation opens, under its newspaper (news.txt) and its event pictures (data/story.txt)
	 * where it has them. A message without any of these only keeps its flag.
	 */
	public void stepEvents() {
		ralrarex.android.form.Form top = app.management.GameLoop.getInstance().top();
		// Messages wait in the queue while any other form is on top, and at most one is handled
		// per call.
		if (!(top instanceof app.management.RoomForm) || eventQueue.size() == 0) {
			return;
		}
		// Rebuilt on first use and whenever eventMessages was replaced by a new array.
		if (MESSAGES == null || messagesSource != eventMessages) {
			buildMessages();
		}
		Object[] message = (Object[]) eventQueue.firstElement();
		// The message is taken off the queue before any screen is pushed.
		eventQueue.removeElementAt(0);
		int id = ((Integer) message[0]).intValue();
		int[] vals = (int[]) message[2];
		// The money is paid and booked as other income (category 5); a zero amount is skipped.
		if (vals != null && vals.length > 0 && vals[0] != 0) {
			earn(vals[0]);
			recordBalance(0, 5, vals[0]);
		}
		// Up to three screens are pushed in this order: the conversation, every news page whose id
		// matches, then the story pictures.
		if (id >= 0 && id < MESSAGES.length && MESSAGES[id] != null) {
			ralrarex.android.form.Form.pushScreen(app.management.ManagementScreen.fromResource(id, (String) message[1]));
		}
		for (int i = 0; newsIds != null && i < newsIds.length; i++) {
			if (newsIds[i] == id) {
				ralrarex.android.form.Form.pushScreen(app.management.ManagementScreen.createTitled(i, (String) message[1]));
			}
		}
		// lookupText reloads and scans data/story.txt on every message.
		if (lookupText("data/story.txt", String.valueOf(id)).length() > 0) {
			ralrarex.android.form.Form.pushScreen(app.management.ManagementScreen.loadFromData("data/story.txt", String.valueOf(id)));
		}
	}

	/** News lines, oldest first: Object[] {Integer key, String text, Integer month (ints[14])}. */
	public java.util.Vector newsLog = new java.util.Vector();

	/** News lines waiting for the room's ticker, oldest first (String). */
	public java.util.Vector queuedMessages = new java.util.Vector();

	/** Adds a news line (markup <co=RRGGBB>..</co> allowed): to the log and the ticker. */
	public void addNews(int key, String text) {
		// The line is stamped with the months played, which trimNews compares against.
		newsLog.addElement(new Object[] {new Integer(key), text, new Integer(progress.ints[14])});
		queuedMessages.addElement(text);
	}

	/** Keeps the news of the last months months (called at each new month with 4). */
	public void trimNews(int months) {
		// Example: with 10 months played and months 4, lines stamped before month 6 go and months
		// 6..10 stay; the check stops at the first kept line, since the log is appended in month
		// order.
		while (newsLog.size() > 0
				&& ((Integer) ((Object[]) newsLog.firstElement())[2]).intValue() < progress.ints[14] - months) {
			newsLog.removeElementAt(0);
		}
	}

	// Conditions, rewards, delayed events

	/**
	 * True when every row of rule holds (no rows: true). Row {type, a, b}: 0 never (only code
	 * fires it), 1 weeks played (year*48 + month*4 + week) >= a, 2 money >= a, 3 flag a set,
	 * 4 progress.ints[a] >= b, 5 cup a won (its bestPlace is 0).
	 */
	public boolean checkConditions(int[][] rule) {
		// A null rule or an empty row list passes, and null or empty rows are skipped rather than
		// failing.
		for (int i = 0; rule != null && i < rule.length; i++) {
			int[] row = rule[i];
			if (row == null || row.length == 0) {
				continue;
			}
			int a = row.length > 1 ? row[1] : 0;
			int b = row.length > 2 ? row[2] : 0;
			boolean holds;
			switch (row[0]) {
			case 1:
				// Example: year index 1, month 2, week 3 give 48 + 8 + 3 = 59 weeks, so a row {1,
				// 59} holds.
				holds = progress.ints[0] * 48 + progress.ints[1] * 4 + progress.ints[2] >= a;
				break;
			case 2:
				holds = progress.funds[0] >= a;
				break;
			case 3:
				holds = hasFlag(a);
				break;
			case 4:
				// a indexes progress.ints directly, so it must lie within the record's ints.
				holds = progress.ints[a] >= b;
				break;
			case 5:
				// A cup index outside the table fails the row instead of throwing.
				holds = a >= 0 && a < cups.length && cups[a].bestPlace == 0;
				break;
			default:
				holds = false;
				break;
			}
			if (!holds) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Rewards waiting for the message queue to empty, oldest first: Object[] {int[] action row,
	 * Integer news key, String news text}. The room applies one a pass with grantItems.
	 */
	public java.util.Vector pendingGrants = new java.util.Vector();

	/**
	 * Runs the action rows of rule for owner name: messages (type 1) are posted at once, with
	 * vals; every other row waits in pendingGrants until the messages are read. delay > 0 runs
	 * the whole rule later instead (scheduleEvent).
	 */
	public void applyRewards(int[][] rule, String name, int[] vals, int delay) {
		if (rule == null) {
			return;
		}
		// The whole rule is deferred, not only its non-message rows; scheduleEvent finds it by
		// identity in rules(), so only a table's own rule array can be delayed.
		if (delay > 0) {
			scheduleEvent(rule, name, delay);
			return;
		}
		for (int i = 0; i < rule.length; i++) {
			int[] row = rule[i];
			if (row == null || row.length == 0) {
				continue;
			}
			if (row[0] == 1) {
				// Every message row gets the same vals, so a rule with two message rows and vals
				// {100} pays 200 when both are shown.
				post(row[1], name, vals);
			} else {
				// Other rows wait with news key 0 and an empty news text.
				pendingGrants.addElement(new Object[] {row, new Integer(0), ""});
			}
		}
	}

	/**
	 * Applies one action row {type, a, b}: 2 earn a (other income), 3 progress.ints[a] = b, 9
	 * part (Car) a becomes available, 12 car model (Part) a becomes available, 1 post a.
	 */
	public void grantItems(int[] row) {
		// Missing a or b default to 0, and unknown types are ignored.
		int a = row.length > 1 ? row[1] : 0;
		int b = row.length > 2 ? row[2] : 0;
		switch (row[0]) {
		case 1:
			post(a, null, null);
			break;
		case 2:
			earn(a);
			// Money from a row is booked as other income (category 5), the same as message money.
			recordBalance(0, 5, a);
			break;
		case 3:
			progress.ints[a] = b;
			break;
		case 9:
			cars[a].setState(2);
			break;
		case 12:
			parts[a].setState(1);
			break;
		}
	}

	/** Delayed events (Snapshot), in the order they were scheduled. */
	public java.util.Vector scheduled = new java.util.Vector();

	/** Every reward rule of the tables, in table order: a Snapshot names its rule by index. */
	private java.util.Vector ruleIndex;

	/**
	 * Built once, in the order cups (four rules each), drivers (two each) and trainees (one each);
	 * with 3 cups the drivers' rules start at index 12. Saved Snapshots store these indices, so
	 * they only keep their meaning while the table sizes stay the same; clearProgress drops the
	 * index.
	 */
	private java.util.Vector rules() {
		if (ruleIndex == null) {
			ruleIndex = new java.util.Vector();
			for (int i = 0; i < cups.length; i++) {
				ruleIndex.addElement(cups[i].awardRule);
				ruleIndex.addElement(cups[i].bonusRule);
				ruleIndex.addElement(cups[i].extraRule);
				ruleIndex.addElement(cups[i].penaltyRule);
			}
			for (int i = 0; i < drivers.length; i++) {
				ruleIndex.addElement(drivers[i].unlockRewards);
				ruleIndex.addElement(drivers[i].rewards);
			}
			for (int i = 0; i < trainees.length; i++) {
				ruleIndex.addElement(trainees[i].events);
			}
		}
		return ruleIndex;
	}

	/** The rule a Snapshot's ruleIndex names (null when unknown). */
	public int[][] getRule(int ruleIndex) {
		java.util.Vector all = rules();
		// An index outside the list gives null instead of throwing.
		return ruleIndex >= 0 && ruleIndex < all.size() ? (int[][]) all.elementAt(ruleIndex) : null;
	}

	/**
	 * Runs rule for name after delay logic passes (Snapshot.countdown); ints[8] (the speaker) is
	 * restored from the Snapshot's speaker when it fires.
	 */
	public void scheduleEvent(int[][] rule, String name, int delay) {
		java.util.Vector all = rules();
		int id = -1;
		// Matches by reference, and the first match wins if the same array appears twice.
		for (int i = 0; i < all.size() && id == -1; i++) {
			if (all.elementAt(i) == rule) {
				id = i;
			}
		}
		// A rule that no table owns is dropped without being scheduled.
		if (id == -1) {
			return;
		}
		// The current speaker is stored with the Snapshot so it can be restored when the rule
		// fires.
		scheduled.addElement(new app.race.Snapshot(id, 0, delay, progress.ints[8], name, null));
	}

	// Unlock scan

	/** What the room scans for unlocks, by category 1..5 (0 unused): see buildUnlockScan. */
	public app.cup.Entity[][] cellsByType = new app.cup.Entity[6][0];

	/** Where the scan of each category stopped. */
	public int[] stepIndices = new int[6];

	/** Logic passes until the next unlock may happen. */
	public int unlockCooldown;

	/**
	 * Category 1 story events (every pass), 2 research and training (four times a day), 3
	 * drivers (weekly), 4 sponsors (monthly), 5 cups (every third month).
	 */
	private void buildUnlockScan() {
		// Research topics come first and coaches after them in the category-2 scan.
		app.cup.Entity[] research = new app.cup.Entity[trainees.length + coaches.length];
		System.arraycopy(trainees, 0, research, 0, trainees.length);
		System.arraycopy(coaches, 0, research, trainees.length, coaches.length);
		// Slot 0 is an empty array so categories 1..5 index the array directly.
		cellsByType = new app.cup.Entity[][] {new app.cup.Entity[0], eventsActive, research, drivers, industries, cups};
		// Scan positions and the cooldown start from zero on every new or loaded game.
		stepIndices = new int[6];
		unlockCooldown = 0;
	}

	/** Marks a venue's picture as seen (saveData.flagMap[1]), kept across games. */
	public void unlockIcon(int id) {
		// The seen list grows to id + 1, keeping earlier flags: length 3 and id 5 give a length of
		// 6, with ids 3 and 4 unset.
		if (saveData.flagMap[1].length <= id) {
			byte[] seen = new byte[id + 1];
			System.arraycopy(saveData.flagMap[1], 0, seen, 0, saveData.flagMap[1].length);
			saveData.flagMap[1] = seen;
		}
		saveData.flagMap[1][id] = 1;
	}

	// ---- The room: sheets, figures, effects and the draw list -------------------------

	/** The cup map of the schedule and race intro (record 19, img1/2.inf), loaded by the room. */
	public ralrarex.android.ui.TileSet sheet;
	/** The room's garage view (record configTable[1][8 + layout]). */
	public ralrarex.android.ui.TileSet view;
	/** Work-status animations (record 6): [15] is the wait after a finished job. */
	public ralrarex.android.ui.TileSet statusSheet;
	/** Effects (record 2): [0]/[1] cursor sparkle, [5] burst, [9] repair, [22] level up, [32] level badges, [45] research. */
	public ralrarex.android.ui.TileSet effects;
	/** The room's back buffer and a spare image, with their Graphics. */
	public ralrarex.android.ui.Image backBuffer, auxImage;
	public ralrarex.android.ui.Graphics backGraphics, auxGraphics;
	/** Source rectangle {0, sx, sy, w, h} of each venue picture (courseImages), by Team.photoIndex. */
	public int[][] imageRects;
	/** A text marker the room may show this pass (x, y, b, text; -1/null = none). */
	public int cursorX = -1, cursorY = -1, cursorB = -1;
	public String cursorText;

	/** The room's draw commands of this frame: int[9] {sheet, owner, z, anim, frame, x, y, value, extra}. */
	private final java.util.Vector drawList = new java.util.Vector();
	/**
	 * The scroll offset that drawOverlay and drawCursorText add to positions.
	 */
	private int viewX, viewY;
	private int[] viewRect = {0, 0, 240, 240};
	/**
	 * Integer.MIN_VALUE means no news line is scrolling yet; drawTicker then starts the next line
	 * at the right edge.
	 */
	private int tickerX = Integer.MIN_VALUE;
	/**
	 * Frames since the ticker last had a line; drawTickerLog stops showing the newest news once
	 * this passes 100.
	 */
	private int tickerIdle;

	/** Sheet of a draw command: 0/6 UI bank, 1/2 figures (record 5), 4 effects, 5/9/10 room UI, 11 view. */
	private ralrarex.android.ui.TileSet sheetOf(int id) {
		// Ids not listed, such as 3, 7 and 8, give null, and drawLayer skips those commands.
		switch (id) {
		case 0:
		case 6:
			return icons;
		case 1:
		case 2:
			return figureSheet;
		case 4:
			return effects;
		case 5:
		case 9:
		case 10:
			return uiSheet;
		case 11:
			return view;
		}
		return null;
	}

	/**
	 * The record number is mapped through configTable[1] before the sheet is loaded.
	 */
	private static ralrarex.android.ui.TileSet loadSheet(int record) {
		ralrarex.android.ui.TileSet s = new ralrarex.android.ui.TileSet();
		s.load(configTable[1][record]);
		return s;
	}

	/** Empties the room: its figures and effects go; the status and effect sheets are loaded once. */
	public void prepareAll() {
		// Each figure is released before the lists are cleared; the sheets and picture rectangles,
		// once made, are kept for later visits to the room.
		for (int i = racers.size() - 1; i >= 0; i--) {
			((app.race.Racer) racers.elementAt(i)).release();
		}
		racers.removeAllElements();
		racerLists[0].removeAllElements();
		racerLists[1].removeAllElements();
		particles.removeAllElements();
		drawList.removeAllElements();
		if (statusSheet == null) {
			statusSheet = loadSheet(6);
		}
		if (effects == null) {
			effects = loadSheet(2);
		}
		// Each venue picture is decoded once only to measure it: width and height go to [3] and
		// [4], source x and y stay 0, and the image is disposed at once.
		if (imageRects == null && courseImages != null) {
			imageRects = new int[courseImages.length][];
			for (int i = 0; i < courseImages.length; i++) {
				ralrarex.android.ui.Image picture = ralrarex.android.ui.Image.create(courseImages[i]);
				imageRects[i] = new int[] {0, 0, 0, picture.getWidth(), picture.getHeight()};
				picture.dispose();
			}
		}
	}

	/** Lets go of the cup map and this frame's commands (the room is left). */
	public void releaseResources() {
		if (sheet != null) {
			sheet.dispose();
		}
		// Nulled even when there was no sheet, so the room loads the cup map afresh next time.
		sheet = null;
		drawList.removeAllElements();
	}

	/** Index of the squad working on creature, -1 for none. */
	public int slotOf(app.race.Creature creature) {
		// Compares the squad's target by reference; a null creature gives -1 without scanning.
		for (int i = 0; creature != null && i < squads.length; i++) {
			if (squads[i].target == creature) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the squad a person (driver id) is in, as its driver or a member; -1 for none. */
	private int findSquadOf(int driverId) {
		for (int i = 0; i < squads.length; i++) {
			// new Integer matches members by equals, so any Integer holding the same id counts.
			if (squads[i].activeId == driverId || squads[i].members.contains(new Integer(driverId))) {
				return i;
			}
		}
		return -1;
	}

	/** The room figure of a garage car, or null. */
	public app.race.Racer findRacer(app.race.Creature creature) {
		// Only the car list is searched, matching the figure whose stats is this very creature.
		for (int i = 0; i < racerLists[1].size(); i++) {
			app.race.Racer r = (app.race.Racer) racerLists[1].elementAt(i);
			if (r.stats == creature) {
				return r;
			}
		}
		return null;
	}

	/** Takes a figure out of the room. */
	public void removeRacer(app.race.Racer racer) {
		// The figure leaves every list before it is released, so no list keeps a released figure.
		racers.removeElement(racer);
		racerLists[0].removeElement(racer);
		racerLists[1].removeElement(racer);
		racer.release();
	}

	private void place(app.race.Racer r, int x, int y) {
		// Position and tile are set to the same values.
		r.posX = x;
		r.posY = y;
		r.tileX = x;
		r.tileY = y;
	}

	/**
	 * Gives squad index's people and car their room figures at the slot (view sequence 0, part
	 * index); with moveHome the figures already there go back to their places too.
	 */
	public void placeSlot(int index, boolean moveHome) {
		app.race.Squad squad = squads[index];
		// Fallback anchor when the view has no part for this slot: squad 0 at (60, 120), squad 1
		// at (180, 120).
		int ax = 60 + index * 120;
		int ay = 120;
		if (view != null && view.frames.length > 0 && view.frames[0].getFrames(0).length > index) {
			// Part index of frame 0 of sequence 0; its dx and dy (indices 6 and 7) become the
			// slot's anchor.
			int[] anchor = view.frames[0].getFrame(0, index);
			ax = anchor[6];
			ay = anchor[7];
		}
		// The driver comes first, then the members in their order, which fixes each one's place in
		// the row.
		java.util.Vector people = new java.util.Vector();
		if (squad.activeId != -1) {
			people.addElement(new Integer(squad.activeId));
		}
		for (int i = 0; i < squad.members.size(); i++) {
			people.addElement(squad.members.elementAt(i));
		}
		for (int i = 0; i < people.size(); i++) {
			int id = ((Integer) people.elementAt(i)).intValue();
			app.race.Racer r = getRacer(id);
			if (r == null) {
				r = new app.race.Racer(0, id);
				racers.addElement(r);
				racerLists[0].addElement(r);
				// Person i stands at ax - 20 + 14i, odd ones 6 px lower: i 0 at (ax - 20, ay + 6),
				// i 1 at (ax - 6, ay + 12), i 2 at (ax + 8, ay + 6).
				place(r, ax - 20 + i * 14, ay + 6 + i % 2 * 6);
			} else if (moveHome) {
				place(r, ax - 20 + i * 14, ay + 6 + i % 2 * 6);
			}
			// Set even when the figure was not moved, so it always follows the squad it now
			// belongs to.
			r.squadIndex = index;
		}
		if (squad.target != null) {
			app.race.Racer car = findRacer(squad.target);
			if (car == null) {
				// Cars are kind 1 with slot 1000 + model index, which keeps getRacer, which skips
				// kind 1, from ever returning one.
				car = new app.race.Racer(1, 1000 + squad.target.modelIndex);
				car.stats = squad.target;
				racers.addElement(car);
				racerLists[1].addElement(car);
				place(car, ax + 10, ay - 4);
			} else if (moveHome) {
				place(car, ax + 10, ay - 4);
			}
			car.squadIndex = index;
		}
	}

	/**
	 * A squad's people or car changed (Squad.setMode, the room, the squad screens): cars no
	 * squad works on leave the room and the squad's figures are placed.
	 */
	public void refreshSquad(int index) {
		// Backwards, because removeRacer takes entries out of racerLists[1] during the loop.
		for (int i = racerLists[1].size() - 1; i >= 0; i--) {
			app.race.Racer car = (app.race.Racer) racerLists[1].elementAt(i);
			if (slotOf(car.stats) == -1) {
				removeRacer(car);
			}
		}
		// An out-of-range index, such as removeCar's -1, only does the clean-up.
		if (index >= 0 && index < squads.length) {
			placeSlot(index, false);
		}
	}

	/** Adds the room's figures to out: people first, then cars. */
	public void collectRacers(java.util.Vector out) {
		// Reads the two lists without changing them; out gets people before cars.
		for (int i = 0; i < racerLists[0].size(); i++) {
			out.addElement(racerLists[0].elementAt(i));
		}
		for (int i = 0; i < racerLists[1].size(); i++) {
			out.addElement(racerLists[1].elementAt(i));
		}
	}

	/** Makes figures the room's figure list, in that order, each once. */
	public void setRacers(java.util.Vector figures) {
		// contains drops repeated figures; racerLists are not touched, only racers.
		racers.removeAllElements();
		for (int i = 0; i < figures.size(); i++) {
			if (!racers.contains(figures.elementAt(i))) {
				racers.addElement(figures.elementAt(i));
			}
		}
	}

	/** A burst of effect kind at (x, y), n sparks big. */
	public void addEffect(int x, int y, int kind, int n) {
		// A size above 0 puts it in overlay 1 (bursts); n of 0 puts it in overlay 0.
		particles.addElement(new float[] {x, y, kind, 0, 0, 0, n});
		if (particles.size() > 64) {
			particles.removeElementAt(0);
		}
	}

	/** A level-up sparkle rising from (x, y), shown after delay passes. */
	public void addSparkle(int x, int y, int delay) {
		// Age starts at -delay, so stepWorld leaves it in place and drawOverlay skips it until age
		// reaches 0. Example: delay 10 stays hidden 10 passes, then rises 0.5 px a pass until it
		// is removed on the 35th pass.
		particles.addElement(new float[] {x, y, 22, 0, -0.5F, -delay, 0});
		if (particles.size() > 64) {
			particles.removeElementAt(0);
		}
	}

	/** One pass of the room's effects: they move and age, and go after 24 passes. */
	public void stepWorld() {
		// Backwards so removals do not skip elements; movement waits until the age is above 0.
		for (int i = particles.size() - 1; i >= 0; i--) {
			float[] p = (float[]) particles.elementAt(i);
			p[5]++;
			if (p[5] > 0) {
				p[0] += p[3];
				p[1] += p[4];
			}
			// A normal effect, starting at age 0, is removed on its 25th pass.
			if (p[5] > 24) {
				particles.removeElementAt(i);
			}
		}
	}

	/** Frame rate of the room by game speed: -1 the race intro, 1 the first seasons, 2 later. */
	public void setSpeed(int speed) {
		// Only 2 selects 24 fps; -1, 1 and any other value run at 20.
		app.management.GameLoop.getInstance().setTargetFps(speed == 2 ? 24 : 20);
	}

	/** A new season: every cup starts afresh and no cup is entered. */
	public void startSeason() {
		for (int i = 0; i < cups.length; i++) {
			cups[i].reset();
		}
		// No format-0 cup, league cup or cup being raced, and no last place.
		progress.ints[23] = -1;
		progress.ints[24] = -1;
		progress.ints[25] = -1;
		progress.ints[17] = -1;
	}

	/** Hired mechanics (flag-8 people in a squad), shown in the room's bottom panel. */
	public int getMechanicCount() {
		int n = 0;
		for (int i = 0; i < drivers.length; i++) {
			// Counts every flag-8 person whose state is not -1, whether or not that person is
			// placed in a squad.
			if (drivers[i].hasFlag(8) && drivers[i].state != -1) {
				n++;
			}
		}
		return n;
	}

	// Draw list

	/** Forgets this frame's draw commands. */
	public void clearPending() {
		drawList.removeAllElements();
	}

	/** Queues sequence anim, frame of sheet (5 UI, 6 icons, 9 squad badge, 10 bar filled value per mille) at depth z. */
	public void drawSprite(int sheetId, int value, int z, int anim, int frame, int x, int y) {
		// Owner -1 and the value in slot 7, which sheet 9 uses as its frame and sheet 10 as its
		// fill.
		drawList.addElement(new int[] {sheetId, -1, z, anim, frame, x, y, value, 0});
	}

	/** Queues a figure's draw row (list 0 is the room's; extra: the view part, else unused). */
	public void drawCommand(int list, int sheetId, int owner, int z, int anim, int frame, int x, int y, int extra) {
		// Value -1 keeps sheet 10's partial-fill path from applying to figures.
		drawList.addElement(new int[] {sheetId, owner, z, anim, frame, x, y, -1, extra});
	}

	/** Queues an effect figure (12 sweat, 13 thinking) of racer index owner at tick t. */
	public void drawFigure(int figure, int owner, int z, int t, int x, int y) {
		// Always on sheet 4, the effects sheet.
		drawList.addElement(new int[] {4, owner, z, figure, t, x, y, -1, 0});
	}

	/** The room's scroll offset and visible rectangle {x, y, w, h} for the draw list. */
	public void setView(int x, int y, int[] rect) {
		viewX = x;
		viewY = y;
		// The array is kept by reference, so later changes to it also change the clip drawLayer
		// uses.
		viewRect = rect;
	}

	/**
	 * Queues the effects of one overlay: 0 sparks and sparkles, 1 bursts, 2 flying pieces, 3 the
	 * text marker.
	 */
	public void drawOverlay(int overlay) {
		for (int i = 0; i < particles.size(); i++) {
			float[] p = (float[]) particles.elementAt(i);
			// Flying pieces (type 100 and up) are overlay 2, anything with a size is overlay 1,
			// the rest overlay 0; effects still waiting out a delay are skipped.
			int kind = p[2] >= 100 ? 2 : p[6] > 0 ? 1 : 0;
			if (kind == overlay && p[5] >= 0) {
				int x = (int) p[0] + viewX;
				int y = (int) p[1] + viewY;
				// Depth y * 100 + 3000 sorts effects by screen row among the figures: y 50 gives
				// 8000. The age becomes the frame, and type % 100 the animation.
				drawList.addElement(new int[] {4, -1, y * 100 + 3000, (int) p[2] % 100, (int) p[5], x, y, -1, 0});
			}
		}
	}

	/** Draws list's commands by depth: pass -1 the scene, pass 1 the emotes above it (depth 50000000 up). */
	public void drawLayer(ralrarex.android.ui.Graphics g, int list, int pass) {
		int n = drawList.size();
		int[][] order = new int[n][];
		for (int i = 0; i < n; i++) {
			int[] c = (int[]) drawList.elementAt(i);
			int j = i;
			// An insertion sort by depth; the strict comparison keeps commands of equal depth in
			// the order they were queued.
			while (j > 0 && order[j - 1][2] > c[2]) {
				order[j] = order[j - 1];
				j--;
			}
			order[j] = c;
		}
		// The clip to the visible rectangle is undone by the restore at the end, so it does not
		// leak to later drawing.
		g.save();
		g.clipRect(viewRect[0], viewRect[1], viewRect[2], viewRect[3]);
		for (int i = 0; i < n; i++) {
			int[] c = order[i];
			boolean above = c[2] >= 50000000;
			// Pass -1 draws only depths below 50000000; any other pass draws only those at or
			// above it.
			if ((pass == -1) == above) {
				continue;
			}
			ralrarex.android.ui.TileSet s = sheetOf(c[0]);
			// The squad badge always uses sequence 30 and takes its frame from the value.
			int anim = c[0] == 9 ? 30 : c[3];
			int frame = c[0] == 9 ? c[7] : c[4];
			// Commands with no sheet, a sequence outside the sheet or an empty sequence are
			// skipped.
			if (s == null || anim < 0 || anim >= s.frames.length || s.frames[anim].frameCount() == 0) {
				continue;
			}
			// Frames wrap around the sequence: frame 7 of a 3-frame sequence shows 1, and a
			// negative frame shows 0.
			frame = Math.max(frame, 0) % s.frames[anim].frameCount();
			if (c[0] == 11) {
				// View commands pass their extra value to the draw call as the view part.
				s.frames[anim].draw(g, c[5], c[6], s.image, frame, c[8]);
			} else if (c[0] == 10 && c[7] >= 0) {
				int[] box = s.frames[anim].getFrame(frame, 0);
				g.save();
				// The clip shows value per mille of the part's width: an 80 px bar at 250 shows 20
				// px; values over 1000 count as 1000, and a negative value draws the whole part
				// through the branch below.
				g.clipRect(c[5] + box[6], c[6] + box[7], box[4] * Math.min(c[7], 1000) / 1000, box[5]);
				s.frames[anim].draw(g, c[5], c[6], s.image, frame);
				g.restore();
			} else {
				s.frames[anim].draw(g, c[5], c[6], s.image, frame);
			}
		}
		g.restore();
	}

	/** The room's text marker, when a pass set one. */
	public void drawCursorText() {
		// Nothing is drawn before the back buffer's Graphics exists; the marker is shifted by the
		// view offset.
		if (cursorText != null && cursorX != -1 && backGraphics != null) {
			backGraphics.setColor(0xFFFFFFFF);
			backGraphics.drawOutlined(cursorText, cursorX + viewX, cursorY + viewY, 0xFF000000, 2);
		}
	}

	/** News ticker: the oldest waiting news line scrolls right to left above y bottom. */
	public void drawTicker(ralrarex.android.ui.Graphics g, int bottom) {
		if (queuedMessages.size() == 0) {
			// With no line waiting the position resets and idle frames are counted for
			// drawTickerLog.
			tickerX = Integer.MIN_VALUE;
			tickerIdle++;
			return;
		}
		tickerIdle = 0;
		int width = ralrarex.android.resource.ScreenMetrics.width();
		if (tickerX == Integer.MIN_VALUE) {
			// A new line starts at the right screen edge.
			tickerX = width;
		}
		String text = (String) queuedMessages.firstElement();
		g.setBlend(1, 160, 95);
		g.setColor(0xFF000000);
		g.fillRect(0, bottom - 16, width, 16);
		g.setBlend(0, 255, 0);
		// drawMarkup returns the x after the text, so a negative end means the whole line has left
		// the left edge.
		int end = drawMarkup(g, text, tickerX, bottom - 14);
		// 2 px a frame: a 300 px line on a 240 px screen takes about 270 frames to scroll off
		// before the next line starts.
		tickerX -= 2;
		if (end < 0) {
			queuedMessages.removeElementAt(0);
			tickerX = Integer.MIN_VALUE;
		}
	}

	/** With recent, the newest news line stays on the ticker strip for 100 frames after it scrolled by. */
	public void drawTickerLog(ralrarex.android.ui.Graphics g, int bottom, boolean recent) {
		// Shown only with recent set, no line waiting, at least one logged line and no more than
		// 100 idle frames; the newest logged line stands still at x 4.
		if (!recent || queuedMessages.size() > 0 || newsLog.size() == 0 || tickerIdle > 100) {
			return;
		}
		String text = (String) ((Object[]) newsLog.lastElement())[1];
		g.setBlend(1, 96, 159);
		g.setColor(0xFF000000);
		g.fillRect(0, bottom - 16, ralrarex.android.resource.ScreenMetrics.width(), 16);
		g.setBlend(0, 255, 0);
		drawMarkup(g, text, 4, bottom - 14);
	}

	/** Draws text with <co=RRGGBB>..</co> colour runs (white outside); returns the x after it. */
	private static int drawMarkup(ralrarex.android.ui.Graphics g, String text, int x, int y) {
		// Each run is drawn in the current colour and x moves by its width. Example:
		// "a<co=FF0000>b</co>c" draws a in white, b in 0xFFFF0000 and c in white again.
		int color = 0xFFFFFFFF;
		int i = 0;
		while (i < text.length()) {
			int open = text.indexOf("<co=", i);
			int close = text.indexOf("</co>", i);
			int next = text.length();
			if (open >= 0) {
				next = open;
			}
			// Whichever tag comes first ends the current run.
			if (close >= 0 && close < next) {
				next = close;
			}
			String run = text.substring(i, next);
			if (run.length() > 0) {
				g.setColor(color);
				g.drawString(run, x, y);
				x += g.getFont().stringWidth(run);
			}
			if (next == text.length()) {
				break;
			}
			if (next == close) {
				color = 0xFFFFFFFF;
				// Skipping the five characters of "</co>" and going back to white.
				i = close + 5;
			} else {
				// The spec runs from after "<co=" to the next '>', so every opening tag needs its
				// '>' or substring throws.
				int end = text.indexOf('>', open);
				String spec = text.substring(open + 4, end);
				// "r,g,b" is read as decimal components through Graphics.rgb; any other spec is
				// hex RGB with the alpha forced opaque.
				if (spec.indexOf(',') >= 0) {
					String[] rgb = ralrarex.android.resource.StringUtils.split(spec, ",", true);
					color = ralrarex.android.ui.Graphics.rgb(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
				} else {
					color = 0xFF000000 | Integer.parseInt(spec, 16);
				}
				i = end + 1;
			}
		}
		return x;
	}

	/** A number of style (21 header, 41/42/44 room panels) with a prefix and suffix at (x, y). */
	public void drawLabeledNumber(ralrarex.android.ui.Graphics g, int style, String prefix, int value, String suffix, int x, int y, int width, int anchor) {
		// Style 21 is black, every other style white.
		g.setColor(style == 21 ? 0xFF000000 : 0xFFFFFFFF);
		g.drawString(prefix + value + suffix, x, y, anchor);
	}

	/** A number of style at (x, y) with anchor (2 centre, 4 right, else left). */
	public void drawNumber(ralrarex.android.ui.Graphics g, int style, long value, int x, int y, int anchor) {
		// Styles 21, 23 and 60 draw black, 63 red and all others white.
		int color = style == 21 || style == 23 || style == 60 ? 0xFF000000 : style == 63 ? 0xFFFF0000 : 0xFFFFFFFF;
		if (color == 0xFFFFFFFF) {
			// White numbers stand on dark panels and on light tables (44: research costs): a dark outline.
			g.setColor(0xFF1E1E1E);
			// The four passes draw the number one pixel left, right, up and down in dark grey
			// before the white number goes on top.
			for (int d = 0; d < 4; d++) {
				g.drawString(String.valueOf(value), x + (d == 0 ? -1 : d == 1 ? 1 : 0), y + (d == 2 ? -1 : d == 3 ? 1 : 0), anchor);
			}
		}
		g.setColor(color);
		g.drawString(String.valueOf(value), x, y, anchor);
	}

	/** A count of style, its left edge at x. */
	public void drawCount(ralrarex.android.ui.Graphics g, int style, long value, int x, int y) {
		// Anchor 0 puts the left edge at x; style 21 is black, the rest white.
		g.setColor(style == 21 ? 0xFF000000 : 0xFFFFFFFF);
		g.drawString(String.valueOf(value), x, y, 0);
	}

	/** A person's head (driver id; -1 none) of icon set, pose, its bottom centre at (x, y): a face in the person's colour. */
	public void drawIcon(ralrarex.android.ui.Graphics g, int x, int y, int set, int pose, int id) {
		if (id < 0) {
			// Id -1 draws nothing.
			return;
		}
		int[] colors = {0xFFE0A070, 0xFFC08050, 0xFFF0C090, 0xFFA06040};
		// The face colour cycles through four shades by id: id 6 takes the third one.
		g.setColor(colors[id % colors.length]);
		g.fillRect(x - 6, y - 12, 12, 12);
		g.setColor(0xFF202020);
		g.fillRect(x - 3, y - 8, 2, 2);
		g.fillRect(x + 1, y - 8, 2, 2);
	}

	// ---- A game's start, save and load ------------------------------------------------

	/**
	 * A new game in save slot (0 or 1) for team name in colour: the tables start afresh, the
	 * first flag-4 driver and flag-8 mechanic join squad 1 of two, and the first car model gives
	 * the first garage car. Money 5000 (10,000 yen units); the calendar starts at year 1,
	 * January, week 1, 0:00.
	 */
	public void startGame(int slot, String name, int colour) {
		saveSlot = slot;
		// progress is replaced first; clearProgress below leaves it alone, so the new team's
		// values survive.
		progress = new Record();
		progress.strings[0] = name;
		progress.funds[0] = 5000L;
		progress.ints[8] = -1;
		progress.ints[9] = 1;
		progress.ints[13] = 1;
		progress.ints[15] = colour;
		progress.ints[17] = -1;
		progress.ints[23] = -1;
		progress.ints[24] = -1;
		progress.ints[25] = -1;
		// No race pairs (26..29) and no saved race-entry picks (30..33) yet: -1 = none.
		for (int i = 26; i <= 33; i++) {
			progress.ints[i] = -1;
		}
		clearProgress();
		// Every table must already be loaded; each row goes back to its start state before the
		// first car and squads are made.
		for (int i = 0; i < drivers.length; i++) {
			drivers[i].reset();
		}
		for (int i = 0; i < cups.length; i++) {
			cups[i].reset();
		}
		for (int i = 0; i < industries.length; i++) {
			industries[i].reset();
		}
		for (int i = 0; i < parts.length; i++) {
			parts[i].reset();
		}
		for (int i = 0; i < cars.length; i++) {
			cars[i].reset();
		}
		for (int i = 0; i < coaches.length; i++) {
			coaches[i].reset();
		}
		for (int i = 0; i < trainees.length; i++) {
			trainees[i].phase = 0;
		}
		for (int i = 0; i < drives.length; i++) {
			drives[i].reset();
		}
		for (int i = 0; i < chips.length; i++) {
			// Course chips are initialized afresh for every game.
			chips[i].initialize();
		}
		squads = new app.race.Squad[] {new app.race.Squad(0), new app.race.Squad(1)};
		// Eight garage slots, all empty except slot 0 below.
		creatures = new app.race.Creature[8];
		// With no car models the garage stays empty and squad 0 gets a null target below.
		if (parts.length > 0) {
			parts[0].setState(1);
			creatures[0] = new app.race.Creature(0, 0, 0);
			// The first car is built: the model's values with drive 0, in full repair.
			for (int s = 0; s < creatures[0].baseStat.length; s++) {
				creatures[0].baseStat[s] = parts[0].computeValue(0, s);
			}
			// The durability (stat 3) is computed after every base stat is set, so the car starts
			// fully repaired.
			creatures[0].tier = creatures[0].computeStat(3, true, true);
		}
		boolean driverHired = false;
		boolean mechanicHired = false;
		for (int i = 0; i < drivers.length; i++) {
			// The else-if means a person with both flags is taken as the driver, and the mechanic
			// is the first flag-8 person after that; both join squads[0], the first of the two
			// squads.
			if (!driverHired && drivers[i].hasFlag(4)) {
				squads[0].addMember(drivers[i]);
				driverHired = true;
			} else if (!mechanicHired && drivers[i].hasFlag(8)) {
				squads[0].addMember(drivers[i]);
				mechanicHired = true;
			}
		}
		squads[0].setTarget(creatures[0]);
		// The unlock scan is built after every table was reset, so it scans the new game's rows.
		buildUnlockScan();
		mainForm = new app.management.RoomForm();
	}

	/** Forgets the flags, accounts, news, messages and delayed events of the last game. */
	private void clearProgress() {
		// Squads and garage cars are not touched here; startGame and loadGame replace them
		// themselves.
		unlocks = new int[512];
		records = new long[2][2][6];
		newsLog.removeAllElements();
		queuedMessages.removeAllElements();
		eventQueue.removeAllElements();
		pendingGrants.removeAllElements();
		scheduled.removeAllElements();
		signedSponsors.removeAllElements();
		// Dropping the index makes rules() rebuild it from the current tables the next time a rule
		// is looked up.
		ruleIndex = null;
		racers.removeAllElements();
		racerLists[0].removeAllElements();
		racerLists[1].removeAllElements();
	}

	/**
	 * Saves the game in progress to slot 0, record 1 + saveSlot (interrupted: 3 + saveSlot), and
	 * its date, team name and money into the system record. The record starts with progress
	 * (int n + n ints, int m + m longs, int k + k strings), then flags, accounts, news, delayed
	 * events and every table's state. A failure is kept in saveError and thrown.
	 */
	public void save(boolean interrupted) {
		// The write order must match loadGame's read order exactly; the tables' rows carry no
		// count, so a save only reads back against tables of the same sizes.
		try {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
			out.writeInt(progress.ints.length);
			for (int i = 0; i < progress.ints.length; i++) {
				out.writeInt(progress.ints[i]);
			}
			out.writeInt(progress.funds.length);
			for (int i = 0; i < progress.funds.length; i++) {
				out.writeLong(progress.funds[i]);
			}
			out.writeInt(progress.strings.length);
			for (int i = 0; i < progress.strings.length; i++) {
				out.writeUTF(progress.strings[i] == null ? "" : progress.strings[i]);
			}
			out.writeInt(unlocks.length);
			for (int i = 0; i < unlocks.length; i++) {
				// writeByte keeps the low 8 bits of each flag.
				out.writeByte(unlocks[i]);
			}
			// The ledger is written as a fixed 2 x 2 x 6 block with no lengths.
			for (int p = 0; p < 2; p++) {
				for (int d = 0; d < 2; d++) {
					for (int c = 0; c < 6; c++) {
						out.writeLong(records[p][d][c]);
					}
				}
			}
			out.writeInt(newsLog.size());
			for (int i = 0; i < newsLog.size(); i++) {
				Object[] line = (Object[]) newsLog.elementAt(i);
				out.writeInt(((Integer) line[0]).intValue());
				out.writeUTF((String) line[1]);
				out.writeInt(((Integer) line[2]).intValue());
			}
			out.writeInt(scheduled.size());
			for (int i = 0; i < scheduled.size(); i++) {
				((app.race.Snapshot) scheduled.elementAt(i)).writeTo(out);
			}
			out.writeInt(creatures.length);
			for (int i = 0; i < creatures.length; i++) {
				out.writeBoolean(creatures[i] != null);
				if (creatures[i] != null) {
					creatures[i].writeTo(out);
				}
			}
			out.writeInt(squads.length);
			for (int i = 0; i < squads.length; i++) {
				squads[i].save(out);
			}
			for (int i = 0; i < drivers.length; i++) {
				drivers[i].save(out);
			}
			for (int i = 0; i < cups.length; i++) {
				cups[i].writeState(out);
			}
			for (int i = 0; i < industries.length; i++) {
				industries[i].writeState(out);
			}
			for (int i = 0; i < parts.length; i++) {
				parts[i].writeState(out);
			}
			for (int i = 0; i < cars.length; i++) {
				cars[i].save(out);
			}
			for (int i = 0; i < coaches.length; i++) {
				coaches[i].save(out);
			}
			for (int i = 0; i < trainees.length; i++) {
				out.writeInt(trainees[i].phase);
			}
			for (int i = 0; i < drives.length; i++) {
				out.writeInt(drives[i].state);
			}
			out.flush();
			// Records 1 and 2 hold normal saves of slots 0 and 1, records 3 and 4 interrupted
			// ones: slot 1 interrupted writes record 4.
			int record = (interrupted ? 3 : 1) + saveSlot;
			ralrarex.android.data.RecordStore.forSlot(0).write(record, bytes.toByteArray());
			// values[5 + record] is the matching date slot 6..9 in the system record. Example:
			// year index 2, month 5, week 1 give 20501.
			saveData.values[5 + record] = progress.ints[0] * 10000 + progress.ints[1] * 100 + progress.ints[2];
			// Interrupted saves leave the slot's title and money as they were.
			if (!interrupted) {
				saveData.texts[2 + saveSlot] = progress.strings[0];
				saveData.texts[4 + saveSlot] = String.valueOf(progress.funds[0]);
			}
			// The system record is written after the game record, so the summary only changes once
			// the game record was written.
			save();
			saveError = "";
		} catch (Exception e) {
			// getMessage may be null, which is kept as the text "null".
			saveError = String.valueOf(e.getMessage());
			// The cause is wrapped and rethrown, so the caller has to handle the failure as well.
			throw new IllegalStateException("save failed: " + e, e);
		}
	}

	/**
	 * Loads the game saved in slot 0, record 1 + slot (interrupted: 3 + slot): the reverse of
	 * save. The tables must be loaded (boot). The room's figures are placed when it opens.
	 */
	public void loadGame(int slot, boolean interrupted) {
		// Reads the record chosen the same way save picks it.
		byte[] data = ralrarex.android.data.RecordStore.forSlot(0).read((interrupted ? 3 : 1) + slot);
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
		try {
			// The previous game's flags, news and queues are cleared before anything is read.
			clearProgress();
			saveSlot = slot;
			Record r = new Record();
			int n = in.readInt();
			// Widened to at least 64 so an older, shorter save still has every fixed index.
			r.ints = new int[Math.max(n, 64)];
			for (int i = 0; i < n; i++) {
				r.ints[i] = in.readInt();
			}
			r.funds = new long[in.readInt()];
			for (int i = 0; i < r.funds.length; i++) {
				r.funds[i] = in.readLong();
			}
			r.strings = new String[in.readInt()];
			for (int i = 0; i < r.strings.length; i++) {
				r.strings[i] = in.readUTF();
			}
			progress = r;
			// At least 512 flags, even if the save stored fewer.
			unlocks = new int[Math.max(in.readInt(), 512)];
			for (int i = 0; i < unlocks.length; i++) {
				unlocks[i] = in.readByte();
			}
			for (int p = 0; p < 2; p++) {
				for (int d = 0; d < 2; d++) {
					for (int c = 0; c < 6; c++) {
						// Fills the array clearProgress just created.
						records[p][d][c] = in.readLong();
					}
				}
			}
			n = in.readInt();
			for (int i = 0; i < n; i++) {
				newsLog.addElement(new Object[] {new Integer(in.readInt()), in.readUTF(), new Integer(in.readInt())});
			}
			n = in.readInt();
			for (int i = 0; i < n; i++) {
				app.race.Snapshot s = new app.race.Snapshot();
				s.readFrom(in);
				scheduled.addElement(s);
			}
			creatures = new app.race.Creature[in.readInt()];
			for (int i = 0; i < creatures.length; i++) {
				if (in.readBoolean()) {
					creatures[i] = new app.race.Creature();
					creatures[i].readFrom(in);
				}
			}
			squads = new app.race.Squad[in.readInt()];
			for (int i = 0; i < squads.length; i++) {
				squads[i] = new app.race.Squad(i);
				squads[i].load(in);
				// resolveRefs runs after the garage cars were read, which are written before the
				// squads.
				squads[i].resolveRefs();
			}
			for (int i = 0; i < drivers.length; i++) {
				drivers[i].load(in);
			}
			for (int i = 0; i < cups.length; i++) {
				cups[i].readState(in);
			}
			for (int i = 0; i < industries.length; i++) {
				industries[i].readState(in);
			}
			// reset() first makes the arrays readState/load fill (after a boot no game has run yet).
			for (int i = 0; i < parts.length; i++) {
				parts[i].reset();
				parts[i].readState(in);
			}
			for (int i = 0; i < cars.length; i++) {
				cars[i].reset();
				cars[i].load(in);
			}
			for (int i = 0; i < coaches.length; i++) {
				coaches[i].load(in);
			}
			for (int i = 0; i < trainees.length; i++) {
				trainees[i].phase = in.readInt();
			}
			for (int i = 0; i < drives.length; i++) {
				drives[i].state = in.readInt();
			}
			// Chips are not in the save, so they start afresh on each load.
			for (int i = 0; i < chips.length; i++) {
				chips[i].initialize();
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException("load failed: " + e, e);
		}
		// Rebuilding the scan also zeroes the scan positions and the cooldown.
		buildUnlockScan();
		mainForm = new app.management.RoomForm();
	}

	/** Adds research data (progress.ints[22]), e.g. a staff member's bonus in the garage. */
	public void addResearch(int amount) {
		// No bound is checked: research points can grow without limit or, through spendResearch,
		// go negative.
		progress.ints[22] += amount;
	}

	/** The race screen that the room's race intro hands over to (switchTo). */
	public ralrarex.android.form.Form nextScreen;

	// ---- Menus, lists and dialogs (ManagementScreen) -----------------------------------

	/** Drops this frame's keys and answers true, so a screen that used the frame ends its update. */
	public static boolean consumeInput() {
		// Returning true lets a screen clear the keys and end its update in a single return
		// statement.
		ralrarex.android.ui.Display.getInstance().reset();
		return true;
	}

	/** True when soft command cmd was given or a key of mask was pressed this frame. */
	public static boolean isAnyPressed(int cmd, int mask) {
		return isPressed(cmd) || ralrarex.android.ui.Display.getInstance().isPressed(mask);
	}

	/** Row colours: the selected row's background and the text of a focused button on it (dark, to read on the highlight). */
	public static final int highlightColor = 0xFFFFE08C, focusColor = 0xFFB03000;

	/** Touch key (property << 16 | index) the next drawText registers its area under; -1 none. */
	private static int buttonKey = -1;

	/** Extra width and height around the next touch areas (set by the sponsor pages). */
	private static int touchMarginX, touchMarginY;

	/** The next drawText registers a touch area that sets the cursor (property 2) to index. */
	public static void setButtonId(int index) {
		// & binds before |, so the index is masked to 16 bits under property 2: index 5 gives
		// 0x20005 and index -1 gives 0x2FFFF.
		buttonKey = 0x20000 | index & 0xFFFF;
	}

	/** The next drawText registers a touch area under key group | index (e.g. 0xE0000 | i). */
	public static void setButtonGroup(int group, int index) {
		// The key stays set for every following drawText until clearButtonId or another setter
		// changes it.
		buttonKey = group | index & 0xFFFF;
	}

	/** The next drawText registers no touch area. */
	public static void clearButtonId() {
		buttonKey = -1;
	}

	/** Widens the next touch areas by x on the left and right and y above and below. */
	public static void setTouchMargin(int x, int y) {
		// The margins stay in force for all later touch areas until they are set again.
		touchMarginX = x;
		touchMarginY = y;
	}

	/**
	 * Text of a menu row, list entry or button at (x, y) (anchor 2 centre, 4 right, else left):
	 * style 10 a button box, selected rows on the highlight colour, grey when not focused. With
	 * a touch key set (setButtonId/setButtonGroup), the text's box becomes a touch area.
	 */
	public void drawText(ralrarex.android.ui.Graphics g, String text, int x, int y, int anchor, boolean selected, int style, boolean focused, ralrarex.android.form.Form owner, int tick) {
		drawText(g, text, x, y, anchor, selected, style, focused, owner, tick, 0xFF1E1E1E);
	}

	/** drawText in the given text colour. */
	public void drawText(ralrarex.android.ui.Graphics g, String text, int x, int y, int anchor, boolean selected, int style, boolean focused, ralrarex.android.form.Form owner, int tick, int color) {
		// The box is the text width plus 8 px. Example: a 40 px text centred on x 120 gives w 48
		// and left 96; left-anchored text starts its box 4 px before x.
		int w = g.getFont().stringWidth(text) + 8;
		int left = anchor == 2 ? x - w / 2 : anchor == 4 ? x - w : x - 4;
		if (style == 10) {
			g.setColor(0xFFF0F0F0);
			g.fillRect(left, y - 1, w, 15);
			g.setColor(0xFF806040);
			g.drawRect(left, y - 1, w - 1, 14);
		}
		if (selected) {
			g.setColor(highlightColor);
			g.fillRect(left, y - 1, w, 15);
		}
		g.setColor(focused ? color : 0xFF909090);
		g.drawString(text, x, y, anchor);
		// Only the form on top registers areas; the box is moved by the Graphics origin into
		// screen coordinates and stored as {x, y, w, h, key, 0}.
		if (buttonKey != -1 && isActive(owner)) {
			ralrarex.android.ui.Display.getInstance().areas.addElement(new int[] {left - touchMarginX + g.getX(), y - 2 - touchMarginY + g.getY(), w + 2 * touchMarginX, 16 + 2 * touchMarginY, buttonKey, 0});
		}
	}

	/**
	 * Bounds {start, end} (end inclusive) of cell index of count cells that split from..to with
	 * gap between them; the last cell takes the rest.
	 */
	public int[] layoutColumn(int from, int to, int gap, int index, int count) {
		// Example: from 0 to 99, gap 4, count 3 give width (100 - 8) / 3 = 30 and cells 0..29,
		// 34..63 and 68..99, the last taking the 2 px left over; Math.max keeps count 0 from
		// dividing by zero.
		int width = (to - from + 1 - gap * (count - 1)) / Math.max(count, 1);
		int start = from + index * (width + gap);
		int end = index == count - 1 ? to : start + width - 1;
		return new int[] {start, end};
	}

	/** Frame of animation anim at tick: one frame per intervals[anim][1] ticks (4 for others). */
	public int frameFor(int anim, int tick) {
		// The result does not wrap; callers wrap it by the sequence length. Example: animation 1
		// (6 ticks a frame) at tick 13 gives frame 2.
		int period = anim >= 0 && anim < intervals.length ? Math.max(intervals[anim][1], 1) : 4;
		return tick / period;
	}

	/** Paint colours of the cars (Creature.color indexes them) and what a new coat costs (10,000 yen). */
	public static final String[] colorNames = {"\u7ea2", "\u84dd", "\u7eff", "\u9ec4", "\u9ed1", "\u767d", "\u6a59", "\u7d2b", "\u7c89", "\u94f6"};
	/**
	 * Indexed in step with colorNames.
	 */
	public static final int[] prices = {50, 50, 50, 50, 80, 80, 100, 100, 120, 150};

	/** Rating letters of a stat; rankIndex picks one for a value (every 100 points one better). */
	public static final String[] rankLabels = {"E", "D", "C", "B", "A", "S"};

	public static int rankIndex(int value) {
		// Each 100 points is one letter, clamped at both ends: 250 gives C, 700 gives S and a
		// negative value gives E.
		return Math.max(0, Math.min(rankLabels.length - 1, value / 100));
	}

	/** A best or race time in hundredths of a second as "m:ss:cc"; "--:--:--" when negative. */
	public static String formatTime(int t) {
		// Example: 12345 hundredths give "2:03:45"; minutes are not padded.
		if (t < 0) {
			return "--:--:--";
		}
		return t / 6000 + ":" + (t / 100 % 60 < 10 ? "0" : "") + t / 100 % 60 + ":" + (t % 100 < 10 ? "0" : "") + t % 100;
	}

	/** A step of d toward a goal of at least min (with d's sign): count-up speeds. */
	public static int limitStep(int d, int min) {
		// A step never moves slower than min: d 3 with min 5 gives 5, d -2 gives -5, and d 0
		// counts as positive and gives 5.
		if (d >= 0) {
			return Math.max(d, min);
		}
		return Math.min(d, -min);
	}

	/**
	 * A gauge at (x, y): the frame sequence f (if any) as the back, then a bar of value/max of
	 * its 40 px in colour style (1 blue, 3 green, 5 orange, else red).
	 */
	public static void drawGauge(ralrarex.android.ui.Graphics g, int x, int y, ralrarex.android.ui.SpriteFrame f, ralrarex.android.ui.Image[] image, int style, int value, int max) {
		if (f != null && image != null) {
			f.draw(g, x, y, image, 0);
		}
		// The bar is 40 px at most: 30 of 120 fills 10 px; a max of 0 or less shows an empty bar.
		int fill = max <= 0 ? 0 : Math.max(0, Math.min(40, value * 40 / max));
		g.setColor(0xFF404040);
		// The outline covers 42 x 7 px, leaving a 40 x 5 px inside for the fill.
		g.drawRect(x, y, 41, 6);
		g.setColor(style == 1 ? 0xFF3C64C8 : style == 3 ? 0xFF32A050 : style == 5 ? 0xFFE08020 : 0xFFC83232);
		g.fillRect(x + 1, y + 1, fill, 5);
	}

	/** Plays sound effect id (soundData.ids[id]). */
	public void playSound(int id) {
		// Ids outside 0..15 throw ArrayIndexOutOfBoundsException.
		ralrarex.android.ui.SoundManager.getInstance().play(soundData.ids[id]);
	}


	/** A person (driver id) in pose at frame at (x, y), bottom centre; flags 8 = small; colour = team colour. */
	public void drawIcon(ralrarex.android.ui.Graphics g, int x, int y, int pose, int frame, int id, int flags, int colour) {
		// id % 1000 maps a car figure's slot back to its model id (1003 gives 3); pose and frame
		// go on as the head's set and pose.
		drawIcon(g, x, y, pose, frame, id % 1000);
		int[] colors = {0xFFC83232, 0xFF3264C8, 0xFF32A050, 0xFFC8A032, 0xFF202020, 0xFFF0F0F0, 0xFFE08020, 0xFF8040C0, 0xFFF080A0, 0xFFB0B0B0};
		// A body bar under the head in the team colour, wrapped into the ten colours even for
		// negative values; flag 8 makes it 4 px instead of 8 px tall.
		g.setColor(colors[(colour % colors.length + colors.length) % colors.length]);
		g.fillRect(x - 6, y, 12, (flags & 8) != 0 ? 4 : 8);
	}

	/** Car model part at (x, y) (bottom centre), size in quarters, in paint colour, with driver (-1 none). */
	public void drawPart(ralrarex.android.ui.Graphics g, int x, int y, app.cup.Part part, int size, int colour, int driver, int tick) {
		// The paint colour is passed as drawRacer's rank, so it picks among that method's four
		// body colours by colour % 4.
		drawRacer(g, x, y, part, size, 0, driver, tick, colour);
		if (driver >= 0) {
			// The head sits 6 * size / 4 px above y: 6 px at full size.
			drawIcon(g, x, y - 6 * size / 4, 0, 0, driver);
		}
	}

	/** drawPart with the car's level (improvement stars under it). */
	public void drawPart(ralrarex.android.ui.Graphics g, int x, int y, app.cup.Part part, int size, int colour, int driver, int tick, int level) {
		drawPart(g, x, y, part, size, colour, driver, tick);
		g.setColor(0xFFD4AF37);
		// One 3 px star every 5 px, capped at five.
		for (int i = 0; i < level && i < 5; i++) {
			g.fillRect(x - 10 + i * 5, y + 2, 3, 3);
		}
	}

	/** drawPart with level, pose and tint of the driver on board (the practice-run car). */
	public void drawPart(ralrarex.android.ui.Graphics g, int x, int y, app.cup.Part part, int size, int colour, int driver, int tick, int level, int pose, int tint) {
		drawPart(g, x, y, part, size, colour, driver, tick, level);
	}

	/** Sparkle effect id (0 small, 22 big) at (x, y) at tick. */
	public void drawEffect(ralrarex.android.ui.Graphics g, int x, int y, int id, int tick) {
		// Big sparkles (id 22) have a 12 px cross, others 6 px; the colour alternates every 2
		// ticks.
		int r = id == 22 ? 6 : 3;
		g.setColor(tick / 2 % 2 == 0 ? 0xFFFFF080 : 0xFFFFFFFF);
		g.fillRect(x - r, y - 1, 2 * r, 2);
		g.fillRect(x - 1, y - r, 2, 2 * r);
	}

	/** A marker (the row pointer of the team page) at (x, y). */
	public void drawMarker(ralrarex.android.ui.Graphics g, int x, int y, int a, int b, int c) {
		g.setColor(0xFFC83232);
		g.fillRect(x - 3, y + 3, 6, 6);
	}

	/** Result overlay frame (2..5 outcome, 21 boost) of the practice run at (x, y). */
	public void drawOverlay(ralrarex.android.ui.Graphics g, int x, int y, int frame, int tick) {
		// Frames past the UI bank's sequences are skipped instead of throwing.
		if (icons != null && frame < icons.frames.length) {
			icons.draw(g, x, y, frame, tick);
		}
	}

	/** Carry-over from a cleared game (new game with inheritance): per car model [flag, lv0..3, bonus0..3, purchases], per part [flag, slot sums x5, progress, subProgress], per driver [flag, growth of stats 0,2,4,6,8,10]. */
	public int[][] partHistory = new int[0][10];
	/**
	 * Rows are sized to the part and driver tables by init's grow.
	 */
	public int[][] partDataHistory = new int[0][8];
	public int[][] driverHistory = new int[0][7];

	/** Most members a squad takes besides its driver. */
	public int memberLimit() {
		// A fixed limit; no squad state changes it.
		return 3;
	}

	/** Garage cars that need repair (idle and below full durability). */
	public int countCarsToRepair() {
		int n = 0;
		for (int i = 0; i < creatures.length; i++) {
			// Idle means state 0; a car counts when its durability (tier) is below its stat 3
			// maximum.
			if (creatures[i] != null && creatures[i].state == 0 && creatures[i].tier < creatures[i].getStat(3)) {
				n++;
			}
		}
		return n;
	}

	/** The squad improving part (Car) id, or -1. */
	public int findPartImprovement(int id) {
		for (int i = 0; i < squads.length; i++) {
			// Mode 6 is part improvement; the first squad that matches is returned.
			if (squads[i].mode == 6 && squads[i].partIndex == id) {
				return i;
			}
		}
		return -1;
	}

	/** The squad improving car model id, or -1. */
	public int findModelImprovement(int id) {
		for (int i = 0; i < squads.length; i++) {
			// Mode 5 is car-model improvement.
			if (squads[i].mode == 5 && squads[i].modelIndex == id) {
				return i;
			}
		}
		return -1;
	}

	/** The squad researching topic id, or -1. */
	public int indexOfTech(int id) {
		for (int i = 0; i < squads.length; i++) {
			// Mode 3 is research.
			if (squads[i].mode == 3 && squads[i].researchIndex == id) {
				return i;
			}
		}
		return -1;
	}

	/** Pays research data (progress.ints[22]). */
	public void spendResearch(int amount) {
		// No check against the points available.
		progress.ints[22] -= amount;
	}

	/** Takes garage car index away (sold or dismantled); squads working on it let go. */
	public void removeCar(int index) {
		app.race.Creature car = creatures[index];
		// The slot is emptied before the squads let go of the car.
		creatures[index] = null;
		for (int i = 0; i < squads.length; i++) {
			if (squads[i].target == car) {
				squads[i].setTarget(null);
			}
			if (squads[i].preferred == car) {
				squads[i].preferred = null;
			}
		}
		// With index -1 refreshSquad only removes figures of cars no squad still targets, which
		// includes this car's figure.
		refreshSquad(-1);
	}

	/**
	 * Starts developing car model modelId with drive driveId in garage slot by squad: the car is in
	 * work (state 1). The stats the development works out (bit 128 of Part.baseValues) start at 0;
	 * the others are the model's with that drive, in full repair. The work takes the model's
	 * recovery time in passes (one pass a tick, as RoomForm's task 1 counts).
	 */
	public void startDevelopment(int slot, int squad, int modelId, int driveId) {
		app.race.Creature car = new app.race.Creature(slot, modelId, driveId);
		for (int s = 0; s < car.baseStat.length; s++) {
			// Stats flagged with bit 128 stay at the 0 of the new Creature, for the development to
			// work out later.
			if (!ralrarex.android.resource.Bits.isSet(app.cup.Part.baseValues[s], 128)) {
				car.baseStat[s] = parts[modelId].computeValue(driveId, s);
			}
		}
		// Durability comes from the stats just set, so the car starts in full repair.
		car.tier = car.computeStat(3, true, true);
		car.state = 1;
		creatures[slot] = car;
		squads[squad].setTarget(car);
		squads[squad].setMode(1, parts[modelId].getRecoveryTime());
		// The gains the work hands out on the way (RoomForm task 1).
		squads[squad].planSchedule();
	}

	/** Squad squad fits the new parts (equipment rows with [3] == 0) to garage car index: mode 2. */
	public void assignSquad(int index, int squad) {
		app.race.Creature car = creatures[index];
		int work = 0;
		for (int i = 0; i < car.equipment.length; i++) {
			if (car.equipment[i][0] != -1 && car.equipment[i][3] == 0) {
				// equipment[i][0] is the part index (-1 an empty row) and [3] == 0 marks a part
				// not yet fitted.
				work += cars[car.equipment[i][0]].getWeightValue();
			}
		}
		car.state = 1;
		squads[squad].setTarget(car);
		// The parts' weight values are hours on the room's clock (432 seconds a tick).
		squads[squad].setMode(2, Math.max(work * 3600 / 432, 1));
		// The gains the fitting hands out on the way (RoomForm task 2).
		squads[squad].planTraining();
	}

	/** The pair entered for the next race of cup at circuit team: {cup, team, car, squad}; null none. */
	public Object[] raceEntry;

	public void enterRace(app.cup.Cup cup, app.cup.Team team, app.race.Creature car, app.race.Squad squad) {
		// The race form is created now but shown later, when the room's race intro hands over to
		// nextScreen.
		raceEntry = new Object[] {cup, team, car, squad};
		progress.ints[25] = cup.id;
		nextScreen = new app.management.RaceForm();
	}

	/** Signs sponsor industry (state 2) and lists it among the signed ones. */
	public void applyIndustry(app.cup.Industry industry) {
		industry.setState(2);
		Integer id = new Integer(industry.id);
		// Comparing by value with contains keeps a re-signed sponsor from being listed twice.
		if (!signedSponsors.contains(id)) {
			signedSponsors.addElement(id);
		}
	}

	/** Ends the contract of sponsor industry (back to state 1, offered). */
	public void revokeIndustry(app.cup.Industry industry) {
		industry.setState(1);
		// removeElement finds the Integer by equals, so a new Integer with the same id removes it.
		signedSponsors.removeElement(new Integer(industry.id));
	}

	/** The text of entry section in the text asset path (lines "section<TAB>text"); "" if none. */
	public String lookupText(String path, String section) {
		// The whole file is loaded and split on every call; a missing asset gives "".
		byte[] data = ralrarex.android.data.AssetReader.load(path);
		if (data == null) {
			return "";
		}
		String[] lines = ralrarex.android.resource.StringUtils.split(new String(data, java.nio.charset.StandardCharsets.UTF_8), "\n");
		for (int i = 0; i < lines.length; i++) {
			// The section must be followed by a tab, so section "1" does not match a line starting
			// "12\t"; the first matching line wins.
			if (lines[i].startsWith(section + "\t")) {
				return lines[i].substring(section.length() + 1).trim();
			}
		}
		return "";
	}

	/** Forgets save slot slot (0 or 1): its record and its date, name and money in the system record. */
	public void deleteGame(int slot) {
		// An empty record stands for no game; the summary fields are cleared and the system record
		// is saved at once.
		ralrarex.android.data.RecordStore.forSlot(0).write(1 + slot, new byte[0]);
		saveData.values[6 + slot] = -1;
		saveData.texts[2 + slot] = "";
		saveData.texts[4 + slot] = "";
		save();
	}

	/** True when save slot slot (0 or 1) holds a game. */
	public boolean hasGame(int slot) {
		// Only the slot's date in the system record is checked; the game record itself is not
		// read.
		return saveData.values[6 + slot] != -1;
	}
}
