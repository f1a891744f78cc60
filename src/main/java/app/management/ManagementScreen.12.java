package app.management;

import app.cup.Cup;
import app.cup.Driver;
import app.cup.Industry;
import app.cup.Item;
import cup.ItemData;
import app.cup.Part;
import cup.PartData;
import game.Game;
import java.util.Vector;
import app.race.Creature;
import race.Manufacturer;
import app.race.Squad;

// Input handling for the management menus: choosing, hiring, dismissing and assigning entries.
public final class ManagementScreen extends GameScreen {
    public int[] ids;
    private int cursor;
    public int dialogResult = -1;
    public Driver car2;
    public int teamIndex;
    public int targetId;
    public int listMode;
    public int cursor2;
    private Vector entries;
    private int[] flags;
    private int[] counts;
    public int[][] slots;
    private int scrollOffset;
    public int kind;
    private ItemData engineer;
    private ralrarex.android.ui.Widget[] widgets;
    public int bestTime;
    public int[] focusState;
    public Manufacturer manufacturer;
    private PartData handler;
    private Part pendingPartner;
    private static int[] levelCaps;
    private String[] names;
    private int[] values;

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
            if (dialog != null) {
                if (dialog.selectedIndex == 0) {
                    if (cursor == 0) { // 续约
                        Squad squad = gameState.squads[driver.findIndex()];
                        int cost = driver.getCost();
                        // The fee is charged only when positive, so a zero or negative cost renews
                        // for free.
                        if (cost > 0) {
                            gameState.adjustStat(1, 2, cost);
                            gameState.deductFunds(cost);
                        }
                        squad.useItem(driver);
                        // This value is stored before event 186 is logged.
                        gameState.resources.stats[8] = driver.id;
                        gameState.logEvent(186, null, null);
                    } else { // 解除合约
                        commitEvent(driver);
                    }
                    // Both outcomes close this screen after the child dialog confirms.
                    return popScreen();
                }
                // Any other choice only drops the dialog, and the same call goes on to read
                // navigation.
                dialog = null;
            }

            if (display.wasPressed(65536)) {
                // Adding 2 before the modulo keeps the index at 0 or 1 when stepping back from 0.
                this.cursor = (this.cursor - 1 + 2) % 2;
            } else if (display.wasPressed(262144)) {
                this.cursor = (this.cursor + 1 + 2) % 2;
            }
            if (display.wasTapped(1048576)) {
                if (cursor == 0) {
                    int cost = driver.getCost();
                    // Funds are checked only for a positive cost, so free renewals never report a
                    // shortfall.
                    if (cost > 0 && gameState.resources.funds[0] < cost) {
                        return pushScreen(create("资金不足", ""));
                    }
                    if (cost <= 0) {
                        dialog = create("续约", "确定\t取消");
                    } else {
                        dialog = create(formatText("支付了 <0>续约金\n续约成功",
                                formatAmount("万円", (long) cost)), "确定\t取消");
                    }
                    return pushScreen(dialog);
                }
                dialog = createRanked("解除合约", "确定\t取消");
                return pushScreen(dialog);
            }
        } else if (this.kind == 61) {
            // Both are -1 until set. chosenTeam is the squad to place the driver in, and addedId
            // is the driver who has been placed.
            int chosenTeam = -1;
            int addedId = -1;
            if (dialog != null) {
                if (dialog.kind == 49) {
                    if (dialog.selectedIndex != -1) {
                        chosenTeam = dialog.selectedIndex;
                    }
                } else if (dialog.kind == 62 && dialog.selectedIndex != -1) {
                    Driver driver = gameState.drivers[ids[this.cursor2]];
                    commitEvent(gameState.drivers[dialog.selectedIndex]);
                    applyEvent(teamIndex, driver);
                    addedId = driver.id;
                }
                dialog = null;
            }
            // Navigation and confirm are read only in frames where no dialog result was applied.
            if (chosenTeam == -1 && addedId == -1) {
                if (display.wasPressed(65536)) {
                    this.cursor2 = (this.cursor2 - 1 + ids.length) % ids.length;
                } else if (display.wasPressed(262144)) {
                    this.cursor2 = (this.cursor2 + 1 + ids.length) % ids.length;
                }
                Driver driver = gameState.drivers[ids[this.cursor2]];
                // A negative maxStamina logs event 205 with the name and the negated amount as
                // money, and takes the whole frame. This repeats while flag 205 is unset.
                if (!gameState.checkFlag(205) && driver.maxStamina < 0) {
                    gameState.logEvent(205, new StringBuilder(String.valueOf(driver.name))
                            .append("\t").append(Game.formatMoney((long) -driver.maxStamina)).toString(), null);
                    return true;
                }
                if (display.wasTapped(1048576)) {
                    // A positive maxStamina acts as a hiring fee and must be covered by funds[0].
                    if (driver.maxStamina > 0 && gameState.resources.funds[0] < driver.maxStamina) {
                        return pushScreen(fromName("资金不足"));
                    }
                    // With targetId 0 the team is not fixed. A team picker opens only when there
                    // are at least two squads, otherwise squad 0 is used.
                    if (targetId == 0) {
                        if (gameState.squads.length >= 2) {
                            gameState.logEvent(148, driver.name, null);
                            dialog = new ManagementScreen(49);
                            return pushScreen(dialog);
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
                        gameState.logEvent(149, new StringBuilder(String.valueOf(driver.name))
                                .append("\t").append(gameState.drivers[squad.activeId].name).toString(), null);
                        dialog = new ManagementScreen(62);
                        dialog.targetId = 1;
                        dialog.ids = new int[] { squad.activeId };
                        dialog.car2 = driver;
                        return pushScreen(dialog);
                    }
                    applyEvent(teamIndex, driver);
                    addedId = driver.id;
                } else {
                    // Other drivers join members up to getMaxSquadSize. When the squad is full,
                    // screen 62 lists every member as a replacement candidate.
                    if (squad.members.size() >= gameState.getMaxSquadSize()) {
                        gameState.logEvent(150, driver.name, null);
                        dialog = new ManagementScreen(62);
                        dialog.targetId = 1;
                        dialog.ids = Game.toIntArray(squad.members);
                        dialog.car2 = driver;
                        return pushScreen(dialog);
                    }
                    applyEvent(teamIndex, driver);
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
                this.cursor2 = Game.clampTo(this.cursor2, ids.length - 1);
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
                gameState.logEvent(178, null, null);
            }
        } else if (this.kind == 58) {
            if (dialog != null) {
                if (dialog.selectedIndex == 0) {
                    this.dialog = null;
                    Driver driver = gameState.drivers[ids[cursor2]];
                    gameState.spendResearch(driver.getTopSpeedCost());
                    ManagementScreen n = new ManagementScreen(42);
                    n.car2 = driver;
                    return pushScreen(n);
                }
                dialog = null;
            }
            if (display.wasPressed(65536)) {
                cursor2 = (cursor2 - 1 + ids.length) % ids.length;
            } else if (display.wasPressed(262144)) {
                cursor2 = (cursor2 + 1 + ids.length) % ids.length;
            }
            if (display.wasTapped(1048576)) {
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
                    int topSpeedCost = driver.getTopSpeedCost();
                    // stats[22] holds research data and must cover the upgrade cost before the
                    // dialog is offered.
                    if (gameState.resources.stats[22] < topSpeedCost) {
                        return pushScreen(fromName("研究数据不足"));
                    }
                    dialog = fromName(formatWithKey("使用 <0> 研究数据\n升级", topSpeedCost));
                    return pushScreen(dialog);
                }
            } else if (Game.isPressed(3)) {
                return popScreen();
            }
        } else if (kind == 57 || kind == 60) {
            if (dialog == null) {
                if (display.wasPressed(65536)) {
                    cursor2 = (cursor2 - 1 + counts.length) % counts.length;
                } else if (display.wasPressed(262144)) {
                    cursor2 = (cursor2 + 1 + counts.length) % counts.length;
                }
                int step;
                if (display.wasPressed(131072)) {
                    step = -1;
                } else if (display.wasPressed(524288)) {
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
                if (dialog != null) {
                    if (dialog.selectedIndex == 0) {
                        for (int l = 0; l < values.length; ++l) {
                            if (values[l] > 0) {
                                gameState.drivers[l].selected = false;
                            }
                        }
                        // Event 204 is logged only while its flag is unset, both here and on back.
                        if (!gameState.checkFlag(204)) {
                            gameState.logEvent(204, null, null);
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
                    int idx = dialog.ids[dialog.cursor2];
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
                    dialog = null;
                }
                // Only real driver ids are passed to hiring screen 61, so the cursor is mapped to
                // its position in that filtered list, or 0 if the cursor is on a marker.
                if (display.wasTapped(1048576)) {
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
                        dialog = new ManagementScreen(61);
                        dialog.teamIndex = teamIndex;
                        dialog.ids = driverIds;
                        // The array is shared, not copied, so the hiring screen works on this
                        // screen's values array.
                        dialog.counts = values;
                        dialog.cursor2 = targetIdx;
                        dialog.targetId = targetId;
                        dialog.bestTime = bestTime;
                        return pushScreen(dialog);
                    }
                    // With no drivers in the list, a tap is taken but opens nothing.
                    return true;
                }
                if (Game.isPressed(3)) {
                    for (int l = 0; l < values.length; ++l) {
                        if (values[l] > 0) {
                            gameState.drivers[l].selected = false;
                        }
                    }
                    if (!gameState.checkFlag(204)) {
                        gameState.logEvent(204, null, null);
                    }
                    return popScreen();
                }
            } else {
                // Kind 57. Ids -1 and -2 open selection screen 60 for team targetId, with targetId
                // 1 or 2 telling the two apart.
                if (display.wasTapped(1048576)) {
                    int driverId = ids[cursor];
                    // A real driver opens screen 62 when listMode is 2 and screen 58 otherwise,
                    // with the cursor placed on that driver. Push then pop replaces this screen.
                    if (driverId != -1 && driverId != -2) {
                        Vector vector = new Vector<>();
                        for (int i = 0; i < ids.length; i++) {
                            if (ids[i] >= 0) {
                                vector.addElement(new Integer(ids[i]));
                            }
                        }
                        ManagementScreen screen;
                        if (listMode == 2) {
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
            if (display.wasPressed(131072)) {
                this.cursor = (this.cursor - 1 + 2) % 2;
            } else if (display.wasPressed(524288)) {
                this.cursor = (this.cursor + 1 + 2) % 2;
            }
            if (display.wasTapped(1048576)) {
                if (this.cursor == 1) {
                    Vector vector = new Vector<>();
                    for (int i = 0; i < gameState.industries.length; i++) {
                        Industry industry = gameState.industries[i];
                        if (industry.isRunning() && industry.state == 1) {
                            vector.addElement(new Integer(i));
                        }
                    }
                    if (vector.size() == 0) {
                        gameState.logEvent(159, null, null);
                        return true;
                    }
                    gameState.logEvent(116, String.valueOf(vector.size()), null);
                    this.dialog = new ManagementScreen(27);
                    this.dialog.ids = Game.toIntArray(vector);
                    return pushScreen(dialog);
                }
                if (gameState.sponsors.size() == 0) {
                    return pushScreen(fromName("没有签约\n赞助商"));
                }
                dialog = new ManagementScreen(28);
                dialog.ids = Game.toIntArray(gameState.sponsors);
                return pushScreen(dialog);
            }
            if (Game.isPressed(3)) {
                // On leaving, event 240 names the first industry in state 2, only while flag 240
                // is unset.
                if (!gameState.checkFlag(240)) {
                    for (int i = 0; i < gameState.industries.length; i++) {
                        if (gameState.industries[i].state == 2) {
                            gameState.logEvent(240, gameState.industries[i].name, null);
                            break;
                        }
                    }
                }
                return popScreen();
            }
        } else if (this.kind == 75) { // 委托
            if (dialog != null) {
                if (dialog.selectedIndex == 0) {
                    Industry industry = gameState.industries[ids[cursor2]];
                    industry.createReport();
                    return popScreen();
                }
                dialog = null;
            }
            // The up and down checks are independent, so pressing both in one frame leaves the
            // cursor where it was.
            if (display.wasPressed(65536)) {
                cursor2 = (cursor2 - 1 + ids.length) % ids.length;
            }
            if (display.wasPressed(262144)) {
                cursor2 = (cursor2 + 1 + ids.length) % ids.length;
            }
            if (display.wasTapped(1048576)) {
                dialog = create(formatText("将<0>\n委托介绍", gameState.industries[ids[cursor2]].name), "确定\t取消");
                return pushScreen(dialog);
            }
        } else if (this.kind == 27) {
            if (dialog != null) {
                if (dialog.selectedIndex == 0) {
                    Industry industry = gameState.industries[ids[cursor2]];
                    gameState.applyIndustry(industry);
                    gameState.resources.stats[8] = industry.baseValue;
                    gameState.logEvent(132, industry.name + "\t" + industry.iconName, null);

                    // counts is indexed by industry, so it must be at least industries.length
                    // long. The same clearing runs on confirm and on back.
                    for (int i = 0; i < gameState.industries.length; ++i) {
                        if (counts[i] > 0) {
                            gameState.industries[i].owned = false;
                        }
                    }
                    return popScreen();
                }
                dialog = null;
            }
            if (display.wasPressed(65536)) {
                cursor2 = (cursor2 - 1 + ids.length) % ids.length;
            }
            if (display.wasPressed(262144)) {
                cursor2 = (cursor2 + 1 + ids.length) % ids.length;
            }
            if (display.wasTapped(1048576)) {
                Industry industry = gameState.industries[ids[cursor2]];
                // Signing is refused once the sponsor count reaches the limit in stats[34].
                if (gameState.resources.stats[34] <= gameState.sponsors.size()) {
                    gameState.logEvent(118, gameState.resources.stats[34] + "\t" + industry.name, null);
                    return true;
                }
                dialog = create(formatText("与<0>\n签署赞助合约", industry.name), "确定\t取消");
                return pushScreen(dialog);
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
            if (dialog != null) {
                // The team picker returns a squad index, and the cursor then moves from the team
                // entry to the pay entry.
                if (dialog.kind == 50) {
                    if (dialog.selectedIndex != -1) {
                        teamIndex = dialog.selectedIndex;
                        cursor++;
                    }
                } else if (dialog.kind == 32) {
                    // -99 means the part picker was cancelled. A result of -1 is a real choice
                    // that empties the slot.
                    if (dialog.selectedIndex != -99) {
                        slots[cursor][0] = dialog.selectedIndex;
                        if (slots[cursor][0] != -1 && !gameState.checkFlag(229)) {
                            gameState.logEvent(229, null, null);
                        }
                    }
                } else if (dialog.selectedIndex == 0) {
                    // Payment installs only the slots marked 1 that hold a part, then charges
                    // their combined price and assigns the creature to the chosen squad.
                    if (dialog.dialogResult == 100) { // 支付
                        Creature creature = gameState.creatures[this.targetId];
                        Squad squad = gameState.squads[this.teamIndex];
                        int totalCost = 0;
                        for (int i = 0; i < slots.length; i++) {
                            if (slots[i][1] != 0 && slots[i][0] != -1) {
                                PartData partInfo = gameState.partData[slots[i][0]];
                                creature.equipment[i][0] = partInfo.id;
                                creature.equipment[i][2] = partInfo.tier;
                                creature.equipment[i][1] = partInfo.progress;
                                creature.equipment[i][3] = 0;
                                totalCost += partInfo.price;
                            }
                        }
                        gameState.adjustStat(1, 4, totalCost);
                        gameState.deductFunds(totalCost);
                        gameState.resources.stats[8] = squad.getCostValue();
                        gameState.logEvent(170, creature.modelName, null);
                        gameState.assignSquad(this.targetId, this.teamIndex);
                        gameState.resources.stats[45] = this.teamIndex;
                        selectedIndex = 0;
                        return popScreen();
                    }
                    // Removal clears the installed part at the cursor and turns the slot back into
                    // an empty pending one.
                    if (dialog.dialogResult == 101) { // 卸载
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
                dialog = null;
            }
            // Cursor positions are every slot, then the team entry at slots.length, then the pay
            // entry at slots.length + 1.
            int x = slots.length + 2;
            if (display.wasPressed(131072)) {
                this.cursor = (this.cursor - 1 + x) % x;
            } else if (display.wasPressed(524288)) {
                this.cursor = (this.cursor + 1 + x) % x;
            }
            if (this.focusState != null && ++this.focusState[1] > 5) {
                this.focusState = null;
            }
            if (display.wasTapped(1048576)) {
                Creature creature = gameState.creatures[this.targetId];
                if (this.cursor < slots.length) {
                    if (slots[cursor][1] == 0) {
                        int[] equippedItem = creature.equipment[this.cursor];
                        dialog = create(formatText("把<co=3c64c8><0></co>\n从车上移除",
                                gameState.partData[equippedItem[0]].name), "确定\t取消");
                        dialog.dialogResult = 101;
                        return pushScreen(dialog);
                    }
                    Vector vector = new Vector<>();
                    for (int j = 0; j < gameState.partData.length; j++) {
                        PartData partInfo = gameState.partData[j];
                        // Kinds 0 and 1 are never offered. A part is also left out if another slot
                        // already holds it, or if another slot's part has the same item type and
                        // that item has flag 2.
                        if (partInfo.kind != 1 && partInfo.kind != 0) {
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
                                Item item = gameState.partData[slots[k][0]].getItem();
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
                    this.dialog = new ManagementScreen(32);
                    this.dialog.ids = Game.toIntArray(vector);
                    this.dialog.targetId = this.slots[this.cursor][0];
                    return pushScreen(dialog);
                }
                if (this.cursor == this.slots.length) {
                    this.focusState = null;
                    this.dialog = new ManagementScreen(50);
                    return pushScreen(dialog);
                }
                int totalCost = 0;
                int partCount = 0;
                for (int k = 0; k < this.slots.length; k++) {
                    // Only pending slots are priced. Funds are checked before the empty-order
                    // check, and both come before the team check.
                    if (this.slots[k][1] == 1 && this.slots[k][0] != -1) {
                        partCount++;
                        totalCost += gameState.partData[this.slots[k][0]].price;
                    }
                }
                if (totalCost > 0 && gameState.resources.funds[0] < totalCost) {
                    return pushScreen(fromName("资金不足"));
                }
                if (partCount == 0) {
                    return true;
                }
                if (this.teamIndex == -1) {
                    return pushScreen(fromName("没有选择\n开发小组"));
                }
                this.dialog = create(formatText("支付<0>\n组装部件",
                        formatAmount("万円", (long) totalCost)), "确定\t取消");
                this.dialog.dialogResult = 100;
                return pushScreen(dialog);
            }
            // Key 15 empties a pending slot directly, but an installed part must first be
            // confirmed for removal.
            if (Game.isPressed(15)) {
                Creature creature = gameState.creatures[this.targetId];
                if (this.cursor < slots.length) {
                    if (slots[cursor][1] == 0) {
                        int[] equippedItem = creature.equipment[this.cursor];
                        dialog = create(formatText("把<co=3c64c8><0></co>\n从车上移除",
                                gameState.partData[equippedItem[0]].name), "确定\t取消");
                        dialog.dialogResult = 101;
                        return pushScreen(dialog);
                    }
                    slots[cursor][0] = -1;
                }
            } else if (Game.isPressed(3)) {
                return popScreen();
            }
        } else if (this.kind == 28) { // 解除合约界面
            if (dialog != null) {
                if (dialog.selectedIndex == 0) {
                    Industry industry = gameState.industries[ids[cursor2]];
                    gameState.revokeIndustry(industry);
                    gameState.logEvent(115, null, null);
                    return popScreen();
                }
                dialog = null;
            }
            if (display.wasPressed(65536)) {
                cursor2 = (cursor2 - 1 + ids.length) % ids.length;
            }
            if (display.wasPressed(262144)) {
                cursor2 = (cursor2 + 1 + ids.length) % ids.length;
            }
            if (display.wasTapped(1048576)) {
                dialog = create(formatText("与<0>\n解除合约", gameState.industries[ids[cursor2]].name), "确定\t取消");
                return pushScreen(dialog);
            }
            if (Game.isPressed(3)) {
                return popScreen();
            }
        } else if (this.kind == 19) {
            if (display.wasPressed(65536)) {
                this.cursor2 = (this.cursor2 - 1 + ids.length) % ids.length;
            } else if (display.wasPressed(262144)) {
                this.cursor2 = (this.cursor2 + 1) % ids.length;
            }
            if (display.wasTapped(1048576) || Game.isPressed(3)) {
                return popScreen();
            }
        } else if (kind == 21) {
            Cup cup = gameState.cups[gameState.resources.stats[24]];
            if (display.wasPressed(65536)) {
                cursor2 = (this.cursor2 - 1 + 2) % 2;
            } else if (display.wasPressed(262144)) {
                cursor2 = (this.cursor2 + 1 + 2) % 2;
            }
            this.accumulate(cup.standings.rows.length, 7);
            // Back closes the standings only in a frame without a confirm tap.
            if (!display.wasTapped(1048576) && Game.isPressed(3)) {
                return popScreen();
            }
        } else if (this.kind == 29) {
            // The squad picker returns a squad index. The item's researchCost is spent and then
            // set to 0, so the same item is not charged again.
            if (dialog != null) {
                if (dialog.selectedIndex != -1) {
                    int squadIndex = dialog.selectedIndex;
                    Squad squad = gameState.squads[squadIndex];
                    ItemData item = gameState.items[ids[this.cursor]];
                    item.setState(2);
                    gameState.resources.stats[8] = squad.getCostValue();
                    gameState.logEvent(145, item.name, null);

                    gameState.spendResearch(item.researchCost);
                    item.researchCost = 0;
                    squad.setMode(3, item.getEffect());
                    squad.stage = item.id;
                    gameState.refreshSquad(squadIndex);
                    // counts is indexed by item, and positive entries mark items whose selected
                    // flag is cleared on leaving.
                    for (int i = 0; i < counts.length; ++i) {
                        if (counts[i] > 0) {
                            gameState.items[i].selected = false;
                        }
                    }
                    return popScreen();
                }
                this.dialog = null;
            }
            this.accumulate(ids.length, 4);

            if (display.wasTapped(1048576)) {
                ItemData item = gameState.items[ids[cursor]];
                // Research is checked only for a positive cost.
                if (item.researchCost > 0 && gameState.resources.stats[22] < item.researchCost) {
                    return pushScreen(fromName("研究数据不足"));
                }
                gameState.logEvent(141, item.name, null);

                dialog = new ManagementScreen(46);
                dialog.engineer = item;
                return pushScreen(dialog);
            }
            if (Game.isPressed(3)) {
                for (int i = 0; i < counts.length; ++i) {
                    if (counts[i] > 0) {
                        gameState.items[i].selected = false;
                    }
                }
                return popScreen();
            }
        } else if (kind == 32) {
            this.values[this.cursor2] = this.stepIndex(this.slots[this.cursor2].length, 5, this.values[this.cursor2]);
            int previous = this.cursor2;
            if (display.wasPressed(65536)) {
                this.cursor2 = (this.cursor2 - 1 + this.slots.length) % this.slots.length;
            } else if (display.wasPressed(262144)) {
                this.cursor2 = (this.cursor2 + 1 + this.slots.length) % this.slots.length;
            }
            if (this.cursor2 != previous) {
                this.focusState[previous] = this.scrollOffset;
                this.scrollOffset = this.focusState[this.cursor2];
            }
            if (display.wasTapped(1048576)) {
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
            if (this.dialog != null) {
                if (this.dialog.selectedIndex == -1) {
                    this.selectedIndex = 0;
                    return popScreen();
                }
                int chosenId = this.dialog.selectedIndex;
                for (int i = 0; i < this.slots[this.cursor2].length; i++) {
                    if (this.slots[this.cursor2][i] == chosenId) {
                        this.values[this.cursor2] = i;
                        this.ensureVisible(this.slots[this.cursor2].length, 6, this.values[this.cursor2]);
                        this.dialog = null;
                        return true;
                    }
                }
                // If that id is not in the column, the dialog is dropped and input continues as
                // usual.
                this.dialog = null;
            }
            this.values[this.cursor2] = this.stepIndex(this.slots[this.cursor2].length, 6, this.values[this.cursor2]);
            int previous = this.cursor2;
            if (display.wasPressed(65536)) {
                this.cursor2 = (this.cursor2 - 1 + this.slots.length) % this.slots.length;
            } else if (display.wasPressed(262144)) {
                this.cursor2 = (this.cursor2 + 1 + this.slots.length) % this.slots.length;
            }
            if (this.cursor2 != previous) {
                this.focusState[previous] = this.scrollOffset;
                this.scrollOffset = this.focusState[this.cursor2];
            }
            if (display.wasTapped(1048576)) {
                if (this.slots[this.cursor2].length > 0) {
                    this.dialog = new ManagementScreen(36);
                    this.dialog.ids = this.slots[this.cursor2];
                    this.dialog.cursor2 = this.values[this.cursor2];
                    this.dialog.teamIndex = this.teamIndex;
                    return pushScreen(dialog);
                }
            } else if (Game.isPressed(3)) {
                this.selectedIndex = -99;
                return popScreen();
            }
        } else if (kind == 37) {
            // A child result of -1 closes this screen with 0. Otherwise the cursor is only
            // scrolled into view.
            if (this.dialog != null) {
                if (this.dialog.selectedIndex == -1) {
                    this.selectedIndex = 0;
                    return popScreen();
                }
                this.ensureVisible(this.ids.length, 6, this.cursor);
                this.dialog = null;
                return true;
            }
            this.accumulate(this.ids.length, 6);
            if (display.wasTapped(1048576)) {
                if (this.ids.length > 0) {
                    this.dialog = new ManagementScreen(38);
                    this.dialog.ids = this.ids;
                    this.dialog.cursor2 = this.cursor;
                    this.dialog.teamIndex = this.teamIndex;
                    return pushScreen(dialog);
                }
            } else if (Game.isPressed(3)) {
                this.selectedIndex = -99;
                return popScreen();
            }
        } else if (this.kind == 36) {
            // A successful assignment returns -1 so the parent closes too, and back returns the
            // highlighted id so the parent can reselect it.
            if (this.dialog != null) {
                if (this.dialog.selectedIndex != -1) {
                    Squad selectedSquad = gameState.squads[this.dialog.selectedIndex];
                    PartData partData = gameState.partData[this.ids[this.cursor2]];
                    int researchCost = partData.getCost();
                    gameState.spendResearch(researchCost);
                    selectedSquad.setMode(6, partData.getValue());
                    selectedSquad.rank = partData.id;
                    gameState.refreshSquad(teamIndex);
                    gameState.resources.stats[8] = selectedSquad.getCostValue();
                    gameState.logEvent(133, partData.name, null);
                    this.selectedIndex = -1;
                    return popScreen();
                }
                this.dialog = null;
            }
            // The first visit logs event 212 and takes the whole frame.
            if (!gameState.checkFlag(212)) {
                gameState.logEvent(212, null, null);
                return true;
            }

            if (display.wasPressed(65536)) {
                this.cursor2 = (this.cursor2 - 1 + this.ids.length) % this.ids.length;
            } else if (display.wasPressed(262144)) {
                this.cursor2 = (this.cursor2 + 1 + this.ids.length) % this.ids.length;
            }
            boolean select = false;
            if (display.wasTapped(1048576)) {
                select = true;
            } else {
                if (Game.isPressed(3)) {
                    this.selectedIndex = this.ids[this.cursor2];
                    return popScreen();
                }
            }
            if (select) {
                PartData partData = gameState.partData[this.ids[this.cursor2]];
                // Research is offered only while progress is below capacity and indexOfPart
                // returns -1.
                if (partData.progress < partData.capacity && gameState.indexOfPart(partData.id) == -1) {
                    int cost = partData.getCost();
                    if (cost > 0 && gameState.resources.stats[22] < cost) {
                        return pushScreen(fromName("研究数据不足"));
                    }
                    gameState.logEvent(143, partData.name, null);
                    this.dialog = new ManagementScreen(48);
                    this.dialog.handler = partData;
                    return pushScreen(dialog);
                }
            }
        } else if (kind == 38) {
            if (this.dialog != null) {
                if (this.dialog.selectedIndex != -1) {
                    Squad squad = gameState.squads[this.dialog.selectedIndex];
                    Part part = gameState.parts[this.ids[this.cursor2]];
                    int researchCost = part.getLevelEta(this.cursor);
                    gameState.spendResearch(researchCost);
                    squad.setMode(5, part.getRecoveryTime());
                    squad.slot = part.id;
                    squad.slotLevel = this.cursor;
                    gameState.refreshSquad(this.teamIndex);
                    gameState.resources.stats[8] = squad.getCostValue();
                    gameState.logEvent(133, part.name, null);
                    this.selectedIndex = -1;
                    return popScreen();
                }
                this.dialog = null;
            }
            // The first visit logs event 211 and takes the whole frame.
            if (!gameState.checkFlag(211)) {
                gameState.logEvent(211, null, null);
                return true;
            }
            if (display.wasPressed(65536)) {
                this.cursor2 = (this.cursor2 - 1 + this.ids.length) % this.ids.length;
            } else if (display.wasPressed(262144)) {
                this.cursor2 = (this.cursor2 + 1 + this.ids.length) % this.ids.length;
            }
            if (display.wasPressed(131072)) {
                this.cursor = (this.cursor - 1 + 4) % 4;
            } else if (display.wasPressed(524288)) {
                this.cursor = (this.cursor + 1 + 4) % 4;
            }
            if (display.wasTapped(1048576) || Game.isPressed(1)) {
                Part part = gameState.parts[this.ids[this.cursor2]];
                if (part.progress[cursor] < part.period && gameState.indexOfTech(part.id) == -1) {
                    int cost = part.getLevelEta(this.cursor);
                    if (cost > 0 && gameState.resources.stats[22] < cost) {
                        return pushScreen(fromName("研究数据不足"));
                    }
                    gameState.logEvent(143, part.name, null);
                    this.dialog = new ManagementScreen(48);
                    this.dialog.pendingPartner = part;
                    this.dialog.targetId = cursor;
                    return pushScreen(dialog);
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
            if (this.dialog != null) {
                if (this.dialog.selectedIndex == 0) {
                    this.selectedIndex = this.cursor2;
                    return popScreen();
                }
                this.dialog = null;
            }
            // The squad is read before the cursor moves, so a confirm applies its checks to the
            // squad highlighted at the start of this call.
            Squad squad = gameState.squads[this.cursor2];
            if (display.wasPressed(65536)) {
                this.cursor2 = (this.cursor2 - 1 + gameState.squads.length) % gameState.squads.length;
            } else if (display.wasPressed(262144)) {
                this.cursor2 = (this.cursor2 + 1 + gameState.squads.length) % gameState.squads.length;
            }
            if (display.wasTapped(1048576)) {
                if (squad.getMemberCount() == 0) {
                    return pushScreen(fromName("没有成员"));
                }
                // A busy squad logs event 144 and the picker stays open.
                if (squad.isBusy()) {
                    gameState.logEvent(144, null, null);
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
            if (display.wasPressed(65536)) {
                this.cursor2 = (this.cursor2 - 1 + this.ids.length) % this.ids.length;
            } else if (display.wasPressed(262144)) {
                this.cursor2 = (this.cursor2 + 1 + this.ids.length) % this.ids.length;
            }
            Squad squad = gameState.squads[ids[this.cursor2]];
            if (display.wasTapped(1048576)) {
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
}
