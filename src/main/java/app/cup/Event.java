/*
 * Builds an event from one tab-separated record of id, name, duration, reward, detail and flags,
 * parsed in that fixed order; setStatus stores a status and sets active once status 1 arrives.
 */
package app.cup;

import app.game.Game;
import ralrarex.android.resource.StringUtils;

public final class Event extends Entity {
    private static Game gameData;
    public String name;
    private String detail;
    public int duration;
    public int reward;
    public int rank;
    public int status;
    public boolean active;
    public Event(String data) {
        if (gameData == null) {
            gameData = Game.getInstance();
        }
        String[] fields = StringUtils.split(data, "\t", true);
        id = Integer.parseInt(fields[0]); 
        name = fields[1];
        duration = Integer.parseInt(fields[2]);
        reward = Integer.parseInt(fields[3]);
        detail = fields[4];
        flags = Integer.parseInt(fields[5]);
    }

    public final void setStatus(int status) {
        this.status = status;
        // active is only ever switched on here, so a later status other than 1 leaves it true.
        if (status == 1) {
            active = true;
        }
    }

}
