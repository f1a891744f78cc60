package app.cup;

import app.game.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.resource.StreamUtils;
import ralrarex.android.resource.StringUtils;

/**
 * A coach read from a tab-separated line of 11 fields. Only phase and unlocked are saved.
 */
public final class Coach extends Entity {

    private static Game manager;
    public static final int[] levels = new int[]{0, 2, 4, 6, 8, 10};
    public int phase;
    public boolean unlocked;
    public String name;
    public int[][] tiers;
    /** Fee in 万; below 0 the team receives the amount. */
    public int cost;
    /** Stamina the training uses up. */
    public int staminaCost;
    /** 0 = a paid training that may give a double result; 1 = other. */
    public int type;
    /** Above 0: a special training (no double result). */
    public int chance;
    public int rating5;
    private int[][] requirements;
    public int[][] rewards;
    private String note;

    public Coach(int id, String line) {
        if (manager == null) {
            manager = Game.getInstance();
        }

        this.id = id;
        String[] fields = StringUtils.split(line, "\t", true);
        name = fields[0];
        this.tiers = Sponsor.parseMatrix(fields[1]);
        this.cost = Integer.parseInt(fields[2]);
        this.staminaCost = Integer.parseInt(fields[3]);
        this.type = Integer.parseInt(fields[4]);
        this.chance = Integer.parseInt(fields[5]);
        this.rating5 = Integer.parseInt(fields[6]);
        this.requirements = Sponsor.parseMatrix(fields[7]);
        this.rewards = Sponsor.parseMatrix(fields[8]);
        this.note = fields[9];
        this.flags = Integer.parseInt(fields[10]);
    }

    /**
     * unlocked is set only on the step from phase 0 to 1.
     */
    private void setPhase(int newPhase) {
        if (this.phase == 0 && newPhase == 1) {
            this.unlocked = true;
        }

        this.phase = newPhase;
    }

    public final void reset() {
        this.unlocked = false;
        // Going to phase 0 first makes the later setPhase(1) a 0 to 1 step, so coaches with flag 1
        // come back with unlocked set.
        this.setPhase(0);
        if (this.hasFlag(1)) {
            this.setPhase(1);
        }

    }

    /**
     * Reads phase as a short and then unlocked, in the same order save writes them. reset is not
     * called, so only these two fields change.
     */
    public final void load(InputStream inputStream) {
        this.phase = StreamUtils.readShort(inputStream);
        this.unlocked = StreamUtils.readBoolean(inputStream);
    }

    public final void save(OutputStream outputStream) throws IOException {
        StreamUtils.writeShort(outputStream, (short) this.phase);
        StreamUtils.writeBoolean(outputStream, this.unlocked);
    }

    public final void start() {
        // The phase is set before the rewards are applied.
        this.setPhase(1);
        manager.applyRewards(this.rewards, this.name, null, 0);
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
