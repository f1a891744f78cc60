/*
 * Shows a two-page ranking screen: page 0 shows getHighScore and page 1 shows getHighMoney,
 * switched with left and right and closed with the back button. init picks a random racer, loads
 * an animated tile set and starts the music. update advances the tick and the page, and paint
 * reads both to draw the window, arrows, animation, the saved pilot name with its car, and the
 * formatted amount. Settings are disabled, and dispose frees the tile set.
 */
package app.management;

import java.util.Vector;

import app.cup.Part;
import app.game.Game;
import app.graphics.Frames;
import app.race.Racer;
import ralrarex.android.resource.ScreenMetrics;
import ralrarex.android.ui.TileSet;
import ralrarex.android.ui.TextMetrics;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Graphics;

public final class RankForm extends GameScreen {

   /**
    * Only mode 0 is ever set, and paint and update act only in that mode.
    */
   private int mode;
   private int tick;
   private int page;
   private int frame;
   private TileSet      animation;
   private Racer  racer;
   /**
    * Indexed by mode; each row holds two indexes into Game.bgmIds, the first played once and the
    * second looped.
    */
   private static final int[][]           BGM_TABLE;
   static {
      BGM_TABLE = new int[][] { { 0, 3 } };
   }

   public RankForm() {
      super(4);
   }

   // Picks a random owned car and an enabled cup for the displayed racer
   private void chooseRacer() {
      // A car counts as available when its saveData.counts[0] entry is positive and the item lacks
      // flag 16.
      final Vector available = new Vector();
      for (int j = 0; j < this.gameState.saveData.counts[0].length; ++j) {
         if (this.gameState.saveData.counts[0][j] > 0 && !this.gameState.items[j].hasFlag(16)) {
            available.addElement(new Integer(j));
         }
      }
      final Vector enabledCups = new Vector();
      for (int j = 0; j < this.gameState.cups.length; ++j) {
         if (this.gameState.cupFlags[j][0] == 1) enabledCups.addElement(new Integer(j));
      }
      // When no cup or car qualifies, the stored values[12] and values[13] serve as fallbacks.
      int cupType = this.gameState.saveData.values[12];
      if (enabledCups.size() > 0) cupType = (int) enabledCups.elementAt(Game.random(enabledCups.size()));
      int carIndex = this.gameState.saveData.values[13];
      if (available.size() > 0) carIndex = (int) available.elementAt(Game.random(available.size()));
      (this.racer = new Racer(1, cupType)).color = this.gameState.saveData.values[14];
      this.racer.carIndex = carIndex;
   }

   @Override
   public final int getSetting(final int key, final int value) {
      // This screen neither reads nor writes settings; every key reads 0.
      return 0;
   }

   @Override
   public final void paint(final Graphics g) {
      // Centers the 240-wide layout on the screen and shifts it 13 pixels down.
      g.translate((ScreenMetrics.width() - 240) / 2 + 0, (ScreenMetrics.height() - 240) / 2 + 13);
      try {
         final TextMetrics font = g.getFont();
         long v = this.gameState.getHighScore();
         // Page 1 swaps the score for the money total, which is formatted below in 万円.
         if (this.page == 1) v = this.gameState.getHighMoney();
         if (this.mode == 0) {
            this.gameState.drawWindow(g, 200, 170, "高分榜 " + (this.page + 1) + "/2");
            final int ax = 24 + 20;
            // Both arrows pulse outward by up to 3 pixels, driven by tick % 20 / 5.
            Frames.drawFrame(g, ax - this.tick % 20 / 5, 42, this.gameState.icons.frames[5], 3, 16);
            Frames.drawFrame(g, this.tick % 20 / 5 + 193, 42, this.gameState.icons.frames[5], 1, 18);
            String title = "最高通关得分";
            if (this.page == 1) title = "到13年最高资金";
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString(title, 120.0f - font.stringWidth(title) / 2.0f, 59.0f);
            this.animation.draw(g, 22 + 7, 78.0f, 0);
            this.animation.draw(g, 52.0f, 156.0f, 2, this.frame);
            this.animation.draw(g, 186.0f, 156.0f, 2, this.frame);
            // frame cycles through the frame count of tile group 2, which both side animations
            // share.
            this.frame = (this.frame + 1) % this.animation.frames[2].frameCount();
            String pilot = this.gameState.saveData.texts[this.page + 0];
            // The car and podium appear only when the saved name for this page differs from its
            // default.
            if (!pilot.equals(Game.defaultNames[this.page + 0])) {
               final Racer racer = this.racer;
               final Part car = racer.getPart();
               // Subtracting the same racer's posX gives 0, so the car is centered at x 120.
               final int car_x = 120 + Game.toPixel(racer.posX - this.racer.posX);
               final int car_y = Game.toPixel(racer.posY) + 180 - 20 - 8;
               try {
                  this.gameState.drawRacer(g, car_x, car_y, car, 4, racer.color, racer.carIndex, this.tick, car.rank);
               } catch (Exception e) {
                  // A drawing failure picks a new random racer, which the next paint uses.
                  System.out.println("重新选择车手");
                  this.chooseRacer();
               }
               this.gameState.drawPodium(g, 120, 127, 0, this.tick);
            }
            g.setColor(Graphics.rgb(0, 0, 60));
            g.drawString(pilot, 120.0f - font.stringWidth(pilot) / 2.0f, 166.0f);
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("高分榜", 58.0f, 186.0f);
            String amount = "";
            if (this.page == 0) amount = formatAmount("P", v);
            else if (this.page == 1) amount = formatMoney("万円", v);
            g.setColor(Graphics.rgb(200, 100, 60));
            // The amount is right-aligned to x 186.
            g.drawString(amount, 186 - font.stringWidth(amount), 186.0f);
         }
      }
      finally {
         g.translate(0, 0);
      }
   }

   @Override
   public final boolean init() {
      super.init();
      // super.init must run first because chooseRacer reads gameState, which is set there.
      this.chooseRacer();
      this.animation = new TileSet("img2.inf", "seb2.inf", null, null, null, null, null);
      this.animation.load(Game.configTable[1][3]);
      this.mode = 0;
      final int[] bgm = RankForm.BGM_TABLE[this.mode];
      if (bgm != null) {
         this.playBgm(Game.bgmIds[bgm[0]], Game.bgmIds[bgm[1]]);
      }
      return true;
   }

   @Override
   public final void setSetting(final int key, final int value) {
   }

   @Override
   public final boolean update() {
      this.tick = (this.tick + 1) % Integer.MAX_VALUE;
      if (this.mode == 0) {
         if (this.display.isPressed(Display.LEFT)) {
            // Adding 2 before the modulo keeps the page non-negative, so left from page 0 wraps to
            // 1.
            this.page = (this.page - 1 + 2) % 2;
         }
         else if (this.display.isPressed(Display.RIGHT)) {
            this.page = (this.page + 1) % 2;
         }
         else if (Game.isPressed(3)) {
            return this.popScreen();
         }
      }
      return true;
   }

   @Override
   public final boolean pause() {
      return true;
   }

   @Override
   public final boolean dispose() {
      // Clearing the reference makes a second dispose skip the tile set.
      if (this.animation != null) this.animation.dispose();
      this.animation = null;
      return true;
   }

   @Override
   public final String toString() {
      return "RankForm:" + this.mode;
   }
}
