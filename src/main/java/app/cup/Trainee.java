package app.cup;

import app.game.Game;
import app.management.GameScreen;
import ralrarex.android.resource.StringUtils;

public final class Trainee extends Entity {

    private static Game manager;
    public int phase;
    public int rank;
    public int cost;
    public int timeLeft;
    public int maxLevel;
    public int minLevel;
    public boolean finished;
    public String name;
    public int age;
    private int baseValue;
    public int pay;
    private int growth;
    public int bonus;
    private int durationKey;
    private int[][] skills;
    public int exp;
    private int[][] requirements;
    private int[][] rewards;
    public int[][] events;
    public String note;

    /**
     * Expects 14 tab-separated fields in fixed order. A missing or non-numeric field throws.
     */
    public Trainee(int id, String line) {

        if (manager == null) {
            manager = Game.getInstance();
        }

        this.id = id;
        String[] fields = StringUtils.split(line, "\t", true);
        this.name = fields[0];
        this.age = Integer.parseInt(fields[1]);
        this.baseValue = Integer.parseInt(fields[2]);
        this.pay = Integer.parseInt(fields[3]);
        this.growth = Integer.parseInt(fields[4]);
        this.bonus = Integer.parseInt(fields[5]);
        this.durationKey = Integer.parseInt(fields[6]);
        this.skills = Sponsor.parseMatrix(fields[7]);
        this.exp = Integer.parseInt(fields[8]);
        this.requirements = Sponsor.parseMatrix(fields[9]);
        this.rewards = Sponsor.parseMatrix(fields[10]);
        this.events = Sponsor.parseMatrix(fields[11]);
        this.note = fields[12];
        this.flags = Integer.parseInt(fields[13]);
    }

    /**
     * Only the first event is checked. Type 9 takes the next upgrade cost of the part (Car) it
     * points to, and anything else falls back to baseValue.
     */
    public final int getValue() {
        if (this.events.length > 0) {
            int[] event = this.events[0];
            if (event[0] == 9) {
                return manager.cars[event[1]].getNextStepValue();
            }
        }

        return this.baseValue;
    }

    /**
     * finished is set only on the step from phase 0 to 1 and is never cleared here.
     */
    public final void setPhase(int newPhase) {
        if (this.phase == 0 && newPhase == 1) {
            this.finished = true;
        }

        this.phase = newPhase;
    }

    public final int getDays() {
        // 86400 / 432 is exactly 200 per duration unit, so a duration of 10 gives 2000.
        return this.getDuration() * 86400 * 1 / 432;
    }

    public final void start() {
        // The phase is set before the rewards are applied and the message is shown.
        this.setPhase(1);
        manager.applyRewards(this.rewards, this.name, null, 0);
        String message = "『<co=0,0,200><0></co>』可以研究";
        message = GameScreen.localize(message, this.name);
        manager.addNews(0, message);
    }

    public final int getDuration() {
        return manager.lookupWeight(this.durationKey) * 2;
    }

    /**
     * Only the first event is checked. Type 9 reads a part's (Car) upgrade level and type 12 a car
     * model's (Part) improvement count.
     * No events, or any other type, gives -1.
     */
    public final int getTarget() {
        int target;
        if (this.events.length == 0) {
            target = -1;
        } else {
            int[] event = this.events[0];
            if (event[0] == 9) {
                target = manager.cars[event[1]].progress;
            } else if (event[0] == 12) {
                target = manager.parts[event[1]].purchases;
            } else {
                target = -1;
            }
        }

        return target;
    }

    /**
     * The icon frame a room figure shows while it carries this topic: a part's type icon for a
     * part topic (event type 9), else frame 31 (the research icon).
     */
    public final int getFrame() {
        if (this.events.length > 0 && this.events[0][0] == 9) {
            return manager.cars[this.events[0][1]].typeIndex;
        }
        return 31;
    }

    @Override
    public final boolean tryUnlock() {
        boolean met = manager.checkConditions(this.requirements);
        if (met) {
            this.start();
        }

        return met;
    }

    @Override
    public final boolean isFree() {
        return this.phase == 0;
    }
}
