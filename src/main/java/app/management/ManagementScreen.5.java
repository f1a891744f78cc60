package app.management;

import app.cup.Car;
import app.cup.CupDefinition;
import app.cup.Driver;
import app.cup.Item;
import app.cup.Part;
import app.cup.Team;
import app.cup.Trainee;
import app.game.Game;
import app.frames.Frames;
import app.race.Creature;
import app.race.Squad;
import java.util.Vector;

import ralrarex.android.assets.Icons;
import ralrarex.android.resource.Bits;
import ralrarex.android.resource.StringUtils;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextPanel;

public final class ManagementScreen extends GameScreen {
    private int scrollOffset;
    private int animFrame;
    private int[][] choices;
    private int amount;
    private int phase;
    private Trainee engineer;
    private Car handler;
    private Part pendingPartner;
    private int[] counts;
    private int[] values;
    private int[] entryIds;
    private int[] counters;
    private String[] names;
    public int teamIndex;
    public int cursor2;
    public int[] ids;
    public int[][] slots;
    public Vector entries;
    public int targetId;
    public int option;
    public int kind;
    private int cursor;
    private int originX;
    private int offsetY;

    private void drawPanel2(Graphics g) {
        if (kind == 31 || kind == 78) {
            CupDefinition drive;
            Part part;
            if (kind == 31) {
                // Kind 31 picks the part and the drive through the two stored choices in values.
                // Kind 78 picks the part by cursor2 and supplies no drive.
                part = this.gameState.parts[this.ids[values[0]]];
                drive = this.gameState.cups[this.counts[values[1]]];
            } else {
                part = this.gameState.parts[this.ids[cursor2]];
                drive = null;
            }
            // page 0 shows the car type, page 1 the drive type
            int page = phase / 2;
            String title;
            int driveId;
            String description;
            String name;
            int[] options;
            if (page == 0) {
                title = "车型选择";
                String partName = part.getName();
                String partDescription = part.description;
                int[] partIds = this.ids;
                if (kind == 78) {
                    title = "选择继承车型";
                }
                driveId = -1;
                description = partDescription;
                name = partName;
                options = partIds;
            } else if (page == 1) {
                title = "选择驱动方式";
                String driveName = drive.name;
                String driveDescription = drive.description;
                int[] driveIds = this.counts;
                driveId = drive.id;
                description = driveDescription;
                name = driveName;
                options = driveIds;
            } else {
                driveId = -1;
                description = "";
                name = "";
                options = null;
                title = "";
            }

            int lineCount;
            if (options != null) {
                if (kind == 78) {
                    // The counter in the title is 1-based. Kind 78 counts by cursor2, kind 31 by
                    // the choice for the current page.
                    title = new StringBuilder(String.valueOf(title)).append(" ").append(cursor2 + 1).append("/")
                            .append(options.length).toString();
                } else {
                    title = new StringBuilder(String.valueOf(title)).append(" ").append(values[page] + 1).append("/")
                            .append(options.length).toString();
                }
                // The box is taller when there is more than one option to page through.
                lineCount = options.length > 1 ? 7 : 4;
            } else {
                lineCount = 4;
            }
            // In the returned array, index 4 is the top, 5 the right, 6 the bottom and 7 the left
            // edge used below.
            int[] box = this.drawBox(g, 218, 186, title, 8, 24, 21, lineCount);
            int left = box[7] + 10;
            int headerY = titleY(box[4]);
            g.setColor(Graphics.rgb(60, 100, 200));
            if (page == 0) {
                g.drawString("车型", (float) (left - 5), (float) headerY);
            } else {
                g.drawString("驱动", (float) (left - 5), (float) headerY);
            }

            g.setColor(Graphics.rgb(30, 30, 30));
            g.drawString(name, 100.0F, headerY, 2);
            this.gameState.sprites.draw(g, box[5] - 70, headerY, 50);
            this.gameState.sprites.draw(g, box[5] - 50, headerY, 35, part.upgradeLevel);
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("等级", box[5] - 17, headerY, 4);
            this.gameState.sprites.draw(g, box[5] - 13, headerY, 34, part.rank);
            int top = box[4] + 4;
            if (page == 0) {
                if (kind == 31) {
                    // Kind 31 colours the preview with the first owner's colour; kind 78 passes
                    // targetId instead.
                    this.gameState.drawPartCell(g, left + 20, top + 32, part, 3, this.gameState.owners[0].color, -1, animFrame);
                } else {
                    this.gameState.drawPartCell(g, left + 20, top + 32, part, 3, targetId, -1, animFrame);
                }
            } else if (page == 1) {
                this.gameState.toggles.draw(g, left + 8, top + 2, 18, drive.id);
            }

            // The description starts 55 px into the content, just right of the divider at left +
            // 50.
            int textX = left + 50 + 10 - 5;
            g.setColor(Graphics.rgb(60, 100, 200));
            TextPanel.drawWrapped(g, description, textX, top, box[5] - 5 - textX, 44.0F, Graphics.rgb(60, 100, 200), 4);
            int lineY = top + 45;
            g.setColor(Graphics.rgb(153, 153, 153));
            g.drawLine(box[7] + 2, lineY, box[5] - 3, lineY);
            g.drawLine(left + 50, box[4] + 2, left + 50, box[6] - 3);
            int rowY = lineY + 5;
            int columnX = left + 50;

            int[] leftStats = new int[] {3, 0, 1, 2};
            for (int i = 0; i < leftStats.length; ++i) {
                int itemY = rowY + i * 17;
                int stat = leftStats[i];
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(Part.statLabels[stat], (float) (box[7] + 10), (float) itemY);
                // Stat -1 is the base with no drive applied. On page 0, driveId is -1, so base
                // equals value and no colour or arrow is drawn. The comparison only matters on
                // page 1.
                int base = part.stat(-1, stat);
                int value = part.stat(driveId, stat);
                g.setColor(Graphics.rgb(30, 30, 30));
                if (base < value) {
                    g.setColor(Graphics.rgb(0, 0, 200));
                } else if (base > value) {
                    g.setColor(Graphics.rgb(200, 0, 0));
                }

                g.drawString(String.valueOf(value), columnX - 4, itemY, 4);

                if (base < value) {
                    this.gameState.sprites.draw(g, columnX - 3, itemY, 24, 11);
                } else if (base > value) {
                    this.gameState.sprites.draw(g, columnX - 3, itemY, 25, 11);
                }
            }

            int[] rightStats = new int[] {4, 5, 6, 11, 12, 13};
            for (int i = 0; i < rightStats.length; ++i) {
                // The right block is two columns of three rows. Column 0's right edge and column
                // 1's left edge are each pulled in 6 px to leave a gap between them.
                int[] cell = this.gameState.layoutCell(columnX + 10, box[5] - 10, 10, i / 3, 2);
                if (i / 3 == 0) {
                    cell[1] -= 6;
                } else {
                    cell[0] -= 6;
                }

                int itemY = rowY + i % 3 * 17;
                int stat = rightStats[i];
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(Part.statLabels[stat], (float) cell[0], (float) itemY);
                int base = part.stat(-1, stat);
                int value = part.stat(driveId, stat);
                // On page 1 the right column shows only up or down arrows. On page 0 it shows
                // values: stat 4 as a number, the others as rank labels through rankIndex.
                if (page == 1) {
                    if (base < value) {
                        this.gameState.sprites.draw(g, cell[1] - 10, itemY, 24, 11);
                    } else if (base > value) {
                        this.gameState.sprites.draw(g, cell[1] - 10, itemY, 25, 11);
                    }
                } else if (stat == 4) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    if (base < value) {
                        g.setColor(Graphics.rgb(0, 0, 255));
                    } else if (base > value) {
                        g.setColor(Graphics.rgb(255, 0, 0));
                    }

                    g.drawString(String.valueOf(value), cell[1], itemY, 4);
                } else {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    if (base < value) {
                        g.setColor(Graphics.rgb(0, 0, 255));
                    } else if (base > value) {
                        g.setColor(Graphics.rgb(255, 0, 0));
                    }

                    g.drawString(Game.rankLabels[Game.rankIndex(value)], cell[1], itemY, 4);
                }
            }

            // 51 is three 17 px rows, so this rule sits just under the third right-hand row.
            int costLineY = rowY + 51 - 2;
            g.setColor(Graphics.rgb(153, 153, 153));
            g.drawLine(columnX, costLineY, box[5] - 3, costLineY);
            int costY = costLineY + 4;
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("开发费", (float) (columnX + 10), (float) costY);
            int cost = part.stat(driveId, 14);
            g.setColor(Graphics.rgb(30, 30, 30));
            // Only kind 31 checks the cost against the player's funds and turns it red when they
            // are short.
            if (kind == 31 && this.gameState.vars.money[0] < cost) {
                g.setColor(Graphics.rgb(255, 0, 0));
            }

            g.drawString(formatAmount("\u4e07", (long) cost), box[5] - 10, costY, 4);
            int footerY = adjust(box[6]);
            g.setColor(Graphics.rgb(30, 30, 30));
            if (kind == 78) {
                // Clears any button id left by earlier cells so the footer text is drawn without
                // it.
                Game.clearButtonId();
                drawText(g, "设定", 120, footerY, 2, true, 10, true);
            } else {
                Game.clearButtonId();
                drawText(g, "进入下一步", 120, footerY, 2, true, 10, true);
            }
        } else if (kind == 32 || kind == 79) {
            int[] box = this.drawPagedBox(g, 218, 186, kind == 32 ? "部件设置" : "设置继承部件", 24, 21, 80, cursor2, this.slots.length);
            int left = box[7] + 10;
            int[] slot = this.slots[cursor2];
            Car target = targetId != -1 ? this.gameState.cars[targetId] : null;
            // Each slot list keeps its own cursor in values. The cursor field is reloaded from it
            // on every draw, so switching slot lists restores that list's position.
            cursor = this.values[cursor2];
            // The id base passed here matches the one OR-ed with the row index for the row buttons
            // below.
            this.drawTinted(g, box, slot.length, 5, 0x110000 | cursor);
            int headerY = titleY(box[4]);
            g.setColor(Graphics.rgb(60, 100, 200));
            if (this.ids[cursor2] != -1) {
                Item item = this.gameState.items[this.ids[cursor2]];
                this.gameState.sprites.draw(g, box[7], headerY - 2, 8, item.icon);
                g.drawString(item.name, (float) (box[7] + 20), (float) headerY);
            }

            this.gameState.sprites.draw(g, box[5] - 58 - 36, headerY, 50);
            g.drawString("等级", box[5] - 55, headerY, 4);
            g.drawString("費用", box[5] - 10, headerY, 4);
            int rowY = box[4] + 7;

            // Only five rows are drawn, starting at scrollOffset, 16 px apart.
            for (int i = this.scrollOffset; i < this.scrollOffset + 5 && i < slot.length; ++i) {
                Car car = slot[i] != -1 ? this.gameState.cars[slot[i]] : null;
                int rowX = left + 20;
                if (kind == 32) {
                    // Fill order matters. The target row is drawn first, then rows of the same
                    // category that are active, then the cursor row last so it always shows on
                    // top.
                    if (target != null && car != null && car.id == target.id) {
                        g.setColor(Graphics.rgb(200, 255, 255));
                        g.fillRect(rowX, rowY - 1, box[5] - 10 - rowX + 1, 14.0F);
                    }

                    if (target != null && car != null && car.category == target.category && car.isActive()) {
                        g.setColor(Graphics.rgb(200, 255, 200));
                        g.fillRect(rowX, rowY - 1, box[5] - 10 - rowX + 1, 14.0F);
                    }
                }

                if (cursor == i) {
                    g.setColor(Graphics.rgb(255, 153, 0));
                    g.fillRect(rowX, rowY - 1, box[5] - 10 - rowX + 1, 14.0F);
                }

                Frames.drawButton(g, 11, rowX, rowY - 1, box[5] - 10 - rowX + 1, 14, 0x110000 | i, Icons.get(16));
                // A -1 entry in a slot list is the row that removes the fitted part.
                if (car == null) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString("移除部件", box[7] + (box[5] - box[7]) / 2, rowY, 2);
                } else {
                    this.gameState.sprites.draw(g, left, rowY - 2, 8, this.gameState.items[car.category].icon);
                    // Parts that cannot be upgraded show a dash instead of a level sprite.
                    if (car.maxUpgradeLevel == 0) {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString("－", (float) (box[5] - 90), (float) rowY);
                    } else {
                        this.gameState.sprites.draw(g, box[5] - 90, rowY, 35, car.upgradeLevel);
                    }

                    this.gameState.sprites.draw(g, box[5] - 68, rowY, 34, car.rank);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(car.getName(), (float) (left + 25), (float) rowY);
                    g.drawString(formatAmount("\u4e07", (long) car.cost), box[5] - 10, rowY, 4);
                }

                if (cursor == i) {
                    this.gameState.sprites.images[1].draw(g, left - 10, rowY + 6, this.gameState.sprites.texture);
                }

                rowY += 16;
            }

            int lineY = box[6] - 36;
            g.setColor(Graphics.rgb(153, 153, 153));
            g.drawLine(box[7] + 2, lineY, box[5] - 3, lineY);
            int infoY = lineY + 4;
            // A -1 entry yields no selection. The info area is then left empty and the footer
            // offers removal instead.
            Car selected = this.slots[cursor2][cursor] != -1 ? this.gameState.cars[this.slots[cursor2][cursor]] : null;
            if (selected != null) {
                int[] bonuses = selected.getBonuses();
                Vector shown = new Vector();
                // -1 stands for the item name cell
                shown.addElement(new Integer(-1));

                for (int i = 0; i < bonuses.length; ++i) {
                    // A bonus is listed only when it is nonzero and its bonusTable entry has a
                    // nonzero second field.
                    if (bonuses[i] != 0 && Car.bonusTable[i][1] != 0 && bonuses[i] != 0) {
                        shown.addElement(new Integer(i));
                    }
                }

                int columns;
                // The column count depends on how many cells there are. One to three cells share a
                // single row, four cells form a 2×2 grid, and five or more wrap at three per row.
                // The item-name entry (-1) always takes the first cell.
                if (shown.size() == 1) {
                    columns = 1;
                } else if (shown.size() == 2) {
                    columns = 2;
                } else if (shown.size() == 3) {
                    columns = 3;
                } else if (shown.size() == 4) {
                    columns = 2;
                } else {
                    columns = 3;
                }

                for (int i = 0; i < shown.size(); ++i) {
                    int[] cell = this.gameState.layoutCell(box[7] + 10, box[5] - 10, 10, i % columns, columns);
                    int index = ((Integer) shown.elementAt(i)).intValue();
                    int itemY = i / columns * 16 + infoY;
                    if (index == -1) {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        String itemName = selected.getItem().name;
                        int cellLeft = cell[0];
                        g.drawString(itemName, (cell[1] - cell[0]) / 2 + cellLeft, itemY, 2);
                    } else {
                        String label = Car.bonusNames[index];
                        int bonus = bonuses[index];
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString(label, (float) cell[0], (float) itemY);
                        // Estimates the width the bonus needs as the label width plus 6 px per
                        // digit, with 6 px more for a positive value. If that is wider than the
                        // cell, the right edge moves out so the right-aligned number does not
                        // overwrite the label.
                        int width = g.getFont().stringWidth(label) + String.valueOf(bonus).length() * 6;
                        if (bonus > 0) {
                            width += 6;
                        }
                        if (width > cell[1] - cell[0]) {
                            cell[1] = width + cell[0];
                        }

                        g.setColor(Graphics.rgb(30, 30, 30));
                        if (bonus != 0) {
                            if (bonus > 0) {
                                g.setColor(Graphics.rgb(30, 30, 30));
                            } else {
                                g.setColor(Graphics.rgb(255, 0, 0));
                            }
                        }

                        g.drawString(String.valueOf(bonus), cell[1], itemY, 4);
                    }
                }

                // The description only fits when every cell is on the first row, which is three
                // cells or fewer. It is then drawn on the second row, 16 px lower.
                if (selected.description.length() > 0 && shown.size() <= 3) {
                    g.setColor(Graphics.rgb(60, 100, 200));
                    String text = selected.description;
                    infoY += 16;
                    g.drawRichText(text, 120.0F, infoY, 2);
                }
            }

            // The checks run in order. Kind 79 always shows the continue hint. Otherwise the
            // removal row, parts still below max level (showing the experience left), parts at
            // max, and finally parts with no levels at all each get their own hint.
            int footerY = adjust(box[6]);
            g.setColor(Graphics.rgb(60, 100, 200));
            if (kind == 79) {
                g.drawString("点击继续设置", 120.0F, footerY, 2);
            } else if (selected == null) {
                g.drawString("点击移除部件", 120.0F, footerY, 2);
            } else if (selected.upgradeLevel < selected.maxUpgradeLevel) {
                // Experience still needed is nextLevelExp minus the current exp.
                g.drawRichText(formatWithKey("距下次升级还需 <co=30,30,30><0></co> 经验值", selected.nextLevelExp() - selected.exp), 120.0F, footerY, 2);
            } else if (selected.maxUpgradeLevel > 0) {
                g.drawString("该部件已是最高级", 120.0F, footerY, 2);
            } else {
                g.drawString("点击装备部件", 120.0F, footerY, 2);
            }
        } else if (kind == 35 || kind == 37) {
            String title;
            int lineCount;
            if (kind == 35) {
                title = "部件改良 " + (cursor2 + 1) + "/" + this.slots.length;
                lineCount = 7;
            } else if (kind == 37) {
                title = "车型改良";
                lineCount = 4;
            } else {
                title = "";
                lineCount = 4;
            }
            int[] box = this.drawBox(g, 218, 186, title, 8, 24, 21, lineCount);
            int left = box[7] + 10;
            // Kind 37 lists parts from ids using the shared cursor. Kind 35 lists the current
            // slot's cars and takes that slot's stored cursor.
            int[] list = this.ids;
            if (kind == 35) {
                list = this.slots[cursor2];
                cursor = this.values[cursor2];
            }

            if (kind == 35) {
                this.drawTinted(g, box, list.length, 6, 0x110000 | cursor);
            } else {
                this.drawTinted(g, box, list.length, 6, 131072);
            }

            int headerY = titleY(box[4]);
            g.setColor(Graphics.rgb(60, 100, 200));
            if (kind == 37) {
                g.drawString("车型一览", (float) (box[7] + 5), (float) headerY);
            } else if (this.ids[cursor2] == -1) {
                g.drawString("部件一览", (float) (box[7] + 5), (float) headerY);
            } else {
                Item item = this.gameState.items[this.ids[cursor2]];
                this.gameState.sprites.draw(g, box[7], headerY - 2, 8, item.icon);
                g.drawString(item.name, (float) (box[7] + 20), (float) headerY);
            }

            g.drawString("等级", box[5] - 58, headerY, 4);
            g.drawString("改良率", box[5] - 10, headerY, 4);
            int rowY = box[4] + 9;
            // With an empty list the loop draws nothing, so only this message appears.
            if (list.length == 0) {
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString("没有部件", 120.0F, rowY, 2);
            }

            // Six rows fit here, 19 px apart, starting at scrollOffset.
            for (int i = this.scrollOffset; i < this.scrollOffset + 6 && i < list.length; ++i) {
                if (cursor == i) {
                    g.setColor(Graphics.rgb(255, 153, 0));
                    g.fillRect(left - 1, rowY - 2, box[5] - 10 - left + 1, 16.0F);
                }

                if (kind == 35) {
                    Frames.drawButton(g, 11, left - 1, rowY - 2, box[5] - 10 - left + 1, 16, 0x110000 | i, Icons.get(16));
                } else {
                    Frames.drawButton(g, 11, left - 1, rowY - 2, box[5] - 10 - left + 1, 16, 0x20000 | i, Icons.get(16));
                }

                if (kind == 35) {
                    Car car = this.gameState.cars[list[i]];
                    this.gameState.sprites.draw(g, left, rowY - 2, 8, this.gameState.items[car.category].icon);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    // Entries already being improved are greyed out and show a status text instead
                    // of a rate.
                    if (this.gameState.indexOfCar(car.id) != -1) {
                        g.setColor(Graphics.rgb(128, 128, 128));
                    }

                    g.drawString(car.getName(), (float) (left + 25), (float) rowY);
                    this.gameState.sprites.draw(g, box[5] - 70, rowY, 34, car.rank);
                    if (this.gameState.indexOfCar(car.id) == -1) {
                        g.drawString(new StringBuilder(String.valueOf(car.improveRate())).append("%").toString(), box[5] - 10, rowY, 4);
                    } else {
                        g.drawString("改良中", box[5] - 10, rowY, 4);
                    }
                } else {
                    Part part = this.gameState.parts[list[i]];
                    this.gameState.sprites.draw(g, left, rowY - 2, 8, 31);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    if (this.gameState.indexOfPart(part.id) != -1) {
                        g.setColor(Graphics.rgb(128, 128, 128));
                    }

                    g.drawString(part.getName(), (float) (left + 25), (float) rowY);
                    this.gameState.sprites.draw(g, box[5] - 70, rowY, 34, part.rank);
                    if (this.gameState.indexOfPart(part.id) == -1) {
                        g.drawString(new StringBuilder(String.valueOf(part.improveRate())).append("%").toString(), box[5] - 10, rowY, 4);
                    } else {
                        g.drawString("改良中", box[5] - 10, rowY, 4);
                    }
                }

                if (cursor == i) {
                    this.gameState.sprites.images[1].draw(g, left - 10, rowY + 6, this.gameState.sprites.texture);
                }

                rowY += 19;
            }

            int footerY = adjust(box[6]);
            g.setColor(Graphics.rgb(60, 100, 200));
            if (kind == 35) {
                g.drawString("改良会使性能提高", 120.0F, footerY, 2);
            } else if (kind == 37) {
                g.drawString("改良哪种车型呢？", 120.0F, footerY, 2);
            }
        } else if (kind == 43 && scrollOffset == 0 || kind == 46 || kind == 47 || kind == 48 || kind == 51 || kind == 49 || kind == 50) {
            String taskName = null;
            int lineCount;
            String title;
            Squad squad;
            if (kind == 43) {
                squad = this.gameState.squads[teamIndex];
                title = squad.getName();
                // The driver's name is added to the title only when one is assigned.
                if (squad.driverIndex != -1) {
                    title = new StringBuilder(String.valueOf(title)).append(" - ").append(this.gameState.drivers[squad.driverIndex].name).toString();
                }
                lineCount = 4;
            } else if (kind == 51) {
                // The squad source depends on kind: kind 43 uses teamIndex, kind 51 maps cursor2
                // through ids, and the task kinds index squads by cursor2 directly.
                squad = this.gameState.squads[this.ids[cursor2]];
                title = "出场小组 " + (cursor2 + 1) + "/" + this.ids.length;
                lineCount = this.ids.length > 1 ? 7 : 4;
            } else {
                squad = this.gameState.squads[cursor2];
                if (kind == 46) {
                    taskName = "研究";
                } else if (kind == 47) {
                    taskName = "开发";
                } else if (kind == 48) {
                    taskName = "改良";
                } else if (kind == 49) {
                    taskName = "分配";
                } else if (kind == 50) {
                    taskName = "开发";
                }

                title = new StringBuilder(String.valueOf(taskName)).append("小组 ").append(cursor2 + 1)
                        .append("/").append(this.gameState.squads.length).toString();
                lineCount = this.gameState.squads.length > 1 ? 7 : 4;
            }

            int[] box = this.drawBox(g, 218, kind == 47 ? 186 - 18 : 186, title, 8, 8, kind == 43 && scrollOffset == 1 ? 8 : 37, lineCount);
            if (kind == 43) {
                this.drawTinted(g, box, 2, 1, 131072);
            }

            int top = box[4] + 7;
            int frame = this.gameState.frameFor(8, animFrame);
            int memberFrame;
            int memberPose;
            if (squad.isBusy()) {
                // Busy squads animate with pose 14, alternating frames 4 and 5 at the rate in
                // levelTable[14][1].
                memberFrame = animFrame / Game.levelTable[14][1] % 2 + 4;
                memberPose = 14;
            } else {
                memberFrame = frame;
                memberPose = 8;
            }

            // One extra slot in front holds the driver.
            int slotCount = this.gameState.slotCount() + 1;
            for (int i = 0; i < slotCount; ++i) {
                // Centres the icons on x 120 with a 27 px pitch. Slot 0 is the driver and the rest
                // are members. With three slots, x is 93, 120 and 147; integer division shifts
                // even counts left by half a pixel.
                int x = 120 - (slotCount - 1) * 27 / 2 + i * 27;
                int iconY = top + 30;
                this.gameState.toggles.draw(g, x + 4, iconY, 19, i == 0 ? 1 : 0);
                if (i == 0) {
                    int driverIndex = squad.driverIndex;
                    if (driverIndex != -1) {
                        this.gameState.drawIcon(g, x, iconY, 1, this.gameState.frameFor(1, animFrame), driverIndex, 8, this.gameState.owners[0].color);
                    }
                } else if (i - 1 < squad.members.size()) {
                    int member = ((Integer) squad.members.elementAt(i - 1)).intValue();
                    this.gameState.drawIcon(g, x, iconY, memberPose, memberFrame, member, 8, this.gameState.owners[0].color);
                }
            }

            int lineY = top + 33;
            g.setColor(Graphics.rgb(153, 153, 153));
            g.drawLine(box[7] + 2, lineY, box[5] - 3, lineY);
            int infoY = lineY + 6;
            // Kind 47 has no record or prize rows.
            if (kind != 47) {
                Driver driver = null;
                if (squad.driverIndex != -1) {
                    driver = this.gameState.drivers[squad.driverIndex];
                }

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("成绩", (float) (box[7] + 10), (float) infoY);
                if (driver != null) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(formatText("<0>戦<1>勝", new StringBuilder(String.valueOf(driver.races)).append("\t").append(driver.wins).toString()), 115.0F, infoY, 4);
                }

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("获得赞助", 125.0F, (float) infoY);
                if (driver != null) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(String.valueOf(driver.sponsorCount), box[5] - 10, infoY, 4);
                }

                infoY += 18;
                g.setColor(Graphics.rgb(60, 100, 200));
                // At a prize of 1000000 or more, a different label is drawn 6 px further left.
                if (driver != null && driver.prizeMoney >= 1000000) {
                    g.drawString("赏金", (float) (box[7] + 4), (float) infoY);
                } else {
                    g.drawString("奖金", (float) (box[7] + 10), (float) infoY);
                }

                if (driver != null) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(formatAmount("\u4e07", (long) driver.prizeMoney), 115.0F, infoY, 4);
                }

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("费用", 125.0F, (float) infoY);
                if (driver != null) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(formatAmount("\u4e07", (long) driver.cost()), box[5] - 10, infoY, 4);
                }
            }

            if (kind == 43) {
                int messageY = box[6] - 20 - 20;
                int percent = -1;
                // Task 4 reports durability against stat 3. Other active tasks report progress
                // against progressTotal. Task 0 leaves the percent at -1, which no message uses.
                if (squad.task == 4) {
                    percent = squad.vehicle.durability * 100 / squad.vehicle.stat(3);
                } else if (squad.task != 0) {
                    percent = squad.progress * 100 / squad.progressTotal;
                }

                g.setColor(Graphics.rgb(60, 100, 200));
                if (squad.task == 0) {
                    if (squad.memberCount() > 0) {
                        g.drawString("以自动修理模式待命中", 120.0F, messageY, 2);
                    }
                } else if (squad.task == 6) {
                    // Task 6 names an entry from cars via partIndex, and task 5 names one from
                    // parts via modelIndex.
                    g.drawRichText(formatText("<0>的改良 <co=1e1e1e><1>%</co> 完成", new StringBuilder(String.valueOf(this.gameState.cars[squad.partIndex].title)).append("\t").append(percent).toString()), 120.0F, messageY, 2);
                } else if (squad.task == 5) {
                    g.drawRichText(formatText("<0>的改良 <co=1e1e1e><1>%</co> 完成", new StringBuilder(String.valueOf(this.gameState.parts[squad.modelIndex].title)).append("\t").append(percent).toString()), 120.0F, messageY, 2);
                } else if (squad.task == 1) {
                    g.drawRichText(formatText("<0>的开发 <co=1e1e1e><1>%</co> 完成", new StringBuilder(String.valueOf(squad.vehicle.getModel().title)).append("\t").append(percent).toString()), 120.0F, messageY, 2);
                } else if (squad.task == 3) {
                    g.drawRichText(formatText("<0>的研究 <co=1e1e1e><1>%</co> 完成", new StringBuilder(String.valueOf(this.gameState.researches[squad.researchIndex].name)).append("\t").append(percent).toString()), 120.0F, messageY, 2);
                } else if (squad.task == 4) {
                    g.drawRichText(formatText("<0>的修理 <co=1e1e1e><1>%</co> 完成", new StringBuilder(String.valueOf(squad.vehicle.name)).append("\t").append(percent).toString()), 120.0F, messageY, 2);
                }
            }

            if (kind == 46 || kind == 47 || kind == 48 || kind == 50) {
                int messageY = box[6] - 20 - 20;
                if (squad.memberCount() == 0) {
                    g.setColor(Graphics.rgb(255, 0, 0));
                    g.drawString("没有成员", 120.0F, messageY, 2);
                } else if (!squad.isBusy()) {
                    String goal;
                    int weeks;
                    if (kind == 46) {
                        weeks = squad.estimateWeeks(this.engineer);
                        goal = "研究完成";
                    } else if (kind == 47) {
                        Part part = this.gameState.parts[this.targetId];
                        g.setColor(Graphics.rgb(60, 100, 200));
                        // Picks the singular or plural pronoun from the member count.
                        g.drawString(new StringBuilder(String.valueOf(squad.memberCount() == 1 ? "我" : "我们"))
                                .append("以我们的技术开发的话，").toString(), 120.0F, messageY - 18, 2);
                        g.drawString(squad.developEstimate(part.rank), 120.0F, messageY, 2);
                        goal = null;
                        weeks = 0;
                    } else if (kind == 48) {
                        // A set handler takes precedence over pendingPartner for the estimate.
                        if (this.handler != null) {
                            weeks = squad.estimateWeeks(this.handler);
                        } else {
                            weeks = squad.estimateWeeks(this.pendingPartner);
                        }
                        goal = "完成";
                    } else {
                        goal = null;
                        weeks = 0;
                    }

                    if (goal != null) {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawRichText(formatText("到<0>需要约 <co=3c64c8><1>周</co>", new StringBuilder(String.valueOf(goal)).append("\t").append(weeks).toString()), 120.0F, messageY, 2);
                    }
                } else {
                    String busyText = "";
                    if (squad.task == 1) {
                        busyText = "正在开发车辆";
                    } else if (squad.task == 3) {
                        busyText = "正在研究";
                    } else if (squad.task == 6) {
                        busyText = "正在改良部件";
                    } else if (squad.task == 5) {
                        busyText = "正在改良车型";
                    } else if (squad.task == 2) {
                        busyText = "正在组装部件";
                    }

                    g.setColor(Graphics.rgb(255, 0, 0));
                    g.drawString(busyText, 120.0F, messageY, 2);
                }
            }

            int buttonY = box[6] - 20;
            if (kind == 43) {
                g.setColor(Graphics.rgb(30, 30, 30));
                if (squad.driverIndex == -1) {
                    g.setColor(Graphics.rgb(128, 128, 128));
                }

                String[] labels = new String[] {"训练", "修理指示"};
                for (int i = 0; i < labels.length; ++i) {
                    int[] cell = this.gameState.layoutCell(box[7] + 10, box[5] - 10, 10, i, labels.length);
                    boolean enabled = true;
                    // All buttons need at least one member. Training (0) also needs a driver.
                    // Repair orders (1) need freeCount above zero and an idle squad.
                    if (squad.memberCount() == 0 || i == 0 && squad.driverIndex == -1 || i == 1 && (this.gameState.freeCount() == 0 || squad.isBusy())) {
                        enabled = false;
                    }

                    if (enabled) {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        String label = labels[i];
                        int centerX = cell[0] + (cell[1] - cell[0]) / 2;
                        // Here amount is the button cursor, so the highlighted and focused flags
                        // always agree.
                        boolean highlighted = i == amount;
                        boolean focused = i == amount;
                        Game.setButtonGroupId(917504, i);
                        drawText(g, label, centerX, buttonY, 2, highlighted, 5, focused);
                    } else {
                        g.setColor(Graphics.rgb(128, 128, 128));
                        String label = labels[i];
                        int centerX = cell[0] + (cell[1] - cell[0]) / 2;
                        boolean highlighted = i == amount;
                        boolean focused = i == amount;
                        int grey = Graphics.rgb(128, 128, 128);
                        Game.setButtonGroupId(917504, i);
                        drawTextAligned(g, label, centerX, buttonY, highlighted, 5, focused, grey);
                    }
                }
            } else if (kind == 51) {
                g.setColor(Graphics.rgb(30, 30, 30));
                Game.clearButtonId();
                drawText(g, "设定", 120, buttonY, 2, true, 10, true);
            } else if (kind == 49) {
                g.setColor(Graphics.rgb(30, 30, 30));
                Game.clearButtonId();
                drawText(g, "分配", 120, buttonY, 2, true, 10, true);
            } else if (kind == 50) {
                g.setColor(Graphics.rgb(30, 30, 30));
                Game.clearButtonId();
                drawText(g, "设定", 120, buttonY, 2, true, 10, true);
            } else {
                // Only kinds 46, 47 and 48 reach this branch. The button is greyed unless the
                // squad has members and is idle.
                String label = kind == 46 ? "开始研究"
                        : kind == 47 ? "开始开发" : kind == 48 ? "开始改良" : "";
                if (squad.memberCount() > 0 && !squad.isBusy()) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                } else {
                    g.setColor(Graphics.rgb(128, 128, 128));
                }

                Game.clearButtonId();
                drawText(g, label, 120, buttonY, 2, true, 10, true);
            }

            int statY = adjust(box[6]);
            // Stats are laid out in a grid of three columns with 18 px rows, starting at the
            // footer line.
            for (int i = 0; i < Driver.statOrder.length; ++i) {
                int[] cell = this.gameState.layoutCell(box[7] + 10, box[5] - 10, 10, i % 3, 3);
                int itemY = statY + i / 3 * 18;
                int stat = Driver.statOrder[i];
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(Driver.statNames[stat], (float) cell[0], (float) itemY);
                this.gameState.drawValue(g, 60, (long) squad.stat(stat), cell[1], itemY + 2, 4);
            }
        } else if (kind == 54 || kind == 52 || kind == 77) {
            int[] box = this.drawPagedBox(g, 218, 178,
                    kind == 54 ? "车库" : kind == 52 ? "出场车辆" : kind == 77 ? "维修车辆" : "", 24, 21, 80,
                    cursor2, this.ids.length);
            int left = box[7] + 10;
            Creature vehicle = this.gameState.creatures[this.ids[cursor2]];
            int headerY = titleY(box[4]);
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString(formatWithKey("第 <0>车库", this.ids[cursor2] + 1), (float) (box[7] + 5), (float) headerY);
            g.setColor(Graphics.rgb(30, 30, 30));
            if (vehicle != null) {
                g.drawString(vehicle.name, 135.0F, headerY, 2);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(this.gameState.cups[vehicle.driveIndex].name, box[5] - 5, headerY, 4);
            } else {
                g.drawString("空位", 135.0F, headerY, 2);
            }

            if (kind == 54 && vehicle != null && vehicle.state == 0) {
                this.drawSeparator(g, box);
            }

            // the second page (sell, dismantle, paint) only exists for an idle car
            int page;
            if (vehicle != null && vehicle.state == 0) {
                page = scrollOffset;
            } else {
                page = 0;
            }

            int top = box[4] + 10;
            if (vehicle != null) {
                int driverIndex = -1;
                // A driver is drawn only when the vehicle matches one of the two stored id slots
                // in vars.data, each paired with a driver index. A driver whose status is nonzero
                // is not drawn.
                if (vehicle.id == this.gameState.vars.data[31]) {
                    driverIndex = this.gameState.vars.data[30];
                } else if (vehicle.id == this.gameState.vars.data[33]) {
                    driverIndex = this.gameState.vars.data[32];
                }

                int shownDriver = driverIndex != -1 && this.gameState.drivers[driverIndex].status != 0 ? -1 : driverIndex;
                this.gameState.drawPartCell(g, left + 20, top + 32, vehicle.getModel(), 3, vehicle.color, shownDriver, animFrame);
            }

            String[] labels = new String[] {"速度", "加速", "转弯"};
            int[] stats = new int[] {0, 1, 2};

            for (int i = 0; i < labels.length; ++i) {
                int itemY = i * 17 + top - 3;
                g.setColor(Graphics.rgb(200, 200, 200));
                g.drawLine(left + 58, itemY + 12, box[5] - 10, itemY + 12);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(labels[i], (float) (left + 60), (float) itemY);
                if (vehicle != null) {
                    int value = vehicle.stat(stats[i]);
                    this.gameState.drawValue(g, 23, (long) value, 147, itemY + 1, 4);
                    this.gameState.sprites.draw(g, 152.0F, itemY + 1, 67, 0);
                    // Maps the stat onto a 0–1000 gauge in two linear pieces, so low values get
                    // more of the bar. Values 0–400 fill 0–700 and 400–900 fill 700–1000; anything
                    // above is clamped. For example, 200 gives 350, 650 gives 850 and 900 or more
                    // gives 1000.
                    int fill = Game.clamp(value < 400 ? value * 700 / 400 : (value - 400) * 300 / 500 + 700, 0, 1000);
                    Game.drawGauge(g, 152, itemY + 1, this.gameState.sprites.images[67], this.gameState.sprites.texture, 1, fill, 1000);
                }
            }

            int lineY = top + 48;
            g.setColor(Graphics.rgb(153, 153, 153));
            g.drawLine(box[7] + 2, lineY, box[5] - 3, lineY);
            g.drawLine(left + 50, box[4] + 2, left + 50, lineY);
            int rowY = lineY + 5;
            if (page == 0) {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("耐久度", (float) left, (float) rowY);
                if (vehicle != null) {
                    this.gameState.sprites.draw(g, left + 40 + 5 + 5, rowY, 46, 4);
                    // Fill is durability per mille of stat 3, so a car at 30 of 120 draws a gauge
                    // a quarter full.
                    Game.drawGauge(g, left + 40 + 5 + 5, rowY, this.gameState.sprites.images[46], this.gameState.sprites.texture, 5, vehicle.durability * 1000 / vehicle.stat(3), 1000);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(new StringBuilder(String.valueOf(vehicle.durability)).append(" / ").append(vehicle.stat(3)).toString(), box[5] - 10, rowY, 4);
                }

                int partsY = rowY + 18;
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("部件", (float) left, (float) partsY);
                if (vehicle != null) {
                    int emptyCount = 0;
                    for (int i = 0; i < vehicle.partSlots.length; ++i) {
                        // Right-aligns the slot icons, so the last one always sits at x 133
                        // whatever the slot count. With three slots the icons land at 97, 115 and
                        // 133.
                        int x = 144 - (vehicle.partSlots.length - 1) * 18 - 16 + i * 18 + 5;
                        int carIndex = vehicle.partSlots[i][0];
                        if (carIndex == -1) {
                            this.gameState.sprites.draw(g, x, partsY - 3, 8, 18);
                        } else {
                            this.gameState.sprites.draw(g, x, partsY - 3, 8, this.gameState.cars[carIndex].iconIndex());
                        }
                        if (carIndex == -1) {
                            ++emptyCount;
                        }
                    }

                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawRichText(formatWithKey("还剩 <0>个", emptyCount), box[5] - 10, partsY, 4);
                }
            } else {
                // cursor values 1–3 select sell, dismantle and paint. Cursor 0 leaves all three
                // unhighlighted.
                int button = cursor - 1;
                int labelX = box[7] + 10;
                int buttonX = (box[5] - 10 - 160) / 2 + 160;
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("出售价格", (float) labelX, (float) rowY);
                g.setColor(Graphics.rgb(30, 30, 30));
                // This page is reached only when the vehicle is non-null and idle, so vehicle is
                // not checked again.
                g.drawString(formatAmount("\u4e07", (long) vehicle.salePrice()), 126.0F, rowY, 2);
                boolean sellHighlighted = button == 0;
                boolean sellFocused = button == 0;
                // Each button id is set just before its drawText call so that text is tied to that
                // button.
                Game.setButtonId(1);
                drawText(g, "出售", buttonX, rowY, 2, sellHighlighted, 5, sellFocused);
                int valueY = rowY + 18;
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("分析价值", (float) labelX, (float) valueY);
                int baseValue = vehicle.getModel().baseValue();
                // Analysis value as a percentage of the model's base value. For example, 35
                // against a base of 50 gives 70, which falls in the second-best band.
                int ratio = vehicle.analysisValue() * 100 / baseValue;
                String rating = ratio >= 100 ? "非常好"
                        : ratio >= 70 ? "高" : ratio >= 40 ? "中" : ratio >= 20 ? "低" : "非常低";
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(rating, 126.0F, valueY, 2);
                boolean dismantleHighlighted = button == 1;
                boolean dismantleFocused = button == 1;
                Game.setButtonId(2);
                drawText(g, "拆解", buttonX, valueY, 2, dismantleHighlighted, 5, dismantleFocused);
                valueY += 18;
                // The paint row appears only when Bits.isSet reports flag 32 of data[6].
                if (Bits.isSet(this.gameState.vars.data[6], 32)) {
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString("涂漆", (float) labelX, (float) valueY);
                    // Models without flag 8 keep their original colour, and the change button is
                    // greyed.
                    if (vehicle.getModel().hasFlag(8)) {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(Game.colorNames[vehicle.color], 126.0F, valueY, 2);
                        boolean paintHighlighted = button == 2;
                        boolean paintFocused = button == 2;
                        Game.setButtonId(3);
                        drawText(g, "更改", buttonX, valueY, 2, paintHighlighted, 5, paintFocused);
                    } else {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString("原始", 126.0F, valueY, 2);
                        g.setColor(Graphics.rgb(128, 128, 128));
                        boolean paintHighlighted = button == 2;
                        boolean paintFocused = button == 2;
                        int grey = Graphics.rgb(128, 128, 128);
                        Game.setButtonId(3);
                        drawTextAligned(g, "更改", buttonX, valueY, paintHighlighted, 5, paintFocused, grey);
                    }
                }
            }

            int bottomY = box[6] - 18;
            if (kind == 52) {
                Team track = this.gameState.teams[this.gameState.vars.data[25]].toTeam();
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("路面効果", 135.0F, bottomY, 4);
                // Stat 11 plus the surface type is a percentage where 100 means no effect. For
                // example, 112 shows "+12%", 100 shows "±0%" and 93 shows "-7%", with the minus
                // sign coming from the number itself.
                int effect = vehicle.stat(track.surfaceType + 11) - 100;
                if (effect == 0) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                } else if (effect > 0) {
                    g.setColor(Graphics.rgb(0, 0, 255));
                } else {
                    g.setColor(Graphics.rgb(255, 0, 0));
                }

                g.drawString(new StringBuilder(String.valueOf(effect == 0 ? "±" : effect >= 0 ? "+" : "")).append(effect)
                        .append("%").toString(), 145.0F, (float) bottomY);
            } else if (kind == 54 && scrollOffset == 0 && vehicle != null) {
                // Shows the stat 11–13 ratings as rank sprites. These are the same block that the
                // surface effect above indexes from 11.
                for (int i = 0; i < 3; ++i) {
                    int[] cell = this.gameState.layoutCell(box[7] + 10, box[5] - 10, 10, i, 3);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Part.statNames[i + 11], (float) cell[0], (float) bottomY);
                    int rank = Game.rankIndex(vehicle.stat(i + 11));
                    this.gameState.sprites.draw(g, cell[1] - 14, bottomY - 1, 43, rank);
                }
            }

            int footerY = adjust(box[6]);
            g.setColor(Graphics.rgb(30, 30, 30));
            if (kind == 54) {
                if (page == 0) {
                    if (vehicle == null) {
                        Game.clearButtonId();
                        drawText(g, "开发新车", 120, footerY, 2, true, 10, true);
                    } else if (vehicle.state != 1 && vehicle.state != 2) {
                        Game.clearButtonId();
                        drawText(g, "部件组装", 120, footerY, 2, true, 10, true);
                    } else {
                        int squadIndex = this.gameState.squadIndexFor(vehicle);
                        g.drawString(formatWithKey("开发中 <0>%", this.gameState.squads[squadIndex].progress * 100 / this.gameState.squads[squadIndex].progressTotal), 120.0F, footerY, 2);
                    }
                } else {
                    int button = cursor - 1;
                    g.setColor(Graphics.rgb(60, 100, 200));
                    if (button == 0) {
                        g.drawString("因出售获得资金", 120.0F, footerY, 2);
                    } else if (button == 1) {
                        g.drawString("取得研究数据", 120.0F, footerY, 2);
                    } else if (button == 2) {
                        g.drawString("更改车身颜色", 120.0F, footerY, 2);
                    }
                }

                if (vehicle != null && vehicle.state == 0) {
                    if (page == 0) {
                        // The page arrow bobs by one pixel every 5 frames. It points one way on
                        // page 0 and the other way on page 1.
                        this.gameState.sprites.draw(g, 116.0F, box[6] - 4 - animFrame / 5 % 2, 7, 1);
                    } else {
                        this.gameState.sprites.draw(g, 116.0F, box[6] - 5 + animFrame / 5 % 2, 7, 0);
                    }
                }
            } else if (kind == 52) {
                // A car in state 1 gets a greyed button, which is still drawn.
                if (vehicle.state == 1) {
                    g.setColor(Graphics.rgb(128, 128, 128));
                }

                Game.clearButtonId();
                drawText(g, "设定", 120, footerY, 2, true, 10, true);
            } else if (kind == 77) {
                g.setColor(Graphics.rgb(30, 30, 30));
                Game.clearButtonId();
                drawText(g, "修理", 120, footerY, 2, true, 10, true);
            }
        } else {
            this.drawScreen2(g);
        }
    }

    /**
     * Footer baseline, 4 px below the box's bottom edge.
     */
    private static int adjust(int v) {
        return v + 4;
    }

    /**
     * Builds a screen of kind 8 from tab-separated rows of "id&name". Every row needs a numeric
     * first field and a second field; otherwise parseInt or the array index throws.
     */
    public static ManagementScreen loadFromData(String path, String section) {
        String str = Game.instance().lookupText(path, section);
        String[] rows = StringUtils.split(str, "\t", true);
        ManagementScreen s = new ManagementScreen();
        s.entryIds = new int[rows.length];
        s.names = new String[rows.length];
        // each row is "id&name"
        for (int i = 0; i < rows.length; i++) {
            String[] fields = StringUtils.split(rows[i], "&", false);
            s.entryIds[i] = Integer.parseInt(fields[0]);
            s.names[i] = fields[1];
        }
        s.kind = 8;
        s.originX = 0;
        s.offsetY = 0;
        s.cursor = 0;
        // Starts with four counters, all zero.
        s.counters = new int[4];
        return s;
    }

    /**
     * Appends the pair by copying into an array one longer, so order is preserved and each call
     * costs time linear in the current length. The list is created empty on first use.
     */
    private void addPair(int a, int b) {
        if (choices == null) {
            choices = new int[0][];
        }
        int[][] arr = new int[choices.length + 1][];
        if (choices.length > 0) {
            System.arraycopy(choices, 0, arr, 0, choices.length);
        }
        arr[arr.length - 1] = new int[] {a, b};
        choices = arr;
    }

}
