/*
 * Holds one industry parsed from a tab-separated record, plus its per-game state. reset and
 * readState bring the mutable fields to a new-game or saved value, and writeState stores them in
 * the same order readState reads them. The income methods derive money figures from base,
 * multiplier, output, staff and capacity. tryUnlock asks the shared Game instance to check
 * valueTable; on success createReport marks the industry active, applies the rates rewards and
 * pushes a kind-53 management screen. The first constructor call fetches the static Game
 * reference, and every instance shares it.
 */
package app.cup;

import app.game.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.anim.Easing;
import ralrarex.android.resource.StreamUtils;
import ralrarex.android.resource.StringUtils;
import app.management.GameLoop;
import app.management.ManagementScreen;

public final class Industry extends Entity {

    private static final int[] sectorCodes = new int[]{11, 12, 13, 14, 15};
    public static final String[] sectorNames = new String[]{"食品业", "服务业", "金融业", "汽车用品", "技术系"};

    private static Game gameData;
    public boolean owned;
    public int state;
    public String title;
    private int base;
    public int multiplier;
    public int baseValue;
    public int staff;
    public int typeIndex;
    public int level;
    public int capacity;
    public int iconId;
    public String iconName;
    public int cost;
    private int[][] valueTable;
    public int[][] rates;
    public int[][] growth;
    public int[][] decay;
    public int[][] bonus;
    public int demand;
    public int quality;
    public int downtime;
    public boolean enabled;
    public int wear;
    public String description;
    public int output;
    /** Index of the driver shown in this sponsor's kind-53 notice (sponsors.txt col 16). */
    public int driverIndex;
    /** Level cap carried over from a cleared game (set by the new-game screen). */
    public int limit;

    public Industry(String data) {
        if (gameData == null) {
            gameData = Game.getInstance();
        }
        // Expects 17 fields in this exact order.
        String[] fields = StringUtils.split(data, "\t", true);
        int i = 0;
        id = Integer.parseInt(fields[i++]);
        title = fields[i++];
        typeIndex = Integer.parseInt(fields[i++]);
        capacity = Integer.parseInt(fields[i++]);
        base = Integer.parseInt(fields[i++]);
        multiplier = Integer.parseInt(fields[i++]);
        baseValue = Integer.parseInt(fields[i++]);
        iconName = fields[i++];
        cost = Integer.parseInt(fields[i++]);
        valueTable = Sponsor.parseMatrix(fields[i++]);
        rates = Sponsor.parseMatrix(fields[i++]);
        growth = Sponsor.parseMatrix(fields[i++]);
        decay = Sponsor.parseMatrix(fields[i++]);
        bonus = Sponsor.parseMatrix(fields[i++]);
        description = fields[i++];
        flags = Integer.parseInt(fields[i++]);
        driverIndex = Integer.parseInt(fields[i++]);
        // typeIndex indexes the five sectorCodes, so a value outside 0..4 throws
        // ArrayIndexOutOfBoundsException here.
        iconId = sectorCodes[typeIndex];
    }
    
    /**
     * setState(0) runs before the flag check, so a flag-1 industry goes through the 0 to 1
     * transition in setState, which sets owned back to true; quality restarts at 3, not 0.
     */
    public final void reset() {
        owned = false;
        setState(0);
        if (hasFlag(1)) {
            setState(1);
        }
        downtime = 0;
        level = 0;
        staff = 0;
        enabled = false;
        demand = 0;
        output = 0;
        quality = 3;
        wear = 0;
    }

    public final void setState(int newState) {
        // owned latches on the first move from 0 to 1 only; later state changes never clear it,
        // only reset or readState do.
        if (state == 0 && newState == 1) {
            owned = true;
        }
        state = newState;
    }

    /**
     * Reads fields in exactly the order writeState writes them; base from the record is replaced
     * by the saved value, and state and downtime come back as 16-bit values.
     */
    public final void readState(InputStream inputStream) {
        state = StreamUtils.readShort(inputStream);
        owned = StreamUtils.readBoolean(inputStream);
        level = StreamUtils.readInt(inputStream);
        staff = StreamUtils.readInt(inputStream);
        enabled = StreamUtils.readBoolean(inputStream);
        downtime = StreamUtils.readShort(inputStream);
        base = StreamUtils.readInt(inputStream);
        demand = StreamUtils.readInt(inputStream);
        output = StreamUtils.readInt(inputStream);
        quality = StreamUtils.readInt(inputStream);
        wear = StreamUtils.readInt(inputStream);
    }

    public final void writeState(OutputStream outputStream) throws IOException {
        StreamUtils.writeShort(outputStream, (short)state);
        StreamUtils.writeBoolean(outputStream, owned);
        StreamUtils.writeInt(outputStream, level);
        StreamUtils.writeInt(outputStream, staff);
        StreamUtils.writeBoolean(outputStream, enabled);
        StreamUtils.writeShort(outputStream, (short)downtime);
        StreamUtils.writeInt(outputStream, base);
        StreamUtils.writeInt(outputStream, demand);
        StreamUtils.writeInt(outputStream, output);
        StreamUtils.writeInt(outputStream, quality);
        StreamUtils.writeInt(outputStream, wear);
    }

    public final int getIncome() {
        // Rounds toward zero to a multiple of ten, e.g. base 105, multiplier 3, output 4 gives 117
        // and then 110.
        return (base + multiplier * output) / 10 * 10;
    }

    public final int getMaintenance() {
        // Scales income by staff over capacity and rounds to tens: with income 110, staff 2,
        // capacity 5 it is 220 / 5 = 44, then 40. A capacity of 0 throws ArithmeticException.
        return getIncome() * staff / capacity / 10 * 10;
    }

    public final int getTotal() {
        // With the figures above the total is 110 + 40 = 150.
        return getIncome() + getMaintenance();
    }

    public final boolean isRunning() {
        // Running needs both a non-zero state and zero remaining downtime.
        return state != 0 && downtime == 0;
    }

    @Override
    public final boolean tryUnlock() {
        boolean success = gameData.checkConditions(valueTable);
        if (success) {
            createReport();
        }
        return success;
    }

    @Override
    public final boolean isFree() {
        return state == 0;
    }

    public final ManagementScreen createReport() {
        // setState(1) comes first, so an industry still at state 0 becomes owned before the
        // rewards are applied; the reward label joins title and iconName with a tab.
        setState(1);
        gameData.applyRewards(rates, title + "\t" + iconName, null, 0);
        ManagementScreen screen = new ManagementScreen(53);
        // ids pairs the code 3 with this id; Part.createRequest builds the same screen kind with 0
        // in the first slot.
        screen.ids = new int[] {3, id};
        GameLoop.getInstance().top().pushScreen(screen);
        return screen;
    }

    public final int getUpgradeCost() {
        // Integer arithmetic gives 1.5 times capacity rounded down, e.g. capacity 5 costs 7.
        return capacity * 150 / 100;
    }

    public final int getEfficiency() {
        // The two bounds are demand at 200% and 300% with integer division, e.g. demand 7 gives 14
        // and 21; 15 and output are handed on to Easing.interpolate.
        return Easing.interpolate(demand * 200 / 100, demand * 300 / 100, 15, output, 0);
    }

}
