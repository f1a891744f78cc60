package app.management;

import app.cup.Cup;
import app.cup.Part;
import app.cup.Team;
import game.Game;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextPanel;

public final class ManagementScreen extends GameScreen {

    private SpriteSet[] buttons;

    private int[] counters;

    private int[] flags;

    private int animFrame;
    private int hoverIndex;
    private int progress;
    private int scrollOffset;

    private Image[] widgets;

    public int[] ids;

    public int[][] slots;

    private int cursor;

    public int cursor2;

    public int kind;

    private int[] counts;

    public static ManagementScreen create(
        final String extra,
        final String title
    ) {
        ManagementScreen dlg = new ManagementScreen();
        dlg.kind = 1;
        dlg.initTitle(extra, title);
        return dlg;
    }

    // Loads the sprite set of the given slot, releasing all others first.
    private void loadImage(final int slot) {
        int imageId = this.flags[slot];
        // A set that is already loaded is reused as is, so calling again for the same slot neither
        // reloads it nor resets progress or counters.
        if (this.buttons[imageId] == null) {
            // Every other set is released before the new one is built, so at most one sprite set
            // is held at a time.
            for (int x = 0; x < this.buttons.length; x++) {
                if (this.buttons[x] != null) {
                    this.buttons[x].release();
                }
                this.buttons[x] = null;
            }
            this.buttons[imageId] = new SpriteSet(
                "img" + imageId + ".inf",
                "seb" + imageId + ".inf",
                null, null, null, null, null
            );
            this.buttons[imageId].apply(Game.config[1][3]);
            this.progress = 0;
            if (this.counters != null) {
                for (int i = 0; i < this.counters.length; i++) {
                    this.counters[i] = 0;
                }
            }
            if (this.kind == 8) {
                if (imageId == 0) {
                    this.hoverIndex = 5;
                }
                if (imageId == 1) {
                    this.hoverIndex = 6;
                    return;
                }
            }
            return;
        }
    }

    // Draws the cup entry panel; screens of other kinds are drawn by drawPanel2.
    private void drawPanel(final Graphics g) {
        // Only kinds 39 and 40 show the cup entry panel.
        if (this.kind != 39 && this.kind != 40) {
            this.drawPanel2(g);
            return;
        }
        Cup cup;
        // A cursor at or past the end of ids means there is no cup, and the "not held" message at
        // the bottom is drawn instead.
        if (this.cursor2 < this.ids.length) {
            cup = GameData.cups[this.ids[this.cursor2]];
        } else {
            cup = null;
        }
        boolean prize = cup != null && cup.mode == 1;
        // The base height is 186, a prize cup adds 8, and six or more rounds add another 16 (a
        // prize cup with 6 rounds gives 210).
        int totalH = 186;
        if (prize) {
            totalH = 186 + 8;
            if (cup.roundTable.length >= 6) {
                totalH += 16;
            }
        }
        int[] clip = this.drawBoxAligned(g, 218, totalH, (prize ? "报名参加大奖赛" : "报名参赛"), 30, 21, 80, this.cursor2, this.ids.length);
        int rightX = clip[7] + 10;
        int top = clip[4] - 16;
        if (cup != null) {
            if (cup.lastIndex != -1 && cup.lastIndex <= 2) {
                // The icon index is rounds*3+lastIndex, so rounds 2 and lastIndex 1 give frame 7.
                // Only lastIndex 0 to 2 are drawn.
                int iconIdx = cup.rounds * 3 + cup.lastIndex;
                int[] iconRect = GameData.icons.sheets[40].getFrameRect(iconIdx, 0);
                int iconOffset = top + 12;
                // An icon shorter than 12 px is centred in that height, so height 8 moves it up 2.
                // One taller than 23 px is pushed down by the excess, so height 27 moves it down
                // 4.
                if (iconRect[5] < 12) {
                    iconOffset -= (12 - iconRect[5]) / 2;
                }
                if (iconRect[5] > 23) {
                    iconOffset += iconRect[5] - 23;
                }
                GameData.icons.drawFrame(g, clip[7] + 7, iconOffset, 40, iconIdx);
            }
            g.setColor(Graphics.rgb(30, 30, 30));
            g.drawStringAligned(cup.name, 120.0f, top, 2);
        }
        if (cup != null && cup.justStarted) {
            GameData.icons.draw(g, clip[7], clip[4] - 1, 16);
            // This runs on every draw while justStarted holds, so the count grows per drawn frame,
            // not once per cup.
            this.counts[cup.id]++;
        }
        int rowMid = clip[4] + 8;
        if (cup != null) {
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("等级", (float) rightX, (float) rowMid);
            int stars = 0;
            int pos = 57;
            while (stars < 4) {
                int atk;
                // The four star frames come from teamCount. Frame 2 is used while stars*2 is below
                // teamCount-1, frame 1 on an exact match, and frame 0 past it; teamCount 5 gives
                // 2,2,1,0.
                if (stars * 2 == cup.teamCount - 1) {
                    atk = 1;
                } else {
                    atk = (stars * 2 < cup.teamCount - 1 ? 2 : 0);
                }
                // Frame 0 is drawn under each star so the chosen frame overlays it.
                GameData.ratingIcons.drawFrame(g, pos, rowMid - 1, 22, 0);
                GameData.ratingIcons.drawFrame(g, pos, rowMid - 1, 22, atk);
                ++stars;
                pos += 17;
            }
            if (prize) {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("参加", 135.0f, (float) rowMid);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawStringAligned(this.formatWithKey("<0> 车队", cup.distinctTeams), clip[5] - 10, rowMid, 4);
                rowMid += 18;
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("获胜", (float) rightX, (float) rowMid);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawStringAligned(this.formatAmount("万", (long) cup.maxRating()), 125.0f, rowMid, 4);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("挑战", 135.0f, (float) rowMid);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawStringAligned(this.formatWithKey("<0>次", cup.version), clip[5] - 10, rowMid, 4);

                top = clip[6] - 70 - 29;
                // This mirrors the extra 16 px added for six or more rounds, so a shorter table
                // sits lower in the box.
                if (cup.roundTable.length < 6) {
                    top += 16;
                }
                int colRound = clip[7] + 10;
                int colTeam = clip[7] + 30;
                int colRoadStart = clip[5] - 85;
                int colRoadEnd = clip[5] - 10;
                int rows = cup.roundTable.length;
                for (int i = 0; i < rows; i++) {
                    int rowY = top + i * 16;
                    int round = this.scrollOffset + i;
                    // Rows are offset by scrollOffset, so any index past the end of roundTable is
                    // left blank instead of drawn.
                    if (cup.roundTable.length > round) {
                        Team team = GameData.teams[cup.roundTable[round][0]];
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString("R" + (round + 1), (float) (colRound + 5), (float) rowY);
                        GameData.icons.drawFrameVariant(g, colTeam + 5, rowY, 32, team.defense, 0);
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(team.name, (float) (colTeam + 25), (float) rowY);
                        String s = Part.longNames[team.stamina + 11];
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawStringAligned(s, (colRoadEnd - colRoadStart) / 2 + colRoadStart, rowY, 2);
                    }
                }
                g.setColor(Graphics.rgb(200, 200, 200));
                // There is one more line than rows, on a 16 px pitch placed 3 px above each text
                // row, so every row is boxed.
                for (int i = 0; i < rows + 1; i++) {
                    int lineY = i * 16 + top - 3;
                    g.drawLine(clip[7] + 10, lineY, clip[5] - 10, lineY);
                }
                g.drawLine(colRound, top - 3, colRound, rows * 16 + top - 3);
                g.drawLine(colTeam, top - 3, colTeam, rows * 16 + top - 3);
                g.drawLine(colRoadStart, top - 3, colRoadStart, rows * 16 + top - 3);
                g.drawLine(colRoadEnd, top - 3, colRoadEnd, rows * 16 + top - 3);
            } else {
                // A non-prize cup reads only the first round entry, so roundTable must not be
                // empty.
                Team team = GameData.teams[cup.roundTable[0][0]];
                rowMid += 18;
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("获胜", (float) rightX, (float) rowMid);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawStringAligned(this.formatAmount("万", (long) cup.maxRating()), 125.0f, rowMid, 4);
                rowMid += 18;
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("成绩", (float) rightX, (float) rowMid);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawStringAligned(this.formatText("<0>战<1>胜", cup.version + "\t" + cup.pendingCount), 125.0f, rowMid, 4);
                rowMid += 18;
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("路面", (float) rightX, (float) rowMid);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawStringAligned(Part.longNames[team.stamina + 11], 125.0f, rowMid, 4);

                GameData.icons.drawAt(g, 140.0f, clip[4] + 5 + 3, 64);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawStringAligned(Game.formatCount(team.seasons), clip[5] - 10, clip[4] + 5, 4);
                // Centres a 55-wide box right of the divider at x=130; with clip[5]=230 this gives
                // 153. The image is then centred inside 55x48 using rect[3] and rect[4].
                int imageX = (clip[5] - 130) / 2 + 130 - 27;
                int imageY = clip[4] + 19;
                // widgets is indexed by cursor2, so it must line up with ids.
                Image image = this.widgets[this.cursor2];
                int[] rect = GameData.imageRects[team.speed];
                g.drawImage(
                    image,
                    imageX + (55 - rect[3]) / 2,
                    (48 - rect[4]) / 2 + imageY,
                    rect[1], rect[2], rect[3], rect[4]
                );
                GameData.icons.drawFrameAt(g, 132.0f, rowMid + 16 - 12, 32, GameData.teams[cup.roundTable[0][0]].defense);
                rowMid += 16;
                g.setColor(Graphics.rgb(153, 153, 153));
                g.drawLine(clip[7] + 2, rowMid, clip[5] - 3, rowMid);
                g.drawLine(130.0f, clip[4] + 2, 130.0f, rowMid);
                if (cup.roundTable.length == 1) {
                    int textY = clip[6] - 35;
                    int textX = clip[7] + 40;
                    TextPanel.drawWrapped(g, team.shortName, textX, textY, clip[5] - 10 - textX, 28.0f, Graphics.rgb(60, 100, 200), 4);
                    // The modulo keeps animFrame cycling within the sheet's frame count.
                    GameData.drawAnimation(g, clip[7] + 20, textY + 16 + 12, 2, this.animFrame % GameData.animations.sheets[2].getFrameCount(), GameData.avatars[0].pattern);
                }
            }
            int buttonY = clip[6] + 4;
            Game.prepareButtons();
            this.drawText(g, "报名", 120, buttonY, 2, true, 10, true);
            return;
        }
        top = clip[4] + (clip[6] - clip[4]) / 2;
        g.setColor(Graphics.rgb(30, 30, 30));
        g.drawStringAligned("可以申请的大会", 120.0f, top - 14, 2);
        g.drawStringAligned("没有举办", 120.0f, top - 14 + 16, 2);
    }

    private static int adjust(
        final int value
    ) {
        // Always shifts the value up by 16 px.
        return value - 16;
    }

    public static ManagementScreen createRanked(
        final String extra,
        final String title
    ) {
        ManagementScreen dlg = create(extra, title);
        // Same as create, but the cursor starts at 1.
        dlg.cursor = 1;
        return dlg;
    }

    private void accumulate(
        final int selected,
        final int maxIndex
    ) {
        this.cursor = this.stepIndex(selected, maxIndex, this.cursor);
    }
}
