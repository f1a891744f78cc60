package app.management;

import app.cup.Car;
import app.cup.Coach;
import app.cup.Cup;
import app.cup.CupDefinition;
import app.cup.Driver;
import app.cup.Event;
import app.cup.Industry;
import app.cup.Item;
import app.cup.Part;
import app.cup.Team;
import app.cup.Trainee;
import app.game.Game;
import app.graphics.Frames;
import app.race.Creature;
import app.race.Racer;
import app.race.Snapshot;
import app.race.Squad;
import java.lang.reflect.Array;
import java.util.Vector;
import nameentry.NameEntryDialog;
import ralrarex.android.anim.Easing;
import ralrarex.android.base.Palette;
import ralrarex.android.resource.Bits;
import ralrarex.android.resource.Localizer;
import ralrarex.android.resource.ScreenMetrics;
import ralrarex.android.resource.StringUtils;
import ralrarex.android.form.Form;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Platform;
import ralrarex.android.ui.SpriteFrame;
import ralrarex.android.ui.TextMetrics;
import ralrarex.android.ui.TextPanel;
import ralrarex.android.ui.TileSet;
import ralrarex.android.widget.TouchParams;
import ralrarex.config.GameConfig;
import scoring.RecordTable;

public final class ManagementScreen extends GameScreen {
   private static final int[][] formTable;
   private static final String[] labels;
   private static final int[] countUpSteps;
   private static final int[] scorePercents;
   private static final String[] statLabels;
   private static final int[] roundEnds;
   private static final int[] countTable;
   private static String[] optionGroups;
   private static String[][] optionChoices;
   private static int[] settingKeys;
   private static boolean[] invertedSettings;
   private static int[] settingValueCounts;
   private static int[] counterValues;
   public int teamIndex;
   public int amount;
   private int pageCount;
   public int scrollOffset;
   private int frameCounter;
   private int[][] choices;
   private String[] names;
   private int phase;
   private int offset;
   private int hoverIndex;
   private String[] pages;
   private int pageIndex;
   private int focusIndex;
   private String key;
   private int nextMessageId;
   private Trainee researchTopic;
   private Car partToImprove;
   private Part modelToImprove;
   private int animFrame;
   private int[] imageIds;
   private int[] counters;
   public int[] values;
   private int[][] animCounters;
   private Vector savedRacers;
   public Vector listItems;
   private boolean confirmed;
   private Image[] photos;
   private boolean needsRedraw;
   private int[] bonusValues;
   private int[] counts;
   private String[] scoreLabels;
   private int progress;
   private TileSet[] sheets;
   private int extraCount;
   private String[] buttonLabels;
   private long[] scoreTargets;
   private long[] shownScores;
   public int budget;
   public String teamName;
   public int bestTime;
   public int speakerId;
   public Racer car;
   public Driver person;
   public int[] focusState;
   public int[] indices;
   public int[][] layout;
   public Vector entries;
   public Snapshot rewardEvent;
   public int delay;
   public int columnIndex;
   public int rowIndex;
   public int targetId;
   private int lastFrame;
   private int frameCount;
   public int dialogResult;
   /** The answer a dialog, menu or picker leaves for its caller: the chosen entry, -1 when left with back. */
   public int selectedIndex = -1;
   /** Soft-key icons of this screen (formTable columns 0 and 1; 0 = none), shown by the host. */
   public int[] softKeys = {0, 0};
   private boolean busy;
   public int kind;
   private int cursor;
   private int originX;
   private int offsetY;

   public ManagementScreen() {
      super(5);
      this.lastFrame = 0;
      this.frameCount = 0;
      this.dialogResult = -1;
      this.busy = true;
   }

   public ManagementScreen(int kind) {
      super(5);
      this.lastFrame = 0;
      this.frameCount = 0;
      this.dialogResult = -1;
      this.kind = kind;
      this.cursor = 0;
      this.busy = true;
   }

   public ManagementScreen(int kind, int originX, int offsetY) {
      super(5);
      this.lastFrame = 0;
      this.frameCount = 0;
      this.dialogResult = -1;
      this.kind = kind;
      this.originX = originX;
      this.offsetY = offsetY;
      this.cursor = 0;
      this.busy = true;
   }

   // Moves the index up or down with wraparound and keeps it in view.
   private int stepIndex(int count, int window, int index) {
      // With no items there is nothing to select, so the index is forced to 0 and the key state is
      // ignored.
      if (count <= 0) {
         return 0;
      } else {
         if (display.isHeld(Display.UP)) {
            // Stepping up from the first item wraps to the last: with count 5, index 0 becomes (0
            // - 1 + 5) % 5 = 4. Adding count first keeps the left operand non-negative, so % never
            // yields a negative index.
            index = (index - 1 + count) % count;
         } else if (display.isHeld(Display.DOWN)) {
            index = (index + 1) % count;
         }

         this.ensureVisible(count, window, index);
         return index;
      }
   }

   /** The new-game setup (kind 18) for save slot slot. */
   public static ManagementScreen newGameSetup(int slot) {
      ManagementScreen screen = new ManagementScreen(18);
      screen.targetId = slot;
      return screen;
   }

   /**
    * Closes the save-slot menu (kind 17), leaving selectedIndex for the screen below it. As the
    * first screen after the boot, with none below, it carries the choice out itself: 0 loads the
    * saved game and opens the room, 1 opens the new-game setup over it, 2 deletes the save and opens
    * the new-game setup over it (BACK there returns here).
    */
   private boolean leaveTitle() {
      if (gameLoop.indexOf(this) > 0) {
         return popScreen();
      }
      int slot = gameState.saveSlot;
      if (selectedIndex == 0) {
         try {
            gameState.loadGame(slot, false);
         } catch (RuntimeException e) {
            return pushScreen(fromName("\u8bfb\u53d6\u5b58\u6863\u5931\u8d25"));
         }
         return switchTo(gameState.mainForm);
      }
      if (selectedIndex == 2) {
         gameState.deleteGame(slot);
      }
      pendingDialog = null;
      return pushScreen(newGameSetup(slot));
   }

   public static ManagementScreen createForTarget(int targetId) {
      ManagementScreen screen = new ManagementScreen(13);
      // Kind 13 counts teamIndex down to 0, one step a frame, then closes.
      screen.teamIndex = targetId;
      return screen;
   }

   // Builds a message screen from a tab-separated entry: speaker, next message id, then the pages.
   public static ManagementScreen fromResource(int resId, String key) {
      String text = Game.MESSAGES[resId];
      Game game = Game.getInstance();
      if (key != null) {
         // Substitution runs before the split, so the tab-separated fields are counted on the
         // formatted text.
         text = localize(text, key);
      }

      String[] tokens = StringUtils.split(text, "\t", true);
      // A speaker of -1 falls back to the one stored in status.values[8], which hire and
      // dismiss set just before queueing their messages; if that is also -1, speaker 0 is
      // used.
      int speaker = Integer.parseInt(tokens[0]);
      if (speaker == -1) {
         speaker = game.progress.ints[8];
      }

      if (speaker == -1) {
         speaker = 0;
      }

      ManagementScreen screen = new ManagementScreen();
      screen.key = key;
      screen.kind = 0;
      screen.originX = 0;
      screen.offsetY = 0;
      screen.cursor = 0;
      screen.speakerId = speaker;
      screen.nextMessageId = Integer.parseInt(tokens[1]);
      // Everything after the speaker and next-message fields is a page. The entry needs at least
      // one page, since pages[0] is shown at once.
      screen.pages = new String[tokens.length - 2];
      System.arraycopy(tokens, 2, screen.pages, 0, tokens.length - 2);
      screen.pageIndex = 0;
      screen.textPanel = new TextPanel();
      screen.textPanel.setSize(172.0F, 60.0F);
      screen.textPanel.reset();
      screen.textPanel.setColor(Graphics.rgb(7, 7, 7));
      screen.textPanel.setMargin(4);
      screen.textPanel.setText(screen.pages[screen.pageIndex]);
      return screen;
   }

   public static ManagementScreen fromName(String name) {
      return create(name, "");
   }

   private void hire(int squadIndex, Driver driver) {
      // Set before any message is queued, so messages whose speaker field is -1 use this speaker.
      gameState.progress.ints[8] = driver.id;
      // A negative monthlyPay is a sponsorship the team receives, earned as its absolute value;
      // otherwise it is the hiring fee and is spent. recordBalance takes 0 for income and 1 for
      // expense, then category 2 when flag 4 is set and 3 otherwise.
      if (driver.monthlyPay < 0) {
         gameState.earn(-driver.monthlyPay);
         if (driver.hasFlag(4)) {
            gameState.recordBalance(0, 2, -driver.monthlyPay);
         } else {
            gameState.recordBalance(0, 3, -driver.monthlyPay);
         }
      } else {
         gameState.spend(driver.monthlyPay);
         if (driver.hasFlag(4)) {
            gameState.recordBalance(1, 2, driver.monthlyPay);
         } else {
            gameState.recordBalance(1, 3, driver.monthlyPay);
         }
      }

      // Explicit trainings always take priority over the amount-based messages. Under flag 8 a
      // negative amount still counts as at most 300 and gets message 183.
      if (driver.trainings.length > 0) {
         gameState.applyRewards(driver.trainings, null, null, 0);
      } else if (driver.hasFlag(8)) {
         if (driver.monthlyPay <= 300) {
            gameState.post(183, null, null);
         } else if (driver.monthlyPay <= 600) {
            gameState.post(184, null, null);
         } else {
            gameState.post(185, null, null);
         }
      } else if (driver.monthlyPay < 0) {
         gameState.post(179, null, null);
      } else if (driver.monthlyPay <= 1200) {
         gameState.post(180, null, null);
      } else if (driver.monthlyPay <= 2500) {
         gameState.post(181, null, null);
      } else {
         gameState.post(182, null, null);
      }

      gameState.squads[squadIndex].addMember(driver);
      gameState.refreshSquad(squadIndex);
   }

   private void dismiss(Driver driver) {
      int index = driver.findIndex();
      // A driver found in no roster is left alone: no messages are queued and no roster is
      // updated.
      if (index != -1) {
         gameState.squads[index].removeMember(driver);
         gameState.progress.ints[8] = driver.id;
         if (driver.rewards.length > 0) {
            gameState.applyRewards(driver.rewards, null, null, 0);
         } else {
            gameState.post(124, null, null);
         }

         gameState.refreshSquad(index);
      }
   }

   // Draws a bar split into count segments, the first filled ones lit; optionally highlights the next one.
   private void drawSegments(Graphics graphics, int startX, int endX, int y, int filled, int count, boolean highlight) {
      if (count > 0) {
         SpriteFrame style = gameState.icons.frames[23];

         for (int index = 0; index < count; ++index) {
            int[] seg = gameState.layoutColumn(startX, endX, 1, index, count);
            // The last segment is pinned to endX, so the bar always ends exactly there whatever
            // divideRange returns.
            if (index == count - 1) {
               seg[1] = endX;
            }

            // Segment bounds are inclusive, hence the +1.
            int width = seg[1] - seg[0] + 1;
            boolean focused = index < filled;
            // Only the first unlit segment is highlighted. The fill is drawn before the icon and
            // the outline after it, so the outline stays visible.
            if (highlight && !focused && index == filled) {
               graphics.setColor(Graphics.rgb(255, 128, 0));
               graphics.fillRect(seg[0] - 1, y - 1, width, 12.0F);
            }

            int[] cell = style.getFrame(focused ? 1 : 0, 0);
            Image icon = gameState.icons.image[cell[1]];
            // Each cap is half the source cap width; an odd cell[4] loses one pixel to integer
            // division.
            int left = cell[4] / 2;
            int right = cell[4] / 2;
            int remaining = width - (left + right);

            // When the segment is narrower than both caps, left and right are shrunk in turn, left
            // first. With cell[4] = 8 and width 5: left 4 and right 4 give -3, which ends as left
            // 2, right 3, remaining 0.
            while (remaining < 0) {
               --left;
               remaining++;
               if (remaining < 0) {
                  remaining++;
                  --right;
               }
            }

            graphics.drawImage(icon, seg[0], y, cell[2], cell[3], left, cell[5]);
            // The right cap is cut from the right edge of the source cap, at cell[2] + cell[4] -
            // right.
            graphics.drawImage(icon, seg[1] - right, y, cell[2] + cell[4] - right, cell[3], right, cell[5]);

            // The middle is filled by repeating the single source column just after the left cap.
            for (int pad = 0; pad < remaining; ++pad) {
               graphics.drawImage(icon, seg[0] + left + pad, y, cell[2] + left, cell[3], 1, cell[5]);
            }

            if (highlight && !focused && index == filled) {
               graphics.setColor(Graphics.rgb(255, 128, 0));
               graphics.drawRect(seg[0] - 1, y - 1, width - 1, 11.0F);
            }
         }

      }
   }

   static {
      formTable = new int[][]{
              {0,0,19,0},{0,3,19,0},{7,3,3,1},{0,3,3,1},{11,3,3,1},{0,3,3,1},{0,3,3,1},{0,3,3,1},{0,0,19,0},{0,3,19,0},
              {0,3,19,0},{0,0,19,0},{0,3,19,0},{0,0,19,0},{0,0,19,0},{0,0,19,0},{0,0,13,0},{0,3,0,1},{0,3,0,0},{0,3,19,0},
              {17,18,19,0},{0,3,19,0},{0,3,19,0},{0,3,19,0},{0,3,19,0},{0,3,19,0},{0,3,19,0},{0,3,19,0},{0,3,19,0},{0,3,19,0},
              {0,3,19,0},{0,3,19,0},{0,3,19,0},{0,3,19,0},{0,3,19,0},{0,3,19,0},{0,3,19,0},{0,3,19,0},{1,3,19,0},{14,3,19,0},
              {14,3,12,0},{0,3,19,0},{0,0,19,0},{0,3,19,0},{0,3,3,1},{0,3,3,1},{0,3,19,0},{0,3,19,0},{0,3,19,0},{0,3,19,0},
              {0,3,19,0},{0,3,19,0},{0,3,19,0},{0,0,19,0},{0,3,19,0},{0,3,19,0},{0,3,19,0},{0,3,19,0},{0,3,19,0},{0,3,3,1},
              {0,3,19,0},{0,3,19,0},{0,3,19,0},{0,3,3,1},{0,3,13,0},{0,19,13,0},{0,0,13,0},{0,3,19,0},{0,0,13,0},{0,0,13,0},
              {0,0,13,0},{0,0,13,0},{0,0,13,0},{0,0,13,0},{0,0,13,0},{0,0,13,0},{0,3,19,0},{13,3,19,0},{13,3,19,0},{13,3,19,0},
              {0,3,19,0}
      };
      labels = new String[]{
              "系统","保存","设置","帮助","高分榜","游戏结束","继续游戏","从头开始","删除","到标题页",
              "比赛","研究","总部","制作人员","信息","比赛日程","团队排名","赞助","比赛","车库",
              "人材","成员表","开发新车","部件改良","新技术","雇用","车库","拆卸","解雇","改变职业",
              "弃权","收支信息","团队信息","车型改良","装备部件","出售","升级","训练","成员表","夺冠",
              "比赛","改良"
      };
      // countUpSteps, scorePercents, statLabels and countTable each have 11 entries, one per index,
      // and must stay the same length.
      countUpSteps = new int[]{400, 400, 400, 400, 1_000_000, 400, 400, 400, 400, 400, 1_000_000};
      scorePercents = new int[]{30, 3000, 200000, 1500000, 100, 250000, 130000, 32000, 95000, 200, 100};
      statLabels = new String[]{
              "最终资金  <0>万","研究数据  <0>pt","获胜比赛   <0>種","優勝大奖赛    <0>種","小计 <0>P",
              "车型      <0>种","部件      <0>种","改良次数  <0>次","赞助商    <0>社","累计宣传  <0>pt","合计 <0>P !!"
      };
      // 5 and 11 are one past the two summary rows of statLabels, at indices 4 and 10.
      roundEnds = new int[]{5, 11};
      countTable = new int[]{2, 1, 6, 1, 1, 1, 1, 1, 1, 1, 1};
      optionGroups = new String[]{"画面","速度","音乐","音效","画面旋转","货币"};
      // Kept index-aligned with optionGroups; groups 2 and 3 have no text choices.
      optionChoices = new String[][]{
              {"画面优先","速度优先"},
              {"高速","普通"},
              new String[0],
              new String[0],
              {"自动","固定"},
              {"日元","美元"}
      };
      settingKeys = new int[]{0x60000, 0x70000, 0x80000, 0x90000, 0xB0000, 0xA0000};
      invertedSettings = new boolean[]{true, true, false, false, false, false};
      settingValueCounts = new int[]{2, 2, 6, 6, 2, 2};
      counterValues = new int[2];
   }
    public int cursor2;
    private int availableOptions;
    private int originalIndex;

    private void drawItems(Graphics canvas, int style, boolean focused) {
        int rowCount = this.choices.length;
        // Each row is 23 pixels tall, plus 3 for the border: three choices give a 72-pixel-high
        // box.
        int height = rowCount * 23 + 3;
        int width = new int[]{74, 80, 45}[style];
        int screenW = ScreenMetrics.width();
        int screenH = ScreenMetrics.height();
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
        canvas.fillRect(x, y, (width - 1) * this.progress / 3, 1.0F);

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

            this.gameState.icons.frames[12].draw(canvas, x + 1, y + 1 + row * 23, this.gameState.icons.image, frame);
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
                this.gameState.icons.frames[8].draw(canvas, iconX, iconY, this.gameState.icons.image, kindCode);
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
                canvas.drawString(labels[item[0]], labelX, textY);
            }

            int code = item[0];
            boolean highlighted = false;
            int i;
            if (code == 11) {
                // The loops stop at the first source that sets highlighted. A match whose flag is
                // false does not stop the scan.
                for (i = 0; (i < this.gameState.trainees.length) && !highlighted; i++) {
                    if ((this.gameState.trainees[i] != null) && (this.gameState.trainees[i].phase == 1)) {
                        highlighted = this.gameState.trainees[i].finished;
                    }
                }
            }

            if ((code == 20) || (code == 25)) {
                for (i = 0; (i < this.gameState.drivers.length) && !highlighted; i++) {
                    Driver driver = this.gameState.drivers[i];
                    if (((driver != null) && (driver.state == -1)) && (driver.raceIndex >= 0) && (!driver.hasFlag(8) || Bits.isSet(this.gameState.progress.ints[6], 16))) {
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
                    if (((cup != null) && (cup.state == 1)) && (cup.cooldown == 0) && cup.justStarted) {
                        if (cup.mode == 1) {
                            hasSilver = true;
                        } else {
                            hasGold = true;
                        }
                    }
                }

                // Profile gates are applied after the scan. Silver also needs bit 1 of values[6]
                // and values[24] at -1, and gold needs values[23] at -1.
                if (!Bits.isSet(this.gameState.progress.ints[6], 1)) {
                    hasSilver = false;
                }

                if (this.gameState.progress.ints[24] != -1) {
                    hasSilver = false;
                }

                if (this.gameState.progress.ints[23] != -1) {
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
                // Sponsors are checked only while bit 2 of values[6] is set.
                if (Bits.isSet(this.gameState.progress.ints[6], 2)) {
                    for (i = 0; (i < this.gameState.industries.length) && !highlighted; i++) {
                        if (this.gameState.industries[i] != null) {
                            if (this.gameState.industries[i].state == 1) {
                                highlighted = this.gameState.industries[i].owned;
                            }
                        }
                    }
                }
            }

            if (highlighted) {
                this.gameState.icons.draw(canvas, textX - 18, rowY - 1, 16);
            }

            if ((row == this.cursor) && focused && Game.isActive(this)) {
                int offset = 0;
                if (style == 2) {
                    offset = 3;
                }

                // Boxes in the left part of the screen get the pointer past their right edge.
                // Others get the mirrored pointer just left of the box.
                if (x < 120) {
                    this.gameState.icons.frames[0]
                        .draw(canvas, offset + (x + 1 + width + 1), y + 5 + row * 23 + 8, this.gameState.icons.image);
                } else {
                    this.gameState.icons.frames[1].draw(canvas, x - 2, y + 5 + row * 23 + 8, this.gameState.icons.image);
                }
            }
        }
    }

    private void drawText(Graphics canvas, String text, int x, int y, int anchor, boolean selected, int style, boolean focused) {
        this.gameState.drawText(canvas, text, x, y, anchor, selected, style, focused, this, this.animFrame);
    }

    private void drawTextDefault(Graphics canvas, String text, int x, int y, int anchor, boolean selected, boolean focused) {
        this.drawText(canvas, text, x, y, anchor, selected, 1, focused);
    }

    private void drawTextAligned(Graphics canvas, String text, int x, int y, boolean selected, int style, boolean focused, int color) {
        this.gameState.drawText(canvas, text, x, y, 2, selected, style, focused, this, this.animFrame, color);
    }

    private static void drawSeparator(Graphics canvas, int[] box) {
        // box[4] is the start and box[6] the end of the bar, so its length is box[6] - box[4]
        // - 2.
        Frames.drawFrame(canvas, 12, box[5] + 2, box[4] + 1, 3, box[6] - box[4] - 2 + 0, 262144, Palette.pack(new int[]{2, 1, 131072}));
    }

    private void drawScrollBar(Graphics canvas, int[] box, int count, int visible, int keyMask) {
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
            canvas, 12, box[5] + 2, offsetX + (box[4] + 1), 3, box[6] - box[4] - 2 + 0 + extraWidth, 262144, Palette.pack(new int[]{count, visible, keyMask})
        );
    }

    public static ManagementScreen createTitled(int index, String text) {
        Game game = Game.getInstance();
        String label = localize(game.newsBodies[index], text);
        ManagementScreen screen = new ManagementScreen();
        screen.kind = 12;
        screen.availableOptions = 0;
        screen.originalIndex = 0;
        screen.cursor = 0;
        screen.teamName = label;
        screen.textPanel = new TextPanel();
        screen.textPanel.setSize(146.0F, 106.0F);
        screen.textPanel.setColor(Graphics.rgb(37, 35, 54));
        screen.textPanel.setMargin(6);
        screen.textPanel.setText(label);
        screen.textPanel.layout();
        screen.cursor2 = 0;
        // Pages of six 18-pixel lines, rounded up. A 102-pixel text gives (108/18 + 5)/6 = 1 page,
        // and a 120-pixel text gives (7 + 5)/6 = 2 pages.
        screen.pageCount = ((screen.textPanel.getTextHeight() + 6) / 18 + 5) / 6;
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
    /**
     * Per page of the score tally (kind 14), the index just past that page's last entry in
     * `scoreLabels`; page n spans roundEnds[n-1] up to roundEnds[n]-1, and the last of those is
     * the page total.
     */
    /**
     * Per score entry (kind 14), a value of 2 means the label takes its own line and the amount
     * goes on the line below.
     */
    /**
     * Set to 1 by the screen above while it draws this one as its background, and cleared again
     * right after; while it is 1 the focus test before drawing is skipped.
     */
    public int asBackground;
    private TextPanel textPanel;
    public int[][] slots;
    public int x;
    public int y;
    /**
     * While positive, this screen draws nothing of its own, only the screen beneath it.
     */

    /**
     * Draws this dialog for the current `kind`; kinds 1, 11 and 16 share the message box at the
     * end, kind 13 draws nothing, and the other kinds go on down the chain (drawPanel onwards).
     */
    private void drawContent(Graphics graphics) {
        // While this screen is still delayed, draw the screen beneath it instead.
        try {
            // A delayed screen that is itself being drawn as a background passes the draw one
            // level further down, so a stack of delayed screens shows the first undelayed one.
            if (this.delay > 0 && asBackground == 1) {
                int index = gameLoop.indexOf(this);
                if (index > 0) {
                    Form below = gameLoop.getForm(index - 1);
                    ManagementScreen belowScreen = null;
                    // Only management screens (kind 5) get the background flag; any other scene is
                    // drawn as it is.
                    if (below.screenId == 5) {
                        belowScreen = (ManagementScreen) below;
                    }
                    if (belowScreen != null) {
                        // Raising the flag before the call lets the lower screen pass its own
                        // focus test; it has to be cleared afterwards or that screen would keep
                        // drawing when not focused.
                        belowScreen.asBackground = 1;
                    }
                    below.paint(graphics);
                    if (belowScreen != null) {
                        belowScreen.asBackground = 0;
                    }
                }
            }
        } catch (Exception ignored) {}
        // Busy or still-delayed screens stop here, after the optional background draw.
        if (!busy && this.delay <= 0) {
            // An unfocused screen that is neither a background nor flagged draws only when the top
            // scene is a management screen that is flagged or shares this screen's kind.
            if (asBackground == 0 && !hasFlag() && !Game.isActive(this)) {
                Form top = gameLoop.top();
                if (top.screenId != 5) {
                    return;
                }
                ManagementScreen topScreen = (ManagementScreen) top;
                if (!topScreen.hasFlag() && topScreen.kind != this.kind) {
                    return;
                }
            }
            TextMetrics metrics = graphics.getFont();
            // Kinds 1, 11 and 16 skip this whole chain and use the message box in the else branch.
            if (this.kind != 1 && this.kind != 11 && this.kind != 16) {
                if (this.kind == 2) {
                    int[] bounds = this.gameState.icons.frames[2].getFrame(0, 0);
                    // The frame is revealed left to right in thirds of its width: with bounds[4] =
                    // 120, progress 1 gives 40 and progress 3 gives the full 120.
                    int clipWidth = progress * bounds[4] / 3;
                    int clipHeight = bounds[5] * 2;
                    // Nothing is drawn while progress is 0.
                    if (clipWidth > 0 && clipHeight > 0) {
                        int clipX = bounds[6] - graphics.getX();
                        int clipY = ScreenMetrics.offsetY + bounds[7] - graphics.getY();
                        // The clip height is capped so the reveal stops 22 pixels above the bottom
                        // of the view.
                        int maxHeight = ScreenMetrics.offsetY + ScreenMetrics.viewY - 22;
                        SpriteFrame.setClip(clipX, clipY, clipWidth, maxHeight < clipHeight ? maxHeight : clipHeight);
                        SpriteFrame frame = this.gameState.icons.frames[2];
                        float drawX = bounds[6] - graphics.getX();
                        frame.draw(graphics, drawX, bounds[7] + ScreenMetrics.offsetY - graphics.getY(), this.gameState.icons.image);
                        SpriteFrame.resetClip();
                    }
                    if (Game.isActive(this)) {
                        int width = ScreenMetrics.inset();
                        // The label x is derived from the viewport x clamped to twice the width
                        // plus 240.
                        int clamped = Game.min(ScreenMetrics.width(), width * 2 + 240);
                        int left = 0;
                        int inner = clamped - width * 2;
                        int labelX = left + inner - this.gameState.icons.frames[33].getFrame(0, 0)[4] - 6;
                        // Calendar slots 23 and 24 each hold a cup index or -1; each cup that is
                        // set gets one label, stacked upward 21 pixels per row.
                        int[] cupIds = {this.gameState.progress.ints[23], this.gameState.progress.ints[24]};
                        int row = 0;
                        for (int i = 0; i < cupIds.length; i++) {
                            if (cupIds[i] != -1) {
                                Cup cup = this.gameState.cups[cupIds[i]];
                                int labelY = ScreenMetrics.viewY - 42 - row * 21 - offsetY;
                                this.gameState.icons.frames[33].draw(graphics, labelX + 0, labelY - 4, this.gameState.icons.image);
                                graphics.setColor(Graphics.rgb(255, 255, 255));
                                // Cups in mode 1 put a round counter before the name, e.g. round 0
                                // of a five-round table reads "R1/5".
                                if (cup.mode == 1) {
                                    graphics.drawString("R" + (cup.index + 1) + "/" + cup.roundTable.length, labelX + 8, labelY);
                                    graphics.drawString(cup.name, labelX + 38, labelY);
                                } else {
                                    graphics.drawString(cup.name, labelX + 8, labelY);
                                }
                                // Weeks left until the current round, e.g. a round scheduled at
                                // week 10 with 7 weeks elapsed shows 3.
                                graphics.drawString(localize("<0>\u5468\u540e", cup.roundTable[cup.index][1] - cup.week), labelX + 154, labelY, 4);
                                row++;
                            }
                        }
                    }
                    // The item list gets its flag set only in phase 0.
                    drawItems(graphics, 0, this.phase == 0);
                    Frames.setPhase(2);
                } else if (this.kind == 5 || this.kind == 6 || this.kind == 7 || this.kind == 59 || this.kind == 3
                        || this.kind == 4 || this.kind == 44 || this.kind == 45 || this.kind == 63
                        || this.kind == 17) {
                    drawHeader(graphics);
                    Frames.setPhase(2);
                } else if (this.kind == 0) {
                    // Kind 0 is a conversation box; speakerId indexes the drivers array.
                    Driver speaker = this.gameState.drivers[speakerId];
                    this.gameState.drawWindow(graphics, 204, 132, "\u5bf9\u8bdd\u7a97\u53e3");
                    this.gameState.drawPanel(graphics, 26, 81, 213, 158);
                    this.gameState.icons.frames[3].draw(graphics, 166.0F, 156.0F, this.gameState.icons.image);
                    this.textPanel.draw(graphics, 36.0F, 90.0F);
                    if (this.textPanel.isVisible()) {
                        this.gameState.icons.frames[4].draw(graphics, 201.0F, 151.0F, this.gameState.icons.image);
                    }
                    graphics.setColor(Graphics.rgb(7, 7, 7));
                    graphics.drawString(speaker.name, 104.0F, 166.0F, 2);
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
                        this.gameState.drawIcon(graphics, 186, 179, pose, this.gameState.frameFor(pose, frame), speaker.id);
                    } else {
                        this.gameState.drawIcon(graphics, 186, 179, 0,
                                this.animFrame % this.gameState.icons.frames[0].frameCount(), speaker.sprintLevel);
                    }
                    Frames.setPhase(2);
                } else if (this.kind == 8) {
                    if (Game.isActive(this)) {
                        this.gameState.drawWindow(graphics, 200, 170, "\u4e8b\u4ef6");
                        this.gameState.drawPanel(graphics, 26, 54, 212, 199);
                        // imageIds maps the current entry to the button sheet that provides
                        // its picture and animations.
                        int sheet = this.imageIds[this.cursor2];
                        this.sheets[sheet].frames[0].draw(graphics, 29.0F, 58.0F, this.sheets[sheet].image, this.frameCounter);
                        // frameCounter wraps at the sheet's frame count so the picture loops.
                        this.frameCounter = (this.frameCounter + 1) % this.sheets[sheet].frames[0].frameCount();
                        this.progress++;
                        // The text is revealed 3 pixels per draw, capped at 49: after 16 draws 48
                        // pixels show, and from draw 17 the full box, which is also when the
                        // continue icon appears below.
                        int reveal = this.progress * 3;
                        graphics.setClip(28.0F, 146.0F, 182.0F, reveal >= 49 ? 49 : reveal);
                        TextPanel.draw(graphics, this.names[this.cursor2], 28.0F, 146.0F, 182.0F, 44.0F,
                                Graphics.rgb(37, 35, 54), 4, 34);
                        // From here until resetClip, drawing is limited to the picture area so the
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
                                SpriteFrame figure = this.sheets[sheet].frames[1];
                                // Figures sit on a baseline at y 138 plus the lift, spaced 46
                                // pixels from x 74 (74, 120, 166 for three figures).
                                lift += 138;
                                figure.draw(graphics, k * 46 + 74, lift, this.sheets[sheet].image, k);
                                this.counters[k]++;
                            }
                            this.sheets[sheet].draw(graphics, 45.0F, 136.0F, 2, this.animFrame % this.sheets[sheet].frames[2].frameCount());
                            this.sheets[sheet].draw(graphics, 195.0F, 136.0F, 2, this.animFrame % this.sheets[sheet].frames[2].frameCount());
                        }
                        graphics.resetClip();
                        // The continue icon waits until the text reveal has reached its full
                        // height.
                        if (this.progress >= 17) {
                            this.gameState.icons.frames[4].draw(graphics, 203.0F, 201.0F, this.gameState.icons.image);
                        }
                        Frames.setPhase(4);
                    }
                } else if (this.kind == 53) {
                    if (Game.isActive(this)) {
                        String title = "";
                        // ids[0] selects what was unlocked (0 to 3) and ids[1] indexes the
                        // matching table; any other value leaves the title empty and passes null
                        // text below.
                        if (this.ids[0] == 0) {
                            title = "\u65b0\u8f66\u578b";
                        } else if (this.ids[0] == 1) {
                            title = "\u65b0\u9a71\u52a8\u65b9\u5f0f";
                        } else if (this.ids[0] == 2) {
                            title = "\u65b0\u90e8\u4ef6";
                        } else if (this.ids[0] == 3) {
                            title = "\u65b0\u8d5e\u52a9\u5546";
                        }
                        this.gameState.drawWindow(graphics, 200, 170, title);
                        this.gameState.drawPanel(graphics, 26, 54, 212, 199);
                        int sheet = this.imageIds[this.cursor2];
                        this.sheets[sheet].frames[0].draw(graphics, 29.0F, 58.0F, this.sheets[sheet].image, 0);
                        this.progress++;
                        int reveal = this.progress * 3;
                        // Same 3-pixels-per-draw reveal as kind 8, capped at 49.
                        int clipHeight = reveal >= 49 ? 49 : reveal;
                        this.sheets[sheet].draw(graphics, 120.0F, 98.0F, 1);
                        if (this.ids[0] == 0) {
                            this.gameState.drawPart(graphics, 120, 122, this.gameState.parts[this.ids[1]], 4,
                                    gameState.progress.ints[15], -1, this.animFrame);
                        } else if (this.ids[0] == 1) {
                            this.gameState.icons.draw(graphics, 108.0F, 82.0F, 18, this.ids[1]);
                        } else if (this.ids[0] == 2) {
                            this.sheets[sheet].draw(graphics, 120.0F, 122.0F, 3);
                            Item item = this.gameState.cars[this.ids[1]].getEngine();
                            // The icon y depends on the item's cost: cost 20 puts it at 119.
                            this.gameState.icons.draw(graphics, 112.0F, item.cost / 2 + 109, 8, item.level, 1);
                        } else if (this.ids[0] == 3) {
                            Industry sponsor = this.gameState.industries[this.ids[1]];
                            Driver sponsorDriver = this.gameState.drivers[sponsor.driverIndex];
                            // Sponsor drivers with an animation are animated; otherwise the
                            // standing driver frame is drawn in team 0's colour.
                            if (sponsorDriver.sprintLevel != -1) {
                                this.gameState.drawIcon(graphics, 129, 123, 0,
                                        this.animFrame % this.gameState.icons.frames[0].frameCount(),
                                        sponsorDriver.sprintLevel);
                            } else {
                                this.gameState.drawIcon(graphics, 129, 123, 1,
                                        this.gameState.frameFor(1, this.animFrame), sponsorDriver.id, 0,
                                        gameState.progress.ints[15]);
                            }
                            this.gameState.icons.draw(graphics, 103.0F, 107.0F, 8, sponsor.iconId);
                        }
                        this.sheets[sheet].draw(graphics, 60.0F, 136.0F, 2,
                                this.animFrame % this.sheets[sheet].frames[2].frameCount());
                        this.sheets[sheet].draw(graphics, 180.0F, 136.0F, 2,
                                this.animFrame % this.sheets[sheet].frames[2].frameCount());
                        // The clip is set only now, so the pictures drawn above are not cut by the
                        // text reveal.
                        graphics.setClip(28.0F, 146.0F, 182.0F, clipHeight);
                        TextPanel.draw(graphics,
                                this.ids[0] == 0
                                ? localize("\u65b0\u8f66\u578b\n<co=3c64c8><0></co>\n\u53ef\u4ee5\u5f00\u53d1\u4e86!!",
                                this.gameState.parts[this.ids[1]].name)
                                : this.ids[0] == 1
                                ? localize("\u65b0\u9a71\u52a8\u65b9\u5f0f\n<co=3c64c8><0></co>\n\u53ef\u4ee5\u4f7f\u7528\u4e86!!",
                                this.gameState.drives[this.ids[1]].name)
                                : this.ids[0] == 2
                                ? localize("\u65b0\u90e8\u4ef6\n<co=3c64c8><0></co>\n\u53ef\u4ee5\u4f7f\u7528\u4e86!!",
                                this.gameState.cars[this.ids[1]].name)
                                : this.ids[0] == 3
                                ? localize("\u4e0e\u65b0\u8d5e\u52a9\u5546\n<co=3c64c8><0></co>\n\u5408\u4f5c\u4e86!!",
                                this.gameState.industries[this.ids[1]].title) : null,
                                28.0F, 146.0F, 182.0F, 44.0F, Graphics.rgb(37, 35, 54), 4, 34);
                        graphics.resetClip();
                        if (this.progress >= 17) {
                            this.gameState.icons.frames[4].draw(graphics, 203.0F, 201.0F, this.gameState.icons.image);
                        }
                        Frames.setPhase(4);
                    }
                } else if (this.kind == 9) {
                    drawOptions(graphics);
                } else if (this.kind == 80) {
                    int[] box = drawPagedBox(graphics, 218, 186, "\u7ee7\u627f\u8f66\u578b\u4e0e\u90e8\u4ef6", 8, 24, 8, 4);
                    // Kind 80 lists the inherited models and parts, seven rows per view.
                    int left = box[7] + 10;
                    int top = adjust(box[4]);
                    graphics.setColor(Graphics.rgb(30, 30, 30));
                    graphics.drawString("\u7ee7\u627f\u8f66\u578b\u4e0e\u90e8\u4ef6\u7684\u66f4\u65b0", 120.0F, top, 2);
                    drawScrollBar(graphics, box, this.listItems.size(), 7, 131072);
                    int rowY = box[4] + 10;
                    // Rows start at scrollOffset and stop after 7 rows or at the end of the list,
                    // whichever comes first.
                    int row = this.scrollOffset;
                    while (row < this.scrollOffset + 7 && row < this.listItems.size()) {
                        // Here listItems holds int arrays: [0] is 0 for a model (parts table) or
                        // anything else for an item, [1] the table index, and [2] chooses between
                        // an icon (0) and an update label.
                        int[] entry = (int[]) this.listItems.elementAt(row);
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
                            icon = this.gameState.cars[entry[1]].getEngineLevel();
                            label = this.gameState.cars[entry[1]].name;
                        }
                        this.gameState.icons.draw(graphics, left, rowY - 2, 8, icon);
                        graphics.setColor(Graphics.rgb(30, 30, 30));
                        graphics.drawString(label, left + 25, rowY);
                        graphics.setColor(Graphics.rgb(0, 0, 255));
                        if (entry[2] == 0) {
                            this.gameState.icons.draw(graphics, box[5] - 10 - 20, rowY + 3, 16);
                        } else {
                            graphics.drawString("\u6027\u80fd\u66f4\u65b0", box[5] - 10, rowY, 4);
                        }
                        row++;
                        rowY += 18;
                    }
                } else if (this.kind == 10) {
                    this.gameState.drawWindow(graphics, 180, 180,
                            "\u5e2e\u52a9 " + (this.cursor2 + 1) + "/" + this.gameState.manualLines.length);
                    Frames.setPhase(4);
                    // The arrows bob outward by 0 to 3 pixels, moving one pixel every 5 progress
                    // ticks and repeating every 20.
                    Frames.drawFrame(graphics, GameConfig.width / 2 - 50 - 6 - this.progress % 20 / 5,
                            (GameConfig.height - 180) / 2 + 7, this.gameState.icons.frames[5], 3, 16);
                    int rightArrowX = GameConfig.width / 2 + 50 + 3;
                    Frames.drawFrame(graphics, this.progress % 20 / 5 + rightArrowX, (GameConfig.height - 180) / 2 + 7,
                            this.gameState.icons.frames[5], 1, 18);
                    this.gameState.drawPanel(graphics, 37, 55, 203, 202);
                    // The last help page shows a fixed picture and credits instead of the guide
                    // text.
                    if (this.cursor2 == this.gameState.manualLines.length - 1) {
                        graphics.setColor(Graphics.rgb(30, 30, 30));
                        graphics.drawString("\u5173\u4e8e\u672c\u6e38\u620f", 120.0F, 70.0F, 2);
                        // Driver 40's hidden value is cleared just for this drawPart call and
                        // restored right after, so the picture shows the driver without changing
                        // its state.
                        int hidden = this.gameState.drivers[40].state;
                        this.gameState.drivers[40].state = 0;
                        this.gameState.drawPart(graphics, 130, 135, this.gameState.parts[6], 4,
                                gameState.progress.ints[15], 40, this.animFrame);
                        this.gameState.drivers[40].state = hidden;
                        this.gameState.drawIcon(graphics, 100, 150, 17, this.gameState.frameFor(17, this.animFrame), 60, 0,
                                gameState.progress.ints[15]);
                        graphics.drawString("\u5f00\u5e55!!\u65b9\u7a0b\u5f0f\u5927\u5956\u8d5b", 120.0F, 162.0F, 2);
                        graphics.drawString("for Example Arcade", 120.0F, 178.0F, 2);
                    } else {
                        this.textPanel.draw(graphics, 48.0F, 70.0F);
                    }
                } else if (this.kind == 12) {
                    int[] box = drawPagedBox(graphics, 180, 180, "\u5b89\u81f4GP\u65e5\u62a5", 8, 37, 8, 70, 4,
                            this.cursor2, this.pageCount, true);
                    // As on the help pages (kind 10), a tap off the page arrows turns the page.
                    Frames.setPhase(4);
                    int top = adjust(box[4]);
                    graphics.setColor(Graphics.rgb(30, 30, 30));
                    // Calendar month and week are zero-based and shown plus one; the tab separates
                    // the two substitution values.
                    graphics.drawString(localize("<0>\u6708 <1>\u5468",
                            String.valueOf(this.gameState.progress.ints[1] + 1) + "\t"
                            + (this.gameState.progress.ints[2] + 1)), 178.0F, top, 4);
                    this.gameState.icons.frames[9].draw(graphics, 40.0F, top + 14, this.gameState.icons.image, 0);
                    this.gameState.icons.frames[9].draw(graphics, 200.0F, top + 12, this.gameState.icons.image, 1);
                    // Each page scrolls the text by 108 pixels, which is six 18-pixel lines.
                    this.textPanel.draw(graphics, 47.0F, box[4] + 9, this.cursor2 * 18 * 6);
                } else if (this.kind != 13) {
                    if (this.kind == 14) {
                        int[] box = drawPagedBox(graphics, 228, 156, "\u901a\u5173\u5f97\u5206", 8, 24, 21, 4);
                        int left = box[7] + 10;
                        int right = box[5] - 10;
                        int top = adjust(box[4]);
                        graphics.setColor(Graphics.rgb(30, 30, 30));
                        // The page letter is cursor2 + 65, so page 0 shows 'A' and page 1 shows
                        // 'B'.
                        graphics.drawString(localize("\u8ba1\u7b97\u901a\u5173\u5f97\u5206 <0>", String.valueOf((char) (this.cursor2 + 65))), 120.0F, top, 2);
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
                                graphics.drawString(this.scoreLabels[index], 120.0F, paddedTop(box[6]), 2);
                                break;
                            }
                            graphics.setColor(Graphics.rgb(60, 100, 200));
                            graphics.drawString(this.scoreLabels[index], left, line * 16 + baseY);
                            if (countTable[index] == 2) {
                                line++;
                            }
                            graphics.setColor(Graphics.rgb(0, 0, 60));
                            graphics.drawString("= + " + formatNumber(this.shownScores[index]) + "P", right, line * 16 + baseY, 4);
                            line++;
                        }
                        int bottom = paddedTop(box[6]);
                        // The next button appears only once the cursor has passed every entry of
                        // this page.
                        if (this.cursor == roundEnds[this.cursor2]) {
                            int buttonX = box[5] - 1;
                            Game.clearButtonId();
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
                            int[] box = drawPagedBox(graphics, 186, this.phase == 1 ? 138 + 32 : 138, "\u65b0\u6e38\u620f", 8, 24, 21, 4);
                            int top = adjust(box[4]);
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
                            graphics.drawString(hint, 120.0F, top, 2);
                            int nameY = box[4] + 12;
                            graphics.setColor(Graphics.rgb(60, 100, 200));
                            graphics.drawString("\u8f66\u961f\u540d\u79f0", 95.0F, nameY, 4);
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
                            this.gameState.icons.draw(graphics, box[7] + 30 - 10, colorY, 2, this.animFrame / 6 % 2);
                            graphics.setColor(Graphics.rgb(60, 100, 200));
                            graphics.drawString("\u8f66\u961f\u989c\u8272", box[7] + 50 - 5, colorY - 12 - 16);
                            graphics.setColor(Graphics.rgb(30, 30, 30));
                            graphics.drawString(Game.colorNames[this.teamIndex], box[7] + 60 + 8 - 5, colorY - 12, 2);
                            int carX = box[5] - 50;
                            Frames.drawFrame(graphics, 3, carX - 20, colorY - 30, 40, 33, 131073);
                            if (this.cursor == 1) {
                                graphics.setColor(Game.highlightColor);
                                graphics.fillRect(carX - 20, colorY - 30, 40.0F, 33.0F);
                                Frames.drawFrame(graphics, 18, carX - 20 - 6 - this.animFrame % 20 / 5, colorY - 20 + 5,
                                        this.gameState.icons.frames[5], 3, 16, new TouchParams().bounds(20, 5, 20, 5));
                                Frames.drawFrame(graphics, 18, this.animFrame % 20 / 5 + (carX + 20 + 3), colorY - 20 + 5,
                                        this.gameState.icons.frames[5], 1, 18, new TouchParams().bounds(5, 20, 20, 5));
                            }
                            // Here listItems holds one Racer per team colour, indexed by teamIndex.
                            Racer racer = (Racer) this.listItems.elementAt(this.teamIndex);
                            Part model = racer.getPart();
                            this.gameState.drawPart(graphics, carX, colorY - 5, model, 4, racer.color, -1, 0);
                            this.gameState.drawIcon(graphics, carX, colorY - 5, 0, 4, racer.slot, 0, racer.color);
                            if (model.hasFlag(2)) {
                                this.gameState.drawIcon(graphics, carX, colorY - 5, 3, 4, racer.slot);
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
                                graphics.drawString("\u7ee7\u627f\u8f66\u578b", box[7] + 10, rowY);
                                // An index of -1 means nothing is inherited and shows a row of
                                // dashes.
                                String carName = this.ids[0] == -1 ? "--------" : this.gameState.parts[this.ids[0]].name;
                                graphics.setColor(Graphics.rgb(30, 30, 30));
                                int carValueX = box[5] - 10;
                                boolean carSelected = this.cursor == inheritCarRow;
                                Game.setButtonId(inheritCarRow);
                                drawText(graphics, carName, carValueX, rowY, 4, carSelected, 1, carSelected);
                                rowY += 17;
                                graphics.setColor(Graphics.rgb(60, 100, 200));
                                graphics.drawString("\u7ee7\u627f\u90e8\u4ef6", box[7] + 10, rowY);
                                String partName = this.ids[1] == -1 ? "--------" : this.gameState.cars[this.ids[1]].name;
                                graphics.setColor(Graphics.rgb(30, 30, 30));
                                int partValueX = box[5] - 10;
                                boolean partSelected = this.cursor == inheritPartRow;
                                Game.setButtonId(inheritPartRow);
                                drawText(graphics, partName, partValueX, rowY, 4, partSelected, 1, partSelected);
                            }
                            int bottom = paddedTop(box[6]);
                            graphics.setColor(Graphics.rgb(30, 30, 30));
                            boolean startSelected = this.cursor == startRow;
                            Game.setButtonId(startRow);
                            drawText(graphics, "\u5f00\u59cb\u6e38\u620f", 120, bottom, 2, startSelected, 1, startSelected);
                        } else if (this.kind == 19) {
                            Cup cup = this.gameState.cups[this.targetId];
                            // ids lists the round indices offered; cursor2 picks the one shown.
                            int[] round = cup.roundTable[this.ids[this.cursor2]];
                            Team course = this.gameState.teams[round[0]];
                            String title;
                            if (cup.mode == 0) {
                                title = cup.name;
                            } else {
                                String prefix = cup.name + " ";
                                // Mode 0 cups show just the name. Otherwise a single offered round
                                // is labelled either as the final (when the cup is at its last
                                // stage) or by its number, while several rounds show "page /
                                // count".
                                title = this.ids.length == 1
                                        ? cup.index == cup.roundTable.length - 1
                                        ? prefix + "\u6700\u7ec8\u6218"
                                        : prefix + localize("<0>\u6218", this.ids[this.cursor2] + 1)
                                        : prefix + localize("<0>/<1>\u6218",
                                        String.valueOf(this.cursor2 + 1) + "\t" + this.ids.length);
                            }
                            // The last drawBox argument is 7 when there are several pages to flip
                            // through, otherwise 4.
                            int[] box = drawPagedBox(graphics, 218, 186, title, 8, 24, 8, this.ids.length > 1 ? 7 : 4);
                            int top = adjust(box[4]);
                            graphics.setColor(Graphics.rgb(60, 100, 200));
                            graphics.drawString(course.name, box[7] + 10, top);
                            this.gameState.icons.draw(graphics, 120.0F, top + 2, 32, course.defense);
                            int rowY = box[4] + 12;
                            int photoX = box[5] - 10 - 65;
                            int photoY = box[4] + 10;
                            graphics.setColor(Graphics.rgb(0, 0, 0));
                            graphics.drawRect(photoX, photoY, 64.0F, 49.0F);
                            graphics.setClip(photoX + 1, photoY + 1, 63.0F, 48.0F);
                            Image photo = this.photos[this.cursor2];
                            int[] rect = this.gameState.imageRects[course.photoIndex];
                            // The photo is centred in the 65 by 50 frame: a 61-pixel-wide source
                            // gets x offset 2. rect[1] and rect[2] give the source position and
                            // rect[3] and rect[4] its size.
                            graphics.drawImage(photo, photoX + (65 - rect[3]) / 2, (50 - rect[4]) / 2 + photoY, rect[1], rect[2], rect[3], rect[4]);
                            graphics.resetClip();
                            int prize = cup.roundValue(this.ids[this.cursor2], 0);
                            graphics.setColor(Graphics.rgb(60, 100, 200));
                            graphics.drawString("\u83b7\u80dc\u5956\u91d1", box[7] + 10, rowY);
                            graphics.setColor(Graphics.rgb(30, 30, 30));
                            graphics.drawString(formatAmount("\u4e07", prize), 135.0F, rowY, 4);
                            int roadY = rowY + 18;
                            // roadType indexes these three labels, so it must be 0 to 2.
                            String[] roads = {"\u516c\u8def", "\u8d8a\u91ce", "\u51b0\u8def "};
                            graphics.setColor(Graphics.rgb(60, 100, 200));
                            graphics.drawString("\u8def\u9762\u72b6\u6cc1", box[7] + 10, roadY);
                            graphics.setColor(Graphics.rgb(30, 30, 30));
                            graphics.drawString(roads[course.roadType], 141.0F, roadY, 4);
                            int timeY = roadY + 18;
                            graphics.setColor(Graphics.rgb(60, 100, 200));
                            graphics.drawString(" \u6700\u5feb\u65f6\u95f4", box[7] + 10, timeY);
                            graphics.setColor(Graphics.rgb(30, 30, 30));
                            graphics.drawString(Game.formatTime(course.bestTime), 135.0F, timeY, 4);
                            int descriptionY = timeY + 20;
                            TextPanel.draw(graphics, course.description, box[7] + 10, descriptionY, box[5] - box[7] - 20, 28.0F,
                                    Graphics.rgb(30, 30, 30), 4);
                            int commentY = descriptionY + 36;
                            int commentX = box[7] + 38;
                            TextPanel.draw(graphics, course.comment, commentX, commentY, box[5] - 10 - commentX, 28.0F,
                                    Graphics.rgb(60, 100, 200), 4);
                            this.gameState.drawIcon(graphics, box[7] + 20, commentY + 16 + 12, 2,
                                    this.animFrame % this.gameState.icons.frames[2].frameCount(),
                                    this.gameState.drivers[0].sprintLevel);
                        } else {
                            if (this.kind == 20) {
                                Team course = this.gameState.cups[this.gameState.progress.ints[25]].currentTeam();
                                // With a single slot the box loses the 57 pixels used by the
                                // second slot.
                                int[] box = drawPagedBox(graphics, 218, (this.slots.length == 1 ? 178 - 57 : 178) + 5,
                                        localize("\u5411<0>\u51fa\u53d1", course.name), 8, 24, 26, 4);
                                int left = box[7] + 10;
                                int top = adjust(box[4]);
                                int divider = left + 34;
                                String[] headers = {Part.shortNames[0], Part.shortNames[1], Part.shortNames[2], "\u9a7e\u9a76", "\u8def\u9762"};
                                for (int i = 0; i < headers.length; i++) {
                                    int[] column = this.gameState.layoutColumn(divider + 5, box[5] + 3, 0, i, headers.length);
                                    graphics.setColor(Graphics.rgb(60, 100, 200));
                                    String header = headers[i];
                                    int columnLeft = column[0];
                                    graphics.drawString(header, (column[1] - column[0]) / 2 + columnLeft, top, 2);
                                }
                                int focusColumn = this.ids[0];
                                int focusRow = this.ids[1];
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
                                        driverId = squad.findTopMember();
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
                                        this.gameState.drawPart(graphics, centerX - 1, rowTop + 32 + 8, vehicle.getModel(), 1,
                                                vehicle.color, driverId, this.animFrame, vehicle.getLevel());
                                    } else if (driverId != -1) {
                                        this.gameState.drawIcon(graphics, centerX, rowTop + 32 + 8, 1,
                                                this.gameState.frameFor(1, this.animFrame), driverId, 8, gameState.progress.ints[15]);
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
                                                    this.gameState.drawNumber(graphics, 23, vehicle.getStat(statIds[i]),
                                                            column[0] + (column[1] - column[0]) / 2, rowTop, 2);
                                                }
                                            } else if (i == 3) {
                                                if (squad != null) {
                                                    this.gameState.drawNumber(graphics, 23,
                                                            squad.getStrength(0) + squad.getStrength(2) + squad.getStrength(4),
                                                            column[0] + (column[1] - column[0]) / 2, rowTop, 2);
                                                }
                                            } else if (vehicle != null) {
                                                int rating = Game.rankIndex(vehicle.getStat(statIds[i]));
                                                TileSet icons = this.gameState.icons;
                                                int columnLeft = column[0];
                                                icons.draw(graphics, (column[1] - column[0]) / 2 + columnLeft - 7, rowTop - 3, 43, rating);
                                            }
                                        }
                                        this.gameState.icons.draw(graphics, centerX - 18, rowTop, 46, 2);
                                        if (vehicle != null) {
                                            // The gauge is in thousandths: durability (tier) 300 with
                                            // stat 3 at 600 fills 500 of 1000.
                                            Game.drawGauge(graphics, centerX - 18, rowTop, this.gameState.icons.frames[46],
                                                    this.gameState.icons.image, 3,
                                                    vehicle.tier * 1000 / vehicle.getStat(3), 1000);
                                        }
                                    } else {
                                        graphics.setColor(Graphics.rgb(60, 100, 200));
                                        graphics.drawString(localize("<0>\u8f86\u8f66\u53c2\u52a0\u6bd4\u8d5b", slot + 1),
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
                                        graphics.drawString(labels[i], divider + 5, i * 17 + labelY + 1);
                                        String value;
                                        if (this.slots[slot][i] != -1) {
                                            if (i == 0 && vehicle != null) {
                                                value = vehicle.modelName;
                                            } else if (i == 1 && squad != null) {
                                                value = this.gameState.drivers[squad.findTopMember()].name;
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
                                        drawTextDefault(graphics, value, valueX, rowY, 2, setFocused, setFocused);
                                        if (this.slots[slot][i] == -1) {
                                            graphics.setColor(Graphics.rgb(128, 128, 128));
                                        } else {
                                            graphics.setColor(Graphics.rgb(30, 30, 30));
                                        }
                                        int removeX = box[5] - 5;
                                        boolean removeFocused = selected && focusColumn == 1;
                                        Game.setButtonGroup(786432, slot * 2 + i | 0x100);
                                        drawTextDefault(graphics, "\u79fb\u9664", removeX, rowY, 4, removeFocused, removeFocused);
                                    }
                                }
                                if (this.slots.length > 1) {
                                    int middleY = box[4] + (box[6] - box[4]) / 2;
                                    graphics.setColor(Graphics.rgb(153, 153, 153));
                                    graphics.drawLine(box[7] + 2, middleY, box[5] - 3, middleY);
                                }
                                graphics.setColor(Graphics.rgb(153, 153, 153));
                                graphics.drawLine(divider, box[4] + 2, divider, box[6] - 3);
                                int bottom = paddedTop(box[6]);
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
                                Cup cup = this.gameState.cups[this.gameState.progress.ints[24]];
                                RecordTable standings = cup.standings;
                                // cursor2 0 shows team points and 1 shows per-race placings.
                                int[] box = drawPagedBox(graphics, 218, 186,
                                        localize("<0> \u8f66\u961f\u6392\u540d", cup.name), 24, 21, 80, this.cursor2, 2);
                                drawScrollBar(graphics, box, cup.standings.totals.length, 7, 131072);
                                int top = adjust(box[4]);
                                graphics.setColor(Graphics.rgb(60, 100, 200));
                                if (this.cursor2 == 0) {
                                    graphics.drawString("\u8f66\u961f\u540d", box[7] + 40, top);
                                    graphics.drawString("\u672c\u6b21\u5f97\u5206", box[5] - 10, top, 4);
                                } else {
                                    for (int i = 0; i < standings.groups.length; i++) {
                                        int[] column = this.gameState.layoutColumn(box[7] + 5, box[5] - 5, 0, i, standings.groups.length);
                                        String label = "R" + (i + 1);
                                        int columnLeft = column[0];
                                        graphics.drawString(label, (column[1] - column[0]) / 2 + columnLeft, top, 2);
                                    }
                                }
                                int rowY = box[4] + 7;
                                // Up to seven standings rows are shown, starting at scrollOffset.
                                for (int i = this.scrollOffset; i < this.scrollOffset + 7 && i < standings.totals.length; i++) {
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
                                    int[] row = standings.totals[i];
                                    graphics.setColor(Graphics.rgb(30, 30, 30));
                                    // Team 0's row is drawn in blue.
                                    if (row[0] == 0) {
                                        graphics.setColor(Graphics.rgb(0, 0, 255));
                                    }
                                    if (this.cursor2 == 0) {
                                        graphics.drawString(String.valueOf(i + 1), box[7] + 10, rowY);
                                        graphics.drawString(this.gameState.teamRecords[row[0]].name, box[7] + 25, rowY);
                                        graphics.drawString(String.valueOf(row[1]), box[5] - 30, rowY, 4);
                                    } else {
                                        for (int race = 0; race < standings.groups.length; race++) {
                                            int[] column = this.gameState.layoutColumn(box[7] + 5, box[5] - 5, 0, race, standings.groups.length);
                                            // Only races already held (count > race) show a
                                            // placing; a -1 from findSeed shows "-".
                                            if (standings.count > race) {
                                                int rank = cup.findSeed(race, row[0]);
                                                String text = rank != -1 ? String.valueOf(rank) : "-";
                                                int columnLeft = column[0];
                                                graphics.drawString(text, (column[1] - column[0]) / 2 + columnLeft, rowY, 2);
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
                                int bottom = paddedTop(box[6]);
                                graphics.setColor(Graphics.rgb(60, 100, 200));
                                // The label is chosen by round: the first label for round 0, the
                                // final-round label for the last round, and the middle label for
                                // any round in between.
                                String roundLabel = cup.index == 0 ? "\u521d\u6218"
                                        : cup.index == cup.roundTable.length - 1 ? "\u6700\u7ec8\u6218" : "\u6b21\u6218";
                                graphics.drawString(roundLabel
                                        + localize("\u662f <0>", this.gameState.teams[cup.roundTable[cup.index][0]].name), 120.0F, bottom,
                                        2);
                                return;
                            }
                            // Kinds not handled above go on down the chain, starting with the cup entry panel.
                            drawPanel(graphics);
                        }
                    }
                }
            } else {
                this.gameState.drawWindow(graphics, 210, 110, "\u6d88\u606f");
                this.gameState.drawPanel(graphics, 26, 90, 213, 148);
                TextPanel.draw(graphics, this.teamName, 26.0F, 105.0F, 187.0F, 32.0F, Graphics.rgb(6, 6, 6), 6, 34);
                // Kind 11 draws its buttons only in message mode 2; the other message kinds always
                // draw them.
                if (this.kind != 11 || this.focusIndex == 2) {
                    int widest = 0;
                    for (int i = 0; i < this.buttonLabels.length; i++) {
                        int labelWidth = metrics.stringWidth(this.buttonLabels[i]);
                        if (widest < labelWidth) {
                            widest = labelWidth;
                        }
                    }
                    // Every button is sized to the widest label plus 2, so all buttons match.
                    int buttonWidth = widest + 2;
                    for (int j = 0; j < this.buttonLabels.length; j++) {
                        // Buttons are 72 pixels apart and centred on x 120: two buttons sit at 84
                        // and 156, three at 48, 120 and 192.
                        int centerX = 120 - (this.buttonLabels.length - 1) * 72 / 2 + j * 72;
                        int highlightX = centerX - buttonWidth / 2 - 5 - 4;
                        int highlightWidth = buttonWidth + 10 + 8;
                        // The touch area is 14 pixels wider on each side than the highlight, to
                        // make it easier to hit.
                        int touchX = centerX - buttonWidth / 2 - 5 - 16;
                        int touchWidth = buttonWidth + 10 + 32;
                        if (j == this.cursor) {
                            graphics.setColor(Game.highlightColor);
                            graphics.fillRect(highlightX, 153.0F, highlightWidth, 16.0F);
                        }
                        // Each button's touch frame id is 0x20000 plus its index, the same id form
                        // the standings rows use.
                        Frames.drawFrame(graphics, 3, touchX, 146, touchWidth, 30, 0x20000 | j);
                        graphics.setColor(Graphics.rgb(7, 7, 7));
                        if (j == this.cursor) {
                            graphics.setColor(Game.focusColor);
                        }
                        graphics.drawString(this.buttonLabels[j], centerX, 155.0F, 2);
                    }
                    return;
                }
            }
        }
    }






    public int[] ids;






    public static ManagementScreen create(
        final String text,
        final String buttons
    ) {
        ManagementScreen dlg = new ManagementScreen();
        dlg.kind = 1;
        dlg.initTitle(text, buttons);
        return dlg;
    }

    // Loads the sprite set of the given slot, releasing all others first.
    private void loadImage(final int slot) {
        int imageId = this.imageIds[slot];
        // A set that is already loaded is reused as is, so calling again for the same slot neither
        // reloads it nor resets progress or counters.
        if (this.sheets[imageId] == null) {
            // Every other set is released before the new one is built, so at most one sprite set
            // is held at a time.
            for (int x = 0; x < this.sheets.length; x++) {
                if (this.sheets[x] != null) {
                    this.sheets[x].dispose();
                }
                this.sheets[x] = null;
            }
            this.sheets[imageId] = new TileSet(
                "img" + imageId + ".inf",
                "seb" + imageId + ".inf",
                null, null, null, null, null
            );
            this.sheets[imageId].load(Game.configTable[1][3]);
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
            cup = gameState.cups[this.ids[this.cursor2]];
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
        int[] clip = this.drawPagedBox(g, 218, totalH, (prize ? "报名参加大奖赛" : "报名参赛"), 30, 21, 80, this.cursor2, this.ids.length);
        int rightX = clip[7] + 10;
        int top = clip[4] - 16;
        if (cup != null) {
            if (cup.bestPlace != -1 && cup.bestPlace <= 2) {
                // The icon index is rounds*3+bestPlace, so rounds 2 and bestPlace 1 give frame 7.
                // Only bestPlace 0 to 2 are drawn.
                int iconIdx = cup.rounds * 3 + cup.bestPlace;
                int[] iconRect = gameState.icons.frames[40].getFrame(iconIdx, 0);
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
                gameState.icons.draw(g, clip[7] + 7, iconOffset, 40, iconIdx);
            }
            g.setColor(Graphics.rgb(30, 30, 30));
            g.drawString(cup.name, 120.0f, top, 2);
        }
        if (cup != null && cup.justStarted) {
            gameState.icons.draw(g, clip[7], clip[4] - 1, 16);
            // This runs on every draw while justStarted holds, so the count grows per drawn frame,
            // not once per cup.
            this.counts[cup.id]++;
        }
        int rowMid = clip[4] + 8;
        if (cup != null) {
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("等级", rightX, rowMid);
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
                gameState.icons.draw(g, pos, rowMid - 1, 22, 0);
                gameState.icons.draw(g, pos, rowMid - 1, 22, atk);
                ++stars;
                pos += 17;
            }
            if (prize) {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("参加", 135.0f, rowMid);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(this.localize("<0> 车队", cup.distinctTeams), clip[5] - 10, rowMid, 4);
                rowMid += 18;
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("获胜", rightX, rowMid);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(this.formatAmount("万", cup.maxRating()), 125.0f, rowMid, 4);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("挑战", 135.0f, rowMid);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(this.localize("<0>次", cup.seasons), clip[5] - 10, rowMid, 4);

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
                        Team team = gameState.teams[cup.roundTable[round][0]];
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString("R" + (round + 1), colRound + 5, rowY);
                        gameState.icons.draw(g, colTeam + 5, rowY, 32, team.defense, 0);
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(team.name, colTeam + 25, rowY);
                        String s = Part.longNames[team.roadType + 11];
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(s, (colRoadEnd - colRoadStart) / 2 + colRoadStart, rowY, 2);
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
                Team team = gameState.teams[cup.roundTable[0][0]];
                rowMid += 18;
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("获胜", rightX, rowMid);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(this.formatAmount("万", cup.maxRating()), 125.0f, rowMid, 4);
                rowMid += 18;
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("成绩", rightX, rowMid);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(this.localize("<0>战<1>胜", cup.seasons + "\t" + cup.wins), 125.0f, rowMid, 4);
                rowMid += 18;
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("路面", rightX, rowMid);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(Part.longNames[team.roadType + 11], 125.0f, rowMid, 4);

                gameState.icons.draw(g, 140.0f, clip[4] + 5 + 3, 64);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(Game.formatTime(team.bestTime), clip[5] - 10, clip[4] + 5, 4);
                // Centres a 55-wide box right of the divider at x=130; with clip[5]=230 this gives
                // 153. The image is then centred inside 55x48 using rect[3] and rect[4].
                int imageX = (clip[5] - 130) / 2 + 130 - 27;
                int imageY = clip[4] + 19;
                // photos is indexed by cursor2, so it must line up with ids.
                Image image = this.photos[this.cursor2];
                int[] rect = gameState.imageRects[team.photoIndex];
                g.drawImage(
                    image,
                    imageX + (55 - rect[3]) / 2,
                    (48 - rect[4]) / 2 + imageY,
                    rect[1], rect[2], rect[3], rect[4]
                );
                gameState.icons.draw(g, 132.0f, rowMid + 16 - 12, 32, gameState.teams[cup.roundTable[0][0]].defense);
                rowMid += 16;
                g.setColor(Graphics.rgb(153, 153, 153));
                g.drawLine(clip[7] + 2, rowMid, clip[5] - 3, rowMid);
                g.drawLine(130.0f, clip[4] + 2, 130.0f, rowMid);
                if (cup.roundTable.length == 1) {
                    int textY = clip[6] - 35;
                    int textX = clip[7] + 40;
                    TextPanel.draw(g, team.comment, textX, textY, clip[5] - 10 - textX, 28.0f, Graphics.rgb(60, 100, 200), 4);
                    // The modulo keeps animFrame cycling within the sheet's frame count.
                    gameState.drawIcon(g, clip[7] + 20, textY + 16 + 12, 2, this.animFrame % gameState.icons.frames[2].frameCount(), gameState.drivers[0].sprintLevel);
                }
            }
            int buttonY = clip[6] + 4;
            Game.clearButtonId();
            this.drawText(g, "报名", 120, buttonY, 2, true, 10, true);
            return;
        }
        top = clip[4] + (clip[6] - clip[4]) / 2;
        g.setColor(Graphics.rgb(30, 30, 30));
        g.drawString("可以申请的大会", 120.0f, top - 14, 2);
        g.drawString("没有举办", 120.0f, top - 14 + 16, 2);
    }

    private static int adjust(
        final int value
    ) {
        // Always shifts the value up by 16 px.
        return value - 16;
    }

    public static ManagementScreen createRanked(
        final String text,
        final String buttons
    ) {
        ManagementScreen dlg = create(text, buttons);
        // Same as create, but the cursor starts at 1.
        dlg.cursor = 1;
        return dlg;
    }

    private void stepCursor(
        final int count,
        final int window
    ) {
        this.cursor = this.stepIndex(count, window, this.cursor);
    }
    public int option;

    private void drawPanel2(Graphics g) {
        if (kind == 31 || kind == 78) {
            CupDefinition drive;
            Part part;
            if (kind == 31) {
                // Kind 31 picks the part and the drive through the two stored choices in values.
                // Kind 78 picks the part by cursor2 and supplies no drive.
                part = this.gameState.parts[this.ids[values[0]]];
                drive = this.gameState.drives[this.counts[values[1]]];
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
                if (kind == 78) {
                    title = "选择继承车型";
                }
                driveId = -1;
                description = part.label;
                name = partName;
                options = this.ids;
            } else if (page == 1) {
                title = "选择驱动方式";
                driveId = drive.id;
                description = drive.description;
                name = drive.name;
                options = this.counts;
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
            int[] box = this.drawPagedBox(g, 218, 186, title, 8, 24, 21, lineCount);
            int left = box[7] + 10;
            int headerY = adjust(box[4]);
            g.setColor(Graphics.rgb(60, 100, 200));
            if (page == 0) {
                g.drawString("车型", left - 5, headerY);
            } else {
                g.drawString("驱动", left - 5, headerY);
            }

            g.setColor(Graphics.rgb(30, 30, 30));
            g.drawString(name, 100.0F, headerY, 2);
            this.gameState.icons.draw(g, box[5] - 70, headerY, 50);
            this.gameState.icons.draw(g, box[5] - 50, headerY, 35, part.purchases);
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("等级", box[5] - 17, headerY, 4);
            this.gameState.icons.draw(g, box[5] - 13, headerY, 34, part.rank);
            int top = box[4] + 4;
            if (page == 0) {
                if (kind == 31) {
                    // Kind 31 colours the preview with the first owner's colour; kind 78 passes
                    // targetId instead.
                    this.gameState.drawPart(g, left + 20, top + 32, part, 3, gameState.progress.ints[15], -1, animFrame);
                } else {
                    this.gameState.drawPart(g, left + 20, top + 32, part, 3, targetId, -1, animFrame);
                }
            } else if (page == 1) {
                this.gameState.icons.draw(g, left + 8, top + 2, 18, drive.id);
            }

            // The description starts 55 px into the content, just right of the divider at left +
            // 50.
            int textX = left + 50 + 10 - 5;
            g.setColor(Graphics.rgb(60, 100, 200));
            TextPanel.draw(g, description, textX, top, box[5] - 5 - textX, 44.0F, Graphics.rgb(60, 100, 200), 4);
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
                g.drawString(Part.shortNames[stat], box[7] + 10, itemY);
                // Stat -1 is the base with no drive applied. On page 0, driveId is -1, so base
                // equals value and no colour or arrow is drawn. The comparison only matters on
                // page 1.
                int base = part.computeValue(-1, stat);
                int value = part.computeValue(driveId, stat);
                g.setColor(Graphics.rgb(30, 30, 30));
                if (base < value) {
                    g.setColor(Graphics.rgb(0, 0, 200));
                } else if (base > value) {
                    g.setColor(Graphics.rgb(200, 0, 0));
                }

                g.drawString(String.valueOf(value), columnX - 4, itemY, 4);

                if (base < value) {
                    this.gameState.icons.draw(g, columnX - 3, itemY, 24, 11);
                } else if (base > value) {
                    this.gameState.icons.draw(g, columnX - 3, itemY, 25, 11);
                }
            }

            int[] rightStats = new int[] {4, 5, 6, 11, 12, 13};
            for (int i = 0; i < rightStats.length; ++i) {
                // The right block is two columns of three rows. Column 0's right edge and column
                // 1's left edge are each pulled in 6 px to leave a gap between them.
                int[] cell = this.gameState.layoutColumn(columnX + 10, box[5] - 10, 10, i / 3, 2);
                if (i / 3 == 0) {
                    cell[1] -= 6;
                } else {
                    cell[0] -= 6;
                }

                int itemY = rowY + i % 3 * 17;
                int stat = rightStats[i];
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(Part.shortNames[stat], cell[0], itemY);
                int base = part.computeValue(-1, stat);
                int value = part.computeValue(driveId, stat);
                // On page 1 the right column shows only up or down arrows. On page 0 it shows
                // values: stat 4 as a number, the others as rank labels through rankIndex.
                if (page == 1) {
                    if (base < value) {
                        this.gameState.icons.draw(g, cell[1] - 10, itemY, 24, 11);
                    } else if (base > value) {
                        this.gameState.icons.draw(g, cell[1] - 10, itemY, 25, 11);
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
            g.drawString("开发费", columnX + 10, costY);
            int cost = part.computeValue(driveId, 14);
            g.setColor(Graphics.rgb(30, 30, 30));
            // Only kind 31 checks the cost against the player's funds and turns it red when they
            // are short.
            if (kind == 31 && this.gameState.progress.funds[0] < cost) {
                g.setColor(Graphics.rgb(255, 0, 0));
            }

            g.drawString(formatAmount("\u4e07", cost), box[5] - 10, costY, 4);
            int footerY = paddedTop(box[6]);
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
            this.drawScrollBar(g, box, slot.length, 5, 0x110000 | cursor);
            int headerY = adjust(box[4]);
            g.setColor(Graphics.rgb(60, 100, 200));
            if (this.ids[cursor2] != -1) {
                Item item = this.gameState.items[this.ids[cursor2]];
                this.gameState.icons.draw(g, box[7], headerY - 2, 8, item.level);
                g.drawString(item.name, box[7] + 20, headerY);
            }

            this.gameState.icons.draw(g, box[5] - 58 - 36, headerY, 50);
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

                    if (target != null && car != null && car.typeIndex == target.typeIndex && car.isActive()) {
                        g.setColor(Graphics.rgb(200, 255, 200));
                        g.fillRect(rowX, rowY - 1, box[5] - 10 - rowX + 1, 14.0F);
                    }
                }

                if (cursor == i) {
                    g.setColor(Graphics.rgb(255, 153, 0));
                    g.fillRect(rowX, rowY - 1, box[5] - 10 - rowX + 1, 14.0F);
                }

                Frames.drawFrame(g, 11, rowX, rowY - 1, box[5] - 10 - rowX + 1, 14, 0x110000 | i, Palette.get(16));
                // A -1 entry in a slot list is the row that removes the fitted part.
                if (car == null) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString("移除部件", box[7] + (box[5] - box[7]) / 2, rowY, 2);
                } else {
                    this.gameState.icons.draw(g, left, rowY - 2, 8, this.gameState.items[car.typeIndex].level);
                    // Parts that cannot be upgraded show a dash instead of a level sprite.
                    if (car.maxSteps == 0) {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString("－", box[5] - 90, rowY);
                    } else {
                        this.gameState.icons.draw(g, box[5] - 90, rowY, 35, car.progress);
                    }

                    this.gameState.icons.draw(g, box[5] - 68, rowY, 34, car.rating);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(car.getName(), left + 25, rowY);
                    g.drawString(formatAmount("\u4e07", car.price), box[5] - 10, rowY, 4);
                }

                if (cursor == i) {
                    this.gameState.icons.frames[1].draw(g, left - 10, rowY + 6, this.gameState.icons.image);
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
                int[] bonuses = selected.getCurrentStats();
                Vector shown = new Vector();
                // -1 stands for the item name cell
                shown.addElement(new Integer(-1));

                for (int i = 0; i < bonuses.length; ++i) {
                    // A bonus is listed only when it is nonzero and its bonusTable entry has a
                    // nonzero second field.
                    if (bonuses[i] != 0 && Car.partTemplates[i][1] != 0 && bonuses[i] != 0) {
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
                    int[] cell = this.gameState.layoutColumn(box[7] + 10, box[5] - 10, 10, i % columns, columns);
                    int index = ((Integer) shown.elementAt(i)).intValue();
                    int itemY = i / columns * 16 + infoY;
                    if (index == -1) {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        String itemName = selected.getEngine().name;
                        int cellLeft = cell[0];
                        g.drawString(itemName, (cell[1] - cell[0]) / 2 + cellLeft, itemY, 2);
                    } else {
                        String label = Car.statNames[index];
                        int bonus = bonuses[index];
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString(label, cell[0], itemY);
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
                    infoY += 16;
                    TextPanel.draw(g, selected.description, 120.0F - 110, infoY, 220.0F, 16.0F, Graphics.rgb(30, 30, 30), 0, 2);
                }
            }

            // The checks run in order. Kind 79 always shows the continue hint. Otherwise the
            // removal row, parts still below max level (showing the experience left), parts at
            // max, and finally parts with no levels at all each get their own hint.
            int footerY = paddedTop(box[6]);
            g.setColor(Graphics.rgb(60, 100, 200));
            if (kind == 79) {
                g.drawString("点击继续设置", 120.0F, footerY, 2);
            } else if (selected == null) {
                g.drawString("点击移除部件", 120.0F, footerY, 2);
            } else if (selected.progress < selected.maxSteps) {
                // Experience still needed is nextLevelExp minus the current exp.
                TextPanel.draw(g, localize("距下次升级还需 <co=30,30,30><0></co> 经验值", selected.getNextStepValue() - selected.counter), 120.0F - 110, footerY, 220.0F, 16.0F, Graphics.rgb(30, 30, 30), 0, 2);
            } else if (selected.maxSteps > 0) {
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
            int[] box = this.drawPagedBox(g, 218, 186, title, 8, 24, 21, lineCount);
            int left = box[7] + 10;
            // Kind 37 lists parts from ids using the shared cursor. Kind 35 lists the current
            // slot's cars and takes that slot's stored cursor.
            int[] list = this.ids;
            if (kind == 35) {
                list = this.slots[cursor2];
                cursor = this.values[cursor2];
            }

            if (kind == 35) {
                this.drawScrollBar(g, box, list.length, 6, 0x110000 | cursor);
            } else {
                this.drawScrollBar(g, box, list.length, 6, 131072);
            }

            int headerY = adjust(box[4]);
            g.setColor(Graphics.rgb(60, 100, 200));
            if (kind == 37) {
                g.drawString("车型一览", box[7] + 5, headerY);
            } else if (this.ids[cursor2] == -1) {
                g.drawString("部件一览", box[7] + 5, headerY);
            } else {
                Item item = this.gameState.items[this.ids[cursor2]];
                this.gameState.icons.draw(g, box[7], headerY - 2, 8, item.level);
                g.drawString(item.name, box[7] + 20, headerY);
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
                    Frames.drawFrame(g, 11, left - 1, rowY - 2, box[5] - 10 - left + 1, 16, 0x110000 | i, Palette.get(16));
                } else {
                    Frames.drawFrame(g, 11, left - 1, rowY - 2, box[5] - 10 - left + 1, 16, 0x20000 | i, Palette.get(16));
                }

                if (kind == 35) {
                    Car car = this.gameState.cars[list[i]];
                    this.gameState.icons.draw(g, left, rowY - 2, 8, this.gameState.items[car.typeIndex].level);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    // Entries already being improved are greyed out and show a status text instead
                    // of a rate.
                    if (this.gameState.findPartImprovement(car.id) != -1) {
                        g.setColor(Graphics.rgb(128, 128, 128));
                    }

                    g.drawString(car.getName(), left + 25, rowY);
                    this.gameState.icons.draw(g, box[5] - 70, rowY, 34, car.rating);
                    if (this.gameState.findPartImprovement(car.id) == -1) {
                        g.drawString(new StringBuilder(String.valueOf(car.getProgressPercent())).append("%").toString(), box[5] - 10, rowY, 4);
                    } else {
                        g.drawString("改良中", box[5] - 10, rowY, 4);
                    }
                } else {
                    Part part = this.gameState.parts[list[i]];
                    this.gameState.icons.draw(g, left, rowY - 2, 8, 31);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    if (this.gameState.findModelImprovement(part.id) != -1) {
                        g.setColor(Graphics.rgb(128, 128, 128));
                    }

                    g.drawString(part.getName(), left + 25, rowY);
                    this.gameState.icons.draw(g, box[5] - 70, rowY, 34, part.rank);
                    if (this.gameState.findModelImprovement(part.id) == -1) {
                        g.drawString(new StringBuilder(String.valueOf(part.getProgressPercent())).append("%").toString(), box[5] - 10, rowY, 4);
                    } else {
                        g.drawString("改良中", box[5] - 10, rowY, 4);
                    }
                }

                if (cursor == i) {
                    this.gameState.icons.frames[1].draw(g, left - 10, rowY + 6, this.gameState.icons.image);
                }

                rowY += 19;
            }

            int footerY = paddedTop(box[6]);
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
                title = squad.getGroupLabel();
                // The driver's name is added to the title only when one is assigned.
                if (squad.activeId != -1) {
                    title = new StringBuilder(String.valueOf(title)).append(" - ").append(this.gameState.drivers[squad.activeId].name).toString();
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

            int[] box = this.drawPagedBox(g, 218, kind == 47 ? 186 - 18 : 186, title, 8, 8, kind == 43 && scrollOffset == 1 ? 8 : 37, lineCount);
            if (kind == 43) {
                this.drawScrollBar(g, box, 2, 1, 131072);
            }

            int top = box[4] + 7;
            int frame = this.gameState.frameFor(8, animFrame);
            int memberFrame;
            int memberPose;
            if (squad.isBusy()) {
                // Busy squads animate with pose 14, alternating frames 4 and 5 at the rate in
                // levelTable[14][1].
                memberFrame = animFrame / Game.intervals[14][1] % 2 + 4;
                memberPose = 14;
            } else {
                memberFrame = frame;
                memberPose = 8;
            }

            // One extra slot in front holds the driver.
            int slotCount = this.gameState.memberLimit() + 1;
            for (int i = 0; i < slotCount; ++i) {
                // Centres the icons on x 120 with a 27 px pitch. Slot 0 is the driver and the rest
                // are members. With three slots, x is 93, 120 and 147; integer division shifts
                // even counts left by half a pixel.
                int x = 120 - (slotCount - 1) * 27 / 2 + i * 27;
                int iconY = top + 30;
                this.gameState.icons.draw(g, x + 4, iconY, 19, i == 0 ? 1 : 0);
                if (i == 0) {
                    int driverIndex = squad.activeId;
                    if (driverIndex != -1) {
                        this.gameState.drawIcon(g, x, iconY, 1, this.gameState.frameFor(1, animFrame), driverIndex, 8, gameState.progress.ints[15]);
                    }
                } else if (i - 1 < squad.members.size()) {
                    int member = ((Integer) squad.members.elementAt(i - 1)).intValue();
                    this.gameState.drawIcon(g, x, iconY, memberPose, memberFrame, member, 8, gameState.progress.ints[15]);
                }
            }

            int lineY = top + 33;
            g.setColor(Graphics.rgb(153, 153, 153));
            g.drawLine(box[7] + 2, lineY, box[5] - 3, lineY);
            int infoY = lineY + 6;
            // Kind 47 has no record or prize rows.
            if (kind != 47) {
                Driver driver = null;
                if (squad.activeId != -1) {
                    driver = this.gameState.drivers[squad.activeId];
                }

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("成绩", box[7] + 10, infoY);
                if (driver != null) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(localize("<0>战<1>胜", new StringBuilder(String.valueOf(driver.races)).append("\t").append(driver.wins).toString()), 115.0F, infoY, 4);
                }

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("获得赞助", 125.0F, infoY);
                if (driver != null) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(String.valueOf(driver.sponsorCount), box[5] - 10, infoY, 4);
                }

                infoY += 18;
                g.setColor(Graphics.rgb(60, 100, 200));
                // At a prize of 1000000 or more, a different label is drawn 6 px further left.
                if (driver != null && driver.prizeMoney >= 1000000) {
                    g.drawString("赏金", box[7] + 4, infoY);
                } else {
                    g.drawString("奖金", box[7] + 10, infoY);
                }

                if (driver != null) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(formatAmount("\u4e07", driver.prizeMoney), 115.0F, infoY, 4);
                }

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("费用", 125.0F, infoY);
                if (driver != null) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(formatAmount("\u4e07", driver.getCost()), box[5] - 10, infoY, 4);
                }
            }

            if (kind == 43) {
                int messageY = box[6] - 20 - 20;
                int percent = -1;
                // Task 4 reports durability against stat 3. Other active tasks report progress
                // against progressTotal. Task 0 leaves the percent at -1, which no message uses.
                if (squad.mode == 4) {
                    percent = squad.target.tier * 100 / squad.target.getStat(3);
                } else if (squad.mode != 0) {
                    percent = squad.progress * 100 / squad.limit;
                }

                g.setColor(Graphics.rgb(60, 100, 200));
                if (squad.mode == 0) {
                    if (squad.getMemberCount() > 0) {
                        g.drawString("以自动修理模式待命中", 120.0F, messageY, 2);
                    }
                } else if (squad.mode == 6) {
                    // Task 6 names an entry from cars via partIndex, and task 5 names one from
                    // parts via modelIndex.
                    TextPanel.draw(g, localize("<0>的改良 <co=1e1e1e><1>%</co> 完成", new StringBuilder(String.valueOf(this.gameState.cars[squad.partIndex].name)).append("\t").append(percent).toString()), 120.0F - 110, messageY, 220.0F, 16.0F, Graphics.rgb(30, 30, 30), 0, 2);
                } else if (squad.mode == 5) {
                    TextPanel.draw(g, localize("<0>的改良 <co=1e1e1e><1>%</co> 完成", new StringBuilder(String.valueOf(this.gameState.parts[squad.modelIndex].name)).append("\t").append(percent).toString()), 120.0F - 110, messageY, 220.0F, 16.0F, Graphics.rgb(30, 30, 30), 0, 2);
                } else if (squad.mode == 1) {
                    TextPanel.draw(g, localize("<0>的开发 <co=1e1e1e><1>%</co> 完成", new StringBuilder(String.valueOf(squad.target.getModel().name)).append("\t").append(percent).toString()), 120.0F - 110, messageY, 220.0F, 16.0F, Graphics.rgb(30, 30, 30), 0, 2);
                } else if (squad.mode == 3) {
                    TextPanel.draw(g, localize("<0>的研究 <co=1e1e1e><1>%</co> 完成", new StringBuilder(String.valueOf(this.gameState.trainees[squad.researchIndex].name)).append("\t").append(percent).toString()), 120.0F - 110, messageY, 220.0F, 16.0F, Graphics.rgb(30, 30, 30), 0, 2);
                } else if (squad.mode == 4) {
                    TextPanel.draw(g, localize("<0>的修理 <co=1e1e1e><1>%</co> 完成", new StringBuilder(String.valueOf(squad.target.modelName)).append("\t").append(percent).toString()), 120.0F - 110, messageY, 220.0F, 16.0F, Graphics.rgb(30, 30, 30), 0, 2);
                }
            }

            if (kind == 46 || kind == 47 || kind == 48 || kind == 50) {
                int messageY = box[6] - 20 - 20;
                if (squad.getMemberCount() == 0) {
                    g.setColor(Graphics.rgb(255, 0, 0));
                    g.drawString("没有成员", 120.0F, messageY, 2);
                } else if (!squad.isBusy()) {
                    String goal;
                    int weeks;
                    if (kind == 46) {
                        weeks = squad.getResearchDays(this.researchTopic);
                        goal = "研究完成";
                    } else if (kind == 47) {
                        Part part = this.gameState.parts[this.targetId];
                        g.setColor(Graphics.rgb(60, 100, 200));
                        // Picks the singular or plural pronoun from the member count.
                        g.drawString(new StringBuilder(String.valueOf(squad.getMemberCount() == 1 ? "我" : "我们"))
                                .append("以我们的技术开发的话，").toString(), 120.0F, messageY - 18, 2);
                        g.drawString(squad.getOutlook(part.rank), 120.0F, messageY, 2);
                        goal = null;
                        weeks = 0;
                    } else if (kind == 48) {
                        // A set partToImprove takes precedence over modelToImprove for the estimate.
                        if (this.partToImprove != null) {
                            weeks = squad.getPartDays(this.partToImprove);
                        } else {
                            weeks = squad.getModelDays(this.modelToImprove);
                        }
                        goal = "完成";
                    } else {
                        goal = null;
                        weeks = 0;
                    }

                    if (goal != null) {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        TextPanel.draw(g, localize("到<0>需要约 <co=3c64c8><1>周</co>", new StringBuilder(String.valueOf(goal)).append("\t").append(weeks).toString()), 120.0F - 110, messageY, 220.0F, 16.0F, Graphics.rgb(30, 30, 30), 0, 2);
                    }
                } else {
                    String busyText = "";
                    if (squad.mode == 1) {
                        busyText = "正在开发车辆";
                    } else if (squad.mode == 3) {
                        busyText = "正在研究";
                    } else if (squad.mode == 6) {
                        busyText = "正在改良部件";
                    } else if (squad.mode == 5) {
                        busyText = "正在改良车型";
                    } else if (squad.mode == 2) {
                        busyText = "正在组装部件";
                    }

                    g.setColor(Graphics.rgb(255, 0, 0));
                    g.drawString(busyText, 120.0F, messageY, 2);
                }
            }

            int buttonY = box[6] - 20;
            if (kind == 43) {
                g.setColor(Graphics.rgb(30, 30, 30));
                if (squad.activeId == -1) {
                    g.setColor(Graphics.rgb(128, 128, 128));
                }

                String[] labels = new String[] {"训练", "修理指示"};
                for (int i = 0; i < labels.length; ++i) {
                    int[] cell = this.gameState.layoutColumn(box[7] + 10, box[5] - 10, 10, i, labels.length);
                    boolean enabled = true;
                    // All buttons need at least one member. Training (0) also needs a driver.
                    // Repair orders (1) need freeCount above zero and an idle squad.
                    if (squad.getMemberCount() == 0 || i == 0 && squad.activeId == -1 || i == 1 && (this.gameState.countCarsToRepair() == 0 || squad.isBusy())) {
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
                        Game.setButtonGroup(917504, i);
                        drawText(g, label, centerX, buttonY, 2, highlighted, 5, focused);
                    } else {
                        g.setColor(Graphics.rgb(128, 128, 128));
                        String label = labels[i];
                        int centerX = cell[0] + (cell[1] - cell[0]) / 2;
                        boolean highlighted = i == amount;
                        boolean focused = i == amount;
                        int grey = Graphics.rgb(128, 128, 128);
                        Game.setButtonGroup(917504, i);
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
                if (squad.getMemberCount() > 0 && !squad.isBusy()) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                } else {
                    g.setColor(Graphics.rgb(128, 128, 128));
                }

                Game.clearButtonId();
                drawText(g, label, 120, buttonY, 2, true, 10, true);
            }

            int statY = paddedTop(box[6]);
            // Stats are laid out in a grid of three columns with 18 px rows, starting at the
            // footer line.
            for (int i = 0; i < Driver.mainStats.length; ++i) {
                int[] cell = this.gameState.layoutColumn(box[7] + 10, box[5] - 10, 10, i % 3, 3);
                int itemY = statY + i / 3 * 18;
                int stat = Driver.mainStats[i];
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(Driver.skillNames[stat], cell[0], itemY);
                this.gameState.drawNumber(g, 60, squad.getStrength(stat), cell[1], itemY + 2, 4);
            }
        } else if (kind == 54 || kind == 52 || kind == 77) {
            int[] box = this.drawPagedBox(g, 218, 178,
                    kind == 54 ? "车库" : kind == 52 ? "出场车辆" : kind == 77 ? "维修车辆" : "", 24, 21, 80,
                    cursor2, this.ids.length);
            int left = box[7] + 10;
            Creature vehicle = this.gameState.creatures[this.ids[cursor2]];
            int headerY = adjust(box[4]);
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString(localize("第 <0>车库", this.ids[cursor2] + 1), box[7] + 5, headerY);
            g.setColor(Graphics.rgb(30, 30, 30));
            if (vehicle != null) {
                g.drawString(vehicle.modelName, 135.0F, headerY, 2);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(this.gameState.cups[vehicle.team].name, box[5] - 5, headerY, 4);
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
                if (vehicle.id == this.gameState.progress.ints[31]) {
                    driverIndex = this.gameState.progress.ints[30];
                } else if (vehicle.id == this.gameState.progress.ints[33]) {
                    driverIndex = this.gameState.progress.ints[32];
                }

                int shownDriver = driverIndex != -1 && this.gameState.drivers[driverIndex].state != 0 ? -1 : driverIndex;
                this.gameState.drawPart(g, left + 20, top + 32, vehicle.getModel(), 3, vehicle.color, shownDriver, animFrame);
            }

            String[] labels = new String[] {"速度", "加速", "转弯"};
            int[] stats = new int[] {0, 1, 2};

            for (int i = 0; i < labels.length; ++i) {
                int itemY = i * 17 + top - 3;
                g.setColor(Graphics.rgb(200, 200, 200));
                g.drawLine(left + 58, itemY + 12, box[5] - 10, itemY + 12);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(labels[i], left + 60, itemY);
                if (vehicle != null) {
                    int value = vehicle.getStat(stats[i]);
                    this.gameState.drawNumber(g, 23, value, 147, itemY + 1, 4);
                    this.gameState.icons.draw(g, 152.0F, itemY + 1, 67, 0);
                    // Maps the stat onto a 0–1000 gauge in two linear pieces, so low values get
                    // more of the bar. Values 0–400 fill 0–700 and 400–900 fill 700–1000; anything
                    // above is clamped. For example, 200 gives 350, 650 gives 850 and 900 or more
                    // gives 1000.
                    int fill = Game.clamp(value < 400 ? value * 700 / 400 : (value - 400) * 300 / 500 + 700, 0, 1000);
                    Game.drawGauge(g, 152, itemY + 1, this.gameState.icons.frames[67], this.gameState.icons.image, 1, fill, 1000);
                }
            }

            int lineY = top + 48;
            g.setColor(Graphics.rgb(153, 153, 153));
            g.drawLine(box[7] + 2, lineY, box[5] - 3, lineY);
            g.drawLine(left + 50, box[4] + 2, left + 50, lineY);
            int rowY = lineY + 5;
            if (page == 0) {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("耐久度", left, rowY);
                if (vehicle != null) {
                    this.gameState.icons.draw(g, left + 40 + 5 + 5, rowY, 46, 4);
                    // Fill is durability per mille of stat 3, so a car at 30 of 120 draws a gauge
                    // a quarter full.
                    Game.drawGauge(g, left + 40 + 5 + 5, rowY, this.gameState.icons.frames[46], this.gameState.icons.image, 5, vehicle.tier * 1000 / vehicle.getStat(3), 1000);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(new StringBuilder(String.valueOf(vehicle.tier)).append(" / ").append(vehicle.getStat(3)).toString(), box[5] - 10, rowY, 4);
                }

                int partsY = rowY + 18;
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("部件", left, partsY);
                if (vehicle != null) {
                    int emptyCount = 0;
                    for (int i = 0; i < vehicle.equipment.length; ++i) {
                        // Right-aligns the slot icons, so the last one always sits at x 133
                        // whatever the slot count. With three slots the icons land at 97, 115 and
                        // 133.
                        int x = 144 - (vehicle.equipment.length - 1) * 18 - 16 + i * 18 + 5;
                        int carIndex = vehicle.equipment[i][0];
                        if (carIndex == -1) {
                            this.gameState.icons.draw(g, x, partsY - 3, 8, 18);
                        } else {
                            this.gameState.icons.draw(g, x, partsY - 3, 8, this.gameState.cars[carIndex].getEngineLevel());
                        }
                        if (carIndex == -1) {
                            ++emptyCount;
                        }
                    }

                    g.setColor(Graphics.rgb(30, 30, 30));
                    TextPanel.draw(g, localize("还剩 <0>个", emptyCount), box[5] - 10 - 110, partsY, 220.0F, 16.0F, Graphics.rgb(30, 30, 30), 0, 4);
                }
            } else {
                // cursor values 1–3 select sell, dismantle and paint. Cursor 0 leaves all three
                // unhighlighted.
                int button = cursor - 1;
                int labelX = box[7] + 10;
                int buttonX = (box[5] - 10 - 160) / 2 + 160;
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("出售价格", labelX, rowY);
                g.setColor(Graphics.rgb(30, 30, 30));
                // This page is reached only when the vehicle is non-null and idle, so vehicle is
                // not checked again.
                g.drawString(formatAmount("\u4e07", vehicle.getPower()), 126.0F, rowY, 2);
                boolean sellHighlighted = button == 0;
                boolean sellFocused = button == 0;
                // Each button id is set just before its drawText call so that text is tied to that
                // button.
                Game.setButtonId(1);
                drawText(g, "出售", buttonX, rowY, 2, sellHighlighted, 5, sellFocused);
                int valueY = rowY + 18;
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("分析价值", labelX, valueY);
                int baseValue = vehicle.getModel().getBaseCost();
                // Analysis value as a percentage of the model's base value. For example, 35
                // against a base of 50 gives 70, which falls in the second-best band.
                int ratio = vehicle.getAnalysisValue() * 100 / baseValue;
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
                if (Bits.isSet(this.gameState.progress.ints[6], 32)) {
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString("涂漆", labelX, valueY);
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
                Team track = this.gameState.cups[this.gameState.progress.ints[25]].currentTeam();
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("路面効果", 135.0F, bottomY, 4);
                // Stat 11 plus the surface type is a percentage where 100 means no effect. For
                // example, 112 shows "+12%", 100 shows "±0%" and 93 shows "-7%", with the minus
                // sign coming from the number itself.
                int effect = vehicle.getStat(track.roadType + 11) - 100;
                if (effect == 0) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                } else if (effect > 0) {
                    g.setColor(Graphics.rgb(0, 0, 255));
                } else {
                    g.setColor(Graphics.rgb(255, 0, 0));
                }

                g.drawString(new StringBuilder(String.valueOf(effect == 0 ? "±" : effect >= 0 ? "+" : "")).append(effect)
                        .append("%").toString(), 145.0F, bottomY);
            } else if (kind == 54 && scrollOffset == 0 && vehicle != null) {
                // Shows the stat 11–13 ratings as rank sprites. These are the same block that the
                // surface effect above indexes from 11.
                for (int i = 0; i < 3; ++i) {
                    int[] cell = this.gameState.layoutColumn(box[7] + 10, box[5] - 10, 10, i, 3);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Part.longNames[i + 11], cell[0], bottomY);
                    int rank = Game.rankIndex(vehicle.getStat(i + 11));
                    this.gameState.icons.draw(g, cell[1] - 14, bottomY - 1, 43, rank);
                }
            }

            int footerY = paddedTop(box[6]);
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
                        int squadIndex = this.gameState.slotOf(vehicle);
                        g.drawString(localize("开发中 <0>%", this.gameState.squads[squadIndex].progress * 100 / this.gameState.squads[squadIndex].limit), 120.0F, footerY, 2);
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
                        this.gameState.icons.draw(g, 116.0F, box[6] - 4 - animFrame / 5 % 2, 7, 1);
                    } else {
                        this.gameState.icons.draw(g, 116.0F, box[6] - 5 + animFrame / 5 % 2, 7, 0);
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
            this.drawDetailPanel(g);
        }
    }

    /**
     * Footer baseline, 4 px below the box's bottom edge.
     */
    private static int paddedTop(int v) {
        return v + 4;
    }

    /**
     * Builds a screen of kind 8 from tab-separated rows of "id&name". Every row needs a numeric
     * first field and a second field; otherwise parseInt or the array index throws.
     */
    public static ManagementScreen loadFromData(String path, String section) {
        String str = Game.getInstance().lookupText(path, section);
        String[] rows = StringUtils.split(str, "\t", true);
        ManagementScreen s = new ManagementScreen();
        s.imageIds = new int[rows.length];
        s.names = new String[rows.length];
        // each row is "id&name"
        for (int i = 0; i < rows.length; i++) {
            String[] fields = StringUtils.split(rows[i], "&", false);
            s.imageIds[i] = Integer.parseInt(fields[0]);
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
    /** Forgets the menu entries built by addPair, so init builds them afresh. */
    private void resetItems() {
        choices = null;
    }

    /** Blanks the soft keys while the text-input dialog is up; updateIcons puts them back. */
    private void promptName(String left, String right) {
        softKeys = new int[] {0, 0};
    }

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


    // ----------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------




    private int trackScroll;      // Horizontal scroll of the race track view.










    public Racer racer;






    private void drawDetailPanel(Graphics g) {
        // && binds tighter than ||, so kind 43 takes this list branch only while scrollOffset is
        // 1; kinds 57 and 60 take it at any scroll.
        if (kind == 57 || kind == 60 || kind == 43 && scrollOffset == 1) {
            String title = kind != 57 && kind != 43
                            ? "可能签约的人才"
                            : "小组成员";
            int titleH;
            int height;
            if (kind == 43) {
                titleH = 8;
                height = 186;
            } else {
                titleH = 21;
                height = 196;
            }

            // In every layout below, box[7] and box[5] serve as the left and right inner edges and
            // box[4] and box[6] as top and bottom, as the setClip call in the kind 65 branch
            // shows.
            int[] box = drawPagedBox(g, 218, height, title, 24, titleH, 80, cursor2, counts.length);

            int xPos = box[7] + 10;
            // counts[cursor2] picks which column set (0..5) the header and every row use; cursor2
            // must stay below counts.length.
            int mode = counts[cursor2];

            if (kind == 43) {
                drawScrollBar(g, box, 2, 1, 131072);
            } else {
                int rows = ids.length;
                // ids.length + 1 == 7 means exactly six entries; when the first is a heading row,
                // one fewer row is tinted.
                if (ids.length + 1 == 7 && ids[0] <= -10) {
                    rows--;
                }
                drawScrollBar(g, box, rows, 7, 131072);
            }

            int yPos = adjust(box[4]);

            g.setColor(Graphics.rgb(60, 100, 200));

            if (mode == 0) {
                g.drawString("名字", box[7] + 30, yPos);
            } else if (mode == 1) {
                g.drawString("名字", box[7] + 30, yPos);

                for (int m = 0; m < Driver.workStats.length; m++) {
                    int skill = Driver.workStats[m];
                    int col = box[5] - 6 - (Driver.workStats.length - m - 1) * 29;
                    g.drawString(Driver.skillNames[skill], col - 12, yPos, 2);
                }
            } else if (mode == 2) {
                g.drawString("名字", box[7] + 30, yPos);

                for (int m = 0; m < Driver.drivingStats.length; m++) {
                    int skill = Driver.drivingStats[m];
                    int col = box[5] - 30 - (Driver.drivingStats.length - m - 1) * 35;
                    g.drawString(Driver.skillNames[skill], col, yPos, 4);
                }
            } else if (mode == 3) {
                for (int m = 0; m < Driver.mainStats.length; m++) {
                    int skill = Driver.mainStats[m];
                    int col = box[5] - 6 - (Driver.mainStats.length - m - 1) * 29;
                    g.drawString(Driver.skillNames[skill], col - 12, yPos, 2);
                }
            } else if (mode == 4) {
                g.drawString("名字", box[7] + 30, yPos);
                g.drawString("现在", box[5] - 40, yPos, 4);
                gameState.icons.draw(g, box[5] - 24, yPos - 2, 45);
            } else if (mode == 5) {
                g.drawString("名字", box[7] + 30, yPos);

                if (targetId == 0 || targetId == 1) {
                    g.drawString("合约金", box[5] - 10, yPos, 4);
                } else {
                    g.drawString("月薪", box[5] - 10, yPos, 4);
                }
            }

            int yPos2 = box[4] + 6;
            if (kind == 43) {
                yPos2 += 4;
            }

            if (ids.length == 0) {
                g.setColor(Graphics.rgb(30, 30, 30));
                if (kind == 60) {
                    g.drawString("没有一个人应募", 120.0F, yPos2 + 4, 2);
                }
            }

            int firstRow = scrollOffset;
            int selIdx = cursor;
            int indexShift = 0;

            // The team list starts with a header row, so its cursor is shifted by one.
            if (kind == 43) {
                // selIdx and indexShift move together, so the highlight, the cursor arrow and the
                // frame ids all refer to the same shifted row.
                selIdx = cursor - 1;
                firstRow = 0;
                indexShift = 1;
            }

            // For kind 43 the loop starts at row 0 but still stops at scrollOffset + 7, so with
            // scrollOffset 1 it draws up to eight rows (0..7), bounded by ids.length.
            for (int m = firstRow; m < scrollOffset + 7 && m < ids.length; m++) {
                // ids[selIdx] is read only after selIdx == m, so the index is always a row the
                // loop is drawing. Rows with ids of -10 or less are never highlighted.
                if (selIdx == m && ids[selIdx] > -10) {
                    g.setColor(Game.highlightColor);
                    g.fillRect(xPos - 1, yPos2 - 1,
                             box[5] - 10 - xPos + 2,
                             14.0F);
                }

                if (ids[m] > -10) {
                    Frames.drawFrame(g, 11,
                                         xPos - 1, yPos2 - 1,
                                         box[5] - 10 - xPos + 2, 14,
                                         m + indexShift | 0x20000,
                                         Palette.get(16));
                } else {
                    Frames.drawFrame(g, 11,
                                         xPos - 1, yPos2 - 1,
                                         box[5] - 10 - xPos + 2, 14,
                                         m + indexShift | 0x20000);
                }

                int id = ids[m];

                // Ids 0 and up index gameState.drivers. -1 and -2 are action rows. -10..-14 draw a
                // driver heading, -15..-19 a mechanic heading, and -100/-101 a team heading; those
                // heading rows get the pale band and the underline.
                if (id < 0) {
                    g.setColor(Graphics.rgb(0, 0, 255));
                    if (id == -1) {
                        g.drawString("与车手签约", box[7] + 30, yPos2);
                    } else if (id == -2) {
                        g.drawString("雇用修理工", box[7] + 30, yPos2);
                    } else {
                        int iconX2 = box[7] + 2 + 5;
                        int iconX3 = box[5] - 2 - 5;

                        g.setColor(Graphics.rgb(255, 255, 200));
                        g.fillRect(iconX2, yPos2 - 2, iconX3 - iconX2, 16.0F);

                        g.setColor(Graphics.rgb(60, 100, 200));
                        if (-10 >= id && id > -15) {
                            g.drawString("车手", box[7] + 30, yPos2);
                        } else if (-15 >= id && id > -20) {
                            g.drawString("维修工", box[7] + 30, yPos2);
                        } else if (id == -100 || id == -101) {
                            g.drawString("小组", box[7] + 30, yPos2);
                        }

                        g.setColor(Graphics.rgb(153, 153, 153));
                        g.drawLine(iconX2, yPos2 + 14,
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
                            gameState.icons.draw(
                                g, iconX3 - 14, yPos2 - 2,
                                30, gameState.progress.ints[15] * 2 + incrFlag);
                        }
                    }
                } else {
                    Driver o = gameState.drivers[id];

                    gameState.drawIcon(
                        g, xPos + 5, yPos2 + 12,
                        0,
                        0, o.id, 0, gameState.progress.ints[15]);

                    if (mode == 0) {
                        g.setColor(Graphics.rgb(30, 30, 30));

                        g.drawString(o.name, box[7] + 30, yPos2);

                        if (o.hasFlag(4)) {
                            g.setColor(Graphics.rgb(60, 100, 200));
                            g.drawString("剩余", box[5] - 58, yPos2, 4);
                            g.setColor(Graphics.rgb(30, 30, 30));

                            g.drawString(localize("<0>个月", o.fatigue),
                                     box[5] - 10, yPos2, 4);
                        } else {
                            g.setColor(Graphics.rgb(60, 100, 200));
                            g.drawString("月薪", box[5] - 58, yPos2, 4);
                            g.setColor(Graphics.rgb(30, 30, 30));

                            g.drawString(formatAmount("万", o.monthlyPay),
                                        box[5] - 10, yPos2, 4);
                        }
                    } else if (mode == 1) {
                        g.setColor(Graphics.rgb(30, 30, 30));

                        g.drawString(o.name, box[7] + 30, yPos2);

                        g.setColor(Graphics.rgb(30, 30, 30));

                        for (int k = 0; k < Driver.workStats.length; k++) {
                            int skill = Driver.workStats[k];
                            int col = box[5] - 10 - (Driver.workStats.length - k - 1) * 29;

                            g.setColor(Graphics.rgb(30, 30, 30));
                            g.drawString(String.valueOf(o.stats[skill]),
                                        col, yPos2, 4);
                        }
                    } else if (mode == 2) {
                        g.setColor(Graphics.rgb(30, 30, 30));

                        g.drawString(o.country, box[7] + 30, yPos2);

                        g.setColor(Graphics.rgb(128, 128, 128));

                        for (int k = 0; k < Driver.drivingStats.length; k++) {
                            int skill = Driver.drivingStats[k];
                            int col = box[5] - 30 - (Driver.drivingStats.length - k - 1) * 35;

                            int skillValue = o.stats[skill];

                            // Only flag-4 drivers show these numbers; the others get a dash in
                            // each column.
                            if (o.hasFlag(4)) {
                                gameState.drawNumber(g, 60, skillValue,
                                                     col - 4, yPos2 + 2, 4);
                            } else {
                                g.drawString("－", col - 4, yPos2, 4);
                            }
                        }
                    } else if (mode == 3) {
                        g.setColor(Graphics.rgb(30, 30, 30));

                        for (int k = 0; k < Driver.mainStats.length; k++) {
                            int skill = Driver.mainStats[k];
                            int col = box[5] - 10 - (Driver.mainStats.length - k - 1) * 29;

                            g.setColor(Graphics.rgb(30, 30, 30));

                            int skillValue = o.stats[skill];
                            // Drivers with flag 8 show a dash for zero stats instead of "0".
                            if (o.hasFlag(8) && skillValue == 0) {
                                g.drawString("－", col, yPos2, 4);
                            } else {
                                g.drawString(String.valueOf(skillValue),
                                            col, yPos2, 4);
                            }
                        }
                    } else if (mode == 4) {
                        g.setColor(Graphics.rgb(30, 30, 30));

                        g.drawString(o.name, box[7] + 30, yPos2);

                        if (o.hasFlag(8)) {
                            g.drawString("Lv." + o.level, box[5] - 40, yPos2, 4);

                            if (!o.isSenior()) {
                                // thresholds[22] picks the number style: 63 above it, 44 at or
                                // below.
                                if (o.topSpeed() > gameState.progress.ints[22]) {
                                    gameState.drawNumber(g, 63, o.topSpeed(),
                                                         box[5] - 10, yPos2, 4);
                                } else {
                                    gameState.drawNumber(g, 44, o.topSpeed(),
                                                         box[5] - 10, yPos2, 4);
                                }
                            }
                        }
                    } else if (mode == 5) {
                        g.setColor(Graphics.rgb(30, 30, 30));

                        g.drawString(o.name, box[7] + 30, yPos2);

                        // A negative monthlyPay marks a sponsorship payment; it is shown negated,
                        // in blue, under a sponsor label.
                        if (o.monthlyPay < 0) {
                            g.setColor(Graphics.rgb(0, 0, 255));

                            g.drawString("赞助", box[5] - 58, yPos2, 4);

                            g.drawString(formatAmount("万", -o.monthlyPay),
                                        box[5] - 10, yPos2, 4);
                        } else {
                            if ((targetId == 0 || targetId == 1) && o.hasFlag(8)) {
                                g.setColor(Graphics.rgb(60, 100, 200));

                                g.drawString("月薪", box[5] - 58, yPos2, 4);
                            }

                            g.setColor(Graphics.rgb(30, 30, 30));

                            // The amount turns red when current funds cannot cover it.
                            if (gameState.progress.funds[0] < o.monthlyPay) {
                                g.setColor(Graphics.rgb(255, 0, 0));
                            }

                            g.drawString(formatAmount("万", o.monthlyPay),
                                        box[5] - 10, yPos2, 4);
                        }
                    }

                    // This runs on every draw, so values[o.id] grows once per frame while an
                    // active driver is visible; values must have a slot for every driver id.
                    if (o.isActive && kind == 60) {
                        gameState.icons.draw(g, xPos - 6, yPos2 - 2, 16);
                        values[o.id]++;
                    }
                }

                if (selIdx == m && ids.length > 0 && ids[selIdx] > -10) {
                    gameState.icons.frames[1].draw(g, xPos - 10, yPos2 + 6, gameState.icons.image);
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

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("点击查看详细内容", 120.0F, btnY, 2);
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
                box = drawPagedBox(g, 218, 170, title, 8, 8, 21, 4);
            } else {
                box = drawPagedBox(g, 218, 170, title, 8, 21, 80, cursor2, ids.length);
            }

            int xPos = box[7] + 10;
            int yPos = box[4] + 15;

            // ids[cursor2] must be a driver index of 0 or more here; heading or action ids would
            // fail the array lookup.
            Driver o = gameState.drivers[ids[cursor2]];

            if (o.isActive && kind == 61) {
                gameState.icons.draw(g, xPos - 10, box[4] - 1, 16);
                // Here counts is the hire list's values (kind 60 hands it over), indexed by driver
                // id; the list keeps its own counts for the column mode.
                counts[o.id]++;
            }

            int frameId;

            if (o.hasFlag(4)) {
                frameId = 1;
            } else {
                frameId = 8;
            }
            gameState.drawIcon(g, xPos + 30, yPos + 43 + 4,
                                       frameId,
                                       gameState.frameFor(frameId, animFrame),
                                       o.id,
                                       8,
                                       gameState.progress.ints[15]);

            // Centers between x 120 and the inner right edge: with box[5] = 229, (229 - 10 - 120)
            // / 2 + 120 = 169.
            int xPos2 = (box[5] - 10 - 120) / 2 + 120;
            g.setColor(Graphics.rgb(30, 30, 30));
            g.drawString(o.name, xPos + 30 + 5, yPos, 2);

            if ((kind == 62 || kind == 58) && gameState.squads.length > 1) {
                gameState.icons.draw(g, xPos2 - 30, yPos - 2,
                                               30,
                                               o.findIndex() + gameState.progress.ints[15] * 2);
            }

            g.setColor(Graphics.rgb(60, 100, 200));

            if (o.hasFlag(8)) {
                g.drawString("修理工", xPos2 - 10, yPos);
            } else {
                g.drawString("车手", xPos2 - 10, yPos);
            }

            yPos += 16 + 4;

            if (o.hasFlag(4)) {
                if (kind == 61 || kind == 74) {
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(localize("来自<0>", o.style),
                                xPos2, yPos, 2);
                } else {
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString("剩余约期", 120.0F, yPos);

                    g.setColor(Graphics.rgb(30, 30, 30));

                    g.drawString(localize("<0>个月", o.fatigue),
                                box[5] - 10, yPos, 4);
                }
            } else {
                g.setColor(Graphics.rgb(60, 100, 200));

                g.drawString("  等级", 111.0F, yPos);

                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString("Lv." + o.level, box[5] - 10, yPos, 4);
            }

            yPos += 16;

            if (o.hasFlag(8)) {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("  月薪", 111.0F, yPos);

                g.setColor(Graphics.rgb(30, 30, 30));

                if (kind == 61) {
                    if (gameState.progress.funds[0] < o.monthlyPay) {
                        g.setColor(Graphics.rgb(255, 0, 0));
                    }
                }

                g.drawString(formatAmount("万", o.monthlyPay),
                            box[5] - 10, yPos, 4);
            } else if (o.monthlyPay < 0) {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("赞助费", 120.0F, yPos);

                g.setColor(Graphics.rgb(0, 0, 255));
                g.drawString(formatAmount("万", -o.monthlyPay),
                            box[5] - 10, yPos, 4);
            } else {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("合约金", 120.0F, yPos);

                g.setColor(Graphics.rgb(30, 30, 30));

                if (kind == 61) {
                    if (gameState.progress.funds[0] < o.monthlyPay) {
                        g.setColor(Graphics.rgb(255, 0, 0));
                    }
                }

                g.drawString(formatAmount("万", o.monthlyPay),
                            box[5] - 10, yPos, 4);
            }

            int yPos2 = box[6] - 32 - 2 - 20;

            // Three stat columns per row.
            for (int m = 0; m < Driver.mainStats.length; m++) {
                int skill = Driver.mainStats[m];
                int[] cellX = gameState.layoutColumn(box[7] + 10, box[5] - 10,
                                               10,
                                               m % 3, 3);
                int cellY = yPos2 + m / 3 * 16;

                int skillValue = o.stats[skill];
                if (o.hasFlag(8) && skillValue == 0) {
                    continue;
                }

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(Driver.skillNames[skill],
                            cellX[0], cellY);

                gameState.drawNumber(g, 60, skillValue,
                                     cellX[1], cellY + 2, 4);
            }

            int yPos3 = box[6] - 18;

            if (kind == 58) {
                if (o.hasFlag(8)) {
                    gameState.icons.draw(g, box[7] + 15, yPos3 - 2, 45);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString("研究数据", 124.0F, yPos3, 4);

                    if (o.isSenior()) {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString("--", 145.0F, yPos3, 4);
                    } else {
                        int val = o.topSpeed();
                        if (val > gameState.progress.ints[22]) {
                            gameState.drawNumber(g, 63, val, 145, yPos3, 4);
                        } else {
                            gameState.drawNumber(g, 44, val, 145, yPos3, 4);
                        }
                    }

                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString("消費", 148.0F, yPos3);
                }
            } else if (kind == 62) {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(o.comment, 120.0F, yPos3, 2);
            } else if (kind == 61) {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(o.description, 120.0F, yPos3, 2);
            } else if (kind == 74) {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("续约费", 110.0F, yPos3, 4);

                int cost = o.getCost();

                g.setColor(Graphics.rgb(30, 30, 30));
                if (cost > 0 && gameState.progress.funds[0] < cost) {
                    g.setColor(Graphics.rgb(255, 0, 0));
                }
                g.drawString(formatAmount("万", cost), 130.0F, yPos3);
            }

            int yPos4 = paddedTop(box[6]);

            g.setColor(Graphics.rgb(30, 30, 30));
            if (kind == 61) {
                Game.clearButtonId();
                drawText(g, "雇用", 120, yPos4, 2, true, 10, true);
            } else if (kind == 58) {
                if (o.hasFlag(4)) {
                    Game.clearButtonId();
                    drawText(g, "训练", 120, yPos4, 2, true, 10, true);
                } else if (o.isSenior()) {
                    g.drawString("正要达到最高等级", 120.0F, yPos4, 2);
                } else {
                    Game.clearButtonId();
                    drawText(g, "升级", 120, yPos4, 2, true, 10, true);
                }
            } else if (kind == 62) {
                int r = Graphics.rgb(255, 0, 0);
                Game.clearButtonId();
                drawTextAligned(g, "解雇", 120, yPos4,
                                        true, 10, true, r);
            } else if (kind == 74) {
                int cost = o.getCost();

                g.setColor(Graphics.rgb(30, 30, 30));
                // A cost of zero or less never greys the button.
                if (cost > 0 && gameState.progress.funds[0] < cost) {
                    g.setColor(Graphics.rgb(128, 128, 128));
                }

                boolean btnSel = cursor == 0;

                boolean btnPressed = cursor == 0;

                Game.setButtonId(0);
                drawText(g, "再次签约", 70, yPos4, 2, btnSel, 5, btnPressed);

                g.setColor(Graphics.rgb(30, 30, 30));

                btnSel = cursor == 1;

                btnPressed = cursor == 1;

                Game.setButtonId(1);
                drawText(g, "解除签约", 170, yPos4, 2, btnSel, 5, btnPressed);
            }
        } else if (kind == 64) {
            String[] period = {"月", "年"};

            // The three tab-separated values fill <0>, <1> and <2>; cursor2 0 gives "月", page 1 of
            // 2. cursor2 must be 0 or 1 to index period.
            String title = localize("收支报告(<0>) <1>/<2>", new StringBuilder(String.valueOf(period[cursor2])).append("\t").append(cursor2 + 1).append("\t").append(2).toString());

            int[] box = drawPagedBox(g, 218, 170, title, 8, 24, 21, 7);

            int xPos = box[7];
            int y = adjust(box[4]);

            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("收入", xPos + 83, y);
            g.drawString("支出", xPos + 156, y);

            int yPos = box[4];

            long[][] finance = gameState.records[cursor2];

            long totalIn = 0L;
            long totalOut = 0L;

            // Six categories, 0 through 5 inclusive. Totals include every category even when its
            // flags hide that column.
            for (int idx = 0; idx <= 5; idx++) {
                int yPos2 = yPos + 9 + idx * 16;

                String label = Game.categoryNames[idx];

                long income = finance[0][idx];
                long out = finance[1][idx];

                totalIn += income;
                totalOut += out;

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(label, xPos + 53, yPos2, 4);

                // Flag bit 1 shows the income column; bit 2, tested below, shows the expense
                // column.
                if (Bits.isSet(Game.categoryFlags[idx], 1)) {
                    g.setColor(Graphics.rgb(30, 30, 230));
                    g.drawString(formatAmount("万", income),
                                xPos + 119, yPos2, 4);
                }

                if (Bits.isSet(Game.categoryFlags[idx], 2)) {
                    g.setColor(Graphics.rgb(230, 30, 30));
                    g.drawString(formatAmount("万", out),
                                xPos + 197, yPos2, 4);
                }

                g.setColor(Graphics.rgb(240, 240, 255));
                g.drawLine(xPos + 24, yPos2 + 12,
                         box[5] - 6, yPos2 + 12);
            }

            int yPos2 = paddedTop(box[6]);

            g.setColor(Graphics.rgb(30, 30, 30));

            g.drawString("合计", xPos + 53, yPos2, 4);

            g.setColor(Graphics.rgb(30, 30, 230));

            g.drawString(formatAmount("万", totalIn),
                        xPos + 119, yPos2, 4);

            g.setColor(Graphics.rgb(230, 30, 30));

            g.drawString(formatAmount("万", totalOut), xPos + 197, yPos2, 4);
        } else if (kind == 65) {
            Driver o = gameState.drivers[car.carIndex];

            // Boost mode adds a 16 px row for the prompt; the same h enlarges the box and shifts
            // the lower rows.
            int h = amount == 1 ? 16 : 0;

            int[] box = drawPagedBox(g, 202, h + 155,
                                    localize("<0> 行驶中", o.name),
                                    8, 8, h + 58, 4);

            int xPos = box[7];
            // The clip keeps the sky, track and car inside the frame; the corner icons after
            // resetClip are drawn outside it.
            g.setClip(box[7] + 2, box[4] + 2,
                     box[5] - box[7] - 4,
                     box[6] - box[4] - 4);

            int trackY = box[6] - 45;

            int limitY = box[6] - 40;

            int hh = limitY - box[4];

            // Sky gradient above the track.
            for (int y = box[4]; y < limitY; y++) {
                // Each line blends from rgb(107, 224, 255) at the top toward rgb(229, 251, 255) at
                // limitY, over hh lines.
                g.setColor(Graphics.rgb(Easing.interpolate(107, 229, hh, y - box[4], 0), Easing.interpolate(224, 251, hh, y - box[4], 0), Easing.interpolate(255, 255, hh, y - box[4], 0)));
                g.drawLine(box[7], y, box[5], y);
            }

            // Tiles repeat every 60 px, so only trackScroll % 60 matters for the start: with
            // trackScroll 75 the first tile starts 45 px left of xPos.
            for (int x = xPos - 30 - trackScroll % 60; x < box[5]; x += 60) {
                gameState.tileSets[1].draw(g, x, trackY, 0, 8);
                gameState.tileSets[1].draw(g, x + 30, trackY + 15, 0, 0);
                gameState.tileSets[1].draw(g, x, trackY + 30, 0, 0);
                gameState.tileSets[0].draw(g, x, trackY,
                                                   0, 7);
            }

            // teamIndex serves as the car's distance driven in this view; it grows by 13 after
            // each draw.
            int pos = box[7] - 30 + teamIndex - trackScroll;

            int y = trackY + 39;

            int tint = o.pendingCourse != 4 ? 16 : 0;

            gameState.drawPart(g, pos, y,
                                        car.stats.getModel(), 1,
                                        car.color,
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

                gameState.drawOverlay(g,
                                          pos,
                                          y - 30, frame, 1);
            }

            // When pendingCourse is 4, overlay 21 shows on the first slot for progress 13 through
            // 41.
            if (o.pendingCourse == 4 && cursor2 == 0 && 12 < progress && progress < 42) {
                gameState.drawOverlay(g,
                                          pos, y - 30, 21, 1);
            }

            if (cursor2 == 4 && progress > 20) {
                g.setColor(Graphics.rgb(255, 255, 255));
                // selectedIndex is formatted as a race time.
                g.drawOutlined(Game.formatTime(selectedIndex),
                            120.0F,
                            y - 23, Graphics.rgb(0, 0, 255), 2);
            }

            g.setColor(Graphics.rgb(255, 255, 255));
            g.drawOutlined("最好时间",
                        box[5] - 5 - 56,
                        box[4] + 5, Graphics.rgb(60, 100, 200), 4);

            // A bestTime of -1 means no time yet, shown as dashes.
            String time = bestTime != -1 ? Game.formatTime(bestTime)
                                             : "--:--:--";

            g.setColor(Graphics.rgb(255, 255, 255));
            g.drawOutlined(time, box[5] - 5,
                        box[4] + 5, Graphics.rgb(30, 30, 30), 4);

            g.resetClip();

            gameState.icons.draw(g, box[7] + 2, box[4] + 2, 2, 4);

            gameState.icons.draw(g, box[5] - 4, box[4] + 2, 2, 5);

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

            if (amount == 1) {
                if (cursor2 < 3 || cursor2 == 3 && progress < 10) {
                    if (o.pendingCourse == 4) {
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString("斗志燃起来了!!", 120.0F,
                                    yPos, 2);
                    } else {
                        g.setColor(Graphics.rgb(60, 100, 200));
                        Game.clearButtonId();
                        drawText(g, "燃烧斗志增加奖励", 120, yPos, 2,
                                     true,
                                     5, false);
                    }
                }

                yPos += h;
            }

            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("赛车性能",
                        box[7] + 5 + 3,
                        yPos + 16);

            g.drawString(" 奖励", box[7] + 5,
                        yPos + 32);

            int[] parts = new int[] { 0, 1, 2 };

            for (int m = 0; m < parts.length; m++) {
                int[] cellX = gameState.layoutColumn(box[7] + 60, box[5],
                                                   0, m, parts.length);

                int midX = cellX[0] + (cellX[1] - cellX[0]) / 2;

                int valueY = yPos + 1 + 16;

                g.setColor(Graphics.rgb(60, 100, 200));

                g.drawString(Part.longNames[parts[m]],
                            midX, yPos, 2);

                g.setColor(Graphics.rgb(30, 30, 30));

                gameState.drawNumber(g, 60, car.stats.computeStat(parts[m], true, false),
                                     midX, valueY + 2, 2);

                valueY += 16;

                int value = ids[m];

                gameState.icons.draw(g, midX - 21, valueY, 24, 11);

                // Slots below cursor2 are settled and show the real value ids[m]. focusState[m]
                // counts frames: 0..4 rise 5 px, 5..9 come back, 10 and up rest, and that is when
                // the marker may appear.
                if (m < cursor2) {
                    // Settled value bounces into place.
                    int s = focusState[m] < 5
                              ? Easing.interpolate(valueY, valueY - 5, 5, focusState[m], 80)
                              : Easing.interpolate(valueY - 5, valueY, 5, focusState[m] - 5, -80);

                    gameState.drawNumber(g, 24, value, midX, s, 2);

                    // The marker needs thresholds[m + 42] to be set (above zero) and exceeded by
                    // the value.
                    if (focusState[m] >= 10
                            && gameState.progress.ints[m + 42] > 0
                            && gameState.progress.ints[m + 42] < value) {
                        gameState.icons.draw(g, midX - 11,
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
                        range = value - 2 + Game.random(3);

                        rhs = 5;
                    } else {
                        int pad = Game.min(Game.random(hi / 5), 10);

                        // Capping pad at lo keeps range = lo - pad from going negative.
                        if (lo < pad) {
                            pad = lo;
                        }

                        range = lo - pad;

                        rhs = pad + hi;
                    }

                    // Progress 13, 14 and 15 nudge the first slot's number by +1, +2 and -1 px as
                    // a shake.
                    if (o.pendingCourse == 4 && cursor2 == 0 && 12 < progress) {
                        if (progress == 13) {
                            valueY += 1;
                        }
                        if (progress == 14) {
                            valueY += 2;
                        }
                        if (progress == 15) {
                            valueY -= 1;
                        }
                    }

                    int shown = Game.random(rhs) + range;

                    // A roll below half the real value is lifted by that half: with ids[m] = 40, a
                    // roll of 12 shows as 32.
                    if (shown < ids[m] / 2) {
                        shown += ids[m] / 2;
                    }

                    gameState.drawNumber(g, 24, shown, midX,
                                             valueY, 2);
                }
            }

            if (cursor2 == 4 && progress > 20) {
                // Blinks in 12-frame steps: progress 21..31 shows, 32..43 hides, 44..55 shows.
                if ((progress - 20) / 12 % 2 == 0) {
                    gameState.icons.draw(g, box[1] - 12, box[2] - 8, 5, 2);
                }
            }

            Frames.setPhase(4);

        } else if (kind == 66) {
            int[] box = drawPagedBox(g, 232, 162,
                                    targetId == 0
                                    ? "赞助金 " + "上半期"
                                    : "赞助金 " + "下半期",
                                    8, 8, 21, 4);

            int xPos = box[7] + 5;
            int xPos2 = box[5] - 5 - 52 + 3;
            int xPos3 = xPos2 - 52;

            int yPos = box[4] + 6;

            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("赞助", box[7] + (xPos3 - box[7]) / 2, yPos, 2);

            if (cursor2 == 0) {
                g.drawString("基础费", (xPos2 - xPos3) / 2 + xPos3, yPos, 2);
                g.drawString("奖励", (box[5] - xPos2) / 2 + xPos2, yPos, 2);
            } else {
                g.drawString("评价", xPos2, yPos, 2);
            }

            yPos += 14;

            g.setColor(Graphics.rgb(153, 153, 153));
            g.drawLine(box[7] + 2, yPos, box[5] - 3, yPos);

            int yPos2 = yPos + 5;

            // slots and animCounters need one row per active id plus one more for the total row at
            // index activeIds.size().
            for (int m = 0; m < gameState.signedSponsors.size(); m++) {
                int id = ((Integer) gameState.signedSponsors.elementAt(m)).intValue();

                Industry target = gameState.industries[id];

                // A negative slots[m][0] hides the sponsor name in the fee view; the rating view
                // always shows it.
                if (cursor2 == 1 || this.slots[m][0] >= 0) {
                    gameState.icons.draw(g, xPos, yPos2 - 2,
                                                     8, target.iconId);

                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(target.title,
                                xPos + 20, yPos2);
                }

                if (cursor2 == 0) {
                    if (this.slots[m][1] >= 0) {
                        int amountX = box[5] - 5 - 52;

                        // Amounts of 10000 or more are nudged 2 px right.
                        if (this.slots[m][1] >= 10000) {
                            amountX += 2;
                        }
                        g.setColor(Graphics.rgb(30, 30, 30));

                        g.drawString(formatAmount("万", this.slots[m][1]),
                                    amountX + Easing.interpolate(-1, 0, 1, animCounters[m][1]++, 0),
                                    yPos2, 4);
                    }

                    if (this.slots[m][2] >= 0) {
                        int amountX = box[5] - 5;

                        if (this.slots[m][2] >= 10000) {
                            amountX += 2;
                        }
                        g.setColor(Graphics.rgb(30, 30, 30));

                        g.drawString(formatAmount("万",
                                              this.slots[m][2]),
                                    amountX + Easing.interpolate(-1, 0, 1, animCounters[m][2]++, 0),
                                    yPos2, 4);
                    }
                } else {
                    gameState.icons.draw(g,
                                                     xPos3 + 4,
                                                     yPos2 + 1, 66, 2);

                    Game.drawGauge(g, xPos3 + 4,
                                             yPos2 + 1,
                                             gameState.icons.frames[66],
                                             gameState.icons.image, 3,
                                             target.demand * 1000 / target.getUpgradeCost(), 1000);

                    if (this.slots[m][0] > 0) {
                        g.setColor(Graphics.rgb(0, 0, 255));
                        g.drawString("+" + this.slots[m][0],
                                    box[5] - 5 - 24, yPos2);
                    } else {
                        // The 12 px clip makes the value slide up into the row from below; it
                        // starts once the counter passes 8, rising as rise grows toward 12.
                        g.setClip(0.0F, yPos2, 240.0F, 12.0F);

                        if (animCounters[m][0] > 8) {
                            int rise = Game.min(animCounters[m][0] - 8, 12);

                            // Below the upgrade cost the demand number is shown; at or above it,
                            // icon 58 takes its place.
                            if (target.demand < target.getUpgradeCost()) {
                                g.setColor(Graphics.rgb(30, 30, 30));
                                g.drawString(String.valueOf(target.demand),
                                            box[5] - 5, yPos2 + 12 - rise, 4);
                            } else {
                                gameState.icons.draw(g,
                                                                 box[5] - 30,
                                                                 yPos2 + 12 - rise + 2,
                                                                 58);
                            }
                        }

                        g.resetClip();
                    }
                }

                yPos2 += 18;
            }

            int yPos3 = box[6] - 3 - 18;

            g.setColor(Graphics.rgb(153, 153, 153));

            g.drawLine(xPos3, box[4] + 2, xPos3,
                     box[6] - 3);

            if (cursor2 == 0) {
                g.drawLine(xPos2, box[4] + 2, xPos2, yPos3);
            }

            g.drawLine(box[7] + 2, yPos3, box[5] - 3, yPos3);

            int yPos4 = box[6] - 17;

            g.setColor(Graphics.rgb(60, 100, 200));

            g.drawString("合计", box[7] + (xPos3 - box[7]) / 2, yPos4, 2);

            // The total row uses the same rule as the others: it is hidden in the fee view while
            // its first field is negative.
            if (cursor2 == 1 || this.slots[gameState.signedSponsors.size()][0] >= 0) {
                g.setColor(Graphics.rgb(30, 30, 30));

                g.drawString(formatAmount("万",
                                      this.slots[gameState.signedSponsors.size()][0]),
                            (box[5] - xPos3) / 2 +
                            xPos3,
                            yPos4 + Easing.interpolate(-2, 0, 1,
                                          animCounters[gameState.signedSponsors.size()][2]++,
                                          0),
                            2);

            }

            if (cursor2 == 0) {
                // The button shows only when the cursor is past every row.
                if (cursor >= slots.length) {
                    int y = paddedTop(box[6]);

                    Game.clearButtonId();
                    drawText(g, "接受", 120, y, 2, true, 10, true);
                }
            } else {
                if (cursor >= slots.length) {
                    int y = paddedTop(box[6]);

                    Game.clearButtonId();
                    drawText(g, "了解", 120, y, 2, true, 10, true);
                }
            }

        } else if (kind == 67) {
            Creature part = gameState.creatures[targetId];

            int[] box = drawPagedBox(g, 218, 186,
                                    localize("<0> 部件", part.modelName),
                                    8, 8, 21, 4);

            int xPos = box[7] + 10;

            int yPos = box[4] + 8;

            int xPos7 = box[5] - 5 - 21 - 50;
            int xPos8 = box[5] - 5 - 21;

            g.setColor(Graphics.rgb(60, 100, 200));

            g.drawString("部件", box[7] + 10, yPos);

            g.drawString("性能比",
                        xPos7, yPos, 2);

            g.drawString("难易度",
                        xPos8, yPos, 2);

            yPos += 13;

            g.setColor(Graphics.rgb(153, 153, 153));
            g.drawLine(box[7] + 2 + 5, yPos,
                     box[5] - 3 - 5, yPos);

            int y = yPos + 6;

            // Always four row heights: y advances even when the part has fewer equipment entries,
            // so the rows below stay in place.
            for (int m = 0; m < 4; m++) {
                if (m < part.equipment.length) {
                    int xPos9 = xPos + 24 - 4;

                    if (m == cursor) {
                        g.setColor(Game.highlightColor);
                        g.fillRect(xPos9, y - 1,
                                 box[5] - 10 - xPos9 + 1, 14.0F);
                    }

                    Frames.drawFrame(g, 3,
                                         xPos9, y - 1 - 2,
                                         box[5] - 10 - xPos9 + 1, 18,
                                         0x20000 | m);

                    // slots[m][0] == -1 is an empty slot; focusState may be null, and when set,
                    // [0] is the row to mark and [1] the icon frame.
                    if (this.slots[m][0] == -1) {
                        gameState.icons.draw(g,
                                                         xPos, y - 2,
                                                         8, 18);

                        if (focusState != null && focusState[0] == m) {
                            gameState.icons.draw(g,
                                                             xPos + 8, y - 2 + 8,
                                                             47, focusState[1]);
                        }

                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString("------------", xPos + 24, y);
                    } else {
                        Car pd = gameState.cars[this.slots[m][0]];

                        gameState.icons.draw(g, xPos, y - 2,
                                                         8, pd.getEngineLevel());

                        // slots[m][1] == 1 marks a chosen part: darker text and a tier column
                        // instead of the percentage.
                        if (this.slots[m][1] == 1) {
                            g.setColor(Graphics.rgb(30, 30, 30));
                        } else {
                            g.setColor(Graphics.rgb(128, 128, 128));
                        }

                        g.drawString(pd.getDisplayName(), xPos + 24, y);

                        if (this.slots[m][1] == 1) {
                            if (teamIndex == -1) {
                                g.drawString("？", xPos8, y, 2);
                            } else {
                                g.drawString(Squad.labels[gameState.squads[teamIndex].getTier(pd.rating, false)],
                                            xPos8, y, 2);
                            }
                        } else if (part.equipment[m][4] == 0) {
                            g.drawString("开发中", (xPos8 - xPos7) / 2 + xPos7, y, 2);
                        } else {
                            // equipment[m][3] is a percentage of 100: 115 shows "+15%", 90 shows
                            // "-10%", 100 shows "+0%".
                            int percent = part.equipment[m][3] - 100;
                            String per = percent < 0 ? "" : "+";

                            g.drawString(per + percent + "%", xPos7 + 6, y, 2);
                        }
                    }

                    if (m == cursor) {
                        gameState.icons.draw(g,
                                                         box[7], y + 6, 1);
                    }
                }

                y += 18;
            }

            yPos = y + 2;

            g.setColor(Graphics.rgb(153, 153, 153));
            g.drawLine(box[7] + 2 + 5, yPos,
                     box[5] - 3 - 5, yPos);

            yPos += 6;

            g.setColor(Graphics.rgb(60, 100, 200));

            g.drawString("工作者", box[7] + 10, yPos);

            g.setColor(Graphics.rgb(30, 30, 30));

            // teamIndex -1 means no team is assigned: dashes here, "？" tiers, no strength and a
            // greyed start button.
            if (teamIndex == -1) {
                boolean selected = cursor == slots.length;

                // Focus ids follow the cursor layout: 0..slots.length-1 are part rows,
                // slots.length is this worker row and slots.length + 1 is the start button.
                Game.setButtonId(slots.length);

                drawText(g, "-----------", box[5] - 10, yPos,
                             4, selected, 1, selected);
            } else {
                String worker = gameState.squads[teamIndex].getGroupName(true);

                if (gameState.squads[teamIndex].findTopMember() != -1) {
                    worker += " - " + gameState.drivers[gameState.squads[teamIndex].findTopMember()].name;
                }

                boolean selected = cursor == slots.length;

                Game.setButtonId(slots.length);

                drawText(g, worker, box[5] - 10, yPos,
                             4, selected, 1, selected);
            }

            yPos += 16;

            g.setColor(Graphics.rgb(60, 100, 200));

            g.drawString("开发费", box[7] + 10, yPos);

            int costSum = 0;

            int count = 0;
            // Only chosen, non-empty slots add to the cost and count.
            for (int m = 0; m < slots.length; m++) {
                if (this.slots[m][1] == 1 && this.slots[m][0] != -1) {
                    count++;

                    costSum += gameState.cars[this.slots[m][0]].price;
                }
            }

            g.setColor(Graphics.rgb(30, 30, 30));

            if (costSum > 0) {
                if (gameState.progress.funds[0] < costSum) {
                    g.setColor(Graphics.rgb(255, 0, 0));
                }
            }

            g.drawString(formatAmount("万", costSum),
                        135.0F, yPos, 4);

            g.setColor(Graphics.rgb(60, 100, 200));

            g.drawString("技术力", box[5] - 10 - 24 - 5, yPos, 4);

            g.setColor(Graphics.rgb(30, 30, 30));

            if (teamIndex != -1) {
                g.drawString(String.valueOf(gameState.squads[teamIndex].getStrength(8)),
                            box[5] - 10, yPos, 4);
            }

            int yPos2 = paddedTop(box[6]);

            // The start button is grey when funds fall short, nothing is chosen, or no team is
            // assigned.
            if (costSum > 0 && gameState.progress.funds[0] < costSum ||
                count == 0 || teamIndex == -1) {
                g.setColor(Graphics.rgb(128, 128, 128));
            }

            boolean btnSel = cursor == slots.length + 1;

            boolean btnPressed = cursor == slots.length + 1;

            Game.setButtonId(slots.length + 1);
            drawText(g, "开始开发", 120, yPos2, 2, btnSel, 1, btnPressed);
        } else {
            drawMode(g);
        }
    }

	/**
	 * Kinds 68 to 73 draw only when Game.isActive allows it and end with Frames.setPhase(4). Kind 76
	 * always draws and pushes a transition instead.
	 */
	private void drawMode(Graphics g) {
		if (kind==68 || kind==69) {
			if (Game.isActive(this)) {
				Squad squad = gameState.squads[targetId];
				Creature creature = squad.target;
				Part model = creature.getModel();
				String string = kind==69 ? "部件组装结果" : "车辆开发结果";
				// Box height grows with the rows drawn. Kind 69 with four or more focus entries
				// gives 170 + 20 + 16 = 206.
				int h = 170;
				if (kind==69) {
					h += 20;
					if (focusState.length >= 4)	h += 16;
				}
				if (kind==68)	h += 20;
				int[] box = drawPagedBox(g, 203, h, string, 8, 8, 8, 4);
				int y = imageIds[cursor2];
				sheets[y].frames[0].draw(g, box[7] + 4, box[4] + 4, sheets[y].image, 0);
				h = box[4] + 4 + 79;
				// The model entry gets progress as its animation input only after every row is
				// revealed and values[0] exceeds values[1]. Otherwise it gets 0.
				int i = cursor>=ids.length && values[0]>values[1] ? progress : 0;
				sheets[y].draw(g, 120, h - 39, 1);
				gameState.drawPart(g, 120, h - 39 + 24, creature.getModel(), 4, creature.color, -1, i);
				if (squad.getMemberCount() == 0) {
					// Animation row 4 is used once all rows are revealed and values[0] is below
					// values[1], otherwise row 2. The modulo keeps the frame within that row's
					// frame count.
					int k1 = cursor>=ids.length && values[0]<values[1] ? 4 : 2;
					sheets[y].draw(g, 60, h - 1, k1, progress % sheets[y].frames[k1].frameCount());
					sheets[y].draw(g, 180, h - 1, k1, progress % sheets[y].frames[k1].frameCount());
				} else {
					int count = squad.getMemberCount();
					// With no active member, the figures start at slot 1. Otherwise the active
					// member takes slot 0 and is drawn 5 px higher. w has seven offsets, so first
					// + count must not exceed 7.
					int first = squad.activeId == -1 ? 1 : 0;
					// horizontal offsets of the member figures around the centre
					int[] w = {23, -47, 47, -62, 62, -77, 77};
					for (int p = 0; p<count; p++) {
						int py = h - 1;
						int k1;
						if (squad.activeId == -1) {
							k1 = (Integer)squad.members.elementAt(p);
						} else if (p == 0) {
							k1 = squad.activeId;
							py -= 5;
						} else {
							k1 = (Integer)squad.members.elementAt(p - 1);
						}
						int slot = first + p;
						int anim = cursor>=ids.length && values[0]<values[1] ? 4 : 3;
						int frame = progress + Game.intervals[anim][1] - 4;
						gameState.drawIcon(g, w[slot] + 120, py, anim, gameState.frameFor(anim, frame), k1, 0, gameState.progress.ints[15]);
					}
				}
				y = h + 6;
				if (kind==68) {
					// The kind 68 table starts one pixel higher than the kind 69 one.
					--y;
					int[] levels = new int[]{0, 1, 2};
					// row -1 is the table header
					for (i = -1; i<levels.length; i++) {
						g.setColor(Graphics.rgb(153, 153, 153));
						// The header row (i == -1) has no left cell.
						if (i != -1)	g.drawRect(32, y, 36, 16);
						g.drawRect(68, y, 37, 16);
						g.drawRect(105, y, 103, 16);
						int p = y + 3;
						if (i == -1) {
							g.setColor(Graphics.rgb(60, 100, 200));
							g.drawString("设计", 88, p, 2);
							g.drawString("开发结果", 158, p, 2);
						} else {
							int k1 = levels[i];
							g.setColor(Graphics.rgb(60, 100, 200));
							g.drawString(Part.longNames[k1], 52, p, 2);
							g.setColor(Graphics.rgb(30, 30, 30));
							g.drawString(String.valueOf(model.computeValue(creature.team, k1)), 100, p, 4);
							gameState.drawNumber(g, 23, ids[i], 140, p + 1, 4);
							if (model.counters[i] > 0 && model.counters[i] < ids[i])	gameState.icons.draw(g, 201, p + 2, 64);
							// Only rows before cursor show their change, so moving cursor reveals
							// the rows one at a time.
							if (i < cursor) {
								// The change is ids[i] minus the current computed value. For
								// example, 55 against 50 shows a blue "+5" with the bouncing frame
								// 0.
								int change = ids[i] - model.computeValue(creature.team, k1);
								if (change == 0)	g.setColor(Graphics.rgb(30, 30, 30));
								else if (change>0)	g.setColor(Graphics.rgb(0, 0, 255));
								else	g.setColor(Graphics.rgb(255, 0, 0));
								if (change>0) {
									g.setColor(Graphics.rgb(0, 0, 255));
									g.drawString("+"+change, 145, p);
									gameState.icons.draw(g, 180, p - 1 + Easing.interpolate(3, 0, 5, counts[i], 80), 51, 0);
								} else if (change<0) {
									g.setColor(Graphics.rgb(255, 0, 0));
									g.drawString(String.valueOf(change), 145, p);
									gameState.icons.draw(g, 175, p - 1 - Easing.interpolate(3, 0, 5, counts[i], 80), 51, 1);
								}
								// counts[i] advances on every draw, so the arrow's easing is timed
								// by repaints, not by progress.
								++counts[i];
							}
						}
						y = p + 13;
					}
				} else {
					for (i = -1; i<Game.max(3, focusState.length); i++) {
						g.setColor(Graphics.rgb(153, 153, 153));
						if (i != -1)	g.drawRect(32, y, 79, 16);
						g.drawRect(111, y, 97, 16);
						int p = y + 3;
						if (i == -1) {
							g.setColor(Graphics.rgb(60, 100, 200));
							g.drawString("性能发挥率", 161, p, 2);
						} else if (i < focusState.length) {
							int fitted[] = creature.equipment[focusState[i]];
							Car part = gameState.cars[fitted[0]];
							g.setColor(Graphics.rgb(60, 100, 200));
							g.drawString(part.getName(), 73, p, 2);
							g.setColor(Graphics.rgb(30, 30, 30));
							g.drawString(String.valueOf(ids[i]) + "%", 145, p, 4);
							if (part.counter > 0 && part.counter < ids[i])	gameState.icons.draw(g, 201, p + 2, 64);
							if (i < cursor) {
								// ids holds percentages measured against 100, so 112 shows "+12".
								int change = ids[i] - 100;
								if (change == 0)	g.setColor(Graphics.rgb(30, 30, 30));
								else if (change>0)	g.setColor(Graphics.rgb(0, 0, 255));
								else	g.setColor(Graphics.rgb(255, 0, 0));
								if (change>0) {
									g.setColor(Graphics.rgb(0, 0, 255));
									g.drawString("+"+change, 150, p);
									gameState.icons.draw(g, 178, p - 1 + Easing.interpolate(3, 0, 5, counts[i], 80), 51, 0);
								} else if (change<0) {
									g.setColor(Graphics.rgb(255, 0, 0));
									g.drawString(String.valueOf(change), 150, p);
									gameState.icons.draw(g, 173, p - 1 - Easing.interpolate(3, 0, 5, counts[i], 80), 51, 1);
								}
								++counts[i];
							}
						}
						y = p + 13;
					}
				}
				if (cursor>=ids.length)	gameState.icons.frames[4].draw(g, 203, box[6] + 3, gameState.icons.image);
				Frames.setPhase(4);
			}
		} else if (kind==72 || kind==70 || kind==71) {
			if (Game.isActive(this)) {
				Car part = null;
				Part model;
				int colour = gameState.progress.ints[15];
				int[][] pos;
				int memberId;
				String string;
				if (kind == 72) {
					// levels[0] == 0 selects part levels[1] drawn in colour levels[2]. Any other
					// value selects car levels[1].
					int[] levels = (int[]) listItems.firstElement();
					memberId = targetId;
					if (levels[0] == 0) {
						model = gameState.parts[levels[1]];
						colour = levels[2];
					} else {
						part = gameState.cars[levels[1]];
						model = null;
					}
					pos = (int[][]) entries.firstElement();
					string = "升级";
				} else {
					memberId = gameState.squads[targetId].findTopMember();
					if (kind == 70) {
						part = gameState.cars[budget];
						model = null;
					} else {
						model = gameState.parts[budget];
						part = null;
					}
					string = part != null ? "部件改良结果" : "车型改良结果";
					pos = slots;
				}
				int[] box = drawPagedBox(g, 203, 186, string, 8, 24, 21, 4);
				int h = box[4] - 16;
				g.setColor(Graphics.rgb(30, 30, 30));
				if (part != null) {
					g.drawString(part.getDisplayName(), 120, h, 2);
				} else if (model != null) {
					g.drawString(model.getDisplayName(), 120, h, 2);
				}
				int sheet = imageIds[cursor2];
				sheets[sheet].frames[0].draw(g, box[7] + 4, box[4] + 4, sheets[sheet].image, 0);
				h = box[4] + 4 + 79;
				sheets[sheet].draw(g, 120, h - 39, 1);
				if (model != null) {
					gameState.drawPart(g, 120, h - 39 + 24, model, 4, colour, -1, 0);
				} else if (part != null) {
					sheets[sheet].draw(g, 120, h - 39 + 24, 3);
					gameState.icons.draw(g, 112, h - 39 + 24 - 13 + part.weight / 2, 8, part.getEngineLevel());
				}
				int y = h - 10;
				int anim;
				int frame;
				// Before progress 64, animation 14 alternates frames 6 and 7. Exactly at 64 it
				// holds frame 0 of animation 10, and after 64 it plays animation 10.
				if (progress < 64) {
					frame = progress / Game.intervals[14][1] % 2 + 6;
					anim = 14;
				} else if (progress>64) {
					frame = gameState.frameFor(10, progress - 64);
					anim = 10;
				} else {
					anim = 10;
					frame = 0;
				}
				gameState.drawIcon(g, 133, y, anim, frame, memberId, 0, gameState.progress.ints[15]);
				if (kind == 72 && progress >= 40) {
					int t = progress - 40;
					gameState.icons.draw(g, 120, h - 30 - Easing.interpolate(0, 25, 10, t, 90), 56);
				}
				// The badge advances one frame every 2 ticks from progress 24 and disappears after
				// its last frame.
				if (progress>=24) {
					int t = (progress - 24) / 2;
					if (t < gameState.icons.frames[32].frameCount())	gameState.icons.draw(g, 120, h - 22, 32, t);
				}
				int top = h + 7;
				if (pos != null) {
					// p is the number of columns. Four car stats are forced into a 2×2 grid, and
					// three or fewer are moved down 6 px.
					int p = 2;
					if (part != null) {
						p = Game.min(pos.length, 3);
						if (pos.length == 4)	p = 2;
						if (pos.length <= 3)	top += 6;
					}
					for (int i = 0; i<pos.length; i++) {
						int[] vp = null;
						if (part != null)	vp = gameState.layoutColumn(box[7] + 7, box[5] - 7, 5, i % p, p);
						else if (model != null) vp = gameState.layoutColumn(box[7] + 30, box[5] - 30, 10, i % p, p);
						int row = i / p * 17 + top;
						// With five or more car stats, the entry at p - 1 is pushed down one extra
						// row.
						if (part != null && i==p-1 && pos.length>=5)	row += 17;
						String label = "";
						if (part != null)	label = Car.statNames[pos[i][0]];
						else if (model != null)	label = Part.shortNames[Part.levelSteps[pos[i][0]]];
						g.setColor(Graphics.rgb(60, 100, 200));
						g.drawString(label, vp[0], row);
						if (progress >= 24) {
							int t = progress - 24;
							// Each pos row is {stat index, old value, new value}, and t counts
							// ticks from progress 24.
							int k1 = pos[i][2] - pos[i][1];	// change of the value
							if (k1 == 0) {
								// Unchanged values appear only after t passes 39, without any
								// blinking.
								if (t>39) {
									g.setColor(Graphics.rgb(30, 30, 30));
									g.drawString(String.valueOf(pos[i][2]), vp[1], row, 4);
								}
							} else {
								// blink the difference, then roll in the new value
								if (t<10 || 20<t && t<40) {
									if (k1<0) {
										g.setColor(Graphics.rgb(255, 0, 0));
										g.drawString(String.valueOf(k1), vp[1], row, 4);
									} else if (k1>0) {
										g.setColor(Graphics.rgb(0, 0, 255));
										g.drawString("+"+k1, vp[1], row, 4);
									}
								}
								// The clip is one 12 px text row, so the new value stays hidden
								// while it slides up from below. resetClip must follow.
								if (40<t) {
									g.clipRect(0, row, 240, 12);
									g.setColor(Graphics.rgb(30, 30, 30));
									if (k1<0)	g.setColor(Graphics.rgb(255, 0, 0));
									else if (k1>0)	g.setColor(Graphics.rgb(0, 0, 255));
									g.drawString(String.valueOf(pos[i][2]), vp[1], row + Easing.interpolate(12, 0, 12, t - 40, 0), 4);
									g.resetClip();
								}
							}
						}
					}
					y = box[6] + 4;
					if (phase == 1) {
						g.setColor(Graphics.rgb(30, 30, 30));
						if (kind == 70) {
							int sum = 0;
							// The stepBonuses row at part.progress - 1 is read, so part.progress must be
							// at least 1. A positive sum selects the stronger message.
							for (int i = 0; i<part.stepBonuses[part.progress - 1].length; ++i)
								sum += part.stepBonuses[part.progress - 1][i];
							if (sum>0) {
								g.drawString("性能大大上升了!!", 120, y, 2);
							} else	g.drawString("性能提高了!!", 120, y, 2);
						} else if (kind == 71) {
							if (model.timer>0)	g.drawString(localize("<0>大幅提高了!!", Part.shortNames[Part.levelSteps[bestTime]]), 120, y, 2);
							else g.drawString(localize("<0>提高了!!", Part.shortNames[Part.levelSteps[bestTime]]), 120, y, 2);
						} else if (kind == 72) {
							boolean maxed;
							if (part != null) {
								string = part.name;
								// The maximum level counts as reached once the counter meets or
								// passes its cap, for cars and parts alike.
								maxed = part.subProgress >= part.maxSubSteps;
							} else {
								string = model.name;
								maxed = model.purchases >= model.limit;
							}
							if (maxed)	g.drawString("达到最高等级!!", 120, y, 2);
							else g.drawString(localize("<0> 升级了!!", string), 120, y, 2);
						}
						// The continue marker appears only in phase 1.
						gameState.icons.frames[4].draw(g, box[5] - 5, box[2] - 5, gameState.icons.image);
					}
				}
				Frames.setPhase(4);
			}
		} else if (kind == 73) {
			if (Game.isActive(this)) {
				Creature creature = gameState.creatures[targetId];
				int[] box = drawPagedBox(g, 203, 186, "车的拆解", 8, 24, 8, 4);
				int h = box[4] - 16;
				g.setColor(Graphics.rgb(30, 30, 30));
				g.drawString(creature.modelName, 120, h, 2);
				int sheet = imageIds[cursor2];
				sheets[sheet].frames[0].draw(g, box[7] + 4, box[4] + 4, sheets[sheet].image, 0);
				h = box[4] + 4 + 79;
				sheets[sheet].draw(g, 120, h - 39, 1);
				// The model is drawn until progress 50. After that, sprite 54 plays one frame per
				// 2 ticks and stops after its last frame.
				if (progress<50) {
					gameState.drawPart(g, 120, h - 39 + 24, creature.getModel(), 4, creature.color, -1, 0);
				} else {
					int frame = (progress - 50) / 2;
					if (frame < gameState.icons.frames[54].frameCount())
						gameState.icons.draw(g, 120, h - 39 + 24 - 12, 54, frame);
				}
				if (progress>=58) {
					int t = progress - 58;
					int li = h - 30;
					// From progress 58 the icon rises 25 px over the first 7 ticks and then
					// settles back. Meanwhile the shown amount counts up to teamIndex over 17
					// ticks.
					if (t<7)	li += Easing.interpolate(0, -25, 10, t + 3, 80);
					else li += Easing.interpolate(-25, 0, 10, t - 7, -80);
					int amount = Easing.interpolate(0, teamIndex, 17, t, 0);
					gameState.icons.draw(g, 103, li, 45);
					gameState.drawNumber(g, 60, amount, 123, li + 2, 2);
				}
				if (ids.length>0) {
					int i = ids[0];
					int y = h - 10;
					int size;
					int frame;
					int x;
					// The figure alternates frames 6 and 7 every 5 ticks. From tick 20 it shifts
					// 29 px left and 4 px down. From 40 it uses animation 10, held at frame 0
					// until tick 64 passes.
					if (progress<40) {
						if (progress<20) {
							frame = progress / 5 % 2 + 6;
							size = 14;
							x = 133;
						} else {
							y += 4;
							frame = progress / 5 % 2 + 0;
							size = 14;
							x = 133 - 29;
						}
					} else if (progress>64) {
						frame = gameState.frameFor(10, progress - 64);
						y += 6;
						size = 10;
						x = 133 - 38;
					} else {
						y += 6;
						size = 10;
						frame = 0;
						x = 133 - 38;
					}
					gameState.drawIcon(g, x, y, size, frame, i, 8, gameState.progress.ints[15]);
				}
				int y = h + 14;
				// (progress - 75) * 3 is zero or negative up to progress 75, so the result panel
				// cannot appear before progress 76.
				int reveal = Game.min((progress - 75) * 3, 32);
				if (reveal > 0) {
					g.save();
					g.clipRect(0, y, 240, reveal);
					TextPanel.draw(g, localize("取得了 <co=0066cc><0></co>\n点研究数据!!", teamIndex), box[7] + 5, y, box[5] - box[7] - 10, 28, Graphics.rgb(30, 30, 30), 4, 2);
					g.restore();
				}
				// The analysing text shows only during the first 45 ticks.
				if (progress<45) {
					g.setColor(Graphics.rgb(30, 30, 30));
					g.drawString("分析中…", 120, y + 6, 2);
				}
				if (phase == 1) {
					gameState.icons.frames[4].draw(g, box[5] - 5, box[2] - 5, gameState.icons.image);
				}
				Frames.setPhase(4);
			}
		} else if (kind == 76) {	// Paint
			Creature creature = gameState.creatures[targetId];
			// ids lists the selectable colours and cursor2 indexes into it. cursor2 must stay
			// below ids.length.
			int[] box = drawPagedBox(g, 154, 138, "涂漆", 8, 21, 60, cursor2, ids.length);
			int y = box[4] + 10;
			gameState.drawPart(g, 120, y + 35, creature.getModel(), 2, ids[cursor2], -1, animFrame, creature.getLevel());
			int h = box[6] - 18 - 16;
			g.setColor(Graphics.rgb(30, 30, 30));
			g.drawString(Game.colorNames[ids[cursor2]], 120, h, 2);
			h += 16;
			g.setColor(Graphics.rgb(60, 100, 200));
			g.drawString("費用", 115, h, 4);
			int price = Game.prices[ids[cursor2]];
			g.setColor(Graphics.rgb(30, 30, 30));
			// Choosing the colour the model already has shows "----" instead of a cost.
			if (creature.color == ids[cursor2]) {
				g.drawString("----", 125, h);
			} else {
				// The cost turns red when it exceeds wallet.values[0].
				if (price > gameState.progress.funds[0])	g.setColor(Graphics.rgb(255, 0, 0));
				g.drawString(formatAmount("万", price), 125, h);
			}
			h = box[6] + 4;
			g.setColor(Graphics.rgb(60, 100, 200));
			g.drawString("点击涂漆", 120, h, 2);
			Frames.setPhase(2);
		} else {
			paintPage(g);
		}
	}

	private void initTitle(String text, String buttons) {
		// Reopening the title resets the scroll origin and the cursor.
		this.originX = this.offsetY = this.cursor = 0;
		teamName = text;
		// An empty buttons string falls back to the default text. A null one throws on length().
		String strings = buttons.length() == 0 ? "了解" : buttons;
		// Tab characters split the text into fields.
		buttonLabels = StringUtils.split(strings, "\t", true);
	}
    private int changedStatCount;

    /** Draws the detail panel for the current {@link #kind} of page. */
    private void paintPage(Graphics canvas) {
        if (this.kind == 22) {
            int[] box = drawPagedBox(canvas, 218, 186, " \u8f66\u961f\u4fe1\u606f", 24, 8, 80, this.cursor2, 2);
            int textX = box[7] + 10;
            int rowY = adjust(box[4]);
            if (this.cursor2 == 0) {
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawString(gameState.progress.strings[0], 120.0f, rowY, 2);
                int y = box[4] + 12;
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u6240\u5c5e\u79cd\u7c7b", textX, y);
                Cup cup = gameState.cups[gameState.progress.ints[37]];
                canvas.setColor(Graphics.rgb(30, 30, 30));
                // A cup in state 0 shows dashes instead of its name.
                if (cup.state == 0) {
                    canvas.drawString("--------", box[5] - 10, y, 4);
                } else {
                    canvas.drawString(cup.name, box[5] - 10, y, 4);
                }
                int ry = y + 30;
                // Entries are centred on x 120 using the span ids[1]-ids[0]. For example, 0 and
                // 100 give baseX 70.
                int baseX = 120 - (this.ids[1] - this.ids[0]) / 2;
                for (int k = 0; k < this.listItems.size(); k++) {
                    int[] entry = (int[]) this.listItems.elementAt(k);
                    int driverId = entry[0];
                    // Drivers with flag 4 use animation 3; all others use 12.
                    int anim = gameState.drivers[driverId].hasFlag(4) ? 3 : 12;
                    gameState.drawIcon(canvas, entry[1] + baseX, ry + 30 + entry[2], anim, 0, driverId, 0, gameState.progress.ints[15]);
                }
                int ry2 = ry + 37;
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u5168\u4f53", textX, ry2);
                int totalA = 0;
                int totalB = 0;
                for (int staffIdx = 0; staffIdx < gameState.squads.length; staffIdx++) {
                    totalA += gameState.squads[staffIdx].getMemberCount();
                    totalB += gameState.squads[staffIdx].getSalary();
                }
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawString(localize("<0>\u4eba", totalA), 120.0f, ry2, 4);
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u6708\u85aa", 125.0f, ry2);
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawString(formatAmount("\u4e07", totalB), box[5] - 10, ry2, 4);
                ry2 += 22;
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u5956\u91d1", textX, ry2);
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawString(formatAmount("\u4e07", gameState.records[1][0][0]), 120.0f, ry2, 4);
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u6210\u7ee9", 125.0f, ry2);
                canvas.setColor(Graphics.rgb(30, 30, 30));
                // Arguments for <0> and <1> are passed as one tab-separated string.
                canvas.drawString(localize("<0>\u6218<1>\u80dc", new StringBuilder(String.valueOf(gameState.progress.ints[51])).append("\t").append(gameState.progress.ints[52]).toString()), box[5] - 10, ry2, 4);
                int ry3 = ry2 + 16;
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u8f66\u578b", textX, ry3);
                int countA = 0;
                for (int modelIdx = 0; modelIdx < gameState.parts.length; modelIdx++) {
                    // Only models with owned == 1 are counted.
                    if (gameState.parts[modelIdx].state == 1) {
                        countA++;
                    }
                }
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawString(localize("<0>\u79cd", countA), 120.0f, ry3, 4);
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u90e8\u4ef6", 125.0f, ry3);
                int countB = 0;
                for (int partIdx = 0; partIdx < gameState.cars.length; partIdx++) {
                    // Only parts with status 2 are counted.
                    if (gameState.cars[partIdx].state == 2) {
                        countB++;
                    }
                }
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawString(localize("<0>\u79cd", countB), box[5] - 10, ry3, 4);
                return;
            }
            canvas.setColor(Graphics.rgb(30, 30, 30));
            canvas.drawString("\u73b0\u6709\u8f66\u578b\u4e00\u89c8", 120.0f, rowY, 2);
            int y = box[4] + 12;
            for (int modelIdx = 0; modelIdx < gameState.parts.length; modelIdx++) {
                int[] cell = gameState.layoutColumn(box[7] + 10, box[5] - 10, 0, modelIdx % 5, 5);
                int cy = y + 30 + (modelIdx / 5) * 40;
                if (gameState.parts[modelIdx].state == 0) {
                    gameState.drawIcon(canvas, cell[0] + (cell[1] - cell[0]) / 2, cy, 2, 4, modelIdx + 1000, 0, gameState.progress.ints[15]);
                } else {
                    gameState.drawPart(canvas, cell[0] + (cell[1] - cell[0]) / 2, cy, gameState.parts[modelIdx], 4, gameState.progress.ints[15], -1, this.animFrame);
                }
            }
        } else if (this.kind == 26) {
            int[] box = drawPagedBox(canvas, 202, 150, localize("<0> \u8d5e\u52a9", gameState.teamRecords[0].name), 8, 8, 21, 4);
            int textX = box[7] + 10;
            int rowA = box[6] - 50;
            gameState.uiSheet.draw(canvas, 120, rowA, 8, 0);
            gameState.uiSheet.draw(canvas, 70, rowA, 7, 0);
            gameState.uiSheet.draw(canvas, 90, rowA, 7, 1);
            gameState.uiSheet.draw(canvas, 150, rowA, 7, 2);
            gameState.drawMarker(canvas, 170, rowA, 0, 0, 0);
            int rowB = (box[6] - 17) - 12;
            // This is the contract limit in counters[34] minus the contracts already signed. It is
            // negative if more are signed than the limit allows.
            int remaining = gameState.progress.ints[34] - gameState.signedSponsors.size();
            int size = gameState.signedSponsors.size();
            int totalC = 0;
            for (int sponsorIdx = 0; sponsorIdx < gameState.signedSponsors.size(); sponsorIdx++) {
                int intValue = ((Integer) gameState.signedSponsors.elementAt(sponsorIdx)).intValue();
                totalC = gameState.industries[intValue].getTotal() + totalC;
            }
            rowB -= 8;
            canvas.setColor(Graphics.rgb(60, 100, 200));
            canvas.drawString(localize("\u5408\u7ea6\u8d5e\u52a9\u5546(<0>\u793e)", size), textX, rowB);
            canvas.setColor(Graphics.rgb(30, 30, 30));
            // The touch margin and id are set before each drawSelectable, so the tap areas map to
            // cursor 0 and 1.
            Game.setTouchMargin(20, 0);
            String totalText = formatAmount("\u4e07", totalC);
            Game.setButtonId(0);
            drawTextDefault(canvas, totalText, box[5] - 10, rowB, 4, this.cursor == 0, this.cursor == 0);
            int rowB2 = rowB + 17;
            canvas.setColor(Graphics.rgb(60, 100, 200));
            canvas.drawString("\u5269\u4f59\u53ef\u7b7e\u8d5e\u52a9\u5546\u6570", textX, rowB2);
            canvas.setColor(Graphics.rgb(30, 30, 30));
            Game.setTouchMargin(0, 20);
            String remainingText = localize("<0>\u793e", remaining);
            Game.setButtonId(1);
            drawTextDefault(canvas, remainingText, box[5] - 10, rowB2, 4, this.cursor == 1, this.cursor == 1);
            int flagA = 0;
            for (int sponsorIdx = 0; sponsorIdx < gameState.industries.length; sponsorIdx++) {
                Industry ind = gameState.industries[sponsorIdx];
                // Null sponsor slots are skipped. The marker shows if at least one sponsor is
                // running, in state 1 and owned.
                if (ind != null && ind.isRunning() && ind.state == 1 && ind.owned) {
                    flagA = 1;
                }
            }
            if (flagA != 0) {
                gameState.icons.draw(canvas, box[5] - 52, rowB2 + 2, 16);
            }
            int bottomY = paddedTop(box[6]);
            canvas.setColor(Graphics.rgb(60, 100, 200));
            if (this.cursor == 0) {
                canvas.drawString("\u67e5\u770b\u73b0\u5728\u7684\u8d5e\u52a9\u5546", 120.0f, bottomY, 2);
            } else {
                canvas.drawString("\u5bfb\u627e\u65b0\u7684\u8d5e\u52a9\u5546", 120.0f, bottomY, 2);
            }
        } else if (this.kind == 27 || this.kind == 28 || this.kind == 75) {
            int[] box = drawPagedBox(canvas, 198, 166, this.kind == 27 ? "\u5019\u8865\u8d5e\u52a9\u5546" : this.kind == 28 ? "\u73b0\u5728\u7684\u8d5e\u52a9\u5546" : "\u8d5e\u52a9\u5546\u4ecb\u7ecd", 24, 21, 80, this.cursor2, this.ids.length);
            int textX = box[7] + 10;
            int rowY = adjust(box[4]);
            // page indexes ids, so it must stay below ids.length.
            Industry ind = gameState.industries[this.ids[this.cursor2]];
            gameState.icons.draw(canvas, box[7] + 4, rowY - 2, 8, ind.iconId);
            canvas.setColor(Graphics.rgb(60, 100, 200));
            canvas.drawString(Industry.sectorNames[ind.typeIndex], box[7] + 30, rowY);
            canvas.setColor(Graphics.rgb(30, 30, 30));
            canvas.drawString(ind.title, 150.0f, rowY, 2);
            if (ind.owned) {
                gameState.icons.draw(canvas, box[7], box[4] - 1, 16);
            }
            TextPanel.draw(canvas, ind.description, box[7] + 10, box[4] + 20, (box[5] - box[7]) - 20, 32.0f, Graphics.rgb(30, 30, 30), 6);
            int rowV = box[6] - 36;
            if (this.kind == 27 || this.kind == 75) {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u671f\u671b\u6548\u679c", textX, rowV);
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawString(String.valueOf(ind.getUpgradeCost()), 115.0f, rowV, 4);
            } else {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u5ba3\u4f20\u6548\u679c", textX, rowV);
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawString(String.valueOf(ind.demand), 115.0f, rowV, 4);
            }
            int staffShown = this.kind == 27 ? 0 : ind.demand;
            gameState.icons.draw(canvas, 125.0f, rowV + 1, 66, 2);
            // The gauge is scaled to 0..1000 of targetEffect, so targetEffect must be nonzero.
            // Kind 27 is a candidate sponsor and always shows an empty gauge. For example, effect
            // 30 of target 60 gives 500.
            Game.drawGauge(canvas, 125, rowV + 1, gameState.icons.frames[66], gameState.icons.image, 3, (staffShown * 1000) / ind.getUpgradeCost(), 1000);
            int enabledFlag = ind.enabled ? 1 : 0;
            gameState.icons.draw(canvas, (box[5] - 10) - 12 - 2, rowV - 2, 39, enabledFlag);
            int rowV2 = rowV + 16;
            canvas.setColor(Graphics.rgb(60, 100, 200));
            canvas.drawString("\u8d5e\u52a9\u91d1", box[7] + 10, rowV2);
            canvas.setColor(Graphics.rgb(30, 30, 30));
            canvas.drawString(formatAmount("\u4e07", ind.getTotal()), box[5] - 10, rowV2, 4);
            int bottomY = paddedTop(box[6]);
            if (this.kind == 27) {
                canvas.setColor(Graphics.rgb(30, 30, 30));
                Game.clearButtonId();
                drawText(canvas, "\u7533\u8bf7\u5408\u7ea6", 120, bottomY, 2, true, 10, true);
            } else if (this.kind == 75) {
                canvas.setColor(Graphics.rgb(255, 0, 0));
                Game.clearButtonId();
                drawText(canvas, "\u59d4\u6258\u4ecb\u7ecd", 120, bottomY, 2, true, 10, true);
            } else {
                canvas.setColor(Graphics.rgb(255, 0, 0));
                Game.clearButtonId();
                drawText(canvas, "\u89e3\u9664\u5408\u7ea6", 120, bottomY, 2, true, 10, true);
            }
            // One is added per drawn frame to this sponsor's tally. It is skipped when counts is
            // null.
            if (this.counts != null) {
                this.counts[ind.id] = this.counts[ind.id] + 1;
            }
        } else if (this.kind == 29) {
            int[] box = drawPagedBox(canvas, 218, 186, "\u53ef\u4ee5\u7814\u7a76\u65b0\u6280\u672f", 8, 24, 21, 4);
            int textX = box[7] + 10;
            drawScrollBar(canvas, box, this.ids.length, 4, 131072);
            int rowY = adjust(box[4]);
            canvas.setColor(Graphics.rgb(60, 100, 200));
            canvas.drawString("\u7b49\u7ea7", box[5] - 58, rowY, 4);
            canvas.drawString("\u7814\u7a76\u6570\u636e", box[5] - 5, rowY, 4);
            int y = box[4] + 10;
            // At most 4 rows are shown, starting at scrollOffset. Each touch id has the row index
            // ORed in, so indexes must stay below 131072 to keep that bit clear.
            for (int r = this.scrollOffset; r < this.scrollOffset + 4 && r < this.ids.length; r++) {
                Trainee tr = gameState.trainees[this.ids[r]];
                if (this.cursor == r) {
                    canvas.setColor(Game.highlightColor);
                    canvas.fillRect(textX + 20 - 1, y - 1, ((box[5] - 10) - (textX + 20)) + 1, 14.0f);
                }
                Frames.drawFrame(canvas, 11, textX + 20 - 1, y - 1, ((box[5] - 10) - (textX + 20)) + 1, 14, 131072 | r, Palette.get(16));
                gameState.icons.draw(canvas, textX, y - 2, 8, tr.getFrame());
                int targetE = tr.getTarget();
                if (targetE != -1) {
                    gameState.icons.draw(canvas, box[5] - 70, y, 34, targetE);
                }
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawString(tr.name, textX + 20, y);
                // The cost is drawn in colour 44 when it is zero or less, or when counters[22]
                // covers it, and in 63 otherwise.
                int colorCode = (tr.getValue() <= 0 || gameState.progress.ints[22] >= tr.getValue()) ? 44 : 63;
                gameState.drawNumber(canvas, colorCode, tr.getValue(), box[5] - 10, y, 4);
                if (tr.finished) {
                    gameState.icons.draw(canvas, textX - 6, y - 2, 16);
                    counts[tr.id] = counts[tr.id] + 1;
                }
                if (this.cursor == r) {
                    gameState.icons.frames[1].draw(canvas, textX - 10, y + (16 - 10), gameState.icons.image);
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
                sel = gameState.trainees[this.ids[this.cursor]];
            }
            if (sel != null) {
                // Research whose first effect is type 9 shows the stats of the part named by that
                // effect instead of its description text.
                if (sel.events.length <= 0 || sel.events[0][0] != 9) {
                    TextPanel.draw(canvas, sel.note, box[7] + 5, noteY, (box[5] - 5) - (box[7] + 5), 32.0f, Graphics.rgb(30, 30, 30), 4);
                } else {
                    Car car = gameState.cars[sel.events[0][1]];
                    int[] stats = car.getCurrentStats();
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
                        int[] cell = gameState.layoutColumn(box[7] + 10, box[5] - 10, 10, optIdx % cols, cols);
                        int optionId = ((Integer) options.elementAt(optIdx)).intValue();
                        int oy = noteY + ((optIdx / cols) * 16);
                        if (optionId == -1) {
                            canvas.setColor(Graphics.rgb(30, 30, 30));
                            canvas.drawString(car.getEngine().name, cell[0] + ((cell[1] - cell[0]) / 2), oy, 2);
                        } else {
                            String label = Car.statNames[optionId];
                            int statValue = stats[optionId];
                            canvas.setColor(Graphics.rgb(60, 100, 200));
                            canvas.drawString(label, cell[0], oy);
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
                            canvas.drawString(String.valueOf(statValue), cell[1], oy, 4);
                        }
                    }
                    // The note only fits when all cells take a single row. Here that means at most
                    // 2 stats plus the category cell.
                    if (car.description.length() > 0 && options.size() <= 3) {
                        canvas.setColor(Graphics.rgb(60, 100, 200));
                        canvas.drawString(car.description, 120.0f, noteY + 16, 2);
                    }
                }
            }
            int bottomY = paddedTop(box[6]);
            canvas.setColor(Graphics.rgb(60, 100, 200));
            canvas.drawString("\u70b9\u51fb\u5f00\u59cb\u7814\u7a76", 120.0f, bottomY, 2);
        } else if (this.kind == 41 || this.kind == 42) {
            Driver drv = this.person;
            String titleText = "\u5347\u7ea7";
            int extraSlot = 0;
            int padding;
            if (this.kind == 41) {
                drv = gameState.drivers[gameState.squads[this.teamIndex].activeId];
                // Coaches are listed 5 per page, and the title shows the page of the cursor. For
                // example, cursor 7 is on page 2 of pageCount.
                titleText = localize("\u8bad\u7ec3 <0>/<1>", new StringBuilder(String.valueOf((this.cursor / 5) + 1)).append("\t").append(this.pageCount).toString());
                extraSlot = 16;
                // Extra bottom padding is used only while choosing (phase 0) when there is more
                // than one page.
                if (1 < this.pageCount && this.phase == 0) {
                    padding = 7;
                    extraSlot = 16;
                } else {
                    padding = 4;
                }
            } else {
                padding = 4;
            }
            int[] box = drawPagedBox(canvas, 218, extraSlot + 142, titleText, 8, 8, extraSlot + 21, padding);
            int rowX = box[4] + 10;
            int textLeft = (box[7] + 10) + 24;
            // flagB is 1 only outside phase 0, for kind 41, with a coach of type 4. In that case
            // the car-with-driver model is drawn instead of the driver sprite, unless animation 4
            // is playing.
            int flagB = (this.phase == 0 || this.kind != 41 || gameState.coaches[this.ids[this.cursor]].type != 4) ? 0 : 1;
            int animId = 1;
            int frame = gameState.frameFor(1, this.animFrame);
            if (this.phase == 1) {
                Coach coach = null;
                if (this.kind == 41) {
                    coach = gameState.coaches[this.ids[this.cursor]];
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
                int stepA = Game.intervals[animId][1];
                int countC = gameState.icons.frames[animId].frameCount();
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
                    coach = gameState.coaches[this.ids[this.cursor]];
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
                    frame = (gameState.frameFor(3, this.progress - 4) + 1) % 2;
                    animId = 3;
                } else {
                    frame = 0;
                }
                // This overrides the animation chosen above with animation 4. It uses the same
                // condition (no changedStatCount, fee not negative, no chance) that later selects the failure
                // text, so the picture and the text agree.
                if (!(coach == null || this.changedStatCount > 0 || coach.cost < 0 || coach.chance > 0)) {
                    frame = (gameState.frameFor(4, this.progress - 4) + 0) % 2;
                    animId = 4;
                }
            }
            int rowZ = rowX + 64 + 5;
            gameState.uiSheet.draw(canvas, box[7] + 10, rowX, 11, 0);
            int iconX;
            if (flagB == 0 || animId == 4) {
                Coach coach = null;
                if (this.kind == 41 && this.phase != 0) {
                    coach = gameState.coaches[this.ids[this.cursor]];
                }
                int flagD = drv.pendingCourse != 0 ? 8 : 0;
                // For a type-1 coach the driver is drawn 6 px right and 3 px up over sprite 27,
                // except while animation 18 plays.
                if (coach == null || coach.type != 1 || animId == 18) {
                    gameState.drawIcon(canvas, textLeft, rowZ, animId, frame, drv.id, flagD, gameState.progress.ints[15]);
                    iconX = textLeft;
                } else {
                    gameState.drawIcon(canvas, textLeft + 6, rowZ - 3, animId, frame, drv.id, flagD, gameState.progress.ints[15]);
                    gameState.drawIcon(canvas, textLeft, rowZ, 27, 0, drv.id, 0, gameState.progress.ints[15]);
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
                int flagC = drv.pendingCourse != 0 ? 8 : 0;
                // Frame 1 of animation 3 switches the model pose to 5. Every other case uses 2.
                int animF = (animId == 3 && frame == 1) ? 5 : 2;
                gameState.drawPart(canvas, textLeft, rowZ, gameState.parts[0], lvlFinal, gameState.progress.ints[15], drv.id, this.animFrame, gameState.parts[0].rank, animF, flagC);
                iconX = textLeft;
            }
            // The stamina bar shows in phase 0, and in phase 1 only until tick 40, matching the
            // progress gauge.
            if (this.kind == 41 && (this.phase == 0 || (this.phase == 1 && this.progress < 40))) {
                int barY = rowX + 64 + 5 - 50;
                int barValue = drv.stamina;
                if (this.phase == 1) {
                    Coach coach = gameState.coaches[this.ids[this.cursor]];
                    // In phase 1 the bar runs from current stamina down toward stamina minus the
                    // coach's staminaCost as progress advances.
                    barValue = Easing.interpolate(drv.stamina, drv.stamina - coach.staminaCost, 30, this.progress, 0);
                }
                gameState.uiSheet.draw(canvas, textLeft - 12, barY, 6, 2);
                // The stamina bar is per mille of stats[12], so stats[12] must be nonzero. For
                // example, stamina 45 of 60 gives 750.
                Game.drawGauge(canvas, textLeft - 12, barY, gameState.uiSheet.frames[6], gameState.uiSheet.image, 3, (barValue * 1000) / drv.stats[12], 1000);
            }
            if (this.phase == 1 && drv.pendingCourse == 0 && this.progress < 30) {
                gameState.drawEffect(canvas, iconX, rowZ - 35, 22, this.progress);
            }
            if (this.phase == 2 && this.confirmed) {
                gameState.drawEffect(canvas, iconX, rowZ - 35, 0, this.progress);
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
                    Coach coach = this.ids[rowIdx] != -1 ? gameState.coaches[this.ids[rowIdx]] : null;
                    if (this.cursor == rowIdx) {
                        canvas.setColor(Graphics.rgb(255, 153, 0));
                        canvas.fillRect(valueColX - 1, rowX - 2, ((box[5] - 10) - valueColX) + 1, 16.0f);
                    }
                    Frames.drawFrame(canvas, 11, valueColX - 1, rowX - 2, ((box[5] - 10) - valueColX) + 1, 16, 131072 | rowIdx, coach != null ? Palette.get(16) : null);
                    if (coach != null) {
                        // A coach is greyed out when its positive fee exceeds money[0], or when
                        // the driver lacks the stamina it costs.
                        boolean lockFlag = (coach.cost > 0 && gameState.progress.funds[0] < coach.cost) || drv.stamina < coach.staminaCost;
                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        if (lockFlag) {
                            canvas.setColor(Graphics.rgb(128, 128, 128));
                        }
                        canvas.drawString(coach.name, valueColX, rowX);
                        // A negative fee is a payment to the team. It is shown with a + and the
                        // amount negated.
                        if (coach.cost < 0) {
                            if (!lockFlag) {
                                canvas.setColor(Graphics.rgb(0, 0, 255));
                            }
                            canvas.drawString("+" + formatAmount("\u4e07", -coach.cost), box[5] - 10, rowX, 4);
                        } else {
                            canvas.drawString(formatAmount("\u4e07", coach.cost), box[5] - 10, rowX, 4);
                        }
                    }
                    if (this.cursor == rowIdx) {
                        gameState.icons.frames[0].draw(canvas, box[5] - 5, rowX + (16 - 10), gameState.icons.image);
                    }
                    rowX += 16;
                }
            } else if (this.phase == 1) {
                int midX = valueColX + (((box[5] - 10) - valueColX) / 2);
                // Kind 42 has no coach list, so it shows fixed text instead of a coach name.
                String statusText = this.kind == 41 ? localize("<0>\u4e2d", gameState.coaches[this.ids[this.cursor]].name) : "\u5347\u7ea7\u4e2d";
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString(statusText, midX, rowX + 20, 2);
                if (this.progress < 40) {
                    gameState.uiSheet.draw(canvas, midX - 40, rowX + 50, 6, 0);
                    // The progress gauge is per mille of 30 ticks. For example, progress 15 gives
                    // 500. It is hidden from tick 40.
                    Game.drawGauge(canvas, midX - 40, rowX + 50, gameState.uiSheet.frames[6], gameState.uiSheet.image, 1, (this.progress * 1000) / 30, 1000);
                }
            } else if (this.phase == 2) {
                int midX = (((box[5] - 10) - valueColX) / 2) + valueColX;
                if (this.kind == 41) {
                    canvas.setColor(Graphics.rgb(60, 100, 200));
                    canvas.drawString(localize("<0>\u4e2d", gameState.coaches[this.ids[this.cursor]].name), midX, rowX + 20, 2);
                } else if (this.kind == 42) {
                    // The result lines for kind 42 appear only from tick 52. Between 40 and 51
                    // neither set of text is shown.
                    if (this.progress < 40) {
                        canvas.setColor(Graphics.rgb(60, 100, 200));
                        canvas.drawString("\u5347\u7ea7\u4e2d", midX, rowX + 20, 2);
                        canvas.setColor(Graphics.rgb(60, 100, 200));
                        canvas.drawString("\u5b8c\u6210", midX, rowX + 50, 2);
                    } else if (this.progress >= 52) {
                        int lineYb = (rowX + 20) + 6;
                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        // The displayed level is one above drv.level. The salary arrow runs from
                        // the current salary (monthlyPay) to amount.
                        canvas.drawString(localize("\u7b49\u7ea7\u5347\u5230 Lv.<0>\u4e86!!", drv.level + 1), midX, lineYb, 2);
                        canvas.drawString(localize("\u6708\u85aa <0> \u2192 <1>", new StringBuilder(String.valueOf(formatAmount("\u4e07", drv.monthlyPay))).append("\t").append(formatAmount("\u4e07", this.amount)).toString()), midX, lineYb + 18, 2);
                    }
                    gameState.icons.draw(canvas, iconX, rowZ - 30 - Easing.interpolate(0, 20, 10, this.progress, 50), 56);
                }
                Frames.setPhase(4);
            }
            if (this.kind == 41 && (this.phase == 2 || (this.phase == 1 && this.progress >= 43))) {
                Coach coach = gameState.coaches[this.ids[this.cursor]];
                int textY = rowX + 50;
                if (this.phase == 1) {
                    int stepB = this.progress - 46;
                    textY += 12;
                    textY -= Easing.interpolate(0, 12, 12, stepB, 80);
                }
                rowX += 50;
                // The result text is clipped to one 12-px row. In phase 1 it starts 12 px lower
                // and eases up from progress 46, so it appears to scroll into the row.
                canvas.setClip(0.0f, rowX, 240.0f, 12.0f);
                int midX3 = (((box[5] - 10) - valueColX) / 2) + valueColX;
                if (coach.cost < 0) {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawString(localize("\u62a5\u916c <0>", formatAmount("\u4e07\u5186", this.amount)), midX3, textY, 2);
                } else if (this.confirmed) {
                    canvas.setColor(Graphics.rgb(0, 0, 255));
                    canvas.drawString("\u5927\u6210\u529f!!", midX3, textY, 2);
                } else if (this.changedStatCount <= 0 && coach.cost >= 0 && coach.chance <= 0) {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawString("\u5931\u8d25\u2026", midX3, textY, 2);
                } else {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawString("\u7ed3\u675f", midX3, textY, 2);
                }
                canvas.resetClip();
            }
            int statA = 0;
            int statBaseY = box[2] - 32 - 1;
            if (this.kind == 42) {
                statA = 3;
            }
            // Kind 42 shows only stat slots 3–5. Kind 41 shows all six, in two rows of three.
            for (int st = statA; st < 6; st++) {
                int statId = Coach.levels[st];
                int[] statCell = gameState.layoutColumn(box[7] + 2, box[5], 5, st % 3, 3);
                int statY = statBaseY + ((st / 3) * 16);
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString(Driver.skillNames[statId], statCell[0], statY);
                if (this.phase == 0 && this.kind == 41) {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    gameState.drawNumber(canvas, 60, drv.stats[statId], statCell[1] - 10, statY + 2, 4);
                    // Empty slots (-1) get no up or down arrows.
                    if (this.ids[this.cursor] != -1) {
                        int trend = gameState.coaches[this.ids[this.cursor]].tiers[st][0];
                        if (trend > 0) {
                            gameState.icons.draw(canvas, statCell[1] - 8, statY + 1, 24, 11);
                        } else if (trend < 0) {
                            gameState.icons.draw(canvas, statCell[1] - 8, statY + 1, 25, 11);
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
                                canvas.drawString(String.valueOf(gain), statCell[1] - 10, statY, 4);
                            } else if (gain > 0) {
                                canvas.setColor(Graphics.rgb(0, 0, 255));
                                canvas.drawString("+" + gain, statCell[1] - 10, statY, 4);
                            }
                        }
                        if (gain == 0) {
                            if (39 < lvlLeft) {
                                gameState.drawNumber(canvas, 60, gain + drv.stats[statId], statCell[1] - 10, statY + 2, 4);
                            }
                        } else if (44 < lvlLeft) {
                            // The 12-px clip hides the part of the sliding number that is still
                            // below its row. pushClip/popClip put back whatever clip was active
                            // before.
                            canvas.save();
                            canvas.clipRect(0.0f, statY, 240.0f, 12.0f);
                            canvas.setColor(Graphics.rgb(30, 30, 30));
                            int colorIdx = gain > 0 ? 62 : gain < 0 ? 25 : 60;
                            gameState.drawNumber(canvas, colorIdx, gain + drv.stats[statId], statCell[1] - 10, Easing.interpolate(12, 0, 12, lvlLeft - 44, 0) + (statY + 2), 4);
                            canvas.restore();
                        }
                    }
                }
            }
            // From progress 70 the marker blinks in 12-tick halves counted from 56. Ticks 70–79
            // give (14..23)/12 = 1, which is odd, so it is hidden. Ticks 80–91 give 2, so it is
            // shown. Ticks 92–103 are hidden again.
            if (this.phase == 2 && 69 < this.progress && ((this.progress - 56) / 12) % 2 == 0) {
                gameState.icons.draw(canvas, box[1] - 12, box[2] - 8, 5, 2);
            }
        } else if (this.kind == 36) {
            int[] box = drawPagedBox(canvas, 218, 134, "\u90e8\u4ef6\u6539\u826f", 24, 21, 80, this.cursor2, this.ids.length);
            int rowY = adjust(box[4]);
            Car car = gameState.cars[this.ids[this.cursor2]];
            gameState.icons.draw(canvas, box[7], rowY - 2, 8, car.getEngineLevel());
            canvas.setColor(Graphics.rgb(60, 100, 200));
            gameState.icons.draw(canvas, box[7] + 20, rowY, 34, car.rating);
            canvas.drawString(car.getDisplayName(), box[7] + 38, rowY);
            canvas.drawString("\u7814\u7a76\u6570\u636e", box[5] - 10, rowY, 4);
            int tableTop = box[4] + 13;
            int left = box[7] + 10;
            int mid = box[7] + 60;
            int colB = box[5] - 40;
            int colC = box[5] - 10;
            int rowT = tableTop;
            canvas.setColor(Graphics.rgb(60, 100, 200));
            canvas.drawString("\u6027\u80fd", ((mid - left) / 2) + left + 1, rowT, 2);
            drawSegments(canvas, mid + 4, colB - 2, rowT, car.progress, car.maxSteps, false);
            int carE = car.getNextStepValue();
            canvas.setColor(Graphics.rgb(30, 30, 30));
            // A cost of -1 is shown as icon 58 instead of a number.
            if (carE == -1) {
                gameState.icons.draw(canvas, (colC - 5) - 23, rowT + 2, 58);
            } else {
                // Colour 44 means counters[22] covers the cost (or the cost is zero or less); 63
                // means it does not.
                int colorE = (carE <= 0 || gameState.progress.ints[22] >= carE) ? 44 : 63;
                gameState.drawNumber(canvas, colorE, carE, colC - 5, rowT, 4);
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
            int[] carStats = car.getCurrentStats();
            Vector opts = new Vector();
            for (int statIdx = 0; statIdx < carStats.length; statIdx++) {
                if (!(carStats[statIdx] == 0 || Car.partTemplates[statIdx][1] == 0 || carStats[statIdx] == 0)) {
                    opts.addElement(new Integer(statIdx));
                }
            }
            // Same mapping as above: 1 → 1, 2 → 2, 4 → 2, otherwise 3.
            int cols = opts.size() == 1 ? 1 : opts.size() == 2 ? 2 : (opts.size() == 3 || opts.size() != 4) ? 3 : 2;
            for (int optIdx = 0; optIdx < opts.size(); optIdx++) {
                int[] cell = gameState.layoutColumn(box[7] + 10, box[5] - 10, 10, optIdx % cols, cols);
                int optionId = ((Integer) opts.elementAt(optIdx)).intValue();
                // With 5 or more options, the last cell of the first row moves down one row into
                // the third column. For example, 5 options fill columns 0 and 1 of row 0 and all
                // three columns of row 1.
                int oy = (bodyY + ((optIdx / cols) * 17)) + ((optIdx != cols - 1 || opts.size() < 5) ? 0 : 17);
                String label = Car.statNames[optionId];
                int statValue = carStats[optionId];
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString(label, cell[0], oy);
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
                canvas.drawString(String.valueOf(statValue), cell[1], oy, 4);
            }
            // The note only fits when at most 3 stat cells fill a single row.
            if (car.description.length() > 0 && opts.size() <= 3) {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString(car.description, 120.0f, bodyY + 17, 2);
            }
            int bottomY = paddedTop(box[6]);
            // A running improvement elsewhere takes priority. After that, a part below maxLevel
            // can start; maxLevel 0 or less means it cannot be improved, and otherwise it is
            // already at maximum.
            if (gameState.findPartImprovement(car.id) != -1) {
                canvas.setColor(Graphics.rgb(200, 0, 0));
                canvas.drawString("\u5176\u4ed6\u5c0f\u7ec4\u6b63\u5728\u6539\u826f", 120.0f, bottomY, 2);
            } else if (car.progress < car.maxSteps) {
                canvas.setColor(Graphics.rgb(30, 30, 30));
                Game.clearButtonId();
                drawText(canvas, "\u6539\u826f\u5f00\u59cb", 120, bottomY, 2, true, 10, true);
            } else if (car.maxSteps <= 0) {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u8fd9\u4e2a\u90e8\u4ef6\u4e0d\u80fd\u6539\u826f", 120.0f, bottomY, 2);
            } else {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("\u8fd9\u4e2a\u90e8\u4ef6\u5df2\u6700\u5927\u7a0b\u5ea6\u6539\u826f", 120.0f, bottomY, 2);
            }
        } else if (this.kind == 38) {
            int[] box = drawPagedBox(canvas, 218, 186, "\u8f66\u578b\u6539\u826f", 24, 21, 80, this.cursor2, this.ids.length);
            int rowY = adjust(box[4]);
            Part part = gameState.parts[this.ids[this.cursor2]];
            gameState.icons.draw(canvas, box[7], rowY - 2, 8, 31);
            canvas.setColor(Graphics.rgb(60, 100, 200));
            gameState.icons.draw(canvas, box[7] + 20, rowY, 34, part.tier);
            canvas.drawString(part.label, box[7] + 38, rowY);
            canvas.drawString("\u7814\u7a76\u6570\u636e", box[5] - 10, rowY, 4);
            int tableTop = box[4] + 13;
            int left = box[7] + 10;
            int mid = box[7] + 60;
            int colB = box[5] - 40;
            int colC = box[5] - 10;
            for (int t = 0; t < 4; t++) {
                int rowT = tableTop + (t * 16);
                int levelIdx = Part.levelSteps[t];
                if (this.cursor == t) {
                    canvas.setColor(Game.highlightColor);
                    canvas.fillRect(box[7] + 10, rowT - 3, 51.0f, 16.0f);
                }
                Frames.drawFrame(canvas, 3, box[7] + 10, rowT - 3, box[5] - 20, 16, 131072 | t);
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString(Part.shortNames[levelIdx], ((mid - left) / 2) + left + 1, rowT, 2);
                drawSegments(canvas, mid + 4, colB - 2, rowT, part.progress[t], part.period, t == this.cursor);
                int levelCost = part.getLevelEta(t);
                canvas.setColor(Graphics.rgb(30, 30, 30));
                // A level whose cost is -1 shows icon 58 instead of a number.
                if (levelCost == -1) {
                    gameState.icons.draw(canvas, (colC - 5) - 23, rowT + 2, 58);
                } else {
                    // Same affordability colouring as the single-part page.
                    int colorF = (levelCost <= 0 || gameState.progress.ints[22] >= levelCost) ? 44 : 63;
                    gameState.drawNumber(canvas, colorF, levelCost, colC - 5, rowT, 4);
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
            gameState.icons.frames[1].draw(canvas, left - 6, arrowY, gameState.icons.image);
            int bodyY = (box[6] - 22) - 17;
            for (int cellIdx = 0; cellIdx < 4; cellIdx++) {
                int[] tCell = gameState.layoutColumn(box[7] + 60, box[5] - 10, 10, cellIdx % 2, 2);
                int tY = bodyY + ((cellIdx / 2) * 17);
                int tIdx = Part.levelSteps[cellIdx];
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString(Part.shortNames[tIdx], tCell[0], tY);
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawString(String.valueOf(part.current[tIdx]), tCell[1] - 12, tY, 4);
                if (cellIdx == this.cursor) {
                    gameState.icons.draw(canvas, (tCell[1] - 12) + 2, tY + 1, 24, 11);
                }
            }
            gameState.drawPart(canvas, box[7] + 28, box[6] - 18, part, 4, gameState.progress.ints[15], -1, 0);
            int bottomY = paddedTop(box[6]);
            // The checks follow the same order as for parts, but use the selected row's progress
            // against period.
            if (gameState.findModelImprovement(part.id) != -1) {
                canvas.setColor(Graphics.rgb(200, 0, 0));
                canvas.drawString("\u5176\u4ed6\u5c0f\u7ec4\u6b63\u5728\u6539\u826f", 120.0f, bottomY, 2);
            } else if (part.progress[this.cursor] < part.period) {
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawString("\u70b9\u51fb\u5f00\u59cb\u6539\u826f", 120.0f, bottomY, 2);
            } else if (part.period == 0) {
                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawString("\u8fd9\u4e2a\u8f66\u578b\u4e0d\u80fd\u6539\u826f", 120.0f, bottomY, 2);
            } else {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString(localize("<0>\u5df2\u7ecf\u6700\u5927\u7a0b\u5ea6\u6539\u826f", Part.shortNames[Part.levelSteps[this.cursor]]), 120.0f, bottomY, 2);
            }
        }
    }


	private void drawHeader(Graphics g)
	{
        drawItems(g, 1, true);
	}

	private void drawOptions(Graphics g)
	{
		int[] x = drawPagedBox(g, 210, 210, "\u8bbe\u7f6e", 4, 4, 39, 4);

		int h = 36;

		int leftX = x[7] + 10;
        int topY = x[4] + 10;
        int leftSplitX = leftX + 65;
        int rightSplitX = x[5] - 15;

		// The loop variable shadows the field, so this.cursor is the selected row and cursor is
		// the row being drawn; each row sits 24 pixels below the previous one.
		for (int cursor = 0; cursor < optionGroups.length; cursor++, topY += 24)
		{
			// h is the width of the highlight behind the row label
			h = (cursor == 2 || cursor == 3) ? 54 : (cursor == 4 ? 48 : 36);

			if (this.cursor == cursor)
			{
				g.setColor(159, 189, 255);
				if (Localizer.isJapanese())
				{
					h += 2;
					g.fillRect(leftX - 1, topY - 1, h, 14F);
				}
				else
				{
					g.fillRect(leftX - 1, topY - 1, 56F, 14F);
				}
			}

			int labelRight = leftX + 30;
			Frames.drawFrame(g, 6, -120, topY - 6, labelRight + 120, 24, 131072 | cursor);
			g.setColor(30, 30, 30);
			g.drawString(optionGroups[cursor], leftX, topY);

			// With invertedSettings set the stored 0/1 is inverted for display, so a stored 0 marks
			// choice 1 and a stored 1 marks choice 0.
			int stored = getSetting(settingKeys[cursor], 0);
			if (invertedSettings[cursor])
			{
				stored = (stored + 1) % 2;
			}

            // Rows 2 and 3 show the stored number with frames on both sides instead of a pair of
            // choices.
            if (cursor == 2 || cursor == 3)
			{
				g.setColor(Graphics.rgb(30, 30, 30));
				g.drawString(String.valueOf(stored), leftSplitX - 12, topY);
				Frames.drawFrame(g, 21, labelRight, topY - 6, leftSplitX + 20 - labelRight, 24, 131072 | cursor, new TouchParams().tag(0x10010));
				Frames.drawFrame(g, 20, rightSplitX - 20, topY - 6, 240, 24, 131072 | cursor, new TouchParams().tag(0x10012));

                int j = settingKeys[cursor];
				TouchParams mp = new TouchParams();
				mp.bounds = new int[]{leftSplitX + 25, 0, rightSplitX - leftSplitX - 50, 0, 6, 0};
				mp.flags = 0;
				mp.flags = 4;
				Frames.drawFrame(g, 19, leftSplitX + 25, topY - 6, rightSplitX - leftSplitX - 50, 24, j, mp.tag(131072 | cursor));
            }
			else
			{
				for (int i = 0; i < optionChoices[cursor].length; i++)
				{
					int[] cell = gameState.layoutColumn(leftSplitX, rightSplitX, 2, i, 2);
                    boolean flag = false;
                    
                    if (cursor == 4)
					{
                        // Row 4 marks choice 0 only for a stored -1; any other value, whatever it
                        // is, marks choice 1.
                        if (i == 0 && stored == -1)
						{
                            flag = true;
                        }

                        if (i == 1 && stored != -1)
						{
                            flag = true;
                        }
                    }
					else if (stored == i)
					{
                        flag = true;
                    }

                    if (flag)
					{
						g.setColor(159, 189, 255);
						g.fillRect((cell[0] + (cell[1] - cell[0]) / 2) - 26 - 1, topY - 1, 54F, 14F);
                    }

                    g.setColor(30, 30, 30);
					// While progress.ints[11] is 0, choice 0 of row 1 is drawn grey and gets no
					// touch frame below.
					if (cursor == 1 && i == 0 && gameState.progress.ints[11] == 0)
					{
						g.setColor(128, 128, 128);
                    }

                    g.drawString(optionChoices[cursor][i], cell[0] + (cell[1] - cell[0]) / 2, topY, 2);

                    if (cursor == 1 && i == 0 && gameState.progress.ints[11] == 0)
					{
                        continue;
                    }

                    int val = 0;
					if (cursor == 4)
					{
                        if (i == 0)
						{
                            val = -1;
                        }
						else
						{
							val = app.getSystemLanguage();
                        }
                    }
					else if (invertedSettings[cursor])
					{
                        // This is the inverse of the display flip above, so tapping a choice
                        // stores the value that later displays as that same choice.
                        val = (i + 1) % 2;
                    }
					else
					{
						val = i;
                    }

                    if (i == 0)
					{
						// The first choice's frame reaches back to labelRight, so a tap beside the
						// label picks choice 0.
						Frames.drawFrame(g, 6, labelRight, topY - 6, cell[1] + 2 - labelRight, 24, makeKey(settingKeys[cursor], val), new TouchParams().tag(131072 | cursor));
                    }
					else
					{
						Frames.drawFrame(g, 6, cell[0] - 2, topY - 6, 240, 24, makeKey(settingKeys[cursor], val), new TouchParams().tag(131072 | cursor));
                    }
                }

                // (progress % 20) / 5 cycles 0 to 3 and repeats every 20 ticks; tick 27 gives
                // 7 / 5 = 1.
                gameState.icons.draw(g, leftSplitX - 7 - (progress % 20) / 5, topY + 4, 5, 3);
                gameState.icons.draw(g, rightSplitX + (progress % 20) / 5, topY + 4, 5, 1);
            }
        }

        // Help text follows the selected row, since the loop variable is out of scope here.
        int textY = x[6] + 4;
		if (cursor == 0)
		{
			g.setColor(Graphics.rgb(30, 30, 30));
			g.drawString("\u901f\u5ea6\u4f18\u5148\u4f1a\u964d\u4f4e\u663e\u793a\u6548\u679c", x[7] + 15, textY, 17);
			textY += 18;
			g.drawString("\u663e\u793a\u964d\u4f4e", x[7] + 15, textY, 17);
		}
		else if (cursor == 1)
		{
			g.setColor(Graphics.rgb(30, 30, 30));
			g.drawString("\u66f4\u6539\u6e38\u620f\u901f\u5ea6", x[7] + 15, textY, 17);
			g.setColor(Graphics.rgb(200, 0, 0));
			textY += 18;
			g.drawString("\u901a\u5173\u540e\u53ef\u8bbe\u7f6e\u6e38\u620f\u901f\u5ea6", x[7] + 15, textY);
		}
		else if (cursor == 2 || cursor == 3)
		{
			g.setColor(Graphics.rgb(30, 30, 30));
			g.drawString("\u6e38\u620f\u97f3\u91cf", x[7] + 15, textY, 17);
			textY += 18;
			g.drawString("\u8bbe\u5b9a", x[7] + 15, textY, 17);
		}
		else if (cursor == 4)
		{
			g.setColor(Graphics.rgb(30, 30, 30));
			g.drawString("\u6839\u636e\u624b\u673a\u65b9\u5411", x[7] + 15, textY, 17);
			textY += 18;
			g.drawString("\u753b\u9762\u81ea\u52a8\u65cb\u8f6c", x[7] + 15, textY, 17);
		}
		else if (cursor == 5)
		{
			// Row 5 is the currency (saveData.values[17]: 0 yen, 1 dollars) of every money amount.
			g.setColor(Graphics.rgb(30, 30, 30));
			g.drawString("\u91d1\u989d\u7684\u663e\u793a\u8d27\u5e01", x[7] + 15, textY, 17);
		}
	}
    public int extraParam;
    private Item item;
    private boolean active;
    private boolean marked;

    private boolean processState() {
        if (kind == 1 || kind == 16) {
            // 65536/262144 为左右键，131072/524288 为上下键，1048576 为确定键
            if (display.isHeld(Display.RIGHT)) {
                cursor = (cursor + 1) % buttonLabels.length;
            }
            else if (display.isHeld(Display.LEFT)) {
                cursor = (cursor - 1 + buttonLabels.length) % buttonLabels.length;
            }
            else if (display.isPressed(Display.OK)) {
                selectedIndex = cursor;
                popScreen();
                // The URL is opened after close() and only for choice 0 of kind 16.
                if (kind == 16 && selectedIndex == 0) Platform.openUrl(GameConfig.fromGameUrl);
            }
            else if (Game.isPressed(3)) {
                popScreen();
            }
        }
        else if (kind == 2) {
            if (pendingDialog != null) {
                int result = pendingDialog.selectedIndex;
                pendingDialog = null;
                // A cancelled dialog (-1) consumes this frame's input, so the key does not also
                // act on the menu.
                if (result == -1) return Game.consumeInput();
            }

            int[] a = pollSelection();
            if (a != null) {
                int command = a[0];
                int count = a[1];
                switch (command) {
                    case 15:
                        return popScreen();

                    case 16:
                        pushScreen(new ManagementScreen(21));
                        break;

                    case 12:
                        // Submenus open beside the highlighted row, 74 pixels right and 23 pixels
                        // per row down. For example, cursor 2 opens them 46 pixels below offsetY.
                        return pushScreen(new ManagementScreen(6, originX + 74, offsetY + cursor * 23));

                    case 18:
                        if (count == 0) {
                            return pushScreen(create("\u6ca1\u6709\u8981\u4e3e\u529e\u7684\n\u6bd4\u8d5b", ""));
                        }
                        // The squad checks run only while no cup has been won. With no squad at
                        // all, event 221 is posted and screen 54 opens. With no squad in state 0,
                        // only event 222 is posted.
                        int total = 0;
                        for (int i = 0; i < gameState.cups.length; i++) total += gameState.cups[i].wins;
                        if (total == 0) {
                            int free = 0;
                            int job = 0;
                            for (int i = 0; i < gameState.squads.length; i++) {
                                if (gameState.squads[i] != null) {
                                    if (gameState.squads[i].mode == 0) free++;
                                    job++;
                                }
                            }
                            if (job == 0) {
                                gameState.post(221, null, null);
                                pushScreen(new ManagementScreen(54));
                                return Game.consumeInput();
                            }
                            if (free == 0) {
                                gameState.post(222, null, null);
                                return true;
                            }
                        }
                        // When bit 1 of player.values[6] is set, a choice of race type appears
                        // instead of the direct start.
                        if (Bits.isSet(gameState.progress.ints[6], 1)) {
                            return pushScreen(new ManagementScreen(63, originX + 74, offsetY + cursor * 23));
                        }
                        // player.values[23] == -1 means a cup must be picked first. The offer
                        // lists cups in state 1, cooldown 0 and mode 0.
                        if (gameState.progress.ints[23] == -1) {
                            Vector v = new Vector();
                            //筛选满足的杯赛
                            for (int i = 0; i < gameState.cups.length; i++) {
                                Cup t = gameState.cups[i];
                                if (t.state == 1 && t.cooldown == 0 && t.mode == 0) {
                                    v.addElement(new Integer(i));
                                }
                            }
                            ManagementScreen d = new ManagementScreen(39);
                            d.ids = Game.toIntArray(v);
                            pushScreen(d);
                        }
                        else gameState.mainForm.startRace();
                        break;

                    case 11:
                        if (count == 0) {
                            return pushScreen(fromName("\u6ca1\u6709\u53ef\u7814\u7a76\u7684\u4e1c\u897f"));
                        }
                        pushScreen(new ManagementScreen(29));
                        break;

                    case 41:
                        return pushScreen(new ManagementScreen(7, originX + 74, offsetY + cursor * 23));

                    case 19:
                        pushScreen(new ManagementScreen(54));
                        break;

                    case 20:
                        return pushScreen(new ManagementScreen(45, originX + 74, offsetY + cursor * 23));

                    case 0:
                        return pushScreen(new ManagementScreen(4, originX + 74, offsetY + cursor * 23));

                    default:
                        break;
                }
                return Game.consumeInput();
            }
            if (Game.isPressed(7)) {
                pushScreen(new ManagementScreen(11));
                return Game.consumeInput();
            }
        }
        else if (kind == 5) {
            if (pendingDialog != null) {
                // Confirming closes this screen.
                if (pendingDialog.selectedIndex == 0) {
                    return popScreen();
                }
                pendingDialog = null;
            }
            int[] a = pollSelection();
            if (a != null) {
                switch (a[0]) {
                    case 2:
                        pushScreen(new ManagementScreen(9));
                        break;

                    case 3:
                        pushScreen(new ManagementScreen(10));
                        break;

                    case 30:
                        pendingDialog = createRanked("\u653e\u5f03\u6bd4\u8d5b", "\u786e\u5b9a\t\u53d6\u6d88");
                        return pushScreen(pendingDialog);
                }
                return Game.consumeInput();
            }
        }
        else if (kind == 6) {
            int[] a = pollSelection();
            if (a != null) {
                switch (a[0]) {
                    case 17:
                        pushScreen(new ManagementScreen(26));
                        break;

                    case 38:
                        ManagementScreen managementScreen = new ManagementScreen(57);
                        managementScreen.targetId = -1;
                        pushScreen(managementScreen);
                        break;

                    case 31:
                        pushScreen(new ManagementScreen(64));
                        break;

                    case 32:
                        pushScreen(new ManagementScreen(22));
                        break;
                }
                return Game.consumeInput();
            }
        }
        else if (kind == 7) {
            int[] a = pollSelection();
            if (a != null) {
                switch (a[0]) {
                    case 33:
                        pushScreen(new ManagementScreen(37));
                        break;

                    case 23:
                        pushScreen(new ManagementScreen(35));
                        break;
                }
                return Game.consumeInput();
            }
        }
        else if (kind == 4) {
            if (pendingDialog != null) {
                if (pendingDialog.selectedIndex == 0) {
                    // A dialogResult of 99 on the confirming dialog opens the URL instead of
                    // quitting.
                    if (pendingDialog.dialogResult != 99) {
                        return gameLoop.quit();
                    }
                    pendingDialog = null;
                    Platform.openUrl(GameConfig.fromGameUrl);
                }
                pendingDialog = null;
            }

            int[] a = pollSelection();
            if (a != null) {
                switch (a[0]) {
                    case 1:
                        pushScreen(new ManagementScreen(11));
                        break;

                    case 2:
                        pushScreen(new ManagementScreen(9));
                        break;

                    case 3:
                        pushScreen(new ManagementScreen(10));
                        break;

                    case 4:
                        pushScreen(new RankForm());
                        break;

                    case 5:
                        pendingDialog = createRanked("\u7ed3\u675f\u6e38\u620f", "\u786e\u5b9a\t\u53d6\u6d88");
                        return pushScreen(pendingDialog);

                    case 9:
                        return switchTo(gameState.startScreen);
                }
                return Game.consumeInput();
            }
            if (Game.isPressed(11)) {
                return pushScreen(new LineupForm());
            }
        }
        else if (kind == 59) {
            if (pendingDialog != null) {
                if (pendingDialog.selectedIndex == 0) {
                    int i = gameState.drivers[teamIndex].findIndex();
                    // A driver with no squad (-1) is not removed. selectedIndex becomes 0 on any
                    // confirmation, and the screen closes whatever was chosen.
                    if (i != -1) {
                        gameState.squads[i].removeMember(gameState.drivers[teamIndex]);
                        gameState.progress.ints[8] = teamIndex;
                        gameState.post(124, null, null);
                        gameState.refreshSquad(i);
                    }
                    selectedIndex = 0;
                }
                return popScreen();
            }
            int[] a = pollSelection();
            if (a != null) {
                int command = a[0];
                int count = a[1];
                if (command == 28) {
                    pendingDialog = create(localize("\u628a<0>\n\u89e3\u96c7\u5417", gameState.drivers[teamIndex].name), "\u786e\u5b9a\t\u53d6\u6d88");
                    return pushScreen(pendingDialog);
                }
                // Command 29 reports that no other target exists when its count is 0. Every other
                // command only consumes input.
                return command == 29 && count == 0 ? pushScreen(fromName("\u6ca1\u6709\u5176\u4ed6\u5206\u914d\u76ee\u6807")) : Game.consumeInput();
            }
        }
        else if (kind == 44) {
            int[] a = pollSelection();
            if (a != null) {
                int command = a[0];
                int count = a[1];
                if (command == 22) {
                    if (count == 0) {
                        return pushScreen(fromName("\u8f66\u5e93\u6ca1\u6709\u7a7a\u4f4d"));
                    }
                    ManagementScreen d = new ManagementScreen(31);
                    d.offset = offset;
                    return pushScreen(d);
                }
                if (command == 26) {
                    pushScreen(new ManagementScreen(54));
                }
                return Game.consumeInput();
            }
        }
        else if (kind == 45) {
            int[] a = pollSelection();
            if (a != null) {
                int command = a[0];
                int count = a[1];
                if (command == 37) {
                    if (count == 0) {
                        return pushScreen(fromName("\u6ca1\u6709\u53ef\u4ee5\u8bad\u7ec3\u7684\u8f66\u624b"));
                    }
                    ManagementScreen d = new ManagementScreen(58);
                    Vector v = new Vector();
                    for (int i = 0; i < gameState.squads.length; i++) {
                        // Only squads with an active driver (activeId not -1) contribute to the
                        // training list.
                        if (gameState.squads[i].activeId != -1) {
                            v.addElement(new Integer(gameState.squads[i].activeId));
                        }
                    }
                    d.ids = Game.toIntArray(v);
                    pushScreen(d);
                }
                else if (command == 36) {
                    if (count == 0) {
                        return pushScreen(fromName("\u6ca1\u6709\u53ef\u5347\u7ea7\u7684\u4fee\u7406\u5de5"));
                    }
                    ManagementScreen d = new ManagementScreen(57);
                    d.targetId = -1;
                    d.budget = 1;
                    pushScreen(d);
                }
                else if (command == 25) {
                    ManagementScreen d = new ManagementScreen(60);
                    d.teamIndex = -1;
                    pushScreen(d);
                }
                else if (command == 28) {
                    if (count == 0) {
                        return pushScreen(fromName("\u6ca1\u6709\u96c7\u7528\u4efb\u4f55\u4eba"));
                    }
                    ManagementScreen d = new ManagementScreen(57);
                    d.targetId = -1;
                    d.budget = 2;
                    pushScreen(d);
                }
                return Game.consumeInput();
            }
        }
        else if (kind == 63) {
            // A cup entered from the list (39/40 selectedIndex 0) fills its slot, whose rows
            // this menu no longer offers: it closes.
            if (pendingDialog != null && pendingDialog.selectedIndex == 0) {
                return popScreen();
            }
            int[] a = pollSelection();
            if (a != null) {
                int command = a[0];
                int count = a[1];
                // 要举办的比赛类型，-1 为不举办
                int raceMode;
                if (command == 15) {
                    gameState.mainForm.startRace();
                    raceMode = -1;
                }
                else if (command == 16) {
                    pushScreen(new ManagementScreen(21));
                    raceMode = -1;
                }
                else if (command == 39) {
                    if (count == 0) {
                        return pushScreen(fromName("\u6ca1\u6709\u8981\u4e3e\u529e\u7684\n\u5927\u5956\u8d5b"));
                    }
                    raceMode = 1;
                }
                else if (command == 40) {
                    if (count == 0) {
                        return pushScreen(fromName("\u6ca1\u6709\u8981\u4e3e\u529e\u7684\n\u79c1\u8d5b"));
                    }
                    raceMode = 0;
                }
                else {
                    raceMode = -1;
                }
                if (raceMode != -1) {
                    Vector v = new Vector();
                    for (int i = 0; i < gameState.cups.length; i++) {
                        Cup t = gameState.cups[i];
                        if (t.state == 1 && t.cooldown == 0 && t.mode == raceMode) {
                            v.addElement(new Integer(i));
                        }
                    }
                    ManagementScreen d;
                    if (raceMode == 0) {
                        d = new ManagementScreen(39);
                    }
                    else {
                        d = new ManagementScreen(40);
                    }
                    d.ids = Game.toIntArray(v);
                    pushScreen(pendingDialog = d);
                }
                return Game.consumeInput();
            }
        }
        else if (kind == 22) {
            if (display.isHeld(Display.LEFT)) {
                cursor2 = (cursor2 - 1 + 2) % 2;
            }
            if (display.isHeld(Display.RIGHT)) {
                cursor2 = (cursor2 + 1 + 2) % 2;
            }
            if (Game.isPressed(3)) {
                return popScreen();
            }
        }
        else if (kind == 17) {
            // With no game saved in this slot there is nothing to continue or delete: the
            // new-game setup comes at once.
            if (!gameState.hasGame(gameState.saveSlot)) {
                return pushScreen(newGameSetup(gameState.saveSlot));
            }
            if (pendingDialog != null) {
                if (pendingDialog.selectedIndex == 0) {
                    return leaveTitle();
                }
                pendingDialog = null;
            }
            // Back on the first screen after the boot leaves the game.
            if (Game.isPressed(3) && gameLoop.indexOf(this) == 0) {
                return gameLoop.quit();
            }
            int[] a = pollSelection();
            if (a != null) {
                int command = a[0];
                if (command == 6) {
                    selectedIndex = 0;
                    return leaveTitle();
                }
                if (command == 7) {
                    selectedIndex = 1;
                    pendingDialog = createRanked("\u8986\u76d6\n\u5f53\u524d\u5b58\u6863", "\u786e\u5b9a\t\u53d6\u6d88");
                    return pushScreen(pendingDialog);
                }
                if (command == 8) {
                    selectedIndex = 2;
                    pendingDialog = createRanked("\u5220\u9664\n\u5f53\u524d\u5b58\u6863", "\u786e\u5b9a\t\u53d6\u6d88");
                    return pushScreen(pendingDialog);
                }
            }
        }
        else if (kind == 78) {
            if (display.isHeld(Display.LEFT)) {
                // ids must not be empty, or the modulo divides by zero.
                cursor2 = (cursor2 - 1 + ids.length) % ids.length;
            }
            else if (display.isHeld(Display.RIGHT)) {
                cursor2 = (cursor2 + 1 + ids.length) % ids.length;
            }
            if (display.isPressed(Display.OK)) {
                selectedIndex = ids[cursor2];
                return popScreen();
            }
            if (Game.isPressed(3)) {
                return popScreen();
            }
            //移除
            if (Game.isPressed(13)) {
                // -99 tells the caller to remove the entry rather than pick one. Cancelling leaves
                // selectedIndex unchanged.
                selectedIndex = -99;
                return popScreen();
            }
        }
        else if (kind == 0) {
            gameLoop.refresh();

            if (display.isPressed(Display.OK)) {
                // Confirm first completes the current page with show(). Only when the page is
                // already complete does it move to the next page.
                if (textPanel.isVisible()) {
                    pageIndex++;
                    if (pageIndex < pages.length) textPanel.setText(pages[pageIndex]);
                    else {
                        // A next message id of -1 ends the conversation once the last page has
                        // been read.
                        if (nextMessageId == -1) {
                            return popScreen();
                        }
                        // A script line is tab-separated. Field 0 is the speaker, field 1 is the
                        // next message id, and every further field is one page. The line needs at
                        // least three fields, or pages[0] below fails.
                        String content = Game.MESSAGES[nextMessageId];
                        String[] args = StringUtils.split(key != null ? localize(content, key) : content, "\t");
                        int speaker = Integer.parseInt(args[0]);
                        // A speaker of -1 falls back to player.values[8]. If that is also -1,
                        // speaker 0 is shown.
                        if (speaker == -1) {
                            speaker = gameState.progress.ints[8];
                        }
                        speakerId = speaker == -1 ? 0 : speaker;
                        nextMessageId = Integer.parseInt(args[1]);
                        pages = new String[args.length - 2];
                        System.arraycopy(args, 2, pages, 0, args.length - 2);
                        pageIndex = 0;
                        textPanel.setText(pages[pageIndex]);
                    }
                }
                else textPanel.show();
            }
        }
        else if (kind == 79) {
            // values[c] is the selected row within column c, kept within that column's length.
            values[cursor2] = stepIndex(slots[cursor2].length, 5, values[cursor2]);
            int previous = cursor2;

            if (display.isHeld(Display.LEFT)) {
                cursor2 = (cursor2 - 1 + slots.length) % slots.length;
            }
            else if (display.isHeld(Display.RIGHT)) {
                cursor2 = (cursor2 + 1 + slots.length) % slots.length;
            }

            if (cursor2 != previous) {
                // Each column keeps its own scroll position. It is saved when leaving the column
                // and restored when entering it.
                focusState[previous] = scrollOffset;
                scrollOffset = focusState[cursor2];
            }

            if (display.isPressed(Display.OK)) {
                selectedIndex = slots[cursor2][values[cursor2]];
                return popScreen();
            }
            if (Game.isPressed(3)) {
                return popScreen();
            }
            //移除
            if (Game.isPressed(13)) {
                selectedIndex = -99;
                return popScreen();
            }
        }
        else if (kind == 31) {
            if (pendingDialog != null) {
                if (pendingDialog.selectedIndex != -1) {
                    Part part = gameState.parts[ids[values[0]]];
                    CupDefinition def = gameState.drives[counts[values[1]]];
                    // The squad dialog returns the chosen squad index, and -1 means cancelled. The
                    // cost is recomputed from the current part and type before it is charged.
                    int squadIndex = pendingDialog.selectedIndex;

                    //扣钱
                    int cost = part.computeValue(def.id, 14);
                    gameState.recordBalance(1, 4, cost);
                    gameState.spend(cost);
                    gameState.progress.ints[8] = gameState.squads[squadIndex].findTopMember();

                    gameState.post(122, null, null);
                    gameState.startDevelopment(offset, squadIndex, part.id, def.id);

                    if (!gameState.hasFlag(198)) gameState.post(198, null, null);
                    selectedIndex = 0;
                    return popScreen();
                }
                pendingDialog = null;
            }

            // 0/1：选择部件，2/3：选择部件类型
            if (phase == 0) {
                phase++;
                // Guidance event 195 or 209 is posted only while neither has been set. Event 195
                // is used when exactly one part can be chosen.
                if (!gameState.hasFlag(195) && !gameState.hasFlag(209)) {
                    if (ids.length == 1)
                        gameState.post(195, gameState.parts[ids[0]].name, null);
                    else gameState.post(209, null, null);
                }
                else {
                    gameState.post(119, null, null);
                }
            }
            else if (phase == 1) {
                if (display.isHeld(Display.LEFT)) {
                    values[0] = (values[0] - 1 + ids.length) % ids.length;
                }
                else if (display.isHeld(Display.RIGHT)) {
                    values[0] = (values[0] + 1 + ids.length) % ids.length;
                }
                if (display.isPressed(Display.OK)) {
                    //检查
                    int cost = gameState.parts[ids[values[0]]].current[14];
                    if (gameState.progress.funds[0] < cost) {
                        return pushScreen(fromName("\u8d44\u91d1\u4e0d\u8db3"));
                    }
                    phase++;
                }
                else if (Game.isPressed(3)) {
                    return popScreen();
                }
            }

            // This is a separate if rather than an else. Confirming in phase 1 moves to phase 2,
            // so the phase-2 event is posted in the same frame.
            if (phase == 2) {
                phase++;
                if (!gameState.hasFlag(196)) {
                    gameState.post(196, null, null);
                }
                else {
                    Part part = gameState.parts[ids[values[0]]];
                    if (part.purchases == 0) {
                        gameState.post(270, part.name, null);
                    }
                    else {
                        gameState.post(120, null, null);
                    }
                }
            }
            else if (phase == 3) {
                if (display.isHeld(Display.LEFT)) {
                    values[1] = (values[1] - 1 + counts.length) % counts.length;
                }
                else if (display.isHeld(Display.RIGHT)) {
                    values[1] = (values[1] + 1 + counts.length) % counts.length;
                }
                if (display.isPressed(Display.OK)) {
                    Part part = gameState.parts[ids[values[0]]];
                    CupDefinition def = gameState.drives[counts[values[1]]];

                    //检查
                    int cost = part.computeValue(def.id, 14);
                    if (gameState.progress.funds[0] < cost) {
                        return pushScreen(fromName("\u8d44\u91d1\u4e0d\u8db3"));
                    }

                    if (!gameState.hasFlag(197))
                        gameState.post(197, null, null);
                    else {
                        gameState.post(142, part.name, null);
                    }
                    if (!gameState.hasFlag(271)) {
                        int squadPos = gameState.squads[0].findTopMember();
                        if (squadPos != -1) gameState.post(271, gameState.drivers[squadPos].name, null);
                    }

                    pendingDialog = new ManagementScreen(47);
                    pendingDialog.targetId = part.id;
                    pendingDialog.budget = def.id;
                    return pushScreen(pendingDialog);
                }
                if (Game.isPressed(3)) {
                    // Cancelling the type choice steps back from phase 3 to phase 1, which is the
                    // part choice, without replaying the phase-2 event.
                    phase -= 2;
                }
            }
        }
        else if (kind == 8) {
            // Input is ignored until progress reaches 17.
            if (progress >= 17) {
                gameLoop.refresh();

                if (display.isPressed(Display.OK)) {
                    cursor2++;
                    if (cursor2 >= imageIds.length) {
                        return popScreen();
                    }

                    // A failure while drawing the next box closes the screen instead of advancing.
                    try {
                        loadImage(cursor2);
                    }
                    catch (Exception e) {
                        return popScreen();
                    }
                }
            }
        }
        else if (kind == 62) {
            if (pendingDialog != null) {
                if (pendingDialog.selectedIndex == 0) {
                    // With person set, this screen only picks a driver and returns its id instead of
                    // dismissing.
                    if (person != null) {
                        selectedIndex = ids[cursor2];
                        return popScreen();
                    }
                    int id = ids[cursor2];

                    //解雇
                    dismiss(gameState.drivers[id]);

                    Vector v = new Vector();
                    for (int i = 0; i < ids.length; i++) {
                        if (ids[i] != id) {
                            v.addElement(new Integer(ids[i]));
                        }
                    }
                    // The dismissed id is removed from the list and the cursor is clamped to the
                    // shorter list. The screen closes once nobody is left.
                    ids = Game.toIntArray(v);

                    cursor2 = Game.clamp(cursor2, 0, ids.length - 1);

                    //关闭界面
                    if (ids.length == 0) {
                        return popScreen();
                    }
                }
                pendingDialog = null;
            }

            //操作
            if (display.isHeld(Display.LEFT)) {
                cursor2 = (cursor2 - 1 + ids.length) % ids.length;
            }
            else if (display.isHeld(Display.RIGHT)) {
                cursor2 = (cursor2 + 1 + ids.length) % ids.length;
            }

            //选择与退出
            if (display.isPressed(Display.OK)) {
                Driver d = gameState.drivers[ids[cursor2]];
                // findIndex() must not be -1 here, because it indexes squads directly.
                Squad s = gameState.squads[d.findIndex()];

                // The dismissal prompt is skipped only when the driver is the sole member of a
                // busy squad and targetId is 0. In that case event 264 reports the name and the
                // squad's work, separated by a tab.
                if (s.getMemberCount() != 1 || !s.isBusy() || targetId != 0) {
                    pendingDialog = createRanked(localize("\u628a<0>\n\u89e3\u96c7\u5417", d.name), "\u786e\u5b9a\t\u53d6\u6d88");
                    return pushScreen(pendingDialog);
                }
                String str = s.mode == 1 ? "\u8f66\u8f86\u5f00\u53d1"
                        : s.mode == 2 ? "\u6309\u88c5\u90e8\u4ef6"
                        : s.mode == 3 ? "\u7814\u7a76"
                        : s.mode == 5 ? "\u8f66\u578b\u6539\u826f" : s.mode == 6 ? "\u90e8\u4ef6\u6539\u826f" : "";
                gameState.post(264, d.name + "\t" + str, null);
            }
            else if (Game.isPressed(3)) {
                return popScreen();
            }
        }
        else if (kind == 80) {
            // At most 7 rows are shown, so there are size - 6 scroll positions. For example, 10
            // entries give offsets 0..3, and 6 or fewer entries do not scroll.
            int i = (listItems.size() - 7) + 1;
            if (i > 0) {
                if (display.isHeld(Display.UP)) {
                    scrollOffset = (scrollOffset - 1 + i) % i;
                }
                else if (display.isHeld(Display.DOWN)) {
                    scrollOffset = (scrollOffset + 1) % i;
                }
            }

            if (Game.isPressed(3)) {
                return popScreen();
            }
        }
        else if (kind == 43) {
            Squad squad = gameState.squads[teamIndex];

            if (pendingDialog != null) {
                // Dialogs of kind 41 and 77 close this screen when choice 0 is made. Any other
                // dialog returns to a list rebuild, since assignments may have changed.
                if (pendingDialog.kind == 41) {
                    if (pendingDialog.selectedIndex == 0) {
                        return popScreen();
                    }
                }
                else if (pendingDialog.kind != 77) {
                    // 重新生成人员列表
                    Vector v = new Vector();

                    if (squad.activeId == -1) v.addElement(new Integer(-1));
                    else v.addElement(new Integer(squad.activeId));

                    for (int i = 0; i < squad.members.size(); i++)
                        v.addElement(squad.members.elementAt(i));

                    if (squad.members.size() < gameState.memberLimit())
                        v.addElement(new Integer(-2));

                    ids = Game.toIntArray(v);
                    // cursor runs from 0 to ids.length. Row 0 is the action bar, and rows 1..n map
                    // to ids[cursor - 1].
                    cursor = Game.clamp(cursor, 0, ids.length + 1 - 1);
                }
                else if (pendingDialog.selectedIndex == 0) {
                    return popScreen();
                }
                pendingDialog = null;
            }

            //操作
            boolean dirty;
            int cnt = ids.length + 1;
            if (display.isHeld(Display.UP)) {
                cursor = (cursor - 1 + cnt) % cnt;
                dirty = true;
            }
            else if (display.isHeld(Display.DOWN)) {
                cursor = (cursor + 1 + cnt) % cnt;
                dirty = true;
            }
            else {
                dirty = false;
            }

            if (dirty) {
                // scrollOffset here records focus: 0 for the action bar and 1 for the list rows.
                if (cursor == 0) scrollOffset = 0;
                else scrollOffset = 1;
            }

            if (scrollOffset == 0) {
                if (display.isHeld(Display.LEFT)) {
                    amount = (amount - 1 + 2) % 2;
                }
                if (display.isHeld(Display.RIGHT)) {
                    amount = (amount + 1 + 2) % 2;
                }

                if (display.isPressed(Display.OK)) {
                    if (amount == 0) {
                        if (squad.activeId == -1) {
                            return pushScreen(fromName("\u6ca1\u6709\u8bad\u7ec3\u8f66\u624b"));
                        }
                        pendingDialog = new ManagementScreen(41);
                        pendingDialog.teamIndex = squad.groupIndex;
                        return pushScreen(pendingDialog);
                    }
                    if (amount == 1) {
                        if (squad.getMemberCount() == 0) {
                            return pushScreen(fromName("\u6ca1\u6709\u5206\u914d\u4eba\u5458"));
                        }
                        if (gameState.countCarsToRepair() == 0) {
                            return pushScreen(fromName("\u6ca1\u6709\u53ef\u4ee5\u4fee\u7406\u7684\u8f66"));
                        }
                        if (squad.isBusy()) {
                            return pushScreen(fromName("\u6b63\u5728\u8fdb\u884c\u5176\u4ed6\u5de5\u4f5c"));
                        }
                        pendingDialog = new ManagementScreen(77);
                        pendingDialog.targetId = squad.groupIndex;
                        return pushScreen(pendingDialog);
                    }
                }
                else if (Game.isPressed(3)) {
                    return popScreen();
                }
            }
            else {
                if (display.isHeld(Display.LEFT)) {
                    cursor2 = (cursor2 - 1 + counts.length) % counts.length;
                }
                else if (display.isHeld(Display.RIGHT)) {
                    cursor2 = (cursor2 + 1 + counts.length) % counts.length;
                }

                if (display.isPressed(Display.OK)) {
                    int row = cursor - 1;
                    int driver = ids[row];

                    // -1：无训练车手，-2：空位
                    if (driver != -1 && driver != -2) {
                        Vector v = new Vector();
                        for (int i = 0; i < ids.length; i++) {
                            if (ids[i] >= 0) {
                                v.addElement(new Integer(ids[i]));
                            }
                        }
                        ManagementScreen d = new ManagementScreen(58);
                        d.ids = Game.toIntArray(v);
                        // The driver list shows only real drivers, with ids 0 or above, and opens
                        // at the chosen driver. This screen closes once it has been pushed.
                        for (int i = 0; i < d.ids.length; i++) {
                            if (d.ids[i] == driver) d.cursor2 = i;
                        }
                        pushScreen(d);
                        return popScreen();
                    }

                    pendingDialog = new ManagementScreen(60);
                    pendingDialog.teamIndex = teamIndex;
                    // targetId 1 asks for a training driver for the -1 row, and targetId 2 fills
                    // the -2 empty slot.
                    if (driver == -1) pendingDialog.targetId = 1;
                    else pendingDialog.targetId = 2;
                    pendingDialog.bestTime = 1;
                    return pushScreen(pendingDialog);
                }
                if (Game.isPressed(3)) {
                    return popScreen();
                }
            }
        }
        else if (kind == 65) {
            Driver d = gameState.drivers[car.carIndex];

            // 计算进度
            progress++;

            // Stage 0 waits 30 frames and later stages 25. A stage ends only once progress exceeds
            // the limit, so stage 0 takes 31 calls. cursor2 stops at 4.
            int l = cursor2 == 0 ? 25 + 5 : 25;
            if (cursor2 < 4 && progress > l) {
                cursor2++;
                progress = 0;
            }

            // This runs once, in stage 0 at progress 15. It adds bonusValues to each shown value and
            // to both of its bounds. The bonus is therefore added only when pendingCourse is 4 at
            // that moment.
            if (d.pendingCourse == 4 && cursor2 == 0 && 15 == progress) {
                for (int i = 0; i < ids.length; i++) {
                    ids[i] += bonusValues[i];
                    slots[i][0] += bonusValues[i];
                    slots[i][1] += bonusValues[i];
                }
            }

            if (d.activeCourse != -1 && (cursor2 < 3 || cursor2 == 3 && progress < 10) && Game.isAnyPressed(20, Display.OK)) {
                // Setting progress to 13 means the next two calls raise it to 15, so the bonus
                // step above runs two frames after this input. This branch also resets the
                // animation to stage 0.
                cursor2 = 0;
                progress = 13;
                d.startCourse(4);
                Cup cup = gameState.cups[gameState.progress.ints[25]];
                Driver drv = gameState.drivers[car.carIndex];
                Creature r = car.stats;

                int arch = r.getStatTotal(9);

                int[] rnd = new int[3];
                rnd[1] = 2;
                rnd[2] = 4;
                //根据课程难度计算修改系数
                int scale = Driver.levelTable[drv.lastCourse][6];
                int[][] shares = {{100, 55, 25}, {100, 60, 30}, {100, 65, 35}, {100, 70, 40}};

                int[] last = new int[ids.length];
                for (int i = 0; i < last.length; i++) {
                    int a;
                    // Each of the three values in a shares row is scaled by scale as a percent and put
                    // into a randomly chosen empty slot. A slot counts as empty only while it
                    // holds 0. For example, row 0 with scale = 20 gives 20, 11 and 5 in shuffled
                    // order. shares has three columns and bonus takes three entries, so ids must have
                    // length 3 and lastCourse must be 0..3.
                    for (a = Game.random(last.length); last[a] != 0; a = Game.random(last.length)) {}
                    last[a] = shares[drv.lastCourse][i] * scale / 100;
                }

                for (int i = 0; i < ids.length; i++) {
                    int z = d.stats[rnd[i]] / 2;

                    //平滑化操作，衰减系数
                    if (z > 30) {
                        z = (z - 30) / 2 + 30;
                    }
                    if (z > 60) {
                        z = (z - 60) / 2 + 60;
                    }

                    //下限
                    slots[i][0] = (arch + 80) * z / 100;
                    //上限
                    slots[i][1] = z * 120 / 100;

                    // From arch = 40 upward the lower bound reaches the upper one. Forcing lower =
                    // upper - 1 keeps the randomInt span and the percentage divisor below at least
                    // 1.
                    if (slots[i][0] >= slots[i][1]) {
                        slots[i][0] = slots[i][1] - 1;
                    }

                    slots[i][0] += arch / 3;
                    slots[i][1] += arch / 3;
                    bonusValues[i] = last[i];
                }

                for (int n = 0; n < 100; n++) {
                    for (int j = 0; j < ids.length; j++) {
                        ids[j] = slots[j][0] + Game.random(slots[j][1] - slots[j][0]);
                    }

                    int acc = 0;
                    for (int ix = 0; ix < slots.length; ix++) {
                        // Each roll is measured as a percent of the way through its own range, and
                        // aver is their mean. Under 30 gives bucket 0, under 65 bucket 1, under 95
                        // bucket 2, and otherwise bucket 3.
                        acc += (ids[ix] - slots[ix][0]) * 100 / (slots[ix][1] - slots[ix][0]);
                    }

                    int aver = acc / slots.length;

                    if (aver < 30) {
                        phase = 0;
                    }
                    else if (aver < 65) {
                        phase = 1;
                    }
                    else if (aver < 95) {
                        phase = 2;
                    }
                    else {
                        phase = 3;
                    }

                    // player.values[35] grows on every roll that lands in bucket 0 and drops back
                    // to 0 on any other bucket.
                    if (phase == 0) {
                        gameState.progress.ints[35]++;
                    }
                    else {
                        gameState.progress.ints[35] = 0;
                    }
                }

                //写入
                r.bonus[0] = ids[0] + bonusValues[0];
                r.bonus[1] = ids[1] + bonusValues[1];
                r.bonus[2] = ids[2] + bonusValues[2];

                //更新速度
                car.power = car.computeSpeed(false);

                selectedIndex = Team.computeStrength(cup, 0, r, true);

                for (int i = 0; i < focusState.length; i++) {
                    focusState[i] = 0;
                }
            }

            // In the last stage, pendingCourse is cleared at progress 20. Closing is accepted only
            // after that, once progress is above 20.
            if (cursor2 == 4 && progress == 20) {
                d.pendingCourse = -1;
            }
            if (cursor2 == 4 && progress > 20 && Game.isAnyPressed(20, Display.OK)) {
                for (int i = 0; i < ids.length; i++) {
                    // player.values[42 + i] keeps the highest value ever reached for each of the
                    // three entries.
                    if (gameState.progress.ints[i + 42] < ids[i]) gameState.progress.ints[i + 42] = ids[i];
                }

                car.updateSpeedCaps();
                car.setSegment(1);

                return popScreen();
            }

            //跳过演出
            if (Game.isPressed(19)) {
                // Skipping jumps straight to the final stage with its frame counter reset.
                cursor2 = 4;
                progress = 0;
            }
        }
        else if (kind == 53) {
            // Input is ignored until progress reaches 17.
            if (progress >= 17) {
                gameLoop.refresh();

                if (display.isPressed(Display.OK)) {
                    return popScreen();
                }
            }
        }
        else if (kind == 9) {
            progress = (progress + 1) % 20;
            if (display.isHeld(Display.UP)) {
                cursor = (cursor - 1 + optionGroups.length) % optionGroups.length;
            }
            if (display.isHeld(Display.DOWN)) {
                cursor = (cursor + 1) % optionGroups.length;
            }

            int oldValue = getSetting(settingKeys[cursor], 0);
            // For flagged rows the stored 0/1 is shown inverted. The same inversion is applied
            // again before writing back.
            if (invertedSettings[cursor]) {
                oldValue++;
                oldValue %= 2;
            }

            // Row 4 shows 0 when the stored value is -1 and 1 otherwise. Writing back stores -1
            // for 0 and app.getSystemLanguage() for 1.
            if (cursor == 4) {
                if (oldValue == -1) oldValue = 0;
                else oldValue = 1;
            }

            int newValue;
            // Row 1 cannot be changed while progress.ints[11] is 0.
            if (cursor == 1 && gameState.progress.ints[11] == 0) {
                newValue = oldValue;
            }
            else {
                if (display.isHeld(Display.LEFT)) {
                    newValue = (oldValue - 1 + settingValueCounts[cursor]) % settingValueCounts[cursor];
                }
                else {
                    newValue = oldValue;
                }
                if (display.isHeld(Display.RIGHT)) {
                    newValue++;
                    newValue %= settingValueCounts[cursor];
                }
            }
            // setParam is called only when left or right actually changed the value.
            if (oldValue != newValue) {
                if (invertedSettings[cursor]) {
                    newValue = (newValue + 1) % 2;
                }
                if (cursor == 4) {
                    if (newValue == 0) newValue = -1;
                    else newValue = app.getSystemLanguage();
                }
                setSetting(settingKeys[cursor], newValue);
            }

            if (Game.isPressed(3)) {
                // A failed flush is ignored, and the screen closes anyway.
                try {
                    gameState.save();
                }
                catch (Exception e) {
                }
                return popScreen();
            }
        }
        else if (kind == 10) {
            progress = (progress + 1) % 20;
            // The counter wraps back to 0 before it could overflow.
            frameCounter = (frameCounter + 1) % Integer.MAX_VALUE;
            int a = cursor2;
            // Confirm advances the message just like right.
            if (display.isPressed(Display.OK) || display.isHeld(Display.RIGHT)) {
                cursor2 = (cursor2 + 1) % gameState.manualLines.length;
            }
            if (display.isHeld(Display.LEFT)) {
                cursor2 = (cursor2 - 1 + gameState.manualLines.length) % gameState.manualLines.length;
            }

            if (a != cursor2) {
                textPanel.setText(gameState.manualLines[cursor2]);
                textPanel.show();
            }

            // Confirm turns the page (above); only back leaves the help.
            if (Game.isPressed(3)) {
                return popScreen();
            }
        }
        else if (kind == 11) {
            // 0：等待一帧，1：保存，2：显示结果
            if (focusIndex == 0) {
                // The save runs on the second call, so at least one frame passes before it starts.
                focusIndex = 1;
            }
            else if (focusIndex == 1) {
                try {
                    gameState.save(false);
                    teamName = "\u4fdd\u5b58\u5b8c\u6210";
                }
                catch (Exception e) {
                    // The failure text includes saveError and the exception's text.
                    teamName = localize("\u4fdd\u5b58\u5931\u8d25\u3010<0>\u3011", gameState.saveError) + e;
                }
                focusIndex = 2;
            }
            else if (focusIndex == 2 && Game.isAnyPressed(3, Display.OK)) {
                return popScreen();
            }
        }
        else {
            return processInput();
        }
        return true;
    }
	private boolean dirty;

	


	/**
	 * Target values of the kind-14 count-up; index 10 is the year's score.
	 */
	/**
	 * Displayed values that climb toward scoreTargets.
	 */


	private boolean locked;

	/**
	 * Per slot: [0] car index, [1] squad index, -1 when empty.
	 */









	private boolean processInput()
	{
		if(kind==12)
		{
			animFrame=(animFrame+1)%20;
			if(display.isHeld(Display.LEFT))
			{
				// pageCount must be positive or the modulo divides by zero.
				cursor2=(cursor2-1+pageCount)%pageCount;
			}
			if(display.isHeld(Display.RIGHT))
			{
				cursor2=(cursor2+1+pageCount)%pageCount;
			}
			if(display.isPressed(Display.OK))
			{
				// Confirming past the last item closes the screen.
				cursor2++;
				if(cursor2>=pageCount)
				{
					return(popScreen());
				}
			}
			if(Game.isPressed(3))
			{
				return(popScreen());
			}
		}
		else if(kind==13)
		{
			// This screen counts teamIndex down once per call and closes at 0.
			teamIndex--;
			if(teamIndex<=0)
			{
				return(popScreen());
			}
		}
		else if(kind==14)
		{
			// count up each shown value towards its target, one line at a time
			if(cursor<roundEnds[cursor2])
			{
				// Each displayed value climbs toward its target by countUpSteps[cursor] per frame
				// and is capped with minLong, e.g. step 250 to target 600 gives 250, 500, 600.
				shownScores[cursor]=Math.min(shownScores[cursor]+countUpSteps[cursor],scoreTargets[cursor]);
				// Confirm snaps the current line to its target, so a press skips that line's
				// animation.
				if(shownScores[cursor]>=scoreTargets[cursor]||display.isPressed(Display.OK))
				{
					shownScores[cursor]=scoreTargets[cursor];
					cursor++;
				}
			}
			else if(display.isPressed(Display.OK))
			{
				cursor2++;
				// Two confirm rounds. roundEnds[cursor2] is the number of lines shown in each
				// round before the year-end records are written.
				if(cursor2>=2)
				{
					int actionType=103;
					// scoreTargets[10] is the year's score. Event 102 means a new best, and the
					// current totals[0] is archived with it; 103 means no new best.
					if(gameState.getHighScore()<scoreTargets[10])
					{
						gameState.setHighScore(scoreTargets[10]);
						gameState.saveData.texts[0]=gameState.progress.strings[0];
						actionType=102;
					}
					gameState.post(actionType,gameState.progress.strings[0]+"\t"+formatNumber(scoreTargets[10]),null);
					// carry[2] is sized to the industry count on first use and keeps each
					// industry's highest level. The byte cast wraps levels above 127.
					if(gameState.saveData.flagMap[2].length==0)
					{
						gameState.saveData.flagMap[2]=new byte[gameState.industries.length];
					}
					for(int i=0;i<gameState.industries.length;i++)
					{
						Industry v = gameState.industries[i];
						if(v.level>gameState.saveData.flagMap[2][i])
						{
							gameState.saveData.flagMap[2][i]=(byte)v.level;
						}
					}
					// record every part and driver that improved this year
					Vector movements=new Vector();
					for(int i=0;i<gameState.parts.length;i++)
					{
						Part p=gameState.parts[i];
						if(p.state==1)
						{
							int[] history=gameState.partHistory[i];
							// A part record is replaced when the summed four levels beat the
							// stored sum, or when no record exists yet (history[0] != 1). The
							// third entry is 1 for an improved record and 0 for a new one.
							int currentLevel=p.progress[0]+p.progress[1]+p.progress[2]+p.progress[3];
							int recordLevel=history[1]+history[2]+history[3]+history[4];
							if(currentLevel>recordLevel||history[0]!=1)
							{
								if(history[0]==1)
								{
									movements.addElement(new int[]{0,i,1});
								}
								else
								{
									movements.addElement(new int[]{0,i,0});
								}
								// partHistory layout: [0] record flag, [1..4] levels, [5..7]
								// counters, [8] bonus, [9] purchases. Restoring at game start reads the same slots.
								history[0]=1;
								history[1]=p.progress[0];
								history[2]=p.progress[1];
								history[3]=p.progress[2];
								history[4]=p.progress[3];
								history[5]=p.counters[0];
								history[6]=p.counters[1];
								history[7]=p.counters[2];
								history[8]=p.bonus;
								history[9]=p.purchases;
							}
						}
					}
					for(int i=0;i<gameState.cars.length;i++)
					{
						Car pd=gameState.cars[i];
						if(pd.state==2)
						{
							int[] hist=gameState.partDataHistory[i];
							int[] lev=pd.getCurrentStats();
							int aa=0;
							for(int k2=0;k2<lev.length;k2++)
							{
								if(lev[k2]>0)
								{
									aa+=lev[k2];
								}
							}
							// The stored part is rebuilt from its saved tier, progress and per-slot
							// points, so both sides are summed the same way (positive levels
							// only).
							int[] lv=pd.getStats(false,hist[7],hist[6]);
							for(int k3=0;k3<pd.modifiers.length;k3++)
							{
								lv[pd.modifiers[k3][0]]+=hist[k3+1];
							}
							int bb=0;
							for(int k4=0;k4<lv.length;k4++)
							{
								if(lv[k4]>0)
								{
									bb+=lv[k4];
								}
							}
							if(aa>bb||hist[0]!=1)
							{
								if(hist[0]==1)
								{
									movements.addElement(new int[]{1,i,1});
								}
								else
								{
									movements.addElement(new int[]{1,i,0});
								}
								// partDataHistory layout: [0] flag, [1..5] per-slot point sums
								// taken over all points rows, [6] progress, [7] tier. Slots beyond
								// slots.length stay 0.
								hist[0]=1;
								hist[1]=0;
								hist[2]=0;
								hist[3]=0;
								hist[4]=0;
								hist[5]=0;
								hist[6]=pd.progress;
								hist[7]=pd.subProgress;
								for(int j3=0;j3<pd.modifiers.length;j3++)
								{
									int total=0;
									for(int j2=0;j2<pd.stepBonuses.length;j2++)
									{
										total+=pd.stepBonuses[j2][j3];
									}
									hist[j3+1]=total;
								}
							}
						}
					}
					for(int i=0;i<gameState.drivers.length;i++)
					{
						Driver d=gameState.drivers[i];
						if(d!=null&&d.phase==1)
						{
							if(d.hasFlag(16))
							{
								continue;
							}
							int[] w=d.stats;
							int[] b=d.baseStats;
							int[] h=gameState.driverHistory[i];
							h[0]=1;
							// Each record keeps the largest 10% share of a stat's growth over
							// base, e.g. stat 350 over base 200 stores 15. The odd stat indices
							// are rebuilt from the same values on restore.
							h[1]=Game.max((w[0]-b[0])*10/100,h[1]);
							h[2]=Game.max((w[2]-b[2])*10/100,h[2]);
							h[3]=Game.max((w[4]-b[4])*10/100,h[3]);
							h[4]=Game.max((w[6]-b[6])*10/100,h[4]);
							h[5]=Game.max((w[8]-b[8])*10/100,h[5]);
							h[6]=Game.max((w[10]-b[10])*10/100,h[6]);
						}
					}
					// The game is saved before the records screen is pushed, so the records
					// persist even if that screen is left abnormally.
					gameState.save();
					if(movements.size()>0)
					{
						int[] first=(int[])movements.elementAt(0);
						// Events 266/267 bracket the screen when the first entry is a new record
						// for part 0; 268/269 are used otherwise.
						boolean upgrade=first[0]==0&&first[1]==0&&first[2]==0;
						if(upgrade)
						{
							gameState.post(266,null,null);
						}
						else
						{
							gameState.post(268,null,null);
						}
						ManagementScreen mt=new ManagementScreen(80);
						mt.listItems=movements;
						pushScreen(mt);
						if(upgrade)
						{
							gameState.post(267,null,null);
						}
						else
						{
							gameState.post(269,null,null);
						}
					}
					gameState.post(106,null,null);
					return(popScreen());
				}
			}
		}
		else if(kind==54)
		{
			if(pendingDialog!=null)
			{
				// selectedIndex 0 is the confirm button. dialogResult says what was confirmed: 100
				// sell, 101 dismantle (which opens screen 73), 102 nothing. Any other result
				// closes this screen.
				if(pendingDialog.kind!=73&&pendingDialog.selectedIndex==0)
				{
					if(pendingDialog.dialogResult==100)
					{
						Creature r=gameState.creatures[ids[cursor2]];
						int price=r.getPower();
						// The price and name are read before removeCar, which drops the car.
						gameState.recordBalance(0,5,price);
						gameState.earn(price);
						gameState.post(146,r.modelName+"\t"+formatNumber(price),null);
						gameState.removeCar(ids[cursor2]);
					}
					else if(pendingDialog.dialogResult==101)
					{
						pendingDialog=new ManagementScreen(73);
						pendingDialog.targetId=ids[cursor2];
						return(pushScreen(pendingDialog));
					}
					else if(pendingDialog.dialogResult!=102)
					{
						return(popScreen());
					}
				}
				pendingDialog=null;
			}
			if(display.isHeld(Display.LEFT))
			{
				cursor2=(cursor2-1+ids.length)%ids.length;
			}
			else if(display.isHeld(Display.RIGHT))
			{
				cursor2=(cursor2+1+ids.length)%ids.length;
			}
			Creature vehicle=gameState.creatures[ids[cursor2]];
			// Options are 0 (needs parts data in state 2), 1 sell and 2 dismantle, plus 3 paint
			// only when flag 32 of vars[6] is set.
			int optionCount=3;
			{
				boolean isEngineArmed=Bits.isSet(gameState.progress.ints[6],32);
				if(isEngineArmed)
				{
					optionCount++;
				}
			}
			// Options can only be changed for a car with status 0.
			if(vehicle!=null&&vehicle.state==0)
			{
				if(display.isHeld(Display.UP))
				{
					cursor=(cursor-1+optionCount)%optionCount;
				}
				else if(display.isHeld(Display.DOWN))
				{
					cursor=(cursor+1+optionCount)%optionCount;
				}
			}
			// A busy car shows only its first page, so OK acts on that page.
			if(cursor==0||vehicle!=null&&vehicle.state!=0)
			{
				scrollOffset=0;
			}
			else
			{
				scrollOffset=1;
			}
			if(Game.isPressed(16)&&vehicle!=null)
			{
				promptName("","");
				display.reset();
				String n;
				// The finally restores the icons even if the name dialog throws. A null result
				// keeps the old name.
				try
				{
					n=new NameEntryDialog("赛车名称",vehicle.modelName).show(display);
				}
				finally
				{
					updateIcons();
				}
				if(n!=null)
				{
					vehicle.modelName=n;
				}
				gameLoop.refresh();
			}
			else if(display.isPressed(Display.OK))
			{
				// An empty slot opens screen 31 for that index and closes this one.
				if(vehicle==null)
				{
					ManagementScreen mm=new ManagementScreen(31);
					mm.offset=cursor2;
					pushScreen(mm);
					return(popScreen());
				}
				else if(scrollOffset==0)
				{
					if(vehicle.state==0)
					{
						int cp=0;
						for(int i=0;i<gameState.cars.length;i++)
						{
							if(gameState.cars[i].state==2)
							{
								cp++;
							}
						}
						if(cp!=0)
						{
							pendingDialog=new ManagementScreen(67);
							pendingDialog.targetId=ids[cursor2];
							return(pushScreen(pendingDialog));
						}
						{
							gameState.post(230,null,null);
						}
					}
				}
				else
				{
					int action=cursor-1;
					if(action==0)
					{
						pendingDialog=create(localize("将<0>\n卖掉吗",vehicle.modelName),"确定\t取消");
						pendingDialog.dialogResult=100;
						return(pushScreen(pendingDialog));
					}
					else if(action==1)
					{
						// Event 250 is shown only the first time.
						if(!gameState.hasFlag(250))
						{
							gameState.post(250,vehicle.modelName,null);
						}
						pendingDialog=create(localize("拆解<0>\n获得研究数据吗",vehicle.modelName),"确定\t取消");
						pendingDialog.dialogResult=101;
						return(pushScreen(pendingDialog));
					}
					else if(action==2)
					{
						if(!vehicle.getModel().hasFlag(8))
						{
							return(pushScreen(fromName("这个车型不能涂漆")));
						}
						gameState.post(225,null,null);
						ManagementScreen paint=new ManagementScreen(76);
						paint.targetId=ids[cursor2];
						return(pushScreen(paint));
					}
				}
			}
			else if(Game.isPressed(3))
			{
				return(popScreen());
			}
		}
		else if(kind==18)
		{
			if(pendingDialog!=null)
			{
				if(pendingDialog.kind==78)
				{
					// -99 from a picker clears the choice to -1, a negative index other than -99
					// keeps the old one.
					if(pendingDialog.selectedIndex==-99)
					{
						ids[0]=-1;
					}
					else if(pendingDialog.selectedIndex>=0)
					{
						ids[0]=pendingDialog.selectedIndex;
						Vector l=new Vector();
						Vector r=new Vector();
						Vector previews=new Vector();
						for(int i=0;i<10;i++)
						{
							Racer d=new Racer(1,ids[0]+1000);
							d.color=i;
							previews.addElement(d);
							l.addElement(d);
						}
						for(int i=0;i<r.size();i++)
						{
							l.addElement(r.elementAt(i));
						}
						gameState.setRacers(l);
						listItems=previews;
					}
				}
				else if(pendingDialog.kind==79)
				{
					if(pendingDialog.selectedIndex==-99)
					{
						ids[1]=-1;
					}
					else if(pendingDialog.selectedIndex>=0)
					{
						ids[1]=pendingDialog.selectedIndex;
					}
				}
				pendingDialog=null;
			}
			animFrame=(animFrame+1)%20;
			// menu rows: name, team, start, and in phase 1 also the two inheritance choices
			int rowCount;
			int startRow;
			int partsRow;
			int modelRow;
			// Rows are 0 name, 1 team, then 2 part and 3 parts data to inherit, and 4 start in
			// phase 1. Otherwise row 2 is start and the inherit rows are -1, so they cannot be
			// reached.
			if(phase==1)
			{
				rowCount=3+2;
				startRow=4;
				modelRow=2;
				partsRow=3;
			}
			else
			{
				startRow=2;
				rowCount=3;
				partsRow=-1;
				modelRow=-1;
			}
			if(display.isHeld(Display.UP))
			{
				cursor=(cursor-1+rowCount)%rowCount;
			}
			if(display.isHeld(Display.DOWN))
			{
				cursor=(cursor+1+rowCount)%rowCount;
			}
			if(cursor==1)
			{
				if(display.isHeld(Display.LEFT))
				{
					teamIndex=(teamIndex-1+listItems.size())%listItems.size();
				}
				if(display.isHeld(Display.RIGHT))
				{
					teamIndex=(teamIndex+1+listItems.size())%listItems.size();
				}
			}
			if(display.isPressed(Display.OK))
			{
				if(cursor==0)
				{
					promptName("","");
					display.reset();
					String n;
					try
					{
						n=new NameEntryDialog("车队名称",teamName).show(display);
					}
					finally
					{
						updateIcons();
					}
					if(n!=null)
					{
						teamName=n;
					}
					gameLoop.refresh();
				}
				else
				{
					if(cursor==startRow)
					{
						try
						{
							// Drivers are rebuilt from the templates and sorted before startGame,
							// which may read them.
							gameState.drivers=new Driver[gameState.charaNames.length];
							for(int i=0;i<gameState.charaNames.length;i++)
							{
								gameState.drivers[i]=new Driver(i,gameState.charaNames[i]);
							}
							gameState.drivers=(Driver[])Game.trimArray(gameState.drivers,0);
							Racer team=(Racer)listItems.elementAt(teamIndex);
							gameState.startGame(targetId,teamName,team.color);
							if(phase==1)
							{
								// Industries resume at their carried level with a limit of level+3
								// capped at 15, e.g. level 13 gives 15. An empty carry[2] restores
								// nothing.
								for(int i=0;i<gameState.saveData.flagMap[2].length;i++)
								{
									Industry v=gameState.industries[i];
									v.level=gameState.saveData.flagMap[2][i];
									v.limit=Game.min(v.level+3,5*3);
								}
								// Only drivers flagged 4 or 8 inherit. Each saved value is added
								// to a stat pair: h[1] to 0/1, h[2] to 2/3, h[3] to 4/5, h[4] to
								// 6/7, h[5] to 8/9, h[6] to 10/11.
								for(int i=0;i<gameState.driverHistory.length;i++)
								{
									Driver d=gameState.drivers[i];
									if(d!=null&&(d.hasFlag(4)||d.hasFlag(8)))
									{
										int[] properties=gameState.driverHistory[i];
										if(properties[0]==0)
										{
											continue;
										}
										else
										{
											d.stats[0]+=properties[1];
											d.stats[1]+=properties[1];
											d.stats[2]+=properties[2];
											d.stats[3]+=properties[2];
											d.stats[4]+=properties[3];
											d.stats[5]+=properties[3];
											d.stats[6]+=properties[4];
											d.stats[7]+=properties[4];
											d.stats[10]+=properties[6];
											d.stats[11]+=properties[6];
											d.stats[8]+=properties[5];
											d.stats[9]+=properties[5];
										}
									}
								}
								if(ids[0]!=-1)
								{
									Part p=gameState.parts[ids[0]];
									int[] properties=gameState.partHistory[ids[0]];
									p.setState(1);
									p.progress[0]=properties[1];
									p.progress[1]=properties[2];
									p.progress[2]=properties[3];
									p.progress[3]=properties[4];
									p.purchases=properties[9];
									p.counters[0]=properties[5];
									p.counters[1]=properties[6];
									p.counters[2]=properties[7];
									p.bonus=properties[8];
								}
								if(ids[1]!=-1)
								{
									Car pd=gameState.cars[ids[1]];
									int[] properties=gameState.partDataHistory[ids[1]];
									pd.setState(2);
									pd.subProgress=properties[7];
									pd.progress=properties[6];
									System.out.println(""+pd.modifiers.length);
									for(int i=0;i<pd.modifiers.length;i++)
									{
										// The saved sums go only into points row 0, because they
										// were summed over all rows when stored.
										pd.stepBonuses[0][i]=properties[i+1];
									}
								}
								gameState.unlocks[213]=1;
							}
						}
						catch(Exception e)
						{
							// A failed start shows the error and stays here: the half-made game is not entered.
							return(pushScreen(fromName("开始游戏失败")));
						}
						switchTo(gameState.mainForm);
					}
					else if(cursor==modelRow)
					{
						Vector modelList=new Vector();
						for(int i=0;i<gameState.parts.length;i++)
						{
							if(gameState.partHistory[i][0]==1)
							{
								modelList.addElement(new Integer(i));
							}
						}
						int[] modelIds=Game.toIntArray(modelList);
						if(modelIds.length==0)
						{
							return(pushScreen(fromName("没有可继承车型")));
						}
						pendingDialog=new ManagementScreen(78);
						pendingDialog.ids=modelIds;
						Racer preview=(Racer)listItems.elementAt(teamIndex);
						pendingDialog.targetId=preview.color;
						for(int i=0;i<modelIds.length;i++)
						{
							if(ids[0]==modelIds[i])
							{
								pendingDialog.cursor2=i;
								break;
							}
						}
						return(pushScreen(pendingDialog));
					}
					else if(cursor==partsRow)
					{
						Vector partList=new Vector();
						for(int i=0;i<gameState.cars.length;i++)
						{
							if(gameState.partDataHistory[i][0]==1)
							{
								partList.addElement(new Integer(i));
							}
						}
						int[] partIds=Game.toIntArray(partList);
						if(partIds.length==0)
						{
							return(pushScreen(fromName("没有可继承的部件")));
						}
						pendingDialog=new ManagementScreen(79);
						pendingDialog.ids=partIds;
						// The picker sorts its rows at init and preselects the row of targetId (the inherited part).
						pendingDialog.targetId=ids[1];
						return(pushScreen(pendingDialog));
					}
				}
			}
			else if(Game.isPressed(3))
			{
				return(popScreen());
			}
		}
		else if(kind==20)
		{
			Cup s=gameState.cups[gameState.progress.ints[25]];
			Team c=s.currentTeam();
			if(!gameState.hasFlag(257))
			{
				// Event 257 fires only once, when at least two cars are not status 1. That frame
				// then ends without handling input.
				int comls=0;
				for(int i=0;i<gameState.creatures.length;i++)
				{
					if(gameState.creatures[i]!=null&&gameState.creatures[i].state!=1)
					{
						comls++;
					}
				}
				if(comls>=2)
				{
					gameState.post(257,String.valueOf(comls),null);
					return(true);
				}
			}
			if(pendingDialog!=null)
			{
				// Row index is halved because car and driver share one slot. A picker result of -1
				// is a cancel and changes nothing.
				int row=ids[1]/2;
				if(pendingDialog.kind==52)
				{
					if(pendingDialog.selectedIndex!=-1)
					{
						slots[row][0]=pendingDialog.selectedIndex;
					}
				}
				else if(pendingDialog.kind==51)
				{
					if(pendingDialog.selectedIndex!=-1)
					{
						slots[row][1]=pendingDialog.selectedIndex;
					}
				}
				else
				{
					if(pendingDialog.selectedIndex==0)
					{
						// Event 139 is a forfeit with rounds left, 138 on the last round.
						if(s.index+1<s.roundTable.length)
						{
							gameState.post(139,c.name,null);
						}
						else
						{
							gameState.post(138,c.name,null);
						}
						s.resetSlot();
						return(popScreen());
					}
				}
				pendingDialog=null;
			}
			// ids[1] is the row (car/driver per slot, then the start row), ids[0] the column
			int previousRow=ids[1];
			// Each slot has a car row and a driver row, plus one start row, e.g. 2 slots give rows
			// 0..4.
			int slotCount=this.slots.length*2+1;
			if(display.isHeld(Display.UP))
			{
				ids[1]=(ids[1]-1+slotCount)%slotCount;
			}
			else if(display.isHeld(Display.DOWN))
			{
				ids[1]=(ids[1]+1+slotCount)%slotCount;
			}
			if(previousRow!=ids[1])
			{
				// Entering the start row sets column 1, and going back to slot rows resets it to
				// 0.
				if(previousRow<this.slots.length*2&&ids[1]==this.slots.length*2)
				{
					ids[0]=1;
				}
				if(ids[1]<this.slots.length*2&&previousRow==this.slots.length*2)
				{
					ids[0]=0;
				}
			}
			int columnCount=1;
			if(ids[1]<this.slots.length*2)
			{
				columnCount=2;
			}
			if(display.isHeld(Display.LEFT))
			{
				ids[0]=(ids[0]-1+columnCount)%columnCount;
			}
			else if(display.isHeld(Display.RIGHT))
			{
				ids[0]=(ids[0]+1+columnCount)%columnCount;
			}
			if(display.isPressed(Display.OK))
			{
				int column=ids[0];
				int row=ids[1];
				if(row>=this.slots.length*2)
				{
					int secondCarIndex=-1;
					Creature firstCar=null;
					Squad secondSquad=null;
					Squad firstSquad=null;
					int missing=0;
					int firstCarIndex=-1;
					Creature secondCar=null;
					{
						// missing bit 1 means a driver with no car, bit 2 a car with no driver. The
						// first complete pair becomes firstCar/firstSquad and the second secondCar/secondSquad.
						for(int i=0;i<this.slots.length;i++)
						{
							int a=this.slots[i][0];
							int b=this.slots[i][1];
							if(a==-1&&b!=-1)
							{
								missing|=(1);
							}
							if(a!=-1&&b==-1)
							{
								missing|=(2);
							}
							if(a!=-1&&b!=-1)
							{
								if(firstCar==null)
								{
									firstCar=gameState.creatures[a];
									firstSquad=gameState.squads[b];
									firstCarIndex=a;
								}
								else
								{
									secondCar=gameState.creatures[a];
									secondSquad=gameState.squads[b];
									secondCarIndex=a;
								}
							}
						}
					}
					if(firstCar==null)
					{
						// missing 1 reports a missing car, 2 a missing driver, and 0 or 3 asks for
						// both.
						return(pushScreen(fromName((missing)==1?"没有选择\n出场赛车":(missing)==2?"没有选择\n出场车手":"请选择出场\n赛车和车手")));
					}
					// vars 26/27 hold the first pair's squad group and car index, 28/29 the second
					// pair's, and -1 when absent.
					gameState.progress.ints[28]=-1;
					gameState.progress.ints[26]=-1;
					gameState.progress.ints[29]=-1;
					gameState.progress.ints[27]=-1;
					gameState.progress.ints[26]=firstSquad.groupIndex;
					gameState.progress.ints[27]=firstCarIndex;
					if(secondCar!=null)
					{
						gameState.progress.ints[28]=secondSquad.groupIndex;
						gameState.progress.ints[29]=secondCarIndex;
					}
					// With two pairs, the one that races is picked at random.
					if(secondCar!=null&&Game.random(2)!=0)
					{
						gameState.enterRace(s,c,secondCar,secondSquad);
					}
					else
					{
						gameState.enterRace(s,c,firstCar,firstSquad);
					}
					selectedIndex=1;
					return(popScreen());
				}
				final int slotIndex=row/2;
				int line=(row)%2;
				{
					{
						int[] a=slots[slotIndex];
						if(column==0)
						{
							if(line==0)
							{
								Vector candidates=new Vector();
								int t=0;
								for(int i=0;i<gameState.creatures.length;i++)
								{
									Creature r=gameState.creatures[i];
									// Pickers hide what the other slot already uses, which assumes
									// at most two slots. Cars with status 1 are never offered. t
									// preselects the current choice.
									if(r!=null&&(slots.length<2||this.slots[(slotIndex+1)%2][line]!=i))
									{
										if(r.state!=1)
										{
											candidates.addElement(new Integer(i));
											if(this.slots[slotIndex][line]==i)
											{
												t=candidates.size()-1;
											}
										}
									}
								}
								if(candidates.size()==0)
								{
									return(pushScreen(fromName("没有可使用的赛车")));
								}
								pendingDialog=new ManagementScreen(52);
								pendingDialog.ids=Game.toIntArray(candidates);
								pendingDialog.cursor2=t;
								return(pushScreen(pendingDialog));
							}
							else
							{
								int t=0;
								Vector candidates=new Vector();
								for(int i=0;i<gameState.squads.length;i++)
								{
									Squad r=gameState.squads[i];
									if(r!=null&&r.activeId!=-1)
									{
										if(slots.length<2||this.slots[(slotIndex+1)%2][line]!=i)
										{
											candidates.addElement(new Integer(i));
											if(this.slots[slotIndex][line]==i)
											{
												t=candidates.size()-1;
											}
										}
									}
								}
								if(candidates.size()==0)
								{
									return(pushScreen(fromName("没有车手")));
								}
								pendingDialog=new ManagementScreen(51);
								pendingDialog.ids=Game.toIntArray(candidates);
								pendingDialog.cursor2=t;
								return(pushScreen(pendingDialog));
							}
						}
						else
						{
							// Column 1 clears the entry instead of opening a picker.
							a[line]=-1;
						}
					}
				}
			}
			if(Game.isPressed(17))
			{
				ManagementScreen detail = new ManagementScreen(19);
				detail.targetId=s.id;
				detail.teamIndex=teamIndex;
				detail.ids=new int[]{s.index};
				return(pushScreen(detail));
			}
			else if(Game.isPressed(18))
			{
				pendingDialog=(createRanked(localize("放弃出场<0>\n",c.name),"确定\t取消"));
				return(pushScreen(pendingDialog));
			}
		}
		else if(kind==39||kind==40)
		{
			if(pendingDialog!=null)
			{
				if(pendingDialog.selectedIndex==0)
				{
					// Event 135 is for cup type 0, 136 otherwise. selectedIndex 0 tells the caller
					// a cup was entered.
					Cup lCup=gameState.cups[ids[cursor2]];
					String firstRound=lCup.roundTable[0][1]+"\t"+gameState.teams[lCup.roundTable[0][0]].name;
					if(lCup.mode==0)
					{
						gameState.post(135,lCup.name+"\t"+firstRound,null);
					}
					else
					{
						gameState.post(136,lCup.name+"\t"+firstRound,null);
					}
					lCup.beginSeason();
					// counts is indexed by cup; cups with a positive count lose their highlight
					// when leaving either way.
					for(int i=0;i<counts.length;i++)
					{
						if(counts[i]>0)
						{
							gameState.cups[i].justStarted=false;
						}
					}
					selectedIndex=0;
					return(popScreen());
				}
				else
				{
					pendingDialog=null;
				}
			}
			// With no cup on offer the list only closes (OK or back): nothing below may index ids.
			if(ids.length==0)
			{
				return(display.isPressed(Display.OK)||Game.isPressed(3)?popScreen():true);
			}
			if(display.isHeld(Display.LEFT))
			{
				cursor2=(cursor2-1+ids.length)%ids.length;
			}
			else if(display.isHeld(Display.RIGHT))
			{
				cursor2=(cursor2+1+ids.length)%ids.length;
			}
			final Cup selectedCup=gameState.cups[ids[cursor2]];
			if(display.isPressed(Display.OK))
			{
				if(ids.length==0)
				{
					return(popScreen());
				}
				pendingDialog=create(localize("向<0>\n报名",selectedCup.name),"确定\t取消");
				return(pushScreen(pendingDialog));
			}
			else if(Game.isPressed(3))
			{
				for(int i=0;i<counts.length;i++)
				{
					if(counts[i]>0)
					{
						gameState.cups[i].justStarted=false;
					}
				}
				return(popScreen());
			}
			else if(Game.isPressed(14))
			{
				ManagementScreen detail = new ManagementScreen(19);
				detail.targetId=selectedCup.id;
				detail.cursor2=0;
				detail.ids=new int[selectedCup.roundTable.length];
				for(int i=0;i<detail.ids.length;i++)
				{
					detail.ids[i]=i;
				}
				// Only kind 39 hands the selected widget (its cup's first circuit) and the dirty
				// flag to the detail screen, when that is the only round; else it loads each round's.
				if(kind==39&&detail.ids.length==1)
				{
					detail.photos=new Image[]{photos[cursor2]};
					detail.dirty=true;
				}
				return(pushScreen(detail));
			}
		}
		else if(kind==77)
		{
			Squad squad=gameState.squads[targetId];
			if(display.isHeld(Display.LEFT))
			{
				cursor2=(cursor2-1+ids.length)%ids.length;
			}
			else if(display.isHeld(Display.RIGHT))
			{
				cursor2=(cursor2+1+ids.length)%ids.length;
			}
			if(Game.isPressed(13))
			{
				selectedIndex=-99;
				squad.preferred=null;
				return(popScreen());
			}
			else if(display.isPressed(Display.OK))
			{
				final Creature target=gameState.creatures[ids[cursor2]];
				// A car can be the repair target of one squad only, so it is removed from every
				// other squad first.
				for(int i=0;i<gameState.squads.length;i++)
				{
					if(gameState.squads[i].preferred==target)
					{
						gameState.squads[i].preferred=null;
					}
				}
				squad.preferred=target;
				if(squad.mode==4)
				{
					squad.progress=0;
				}
				final int owner = gameState.slotOf(target);
				// If the car belongs to another squad, that squad stops a repair in progress and
				// loses its target.
				if(owner!=-1&&owner!=squad.groupIndex)
				{
					final Squad ownerSquad=gameState.squads[owner];
					if(ownerSquad.mode==4)
					{
						ownerSquad.reset();
					}
					ownerSquad.setTarget((Creature)null);
					gameState.refreshSquad(owner);
				}
				squad.setTarget(target);
				squad.setMode(4,0);
				Driver driver=null;
				if(squad.activeId!=-1)
				{
					driver=gameState.drivers[squad.activeId];
				}
				gameState.refreshSquad(squad.groupIndex);
				// A driver busy with a task is switched to task 6 and their racer shows the
				// effect.
				if(driver!=null&&driver.activeCourse!=-1)
				{
					driver.startCourse(6);
					Racer racer=gameState.getRacer(driver.id);
					if(racer!=null)
					{
						racer.queueCommand(21,20,5);
					}
				}
				selectedIndex=0;
				gameState.refresh();
				gameState.addNews(0, localize("已命令修理<co=000080><0></co>",target.modelName));
				return(popScreen());
			}
			else if(Game.isPressed(3))
			{
				return(popScreen());
			}
		}
		else if(kind==41||kind==42)
		{
			// Kind 41 trains the active driver of squad teamIndex, so that squad's activeId must
			// not be -1. Kind 42 promotes person.
			final Driver driver=kind==41?gameState.drivers[gameState.squads[teamIndex].activeId]:person;
			// phase 0: choose, 1: gain animation, 2: result shown
			if(phase==0)//选择训练项
			{
				if(kind==41)
				{
					// Training cells form rows of five. Keys 17/19 step within the current row and
					// wrap inside it, e.g. with 12 cells, stepping past cursor 11 returns to 10.
					int rowStart=(cursor/5)*5;//第几行
					int rowEnd=Game.min(rowStart+5,ids.length);
					if(display.isHeld(Display.UP))
					{
						cursor--;
					}
					else if(display.isHeld(Display.DOWN))
					{
						cursor++;
					}
					if(cursor<rowStart)
					{
						cursor=rowEnd-1;
					}
					else if(rowEnd<=cursor)
					{
						cursor=rowStart;
					}
					if(display.isHeld(Display.LEFT))
					{
						cursor-=5;
					}
					else if(display.isHeld(Display.RIGHT))
					{
						cursor+=5;
					}
					// Keys 16/18 jump a whole row and wrap by pageCount*5. This assumes
					// pageCount*5 is at least ids.length, e.g. pageCount 3: cursor 2-5 = -3
					// becomes 12.
					if(cursor<0)
					{
						cursor+=pageCount*5;
					}
					if(cursor>=ids.length)
					{
						cursor-=pageCount*5;
					}
					if(display.isPressed(Display.OK))
					{
						// A -1 cell is empty and ignores confirm.
						if(ids[cursor]!=-1)
						{
							Coach training=gameState.coaches[ids[cursor]];
							if(training.cost>0&&gameState.progress.funds[0]<training.cost)//金钱
							{
								return(pushScreen(fromName("资金不足")));
							}
							// Too few points stores the driver id in vars[8] for event 140 and
							// keeps the screen open.
							if(driver.stamina<training.staminaCost)
							{
								gameState.progress.ints[8]=driver.id;
								gameState.post(140,null,null);
								return(true);
							}
							if(training.cost>0)
							{
								gameState.recordBalance(1,2,training.cost);
								gameState.spend(training.cost);
								gameLoop.refresh();
							}
							{
								phase=1;
								progress=0;
								// canDouble allows the doubled result. It is certain when vars[38] is
								// exactly 2, i.e. on the third paid category-0 training. Otherwise
								// the chance comes from vars[39], the run of trainings without a
								// double: 20% at 2, rising to 50% at 5 or more.
								int canDouble=0;
								if(training.cost>0&&training.type==0)
								{
									if(gameState.progress.ints[38]==2)
									{
										canDouble=1;
									}
									int streak=gameState.progress.ints[39];
									{
										int chance=0;
										if(streak>=5)
										{
											chance=50;
										}
										else if(streak>=4)
										{
											chance=40;
										}
										else if(streak>=3)
										{
											chance=30;
										}
										else if(streak>=2)
										{
											chance=20;
										}
										int rnd=Game.random(100);
										if(rnd<chance)
										{
											canDouble=1;
										}
									}
								}
								// A driver who has a task never gets the double, and the task is
								// cleared here.
								if(driver.activeCourse!=-1)
								{
									canDouble=0;
									driver.startCourse(0);
								}
								counts=new int[13];
								int highTrainingFound=0;
								for(int i=0;i<training.tiers.length;i++)
								{
									if(training.tiers[i][0]==0)
									{
										continue;
									}
									int si=Coach.levels[i];
									int[] cc=training.tiers[i];
									// The cap is the lower of the driver's ceiling (the next stat
									// index) and the training's own cap. An active bonus
									// (bonusState 0) rescales it by levelTable column 1 as a
									// percentage.
									int max=Game.min(driver.stats[si+1],cc[1]);//训练上限
									int stat=driver.stats[si+0];
									if(driver.pendingCourse==0)
									{
										max=max*Driver.levelTable[driver.lastCourse][1]/100;
									}
									int baseAmt=cc[0];
									int rolled;
									// The random spread grows with the base amount: Game.random(2)
									// for bases up to 3, base/2 for 4 to 8, base/4 above that.
									// Zero effects were skipped above.
									if(baseAmt<=3)
									{
										rolled=baseAmt+(Game.random(2));
									}
									else if(baseAmt<=8)
									{
										rolled=baseAmt+(Game.random(baseAmt/2));
									}
									else
									{
										rolled=baseAmt+(Game.random(baseAmt/4));
									}
									if(driver.pendingCourse==0&&rolled>0)
									{
										rolled=rolled*Driver.levelTable[driver.lastCourse][0]/100+Game.random(2);
									}
									// percentOfCap is the stat's percentage of its cap, e.g. stat 60 with
									// cap 80 gives 75, so the gain is halved. At 100 or more the
									// gain is 0. Between 50 and 74 it is halved on a coin flip. A
									// cap of 0 makes this an integer division by zero.
									int percentOfCap=stat*100/max;
									int gain;
									if(percentOfCap>=100)
									{
										gain=0;
									}
									else
									{
										gain=rolled;
									}
									if(percentOfCap>=75)
									{
										gain/=2;
									}
									else if(percentOfCap>=50)
									{
										if(Game.random(2)==0)
										{
											gain/=2;
										}
									}
									// Only a gain that survived the cap halving whole, and is at
									// least 2, can trigger the double.
									if(rolled==gain&&gain>=2)
									{
										if(canDouble!=0)
										{
											highTrainingFound=1;
										}
									}
									// counts is indexed by stat index, not effect index, so it
									// must cover every Coach.levels value (13 slots).
									counts[si]=gain;
									if(driver.pendingCourse==0)
									{
										// confirmed marks a bonus-boosted or doubled result for
										// display; it is cleared when the result is applied.
										if(gain>0&&gain>cc[0])
										{
											confirmed=(true);
										}
									}
								}
								if(highTrainingFound!=0)
								{
									for(int j=0;j<counts.length;j++)
									{
										if(counts[j]>0)
										{
											// The double applies to every positive gain of this
											// training, not only the one that triggered it.
											counts[j]*=2;
										}
									}
									// The streak in vars[39] resets on a double and grows by one
									// otherwise.
									gameState.progress.ints[39]=0;
									confirmed=(true);
								}
								else
								{
									gameState.progress.ints[39]+=1;
								}
								amount=0;
								// A negative cost is a payout of -cost, scaled by levelTable
								// column 2 under a bonus. It is only paid when the result is
								// confirmed.
								if(training.cost<0)
								{
									amount=(-training.cost);
									if(driver.pendingCourse==0)
									{
										amount=amount*Driver.levelTable[driver.lastCourse][2]/100;
									}
								}
								changedStatCount=0;
								for(int j=0;j<counts.length;j++)
								{
									if(counts[j]!=0)
									{
										changedStatCount++;
									}
								}
								if(training.cost>0&&training.type==0)
								{
									// The cap one below Integer.MAX_VALUE keeps the +1 from
									// overflowing.
									gameState.progress.ints[38]=Game.min(gameState.progress.ints[38]+1,2147483646);
								}
							}
						}
					}
					else if(Game.isPressed(3))
					{
						return(popScreen());
					}
				}
				else if(kind==42)
				{
					phase=1;
					progress=0;
					counts=new int[13];
					// For a promotion, each stat gains the curve difference between grade-1 and
					// grade, clamped at 0, plus Game.random(3). Both curves use 80% of the base
					// ceiling, except that grade 4 uses the full ceiling for the new value.
					for(int i=0;i<Driver.workStats.length;i++)
					{
						int stat=Driver.workStats[i];
						int oldCap=driver.baseStats[stat+1]*80/100;
						int newCap=driver.baseStats[stat+1]*80/100;
						if(driver.level==4)
						{
							newCap=driver.baseStats[stat+1];
						}
						int oldValue = Easing.interpolate(driver.baseStats[stat],oldCap,4,driver.level-1,driver.growthType);
						int rise= Easing.interpolate(driver.baseStats[stat],newCap,4,driver.level,driver.growthType)-oldValue;
						int gain=Game.max(rise,0);
						gain+=(Game.random(3));
						counts[stat]=gain;
					}
					changedStatCount=0;
					for(int j=0;j<counts.length;j++)
					{
						if(counts[j]!=0)
						{
							changedStatCount++;
						}
					}
					int reserve=driver.monthlyPay;
					{
						// The new reserve is the old reserve plus half the talent; it is written
						// only on confirm.
						amount=reserve+(driver.basePay/2);
					}
				}
			}
			else
			{
				progress++;
				// Phase 1 runs 58 frames. Phase 2 starts at frame 5, or at 52 when nothing
				// changed, which skips the count display. The sound plays at 13, and input is
				// accepted after 69.
				if(phase==1&&progress>=(6+8+44))
				{
					phase=(2);
					progress=(6-1);
					if(changedStatCount==0)
					{
						progress=(52);
					}
					// A pending bonus (bonusState 0) is consumed at frame 34 or when phase 1 ends,
					// whichever comes first.
					if(driver.pendingCourse==0)
					{
						driver.pendingCourse=(-1);
					}
				}
				if(phase==1&&progress==34)
				{
					if(driver.pendingCourse==0)
					{
						driver.pendingCourse=(-1);
					}
				}
				if(phase==2&&progress==6+6+1)
				{
					if(kind==42)
					{
						gameState.playSound(7);
					}
					else
					{
						Coach training=gameState.coaches[ids[cursor]];
						if(changedStatCount>0||training.cost<0)
						{
							gameState.playSound(7);
						}
					}
				}
				if(phase==2&&69<progress)//点击
				{
					if(display.isPressed(Display.OK))
					{
						// Ordinary training applies the gains and goes back to phase 0, so the
						// driver can train again. Promotion applies the gains, bumps grade and
						// closes.
						if(kind==41)
						{
							Coach training=gameState.coaches[ids[cursor]];
							if(training.cost<0)
							{
								gameState.recordBalance(0,2,amount);
								gameState.earn(amount);
								gameLoop.refresh();
							}
							// Points never drop below 0.
							driver.stamina=Game.max(driver.stamina-training.staminaCost,0);
							for(int i=0;i<counts.length;i++)
							{
								driver.stats[i]+=counts[i];
							}
							phase=0;
							progress=0;
							confirmed=(false);
							return(true);
						}
						else
						{
							for(int i=0;i<counts.length;i++)
							{
								driver.stats[i]+=counts[i];
							}
							driver.monthlyPay=amount;
							driver.level++;
						}
						return(popScreen());
					}
				}
			}
		}
		else
		{
			return(handleInput());
		}
		return(true);
	}

    /**
     * Handles one frame of input for the screen selected by kind. Each branch first consumes the
     * result of a child dialog, then moves the cursor, then handles confirm or back. It returns
     * true when the frame was handled here, and any kind not listed goes to handleInput2.
     */
    private boolean handleInput() {
        // Contract screen for one driver. Cursor 0 renews the contract and cursor 1 dismisses the
        // driver.
        if (this.kind == 74) {
            Driver driver = gameState.drivers[ids[0]];
            if (pendingDialog != null) {
                if (pendingDialog.selectedIndex == 0) {
                    if (cursor == 0) { // 续约
                        Squad squad = gameState.squads[driver.findIndex()];
                        int cost = driver.getCost();
                        // The fee is charged only when positive, so a zero or negative cost renews
                        // for free.
                        if (cost > 0) {
                            gameState.recordBalance(1, 2, cost);
                            gameState.spend(cost);
                        }
                        squad.addMember(driver);
                        // This value is stored before event 186 is logged.
                        gameState.progress.ints[8] = driver.id;
                        gameState.post(186, null, null);
                    } else { // 解除合约
                        dismiss(driver);
                    }
                    // Both outcomes close this screen after the child dialog confirms.
                    return popScreen();
                }
                // Any other choice only drops the dialog, and the same call goes on to read
                // navigation.
                pendingDialog = null;
            }

            if (display.isHeld(Display.LEFT)) {
                // Adding 2 before the modulo keeps the index at 0 or 1 when stepping back from 0.
                this.cursor = (this.cursor - 1 + 2) % 2;
            } else if (display.isHeld(Display.RIGHT)) {
                this.cursor = (this.cursor + 1 + 2) % 2;
            }
            if (display.isPressed(Display.OK)) {
                if (cursor == 0) {
                    int cost = driver.getCost();
                    // Funds are checked only for a positive cost, so free renewals never report a
                    // shortfall.
                    if (cost > 0 && gameState.progress.funds[0] < cost) {
                        return pushScreen(create("资金不足", ""));
                    }
                    if (cost <= 0) {
                        pendingDialog = create("续约", "确定\t取消");
                    } else {
                        pendingDialog = create(localize("支付了 <0>续约金\n续约成功",
                                formatAmount("万円", cost)), "确定\t取消");
                    }
                    return pushScreen(pendingDialog);
                }
                pendingDialog = createRanked("解除合约", "确定\t取消");
                return pushScreen(pendingDialog);
            }
        } else if (this.kind == 61) {
            // Both are -1 until set. chosenTeam is the squad to place the driver in, and addedId
            // is the driver who has been placed.
            int chosenTeam = -1;
            int addedId = -1;
            if (pendingDialog != null) {
                if (pendingDialog.kind == 49) {
                    if (pendingDialog.selectedIndex != -1) {
                        chosenTeam = pendingDialog.selectedIndex;
                    }
                } else if (pendingDialog.kind == 62 && pendingDialog.selectedIndex != -1) {
                    Driver driver = gameState.drivers[ids[this.cursor2]];
                    dismiss(gameState.drivers[pendingDialog.selectedIndex]);
                    hire(teamIndex, driver);
                    addedId = driver.id;
                }
                pendingDialog = null;
            }
            // Navigation and confirm are read only in frames where no dialog result was applied.
            if (chosenTeam == -1 && addedId == -1) {
                if (display.isHeld(Display.LEFT)) {
                    this.cursor2 = (this.cursor2 - 1 + ids.length) % ids.length;
                } else if (display.isHeld(Display.RIGHT)) {
                    this.cursor2 = (this.cursor2 + 1 + ids.length) % ids.length;
                }
                Driver driver = gameState.drivers[ids[this.cursor2]];
                // A negative monthlyPay logs event 205 with the name and the negated amount as
                // money, and takes the whole frame. This repeats while flag 205 is unset.
                if (!gameState.hasFlag(205) && driver.monthlyPay < 0) {
                    gameState.post(205, new StringBuilder(String.valueOf(driver.name))
                            .append("\t").append(formatMoney("\u4e07", -driver.monthlyPay)).toString(), null);
                    return true;
                }
                if (display.isPressed(Display.OK)) {
                    // A positive monthlyPay acts as a hiring fee and must be covered by funds[0].
                    if (driver.monthlyPay > 0 && gameState.progress.funds[0] < driver.monthlyPay) {
                        return pushScreen(fromName("资金不足"));
                    }
                    // With targetId 0 the team is not fixed. A team picker opens only when there
                    // are at least two squads, otherwise squad 0 is used.
                    if (targetId == 0) {
                        if (gameState.squads.length >= 2) {
                            gameState.post(148, driver.name, null);
                            pendingDialog = new ManagementScreen(49);
                            return pushScreen(pendingDialog);
                        }
                        chosenTeam = 0;
                    } else {
                        chosenTeam = this.teamIndex;
                    }
                } else if (Game.isPressed(3)) {
                    return popScreen();
                }
            }
            if (chosenTeam != -1) {
                this.teamIndex = chosenTeam;
                Squad squad = gameState.squads[chosenTeam];
                Driver driver = gameState.drivers[ids[this.cursor2]];
                // Flag-4 drivers fill the squad's single activeId slot. If it is taken, screen 62
                // offers only the current holder for replacement.
                if (driver.hasFlag(4)) {
                    if (squad.activeId != -1) {
                        gameState.post(149, new StringBuilder(String.valueOf(driver.name))
                                .append("\t").append(gameState.drivers[squad.activeId].name).toString(), null);
                        pendingDialog = new ManagementScreen(62);
                        pendingDialog.targetId = 1;
                        pendingDialog.ids = new int[] { squad.activeId };
                        pendingDialog.person = driver;
                        return pushScreen(pendingDialog);
                    }
                    hire(teamIndex, driver);
                    addedId = driver.id;
                } else {
                    // Other drivers join members up to getMaxSquadSize. When the squad is full,
                    // screen 62 lists every member as a replacement candidate.
                    if (squad.members.size() >= gameState.memberLimit()) {
                        gameState.post(150, driver.name, null);
                        pendingDialog = new ManagementScreen(62);
                        pendingDialog.targetId = 1;
                        pendingDialog.ids = Game.toIntArray(squad.members);
                        pendingDialog.person = driver;
                        return pushScreen(pendingDialog);
                    }
                    hire(teamIndex, driver);
                    addedId = driver.id;
                }
            }
            // The placed driver is taken out of the candidate list and the cursor is clamped to
            // the new last index.
            if (addedId != -1) {
                Vector vector = new Vector<>();
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] != addedId) {
                        vector.addElement(new Integer(ids[i]));
                    }
                }
                ids = Game.toIntArray(vector);
                this.cursor2 = Game.min(this.cursor2, ids.length - 1);
                boolean focus = false;
                // The screen closes with selectedIndex 0 when no candidates remain, when bestTime
                // is 1, or when a flag-4 driver was placed with targetId 1. Otherwise it stays
                // open and logs event 178.
                if (ids.length == 0) {
                    focus = true;
                } else {
                    if (bestTime == 1) {
                        focus = true;
                    } else {
                        Driver driver = gameState.drivers[addedId];
                        if (driver.hasFlag(4) && targetId == 1) {
                            focus = true;
                        }
                    }
                }

                if (focus) {
                    this.selectedIndex = 0;
                    return popScreen();
                }
                gameState.post(178, null, null);
            }
        } else if (this.kind == 58) {
            if (pendingDialog != null) {
                if (pendingDialog.selectedIndex == 0) {
                    this.pendingDialog = null;
                    Driver driver = gameState.drivers[ids[cursor2]];
                    gameState.spendResearch(driver.topSpeed());
                    ManagementScreen n = new ManagementScreen(42);
                    n.person = driver;
                    return pushScreen(n);
                }
                pendingDialog = null;
            }
            if (display.isHeld(Display.LEFT)) {
                cursor2 = (cursor2 - 1 + ids.length) % ids.length;
            } else if (display.isHeld(Display.RIGHT)) {
                cursor2 = (cursor2 + 1 + ids.length) % ids.length;
            }
            if (display.isPressed(Display.OK)) {
                Driver driver = gameState.drivers[ids[cursor2]];
                // A flag-4 driver opens screen 41 for its own squad. Pushing before popping
                // replaces this screen instead of returning to its parent.
                if (driver.hasFlag(4)) {
                    ManagementScreen n = new ManagementScreen(41);
                    n.teamIndex = driver.findIndex();
                    pushScreen(n);
                    return popScreen();
                }
                // Tapping a senior driver does nothing.
                if (!driver.isSenior()) {
                    int topSpeedCost = driver.topSpeed();
                    // stats[22] holds research data and must cover the upgrade cost before the
                    // dialog is offered.
                    if (gameState.progress.ints[22] < topSpeedCost) {
                        return pushScreen(fromName("研究数据不足"));
                    }
                    pendingDialog = create(localize("使用 <0> 研究数据\n升级", topSpeedCost), "确定\t取消");
                    return pushScreen(pendingDialog);
                }
            } else if (Game.isPressed(3)) {
                return popScreen();
            }
        } else if (kind == 57 || kind == 60) {
            if (pendingDialog == null) {
                if (display.isHeld(Display.LEFT)) {
                    cursor2 = (cursor2 - 1 + counts.length) % counts.length;
                } else if (display.isHeld(Display.RIGHT)) {
                    cursor2 = (cursor2 + 1 + counts.length) % counts.length;
                }
                int step;
                if (display.isHeld(Display.UP)) {
                    step = -1;
                } else if (display.isHeld(Display.DOWN)) {
                    step = 1;
                } else {
                    step = 0;
                }
                // Left and right skip entries with ids of -10 or below. The loop runs at most
                // ids.length times, so if none qualifies the cursor ends where it began: with 5
                // entries and step 1 it moves five times and wraps back.
                if (step != 0) {
                    // move to the next entry whose id is above -10
                    for (int i = 0; i < ids.length; i++) {
                        cursor = (cursor + step + ids.length) % ids.length;
                        if (ids[cursor] > -10) {
                            break;
                        }
                    }
                    scrollToSelected(ids.length);
                    // When the selection lands on index 1 with offset 1, the view scrolls back to
                    // the top.
                    if (scrollOffset == 1 && cursor == 1) {
                        scrollOffset = 0;
                    }
                }
            }
            // Kind 60 is a selection list. values is indexed by driver id, and a positive entry
            // marks a driver whose selected flag must be cleared on leaving.
            if (kind == 60) {
                if (pendingDialog != null) {
                    if (pendingDialog.selectedIndex == 0) {
                        for (int l = 0; l < values.length; ++l) {
                            if (values[l] > 0) {
                                gameState.drivers[l].isActive = false;
                            }
                        }
                        // Event 204 is logged only while its flag is unset, both here and on back.
                        if (!gameState.hasFlag(204)) {
                            gameState.post(204, null, null);
                        }
                        return popScreen();
                    }
                    // Any other dialog result rebuilds the list. It keeps marker entries and
                    // drivers whose state is not 0, then moves the cursor to the driver the dialog
                    // last showed.
                    Vector vector = new Vector<>();
                    for (int l = 0; l < ids.length; l++) {
                        if (ids[l] < 0 || gameState.drivers[ids[l]].state != 0) {
                            vector.addElement(new Integer(ids[l]));
                        }
                    }
                    ids = Game.toIntArray(vector);
                    int idx = pendingDialog.ids[pendingDialog.cursor2];
                    for (int i = 0; i < ids.length; i++) {
                        if (idx == ids[i]) {
                            cursor = i;
                            break;
                        }
                    }
                    // The clamp covers the case where that driver was removed and no match was
                    // found.
                    cursor = Game.clamp(cursor, 0, ids.length - 1);
                    scrollToSelected(ids.length);
                    pendingDialog = null;
                }
                // Only real driver ids are passed to hiring screen 61, so the cursor is mapped to
                // its position in that filtered list, or 0 if the cursor is on a marker.
                if (display.isPressed(Display.OK)) {
                    Vector vector = new Vector<>();
                    for (int l = 0; l < ids.length; l++) {
                        if (ids[l] >= 0) {
                            vector.addElement(new Integer(ids[l]));
                        }
                    }
                    if (vector.size() > 0) {
                        int[] driverIds = Game.toIntArray(vector);
                        int targetIdx = 0;
                        for (int d = 0; d < driverIds.length; d++) {
                            if (driverIds[d] == ids[cursor]) {
                                targetIdx = d;
                                break;
                            }
                        }
                        pendingDialog = new ManagementScreen(61);
                        pendingDialog.teamIndex = teamIndex;
                        pendingDialog.ids = driverIds;
                        // The array is shared, not copied, so the hiring screen works on this
                        // screen's values array.
                        pendingDialog.counts = values;
                        pendingDialog.cursor2 = targetIdx;
                        pendingDialog.targetId = targetId;
                        pendingDialog.bestTime = bestTime;
                        return pushScreen(pendingDialog);
                    }
                    // With no drivers in the list, a tap is taken but opens nothing.
                    return true;
                }
                if (Game.isPressed(3)) {
                    for (int l = 0; l < values.length; ++l) {
                        if (values[l] > 0) {
                            gameState.drivers[l].isActive = false;
                        }
                    }
                    if (!gameState.hasFlag(204)) {
                        gameState.post(204, null, null);
                    }
                    return popScreen();
                }
            } else {
                // Kind 57. Ids -1 and -2 open selection screen 60 for team targetId, with targetId
                // 1 or 2 telling the two apart.
                if (display.isPressed(Display.OK)) {
                    int driverId = ids[cursor];
                    // A real driver opens screen 62 when budget is 2 and screen 58 otherwise,
                    // with the cursor placed on that driver. Push then pop replaces this screen.
                    if (driverId != -1 && driverId != -2) {
                        Vector vector = new Vector<>();
                        for (int i = 0; i < ids.length; i++) {
                            if (ids[i] >= 0) {
                                vector.addElement(new Integer(ids[i]));
                            }
                        }
                        ManagementScreen screen;
                        if (budget == 2) {
                            screen = new ManagementScreen(62);
                        } else {
                            screen = new ManagementScreen(58);
                        }
                        screen.ids = Game.toIntArray(vector);
                        // There is no break, so if the id appears twice the last match wins.
                        for (int i = 0; i < screen.ids.length; i++) {
                            if (screen.ids[i] == driverId) {
                                screen.cursor2 = i;
                            }
                        }
                        pushScreen(screen);
                        return popScreen();
                    }
                    ManagementScreen screen = new ManagementScreen(60);
                    screen.teamIndex = targetId;
                    if (driverId == -1) {
                        screen.targetId = 1;
                    } else {
                        screen.targetId = 2;
                    }
                    pushScreen(screen);
                    return popScreen();
                }
                if (Game.isPressed(3)) {
                    return popScreen();
                }
            }
        } else if (this.kind == 26) {
            if (display.isHeld(Display.UP)) {
                this.cursor = (this.cursor - 1 + 2) % 2;
            } else if (display.isHeld(Display.DOWN)) {
                this.cursor = (this.cursor + 1 + 2) % 2;
            }
            if (display.isPressed(Display.OK)) {
                if (this.cursor == 1) {
                    Vector vector = new Vector<>();
                    for (int i = 0; i < gameState.industries.length; i++) {
                        Industry industry = gameState.industries[i];
                        if (industry.isRunning() && industry.state == 1) {
                            vector.addElement(new Integer(i));
                        }
                    }
                    if (vector.size() == 0) {
                        gameState.post(159, null, null);
                        return true;
                    }
                    gameState.post(116, String.valueOf(vector.size()), null);
                    this.pendingDialog = new ManagementScreen(27);
                    this.pendingDialog.ids = Game.toIntArray(vector);
                    return pushScreen(pendingDialog);
                }
                if (gameState.signedSponsors.size() == 0) {
                    return pushScreen(fromName("没有签约\n赞助商"));
                }
                pendingDialog = new ManagementScreen(28);
                pendingDialog.ids = Game.toIntArray(gameState.signedSponsors);
                return pushScreen(pendingDialog);
            }
            if (Game.isPressed(3)) {
                // On leaving, event 240 names the first industry in state 2, only while flag 240
                // is unset.
                if (!gameState.hasFlag(240)) {
                    for (int i = 0; i < gameState.industries.length; i++) {
                        if (gameState.industries[i].state == 2) {
                            gameState.post(240, gameState.industries[i].title, null);
                            break;
                        }
                    }
                }
                return popScreen();
            }
        } else if (this.kind == 75) { // 委托
            if (pendingDialog != null) {
                if (pendingDialog.selectedIndex == 0) {
                    Industry industry = gameState.industries[ids[cursor2]];
                    industry.createReport();
                    return popScreen();
                }
                pendingDialog = null;
            }
            // The up and down checks are independent, so pressing both in one frame leaves the
            // cursor where it was.
            if (display.isHeld(Display.LEFT)) {
                cursor2 = (cursor2 - 1 + ids.length) % ids.length;
            }
            if (display.isHeld(Display.RIGHT)) {
                cursor2 = (cursor2 + 1 + ids.length) % ids.length;
            }
            if (display.isPressed(Display.OK)) {
                pendingDialog = create(localize("将<0>\n委托介绍", gameState.industries[ids[cursor2]].title), "确定\t取消");
                return pushScreen(pendingDialog);
            }
        } else if (this.kind == 27) {
            if (pendingDialog != null) {
                if (pendingDialog.selectedIndex == 0) {
                    Industry industry = gameState.industries[ids[cursor2]];
                    gameState.applyIndustry(industry);
                    gameState.progress.ints[8] = industry.baseValue;
                    gameState.post(132, industry.title + "\t" + industry.iconName, null);

                    // counts is indexed by industry, so it must be at least industries.length
                    // long. The same clearing runs on confirm and on back.
                    for (int i = 0; i < gameState.industries.length; ++i) {
                        if (counts[i] > 0) {
                            gameState.industries[i].owned = false;
                        }
                    }
                    return popScreen();
                }
                pendingDialog = null;
            }
            if (display.isHeld(Display.LEFT)) {
                cursor2 = (cursor2 - 1 + ids.length) % ids.length;
            }
            if (display.isHeld(Display.RIGHT)) {
                cursor2 = (cursor2 + 1 + ids.length) % ids.length;
            }
            if (display.isPressed(Display.OK)) {
                Industry industry = gameState.industries[ids[cursor2]];
                // Signing is refused once the sponsor count reaches the limit in stats[34].
                if (gameState.progress.ints[34] <= gameState.signedSponsors.size()) {
                    gameState.post(118, gameState.progress.ints[34] + "\t" + industry.title, null);
                    return true;
                }
                pendingDialog = create(localize("与<0>\n签署赞助合约", industry.title), "确定\t取消");
                return pushScreen(pendingDialog);
            }
            if (Game.isPressed(3)) {
                for (int i = 0; i < gameState.industries.length; ++i) {
                    if (counts[i] > 0) {
                        gameState.industries[i].owned = false;
                    }
                }
                return popScreen();
            }
        } else if (this.kind == 67) {
            if (pendingDialog != null) {
                // The team picker returns a squad index, and the cursor then moves from the team
                // entry to the pay entry.
                if (pendingDialog.kind == 50) {
                    if (pendingDialog.selectedIndex != -1) {
                        teamIndex = pendingDialog.selectedIndex;
                        cursor++;
                    }
                } else if (pendingDialog.kind == 32) {
                    // -99 means the part picker was cancelled. A result of -1 is a real choice
                    // that empties the slot.
                    if (pendingDialog.selectedIndex != -99) {
                        slots[cursor][0] = pendingDialog.selectedIndex;
                        if (slots[cursor][0] != -1 && !gameState.hasFlag(229)) {
                            gameState.post(229, null, null);
                        }
                    }
                } else if (pendingDialog.selectedIndex == 0) {
                    // Payment installs only the slots marked 1 that hold a part, then charges
                    // their combined price and assigns the creature to the chosen squad.
                    if (pendingDialog.dialogResult == 100) { // 支付
                        Creature creature = gameState.creatures[this.targetId];
                        Squad squad = gameState.squads[this.teamIndex];
                        int totalCost = 0;
                        for (int i = 0; i < slots.length; i++) {
                            if (slots[i][1] != 0 && slots[i][0] != -1) {
                                Car partInfo = gameState.cars[slots[i][0]];
                                creature.equipment[i][0] = partInfo.id;
                                creature.equipment[i][2] = partInfo.subProgress;
                                creature.equipment[i][1] = partInfo.progress;
                                creature.equipment[i][3] = 0;
                                totalCost += partInfo.price;
                            }
                        }
                        gameState.recordBalance(1, 4, totalCost);
                        gameState.spend(totalCost);
                        gameState.progress.ints[8] = squad.findTopMember();
                        gameState.post(170, creature.modelName, null);
                        gameState.assignSquad(this.targetId, this.teamIndex);
                        gameState.progress.ints[45] = this.teamIndex;
                        selectedIndex = 0;
                        return popScreen();
                    }
                    // Removal clears the installed part at the cursor and turns the slot back into
                    // an empty pending one.
                    if (pendingDialog.dialogResult == 101) { // 卸载
                        Creature creature = gameState.creatures[this.targetId];
                        creature.equipment[cursor][0] = -1;
                        creature.equipment[cursor][2] = 0;
                        creature.equipment[cursor][1] = 0;
                        creature.equipment[cursor][3] = 0;
                        creature.equipment[cursor][4] = 0;
                        slots[cursor][0] = -1;
                        slots[cursor][1] = 1;
                        // This starts a highlight counter for the slot. Starting at 1, it is
                        // cleared on the fifth following call, when it reaches 6.
                        focusState = new int[] { cursor, 1 };
                    }
                }
                pendingDialog = null;
            }
            // Cursor positions are every slot, then the team entry at slots.length, then the pay
            // entry at slots.length + 1.
            int x = slots.length + 2;
            if (display.isHeld(Display.UP)) {
                this.cursor = (this.cursor - 1 + x) % x;
            } else if (display.isHeld(Display.DOWN)) {
                this.cursor = (this.cursor + 1 + x) % x;
            }
            if (this.focusState != null && ++this.focusState[1] > 5) {
                this.focusState = null;
            }
            if (display.isPressed(Display.OK)) {
                Creature creature = gameState.creatures[this.targetId];
                if (this.cursor < slots.length) {
                    if (slots[cursor][1] == 0) {
                        int[] equippedItem = creature.equipment[this.cursor];
                        pendingDialog = create(localize("把<co=3c64c8><0></co>\n从车上移除",
                                gameState.cars[equippedItem[0]].name), "确定\t取消");
                        pendingDialog.dialogResult = 101;
                        return pushScreen(pendingDialog);
                    }
                    Vector vector = new Vector<>();
                    for (int j = 0; j < gameState.cars.length; j++) {
                        Car partInfo = gameState.cars[j];
                        // Kinds 0 and 1 are never offered. A part is also left out if another slot
                        // already holds it, or if another slot's part has the same item type and
                        // that item has flag 2.
                        if (partInfo.state != 1 && partInfo.state != 0) {
                            boolean flag = true;
                            for (int k = 0; k < slots.length && flag; k++) {
                                // The slot being edited is skipped, so its own part stays
                                // selectable.
                                if (slots[k][0] == -1 || k == this.cursor) {
                                    continue;
                                }
                                if (slots[k][0] == partInfo.id) {
                                    flag = false;
                                    continue;
                                }
                                Item item = gameState.cars[slots[k][0]].getEngine();
                                if (item.id == partInfo.typeIndex && item.hasFlag(2)) {
                                    flag = false;
                                }
                            }
                            if (flag) {
                                vector.addElement(new Integer(j));
                            }
                        }
                    }
                    // When the slot holds a part, a leading -1 entry lets the player clear it.
                    if (this.slots[this.cursor][0] != -1) {
                        vector.insertElementAt(new Integer(-1), 0);
                    }
                    if (vector.size() == 0) {
                        return pushScreen(fromName("没有可组装的\n部件"));
                    }
                    this.focusState = null;
                    this.pendingDialog = new ManagementScreen(32);
                    this.pendingDialog.ids = Game.toIntArray(vector);
                    this.pendingDialog.targetId = this.slots[this.cursor][0];
                    return pushScreen(pendingDialog);
                }
                if (this.cursor == this.slots.length) {
                    this.focusState = null;
                    this.pendingDialog = new ManagementScreen(50);
                    return pushScreen(pendingDialog);
                }
                int totalCost = 0;
                int partCount = 0;
                for (int k = 0; k < this.slots.length; k++) {
                    // Only pending slots are priced. Funds are checked before the empty-order
                    // check, and both come before the team check.
                    if (this.slots[k][1] == 1 && this.slots[k][0] != -1) {
                        partCount++;
                        totalCost += gameState.cars[this.slots[k][0]].price;
                    }
                }
                if (totalCost > 0 && gameState.progress.funds[0] < totalCost) {
                    return pushScreen(fromName("资金不足"));
                }
                if (partCount == 0) {
                    return true;
                }
                if (this.teamIndex == -1) {
                    return pushScreen(fromName("没有选择\n开发小组"));
                }
                this.pendingDialog = create(localize("支付<0>\n组装部件",
                        formatAmount("万円", totalCost)), "确定\t取消");
                this.pendingDialog.dialogResult = 100;
                return pushScreen(pendingDialog);
            }
            // Key 15 empties a pending slot directly, but an installed part must first be
            // confirmed for removal.
            if (Game.isPressed(15)) {
                Creature creature = gameState.creatures[this.targetId];
                if (this.cursor < slots.length) {
                    if (slots[cursor][1] == 0) {
                        int[] equippedItem = creature.equipment[this.cursor];
                        pendingDialog = create(localize("把<co=3c64c8><0></co>\n从车上移除",
                                gameState.cars[equippedItem[0]].name), "确定\t取消");
                        pendingDialog.dialogResult = 101;
                        return pushScreen(pendingDialog);
                    }
                    slots[cursor][0] = -1;
                }
            } else if (Game.isPressed(3)) {
                return popScreen();
            }
        } else if (this.kind == 28) { // 解除合约界面
            if (pendingDialog != null) {
                if (pendingDialog.selectedIndex == 0) {
                    Industry industry = gameState.industries[ids[cursor2]];
                    gameState.revokeIndustry(industry);
                    gameState.post(115, null, null);
                    return popScreen();
                }
                pendingDialog = null;
            }
            if (display.isHeld(Display.LEFT)) {
                cursor2 = (cursor2 - 1 + ids.length) % ids.length;
            }
            if (display.isHeld(Display.RIGHT)) {
                cursor2 = (cursor2 + 1 + ids.length) % ids.length;
            }
            if (display.isPressed(Display.OK)) {
                pendingDialog = create(localize("与<0>\n解除合约", gameState.industries[ids[cursor2]].title), "确定\t取消");
                return pushScreen(pendingDialog);
            }
            if (Game.isPressed(3)) {
                return popScreen();
            }
        } else if (this.kind == 19) {
            if (display.isHeld(Display.LEFT)) {
                this.cursor2 = (this.cursor2 - 1 + ids.length) % ids.length;
            } else if (display.isHeld(Display.RIGHT)) {
                this.cursor2 = (this.cursor2 + 1) % ids.length;
            }
            if (display.isPressed(Display.OK) || Game.isPressed(3)) {
                return popScreen();
            }
        } else if (kind == 21) {
            Cup cup = gameState.cups[gameState.progress.ints[24]];
            if (display.isHeld(Display.LEFT)) {
                cursor2 = (this.cursor2 - 1 + 2) % 2;
            } else if (display.isHeld(Display.RIGHT)) {
                cursor2 = (this.cursor2 + 1 + 2) % 2;
            }
            this.stepCursor(cup.standings.totals.length, 7);
            // Back closes the standings only in a frame without a confirm tap.
            if (!display.isPressed(Display.OK) && Game.isPressed(3)) {
                return popScreen();
            }
        } else if (this.kind == 29) {
            // The squad picker returns a squad index. The item's price (getValue) is spent; the item
            // is in research from then on (phase 2), so it is not offered or charged again.
            if (pendingDialog != null) {
                if (pendingDialog.selectedIndex != -1) {
                    int squadIndex = pendingDialog.selectedIndex;
                    Squad squad = gameState.squads[squadIndex];
                    Trainee item = gameState.trainees[ids[this.cursor]];
                    item.setPhase(2);
                    gameState.progress.ints[8] = squad.findTopMember();
                    gameState.post(145, item.name, null);

                    gameState.spendResearch(item.getValue());
                    squad.setMode(3, item.getDays());
                    squad.researchIndex = item.id;
                    gameState.refreshSquad(squadIndex);
                    // counts is indexed by item, and positive entries mark items whose selected
                    // flag is cleared on leaving.
                    for (int i = 0; i < counts.length; ++i) {
                        if (counts[i] > 0) {
                            gameState.trainees[i].finished = false;
                        }
                    }
                    return popScreen();
                }
                this.pendingDialog = null;
            }
            this.stepCursor(ids.length, 4);

            if (display.isPressed(Display.OK)) {
                Trainee item = gameState.trainees[ids[cursor]];
                // Research is checked only for a positive cost.
                if (item.getValue() > 0 && gameState.progress.ints[22] < item.getValue()) {
                    return pushScreen(fromName("研究数据不足"));
                }
                gameState.post(141, item.name, null);

                pendingDialog = new ManagementScreen(46);
                pendingDialog.researchTopic = item;
                return pushScreen(pendingDialog);
            }
            if (Game.isPressed(3)) {
                for (int i = 0; i < counts.length; ++i) {
                    if (counts[i] > 0) {
                        gameState.trainees[i].finished = false;
                    }
                }
                return popScreen();
            }
        } else if (kind == 32) {
            this.values[this.cursor2] = this.stepIndex(this.slots[this.cursor2].length, 5, this.values[this.cursor2]);
            int previous = this.cursor2;
            if (display.isHeld(Display.LEFT)) {
                this.cursor2 = (this.cursor2 - 1 + this.slots.length) % this.slots.length;
            } else if (display.isHeld(Display.RIGHT)) {
                this.cursor2 = (this.cursor2 + 1 + this.slots.length) % this.slots.length;
            }
            if (this.cursor2 != previous) {
                this.focusState[previous] = this.scrollOffset;
                this.scrollOffset = this.focusState[this.cursor2];
            }
            if (display.isPressed(Display.OK)) {
                // The chosen id is returned, which may be -1 when that entry is in the list.
                this.selectedIndex = this.slots[this.cursor2][this.values[this.cursor2]];
                return popScreen();
            }
            if (Game.isPressed(3)) {
                // -99 tells the caller the picker was cancelled, as opposed to choosing -1.
                this.selectedIndex = -99;
                return popScreen();
            }
        } else if (kind == 35) {
            // A child result of -1 means an action was carried out, so this screen closes with 0.
            // Any other result is the id the child was left on, and the matching row in the
            // current column gets selected.
            if (this.pendingDialog != null) {
                if (this.pendingDialog.selectedIndex == -1) {
                    this.selectedIndex = 0;
                    return popScreen();
                }
                int chosenId = this.pendingDialog.selectedIndex;
                for (int i = 0; i < this.slots[this.cursor2].length; i++) {
                    if (this.slots[this.cursor2][i] == chosenId) {
                        this.values[this.cursor2] = i;
                        this.ensureVisible(this.slots[this.cursor2].length, 6, this.values[this.cursor2]);
                        this.pendingDialog = null;
                        return true;
                    }
                }
                // If that id is not in the column, the dialog is dropped and input continues as
                // usual.
                this.pendingDialog = null;
            }
            this.values[this.cursor2] = this.stepIndex(this.slots[this.cursor2].length, 6, this.values[this.cursor2]);
            int previous = this.cursor2;
            if (display.isHeld(Display.LEFT)) {
                this.cursor2 = (this.cursor2 - 1 + this.slots.length) % this.slots.length;
            } else if (display.isHeld(Display.RIGHT)) {
                this.cursor2 = (this.cursor2 + 1 + this.slots.length) % this.slots.length;
            }
            if (this.cursor2 != previous) {
                this.focusState[previous] = this.scrollOffset;
                this.scrollOffset = this.focusState[this.cursor2];
            }
            if (display.isPressed(Display.OK)) {
                if (this.slots[this.cursor2].length > 0) {
                    this.pendingDialog = new ManagementScreen(36);
                    this.pendingDialog.ids = this.slots[this.cursor2];
                    this.pendingDialog.cursor2 = this.values[this.cursor2];
                    this.pendingDialog.teamIndex = this.teamIndex;
                    return pushScreen(pendingDialog);
                }
            } else if (Game.isPressed(3)) {
                this.selectedIndex = -99;
                return popScreen();
            }
        } else if (kind == 37) {
            // A child result of -1 closes this screen with 0. Otherwise the cursor is only
            // scrolled into view.
            if (this.pendingDialog != null) {
                if (this.pendingDialog.selectedIndex == -1) {
                    this.selectedIndex = 0;
                    return popScreen();
                }
                this.ensureVisible(this.ids.length, 6, this.cursor);
                this.pendingDialog = null;
                return true;
            }
            this.stepCursor(this.ids.length, 6);
            if (display.isPressed(Display.OK)) {
                if (this.ids.length > 0) {
                    this.pendingDialog = new ManagementScreen(38);
                    this.pendingDialog.ids = this.ids;
                    this.pendingDialog.cursor2 = this.cursor;
                    this.pendingDialog.teamIndex = this.teamIndex;
                    return pushScreen(pendingDialog);
                }
            } else if (Game.isPressed(3)) {
                this.selectedIndex = -99;
                return popScreen();
            }
        } else if (this.kind == 36) {
            // A successful assignment returns -1 so the parent closes too, and back returns the
            // highlighted id so the parent can reselect it.
            if (this.pendingDialog != null) {
                if (this.pendingDialog.selectedIndex != -1) {
                    Squad selectedSquad = gameState.squads[this.pendingDialog.selectedIndex];
                    Car partData = gameState.cars[this.ids[this.cursor2]];
                    int researchCost = partData.getNextStepValue();
                    gameState.spendResearch(researchCost);
                    selectedSquad.setMode(6, partData.getTimeValue());
                    selectedSquad.partIndex = partData.id;
                    gameState.refreshSquad(this.pendingDialog.selectedIndex);
                    gameState.progress.ints[8] = selectedSquad.findTopMember();
                    gameState.post(133, partData.name, null);
                    this.selectedIndex = -1;
                    return popScreen();
                }
                this.pendingDialog = null;
            }
            // The first visit logs event 212 and takes the whole frame.
            if (!gameState.hasFlag(212)) {
                gameState.post(212, null, null);
                return true;
            }

            if (display.isHeld(Display.LEFT)) {
                this.cursor2 = (this.cursor2 - 1 + this.ids.length) % this.ids.length;
            } else if (display.isHeld(Display.RIGHT)) {
                this.cursor2 = (this.cursor2 + 1 + this.ids.length) % this.ids.length;
            }
            boolean select = false;
            if (display.isPressed(Display.OK)) {
                select = true;
            } else {
                if (Game.isPressed(3)) {
                    this.selectedIndex = this.ids[this.cursor2];
                    return popScreen();
                }
            }
            if (select) {
                Car partData = gameState.cars[this.ids[this.cursor2]];
                // Research is offered only while progress is below capacity and indexOfPart
                // returns -1.
                if (partData.progress < partData.maxSteps && gameState.findModelImprovement(partData.id) == -1) {
                    int cost = partData.getNextStepValue();
                    if (cost > 0 && gameState.progress.ints[22] < cost) {
                        return pushScreen(fromName("研究数据不足"));
                    }
                    gameState.post(143, partData.name, null);
                    this.pendingDialog = new ManagementScreen(48);
                    this.pendingDialog.partToImprove = partData;
                    return pushScreen(pendingDialog);
                }
            }
        } else if (kind == 38) {
            if (this.pendingDialog != null) {
                if (this.pendingDialog.selectedIndex != -1) {
                    Squad squad = gameState.squads[this.pendingDialog.selectedIndex];
                    Part part = gameState.parts[this.ids[this.cursor2]];
                    int researchCost = part.getLevelEta(this.cursor);
                    gameState.spendResearch(researchCost);
                    squad.setMode(5, part.getRecoveryTime());
                    squad.modelIndex = part.id;
                    squad.statIndex = this.cursor;
                    gameState.refreshSquad(this.pendingDialog.selectedIndex);
                    gameState.progress.ints[8] = squad.findTopMember();
                    gameState.post(133, part.name, null);
                    this.selectedIndex = -1;
                    return popScreen();
                }
                this.pendingDialog = null;
            }
            // The first visit logs event 211 and takes the whole frame.
            if (!gameState.hasFlag(211)) {
                gameState.post(211, null, null);
                return true;
            }
            if (display.isHeld(Display.LEFT)) {
                this.cursor2 = (this.cursor2 - 1 + this.ids.length) % this.ids.length;
            } else if (display.isHeld(Display.RIGHT)) {
                this.cursor2 = (this.cursor2 + 1 + this.ids.length) % this.ids.length;
            }
            if (display.isHeld(Display.UP)) {
                this.cursor = (this.cursor - 1 + 4) % 4;
            } else if (display.isHeld(Display.DOWN)) {
                this.cursor = (this.cursor + 1 + 4) % 4;
            }
            if (display.isPressed(Display.OK) || Game.isPressed(1)) {
                Part part = gameState.parts[this.ids[this.cursor2]];
                if (part.progress[cursor] < part.period && gameState.indexOfTech(part.id) == -1) {
                    int cost = part.getLevelEta(this.cursor);
                    if (cost > 0 && gameState.progress.ints[22] < cost) {
                        return pushScreen(fromName("研究数据不足"));
                    }
                    gameState.post(143, part.name, null);
                    this.pendingDialog = new ManagementScreen(48);
                    this.pendingDialog.modelToImprove = part;
                    this.pendingDialog.targetId = cursor;
                    return pushScreen(pendingDialog);
                }
            } else if (Game.isPressed(3)) {
                this.selectedIndex = this.ids[this.cursor2];
                return popScreen();
            }
        } else if (this.kind == 46
                || this.kind == 47
                || this.kind == 48
                || this.kind == 50) {
            // Squad pickers. A child result of 0 returns the highlighted squad.
            if (this.pendingDialog != null) {
                if (this.pendingDialog.selectedIndex == 0) {
                    this.selectedIndex = this.cursor2;
                    return popScreen();
                }
                this.pendingDialog = null;
            }
            // The squad is read before the cursor moves, so a confirm applies its checks to the
            // squad highlighted at the start of this call.
            Squad squad = gameState.squads[this.cursor2];
            if (display.isHeld(Display.LEFT)) {
                this.cursor2 = (this.cursor2 - 1 + gameState.squads.length) % gameState.squads.length;
            } else if (display.isHeld(Display.RIGHT)) {
                this.cursor2 = (this.cursor2 + 1 + gameState.squads.length) % gameState.squads.length;
            }
            if (display.isPressed(Display.OK)) {
                if (squad.getMemberCount() == 0) {
                    return pushScreen(fromName("没有成员"));
                }
                // A busy squad logs event 144 and the picker stays open.
                if (squad.isBusy()) {
                    gameState.post(144, null, null);
                    return true;
                }
                if (this.kind == 46) {
                    this.selectedIndex = this.cursor2;
                    return popScreen();
                }
                if (this.kind == 47) {
                    this.selectedIndex = this.cursor2;
                    return popScreen();
                }
                if (this.kind == 50) {
                    this.selectedIndex = this.cursor2;
                    return popScreen();
                }
                if (this.kind == 48) {
                    this.selectedIndex = this.cursor2;
                    return popScreen();
                }
            } else if (Game.isPressed(3)) {
                return popScreen();
            }
        } else if (this.kind == 51) {
            if (display.isHeld(Display.LEFT)) {
                this.cursor2 = (this.cursor2 - 1 + this.ids.length) % this.ids.length;
            } else if (display.isHeld(Display.RIGHT)) {
                this.cursor2 = (this.cursor2 + 1 + this.ids.length) % this.ids.length;
            }
            Squad squad = gameState.squads[ids[this.cursor2]];
            if (display.isPressed(Display.OK)) {
                if (squad.getMemberCount() == 0) {
                    return pushScreen(fromName("没有成员"));
                }
                this.selectedIndex = ids[this.cursor2];
                return popScreen();
            }
            if (Game.isPressed(3)) {
                return popScreen();
            }
        } else {
            return handleInput2();
        }
        // Every branch that did not return still counts the frame as handled.
        return true;
    }

   private boolean handleInput2() {
      boolean handled = true;
      if (this.kind == 49) {
         if (display.isHeld(Display.LEFT)) {
            // Adding the length before the modulo keeps the index non-negative, because Java's %
            // keeps the sign of the left operand. With cursor2 at 0 and 5 squads this gives (0 - 1
            // + 5) % 5 = 4.
            this.cursor2 = (this.cursor2 - 1 + gameState.squads.length) % gameState.squads.length;
         } else if (display.isHeld(Display.RIGHT)) {
            this.cursor2 = (this.cursor2 + 1 + gameState.squads.length) % gameState.squads.length;
         }

         if (display.isPressed(Display.OK)) {
            selectedIndex = this.cursor2;
            return this.popScreen();
         }

         if (Game.isPressed(3)) {
            return this.popScreen();
         }
      } else if (this.kind == 52) {
         if (display.isHeld(Display.LEFT)) {
            this.cursor2 = (this.cursor2 - 1 + this.ids.length) % this.ids.length;
         } else if (display.isHeld(Display.RIGHT)) {
            this.cursor2 = (this.cursor2 + 1 + this.ids.length) % this.ids.length;
         }

         if (display.isPressed(Display.OK)) {
            // Unlike kind 49, this reports the id under the cursor rather than the cursor position
            // itself.
            selectedIndex = this.ids[this.cursor2];
            return this.popScreen();
         }

         if (Game.isPressed(3)) {
            return this.popScreen();
         }
      } else if (this.kind == 64) {
         // The progress counter only cycles 0..19 here.
         this.progress = (this.progress + 1) % 20;
         if (display.isHeld(Display.LEFT)) {
            this.cursor2 = (this.cursor2 - 1 + 2) % 2;
         }

         if (display.isHeld(Display.RIGHT)) {
            this.cursor2 = (this.cursor2 + 1) % 2;
         }

         if (Game.isPressed(3)) {
            return this.popScreen();
         }
      } else {
         if (this.kind == 66) {
            // Stage 0 reveals one value per frame for each selected industry: 1, income, then
            // maintenance. Setting progress to -10 after a row gives about a ten-frame pause
            // before the next row.
            if (this.cursor2 == 0) {
               ++this.progress;
               // The cursor starts at -1, so the reveal begins after more than 10 frames.
               if (this.cursor == -1 && this.progress > 10) {
                  ++this.cursor;
                  this.progress = 0;
                  this.teamIndex = 0;
               }

               if (this.cursor >= 0 && this.cursor < gameState.signedSponsors.size()) {
                  int industryId = ((Integer)gameState.signedSponsors.elementAt(this.cursor)).intValue();
                  Industry industry = gameState.industries[industryId];
                  int[] slot = this.slots[this.cursor];
                  if (this.progress > 0) {
                     if (this.teamIndex == 0) {
                        slot[this.teamIndex] = 1;
                        ++this.teamIndex;
                        this.progress = 0;
                     } else if (this.teamIndex == 1) {
                        slot[this.teamIndex] = industry.getIncome();
                        ++this.teamIndex;
                        this.progress = 0;
                     } else if (this.teamIndex == 2) {
                        slot[this.teamIndex] = industry.getMaintenance();
                        this.progress = -10;
                        this.teamIndex = 0;
                        ++this.cursor;
                     }
                  }
               } else if (this.cursor == gameState.signedSponsors.size()) {
                  // The row after the last industry holds the amount. It is filled after 2 frames,
                  // and the cursor moves on after 7.
                  if (this.progress > 1) {
                     this.slots[gameState.signedSponsors.size()][0] = this.amount;
                  }

                  if (this.progress > 6) {
                     this.progress = 0;
                     ++this.cursor;
                  }
               }

               // Input is accepted only once the cursor has moved past the last row of slots.
               if (this.cursor == this.slots.length && Game.isAnyPressed(3, Display.OK)) {
                  gameState.recordBalance(0, 1, this.amount);
                  gameState.earn(this.amount);
                  gameLoop.refresh();
                  this.cursor2 = 1;
                  this.progress = 0;

                  for(int i = 0; i < gameState.signedSponsors.size(); ++i) {
                     int industryId = ((Integer)gameState.signedSponsors.elementAt(i)).intValue();
                     Industry industry = gameState.industries[industryId];
                     this.animCounters[i][0] = 0;
                     // Each row is rebuilt to hold only the staff still to be moved into demand.
                     this.slots[i] = new int[1];
                     this.slots[i][0] = industry.staff;
                     // An industry already at its upgrade cost moves nothing. Its counter starts
                     // at 100, above the 30 needed, so it counts as done at once.
                     if (industry.demand >= industry.getUpgradeCost()) {
                        this.slots[i][0] = 0;
                        this.animCounters[i][0] = 100;
                     }

                     // Parking the cursor just below slots.length blocks confirmation until the
                     // transfer finishes.
                     this.cursor = this.slots.length - 1;
                  }
               }
            } else {
               ++this.progress;
               // The transfer starts only after more than 10 frames.
               if (this.progress > 10) {
                  int finished = 1;

                  for(int i = 0; i < gameState.signedSponsors.size(); ++i) {
                     if (this.slots[i][0] == 0) {
                        int[] counter = this.animCounters[i];
                        ++counter[0];
                        // A row with nothing left to move still holds the screen open until its
                        // counter passes 30 frames.
                        if (this.animCounters[i][0] < 30) {
                           finished = 0;
                        }
                     } else {
                        // Larger remainders are transferred in larger steps
                        int step = this.slots[i][0] < 10 ? 1 : (this.slots[i][0] < 50 ? 5 : (this.slots[i][0] < 100 ? 10 : (this.slots[i][0] < 200 ? 20 : (this.slots[i][0] < 300 ? 30 : (this.slots[i][0] < 400 ? 40 : 50)))));
                        step = Game.min(step, this.slots[i][0]);
                        int[] slot = this.slots[i];
                        slot[0] -= step;
                        Industry industry = gameState.industries[((Integer)gameState.signedSponsors.elementAt(i)).intValue()];
                        industry.demand = Game.min(step + industry.demand, industry.getUpgradeCost());
                        // Once demand reaches the upgrade cost, any remaining staff is dropped.
                        // The row then waits on its counter, which starts at 0.
                        if (industry.demand >= industry.getUpgradeCost()) {
                           this.slots[i][0] = 0;
                        }

                        // Any row still transferring keeps the screen from finishing.
                        finished = 0;
                     }
                  }

                  if (finished != 0) {
                     this.cursor = this.slots.length;
                  }
               }

               if (this.cursor == this.slots.length && Game.isAnyPressed(3, Display.OK)) {
                  for(int i = 0; i < gameState.signedSponsors.size(); ++i) {
                     int industryId = ((Integer)gameState.signedSponsors.elementAt(i)).intValue();
                     Industry industry = gameState.industries[industryId];
                     // Staff is cleared for every selected industry, including any remainder
                     // dropped above.
                     industry.staff = 0;
                  }

                  int shown = 0;

                  for(int i = 0; i < gameState.signedSponsors.size(); ++i) {
                     int industryId = ((Integer)gameState.signedSponsors.elementAt(i)).intValue();
                     Industry industry = gameState.industries[industryId];
                     // Only industries that have reached their cost and are not yet enabled are
                     // announced. Setting enabled afterwards means each one is announced only
                     // once.
                     if (industry.demand >= industry.getUpgradeCost() && !industry.enabled) {
                        // This value is written before canAfford is checked, and that order is
                        // kept.
                        gameState.progress.ints[8] = industry.baseValue;
                        if (gameState.checkConditions(industry.growth)) {
                           // Messages are stacked 60 apart, so the first sits at 20 and the second
                           // at 80.
                           gameState.applyRewards(industry.decay, industry.title + "\t" + industry.iconName, null, shown * 60 + 20);
                        } else {
                           gameState.applyRewards(industry.bonus, industry.title + "\t" + industry.iconName, null, shown * 60 + 20);
                        }

                        industry.enabled = true;
                        ++shown;
                     }
                  }

                  return this.popScreen();
               }
            }
         } else {
            if (this.kind != 68 && this.kind != 69) {
               if (this.kind != 70 && this.kind != 71) {
                  if (this.kind == 72) {
                     // Each entry waits more than 75 frames before it can be confirmed, and the
                     // sound plays at frame 40.
                     ++this.progress;
                     if (this.progress > 75) {
                        this.phase = 1;
                        gameLoop.refresh();
                        if (display.isPressed(Display.OK) && this.listItems.size() > 0) {
                           int[] entry = (int[])this.listItems.firstElement();
                           // A first field of 0 means the second field indexes facilities;
                           // anything else means it indexes cars.
                           if (entry[0] == 0) {
                              gameState.parts[entry[1]].timer = 0;
                           } else {
                              gameState.cars[entry[1]].bonus = 0;
                           }

                           // listItems and entries are removed in step, so the two must stay
                           // parallel.
                           this.listItems.removeElementAt(0);
                           this.entries.removeElementAt(0);
                           this.phase = 0;
                           this.progress = 0;
                           if (this.listItems.size() == 0) {
                              return this.popScreen();
                           }
                        }
                     }

                     if (this.progress == 40) {
                        gameState.playSound(7);
                     }
                  } else if (this.kind == 73) {
                     ++this.progress;
                     if (this.progress > 90) {
                        this.phase = 1;
                        gameLoop.refresh();
                        if (display.isPressed(Display.OK)) {
                           gameState.addResearch(this.teamIndex);
                           gameState.removeCar(this.targetId);
                           return this.popScreen();
                        }
                     }
                  } else if (this.kind == 76) {
                     // A dialog result is read on the first frame after the dialog returns. Option
                     // 0 buys; any other option just dismisses it.
                     if (this.pendingDialog != null) {
                        if (this.pendingDialog.selectedIndex == 0) {
                           int price = Game.prices[this.ids[this.cursor2]];
                           gameState.recordBalance(1, 4, price);
                           gameState.spend(price);
                           Creature creature = gameState.creatures[this.targetId];
                           creature.color = this.ids[this.cursor2];
                           gameState.post(226, null, null);
                           // If a racer exists for the creature, it is updated to match the new
                           // value.
                           Racer racer = gameState.findRacer(creature);
                           if (racer != null) {
                              racer.color = creature.color;
                           }

                           return this.popScreen();
                        }

                        this.pendingDialog = null;
                     }

                     if (display.isHeld(Display.LEFT)) {
                        this.cursor2 = (this.cursor2 - 1 + this.ids.length) % this.ids.length;
                     } else if (display.isHeld(Display.RIGHT)) {
                        this.cursor2 = (this.cursor2 + 1 + this.ids.length) % this.ids.length;
                     }

                     if (display.isPressed(Display.OK)) {
                        Creature creature = gameState.creatures[this.targetId];
                        int price = Game.prices[this.ids[this.cursor2]];
                        // Picking the current value leaves without any charge.
                        if (this.ids[this.cursor2] == creature.color) {
                           return this.popScreen();
                        }

                        if (gameState.progress.funds[0] < price) {
                           return this.pushScreen(fromName("\u8d44\u91d1\u4e0d\u8db3"));
                        }

                        this.pendingDialog = create(localize("\u652f\u4ed8<0>\n\u6539\u53d8\u989c\u8272", formatAmount("\u4e07\u5186", price)), "\u786e\u5b9a\t\u53d6\u6d88");
                        return this.pushScreen(this.pendingDialog);
                     }

                     if (Game.isPressed(3)) {
                        return this.popScreen();
                     }
                  }
               } else {
                  ++this.progress;
                  if (this.progress > 75) {
                     this.phase = 1;
                     gameLoop.refresh();
                     if (display.isPressed(Display.OK)) {
                        // Only kind 71 clears a demand, using budget as the facility index.
                        if (this.kind == 71) {
                           gameState.parts[this.budget].timer = 0;
                        }

                        return this.popScreen();
                     }
                  }

                  // For kinds 70 and 71 the sound plays at frame 24, and confirmation opens after
                  // frame 75.
                  if (this.progress == 24) {
                     gameState.playSound(7);
                  }
               }
            } else {
               Creature creature = gameState.squads[this.targetId].target;
               // frameCounter is never reset here, so the 10-frame delay applies only once per
               // screen.
               ++this.frameCounter;
               if (this.frameCounter < 10) {
                  return handled;
               }

               if (this.kind == 68) {
                  // This maps cursor 0..2 to the baseStat indices 0..2, so ids must hold no more
                  // than 3 entries.
                  int[] statIndices = new int[3];
                  statIndices[1] = 1;
                  statIndices[2] = 2;
                  if (this.cursor < this.ids.length) {
                     int goal = creature.baseStat[statIndices[this.cursor]];
                     // The counter moves toward its goal and advances only when it matches
                     // exactly. With a goal of 100 and a current value of 40, 60 / 5 = 12 is
                     // passed to Game.limitStep.
                     if (goal != this.ids[this.cursor]) {
                        int[] counts = this.ids;
                        int index = this.cursor;
                        int current = counts[index];
                        counts[index] = Game.limitStep((goal - this.ids[this.cursor]) / 5, 1) + current;
                     } else {
                        ++this.cursor;
                     }
                  }

                  if (this.cursor >= this.ids.length) {
                     ++this.progress;
                     gameLoop.refresh();
                     if (display.isPressed(Display.OK)) {
                        Part model = creature.getModel();

                        for(int i = 0; i < this.ids.length; ++i) {
                           // Stored counters are only ever raised, never lowered.
                           if (model.counters[i] < this.ids[i]) {
                              model.counters[i] = this.ids[i];
                           }
                        }

                        // Integer percentage, so values[1] must be nonzero. For example, 57 * 100
                        // / 50 = 114, which queues event 172.
                        int percent = this.values[0] * 100 / this.values[1];
                        if (percent >= 100) {
                           this.hoverIndex = 5;
                        } else {
                           this.hoverIndex = 6;
                        }

                        // Below 85 queues 175, 85..99 queues 174, exactly 100 queues 173, 101..115
                        // queues 172, and above 115 queues 171.
                        if (percent < 85) {
                           gameState.post(175, null, null);
                        } else if (percent < 100) {
                           gameState.post(174, null, null);
                        } else if (percent == 100) {
                           gameState.post(173, null, null);
                        } else if (percent <= 115) {
                           gameState.post(172, null, null);
                        } else {
                           gameState.post(171, null, null);
                        }

                        return this.popScreen();
                     }
                  }
               } else {
                  if (this.cursor < this.ids.length) {
                     // focusState maps each row to an equipment entry. Field 3 of that entry is
                     // the goal, and field 0 is the car index.
                     int goal = creature.equipment[this.focusState[this.cursor]][3];
                     if (goal != this.ids[this.cursor]) {
                        int[] counts = this.ids;
                        int index = this.cursor;
                        int current = counts[index];
                        counts[index] = Game.limitStep((goal - this.ids[this.cursor]) / 5, 1) + current;
                     } else {
                        ++this.cursor;
                     }
                  }

                  if (this.cursor >= this.ids.length) {
                     ++this.progress;
                     gameLoop.refresh();
                     if (display.isPressed(Display.OK)) {
                        for(int i = 0; i < this.ids.length; ++i) {
                           Car equippedCar = gameState.cars[creature.equipment[this.focusState[i]][0]];
                           if (equippedCar.counter < this.ids[i]) {
                              equippedCar.counter = this.ids[i];
                           }
                        }

                        int percent = this.values[0] * 100 / this.values[1];
                        if (percent >= 100) {
                           this.hoverIndex = 5;
                        } else {
                           this.hoverIndex = 6;
                        }

                        if (percent < 85) {
                           gameState.post(175, null, null);
                        } else if (percent < 100) {
                           gameState.post(174, null, null);
                        } else if (percent == 100) {
                           gameState.post(173, null, null);
                        } else if (percent <= 115) {
                           gameState.post(172, null, null);
                        } else {
                           gameState.post(171, null, null);
                        }

                        return this.popScreen();
                     }
                  }
               }
            }
         }
      }

      return handled;
   }

   private int[] pollSelection() {
      int[] selection = null;
      ++this.progress;
      // Progress is capped at 3.
      if (this.progress > 3) {
         this.progress = 3;
      }

      gameLoop.refresh();
      if (display.isHeld(Display.UP)) {
         this.cursor = (this.cursor + this.choices.length - 1) % this.choices.length;
      }

      if (display.isHeld(Display.DOWN)) {
         this.cursor = (this.cursor + 1) % this.choices.length;
      }

      // Side keys also confirm or cancel when shown from a kind 2 screen
      boolean sideKeys;
      if (this.kind == 2) {
         sideKeys = true;
      } else {
         int index = gameLoop.indexOf(this);
         if (index > 0) {
            Form previous = gameLoop.getForm(index - 1);
            // A scene of type 5 is taken to be a ManagementScreen, and the cast relies on that.
            if (previous.screenId == 5 && ((ManagementScreen)previous).kind == 2) {
               sideKeys = true;
            } else {
               sideKeys = false;
            }
         } else {
            sideKeys = false;
         }
      }

      if (display.isPressed(Display.OK) || sideKeys && display.isPressed(Display.RIGHT)) {
         this.progress = 3;
         gameLoop.refresh();
         // The method returns null unless confirmation happened this frame. Cancelling sets
         // selectedIndex to -1 and also returns null.
         selection = this.choices[this.cursor];
      } else if (Game.isPressed(3) || sideKeys && display.isPressed(Display.LEFT)) {
         selectedIndex = -1;
         this.popScreen();
      }

      return selection;
   }

   private void updateIcons() {
      int firstIcon = formTable[this.kind][0];
      int secondIcon = formTable[this.kind][1];
      if (this.kind == 54 && gameState.creatures[this.cursor2] != null) {
         firstIcon = 16;
      }

      if (this.kind == 41 && this.phase != 0) {
         secondIcon = 0;
         firstIcon = 0;
      }

      // This needs slots present and the cursor inside it before the row can be read.
      if (this.kind == 67 && this.slots != null && this.cursor < this.slots.length && this.slots[this.cursor][0] != -1) {
         firstIcon = 15;
      }

      if (this.kind == 65) {
         Driver driver = gameState.drivers[this.car.carIndex];
         if (this.cursor2 == 4) {
            secondIcon = 0;
         }

         // While the driver has an active course, the first icon changes for positions 0..2, and
         // for position 3 only during its first 10 frames.
         if (driver.activeCourse != -1 && (this.cursor2 < 3 || this.cursor2 == 3 && this.progress < 10)) {
            firstIcon = 20;
         }
      }

      this.softKeys = new int[] {firstIcon, secondIcon};
   }

   @Override
   public final int getSetting(int key, int value) {
      // The upper bits select the value, the lower bits are ignored
      int group = key & 0xffff0000;
      switch (group) {
         case 131072:
            return this.cursor;
         case 262144:
            return this.scrollOffset;
         case 786432:
            return this.ids[0];
         case 851968:
            return this.ids[1];
         case 917504:
            return this.amount;
         case 1114112:
            return this.values[this.cursor2];
         default:
            // The masked group is passed to super, not the original key.
            return super.getSetting(group, value);
      }
   }

   @Override
   public final void paint(Graphics graphics) {
      super.paint(graphics);
      int x = this.originX;
      int y = this.offsetY;
      // Center the 240x240 layout on larger displays
      if (ScreenMetrics.width() > 240 || ScreenMetrics.height() > 240) {
         int rootType = gameLoop.getForm(0).screenId;
         if (rootType != 2 && rootType != 3 || !this.hasFlag()) {
            // On a 480x320 display this offsets the layout by 120 and 40. It is skipped when the
            // root scene is of type 2 or 3 and hasFlag is true.
            x += (ScreenMetrics.width() - 240) / 2;
            y += (ScreenMetrics.height() - 240) / 2;
         }
      }

      graphics.translate(x, y);

      try {
         this.drawContent(graphics);
      } finally {
         graphics.translate(0, 0);
      }

   }

	/** Prepares the state of the screen selected by {@code kind}. */
	@Override
	public final boolean init() {
		super.init();
		display.reset();
		hoverIndex = -1;
		progress = 0;
		new Vector();
		resetItems();
		if (kind == 2) {
			choices = null;
			boolean showSign = true;
			// The sign entry is disabled only when flag bit 1 is unset, values[23] is -1, and no
			// unlocked, unfinished type-0 cup remains.
			if (!Bits.isSet(gameState.progress.ints[6], 1)) {
				if (gameState.progress.ints[23] == -1) {
					int cup = 0;
					int i = 0;
					while (i < gameState.cups.length) {
						Cup cups = gameState.cups[i];
						if (cups.state == 1 && cups.cooldown == 0 && cups.mode == 0) {
							cup++;
						}
						i++;
					}
					if (cup == 0) {
						showSign = false;
					}
				}
			}
			boolean hasTrainee = false;
			for (int i = 0; i < gameState.trainees.length; i++) {
				if (gameState.trainees[i].phase == 1) {
					hasTrainee = true;
					break;
				}
			}
			addPair(18, showSign ? 1 : 0);
			addPair(19, 1);
			// These two entries exist only when flag bit 8 is set. Entry 11 is enabled only when
			// some trainee has state 1 and is ready.
			if (Bits.isSet(gameState.progress.ints[6], 8)) {
				addPair(11, hasTrainee ? 1 : 0);
				addPair(41, 1);
			}
			addPair(20, 1);
			addPair(12, 1);
			addPair(0, 1);
			teamIndex = 0;
		} else if (kind == 5) {
			choices = null;
			addPair(2, 1);
			addPair(3, 1);
			addPair(30, 1);
		} else if (kind == 6) {
			if (Bits.isSet(gameState.progress.ints[6], 2)) {
				addPair(17, 1);
			}
			addPair(38, 1);
			addPair(31, 1);
			addPair(32, 1);
		} else if (kind == 7) {
			addPair(33, 1);
			addPair(23, 1);
		} else if (kind == 59) {
			addPair(28, 1);
			addPair(29, gameState.squads.length <= 1 ? 0 : 1);
		} else if (kind == 4) {
			addPair(1, 1);
			addPair(2, 1);
			addPair(3, 1);
			addPair(4, 1);
			addPair(5, 1);
		} else {
			if (kind == 45) {
				int membersFound = 0;
				boolean anyFound = false;
				int i = 0;
				for (; i < gameState.squads.length; i++) {
					Squad team = gameState.squads[i];
					if (team.activeId != -1) {
						anyFound = true;
					}
					if (team.members.size() > 0) {
						membersFound = 1;
						anyFound = true;
					}
				}
				addPair(36, membersFound != 0 ? 1 : 0);
				addPair(25, 1);
				addPair(28, anyFound ? 1 : 0);
				return true;
			}
			if (kind == 63) {
				int normalCount = 0;
				int specialCount = 0;
				for (int i = 0; i < gameState.cups.length; i++) {
					Cup cups = gameState.cups[i];
					if (cups.state == 1 && cups.cooldown == 0) {
						if (cups.mode == 1) {
							specialCount++;
							continue;
						}
						normalCount++;
					}
				}
				// Entries 39 and 40 are offered only while their slots (values[24] and values[23])
				// are -1, and are enabled only when a matching cup is open. Entries 15 and 16
				// appear once a slot is filled.
				if (gameState.progress.ints[24] == -1) {
					if (Bits.isSet(gameState.progress.ints[6], 1)) {
						addPair(39, specialCount > 0 ? 1 : 0);
					}
				}
				if (gameState.progress.ints[23] == -1) {
					addPair(40, normalCount > 0 ? 1 : 0);
				}
				if (gameState.progress.ints[24] != -1 || gameState.progress.ints[23] != -1) {
					addPair(15, 1);
				}
				if (gameState.progress.ints[24] != -1) {
					addPair(16, 1);
				}
				return true;
			}
			if (kind == 78) {
				for (int i = 0; i < ids.length; i++) {
					Racer driverSquad = new Racer(1, ids[i] + 1000);
					driverSquad.color = targetId;
					gameState.racers.addElement(driverSquad);
				}
				gameState.setRacers(gameState.racers);
				return true;
			}
			if (kind == 35) {
				Vector found = new Vector();
				for (int i = 0; i < gameState.cars.length; i++) {
					if (gameState.cars[i].state == 2) {
						found.addElement(new Integer(i));
					}
				}
				int[] sorted = Game.toIntArray(found);
				for (int i = 0; i < sorted.length - 1; i++) {
					for (int j = sorted.length - 1; j > i; j--) {
						// Bubble sort, ascending by category*1000 - rank. This puts lower
						// categories first and higher ranks first within a category, an ordering
						// that holds only while rank stays below 1000. Example: category 0 rank 3
						// gives -3, which comes before category 1 rank 5, which gives 995.
						if (gameState.cars[sorted[j - 1]].typeIndex * 1000 - gameState.cars[sorted[j - 1]].rating > gameState.cars[sorted[j + 0]].typeIndex * 1000 - gameState.cars[sorted[j + 0]].rating) {
							int s = sorted[j];
							sorted[j] = sorted[j - 1];
							sorted[j - 1] = s;
						}
					}
				}
				Vector groups = new Vector();
				Vector groupIds = new Vector();
				for (int i = 0; i < gameState.items.length; i++) {
					Vector members = new Vector();
					for (int j = 0; j < sorted.length; j++) {
						if (gameState.cars[sorted[j]].typeIndex == i) {
							members.addElement(new Integer(sorted[j]));
						}
					}
					if (members.size() > 0) {
						groupIds.addElement(new Integer(i));
						groups.addElement(Game.toIntArray(members));
					}
				}
				// Row 0 is filled below with every grouped car, in sorted order. Rows 1.. are per
				// category, with ids holding the category numbers and -1 for the combined row.
				slots = new int[groups.size() + 1][];
				ids = new int[slots.length];
				ids[0] = -1;
				for (int i = 0; i < groups.size(); i++) {
					ids[i + 1] = ((Integer) groupIds.elementAt(i)).intValue();
					slots[i + 1] = ((int[]) groups.elementAt(i));
				}
				Vector all = new Vector();
				for (int i = 1; i < slots.length; i++) {
					for (int j = 0; j < slots[i].length; j++) {
						all.addElement(new Integer(slots[i][j]));
					}
				}
				slots[0] = Game.toIntArray(all);
				values = new int[slots.length];
				focusState = new int[slots.length];
				return true;
			}
			if (kind == 37) {
				Vector found = new Vector();
				for (int i = 0; i < gameState.parts.length; i++) {
					if (gameState.parts[i].state == 1) {
						found.addElement(new Integer(i));
					}
				}
				ids = Game.toIntArray(found);
				for (int i = 0; i < ids.length - 1; i++) {
					for (int j = ids.length - 1; j > i; j--) {
						if ((-gameState.parts[ids[j - 1]].rank) > (-gameState.parts[ids[j]].rank)) {
							int s = ids[j];
							ids[j] = ids[j - 1];
							ids[j - 1] = s;
						}
					}
				}
				return true;
			}
			if (kind == 19) {
				Cup cups = gameState.cups[targetId];
				// Logos are loaded only when dirty is false. ids must already index this cup's
				// entrants.
				if (!dirty) {
					photos = new Image[ids.length];
					for (int i = 0; i < ids.length; i++) {
						Team team = gameState.teams[cups.roundTable[ids[i]][0]];
						photos[i] = Image.create(gameState.courseImages[cups.roundTable[ids[i]][0]]);
					}
				}
			} else {
				if (kind == 41) {
					Vector found = new Vector();
					for (int i = 0; i < gameState.coaches.length; i++) {
						if (gameState.coaches[i].phase == 1) {
							found.addElement(new Integer(i));
						}
					}
					int count1 = found.size();
					// Pads the list with -1 up to a multiple of five so every row of five is full.
					// Example: 7 goods get 3 padding entries, giving 10 ids and 2 rows. No goods
					// gives 0 rows.
					int padded = (count1 + 5 - 1) / 5 * 5;
					for (int i = 0; i < padded - count1; i++) {
						found.addElement(new Integer(-1));
					}
					ids = Game.toIntArray(found);
					pageCount = (ids.length + 5 - 1) / 5;
					return true;
				}
				if (kind == 66) {
					int[] widths1 = new int[2];
					widths1[0] = gameState.signedSponsors.size() + 1;
					widths1[1] = 3;
					slots = ((int[][]) Array.newInstance(Integer.TYPE, widths1));
					for (int i = 0; i < slots.length; i++) {
						for (int j = 0; j < slots[i].length; j++) {
							slots[i][j] = -1;
						}
					}

					int[] widths1w = new int[2];
					widths1w[0] = gameState.signedSponsors.size() + 1;
					widths1w[1] = 3;
					animCounters = ((int[][]) Array.newInstance(Integer.TYPE, widths1w));
					amount = 0;
					cursor = -1;
					// amount totals getValue() over the industries listed in industryIds.
					for (int i = 0; i < gameState.signedSponsors.size(); i++) {
						int creatureKey = ((Integer) gameState.signedSponsors.elementAt(i)).intValue();
						Industry creatureBonus = gameState.industries[creatureKey];
						amount += creatureBonus.getTotal();
					}
					return true;
				}
				if (kind == 39 || kind == 40) {
					counts = new int[gameState.cups.length];
					if (!gameState.hasFlag(207)) {
						gameState.post(207, null, null);
					}
					if (kind == 39) {
						photos = new Image[ids.length];
						for (int i = 0; i < ids.length; i++) {
							Team team = gameState.teams[gameState.cups[ids[i]].roundTable[0][0]];
							photos[i] = Image.create(gameState.courseImages[gameState.cups[ids[i]].roundTable[0][0]]);
						}
					}
				} else if (kind == 73) {
					sheets = new TileSet[3];
					imageIds = new int[] { 2 };
					loadImage(0);
					teamIndex = gameState.creatures[targetId].getAnalysisValue();
					// The training limit is raised to at least 1.
					if (teamIndex <= 0) {
						teamIndex = 1;
					}
					Vector found = new Vector();
					for (int i = 0; i < gameState.squads.length; i++) {
						Squad sq = gameState.squads[i];
						if (sq.activeId != -1) {
							found.addElement(new Integer(sq.activeId));
						}
						for (int j = 0; j < sq.members.size(); j++) {
							found.addElement(sq.members.elementAt(j));
						}
					}
					ids = Game.toIntArray(found);
					// Candidates are every squad leader and member, sorted by stats[10] in
					// descending order.
					for (int i = 0; i < ids.length - 1; i++) {
						for (int j = ids.length - 1; j > i; j--) {
							if (gameState.drivers[ids[j - 1]].stats[10] < gameState.drivers[ids[j]].stats[10]) {
								int s = ids[j];
								ids[j] = ids[j - 1];
								ids[j - 1] = s;
							}
						}
					}
					return true;
				} else if (kind == 10) {
					// Text Panel
					textPanel = new TextPanel();
					textPanel.setSize(146f, 124f);
					textPanel.setMargin(6);
					textPanel.setColor(Graphics.rgb(30, 30, 30));
					textPanel.setText(gameState.manualLines[cursor2]);
					textPanel.layout();
					if (gameState.mainForm != null) {
						// Takes a copy of the racer list before the player's racer is appended
						// below.
						savedRacers = new Vector();
						for (int i = 0; i < gameState.racers.size(); i++) {
							savedRacers.addElement(gameState.racers.elementAt(i));
						}
						Racer player = new Racer(1, 1006);
						player.color = gameState.progress.ints[15];
						gameState.racers.addElement(player);
						gameState.setRacers(gameState.racers);
						return true;
					}
				} else if (kind == 9) {
					teamIndex = gameState.progress.ints[9];
					changedStatCount = gameState.progress.ints[15];
				} else if (kind == 11) {
					initTitle("保存游戏中", "");
				} else if (kind == 12) {
					// nothing to prepare
				} else if (kind == 76) {
					Vector found = new Vector();
					for (int i = 0; i < Game.colorNames.length; i++) {
						found.addElement(new Integer(i));
					}
					ids = Game.toIntArray(found);
					Creature creature = gameState.creatures[targetId];
					for (int i = 0; i < ids.length; i++) {
						if (ids[i] == creature.color) {
							cursor2 = i;
							break;
						}
					}
					for (int i = 0; i < ids.length; i++) {
						Racer player = new Racer(1, creature.modelIndex + 1000);
						player.color = ids[i];
						gameState.racers.addElement(player);
					}
					gameState.setRacers(gameState.racers);
					return true;
				} else if (kind == 65) {
					Cup cup = gameState.cups[gameState.progress.ints[25]];
					Driver driver = gameState.drivers[car.carIndex];
					Creature creature = car.stats;
					int ability = creature.getStat(9);
					int[] statIndexes = new int[] { 0, 2, 4 };
					slots = new int[3][2];
					ids = new int[3];
					bonusValues = new int[ids.length];
					for (int i = 0; i < ids.length; i++) {
						// Halves the driver stat, then halves the part above 30 and again the part
						// above 60. Example: stat 240 gives level 120, then (120-30)/2+30 = 75,
						// then (75-60)/2+60 = 67.
						int level = driver.stats[statIndexes[i]] / 2;
						if (level > 30) {
							level = (level - 30) / 2 + 30;
						}
						if (level > 60) {
							level = (level - 60) / 2 + 60;
						}
						// The lower bound is (ability+80)% of level, and the upper is 120% of
						// level plus another 10% for drivers under 60. Example: ability 20, level
						// 50 gives lower 50 and upper 60*110/100 = 66. After adding ability/2 (10)
						// to both, the range is 60..76.
						slots[i][0] = (ability + 80) * level / 100;
						slots[i][1] = level * 120 / 100;
						if (driver.age < 60) {
							slots[i][1] = slots[i][1] * (100 + 10) / 100;
						} else if (driver.age < 30) {
							slots[i][1] = slots[i][1] * (100 + 0) / 100;
						}
						// Keeps the lower bound strictly below the upper so every range has a
						// positive width before both are shifted by the same amount.
						if (slots[i][0] >= slots[i][1]) {
							slots[i][0] = slots[i][1] - 1;
						}
						slots[i][0] += ability / 2;
						slots[i][1] += ability / 2;
					}
					// Draws the three training results up to 100 times. values[35] counts
					// consecutive phase-0 (lowest) outcomes and resets on any better one. For
					// drivers under 60 the first draw always stands. For drivers aged 60 or over,
					// a draw is rerolled while the streak exceeds one, so a second low result in a
					// row is redrawn until a better one appears or the 100 tries run out.
					for (int k = 0; k < 100; k++) {
						for (int i = 0; i < ids.length; i++) {
							ids[i] = slots[i][0] + Game.random(slots[i][1] - slots[i][0]);
						}
						int average = 0;
						for (int i = 0; i < slots.length; i++) {
							// Converts each draw to its percentage position inside its own range,
							// then averages them. Example: range 10..30 and draw 25 give
							// (25-10)*100/20 = 75. The upper bound is kept at least one above the
							// lower, so the divisor is never zero.
							average += (ids[i] - slots[i][0]) * 100 / (slots[i][1] - slots[i][0]);
						}
						// Buckets the average into phases: below 30 is 0, below 65 is 1, below 95
						// is 2, otherwise 3.
						average /= slots.length;
						if (average < 30) {
							phase = 0;
						} else if (average < 65) {
							phase = 1;
						} else if (average < 95) {
							phase = 2;
						} else {
							phase = 3;
						}
						if (phase == 0) {
							gameState.progress.ints[35]++;
						} else {
							gameState.progress.ints[35] = 0;
						}
						if (gameState.progress.ints[35] <= 1 || driver.age < 60) {
							break;
						}
					}
					creature.bonus[0] = ids[0];
					creature.bonus[1] = ids[1];
					creature.bonus[2] = ids[2];
					car.power = car.computeSpeed(false);
					selectedIndex = Team.computeStrength(cup, 0, creature, true);
					budget = 40;
					cursor2 = 0;
					focusState = new int[ids.length];
					if (driver.activeCourse != -1) {
						amount = 1;
					}
					if (!gameState.hasFlag(208)) {
						gameState.post(208, driver.name, null);
					}
					return true;
				} else if (kind == 14) {
					long[] vals = new long[11];
					scoreLabels = new String[vals.length];
					scoreTargets = new long[vals.length];
					shownScores = new long[vals.length];
					vals[0] += gameState.progress.funds[0];
					vals[1] += gameState.progress.ints[22];
					vals[9] += gameState.progress.ints[50];
					long[] sums = vals;
					for (int i = 0; i < gameState.cups.length; i++) {
						Cup cup = gameState.cups[i];
						if (cup.bestPlace == 0) {
							if (cup.mode == 0) {
								sums[2] += 1;
							}
							if (cup.mode == 1) {
								sums[3] += 1;
							}
						}
					}
					for (int i = 0; i < gameState.parts.length; i++) {
						Part part = gameState.parts[i];
						if (part.state == 1) {
							sums[5] += 1;
							for (int j = 0; j < part.progress.length; j++) {
								sums[7] += part.progress[j];
							}
						}
					}
					for (int i = 0; i < gameState.cars.length; i++) {
						Car car = gameState.cars[i];
						if (car.state == 2) {
							sums[6] += 1;
							sums[7] += car.progress;
						}
					}
					for (int i = 0; i < gameState.industries.length; i++) {
						if (gameState.industries[i].state == 2) {
							sums[8] += 1;
						}
					}
					// Scales each raw total by its percentage from scorePercents. The totals are
					// longs, so large counts do not overflow int here.
					for (int i = 0; i < sums.length; i++) {
						scoreTargets[i] = sums[i] * scorePercents[i] / 100;
					}
					// Soft caps for entries 0 and 9. Each threshold passed halves the excess, and
					// the steps apply in turn to the already reduced value. Example: 80000 becomes
					// 30000+50000/2 = 55000, which is below 60000, so it stays there.
					int max[] = new int[] { 30000, 60000, 100000, 150000, 200000 };
					int index[] = new int[] { 0, 9 };
					for (int i = 0; i < index.length; i++) {
						int idx = index[i];
						for (int j = 0; j < max.length; j++) {
							if (scoreTargets[idx] > max[j]) {
								scoreTargets[idx] = max[j] + (scoreTargets[idx] - max[j]) / 2;
							}
						}
					}
					// Entry 4 (subtotal) becomes the sum of the scaled values 0 to 3, and entry 10 (total)
					// the subtotal plus values 5 to 9. sums and vals
					// are the same array.
					for (int i = 0; i < roundEnds[0] - 1; i++) {
						sums[4] += scoreTargets[i];
					}
					scoreTargets[4] = sums[4];
					for (int i = roundEnds[0] - 1; i < roundEnds[1] - 1; i++) {
						sums[10] += scoreTargets[i];
					}
					scoreTargets[10] = sums[10];
					// The labels show the raw totals in sums, not the scaled scoreTargets.
					// statLabels needs at least 11 entries.
					for (int i = 0; i < scoreTargets.length; i++) {
						scoreLabels[i] = StringUtils.replace(statLabels[i], "<0>", formatNumber(sums[i]));
					}
					return true;
				} else if (kind == 8) {
					sheets = new TileSet[3];
					loadImage(0);
				} else if (kind == 17) {
					addPair(6, 1);
					addPair(7, 1);
					addPair(8, 1);
				} else if (kind == 18) {
					// One preview car per paint colour (teamIndex picks one); the kind-78 picker rebuilds
					// them for an inherited model.
					if (listItems == null) {
						listItems = new Vector();
						for (int i = 0; i < Game.colorNames.length; i++) {
							Racer preview = new Racer(1, 1000);
							preview.color = i;
							listItems.addElement(preview);
						}
					}
					if (teamName == null) {
						teamName = "";
					}
					boolean hasOffer = false;
					for (int i = 0; i < gameState.partHistory.length; i++) {
						if (gameState.partHistory[i][0] == 1) {
							hasOffer = true;
							break;
						}
					}
					// Phase 1 is used only when a signing offer is pending. ids holds the first
					// pending signing offer and the first pending sponsor offer, or -1 for either.
					if (hasOffer) {
						phase = 1;
						ids = new int[2];
						ids[0] = -1;
						for (int i = 0; i < gameState.partHistory.length; i++) {
							if (gameState.partHistory[i][0] == 1) {
								ids[0] = i;
								break;
							}
						}
						ids[1] = -1;
						for (int i = 0; i < gameState.partDataHistory.length; i++) {
							if (gameState.partDataHistory[i][0] == 1) {
								ids[1] = i;
								break;
							}
						}
					}
				} else if (kind == 77) {
					Vector found = new Vector();
					for (int i = 0; i < gameState.creatures.length; i++) {
						if (gameState.creatures[i] != null) {
							Creature creature = gameState.creatures[i];
							if (creature.state == 0 && creature.tier < creature.getStat(3)) {
								found.addElement(new Integer(i));
							}
						}
					}
					ids = Game.toIntArray(found);
				} else if (kind == 67) {
					slots = new int[gameState.creatures[targetId].equipment.length][2];
					Creature creature = gameState.creatures[targetId];
					// Per skill slot: column 0 is the skill id or -1, and column 1 is 1 for an
					// empty slot.
					for (int i = 0; i < slots.length; i++) {
						slots[i][0] = -1;
						slots[i][1] = 0;
						if (creature.equipment[i][0] == -1) {
							slots[i][1] = 1;
						} else {
							slots[i][0] = creature.equipment[i][0];
						}
					}
					teamIndex = gameState.progress.ints[0x2d];
					// A saved squad index is dropped if that squad is now empty or locked.
					if (teamIndex != -1 && (gameState.squads[teamIndex].getMemberCount() == 0 || gameState.squads[teamIndex].isBusy())) {
						teamIndex = -1;
					}
					// A still-valid saved squad is replaced by any unlocked, non-empty squad with
					// a strictly higher stat 8. It is kept only when none is higher.
					for (int i = 0; i < gameState.squads.length; i++) {
						Squad team = gameState.squads[i];
						if (team.getMemberCount() != 0 && !team.isBusy()) {
							if (teamIndex == -1 || gameState.squads[teamIndex].getStrength(8) < team.getStrength(8)) {
								teamIndex = i;
							}
						}
					}
				} else if (kind == 26) {
					if (!gameState.hasFlag(215)) {
						gameState.post(215, String.valueOf(gameState.progress.ints[34]), null);
					}
				} else if (kind == 75) {
					// nothing to prepare
				} else if (kind == 70) {
					sheets = new TileSet[3];
					imageIds = new int[] { 2 };
					loadImage(0);
					Car car = gameState.cars[budget];
					slots = new int[15][3];
					for (int i = 0; i < slots.length; i++) {
						slots[i][0] = i;
					}
					// Compares the previous upgrade level with the current one, keeping the same
					// non-empty rows as the level view.
					int[] range = car.getStats(true, car.subProgress, car.progress - 1);
					for (int i = 0; i < range.length; i++) {
						slots[i][1] = range[i];
					}
					range = car.getStats(true, car.subProgress, car.progress);
					for (int i = 0; i < range.length; i++) {
						slots[i][2] = range[i];
					}
					Vector whatever = new Vector();
					for (int i = 0; i < slots.length; i++) {
						if ((slots[i][1] != 0 || slots[i][2] != 0) && Car.partTemplates[i][1] != 0) {
							whatever.addElement(slots[i]);
						}
					}
					slots = new int[whatever.size()][];
					for (int i = 0; i < slots.length; i++) {
						slots[i] = (int[]) whatever.elementAt(i);
					}
					if (!gameState.hasFlag(261)) {
						gameState.post(261, null, null);
					}
					return true;
				} else if (kind == 71) {
					// Applying the upgrade changes part.stats and the bonus of every creature
					// using the part, so each run of init for this kind adds the gain again.
					// Column 1 holds the value before the change and column 2 the value after.
					Part part = gameState.parts[budget];
					sheets = new TileSet[3];
					imageIds = new int[] { 2 };
					loadImage(0);
					// Fifteen rows, so part.stats must not have more than 15 entries.
					slots = new int[15][3];
					for (int i = 0; i < part.current.length; i++) {
						slots[i][0] = i;
						slots[i][1] = part.current[i];
					}
					int ability = Part.levelSteps[bestTime];
					int add = part.getPeriodGain(bestTime, part.progress[bestTime]);
					add += part.bonus;
					part.current[ability] += add;
					for (int i = 0; i < gameState.creatures.length; i++) {
						Creature creature = gameState.creatures[i];
						if (creature != null && creature.modelIndex == part.id) {
							creature.bonus[ability] += add;
						}
					}
					for (int i = 0; i < part.current.length; i++) {
						slots[i][2] = part.current[i];
					}
					Vector whatever = new Vector();
					for (int i = 0; i < 4; i++) {
						whatever.addElement(slots[Part.levelSteps[i]]);
					}
					slots = new int[whatever.size()][];
					for (int i = 0; i < slots.length; i++) {
						slots[i] = (int[]) whatever.elementAt(i);
					}
					return true;
				} else if (kind == 72) {
					sheets = new TileSet[3];
					imageIds = new int[] { 2 };
					loadImage(0);
					entries = new Vector();
					// The queue shown and confirmed entry by entry is listItems (one slot each), kept
					// parallel to entries (the rows of each).
					listItems = new Vector();
					for (int i = 0; i < slots.length; i++) {
						listItems.addElement(slots[i]);
					}
					// Each slot is {type, index}: type 0 is a part, anything else a car. For parts
					// the level gains are applied to the part and its creatures here, so repeating
					// init repeats them.
					for (int i = 0; i < slots.length; i++) {
						int[] cup = slots[i];
						int[][] whatever;
						if (cup[0] == 0) {
							Part part = gameState.parts[cup[1]];
							int[][] range = new int[15][3];
							for (int j = 0; j < part.current.length; j++) {
								range[j][0] = j;
								range[j][1] = part.current[j];
							}
							int[] add = part.getDailyGains(part.purchases);
							for (int j = 0; j < add.length; j++) {
								int idx = Part.levelSteps[j];
								part.current[idx] += add[j];
								for (int k = 0; k < gameState.creatures.length; k++) {
									Creature creature = gameState.creatures[k];
									if (creature != null && creature.modelIndex == part.id) {
										creature.bonus[idx] += add[j];
									}
								}
							}
							for (int j = 0; j < part.current.length; j++) {
								range[j][2] = part.current[j];
							}
							Vector rows = new Vector();
							for (int j = 0; j < 4; j++) {
								rows.addElement(range[Part.levelSteps[j]]);
							}
							whatever = new int[rows.size()][];
							for (int j = 0; j < whatever.length; j++) {
								whatever[j] = (int[]) rows.elementAt(j);
							}
						} else {
							Car car = gameState.cars[cup[1]];
							int[][] range = new int[15][3];
							for (int j = 0; j < range.length; j++) {
								range[j][0] = j;
							}
							// Cars compare the previous level with the current one. Rows are kept
							// only where either value is non-zero and the stat has a non-zero
							// range.
							int[] vol = car.getStats(true, car.subProgress - 1, car.progress);
							for (int j = 0; j < vol.length; j++) {
								range[j][1] = vol[j];
							}
							vol = car.getStats(true, car.subProgress, car.progress);
							for (int j = 0; j < vol.length; j++) {
								range[j][2] = vol[j];
							}
							Vector rows = new Vector();
							for (int j = 0; j < range.length; j++) {
								if ((range[j][1] != 0 || range[j][2] != 0) && Car.partTemplates[j][1] != 0) {
									rows.addElement(range[j]);
								}
							}
							whatever = new int[rows.size()][];
							for (int j = 0; j < whatever.length; j++) {
								whatever[j] = (int[]) rows.elementAt(j);
							}
						}
						entries.addElement(whatever);
					}
				} else if (kind == 20) {
					slots = new int[gameState.squads.length >= 2 ? 2 : 1][2];
					for (int i = 0; i < slots.length; i++) {
						for (int j = 0; j < slots.length; j++) {
							slots[i][j] = -1;
						}
					}
					Cup cup = gameState.cups[gameState.progress.ints[25]];
					Team team = cup.currentTeam();
					int creatureCount = 0;
					for (int i = 0; i < 2; i++) {
						int squadIdx;
						int creatureId;
						if (i == 0) {
							squadIdx = gameState.progress.ints[30];
							creatureId = gameState.progress.ints[31];
						} else {
							squadIdx = gameState.progress.ints[32];
							creatureId = gameState.progress.ints[33];
						}
						if (squadIdx != -1 && creatureId != -1) {
							int squadIndex = -1;
							for (int j = 0; j < gameState.squads.length; j++) {
								// Saved picks store ids, not array positions, so both are searched
								// and the last match wins. A pick is used only when both are
								// found.
								if (gameState.squads[j].groupIndex == squadIdx) {
									squadIndex = j;
								}
							}
							int creatureIndex = -1;
							for (int j = 0; j < gameState.creatures.length; j++) {
								if (gameState.creatures[j] != null && gameState.creatures[j].id == creatureId) {
									creatureIndex = j;
								}
							}
							if (squadIndex != -1 && creatureIndex != -1) {
								slots[creatureCount][0] = creatureIndex;
								slots[creatureCount][1] = squadIndex;
								creatureCount++;
							}
						}
					}
					// With no saved picks, falls back to the leader-owning squad with the highest
					// sum of stats 0, 2 and 4, paired with the best-scoring creature.
					if (creatureCount == 0) {
						int bestSquad = -1;
						int bestSquadScore = Integer.MIN_VALUE;
						for (int j = 0; j < gameState.squads.length; j++) {
							Squad squad = gameState.squads[j];
							if (squad.activeId != -1) {
								int time = squad.getStrength(0) + squad.getStrength(2);
								time += squad.getStrength(4);
								if (bestSquadScore < time) {
									bestSquadScore = time;
									bestSquad = j;
								}
							}
						}
						int bestCreature = -1;
						int bestCreatureScore = Integer.MIN_VALUE;
						for (int j = 0; j < gameState.creatures.length; j++) {
							Creature creature = gameState.creatures[j];
							if (creature != null) {
								int time = creature.getStat(0) + creature.getStat(1) + creature.getStat(2);
								// Scales by level over getStat(3), then by the category stat as a
								// percentage. getStat(3) must be non-zero for every non-null
								// creature.
								time = time * creature.tier / creature.getStat(3);
								time = time * creature.getStat(team.roadType + 11) / 100;
								if (bestCreatureScore < time) {
									bestCreatureScore = time;
									bestCreature = j;
								}
							}
						}
						slots[0][0] = bestCreature;
						slots[0][1] = bestSquad;
					}
					ids = new int[2];
					ids[0] = 1;
					ids[1] = slots.length * 2;
				} else if (kind == 57) {
					Squad team = null;
					if (targetId != -1) {
						team = gameState.squads[targetId];
					}
					Vector indexes = new Vector();
					if (budget == 1) {
						indexes.addElement(new Integer(4));
						indexes.addElement(new Integer(0));
						indexes.addElement(new Integer(1));
					} else {
						indexes.addElement(new Integer(0));
						indexes.addElement(new Integer(3));
						indexes.addElement(new Integer(4));
					}
					counts = Game.toIntArray(indexes);
					indexes = new Vector();
					if (team != null) {
						indexes.addElement(new Integer(-10));
						if (team.activeId == -1) {
							indexes.addElement(new Integer(-1));
						} else {
							indexes.addElement(new Integer(team.activeId));
						}
						indexes.addElement(new Integer(-15));
						for (int j = 0; j < team.members.size(); j++) {
							indexes.addElement(team.members.elementAt(j));
						}
						if (team.members.size() < gameState.memberLimit()) {
							indexes.addElement(new Integer(-2));
						}
					} else {
						for (int j = 0; j < gameState.squads.length; j++) {
							team = gameState.squads[j];
							if (gameState.squads[j].getMemberCount() != 0) {
								// Squad headers appear only when there is more than one squad.
								// budget 1 lists members without leaders.
								if (gameState.squads.length > 1) {
									indexes.addElement(new Integer(-100 - j));
								}
								if (budget != 1 && team.activeId != -1) {
									indexes.addElement(new Integer(team.activeId));
								}
								for (int k = 0; k < team.members.size(); k++) {
									indexes.addElement(team.members.elementAt(k));
								}
							}
						}
					}
					ids = Game.toIntArray(indexes);
					// Entries at -10 or below are headers (-10, -15, and -100-j for squad j). The
					// cursor starts on the first non-header entry, which may be a -1 (no leader)
					// or -2 (free slot) placeholder.
					for (int j = 0; j < ids.length; j++) {
						if (ids[j] > -10) {
							cursor = j;
							break;
						}
					}
					if (ids.length <= 1) {
						cursor = 0;
					}
					return true;
				} else if (kind == 60) {
					Vector found = new Vector();
					for (int i = 0; i < gameState.drivers.length; i++) {
						Driver driver = gameState.drivers[i];
						if (driver.phase != 0 && driver.findIndex() == -1 && driver.condition >= 0 && (targetId != 1 || driver.hasFlag(4)) && (targetId != 2 || driver.hasFlag(8)) && (!driver.hasFlag(8) || Bits.isSet(gameState.progress.ints[6], 16))) {
							found.addElement(new Integer(i));
						}
					}
					ids = Game.toIntArray(found);
					// Sorted descending by rating plus 1,000,000 for role 4 and 100,000,000 for
					// favourites. This order holds only while ratings stay below 1,000,000.
					// Example: a favourite rated 50 (100000050) comes before a role-4 driver rated
					// 900 (1000900).
					for (int i = 0; i < ids.length - 1; i++) {
						for (int j = ids.length - 1; j > i; j--) {
							int k = gameState.drivers[ids[j - 1]].ratings[0];
							if (gameState.drivers[ids[j - 1]].hasFlag(4)) {
								k += 1000000;
							}
							if (gameState.drivers[ids[j - 1]].isActive) {
								k += 100000000;
							}
							int l = gameState.drivers[ids[j]].ratings[0];
							if (gameState.drivers[ids[j]].hasFlag(4)) {
								l += 1000000;
							}
							if (gameState.drivers[ids[j]].isActive) {
								l += 100000000;
							}
							if (k < l) {
								int s = ids[j];
								ids[j] = ids[j - 1];
								ids[j - 1] = s;
							}
						}
					}
					int whatever = 0;
					int carCount = 0;
					for (int i = 0; i < ids.length; i++) {
						if (ids[i] >= 0) {
							if (gameState.drivers[ids[i]].hasFlag(4)) {
								carCount++;
							} else {
								whatever++;
							}
						}
					}
					values = new int[gameState.drivers.length];
					Vector indexes = new Vector();
					indexes.addElement(new Integer(5));
					indexes.addElement(new Integer(3));
					counts = Game.toIntArray(indexes);
					indexes = new Vector();
					// For targetId 0 the list is rebuilt into sections: -10 followed by role-4
					// drivers, then -15 followed by role-8 drivers. The cursor starts just after
					// the first header.
					if (targetId == 0) {
						if (carCount > 0) {
							indexes.addElement(new Integer(-10));
							for (int i = 0; i < ids.length; i++) {
								if (gameState.drivers[ids[i]].hasFlag(4)) {
									indexes.addElement(new Integer(ids[i]));
								}
							}
						}
						if (whatever > 0) {
							indexes.addElement(new Integer(-15));
							for (int i = 0; i < ids.length; i++) {
								if (gameState.drivers[ids[i]].hasFlag(8)) {
									indexes.addElement(new Integer(ids[i]));
								}
							}
						}
						ids = Game.toIntArray(indexes);
						cursor = 1;
					}
					if (!gameState.hasFlag(206)) {
						if (whatever > 0) {
							gameState.post(206, String.valueOf(gameState.memberLimit()), null);
						}
					}
					if (!gameState.hasFlag(203)) {
						if (!gameState.hasFlag(256)) {
							String s = "";
							if (carCount > 0) {
								s = (new StringBuilder(String.valueOf(s))).append(localize("车手 <0>人", carCount)).toString();
							}
							if (whatever > 0) {
								if (carCount > 0) {
									s = (new StringBuilder(String.valueOf(s))).append("和").toString();
								}
								s = (new StringBuilder(String.valueOf(s))).append(localize("修理工 <0>人", whatever)).toString();
							}
							// For targetId 2 with no non-role-4 drivers found, tip 256 is shown
							// instead of 203, and 203 stays unshown.
							if (targetId == 2 && whatever == 0) {
								gameState.post(256, s, null);
								return true;
							}
							gameState.post(203, s, null);
						}
					}
					return true;
				} else if (kind == 22) {
					listItems = new Vector();
					for (int i = 0; i < gameState.squads.length; i++) {
						for (int j = 0; j < gameState.squads[i].members.size(); j++) {
							int memberId = ((Integer) gameState.squads[i].members.elementAt(j)).intValue();
							int creatureIdx = listItems.size();
							// Members are laid out in pairs: the second of each pair is 12 to the
							// right and 8 up. Example: entry 3 sits at x = 20+12 = 32, y = -8.
							int x = creatureIdx / 2 * 20 + creatureIdx % 2 * 12;
							int y = creatureIdx % 2 * -8;
							listItems.addElement(new int[] { memberId, x, y });
						}
					}
					// Leaders follow the members, 20 apart, starting after ceil(members/2)
					// columns. Example: 3 members put the first leader at x = 60.
					int m = (listItems.size() + 1) / 2;
					int idx = 1;
					for (int i = 0; i < gameState.squads.length; i++) {
						if (gameState.squads[i].activeId != -1) {
							listItems.addElement(new int[] { gameState.squads[i].activeId, (m + idx) * 20, 0 });
							idx++;
						}
					}
					// Horizontal extent of the layout with 8 of margin on each side. At least one
					// member or leader must exist, or firstElement throws.
					ids = new int[] { ((int[]) listItems.firstElement())[1] - 8, ((int[]) listItems.lastElement())[1] + 8 };
					return true;
				} else if (kind == 23) {
					Vector found = new Vector();
					for (int i = 0; i < gameState.drivers.length; i++) {
						Driver driver = gameState.drivers[i];
						if (driver.findIndex() == -1 && driver.hasFlag(4) && driver.phase != 0) {
							found.addElement(new Integer(i));
						}
					}
					ids = Game.toIntArray(found);
					for (int i = 0; i < ids.length - 1; i++) {
						for (int j = ids.length - 1; j > i; j--) {
							if (gameState.drivers[ids[j - 1]].ratings[0] < gameState.drivers[ids[j]].ratings[0]) {
								int s = ids[j];
								ids[j] = ids[j - 1];
								ids[j - 1] = s;
							}
						}
					}
				} else if (kind == 33) {
					Vector found = new Vector();
					for (int i = 0; i < gameState.drivers.length; i++) {
						Driver driver = gameState.drivers[i];
						if (driver.findIndex() == -1 && driver.hasFlag(8) && driver.phase != 0) {
							found.addElement(new Integer(i));
						}
					}
					ids = Game.toIntArray(found);
					for (int i = 0; i < ids.length - 1; i++) {
						for (int j = ids.length - 1; j > i; j--) {
							if (gameState.drivers[ids[j - 1]].ratings[0] < gameState.drivers[ids[j]].ratings[0]) {
								int s = ids[j];
								ids[j] = ids[j - 1];
								ids[j - 1] = s;
							}
						}
					}
				} else if (kind == 34) {
					Squad team = gameState.squads[teamIndex];
					Vector found = new Vector();
					for (int i = 0; i < team.members.size(); i++) {
						int memberId = ((Integer) team.members.elementAt(i)).intValue();
						found.addElement(new Integer(memberId));
					}
					ids = Game.toIntArray(found);
				} else if (kind == 43) {
					Squad team = gameState.squads[teamIndex];
					Vector indexes = new Vector();
					indexes.addElement(new Integer(0));
					indexes.addElement(new Integer(3));
					indexes.addElement(new Integer(4));
					counts = Game.toIntArray(indexes);
					indexes = new Vector();
					if (team.activeId == -1) {
						indexes.addElement(new Integer(-1));
					} else {
						indexes.addElement(new Integer(team.activeId));
					}
					for (int i = 0; i < team.members.size(); i++) {
						indexes.addElement(team.members.elementAt(i));
					}
					if (team.members.size() < gameState.memberLimit()) {
						indexes.addElement(new Integer(-2));
					}
					ids = Game.toIntArray(indexes);
				} else if (kind == 31) {
					Vector found = new Vector();
					for (int i = 0; i < gameState.parts.length; i++) {
						if (gameState.parts[i].state == 1) {
							found.addElement(new Integer(i));
						}
					}
					ids = Game.toIntArray(found);
					Vector stored = new Vector();
					for (int i = 0; i < gameState.drives.length; i++) {
						if (gameState.drives[i].state == 1) {
							stored.addElement(new Integer(i));
						}
					}
					counts = Game.toIntArray(stored);
					values = new int[2];
				} else if (kind == 32 || kind == 79) {
					int start = 0;
					// Expects ids to be non-empty. A leading -1 stays at position 0 and is left
					// out of both the sort and the grouping.
					if (ids[0] == -1) {
						start = 1;
					}
					for (int i = start; i < ids.length - 1; i++) {
						for (int j = ids.length - 1; j > i; j--) {
							// Same ordering as the car list above, but with a factor of 100, so it
							// holds only while rank stays below 100.
							if (gameState.cars[ids[j - 1]].typeIndex * 100 - gameState.cars[ids[j - 1]].rating > gameState.cars[ids[j + 0]].typeIndex * 100 - gameState.cars[ids[j + 0]].rating) {
								int s = ids[j];
								ids[j] = ids[j - 1];
								ids[j - 1] = s;
							}
						}
					}
					Vector groups = new Vector();
					Vector groupIds = new Vector();
					for (int i = 0; i < gameState.items.length; i++) {
						Vector members = new Vector();
						for (int j = 0; j < ids.length; j++) {
							int k = ids[j];
							if (k == -1) {
								continue;
							}
							if (gameState.cars[k].typeIndex == i) {
								members.addElement(new Integer(k));
							}
						}
						if (members.size() > 0) {
							groupIds.addElement(new Integer(i));
							groups.addElement(Game.toIntArray(members));
						}
					}
					// Row 0 keeps the full list (including any leading -1), and rows 1.. hold one
					// category each. ids is reused for the category numbers, with -1 standing for
					// the full list.
					slots = new int[groups.size() + 1][];
					slots[0] = ids;
					ids = new int[groups.size() + 1];
					ids[0] = -1;
					for (int i = 0; i < groups.size(); i++) {
						ids[i + 1] = ((Integer) groupIds.elementAt(i)).intValue();
						slots[i + 1] = ((int[]) groups.elementAt(i));
					}
					for (int i = 0; i < slots[0].length; i++) {
						if (slots[0][i] == targetId) {
							cursor = i;
							break;
						}
					}
					values = new int[groups.size() + 1];
					focusState = new int[groups.size() + 1];
					// Group 0 starts on the row holding targetId. If targetId is absent, cursor
					// keeps its previous value. focusState[0] takes the scrollOffset left by
					// ensureVisible.
					values[0] = cursor;
					ensureVisible(slots[0].length, 5, values[0]);
					focusState[0] = scrollOffset;
				} else if (kind == 29) {
					Vector found = new Vector();
					for (int i = 0; i < gameState.trainees.length; i++) {
						Trainee trainee = gameState.trainees[i];
						if (trainee.phase == 1) {
							found.addElement(new Integer(i));
						}
					}
					ids = Game.toIntArray(found);
					for (int i = 0; i < ids.length - 1; i++) {
						for (int j = ids.length - 1; j > i; j--) {
							int k = ids[j - 1];
							if (gameState.trainees[k].finished) {
								k += 1000;
							}
							int l = ids[j];
							if (gameState.trainees[l].finished) {
								l += 1000;
							}
							if (k > l) {
								int s = ids[j];
								ids[j] = ids[j - 1];
								ids[j - 1] = s;
							}
						}
					}
					counts = new int[gameState.trainees.length];
				} else if (kind == 53) {
					sheets = new TileSet[3];
					imageIds = new int[] { 2 };
					loadImage(0);
					hoverIndex = 5;
				} else if (kind == 54 || kind == 52) {
					if (kind == 54 || kind == 55 || kind == 56) {
						Vector found = new Vector();
						for (int i = 0; i < gameState.creatures.length; i++) {
							// For kind 54 every creature index is listed, including null slots.
							// For kind 52 ids is left unchanged.
							if (kind == 54) {
								found.addElement(new Integer(i));
							}
						}
						ids = Game.toIntArray(found);
					}
				} else if (kind == 27) {
					counts = new int[gameState.industries.length];
				} else if (kind == 68) {
					Creature creature = gameState.squads[targetId].target;
					Part part = creature.getModel();
					sheets = new TileSet[3];
					imageIds = new int[] { 2 };
					loadImage(0);
					ids = new int[3];
					counts = new int[ids.length];
					values = new int[2];
					values[0] = creature.baseStat[0] + creature.baseStat[1];
					values[0] += creature.baseStat[2];
					// values[0] is the creature's developed stats 0 to 2. values[1] is the
					// part's base for the creature's grade over the same stats.
					values[1] = part.computeValue(creature.team, 0) + part.computeValue(creature.team, 1);
					values[1] += part.computeValue(creature.team, 2);
				} else if (kind == 69) {
					Creature creature = gameState.squads[targetId].target;
					sheets = new TileSet[3];
					imageIds = new int[] { 2 };
					loadImage(0);
					ids = new int[focusState.length];
					counts = new int[ids.length];
					values = new int[2];
					values[0] = 0;
					// focusState must already hold the chosen skill indexes. values[1] is 100 per
					// selected skill.
					for (int i = 0; i < focusState.length; i++) {
						values[0] += creature.equipment[focusState[i]][3];
					}
					values[1] = focusState.length * 100;
				}
			}
		}
		return true;
	}


    @Override
    public final void setSetting(int rawkey, int value) {
        // the upper bits select the parameter, the low 16 bits are ignored
        int key = ~0xffff & rawkey;
        switch (key) {
            case 983040:
                // The high byte of the low 16 bits picks the index and the low byte is the value,
                // so 0x0203 sets ids[2] to 3.
                this.ids[(value & 65280) >> 8] = value & 255;
                break;
            case 851968:
                this.ids[1] = value;
                break;
            case 786432:
                if (this.kind == 20) {
                    // Kind 20 packs two ids into one param, with 0x0A05 giving ids[0]=10 and
                    // ids[1]=5.
                    this.ids[0] = (value & 65280) >> 8;
                    this.ids[1] = value & 255;
                } else {
                    this.ids[0] = value;
                }
                break;
            case 917504:
                this.amount = value;
                break;
            case 262144:
                this.scrollOffset = value;
                break;
            case 131072:
                this.cursor = value;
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
                this.values[this.cursor2] = value;
                int screenKind = this.kind;
                int index;
                if (screenKind == 32) {
                    index = this.stepIndex(this.slots[this.cursor2].length, 5, this.values[this.cursor2]);
                    this.values[this.cursor2] = index;
                } else if (screenKind == 79) {
                    index = this.stepIndex(this.slots[this.cursor2].length, 5, this.values[this.cursor2]);
                    this.values[this.cursor2] = index;
                } else if (screenKind == 35) {
                    index = this.stepIndex(this.slots[this.cursor2].length, 6, this.values[this.cursor2]);
                    this.values[this.cursor2] = index;
                }
                break;
            default:
                super.setSetting(key, value);
        }
    }

    @Override
    public final boolean update() throws InterruptedException {
        super.update();
        this.busy = false;
        // On the frame where delay drops from 1 to 0, processing continues in that same frame
        // instead of returning early.
        if (this.delay > 0) {
            this.delay--;
            if (this.delay > 0) {
                return true;
            }
        }
        {
            // more than one direction held at once: drop the input
            int count = 0;
            if (display.isDown(131072)) ++count;
            if (display.isDown(524288)) ++count;
            if (display.isDown(65536)) ++count;
            if (display.isDown(262144)) ++count;
            if (count > 1) display.reset();
        }
        // The modulo keeps the counter non-negative: after 2147483646 it wraps to 0 rather than
        // overflowing to a negative value.
        this.animFrame = (this.animFrame + 1) % 2147483647;
        boolean flag = this.processState();
        this.updateIcons();
        return flag;
    }

    @Override
    public final boolean dispose() {
        super.dispose();
        if (sheets != null) {
            for (int i = sheets.length - 1; i >= 0; i--) {
                if (sheets[i] != null) sheets[i].dispose();
                // Entries are nulled even when already null, so the array holds no stale
                // references.
                sheets[i] = null;
            }
            sheets = null;
        }
        if (photos != null) {
            // When dirty is set, the photos are not disposed here, but the array is still
            // dropped.
            if (!this.dirty) {
                for (int i = photos.length - 1; i >= 0; i--) {
                    if (photos[i] != null) photos[i].dispose();
                    photos[i] = null;
                }
            }
            photos = null;
        }
        if (this.kind == 76) {
            Vector vector = new Vector();
            // The room gets back its own figures, without the colour previews added at init.
            gameState.collectRacers(vector);
            gameState.setRacers(vector);
        }
        if (this.kind == 10 && this.savedRacers != null) {
            gameState.setRacers(this.savedRacers);
        }
        if (this.rewardEvent != null) {
            // The cost is written to stats before register runs.
            gameState.progress.ints[8] = this.rewardEvent.speaker;
            gameState.applyRewards(gameState.getRule(this.rewardEvent.ruleIndex), this.rewardEvent.label, this.rewardEvent.values, this.rewardEvent.delay);
        }
        return true;
    }

    public final boolean hasFlag() {
        // kind must be a valid row of formTable.
        return formTable[this.kind][3] == 1;
    }

    public final boolean isClosable() {
        return false;
    }

    @Override
    public final String toString() {
        return "SubForm:" + this.kind;
    }
}
