/*
 * Builds an item from one tab-separated record whose fields run name, level, cost, duration,
 * quantity, effects list, icon path and flags; setState stores a state and latches unlocked on the
 * first move from 0 to 1.
 */
package app.cup;

import app.game.Game;
import ralrarex.android.resource.StringUtils;

public final class Item extends Entity {
    private static Game gameData;
    public String name;
    private String iconPath;
    public int cost;
    public int level;
    public int duration;
    public int slot;
    public int quantity;
    public int priority;

    private int[] effects;

    public int state;

    public boolean unlocked;

    public Item(int id, String data) {
        // id comes from the caller rather than the record, so the record starts with the name.
        this.id = id;
        if (gameData == null) {
            gameData = Game.getInstance();
        }
        int i = 0;
        String[] fields = StringUtils.split(data, "\t", true); 
        name = fields[i++];
        level = Integer.parseInt(fields[i++]);
        cost = Integer.parseInt(fields[i++]);
        duration = Integer.parseInt(fields[i++]);
        quantity = Integer.parseInt(fields[i++]);
        effects = Game.parseIntArray(fields[i++]);
        iconPath = fields[i++];
        flags = Integer.parseInt(fields[i++]);
    }
    public final void setState(int newState) {
        if (state == 0 && newState == 1) {
            unlocked = true;
        }
        state = newState;
    }

}
