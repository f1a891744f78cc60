package app.management;

import core.Game;
import app.cup.Cup;
import app.cup.Driver;
import ralrarex.android.resource.Bits;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextPanel;
import ralrarex.android.util.Palette;
import widget.Frames;

public final class ManagementScreen extends GameScreen {
    private static final String[] labels;
    private int scrollOffset;
    private int animFrame;
    private int progress;
    private TextPanel panel;
    private int[][] choices;
    private int itemCount;
    public String teamName;
    public int cursor2;
    public int kind;
    private int cursor;
    private int availableOptions;
    private int originalIndex;

    private void drawItems(Graphics canvas, int style, boolean focused) {
        int rowCount = this.choices.length;
        // Each row is 23 pixels tall, plus 3 for the border: three choices give a 72-pixel-high
        // box.
        int height = rowCount * 23 + 3;
        int width = new int[]{74, 80, 45}[style];
        int screenW = Screen.width();
        int screenH = Screen.height();
        int x;
        // The box is placed relative to the canvas origin and moved back by its overflow so it
        // stays on screen. With the canvas at 200, width 74 and a 240-wide screen, x becomes -34.
        if (canvas.getX() + width > screenW) {
            x = screenW - width - canvas.getX();
        } else {
            x = 0;
        }
        int y;
        if (canvas.getY() + height > screenH) {
            y = screenH - height - canvas.getY();
        } else {
            y = 0;
        }
        canvas.setColor(Graphics.rgb(0, 0, 0));
        // The box grows with progress in thirds and reaches full size at progress 3.
        canvas.fillRect(x, y, width * this.progress / 3, this.progress * height / 3);
        canvas.setColor(Graphics.rgb(174, 175, 177));
        canvas.fillRect(x, y, (width - 1) * this.progress / 3, (height - 1) * this.progress / 3);
        canvas.setColor(Graphics.rgb(77, 84, 85));
        canvas.fillRect(x, y, (width - 1) * this.progress / 3, 0.0F);

        for (int row = 0; row < this.choices.length; row++) {
            int[] item = this.choices[row];
            // Sprite scale in thousandths: 1000 at progress 3.
            int size = this.progress * 1000 / 3;
            // Each style owns two frames in sequence, the plain one first and the cursor one
            // second.
            int frame = style * 2;
            if (row == this.cursor) {
                frame++;
            }

            Game.drawSprite(canvas, x + 1, y + 1 + row * 23, this.gameState.animTick.frames[12], this.gameState.animTick.palette, frame, size, size);
            int textX = x + 10;
            if (style == 0) {
                textX += 10;
            }

            int rowY = y + 5 + row * 23;
            int textY = rowY + 3;
            int labelX;
            if (this.kind == 2) {
                // Map the item's label index to its icon frame
                int kindCode = 0;
                int firstValue = item[0];
                if (firstValue == 11) {
                    kindCode = 3;
                }

                if (firstValue == 14) {
                    kindCode = 4;
                }

                if (firstValue == 0) {
                    kindCode = 5;
                }

                if (firstValue == 18) {
                    kindCode = 0;
                }

                if (firstValue == 19) {
                    kindCode = 2;
                }

                if (firstValue == 11) {
                    kindCode = 3;
                }

                if (firstValue == 41) {
                    kindCode = 33;
                }

                if (firstValue == 20) {
                    kindCode = 1;
                }

                if (firstValue == 12) {
                    kindCode = 4;
                }

                int iconX = textX - 16 - 1;
                int iconY = rowY - 1;
                Game.drawSprite(canvas, iconX, iconY, this.gameState.animTick.frames[8], kindCode);
                labelX = width / 2 + x + 9;
                Frames.drawFrame(canvas, 8, x, y + row * 23, width, 25, 131072 | row);
            } else {
                if (this.kind == 17) {
                    labelX = textX - 4;
                } else {
                    labelX = textX;
                }

                Frames.drawFrame(canvas, 9, x, y + row * 23, width, 25, 131072 | row);
            }

            // The row under the cursor draws its text one pixel higher.
            if (row == this.cursor) {
                textY--;
            }

            // A zero in item[1] turns the text grey even on the cursor row.
            if (item[1] == 0) {
                canvas.setColor(Graphics.rgb(128, 128, 128));
            } else if (row != this.cursor) {
                canvas.setColor(Graphics.rgb(0, 0, 0));
            } else {
                canvas.setColor(Graphics.rgb(255, 255, 255));
            }

            if (this.kind == 2) {
                canvas.drawString(labels[item[0]], labelX, textY, 2);
            } else {
                canvas.drawString(labels[item[0]], (float) labelX, (float) textY);
            }

            int code = item[0];
            boolean highlighted = false;
            int i;
            if (code == 11) {
                // The loops stop at the first source that sets highlighted. A match whose flag is
                // false does not stop the scan.
                for (i = 0; (i < this.gameState.coaches.length) && !highlighted; i++) {
                    if ((this.gameState.coaches[i] != null) && (this.gameState.coaches[i].tiers == 1)) {
                        highlighted = this.gameState.coaches[i].flag;
                    }
                }
            }

            if ((code == 20) || (code == 25)) {
                for (i = 0; (i < this.gameState.drivers.length) && !highlighted; i++) {
                    Driver driver = this.gameState.drivers[i];
                    if (((driver != null) && (driver.state == -1)) && (driver.raceIndex >= 0) && (!driver.hasFlag(8) || Bits.hasBit(this.gameState.profile.values[6], 16))) {
                        highlighted = driver.isActive;
                    }
                }
            }

            if ((code == 18) || (code == 39) || (code == 40)) {
                boolean hasGold = false;
                boolean hasSilver = false;
                // The codes are exclusive, so highlighted is still false here and every cup is
                // scanned.
                for (i = 0; (i < this.gameState.cups.length) && !highlighted; i++) {
                    Cup cup = this.gameState.cups[i];
                    if (((cup != null) && (cup.state == 1)) && (cup.phase == 0) && cup.justStarted) {
                        if (cup.mode == 1) {
                            hasSilver = true;
                        } else {
                            hasGold = true;
                        }
                    }
                }

                // Profile gates are applied after the scan. Silver also needs bit 1 of values[6]
                // and values[24] at -1, and gold needs values[23] at -1.
                if (!Bits.hasBit(this.gameState.profile.values[6], 1)) {
                    hasSilver = false;
                }

                if (this.gameState.profile.values[24] != -1) {
                    hasSilver = false;
                }

                if (this.gameState.profile.values[23] != -1) {
                    hasGold = false;
                }

                // Code 18 shows the mark for either kind. Code 39 shows it only for silver and
                // code 40 only for gold.
                if (code == 18) {
                    if ((!hasSilver && !hasGold)) {
                        highlighted = false;
                    } else {
                        highlighted = true;
                    }
                }

                if (code == 39) {
                    highlighted = hasSilver;
                }

                if (code == 40) {
                    highlighted = hasGold;
                }
            }

            if ((code == 12) || (code == 17)) {
                // Cars are checked only while bit 2 of values[6] is set.
                if (Bits.hasBit(this.gameState.profile.values[6], 2)) {
                    for (i = 0; (i < this.gameState.cars.length) && !highlighted; i++) {
                        if (this.gameState.cars[i] != null) {
                            if (this.gameState.cars[i].getNextSpeed()) {
                                highlighted = this.gameState.cars[i].histogram;
                            }
                        }
                    }
                }
            }

            if (highlighted) {
                this.gameState.animTick.drawIcon(canvas, textX - 18, rowY - 1, 16);
            }

            if ((row == this.cursor) && focused && Game.isFocused(this)) {
                int offset = 0;
                if (style == 2) {
                    offset = 3;
                }

                // Boxes in the left part of the screen get the pointer past their right edge.
                // Others get the mirrored pointer just left of the box.
                if (x < 120) {
                    this.gameState.animTick.frames[0]
                        .draw(canvas, offset + (x + 1 + width + 1), y + 5 + row * 23 + 8, this.gameState.animTick.palette);
                } else {
                    this.gameState.animTick.frames[1].draw(canvas, x - 2, y + 5 + row * 23 + 8, this.gameState.animTick.palette);
                }
            }
        }
    }

    private void drawText(Graphics canvas, String text, int x, int y, int width, boolean bold, int align, boolean wrap) {
        this.gameState.drawText(canvas, text, x, y, width, bold, align, wrap, this, this.animFrame);
    }

    private void drawTextDefault(Graphics canvas, String text, int x, int y, int width, boolean bold, boolean wrap) {
        this.drawText(canvas, text, x, y, width, bold, 1, wrap);
    }

    private void drawTextAligned(Graphics canvas, String text, int x, int y, boolean bold, int align, boolean wrap, int lines) {
        this.gameState.drawText(canvas, text, x, y, 2, bold, align, wrap, this, this.animFrame, lines);
    }

    private static void drawSeparator(Graphics canvas, int[] item) {
        // item[4] is the start and item[6] the end of the bar, so its length is item[6] - item[4]
        // - 2.
        Frames.drawFrame(canvas, 12, item[5] + 2, item[4] + 1, 3, item[6] - item[4] - 2 + 0, 262144, Palette.pack(new int[]{2, 1, 131072}));
    }

    private void drawTinted(Graphics canvas, int[] item, int red, int green, int blue) {
        int extraWidth;
        int offsetX;
        // In kind 43, when scrolled, the bar starts 15 earlier and is 15 longer, so its far end
        // matches the untinted bar. At offset 0 it reaches 30 further instead.
        if (this.kind == 43) {
            if (this.scrollOffset == 0) {
                extraWidth = 30;
                offsetX = 0;
            } else {
                offsetX = -15;
                extraWidth = 15;
            }
        } else {
            extraWidth = 0;
            offsetX = 0;
        }

        Frames.drawFrame(
            canvas, 12, item[5] + 2, offsetX + (item[4] + 1), 3, item[6] - item[4] - 2 + 0 + extraWidth, 262144, Palette.pack(new int[]{red, green, blue})
        );
    }

    public static ManagementScreen createTitled(int index, String text) {
        Game game = Game.getInstance();
        String label = game.text(game.textKeys[index], text);
        ManagementScreen screen = new ManagementScreen();
        screen.kind = 12;
        screen.availableOptions = 0;
        screen.originalIndex = 0;
        screen.cursor = 0;
        screen.teamName = label;
        screen.panel = new TextPanel();
        screen.panel.setSize(146.0F, 106.0F);
        screen.panel.setColor(Graphics.rgb(37, 35, 54));
        screen.panel.setMargin(6);
        screen.panel.setText(label);
        screen.panel.layout();
        screen.cursor2 = 0;
        // Pages of six 18-pixel lines, rounded up. A 102-pixel text gives (108/18 + 5)/6 = 1 page,
        // and a 120-pixel text gives (7 + 5)/6 = 2 pages.
        screen.itemCount = ((screen.panel.getTextHeight() + 6) / 18 + 5) / 6;
        return screen;
    }

    public static ManagementScreen createConfirm(String text) {
        // The tab separates the two choices.
        ManagementScreen screen = create(text, "确定\t取消");
        screen.kind = 16;
        return screen;
    }

    private void scrollToSelected(int count) {
        // The list shows a window of 7 rows.
        this.ensureVisible(count, 7, this.cursor);
    }

    /**
     * Moves scrollOffset the least distance needed to show index within a window of rows. With
     * count 0 or less the offset is left unchanged.
     */
    private void ensureVisible(int count, int rows, int index) {
        if (count > 0) {
            // With count 10, rows 7, index 9 and offset 0, this sets the offset to 3, showing rows
            // 3 to 9.
            if (index >= this.scrollOffset + rows) {
                this.scrollOffset = index - (rows - 1);
            }

            if (index < this.scrollOffset) {
                this.scrollOffset = index;
            }

            // Pulls the window back so it never runs past the end. When count is below rows, this
            // brings the offset to 0.
            while ((this.scrollOffset > 0) && (count < this.scrollOffset + rows)) {
                this.scrollOffset--;
            }
        }
    }
}
