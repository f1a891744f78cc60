package app.management;

import app.cup.Driver;
import app.cup.Industry;
import app.cup.Part;
import app.cup.PartData;
import app.frame.Frames;
import app.game.Game;
import app.cup.Car;
import app.race.Creature;
import app.race.Racer;
import app.race.Squad;
import ralrarex.android.anim.Easing;
import ralrarex.android.base.Assets;
import ralrarex.android.resource.Bits;
import ralrarex.android.ui.Graphics;

public final class ManagementScreen extends GameScreen {

    // ----------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------

    private int scrollOffset;     // First visible row of the list panels.

    private int animFrame;

    private int progress;

    private int trackScroll;      // Horizontal scroll of the race track view.

    private int boostMode;

    private int phase;

    private int[]   counts;
    private int[]   listCounts;
    private int[][] animCounters; // [idx] per-row animation counters.

    public int teamIndex;

    public int cursor2;

    public Car car;

    public int[] ids;

    public int[] focusState;

    public int[][] slots;

    public Racer racer;

    public int variant;

    public int bestTime;

    public int amount;

    public int kind;

    private int cursor;

    private void drawDetailPanel(Graphics g_) {
        // && binds tighter than ||, so kind 43 takes this list branch only while scrollOffset is
        // 1; kinds 57 and 60 take it at any scroll.
        if (kind == 57 || kind == 60 || kind == 43 && scrollOffset == 1) {
            String title = kind != 57 && kind != 43
                            ? "可能签约的人才"
                            : "小组成员";
            int titleH;
            int h_;
            if (kind == 43) {
                titleH = 8;
                h_ = 186;
            } else {
                titleH = 21;
                h_ = 196;
            }

            // In every layout below, box[7] and box[5] serve as the left and right inner edges and
            // box[4] and box[6] as top and bottom, as the setClip call in the kind 65 branch
            // shows.
            int[] box = drawBoxAligned(g_, 218, h_, title, 24, titleH, 80, cursor2, counts.length);

            int xPos = box[7] + 10;
            // counts[cursor2] picks which column set (0..5) the header and every row use; cursor2
            // must stay below counts.length.
            int mode = counts[cursor2];

            if (kind == 43) {
                drawTinted(g_, box, 2, 1, 131072);
            } else {
                int rows = ids.length;
                // ids.length + 1 == 7 means exactly six entries; when the first is a heading row,
                // one fewer row is tinted.
                if (ids.length + 1 == 7 && ids[0] <= -10) {
                    rows--;
                }
                drawTinted(g_, box, rows, 7, 131072);
            }

            int yPos = adjust(box[4]);

            g_.setColor(Graphics.rgb(60, 100, 200));

            if (mode == 0) {
                g_.drawString("名字", (float) (box[7] + 30), (float) yPos);
            } else if (mode == 1) {
                g_.drawString("名字", (float) (box[7] + 30), (float) yPos);

                for (int m = 0; m < Driver.trainingSteps.length; m++) {
                    int t_ = Driver.trainingSteps[m];
                    int col = box[5] - 6 - (Driver.trainingSteps.length - m - 1) * 29;
                    g_.drawAligned(Driver.skillNames[t_], col - 12, yPos, 2);
                }
            } else if (mode == 2) {
                g_.drawString("名字", (float) (box[7] + 30), (float) yPos);

                for (int m = 0; m < Driver.shortBonusSteps.length; m++) {
                    int t_ = Driver.shortBonusSteps[m];
                    int col = box[5] - 30 - (Driver.shortBonusSteps.length - m - 1) * 35;
                    g_.drawAligned(Driver.skillNames[t_], col, yPos, 4);
                }
            } else if (mode == 3) {
                for (int m = 0; m < Driver.bonusSteps.length; m++) {
                    int t_ = Driver.bonusSteps[m];
                    int col = box[5] - 6 - (Driver.bonusSteps.length - m - 1) * 29;
                    g_.drawAligned(Driver.skillNames[t_], col - 12, yPos, 2);
                }
            } else if (mode == 4) {
                g_.drawString("名字", (float) (box[7] + 30), (float) yPos);
                g_.drawAligned("现在", box[5] - 40, yPos, 4);
                gameState.iconSheet.drawIcon(g_, box[5] - 24, yPos - 2, 45);
            } else if (mode == 5) {
                g_.drawString("名字", (float) (box[7] + 30), (float) yPos);

                if (variant == 0 || variant == 1) {
                    g_.drawAligned("合约金", box[5] - 10, yPos, 4);
                } else {
                    g_.drawAligned("月薪", box[5] - 10, yPos, 4);
                }
            }

            int yPos2 = box[4] + 6;
            if (kind == 43) {
                yPos2 += 4;
            }

            if (ids.length == 0) {
                g_.setColor(Graphics.rgb(30, 30, 30));
                if (kind == 60) {
                    g_.drawAligned("没有一个人应募", 120.0F, yPos2 + 4, 2);
                }
            }

            int offset_ = scrollOffset;
            int selIdx = cursor;
            int indexShift = 0;

            // The team list starts with a header row, so its cursor is shifted by one.
            if (kind == 43) {
                // selIdx and indexShift move together, so the highlight, the cursor arrow and the
                // frame ids all refer to the same shifted row.
                selIdx = cursor - 1;
                offset_ = 0;
                indexShift = 1;
            }

            // For kind 43 the loop starts at row 0 but still stops at scrollOffset + 7, so with
            // scrollOffset 1 it draws up to eight rows (0..7), bounded by ids.length.
            for (int m = offset_; m < scrollOffset + 7 && m < ids.length; m++) {
                // ids[selIdx] is read only after selIdx == m, so the index is always a row the
                // loop is drawing. Rows with ids of -10 or less are never highlighted.
                if (selIdx == m && ids[selIdx] > -10) {
                    g_.setColor(Game.highlight);
                    g_.fillRect(xPos - 1, yPos2 - 1,
                             box[5] - 10 - xPos + 2,
                             14.0F);
                }

                if (ids[m] > -10) {
                    Frames.drawFrame(g_, 11,
                                         xPos - 1, yPos2 - 1,
                                         box[5] - 10 - xPos + 2, 14,
                                         m + indexShift | 0x20000,
                                         Assets.get(16));
                } else {
                    Frames.drawFrame(g_, 11,
                                         xPos - 1, yPos2 - 1,
                                         box[5] - 10 - xPos + 2, 14,
                                         m + indexShift | 0x20000);
                }

                int id = ids[m];

                // Ids 0 and up index gameState.drivers. -1 and -2 are action rows. -10..-14 draw a
                // driver heading, -15..-19 a mechanic heading, and -100/-101 a team heading; those
                // heading rows get the pale band and the underline.
                if (id < 0) {
                    g_.setColor(Graphics.rgb(0, 0, 255));
                    if (id == -1) {
                        g_.drawString("与车手签约", (float) (box[7] + 30), (float) yPos2);
                    } else if (id == -2) {
                        g_.drawString("雇用修理工", (float) (box[7] + 30), (float) yPos2);
                    } else {
                        int iconX2 = box[7] + 2 + 5;
                        int iconX3 = box[5] - 2 - 5;

                        g_.setColor(Graphics.rgb(255, 255, 200));
                        g_.fillRect(iconX2, yPos2 - 2, iconX3 - iconX2, 16.0F);

                        g_.setColor(Graphics.rgb(60, 100, 200));
                        if (-10 >= id && id > -15) {
                            g_.drawString("车手", (float) (box[7] + 30), (float) yPos2);
                        } else if (-15 >= id && id > -20) {
                            g_.drawString("维修工", (float) (box[7] + 30), (float) yPos2);
                        } else if (id == -100 || id == -101) {
                            g_.drawString("小组", (float) (box[7] + 30), (float) yPos2);
                        }

                        g_.setColor(Graphics.rgb(153, 153, 153));
                        g_.drawLine(iconX2, yPos2 + 14,
                                 iconX3 - 1, yPos2 + 14);

                        // Worked numbers: -11 gives 0, -12 gives 1, -10 and -15 give -1 (no bar).
                        // -100 would give -1 and -101 would give 0, so both are set explicitly
                        // below.
                        int incrFlag = -id % 5 - 1;

                        if (id == -100) {
                            incrFlag = 0;
                        }
                        if (id == -101) {
                            incrFlag = 1;
                        }

                        // The value bar is drawn only when there is more than one squad; its frame
                        // is skin * 2 + incrFlag.
                        if (incrFlag >= 0 && gameState.squads.length > 1) {
                            gameState.valueBar.drawBar(
                                g_, iconX3 - 14, yPos2 - 2,
                                30, gameState.teams[0].skin * 2 + incrFlag);
                        }
                    }
                } else {
                    Driver o = gameState.drivers[id];

                    gameState.drawPortrait(
                        g_, xPos + 5, yPos2 + 12,
                        0,
                        0, o.id, 0, gameState.teams[0].skin);

                    if (mode == 0) {
                        g_.setColor(Graphics.rgb(30, 30, 30));

                        g_.drawString(o.name, (float) (box[7] + 30), (float) yPos2);

                        if (o.hasFlag(4)) {
                            g_.setColor(Graphics.rgb(60, 100, 200));
                            g_.drawAligned("剩余", box[5] - 58, yPos2, 4);
                            g_.setColor(Graphics.rgb(30, 30, 30));

                            g_.drawAligned(formatWithKey("<0>个月", o.fatigue),
                                     box[5] - 10, yPos2, 4);
                        } else {
                            g_.setColor(Graphics.rgb(60, 100, 200));
                            g_.drawAligned("月薪", box[5] - 58, yPos2, 4);
                            g_.setColor(Graphics.rgb(30, 30, 30));

                            g_.drawAligned(formatAmount("万", o.maxStamina),
                                        box[5] - 10, yPos2, 4);
                        }
                    } else if (mode == 1) {
                        g_.setColor(Graphics.rgb(30, 30, 30));

                        g_.drawString(o.name, (float) (box[7] + 30), (float) yPos2);

                        g_.setColor(Graphics.rgb(30, 30, 30));

                        for (int m_ = 0; m_ < Driver.trainingSteps.length; m_++) {
                            int t_ = Driver.trainingSteps[m_];
                            int col = box[5] - 10 - (Driver.trainingSteps.length - m_ - 1) * 29;

                            g_.setColor(Graphics.rgb(30, 30, 30));
                            g_.drawAligned(String.valueOf(o.stats[t_]),
                                        col, yPos2, 4);
                        }
                    } else if (mode == 2) {
                        g_.setColor(Graphics.rgb(30, 30, 30));

                        g_.drawString(o.country, (float) (box[7] + 30), (float) yPos2);

                        g_.setColor(Graphics.rgb(128, 128, 128));

                        for (int m_ = 0; m_ < Driver.shortBonusSteps.length; m_++) {
                            int t_ = Driver.shortBonusSteps[m_];
                            int col = box[5] - 30 - (Driver.shortBonusSteps.length - m_ - 1) * 35;

                            int val_ = o.stats[t_];

                            // Only flag-4 drivers show these numbers; the others get a dash in
                            // each column.
                            if (o.hasFlag(4)) {
                                gameState.drawNumber(g_, 60, val_,
                                                     col - 4, yPos2 + 2, 4);
                            } else {
                                g_.drawAligned("－", col - 4, yPos2, 4);
                            }
                        }
                    } else if (mode == 3) {
                        g_.setColor(Graphics.rgb(30, 30, 30));

                        for (int m_ = 0; m_ < Driver.bonusSteps.length; m_++) {
                            int t_ = Driver.bonusSteps[m_];
                            int col = box[5] - 10 - (Driver.bonusSteps.length - m_ - 1) * 29;

                            g_.setColor(Graphics.rgb(30, 30, 30));

                            int val_ = o.stats[t_];
                            // Drivers with flag 8 show a dash for zero stats instead of "0".
                            if (o.hasFlag(8) && val_ == 0) {
                                g_.drawAligned("－", col, yPos2, 4);
                            } else {
                                g_.drawAligned(String.valueOf(val_),
                                            col, yPos2, 4);
                            }
                        }
                    } else if (mode == 4) {
                        g_.setColor(Graphics.rgb(30, 30, 30));

                        g_.drawString(o.name, (float) (box[7] + 30), (float) yPos2);

                        if (o.hasFlag(8)) {
                            g_.drawAligned("Lv." + o.level, box[5] - 40, yPos2, 4);

                            if (!o.isSenior()) {
                                // thresholds[22] picks the number style: 63 above it, 44 at or
                                // below.
                                if (o.topSpeed() > gameState.finance.thresholds[22]) {
                                    gameState.drawNumber(g_, 63, o.topSpeed(),
                                                         box[5] - 10, yPos2, 4);
                                } else {
                                    gameState.drawNumber(g_, 44, o.topSpeed(),
                                                         box[5] - 10, yPos2, 4);
                                }
                            }
                        }
                    } else if (mode == 5) {
                        g_.setColor(Graphics.rgb(30, 30, 30));

                        g_.drawString(o.name, (float) (box[7] + 30), (float) yPos2);

                        // A negative maxStamina marks a sponsorship payment; it is shown negated,
                        // in blue, under a sponsor label.
                        if (o.maxStamina < 0) {
                            g_.setColor(Graphics.rgb(0, 0, 255));

                            g_.drawAligned("赞助", box[5] - 58, yPos2, 4);

                            g_.drawAligned(formatAmount("万", -o.maxStamina),
                                        box[5] - 10, yPos2, 4);
                        } else {
                            if ((variant == 0 || variant == 1) && o.hasFlag(8)) {
                                g_.setColor(Graphics.rgb(60, 100, 200));

                                g_.drawAligned("月薪", box[5] - 58, yPos2, 4);
                            }

                            g_.setColor(Graphics.rgb(30, 30, 30));

                            // The amount turns red when current funds cannot cover it.
                            if (gameState.finance.funds[0] < o.maxStamina) {
                                g_.setColor(Graphics.rgb(255, 0, 0));
                            }

                            g_.drawAligned(formatAmount("万", o.maxStamina),
                                        box[5] - 10, yPos2, 4);
                        }
                    }

                    // This runs on every draw, so listCounts[o.id] grows once per frame while an
                    // active driver is visible; listCounts must have a slot for every driver id.
                    if (o.isActive && kind == 60) {
                        gameState.iconSheet.drawIcon(g_, xPos - 6, yPos2 - 2, 16);
                        listCounts[o.id]++;
                    }
                }

                if (selIdx == m && ids.length > 0 && ids[selIdx] > -10) {
                    gameState.iconSheet.tiles[1].draw(g_, xPos - 10, yPos2 + 6, gameState.iconSheet.frame);
                }

                yPos2 += 18;
            }

            if (kind == 57 || kind == 60) {
                int btnY = paddedTop(box[6]);

                // This return ends the whole method, so an empty kind 60 list shows the empty
                // message but no detail hint.
                if (kind == 60 && ids.length == 0) {
                    return;
                }

                g_.setColor(Graphics.rgb(60, 100, 200));
                g_.drawAligned("点击查看详细内容", 120.0F, btnY, 2);
            }
        } else if (kind == 61 || kind == 62 || kind == 58 || kind == 74) {
            String title;

            if (kind == 62) {
                title = "解雇";
            } else if (kind == 58) {
                title = "成员";
            } else if (kind == 74) {
                title = "续约";
            } else {
                title = "人才雇用";
            }

            int[] box;

            if (kind == 74) {
                box = drawBox(g_, 218, 170, title, 8, 8, 21, 4);
            } else {
                box = drawBoxAligned(g_, 218, 170, title, 8, 21, 80, cursor2, ids.length);
            }

            int xPos = box[7] + 10;
            int yPos = box[4] + 15;

            // ids[cursor2] must be a driver index of 0 or more here; heading or action ids would
            // fail the array lookup.
            Driver o = gameState.drivers[ids[cursor2]];

            if (o.isActive && kind == 61) {
                gameState.iconSheet.drawIcon(g_, xPos - 10, box[4] - 1, 16);
                // Here counts is indexed by driver id, while the list branch reads counts[cursor2]
                // as the column mode; both uses share the one array.
                counts[o.id]++;
            }

            int frameId;

            if (o.hasFlag(4)) {
                frameId = 1;
            } else {
                frameId = 8;
            }
            gameState.drawPortrait(g_, xPos + 30, yPos + 43 + 4,
                                       frameId,
                                       gameState.frameFor(frameId, animFrame),
                                       o.id,
                                       8,
                                       gameState.teams[0].skin);

            // Centers between x 120 and the inner right edge: with box[5] = 229, (229 - 10 - 120)
            // / 2 + 120 = 169.
            int xPos2 = (box[5] - 10 - 120) / 2 + 120;
            g_.setColor(Graphics.rgb(30, 30, 30));
            g_.drawAligned(o.name, xPos + 30 + 5, yPos, 2);

            if ((kind == 62 || kind == 58) && gameState.squads.length > 1) {
                gameState.valueBar.drawBar(g_, xPos2 - 30, yPos - 2,
                                               30,
                                               o.findIndex() + gameState.teams[0].skin * 2);
            }

            g_.setColor(Graphics.rgb(60, 100, 200));

            if (o.hasFlag(8)) {
                g_.drawString("修理工", (float) (xPos2 - 10), (float) yPos);
            } else {
                g_.drawString("车手", (float) (xPos2 - 10), (float) yPos);
            }

            yPos += 16 + 4;

            if (o.hasFlag(4)) {
                if (kind == 61 || kind == 74) {
                    g_.setColor(Graphics.rgb(60, 100, 200));
                    g_.drawAligned(formatText("来自<0>", o.style),
                                xPos2, yPos, 2);
                } else {
                    g_.setColor(Graphics.rgb(60, 100, 200));
                    g_.drawString("剩余约期", 120.0F, (float) yPos);

                    g_.setColor(Graphics.rgb(30, 30, 30));

                    g_.drawAligned(formatWithKey("<0>个月", o.fatigue),
                                box[5] - 10, yPos, 4);
                }
            } else {
                g_.setColor(Graphics.rgb(60, 100, 200));

                g_.drawString("  等级", 111.0F, (float) yPos);

                g_.setColor(Graphics.rgb(30, 30, 30));
                g_.drawAligned("Lv." + o.level, box[5] - 10, yPos, 4);
            }

            yPos += 16;

            if (o.hasFlag(8)) {
                g_.setColor(Graphics.rgb(60, 100, 200));
                g_.drawString("  月薪", 111.0F, (float) yPos);

                g_.setColor(Graphics.rgb(30, 30, 30));

                if (kind == 61) {
                    if (gameState.finance.funds[0] < o.maxStamina) {
                        g_.setColor(Graphics.rgb(255, 0, 0));
                    }
                }

                g_.drawAligned(formatAmount("万", o.maxStamina),
                            box[5] - 10, yPos, 4);
            } else if (o.maxStamina < 0) {
                g_.setColor(Graphics.rgb(60, 100, 200));
                g_.drawString("赞助费", 120.0F, (float) yPos);

                g_.setColor(Graphics.rgb(0, 0, 255));
                g_.drawAligned(formatAmount("万", -o.maxStamina),
                            box[5] - 10, yPos, 4);
            } else {
                g_.setColor(Graphics.rgb(60, 100, 200));
                g_.drawString("合约金", 120.0F, (float) yPos);

                g_.setColor(Graphics.rgb(30, 30, 30));

                if (kind == 61) {
                    if (gameState.finance.funds[0] < o.maxStamina) {
                        g_.setColor(Graphics.rgb(255, 0, 0));
                    }
                }

                g_.drawAligned(formatAmount("万", o.maxStamina),
                            box[5] - 10, yPos, 4);
            }

            int yPos2 = box[6] - 32 - 2 - 20;

            // Three stat columns per row.
            for (int m = 0; m < Driver.bonusSteps.length; m++) {
                int t_ = Driver.bonusSteps[m];
                int[] cellX = gameState.gridCell(box[7] + 10, box[5] - 10,
                                               10,
                                               m % 3, 3);
                int cellY = yPos2 + m / 3 * 16;

                int val_ = o.stats[t_];
                if (o.hasFlag(8) && val_ == 0) {
                    continue;
                }

                g_.setColor(Graphics.rgb(60, 100, 200));
                g_.drawString(Driver.skillNames[t_],
                            (float) cellX[0], (float) cellY);

                gameState.drawNumber(g_, 60, val_,
                                     cellX[1], cellY + 2, 4);
            }

            int yPos3 = box[6] - 18;

            if (kind == 58) {
                if (o.hasFlag(8)) {
                    gameState.iconSheet.drawIcon(g_, box[7] + 15, yPos3 - 2, 45);
                    g_.setColor(Graphics.rgb(60, 100, 200));
                    g_.drawAligned("研究数据", 124.0F, yPos3, 4);

                    if (o.isSenior()) {
                        g_.setColor(Graphics.rgb(30, 30, 30));
                        g_.drawAligned("--", 145.0F, yPos3, 4);
                    } else {
                        int val = o.topSpeed();
                        if (val > gameState.finance.thresholds[22]) {
                            gameState.drawNumber(g_, 63, val, 145, yPos3, 4);
                        } else {
                            gameState.drawNumber(g_, 44, val, 145, yPos3, 4);
                        }
                    }

                    g_.setColor(Graphics.rgb(60, 100, 200));
                    g_.drawString("消費", 148.0F, (float) yPos3);
                }
            } else if (kind == 62) {
                g_.setColor(Graphics.rgb(60, 100, 200));
                g_.drawAligned(o.comment, 120.0F, yPos3, 2);
            } else if (kind == 61) {
                g_.setColor(Graphics.rgb(60, 100, 200));
                g_.drawAligned(o.description, 120.0F, yPos3, 2);
            } else if (kind == 74) {
                g_.setColor(Graphics.rgb(60, 100, 200));
                g_.drawAligned("续约费", 110.0F, yPos3, 4);

                int cost = o.getCost();

                g_.setColor(Graphics.rgb(30, 30, 30));
                if (cost > 0 && gameState.finance.funds[0] < cost) {
                    g_.setColor(Graphics.rgb(255, 0, 0));
                }
                g_.drawString(formatAmount("万", cost), 130.0F, (float) yPos3);
            }

            int yPos4 = paddedTop(box[6]);

            g_.setColor(Graphics.rgb(30, 30, 30));
            if (kind == 61) {
                Game.prepareDialog();
                drawText(g_, "雇用", 120, yPos4, 2, true, 10, true);
            } else if (kind == 58) {
                if (o.hasFlag(4)) {
                    Game.prepareDialog();
                    drawText(g_, "训练", 120, yPos4, 2, true, 10, true);
                } else if (o.isSenior()) {
                    g_.drawAligned("正要达到最高等级", 120.0F, yPos4, 2);
                } else {
                    Game.prepareDialog();
                    drawText(g_, "升级", 120, yPos4, 2, true, 10, true);
                }
            } else if (kind == 62) {
                int r = Graphics.rgb(255, 0, 0);
                Game.prepareDialog();
                drawTextAligned(g_, "解雇", 120, yPos4,
                                        true, 10, true, r);
            } else if (kind == 74) {
                int cost = o.getCost();

                g_.setColor(Graphics.rgb(30, 30, 30));
                // A cost of zero or less never greys the button.
                if (cost > 0 && gameState.finance.funds[0] < cost) {
                    g_.setColor(Graphics.rgb(128, 128, 128));
                }

                boolean btnSel = cursor == 0;

                boolean btnPressed = cursor == 0;

                Game.setFocus(0);
                drawText(g_, "再次签约", 70, yPos4, 2, btnSel, 5, btnPressed);

                g_.setColor(Graphics.rgb(30, 30, 30));

                btnSel = cursor == 1;

                btnPressed = cursor == 1;

                Game.setFocus(1);
                drawText(g_, "解除签约", 170, yPos4, 2, btnSel, 5, btnPressed);
            }
        } else if (kind == 64) {
            String[] period = {"月", "年"};

            // The three tab-separated values fill <0>, <1> and <2>; cursor2 0 gives "月", page 1 of
            // 2. cursor2 must be 0 or 1 to index period.
            String title = formatText("收支报告(<0>) <1>/<2>", new StringBuilder(String.valueOf(period[cursor2])).append("\t").append(cursor2 + 1).append("\t").append(2).toString());

            int[] box = drawBox(g_, 218, 170, title, 8, 24, 21, 7);

            int xPos = box[7];
            int y_ = adjust(box[4]);

            g_.setColor(Graphics.rgb(60, 100, 200));
            g_.drawString("收入", (float) (xPos + 83), (float) y_);
            g_.drawString("支出", (float) (xPos + 156), (float) y_);

            int yPos = box[4];

            long[][] finance = gameState.statTables[cursor2];

            long totalIn = 0L;
            long totalOut = 0L;

            // Six categories, 0 through 5 inclusive. Totals include every category even when its
            // flags hide that column.
            for (int idx = 0; idx <= 5; idx++) {
                int yPos2 = yPos + 9 + idx * 16;

                String label = Game.categoryNames[idx];

                long in_ = finance[0][idx];
                long out = finance[1][idx];

                totalIn += in_;
                totalOut += out;

                g_.setColor(Graphics.rgb(60, 100, 200));
                g_.drawAligned(label, xPos + 53, yPos2, 4);

                // Flag bit 1 shows the income column; bit 2, tested below, shows the expense
                // column.
                if (Bits.isSet(Game.categoryFlags[idx], 1)) {
                    g_.setColor(Graphics.rgb(30, 30, 230));
                    g_.drawAligned(formatAmount("万", in_),
                                xPos + 119, yPos2, 4);
                }

                if (Bits.isSet(Game.categoryFlags[idx], 2)) {
                    g_.setColor(Graphics.rgb(230, 30, 30));
                    g_.drawAligned(formatAmount("万", out),
                                xPos + 197, yPos2, 4);
                }

                g_.setColor(Graphics.rgb(240, 240, 255));
                g_.drawLine(xPos + 24, (float) (yPos2 + 12),
                         (float) (box[5] - 6), yPos2 + 12);
            }

            int yPos2 = paddedTop(box[6]);

            g_.setColor(Graphics.rgb(30, 30, 30));

            g_.drawAligned("合计", xPos + 53, yPos2, 4);

            g_.setColor(Graphics.rgb(30, 30, 230));

            g_.drawAligned(formatAmount("万", totalIn),
                        xPos + 119, yPos2, 4);

            g_.setColor(Graphics.rgb(230, 30, 30));

            g_.drawAligned(formatAmount("万", totalOut), xPos + 197, yPos2, 4);
        } else if (kind == 65) {
            Driver o = gameState.drivers[car.carIndex];

            // Boost mode adds a 16 px row for the prompt; the same h enlarges the box and shifts
            // the lower rows.
            int h = boostMode == 1 ? 16 : 0;

            int[] box = drawBox(g_, 202, h + 155,
                                    formatText("<0> 行驶中", o.name),
                                    8, 8, h + 58, 4);

            int xPos = box[7];
            // The clip keeps the sky, track and car inside the frame; the corner icons after
            // resetClip are drawn outside it.
            g_.setClip((float) (box[7] + 2), (float) (box[4] + 2),
                     (float) (box[5] - box[7] - 4),
                     (float) (box[6] - box[4] - 4));

            int trackY = box[6] - 45;

            int limitY = box[6] - 40;

            int hh = limitY - box[4];

            // Sky gradient above the track.
            for (int y_ = box[4]; y_ < limitY; y_++) {
                // Each line blends from rgb(107, 224, 255) at the top toward rgb(229, 251, 255) at
                // limitY, over hh lines.
                g_.setColor(Graphics.rgb(Easing.interpolate(107, 229, hh, y_ - box[4], 0), Easing.interpolate(224, 251, hh, y_ - box[4], 0), Easing.interpolate(255, 255, hh, y_ - box[4], 0)));
                g_.drawLine(box[7], y_, box[5], y_);
            }

            // Tiles repeat every 60 px, so only trackScroll % 60 matters for the start: with
            // trackScroll 75 the first tile starts 45 px left of xPos.
            for (int x = xPos - 30 - trackScroll % 60; x < box[5]; x += 60) {
                gameState.tileSets[1].draw(g_, x, trackY, 0, 8);
                gameState.tileSets[1].draw(g_, x + 30, trackY + 15, 0, 0);
                gameState.tileSets[1].draw(g_, x, trackY + 30, 0, 0);
                gameState.tileSets[0].draw(g_, x, trackY,
                                                   gameState.tileInfo[25].index, 7);
            }

            // teamIndex serves as the car's distance driven in this view; it grows by 13 after
            // each draw.
            int pos = box[7] - 30 + teamIndex - trackScroll;

            int y = trackY + 39;

            int tint = o.pendingCourse != 4 ? 16 : 0;

            gameState.drawCarSprite(g_, pos, y,
                                        car.stats.getModel(), 1,
                                        car.lapsToGo,
                                        car.carIndex, animFrame,
                                        car.stats.getLevel(), 2,
                                        tint);

            if (cursor2 == 4) {
                // Phases 0..3 map to overlay frames 4, 2, 3, 5; any other phase passes -1.
                int frame = phase == 0
                                ? 4
                                : phase == 1
                                ? 2
                                : phase == 2
                                ? 3
                                : phase == 3
                                ? 5
                                : -1;

                gameState.drawOverlay(g_,
                                          pos,
                                          y - 30, frame, 1);
            }

            // When pendingCourse is 4, overlay 21 shows on the first slot for progress 13 through
            // 41.
            if (o.pendingCourse == 4 && cursor2 == 0 && 12 < progress && progress < 42) {
                gameState.drawOverlay(g_,
                                          pos, y - 30, 21, 1);
            }

            if (cursor2 == 4 && progress > 20) {
                g_.setColor(Graphics.rgb(255, 255, 255));
                // selectedIndex is formatted as a race time.
                g_.drawOutlined(Game.formatTime(selectedIndex),
                            120.0F,
                            y - 23, Graphics.rgb(0, 0, 255), 2);
            }

            g_.setColor(Graphics.rgb(255, 255, 255));
            g_.drawOutlined("最好时间",
                        box[5] - 5 - 56,
                        box[4] + 5, Graphics.rgb(60, 100, 200), 4);

            // A bestTime of -1 means no time yet, shown as dashes.
            String time = bestTime != -1 ? Game.formatTime(bestTime)
                                             : "--:--:--";

            g_.setColor(Graphics.rgb(255, 255, 255));
            g_.drawOutlined(time, box[5] - 5,
                        box[4] + 5, Graphics.rgb(30, 30, 30), 4);

            g_.resetClip();

            gameState.iconSheet.drawIcon(g_, box[7] + 2, box[4] + 2, 2, 4);

            gameState.iconSheet.drawIcon(g_, box[5] - 4, box[4] + 2, 2, 5);

            // This is advanced after drawing, so the new position shows on the next frame.
            teamIndex += 13;

            int logoX = box[7] + (box[5] - box[7]) / 2;

            // Scroll the track once the car passes the middle of the panel.
            if (logoX - 40 < teamIndex) {
                if (cursor2 < 4 || 10 > progress) {
                    trackScroll = teamIndex - (logoX - 40);
                }
            }

            int yPos = paddedTop(box[6]);

            if (boostMode == 1) {
                if (cursor2 < 3 || cursor2 == 3 && progress < 10) {
                    if (o.pendingCourse == 4) {
                        g_.setColor(Graphics.rgb(60, 100, 200));
                        g_.drawAligned("斗志燃起来了!!", 120.0F,
                                    yPos, 2);
                    } else {
                        g_.setColor(Graphics.rgb(60, 100, 200));
                        Game.prepareDialog();
                        drawText(g_, "燃烧斗志增加奖励", 120, yPos, 2,
                                     true,
                                     5, false);
                    }
                }

                yPos += h;
            }

            g_.setColor(Graphics.rgb(60, 100, 200));
            g_.drawString("赛车性能",
                        (float) (box[7] + 5 + 3),
                        (float) (yPos + 16));

            g_.drawString(" 奖励", (float) (box[7] + 5),
                        (float) (yPos + 32));

            int[] parts = new int[] { 0, 1, 2 };

            for (int m = 0; m < parts.length; m++) {
                int[] cellX = gameState.gridCell(box[7] + 60, box[5],
                                                   0, m, parts.length);

                int midX = cellX[0] + (cellX[1] - cellX[0]) / 2;

                int y_ = yPos + 1 + 16;

                g_.setColor(Graphics.rgb(60, 100, 200));

                g_.drawAligned(Part.longNames[parts[m]],
                            midX, yPos, 2);

                g_.setColor(Graphics.rgb(30, 30, 30));

                gameState.drawNumber(g_, 60, car.stats.computeStat(parts[m], true, false),
                                     midX, y_ + 2, 2);

                y_ += 16;

                int value = ids[m];

                gameState.iconSheet.drawIcon(g_, midX - 21, y_, 24, 11);

                // Slots below cursor2 are settled and show the real value ids[m]. focusState[m]
                // counts frames: 0..4 rise 5 px, 5..9 come back, 10 and up rest, and that is when
                // the marker may appear.
                if (m < cursor2) {
                    // Settled value bounces into place.
                    int s = focusState[m] < 5
                              ? Easing.interpolate(y_, y_ - 5, 5, focusState[m], 80)
                              : Easing.interpolate(y_ - 5, y_, 5, focusState[m] - 5, -80);

                    gameState.drawNumber(g_, 24, value, midX, s, 2);

                    // The marker needs thresholds[m + 42] to be set (above zero) and exceeded by
                    // the value.
                    if (focusState[m] >= 10
                            && gameState.finance.thresholds[m + 42] > 0
                            && gameState.finance.thresholds[m + 42] < value) {
                        gameState.iconSheet.drawIcon(g_, midX - 11,
                                                         s + 12, 64, 0);
                    }

                    // This grows on every frame, so the bounce plays once and the counter then
                    // stays past 10.
                    focusState[m]++;
                } else {
                    // Still rolling: show a random value in the slot's range.
                    int lo = this.slots[m][0];

                    // hi is the width of the slot's range (slots[m][1] - slots[m][0]), not its
                    // upper end.
                    int hi = this.slots[m][1] - this.slots[m][0];

                    int range;
                    int rhs;

                    // For a range narrower than 5, the roll centers on the real value.
                    if (hi < 5) {
                        range = value - 2 + Game.randomInt(3);

                        rhs = 5;
                    } else {
                        int b1 = Game.randomInt(hi / 5, 10);

                        // Capping b1 at lo keeps range = lo - b1 from going negative.
                        if (lo < b1) {
                            b1 = lo;
                        }

                        range = lo - b1;

                        rhs = b1 + hi;
                    }

                    // Progress 13, 14 and 15 nudge the first slot's number by +1, +2 and -1 px as
                    // a shake.
                    if (o.pendingCourse == 4 && cursor2 == 0 && 12 < progress) {
                        if (progress == 13) {
                            y_ += 1;
                        }
                        if (progress == 14) {
                            y_ += 2;
                        }
                        if (progress == 15) {
                            y_ -= 1;
                        }
                    }

                    int shown = Game.randomInt(rhs) + range;

                    // A roll below half the real value is lifted by that half: with ids[m] = 40, a
                    // roll of 12 shows as 32.
                    if (shown < ids[m] / 2) {
                        shown += ids[m] / 2;
                    }

                    gameState.drawNumber(g_, 24, shown, midX,
                                             y_, 2);
                }
            }

            if (cursor2 == 4 && progress > 20) {
                // Blinks in 12-frame steps: progress 21..31 shows, 32..43 hides, 44..55 shows.
                if ((progress - 20) / 12 % 2 == 0) {
                    gameState.iconSheet.drawIcon(g_, box[1] - 12, box[2] - 8, 5, 2);
                }
            }

            Frames.setFrame(4);

        } else if (kind == 66) {
            int[] box = drawBox(g_, 232, 162,
                                    variant == 0
                                    ? "赞助金 " + "上半期"
                                    : "赞助金 " + "下半期",
                                    8, 8, 21, 4);

            int xPos = box[7] + 5;
            int xPos2 = box[5] - 5 - 52 + 3;
            int xPos3 = xPos2 - 52;

            int yPos = box[4] + 6;

            g_.setColor(Graphics.rgb(60, 100, 200));
            g_.drawAligned("赞助", box[7] + (xPos3 - box[7]) / 2, yPos, 2);

            if (cursor2 == 0) {
                g_.drawAligned("基础费", (xPos2 - xPos3) / 2 + xPos3, yPos, 2);
                g_.drawAligned("奖励", (box[5] - xPos2) / 2 + xPos2, yPos, 2);
            } else {
                g_.drawAligned("评价", xPos2, yPos, 2);
            }

            yPos += 14;

            g_.setColor(Graphics.rgb(153, 153, 153));
            g_.drawLine(box[7] + 2, yPos, box[5] - 3, yPos);

            int yPos2 = yPos + 5;

            // slots and animCounters need one row per active id plus one more for the total row at
            // index activeIds.size().
            for (int m = 0; m < gameState.activeIds.size(); m++) {
                int id = ((Integer) gameState.activeIds.elementAt(m)).intValue();

                Industry target = gameState.industries[id];

                // A negative slots[m][0] hides the sponsor name in the fee view; the rating view
                // always shows it.
                if (cursor2 == 1 || this.slots[m][0] >= 0) {
                    gameState.iconSheet.drawIcon(g_, xPos, yPos2 - 2,
                                                     8, target.iconId);

                    g_.setColor(Graphics.rgb(30, 30, 30));
                    g_.drawString(target.title,
                                (float) (xPos + 20), (float) yPos2);
                }

                if (cursor2 == 0) {
                    if (this.slots[m][1] >= 0) {
                        int val_ = box[5] - 5 - 52;

                        // Amounts of 10000 or more are nudged 2 px right.
                        if (this.slots[m][1] >= 10000) {
                            val_ += 2;
                        }
                        g_.setColor(Graphics.rgb(30, 30, 30));

                        g_.drawAligned(formatAmount("万", this.slots[m][1]),
                                    val_ + Easing.interpolate(-1, 0, 1, animCounters[m][1]++, 0),
                                    yPos2, 4);
                    }

                    if (this.slots[m][2] >= 0) {
                        int val_ = box[5] - 5;

                        if (this.slots[m][2] >= 10000) {
                            val_ += 2;
                        }
                        g_.setColor(Graphics.rgb(30, 30, 30));

                        g_.drawAligned(formatAmount("万",
                                              this.slots[m][2]),
                                    val_ + Easing.interpolate(-1, 0, 1, animCounters[m][2]++, 0),
                                    yPos2, 4);
                    }
                } else {
                    gameState.iconSheet.drawIcon(g_,
                                                     xPos3 + 4,
                                                     yPos2 + 1, 66, 2);

                    Game.drawProgress(g_, xPos3 + 4,
                                             yPos2 + 1,
                                             gameState.iconSheet.tiles[66],
                                             gameState.iconSheet.frame, 3,
                                             target.demand * 1000 / target.getUpgradeCost(), 1000);

                    if (this.slots[m][0] > 0) {
                        g_.setColor(Graphics.rgb(0, 0, 255));
                        g_.drawString("+" + this.slots[m][0],
                                    (float) (box[5] - 5 - 24), (float) yPos2);
                    } else {
                        // The 12 px clip makes the value slide up into the row from below; it
                        // starts once the counter passes 8, rising as v1 grows toward 12.
                        g_.setClip(0.0F, yPos2, 240.0F, 12.0F);

                        if (animCounters[m][0] > 8) {
                            int v1 = Game.clampValue(animCounters[m][0] - 8, 12);

                            // Below the upgrade cost the demand number is shown; at or above it,
                            // icon 58 takes its place.
                            if (target.demand < target.getUpgradeCost()) {
                                g_.setColor(Graphics.rgb(30, 30, 30));
                                g_.drawAligned(String.valueOf(target.demand),
                                            box[5] - 5, yPos2 + 12 - v1, 4);
                            } else {
                                gameState.iconSheet.drawIcon(g_,
                                                                 box[5] - 30,
                                                                 yPos2 + 12 - v1 + 2,
                                                                 58);
                            }
                        }

                        g_.resetClip();
                    }
                }

                yPos2 += 18;
            }

            int yPos3 = box[6] - 3 - 18;

            g_.setColor(Graphics.rgb(153, 153, 153));

            g_.drawLine(xPos3, box[4] + 2, xPos3,
                     box[6] - 3);

            if (cursor2 == 0) {
                g_.drawLine(xPos2, box[4] + 2, xPos2, yPos3);
            }

            g_.drawLine(box[7] + 2, yPos3, box[5] - 3, yPos3);

            int yPos4 = box[6] - 17;

            g_.setColor(Graphics.rgb(60, 100, 200));

            g_.drawAligned("合计", box[7] + (xPos3 - box[7]) / 2, yPos4, 2);

            // The total row uses the same rule as the others: it is hidden in the fee view while
            // its first field is negative.
            if (cursor2 == 1 || this.slots[gameState.activeIds.size()][0] >= 0) {
                g_.setColor(Graphics.rgb(30, 30, 30));

                g_.drawAligned(formatAmount("万",
                                      this.slots[gameState.activeIds.size()][0]),
                            (box[5] - xPos3) / 2 +
                            xPos3,
                            yPos4 + Easing.interpolate(-2, 0, 1,
                                          animCounters[gameState.activeIds.size()][2]++,
                                          0),
                            2);

            }

            if (cursor2 == 0) {
                // The button shows only when the cursor is past every row.
                if (cursor >= slots.length) {
                    int y = paddedTop(box[6]);

                    Game.prepareDialog();
                    drawText(g_, "接受", 120, y, 2, true, 10, true);
                }
            } else {
                if (cursor >= slots.length) {
                    int y = paddedTop(box[6]);

                    Game.prepareDialog();
                    drawText(g_, "了解", 120, y, 2, true, 10, true);
                }
            }

        } else if (kind == 67) {
            Creature part = gameState.partTable[variant];

            int[] box = drawBox(g_, 218, 186,
                                    formatText("<0> 部件", part.modelName),
                                    8, 8, 21, 4);

            int xPos = box[7] + 10;

            int yPos = box[4] + 8;

            int xPos7 = box[5] - 5 - 21 - 50;
            int xPos8 = box[5] - 5 - 21;

            g_.setColor(Graphics.rgb(60, 100, 200));

            g_.drawString("部件", (float) (box[7] + 10), (float) yPos);

            g_.drawAligned("性能比",
                        xPos7, yPos, 2);

            g_.drawAligned("难易度",
                        xPos8, yPos, 2);

            yPos += 13;

            g_.setColor(Graphics.rgb(153, 153, 153));
            g_.drawLine(box[7] + 2 + 5, yPos,
                     box[5] - 3 - 5, yPos);

            int y = yPos + 6;

            // Always four row heights: y advances even when the part has fewer equipment entries,
            // so the rows below stay in place.
            for (int m = 0; m < 4; m++) {
                if (m < part.equipment.length) {
                    int xPos9 = xPos + 24 - 4;

                    if (m == cursor) {
                        g_.setColor(Game.highlight);
                        g_.fillRect(xPos9, y - 1,
                                 box[5] - 10 - xPos9 + 1, 14.0F);
                    }

                    Frames.drawFrame(g_, 3,
                                         xPos9, y - 1 - 2,
                                         box[5] - 10 - xPos9 + 1, 18,
                                         0x20000 | m);

                    // slots[m][0] == -1 is an empty slot; focusState may be null, and when set,
                    // [0] is the row to mark and [1] the icon frame.
                    if (this.slots[m][0] == -1) {
                        gameState.iconSheet.drawIcon(g_,
                                                         xPos, y - 2,
                                                         8, 18);

                        if (focusState != null && focusState[0] == m) {
                            gameState.iconSheet.drawIcon(g_,
                                                             xPos + 8, y - 2 + 8,
                                                             47, focusState[1]);
                        }

                        g_.setColor(Graphics.rgb(30, 30, 30));
                        g_.drawString("------------", (float) (xPos + 24), (float) y);
                    } else {
                        PartData pd = gameState.partData[this.slots[m][0]];

                        gameState.iconSheet.drawIcon(g_, xPos, y - 2,
                                                         8, pd.getBasePrice());

                        // slots[m][1] == 1 marks a chosen part: darker text and a tier column
                        // instead of the percentage.
                        if (this.slots[m][1] == 1) {
                            g_.setColor(Graphics.rgb(30, 30, 30));
                        } else {
                            g_.setColor(Graphics.rgb(128, 128, 128));
                        }

                        g_.drawString(pd.getDisplayName(), (float) (xPos + 24), (float) y);

                        if (this.slots[m][1] == 1) {
                            if (teamIndex == -1) {
                                g_.drawAligned("？", xPos8, y, 2);
                            } else {
                                g_.drawAligned(Squad.groupNames[gameState.squads[teamIndex].getTier(pd.rating, false)],
                                            xPos8, y, 2);
                            }
                        } else if (part.equipment[m][4] == 0) {
                            g_.drawAligned("开发中", (xPos8 - xPos7) / 2 + xPos7, y, 2);
                        } else {
                            // equipment[m][3] is a percentage of 100: 115 shows "+15%", 90 shows
                            // "-10%", 100 shows "+0%".
                            int v_ = part.equipment[m][3] - 100;
                            String per = v_ < 0 ? "" : "+";

                            g_.drawAligned(per + v_ + "%", xPos7 + 6, y, 2);
                        }
                    }

                    if (m == cursor) {
                        gameState.iconSheet.drawIcon(g_,
                                                         box[7], y + 6, 1);
                    }
                }

                y += 18;
            }

            yPos = y + 2;

            g_.setColor(Graphics.rgb(153, 153, 153));
            g_.drawLine(box[7] + 2 + 5, yPos,
                     box[5] - 3 - 5, yPos);

            yPos += 6;

            g_.setColor(Graphics.rgb(60, 100, 200));

            g_.drawString("工作者", (float) (box[7] + 10), (float) yPos);

            g_.setColor(Graphics.rgb(30, 30, 30));

            // teamIndex -1 means no team is assigned: dashes here, "？" tiers, no strength and a
            // greyed start button.
            if (teamIndex == -1) {
                boolean qgoc = cursor == slots.length;
                boolean qgoc2 = cursor == slots.length;

                // Focus ids follow the cursor layout: 0..slots.length-1 are part rows,
                // slots.length is this worker row and slots.length + 1 is the start button.
                Game.setFocus(slots.length);

                drawText(g_, "-----------", box[5] - 10, yPos,
                             4, qgoc, 1, qgoc2);
            } else {
                String ley = gameState.squads[teamIndex].getGroupName(true);

                if (gameState.squads[teamIndex].findTopMember() != -1) {
                    ley += " - " + gameState.drivers[gameState.squads[teamIndex].findTopMember()].name;
                }

                boolean qgoc = cursor == slots.length;
                boolean qgoc2 = cursor == slots.length;

                Game.setFocus(slots.length);

                drawText(g_, ley, box[5] - 10, yPos,
                             4, qgoc, 1, qgoc2);
            }

            yPos += 16;

            g_.setColor(Graphics.rgb(60, 100, 200));

            g_.drawString("开发费", (float) (box[7] + 10), (float) yPos);

            int costSum = 0;

            int count = 0;
            // Only chosen, non-empty slots add to the cost and count.
            for (int m = 0; m < slots.length; m++) {
                if (this.slots[m][1] == 1 && this.slots[m][0] != -1) {
                    count++;

                    costSum += gameState.partData[this.slots[m][0]].devCost;
                }
            }

            g_.setColor(Graphics.rgb(30, 30, 30));

            if (costSum > 0) {
                if (gameState.finance.funds[0] < costSum) {
                    g_.setColor(Graphics.rgb(255, 0, 0));
                }
            }

            g_.drawAligned(formatAmount("万", costSum),
                        135.0F, yPos, 4);

            g_.setColor(Graphics.rgb(60, 100, 200));

            g_.drawAligned("技术力", box[5] - 10 - 24 - 5, yPos, 4);

            g_.setColor(Graphics.rgb(30, 30, 30));

            if (teamIndex != -1) {
                g_.drawAligned(String.valueOf(gameState.squads[teamIndex].getStrength(8)),
                            box[5] - 10, yPos, 4);
            }

            int yPos2 = paddedTop(box[6]);

            // The start button is grey when funds fall short, nothing is chosen, or no team is
            // assigned.
            if (costSum > 0 && gameState.finance.funds[0] < costSum ||
                count == 0 || teamIndex == -1) {
                g_.setColor(Graphics.rgb(128, 128, 128));
            }

            boolean btnSel = cursor == slots.length + 1;

            boolean btnPressed = cursor == slots.length + 1;

            Game.setFocus(slots.length + 1);
            drawText(g_, "开始开发", 120, yPos2, 2, btnSel, 1, btnPressed);
        } else {
            drawMode(g_);
        }
    }
}
