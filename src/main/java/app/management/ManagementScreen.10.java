package app.management;

import app.race.Creature;
import app.race.Racer;
import app.race.Squad;
import app.cup.Cup;
import app.cup.CupDefinition;
import app.cup.Driver;
import app.cup.Item;
import app.cup.Part;
import app.cup.Team;
import g.Game;
import java.util.Vector;
import ralrarex.android.resource.BitUtils;
import ralrarex.android.resource.StringUtils;
import ralrarex.android.ui.Platform;
import ralrarex.android.ui.TextPanel;
import ralrarex.android.ui.Widget;
import ralrarex.config.GameConfig;

public final class ManagementScreen extends GameScreen {
    private static final String[] TEXT_TABLE;
    private static String[] optionGroups;
    private static int[] colorTable;
    private static boolean[] flagTable;
    private static int[] levelCaps;
    public int extraParam;
    private int scrollOffset;
    private int progress;
    private int frameCounter;
    private TextPanel textPanel;//信息内容
    private String[] fields;
    private int amount;
    private int phase2;
    private String[] labels2;
    private int labelIndex;//当前显示的哪条信息
    private String key;//文本格式化所需参数
    private int nextMessageId;
    private Item item;
    private int offset;
    private int[] counts;
    private int[] values;
    private int[] values2;
    private Vector entries;
    private Widget[] widgets;
    private boolean active;
    private int[] flags;
    private int focusIndex;
    public int teamIndex;
    public String teamName;
    public int cursor2;
    public int selectedItem;
    public Racer car;
    public Driver car2;
    public int[] ids;
    public int[] focusState;
    public int[][] slots;
    public Vector entries2;
    public int targetId;
    public int budget;
    public int subMode;
    public int dialogResult = -1;
    private boolean marked;
    public int kind;
    private int cursor;
    private int originX;
    private int offsetY;

    private boolean processState() {
        if (kind == 1 || kind == 16) {
            // 65536/262144 为左右键，131072/524288 为上下键，1048576 为确定键
            if (keyInput.isHeld(262144)) {
                cursor = (cursor + 1) % fields.length;
            }
            else if (keyInput.isHeld(65536)) {
                cursor = (cursor - 1 + fields.length) % fields.length;
            }
            else if (keyInput.isPressed(1048576)) {
                selectedIndex = cursor;
                screenManager.close();
                // The URL is opened after close() and only for choice 0 of kind 16.
                if (kind == 16 && selectedIndex == 0) Platform.openUrl(GameConfig.fromGameUrl);
            }
            else if (Game.isPressed(3)) {
                screenManager.close();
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
                        return closeWithResult();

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
                        // The squad checks run only when no cup has any entries. With no squad at
                        // all, event 221 is posted and screen 54 opens. With no squad in state 0,
                        // only event 222 is posted.
                        int total = 0;
                        for (int i = 0; i < gameData.cups.length; i++) total += gameData.cups[i].entryCount;
                        if (total == 0) {
                            int free = 0;
                            int job = 0;
                            for (int i = 0; i < gameData.squadList.length; i++) {
                                if (gameData.squadList[i] != null) {
                                    if (gameData.squadList[i].state == 0) free++;
                                    job++;
                                }
                            }
                            if (job == 0) {
                                gameData.postEvent(221, null, null);
                                pushScreen(new ManagementScreen(54));
                                return Game.consumeInput();
                            }
                            if (free == 0) {
                                gameData.postEvent(222, null, null);
                                return true;
                            }
                        }
                        // When bit 1 of player.values[6] is set, a choice of race type appears
                        // instead of the direct start.
                        if (BitUtils.hasFlag(gameData.player.values[6], 1)) {
                            return pushScreen(new ManagementScreen(63, originX + 74, offsetY + cursor * 23));
                        }
                        // player.values[23] == -1 means a cup must be picked first. The offer
                        // lists cups in state 1, phase 0 and mode 0.
                        if (gameData.player.values[23] == -1) {
                            Vector v = new Vector();
                            //筛选满足的杯赛
                            for (int i = 0; i < gameData.cups.length; i++) {
                                Cup t = gameData.cups[i];
                                if (t.state == 1 && t.phase == 0 && t.mode == 0) {
                                    v.addElement(new Integer(i));
                                }
                            }
                            ManagementScreen d = new ManagementScreen(39);
                            d.ids = Game.toArray(v);
                            pushScreen(d);
                        }
                        else gameData.raceController.startRace();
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
                // Confirming re-enables audio before this screen closes.
                if (pendingDialog.selectedIndex == 0) {
                    gameData.audio.setEnabled(true);
                    return closeWithResult();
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
                        return screenManager.quit();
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
                        return screenManager.open(gameData.currentCar);
                }
                return Game.consumeInput();
            }
            if (Game.isPressed(11)) {
                return screenManager.push(null, new LineupForm());
            }
        }
        else if (kind == 59) {
            if (pendingDialog != null) {
                if (pendingDialog.selectedIndex == 0) {
                    int i = gameData.drivers[teamIndex].findIndex();
                    // A driver with no squad (-1) is not removed. selectedIndex becomes 0 on any
                    // confirmation, and the screen closes whatever was chosen.
                    if (i != -1) {
                        gameData.squads[i].removeItem(gameData.drivers[teamIndex]);
                        gameData.player.values[8] = teamIndex;
                        gameData.postEvent(124, null, null);
                        gameData.unlock(i);
                    }
                    selectedIndex = 0;
                }
                return closeWithResult();
            }
            int[] a = pollSelection();
            if (a != null) {
                int command = a[0];
                int count = a[1];
                if (command == 28) {
                    pendingDialog = create(fillText("\u628a<0>\n\u89e3\u96c7\u4e86", gameData.drivers[teamIndex].name), "\u786e\u5b9a\t\u53d6\u6d88");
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
                    for (int i = 0; i < gameData.squads.length; i++) {
                        // Only squads with an active driver (activeId not -1) contribute to the
                        // training list.
                        if (gameData.squads[i].activeId != -1) {
                            v.addElement(new Integer(gameData.squads[i].activeId));
                        }
                    }
                    d.ids = Game.toArray(v);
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
            int[] a = pollSelection();
            if (a != null) {
                int command = a[0];
                int count = a[1];
                // 要举办的比赛类型，-1 为不举办
                int raceMode;
                if (command == 15) {
                    gameData.raceController.startRace();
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
                    for (int i = 0; i < gameData.cups.length; i++) {
                        Cup t = gameData.cups[i];
                        if (t.state == 1 && t.phase == 0 && t.mode == raceMode) {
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
                    d.ids = Game.toArray(v);
                    pushScreen(d);
                }
                return Game.consumeInput();
            }
        }
        else if (kind == 22) {
            if (keyInput.isHeld(65536)) {
                cursor2 = (cursor2 - 1 + 2) % 2;
            }
            if (keyInput.isHeld(262144)) {
                cursor2 = (cursor2 + 1 + 2) % 2;
            }
            if (Game.isPressed(3)) {
                return closeWithResult();
            }
        }
        else if (kind == 17) {
            if (pendingDialog != null) {
                if (pendingDialog.selectedIndex == 0) {
                    return closeWithResult();
                }
                pendingDialog = null;
            }
            int[] a = pollSelection();
            if (a != null) {
                int command = a[0];
                if (command == 6) {
                    selectedIndex = 0;
                    return closeWithResult();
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
            if (keyInput.isHeld(65536)) {
                // ids must not be empty, or the modulo divides by zero.
                cursor2 = (cursor2 - 1 + ids.length) % ids.length;
            }
            else if (keyInput.isHeld(262144)) {
                cursor2 = (cursor2 + 1 + ids.length) % ids.length;
            }
            if (keyInput.isPressed(1048576)) {
                selectedIndex = ids[cursor2];
                return closeWithResult();
            }
            if (Game.isPressed(3)) {
                return closeWithResult();
            }
            //移除
            if (Game.isPressed(13)) {
                // -99 tells the caller to remove the entry rather than pick one. Cancelling leaves
                // selectedIndex unchanged.
                selectedIndex = -99;
                return closeWithResult();
            }
        }
        else if (kind == 0) {
            textPanel.reset();
            gameData.hud.panels[4].refresh();

            if (keyInput.isPressed(1048576)) {
                // Confirm first completes the current page with show(). Only when the page is
                // already complete does it move to the next page.
                if (textPanel.hasMore()) {
                    labelIndex++;
                    if (labelIndex < labels2.length) textPanel.setText(labels2[labelIndex]);
                    else {
                        // A next message id of -1 ends the conversation once the last page has
                        // been read.
                        if (nextMessageId == -1) {
                            return closeWithResult();
                        }
                        // A script line is tab-separated. Field 0 is the speaker, field 1 is the
                        // next message id, and every further field is one page. The line needs at
                        // least three fields, or labels2[0] below fails.
                        String content = Game.scriptLines[nextMessageId];
                        String[] args = StringUtils.split(key != null ? gameData.formatText(content, key) : content, "\t");
                        int speaker = Integer.parseInt(args[0]);
                        // A speaker of -1 falls back to player.values[8]. If that is also -1,
                        // speaker 0 is shown.
                        if (speaker == -1) {
                            speaker = gameData.player.values[8];
                        }
                        selectedItem = speaker == -1 ? 0 : speaker;
                        nextMessageId = Integer.parseInt(args[1]);
                        labels2 = new String[args.length - 2];
                        System.arraycopy(args, 2, labels2, 0, args.length - 2);
                        labelIndex = 0;
                        textPanel.setText(labels2[labelIndex]);
                    }
                }
                else textPanel.show();
            }
        }
        else if (kind == 79) {
            // values[c] is the selected row within column c, kept within that column's length.
            values[cursor2] = stepIndex(slots[cursor2].length, 5, values[cursor2]);
            int previous = cursor2;

            if (keyInput.isHeld(65536)) {
                cursor2 = (cursor2 - 1 + slots.length) % slots.length;
            }
            else if (keyInput.isHeld(262144)) {
                cursor2 = (cursor2 + 1 + slots.length) % slots.length;
            }

            if (cursor2 != previous) {
                // Each column keeps its own scroll position. It is saved when leaving the column
                // and restored when entering it.
                focusState[previous] = scrollOffset;
                scrollOffset = focusState[cursor2];
            }

            if (keyInput.isPressed(1048576)) {
                selectedIndex = slots[cursor2][values[cursor2]];
                return closeWithResult();
            }
            if (Game.isPressed(3)) {
                return closeWithResult();
            }
            //移除
            if (Game.isPressed(13)) {
                selectedIndex = -99;
                return closeWithResult();
            }
        }
        else if (kind == 31) {
            if (pendingDialog != null) {
                if (pendingDialog.selectedIndex != -1) {
                    Part part = gameData.parts[ids[values[0]]];
                    CupDefinition def = gameData.partDefs[counts[values[1]]];
                    // The squad dialog returns the chosen squad index, and -1 means cancelled. The
                    // cost is recomputed from the current part and type before it is charged.
                    int squadIndex = pendingDialog.selectedIndex;

                    //扣钱
                    int cost = part.computeValue(def.id, 14);
                    gameData.adjust(1, 4, cost);
                    gameData.remove(cost);
                    gameData.player.values[8] = gameData.squads[squadIndex].findTopMember();

                    gameData.postEvent(122, null, null);
                    gameData.recordOrder(offset, squadIndex, part.id, def.id);

                    if (!gameData.isSet(198)) gameData.postEvent(198, null, null);
                    selectedIndex = 0;
                    return closeWithResult();
                }
                pendingDialog = null;
            }

            // 0/1：选择部件，2/3：选择部件类型
            if (phase2 == 0) {
                phase2++;
                // Guidance event 195 or 209 is posted only while neither has been set. Event 195
                // is used when exactly one part can be chosen.
                if (!gameData.isSet(195) && !gameData.isSet(209)) {
                    if (ids.length == 1)
                        gameData.postEvent(195, gameData.parts[ids[0]].name, null);
                    else gameData.postEvent(209, null, null);
                }
                else {
                    gameData.postEvent(119, null, null);
                }
            }
            else if (phase2 == 1) {
                if (keyInput.isHeld(65536)) {
                    values[0] = (values[0] - 1 + ids.length) % ids.length;
                }
                else if (keyInput.isHeld(262144)) {
                    values[0] = (values[0] + 1 + ids.length) % ids.length;
                }
                if (keyInput.isPressed(1048576)) {
                    //检查
                    int cost = gameData.parts[ids[values[0]]].current[14];
                    if (gameData.player.funds[0] < cost) {
                        return pushScreen(fromName("\u8d44\u91d1\u4e0d\u8db3"));
                    }
                    phase2++;
                }
                else if (Game.isPressed(3)) {
                    return closeWithResult();
                }
            }

            // This is a separate if rather than an else. Confirming in phase 1 moves to phase 2,
            // so the phase-2 event is posted in the same frame.
            if (phase2 == 2) {
                phase2++;
                if (!gameData.isSet(196)) {
                    gameData.postEvent(196, null, null);
                }
                else {
                    Part part = gameData.parts[ids[values[0]]];
                    if (part.level == 0) {
                        gameData.postEvent(270, part.name, null);
                    }
                    else {
                        gameData.postEvent(120, null, null);
                    }
                }
            }
            else if (phase2 == 3) {
                if (keyInput.isHeld(65536)) {
                    values[1] = (values[1] - 1 + counts.length) % counts.length;
                }
                else if (keyInput.isHeld(262144)) {
                    values[1] = (values[1] + 1 + counts.length) % counts.length;
                }
                if (keyInput.isPressed(1048576)) {
                    Part part = gameData.parts[ids[values[0]]];
                    CupDefinition def = gameData.partDefs[counts[values[1]]];

                    //检查
                    int cost = part.computeValue(def.id, 14);
                    if (gameData.player.funds[0] < cost) {
                        return pushScreen(fromName("\u8d44\u91d1\u4e0d\u8db3"));
                    }

                    if (!gameData.isSet(197))
                        gameData.postEvent(197, null, null);
                    else {
                        gameData.postEvent(142, part.name, null);
                    }
                    if (!gameData.isSet(271)) {
                        int squadPos = gameData.squads[0].findTopMember();
                        if (squadPos != -1) gameData.postEvent(271, gameData.drivers[squadPos].name, null);
                    }

                    pendingDialog = new ManagementScreen(47);
                    pendingDialog.targetId = part.id;
                    pendingDialog.budget = def.id;
                    return pushScreen(pendingDialog);
                }
                if (Game.isPressed(3)) {
                    // Cancelling the type choice steps back from phase 3 to phase 1, which is the
                    // part choice, without replaying the phase-2 event.
                    phase2 -= 2;
                }
            }
        }
        else if (kind == 8) {
            // Input is ignored until progress reaches 17.
            if (progress >= 17) {
                gameData.hud.panels[4].refresh();

                if (keyInput.isPressed(1048576)) {
                    cursor2++;
                    if (cursor2 >= flags.length) {
                        return closeWithResult();
                    }

                    // A failure while drawing the next box closes the screen instead of advancing.
                    try {
                        drawBox(cursor2);
                    }
                    catch (Exception e) {
                        return closeWithResult();
                    }
                }
            }
        }
        else if (kind == 62) {
            if (pendingDialog != null) {
                if (pendingDialog.selectedIndex == 0) {
                    // With car2 set, this screen only picks a driver and returns its id instead of
                    // dismissing.
                    if (car2 != null) {
                        selectedIndex = ids[cursor2];
                        return closeWithResult();
                    }
                    int id = ids[cursor2];

                    //解雇
                    commitEvent(gameData.drivers[id]);

                    Vector v = new Vector();
                    for (int i = 0; i < ids.length; i++) {
                        if (ids[i] != id) {
                            v.addElement(new Integer(ids[i]));
                        }
                    }
                    // The dismissed id is removed from the list and the cursor is clamped to the
                    // shorter list. The screen closes once nobody is left.
                    ids = Game.toArray(v);

                    cursor2 = Game.clamp(cursor2, ids.length - 1);

                    //关闭界面
                    if (ids.length == 0) {
                        return closeWithResult();
                    }
                }
                pendingDialog = null;
            }

            //操作
            if (keyInput.isHeld(65536)) {
                cursor2 = (cursor2 - 1 + ids.length) % ids.length;
            }
            else if (keyInput.isHeld(262144)) {
                cursor2 = (cursor2 + 1 + ids.length) % ids.length;
            }

            //选择与退出
            if (keyInput.isPressed(1048576)) {
                Driver d = gameData.drivers[ids[cursor2]];
                // findIndex() must not be -1 here, because it indexes squads directly.
                Squad s = gameData.squads[d.findIndex()];

                // The dismissal prompt is skipped only when the driver is the sole member of a
                // busy squad and targetId is 0. In that case event 264 reports the name and the
                // squad's work, separated by a tab.
                if (s.getMemberCount() != 1 || !s.isBusy() || targetId != 0) {
                    pendingDialog = createRanked(fillText("\u628a<0>\n\u89e3\u96c7\u5417", d.name), "\u786e\u5b9a\t\u53d6\u6d88");
                    return pushScreen(pendingDialog);
                }
                String str = s.mode == 1 ? "\u8f66\u8f86\u5f00\u53d1"
                        : s.mode == 2 ? "\u6309\u88c5\u90e8\u4ef6"
                        : s.mode == 3 ? "\u7814\u7a76"
                        : s.mode == 5 ? "\u8f66\u578b\u6539\u826f" : s.mode == 6 ? "\u90e8\u4ef6\u6539\u826f" : "";
                gameData.postEvent(264, d.name + "\t" + str, null);
            }
            else if (Game.isPressed(3)) {
                return closeWithResult();
            }
        }
        else if (kind == 80) {
            // At most 7 rows are shown, so there are size - 6 scroll positions. For example, 10
            // entries give offsets 0..3, and 6 or fewer entries do not scroll.
            int i = (entries2.size() - 7) + 1;
            if (i > 0) {
                if (keyInput.isHeld(131072)) {
                    scrollOffset = (scrollOffset - 1 + i) % i;
                }
                else if (keyInput.isHeld(524288)) {
                    scrollOffset = (scrollOffset + 1) % i;
                }
            }

            if (Game.isPressed(3)) {
                return closeWithResult();
            }
        }
        else if (kind == 43) {
            Squad squad = gameData.squads[teamIndex];

            if (pendingDialog != null) {
                // Dialogs of kind 41 and 77 close this screen when choice 0 is made. Any other
                // dialog returns to a list rebuild, since assignments may have changed.
                if (pendingDialog.kind == 41) {
                    if (pendingDialog.selectedIndex == 0) {
                        return closeWithResult();
                    }
                }
                else if (pendingDialog.kind != 77) {
                    // 重新生成人员列表
                    Vector v = new Vector();

                    if (squad.activeId == -1) v.addElement(new Integer(-1));
                    else v.addElement(new Integer(squad.activeId));

                    for (int i = 0; i < squad.members.size(); i++)
                        v.addElement(squad.members.elementAt(i));

                    if (squad.members.size() < gameData.countTeams())
                        v.addElement(new Integer(-2));

                    ids = Game.toArray(v);
                    // cursor runs from 0 to ids.length. Row 0 is the action bar, and rows 1..n map
                    // to ids[cursor - 1].
                    cursor = Game.clamp(cursor, ids.length + 1 - 1);
                }
                else if (pendingDialog.selectedIndex == 0) {
                    return closeWithResult();
                }
                pendingDialog = null;
            }

            //操作
            boolean dirty;
            int cnt = ids.length + 1;
            if (keyInput.isHeld(131072)) {
                cursor = (cursor - 1 + cnt) % cnt;
                dirty = true;
            }
            else if (keyInput.isHeld(524288)) {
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
                if (keyInput.isHeld(65536)) {
                    amount = (amount - 1 + 2) % 2;
                }
                if (keyInput.isHeld(262144)) {
                    amount = (amount + 1 + 2) % 2;
                }

                if (keyInput.isPressed(1048576)) {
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
                        if (gameData.countCars() == 0) {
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
                    return closeWithResult();
                }
            }
            else {
                if (keyInput.isHeld(65536)) {
                    cursor2 = (cursor2 - 1 + counts.length) % counts.length;
                }
                else if (keyInput.isHeld(262144)) {
                    cursor2 = (cursor2 + 1 + counts.length) % counts.length;
                }

                if (keyInput.isPressed(1048576)) {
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
                        d.ids = Game.toArray(v);
                        // The driver list shows only real drivers, with ids 0 or above, and opens
                        // at the chosen driver. This screen closes once it has been pushed.
                        for (int i = 0; i < d.ids.length; i++) {
                            if (d.ids[i] == driver) d.cursor2 = i;
                        }
                        pushScreen(d);
                        return closeWithResult();
                    }

                    pendingDialog = new ManagementScreen(60);
                    pendingDialog.teamIndex = teamIndex;
                    // targetId 1 asks for a training driver for the -1 row, and targetId 2 fills
                    // the -2 empty slot.
                    if (driver == -1) pendingDialog.targetId = 1;
                    else pendingDialog.targetId = 2;
                    pendingDialog.subMode = 1;
                    return pushScreen(pendingDialog);
                }
                if (Game.isPressed(3)) {
                    return closeWithResult();
                }
            }
        }
        else if (kind == 65) {
            Driver d = gameData.drivers[car.driverId];

            // 计算进度
            progress++;

            // Stage 0 waits 30 frames and later stages 25. A stage ends only once progress exceeds
            // the limit, so stage 0 takes 31 calls. cursor2 stops at 4.
            int l = cursor2 == 0 ? 25 + 5 : 25;
            if (cursor2 < 4 && progress > l) {
                cursor2++;
                progress = 0;
            }

            // This runs once, in stage 0 at progress 15. It adds values2 to each shown value and
            // to both of its bounds. The bonus is therefore added only when pendingCourse is 4 at
            // that moment.
            if (d.pendingCourse == 4 && cursor2 == 0 && 15 == progress) {
                for (int i = 0; i < ids.length; i++) {
                    ids[i] += values2[i];
                    slots[i][0] += values2[i];
                    slots[i][1] += values2[i];
                }
            }

            if (d.activeCourse != -1 && (cursor2 < 3 || cursor2 == 3 && progress < 10) && Game.isAnyPressed(20, 1048576)) {
                // Setting progress to 13 means the next two calls raise it to 15, so the bonus
                // step above runs two frames after this input. This branch also resets the
                // animation to stage 0.
                cursor2 = 0;
                progress = 13;
                d.startCourse(4);
                Cup cup = gameData.cups[gameData.player.values[25]];
                Driver drv = gameData.drivers[car.driverId];
                Creature r = car.stats;

                int arch = r.getStatTotal(9);

                int[] rnd = new int[3];
                rnd[1] = 2;
                rnd[2] = 4;
                //根据课程难度计算修改系数
                int t1 = Driver.levelTable[drv.lastCourse][6];
                int[][] t3 = {{100, 55, 25}, {100, 60, 30}, {100, 65, 35}, {100, 70, 40}};

                int[] last = new int[ids.length];
                for (int i = 0; i < last.length; i++) {
                    int a;
                    // Each of the three shares in a t3 row is scaled by t1 as a percent and put
                    // into a randomly chosen empty slot. A slot counts as empty only while it
                    // holds 0. For example, row 0 with t1 = 20 gives 20, 11 and 5 in shuffled
                    // order. t3 has three columns and bonus takes three entries, so ids must have
                    // length 3 and lastCourse must be 0..3.
                    for (a = Game.randomInt(last.length); last[a] != 0; a = Game.randomInt(last.length)) {}
                    last[a] = t3[drv.lastCourse][i] * t1 / 100;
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
                    values2[i] = last[i];
                }

                for (int n = 0; n < 100; n++) {
                    for (int j = 0; j < ids.length; j++) {
                        ids[j] = slots[j][0] + Game.randomInt(slots[j][1] - slots[j][0]);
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
                        phase2 = 0;
                    }
                    else if (aver < 65) {
                        phase2 = 1;
                    }
                    else if (aver < 95) {
                        phase2 = 2;
                    }
                    else {
                        phase2 = 3;
                    }

                    // player.values[35] grows on every roll that lands in bucket 0 and drops back
                    // to 0 on any other bucket.
                    if (phase2 == 0) {
                        gameData.player.values[35]++;
                    }
                    else {
                        gameData.player.values[35] = 0;
                    }
                }

                //写入
                r.bonus[0] = ids[0] + values2[0];
                r.bonus[1] = ids[1] + values2[1];
                r.bonus[2] = ids[2] + values2[2];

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
            if (cursor2 == 4 && progress > 20 && Game.isAnyPressed(20, 1048576)) {
                for (int i = 0; i < ids.length; i++) {
                    // player.values[42 + i] keeps the highest value ever reached for each of the
                    // three entries.
                    if (gameData.player.values[i + 42] < ids[i]) gameData.player.values[i + 42] = ids[i];
                }

                car.updateRanges();
                car.setSegment(1);

                return closeWithResult();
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
                gameData.hud.panels[4].refresh();

                if (keyInput.isPressed(1048576)) {
                    return closeWithResult();
                }
            }
        }
        else if (kind == 9) {
            progress = (progress + 1) % 20;
            if (keyInput.isHeld(131072)) {
                cursor = (cursor - 1 + optionGroups.length) % optionGroups.length;
            }
            if (keyInput.isHeld(524288)) {
                cursor = (cursor + 1) % optionGroups.length;
            }

            int a1 = getStat(colorTable[cursor], 0);
            // For flagged rows the stored 0/1 is shown inverted. The same inversion is applied
            // again before writing back.
            if (flagTable[cursor]) {
                a1++;
                a1 %= 2;
            }

            // Row 4 shows 0 when the stored value is -1 and 1 otherwise. Writing back stores -1
            // for 0 and device.defaultValue() for 1.
            if (cursor == 4) {
                if (a1 == -1) a1 = 0;
                else a1 = 1;
            }

            int a2;
            // Row 1 cannot be changed while settings.values[11] is 0.
            if (cursor == 1 && gameData.settings.values[11] == 0) {
                a2 = a1;
            }
            else {
                if (keyInput.isHeld(65536)) {
                    a2 = (a1 - 1 + levelCaps[cursor]) % levelCaps[cursor];
                }
                else {
                    a2 = a1;
                }
                if (keyInput.isHeld(262144)) {
                    a2++;
                    a2 %= levelCaps[cursor];
                }
            }
            // setParam is called only when left or right actually changed the value.
            if (a1 != a2) {
                if (flagTable[cursor]) {
                    a2 = (a2 + 1) % 2;
                }
                if (cursor == 4) {
                    if (a2 == 0) a2 = -1;
                    else a2 = device.defaultValue();
                }
                setParam(colorTable[cursor], a2);
            }

            if (Game.isPressed(3)) {
                // A failed flush is ignored, and the screen closes anyway.
                try {
                    gameData.flush();
                }
                catch (Exception e) {
                }
                return closeWithResult();
            }
        }
        else if (kind == 10) {
            progress = (progress + 1) % 20;
            // The counter wraps back to 0 before it could overflow.
            frameCounter = (frameCounter + 1) % Integer.MAX_VALUE;
            int a = cursor2;
            // Confirm advances the message just like right.
            if (keyInput.isPressed(1048576) || keyInput.isHeld(262144)) {
                cursor2 = (cursor2 + 1) % gameData.messages.length;
            }
            if (keyInput.isHeld(65536)) {
                cursor2 = (cursor2 - 1 + gameData.messages.length) % gameData.messages.length;
            }

            if (a != cursor2) {
                textPanel.setText(gameData.messages[cursor2]);
                textPanel.show();
            }

            if (Game.isAnyPressed(3, 1048576)) {
                return closeWithResult();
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
                    gameData.save(false);
                    teamName = "\u4fdd\u5b58\u5b8c\u6210";
                }
                catch (Exception e) {
                    // The failure text includes saveError and the exception's text.
                    teamName = formatText("\u4fdd\u5b58\u5931\u8d25\u3010<0>\u3011", gameData.saveError) + e;
                }
                focusIndex = 2;
            }
            else if (focusIndex == 2 && Game.isAnyPressed(3, 1048576)) {
                return closeWithResult();
            }
        }
        else {
            return processInput();
        }
        return true;
    }
}
