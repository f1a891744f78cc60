/*
 * Builds one stage from a tab-separated record and, in initialize, prepares per-game data from the
 * sprite sequence that groupId names. phase starts from flag 1, unlockedFlags marks the frames
 * listed in unlocks, and entries holds, for each frame, either its collected data rows or a single
 * default entry.
 */
package app.cup;

import app.game.Game;
import java.util.Vector;
import ralrarex.android.resource.StringUtils;
import ralrarex.android.ui.SpriteFrame;

public final class Stage extends Entity {

    private int kind;
    public int phase;
    public int surface;
    public int groupId;
    private int[] unlocks;
    public int[] costs;
    private int[] rewards;
    public boolean done;
    public int[][][] entries;
    public boolean[] unlockedFlags;

    private String name;
    private String code;
    private String mode;
    /** 1 = a tile split by a Game.collisionBoxes line (Racer); else 0. */
    public int tag;
    private int minValue;
    private int cols, rows;
    /** 5 or 6 = indexed in TrackMap.tilesByType; else 0. */
    public int category;
    private int timeLimit;
    public Stage(int kind, String data) {
        this.kind = kind;
        int i = 0;
        String[] fields = StringUtils.split(data, "\t", true);
        id = Integer.parseInt(fields[i++]);
        name = fields[i++];
        code = fields[i++];
        tag = Integer.parseInt(fields[i++]);
        surface = Integer.parseInt(fields[i++]);
        groupId = Integer.parseInt(fields[i++]);
        // Only the first number of this list is kept, and a negative one is raised to 0 after
        // parsing.
        minValue = Game.parseIntArray(fields[i++])[0];
        cols = Integer.parseInt(fields[i++]);
        rows = Integer.parseInt(fields[i++]);
        cols = rows = 1;
        category = Integer.parseInt(fields[i++]);
        costs = Game.parseIntArray(fields[i++]);
        timeLimit = Integer.parseInt(fields[i++]);
        mode = fields[i++];
        rewards = Game.parseIntArray(fields[i++]);
        unlocks = Game.parseIntArray(fields[i++]);
        flags = Integer.parseInt(fields[i++]);
        if (minValue < 0) {
            minValue = 0;
        }
        if (cols * rows >= 2) {
            flags |= 8;
        }
    }

    public final void initialize() {
        done = false;
        phase = 0;
        if (hasFlag(1)) {
            phase = 1;
        }
        SpriteFrame board = getBoard();
        // Without a board the method returns before unlockedFlags and entries are built, so they
        // keep their earlier values, null on a first call.
        if (board == null) {
            return;
        }
        unlockedFlags = new boolean[board.frameCount()];
        for (int i = 0; i < unlocks.length; i++) {
            // Each unlocks value must be below the board's frame count or this throws.
            unlockedFlags[unlocks[i]] = true;
        }
        int groupCount = board.frameCount();
        entries = new int[groupCount][][];
        Vector collected = new Vector();
        for (int g = 0; g < groupCount; g++) {
            int[] header = board.getFrame(g, 0);
            // Only frames whose first row has -9 in slot 1 get collected entries; any other frame
            // gets the single entry {-1, 1500}.
            if (header[1] == -9) {
                int[][] cells = board.getFrames(g);
                // The shared Vector is emptied for each frame, so rows from one frame never carry
                // into the next.
                collected.removeAllElements();
                // cells come in pairs: a header row followed by its data row
                for (int j = 0; j < cells.length; j += 2) {
                    // An odd number of rows makes j + 1 run past the end and throw.
                    int[] row = cells[j + 1];
                    // A data row counts only when slot 1 is not -1 and slots 4 and 5 are both
                    // non-zero; its entry is {index of the data row, header slot 7 times 100},
                    // e.g. a header with 12 in slot 7 at j = 0 gives {1, 1200}.
                    if (row[1] != -1) {
                        if (row[5] * row[4] != 0) {
                            collected.addElement(new int[] {j + 1, cells[j + 0][7] * 100, });
                        }
                    }
                }
                entries[g] = new int[collected.size()][];
                for (int j = 0; j < collected.size(); j++) {
                    entries[g][j] = (int[])collected.elementAt(j);
                }
            } else {
                entries[g] = new int[][] { new int[] {-1, 1500, }, };
            }
        }
    }

    /**
     * groupId packs partition * 1000 + index: 2015 selects sequence 15 of tile sheet 2
     * (Game.tileSets[2].frames[15]).
     */
    public final SpriteFrame getBoard() {
        int partition = groupId / 1000;
        int index = groupId % 1000;
        // partition must index tileSets and index must fall within that sheet's frames, or the
        // lookup throws.
        return Game.getInstance().tileSets[partition].frames[index];
    }

}
