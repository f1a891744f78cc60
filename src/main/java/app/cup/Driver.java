/*
 * Holds one driver: the constructor parses a tab-separated template into fixed fields, and reset
 * copies the template into the mutable state (stats, stamina, pay, level, records and course
 * timers). load and save move that state through a stream in one shared byte layout. Race results
 * accumulate as encoded keys in raceRecords, which getCost decodes into per-cup counts to price
 * the driver. Course progress runs through linked fields: scheduleCourse either bumps
 * activeCourse, parks the timer behind pendingCourse, or arms nextCourse with a countdown that
 * tick later applies. All instances share one cached Game instance for squads, cups, racers and
 * the save flag map.
 */
package app.cup;

import app.game.Game;
import app.race.Racer;
import app.race.Squad;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.resource.StreamUtils;
import ralrarex.android.resource.StringUtils;
import ralrarex.android.anim.Easing;

/**
 * A driver built from one tab-separated template line. reset or load must run before stats,
 * raceRecords or any method that reads them is used.
 */
public final class Driver extends Entity {

    // 能力值名称
    public static final String[] skillNames = new String[]
            {"加速", "", "变速", "", "转向", "", "魅力", "", "技术", "", "分析", "", "体能"};

    public static final int[][] levelTable = new int[][]
            {
                    {240, 140, 400, 300, 150, 150, 30, 10, 5000},
                    {260, 160, 600, 500, 200, 160, 40, 20, 8000},
                    {280, 180, 800, 700, 250, 170, 50, 30, 11000},
                    {300, 200, 1000, 900, 300, 180, 60, 40, 14000}
            };
    // 计算平均能力值时使用的 stats 索引
    public static final int[] mainStats = new int[]{0, 2, 4, 6, 8, 10};
    /**
     * Index subsets of stats: skillNames names 0, 2 and 4 加速, 变速 and 转向, and names 6, 8 and 10 魅力,
     * 技术 and 分析; the odd indices have empty names.
     */
    public static final int[] drivingStats = new int[]{0, 2, 4};
    public static final int[] workStats = new int[]{6, 8, 10};

    private static Game gameData;
    public int stamina;
    public int fatigue;
    public int monthlyPay;
    public int weekCount;
    public int trainingDays;
    /**
     * Each element is an int[]{key, count} with the key built by addRecord, which merges repeats
     * so each distinct cup, race and place appears once.
     */
    private Vector raceRecords;
    /**
     * Scratch table for getCost, allocated on first use as cups by rounds by 14 places and cleared
     * on every call.
     */
    private int[][][] resultCounts;
    public int raceIndex;
    public int level;
    public int phase;
    public boolean isActive;
    public int[] stats;
    /**
     * save and load carry the full body only when state is 0 or -1; reset starts it at -1.
     */
    public int state;
    public String name;
    public String country;
    /** Age in years. */
    public int age;
    public String style;
    public int rankDefault;
    public int[] ratings;
    public int sprintLevel;
    public int basePay;
    private int startLevel;
    public int salary;
    private int baseValue;
    private int baseGrade;
    public int[] baseStats;
    /** -1 = never on the hire lists; 0 = normal. */
    public int condition;
    private int[][] unlockConditions;
    public int[][] unlockRewards;
    public String description;

    public int[][] trainings;
    public String comment;
    public int[][] rewards;
    private String motto;
    /**
     * The course fields use -1 for none; timer counts up in tick, while nextCourse and
     * nextCountdown hold a course waiting to become active.
     */
    public int activeCourse;
    public int timer;
    public int pendingCourse;
    public int lastCourse;
    private int nextCourse;
    private int nextCountdown;
    // The record of a flag-4 driver (races, wins, sponsors won, prize money in 万), saved with it.
    public int races;
    public int wins;
    public int sponsorCount;
    public int prizeMoney;
    /** Easing curve of the stat growth by level (Easing.interpolate's curve; 0 = linear). */
    public int growthType;

    /**
     * Expects at least 23 tab-separated fields in fixed order. A missing field or a non-numeric
     * value throws. The shared Game instance is cached on first construction.
     */
    public Driver(int id, String line) {
        this.id = id;

        if (gameData == null) {
            gameData = Game.getInstance();
        }
        String[] fields = StringUtils.split(line, "\t", true);
        name = fields[0];
        country = fields[1];
        age = Integer.parseInt(fields[2]);
        style = fields[3];
        rankDefault = Integer.parseInt(fields[4]);
        ratings = Game.parseIntArray(fields[5]);
        sprintLevel = Integer.parseInt(fields[6]);
        basePay = Integer.parseInt(fields[7]);
        startLevel = Integer.parseInt(fields[8]);
        salary = Integer.parseInt(fields[9]);
        baseValue = Integer.parseInt(fields[10]);
        baseGrade = Integer.parseInt(fields[11]);
        baseStats = Game.parseIntArray(fields[12]);
        condition = Integer.parseInt(fields[13]);
        unlockConditions = Sponsor.parseMatrix(fields[14]);
        unlockRewards = Sponsor.parseMatrix(fields[15]);
        description = fields[16];
        trainings = Sponsor.parseMatrix(fields[17]);
        comment = fields[18];
        rewards = Sponsor.parseMatrix(fields[19]);
        motto = fields[20];
        flags = Integer.parseInt(fields[21]);
        growthType = Integer.parseInt(fields[22]);

        // A -1 first rating is taken from rankDefault, unless that is -1 too.
        if (ratings[0] == -1 && rankDefault != -1) {
            ratings[0] = rankDefault;
        }

        // An empty comment is replaced by a stock reply chosen by id; with 12 replies, id 13 picks
        // the second one.
        if (comment.length() == 0) {
            String[] replies = new String[]
                    {"我还有30年的房贷要还", "呵呵呵，是我吗…", "我觉得我还不错", "正好想辞职", "我会有更好的发展", "再重新考虑下吧…", "我只有3000元的积蓄？", "我期待着再就业", "我觉得自己前途光明", "不不，其他人更优秀…", "从明天开始更加努力…", "我今后会快速成长"};
            comment = replies[this.id % replies.length];
        }

        // The constructor leaves stats and raceRecords null; they are created only by reset or
        // load.
        activeCourse = -1;
        timer = 0;
        pendingCourse = -1;
        lastCourse = -1;
        nextCourse = -1;
        nextCountdown = 0;
        races = 0;
        wins = 0;
        sponsorCount = 0;
        prizeMoney = 0;
    }

    /**
     * Averages the six main stats by integer division and buckets the result: below 40 gives -1,
     * 40 to 69 gives 0, 70 to 99 gives 1, and 100 or more gives 2. Example: a sum of 450 averages
     * 75 and gives 1.
     */
    private int rank() {

        int total = 0;

        for (int i = 0; i < mainStats.length; ++i) {
            total += stats[mainStats[i]];
        }

        int average = total / mainStats.length;
        return average < 40 ? -1 : (average < 70 ? 0 : (average < 100 ? 1 : 2));

    }

    public final void reset() {
        // The stats are a copy, so training changes never alter baseStats, and a later reset
        // restores the template values.
        this.stats = new int[this.baseStats.length];
        System.arraycopy(this.baseStats, 0, this.stats, 0, this.baseStats.length);
        // Index 12 is 体能 in skillNames, so stamina starts at that stat's value.
        stamina = this.stats[12];
        state = -1;
        raceIndex = -1;
        monthlyPay = this.basePay;
        this.level = this.startLevel; //等级 5 以上是老车手
        this.weekCount  = 0;
        this.raceRecords = new Vector();
        activeCourse = -1;
        timer = 0;
        pendingCourse = -1;
        lastCourse = -1;
        nextCourse = -1;
        nextCountdown = 0;
        trainingDays = 0;
        races = 0;
        wins = 0;
        sponsorCount = 0;
        prizeMoney = 0;
        // isActive must be cleared here because setPhase never sets it false; only flag-1 drivers
        // come back active, through setPhase(1).
        isActive = false;
        this.setPhase(0);
        if (hasFlag(1)) {
            this.setPhase(1);
        }

    }

    /**
     * Phase 1 both activates the driver and records it in the save flag map; any other phase
     * leaves isActive and the map as they were.
     */
    public final void setPhase(int newPhase) {
        this.phase = newPhase;
        if (newPhase == 1) {
            this.isActive = true;
        }

        if (this.phase == 1) {
            gameData.saveData.flagMap[0][this.id] = 1;
        }

    }

    /**
     * Places are 0-based (0 = win); negative results are dropped. Records are merged by key, so a
     * repeat only raises its count.
     */
    public final void addRecord(int cup, int race, int result) {
        if (result < 0) {
            return;
        }

        // Example: cup 2, race 5, place 0 gives 20500. getCost splits the key with /10000,
        // %10000/100 and %100, so race and result must stay below 100, and result also indexes a
        // row of 14.
        int key = cup * 10000 + race * 100 + result;

        for (int i = 0; i < this.raceRecords.size(); ++i) {
            int[] record = (int[]) this.raceRecords.elementAt(i);
            if (record[0] == key) {
                record[1] = record[1] + 1;
                return;
            }
        }

        this.raceRecords.addElement(new int[]{key, 1});
    }

    public final void load(InputStream inputStream) {
        // reset runs first, so every field the stream does not carry keeps its template value.
        this.reset();
        this.state = StreamUtils.readByte(inputStream);
        // This gate must match save exactly, or every later read shifts; flag-16 drivers, and
        // states other than 0 and -1, store only the state byte here.
        if (!this.hasFlag(16) && (this.state == 0 || this.state == -1)) {
            this.phase = StreamUtils.readShort(inputStream);
            this.isActive = StreamUtils.readBoolean(inputStream);
            // The stream must hold as many stat shorts as baseStats has entries, as written by
            // save.
            this.stats = new int[this.baseStats.length];

            for (int i = 0; i < this.stats.length; ++i) {
                this.stats[i] = StreamUtils.readShort(inputStream);
            }

            this.stamina = StreamUtils.readShort(inputStream);
            this.fatigue = StreamUtils.readShort(inputStream);
            this.raceIndex = StreamUtils.readShort(inputStream);
            this.monthlyPay = StreamUtils.readInt(inputStream);
            this.level = StreamUtils.readInt(inputStream);
            this.weekCount = StreamUtils.readInt(inputStream);
            this.raceRecords = new Vector();
            int count = StreamUtils.readShort(inputStream);

            for (int i = 0; i < count; ++i) {
                int key = StreamUtils.readInt(inputStream);
                int times = StreamUtils.readShort(inputStream);
                this.raceRecords.addElement(new int[]{key, times});
            }

            if (this.hasFlag(4)) {
                this.races = StreamUtils.readInt(inputStream);
                this.wins = StreamUtils.readInt(inputStream);
                this.sponsorCount = StreamUtils.readInt(inputStream);
                this.prizeMoney = StreamUtils.readInt(inputStream);
            }
        }

        // The course block depends only on flag 4 and state 0, so it can follow the state byte
        // directly when flag 16 skipped the body.
        if (this.hasFlag(4) && this.state == 0) {
            this.activeCourse = StreamUtils.readByte(inputStream);
            this.timer = StreamUtils.readInt(inputStream);
            this.pendingCourse = StreamUtils.readByte(inputStream);
            this.lastCourse = StreamUtils.readByte(inputStream);
            this.nextCourse = StreamUtils.readByte(inputStream);
            this.nextCountdown = StreamUtils.readByte(inputStream);
            this.trainingDays = StreamUtils.readShort(inputStream);
        }

        // Flag 8 discards the stored monthlyPay and rebuilds it as basePay plus half of basePay
        // per level above 1. Example: basePay 400 at level 3 gives 400 + 200 + 200 = 800.
        if (this.hasFlag(8)) {
            this.monthlyPay = this.basePay;

            for (int i = 1; i < this.level; ++i) {
                this.monthlyPay += this.basePay / 2;
            }

        }
    }

    /**
     * Writes in the same order load reads. The short and byte casts keep only the low 16 or 8
     * bits, so stats, counts and course values must fit those widths.
     */
    public final void save(OutputStream outputStream) throws IOException {
        StreamUtils.writeByte(outputStream, (byte) this.state);
        if (!this.hasFlag(16) && (this.state == 0 || this.state == -1)) {
            StreamUtils.writeShort(outputStream, (short) this.phase);
            StreamUtils.writeBoolean(outputStream, this.isActive);

            for (int i = 0; i < this.stats.length; ++i) {
                StreamUtils.writeShort(outputStream, (short) this.stats[i]);
            }

            StreamUtils.writeShort(outputStream, (short) this.stamina);
            StreamUtils.writeShort(outputStream, (short) this.fatigue);
            StreamUtils.writeShort(outputStream, (short) this.raceIndex);
            StreamUtils.writeInt(outputStream, this.monthlyPay);
            StreamUtils.writeInt(outputStream, this.level);
            StreamUtils.writeInt(outputStream, this.weekCount);
            StreamUtils.writeShort(outputStream, (short) this.raceRecords.size());

            for (int i = 0; i < this.raceRecords.size(); ++i) {
                int[] record = (int[]) this.raceRecords.elementAt(i);
                StreamUtils.writeInt(outputStream, record[0]);
                StreamUtils.writeShort(outputStream, (short) record[1]);
            }

            if (this.hasFlag(4)) {
                StreamUtils.writeInt(outputStream, this.races);
                StreamUtils.writeInt(outputStream, this.wins);
                StreamUtils.writeInt(outputStream, this.sponsorCount);
                StreamUtils.writeInt(outputStream, this.prizeMoney);
            }

        }

        if (this.hasFlag(4) && this.state == 0) {
            StreamUtils.writeByte(outputStream, (byte) this.activeCourse);
            StreamUtils.writeInt(outputStream, this.timer);
            StreamUtils.writeByte(outputStream, (byte) this.pendingCourse);
            StreamUtils.writeByte(outputStream, (byte) this.lastCourse);
            StreamUtils.writeByte(outputStream, (byte) this.nextCourse);
            StreamUtils.writeByte(outputStream, (byte) this.nextCountdown);
            StreamUtils.writeShort(outputStream, (short) this.trainingDays);
        }

    }

    /**
     * Computes a target course from rank: rank plus one when hopInPlace, otherwise rank plus
     * Game.random(2), clamped to 0..3 either way. Then one of three paths runs, chosen by which
     * course field is set.
     */
    public final void scheduleCourse(boolean hopInPlace) {
        int rank = rank();
        int target;
        int limit;
        if (hopInPlace) {
            limit = rank + 1;
            target = Game.clamp(limit, 0, 3);
        } else {
            limit = rank + Game.random(2);
            target = Game.clamp(limit, 0, 3);
        }

        Racer actor = gameData.getRacer(id);

        // An active course steps up by one, capped at rank plus one and at 3, and is then raised
        // to at least the target. Example: rank 1, activeCourse 0, hopInPlace: target 2, cap 2,
        // the step gives 1, which is raised to 2.
        if (activeCourse != -1) {
            int previous = activeCourse;
            limit = Game.min(rank() + 1, 3);
            activeCourse = Game.min(activeCourse + 1, limit);
            if (activeCourse < target) {
                activeCourse = target;
            }

            timer = 0;
            // The racer gets a command only when the course really changed: command 0 for
            // hopInPlace, 23 otherwise.
            if (previous != activeCourse && actor != null) {
                if (hopInPlace) {
                    actor.queueCommand(0, 40, 20);
                } else {
                    actor.queueCommand(23, 40, 20);
                }
            }

        } else if (pendingCourse != -1) {
            // With a course pending, the timer is parked just under the 1000000 threshold that
            // tick checks, so a small gain crosses it and scheduleCourse runs again.
            timer = 999999;
        } else {
            // Neither course is set: the target is armed for tick, which makes it active once the
            // countdown of Game.random(40) + 40 reaches 0.
            nextCourse = target;
            nextCountdown = Game.random(40) + 40;
            timer = 0;
        }

    }

    /**
     * Returns the index of the first squad that has this driver as activeId or among its members,
     * or -1 when no squad holds it.
     */
    public final int findIndex() {
        for (int i = 0; i < gameData.squads.length; i++) {
            Squad squad = gameData.squads[i];

            // 检查是否是该车队的 active driver
            if (squad.activeId == this.id) {
                return i;
            }

            // 遍历车队成员列表
            for (int j = 0; j < squad.members.size(); j++) {
                int memberDriverId = ((Integer) squad.members.elementAt(j)).intValue();
                if (memberDriverId == this.id) {
                    return i;
                }
            }
        }
        return -1; // 如果找不到，返回 -1
    }

    /**
     * Moves the current course into lastCourse and marks the new one pending; while pendingCourse
     * is set and no course is active, scheduleCourse only parks the timer.
     */
    public final void startCourse(int course) {
        this.pendingCourse = course;
        this.lastCourse = this.activeCourse;
        this.activeCourse = -1;
        this.timer = 0;
        this.trainingDays = 0;
    }

    /**
     * Level 4 returns baseGrade directly; other levels ease from baseValue toward 80 percent of
     * baseGrade at step level - 1 with curve 3, then round down to a multiple of 5, so 347 becomes
     * 345.
     */
    public final int topSpeed() {
        return this.level == 4 ? this.baseGrade : Easing.interpolate(this.baseValue, this.baseGrade * 80 / 100, 3, this.level - 1, 0) / 5 * 5;
    }

    public final boolean isSenior() {
        return this.level >= 5;
    }

    public final int getCost() {
        // Allocated once, with sizes taken from gameData.cups, so the cup list must be loaded
        // before the first call.
        if (this.resultCounts == null) {
            this.resultCounts = new int[gameData.cups.length][][];
            for (int i = 0; i < gameData.cups.length; ++i) {
                this.resultCounts[i] = new int[gameData.cups[i].roundTable.length][14];
            }
        }

        int[][][] scores = this.resultCounts;

        // Cleared on each call so counts from an earlier call never leak in.
        for (int i = 0; i < scores.length; ++i) {
            for (int j = 0; j < scores[i].length; ++j) {
                for (int k = 0; k < scores[i][j].length; ++k) {
                    scores[i][j][k] = 0;
                }
            }
        }

        // 记录的键为 cup * 10000 + race * 100 + result
        for (int i = 0; i < this.raceRecords.size(); ++i) {
            int[] record = (int[]) this.raceRecords.elementAt(i);
            // Example: key 20500 decodes to cup 2, race 5, place 0. addRecord keeps keys unique,
            // so each cell is set at most once.
            int cup = record[0] / 10000;
            int race = record[0] % 10000 / 100;
            int result = record[0] % 100;
            scores[cup][race][result] = record[1];
        }

        // Starts at 20% of basePay. Each cup then adds amounts scaled by a weight taken from its
        // star grade (teamCount, 1 to 8).
        int cost = basePay * 20 / 100;

        for (int i = 0; i < scores.length; ++i) {
            float weight = Easing.interpolateFloat(1.0F, 3.0F, 7.0F, gameData.cups[i].teamCount - 1, 0.0F);

            boolean hasTop = false;
            for (int j = 0; j < scores[i].length; ++j) {
                // Only places 0 to 2 count: each finish adds 30, 20 or 10 times weight, and a win
                // adds 100 times weight more. Example at weight 1: two wins and one second place
                // add 60 + 20 + 200 = 280.
                for (int k = 0; k < 3; ++k) {
                    int times = scores[i][j][k];

                    if (times > 0) {
                        cost = (int) (cost + (3 - k) * times * (10.0F * weight));
                        if (k == 0) {
                            cost = (int) (cost + times * (100.0F * weight));
                            hasTop = true;
                        }
                    }

                }
            }

            // A cup with any win adds a flat 1000 times weight once, however many wins it has, so
            // the example above totals 1280.
            if (hasTop) {
                cost = (int) (cost + 1000.0F * weight);
            }
        }

        cost += 200;
        // Drivers paid 1000 or more a month get 100 on top of the flat 200.
        if (this.monthlyPay >= 1000) {
            cost += 100;
        }

        // The part above monthlyPay counts half. Example: monthlyPay 800 and a cost of 1200 give
        // 800 + 200 = 1000, and the final halving returns 500.
        if (this.monthlyPay < cost) {
            cost = this.monthlyPay + (cost - this.monthlyPay) / 2;
        }

        // Clamped before the halving, so the result is never negative.
        cost = Game.max(cost, 0);
        return cost / 2;
    }

    @Override
    public final boolean tryUnlock() {
        // On success, phase 1 is set before the rewards in unlockRewards are applied.
        boolean met = gameData.checkConditions(this.unlockConditions);
        if (met) {
            this.setPhase(1);
            gameData.applyRewards(this.unlockRewards, this.name, null, 0);
        }

        return met;
    }

    @Override
    public final boolean isFree() {
        // Only phase 0 counts as free; flag-1 drivers leave reset already in phase 1.
        return this.phase == 0;
    }


    /**
     * A raceIndex of -1, as set by reset, means not racing.
     */
    public final boolean isRacing() {
        return this.raceIndex >= 0;
    }

    public final void tick() {
        // The gain is Game.random(208) + 208, scaled by the squad's mode: mode 0 keeps all of it,
        // mode 4 keeps 75 percent, and any other mode keeps 50 percent.
        int gain = Game.random(208) + 208;
        // The driver must be in a squad; otherwise findIndex returns -1, which is not a valid
        // index.
        Squad squad = gameData.squads[this.findIndex()];
        if (squad.mode == 0) {
            gain = gain * 100 / 100;
        } else if (squad.mode == 4) {
            gain = gain * 75 / 100;
        } else {
            gain = gain * 50 / 100;
        }

        this.timer += gain;
        // Reaching 1000000 schedules a course only when none is waiting, so a countdown in
        // progress is not replaced.
        if (this.timer >= 1000000 && this.nextCourse == -1) {
            this.scheduleCourse(false);
        }

        if (this.nextCourse != -1) {
            --this.nextCountdown;
            // When the countdown runs out, the waiting course becomes active, and the racer, if
            // there is one, starts target 23.
            if (this.nextCountdown <= 0) {
                this.activeCourse = this.nextCourse;
                this.nextCourse = -1;
                this.nextCountdown = 0;
                Racer racer = gameData.getRacer(this.id);
                if (racer != null) {
                    racer.startTarget(23, 40);
                }
            }
        }

    }

    /**
     * Same as scheduleCourse(false), so the target includes the random step.
     */
    public final void scheduleNextRace() {
        this.scheduleCourse(false);
    }
}
