package app.cup;

/**
 * Base type: subclasses fill in id and flags and may override the unlock hooks.
 */
public class Entity {

    public int id;

    public int flags;

    public boolean tryUnlock() {
        return false;
    }

    /**
     * True when any bit of flag is set.
     */
    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public boolean isFree() {
        return false;
    }

}
