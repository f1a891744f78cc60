package app.management;

import cup.Course;
import app.cup.Cup;
import app.cup.Driver;
import app.cup.Item;
import app.cup.Part;
import app.race.Snapshot;
import cup.Sponsor;
import app.cup.Team;
import game.Game;
import overlay.Frames;
import app.race.Creature;
import race.Profile;
import app.race.Racer;
import app.race.Squad;
import scoring.RecordTable;
import java.util.Vector;
import ralrarex.android.metrics.Metrics;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Bitmap;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteFrame;
import ralrarex.android.ui.SpriteGroup;
import ralrarex.android.ui.TextMetrics;
import ralrarex.android.ui.TextPanel;
import ralrarex.config.GameConfig;

/**
 * Management dialog screen; the `kind` field selects which dialog is drawn, and each kind reads
 * its own meaning from the shared fields (`params`, `cursor2`, `entries2`, `slots`).
 */
public final class ManagementScreen extends GameScreen {
    /**
     * Per page of the score tally (kind 14), the index just past that page's last entry in
     * `scoreLabels`; page n spans roundEnds[n-1] up to roundEnds[n]-1, and the last of those is
     * the page total.
     */
    private static final int[] roundEnds;
    /**
     * Per score entry (kind 14), a value of 2 means the label takes its own line and the amount
     * goes on the line below.
     */
    private static final int[] countTable;
    private static String[] optionGroups;
    private static String[][] optionChoices;
    private static int[] colorTable;
    private static boolean[] flagTable;
    private static int[] levelCaps;
    private static int[] counterValues;
    /**
     * Set to 1 by the screen above while it draws this one as its background, and cleared again
     * right after; while it is 1 the focus test before drawing is skipped.
     */
    public int driverIndex;
    private int scrollOffset;
    private int animFrame;
    private int progress;
    private int frameCounter;
    private TextPanel textPanel;
    private String[] fields;
    private int phase;
    private int itemCount;
    private Snapshot dataLink;
    private Vector entries;
    private Bitmap[] widgets;
    private boolean confirmed;
    private int[] sheetIndices;
    private int[] counters;
    private String[] names;
    private SpriteGroup[] buttons;
    private int messageMode;
    private String[] scoreLabels;
    private long[] endTimes;
    public int teamIndex;
    public String teamName;
    public int cursor2;
    public int speakerIndex;
    public Racer car;
    public Driver driver;
    public int[] params;
    public int[] values;
    public int[][] slots;
    public Vector entries2;
    public Profile profile;
    public int cupIndex;
    public int x;
    public int y;
    /**
     * While positive, this screen draws nothing of its own, only the screen beneath it.
     */
    public int delay;
    private boolean busy;
    public int kind;
    private int cursor;
    private int offsetY;

    /**
     * Draws this dialog for the current `kind`; kinds 1, 11 and 16 share the message box at the
     * end, kind 13 draws nothing, and unlisted kinds fall through to drawHeader.
     */
    private void drawScreen2(Graphics graphics) {
        // While this screen is still delayed, draw the screen beneath it instead.
        try {
            // A delayed screen that is itself being drawn as a background passes the draw one
            // level further down, so a stack of delayed screens shows the first undelayed one.
            if (this.delay > 0 && driverIndex == 1) {
                int index = RaceController.indexOf(this);
                if (index > 0) {
                    Scene below = RaceController.getScreen(index - 1);
                    ManagementScreen belowScreen = null;
                    // Only management screens (kind 5) get the background flag; any other scene is
                    // drawn as it is.
                    if (below.getKind() == 5) {
                        belowScreen = (ManagementScreen) below;
                    }
                    if (belowScreen != null) {
                        // Raising the flag before the call lets the lower screen pass its own
                        // focus test; it has to be cleared afterwards or that screen would keep
                        // drawing when not focused.
                        belowScreen.driverIndex = 1;
                    }
                    below.draw(graphics);
                    if (belowScreen != null) {
                        belowScreen.driverIndex = 0;
                    }
                }
            }
        } catch (Exception ignored) {}
        // Busy or still-delayed screens stop here, after the optional background draw.
        if (!busy && this.delay <= 0) {
            // An unfocused screen that is neither a background nor flagged draws only when the top
            // scene is a management screen that is flagged or shares this screen's kind.
            if (driverIndex == 0 && !hasFlag() && !Game.isFocused(this)) {
                Scene top = RaceController.top();
                if (top.getKind() != 5) {
                    return;
                }
                ManagementScreen topScreen = (ManagementScreen) top;
                if (!topScreen.hasFlag() && topScreen.kind != this.kind) {
                    return;
                }
            }
            TextMetrics metrics = graphics.measurer();
            // Kinds 1, 11 and 16 skip this whole chain and use the message box in the else branch.
            if (this.kind != 1 && this.kind != 11 && this.kind != 16) {
                if (this.kind == 2) {
                    int[] bounds = this.gameState.sprites.frames[2].frameRect(0, 0);
                    // The frame is revealed left to right in thirds of its width: with bounds[4] =
                    // 120, progress 1 gives 40 and progress 3 gives the full 120.
                    int clipWidth = progress * bounds[4] / 3;
                    int clipHeight = bounds[5] * 2;
                    // Nothing is drawn while progress is 0.
                    if (clipWidth > 0 && clipHeight > 0) {
                        int clipX = bounds[6] - graphics.getOffsetX();
                        int clipY = ScreenMetrics.offsetY + bounds[7] - graphics.getOffsetY();
                        // The clip height is capped so the reveal stops 22 pixels above the bottom
                        // of the view.
                        int maxHeight = ScreenMetrics.offsetY + ScreenMetrics.viewY - 22;
                        SpriteFrame.setClip(clipX, clipY, clipWidth, maxHeight < clipHeight ? maxHeight : clipHeight);
                        SpriteFrame frame = this.gameState.sprites.frames[2];
                        float drawX = bounds[6] - graphics.getOffsetX();
                        int screenTop = ScreenMetrics.offsetY;
                        frame.draw(graphics, drawX, bounds[7] + screenTop - graphics.getOffsetY(), this.gameState.sprites.image);
                        SpriteFrame.resetClip();
                    }
                    if (Game.isFocused(this)) {
                        int width = Viewport.getWidth();
                        // The label x is derived from the viewport x clamped to twice the width
                        // plus 240, and shifted right by one width in layout mode 2.
                        int clamped = Game.clampTo(Viewport.getX(), width * 2 + 240);
                        int left = Layout.mode() == 2 ? width + 0 : 0;
                        int inner = clamped - width * 2;
                        int labelX = left + inner - this.gameState.sprites.frames[33].frameRect(0, 0)[4] - 6;
                        // Calendar slots 23 and 24 each hold a cup index or -1; each cup that is
                        // set gets one label, stacked upward 21 pixels per row.
                        int[] cupIds = {this.gameState.calendar.values[23], this.gameState.calendar.values[24]};
                        int row = 0;
                        for (int i = 0; i < cupIds.length; i++) {
                            if (cupIds[i] != -1) {
                                Cup cup = this.gameState.cups[cupIds[i]];
                                int labelY = Viewport.getY() - 42 - row * 21 - offsetY;
                                this.gameState.sprites.frames[33].draw(graphics, labelX + 0, labelY - 4, this.gameState.sprites.image);
                                graphics.setColor(Graphics.rgb(255, 255, 255));
                                // Cups in mode 1 put a round counter before the name, e.g. stage 0
                                // of a five-round table reads "R1/5".
                                if (cup.mode == 1) {
                                    graphics.drawText("R" + (cup.stage + 1) + "/" + cup.roundTable.length, (float) (labelX + 8), (float) labelY);
                                    graphics.drawText(cup.name, (float) (labelX + 38), (float) labelY);
                                } else {
                                    graphics.drawText(cup.name, (float) (labelX + 8), (float) labelY);
                                }
                                // Weeks left until the current round, e.g. a round scheduled at
                                // week 10 with 7 weeks elapsed shows 3.
                                graphics.drawText(formatWithKey("<0>\u5468\u540e", cup.roundTable[cup.stage][1] - cup.elapsedWeeks), labelX + 154, labelY, 4);
                                row++;
                            }
                        }
                    }
                    // The item list gets its flag set only in phase 0.
                    drawItems(graphics, 0, this.phase == 0);
                    Frames.setTiming(Metrics.timing(2));
                } else if (this.kind == 5 || this.kind == 6 || this.kind == 7 || this.kind == 59 || this.kind == 3
                        || this.kind == 4 || this.kind == 44 || this.kind == 45 || this.kind == 63
                        || this.kind == 17) {
                    drawPanel(graphics);
                    Frames.setTiming(Metrics.timing(2));
                } else if (this.kind == 0) {
                    // Kind 0 is a conversation box; speakerIndex indexes the drivers array.
                    Driver speaker = this.gameState.drivers[speakerIndex];
                    this.gameState.drawCaption(graphics, 204, 132, "\u5bf9\u8bdd\u7a97\u53e3");
                    this.gameState.drawFrameBox(graphics, 26, 81, 213, 158);
                    this.gameState.icons.frames[3].draw(graphics, 166.0F, 156.0F, this.gameState.icons.image);
                    this.textPanel.draw(graphics, 36.0F, 90.0F);
                    if (this.textPanel.isVisible()) {
                        this.gameState.icons.frames[4].draw(graphics, 201.0F, 151.0F, this.gameState.icons.image);
                    }
                    graphics.setColor(Graphics.rgb(7, 7, 7));
                    graphics.drawText(speaker.name, 104.0F, 166.0F, 2);
                    int frame = this.animFrame;
                    int pose;
                    // Speakers with flag 8 use pose 8, others pose 1.
                    if (speaker.hasFlag(8)) {
                        pose = 8;
                    } else {
                        pose = 1;
                    }
                    // A sprintLevel of -1 means a still portrait; any other value selects an
                    // animation, cycled by taking animFrame modulo its frame count.
                    if (speaker.sprintLevel == -1) {
                        this.gameState.drawPortrait(graphics, 186, 179, pose, this.gameState.frameFor(pose, frame), speaker.id);
                    } else {
                        this.gameState.drawAnim(graphics, 186, 179, 0,
                                this.animFrame % this.gameState.animations.frames[0].frameCount(), speaker.sprintLevel);
                    }
                    Frames.setPhase(2);
                } else if (this.kind == 8) {
                    if (Game.isFocused(this)) {
                        this.gameState.drawCaption(graphics, 200, 170, "\u4e8b\u4ef6");
                        this.gameState.drawFrameBox(graphics, 26, 54, 212, 199);
                        // sheetIndices maps the current entry to the button sheet that provides
                        // its picture and animations.
                        int sheet = this.sheetIndices[this.cursor2];
                        this.buttons[sheet].frames[0].draw(graphics, 29.0F, 58.0F, this.buttons[sheet].image, this.frameCounter);
                        // frameCounter wraps at the sheet's frame count so the picture loops.
                        this.frameCounter = (this.frameCounter + 1) % this.buttons[sheet].frames[0].frameCount();
                        this.progress++;
                        // The text is revealed 3 pixels per draw, capped at 49: after 16 draws 48
                        // pixels show, and from draw 17 the full box, which is also when the
                        // continue icon appears below.
                        int reveal = this.progress * 3;
                        graphics.setClip(28.0F, 146.0F, 182.0F, reveal >= 49 ? 49 : reveal);
                        TextPanel.draw(graphics, this.names[this.cursor2], 28.0F, 146.0F, 182.0F, 44.0F,
                                Graphics.rgb(37, 35, 54), 4, 34);
                        // From here until the flush, drawing is limited to the picture area so the
                        // jumping figures cannot spill over the text.
                        graphics.setClip(30.0F, 59.0F, 178.0F, 78.0F);
                        if (sheet == 0 || sheet == 1) {
                            // Vertical offsets of the jumping figures, indexed by half their frame counter.
                            int[] lifts;
                            if (sheet == 0) {
                                lifts = new int[]{10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 4, 3, 2,
                                        1, 0};
                            } else {
                                lifts = new int[]{0, 0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6, 7, 7, 6, 5, 4, 3, 2, 1, 1, 1,
                                        2, 3};
                            }
                            for (int k = 0; k < this.counters.length; ++k) {
                                // A negative counter keeps the figure at lifts[0]; that delays its
                                // jump, since each counter rises by one per draw.
                                int lift = lifts[0];
                                if (this.counters[k] >= 0) {
                                    // Each lift value lasts two draws (counter / 2), and past the
                                    // end of the table the last value holds: counter 9 uses
                                    // lifts[4], and for sheet 0 any counter of 50 or more uses
                                    // lifts[24].
                                    if (lifts.length > this.counters[k] / 2) {
                                        lift = lifts[this.counters[k] / 2];
                                    } else {
                                        lift = lifts[lifts.length - 1];
                                    }
                                }
                                SpriteFrame figure = this.buttons[sheet].frames[1];
                                // Figures sit on a baseline at y 138 plus the lift, spaced 46
                                // pixels from x 74 (74, 120, 166 for three figures).
                                lift += 138;
                                figure.draw(graphics, k * 46 + 74, lift, this.buttons[sheet].image, k);
                                this.counters[k]++;
                            }
                            this.buttons[sheet].draw(graphics, 45.0F, 136.0F, 2, this.animFrame % this.buttons[sheet].frames[2].frameCount());
                            this.buttons[sheet].draw(graphics, 195.0F, 136.0F, 2, this.animFrame % this.buttons[sheet].frames[2].frameCount());
                        }
                        graphics.flush();
                        // The continue icon waits until the text reveal has reached its full
                        // height.
                        if (this.progress >= 17) {
                            this.gameState.icons.frames[4].draw(graphics, 203.0F, 201.0F, this.gameState.icons.image);
                        }
                        Frames.setPhase(4);
                    }
                } else if (this.kind == 53) {
                    if (Game.isFocused(this)) {
                        String title = "";
                        // params[0] selects what was unlocked (0 to 3) and params[1] indexes the
                        // matching table; any other value leaves the title empty and passes null
                        // text below.
                        if (this.params[0] == 0) {
                            title = "\u65b0\u8f66\u578b";
                        } else if (this.params[0] == 1) {
                            title = "\u65b0\u9a71\u52a8\u65b9\u5f0f";
                        } else if (this.params[0] == 2) {
                            title = "\u65b0\u90e8\u4ef6";
                        } else if (this.params[0] == 3) {
                            title = "\u65b0\u8d5e\u52a9\u5546";
                        }
                        this.gameState.drawCaption(graphics, 200, 170, title);
                        this.gameState.drawFrameBox(graphics, 26, 54, 212, 199);
                        int sheet = this.sheetIndices[this.cursor2];
                        this.buttons[sheet].frames[0].draw(graphics, 29.0F, 58.0F, this.buttons[sheet].image, 0);
                        this.progress++;
                        int reveal = this.progress * 3;
                        // Same 3-pixels-per-draw reveal as kind 8, capped at 49.
                        int clipHeight = reveal >= 49 ? 49 : reveal;
                        this.buttons[sheet].draw(graphics, 120.0F, 98.0F, 1);
                        if (this.params[0] == 0) {
                            this.gameState.drawPart(graphics, 120, 122, this.gameState.parts[this.params[1]], 4,
                                    this.gameState.teams[0].color, -1, this.animFrame);
                        } else if (this.params[0] == 1) {
                            this.gameState.sprites.draw(graphics, 108.0F, 82.0F, 18, this.params[1]);
                        } else if (this.params[0] == 2) {
                            this.buttons[sheet].draw(graphics, 120.0F, 122.0F, 3);
                            Item item = this.gameState.items[this.params[1]].info();
                            // The icon y depends on the item's cost: cost 20 puts it at 119.
                            this.gameState.icons.draw(graphics, 112.0F, item.cost / 2 + 109, 8, item.level, 1);
                        } else if (this.params[0] == 3) {
                            Sponsor sponsor = this.gameState.sponsors[this.params[1]];
                            Driver sponsorDriver = this.gameState.drivers[sponsor.driverIndex];
                            // Sponsor drivers with an animation are animated; otherwise the
                            // standing driver frame is drawn in team 0's colour.
                            if (sponsorDriver.sprintLevel != -1) {
                                this.gameState.drawAnim(graphics, 129, 123, 0,
                                        this.animFrame % this.gameState.animations.frames[0].frameCount(),
                                        sponsorDriver.sprintLevel);
                            } else {
                                this.gameState.drawDriver(graphics, 129, 123, 1,
                                        this.gameState.frameFor(1, this.animFrame), sponsorDriver.id, 0,
                                        this.gameState.teams[0].color);
                            }
                            this.gameState.icons.draw(graphics, 103.0F, 107.0F, 8, sponsor.iconId);
                        }
                        this.buttons[sheet].draw(graphics, 60.0F, 136.0F, 2,
                                this.animFrame % this.buttons[sheet].frames[2].frameCount());
                        this.buttons[sheet].draw(graphics, 180.0F, 136.0F, 2,
                                this.animFrame % this.buttons[sheet].frames[2].frameCount());
                        // The clip is set only now, so the pictures drawn above are not cut by the
                        // text reveal.
                        graphics.setClip(28.0F, 146.0F, 182.0F, clipHeight);
                        TextPanel.draw(graphics,
                                this.params[0] == 0
                                ? formatText("\u65b0\u8f66\u578b\n<co=3c64c8><0></co>\n\u53ef\u4ee5\u5f00\u53d1\u4e86!!",
                                this.gameState.parts[this.params[1]].name)
                                : this.params[0] == 1
                                ? formatText("\u65b0\u9a71\u52a8\u65b9\u5f0f\n<co=3c64c8><0></co>\n\u53ef\u4ee5\u4f7f\u7528\u4e86!!",
                                this.gameState.modules[this.params[1]].name)
                                : this.params[0] == 2
                                ? formatText("\u65b0\u90e8\u4ef6\n<co=3c64c8><0></co>\n\u53ef\u4ee5\u4f7f\u7528\u4e86!!",
                                this.gameState.items[this.params[1]].name)
                                : this.params[0] == 3
                                ? formatText("\u4e0e\u65b0\u8d5e\u52a9\u5546\n<co=3c64c8><0></co>\n\u5408\u4f5c\u4e86!!",
                                this.gameState.sponsors[this.params[1]].name) : null,
                                28.0F, 146.0F, 182.0F, 44.0F, Graphics.rgb(37, 35, 54), 4, 34);
                        graphics.flush();
                        if (this.progress >= 17) {
                            this.gameState.icons.frames[4].draw(graphics, 203.0F, 201.0F, this.gameState.icons.image);
                        }
                        Frames.setPhase(4);
                    }
                } else if (this.kind == 9) {
                    drawOptions(graphics);
                } else if (this.kind == 80) {
                    int[] box = drawBox(graphics, 218, 186, "\u7ee7\u627f\u8f66\u578b\u4e0e\u90e8\u4ef6", 8, 24, 8, 4);
                    // Kind 80 lists the inherited models and parts, seven rows per view.
                    int left = box[7] + 10;
                    int top = drawBoxTop(box[4]);
                    graphics.setColor(Graphics.rgb(30, 30, 30));
                    graphics.drawText("\u7ee7\u627f\u8f66\u578b\u4e0e\u90e8\u4ef6\u7684\u66f4\u65b0", 120.0F, top, 2);
                    drawTinted(graphics, box, this.entries2.size(), 7, 131072);
                    int rowY = box[4] + 10;
                    // Rows start at scrollOffset and stop after 7 rows or at the end of the list,
                    // whichever comes first.
                    int row = this.scrollOffset;
                    while (row < this.scrollOffset + 7 && row < this.entries2.size()) {
                        // Here entries2 holds int arrays: [0] is 0 for a model (parts table) or
                        // anything else for an item, [1] the table index, and [2] chooses between
                        // an icon (0) and an update label.
                        int[] entry = (int[]) this.entries2.elementAt(row);
                        // Even rows get a light stripe; rows are 18 pixels apart.
                        if (row % 2 == 0) {
                            graphics.setColor(Graphics.rgb(230, 230, 255));
                            graphics.fillRect(box[7] + 2, rowY - 3, box[5] - box[7] - 4, 18.0F);
                        }
                        String label;
                        int icon;
                        if (entry[0] == 0) {
                            label = this.gameState.parts[entry[1]].name;
                            icon = 31;
                        } else {
                            icon = this.gameState.items[entry[1]].iconIndex();
                            label = this.gameState.items[entry[1]].name;
                        }
                        this.gameState.icons.draw(graphics, left, rowY - 2, 8, icon);
                        graphics.setColor(Graphics.rgb(30, 30, 30));
                        graphics.drawText(label, (float) (left + 25), (float) rowY);
                        graphics.setColor(Graphics.rgb(0, 0, 255));
                        if (entry[2] == 0) {
                            this.gameState.icons.draw(graphics, box[5] - 10 - 20, rowY + 3, 16);
                        } else {
                            graphics.drawText("\u6027\u80fd\u66f4\u65b0", box[5] - 10, rowY, 4);
                        }
                        row++;
                        rowY += 18;
                    }
                } else if (this.kind == 10) {
                    this.gameState.drawCaption(graphics, 180, 180,
                            "\u5e2e\u52a9 " + (this.cursor2 + 1) + "/" + this.gameState.guides.length);
                    Frames.setPhase(4);
                    // The arrows bob outward by 0 to 3 pixels, moving one pixel every 5 progress
                    // ticks and repeating every 20.
                    Frames.drawFrame(graphics, GameConfig.width / 2 - 50 - 6 - this.progress % 20 / 5,
                            (GameConfig.height - 180) / 2 + 7, this.gameState.icons.frames[5], 3, 16);
                    int rightArrowX = GameConfig.width / 2 + 50 + 3;
                    Frames.drawFrame(graphics, this.progress % 20 / 5 + rightArrowX, (GameConfig.height - 180) / 2 + 7,
                            this.gameState.icons.frames[5], 1, 18);
                    this.gameState.drawFrameBox(graphics, 37, 55, 203, 202);
                    // The last help page shows a fixed picture and credits instead of the guide
                    // text.
                    if (this.cursor2 == this.gameState.guides.length - 1) {
                        graphics.setColor(Graphics.rgb(30, 30, 30));
                        graphics.drawText("\u5173\u4e8e\u672c\u6e38\u620f", 120.0F, 70.0F, 2);
                        // Driver 40's hidden value is cleared just for this drawPart call and
                        // restored right after, so the picture shows the driver without changing
                        // its state.
                        int hidden = this.gameState.drivers[40].hidden;
                        this.gameState.drivers[40].hidden = 0;
                        this.gameState.drawPart(graphics, 130, 135, this.gameState.parts[6], 4,
                                this.gameState.teams[0].color, 40, this.animFrame);
                        this.gameState.drivers[40].hidden = hidden;
                        this.gameState.drawDriver(graphics, 100, 150, 17, this.gameState.frameFor(17, this.animFrame), 60, 0,
                                this.gameState.teams[0].color);
                        graphics.drawText("\u5f00\u5e55!!\u65b9\u7a0b\u5f0f\u5927\u5956\u8d5b", 120.0F, 162.0F, 2);
                        graphics.drawText("for Example Arcade", 120.0F, 178.0F, 2);
                    } else {
                        this.textPanel.draw(graphics, 48.0F, 70.0F);
                    }
                } else if (this.kind == 12) {
                    int[] box = drawPagedBox(graphics, 180, 180, "\u5b89\u81f4GP\u65e5\u62a5", 8, 37, 8, 70, 4,
                            this.cursor2, this.itemCount, true);
                    int top = drawBoxTop(box[4]);
                    graphics.setColor(Graphics.rgb(30, 30, 30));
                    // Calendar month and week are zero-based and shown plus one; the tab separates
                    // the two substitution values.
                    graphics.drawText(formatText("<0>\u6708 <1>\u5468",
                            String.valueOf(this.gameState.calendar.values[1] + 1) + "\t"
                            + (this.gameState.calendar.values[2] + 1)), 178.0F, top, 4);
                    this.gameState.icons.frames[9].draw(graphics, 40.0F, top + 14, this.gameState.icons.image, 0);
                    this.gameState.icons.frames[9].draw(graphics, 200.0F, top + 12, this.gameState.icons.image, 1);
                    // Each page scrolls the text by 108 pixels, which is six 18-pixel lines.
                    this.textPanel.draw(graphics, 47.0F, box[4] + 9, this.cursor2 * 18 * 6);
                } else if (this.kind != 13) {
                    if (this.kind == 14) {
                        int[] box = drawBox(graphics, 228, 156, "\u901a\u5173\u5f97\u5206", 8, 24, 21, 4);
                        int left = box[7] + 10;
                        int right = box[5] - 10;
                        int top = drawBoxTop(box[4]);
                        graphics.setColor(Graphics.rgb(30, 30, 30));
                        // The page letter is cursor2 + 65, so page 0 shows 'A' and page 1 shows
                        // 'B'.
                        graphics.drawText(formatWithKey("\u8ba1\u7b97\u901a\u5173\u5f97\u5206 <0>", (char) (this.cursor2 + 65)), 120.0F, top, 2);
                        int baseY = box[4] + 10;
                        int line;
                        int index;
                        // A page starts where the previous page's entries end. With roundEnds {4,
                        // 9}, page 1 covers entries 4 to 8, and entry 8 is its total.
                        if (this.cursor2 > 0) {
                            index = roundEnds[this.cursor2 - 1];
                            line = 0;
                        } else {
                            line = 0;
                            index = 0;
                        }
                        // Entries show only up to `cursor`, so they appear one at a time as the
                        // cursor advances.
                        for (; index <= this.cursor && index < roundEnds[this.cursor2]; index++) {
                            // The last entry of a page is the total, drawn centred at the bottom.
                            if (index == roundEnds[this.cursor2] - 1) {
                                graphics.setColor(Graphics.rgb(30, 30, 30));
                                graphics.drawText(this.scoreLabels[index], 120.0F, drawBoxBottom(box[6]), 2);
                                break;
                            }
                            graphics.setColor(Graphics.rgb(60, 100, 200));
                            graphics.drawText(this.scoreLabels[index], (float) left, (float) (line * 16 + baseY));
                            if (countTable[index] == 2) {
                                line++;
                            }
                            graphics.setColor(Graphics.rgb(0, 0, 60));
                            graphics.drawText("= + " + Game.formatPoints(this.endTimes[index]) + "P", right, line * 16 + baseY, 4);
                            line++;
                        }
                        int bottom = drawBoxBottom(box[6]);
                        // The next button appears only once the cursor has passed every entry of
                        // this page.
                        if (this.cursor == roundEnds[this.cursor2]) {
                            int buttonX = box[5] - 1;
                            Game.refresh();
                            drawText(graphics, "\u4e0b\u4e00\u6b65", buttonX, bottom, 4, true, 1, false);
                        }
                        return;
                    }
                    if (this.kind != 15) {
                        if (this.kind == 18) {
                            int inheritPartRow;
                            int startRow;
                            int inheritCarRow;
                            // In phase 1 two inherit rows (2 and 3) are added and the start row
                            // moves to 4; otherwise those rows are -1, which the cursor never
                            // matches.
                            if (this.phase == 1) {
                                inheritPartRow = 3;
                                startRow = 4;
                                inheritCarRow = 2;
                            } else {
                                inheritPartRow = -1;
                                startRow = 2;
                                inheritCarRow = -1;
                            }
                            // The phase 1 box is 32 pixels taller to fit the two inherit rows.
                            int[] box = drawBox(graphics, 186, this.phase == 1 ? 138 + 32 : 138, "\u65b0\u6e38\u620f", 8, 24, 21, 4);
                            int top = drawBoxTop(box[4]);
                            String hint = "\u7528\u2191\u2193 \u79fb\u52a8";
                            if (this.cursor == 0) {
                                hint = "\u7528\u2191\u2193 \u79fb\u52a8" + "\u70b9\u51fb\u66f4\u6539";
                            } else if (this.cursor == 1) {
                                hint = "\u7528\u2191\u2193 \u79fb\u52a8" + "\u7528\u2190\u2192\u952e\u66f4\u6539";
                            } else if (this.cursor == startRow) {
                                hint = "\u7528\u2191\u2193 \u79fb\u52a8" + "\u70b9\u51fb\u66f4\u6539\u5f00\u542f";
                            } else if (this.cursor == inheritCarRow) {
                                hint = "\u7528\u2191\u2193 \u79fb\u52a8" + "\u70b9\u51fb\u4fee\u6539";
                            } else if (this.cursor == inheritPartRow) {
                                hint = "\u7528\u2191\u2193 \u79fb\u52a8" + "\u89e6\u6478\u66f4\u6539";
                            }
                            graphics.setColor(Graphics.rgb(60, 100, 200));
                            graphics.drawText(hint, 120.0F, top, 2);
                            int nameY = box[4] + 12;
                            graphics.setColor(Graphics.rgb(60, 100, 200));
                            graphics.drawText("\u8f66\u961f\u540d\u79f0", 95.0F, nameY, 4);
                            graphics.setColor(Graphics.rgb(30, 30, 30));
                            String name = this.teamName;
                            int nameX = box[5] - 20;
                            boolean nameSelected = this.cursor == 0;
                            // The button id set just before each drawText ties that control's
                            // touch area to its cursor row.
                            Game.setButtonId(0);
                            drawText(graphics, name, nameX, nameY, 4, nameSelected, 1, false);
                            if (this.cursor == 0) {
                                this.gameState.icons.draw(graphics, box[5] - 7, nameY + 6, 0);
                            }
                            int colorY = nameY + 50;
                            // The colour toggle swaps its frame every 6 animation frames.
                            this.gameState.toggles.draw(graphics, box[7] + 30 - 10, colorY, 2, this.animFrame / 6 % 2);
                            graphics.setColor(Graphics.rgb(60, 100, 200));
                            graphics.drawText("\u8f66\u961f\u989c\u8272", (float) (box[7] + 50 - 5), (float) (colorY - 12 - 16));
                            graphics.setColor(Graphics.rgb(30, 30, 30));
                            graphics.drawText(Game.colorNames[this.teamIndex], box[7] + 60 + 8 - 5, colorY - 12, 2);
                            int carX = box[5] - 50;
                            Frames.drawFrame(graphics, 3, carX - 20, colorY - 30, 40, 33, 131073);
                            if (this.cursor == 1) {
                                graphics.setColor(Game.selectionColor);
                                graphics.fillRect(carX - 20, colorY - 30, 40.0F, 33.0F);
                                Frames.drawFrame(graphics, 18, carX - 20 - 6 - this.animFrame % 20 / 5, colorY - 20 + 5,
                                        this.gameState.icons.frames[5], 3, 16, Metrics.current().inset(20, 5, 20, 5));
                                Frames.drawFrame(graphics, 18, this.animFrame % 20 / 5 + (carX + 20 + 3), colorY - 20 + 5,
                                        this.gameState.icons.frames[5], 1, 18, Metrics.current().inset(5, 20, 20, 5));
                            }
                            // Here entries2 holds one Racer per team colour, indexed by teamIndex.
                            Racer racer = (Racer) this.entries2.elementAt(this.teamIndex);
                            Part model = racer.getBonusInfo();
                            this.gameState.drawRacer(graphics, carX, colorY - 5, 1, 4, racer.slot, 0, 0, racer.lapsToGo, model.rank);
                            this.gameState.drawDriver(graphics, carX, colorY - 5, 0, 4, racer.slot, 0, racer.lapsToGo);
                            if (model.hasFlag(2)) {
                                this.gameState.drawPortrait(graphics, carX, colorY - 5, 3, 4, racer.slot);
                            }
                            if (this.cursor == 1) {
                                this.gameState.icons.draw(graphics, box[5] - 7, colorY - 20, 0);
                            }
                            if (this.phase == 1) {
                                int lineY = box[6] - 32 - 9;
                                graphics.setColor(Graphics.rgb(153, 153, 153));
                                graphics.drawLine(box[7] + 2, lineY, box[5] - 3, lineY);
                                int rowY = lineY + 6;
                                graphics.setColor(Graphics.rgb(60, 100, 200));
                                graphics.drawText("\u7ee7\u627f\u8f66\u578b", (float) (box[7] + 10), (float) rowY);
                                // An index of -1 means nothing is inherited and shows a row of
                                // dashes.
                                String carName = this.params[0] == -1 ? "--------" : this.gameState.parts[this.params[0]].name;
                                graphics.setColor(Graphics.rgb(30, 30, 30));
                                int carValueX = box[5] - 10;
                                boolean carSelected = this.cursor == inheritCarRow;
                                Game.setButtonId(inheritCarRow);
                                drawText(graphics, carName, carValueX, rowY, 4, carSelected, 1, carSelected);
                                rowY += 17;
                                graphics.setColor(Graphics.rgb(60, 100, 200));
                                graphics.drawText("\u7ee7\u627f\u90e8\u4ef6", (float) (box[7] + 10), (float) rowY);
                                String partName = this.params[1] == -1 ? "--------" : this.gameState.items[this.params[1]].name;
                                graphics.setColor(Graphics.rgb(30, 30, 30));
                                int partValueX = box[5] - 10;
                                boolean partSelected = this.cursor == inheritPartRow;
                                Game.setButtonId(inheritPartRow);
                                drawText(graphics, partName, partValueX, rowY, 4, partSelected, 1, partSelected);
                            }
                            int bottom = drawBoxBottom(box[6]);
                            graphics.setColor(Graphics.rgb(30, 30, 30));
                            boolean startSelected = this.cursor == startRow;
                            Game.setButtonId(startRow);
                            drawText(graphics, "\u5f00\u59cb\u6e38\u620f", 120, bottom, 2, startSelected, 1, startSelected);
                        } else if (this.kind == 19) {
                            Cup cup = this.gameState.cups[this.cupIndex];
                            // params lists the round indices offered; cursor2 picks the one shown.
                            int[] round = cup.roundTable[this.params[this.cursor2]];
                            Course course = this.gameState.courses[round[0]];
                            String title;
                            if (cup.mode == 0) {
                                title = cup.name;
                            } else {
                                String prefix = cup.name + " ";
                                // Mode 0 cups show just the name. Otherwise a single offered round
                                // is labelled either as the final (when the cup is at its last
                                // stage) or by its number, while several rounds show "page /
                                // count".
                                title = this.params.length == 1
                                        ? cup.stage == cup.roundTable.length - 1
                                        ? prefix + "\u6700\u7ec8\u6218"
                                        : prefix + formatWithKey("<0>\u6218", this.params[this.cursor2])
                                        : prefix + formatText("<0>/<1>\u6218",
                                        String.valueOf(this.cursor2 + 1) + "\t" + this.params.length);
                            }
                            // The last drawBox argument is 7 when there are several pages to flip
                            // through, otherwise 4.
                            int[] box = drawBox(graphics, 218, 186, title, 8, 24, 8, this.params.length > 1 ? 7 : 4);
                            int top = drawBoxTop(box[4]);
                            graphics.setColor(Graphics.rgb(60, 100, 200));
                            graphics.drawText(course.name, (float) (box[7] + 10), (float) top);
                            this.gameState.icons.draw(graphics, 120.0F, top + 2, 32, course.iconId);
                            int rowY = box[4] + 12;
                            int photoX = box[5] - 10 - 65;
                            int photoY = box[4] + 10;
                            graphics.setColor(Graphics.rgb(0, 0, 0));
                            graphics.drawRect(photoX, photoY, 64.0F, 49.0F);
                            graphics.setClip(photoX + 1, photoY + 1, 63.0F, 48.0F);
                            Bitmap photo = this.widgets[this.cursor2];
                            int[] rect = this.gameState.rects[course.photoIndex];
                            // The photo is centred in the 65 by 50 frame: a 61-pixel-wide source
                            // gets x offset 2. rect[1] and rect[2] give the source position and
                            // rect[3] and rect[4] its size.
                            graphics.drawImage(photo, photoX + (65 - rect[3]) / 2, (50 - rect[4]) / 2 + photoY, rect[1], rect[2], rect[3], rect[4]);
                            graphics.flush();
                            int prize = cup.roundValue(this.params[this.cursor2], 0);
                            graphics.setColor(Graphics.rgb(60, 100, 200));
                            graphics.drawText("\u83b7\u80dc\u5956\u91d1", (float) (box[7] + 10), (float) rowY);
                            graphics.setColor(Graphics.rgb(30, 30, 30));
                            graphics.drawText(formatAmount("\u4e07", (long) prize), 135.0F, rowY, 4);
                            int roadY = rowY + 18;
                            // roadType indexes these three labels, so it must be 0 to 2.
                            String[] roads = {"\u516c\u8def", "\u8d8a\u91ce", "\u51b0\u8def "};
                            graphics.setColor(Graphics.rgb(60, 100, 200));
                            graphics.drawText("\u8def\u9762\u72b6\u6cc1", (float) (box[7] + 10), (float) roadY);
                            graphics.setColor(Graphics.rgb(30, 30, 30));
                            graphics.drawText(roads[course.roadType], 141.0F, roadY, 4);
                            int timeY = roadY + 18;
                            graphics.setColor(Graphics.rgb(60, 100, 200));
                            graphics.drawText(" \u6700\u5feb\u65f6\u95f4", (float) (box[7] + 10), (float) timeY);
                            graphics.setColor(Graphics.rgb(30, 30, 30));
                            graphics.drawText(Game.formatTime(course.bestTime), 135.0F, timeY, 4);
                            int descriptionY = timeY + 20;
                            TextPanel.draw(graphics, course.description, box[7] + 10, descriptionY, box[5] - box[7] - 20, 28.0F,
                                    Graphics.rgb(30, 30, 30), 4);
                            int commentY = descriptionY + 36;
                            int commentX = box[7] + 38;
                            TextPanel.draw(graphics, course.comment, commentX, commentY, box[5] - 10 - commentX, 28.0F,
                                    Graphics.rgb(60, 100, 200), 4);
                            this.gameState.drawAnim(graphics, box[7] + 20, commentY + 16 + 12, 2,
                                    this.animFrame % this.gameState.animations.frames[2].frameCount(),
                                    this.gameState.drivers[0].sprintLevel);
                        } else {
                            if (this.kind == 20) {
                                Course course = this.gameState.cups[this.gameState.calendar.values[25]].currentCourse();
                                Team team = this.gameState.teams[0];
                                // With a single slot the box loses the 57 pixels used by the
                                // second slot.
                                int[] box = drawBox(graphics, 218, (this.slots.length == 1 ? 178 - 57 : 178) + 5,
                                        formatText("\u5411<0>\u51fa\u53d1", course.name), 8, 24, 26, 4);
                                int left = box[7] + 10;
                                int top = drawBoxTop(box[4]);
                                int divider = left + 34;
                                String[] headers = {Part.names[0], Part.names[1], Part.names[2], "\u9a7e\u9a76", "\u8def\u9762"};
                                for (int i = 0; i < headers.length; i++) {
                                    int[] column = this.gameState.layoutColumn(divider + 5, box[5] + 3, 0, i, headers.length);
                                    graphics.setColor(Graphics.rgb(60, 100, 200));
                                    String header = headers[i];
                                    int columnLeft = column[0];
                                    graphics.drawText(header, (column[1] - column[0]) / 2 + columnLeft, top, 2);
                                }
                                int focusColumn = this.params[0];
                                int focusRow = this.params[1];
                                for (int slot = 0; slot < this.slots.length; slot++) {
                                    Creature vehicle;
                                    // Each slot holds [creature index, squad index], with -1
                                    // meaning empty.
                                    if (this.slots[slot][0] != -1) {
                                        vehicle = this.gameState.creatures[this.slots[slot][0]];
                                    } else {
                                        vehicle = null;
                                    }
                                    Squad squad;
                                    if (this.slots[slot][1] != -1) {
                                        squad = this.gameState.squads[this.slots[slot][1]];
                                    } else {
                                        squad = null;
                                    }
                                    int driverId;
                                    if (squad != null) {
                                        driverId = squad.getTotalFlag();
                                    } else {
                                        driverId = -1;
                                    }
                                    int rowTop;
                                    if (slot == 0) {
                                        rowTop = box[4] + 6;
                                    } else {
                                        // The second slot starts at the vertical middle of the
                                        // box.
                                        rowTop = box[4] + (box[6] - box[4]) / 2 + 5;
                                    }
                                    int centerX = left + (divider - 5 - left) / 2;
                                    if (vehicle != null) {
                                        this.gameState.drawCreature(graphics, centerX - 1, rowTop + 32 + 8, vehicle.getBody(), 1,
                                                vehicle.paint, driverId, this.animFrame, vehicle.getDecal());
                                    } else if (driverId != -1) {
                                        this.gameState.drawDriver(graphics, centerX, rowTop + 32 + 8, 1,
                                                this.gameState.frameFor(1, this.animFrame), driverId, 8, team.color);
                                    }
                                    if (vehicle != null || driverId != -1) {
                                        // Columns 0 to 2 show creature stats 0 to 2, column 3 the
                                        // sum of squad skills 0, 2 and 4, and column 4 a rating
                                        // icon for the stat of this course's road type plus 11.
                                        int[] statIds = new int[5];
                                        statIds[1] = 1;
                                        statIds[2] = 2;
                                        statIds[3] = -1;
                                        statIds[4] = course.roadType + 11;
                                        for (int i = 0; i < headers.length; i++) {
                                            int[] column = this.gameState.layoutColumn(divider + 5, box[5] + 3, 0, i, statIds.length);
                                            if (i <= 2) {
                                                if (vehicle != null) {
                                                    this.gameState.drawNumber(graphics, 23, (long) vehicle.stat(statIds[i]),
                                                            column[0] + (column[1] - column[0]) / 2, rowTop, 2);
                                                }
                                            } else if (i == 3) {
                                                if (squad != null) {
                                                    this.gameState.drawNumber(graphics, 23,
                                                            (long) (squad.skill(0) + squad.skill(2) + squad.skill(4)),
                                                            column[0] + (column[1] - column[0]) / 2, rowTop, 2);
                                                }
                                            } else if (vehicle != null) {
                                                int rating = Game.iconFor(vehicle.stat(statIds[i]));
                                                SpriteGroup icons = this.gameState.icons;
                                                int columnLeft = column[0];
                                                icons.draw(graphics, (column[1] - column[0]) / 2 + columnLeft - 7, rowTop - 3, 43, rating);
                                            }
                                        }
                                        this.gameState.icons.draw(graphics, centerX - 18, rowTop, 46, 2);
                                        if (vehicle != null) {
                                            // The gauge is in thousandths: modelIndex 300 with
                                            // stat 3 at 600 fills 500 of 1000.
                                            Game.drawGauge(graphics, centerX - 18, rowTop, this.gameState.icons.frames[46],
                                                    this.gameState.icons.image, 3,
                                                    vehicle.modelIndex * 1000 / vehicle.stat(3), 1000);
                                        }
                                    } else {
                                        graphics.setColor(Graphics.rgb(60, 100, 200));
                                        graphics.drawText(formatWithKey("<0>\u8f86\u8f66\u53c2\u52a0\u6bd4\u8d5b", slot + 1),
                                                (box[5] - divider) / 2 + divider, rowTop, 2);
                                    }
                                    int lineY = rowTop + 14;
                                    graphics.setColor(Graphics.rgb(153, 153, 153));
                                    graphics.drawLine(divider, lineY, box[5] - 3, lineY);
                                    int labelY = lineY + 4;
                                    int valueLeft = divider + 5 + 24;
                                    int valueX = valueLeft + (box[5] - 5 - 24 - valueLeft) / 2;
                                    String[] labels = {"\u8f66\u8f86", "\u8d5b\u8f66\u624b"};
                                    for (int i = 0; i < labels.length; i++) {
                                        // focusRow encodes slot * 2 + line (0 for the car, 1 for
                                        // the driver), so focusRow 3 is slot 1's driver line;
                                        // focusColumn 0 is the set button and 1 the remove button.
                                        boolean selected = focusRow / 2 == slot && focusRow % 2 == i;
                                        graphics.setColor(Graphics.rgb(60, 100, 200));
                                        graphics.drawText(labels[i], (float) (divider + 5), (float) (i * 17 + labelY + 1));
                                        String value;
                                        if (this.slots[slot][i] != -1) {
                                            if (i == 0 && vehicle != null) {
                                                value = vehicle.modelName;
                                            } else if (i == 1 && squad != null) {
                                                value = this.gameState.drivers[squad.getTotalFlag()].name;
                                            } else {
                                                value = "\u8bbe\u5b9a";
                                            }
                                        } else {
                                            value = "\u8bbe\u5b9a";
                                        }
                                        graphics.setColor(Graphics.rgb(30, 30, 30));
                                        int rowY = i * 17 + labelY + 1;
                                        boolean setFocused = selected && focusColumn == 0;
                                        // Set buttons use id slot * 2 + line in group 0xC0000; the
                                        // remove buttons reuse that id with 0x100 added.
                                        Game.setButtonGroup(786432, slot * 2 + i);
                                        drawText(graphics, value, valueX, rowY, 2, setFocused, setFocused);
                                        if (this.slots[slot][i] == -1) {
                                            graphics.setColor(Graphics.rgb(128, 128, 128));
                                        } else {
                                            graphics.setColor(Graphics.rgb(30, 30, 30));
                                        }
                                        int removeX = box[5] - 5;
                                        boolean removeFocused = selected && focusColumn == 1;
                                        Game.setButtonGroup(786432, slot * 2 + i | 0x100);
                                        drawText(graphics, "\u79fb\u9664", removeX, rowY, 4, removeFocused, removeFocused);
                                    }
                                }
                                if (this.slots.length > 1) {
                                    int middleY = box[4] + (box[6] - box[4]) / 2;
                                    graphics.setColor(Graphics.rgb(153, 153, 153));
                                    graphics.drawLine(box[7] + 2, middleY, box[5] - 3, middleY);
                                }
                                graphics.setColor(Graphics.rgb(153, 153, 153));
                                graphics.drawLine(divider, box[4] + 2, divider, box[6] - 3);
                                int bottom = drawBoxBottom(box[6]);
                                graphics.setColor(Graphics.rgb(30, 30, 30));
                                // The start button is greyed out until some slot has both a car and a driver.
                                boolean ready = false;
                                for (int slot = 0; slot < this.slots.length; slot++) {
                                    if (this.slots[slot][0] != -1 && this.slots[slot][1] != -1) {
                                        ready = true;
                                    }
                                }
                                if (!ready) {
                                    graphics.setColor(Graphics.rgb(128, 128, 128));
                                }
                                int buttonY = bottom + 2;
                                // The start button's id is slots.length * 2, one past the last
                                // slot line, matching the focusRow that selects it.
                                boolean startFocused = focusRow == this.slots.length * 2;
                                Game.setButtonGroup(851968, this.slots.length * 2);
                                drawText(graphics, "\u51fa\u53d1", 120, buttonY, 2, startFocused, 10, startFocused);
                                return;
                            }
                            if (this.kind == 21) {
                                Cup cup = this.gameState.cups[this.gameState.calendar.values[24]];
                                RecordTable standings = cup.standings;
                                // cursor2 0 shows team points and 1 shows per-race placings.
                                int[] box = drawBoxAligned(graphics, 218, 186,
                                        formatText("<0> \u8f66\u961f\u6392\u540d", cup.name), 24, 21, 80, this.cursor2, 2);
                                drawTinted(graphics, box, cup.standings.weights.length, 7, 131072);
                                int top = drawBoxTop(box[4]);
                                graphics.setColor(Graphics.rgb(60, 100, 200));
                                if (this.cursor2 == 0) {
                                    graphics.drawText("\u8f66\u961f\u540d", (float) (box[7] + 40), (float) top);
                                    graphics.drawText("\u672c\u6b21\u5f97\u5206", box[5] - 10, top, 4);
                                } else {
                                    for (int i = 0; i < standings.groups.length; i++) {
                                        int[] column = this.gameState.layoutColumn(box[7] + 5, box[5] - 5, 0, i, standings.groups.length);
                                        String label = "R" + (i + 1);
                                        int columnLeft = column[0];
                                        graphics.drawText(label, (column[1] - column[0]) / 2 + columnLeft, top, 2);
                                    }
                                }
                                int rowY = box[4] + 7;
                                // Up to seven standings rows are shown, starting at scrollOffset.
                                for (int i = this.scrollOffset; i < this.scrollOffset + 7 && i < standings.weights.length; i++) {
                                    if (i % 2 == 0) {
                                        graphics.setColor(Graphics.rgb(230, 230, 255));
                                        graphics.fillRect(box[7] + 2, rowY - 1, box[5] - box[7] - 4, 14.0F);
                                    }
                                    // The cursor highlight is drawn over the stripe so the
                                    // selected row stands out.
                                    if (this.cursor == i) {
                                        graphics.setColor(Game.highlightColor);
                                        graphics.fillRect(box[7] + 2, rowY - 1, box[5] - box[7] - 4, 14.0F);
                                    }
                                    // Each row's touch frame id is 0x20000 plus its row index.
                                    Frames.drawFrame(graphics, 11, box[7] + 2, rowY - 1, box[5] - box[7] - 4, 14, 0x20000 | i);
                                    int[] row = standings.weights[i];
                                    graphics.setColor(Graphics.rgb(30, 30, 30));
                                    // Team 0's row is drawn in blue.
                                    if (row[0] == 0) {
                                        graphics.setColor(Graphics.rgb(0, 0, 255));
                                    }
                                    if (this.cursor2 == 0) {
                                        graphics.drawText(String.valueOf(i + 1), (float) (box[7] + 10), (float) rowY);
                                        graphics.drawText(this.gameState.teams[row[0]].name, (float) (box[7] + 25), (float) rowY);
                                        graphics.drawText(String.valueOf(row[1]), box[5] - 30, rowY, 4);
                                    } else {
                                        for (int race = 0; race < standings.groups.length; race++) {
                                            int[] column = this.gameState.layoutColumn(box[7] + 5, box[5] - 5, 0, race, standings.groups.length);
                                            // Only races already held (count > race) show a
                                            // placing; a -1 from findSeed shows "-".
                                            if (standings.count > race) {
                                                int rank = cup.findSeed(race, row[0]);
                                                String text = rank != -1 ? String.valueOf(rank) : "-";
                                                int columnLeft = column[0];
                                                graphics.drawText(text, (column[1] - column[0]) / 2 + columnLeft, rowY, 2);
                                            }
                                        }
                                    }
                                    if (this.cursor == i) {
                                        this.gameState.icons.frames[0].draw(graphics, box[5] + 2, rowY + 6, this.gameState.icons.image);
                                    }
                                    rowY += 16;
                                }
                                if (this.cursor2 == 1) {
                                    for (int i = 0; i < standings.groups.length; i++) {
                                        int[] column = this.gameState.layoutColumn(box[7] + 5, box[5] - 5, 0, i, standings.groups.length);
                                        graphics.setColor(Graphics.rgb(128, 128, 128));
                                        if (i > 0) {
                                            graphics.drawLine(column[0], box[4] + 2, column[0], box[6] - 3);
                                        }
                                    }
                                }
                                int bottom = drawBoxBottom(box[6]);
                                graphics.setColor(Graphics.rgb(60, 100, 200));
                                // The label is chosen by stage: the first label for stage 0, the
                                // final-round label for the last stage, and the middle label for
                                // any stage in between.
                                String roundLabel = cup.stage == 0 ? "\u521d\u6218"
                                        : cup.stage == cup.roundTable.length - 1 ? "\u6700\u7ec8\u6218" : "\u6b21\u6218";
                                graphics.drawText(roundLabel
                                        + formatText("\u662f <0>", this.gameState.courses[cup.roundTable[cup.stage][0]].name), 120.0F, bottom,
                                        2);
                                return;
                            }
                            // Kinds not handled above use the generic header.
                            drawHeader(graphics);
                        }
                    }
                }
            } else {
                this.gameState.drawCaption(graphics, 210, 110, "\u6d88\u606f");
                this.gameState.drawFrameBox(graphics, 26, 90, 213, 148);
                TextPanel.draw(graphics, this.teamName, 26.0F, 105.0F, 187.0F, 32.0F, Graphics.rgb(6, 6, 6), 6, 34);
                // Kind 11 draws its buttons only in message mode 2; the other message kinds always
                // draw them.
                if (this.kind != 11 || this.messageMode == 2) {
                    int widest = 0;
                    for (int i = 0; i < this.fields.length; i++) {
                        int labelWidth = metrics.measure(this.fields[i]);
                        if (widest < labelWidth) {
                            widest = labelWidth;
                        }
                    }
                    // Every button is sized to the widest label plus 2, so all buttons match.
                    int buttonWidth = widest + 2;
                    for (int j = 0; j < this.fields.length; j++) {
                        // Buttons are 72 pixels apart and centred on x 120: two buttons sit at 84
                        // and 156, three at 48, 120 and 192.
                        int centerX = 120 - (this.fields.length - 1) * 72 / 2 + j * 72;
                        int highlightX = centerX - buttonWidth / 2 - 5 - 4;
                        int highlightWidth = buttonWidth + 10 + 8;
                        // The touch area is 14 pixels wider on each side than the highlight, to
                        // make it easier to hit.
                        int touchX = centerX - buttonWidth / 2 - 5 - 16;
                        int touchWidth = buttonWidth + 10 + 32;
                        if (j == this.cursor) {
                            graphics.setColor(Game.selectionColor);
                            graphics.fillRect(highlightX, 153.0F, highlightWidth, 16.0F);
                        }
                        // Each button's touch frame id is 0x20000 plus its index, the same id form
                        // the standings rows use.
                        Frames.drawFrame(graphics, 3, touchX, 146, touchWidth, 30, 0x20000 | j);
                        graphics.setColor(Graphics.rgb(7, 7, 7));
                        if (j == this.cursor) {
                            graphics.setColor(Game.focusColor);
                        }
                        graphics.drawText(this.fields[j], centerX, 155.0F, 2);
                    }
                    return;
                }
            }
        }
    }
}
