/*
 * Squad groups an optional active driver (activeId) with member drivers (ids in members), and
 * turns their stat 8 into a weighted strength that sets tier ranges, work rates and day counts.
 * setMode picks the squad's task and may start a course on the active driver. planSchedule and
 * planTraining then fill schedule with int[4] slots built from the target creature, the tier range
 * and random draws. maybeTrain is called repeatedly, and each time its accumulator passes 1000 it
 * raises a random stat or adds research for one driver. load and save move the same fields in the
 * same order, keeping creature references as indices that resolveRefs must turn back into objects.
 */
package app.race;

import app.cup.Driver;
import app.cup.Trainee;
import app.cup.Part;
import app.cup.Car;
import app.game.Game;
import ralrarex.android.resource.Bits;
import ralrarex.android.resource.StreamUtils;
import ralrarex.android.anim.Easing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Squad {

    /**
     * Indexed by the tier number that computeTierRange returns in slot 2, which runs 0 to 5 for
     * the six TIER_TABLE rows.
     */
    public static final String[] labels = {
            "魔鬼", "魔鬼", "困难", "普通", "简单", "轻松"
    };
    /**
     * Text that getOutlook picks with the same tier index as labels, so both arrays must keep six
     * entries matching the six table rows.
     */
    private static String[] outlooks = {
            "性能好像会恶化…", "性能好像会恶化…", "性能可能会极度恶化",
            "性能好像会与预想相符", "性能好像会非常好", "性能可能会发挥到极限"
    };
    // Six values per tier: start, end, then low and high bound at the start, low and high bound at the end.
    private static final int[] TIER_TABLE =
            {-300, -200, 20, 22, 20, 22, -200, -100, 20, 40, 30, 50,
                    -100, 0, 70, 100, 90, 105, 0, 50, 95, 105, 99, 105, 50, 100, 100, 110, 110, 120, 100, 200, 110, 130, 140, 150};
    // Strength thresholds, each step adding 100 to the tier score.
    private static final int[] TIER_CUTS =
            {0, 50, 100, 160, 240, 310, 380, 450, 520};
    public int taskTicks;
    public int searchTicks;
    /**
     * getGroupName indexes the two-entry ordinals array with this, so it must be 0 or 1 whenever a
     * numbered name is asked for.
     */
    public int groupIndex;
    /**
     * Id in Game.drivers of the driver holding the active slot, or -1 for none; computeStrength,
     * getMemberCount and maybeTrain count it alongside members.
     */
    public int activeId;
    /**
     * Member driver ids boxed as Integer; addMember appends and removeMember deletes every
     * matching entry.
     */
    public Vector members;
    public Creature target;
    /**
     * Creature indices read by load, with -1 meaning none; they have no effect until resolveRefs
     * looks them up into target and preferred.
     */
    private int targetRef;
    private int preferredRef;
    /**
     * 0 is idle; isBusy treats 0 and 4 as free, setMode maps modes 1 to 6 to course starts, and
     * maybeTrain triples the research weight in mode 4.
     */
    public int mode;
    public int timer;
    public int statIndex;
    public int modelIndex;
    public int partIndex;
    /**
     * planSchedule lays slots over limit minus progress and planTraining splits limit into lanes;
     * setMode sets limit and zeroes progress.
     */
    public int limit;
    public int progress;
    public int researchIndex;
    /**
     * Seven values kept across save and load; mode 1 resets them to 1 at index 0 and 0 elsewhere.
     */
    public int[] skills;
    /**
     * Starts at 100 and drops to 0 when setTarget assigns a new non-null target.
     */
    public int idleTicks;
    /**
     * Planned steps as int[4]: time offset, option (a stat or equipment index), amount, and a flag
     * of -1, 0 or 1; save packs each one as a short and three bytes.
     */
    public Vector schedule;
    /**
     * Reused result of computeTierRange: every call overwrites and returns this same array, so
     * callers must read it before the next call.
     */
    private int[] scratchRange;
    /**
     * Progress toward the next maybeTrain action; reaching 1000 triggers one and subtracts 1000.
     */
    private int accumulator;
    /**
     * Shared by all squads as sort space for computeStrength; its 12 slots bound how many values
     * (active driver plus members) can be weighed.
     */
    private static int[] scratch;
    public Creature preferred;
    private static String[] ordinals;

    /**
     * Ids and indices start at -1 and the mode at idle; target and preferred stay null until
     * setTarget or resolveRefs fills them.
     */
    public Squad(int groupIndex) {
        targetRef = -1;
        preferredRef = -1;
        scratchRange = new int[3];
        this.groupIndex = groupIndex;
        activeId = -1;
        members = new Vector();
        target = null;
        mode = 0;
        timer = 0;
        statIndex = -1;
        modelIndex = -1;
        partIndex = -1;
        limit = 0;
        progress = 0;
        researchIndex = -1;
        skills = new int[7];
        idleTicks = 100;
        schedule = new Vector();
        accumulator = 0;
        preferred = null;
    }

    // Sorted stat values summed with falling weights, so each further member counts less.
    private int computeStrength(int stat, int course){
        // When a course is given, stat 8 of the active driver gets a boost from the level table
        // row of its course; members always count with their raw stat.
        Game inst = Game.getInstance();
        int count = 0;
        if (this.activeId != -1) {
            Driver active = inst.drivers[this.activeId];
            int v = active.stats[stat];
            int active_course = active.activeCourse;
            // A driver whose pending course equals the asked one is judged on the course it last
            // held instead of its current one.
            if (active.pendingCourse == course) {
                active_course = active.lastCourse;
            }
            // Example: v 80 on course 3 with modifiers[5] 150 gives boost 50*80/100+20 = 60, so v
            // becomes 140; a boost of 160 would count as (160-100)/2+100 = 130. Courses other than
            // 1 and 3 add nothing.
            if (stat == 8 && course != -1 && active_course != -1) {
                int[] modifiers = Driver.levelTable[active_course];
                int boost;
                if (course == 3) {
                    boost = (modifiers[5] - 100) * v / 100 + 20;
                } else if (course == 1) {
                    boost = (modifiers[3] - 100) * v / 100 + 20;
                } else {
                    boost = 0;
                }
                v = (boost > 100 ? (boost - 100) / 2 + 100 : boost) + v;
            }
            scratch[count++] = v;
        }
        for (int i = 0; i < this.members.size(); ++i) {
            int memberId = ((Integer) this.members.elementAt(i));
            scratch[count++] = inst.drivers[memberId].stats[stat];
        }
        // Bubble sort into descending order, so the largest value gets the full weight.
        for (int outer = 0; outer < count - 1; ++outer) {
            for (int inner = count - 1; inner > outer; --inner) {
                if (scratch[inner - 1] < scratch[inner]) {
                    int tmp = scratch[inner];
                    scratch[inner] = scratch[inner - 1];
                    scratch[inner - 1] = tmp;
                }
            }
        }
        // Example: values 90, 60, 30 give 90*100/100 + 60*100/150 + 30*100/200 = 90 + 40 + 15 =
        // 145.
        int total = 0;
        int weight = 100;
        for (int j = 0; j < count; ++j) {
            total += scratch[j] * 100 / weight;
            weight += 50;
        }
        return total;
    }

    /**
     * Turns stat-8 strength into a position on the TIER_CUTS scale, offset by the stat argument,
     * then finds the TIER_TABLE row holding that position and returns the low bound, high bound
     * and row index.
     */
    private int[] computeTierRange(int stat, boolean strict) {
        Game inst = Game.getInstance();
        // Non-strict always tries the course-3 strength; strict does so only while the active
        // driver's pending course is 3. A zero result falls back to the plain strength.
        int strength = (!strict || this.activeId != -1 && inst.drivers[this.activeId].pendingCourse == 3)
                ? computeStrength(8, 3) : 0;
        if (strength == 0)
            strength = computeStrength(8, -1);
        // Each higher stat shifts the start down by 100, so one more cut is needed to reach the
        // same row.
        int tier = (stat + 1) * -100;
        int[] table = TIER_TABLE;
        int[] cuts = TIER_CUTS;
        // Example: stat 2 with strength 130 starts at -300. The idx -1 step adds 100, cuts 50 and
        // 100 add 100 each, and 130 sits 30 of 60 into the 100 to 160 band, adding 50, for a
        // position of 50.
        for (int idx = -1; idx < cuts.length - 1; ++idx) {
            int upper = cuts[idx + 1];
            int lower = idx != -1 ? cuts[idx] : 0;
            if (strength < upper) {
                tier += 100 * (strength - lower) / (upper - lower);
                break;
            }
            tier += 100;
        }
        int[] result = this.scratchRange;
        // Position 50 passes rows ending at -200, -100, 0 and 50 and lands in row 4 (50 to 100) at
        // offset 0; the row's start and end bounds, its span and the offset go to
        // Easing.interpolate.
        for (int idx = 0; idx < table.length / 6; ++idx) {
            int start = 6 * idx;
            if (tier < table[start + 1]) {
                tier -= table[start];
                result[0] = Easing.interpolate(table[start + 2], table[start + 4], table[start + 1] - table[start], tier, 0);
                result[1] = Easing.interpolate(table[start + 3], table[start + 5], table[start + 1] - table[start], tier, 0);
                result[2] = idx;
                return result;
            }
        }
        // Positions at or beyond the last row's end take that row's end bounds unchanged.
        int last = table.length / 6 - 1;
        result[0] = table[6 * last + 4];
        result[1] = table[6 * last + 5];
        result[2] = last;
        return result;
    }

    public final int getStrength(int stat) {
        return this.computeStrength(stat, -1);
    }

    public final int getTier(int stat, boolean strict) {
        return this.computeTierRange(stat, strict)[2];
    }

    public final int getModelDays(Part part) {
        // Adding 86399 before dividing by 86400 rounds up: recovery 1000 at rate 50 gives
        // 1000*432/50 = 8640, which becomes 1 day, while 0 stays 0.
        return (part.getRecoveryTime() * 432 / this.getModelRate(part) + 86399) / 86400;
    }

    public final int getResearchDays(Trainee item) {
        // Same rounding as getModelDays, using the non-strict research rate.
        return (item.getDays() * 432 / this.getResearchRate(item, false) + 86399) / 86400;
    }

    public final int getResearchRate(Trainee item, boolean strict) {
        Game inst = Game.getInstance();
        // Strict asks for course-1 strength only while the active driver's pending course is 1.
        int strength = (!strict || this.activeId != -1 && inst.drivers[this.activeId].pendingCourse == 1)
                ? this.computeStrength(8, 1) : 0;
        if (strength == 0)
            strength = this.computeStrength(8, -1);
        // Low strengths are lifted toward 20: 0 becomes 10, 10 becomes 15 and 18 becomes 19.
        if (strength < 20)
            strength = strength / 2 + 10;
        int weight = item.getDuration();
        // Game.clamp gets one twelfth of the item's duration and the full duration as the bounds.
        return Game.clamp(strength, weight / 12, weight);
    }

    public final int getPartDays(Car partData) {
        // Same day rounding as getModelDays, using the part rate.
        return (partData.getTimeValue() * 432 / this.getPartRate(partData) + 86399) / 86400;
    }

    public final String getGroupName(boolean includeNumber) {
        // Without a number, the plain group word is returned.
        return !includeNumber ? "小组" : ordinals[this.groupIndex] + "小组";
    }

    public final void resolveRefs() {
        Game inst = Game.getInstance();
        // Call after load so that target and preferred follow the loaded indices; a -1 index
        // leaves the field null.
        this.target = null;
        if (this.targetRef != -1)
            this.target = inst.creatures[this.targetRef];
        this.preferred = null;
        if (this.preferredRef != -1)
            this.preferred = inst.creatures[this.preferredRef];
    }

    public final void setMode(int modeIdx, int limitVal) {
        this.mode = modeIdx;
        this.limit = limitVal;
        this.progress = 0;
        this.taskTicks = 0;
        // Every mode from 1 to 6 sets timer to -1; mode 0 leaves it as it is.
        if (modeIdx == 1 || modeIdx == 6 || modeIdx == 5 || modeIdx == 3
                || modeIdx == 4 || modeIdx == 2)
            this.timer = -1;
        // Mode 1 restarts skills with only the first entry set.
        if (this.mode == 1) {
            for (int idx = 0; idx < this.skills.length; ++idx)
                this.skills[idx] = 0;
            this.skills[0] = 1;
        }
        // Modes 1 and 2 start course 3, modes 5 and 6 course 2, and mode 3 course 1, while mode 4
        // starts none. Nothing starts unless the active driver already has a course.
        if (this.mode == 1 || this.mode == 2 || this.mode == 3
                || this.mode == 5 || this.mode == 6) {
            Game inst = Game.getInstance();
            if (this.activeId != -1 && inst.drivers[this.activeId].activeCourse != -1) {
                Driver driver = inst.drivers[this.activeId];
                if (this.mode == 1 || this.mode == 2)
                    driver.startCourse(3);
                if (this.mode == 6 || this.mode == 5)
                    driver.startCourse(2);
                if (this.mode == 3)
                    driver.startCourse(1);
                Racer racer = inst.getRacer(driver.id);
                // The driver's racer, if one exists, gets command 21 queued.
                if (racer != null)
                    racer.queueCommand(21, 20, 5);
            }
        }
        // The refresh runs for every mode, including those that start no course.
        Game.getInstance().refreshSquad(this.groupIndex);
    }

    public final void setTarget(Creature creature) {
        // Only a real change to a non-null target resets idleTicks; setting the same target again
        // leaves it as it was.
        if (this.target != creature) {
            this.target = creature;
            if (this.target != null) {
                this.idleTicks = 0;
            }
        }
    }

    public final void addMember(Driver driver) {
        // A driver whose state is already 0 only has its fatigue reset, so a repeat call does not
        // add it twice.
        if (driver.state == 0) {
            driver.fatigue = 12;
        } else {
            // A flag-4 driver takes the active slot, replacing any previous activeId without
            // touching that driver, and has its course state cleared. A flag-8 driver is appended
            // to members. With neither flag the driver joins nothing and keeps its state, but
            // stamina is still refilled from stats[12].
            if (driver.hasFlag(4)) {
                driver.fatigue = 12;
                driver.state = 0;
                this.activeId = driver.id;
                driver.activeCourse = -1;
                driver.timer = 0;
                driver.pendingCourse = -1;
            } else if (driver.hasFlag(8)) {
                driver.state = 0;
                this.members.addElement(new Integer(driver.id));
            }
            driver.stamina = driver.stats[12];
        }
    }

    public final void load(InputStream stream) {
        // Field order must match save exactly; creature references arrive as indices, so call
        // resolveRefs afterward.
        Game.getInstance();
        this.activeId = StreamUtils.readInt(stream);
        this.members.removeAllElements();
        // The member count is a single signed byte, matching what save writes.
        byte count = StreamUtils.readByte(stream);
        for (int idx = 0; idx < count; ++idx) {
            int memberId = StreamUtils.readInt(stream);
            this.members.addElement(new Integer(memberId));
        }
        this.targetRef = StreamUtils.readInt(stream);
        this.preferredRef = -1;
        this.preferredRef = StreamUtils.readInt(stream);
        this.mode = StreamUtils.readInt(stream);
        this.timer = StreamUtils.readInt(stream);
        this.statIndex = StreamUtils.readInt(stream);
        this.modelIndex = StreamUtils.readInt(stream);
        this.partIndex = StreamUtils.readInt(stream);
        this.limit = StreamUtils.readInt(stream);
        this.progress = StreamUtils.readInt(stream);
        this.taskTicks = StreamUtils.readInt(stream);
        this.researchIndex = StreamUtils.readInt(stream);
        this.searchTicks = StreamUtils.readInt(stream);
        this.accumulator = StreamUtils.readInt(stream);
        this.schedule = new Vector();
        int entries = StreamUtils.readInt(stream);
        for (int idx = 0; idx < entries; ++idx) {
            // Each entry comes back as int[4] from a short and three bytes, the same packing save
            // uses.
            int[] entry = {StreamUtils.readShort(stream), StreamUtils.readByte(stream), StreamUtils.readByte(stream),
                    StreamUtils.readByte(stream)};
            this.schedule.addElement(entry);
        }
        for (int idx = 0; idx < this.skills.length; ++idx) {
            this.skills[idx] = StreamUtils.readInt(stream);
        }
    }

    public final void save(OutputStream stream) throws IOException {
        // Target and preferred are saved as their indexOfCreature results, which load puts back
        // into targetRef and preferredRef.
        Game inst = Game.getInstance();
        StreamUtils.writeInt(stream, this.activeId);
        StreamUtils.writeByte(stream, (byte) this.members.size());
        for (int idx = 0; idx < this.members.size(); ++idx) {
            StreamUtils.writeInt(stream, ((Integer) this.members.elementAt(idx)).intValue());
        }
        StreamUtils.writeInt(stream, inst.indexOfCreature(this.target));
        StreamUtils.writeInt(stream, inst.indexOfCreature(this.preferred));
        StreamUtils.writeInt(stream, this.mode);
        StreamUtils.writeInt(stream, this.timer);
        StreamUtils.writeInt(stream, this.statIndex);
        StreamUtils.writeInt(stream, this.modelIndex);
        StreamUtils.writeInt(stream, this.partIndex);
        StreamUtils.writeInt(stream, this.limit);
        StreamUtils.writeInt(stream, this.progress);
        StreamUtils.writeInt(stream, this.taskTicks);
        StreamUtils.writeInt(stream, this.researchIndex);
        StreamUtils.writeInt(stream, this.searchTicks);
        StreamUtils.writeInt(stream, this.accumulator);
        StreamUtils.writeInt(stream, this.schedule.size());
        for (int idx = 0; idx < this.schedule.size(); ++idx) {
            int[] entry = (int[]) this.schedule.elementAt(idx);
            StreamUtils.writeShort(stream, (short) entry[0]);
            StreamUtils.writeByte(stream, (byte) entry[1]);
            StreamUtils.writeByte(stream, (byte) entry[2]);
            StreamUtils.writeByte(stream, (byte) entry[3]);
        }
        for (int idx = 0; idx < this.skills.length; ++idx) {
            StreamUtils.writeInt(stream, this.skills[idx]);
        }
    }

    /**
     * Monthly salary of the squad: its driver's salary and every member's (mechanic's) monthlyPay,
     * the 月薪 the staff screens show and a promotion raises (negative amounts count as 0).
     */
    public final int getSalary() {
        Game inst = Game.getInstance();
        int total = this.activeId != -1 ? Game.max(inst.drivers[this.activeId].salary, 0) : 0;
        for (int idx = 0; idx < this.members.size(); ++idx) {
            total += Game.max(inst.drivers[((Integer) this.members.elementAt(idx)).intValue()].monthlyPay, 0);
        }
        return total;
    }

    public final int getTotalRating() {
        // Sums ratings[0] of members only; unlike findTopMember, this leaves out the active
        // driver.
        Game inst = Game.getInstance();
        int total = 0;
        for (int idx = 0; idx < this.members.size(); ++idx) {
            int memberId = ((Integer) this.members.elementAt(idx));
            total = inst.drivers[memberId].ratings[0] + total;
        }
        return total;
    }

    public final int getModelRate(Part part) {
        // Same low-strength lift and clamp as getResearchRate, but always non-strict and bounded
        // by the part's tier value.
        int strength = this.computeStrength(8, -1);
        int adjusted = strength < 20 ? strength / 2 + 10 : strength;
        int duration = part.getTierValue();
        return Game.clamp(adjusted, duration / 12, duration);
    }

    public final int getPartRate(Car partData) {
        // Same as getModelRate, with the car's weight value as the bound.
        int strength = this.computeStrength(8, -1);
        int adjusted = strength < 20 ? strength / 2 + 10 : strength;
        int duration = partData.getWeightValue();
        return Game.clamp(adjusted, duration / 12, duration);
    }

    public final String getOutlook(int stat) {
        // Uses the non-strict range, so the outlook follows course-3 strength whenever that is
        // non-zero.
        int[] range = this.computeTierRange(stat, false);
        return outlooks[range[2]];
    }

    public final boolean removeMember(Driver driver) {
        boolean removed = false;
        // A flag-4 driver is removed only if it holds the active slot; otherwise false is returned
        // and nothing changes, its state included.
        if (driver.hasFlag(4)) {
            if (this.activeId != driver.id) {
                return false;
            }
            driver.fatigue = 0;
            driver.state = -1;
            if (this.activeId == driver.id)
                this.activeId = -1;
            driver.activeCourse = -1;
            driver.timer = 0;
            driver.pendingCourse = -1;
            driver.races = 0;
            driver.wins = 0;
            removed = true;
        } else if (driver.hasFlag(8)) {
            // State is cleared even if the id is not found; the backward scan removes every copy
            // without skipping entries shifted by a removal.
            driver.state = -1;
            for (int idx = this.members.size() - 1; idx >= 0; --idx) {
                if (((Integer) this.members.elementAt(idx)).intValue() == driver.id) {
                    this.members.removeElementAt(idx);
                    removed = true;
                }
            }
        }
        // Only a real removal resets raceIndex and weekCount.
        if (removed) {
            driver.raceIndex = -1;
            driver.weekCount = 24;
        }
        return removed;
    }

    public final String getGroupLabel() {
        // The number appears only when the game has more than one squad.
        return this.getGroupName(Game.getInstance().squads.length > 1);
    }

    public final int getMemberCount() {
        int count = this.members.size();
        if (this.activeId != -1)
            ++count;
        return count;
    }

    public final int findTopMember() {
        int result;
        // With an active driver, that id wins. Otherwise the member with the highest positive
        // ratings[0] wins, the earliest on ties, or -1 if none is above 0.
        if (this.activeId == -1) {
            Game inst = Game.getInstance();
            int highest = 0;
            result = -1;
            for (int idx = 0; idx < this.members.size(); ++idx) {
                int memberId = ((Integer) this.members.elementAt(idx)).intValue();
                if (highest < inst.drivers[memberId].ratings[0]) {
                    highest = inst.drivers[memberId].ratings[0];
                    result = memberId;
                }
            }
        } else {
            result = this.activeId;
        }
        return result;
    }

    public final int getActiveId() {
        return this.activeId;
    }

    public final boolean isBusy() {
        // Modes 0 and 4 count as free.
        return this.mode != 0 && this.mode != 4;
    }

    public final void reset() {
        Game inst = Game.getInstance();
        // Zeroes searchTicks and returns to mode 0 without touching limit or progress.
        this.searchTicks = 0;
        this.mode = 0;
        inst.refreshSquad(this.groupIndex);
        this.schedule.removeAllElements();
    }

    public final void planSchedule() {
        // Builds a fresh schedule; with no target or nobody in the squad, it stays empty.
        this.schedule = new Vector();
        if (this.target == null || this.getMemberCount() == 0)
            return;
        Game inst = Game.getInstance();
        Part part = this.target.getModel();
        // The shared scratchRange is scaled in place to per-mille: a 100 to 110 range becomes 1000
        // to 1100, and 4 or more points lift the low end by a quarter of the span, to 1025.
        int[] range = this.computeTierRange(part.tier, true);
        range[0] *= 10;
        range[1] *= 10;
        if (part.points >= 4) {
            range[0] += (range[1] - range[0]) / 4;
        } else if (part.points >= 2) {
            range[0] += (range[1] - range[0]) / 5;
        }
        Vector planned = new Vector();
        for (int stat = 0; stat < this.target.baseStat.length; ++stat) {
            // Only stats whose baseValues entry has bit 128 set take part.
            if (!Bits.isSet(Part.baseValues[stat], 128))
                continue;
            int statVal = part.computeValue(this.target.team, stat);
            // TIER_TABLE[2] is 20, so baseStat is lifted to at least 20 percent of the stat value.
            int floor = TIER_TABLE[2] * statVal / 100;
            if (this.target.baseStat[stat] < floor)
                this.target.baseStat[stat] = floor;
            // Example: stat value 200 with a roll of 1400 gives rolled 280 and delta 80; the first
            // softening makes it 52 and the second 51. Each option stores its stat, the amount
            // still needed to reach statVal plus delta, and the gap from the base.
            int rolled = (range[0] + Game.random(Game.max(range[1] - range[0], 1))) * statVal / 1000;
            int gap = 1000 * (statVal - this.target.baseStat[stat]) / 1000;
            int delta = rolled - statVal;
            if (delta > 25)
                delta = (delta - 25) / 2 + 25;
            if (delta > 50)
                delta = (delta - 50) / 2 + 50;
            planned.addElement(new int[]{stat, statVal + delta - this.target.baseStat[stat], gap});
        }
        int[][] options = new int[planned.size()][];
        for (int idx = 0; idx < planned.size(); ++idx) {
            options[idx] = (int[]) planned.elementAt(idx);
        }
        // Lower tiers space slots wider: tiers 0 and 1 every 90, tier 2 every 60, tiers 3 and 4
        // every 30, and tier 5 and above every 20.
        int spacing = 30;
        int tier = this.getTier(part.tier, true);
        if (tier <= 1)
            spacing = 90;
        else if (tier == 2)
            spacing = 60;
        else if (tier == 3)
            spacing = 30;
        else if (tier == 4)
            spacing = 30;
        else if (tier >= 5)
            spacing = 20;
        Vector slots = new Vector();
        int segment = this.limit - this.progress;
        // Example: limit minus progress of 200 with spacing 60 gives offsets 40, 100 and 160. The
        // quota division below needs at least one slot.
        for (int offset = 40; offset < segment; offset += spacing) {
            int[] slot = new int[4];
            slot[0] = offset;
            slot[1] = -1;
            slots.addElement(slot);
        }
        int headroom = 0;
        for (int idx = 0; idx < options.length; ++idx) {
            headroom += options[idx][2];
        }
        // quota is the total gap per slot plus one, the amount each slot aims for.
        int quota = headroom / slots.size() + 1;
        Vector[] filled = new Vector[options.length];
        for (int idx = 0; idx < filled.length; ++idx) {
            filled[idx] = new Vector();
        }
        // Index of the first slot no option could fill, or -1 when all were filled.
        int where = -1;
        // Each slot takes up to quota from the first option with amount left, starting at a random
        // option and wrapping around. Once every option is used up, that slot's index is kept and
        // the remaining slots are left for later.
        for (int idx = 0; idx < slots.size(); ++idx) {
            boolean failed = false;
            int slot[] = (int[]) slots.elementAt(idx);
            int seed = Game.random(options.length);
            for (int offset = 0; offset < options.length; ++offset) {
                int bucket = (seed + offset) % options.length;
                if (options[bucket][1] <= 0)
                    continue;
                int cap = Game.min(quota, options[bucket][1]);
                options[bucket][1] -= cap;
                slot[1] = options[bucket][0];
                slot[2] = cap;
                filled[bucket].addElement(slot);
                failed = true;
                break;
            }
            if (failed)
                continue;
            where = idx;
            break;
        }
        // Example: quota 20 gives floorQty 18 and jitter 5, so the first slot of each pair ends at
        // 18 to 22 and the second takes the balance.
        int floorQty = Game.min(quota * 90 / 100, quota - 1);
        int jitter = Game.max(quota * 110 / 100, quota + 1) - floorQty + 1;
        for (int bucket = 0; bucket < filled.length; ++bucket) {
            if (filled[bucket].size() <= 0)
                continue;
            Vector bucketSlots = filled[bucket];
            int[] top = (int[]) bucketSlots.lastElement();
            // Raises the option's last slot toward quota minus one, a target that drops by one
            // after each pass, by moving single units from earlier slots that hold more than one.
            for (int floor2 = quota - 1; top[2] < floor2; --floor2) {
                for (int j = 0; j < bucketSlots.size() - 1; ++j) {
                    int[] donor = (int[]) bucketSlots.elementAt(j);
                    if (donor[2] <= 1)
                        continue;
                    ++top[2];
                    --donor[2];
                    if (top[2] >= floor2)
                        break;
                }
            }
            // Pairs of slots of the same option trade amounts so that the first of each pair lands
            // near quota; the pair's total stays the same.
            for (int idx = 0; idx < bucketSlots.size() - 1; idx += 2) {
                int[] a = (int[]) bucketSlots.elementAt(idx);
                int[] b = (int[]) bucketSlots.elementAt(idx + 1);
                int transfer = Game.random(jitter) + floorQty - a[2];
                a[2] += transfer;
                b[2] -= transfer;
            }
        }
        int[] seedBucket = null;
        int fillCount = 0;
        // Each slot still empty splits a random earlier slot holding more than one unit: the donor
        // keeps 1 and is flagged -1, and the empty slot takes the rest along with the donor's
        // option. With no donor, the slot gets option 0, 1 or 2 with amount 1.
        if (where != -1) {
            for (int idx = where; idx < slots.size(); ++idx) {
                Vector eligible = new Vector();
                for (int j = 0; j < idx; ++j) {
                    int[] candidate = (int[]) slots.elementAt(j);
                    if (candidate[2] <= 1)
                        continue;
                    eligible.addElement(candidate);
                }
                if (eligible.size() == 0) {
                    int[] remaining = (int[]) slots.elementAt(idx);
                    int pick = Game.random(3);
                    if (pick == 0)
                        remaining[1] = 0;
                    else if (pick == 1)
                        remaining[1] = 1;
                    else if (pick == 2)
                        remaining[1] = 2;
                    remaining[2] = 1;
                    remaining[3] = -1;
                    ++fillCount;
                    if (seedBucket == null)
                        seedBucket = remaining;
                    continue;
                }
                int[] donor = (int[]) eligible.elementAt(Game.random(eligible.size()));
                int rest = donor[2] - 1;
                donor[2] = 1;
                donor[3] = -1;
                int[] target = (int[]) slots.elementAt(idx);
                target[1] = donor[1];
                target[2] = rest;
                ++fillCount;
                if (seedBucket == null)
                    seedBucket = donor;
            }
        }
        int[] bestSlot = null;
        int topSize = 0;
        // Leftover amounts go out in chunks of up to quota to a slot of the same option,
        // preferring slots holding between half and twice the quota; a chunk of at least 75
        // percent of quota flags the slot 1. An option no slot carries (fewer slots than options)
        // has nowhere to go, and its rest is left out.
        for (int idx = 0; idx < options.length; ++idx) {
            while (true) {
                if (options[idx][1] <= 0)
                    break;
                int amount = Game.min(quota, options[idx][1]);
                Vector similar = new Vector();
                Vector fits = new Vector();
                for (int j = 0; j < slots.size(); ++j) {
                    int[] candidate = (int[]) slots.elementAt(j);
                    if (candidate[1] != options[idx][0])
                        continue;
                    if (quota / 2 < candidate[2] && candidate[2] < quota * 2)
                        similar.addElement(candidate);
                    fits.addElement(candidate);
                }
                if (fits.size() == 0)
                    break;
                int[] chosen;
                if (similar.size() > 0) {
                    chosen = (int[]) similar.elementAt(Game.random(similar.size()));
                } else {
                    chosen = (int[]) fits.elementAt(Game.random(fits.size()));
                }
                chosen[2] += amount;
                options[idx][1] -= amount;
                if (amount >= quota * 75 / 100) {
                    chosen[3] = 1;
                    ++topSize;
                    if (bestSlot == null)
                        bestSlot = chosen;
                }
            }
        }
        // Swapping both the offsets and the vector positions keeps offsets ascending by position
        // while moving each slot's option, amount and flag to a random time.
        for (int slot = 0; slot < slots.size(); ++slot) {
            int other = Game.random(slots.size());
            if (slot == other)
                continue;
            int[] a = (int[]) slots.elementAt(slot);
            int[] b = (int[]) slots.elementAt(other);
            int tmp = a[0];
            a[0] = b[0];
            b[0] = tmp;
            slots.setElementAt(b, slot);
            slots.setElementAt(a, other);
        }
        // If large top-ups outnumber split fills, the first topped-up slot moves; otherwise the
        // first slot touched by the split fills moves. It swaps option, amount and flag with a
        // random slot in the first half of the limit, or with the earliest one when it is the
        // topped-up slot and the active driver's pending course is 3.
        if (topSize > 0 || fillCount > 0) {
            Vector leading = new Vector();
            for (int idx = 0; idx < slots.size(); ++idx) {
                int[] candidate = (int[]) slots.elementAt(idx);
                if (candidate[0] < this.limit / 2)
                    leading.addElement(candidate);
            }
            if (leading.size() > 0) {
                if (topSize > fillCount)
                    seedBucket = bestSlot;
                int[] pick = (int[]) leading.elementAt(Game.random(leading.size()));
                if (seedBucket == bestSlot && this.activeId != -1 && inst.drivers[this.activeId].pendingCourse == 3)
                    pick = (int[]) leading.elementAt(0);
                int[] backup = new int[pick.length];
                System.arraycopy(pick, 0, backup, 0, pick.length);
                for (int idx = 1; idx < pick.length; ++idx) {
                    pick[idx] = seedBucket[idx];
                    seedBucket[idx] = backup[idx];
                }
            }
        }
        // With pending course 3, a first slot flagged -1 or 0 trades contents with the first later
        // slot flagged 1, or failing that one flagged 0; offsets stay in place.
        if (this.activeId != -1 && inst.drivers[this.activeId].pendingCourse == 3) {
            int[] first = (int[]) slots.firstElement();
            if (first[3] == -1 || first[3] == 0) {
                int[] risky = null;
                int[] safe = null;
                for (int idx = 1; idx < slots.size(); ++idx) {
                    int[] candidate = (int[]) slots.elementAt(idx);
                    if (risky == null && candidate[3] == 1)
                        risky = candidate;
                    if (safe == null && candidate[3] == 0)
                        safe = candidate;
                }
                int[] swap = risky;
                if (swap == null)
                    swap = safe;
                if (swap != null) {
                    int[] backup = new int[first.length];
                    System.arraycopy(first, 0, backup, 0, first.length);
                    for (int idx = 1; idx < first.length; ++idx) {
                        first[idx] = swap[idx];
                        swap[idx] = backup[idx];
                    }
                }
            }
        }
        // Copying stops at the first slot with amount 0, so any later slots are dropped from the
        // schedule.
        for (int idx = 0; idx < slots.size(); ++idx) {
            int[] slot = (int[]) slots.elementAt(idx);
            if (slot[2] == 0)
                break;
            this.schedule.addElement(slot);
        }
    }

    public final void planTraining() {
        Game inst = Game.getInstance();
        // Builds a fresh schedule with one lane of slots per usable equipment entry; with no
        // target or an empty squad, it stays empty.
        this.schedule = new Vector();
        if (this.target == null || this.getMemberCount() == 0)
            return;
        Vector options = new Vector();
        for (int idx = 0; idx < this.target.equipment.length; ++idx) {
            // Usable entries have 0 at index 4 and a car id other than -1 at index 0.
            if (this.target.equipment[idx][4] == 0 && this.target.equipment[idx][0] != -1) {
                options.addElement(new Integer(idx));
            }
        }
        int[] picks = Game.shuffledOrder(options);
        int[] budgets = new int[picks.length];
        // Each pick's budget is a random value within its car rating's tier range minus eq[3],
        // floored at 0.
        for (int idx = 0; idx < picks.length; ++idx) {
            int[] eq = this.target.equipment[picks[idx]];
            int tier = inst.cars[eq[0]].rating;
            int[] range = this.computeTierRange(tier, true);
            int spread1 = range[0];
            int spread2 = Game.max(range[1] - range[0], 1);
            int budget = Game.random(spread2) + spread1 - eq[3];
            budgets[idx] = budget <= 0 ? 0 : budget;
        }
        // Lanes split limit evenly, and offsets carry on across lanes every 30 from 40 while timer
        // plus offset stays under the lane's end. Example: limit 300, timer 0 and two picks give
        // lane 0 offsets 40, 70, 100 and 130, and lane 1 offsets 160 to 280.
        int slotWidth = this.limit / picks.length;
        Vector[] lanes = new Vector[picks.length];
        int offset = 40;
        for (int lane = 0; lane < lanes.length; ++lane) {
            lanes[lane] = new Vector();
            for (int end = (lane + 1) * slotWidth; this.timer + offset < end; offset += 30) {
                int[] slot = new int[4];
                slot[0] = offset;
                slot[1] = picks[lane];
                lanes[lane].addElement(slot);
            }
        }
        for (int lane = 0; lane < lanes.length; ++lane) {
            Vector slots = lanes[lane];
            int remaining = budgets[lane];
            // Each slot first takes up to 100 divided by the lane's slot count, and slots reached
            // after the budget runs out are flagged -1. Example: 4 slots give a share of 25, so a
            // budget of 130 fills 100 and leaves 30.
            int share = 100 / lanes[lane].size();
            for (int idx = 0; idx < lanes[lane].size(); ++idx) {
                int[] slot = (int[]) lanes[lane].elementAt(idx);
                int cap = Game.min(share, remaining);
                if (cap == 0) {
                    slot[3] = -1;
                    continue;
                }
                slot[2] = cap;
                remaining -= cap;
            }
            // Leftovers go out in chunks of up to twice the share, preferring slots between half
            // and twice the share, and each chosen slot is flagged 1: the 30 above lands on a 25
            // slot, making 55.
            while (remaining > 0) {
                int cap = Game.min(share * 2, remaining);
                Vector similar = new Vector();
                Vector fits = new Vector();
                for (int j = 0; j < slots.size(); ++j) {
                    int[] candidate = (int[]) slots.elementAt(j);
                    if (share / 2 < candidate[2] && candidate[2] < share * 2)
                        similar.addElement(candidate);
                    fits.addElement(candidate);
                }
                int[] chosen;
                if (similar.size() > 0) {
                    chosen = (int[]) similar.elementAt(Game.random(similar.size()));
                } else {
                    chosen = (int[]) fits.elementAt(Game.random(fits.size()));
                }
                chosen[2] += cap;
                remaining -= cap;
                chosen[3] = 1;
            }
            // Same offset-preserving shuffle as in planSchedule, applied within the lane.
            for (int slot = 0; slot < slots.size(); ++slot) {
                int other = Game.random(slots.size());
                if (slot == other)
                    continue;
                int[] a = (int[]) slots.elementAt(slot);
                int[] b = (int[]) slots.elementAt(other);
                int tmp = a[0];
                a[0] = b[0];
                b[0] = tmp;
                slots.setElementAt(b, slot);
                slots.setElementAt(a, other);
            }
            // Only lane 0 gets the pending-course-3 front swap.
            if (lane == 0 && this.activeId != -1 && inst.drivers[this.activeId].pendingCourse == 3) {
                int[] first = (int[]) slots.firstElement();
                if (first[3] == -1 || first[3] == 0) {
                    int[] risky = null;
                    int[] safe = null;
                    for (int idx = 1; idx < slots.size(); ++idx) {
                        int[] candidate = (int[]) slots.elementAt(idx);
                        if (risky == null && candidate[3] == 1)
                            risky = candidate;
                        if (safe == null && candidate[3] == 0)
                            safe = candidate;
                    }
                    int[] swap = risky;
                    if (swap == null)
                        swap = safe;
                    if (swap != null) {
                        int[] backup = new int[first.length];
                        System.arraycopy(first, 0, backup, 0, first.length);
                        for (int idx = 1; idx < first.length; ++idx) {
                            first[idx] = swap[idx];
                            swap[idx] = backup[idx];
                        }
                    }
                }
            }
            // Unlike planSchedule, every slot is appended, including those with amount 0.
            for (int idx = 0; idx < slots.size(); ++idx) {
                int[] slot = (int[]) slots.elementAt(idx);
                this.schedule.addElement(slot);
            }
        }
    }

    /**
     * Each call adds to accumulator; with 3 drivers that is 30 plus random(40). An action
     * happens once 1000 is reached, and early returns keep the total so a later call retries.
     */
    public final void maybeTrain() {
        // The pool holds the active driver and all members; an empty squad adds nothing to the
        // accumulator.
        Vector pool = new Vector();
        if (this.activeId != -1)
            pool.addElement(new Integer(this.activeId));
        for (int idx = 0; idx < this.members.size(); ++idx) {
            pool.addElement(this.members.elementAt(idx));
        }
        if (pool.size() == 0)
            return;
        int baseline = 20 + (pool.size() - 1) * 5;
        int jitter = 20 + (pool.size() - 1) * 10;
        this.accumulator += baseline + Game.random(jitter);
        if (this.accumulator < 1000)
            return;
        Game inst = Game.getInstance();
        // A random pool driver is chosen; if it has no racer, or its racer already has a target or
        // pending id, the call ends.
        int driverId = ((Integer) pool.elementAt(Game.random(pool.size()))).intValue();
        Driver driver = inst.drivers[driverId];
        Racer racer = inst.getRacer(driver.id);
        if (racer == null)
            return;
        if (racer.targetId != -1 || racer.pendingId != -1)
            return;
        int[] weights = new int[7];
        for (int idx = 0; idx < weights.length; ++idx) {
            // Every option weighs 100, except that options 0 to 2 weigh 0 for flag-8 drivers; mode
            // 4 then triples option 6.
            if (!driver.hasFlag(8) || idx != 0 && idx != 1 && idx != 2)
                weights[idx] = 100;
        }
        if (this.mode == 4)
            weights[6] *= 3;
        int total = 0;
        for (int idx = 0; idx < weights.length; ++idx) {
            total += weights[idx];
        }
        if (total == 0)
            return;
        int roll = Game.random(total);
        int running = 0;
        // From here driverId holds the rolled option, 0 to 6, while driver and racer still refer
        // to the chosen driver.
        for (int idx = 0; idx < weights.length; ++idx) {
            running += weights[idx];
            if (roll < running) {
                driverId = idx;
                break;
            }
        }
        if (driverId == 6) {
            int credits = this.getStrength(10);
            // Example: strength 300 softens to 200, giving base 12 and a bonus of 12 plus
            // random(12).
            if (credits > 100)
                credits = (credits - 100) / 2 + 100;
            // Option 6 starts racer target 6 for 60, tags the racer with the bonus and adds the
            // same bonus through addResearch.
            int base = credits / 20 + 2;
            int bonus = credits / 20 + 2 + Game.random(base);
            racer.startTarget(6, 60);
            racer.bonus = bonus;
            inst.addResearch(bonus);
            // Message 223 is posted only while that flag is not set.
            if (!inst.hasFlag(223))
                inst.post(223, driver.name + "\t" + bonus, null);
        } else {
            int record = 0;
            int commandId = -1;
            // Options 0 to 5 map to stat records 0, 2, up to 10 and to commands 14 to 19; the
            // record plus 1 is the paired value in the gain rule.
            if (driverId == 0) {
                record = 0;
                commandId = 14;
            } else if (driverId == 1) {
                record = 2;
                commandId = 15;
            } else if (driverId == 2) {
                record = 4;
                commandId = 16;
            } else if (driverId == 3) {
                record = 6;
                commandId = 17;
            } else if (driverId == 4) {
                record = 8;
                commandId = 18;
            } else if (driverId == 5) {
                record = 10;
                commandId = 19;
            }
            // Gain is 1 plus random(2), or random(3) outside mode 4 while the stat is
            // below half of its paired value.
            int gain = 1 + Game.random(2 + (this.mode != 4 && driver.stats[record] < driver.stats[record + 1] / 2
                    ? 1 : 0));
            racer.startTarget(commandId, 60);
            racer.bonus = gain;
            driver.stats[record] += gain;
            if (!inst.hasFlag(224))
                inst.post(224, driver.name + "\t" + Driver.skillNames[record] + "\t" + gain, null);
        }
        // Subtracting rather than zeroing carries any excess into the next cycle.
        this.accumulator -= 1000;
    }

    static {
        // Only two ordinals exist, so getGroupName can number at most two squads.
        ordinals = new String[]{"1st", "2nd"};
        scratch = new int[12];
    }
}
