package app.management;

import game.GameCanvas;
import java.util.Vector;

import ralrarex.android.sound.SoundEffect;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextPanel;
import ralrarex.android.util.Tween;
import app.cup.Car;
import app.cup.Coach;
import app.cup.Cup;
import app.cup.Driver;
import app.cup.Event;
import app.cup.Industry;
import app.cup.Part;
import app.cup.Trainee;
import touch.TouchRegions;

public final class ManagementScreen extends GameScreen {
    public int kind;
    private int luck;
    private int progress;
    private int phase;
    public int teamIndex;
    public Driver driver;
    private int scrollOffset;
    public int[] ids;
    private int cursor;
    private boolean confirmed;
    public Vector entries;
    public int page;
    public int budget;
    public int delay;
    private int amount;
    public int[][] slots;
    private int itemCount;
    private int[] counts;
    private int animFrame;

    /** Draws the detail panel for the current {@link #kind} of page. */
    private void paintPage(Graphics canvas) {
        if (this.kind == 22) {
            int[] box = drawPagedBox(canvas, 218, 186, " \u8f66\u961f\u4fe1\u606f", 24, 8, 80, this.page, 2);
            Event icon = GameData.teams[0];
            int textX = box[7] + 10;
            int rowY = adjust(box[4]);
            if (this.page == 0) {
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawStringAligned(icon.name, 120.0f, rowY, 2);
                int y = box[4] + 12;
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u6240\u5c5e\u79cd\u7c7b", (float) textX, (float) y);
                Cup cup = GameData.cups[GameData.record.counters[37]];
                canvas.setColor(Graphics.rgb(30, 30, 30));
                // A cup in state 0 shows dashes instead of its name.
                if (cup.state == 0) {
                    canvas.drawStringAligned("--------", box[5] - 10, y, 4);
                } else {
                    canvas.drawStringAligned(cup.name, box[5] - 10, y, 4);
                }
                int ry = y + 30;
                // Entries are centred on x 120 using the span ids[1]-ids[0]. For example, 0 and
                // 100 give baseX 70.
                int baseX = 120 - (this.ids[1] - this.ids[0]) / 2;
                for (int k = 0; k < this.entries.size(); k++) {
                    int[] entry = (int[]) this.entries.elementAt(k);
                    int driverId = entry[0];
                    // Drivers with flag 4 use animation 3; all others use 12.
                    int color = GameData.drivers[driverId].hasFlag(4) ? 3 : 12;
                    GameData.drawSprite(canvas, entry[1] + baseX, ry + 30 + entry[2], color, 0, driverId, 0, GameData.teams[0].style);
                }
                int ry2 = ry + 37;
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u5168\u4f53", (float) textX, (float) ry2);
                int totalA = 0;
                int totalB = 0;
                for (int staffIdx = 0; staffIdx < GameData.staff.length; staffIdx++) {
                    totalA += GameData.staff[staffIdx].getHeadcount();
                    totalB += GameData.staff[staffIdx].getSalary();
                }
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawStringAligned(formatWithKey("<0>\u4eba", totalA), 120.0f, ry2, 4);
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u6708\u85aa", 125.0f, (float) ry2);
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawStringAligned(formatAmount("\u4e07", (long) totalB), box[5] - 10, ry2, 4);
                ry2 += 22;
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u5956\u91d1", (float) textX, (float) ry2);
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawStringAligned(formatAmount("\u4e07", GameData.record.money[2]), 120.0f, ry2, 4);
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u6210\u7ee9", 125.0f, (float) ry2);
                canvas.setColor(Graphics.rgb(30, 30, 30));
                // Arguments for <0> and <1> are passed as one tab-separated string.
                canvas.drawStringAligned(formatText("<0>\u6218<1>\u80dc", new StringBuilder(String.valueOf(GameData.record.counters[51])).append("\t").append(GameData.record.counters[52]).toString()), box[5] - 10, ry2, 4);
                int ry3 = ry2 + 16;
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u8f66\u578b", (float) textX, (float) ry3);
                int countA = 0;
                for (int modelIdx = 0; modelIdx < GameData.models.length; modelIdx++) {
                    // Only models with owned == 1 are counted.
                    if (GameData.models[modelIdx].owned == 1) {
                        countA++;
                    }
                }
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawStringAligned(formatWithKey("<0>\u79cd", countA), 120.0f, ry3, 4);
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u90e8\u4ef6", 125.0f, (float) ry3);
                int countB = 0;
                for (int partIdx = 0; partIdx < GameData.parts.length; partIdx++) {
                    // Only parts with status 2 are counted.
                    if (GameData.parts[partIdx].status == 2) {
                        countB++;
                    }
                }
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawStringAligned(formatWithKey("<0>\u79cd", countB), box[5] - 10, ry3, 4);
                return;
            }
            canvas.setColor(Graphics.rgb(30, 30, 30));
            canvas.drawStringAligned("\u73b0\u6709\u8f66\u578b\u4e00\u89c8", 120.0f, rowY, 2);
            int y = box[4] + 12;
            for (int modelIdx = 0; modelIdx < GameData.models.length; modelIdx++) {
                int[] cell = GameData.columnBounds(box[7] + 10, box[5] - 10, 0, modelIdx % 5, 5);
                int cy = y + 30 + (modelIdx / 5) * 40;
                if (GameData.models[modelIdx].owned == 0) {
                    GameData.drawSprite(canvas, cell[0] + (cell[1] - cell[0]) / 2, cy, 2, 4, modelIdx + 1000, 0, GameData.teams[0].style);
                } else {
                    GameData.drawModel(canvas, cell[0] + (cell[1] - cell[0]) / 2, cy, GameData.models[modelIdx], 4, GameData.teams[0].style, -1, this.animFrame);
                }
            }
        } else if (this.kind == 26) {
            int[] box = drawBoxAligned(canvas, 202, 150, formatText("<0> \u8d5e\u52a9", GameData.teams[0].name), 8, 8, 21, 4);
            int textX = box[7] + 10;
            int rowA = box[6] - 50;
            GameData.uiSheet.drawFrame(canvas, 120, rowA, 8, 0);
            GameData.uiSheet.drawFrame(canvas, 70, rowA, 7, 0);
            GameData.uiSheet.drawFrame(canvas, 90, rowA, 7, 1);
            GameData.uiSheet.drawFrame(canvas, 150, rowA, 7, 2);
            GameData.drawMarker(canvas, 170, rowA, 0, 0, 0);
            int rowB = (box[6] - 17) - 12;
            // This is the contract limit in counters[34] minus the contracts already signed. It is
            // negative if more are signed than the limit allows.
            int remaining = GameData.record.counters[34] - GameData.contracts.size();
            int size = GameData.contracts.size();
            int totalC = 0;
            for (int sponsorIdx = 0; sponsorIdx < GameData.contracts.size(); sponsorIdx++) {
                int intValue = ((Integer) GameData.contracts.elementAt(sponsorIdx)).intValue();
                totalC = GameData.sponsors[intValue].getFunding() + totalC;
            }
            rowB -= 8;
            canvas.setColor(Graphics.rgb(60, 100, 200));
            canvas.drawString(formatWithKey("\u5408\u7ea6\u8d5e\u52a9\u5546(<0>\u793e)", size), (float) textX, (float) rowB);
            canvas.setColor(Graphics.rgb(30, 30, 30));
            // The touch margin and id are set before each drawSelectable, so the tap areas map to
            // cursor 0 and 1.
            GameCanvas.setTouchMargin(20, 0);
            String totalText = formatAmount("\u4e07", (long) totalC);
            GameCanvas.setTouchId(0);
            drawSelectable(canvas, totalText, box[5] - 10, rowB, 4, this.cursor == 0, this.cursor == 0);
            int rowB2 = rowB + 17;
            canvas.setColor(Graphics.rgb(60, 100, 200));
            canvas.drawString("\u5269\u4f59\u53ef\u7b7e\u8d5e\u52a9\u5546\u6570", (float) textX, (float) rowB2);
            canvas.setColor(Graphics.rgb(30, 30, 30));
            GameCanvas.setTouchMargin(0, 20);
            String remainingText = formatWithKey("<0>\u793e", remaining);
            GameCanvas.setTouchId(1);
            drawSelectable(canvas, remainingText, box[5] - 10, rowB2, 4, this.cursor == 1, this.cursor == 1);
            int flagA = 0;
            for (int sponsorIdx = 0; sponsorIdx < GameData.sponsors.length; sponsorIdx++) {
                Industry ind = GameData.sponsors[sponsorIdx];
                // Null sponsor slots are skipped. The marker shows if at least one sponsor is
                // running, in state 1 and owned.
                if (ind != null && ind.isRunning() && ind.state == 1 && ind.owned) {
                    flagA = 1;
                }
            }
            if (flagA != 0) {
                GameData.iconSheet.drawIcon(canvas, box[5] - 52, rowB2 + 2, 16);
            }
            int bottomY = paddedTop(box[6]);
            canvas.setColor(Graphics.rgb(60, 100, 200));
            if (this.cursor == 0) {
                canvas.drawStringAligned("\u67e5\u770b\u73b0\u5728\u7684\u8d5e\u52a9\u5546", 120.0f, bottomY, 2);
            } else {
                canvas.drawStringAligned("\u5bfb\u627e\u65b0\u7684\u8d5e\u52a9\u5546", 120.0f, bottomY, 2);
            }
        } else if (this.kind == 27 || this.kind == 28 || this.kind == 75) {
            int[] box = drawPagedBox(canvas, 198, 166, this.kind == 27 ? "\u5019\u8865\u8d5e\u52a9\u5546" : this.kind == 28 ? "\u73b0\u5728\u7684\u8d5e\u52a9\u5546" : "\u8d5e\u52a9\u5546\u4ecb\u7ecd", 24, 21, 80, this.page, this.ids.length);
            int textX = box[7] + 10;
            int rowY = adjust(box[4]);
            // page indexes ids, so it must stay below ids.length.
            Industry ind = GameData.sponsors[this.ids[this.page]];
            GameData.iconSheet.drawFrame(canvas, box[7] + 4, rowY - 2, 8, ind.icon);
            canvas.setColor(Graphics.rgb(60, 100, 200));
            canvas.drawString(Industry.categoryNames[ind.category], (float) (box[7] + 30), (float) rowY);
            canvas.setColor(Graphics.rgb(30, 30, 30));
            canvas.drawStringAligned(ind.name, 150.0f, rowY, 2);
            if (ind.owned) {
                GameData.iconSheet.drawIcon(canvas, box[7], box[4] - 1, 16);
            }
            TextPanel.draw(canvas, ind.description, box[7] + 10, box[4] + 20, (box[5] - box[7]) - 20, 32.0f, Graphics.rgb(30, 30, 30), 6);
            int rowV = box[6] - 36;
            if (this.kind == 27 || this.kind == 75) {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u671f\u671b\u6548\u679c", (float) textX, (float) rowV);
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawStringAligned(String.valueOf(ind.targetEffect), 115.0f, rowV, 4);
            } else {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u5ba3\u4f20\u6548\u679c", (float) textX, (float) rowV);
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawStringAligned(String.valueOf(ind.effect), 115.0f, rowV, 4);
            }
            int staff = ind.effect;
            int staffShown = this.kind == 27 ? 0 : staff;
            GameData.iconSheet.drawFrame(canvas, 125.0f, rowV + 1, 66, 2);
            // The gauge is scaled to 0..1000 of targetEffect, so targetEffect must be nonzero.
            // Kind 27 is a candidate sponsor and always shows an empty gauge. For example, effect
            // 30 of target 60 gives 500.
            GameCanvas.drawGauge(canvas, 125, rowV + 1, GameData.iconSheet.sprites[66], GameData.iconSheet.image, 3, (staffShown * 1000) / ind.targetEffect, 1000);
            int enabledFlag = ind.active ? 1 : 0;
            GameData.iconSheet.drawFrame(canvas, (box[5] - 10) - 12 - 2, rowV - 2, 39, enabledFlag);
            int rowV2 = rowV + 16;
            canvas.setColor(Graphics.rgb(60, 100, 200));
            canvas.drawString("\u8d5e\u52a9\u91d1", (float) (box[7] + 10), (float) rowV2);
            canvas.setColor(Graphics.rgb(30, 30, 30));
            canvas.drawStringAligned(formatAmount("\u4e07", (long) ind.getFunding()), box[5] - 10, rowV2, 4);
            int bottomY = paddedTop(box[6]);
            if (this.kind == 27) {
                canvas.setColor(Graphics.rgb(30, 30, 30));
                GameCanvas.resetTouch();
                drawText(canvas, "\u7533\u8bf7\u5408\u7ea6", 120, bottomY, 2, true, 10, true);
            } else if (this.kind == 75) {
                canvas.setColor(Graphics.rgb(255, 0, 0));
                GameCanvas.resetTouch();
                drawText(canvas, "\u59d4\u6258\u4ecb\u7ecd", 120, bottomY, 2, true, 10, true);
            } else {
                canvas.setColor(Graphics.rgb(255, 0, 0));
                GameCanvas.resetTouch();
                drawText(canvas, "\u89e3\u9664\u5408\u7ea6", 120, bottomY, 2, true, 10, true);
            }
            // One is added per drawn frame to this sponsor's tally. It is skipped when counts is
            // null.
            if (this.counts != null) {
                this.counts[ind.id] = this.counts[ind.id] + 1;
            }
        } else if (this.kind == 29) {
            int[] box = drawBoxAligned(canvas, 218, 186, "\u53ef\u4ee5\u7814\u7a76\u65b0\u6280\u672f", 8, 24, 21, 4);
            int textX = box[7] + 10;
            drawTinted(canvas, box, this.ids.length, 4, 131072);
            int rowY = adjust(box[4]);
            canvas.setColor(Graphics.rgb(60, 100, 200));
            canvas.drawStringAligned("\u7b49\u7ea7", box[5] - 58, rowY, 4);
            canvas.drawStringAligned("\u7814\u7a76\u6570\u636e", box[5] - 5, rowY, 4);
            int y = box[4] + 10;
            // At most 4 rows are shown, starting at scrollOffset. Each touch id has the row index
            // ORed in, so indexes must stay below 131072 to keep that bit clear.
            for (int r = this.scrollOffset; r < this.scrollOffset + 4 && r < this.ids.length; r++) {
                Trainee tr = GameData.research[this.ids[r]];
                if (this.cursor == r) {
                    canvas.setColor(GameCanvas.highlightColor);
                    canvas.fillRect(textX + 20 - 1, y - 1, ((box[5] - 10) - (textX + 20)) + 1, 14.0f);
                }
                TouchRegions.addWithSound(canvas, 11, textX + 20 - 1, y - 1, ((box[5] - 10) - (textX + 20)) + 1, 14, 131072 | r, SoundEffect.get(16));
                GameData.iconSheet.drawFrame(canvas, textX, y - 2, 8, tr.getIcon());
                int targetE = tr.getGrade();
                if (targetE != -1) {
                    GameData.iconSheet.drawFrame(canvas, box[5] - 70, y, 34, targetE);
                }
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawString(tr.name, (float) (textX + 20), (float) y);
                // The cost is drawn in colour 44 when it is zero or less, or when counters[22]
                // covers it, and in 63 otherwise.
                int colorCode = (tr.cost <= 0 || GameData.record.counters[22] >= tr.cost) ? 44 : 63;
                GameData.drawNumber(canvas, colorCode, (long) tr.cost, box[5] - 10, y, 4);
                if (tr.fresh) {
                    GameData.iconSheet.drawIcon(canvas, textX - 6, y - 2, 16);
                    counts[tr.id] = counts[tr.id] + 1;
                }
                if (this.cursor == r) {
                    GameData.iconSheet.sprites[1].draw(canvas, textX - 10, y + (16 - 10), GameData.iconSheet.image);
                }
                y += 18;
            }
            int lineY = (box[6] - 32) - 6;
            canvas.setColor(Graphics.rgb(153, 153, 153));
            canvas.drawLine(box[7] + 2, lineY, box[5] - 3, lineY);
            int noteY = lineY + 5;
            Trainee sel = null;
            // An empty list leaves cursor equal to ids.length, so sel stays null and no
            // description is drawn.
            if (this.cursor < this.ids.length) {
                sel = GameData.research[this.ids[this.cursor]];
            }
            if (sel != null) {
                // Research whose first effect is type 9 shows the stats of the part named by that
                // effect instead of its description text.
                if (sel.effects.length <= 0 || sel.effects[0][0] != 9) {
                    TextPanel.draw(canvas, sel.description, box[7] + 5, noteY, (box[5] - 5) - (box[7] + 5), 32.0f, Graphics.rgb(30, 30, 30), 4);
                } else {
                    Car car = GameData.parts[sel.effects[0][1]];
                    int[] stats = car.getStats();
                    Vector options = new Vector();
                    // The -1 entry is always first. It becomes the cell showing the part category
                    // name rather than a stat.
                    options.addElement(new Integer(-1));
                    for (int statIdx = 0; statIdx < stats.length; statIdx++) {
                        // Only stats that are nonzero and whose template column 1 is nonzero get a
                        // cell.
                        if (!(stats[statIdx] == 0 || Car.partTemplates[statIdx][1] == 0 || stats[statIdx] == 0)) {
                            options.addElement(new Integer(statIdx));
                        }
                    }
                    // The column count depends on the number of cells: 1 → 1, 2 → 2, 4 → 2 (a 2x2
                    // grid), and 3 or 5 or more → 3.
                    int cols = options.size() == 1 ? 1 : options.size() == 2 ? 2 : (options.size() == 3 || options.size() != 4) ? 3 : 2;
                    for (int optIdx = 0; optIdx < options.size(); optIdx++) {
                        int[] cell = GameData.columnBounds(box[7] + 10, box[5] - 10, 10, optIdx % cols, cols);
                        int optionId = ((Integer) options.elementAt(optIdx)).intValue();
                        int oy = noteY + ((optIdx / cols) * 16);
                        if (optionId == -1) {
                            canvas.setColor(Graphics.rgb(30, 30, 30));
                            canvas.drawStringAligned(car.getCategory().name, cell[0] + ((cell[1] - cell[0]) / 2), oy, 2);
                        } else {
                            String label = Car.statNames[optionId];
                            int statValue = stats[optionId];
                            canvas.setColor(Graphics.rgb(60, 100, 200));
                            canvas.drawString(label, (float) cell[0], (float) oy);
                            // The needed width is the label plus 6 px per digit, plus another 6 px
                            // for a positive value. If the cell is narrower than that, it is
                            // widened to the right, because the value is right-aligned at cell[1].
                            int width = canvas.getFont().stringWidth(label) + (String.valueOf(statValue).length() * 6);
                            if (statValue > 0) {
                                width += 6;
                            }
                            if (width > cell[1] - cell[0]) {
                                cell[1] = width + cell[0];
                            }
                            canvas.setColor(Graphics.rgb(30, 30, 30));
                            if (statValue != 0) {
                                if (statValue > 0) {
                                    canvas.setColor(Graphics.rgb(30, 30, 30));
                                } else {
                                    canvas.setColor(Graphics.rgb(255, 0, 0));
                                }
                            }
                            canvas.drawStringAligned(String.valueOf(statValue), cell[1], oy, 4);
                        }
                    }
                    // The note only fits when all cells take a single row. Here that means at most
                    // 2 stats plus the category cell.
                    if (car.note.length() > 0 && options.size() <= 3) {
                        canvas.setColor(Graphics.rgb(60, 100, 200));
                        canvas.drawNote(car.note, 120.0f, noteY + 16, 2);
                    }
                }
            }
            int bottomY = paddedTop(box[6]);
            canvas.setColor(Graphics.rgb(60, 100, 200));
            canvas.drawStringAligned("\u70b9\u51fb\u5f00\u59cb\u7814\u7a76", 120.0f, bottomY, 2);
        } else if (this.kind == 41 || this.kind == 42) {
            Driver drv = this.driver;
            String titleText = "\u5347\u7ea7";
            int extraSlot = 0;
            int padding;
            if (this.kind == 41) {
                drv = GameData.drivers[GameData.staff[this.teamIndex].driverIndex];
                // Coaches are listed 5 per page, and the title shows the page of the cursor. For
                // example, cursor 7 is on page 2 of itemCount.
                titleText = formatText("\u8bad\u7ec3 <0>/<1>", new StringBuilder(String.valueOf((this.cursor / 5) + 1)).append("\t").append(this.itemCount).toString());
                extraSlot = 16;
                // Extra bottom padding is used only while choosing (phase 0) when there is more
                // than one page.
                if (1 < this.itemCount && this.phase == 0) {
                    padding = 7;
                    extraSlot = 16;
                } else {
                    padding = 4;
                }
            } else {
                padding = 4;
            }
            int[] box = drawBoxAligned(canvas, 218, extraSlot + 142, titleText, 8, 8, extraSlot + 21, padding);
            int rowX = box[4] + 10;
            int textLeft = (box[7] + 10) + 24;
            // flagB is 1 only outside phase 0, for kind 41, with a coach of type 4. In that case
            // the car-with-driver model is drawn instead of the driver sprite, unless animation 4
            // is playing.
            int flagB = (this.phase == 0 || this.kind != 41 || GameData.coaches[this.ids[this.cursor]].type != 4) ? 0 : 1;
            int animId = 1;
            int frame = GameData.cycleFrame(1, this.animFrame);
            if (this.phase == 1) {
                Coach coach = null;
                if (this.kind == 41) {
                    coach = GameData.coaches[this.ids[this.cursor]];
                }
                int coachType = coach != null ? coach.type : 0;
                if (coachType == 0) {
                    animId = 17;
                } else if (coachType == 1) {
                    animId = 18;
                } else if (coachType == 2) {
                    animId = 20;
                } else if (coachType == 3) {
                    animId = 19;
                }
                int stepA = GameCanvas.animTable[animId][1];
                int countC = GameData.animations.clips[animId].frameCount();
                // The frame advances once every stepA ticks and starts one frame in. For example,
                // stepA 4 and 3 frames give progress 0 → frame 1, 4 → 2 and 8 → 0.
                int frameX = ((this.progress / stepA) + 1) % countC;
                int cycleSpan = stepA * countC;
                // The animation plays a whole number of cycles that fit in 40 ticks, or in 50 when
                // one cycle is longer than 40, and then rests on frame 0. For example, stepA 4 and
                // 3 frames give a 12-tick cycle, so 12*(40/12) = 36. A 45-tick cycle gives
                // 45*(50/45) = 45. A cycle longer than 50 gives 0, so frame 0 shows from the
                // start.
                int limitA = cycleSpan > 40 ? cycleSpan * (50 / cycleSpan) : cycleSpan * (40 / cycleSpan);
                frame = limitA <= this.progress ? 0 : frameX;
                // Animation 18 runs 3 ticks past the shared limit and then drops back to idle
                // animation 1, frame 0.
                if (animId == 18) {
                    limitA += 3;
                    if (limitA <= this.progress) {
                        animId = 1;
                        frame = 0;
                    }
                }
            }
            if (this.phase == 2) {
                Coach coach = null;
                if (this.kind == 41) {
                    coach = GameData.coaches[this.ids[this.cursor]];
                }
                int typeC = 0;
                if (coach != null) {
                    typeC = coach.type;
                }
                if (typeC == 0) {
                    animId = 17;
                } else if (typeC == 1) {
                    animId = 1;
                } else if (typeC == 2) {
                    animId = 20;
                } else if (typeC == 3) {
                    animId = 19;
                }
                // Kind 42 always plays animation 3. Kind 41 plays it only when confirmed and
                // otherwise holds frame 0.
                if (this.confirmed || this.kind == 42) {
                    frame = (GameData.cycleFrame(3, this.progress - 4) + 1) % 2;
                    animId = 3;
                } else {
                    frame = 0;
                }
                // This overrides the animation chosen above with animation 4. It uses the same
                // condition (no luck, fee not negative, no chance) that later selects the failure
                // text, so the picture and the text agree.
                if (!(coach == null || this.luck > 0 || coach.fee < 0 || coach.chance > 0)) {
                    frame = (GameData.cycleFrame(4, this.progress - 4) + 0) % 2;
                    animId = 4;
                }
            }
            int rowZ = rowX + 64 + 5;
            GameData.uiSheet.drawFrame(canvas, box[7] + 10, rowX, 11, 0);
            int iconX;
            if (flagB == 0 || animId == 4) {
                Coach coach = null;
                if (this.kind == 41 && this.phase != 0) {
                    coach = GameData.coaches[this.ids[this.cursor]];
                }
                int flagD = drv.status != 0 ? 8 : 0;
                // For a type-1 coach the driver is drawn 6 px right and 3 px up over sprite 27,
                // except while animation 18 plays.
                if (coach == null || coach.type != 1 || animId == 18) {
                    GameData.drawSprite(canvas, textLeft, rowZ, animId, frame, drv.id, flagD, GameData.teams[0].style);
                    iconX = textLeft;
                } else {
                    GameData.drawSprite(canvas, textLeft + 6, rowZ - 3, animId, frame, drv.id, flagD, GameData.teams[0].style);
                    GameData.drawSprite(canvas, textLeft, rowZ, 27, 0, drv.id, 0, GameData.teams[0].style);
                    rowZ -= 3;
                    iconX = textLeft + 6;
                }
            } else {
                // The model level steps with progress: 1 before tick 31, 2 for ticks 31–35 and 3
                // from tick 36. Phase 2 always uses 3.
                int lvl = 1;
                if (this.progress >= 36) {
                    lvl = 3;
                } else if (this.progress >= 31) {
                    lvl = 2;
                }
                int lvlFinal = this.phase == 2 ? 3 : lvl;
                int flagC = drv.status != 0 ? 8 : 0;
                // Frame 1 of animation 3 switches the model pose to 5. Every other case uses 2.
                int animF = (animId == 3 && frame == 1) ? 5 : 2;
                GameData.drawModelWithDriver(canvas, textLeft, rowZ, GameData.models[0], lvlFinal, GameData.teams[0].style, drv.id, this.animFrame, GameData.models[0].design, animF, flagC);
                iconX = textLeft;
            }
            // The stamina bar shows in phase 0, and in phase 1 only until tick 40, matching the
            // progress gauge.
            if (this.kind == 41 && (this.phase == 0 || (this.phase == 1 && this.progress < 40))) {
                int barY = rowX + 64 + 5 - 50;
                int barValue = drv.stamina;
                if (this.phase == 1) {
                    Coach coach = GameData.coaches[this.ids[this.cursor]];
                    // In phase 1 the bar runs from current stamina down toward stamina minus the
                    // coach's staminaCost as progress advances.
                    barValue = Tween.interpolate(drv.stamina, drv.stamina - coach.staminaCost, 30, this.progress, 0);
                }
                GameData.uiSheet.drawFrame(canvas, textLeft - 12, barY, 6, 2);
                // The stamina bar is per mille of stats[12], so stats[12] must be nonzero. For
                // example, stamina 45 of 60 gives 750.
                GameCanvas.drawGauge(canvas, textLeft - 12, barY, GameData.uiSheet.sprites[6], GameData.uiSheet.image, 3, (barValue * 1000) / drv.stats[12], 1000);
            }
            if (this.phase == 1 && drv.status == 0 && this.progress < 30) {
                GameData.drawEffect(canvas, iconX, rowZ - 35, 22, this.progress);
            }
            if (this.phase == 2 && this.confirmed) {
                GameData.drawEffect(canvas, iconX, rowZ - 35, 0, this.progress);
            }
            int valueColX = box[7] + 65;
            if (this.phase == 0 && this.kind == 41) {
                // rowStart is the first index on the cursor's page. For example, cursor 7 lists
                // rows 5–9, clipped to ids.length.
                int rowStart = (this.cursor / 5) * 5;
                rowX++;
                for (int rowIdx = rowStart; rowIdx < rowStart + 5 && rowIdx < this.ids.length; rowIdx++) {
                    // An id of -1 is an empty slot. It still gets a touch region, but with no
                    // sound, and nothing is drawn in it.
                    Coach coach = this.ids[rowIdx] != -1 ? GameData.coaches[this.ids[rowIdx]] : null;
                    if (this.cursor == rowIdx) {
                        canvas.setColor(Graphics.rgb(255, 153, 0));
                        canvas.fillRect(valueColX - 1, rowX - 2, ((box[5] - 10) - valueColX) + 1, 16.0f);
                    }
                    TouchRegions.addWithSound(canvas, 11, valueColX - 1, rowX - 2, ((box[5] - 10) - valueColX) + 1, 16, 131072 | rowIdx, coach != null ? SoundEffect.get(16) : null);
                    if (coach != null) {
                        // A coach is greyed out when its positive fee exceeds money[0], or when
                        // the driver lacks the stamina it costs.
                        boolean lockFlag = (coach.fee > 0 && GameData.record.money[0] < coach.fee) || drv.stamina < coach.staminaCost;
                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        if (lockFlag) {
                            canvas.setColor(Graphics.rgb(128, 128, 128));
                        }
                        canvas.drawString(coach.name, (float) valueColX, (float) rowX);
                        // A negative fee is a payment to the team. It is shown with a + and the
                        // amount negated.
                        if (coach.fee < 0) {
                            if (!lockFlag) {
                                canvas.setColor(Graphics.rgb(0, 0, 255));
                            }
                            canvas.drawStringAligned("+" + formatAmount("\u4e07", (long) (-coach.fee)), box[5] - 10, rowX, 4);
                        } else {
                            canvas.drawStringAligned(formatAmount("\u4e07", (long) coach.fee), box[5] - 10, rowX, 4);
                        }
                    }
                    if (this.cursor == rowIdx) {
                        GameData.iconSheet.sprites[0].draw(canvas, box[5] - 5, rowX + (16 - 10), GameData.iconSheet.image);
                    }
                    rowX += 16;
                }
            } else if (this.phase == 1) {
                int midX = valueColX + (((box[5] - 10) - valueColX) / 2);
                // Kind 42 has no coach list, so it shows fixed text instead of a coach name.
                String statusText = this.kind == 41 ? formatText("<0>\u4e2d", GameData.coaches[this.ids[this.cursor]].name) : "\u5347\u7ea7\u4e2d";
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawStringAligned(statusText, midX, rowX + 20, 2);
                if (this.progress < 40) {
                    GameData.uiSheet.drawFrame(canvas, midX - 40, rowX + 50, 6, 0);
                    // The progress gauge is per mille of 30 ticks. For example, progress 15 gives
                    // 500. It is hidden from tick 40.
                    GameCanvas.drawGauge(canvas, midX - 40, rowX + 50, GameData.uiSheet.sprites[6], GameData.uiSheet.image, 1, (this.progress * 1000) / 30, 1000);
                }
            } else if (this.phase == 2) {
                int midX = (((box[5] - 10) - valueColX) / 2) + valueColX;
                if (this.kind == 41) {
                    canvas.setColor(Graphics.rgb(60, 100, 200));
                    canvas.drawStringAligned(formatText("<0>\u4e2d", GameData.coaches[this.ids[this.cursor]].name), midX, rowX + 20, 2);
                } else if (this.kind == 42) {
                    // The result lines for kind 42 appear only from tick 52. Between 40 and 51
                    // neither set of text is shown.
                    if (this.progress < 40) {
                        canvas.setColor(Graphics.rgb(60, 100, 200));
                        canvas.drawStringAligned("\u5347\u7ea7\u4e2d", midX, rowX + 20, 2);
                        canvas.setColor(Graphics.rgb(60, 100, 200));
                        canvas.drawStringAligned("\u5b8c\u6210", midX, rowX + 50, 2);
                    } else if (this.progress >= 52) {
                        int lineYb = (rowX + 20) + 6;
                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        // The displayed level is one above drv.level. The salary arrow runs from
                        // the current salary to amount.
                        canvas.drawStringAligned(formatWithKey("\u7b49\u7ea7\u5347\u5230 Lv.<0>\u4e86!!", drv.level + 1), midX, lineYb, 2);
                        canvas.drawStringAligned(formatText("\u6708\u85aa <0> \u2192 <1>", new StringBuilder(String.valueOf(formatAmount("\u4e07", (long) drv.salary))).append("\t").append(formatAmount("\u4e07", (long) this.amount)).toString()), midX, lineYb + 18, 2);
                    }
                    GameData.iconSheet.drawIcon(canvas, iconX, rowZ - 30 - Tween.interpolate(0, 20, 10, this.progress, 50), 56);
                }
                TouchRegions.setMode(4);
            }
            if (this.kind == 41 && (this.phase == 2 || (this.phase == 1 && this.progress >= 43))) {
                Coach coach = GameData.coaches[this.ids[this.cursor]];
                int textY = rowX + 50;
                if (this.phase == 1) {
                    int stepB = this.progress - 46;
                    textY += 12;
                    textY -= GameCanvas.ease(stepB, 12);
                }
                rowX += 50;
                // The result text is clipped to one 12-px row. In phase 1 it starts 12 px lower
                // and eases up from progress 46, so it appears to scroll into the row.
                canvas.setClip(0.0f, (float) rowX, 240.0f, 12.0f);
                int midX3 = (((box[5] - 10) - valueColX) / 2) + valueColX;
                if (coach.fee < 0) {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawStringAligned(formatText("\u62a5\u916c <0>", formatAmount("\u4e07\u5186", (long) this.amount)), midX3, textY, 2);
                } else if (this.confirmed) {
                    canvas.setColor(Graphics.rgb(0, 0, 255));
                    canvas.drawStringAligned("\u5927\u6210\u529f!!", midX3, textY, 2);
                } else if (this.luck <= 0 && coach.fee >= 0 && coach.chance <= 0) {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawStringAligned("\u5931\u8d25\u2026", midX3, textY, 2);
                } else {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawStringAligned("\u7ed3\u675f", midX3, textY, 2);
                }
                canvas.clearClip();
            }
            int statA = 0;
            int statBaseY = box[2] - 32 - 1;
            if (this.kind == 42) {
                statA = 3;
            }
            // Kind 42 shows only stat slots 3–5. Kind 41 shows all six, in two rows of three.
            for (int st = statA; st < 6; st++) {
                int statId = Coach.levels[st];
                int[] statCell = GameData.columnBounds(box[7] + 2, box[5], 5, st % 3, 3);
                int statY = statBaseY + ((st / 3) * 16);
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString(Driver.skillNames[statId], (float) statCell[0], (float) statY);
                if (this.phase == 0 && this.kind == 41) {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    GameData.drawNumber(canvas, 60, (long) drv.stats[statId], statCell[1] - 10, statY + 2, 4);
                    // Empty slots (-1) get no up or down arrows.
                    if (this.ids[this.cursor] != -1) {
                        int trend = GameData.coaches[this.ids[this.cursor]].statEffects[st][0];
                        if (trend > 0) {
                            GameData.iconSheet.drawFrame(canvas, statCell[1] - 8, statY + 1, 24, 11);
                        } else if (trend < 0) {
                            GameData.iconSheet.drawFrame(canvas, statCell[1] - 8, statY + 1, 25, 11);
                        }
                    }
                } else if (this.phase == 2) {
                    // In phase 2, counts is indexed by stat id and holds the signed change for
                    // that stat.
                    int gain = this.counts[statId];
                    int lvlLeft = this.progress - 13;
                    if (lvlLeft >= 0) {
                        // the change blinks before the new value slides in
                        if (lvlLeft < 10 || (20 < lvlLeft && lvlLeft < 40)) {
                            if (gain < 0) {
                                canvas.setColor(Graphics.rgb(255, 0, 0));
                                canvas.drawStringAligned(String.valueOf(gain), statCell[1] - 10, statY, 4);
                            } else if (gain > 0) {
                                canvas.setColor(Graphics.rgb(0, 0, 255));
                                canvas.drawStringAligned("+" + gain, statCell[1] - 10, statY, 4);
                            }
                        }
                        if (gain == 0) {
                            if (39 < lvlLeft) {
                                GameData.drawNumber(canvas, 60, (long) (gain + drv.stats[statId]), statCell[1] - 10, statY + 2, 4);
                            }
                        } else if (44 < lvlLeft) {
                            // The 12-px clip hides the part of the sliding number that is still
                            // below its row. pushClip/popClip put back whatever clip was active
                            // before.
                            canvas.pushClip(0.0f, (float) statY, 240.0f, 12.0f);
                            canvas.setColor(Graphics.rgb(30, 30, 30));
                            int colorIdx = gain > 0 ? 62 : gain < 0 ? 25 : 60;
                            GameData.drawNumber(canvas, colorIdx, (long) (gain + drv.stats[statId]), statCell[1] - 10, Tween.interpolate(12, 0, 12, lvlLeft - 44, 0) + (statY + 2), 4);
                            canvas.popClip();
                        }
                    }
                }
            }
            // From progress 70 the marker blinks in 12-tick halves counted from 56. Ticks 70–79
            // give (14..23)/12 = 1, which is odd, so it is hidden. Ticks 80–91 give 2, so it is
            // shown. Ticks 92–103 are hidden again.
            if (this.phase == 2 && 69 < this.progress && ((this.progress - 56) / 12) % 2 == 0) {
                GameData.iconSheet.drawFrame(canvas, box[1] - 12, box[2] - 8, 5, 2);
            }
        } else if (this.kind == 36) {
            int[] box = drawPagedBox(canvas, 218, 134, "\u90e8\u4ef6\u6539\u826f", 24, 21, 80, this.page, this.ids.length);
            int rowY = adjust(box[4]);
            Car car = GameData.parts[this.ids[this.page]];
            GameData.iconSheet.drawFrame(canvas, box[7], rowY - 2, 8, car.getIcon());
            canvas.setColor(Graphics.rgb(60, 100, 200));
            GameData.iconSheet.drawFrame(canvas, box[7] + 20, rowY, 34, car.grade);
            canvas.drawString(car.getTitle(), (float) (box[7] + 38), (float) rowY);
            canvas.drawStringAligned("\u7814\u7a76\u6570\u636e", box[5] - 10, rowY, 4);
            int tableTop = box[4] + 13;
            int left = box[7] + 10;
            int mid = box[7] + 60;
            int colB = box[5] - 40;
            int colC = box[5] - 10;
            int rowT = tableTop;
            canvas.setColor(Graphics.rgb(60, 100, 200));
            canvas.drawStringAligned("\u6027\u80fd", ((mid - left) / 2) + left + 1, rowT, 2);
            drawSegments(canvas, mid + 4, colB - 2, rowT, car.level, car.maxLevel, false);
            int carE = car.getUpgradeCost();
            canvas.setColor(Graphics.rgb(30, 30, 30));
            // A cost of -1 is shown as icon 58 instead of a number.
            if (carE == -1) {
                GameData.iconSheet.drawIcon(canvas, (colC - 5) - 23, rowT + 2, 58);
            } else {
                // Colour 44 means counters[22] covers the cost (or the cost is zero or less); 63
                // means it does not.
                int colorE = (carE <= 0 || GameData.record.counters[22] >= carE) ? 44 : 63;
                GameData.drawNumber(canvas, colorE, (long) carE, colC - 5, rowT, 4);
            }
            canvas.setColor(Graphics.rgb(200, 200, 200));
            // Only two horizontal rules are drawn. rowT ends at tableTop+13, which is the bottom
            // of the one table row, and the vertical rules stop there.
            for (int lineIdx = 0; lineIdx < 2; lineIdx++) {
                rowT = (lineIdx * 16) + tableTop - 3;
                canvas.drawLine(box[7] + 10, rowT, box[5] - 10, rowT);
            }
            canvas.drawLine(left, tableTop - 3, left, rowT);
            canvas.drawLine(mid, tableTop - 3, mid, rowT);
            canvas.drawLine(colB, tableTop - 3, colB, rowT);
            canvas.drawLine(colC, tableTop - 3, colC, rowT);
            int bodyY = (box[6] - 20) - 17;
            canvas.setColor(Graphics.rgb(60, 100, 200));
            int[] carStats = car.getStats();
            Vector opts = new Vector();
            for (int statIdx = 0; statIdx < carStats.length; statIdx++) {
                if (!(carStats[statIdx] == 0 || Car.partTemplates[statIdx][1] == 0 || carStats[statIdx] == 0)) {
                    opts.addElement(new Integer(statIdx));
                }
            }
            // Same mapping as above: 1 → 1, 2 → 2, 4 → 2, otherwise 3.
            int cols = opts.size() == 1 ? 1 : opts.size() == 2 ? 2 : (opts.size() == 3 || opts.size() != 4) ? 3 : 2;
            for (int optIdx = 0; optIdx < opts.size(); optIdx++) {
                int[] cell = GameData.columnBounds(box[7] + 10, box[5] - 10, 10, optIdx % cols, cols);
                int optionId = ((Integer) opts.elementAt(optIdx)).intValue();
                // With 5 or more options, the last cell of the first row moves down one row into
                // the third column. For example, 5 options fill columns 0 and 1 of row 0 and all
                // three columns of row 1.
                int oy = (bodyY + ((optIdx / cols) * 17)) + ((optIdx != cols - 1 || opts.size() < 5) ? 0 : 17);
                String label = Car.statNames[optionId];
                int statValue = carStats[optionId];
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString(label, (float) cell[0], (float) oy);
                int width = canvas.getFont().stringWidth(label) + (String.valueOf(statValue).length() * 6);
                if (statValue > 0) {
                    width += 6;
                }
                if (width > cell[1] - cell[0]) {
                    cell[1] = width + cell[0];
                }
                canvas.setColor(Graphics.rgb(30, 30, 30));
                if (statValue != 0) {
                    if (statValue > 0) {
                        canvas.setColor(Graphics.rgb(30, 30, 30));
                    } else {
                        canvas.setColor(Graphics.rgb(255, 0, 0));
                    }
                }
                canvas.drawStringAligned(String.valueOf(statValue), cell[1], oy, 4);
            }
            // The note only fits when at most 3 stat cells fill a single row.
            if (car.note.length() > 0 && opts.size() <= 3) {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawNote(car.note, 120.0f, bodyY + 17, 2);
            }
            int bottomY = paddedTop(box[6]);
            // A running improvement elsewhere takes priority. After that, a part below maxLevel
            // can start; maxLevel 0 or less means it cannot be improved, and otherwise it is
            // already at maximum.
            if (GameData.findPartImprovement(car.id) != -1) {
                canvas.setColor(Graphics.rgb(200, 0, 0));
                canvas.drawStringAligned("\u5176\u4ed6\u5c0f\u7ec4\u6b63\u5728\u6539\u826f", 120.0f, bottomY, 2);
            } else if (car.level < car.maxLevel) {
                canvas.setColor(Graphics.rgb(30, 30, 30));
                GameCanvas.resetTouch();
                drawText(canvas, "\u6539\u826f\u5f00\u59cb", 120, bottomY, 2, true, 10, true);
            } else if (car.maxLevel <= 0) {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawStringAligned("\u8fd9\u4e2a\u90e8\u4ef6\u4e0d\u80fd\u6539\u826f", 120.0f, bottomY, 2);
            } else {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawStringAligned("\u8fd9\u4e2a\u90e8\u4ef6\u5df2\u6700\u5927\u7a0b\u5ea6\u6539\u826f", 120.0f, bottomY, 2);
            }
        } else if (this.kind == 38) {
            int[] box = drawPagedBox(canvas, 218, 186, "\u8f66\u578b\u6539\u826f", 24, 21, 80, this.page, this.ids.length);
            int rowY = adjust(box[4]);
            Part part = GameData.models[this.ids[this.page]];
            GameData.iconSheet.drawFrame(canvas, box[7], rowY - 2, 8, 31);
            canvas.setColor(Graphics.rgb(60, 100, 200));
            GameData.iconSheet.drawFrame(canvas, box[7] + 20, rowY, 34, part.tier);
            canvas.drawString(part.getLabel(), (float) (box[7] + 38), (float) rowY);
            canvas.drawStringAligned("\u7814\u7a76\u6570\u636e", box[5] - 10, rowY, 4);
            int tableTop = box[4] + 13;
            int left = box[7] + 10;
            int mid = box[7] + 60;
            int colB = box[5] - 40;
            int colC = box[5] - 10;
            for (int t = 0; t < 4; t++) {
                int rowT = tableTop + (t * 16);
                int levelIdx = Part.levelSteps[t];
                if (this.cursor == t) {
                    canvas.setColor(GameCanvas.highlightColor);
                    canvas.fillRect(box[7] + 10, rowT - 3, 51.0f, 16.0f);
                }
                TouchRegions.add(canvas, 3, box[7] + 10, rowT - 3, box[5] - 20, 16, 131072 | t);
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawStringAligned(Part.shortNames[levelIdx], ((mid - left) / 2) + left + 1, rowT, 2);
                drawSegments(canvas, mid + 4, colB - 2, rowT, part.progress[t], part.period, t == this.cursor);
                int levelCost = part.getUpgradeCost(t);
                canvas.setColor(Graphics.rgb(30, 30, 30));
                // A level whose cost is -1 shows icon 58 instead of a number.
                if (levelCost == -1) {
                    GameData.iconSheet.drawIcon(canvas, (colC - 5) - 23, rowT + 2, 58);
                } else {
                    // Same affordability colouring as the single-part page.
                    int colorF = (levelCost <= 0 || GameData.record.counters[22] >= levelCost) ? 44 : 63;
                    GameData.drawNumber(canvas, colorF, (long) levelCost, colC - 5, rowT, 4);
                }
            }
            canvas.setColor(Graphics.rgb(200, 200, 200));
            for (int lineIdx = 0; lineIdx < 5; lineIdx++) {
                int rowU = (lineIdx * 16) + tableTop - 3;
                canvas.drawLine(box[7] + 10, rowU, box[5] - 10, rowU);
            }
            // The table has four rows of 16 px, so the vertical rules end 64 px below its top.
            int lineBottom = tableTop + 64 - 3;
            canvas.drawLine(left, tableTop - 3, left, lineBottom);
            canvas.drawLine(mid, tableTop - 3, mid, lineBottom);
            canvas.drawLine(colB, tableTop - 3, colB, lineBottom);
            canvas.drawLine(colC, tableTop - 3, colC, lineBottom);
            // The arrow follows the selected row, 16 px per row, offset 6 px down.
            int arrowY = (this.cursor * 16) + tableTop + 6;
            GameData.iconSheet.sprites[1].draw(canvas, left - 6, arrowY, GameData.iconSheet.image);
            int bodyY = (box[6] - 22) - 17;
            for (int cellIdx = 0; cellIdx < 4; cellIdx++) {
                int[] tCell = GameData.columnBounds(box[7] + 60, box[5] - 10, 10, cellIdx % 2, 2);
                int tY = bodyY + ((cellIdx / 2) * 17);
                int tIdx = Part.levelSteps[cellIdx];
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString(Part.shortNames[tIdx], (float) tCell[0], (float) tY);
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawStringAligned(String.valueOf(part.current[tIdx]), tCell[1] - 12, tY, 4);
                if (cellIdx == this.cursor) {
                    GameData.iconSheet.drawFrame(canvas, (tCell[1] - 12) + 2, tY + 1, 24, 11);
                }
            }
            GameData.drawModel(canvas, box[7] + 28, box[6] - 18, part, 4, GameData.teams[0].style, -1, 0);
            int bottomY = paddedTop(box[6]);
            // The checks follow the same order as for parts, but use the selected row's progress
            // against period.
            if (GameData.findModelImprovement(part.id) != -1) {
                canvas.setColor(Graphics.rgb(200, 0, 0));
                canvas.drawStringAligned("\u5176\u4ed6\u5c0f\u7ec4\u6b63\u5728\u6539\u826f", 120.0f, bottomY, 2);
            } else if (part.progress[this.cursor] < part.period) {
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawStringAligned("\u70b9\u51fb\u5f00\u59cb\u6539\u826f", 120.0f, bottomY, 2);
            } else if (part.period == 0) {
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawStringAligned("\u8fd9\u4e2a\u8f66\u578b\u4e0d\u80fd\u6539\u826f", 120.0f, bottomY, 2);
            } else {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawStringAligned(formatText("<0>\u5df2\u7ecf\u6700\u5927\u7a0b\u5ea6\u6539\u826f", Part.shortNames[Part.levelSteps[this.cursor]]), 120.0f, bottomY, 2);
            }
        }
    }
}
