/*
 * Provides the base form for the management screens. init looks up the shared game, display, loop
 * and resource singletons that the other methods read, and dispose releases the frame memory
 * again. Settings travel as one int built by makeKey: the upper 16 bits pick the setting and the
 * lower 16 bits carry the value. getSetting reads the matching save or progress slot, and
 * setSetting writes it and applies side effects such as volume, shadows, currency or language.
 * Static helpers format numbers, money and localized text, and drawPagedBox draws a centered
 * window and returns its bounds in a shared array.
 */
package app.management;

import android.app.KeyguardManager;

import app.game.Game;
import app.graphics.Frames;
import app.graphics.ImageLoader;
import app.graphics.MemoryManager;
import app.graphics.Resources;
import ralrarex.android.form.Form;
import ralrarex.android.resource.Localizer;
import ralrarex.android.resource.Bits;
import ralrarex.android.resource.StringUtils;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundManager;
import ralrarex.config.GameConfig;

public class GameScreen extends Form {

   protected IApplication               app;
   protected Game                  gameState;
   protected Display            display;
   protected GameLoop         gameLoop;
   protected int                        cursor;
   protected Frames                  frames;
   protected ImageLoader                imageLoader;
   protected int                        arrowTick;
   /**
    * Holds the panel most recently opened by openPanel.
    */
   protected ManagementScreen                     pendingDialog;
   private int                          paintCount;
   private int                          updateCount;
   /**
    * Shared result of drawPagedBox, created on first use and overwritten on every call.
    */
   private int[]                        boxRect;

   protected GameScreen(int id) {
      super(id);
   }

   // Formats a number with comma separators every three digits
   protected static String formatNumber(long v) {
      // The sign is stripped first and added back at the end, so -1234567 has its digits grouped
      // from the right as 1,234,567 and returns -1,234,567.
      int negative = 0;
      if (v < 0L) {
         negative = 1;
         v = Math.abs(v);
      }
      String s = String.valueOf(v);
      String grouped = "";
      for (int j = s.length() - 1, k = 0; j >= 0; --j, ++k) {
         if (k > 0 && k % 3 == 0) grouped = "," + grouped;
         grouped = s.charAt(j) + grouped;
      }
      if (negative != 0) grouped = "-" + grouped;
      return grouped;
   }

   public static String localize(String s, int value) {
      return StringUtils.format(Localizer.localizeText(s), String.valueOf(value));
   }

   public static String formatMoney(String suffix, long v) {
      // A values[17] of 1 selects dollar display, which divides the amount by 100 (or by 10 for 万
      // units) before formatting; setSetting with key 10 << 16 writes this slot.
      boolean dollar = ((Game.getInstance().saveData.values[17] == 1));
      // For 万 units with the flag set, v = 12345 gives $1,234.5k. Without the flag outside
      // Japanese it gives ¥123,450k, and in Japanese it falls through to 12,345万円 at the end.
      if (!suffix.equals("万円") && !suffix.equals("万")) {
         if (suffix.equals("円")) {
            if (dollar == true) return "$" + formatNumber(v / 100L);
            else if (!Localizer.isJapanese()) return "¥" + formatNumber(v);
         } else if (suffix.equals("\\")) {
            if (dollar == true) return "$" + formatNumber(v / 100L);
            else if (!Localizer.isJapanese()) return "¥" + formatNumber(v);
            else return String.valueOf(suffix) + formatNumber(v);
         }
      } else {
         if (dollar == true) return "$" + formatNumber(v / 10L) + "." + (v % 10L) + "k";
         else if (!Localizer.isJapanese()) return "¥" + formatNumber(v * 10L) + "k";
      }
      // Reached for suffixes other than the four handled above, and for 円, 万 or 万円 in Japanese
      // without dollar display; dollar display still divides by 100 here.
      if (dollar == true) return String.valueOf(formatNumber(v / 100L)) + suffix;
      else return String.valueOf(formatNumber(v)) + suffix;
   }

   public static String formatAmount(String suffix, long v) {
      String result = "";
      // In Japanese the suffix is kept. Elsewhere a 万 suffix becomes thousands, so 5 with 万 prints
      // 50k, and any other suffix is dropped.
      if (Localizer.isJapanese()) result = String.valueOf(formatNumber(v)) + suffix;
      else if (suffix.contains("万")) result = String.valueOf(formatNumber(v * 10L)) + "k";
      else result = String.valueOf(formatNumber(v));
      return result;
   }

   /**
    * Sets this form's music from a pair of Game.bgmIds entries: the first is played once (-1
    * none), the second is looped (-1 silence).
    */
   protected final void playBgm(int first, int loop) {
      SoundManager.getInstance().playBgm(first, loop);
   }

   public static String localize(String t, String c) {
      return StringUtils.format(Localizer.localizeText(t), c);
   }

   public static int makeKey(int key, int value) {
      // Packs value into the low 16 bits and leaves key's upper bits as the setting id. For
      // example, makeKey(8 << 16, 3) = 524291, which getSetting and setSetting dispatch as 524288.
      // A value of -1 fills the low bits with 65535 without touching the upper half.
      return (short) value & 65535 | key;
   }

   @Override
   public int getSetting(final int key, final int value) {
      int v = 0;
      // The dispatch uses only the upper 16 bits of a makeKey result. value is unused, and unknown
      // keys read as 0.
      switch (key & -65536) {
      // The display-mode key always reads back 0, although setSetting applies it.
      case 65536:
         v = 0;
         break;
      case 524288:
         v = this.gameState.saveData.values[3];
         break;
      case 589824:
         v = this.gameState.saveData.values[4];
         break;
      case 393216:
         v = this.gameState.progress.ints[9];
         break;
      case 458752:
         v = this.gameState.progress.ints[10];
         break;
      case 655360:
         v = this.gameState.saveData.values[17];
         break;
      case 720896:
         v = this.gameState.saveData.values[16];
         break;
      }
      return v;
   }

   @Override
   public void paint(final Graphics g) {
      // Counts painted frames, wrapping to 0 after Integer.MAX_VALUE - 1 instead of going
      // negative.
      this.paintCount = (this.paintCount + 1) % Integer.MAX_VALUE;
   }

   @Override
   public boolean init() {
      this.app = IApplication.getInstance();
      this.gameState = Game.getInstance();
      this.display = Display.getInstance();
      this.gameLoop = GameLoop.getInstance();
      this.frames = Resources.frames;
      this.imageLoader = Resources.imageLoader;
      this.cursor = -1;
      // Resets the display and has MemoryManager release the shared frames, then requests garbage
      // collection and yields so it can run before the form starts.
      this.display.reset();
      MemoryManager.getInstance().release(this.frames);
      System.gc();
      Thread.yield();
      return true;
   }

   protected final boolean openPanel(String message, String choices) {
      // The dialog is stored in pendingDialog before it is pushed, and the push result goes back
      // to the caller.
      this.pendingDialog = ManagementScreen.create(message, choices);
      return this.pushScreen(this.pendingDialog);
   }

   protected final int[] drawPagedBox(final Graphics g, final int bw, final int bh, final String title, final int marginX, final int marginY, final int marginBottom, final int dir) {
      // Unpaged box with arrow offset 80: dir alone decides which arrows and panel appear, and a
      // page total of -1 keeps the counter out of the title.
      return this.drawPagedBox(g, bw, bh, title, marginX, marginY, marginBottom, 80, dir, 0, -1, false);
   }

   protected final int[] drawPagedBox(final Graphics g, final int boxW, final int boxH, final String title, final int marginY, final int marginBottom, final int arrowOffset, final int currentPage, final int totalPages) {
      // Paged variant with a fixed horizontal margin of 8 and dir 4, which draws the inner panel;
      // arrows appear once totalPages exceeds 1.
      return this.drawPagedBox(g, boxW, boxH, title, 8, marginY, marginBottom, arrowOffset, 4, currentPage, totalPages, false);
   }

   // Draws a titled box with optional page arrows and returns its inner bounds
   protected final int[] drawPagedBox(final Graphics g, final int boxW, final int boxH, final String title, final int marginX, final int marginY, final int marginBottom, final int arrowOffset, final int dir, final int currentPage, final int totalPages, final boolean dim) {
      // The array is allocated once and reused, so a caller that keeps bounds across calls must
      // copy them.
      if (this.boxRect == null) this.boxRect = new int[8];
      String disp = title;
      // Page numbers are shown 1-based: currentPage 0 of 3 titles the box "Name 1/3".
      if (totalPages > 0) disp = String.valueOf(title) + " " + (currentPage + 1) + "/" + totalPages;
      int direction = dir;
      // More than one page forces both arrow flags on, on top of dir.
      if (totalPages > 1) direction |= 3;
      this.gameState.drawWindow(g, boxW, boxH, disp);
      if (dim) {
         final int pad = 16;
         Frames.drawFrame(g, 4, 240 / 2 - boxW / 2, 240 / 2 - boxH / 2 + pad, boxW, boxH - pad);
      }
      if (Game.isActive(this)) {
         // arrowTick % 20 / 5 steps from 0 to 3, advancing every five calls, so each arrow slides
         // outward by up to 3 pixels and snaps back.
         this.arrowTick = (this.arrowTick + 1) % Integer.MAX_VALUE;
         if (Bits.isSet(direction, 1)) Frames.drawFrame(g, GameConfig.width / 2 - arrowOffset - 6 - this.arrowTick % 20 / 5, (GameConfig.height - boxH) / 2 + 7, this.gameState.icons.frames[5], 3, 16);
         if (Bits.isSet(direction, 2)) Frames.drawFrame(g, GameConfig.width / 2 + arrowOffset + 3 + this.arrowTick % 20 / 5, (GameConfig.height - boxH) / 2 + 7, this.gameState.icons.frames[5], 1, 18);
      }
      // Slots 0 to 3 hold the outer top, right, bottom and left; slots 4 to 7 hold the inner top,
      // right, bottom and left, centered on 240. With boxW 200 and boxH 170 the outer box is top
      // 51, left 20, right 220, bottom 205, which leaves 16 pixels for the title strip.
      this.boxRect[0] = 240 / 2 - boxH / 2 + 16;
      this.boxRect[3] = 240 / 2 - boxW / 2;
      this.boxRect[1] = this.boxRect[3] + boxW;
      this.boxRect[2] = this.boxRect[0] + boxH - 16;
      this.boxRect[7] = this.boxRect[3] + marginX;
      this.boxRect[5] = this.boxRect[1] - marginX;
      this.boxRect[4] = this.boxRect[0] + marginY;
      // The bottom inset comes from marginBottom, not marginY.
      this.boxRect[6] = this.boxRect[2] - marginBottom;
      // Flag 4 draws the inner panel over the inset rectangle.
      if (Bits.isSet(direction, 4)) this.gameState.drawPanel(g, this.boxRect[7], this.boxRect[4], this.boxRect[5], this.boxRect[6]);
      return this.boxRect;
   }

   @Override
   public void setSetting(final int key, final int value) {
      final SoundManager s = SoundManager.getInstance();
      // Keys are matched as in getSetting, and each case writes the slot that getSetting reads.
      switch (key & -65536) {
      case 65536:
         // value is a shift count here, so 2 selects mode 4.
         this.display.setMode(1 << value);
         break;
      case 524288:
         // Changes apply only when the value differs. Each step is worth 51, so a value of 5 gives
         // 255, and 0 also mutes channel 0.
         if (this.gameState.saveData.values[3] != value) {
            this.gameState.saveData.values[3] = value;
            s.setVolume(0, this.gameState.saveData.values[3] * 51);
            s.setMute(0, (this.gameState.saveData.values[3] == 0));
            s.apply();
         }
         break;
      case 589824:
         if (this.gameState.saveData.values[4] != value) {
            this.gameState.saveData.values[4] = value;
            s.setVolume(1, this.gameState.saveData.values[4] * 51);
            s.setMute(1, (this.gameState.saveData.values[4] == 0));
            s.apply();
            // Plays soundData.ids[7] after the change so the new level can be heard.
            s.play(this.gameState.soundData.ids[7]);
         }
         break;
      case 393216:
         this.gameState.progress.ints[9] = value;
         // A value of 1 turns shadows on. Then either the main form (when it is form 0 of the
         // loop) or RoomForm is refreshed, and after that the loop.
         this.display.setShadow(value == 1);
         if (this.gameLoop.getForm(0) == this.gameState.mainForm) this.gameState.mainForm.refresh();
         else RoomForm.refresh();
         this.gameLoop.refresh();
         break;
      case 458752:
         this.gameState.progress.ints[10] = value;
         break;
      case 655360:
         this.gameState.saveData.values[17] = value;
         // Changing the currency flag read by formatMoney resets the price cache fields to -1.
         this.gameState.priceCache.lastIndex = -1;
         this.gameState.priceCache.lastLevel = -1;
         this.gameState.priceCache.lastPrice = -1L;
         this.gameLoop.refresh();
         break;
      case 720896:
         this.gameState.saveData.values[16] = value;
         // -1 is passed on to setLanguage, while any other value switches to the system language
         // rather than the stored value.
         if (value == -1) this.app.setLanguage(-1);
         else this.app.setLanguage(this.app.getSystemLanguage());
         if (this.gameLoop.getForm(0) == this.gameState.mainForm) this.gameState.mainForm.refresh();
         else RoomForm.refresh();
         this.gameLoop.refresh();
         break;
      }
   }

   @Override
   public boolean update() throws InterruptedException {
      // Counts updates with the same wrap as paintCount.
      this.updateCount = (this.updateCount + 1) % Integer.MAX_VALUE;
      return true;
   }

   @Override
   public boolean pause() {
      return true;
   }

   @Override
   public boolean dispose() {
      // Mirrors init by releasing the shared frames and requesting garbage collection.
      MemoryManager.getInstance().release(this.frames);
      Runtime.getRuntime();
      System.gc();
      Thread.yield();
      return true;
   }

   // True when this form is current, the screen is unlocked and the window has focus
   protected final boolean isForeground() {
      // The identity check runs first, so system services are queried only for the top form of the
      // loop.
      if (this != GameLoop.getInstance().top()) return false;
      final IApplication app = this.app;
      final KeyguardManager keyguardManager = (KeyguardManager) app.getSystemService("keyguard");
      final boolean locked = keyguardManager.inKeyguardRestrictedInputMode();
      // A locked keyguard or an inactive app ends the check before window focus is queried.
      final boolean fg = !locked && app.isActive();
      if (!fg) return false;
      return app.hasWindowFocus();
   }
}
