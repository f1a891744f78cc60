package app.management;

import app.cup.Car;
import app.cup.Driver;
import app.cup.Part;
import app.cup.Trainee;
import app.game.Game;
import app.race.Racer;
import app.race.Snapshot;
import java.util.Vector;
import ralrarex.android.resource.StringUtils;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Icon;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.TableStyle;
import ralrarex.android.ui.TextPanel;

public final class ManagementScreen extends GameScreen {
   private static final int[][] formTable;
   private static final String[] labels;
   private static final int[] limitTable;
   private static final int[] amountTable;
   private static final String[] statLabels;
   private static final int[] roundEnds;
   private static final int[] countTable;
   private static String[] optionGroups;
   private static String[][] optionChoices;
   private static int[] colorTable;
   private static boolean[] flagTable;
   private static int[] levelCaps;
   private static int[] counterValues;
   public int teamIndex;
   private int amount;
   private int itemCount;
   private int scrollOffset;
   private int frameCounter;
   private TextPanel panel;
   private int[][] choices;
   private String[] names;
   private int phase;
   private int offset;
   private int hoverIndex;
   private String[] labels2;
   private int labelIndex;
   private int focusIndex;
   private String key;
   private int nextMessageId;
   private Trainee engineer;
   private Car handler;
   private Part pendingPartner;
   private int animFrame;
   private int[] flags;
   private int[] counters;
   private int[] values;
   private int[][] animCounters;
   private Vector finishedTasks;
   private Vector entries2;
   private boolean confirmed;
   private Icon[] widgets;
   private boolean needsRedraw;
   private int[] bonusValues;
   private int[] counts;
   private String[] hints;
   private int progress;
   private Sprite[] buttons;
   private int extraCount;
   private String[] fields;
   private long[] startTimes;
   private long[] endTimes;
   public int budget;
   public String teamName;
   public int bestTime;
   public int selectedItem;
   public Racer car;
   public Driver car2;
   public int[] focusState;
   public int[] indices;
   public int[][] layout;
   public Vector entries;
   public Snapshot dataLink;
   public int delay;
   public int columnIndex;
   public int rowIndex;
   public int targetId;
   private int lastFrame;
   private int frameCount;
   public int dialogResult;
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
         if (KeyInput.isTriggered(131072)) {
            // Stepping up from the first item wraps to the last: with count 5, index 0 becomes (0
            // - 1 + 5) % 5 = 4. Adding count first keeps the left operand non-negative, so % never
            // yields a negative index.
            index = (index - 1 + count) % count;
         } else if (KeyInput.isTriggered(524288)) {
            index = (index + 1) % count;
         }

         this.ensureVisible(count, window, index);
         return index;
      }
   }

   public static ManagementScreen createForTarget(int targetId) {
      ManagementScreen screen = new ManagementScreen(13);
      screen.targetId = targetId;
      return screen;
   }

   // Builds a message screen from a tab-separated entry: speaker, next message id, then the pages.
   public static ManagementScreen fromResource(int resId, String key) {
      String text = Game.MESSAGES[resId];
      Game game = Game.getInstance();
      if (key != null) {
         // Substitution runs before the split, so the tab-separated fields are counted on the
         // formatted text.
         text = game.format(text, key);
      }

      String[] tokens = StringUtils.split(text, "\t", true);
      // A speaker of -1 falls back to the one stored in status.values[8], which applyEvent and
      // commitEvent set just before queueing their messages; if that is also -1, speaker 0 is
      // used.
      int param0 = Integer.parseInt(tokens[0]);
      if (param0 == -1) {
         param0 = game.status.values[8];
      }

      if (param0 == -1) {
         param0 = 0;
      }

      ManagementScreen screen = new ManagementScreen();
      screen.key = key;
      screen.kind = 0;
      screen.originX = 0;
      screen.offsetY = 0;
      screen.cursor = 0;
      screen.selectedItem = param0;
      screen.nextMessageId = Integer.parseInt(tokens[1]);
      // Everything after the speaker and next-message fields is a page. The entry needs at least
      // one page, since labels2[0] is shown at once.
      screen.labels2 = new String[tokens.length - 2];
      System.arraycopy(tokens, 2, screen.labels2, 0, tokens.length - 2);
      screen.labelIndex = 0;
      screen.panel = new TextPanel();
      screen.panel.setSize(172.0F, 60.0F);
      screen.panel.prepare();
      screen.panel.setColor(Graphics.rgb(7, 7, 7));
      screen.panel.setPadding(4);
      screen.panel.setText(screen.labels2[screen.labelIndex]);
      return screen;
   }

   public static ManagementScreen fromName(String name) {
      return create(name, "");
   }

   private void applyEvent(int index, Driver driver) {
      // Set before any message is queued, so messages whose speaker field is -1 use this speaker.
      gameState.status.values[8] = driver.speakerId;
      // A negative maxStamina is a cost and is spent as its absolute value; otherwise it is
      // earned. recordBalance takes 0 for spending and 1 for earning, then category 2 when flag 4
      // is set and 3 otherwise.
      if (driver.maxStamina < 0) {
         gameState.spend(-driver.maxStamina);
         if (driver.hasFlag(4)) {
            gameState.recordBalance(0, 2, -driver.maxStamina);
         } else {
            gameState.recordBalance(0, 3, -driver.maxStamina);
         }
      } else {
         gameState.earn(driver.maxStamina);
         if (driver.hasFlag(4)) {
            gameState.recordBalance(1, 2, driver.maxStamina);
         } else {
            gameState.recordBalance(1, 3, driver.maxStamina);
         }
      }

      // Explicit trainings always take priority over the amount-based messages. Under flag 8 a
      // negative amount still counts as at most 300 and gets message 183.
      if (driver.trainings.length > 0) {
         gameState.queueMessages(driver.trainings, null, null, 0);
      } else if (driver.hasFlag(8)) {
         if (driver.maxStamina <= 300) {
            gameState.queueMessage(183, null, null);
         } else if (driver.maxStamina <= 600) {
            gameState.queueMessage(184, null, null);
         } else {
            gameState.queueMessage(185, null, null);
         }
      } else if (driver.maxStamina < 0) {
         gameState.queueMessage(179, null, null);
      } else if (driver.maxStamina <= 1200) {
         gameState.queueMessage(180, null, null);
      } else if (driver.maxStamina <= 2500) {
         gameState.queueMessage(181, null, null);
      } else {
         gameState.queueMessage(182, null, null);
      }

      gameState.rosters[index].add(driver);
      gameState.updateRoster(index);
   }

   private void commitEvent(Driver driver) {
      int index = driver.findIndex();
      // A driver found in no roster is left alone: no messages are queued and no roster is
      // updated.
      if (index != -1) {
         gameState.rosters[index].remove(driver);
         gameState.status.values[8] = driver.speakerId;
         if (driver.rewards.length > 0) {
            gameState.queueMessages(driver.rewards, null, null, 0);
         } else {
            gameState.queueMessage(124, null, null);
         }

         gameState.updateRoster(index);
      }
   }

   // Draws a bar split into count segments, the first filled ones lit; optionally highlights the next one.
   private void drawSegments(Graphics graphics, int startX, int endX, int y, int filled, int count, boolean highlight) {
      if (count > 0) {
         TableStyle style = gameState.assets.tableStyles[23];

         for (int index = 0; index < count; ++index) {
            int[] seg = gameState.divideRange(startX, endX, 1, index, count);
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

            int[] cell = style.getCell(focused ? 1 : 0, 0);
            Icon icon = gameState.assets.icons[cell[1]];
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
      // limitTable, amountTable, statLabels and countTable each have 11 entries, one per index,
      // and must stay the same length.
      limitTable = new int[]{400, 400, 400, 400, 1_000_000, 400, 400, 400, 400, 400, 1_000_000};
      amountTable = new int[]{30, 3000, 200000, 1500000, 100, 250000, 130000, 32000, 95000, 200, 100};
      statLabels = new String[]{
              "最终资金  <0>万","研究数据  <0>pt","获胜比赛   <0>種","優勝大奖赛    <0>種","小计 <0>P",
              "车型      <0>种","部件      <0>种","改良次数  <0>次","赞助商    <0>社","累计宣传  <0>pt","合计 <0>P !!"
      };
      // 5 and 11 are one past the two summary rows of statLabels, at indices 4 and 10.
      roundEnds = new int[]{5, 11};
      countTable = new int[]{2, 1, 6, 1, 1, 1, 1, 1, 1, 1, 1};
      optionGroups = new String[]{"画面","速度","音乐","音效","画面旋转"};
      // Kept index-aligned with optionGroups; groups 2 and 3 have no text choices.
      optionChoices = new String[][]{
              {"画面优先","速度优先"},
              {"高速","普通"},
              new String[0],
              new String[0],
              {"自动","固定"}
      };
      colorTable = new int[]{0x60000, 0x70000, 0x80000, 0x90000, 0xB0000};
      flagTable = new boolean[]{true, true, false, false, false, false};
      levelCaps = new int[]{2, 2, 6, 6, 2};
      counterValues = new int[2];
   }
}
