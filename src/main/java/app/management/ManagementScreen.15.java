package app.management;

import app.race.Racer;
import app.race.Snapshot;
import java.util.Vector;

import ralrarex.android.ui.Button;

public final class ManagementScreen extends GameScreen {
    private static final int[][] formTable;
    private int scrollOffset;
    private int animFrame;
    private int amount;
    private int[] values;
    private Vector finishedTasks;
    private boolean dirty;
    private ralrarex.android.ui.Widget[] widgets;
    private int pendingId;
    private Button[] buttons;
    public int cursor2;
    public Racer car;
    public int[] ids;
    public int[][] slots;
    public Snapshot dataLink;
    public int delay;
    private boolean busy;
    public int kind;
    private int cursor;

    @Override
    public final void setParam(int rawkey, int param) {
        int param2 = param;
        // the upper bits select the parameter, the low 16 bits are ignored
        int key = ~0xffff & rawkey;
        switch (key) {
            case 983040:
                // The high byte of the low 16 bits picks the index and the low byte is the value,
                // so 0x0203 sets ids[2] to 3.
                this.ids[(param2 & 65280) >> 8] = param2 & 255;
                break;
            case 851968:
                this.ids[1] = param2;
                break;
            case 786432:
                if (this.kind == 20) {
                    // Kind 20 packs two ids into one param, with 0x0A05 giving ids[0]=10 and
                    // ids[1]=5.
                    this.ids[0] = (param2 & 65280) >> 8;
                    this.ids[1] = param2 & 255;
                } else {
                    this.ids[0] = param2;
                }
                break;
            case 917504:
                this.amount = param2;
                break;
            case 262144:
                this.scrollOffset = param2;
                break;
            case 131072:
                this.cursor = param2;
                if (this.kind == 57 || this.kind == 60) {
                    int length = this.ids.length;
                    // With more than one id and ids[0] at or below -10, cursor 0 is moved to 1.
                    if (1 < length && this.ids[0] <= -10 && this.cursor == 0) {
                        this.cursor = 1;
                        this.scrollToSelected(length);
                        if (this.scrollOffset == 1 && this.cursor == 1) {
                            this.scrollOffset = 0;
                        }
                    }
                }
                break;
            case 1114112:
                // The raw value is stored first because stepIndex reads it back from values for
                // kinds 32, 79 and 35.
                this.values[this.cursor2] = param2;
                int key2 = this.kind;
                int key3;
                if (key2 == 32) {
                    key3 = this.stepIndex(this.slots[this.cursor2].length, 5, this.values[this.cursor2]);
                    this.values[this.cursor2] = key3;
                } else if (key2 == 79) {
                    key3 = this.stepIndex(this.slots[this.cursor2].length, 5, this.values[this.cursor2]);
                    this.values[this.cursor2] = key3;
                } else if (key2 == 35) {
                    key3 = this.stepIndex(this.slots[this.cursor2].length, 6, this.values[this.cursor2]);
                    this.values[this.cursor2] = key3;
                }
                break;
            default:
                super.setParam(key, param2);
        }
    }

    @Override
    public final boolean update() throws InterruptedException {
        super.update();
        FrameClock.tick();
        this.busy = false;
        // On the frame where delay drops from 1 to 0, processing continues in that same frame
        // instead of returning early.
        if (this.delay > 0) {
            ScreenStack.idle();
            this.delay--;
            if (this.delay > 0) {
                return true;
            }
        }
        {
            // more than one direction held at once: drop the input
            int count = 0;
            if (KeyInput.isDown(131072)) ++count;
            if (KeyInput.isDown(524288)) ++count;
            if (KeyInput.isDown(65536)) ++count;
            if (KeyInput.isDown(262144)) ++count;
            if (count > 1) KeyInput.reset();
        }
        // The modulo keeps the counter non-negative: after 2147483646 it wraps to 0 rather than
        // overflowing to a negative value.
        this.animFrame = (this.animFrame + 1) % 2147483647;
        if (this.pendingId != -1) {
            GameData.process(this.pendingId);
        }
        // pendingId is cleared every frame, so each request is processed once.
        this.pendingId = -1;
        GameData.controls.parts[0].update();
        GameData.controls.parts[1].update();
        boolean flag = this.processState();
        this.updateIcons();
        return flag;
    }

    @Override
    public final boolean isFinished() {
        return super.isFinished();
    }

    @Override
    public final boolean release() {
        super.release();
        if (buttons != null) {
            for (int i = buttons.length - 1; i >= 0; i--) {
                if (buttons[i] != null) buttons[i].release();
                // Entries are nulled even when already null, so the array holds no stale
                // references.
                buttons[i] = null;
            }
            buttons = null;
        }
        if (widgets != null) {
            // When dirty is set, the widgets are not disposed here, but the array is still
            // dropped.
            if (!this.dirty) {
                for (int i = widgets.length - 1; i >= 0; i--) {
                    if (widgets[i] != null) widgets[i].dispose();
                    widgets[i] = null;
                }
            }
            widgets = null;
        }
        if (this.kind == 76) {
            Vector vector = new Vector();
            // Collected entries come before the queued ones in the stored vector.
            GameData.collect(vector);
            for (int i = 0; i < GameData.queue.size(); i++) {
                vector.addElement(GameData.queue.elementAt(i));
            }
            GameData.store(vector);
        }
        if (this.kind == 10 && this.finishedTasks != null) {
            GameData.store(this.finishedTasks);
        }
        if (this.dataLink != null) {
            // The cost is written to stats before register runs.
            GameData.stats.values[8] = this.dataLink.cost;
            GameData.register(GameData.find(this.dataLink.ownerId), this.dataLink.label, this.dataLink.values, this.dataLink.level);
        }
        return true;
    }

    public final boolean hasFlag() {
        // kind must be a valid row of formTable.
        return formTable[this.kind][3] == 1;
    }

    @Override
    public final boolean isClosable() {
        return false;
    }

    @Override
    public final String toString() {
        return "SubForm:" + this.kind;
    }
}
