/*
 * Holds one part: a tab-separated record gives its stats, growth tables and schedules, and
 * per-game state sits in current, progress, counters and the other mutable fields. reset restores
 * current from initial and creates the progress and counters arrays, so it must run before
 * readState, writeState or the progress methods touch them; writeState stores fields in the order
 * readState reads them. computeValue combines a stat from current with a drive's statValues under
 * the bits in baseValues, while the schedule methods pass tier, day or purchase counts to
 * Easing.interpolate. createRequest marks the part active and pushes a kind-53 management screen.
 */
package app.cup;

import app.game.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.anim.Easing;
import ralrarex.android.resource.Bits;
import ralrarex.android.resource.StreamUtils;
import ralrarex.android.resource.StringUtils;
import app.management.GameLoop;
import app.management.ManagementScreen;

public final class Part extends Entity {

    private static Game gameData;
    /**
     * One entry per stat index 0..14, tested in computeValue with Bits.isSet against 32, 64 and 2
     * to choose how a drive bonus applies and whether the result is rounded to tens.
     */
    public static final int[]    baseValues   = new int[]{192, 192, 192, 64, 16, 20, 20, 20, 20, 20, 20, 28, 28, 28, 34};
    /**
     * Indexed by tier in getCycleSeconds, so tier must be 0 to 5; baseCosts has the same six
     * slots.
     */
    private static final int[]   cycleDays    = new int[]{2, 3, 4, 5, 6, 7};
    public static final String[] longNames    = new String[]{ "速度",
                                                              "加速",
                                                              "转弯",
                                                              "耐久性",
                                                              "扩充性",
                                                              "宣传效果",
                                                              "修理効率",
                                                              "分析効率",
                                                              "经验効率",
                                                              "运动辅助",
                                                              "刹车",
                                                              "公路",
                                                              "越野",
                                                              "冰路",
                                                              "开发费"    };

    public static final String[] shortNames = new String[]{ "速度", "加速", "转弯", "强度", "扩充", "宣传",
                                                            "修理", "分析", "经验", "驾驶", "刹车", "公路", "越野", "冰路", "开发费" };

    public static final int[] levelSteps = new int[]{0, 1, 2, 3};

    private static final int[]   baseCosts               = new int[]{    30, 40, 50,
                                                                   60, 70, 80
                                                               };
    /**
     * Eight rows, so getModifierRange accepts stat indexes 0 to 7 only.
     */
    private static final int[][] modifiers       = new int[][]{      new int[]{-3, -6}, new int[]{-3, -6}, new int[]{-3, -6}, new int[]{0, -7},
                                                                    new int[]{1, -6}, new int[]{1, -6}, new int[]{1, -6}, new int[]{0, -5}
                                                              };

    public String code;
    public String name;
    public int category;
    public int tier;
    public int rank;
    public String label;

    private int bonusOffset;
    public int[] initial;
    public int[] current;
    private int[] gains;
    private int[] thresholds;
    private int[] schedules;
    private int[] rateSteps;
    public int period;
    public int limit;
    public int state;
    public int[] progress;
    public int purchases;
    public int points;
    private boolean newlyActivated;
    public int[] counters;
    public int bonus;
    public int timer;

    public Part(int id, String data) {
        this.id = id;
        if (gameData == null) {
            gameData = Game.getInstance();
        }
        String[] fields = StringUtils.split(data, "\t", true);
        int i = 0;
        name = fields[i++];
        code = fields[i++];
        category = Integer.parseInt(fields[i++]);
        rank = Integer.parseInt(fields[i++]);
        bonusOffset = Integer.parseInt(fields[i++]);
        tier = Integer.parseInt(fields[i++]);
        initial = Game.parseIntArray(fields[i++]);
        // current starts as a copy of initial so reset can later restore the parsed values.
        current = new int[initial.length];
        System.arraycopy(initial, 0, current, 0, current.length);
        period = Integer.parseInt(fields[i++]);
        rateSteps = Game.parseIntArray(fields[i++]);
        limit = Integer.parseInt(fields[i++]);
        gains = Game.parseIntArray(fields[i++]);
        thresholds = Game.parseIntArray(fields[i++]);
        schedules = Game.parseIntArray(fields[i++]);
        label = fields[i++];
        flags = Integer.parseInt(fields[i++]);
        // A value of -1 for period or limit in the record means the default of 5.
        if (period == -1) {
            period = 5;
        }
        if (limit == -1) {
            limit = 5;
        }
    }

    public final void reset() {
        System.arraycopy(initial, 0, current, 0, current.length);
        // progress and counters are created only here, so they stay null until the first reset.
        progress = new int[4];
        purchases = 0;
        bonus = 0;
        points = 0;
        newlyActivated = false;
        counters = new int[] {0, 0, 0, };
        timer = 0;
        // State goes to 0 first so that a flag-1 part passes through the 0 to 1 transition and is
        // marked newly activated.
        setState(0);
        if (hasFlag(1)) {
            setState(1);
        }
    }

    public final void setState(int newState) {
        if (state == 0 && newState == 1) {
            // newlyActivated latches on the first move from 0 to 1 and is cleared only by reset or
            // overwritten by readState.
            newlyActivated = true;
        }
        state = newState;
    }

    public final void readState(InputStream inputStream) {
        // Field order must match writeState exactly; progress and purchases travel as single bytes
        // and state, timer and counters as 16-bit values, so numbers outside those ranges do not
        // survive a round trip.
        for (int i = 0; i < current.length; i++) {
            current[i] = StreamUtils.readInt(inputStream);
        }
        for (int i = 0; i < progress.length; i++) {
            progress[i] = StreamUtils.readByte(inputStream);
        }
        purchases = StreamUtils.readByte(inputStream);
        points = StreamUtils.readInt(inputStream);
        state = StreamUtils.readShort(inputStream);
        newlyActivated = StreamUtils.readBoolean(inputStream);
        timer = StreamUtils.readShort(inputStream);
        for (int i = 0; i < counters.length; i++) {
            counters[i] = StreamUtils.readShort(inputStream);
        }
        // bonus is read only when gameData.progress.ints[13] is positive; otherwise the value
        // already in bonus is kept.
        if (gameData.progress.ints[13] > 0) {
            bonus = StreamUtils.readInt(inputStream);
        }
    }

    public final void writeState(OutputStream outputStream) throws IOException {
        for (int i = 0; i < current.length; i++) {
            StreamUtils.writeInt(outputStream, current[i]);
        }
        for (int i = 0; i < progress.length; i++) {
            StreamUtils.writeByte(outputStream, (byte)progress[i]);
        }
        StreamUtils.writeByte(outputStream, (byte)purchases);
        StreamUtils.writeInt(outputStream, points);
        StreamUtils.writeShort(outputStream, (short)state);
        StreamUtils.writeBoolean(outputStream, newlyActivated);
        StreamUtils.writeShort(outputStream, (short)timer);
        for (int i = 0; i < counters.length; i++) {
            StreamUtils.writeShort(outputStream, (short)counters[i]);
        }
        StreamUtils.writeInt(outputStream, bonus);
    }

    /**
     * driveId is a drive type (CupDefinition, drives.txt) whose statValues give one value per stat;
     * with -1 no drive applies. In the flag-64 branch the table value only gates
     * the bonus. Example: value 100 gives 50, then (50-15)/2+15 = 32, then (32-30)/2+30 = 31, for
     * a total of 131.
     */
    public final int computeValue(int driveId, int statIndex) {
        int value = current[statIndex];
        int base = baseValues[statIndex];
        // A drive id of -1, or a zero statValue for this stat, leaves the stored value untouched
        // apart from the steps after this branch.
        if (driveId != -1 && gameData.drives[driveId].statValues[statIndex] != 0) {
            int bonusValue = gameData.drives[driveId].statValues[statIndex];
            if (Bits.isSet(base, 32)) {
                // With bit 32 the drive value acts as a percentage, e.g. value 80 and drive value
                // 125 give 100.
                value = value * bonusValue / 100;
            } else {
                if (Bits.isSet(base, 64)) {
                    bonusValue = value * 50 / 100;
                    int threshold = 15;
                    // Stat 3 starts halving at 50 instead of 15, so its second pass uses 100.
                    if (statIndex == 3) {
                        threshold = 50;
                    }
                    // halve the part above the threshold, doubling the threshold each pass
                    for (int i = 0; i < 2; i++) {
                        if (bonusValue > threshold) {
                            bonusValue = (bonusValue - threshold) / 2 + threshold;
                        }
                        threshold *= 2;
                    }
                }
                // Without bit 64 the drive value is added unchanged, e.g. 40 + 10 = 50.
                value += bonusValue;
            }
        }
        if (Bits.isSet(base, 2)) {
            // Bit 2 rounds down to tens, e.g. 131 becomes 130.
            value = value / 10 * 10;
        }
        return Game.max(value, 0);
    }

    public final int nextCycleTime() {
        // Returns -1 once purchases reach limit; below that, schedules[0], schedules[1], limit - 1
        // and purchases are passed to Easing.interpolate.
        if (purchases >= limit) {
            return -1;
        }
        return Easing.interpolate(schedules[0], schedules[1], limit - 1, purchases, 0);
    }

    public final int getCycleSeconds() {
        // Days for the tier times 86400 seconds, e.g. tier 2 gives 4 * 86400 = 345600.
        return cycleDays[tier] * 86400;
    }

    private int[] pair           = new int[2];
    private int[] dailyGains     = null;

    public final int[] getModifierRange(int statIndex) {
        // Returns the shared pair array, so a second call overwrites the first result; copy it if
        // both are needed. The second bound is shifted by bonusOffset, e.g. stat 3 with offset 2
        // gives {0, -5}.
        pair[0] = modifiers[statIndex][0];
        pair[1] = modifiers[statIndex][1] + bonusOffset;
        return pair;
    }

    public final int getPeriodGain(int statIndex, int day) {
        // Taking the difference of two cumulative values means the gains for days 1 through period
        // add up to the difference between the values at period and at 0.
        int begin = Easing.interpolate(0, rateSteps[statIndex], period, day - 1, 0);
        int end = Easing.interpolate(0, rateSteps[statIndex], period, day, 0);
        return end - begin;
    }

    public final int getProgressPercent() {
        int totalProgress = 0;
        int maxProgress = 0;
        // The percentage compares the sum of the four progress slots with 4 * period, e.g. period
        // 5 and progress {5, 5, 0, 0} give 10 * 100 / 20 = 50; a period of 0 or less reports 100.
        for (int i = 0; i < progress.length; i++) {
            totalProgress += progress[i];
            maxProgress += period;
        }
        return maxProgress <= 0 ? 100 : (totalProgress * 100 / maxProgress);
    }

    public final int getLevelEta(int statIndex) {
        // Returns -1 once this stat's progress has reached period; otherwise thresholds[0],
        // thresholds[1], period - 1 and progress[statIndex] go to Easing.interpolate.
        if (progress[statIndex] >= period) {
            return -1;
        }
        return Easing.interpolate(thresholds[0], thresholds[1], period - 1, progress[statIndex], 0);
    }

    public final ManagementScreen createRequest() {
        setState(1);
        ManagementScreen screen = new ManagementScreen(53);
        // The first slot is 0 here, while Industry.createReport sends 3 with its id.
        screen.ids = new int[] {0, id};
        GameLoop.getInstance().top().pushScreen(screen);
        return screen;
    }

    /**
     * Where the driver sits on the car sprite, {dx, dy} by heading 0..7 (the race draws the
     * driver over the car). The same for every model.
     */
    private static final int[][] seatOffsets = {{0, -10}, {2, -9}, {3, -8}, {2, -7}, {0, -7}, {-2, -7},
            {-3, -8}, {-2, -9}};

    public final int[] getOffset(int dir) {
        // Masking with 7 keeps any int in 0..7, including negatives, e.g. -1 maps to 7 and 9 to 1.
        return seatOffsets[dir & 7];
    }

    public final String getName() {
        return name;
    }

    /**
     * The parameter tier hides the field of the same name. One cached array is filled in place and
     * returned on every call, so its contents change on the next call; as in getPeriodGain, each
     * of the four entries is a difference of cumulative values between tier - 1 and tier.
     */
    public final int[] getDailyGains(int tier) {
        if (dailyGains == null) {
            dailyGains = new int[4];
        }
        for (int i = 0; i < dailyGains.length; i++) {
            int begin = Easing.interpolate(0, gains[i], limit, tier - 1, 0);
            int end = Easing.interpolate(0, gains[i], limit, tier, 0);
            dailyGains[i] = end - begin;
        }
        return dailyGains;
    }

    public final int getRecoveryTime() {
        // Equals the tier weight times 200 seconds, e.g. weight 3 gives 3 * 86400 / 432 = 600; the
        // product is formed before dividing, so weights above about 24855 overflow int.
        return getTierValue() * 86400 * 1 / 432;
    }

    public final int computeCappedValue(int value) {
        // Divides by 1000, then halves the excess above baseCost and again above twice baseCost;
        // for tier 0 (baseCost 30) value 100000 gives 100, then 65, then 60 + 5 / 2 = 62.
        int baseCost = getBaseCost();
        int result = value / 1000;
        if (result > baseCost) {
            result = (result - baseCost) / 2 + baseCost;
        }
        if (result > baseCost * 2) {
            result = baseCost * 2 + (result - baseCost * 2) / 2;
        }
        return result;
    }

    public final String getDisplayName() {
        return name;
    }

    public final int getTierValue() {
        // Delegates to the shared Game instance's lookupWeight for this part's tier.
        return gameData.lookupWeight(tier);
    }
    public final int getBaseCost() {
        return baseCosts[tier];
    }

}
