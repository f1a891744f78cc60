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
import ralrarex.android.resource.StreamUtils;
import ralrarex.android.resource.StringUtils;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.Navigator;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.TileSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class BootForm extends GameScreen implements Runnable {
	/**
	 * Indexed by state (0 to 6). Each row holds two Game.indexTable positions that setState passes
	 * to setTransition.
	 */
	private static final int[][] stepTable = {
			new int[2], new int[2], new int[2], new int[2], new int[2],
			new int[2], new int[2] };
	private int animTick3;
	private int frameCount;
	private int waitTicks;
	private int progressMax;
	private int progress;
	private byte[] serverReply;
	private String errorText;
	private Thread loadThread;
	private Exception loadError;
	private ralrarex.android.ui.TileSet splashImage;
	private int state;

	public BootForm() {
		super(0);
	}

	private void setState(int newState) {
		int[] steps = stepTable[newState];
		setTransition(Game.indexTable[steps[0]], Game.indexTable[steps[1]]);
		this.state = newState;
		this.animTick3 = 0;
	}

	/**
	 * Draws the splash, an optional bar and shadowed text. frameCount wraps below
	 * Integer.MAX_VALUE so the modulo results stay non-negative.
	 */
	private void drawLoading(Graphics g, String text, int done, int total) {
		frameCount = (frameCount + 1) % Integer.MAX_VALUE;
		splashImage.drawAt(g, frameCount % 24, 72.0F, 1, 0);
		splashImage.drawAt(g, 0.0F, 0.0F, 0, 0);

		if (total > 0) {
			int barX = ralrarex.config.GameConfig.baseWidth / 2 - 36 - 8 - 18;
			// Bar is at most 70 px wide. For example, 16 of 32 gives 35 px. A total of 0 skips the
			// bar and avoids dividing by zero.
			int barWidth = done * 70 / total;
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

		// Text is drawn twice, one pixel apart, to give it a shadow.
		g.setColor(ralrarex.android.ui.Graphics.rgb(183, 236, 255));
		g.drawString(text, 58.0F, 110.0F);
		g.setColor(ralrarex.android.ui.Graphics.rgb(49, 72, 255));
		g.drawString(text, 58.0F, 109.0F);
		if (this.waitTicks > 0) {
			splashImage.drawAt(g, 0.0F, 0.0F, 2, 2);
		} else {
			// Alternates frames 0 and 1 every 8 frames while loading. Frame 2 stays fixed during
			// the wait.
			splashImage.drawAt(g, 0.0F, 0.0F, 2, frameCount / 8 % 2);
		}
	}

	/**
	 * Resumable install. counters[2] counts assets fully stored and is saved after each one, so an
	 * interrupted run starts again at the first unfinished asset.
	 */
	private void installAssets() throws IOException, InterruptedException {
		String[] names = Game.assetNames;
		RecordStore store = RecordStore.forSlot(1);
		// Records appended past the first record of that asset belong to a partly stored asset and
		// are dropped, so its records are never stored twice.
		int start = Game.assetCounts[app.management.GameData.saveData.counters[2]];
		int extra = store.nextIndex() - start;
		for (int i3 = 0; i3 < extra; i3++) {
			store.removeLast();
		}

		// Each asset adds 2 plus one per record. The progress start value counts the finished
		// assets that way again, using the record count after truncation.
		progressMax = names.length * 2 + 26;
		progress = app.management.GameData.saveData.counters[2] * 2 + store.nextIndex();
		for (int i3 = app.management.GameData.saveData.counters[2]; i3 < names.length; i3++) {
			byte[][] bs = Game.loadAssets(names[i3]);
			progress++;
			for (int i4 = 0; i4 < bs.length; i4++) {
				store.append(bs[i4]);
				progress++;
			}
			progress++;
			app.management.GameData.saveData.counters[2]++;
			app.management.GameData.save();
		}
		app.management.GameData.saveData.counters[1] = Lookup.nextStep(app.management.GameData.saveData.counters[1]);
		app.management.GameData.save();
		Thread.sleep(100L);
	}

	private void loadData() throws IOException {
		// Must equal the number of progress++ steps in this method (32). Adding a step without
		// raising this pushes the bar past full.
		progressMax = 32;
		progress = 0;

		// Each sheet is disposed before it is replaced, because this method can run again on a
		// later boot while the old sheets are still held.
		if (GameData.mainTiles != null) {
			GameData.mainTiles.dispose();
		}
		GameData.mainTiles = new TileSet();
		GameData.mainTiles.load(RecordStore.readRecord(1, 1));
		progress++;

		if (GameData.secondaryTiles != null) {
			GameData.secondaryTiles.dispose();
		}
		GameData.secondaryTiles = new TileSet();
		GameData.secondaryTiles.load(RecordStore.readRecord(1, 18));
		progress++;
		progress++;

		if (GameData.tileSets[0] != null) {
			GameData.tileSets[0].dispose();
		}
		GameData.tileSets[0] = new TileSet();
		GameData.tileSets[0].load(RecordStore.readRecord(1, 7));
		GameData.tileSets[0].load(RecordStore.readRecord(1, 22));
		progress++;

		if (GameData.tileSets[1] != null) {
			GameData.tileSets[1].dispose();
		}
		GameData.tileSets[1] = new TileSet("", null, "", "", "", "", "");
		GameData.tileSets[1].load(RecordStore.readRecord(1, 21));
		progress++;

		if (GameData.tileSets[2] != null) {
			GameData.tileSets[2].dispose();
		}
		GameData.tileSets[2] = new TileSet("", null, "", "", "", "", "");
		GameData.tileSets[2].load(RecordStore.readRecord(1, 20));
		progress++;

		if (GameData.matrix != null) {
			GameData.matrix.dispose();
		}
		GameData.matrix = new TileSet();
		GameData.matrix.load(RecordStore.readRecord(1, 16));

		// For each matrix entry, the last cell whose [1] is 0 gives the negated [7]. Entries with
		// no such cell keep 0.
		GameData.minima = new int[GameData.matrix.entries.length];
		for (int i1 = 0; i1 < GameData.minima.length; i1++) {
			int[][] is = GameData.matrix.entries[i1].getCells(0);
			for (int i2 = 0; i2 < is.length; i2++) {
				if (is[i2][1] == 0) {
					GameData.minima[i1] = -is[i2][7];
				}
			}
		}
		progress++;

		if (GameData.gridSheet != null) {
			GameData.gridSheet.dispose();
		}
		GameData.gridSheet = new TileSet();
		GameData.gridSheet.load(RecordStore.readRecord(1, 17));
		progress++;

		if (GameData.frameSheet != null) {
			GameData.frameSheet.dispose();
		}
		GameData.frameSheet = new TileSet();
		GameData.frameSheet.load(RecordStore.readRecord(1, 23));
		progress++;

		if (GameData.infoSheet != null) {
			GameData.infoSheet.dispose();
		}
		GameData.infoSheet = new TileSet("", null, "", "", "", "", "");
		GameData.infoSheet.load(RecordStore.readRecord(1, 5));

		DatArchive imgArchive = null;
		try {
			RecordStore store = RecordStore.forSlot(1);
			imgArchive = new DatArchive(store.read(5));
			String[] lines = StringUtils.split(new String(imgArchive.readBytes("img.inf")), "\n");
			String[] names = new String[lines.length];
			int[] ids = new int[lines.length];
			Sprite[] sprites = new Sprite[lines.length];
			int maxId = Integer.MIN_VALUE;
			for (int i3 = 0; i3 < lines.length; i3++) {
				String[] fields = StringUtils.split(lines[i3], "\t");
				ids[i3] = Integer.parseInt(fields[0]);
				names[i3] = fields[1];
				sprites[i3] = Sprite.load(imgArchive, names[i3]);
				if (maxId < ids[i3]) {
					maxId = ids[i3];
				}
			}
			// Sized by the largest id, not by the line count. Ids missing from img.inf leave null
			// slots, e.g. ids 2 and 5 give six slots with four of them null.
			GameData.sprites = new Sprite[maxId + 1];
			for (int i4 = 0; i4 < lines.length; i4++) {
				GameData.sprites[ids[i4]] = sprites[i4];
			}
		} finally {
			if (imgArchive != null) {
				imgArchive.release();
			}
		}
		progress++;

		if (GameData.infoSheetX != null) {
			GameData.infoSheetX.dispose();
		}
		GameData.infoSheetX = new TileSet();
		GameData.infoSheetX.load(RecordStore.readRecord(1, 24));
		progress++;

		DatArchive infoArchive = null;
		try {
			RecordStore store = RecordStore.forSlot(1);
			infoArchive = new DatArchive(store.read(15));
			GameData.parseInfo(new String(infoArchive.readBytes("info.csv")));
			GameData.courseImages = new byte[GameData.courses.length][];
			for (int i2 = 0; i2 < GameData.courseImages.length; i2++) {
				GameData.courseImages[i2] = infoArchive.readBytes("course" + StringUtils.padLeft(String.valueOf(i2), '0') + ".gif");
			}
		} finally {
			if (infoArchive != null) {
				infoArchive.release();
			}
		}
		progress++;

		if (GameData.board != null) {
			GameData.board.dispose();
		}
		GameData.board = null;
		GameData.board = new TileSet();
		GameData.board.select(Game.configTable[1][4]);
		// Slots are reset first and start slots set after, so an index in both lists ends on frame
		// 1.
		for (int i2 = 0; i2 < Game.resetIndices.length; i2++) {
			GameData.board.slots[Game.resetIndices[i2]].release();
			GameData.board.slots[Game.resetIndices[i2]].setFrame(0);
		}
		for (int i2 = 0; i2 < Game.startIndices.length; i2++) {
			GameData.board.slots[Game.startIndices[i2]].setFrame(1);
		}
		progress++;

		byte[] bs = RecordStore.readRecord(1, 0);
		DatArchive dataArchive = null;
		progress++;
		try {
			dataArchive = new DatArchive(bs);
			InputStream stream = null;
			try {
				stream = dataArchive.getInputStream("manual.txt");
				byte[] manualBytes = StreamUtils.readAll(stream);
				GameData.manualLines = StringUtils.split(new String(manualBytes), "|");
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
				GameData.newsIds = new int[newsRows.length];
				GameData.newsTitles = new String[newsRows.length];
				GameData.newsBodies = new String[newsRows.length];
				for (int i2 = 0; i2 < newsRows.length; i2++) {
					String[] newsFields = StringUtils.split(newsRows[i2], "\t");
					GameData.newsIds[i2] = Integer.parseInt(newsFields[0]);
					GameData.newsTitles[i2] = newsFields[1];
					GameData.newsBodies[i2] = newsFields[2];
				}
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
			progress++;

			Vector vector = new Vector();
			String[] eventLines = StringUtils.readLines(dataArchive, "events.txt");
			// eventsActive is built from the untrimmed list, before trimArray replaces
			// GameData.events.
			GameData.events = new Sponsor[eventLines.length];
			for (int i2 = 0; i2 < eventLines.length; i2++) {
				GameData.events[i2] = new Sponsor(eventLines[i2]);
				if (GameData.events[i2].rewardSets.length == 0 ||
						GameData.events[0].rewardSets.length == 0 ||
						GameData.events[0].rewardSets[0][0] != 0) {
					vector.addElement(GameData.events[i2]);
				}
			}
			GameData.events = (Sponsor[]) Game.trimArray(GameData.events, 2);
			GameData.eventsActive = new Sponsor[vector.size()];
			for (int i2 = 0; i2 < GameData.eventsActive.length; i2++) {
				GameData.eventsActive[i2] = (Sponsor) vector.elementAt(i2);
			}
			progress++;

			stream = null;
			try {
				stream = dataArchive.getInputStream("evtmsgs.txt");
				byte[] evtBytes = StreamUtils.readAll(stream);
				GameData.eventMessages = StringUtils.split(new String(evtBytes), "|");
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

			GameData.charaNames = StringUtils.readLines(dataArchive, "charas.txt");
			GameData.drivers = new Driver[GameData.charaNames.length];
			for (int i2 = 0; i2 < GameData.charaNames.length; i2++) {
				GameData.drivers[i2] = new Driver(i2, GameData.charaNames[i2]);
			}
			GameData.drivers = (app.cup.Driver[]) Game.trimArray(GameData.drivers, 0);

			String[] chipLines = StringUtils.readLines(dataArchive, "chips.txt");
			GameData.chips = new Stage[chipLines.length];
			for (int i2 = 0; i2 < GameData.chips.length; i2++) {
				GameData.chips[i2] = new Stage(i2, chipLines[i2]);
			}
			GameData.chips = (app.cup.Stage[]) Game.trimArray(GameData.chips, 1);
			progress++;

			String[] circuitLines = StringUtils.readLines(dataArchive, "circuits.txt");
			GameData.circuits = new Team[circuitLines.length];
			for (int i2 = 0; i2 < GameData.circuits.length; i2++) {
				GameData.circuits[i2] = new Team(circuitLines[i2]);
			}
			GameData.circuits = (app.cup.Team[]) Game.trimArray(GameData.circuits, 3);
			progress++;

			String[] entryLines = StringUtils.readLines(dataArchive, "entries.txt");
			GameData.entries = new Cup[entryLines.length];
			for (int i2 = 0; i2 < GameData.entries.length; i2++) {
				GameData.entries[i2] = new Cup(i2, entryLines[i2]);
			}
			GameData.entries = (app.cup.Cup[]) Game.trimArray(GameData.entries, 4);
			progress++;

			String[] sponsorLines = StringUtils.readLines(dataArchive, "sponsors.txt");
			GameData.sponsors = new Industry[sponsorLines.length];
			for (int i2 = 0; i2 < GameData.sponsors.length; i2++) {
				GameData.sponsors[i2] = new Industry(sponsorLines[i2]);
			}
			GameData.sponsors = (app.cup.Industry[]) Game.trimArray(GameData.sponsors, 5);
			progress++;

			String[] teamLines = StringUtils.readLines(dataArchive, "teams.txt");
			GameData.teams = new Event[teamLines.length];
			for (int i2 = 0; i2 < GameData.teams.length; i2++) {
				GameData.teams[i2] = new Event(teamLines[i2]);
			}
			GameData.teams = (app.cup.Event[]) Game.trimArray(GameData.teams, 6);
			progress++;

			String[] bodyLines = StringUtils.readLines(dataArchive, "carBodies.txt");
			GameData.carBodies = new Part[bodyLines.length];
			for (int i2 = 0; i2 < GameData.carBodies.length; i2++) {
				GameData.carBodies[i2] = new Part(i2, bodyLines[i2]);
			}
			progress++;

			String[] driveLines = StringUtils.readLines(dataArchive, "drives.txt");
			GameData.drives = new app.cup.CupDefinition[driveLines.length];
			for (int i2 = 0; i2 < GameData.drives.length; i2++) {
				GameData.drives[i2] = new app.cup.CupDefinition(i2, driveLines[i2]);
			}
			progress++;

			String[] itemLines = StringUtils.readLines(dataArchive, "items.txt");
			GameData.items = new Trainee[itemLines.length];
			for (int i2 = 0; i2 < GameData.items.length; i2++) {
				GameData.items[i2] = new Trainee(i2, itemLines[i2]);
			}
			progress++;

			String[] trainingLines = StringUtils.readLines(dataArchive, "trainings.txt");
			GameData.trainings = new Coach[trainingLines.length];
			for (int i2 = 0; i2 < GameData.trainings.length; i2++) {
				GameData.trainings[i2] = new Coach(i2, trainingLines[i2]);
			}
			progress++;

			String[] partLines = StringUtils.readLines(dataArchive, "parts.txt");
			GameData.parts = new Car[partLines.length];
			for (int i2 = 0; i2 < GameData.parts.length; i2++) {
				GameData.parts[i2] = new Car(i2, partLines[i2]);
			}
			progress++;

			String[] partTypeLines = StringUtils.readLines(dataArchive, "partsType.txt");
			GameData.partTypes = new Item[partTypeLines.length];
			for (int i2 = 0; i2 < GameData.partTypes.length; i2++) {
				GameData.partTypes[i2] = new Item(i2, partTypeLines[i2]);
			}
			progress++;
		} finally {
			if (dataArchive != null) {
				dataArchive.release();
			}
		}

		// Runs only after every table above is filled.
		Game.init();
		progress++;

		// Sized by the trimmed driver count. It is only allocated when empty, so flags from an
		// existing save are kept.
		if (app.management.GameData.saveData.flagMap[0].length == 0) {
			app.management.GameData.saveData.flagMap[0] = new byte[GameData.drivers.length];
		}
		app.management.GameData.finishLoad();
	}

	@Override
	public final void paint(Graphics g) {
		super.paint(g);
		g.setColor(Graphics.rgb(0, 153, 255));
		g.fillRect(0.0F, 0.0F, Screen.width(), Screen.height());

		// Centres a 240 by 240 layout on the screen.
		g.translate((Screen.width() - 240) / 2, (Screen.height() - 240) / 2);
		if (state != 0) {
			if (state == 1) {
				String text = "\u7b2c\u4e00\u6b21\u542f\u52a8\u4e2d";
				// animTick3 cycles 0 to 15, so this adds up to three dots: one at 5, two at 9,
				// three at 13.
				for (int i1 = 4; i1 < animTick3; i1 += 4) {
					text = new StringBuilder(String.valueOf(text)).append(".").toString();
				}
				drawLoading(g, text, progress, progressMax);
			} else if (state == 2) {
				String text = "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u51fa\u54c1";
				for (int i1 = 4; i1 < animTick3 && waitTicks == 0; i1 += 4) {
					text = new StringBuilder(String.valueOf(text)).append(".").toString();
				}
				drawLoading(g, text, progress, progressMax);
			} else if (state == 3) {
				String text = "\u8bf7\u5173\u95ed\u7f51\u7edc";
				for (int i1 = 4; i1 < animTick3 && waitTicks == 0; i1 += 4) {
					text = new StringBuilder(String.valueOf(text)).append(".").toString();
				}
				// Passes a total of 0, so no bar is drawn in this state.
				drawLoading(g, text, 0, 0);
			}
		}
		g.translate(0, 0);
	}

	@Override
	public final boolean start() {
		super.start();
		if (!GameData.isLoaded()) {
			// First run only: reserves the save record sizes, then writes fresh defaults.
			RecordStore store = RecordStore.forSlot(0);
			store.allocate(4096);
			store.allocate(102400);
			store.allocate(102400);
			store.allocate(102400);
			store.allocate(102400);
			GameData.initialize();
			GameData.save();
		}

		KeyInput.setEnabled(app.management.GameData.saveData.counters[19] != 0);
		// Drops input pressed before boot so it cannot act on the loading screen.
		KeyInput.clearPressed();
		KeyInput.clearHeld();
		KeyInput.clearReleased();
		splashImage = new TileSet();
		splashImage.load(AssetReader.readAsset("load.dat"));
		frameCount = 0;
		waitTicks = 0;
		// Set before the thread starts, because run reads state to choose its first step.
		setState(0);
		errorText = null;
		serverReply = null;
		loadThread = new Thread(this);
		loadThread.start();
		Audio.start();
		return true;
	}

	@Override
	public final boolean update() throws InterruptedException {
		super.update();
		if (splashImage != null) {
			splashImage.entries[0].release();
		}
		if (KeyInput.isHeld(2)) {
			ralrarex.config.GameConfig.ready = !ralrarex.config.GameConfig.ready;
		}
		// Reset to 0 by setState, so the dots restart on each state change.
		animTick3 = (animTick3 + 1) % 16;

		boolean done;
		// Error state. Once maxLevel is set, the dialog is only polled.
		if (state == 4) {
			if (maxLevel != null) {
				// Key 0x800 writes the stored exception to the log.
				if ((KeyInput.getPressed() & 0x800) != 0) {
					GameData.log("ERR[" + loadError + "]", true, loadError);
				}
				done = RaceController.isRunning();
			} else if (GameData.mainTiles != null) {
				// resultCode -1 chooses the confirm variant.
				if (ServerRequest.resultCode == -1) {
					maxLevel = ManagementScreen.createConfirm(errorText);
				} else {
					maxLevel = ManagementScreen.fromName(errorText);
				}
				done = RaceController.showDialog(maxLevel);
			} else {
				if (ServerRequest.resultCode == -1) {
					MessageBox box = new MessageBox(3, "\u9519\u8bef");
					box.setMessage(errorText);
					// Only choice 4 opens the game URL.
					if (box.open() == 4) {
						Navigator.open(ralrarex.config.GameConfig.fromGameUrl);
					}
				} else {
					MessageBox box = new MessageBox(0, "\u9519\u8bef");
					box.setMessage(errorText);
					box.open();
					if ((KeyInput.getPressed() & 0x800) != 0) {
						GameData.log("ERR[" + loadError + "]", true, loadError);
					}
				}
				done = RaceController.isRunning();
			}
		} else if (state == 6) {
			done = RaceController.isRunning();
		} else {
			// States 0 to 3 keep the screen alive while the worker runs. State 5 hands over to
			// GameData.nextRace.
			if (state == 5) {
				RaceController.switchTo(app.management.GameData.nextRace);
			}
			Thread.sleep(50L);
			done = true;
		}
		return done;
	}

	@Override
	public final boolean pause() {
		return super.pause();
	}

	@Override
	public final boolean finish() {
		super.finish();
		if (splashImage != null) {
			splashImage.dispose();
		}
		splashImage = null;
		return true;
	}

	/**
	 * Runs on the worker thread and walks the states in order: each block below checks state
	 * again, so one pass can go 0 to 2 to 3 and then the wait, without returning in between. Any
	 * failure sets errorText, moves to 4 and stops.
	 */
	@Override
	public final void run() {
		progressMax = 0;
		progress = 0;
		try {
			if (state == 0) {
				try {
					// Only save counters below 107 are upgraded. The offset from 100 indexes
					// Game.codes, so a value under 100 throws and ends in state 4.
					if (app.management.GameData.saveData.counters[0] < 107) {
						if (Game.codes[app.management.GameData.saveData.counters[0] - 100] != Game.codes[7]) {
							GameData.reset();
						}
						app.management.GameData.saveData.counters[0] = 107;
						app.management.GameData.save();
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
					// counters[5] counts boots down to the next server check. Until it reaches
					// zero, state stays 2 and the state 3 fetch is skipped.
					app.management.GameData.saveData.counters[5]--;
					app.management.GameData.save();
					if (app.management.GameData.saveData.counters[5] <= 0) {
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
						GameData.reset();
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
					// Reset only after a successful fetch, so a failed fetch is tried again on the
					// next boot.
					app.management.GameData.saveData.counters[5] = 30;
					app.management.GameData.save();
				} catch (Exception error) {
					loadError = error;
					errorText = Game.getErrorText();
					setState(4);
					return;
				}
			}

			try {
				// Default hold is 5 ticks of 50 ms, so 250 ms. A reply whose second line is above
				// 107 skips it, and so does any parse error or a short reply.
				waitTicks = 5;
				if (serverReply != null) {
					String[] fields = StringUtils.split(new String(serverReply), "\n");
					if (Integer.parseInt(fields[1]) > 107) {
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
				// Holding this key cuts the hold short. paint shows no dots and a fixed frame
				// while waitTicks is above zero.
				if (KeyInput.isHeld(1048576)) {
					waitTicks = 0;
				}
			}
			setState(5);
		} finally {
			// Cleared on every exit path, including the early returns from error states.
			loadThread = null;
		}
	}

	@Override
	public final String toString() {
		return "BootForm:" + state;
	}
}
