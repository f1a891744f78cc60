/*
 * Parses one sponsor from a tab-separated line and tests whether it should be offered. tryUnlock
 * checks the trigger conditions through the shared Game instance and posts the id when they hold,
 * while isFree asks Game whether the id's flag is already set. parseMatrix is the shared decoder
 * for the ampersand-and-comma condition lists that Coach, Driver and Trainee also call.
 */
package app.cup;

import app.game.Game;
import ralrarex.android.resource.StringUtils;

/**
 * A sponsor read from a tab-separated line of six fields: id, title, level, priority, triggerConditions,
 * conditions.
 */
public final class Sponsor extends Entity {

    public static String[] names = null;
    private static Game manager;
    private String title;
    private int level;
    public int priority;
    public int[][] triggerConditions;
    public int[][] conditions;

    public Sponsor() {
    }

    public Sponsor(String line) {

        if (manager == null) {
            manager = Game.getInstance();
        }

        String[] fields = StringUtils.split(line, "\t", true);
        this.id = Integer.parseInt(fields[0]);
        this.title = fields[1];
        this.level = Integer.parseInt(fields[2]);
        this.priority = Integer.parseInt(fields[3]);
        this.triggerConditions = parseMatrix(fields[4]);
        this.conditions = parseMatrix(fields[5]);
    }

    /**
     * Rows are split on & and values on commas, so "1,2&3" gives {{1,2},{3}}. Rows may differ in
     * length, null or empty text gives zero rows, and a non-numeric value throws.
     */
    public static int[][] parseMatrix(String encoded) {
        if (encoded != null && encoded.length() != 0) {
            String[] entries = StringUtils.split(encoded, "&", true);
            int[][] rows = new int[entries.length][];

            for (int idx = 0; idx < entries.length; ++idx) {
                String[] components = StringUtils.split(entries[idx], ",", true);
                rows[idx] = new int[components.length];

                for (int inner = 0; inner < components.length; ++inner) {
                    rows[idx][inner] = Integer.parseInt(components[inner]);
                }
            }

            return rows;
        } else {
            return new int[0][];
        }
    }

    public static void loadNames(String raw) {
        // Each line of raw becomes one entry of the static names array, replacing any earlier
        // list.
        names = StringUtils.split(raw, "\n", true);
    }

    /*
     * 赞助商是否满足条件
     */
    @Override
    public final boolean tryUnlock() {
        // Field 4 holds the trigger conditions; BootForm leaves out the rows whose first one is of
        // type 0, which never holds. Field 5 is read by nothing.
        boolean eligible = manager.checkConditions(this.triggerConditions);
        if (eligible) {
            manager.post(this.id, null, null);
        }

        return eligible;
    }

    @Override
    public final boolean isFree() {
        return !manager.hasFlag(this.id);
    }
}
