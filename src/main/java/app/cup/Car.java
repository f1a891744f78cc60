/*
 * Holds one car part: the constructor parses a tab-separated data row into stat modifiers, upgrade
 * step counts, cost curves, rating, description and price, and the remaining fields track a game's
 * progress through those steps. reset and load set the mutable state, save writes it in the order
 * load reads it, and setState records whether the part ever moved from state 0 to state 1. Stat
 * queries combine each modifier row's interpolated step and sub-step values with per-step bonuses
 * into stat slots laid out like statNames. Game data sits in a static shared by all cars and is
 * fetched by the first constructor call.
 */
package app.cup;

import app.game.Game;
import app.management.GameLoop;
import app.management.ManagementScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.anim.Easing;
import ralrarex.android.resource.StreamUtils;
import ralrarex.android.resource.StringUtils;

/**
 * 赛车
 */
public final class Car extends Entity {

	/**
	 * Its length (15) fixes the width of stepBonuses rows and of the shared scratch array, so slot
	 * indices in modifier rows must stay below it for getStats.
	 */
	public static final String[] statNames = {"速度", "加速", "转弯", "耐久性", "宣传效果", "修理効率",
			"分析効率", "经验值", "运动辅助", "刹车", "涡轮", "S填装器", "公路", "越野", "冰路"};

	// 要保存的变量
	public int state;
	/**
	 * Set true by setState only on a 0 to 1 transition; cleared by reset and restored by load.
	 */
	private boolean started;
	public int counter;
	public int progress;
	public int subProgress;
	public int bonus;

	/**
	 * One row per upgrade step (maxSteps rows, 15 columns); in edit mode applyModifiers adds rows
	 * 0 to step - 1.
	 */
	public int[][] stepBonuses;
	/**
	 * applyModifiers reads each row as: target slot, flat addend, amount interpolated over steps,
	 * amount interpolated over sub-steps, so every row needs at least four values.
	 */
	public int[][] modifiers;

	public String name;
	public int typeIndex;
	public int weight;
	public int[][] bonusTable;
	public int rating;
	public String description;
	/** Cost in 万 to buy and fit the part (parts.txt col 12). */
	public int price;

	public int maxSteps;

	public int maxSubSteps;

	/**
	 * Has one row per entry of statNames (15 rows of three values).
	 */
	public static final int[][] partTemplates = {
			{0, 1, 0}, {1, 1, 0}, {2, 1, 0}, {3, 1, 0},
			{5, 1, 0}, {6, 1, 0}, {7, 1, 0}, {8, 1, 0},
			{9, 1, 0}, {10, 1, 1}, {-1, 1, 1}, {-1, 1, 1},
			{11, 1, 0}, {12, 1, 0}, {13, 1, 0}
	};

	/**
	 * Parses one tab-separated row; fields 0 to 12 must all be present, and the numeric ones must
	 * parse as integers, or this throws.
	 */
	public Car(int id, String line) {
		this.id = id;
		if (gameData == null) {
			gameData = Game.getInstance();
		}

		//0.型号名 1.引擎类型 2.重量 3.属性加成 4.升级步骤 5.升级效率v0,w 6.分析步骤 7.分析效率v0,w 8.评价
		//9.星级加成 10.描述 11.特殊功能 12.价格
		String[] fields = StringUtils.split(line, "\t", true);
		name = fields[0];
		typeIndex = Integer.parseInt(fields[1]);
		weight = Integer.parseInt(fields[2]);
		modifiers = Sponsor.parseMatrix(fields[3]);
		maxSteps = Integer.parseInt(fields[4]);
		stepValues = Game.parseIntArray(fields[5]);
		maxSubSteps = Integer.parseInt(fields[6]);
		subStepValues = Game.parseIntArray(fields[7]);
		rating = Integer.parseInt(fields[8]);
		bonusTable = Sponsor.parseMatrix(fields[9]);
		description = fields[10];
		flags = Integer.parseInt(fields[11]);
		price = Integer.parseInt(fields[12]);

		// A -1 in the data selects the default of five steps; stepBonuses is sized from maxSteps
		// at the end of the constructor, so this must be settled first.
		if (maxSteps == -1) {
			maxSteps = 5;
		}
		if (maxSubSteps == -1) {
			maxSubSteps = 5;
		}
		// remove the first 'm' or 'b' inside the <po=...> tag
		int i = description.indexOf("<po=");
		if (i != -1) {
			int end;
			boolean found = false;
			// Scans from the "<po=" position up to and including the next ">", e.g. "<po=m3>"
			// becomes "<po=3>"; if no ">" follows, end is -1 and nothing is scanned.
			for (end = description.indexOf(">", i); i <= end; i++) {
				char c = description.charAt(i);
				if (c == 'm') {
					found = true;
					break;
				}
				if (c == 'b') {
					found = true;
					break;
				}
			}
			if (found) {
				description = description.substring(0, i) + description.substring(i + 1);
			}
		}
		stepBonuses = new int[maxSteps][statNames.length];
	}

	private static Game gameData;

	public final void reset() {
		progress = 0;
		subProgress = 0;
		bonus = 0;
		started = false;
		counter = 0;

		// Rebuilt rather than cleared so its shape follows the current maxSteps.
		stepBonuses = new int[maxSteps][statNames.length];
		setState(0);

		// Parts for which hasFlag(1) holds start in state 2; passing through setState(0) first
		// leaves started false.
		if (hasFlag(1)) {
			setState(2);
		}
	}

	public final void setState(int newState) {

		if (this.state == 0 && newState == 1) {
			started = true;
		}
		this.state = newState;
	}

	/**
	 * stepBonuses is filled in place, so its dimensions must match those in force when the data
	 * was saved. The trailing bonus int is read only when gameData.progress.ints[13] is positive,
	 * while save always writes it.
	 */
	public final void load(InputStream inputStream) {
		this.state = StreamUtils.readShort(inputStream);
		this.started = StreamUtils.readBoolean(inputStream);
		this.subProgress = StreamUtils.readByte(inputStream);
		this.progress = StreamUtils.readByte(inputStream);
		this.counter = StreamUtils.readShort(inputStream);

		for (int i = 0; i < stepBonuses.length; i++) {
			for (int j = 0; j < stepBonuses[i].length; j++) {
				stepBonuses[i][j] = StreamUtils.readShort(inputStream);
			}
		}

		if (gameData.progress.ints[13] > 0) {
			this.bonus = StreamUtils.readInt(inputStream);
		}
	}

	/**
	 * subProgress and progress are stored as bytes; state, counter and stepBonuses cells as shorts.
	 */
	public final void save(OutputStream outStream) throws IOException {
		StreamUtils.writeShort(outStream, (short) state);
		StreamUtils.writeBoolean(outStream, started);
		// The byte casts keep only the low eight bits, so progress values round-trip only within
		// -128 to 127.
		StreamUtils.writeByte(outStream, (byte) subProgress);
		StreamUtils.writeByte(outStream, (byte) progress);
		StreamUtils.writeShort(outStream, (short) counter);

		for (int i = 0; i < this.stepBonuses.length; i++) {
			for (int j = 0; j < this.stepBonuses[i].length; j++) {
				StreamUtils.writeShort(outStream, (short) this.stepBonuses[i][j]);
			}
		}

		StreamUtils.writeInt(outStream, this.bonus);
	}


	/**
	 * Clearing first means slots named by no modifier row come out as zero; outputValues must be
	 * long enough for every slot index in modifiers.
	 */
	public final void computeStats(boolean edit, int subStep, int step, int[] outputValues) {
		for (int i = 0; i < outputValues.length; i++) {
			outputValues[i] = 0;
		}

		applyModifiers(edit, subStep, step, outputValues);
	}

	public final void computeCurrentStats(boolean edit, int[] outputValues) {
		computeStats(edit, subProgress, progress, outputValues);
	}

	/**
	 * Each modifier row writes its slot by assignment, so a later row with the same slot index
	 * replaces an earlier row's value instead of adding to it.
	 */
	private void applyModifiers(boolean edit, int subStep, int step, int[] outputValues) {
		for (int i = 0; i < this.modifiers.length; i++) {
			//调用公式，计算在当前子升级步骤下的值
			int value = Easing.interpolate(0, this.modifiers[i][2], this.maxSteps, step, 0)
					+ Easing.interpolate(0, this.modifiers[i][3], this.maxSubSteps, subStep, 0);

			//修改时,直接计算出所有步骤下数据的和
			if (edit && step > 0) {
				// stepBonuses columns follow the modifier row, not the output stat. step must not
				// exceed maxSteps.
				for (int j = 0; j <= step - 1; j++) {
					// With step 2 this adds stepBonuses[0][i] and stepBonuses[1][i]; step 0 adds
					// nothing.
					value += this.stepBonuses[j][i];
				}
			}

			outputValues[this.modifiers[i][0]] = value + this.modifiers[i][1];
		}
	}

	/**
	 * Fills and returns the static scratch array shared by every Car, so the next getStats or
	 * getCurrentStats call overwrites the result; copy it to keep it.
	 */
	public final int[] getStats(boolean edit, int subStep, int step) {
		for (int i = 0; i < scratch.length; i++) {
			scratch[i] = 0;
		}

		applyModifiers(edit, subStep, step, scratch);
		return scratch;
	}

	public final int getNextStepValue() {
		// Gives -1 once all steps are done; otherwise interpolates between the first two
		// stepValues with progress as position over maxSteps - 1 intervals, so stepValues needs at
		// least two entries.
		return progress >= maxSteps ? -1 : Easing.interpolate(stepValues[0], stepValues[1], maxSteps - 1, progress, 0);
	}

	public final int getNextSubStepValue() {
		// Same scheme as getNextStepValue, applied to sub-steps and subStepValues.
		return subProgress >= maxSubSteps ? -1 : Easing.interpolate(subStepValues[0], subStepValues[1], maxSubSteps - 1, subProgress, 0);
	}

	public final int getProgressPercent() {
		// Integer percent, e.g. progress 2 of maxSteps 5 gives 40; a non-positive maxSteps reports
		// 100.
		return maxSteps <= 0 ? 100 : progress * 100 / maxSteps;
	}

	public final int getTimeValue() {
		// Multiplies before dividing, so this equals lookupWeight(weight) * 200 only while the
		// product fits an int; a looked-up 3 gives 259200 / 432 = 600.
		return gameData.lookupWeight(weight) * 86400 * 1 / 432;
	}

	public final ManagementScreen openDetailScreen() {
		// The part is put in state 2, which isActive checks, before the detail screen (id 53, ids
		// {2, id}) is pushed onto the current top form.
		setState(2);
		ManagementScreen screen = new ManagementScreen(53);
		screen.ids = new int[]{2, this.id};
		GameLoop.getInstance().top().pushScreen(screen);
		return screen;
	}

	private static int[] scratch = new int[statNames.length];

	private int[] stepValues;

	private int[] subStepValues;

	public final boolean hasEngineFlag() {
		// typeIndex (data field 1) indexes gameData.items; the three engine accessors share this
		// lookup.
		return gameData.items[this.typeIndex].hasFlag(2);
	}

	public final int getEngineLevel() {
		return gameData.items[this.typeIndex].level;
	}

	public final Item getEngine() {
		return gameData.items[this.typeIndex];
	}

	public final String getName() {
		return name;
	}

	public final String getDisplayName() {
		return name;
	}

	public final int[] getCurrentStats() {
		return getStats(true, subProgress, progress);
	}

	/** True once the part can be fitted (state 2: unlocked and announced). */
	public final boolean isActive() {
		return state == 2;
	}

	public final int getWeightValue() {
		return gameData.lookupWeight(weight);
	}
}
