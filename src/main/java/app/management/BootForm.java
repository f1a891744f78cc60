/*
 * Boots the game: a worker thread steps through a chain of states while the game loop paints a
 * splash with progress and polls the state. run checks states in order, so each step that succeeds
 * falls through to the next, and any failure records the exception and text, sets state 4 and
 * returns. Along the way it checks the save version, installs assets, loads every table and sheet
 * into gameState and may fetch a server reply, then sets state 5 so update switches to
 * gameState.startScreen. state, progress and progressMax are written by the worker and read by
 * paint and update, which is why they are volatile. init must run first, since it resets the
 * fields, loads the splash sheet and starts the thread.
 */
package app.management;

import app.cup.Car;
import app.cup.Coach;
import app.cup.Cup;
import app.cup.Driver;
import app.cup.Event;
import app.cup.Industry;
import app.cup.Item;
import app.cup.Part;
import app.cup.Sponsor;
import app.cup.Stage;
import app.cup.Team;
import app.cup.Trainee;
import app.game.Game;
import ralrarex.android.data.AssetReader;
import ralrarex.android.data.RecordStore;
import ralrarex.android.data.ServerRequest;
import ralrarex.android.resource.DatArchive;
import ralrarex.android.resource.Lookup;
import ralrarex.android.resource.ScreenMetrics;
import ralrarex.android.resource.StreamUtils;
import ralrarex.android.resource.StringUtils;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.SoundManager;
import ralrarex.android.ui.Platform;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.TileSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Serves both as the screen driven by the game loop (paint, update) and as the Runnable for its
 * own loader thread.
 */
public final class BootForm extends GameScreen implements Runnable {
	/**
	 * Indexed by state (0 to 6). Each row holds two Game.bgmIds positions that setState passes
	 * to playBgm.
	 */
	private static final int[][] stepTable = {
			new int[2], new int[2], new int[2], new int[2], new int[2],
			new int[2], new int[2] };
	/**
	 * Counts 0 to 15 in update and is reset by setState; paint uses it to add loading dots.
	 */
	private int animTick;
	/**
	 * Counts frames drawn by drawLoading and wraps before overflow; it picks the spinner frame and
	 * the blink phase.
	 */
	private int frameCount;
	/**
	 * Countdown of 50 ms ticks set by run once loading ends; while it is positive, the dots stop
	 * and a fixed indicator frame is drawn.
	 */
	private int waitTicks;
	/**
	 * Written by the loader thread and read by paint; zero means drawLoading draws no bar.
	 */
	private volatile int progressMax;
	private volatile int progress;
	/**
	 * Reply from the state 3 fetch; stays null when the fetch is skipped, and then no version
	 * check is made.
	 */
	private byte[] serverReply;
	private String errorText;
	private Thread loadThread;
	/**
	 * Exception behind the current error state, passed to gameState.log when key 0x800 is pressed.
	 */
	private Exception loadError;
	private TileSet splashImage;
	/**
	 * Shared between threads: the worker changes it through setState, while update and paint
	 * branch on it.
	 */
	private volatile int state;

	public BootForm() {
		super(0);
	}

	/**
	 * Runs on the loader thread. Music starts before the new state is published, and animTick is
	 * cleared so the dots restart from none.
	 */
	private void setState(int newState) {
		int[] steps = stepTable[newState];
		playBgm(Game.bgmIds[steps[0]], Game.bgmIds[steps[1]]);
		this.state = newState;
		this.animTick = 0;
	}

	private void drawLoading(Graphics g, String text, int done, int total) {
		// Taking the remainder keeps the counter from going negative on overflow; frameCount % 24
		// cycles through 24 spinner frames.
		frameCount = (frameCount + 1) % Integer.MAX_VALUE;
		splashImage.draw(g, frameCount % 24, 72.0F, 1, 0);
		splashImage.draw(g, 0.0F, 0.0F, 0, 0);

		// Guards the division below; state 3 passes 0 and 0, so no bar is drawn there.
		if (total > 0) {
			// Equals half the base width minus 62.
			int barX = ralrarex.config.GameConfig.baseWidth / 2 - 36 - 8 - 18;
			// Integer scaling to at most 70 pixels: done 16 of total 32 gives 35, and the bar is
			// full only when done equals total.
			int barWidth = done * 70 / total;
			// A dark 4-pixel base, then four 1-pixel bands at y 129 to 132 that grow lighter
			// downward.
			g.setColor(ralrarex.android.ui.Graphics.rgb(47, 7, 5));
			g.fillRect(barX, 130.0F, barWidth, 4.0F);
			g.setColor(ralrarex.android.ui.Graphics.rgb(255, 0, 0));
			g.fillRect(barX, 129.0F, barWidth, 1.0F);
			g.setColor(ralrarex.android.ui.Graphics.rgb(255, 38, 28));
			g.fillRect(barX, 130.0F, barWidth, 1.0F);
			g.setColor(ralrarex.android.ui.Graphics.rgb(255, 86, 63));
			g.fillRect(barX, 131.0F, barWidth, 1.0F);
			g.setColor(ralrarex.android.ui.Graphics.rgb(255, 120, 83));
			g.fillRect(barX, 132.0F, barWidth, 1.0F);
		}

		// The text is drawn twice, one pixel apart, giving a light edge under the darker text.
		g.setColor(ralrarex.android.ui.Graphics.rgb(183, 236, 255));
		g.drawString(text, 58.0F, 110.0F);
		g.setColor(ralrarex.android.ui.Graphics.rgb(49, 72, 255));
		g.drawString(text, 58.0F, 109.0F);
		// The fixed frame marks the end-of-load pause; otherwise frames 0 and 1 alternate every 8
		// frames.
		if (this.waitTicks > 0) {
			splashImage.draw(g, 0.0F, 0.0F, 2, 2);
		} else {
			splashImage.draw(g, 0.0F, 0.0F, 2, frameCount / 8 % 2);
		}
	}

	/**
	 * Resumable install. values[2] counts assets fully stored and is saved after each one, so an
	 * interrupted run starts again at the first unfinished asset.
	 */
	private void installAssets() throws IOException, InterruptedException {
		String[] names = Game.assetNames;
		RecordStore store = RecordStore.forSlot(1);
		// start is the record index where the first unfinished asset begins. Any records past it
		// come from an asset that was only partly appended and are removed so it is stored again
		// whole. Example: values[2] 3, assetStarts[3] 40, nextIndex 47 removes 7 records. A
		// negative count removes none.
		int start = Game.assetStarts[gameState.saveData.values[2]];
		int extra = store.nextIndex() - start;
		for (int i = 0; i < extra; i++) {
			store.removeLast();
		}

		// Two ticks per asset plus 26; each record adds one more as it is appended.
		progressMax = names.length * 2 + 26;
		// Resumes the bar: two ticks per finished asset plus the records already in the store.
		progress = gameState.saveData.values[2] * 2 + store.nextIndex();
		for (int i = gameState.saveData.values[2]; i < names.length; i++) {
			byte[][] records = Game.loadAssets(names[i]);
			progress++;
			for (int j = 0; j < records.length; j++) {
				store.append(records[j]);
				progress++;
			}
			progress++;
			// The counter advances and is saved only after all of an asset's records are appended,
			// which makes it the resume point.
			gameState.saveData.values[2]++;
			gameState.save();
		}
		// Runs only once every asset is stored.
		gameState.saveData.values[1] = Lookup.nextStep(gameState.saveData.values[1]);
		gameState.save();
		Thread.sleep(100L);
	}

	private void loadData() throws IOException {
		// Every sheet below disposes the instance it replaces first, so running this again does
		// not keep the old one loaded.
		progressMax = 32;
		progress = 0;

		if (gameState.icons != null) {
			gameState.icons.dispose();
		}
		gameState.icons = new TileSet();
		gameState.icons.load(RecordStore.readRecord(1, 1));
		progress++;

		if (gameState.uiSheet != null) {
			gameState.uiSheet.dispose();
		}
		gameState.uiSheet = new TileSet();
		gameState.uiSheet.load(RecordStore.readRecord(1, 18));
		progress++;

		if (gameState.tileSets[0] != null) {
			gameState.tileSets[0].dispose();
		}
		gameState.tileSets[0] = new TileSet();
		gameState.tileSets[0].load(RecordStore.readRecord(1, 7));
		// Two records are loaded into the same sheet, one after the other.
		gameState.tileSets[0].load(RecordStore.readRecord(1, 22));
		progress++;

		if (gameState.tileSets[1] != null) {
			gameState.tileSets[1].dispose();
		}
		gameState.tileSets[1] = new TileSet("", null, "", "", "", "", "");
		gameState.tileSets[1].load(RecordStore.readRecord(1, 21));
		progress++;

		if (gameState.tileSets[2] != null) {
			gameState.tileSets[2].dispose();
		}
		gameState.tileSets[2] = new TileSet("", null, "", "", "", "", "");
		gameState.tileSets[2].load(RecordStore.readRecord(1, 20));
		progress++;

		if (gameState.matrix != null) {
			gameState.matrix.dispose();
		}
		gameState.matrix = new TileSet();
		gameState.matrix.load(RecordStore.readRecord(1, 16));

		// One entry per frame: the negated field 7 of the frame-0 cell whose field 1 is zero. If
		// several cells match, the last one wins; if none match, the entry stays 0. A matching
		// cell with field 7 equal to 12 gives -12.
		gameState.minima = new int[gameState.matrix.frames.length];
		for (int i = 0; i < gameState.minima.length; i++) {
			int[][] cells = gameState.matrix.frames[i].getFrames(0);
			for (int j = 0; j < cells.length; j++) {
				if (cells[j][1] == 0) {
					gameState.minima[i] = -cells[j][7];
				}
			}
		}
		progress++;

		if (gameState.gridSheet != null) {
			gameState.gridSheet.dispose();
		}
		gameState.gridSheet = new TileSet();
		gameState.gridSheet.load(RecordStore.readRecord(1, 17));
		progress++;

		if (gameState.frameSheet != null) {
			gameState.frameSheet.dispose();
		}
		gameState.frameSheet = new TileSet();
		gameState.frameSheet.load(RecordStore.readRecord(1, 23));
		progress++;

		if (gameState.figureSheet != null) {
			gameState.figureSheet.dispose();
		}
		gameState.figureSheet = new TileSet("", null, "", "", "", "", "");
		gameState.figureSheet.load(RecordStore.readRecord(1, 5));

		// img.inf holds one "id TAB file name" row per image. The first pass loads each image and
		// finds the largest id. The second places each image at its id in an array of maxId + 1,
		// so ids may skip values and the gaps stay null. A repeated id keeps the later row. The
		// archive is released in finally, even when loading fails.
		DatArchive imgArchive = null;
		try {
			RecordStore store = RecordStore.forSlot(1);
			imgArchive = new DatArchive(store.read(5));
			String[] lines = StringUtils.split(new String(imgArchive.readBytes("img.inf")), "\n");
			String[] names = new String[lines.length];
			int[] ids = new int[lines.length];
			Image[] sprites = new Image[lines.length];
			int maxId = Integer.MIN_VALUE;
			for (int i = 0; i < lines.length; i++) {
				String[] fields = StringUtils.split(lines[i], "\t");
				ids[i] = Integer.parseInt(fields[0]);
				names[i] = fields[1];
				sprites[i] = Image.load(imgArchive, names[i]);
				if (maxId < ids[i]) {
					maxId = ids[i];
				}
			}
			gameState.sprites = new Image[maxId + 1];
			for (int i = 0; i < lines.length; i++) {
				gameState.sprites[ids[i]] = sprites[i];
			}
		} finally {
			if (imgArchive != null) {
				imgArchive.release();
			}
		}
		progress++;

		if (gameState.infoSheetX != null) {
			gameState.infoSheetX.dispose();
		}
		gameState.infoSheetX = new TileSet();
		gameState.infoSheetX.load(RecordStore.readRecord(1, 24));
		progress++;

		DatArchive infoArchive = null;
		try {
			infoArchive = new DatArchive(Game.assetNames[15]);
			// info.csv must be parsed first, since the number of courses it yields sizes
			// courseImages.
			gameState.parseInfo(new String(infoArchive.readBytes("info.csv")));
			gameState.courseImages = new byte[gameState.courses.length][];
			for (int i = 0; i < gameState.courseImages.length; i++) {
				// Each index is padded to two characters with '0'; for example, course 7 reads
				// "course07.gif".
				gameState.courseImages[i] = infoArchive.readBytes("course" + StringUtils.padLeft(String.valueOf(i), 2, '0') + ".gif");
			}
		} finally {
			if (infoArchive != null) {
				infoArchive.release();
			}
		}
		progress++;

		if (gameState.board != null) {
			gameState.board.dispose();
		}
		gameState.board = null;
		gameState.board = new TileSet();
		gameState.board.load(Game.configTable[1][4]);
		// Reset indices get frame 0 before start indices get frame 1, so an index listed in both
		// ends on frame 1.
		for (int i = 0; i < Game.resetIndices.length; i++) {
			gameState.board.frames[Game.resetIndices[i]].release();
			gameState.board.frames[Game.resetIndices[i]].setFrame(0);
		}
		for (int i = 0; i < Game.startIndices.length; i++) {
			gameState.board.frames[Game.startIndices[i]].setFrame(1);
		}
		progress++;

		DatArchive dataArchive = null;
		progress++;
		try {
			// Record 0 is the loose text tables under assets/data, read through the archive's
			// loose-file lookup.
			dataArchive = new DatArchive(Game.assetNames[0]);
			// Each text file is read through its own stream, closed in finally even when reading
			// or parsing throws.
			InputStream stream = null;
			try {
				stream = dataArchive.getInputStream("manual.txt");
				byte[] manualBytes = StreamUtils.readAll(stream);
				gameState.manualLines = StringUtils.split(new String(manualBytes), "|");
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
			progress++;

			stream = null;
			try {
				stream = dataArchive.getInputStream("talk.txt");
				byte[] talkBytes = StreamUtils.readAll(stream);
				Game.talkLines = StringUtils.split(new String(talkBytes), "|");
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
			progress++;

			stream = null;
			try {
				stream = dataArchive.getInputStream("news.txt");
				byte[] newsBytes = StreamUtils.readAll(stream);
				String[] newsRows = StringUtils.split(new String(newsBytes), "|");
				gameState.newsIds = new int[newsRows.length];
				gameState.newsTitles = new String[newsRows.length];
				gameState.newsBodies = new String[newsRows.length];
				for (int i = 0; i < newsRows.length; i++) {
					// Each '|' row must have at least three tab fields: a numeric id, a title and
					// a body; otherwise parsing throws and loading fails.
					String[] newsFields = StringUtils.split(newsRows[i], "\t");
					gameState.newsIds[i] = Integer.parseInt(newsFields[0]);
					gameState.newsTitles[i] = newsFields[1];
					gameState.newsBodies[i] = newsFields[2];
				}
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
			progress++;

			Vector activeEvents = new Vector();
			String[] eventLines = StringUtils.readLines(dataArchive, "events.txt");
			// eventsActive is built from the untrimmed list, before trimArray replaces
			// gameState.events.
			gameState.events = new Sponsor[eventLines.length];
			for (int i = 0; i < eventLines.length; i++) {
				gameState.events[i] = new Sponsor(eventLines[i]);
				// Kept when the event has no trigger conditions or its first one is not of type 0.
				if (gameState.events[i].triggerConditions.length == 0 ||
						gameState.events[i].triggerConditions[0][0] != 0) {
					activeEvents.addElement(gameState.events[i]);
				}
			}
			// Every trimArray call passes its own integer, 0 to 6, one per table.
			gameState.events = (Sponsor[]) Game.trimArray(gameState.events, 2);
			gameState.eventsActive = new Sponsor[activeEvents.size()];
			for (int i = 0; i < gameState.eventsActive.length; i++) {
				gameState.eventsActive[i] = (Sponsor) activeEvents.elementAt(i);
			}
			progress++;

			stream = null;
			try {
				stream = dataArchive.getInputStream("evtmsgs.txt");
				byte[] evtBytes = StreamUtils.readAll(stream);
				gameState.eventMessages = StringUtils.split(new String(evtBytes), "|");
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
			progress++;

			stream = null;
			try {
				stream = dataArchive.getInputStream("strtbl.txt");
				byte[] strBytes = StreamUtils.readAll(stream);
				Sponsor.loadNames(new String(strBytes));
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
			progress++;

			// Driver count, after trimming, later sizes flagMap[0].
			gameState.charaNames = StringUtils.readLines(dataArchive, "charas.txt");
			gameState.drivers = new Driver[gameState.charaNames.length];
			for (int i = 0; i < gameState.charaNames.length; i++) {
				gameState.drivers[i] = new Driver(i, gameState.charaNames[i]);
			}
			gameState.drivers = (app.cup.Driver[]) Game.trimArray(gameState.drivers, 0);

			String[] chipLines = StringUtils.readLines(dataArchive, "chips.txt");
			gameState.chips = new Stage[chipLines.length];
			for (int i = 0; i < gameState.chips.length; i++) {
				gameState.chips[i] = new Stage(i, chipLines[i]);
			}
			gameState.chips = (app.cup.Stage[]) Game.trimArray(gameState.chips, 1);
			progress++;

			String[] circuitLines = StringUtils.readLines(dataArchive, "circuits.txt");
			gameState.teams = new Team[circuitLines.length];
			for (int i = 0; i < gameState.teams.length; i++) {
				gameState.teams[i] = new Team(circuitLines[i]);
			}
			gameState.teams = (app.cup.Team[]) Game.trimArray(gameState.teams, 3);
			progress++;

			String[] entryLines = StringUtils.readLines(dataArchive, "entries.txt");
			gameState.cups = new Cup[entryLines.length];
			for (int i = 0; i < gameState.cups.length; i++) {
				gameState.cups[i] = new Cup(i, entryLines[i]);
			}
			gameState.cups = (app.cup.Cup[]) Game.trimArray(gameState.cups, 4);
			progress++;

			String[] sponsorLines = StringUtils.readLines(dataArchive, "sponsors.txt");
			gameState.industries = new Industry[sponsorLines.length];
			for (int i = 0; i < gameState.industries.length; i++) {
				gameState.industries[i] = new Industry(sponsorLines[i]);
			}
			gameState.industries = (app.cup.Industry[]) Game.trimArray(gameState.industries, 5);
			progress++;

			String[] teamLines = StringUtils.readLines(dataArchive, "teams.txt");
			gameState.teamRecords = new Event[teamLines.length];
			for (int i = 0; i < gameState.teamRecords.length; i++) {
				gameState.teamRecords[i] = new Event(teamLines[i]);
			}
			gameState.teamRecords = (app.cup.Event[]) Game.trimArray(gameState.teamRecords, 6);
			progress++;

			// These later tables keep their full length; no trimArray pass follows them.
			String[] bodyLines = StringUtils.readLines(dataArchive, "carBodies.txt");
			gameState.parts = new Part[bodyLines.length];
			for (int i = 0; i < gameState.parts.length; i++) {
				gameState.parts[i] = new Part(i, bodyLines[i]);
			}
			progress++;

			String[] driveLines = StringUtils.readLines(dataArchive, "drives.txt");
			gameState.drives = new app.cup.CupDefinition[driveLines.length];
			for (int i = 0; i < gameState.drives.length; i++) {
				gameState.drives[i] = new app.cup.CupDefinition(i, driveLines[i]);
			}
			progress++;

			String[] itemLines = StringUtils.readLines(dataArchive, "items.txt");
			gameState.trainees = new Trainee[itemLines.length];
			for (int i = 0; i < gameState.trainees.length; i++) {
				gameState.trainees[i] = new Trainee(i, itemLines[i]);
			}
			progress++;

			String[] trainingLines = StringUtils.readLines(dataArchive, "trainings.txt");
			gameState.coaches = new Coach[trainingLines.length];
			for (int i = 0; i < gameState.coaches.length; i++) {
				gameState.coaches[i] = new Coach(i, trainingLines[i]);
			}
			progress++;

			String[] partLines = StringUtils.readLines(dataArchive, "parts.txt");
			gameState.cars = new Car[partLines.length];
			for (int i = 0; i < gameState.cars.length; i++) {
				gameState.cars[i] = new Car(i, partLines[i]);
			}
			progress++;

			String[] partTypeLines = StringUtils.readLines(dataArchive, "partsType.txt");
			gameState.items = new Item[partTypeLines.length];
			for (int i = 0; i < gameState.items.length; i++) {
				gameState.items[i] = new Item(i, partTypeLines[i]);
			}
			progress++;
		} finally {
			if (dataArchive != null) {
				dataArchive.release();
			}
		}

		// Runs only after every table is filled and the archive is released.
		Game.init();
		progress++;

		// Sized only when empty, as on a new save; an existing array keeps its length even if the
		// driver count changes.
		if (gameState.saveData.flagMap[0].length == 0) {
			gameState.saveData.flagMap[0] = new byte[gameState.drivers.length];
		}
		gameState.finishLoad();
	}

	@Override
	public final void paint(Graphics g) {
		super.paint(g);
		g.setColor(Graphics.rgb(0, 153, 255));
		g.fillRect(0.0F, 0.0F, ScreenMetrics.width(), ScreenMetrics.height());

		// Centres a 240 by 240 area on the screen. Nothing beyond the background is drawn in state
		// 0 or in states 4 to 6.
		g.translate((ScreenMetrics.width() - 240) / 2, (ScreenMetrics.height() - 240) / 2);
		if (state != 0) {
			if (state == 1) {
				String text = "\u7b2c\u4e00\u6b21\u542f\u52a8\u4e2d";
				// animTick cycles 0 to 15, so this adds up to three dots: one at 5, two at 9,
				// three at 13.
				for (int i = 4; i < animTick; i += 4) {
					text = new StringBuilder(String.valueOf(text)).append(".").toString();
				}
				drawLoading(g, text, progress, progressMax);
			} else if (state == 2) {
				String text = "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u51fa\u54c1";
				// The dots stop once the end-of-load pause begins.
				for (int i = 4; i < animTick && waitTicks == 0; i += 4) {
					text = new StringBuilder(String.valueOf(text)).append(".").toString();
				}
				drawLoading(g, text, progress, progressMax);
			} else if (state == 3) {
				String text = "\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668";
				for (int i = 4; i < animTick && waitTicks == 0; i += 4) {
					text = new StringBuilder(String.valueOf(text)).append(".").toString();
				}
				drawLoading(g, text, 0, 0);
			}
		}
		g.translate(0, 0);
	}

	@Override
	public final boolean init() {
		super.init();
		// With no loadable save, five records are allocated in slot 0 (one of 4096 bytes and four
		// of 102400), then defaults are written and saved.
		if (!gameState.load()) {
			RecordStore store = RecordStore.forSlot(0);
			store.allocate(4096);
			store.allocate(102400);
			store.allocate(102400);
			store.allocate(102400);
			store.allocate(102400);
			gameState.initialize();
			gameState.save();
		}

		// A nonzero values[19] enables the display.
		display.setEnabled(gameState.saveData.values[19] != 0);
		display.reset();
		splashImage = new TileSet();
		splashImage.load(AssetReader.load("load.dat"));
		frameCount = 0;
		waitTicks = 0;
		// Set before the thread starts, so run begins with the state 0 step.
		setState(0);
		errorText = null;
		serverReply = null;
		// Started last, once every field the worker reads is reset.
		loadThread = new Thread(this);
		loadThread.start();
		SoundManager.start();
		return true;
	}

	@Override
	public final boolean update() throws InterruptedException {
		super.update();
		if (splashImage != null) {
			splashImage.frames[0].release();
		}
		// Toggles on every update while key 2 is held, not once per press.
		if (display.isHeld(2)) {
			ralrarex.config.GameConfig.ready = !ralrarex.config.GameConfig.ready;
		}
		animTick = (animTick + 1) % 16;

		boolean keepRunning;
		// Error state. Once pendingDialog is set, the dialog is only polled.
		if (state == 4) {
			if (pendingDialog != null) {
				if ((display.getPressed() & 0x800) != 0) {
					gameState.log("ERR[" + loadError + "]", true, loadError);
				}
				keepRunning = gameLoop.isRunning();
			} else if (gameState.icons != null) {
				// A resultCode of -1 selects the confirm dialog; in the MessageBox branch, a show
				// result of 4 opens GameConfig.fromGameUrl.
				if (ServerRequest.resultCode == -1) {
					pendingDialog = ManagementScreen.createConfirm(errorText);
				} else {
					pendingDialog = ManagementScreen.fromName(errorText);
				}
				// Pushing the dialog happens only once; later updates only poll it through the
				// branch above.
				keepRunning = pushScreen(pendingDialog);
			} else {
				if (ServerRequest.resultCode == -1) {
					MessageBox box = new MessageBox(3, "\u9519\u8bef");
					box.setMessage(errorText);
					if (box.show() == 4) {
						Platform.openUrl(ralrarex.config.GameConfig.fromGameUrl);
					}
				} else {
					MessageBox box = new MessageBox(0, "\u9519\u8bef");
					box.setMessage(errorText);
					box.show();
					if ((display.getPressed() & 0x800) != 0) {
						gameState.log("ERR[" + loadError + "]", true, loadError);
					}
				}
				keepRunning = gameLoop.isRunning();
			}
		} else if (state == 6) {
			keepRunning = gameLoop.isRunning();
		} else {
			// States 0 to 3 keep the screen alive while the worker runs. State 5 hands over to
			// gameState.startScreen.
			if (state == 5) {
				switchTo(gameState.startScreen);
			}
			// Throttles updates to about one every 50 ms while the worker runs.
			Thread.sleep(50L);
			keepRunning = true;
		}
		return keepRunning;
	}

	@Override
	public final boolean pause() {
		return super.pause();
	}

	@Override
	public final boolean dispose() {
		super.dispose();
		if (splashImage != null) {
			splashImage.dispose();
		}
		splashImage = null;
		return true;
	}

	@Override
	public final void run() {
		progressMax = 0;
		progress = 0;
		try {
			if (state == 0) {
				try {
					if (gameState.saveData.values[0] < Game.VERSION) {
						// Migration for an older save: codes is indexed by the saved version minus
						// 100, so version 103 compares codes[3] with codes[7]. A mismatch resets
						// the game state, and either way the current version is stamped and saved.
						if (Game.codes[gameState.saveData.values[0] - 100] != Game.codes[7]) {
							gameState.reset();
						}
						gameState.saveData.values[0] = Game.VERSION;
						gameState.save();
					}
					setState(2);
				} catch (Exception error) {
					loadError = error;
					errorText = new StringBuilder(
							"\u52a0\u8f7d\u5931\u8d25\u3002").append("")
							.toString();
					setState(4);
					return;
				}
			}

			if (state == 1) {
				try {
					installAssets();
					setState(2);
				} catch (Exception error) {
					loadError = error;
					errorText = Game.getErrorText();
					setState(4);
					return;
				}
			}

			if (state == 2) {
				try {
					loadData();
					// values[5] counts boots down to the next server check. Until it reaches
					// zero, state stays 2 and the state 3 fetch is skipped.
					gameState.saveData.values[5]--;
					gameState.save();
					if (gameState.saveData.values[5] <= 0) {
						Thread.sleep(100L);
						setState(3);
					}
				} catch (Exception error) {
					loadError = error;
					System.out.println("" + loadError);
					errorText = new StringBuilder(
							"\u52a0\u8f7d\u5931\u8d25\u3002").append("")
							.toString();
					try {
						// A failed reset is ignored, so the error state is still reached.
						gameState.reset();
					} catch (Exception ignored) {
						// ignored
					}
					setState(4);
					return;
				}
			}

			if (state == 3) {
				try {
					serverReply = Game.fetchBytes("-1", "0");
					// After a fetch succeeds, the countdown restarts at 30, so the next check
					// comes 30 boots later.
					gameState.saveData.values[5] = 30;
					gameState.save();
				} catch (Exception error) {
					loadError = error;
					errorText = Game.getErrorText();
					setState(4);
					return;
				}
			}

			try {
				// Five ticks of 50 ms, about 250 ms. The pause is skipped when the reply's second
				// line holds a version above Game.VERSION, or when the reply cannot be parsed.
				waitTicks = 5;
				if (serverReply != null) {
					String[] fields = StringUtils.split(new String(serverReply), "\n");
					if (Integer.parseInt(fields[1]) > Game.VERSION) {
						waitTicks = 0;
					}
				}
			} catch (Exception error) {
				waitTicks = 0;
			}
			while (waitTicks > 0) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException ignored) {
					// ignored
				}
				waitTicks--;
				// Holding OK ends the pause early.
				if (display.isHeld(Display.OK)) {
					waitTicks = 0;
				}
			}
			// Reached only when no step failed; update then switches to gameState.startScreen.
			setState(5);
		} finally {
			// Cleared on every exit, including the early returns after an error.
			loadThread = null;
		}
	}

	@Override
	public final String toString() {
		return "BootForm:" + state;
	}
}
