package app.management;

import common.Game;
import app.cup.Car;
import app.cup.Driver;
import app.cup.Industry;
import app.cup.Part;
import java.util.Vector;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Graphics;
import app.race.Creature;
import app.race.Racer;

public final class ManagementScreen extends GameScreen {
   private static final int[][] formTable;
   public int kind;
   public int budget;
   public Racer car;
   private int frameCounter;
   public int[] ids;
   private int[] values;
   private int amount;
   private int[][] choices;
   private Vector entries;
   public int[][] slots;
   public int targetId;
   private int cursor;
   private int scrollOffset;
   private int offsetY;
   private int originX;
   private int progress;
   private int[][] animCounters;
   public int[] focusState;
   private int hoverIndex;
   public int teamIndex;
   public int cursor2;
   private int phase;
   public Vector entries2;

   private boolean handleSpecialInput() {
      boolean handled = true;
      if (this.kind == 49) {
         if (KeyInput.isHeld(65536)) {
            // Adding the length before the modulo keeps the index non-negative, because Java's %
            // keeps the sign of the left operand. With cursor2 at 0 and 5 teams this gives (0 - 1
            // + 5) % 5 = 4.
            this.cursor2 = (this.cursor2 - 1 + GameState.teams.length) % GameState.teams.length;
         } else if (KeyInput.isHeld(262144)) {
            this.cursor2 = (this.cursor2 + 1 + GameState.teams.length) % GameState.teams.length;
         }

         if (KeyInput.isPressed(1048576)) {
            selectedIndex = this.cursor2;
            return this.leave();
         }

         if (Game.isTriggered(3)) {
            return this.leave();
         }
      } else if (this.kind == 52) {
         if (KeyInput.isHeld(65536)) {
            this.cursor2 = (this.cursor2 - 1 + this.ids.length) % this.ids.length;
         } else if (KeyInput.isHeld(262144)) {
            this.cursor2 = (this.cursor2 + 1 + this.ids.length) % this.ids.length;
         }

         if (KeyInput.isPressed(1048576)) {
            // Unlike kind 49, this reports the id under the cursor rather than the cursor position
            // itself.
            selectedIndex = this.ids[this.cursor2];
            return this.leave();
         }

         if (Game.isTriggered(3)) {
            return this.leave();
         }
      } else if (this.kind == 64) {
         // The progress counter only cycles 0..19 here.
         this.progress = (this.progress + 1) % 20;
         if (KeyInput.isHeld(65536)) {
            this.cursor2 = (this.cursor2 - 1 + 2) % 2;
         }

         if (KeyInput.isHeld(262144)) {
            this.cursor2 = (this.cursor2 + 1) % 2;
         }

         if (Game.isTriggered(3)) {
            return this.leave();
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

               if (this.cursor >= 0 && this.cursor < GameState.selectedIds.size()) {
                  int industryId = ((Integer)GameState.selectedIds.elementAt(this.cursor)).intValue();
                  Industry industry = GameState.industries[industryId];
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
               } else if (this.cursor == GameState.selectedIds.size()) {
                  // The row after the last industry holds the amount. It is filled after 2 frames,
                  // and the cursor moves on after 7.
                  if (this.progress > 1) {
                     this.slots[GameState.selectedIds.size()][0] = this.amount;
                  }

                  if (this.progress > 6) {
                     this.progress = 0;
                     ++this.cursor;
                  }
               }

               // Input is accepted only once the cursor has moved past the last row of slots.
               if (this.cursor == this.slots.length && Game.isAnyTriggered(3, 1048576)) {
                  GameState.applyChange(0, 1, this.amount);
                  GameState.applySelection(this.amount);
                  ScreenStack.refresh();
                  this.cursor2 = 1;
                  this.progress = 0;

                  for(int i = 0; i < GameState.selectedIds.size(); ++i) {
                     int industryId = ((Integer)GameState.selectedIds.elementAt(i)).intValue();
                     Industry industry = GameState.industries[industryId];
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

                  for(int i = 0; i < GameState.selectedIds.size(); ++i) {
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
                        step = Game.clampValue(step, this.slots[i][0]);
                        int[] slot = this.slots[i];
                        slot[0] -= step;
                        Industry industry = GameState.industries[((Integer)GameState.selectedIds.elementAt(i)).intValue()];
                        industry.demand = Game.clampValue(step + industry.demand, industry.getUpgradeCost());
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

               if (this.cursor == this.slots.length && Game.isAnyTriggered(3, 1048576)) {
                  for(int i = 0; i < GameState.selectedIds.size(); ++i) {
                     int industryId = ((Integer)GameState.selectedIds.elementAt(i)).intValue();
                     Industry industry = GameState.industries[industryId];
                     // Staff is cleared for every selected industry, including any remainder
                     // dropped above.
                     industry.staff = 0;
                  }

                  int shown = 0;

                  for(int i = 0; i < GameState.selectedIds.size(); ++i) {
                     int industryId = ((Integer)GameState.selectedIds.elementAt(i)).intValue();
                     Industry industry = GameState.industries[industryId];
                     // Only industries that have reached their cost and are not yet enabled are
                     // announced. Setting enabled afterwards means each one is announced only
                     // once.
                     if (industry.demand >= industry.getUpgradeCost() && !industry.enabled) {
                        // This value is written before canAfford is checked, and that order is
                        // kept.
                        GameState.wallet.reserves[8] = industry.baseValue;
                        if (GameState.canAfford(industry.growth)) {
                           // Messages are stacked 60 apart, so the first sits at 20 and the second
                           // at 80.
                           GameState.addMessage(industry.decay, industry.title + "\t" + industry.iconName, shown * 60 + 20);
                        } else {
                           GameState.addMessage(industry.bonus, industry.title + "\t" + industry.iconName, shown * 60 + 20);
                        }

                        industry.enabled = true;
                        ++shown;
                     }
                  }

                  return this.leave();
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
                        GameState.hud.panels[4].refresh();
                        if (KeyInput.isPressed(1048576) && this.entries2.size() > 0) {
                           int[] entry = (int[])this.entries2.firstElement();
                           // A first field of 0 means the second field indexes facilities;
                           // anything else means it indexes cars.
                           if (entry[0] == 0) {
                              GameState.facilities[entry[1]].downtime = 0;
                           } else {
                              GameState.cars[entry[1]].bonus = 0;
                           }

                           // entries2 and entries are removed in step, so the two must stay
                           // parallel.
                           this.entries2.removeElementAt(0);
                           this.entries.removeElementAt(0);
                           this.phase = 0;
                           this.progress = 0;
                           if (this.entries2.size() == 0) {
                              return this.leave();
                           }
                        }
                     }

                     if (this.progress == 40) {
                        GameState.playSound(7);
                     }
                  } else if (this.kind == 73) {
                     ++this.progress;
                     if (this.progress > 90) {
                        this.phase = 1;
                        GameState.hud.panels[4].refresh();
                        if (KeyInput.isPressed(1048576)) {
                           GameState.markCourse(this.teamIndex);
                           GameState.setTarget(this.targetId);
                           return this.leave();
                        }
                     }
                  } else if (this.kind == 76) {
                     // A dialog result is read on the first frame after the dialog returns. Option
                     // 0 buys; any other option just dismisses it.
                     if (this.dialog != null) {
                        if (this.dialog.selectedIndex == 0) {
                           int price = Game.prices[this.ids[this.cursor2]];
                           GameState.applyChange(1, 4, price);
                           GameState.select(price);
                           Creature creature = GameState.creatures[this.targetId];
                           creature.mana = this.ids[this.cursor2];
                           GameState.queueEvent(226, null, null);
                           // If a racer exists for the creature, it is updated to match the new
                           // value.
                           Racer racer = GameState.findRacer(creature);
                           if (racer != null) {
                              racer.lapsToGo = creature.mana;
                           }

                           return this.leave();
                        }

                        this.dialog = null;
                     }

                     if (KeyInput.isHeld(65536)) {
                        this.cursor2 = (this.cursor2 - 1 + this.ids.length) % this.ids.length;
                     } else if (KeyInput.isHeld(262144)) {
                        this.cursor2 = (this.cursor2 + 1 + this.ids.length) % this.ids.length;
                     }

                     if (KeyInput.isPressed(1048576)) {
                        Creature creature = GameState.creatures[this.targetId];
                        int price = Game.prices[this.ids[this.cursor2]];
                        // Picking the current value leaves without any charge.
                        if (this.ids[this.cursor2] == creature.mana) {
                           return this.leave();
                        }

                        if (GameState.wallet.amounts[0] < price) {
                           return this.openScreen(fromName("\u8d44\u91d1\u4e0d\u8db3"));
                        }

                        this.dialog = create(formatText("\u652f\u4ed8<0>\n\u6539\u53d8\u989c\u8272", formatAmount("\u4e07\u5186", (long)price)), "\u786e\u5b9a\t\u53d6\u6d88");
                        return this.openScreen(this.dialog);
                     }

                     if (Game.isTriggered(3)) {
                        return this.leave();
                     }
                  }
               } else {
                  ++this.progress;
                  if (this.progress > 75) {
                     this.phase = 1;
                     GameState.hud.panels[4].refresh();
                     if (KeyInput.isPressed(1048576)) {
                        // Only kind 71 clears a demand, using budget as the facility index.
                        if (this.kind == 71) {
                           GameState.facilities[this.budget].demand = 0;
                        }

                        return this.leave();
                     }
                  }

                  // For kinds 70 and 71 the sound plays at frame 24, and confirmation opens after
                  // frame 75.
                  if (this.progress == 24) {
                     GameState.playSound(7);
                  }
               }
            } else {
               Creature creature = GameState.teams[this.targetId].creatures;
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
                     GameState.hud.panels[4].refresh();
                     if (KeyInput.isPressed(1048576)) {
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
                           GameState.queueEvent(175, null, null);
                        } else if (percent < 100) {
                           GameState.queueEvent(174, null, null);
                        } else if (percent == 100) {
                           GameState.queueEvent(173, null, null);
                        } else if (percent <= 115) {
                           GameState.queueEvent(172, null, null);
                        } else {
                           GameState.queueEvent(171, null, null);
                        }

                        return this.leave();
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
                     GameState.hud.panels[4].refresh();
                     if (KeyInput.isPressed(1048576)) {
                        for(int i = 0; i < this.ids.length; ++i) {
                           Car equippedCar = GameState.cars[creature.equipment[this.focusState[i]][0]];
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
                           GameState.queueEvent(175, null, null);
                        } else if (percent < 100) {
                           GameState.queueEvent(174, null, null);
                        } else if (percent == 100) {
                           GameState.queueEvent(173, null, null);
                        } else if (percent <= 115) {
                           GameState.queueEvent(172, null, null);
                        } else {
                           GameState.queueEvent(171, null, null);
                        }

                        return this.leave();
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

      ScreenStack.refresh();
      if (KeyInput.isHeld(131072)) {
         this.cursor = (this.cursor + this.choices.length - 1) % this.choices.length;
      }

      if (KeyInput.isHeld(524288)) {
         this.cursor = (this.cursor + 1) % this.choices.length;
      }

      // Side keys also confirm or cancel when shown from a kind 2 screen
      boolean sideKeys;
      if (this.kind == 2) {
         sideKeys = true;
      } else {
         int index = ScreenStack.indexOf(this);
         if (index > 0) {
            Scene previous = ScreenStack.get(index - 1);
            // A scene of type 5 is taken to be a ManagementScreen, and the cast relies on that.
            if (previous.type == 5 && ((ManagementScreen)previous).kind == 2) {
               sideKeys = true;
            } else {
               sideKeys = false;
            }
         } else {
            sideKeys = false;
         }
      }

      if (KeyInput.isPressed(1048576) || sideKeys && KeyInput.isPressed(262144)) {
         this.progress = 3;
         ScreenStack.refresh();
         // The method returns null unless confirmation happened this frame. Cancelling sets
         // selectedIndex to -1 and also returns null.
         selection = this.choices[this.cursor];
      } else if (Game.isTriggered(3) || sideKeys && KeyInput.isPressed(65536)) {
         selectedIndex = -1;
         this.leave();
      }

      return selection;
   }

   private void updateIcons() {
      int firstIcon = formTable[this.kind][0];
      int secondIcon = formTable[this.kind][1];
      if (this.kind == 54 && GameState.creatures[this.cursor2] != null) {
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
         Driver driver = GameState.drivers[this.car.carIndex];
         if (this.cursor2 == 4) {
            secondIcon = 0;
         }

         // While the driver has an active course, the first icon changes for positions 0..2, and
         // for position 3 only during its first 10 frames.
         if (driver.activeCourse != -1 && (this.cursor2 < 3 || this.cursor2 == 3 && this.progress < 10)) {
            firstIcon = 20;
         }
      }

      this.setFrames(Game.frames[firstIcon], Game.frames[secondIcon]);
   }

   @Override
   public final int getStat(int key, int value) {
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
            return super.getStat(group, value);
      }
   }

   @Override
   public final void drawScreen(Graphics graphics) {
      super.drawScreen(graphics);
      int x = this.originX;
      int y = this.offsetY;
      // Center the 240x240 layout on larger displays
      if (Screen.getWidth() > 240 || Screen.getHeight() > 240) {
         int rootType = ScreenStack.get(0).type;
         if (rootType != 2 && rootType != 3 || !this.hasFlag()) {
            // On a 480x320 display this offsets the layout by 120 and 40. It is skipped when the
            // root scene is of type 2 or 3 and hasFlag is true.
            x += (Screen.getWidth() - 240) / 2;
            y += (Screen.getHeight() - 240) / 2;
         }
      }

      graphics.setOrigin(x, y);

      try {
         this.drawContent(graphics);
      } finally {
         graphics.setOrigin(0, 0);
      }

   }
}
