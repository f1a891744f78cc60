/*
 * Runs the management main screen: a fixed-step simulation of squads, drivers, creatures, cups and
 * the in-game calendar, and the drawing of that world with its header, badges and bottom panel.
 * Each tick, update first handles dialog results, the post-race settlement, key input and one-shot
 * tutorial posts, then calls updateLogic once or twice. updateLogic steps the squad tasks and
 * racers, and through updateTimeAndCalendar it advances the clock, pays salaries and opens
 * race-start dialogs. The mode field picks the main view (0), the cup schedule (1), the race intro
 * (2), the season outro (3) or a short fade after a race (4). Almost all state sits in the shared
 * Game singleton, and pendingMessage carries a pushed dialog back into the next update.
 */
package app.management;

import app.cup.Car;
import app.cup.Entity;
import app.cup.Cup;
import app.cup.Driver;
import app.cup.Event;
import app.cup.Industry;
import app.cup.Part;
import app.cup.Team;
import app.cup.Trainee;
import app.game.Game;
import app.race.Creature;
import app.race.Racer;
import app.race.Snapshot;
import app.race.Squad;
import app.race.TrackMap;
import app.graphics.Frames;
import ralrarex.android.base.Palette;
import ralrarex.android.anim.Easing;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.TileSet;
import ralrarex.android.resource.Bits;
import ralrarex.android.resource.ScreenMetrics;
import ralrarex.android.resource.StringUtils;
import ralrarex.config.GameConfig;
import nameentry.NameEntryDialog;
import scoring.RecordGroup;

import java.util.Vector;

/**
 * 经营模拟游戏的主界面场景。
 */
public final class RoomForm extends GameScreen {

    /**
     * 各模式对应的场景资源ID对（[i][0]、[i][1] 为 Game.bgmIds 的索引）。
     */
    private static final int[][] modeMusic = {
        {   7,    8}, // 模式0：主界面
        {   0,    3}, // 模式1：赛程选择
        {   0,    0}, // 模式2：开局画面
        {   0,    0}, // 模式3：结尾画面
        {   0,    0}  // 模式4：预加载
    };

    // 渲染视口左上角与尺寸
    private static int viewLeft = 0;
    /**
     * Top edge of the world view, below the header bar. viewHeight also leaves 22 px for the
     * bottom panel, but paint overwrites viewWidth and viewHeight on every frame with the screen
     * size minus viewLeft and viewTop, so these initial values only hold until the first paint.
     */
    public static int viewTop = 23;
    /**
     * render swaps this for the scaled width while it draws into the back buffer and restores it
     * in its finally block, so code after that block sees the unscaled value.
     */
    private static int viewWidth = GameConfig.width;
    public static int viewHeight = GameConfig.height - viewTop - 22;

    // 赛场肖像图（按队伍的肖像索引）
    private Image[] portraits;
    /**
     * Allocated with two entries in init.
     */
    private int[] slotMarks;

    private int introTicks; // 开局画面已进入的帧数
    /**
     * init sets this to -1, and update sets it to 0 when an intro starts. The mode-2 logic counts
     * it up only once it is nonzero, an OK press after tick 70 sets it to 1, and the match unloads
     * once it passes 5, which matches the 5-step fade in paint.
     */
    private int introHold;  // 按键后继续保持的帧数
    /**
     * With 0 the outro fades to black over 10 ticks and then calls startSeason. With 1 it fades
     * back over another 10 ticks, posts the season message and returns to mode 0.
     */
    private int outroPhase; // 结尾阶段标记
    private int outroTicks; // 结尾阶段已经过的帧数
    /**
     * Changed with LEFT/RIGHT in mode 0 or by a slot touch through setSetting. It indexes
     * gameState.squads for the bottom panel and for the selection highlight, so it must stay below
     * squads.length.
     */
    private int selectedSlot; // 当前选中的战队槽索引
    private int dragTicks;
    /**
     * Only init assigns this, and it sets 0.
     */
    private int panelState; // 0 时绘制底部面板
    private int phase;
    private int step; // 调试步骤追踪（崩溃定位用）
    private int minTick;
    private int dragX;
    /**
     * Offset added to the portrait position in paint. resetScroll sets it back to 0 whenever a
     * match loads or the schedule cursor moves.
     */
    private int scrollX;
    private int scrollY;
    private int dragY;
    private int hintIndex;
    /**
     * Counts up by one per mode-0 update to at most 1000, and goes back to 0 on every slot change.
     * render draws the slot highlight only while it is below 80, so the highlight shows for about
     * 80 ticks after each selection.
     */
    private int hintTimer;
    /**
     * Only counted while flag 104 is unset. It goes back to 0 as soon as funds reach 1000 again.
     */
    private int lowCashTimer; // 资金不足持续的逻辑帧数
    /**
     * Like shownYear, shownMonth and shownMoney, this is the value last drawn in the header.
     * resetViewport sets all four to -1, a value that never matches, so the next frame draws the
     * header in full.
     */
    private int shownWeek;
    private int lastScreenW;
    private int lastScreenH;
    public int shownYear;  // 显示用最后一次年份
    public int shownMonth; // 显示用最后一次月份
    public long shownMoney; // 显示用最后一次资金
    private int mode; // 当前模式（0=主界面，1=赛程选择，2=开局画面，3=结尾画面，4=预加载）
    /**
     * Created once in init with arguments (2, 5, 25) and reused every time key 8 opens it.
     */
    private ManagementScreen mainMenu;
    private ManagementScreen pendingMessage; // 待处理的对话框（赛事报名等，读取其结果）
    /**
     * setMode sets it to 0. In mode 4 it counts the fade ticks that both update and render read,
     * and updateLogic also raises it once per pass, wrapping at Integer.MAX_VALUE so it stays
     * non-negative.
     */
    private int pauseTicks;
    /**
     * Animation counter, raised once per update and wrapped at Integer.MAX_VALUE. render and paint
     * take blink and frame phases from it, for example tick / 12 % 2 for the week badge.
     */
    private int tick;
    /**
     * Row index into the current cup's roundTable in modes 1 and 2. Touch input sets it through
     * setSetting, and loadMatch callers point it at cup.index.
     */
    private int cursorIndex;

    /**
     * 各战队槽显示用的属性值
     */
    public int[][] abilities = new int[2][3];

    /**
     * 各战队槽属性最近一次的增量（0=不显示）
     */
    public int[][] boostActive = new int[2][3];

    /**
     * 各战队槽属性增量已显示的tick数
     */
    public int[][] boostTicks = new int[2][3];

    /**
     * Divisor in scaledViewX and scaledViewY. Only the constructor assigns it, so the scaled view
     * equals the screen size minus viewLeft and viewTop.
     */
    private int scale; // 缩放比例（百分比，100=1:1）
    /**
     * Set back to false by init and resetViewport, and set to true after paint dims the screen in
     * modes 1 and 2.
     */
    private boolean drawn;
    /**
     * Holds the hour of day modulo 6, as render computes it, so the header time icon is redrawn
     * when that slot changes. resetViewport stores -1 to force a redraw.
     */
    private int lastHourSlot; // 上次记录的时段
    /**
     * init fills [0] with 75 or 60 depending on whether the screen is wider than 240, and [1] with
     * 200. Only [1] feeds the back-buffer size.
     */
    private int[] bufferSizes;

    /**
     * Takes the shared Game, Display and GameLoop singletons into inherited fields and builds
     * several helper objects without keeping references. Any effect of those constructions lies in
     * their own constructors.
     */
    public RoomForm() {
        super(2);
        scale = 100;
        drawn = false;
        lastHourSlot = 0;
        bufferSizes = new int[2];
        gameState = Game.getInstance();
        display = Display.getInstance();
        gameLoop = GameLoop.getInstance();
        new ManagementScreen();
        new ManagementScreen();
        new RankForm();
        new Snapshot();
        new Racer();
        new TrackMap();
        new NameEntryDialog();
    }

    /**
     * 对战队槽的一名选手播放反应动作，并在目标上生成效果。
     *
     * @param squad 战队槽
     * @param action 1=正面，-1=负面
     */
    private void triggerEffect(Squad squad, int action) {
        // A racer that already has a target (targetId not -1) is busy and is never picked. The
        // active driver's racer comes first.
        boolean hasDriver = false;
        Vector candidates = new Vector();
        if (squad.activeId != -1) {
            Racer racer = gameState.getRacer(squad.activeId);
            if (racer != null && racer.targetId == -1) {
                candidates.addElement(racer);
                // When the active driver is on action 3, hasDriver makes that racer the only
                // candidate, and the squad members are skipped.
                if (gameState.drivers[squad.activeId].pendingCourse == 3) {
                    hasDriver = true;
                }
            }
        }
        if (!hasDriver) {
            for (int i = 0; i < squad.members.size(); i++) {
                int memberId = ((Integer) squad.members.elementAt(i)).intValue();
                Racer member = gameState.getRacer(memberId);
                if (member != null && member.targetId == -1) {
                    candidates.addElement(member);
                }
            }
        }
        // The chosen racer plays the reaction animation, and target, found below, is the racer
        // standing on the squad's creature where the effect is spawned. Either may be missing.
        // Each half runs only when its racer exists.
        Racer chosen = null;
        if (candidates.size() > 0) {
            chosen = (Racer) candidates.elementAt(Game.random(candidates.size()));
        }
        Racer target = null;
        // The creature's racer is found by identity: the racer in racerLists[1] whose stats object
        // is the same as squad.target.
        for (int i = 0; i < gameState.racerLists[1].size(); i++) {
            Racer p = (Racer) gameState.racerLists[1].elementAt(i);
            if (p.stats == squad.target) {
                target = p;
                break;
            }
        }
        if (chosen != null) {
            if (action == 1) {
                int roll;
                // Rolls 0 to 3 until the value differs from the last positive roll kept in
                // progress.ints[41], so the same reaction never plays twice in a row. With four
                // values the loop ends after few tries.
                do {
                    roll = Game.random(4);
                } while (gameState.progress.ints[41] == roll);
                gameState.progress.ints[41] = roll;
                if (roll == 0) {
                    // Positive rolls 0 to 3 map to target ids 8, 1, 7 and 9, each for 10 ticks.
                    chosen.startTarget(8, 10);
                } else if (roll == 1) {
                    chosen.startTarget(1, 10);
                } else if (roll == 2) {
                    chosen.startTarget(7, 10);
                } else if (roll == 3) {
                    chosen.startTarget(9, 10);
                }
            }
            // Negative reactions keep their own last roll in progress.ints[40] and map rolls 0 to
            // 3 to target ids 10 to 13.
            if (action == -1) {
                int roll;
                do {
                    roll = Game.random(4);
                } while (gameState.progress.ints[40] == roll);
                gameState.progress.ints[40] = roll;
                if (roll == 0) {
                    chosen.startTarget(10, 10);
                } else if (roll == 1) {
                    chosen.startTarget(11, 10);
                } else if (roll == 2) {
                    chosen.startTarget(12, 10);
                } else if (roll == 3) {
                    chosen.startTarget(13, 10);
                }
            }
        }
        if (target != null) {
            if (action == 1) {
                // A positive effect is one effect above the creature. With posX 100 and posY 50 it
                // sits at (96, 44).
                int px = (int) target.posX - 4;
                int py = (int) target.posY - 2 - 4;
                gameState.addEffect(px, py, 5, 8);
            }
            if (action == -1) {
                // ox is -2 to 2, so px ranges from posX - 4 to posX + 4 in steps of 2. The four
                // spawnEffect calls start at the corners of a 5 px square with diagonal
                // velocities, so they fly apart as an X. With posX 100 and ox 1, px is 102.
                int ox = Game.random(5) - 2;
                int px = (int) target.posX - 4 + 4 + ox * 2;
                int py = (int) target.posY - 2 + 0;
                gameState.spawnEffect(px - 5, py - 5, 5, -1.0F, -1.0F);
                gameState.spawnEffect(px, py, 5, 1.0F, 1.0F);
                gameState.spawnEffect(px - 5, py, 5, -1.0F, 1.0F);
                gameState.spawnEffect(px, py - 5, 5, 1.0F, -1.0F);
            }
        }
    }

    /**
     * 加载当前杯赛对应的贴图资源和肖像图。
     *
     * @param cup 当前杯赛
     */
    private void loadMatch(Cup cup) {
        // The sheet file pair depends on the region of the team in the first round: region 0
        // selects "img1.inf"/"seb1.inf", and any other region selects the "2" pair.
        step = 0;
        int slot;
        if (gameState.teams[cup.roundTable[0][0]].region == 0) {
            slot = 1;
        } else {
            slot = 2;
        }
        // The previous sheet is disposed before it is replaced, so entering a match again does not
        // keep two sheets alive.
        if (gameState.sheet != null) {
            gameState.sheet.dispose();
        }
        gameState.sheet = new TileSet(
            "img" + slot + ".inf", "seb" + slot + ".inf",
            null, null, null, null, null);
        gameState.sheet.load(Game.configTable[1][19]);
        // The portraits are indexed by Team.photoIndex, so every index must be below 100. Teams that
        // share an index share one image.
        portraits = new Image[100];
        for (int i = 0; i < cup.roundTable.length; i++) {
            Team team = gameState.teams[cup.roundTable[i][0]];
            // Only the first round that uses a given photoIndex creates the image. Later rounds
            // with the same index reuse it, and unloadMatch disposes each once.
            if (portraits[team.photoIndex] == null) {
                portraits[team.photoIndex] = Image.create(gameState.courseImages[team.photoIndex]);
            }
        }
        // The schedule view starts with the portrait at its unscrolled position.
        resetScroll();
    }

    /**
     * 将Graphics进行平移变换以居中显示240x240的游戏画面区域。
     *
     * @param g           绘图上下文
     * @param shiftDown 是否再向下偏移四分之一的余白
     */
    private void alignCanvas(Graphics g, boolean shiftDown) {
        // The 240x240 area is centred. With shiftDown it is moved down by another quarter of the
        // spare height. For example, 320x480 gives x = 40, and y = 120 + 60 = 180. A screen
        // smaller than 240 gives negative offsets.
        int yOffset = (ScreenMetrics.height() - 240) / 4;
        // Without shiftDown the area is only centred, so the 320x480 example gives y = 120.
        if (!shiftDown) {
            yOffset = 0;
        }
        int x = (ScreenMetrics.width() - 240) / 2;
        int y = yOffset + (ScreenMetrics.height() - 240) / 2;
        g.translate(x, y);
    }

    /**
     * 执行一拍游戏逻辑。
     *
     * @param pass 本帧内的第几次逻辑（0=第一次）
     * @return 是否继续运行
     */
    private boolean updateLogic(int pass) {
        // Hover state is cleared at the start of every pass. -1 and null mean that nothing is
        // under the cursor, so the draw and event code in this pass can set it again.
        step = 1;
        gameState.cursorX = -1;
        gameState.cursorText = null;
        gameState.cursorY = -1;
        gameState.cursorB = -1;
        step = 2;
        // A dialog opened during the first pass is still in pendingMessage when the second pass
        // runs, and that pass then ends at once. On the first pass the stale reference is dropped.
        if (pendingMessage != null) {
            if (pass > 0) {
                return true;
            }
            pendingMessage = null;
        }
        step = 3;
        pauseTicks = (pauseTicks + 1) % Integer.MAX_VALUE;
        // Hour of day from 0 to 23, taken from the seconds in ints[3]. Scheduled entries compare
        // their hour with it.
        int currentHour = gameState.progress.ints[3] / 3600;
        step = 4;
        step = 5;
        // A screen pushed during the first pass is now on top of the loop, and the second pass
        // stops with false instead of simulating under it.
        if (pass > 0 && gameLoop.top() != this) {
            return false;
        }
        // While flag 100 is unset, each pass posts message 100 with the name in
        // progress.strings[0] and returns without simulating.
        if (!gameState.hasFlag(100)) {
            gameState.post(100, gameState.progress.strings[0], null);
            return false;
        }
        if (mode == 0) {
            // While flag 251 is unset, message 251 is posted in every pass that finds two or more
            // owned industries.
            if (!gameState.hasFlag(251)) {
                int openCount = 0;
                for (int i = 0; i < gameState.industries.length; i++) {
                    if (gameState.industries[i].owned) {
                        openCount++;
                    }
                }
                if (openCount >= 2) {
                    gameState.post(251, null, null);
                }
            }
            gameState.stepEvents();
            gameState.stepWorld();
            step = 10;
            step = 11;
            step = 12;
            // Granted items are handed out one batch per pass, and only while the event queue is
            // empty. A batch is Object[]{int[] item ids, Integer news key, String message}, and an
            // empty message adds no news.
            if (gameState.eventQueue.size() == 0 && gameState.pendingGrants.size() > 0) {
                Object[] batch = (Object[]) gameState.pendingGrants.firstElement();
                gameState.pendingGrants.removeElementAt(0);
                int[] itemIds = (int[]) batch[0];
                String msg = (String) batch[2];
                gameState.grantItems(itemIds);
                if (msg.length() > 0) {
                    int subKey = ((Integer) batch[1]).intValue();
                    gameState.addNews(subKey, msg);
                }
            }
            // pendingCount is cached and both it and k drop by one on each removal, so the entry
            // that moves into slot k is not skipped.
            int pendingCount = gameState.scheduled.size();
            for (int k = 0; k < pendingCount; k++) {
                Snapshot pending = (Snapshot) gameState.scheduled.elementAt(k);
                boolean ready = true;
                // An hour other than -1 holds the entry until the clock hour matches. After that
                // hour becomes -1, and countdown counts down one per tick until the entry fires.
                if (pending.hour != -1) {
                    if (currentHour != pending.hour) {
                        ready = false;
                    } else {
                        pending.hour = -1;
                    }
                }
                if (ready) {
                    pending.countdown--;
                    if (pending.countdown <= 0) {
                        gameState.scheduled.removeElementAt(k);
                        k--;
                        pendingCount--;
                        // ints[8] is set before applyRewards, as it is before many posts in this
                        // method, so the reward and its messages read the speaker id from it.
                        gameState.progress.ints[8] = pending.speaker;
                        gameState.applyRewards(gameState.getRule(pending.ruleIndex),
                            pending.label, pending.values, pending.delay);
                    }
                }
            }
            step = 13;
            // Effect frames restart only on the first pass of a tick, so the second pass at double
            // speed does not restart them again.
            if (pass == 0) {
                gameState.effects.frames[0].reset();
                gameState.effects.frames[1].reset();
            }
            // Category 1 rescans from its first cell on every pass. Categories 2 to 5 keep their
            // stored index until updateTimeAndCalendar resets it when the ints[46] to ints[49]
            // countdowns run out.
            gameState.stepIndices[1] = 0;
            // After a cell unlocks, the next attempt waits 40 to 79 passes. Each attempt walks the
            // categories from 1 upward and stops at the first cell that unlocks.
            if (gameState.unlockCooldown <= 0) {
                int[] idxs = gameState.stepIndices;
                boolean placed = false;
                int category = 1;
                while (category < gameState.cellsByType.length) {
                    Entity[] cells = gameState.cellsByType[category];
                    while (idxs[category] < cells.length) {
                        Entity cell = cells[idxs[category]];
                        // A cell that is taken, or whose unlock fails, advances the stored index
                        // for good. Later ticks resume past it instead of retrying it.
                        if (!cell.isFree() || !cell.tryUnlock()) {
                            idxs[category]++;
                        } else {
                            gameState.unlockCooldown = Game.random(40) + 40;
                            placed = true;
                            break;
                        }
                    }
                    if (placed) {
                        break;
                    }
                    category++;
                }
            } else {
                gameState.unlockCooldown--;
            }
            // The shown ability snaps down at once, or from 0, to the computed value, but rises
            // toward it by a fifth of the gap, at least 1. For example, shown 50 and computed 80
            // give 56, then 60, then 64.
            for (int slotIndex = 0; slotIndex < gameState.squads.length; slotIndex++) {
                if (gameState.squads[slotIndex].target != null) {
                    Creature car = gameState.squads[slotIndex].target;
                    for (int i = 0; i < abilities[slotIndex].length; i++) {
                        int source = 0;
                        if (i == 1) {
                            source = 1;
                        } else if (i == 2) {
                            source = 2;
                        }
                        int computed = car.computeStat(source, true, true);
                        if (abilities[slotIndex][i] > computed
                                || abilities[slotIndex][i] == 0) {
                            abilities[slotIndex][i] = computed;
                        } else {
                            if (abilities[slotIndex][i] < computed) {
                                abilities[slotIndex][i] +=
                                    Game.max((computed - abilities[slotIndex][i]) / 5, 1);
                            }
                        }
                        // A boost marker stays for 21 passes after it is set, because boostTicks
                        // starts at 0 and clears the marker once it passes 20.
                        if (boostActive[slotIndex][i] != 0) {
                            if (++boostTicks[slotIndex][i] > 20) {
                                boostActive[slotIndex][i] = 0;
                            }
                        }
                    }
                }
            }
            for (int slotIndex = 0; slotIndex < gameState.squads.length; slotIndex++) {
                if (gameState.squads[slotIndex].activeId != -1) {
                    gameState.drivers[gameState.squads[slotIndex].activeId].tick();
                }
            }
            // While flag 228 is unset, it is posted for each slotted driver whose state is not -1,
            // with ints[8] naming that driver.
            if (!gameState.hasFlag(228)) {
                for (int slotIndex = 0; slotIndex < gameState.squads.length; slotIndex++) {
                    int driverId = gameState.squads[slotIndex].activeId;
                    if (driverId != -1 && gameState.drivers[driverId].state != -1) {
                        gameState.progress.ints[8] = driverId;
                        gameState.post(228, gameState.drivers[driverId].name, null);
                    }
                }
            }
            // A preferred creature is dropped when it is in no slot, when the squad has no members
            // or when its tier already reaches its stat-3 maximum. An idle (state 0) preferred
            // creature that is not the target is taken from any other slot and repaired here with
            // mode 4.
            for (int slotIndex = 0; slotIndex < gameState.squads.length; slotIndex++) {
                Squad squad = gameState.squads[slotIndex];
                if (squad.preferred != null && !squad.isBusy()) {
                    if (gameState.slotOf(squad.preferred) == -1
                            || squad.getMemberCount() == 0
                            || squad.preferred.tier >= squad.preferred.computeStat(3, true, true)) {
                        squad.preferred = null;
                    }
                    if (squad.preferred != null && squad.preferred.state == 0
                            && squad.preferred != squad.target) {
                        int slot = gameState.slotOf(squad.preferred);
                        if (slot != -1 && slot != squad.groupIndex) {
                            Squad other = gameState.squads[slot];
                            // A squad that loses its creature in the middle of a repair (mode 4)
                            // is reset before its target is cleared, so it does not keep running
                            // task 4 with no target.
                            if (other.mode == 4) {
                                other.reset();
                            }
                            other.setTarget(null);
                            gameState.refreshSquad(slot);
                        }
                        squad.setTarget(squad.preferred);
                        squad.setMode(4, 0);
                        gameState.refreshSquad(squad.groupIndex);
                    }
                }
            }
            // A driver on action 6 counts one training day per pass. The action ends after more
            // than 50 days, or at once when the squad has no preferred creature.
            for (int i = 0; i < gameState.squads.length; i++) {
                Squad sq = gameState.squads[i];
                if (sq.activeId != -1 && gameState.drivers[sq.activeId].pendingCourse == 6) {
                    Driver d = gameState.drivers[sq.activeId];
                    d.trainingDays++;
                    if (d.trainingDays > 50 || sq.preferred == null) {
                        d.pendingCourse = -1;
                    }
                }
            }
            // getStrength(8) ranks the squads. On a tie the lower index stays strongest.
            int strongest = 0;
            int bestStrength = Integer.MIN_VALUE;
            for (int i = 0; i < gameState.squads.length; i++) {
                int val = gameState.squads[i].getStrength(8);
                if (val > bestStrength) {
                    bestStrength = val;
                    strongest = i;
                }
            }
            // 从最强的战队槽开始，为空闲的战队槽分配需要维修的机体
            for (int i = 0; i < gameState.squads.length; i++) {
                // Squads are visited starting from the strongest, so that squad picks a creature
                // first. With two squads and strongest 1, the order is 1 then 0.
                Squad sq = gameState.squads[(strongest + i) % gameState.squads.length];
                if (sq.getMemberCount() != 0 && sq.mode == 0) {
                    // An idle squad with members searches only once every 30 passes.
                    sq.searchTicks++;
                    if (sq.searchTicks >= 30) {
                        sq.searchTicks = 0;
                        int lowestRate = Integer.MAX_VALUE;
                        Creature sel;
                        // The current target is kept while it is idle (state 0) and below its
                        // maximum tier. Otherwise every creature is scanned.
                        if (sq.target == null
                                || sq.target.tier >= sq.target.computeStat(3, true, true)
                                || sq.target.state != 0) {
                            sel = null;
                            for (int j = 0; j < gameState.creatures.length; j++) {
                                Creature car = gameState.creatures[j];
                                if (car != null && car.state == 0 && car.tier < car.computeStat(3, true, true)) {
                                    int slot = gameState.slotOf(car);
                                    if (slot != -1) {
                                        Squad other = gameState.squads[slot];
                                        // A creature already under repair by another squad is
                                        // skipped unless this squad is stronger and the creature
                                        // is not that squad's preferred one.
                                        if (other.mode == 4
                                                && (sq.getStrength(8) <= other.getStrength(8)
                                                    || other.preferred == car)) {
                                            continue;
                                        }
                                    }
                                    // rate is the tier as a percentage of the maximum, and the
                                    // lowest percentage wins. Tier 30 of 120 gives 25.
                                    int rate = car.tier * 100 / car.computeStat(3, true, true);
                                    if (rate < lowestRate) {
                                        lowestRate = rate;
                                        sel = car;
                                    }
                                }
                            }
                        } else {
                            sel = sq.target;
                        }
                        if (sel != null) {
                            // When the squad held a different target, this search only drops it.
                            // The new creature is taken on a search 30 passes later, if it still
                            // qualifies.
                            if (sq.target != null && sq.target != sel) {
                                sq.setTarget(null);
                                gameState.refreshSquad(sq.groupIndex);
                            } else {
                                // Taking the creature frees it from any other slot first. A squad
                                // repairing it (mode 4) is reset so it does not keep the old task.
                                int slot = gameState.slotOf(sel);
                                if (slot != -1 && slot != sq.groupIndex) {
                                    Squad other = gameState.squads[slot];
                                    if (other.mode == 4) {
                                        other.reset();
                                    }
                                    other.setTarget(null);
                                    gameState.refreshSquad(slot);
                                }
                                sq.setTarget(sel);
                                sq.setMode(4, 0);
                                gameState.refreshSquad(sq.groupIndex);
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < gameState.squads.length; i++) {
                Squad sq = gameState.squads[i];
                // idleTicks stops at 100, and setMode(0) also sets it to 100.
                sq.idleTicks = Game.min(sq.idleTicks + 1, 100);
                Creature target = sq.target;
                sq.taskTicks = (sq.taskTicks + 1) % Integer.MAX_VALUE;
                int task = sq.mode;
                if (task == 1) {
                    // 部分强化
                    if (sq.getMemberCount() == 0) {
                        continue;
                    }
                    // Partial upgrade advances by exactly one per pass, capped at the goal.
                    sq.progress = Game.min(sq.progress + 1, sq.limit);
                    if (sq.progress < sq.limit) {
                        int half = sq.limit / 2;
                        // The rating message fires once, on the pass where progress first reaches
                        // limit / 2. With limit 100 that is progress 50, because 49 < 50 <= 50.
                        if (sq.progress - 1 < half && half <= sq.progress) {
                            int sum = target.baseStat[0] + target.baseStat[1] + target.baseStat[2];
                            // Each schedule entry is {countdown, stat index, amount, reaction}.
                            // The loop runs backwards so removeElementAt(j) does not skip the next
                            // entry.
                            for (int j = sq.schedule.size() - 1; j >= 0; j--) {
                                sum += ((int[]) sq.schedule.elementAt(j))[2];
                            }
                            Part template = target.getModel();
                            int baseVal = template.computeValue(target.team, 0)
                                         + template.computeValue(target.team, 1);
                            // expect is the sum of the model's three values for this team. With
                            // expect 200, a projected total below 180 posts 167, above 220 posts
                            // 169, and anything in between posts 168.
                            int expect = template.computeValue(target.team, 2) + baseVal;
                            String partName = target.getModel().name;
                            gameState.progress.ints[8] = sq.findTopMember();
                            if (sum < expect * 90 / 100) {
                                gameState.post(167, partName, null);
                            } else if (sum > expect * 110 / 100) {
                                gameState.post(169, partName, null);
                            } else {
                                gameState.post(168, partName, null);
                            }
                        }
                        // The timing racer is the active driver's racer, or else the first
                        // member's. Its animation frame gates when due entries are applied.
                        Racer racer = null;
                        if (sq.activeId != -1) {
                            racer = gameState.getRacer(sq.activeId);
                        } else if (sq.members.size() > 0) {
                            racer = gameState.getRacer(((Integer) sq.members.firstElement()).intValue());
                        }
                        for (int j = sq.schedule.size() - 1; j >= 0; j--) {
                            int[] entry = (int[]) sq.schedule.elementAt(j);
                            entry[0]--;
                            if (entry[0] <= 0) {
                                int interval = Game.intervals[14][1];
                                // A due entry is applied only in one of three cases: within 10 of
                                // the goal, when no racer is found, or when the racer's animation
                                // is at the start of an odd-numbered interval. With interval = 8
                                // that means frames 8, 24, 40 and so on. Otherwise the entry stays
                                // queued and its countdown keeps falling below zero.
                                if (sq.progress >= sq.limit - 10
                                        || racer == null
                                        || racer.frame / interval % 2 != 0
                                            && racer.frame % interval == 0) {
                                    // Only the stat named by entry[1] changes. The boost marker
                                    // index is 1 or 2 for those stats and 0 for any other.
                                    target.baseStat[entry[1]] += entry[2];
                                    sq.schedule.removeElementAt(j);
                                    int idx = 0;
                                    if (entry[1] == 1) {
                                        idx = 1;
                                    } else if (entry[1] == 2) {
                                        idx = 2;
                                    }
                                    boostActive[i][idx] = entry[2];
                                    boostTicks[i][idx] = 0;
                                    if (entry[3] != 0) {
                                        triggerEffect(sq, entry[3]);
                                    }
                                }
                            }
                        }
                        // Driver action 3 ends once 45 or more task ticks have passed.
                        if (sq.activeId != -1
                                && gameState.drivers[sq.activeId].pendingCourse == 3
                                && 45 <= sq.taskTicks) {
                            gameState.drivers[sq.activeId].pendingCourse = -1;
                        }
                        if (sq.progress >= sq.limit) {
                            sq.timer = 0;
                        }
                    } else {
                        // Once progress reaches the goal, the timer counts up until it passes the
                        // length of statusSheet frame 15. In update, pressing the OK key sets
                        // the timer to that length to cut the wait short.
                        sq.timer++;
                        if (sq.timer > gameState.statusSheet.frames[15].frameCount()) {
                            // The creature becomes idle again and the squad is reset before the
                            // growth values are taken from the raised stats.
                            target.state = 0;
                            sq.reset();
                            Part template = target.getModel();
                            for (int j = 0; j < target.growth.length; j++) {
                                if (template.computeValue(target.team, j) == 0) {
                                    target.growth[j] = 100;
                                } else {
                                    // growth values are per mille of the model value. For example,
                                    // progress 450 against a model value of 500 gives 900. A stat
                                    // whose model value is 0 gets 100.
                                    target.growth[j] = target.baseStat[j] * 1000 / template.computeValue(target.team, j);
                                }
                            }
                            // After the post, result screen 68 opens for this squad, and flag 201
                            // is posted the first time.
                            gameState.progress.ints[8] = sq.findTopMember();
                            gameState.post(123, target.modelName, null);
                            ManagementScreen msg = new ManagementScreen(68);
                            msg.targetId = sq.groupIndex;
                            pushScreen(msg);
                            if (!gameState.hasFlag(201)) {
                                gameState.post(201, null, null);
                            }
                        }
                    }
                } else if (task == 2) {
                    // 全面强化
                    if (sq.getMemberCount() == 0) {
                        continue;
                    }
                    // Full upgrade also advances one per pass. Its schedule amounts go into the
                    // equipment rows instead of the base stats.
                    sq.progress = Game.min(sq.progress + 1, sq.limit);
                    if (sq.progress < sq.limit) {
                        Racer racer = null;
                        if (sq.activeId != -1) {
                            racer = gameState.getRacer(sq.activeId);
                        } else if (sq.members.size() > 0) {
                            racer = gameState.getRacer(((Integer) sq.members.firstElement()).intValue());
                        }
                        for (int j = sq.schedule.size() - 1; j >= 0; j--) {
                            int[] entry = (int[]) sq.schedule.elementAt(j);
                            entry[0]--;
                            if (entry[0] <= 0) {
                                int interval = Game.intervals[14][1];
                                if (sq.progress >= sq.limit - 10
                                        || racer == null
                                        || racer.frame / interval % 2 != 0
                                            && racer.frame % interval == 0) {
                                    // The powers are captured before the rating changes, so the
                                    // marker shows the change in getStat and not the raw entry
                                    // amount. Any of the three stats may move.
                                    int[] oldPower = new int[]{
                                        target.getStat(0), target.getStat(1), target.getStat(2)
                                    };
                                    // Column 3 of the equipment row named by entry[1] takes the
                                    // amount.
                                    target.equipment[entry[1]][3] += entry[2];
                                    sq.schedule.removeElementAt(j);
                                    if (entry[3] != 0) {
                                        triggerEffect(sq, entry[3]);
                                    }
                                    for (int k = 0; k < boostActive[i].length; k++) {
                                        int srcIdx = 0;
                                        if (k == 1) {
                                            srcIdx = 1;
                                        } else if (k == 2) {
                                            srcIdx = 2;
                                        }
                                        int newPower = target.getStat(srcIdx);
                                        if (newPower != oldPower[k]) {
                                            boostActive[i][k] = newPower - oldPower[k];
                                            boostTicks[i][k] = 0;
                                        }
                                    }
                                }
                            }
                        }
                        if (sq.activeId != -1
                                && gameState.drivers[sq.activeId].pendingCourse == 3
                                && 45 <= sq.taskTicks) {
                            gameState.drivers[sq.activeId].pendingCourse = -1;
                        }
                        if (sq.progress >= sq.limit) {
                            sq.timer = 0;
                        }
                    } else {
                        sq.timer++;
                        if (sq.timer > gameState.statusSheet.frames[15].frameCount()) {
                            Vector doneRows = new Vector();
                            // Rating rows with a valid [0] and [4] still 0 are marked as done.
                            // Their indices go to the result dialog through msg.focusState.
                            for (int j = 0; j < target.equipment.length; j++) {
                                if (target.equipment[j][0] != -1 && target.equipment[j][4] == 0) {
                                    target.equipment[j][4] = 1;
                                    doneRows.addElement(new Integer(j));
                                }
                            }
                            target.state = 0;
                            sq.reset();
                            gameState.progress.ints[8] = sq.findTopMember();
                            gameState.post(176, target.modelName, null);
                            // Result screen 69 gets the squad index and the finished row indices.
                            ManagementScreen msg = new ManagementScreen(69);
                            msg.targetId = sq.groupIndex;
                            msg.focusState = Game.toIntArray(doneRows);
                            pushScreen(msg);
                        }
                    }
                } else if (task == 6) {
                    // 车辆开发
                    if (sq.getMemberCount() == 0) {
                        continue;
                    }
                    // The car is chosen by sq.partIndex. Its rate per pass comes from getPartRate,
                    // so the number of passes the task lasts depends on that rate.
                    Car car = gameState.cars[sq.partIndex];
                    // Car development adds getPartRate(car) per tick and is capped at the goal.
                    // The level rises only after the same statusSheet wait as the other tasks.
                    sq.progress = Game.min(sq.getPartRate(car) + sq.progress, sq.limit);
                    if (sq.progress >= sq.limit) {
                        sq.timer++;
                        if (sq.timer > gameState.statusSheet.frames[15].frameCount()) {
                            // Finishing raises the car's level by one and opens result screen 70
                            // with the car id in budget, after which the squad resets.
                            car.progress++;
                            ManagementScreen msg = new ManagementScreen(70);
                            msg.targetId = sq.groupIndex;
                            msg.budget = car.id;
                            pushScreen(msg);
                            sq.reset();
                        }
                    } else {
                        if (sq.progress >= sq.limit) {
                            sq.timer = 0;
                        }
                        if (sq.activeId != -1
                                && gameState.drivers[sq.activeId].pendingCourse == 2) {
                            Racer racer = gameState.getRacer(sq.activeId);
                            // The bonus is rolled once per task, on the tick taskTicks equals exactly
                            // 30, and only while the driver is on action 2. It ends that action.
                            if (racer != null && 30 == sq.taskTicks) {
                                Driver d = gameState.drivers[sq.activeId];
                                // One effect at the driver's racer, plus one sparkle per driver
                                // level. The third sparkle argument runs 11, 14, 17 and so on.
                                gameState.addEffect((int) racer.posX + 9, (int) racer.posY + 15, 22, 0);
                                for (int j = 0; j < d.level; j++) {
                                    gameState.addSparkle((int) racer.posX + 9, (int) racer.posY + 15, j * 3 + 11);
                                }
                                for (int j = 0; j < car.modifiers.length; j++) {
                                    int[] mods = car.modifiers[j];
                                    int oldVal = 0;
                                    // At level 0 the old value is taken as 0 without calling
                                    // interpolate.
                                    if (car.progress > 0) {
                                        oldVal = Easing.interpolate(0, mods[2], car.maxSteps, car.progress, 0);
                                    }
                                    // actual is what one more level adds to the modifier. Only the
                                    // part of the level-table value above 100 is kept as a bonus.
                                    // For example, an increase of 10 with a table value of 150
                                    // stores 10 * 50 / 100 = 5 in stepBonuses[level][j].
                                    int actual = Easing.interpolate(0, mods[2], car.maxSteps, car.progress + 1, 0) - oldVal;
                                    if (actual > 0) {
                                        int adjusted = actual
                                            * (Driver.levelTable[Game.max(d.lastCourse, 0)][4] - 100) / 100;
                                        car.stepBonuses[car.progress][j] = adjusted;
                                    }
                                }
                                // The bonus is rolled once, and this ends action 2.
                                d.pendingCourse = -1;
                            }
                        }
                    }
                } else if (task == 5) {
                    // 零件开发
                    if (sq.getMemberCount() == 0) {
                        continue;
                    }
                    // The part is chosen by sq.modelIndex, and sq.statIndex selects which of its
                    // progress counters the task raises.
                    Part model = gameState.parts[sq.modelIndex];
                    sq.progress = Game.min(sq.progress + sq.getModelRate(model), sq.limit);
                    if (sq.progress >= sq.limit) {
                        sq.timer++;
                        if (sq.timer > gameState.statusSheet.frames[15].frameCount()) {
                            // Finishing raises that stat's level and opens result screen 71 with
                            // the model id in budget and the stat index in bestTime.
                            model.progress[sq.statIndex]++;
                            ManagementScreen msg = new ManagementScreen(71);
                            msg.targetId = sq.groupIndex;
                            msg.budget = model.id;
                            msg.bestTime = sq.statIndex;
                            pushScreen(msg);
                            sq.reset();
                        }
                    } else {
                        if (sq.progress >= sq.limit) {
                            sq.timer = 0;
                        }
                        if (sq.activeId != -1
                                && gameState.drivers[sq.activeId].pendingCourse == 2) {
                            Racer racer = gameState.getRacer(sq.activeId);
                            if (racer != null && 30 == sq.taskTicks) {
                                Driver d = gameState.drivers[sq.activeId];
                                gameState.addEffect((int) racer.posX + 9, (int) racer.posY + 15, 22, 0);
                                for (int j = 0; j < d.level; j++) {
                                    gameState.addSparkle((int) racer.posX + 9, (int) racer.posY + 15, j * 3 + 11);
                                }
                                // The bonus is the gain of the next level, scaled by how far the
                                // level-table value exceeds 100. A gain of 20 with a table value
                                // of 130 stores 20 * 30 / 100 = 6.
                                model.bonus = model.getPeriodGain(sq.statIndex, model.progress[sq.statIndex] + 1)
                                              * (Driver.levelTable[Game.max(d.lastCourse, 0)][4] - 100) / 100;
                                d.pendingCourse = -1;
                            }
                        }
                    }
                } else if (task == 3) {
                    // 培训
                    if (sq.getMemberCount() == 0) {
                        continue;
                    }
                    // The trainee is chosen by sq.researchIndex. The base rate is used unless the
                    // driver is on action 1.
                    Trainee trn = gameState.trainees[sq.researchIndex];
                    int rate = sq.getResearchRate(trn, false);
                    if (sq.progress < sq.limit && sq.activeId != -1
                            && gameState.drivers[sq.activeId].pendingCourse == 1) {
                        // After 30 taskTicks with the driver on action 1, the per-tick rate
                        // changes. fastRate is at least twice the base rate. For example, goal
                        // 1000, rate 10 and a fast rate of 15 give fastRate 20, altCount 50 and
                        // rate (1000 - 500) / 20 = 25.
                        if (30 < sq.taskTicks) {
                            int fastRate = sq.getResearchRate(trn, true);
                            if (rate * 2 > fastRate) {
                                fastRate = rate * 2;
                            }
                            int altCount = sq.limit / fastRate;
                            rate = (sq.limit - rate * altCount) / 20;
                        }
                        // Driver action 1 ends when taskTicks is exactly 60.
                        if (sq.taskTicks == 60) {
                            gameState.drivers[sq.activeId].pendingCourse = -1;
                        }
                    }
                    // The sum is capped at the goal.
                    sq.progress = Game.min(rate + sq.progress, sq.limit);
                    if (sq.progress >= sq.limit) {
                        sq.timer++;
                        if (sq.timer > gameState.statusSheet.frames[15].frameCount()) {
                            // Completion moves the trainee to phase 3 and applies its events as
                            // rewards before the squad resets.
                            trn.setPhase(3);
                            gameState.applyRewards(trn.events, null, null, 0);
                            sq.reset();
                        }
                    } else if (sq.progress >= sq.limit) {
                        sq.timer = 0;
                    }
                } else if (task == 4) {
                    // 维修
                    sq.progress++;
                    if (sq.getMemberCount() == 0) {
                        sq.reset();
                        // The preferred creature is forgotten only when it was the one under
                        // repair. This stops the preferred-creature (preferred) logic from
                        // reassigning it straight away.
                        if (sq.preferred == sq.target) {
                            sq.preferred = null;
                        }
                    } else {
                        // Each pass gives the creature 100 experience from this squad. The repair
                        // ends once its tier reaches its stat-3 value.
                        target.gainExp(sq, 100);
                        if (target.tier >= target.getStat(3)) {
                            sq.reset();
                            if (sq.preferred == sq.target) {
                                sq.preferred = null;
                            }
                            Vector ids = new Vector();
                            // The active driver is tried first, then the members. Only the first
                            // idle racer plays the finish animation (target 20 for 20 ticks).
                            if (sq.activeId != -1) {
                                ids.addElement(new Integer(sq.activeId));
                            }
                            for (int j = 0; j < sq.members.size(); j++) {
                                ids.addElement(sq.members.elementAt(j));
                            }
                            for (int j = 0; j < ids.size(); j++) {
                                int id = ((Integer) ids.elementAt(j)).intValue();
                                Racer racer = gameState.getRacer(id);
                                if (racer != null && racer.targetId == -1) {
                                    racer.startTarget(20, 20);
                                    break;
                                }
                            }
                        } else if (sq.activeId != -1 && gameState.drivers[sq.activeId].pendingCourse == 6) {
                            Driver d = gameState.drivers[sq.activeId];
                            if (d.trainingDays > 30) {
                                target.gainExp(sq, Driver.levelTable[Game.max(d.lastCourse, 0)][8]);
                            }
                            if (d.trainingDays == 30) {
                                Racer racer = gameState.findRacer(target);
                                if (racer != null) {
                                    gameState.addEffect((int) racer.posX, (int) racer.posY, 9, 8);
                                }
                            }
                        }
                    }
                }
                // A squad with members and a task calls maybeTrain on the same odd-interval frames
                // that apply schedule entries. Repairs always qualify, and other tasks only while
                // they are more than 60 short of the goal.
                if (sq.getMemberCount() > 0 && task != 0
                        && (task == 4 || sq.progress < sq.limit - 60)) {
                    Racer racer = null;
                    if (sq.activeId != -1) {
                        racer = gameState.getRacer(sq.activeId);
                    } else if (sq.members.size() > 0) {
                        racer = gameState.getRacer(
                            ((Integer) sq.members.firstElement()).intValue());
                    }
                    int interval = Game.intervals[14][1];
                    if (racer != null && racer.frame / interval % 2 == 1
                            && racer.frame % interval == 0) {
                        sq.maybeTrain();
                    }
                }
            }
            // The post-increment tests the old value, so stamina rises on every sixth tick (counter
            // values 0 to 5) and stays within 0 to stats[12].
            if (gameState.progress.ints[20]++ >= 5) {
                gameState.progress.ints[20] = 0;
                for (int i = 0; i < gameState.squads.length; i++) {
                    if (gameState.squads[i].activeId != -1) {
                        Driver d = gameState.drivers[gameState.squads[i].activeId];
                        // Stamina is clamped to 0 .. stats[12], so a driver already at full keeps
                        // stats[12].
                        d.stamina = Game.clamp(d.stamina + 1, 0, d.stats[12]);
                    }
                }
            }
            // While flag 202 is unset, it is posted when ints[38] is 0, slot 0 has a driver and
            // the cup in ints[23] has exactly one week left before its current round.
            if (gameState.progress.ints[38] == 0
                    && gameState.squads[0].activeId != -1
                    && gameState.progress.ints[23] != -1
                    && !gameState.hasFlag(202)) {
                Cup cup = gameState.cups[gameState.progress.ints[23]];
                if (cup.roundTable[cup.index][1] - cup.week == 1) {
                    gameState.progress.ints[8] = gameState.squads[0].activeId;
                    gameState.post(202, null, null);
                }
            }
            // The clock moves once per pass, so at double speed the calendar runs twice as fast.
            updateTimeAndCalendar();
            step = 14;
            // The end condition is year index 13, month index 2, week index 3, and a time of day
            // within one 432 step of wrapping. It is checked after updateTimeAndCalendar, so it
            // fires on the tick before that week would roll over. ints[11] and
            // saveData.values[11] stop it from firing twice.
            if (gameState.progress.ints[11] == 0 && gameState.progress.ints[0] == 13
                    && gameState.progress.ints[1] == 2 && gameState.progress.ints[2] == 3
                    && gameState.progress.ints[3] + 432 >= 86400) {
                gameState.progress.ints[11] = 1;
                // saveData.values[11] also gates the speed toggle key in update, so that
                // toggle only works after this point.
                gameState.saveData.values[11] = 1;
                // The game is saved before the ending message and screen 14, and the method
                // returns the result of pushing that screen.
                gameState.save(false);
                gameState.post(101, gameState.progress.strings[0] + "\t" + 14, null);
                return pushScreen(new ManagementScreen(14));
            }
            step = 15;
            step = 133;
            try {
                // Racers run in reverse index order.
                for (int i = gameState.racers.size() - 1; i >= 0; i--) {
                    ((Racer) gameState.racers.elementAt(i)).drive();
                }
            } catch (Exception e) {
                throw e;
            }
            step = 134;
            Vector deadRacers = null;
            try {
                // A racer whose update returns false is collected and removed after the loop, so
                // the vector is not changed while it is walked. Only surviving racers record their
                // position.
                for (int i = gameState.racers.size() - 1; i >= 0; i--) {
                    Racer racer = (Racer) gameState.racers.elementAt(i);
                    if (racer.update()) {
                        racer.recordPosition();
                        continue;
                    }
                    if (deadRacers == null) {
                        deadRacers = new Vector();
                    }
                    deadRacers.addElement(racer);
                }
            } catch (Exception e) {
                throw e;
            }
            step = 135;
            if (deadRacers != null) {
                for (int i = 0; i < deadRacers.size(); i++) {
                    try {
                        // Errors from one removal are swallowed so the remaining dead racers are
                        // still removed.
                        gameState.removeRacer((Racer) deadRacers.elementAt(i));
                    } catch (Exception e) {
                    }
                }
            }
            step = 22;
            gameState.refresh();
            // 没有任何车手在队时，让一名待机车手回到可选状态
            boolean allIdle = true;
            // allIdle means that no squad has an active driver. Only then are the driver lists
            // checked.
            for (int i = 0; i < gameState.squads.length; i++) {
                if (gameState.squads[i].activeId != -1) {
                    allIdle = false;
                }
            }
            if (allIdle) {
                boolean noneReady = true;
                for (int i = 0; i < gameState.drivers.length; i++) {
                    Driver d = gameState.drivers[i];
                    // A driver counts as ready when phase is not 0, state is -1, flag 4 is set,
                    // raceIndex is 0 or more and monthlyPay is at most the funds. A zero or
                    // negative pay always passes.
                    if (d.phase != 0 && d.state == -1 && d.raceIndex >= 0 && d.hasFlag(4)
                            && (d.monthlyPay <= 0 || d.monthlyPay <= gameState.progress.funds[0])) {
                        noneReady = false;
                        break;
                    }
                }
                if (noneReady) {
                    Vector idleVector = new Vector();
                    for (int i = 0; i < gameState.drivers.length; i++) {
                        Driver d = gameState.drivers[i];
                        if (d.phase != 0 && d.state == -1 && d.raceIndex < 0 && d.hasFlag(4)
                                && (d.monthlyPay <= 0 || d.monthlyPay <= gameState.progress.funds[0])) {
                            idleVector.addElement(new Integer(i));
                        }
                    }
                    // A random affordable driver that is not yet available gets raceIndex 0. With
                    // none, allIdle stays true so the fallback below resets one whatever the cost.
                    if (idleVector.size() > 0) {
                        int sel = Game.random(idleVector.size());
                        gameState.drivers[((Integer) idleVector.elementAt(sel)).intValue()]
                            .raceIndex = 0;
                        allIdle = false;
                    }
                }
            }
            // If no driver is affordable, the one with the smallest raceIndex + weekCount * 100 is
            // reset, whatever the cost. For example, -10 at level 0 wins over -50 at level
            // 2, which scores 150.
            if (allIdle) {
                int minScore = Integer.MAX_VALUE;
                Driver chosen = null;
                for (int i = 0; i < gameState.drivers.length; i++) {
                    Driver d = gameState.drivers[i];
                    // The fallback stops at once if any eligible driver already has raceIndex 0 or
                    // more, whatever their pay. In that case nobody is reset.
                    if (d.phase != 0 && d.state == -1 && d.hasFlag(4)) {
                        if (d.raceIndex >= 0) {
                            allIdle = false;
                            break;
                        }
                        int score = d.raceIndex + d.weekCount * 100;
                        if (score < minScore) {
                            chosen = d;
                            minScore = score;
                        }
                    }
                }
                if (allIdle && chosen != null) {
                    chosen.raceIndex = 0;
                    chosen.weekCount = 0;
                }
            }
        } else if (mode == 1) {
            Cup cup;
            // The cup in ints[24] takes priority over ints[23].
            if (gameState.progress.ints[24] != -1) {
                cup = gameState.cups[gameState.progress.ints[24]];
            } else {
                cup = gameState.cups[gameState.progress.ints[23]];
            }
            int prevCursor = cursorIndex;
            if (display.isHeld(Display.UP) || display.isHeld(Display.LEFT)) {
                // Adding the length before % keeps the cursor non-negative. With 5 rounds, UP from
                // 0 gives 4, and DOWN from 4 gives 0.
                cursorIndex = (cursorIndex - 1 + cup.roundTable.length)
                              % cup.roundTable.length;
            } else if (display.isHeld(Display.RIGHT) || display.isHeld(Display.DOWN)) {
                cursorIndex = (cursorIndex + 1 + cup.roundTable.length)
                              % cup.roundTable.length;
            }
            if (prevCursor != cursorIndex) {
                // Moving to another row shows the new team's portrait unscrolled.
                resetScroll();
            }
            if (display.isPressed(Display.OK)) {
                // OK opens screen 19 with the cup id, the selected slot, the cursor row and the
                // row indices 0 .. n-1.
                ManagementScreen msg = new ManagementScreen(19);
                msg.targetId = cup.id;
                msg.teamIndex = selectedSlot;
                msg.cursor2 = cursorIndex;
                msg.ids = new int[cup.roundTable.length];
                for (int i = 0; i < msg.ids.length; i++) {
                    msg.ids[i] = i;
                }
                return pushScreen(msg);
            }
        } else if (mode == 2) {
            Cup cup = gameState.cups[gameState.progress.ints[25]];
            // On intro tick 30 the icon for the team's attack value plus 15 is unlocked. A
            // negative attack unlocks nothing.
            if (introTicks == 30 && cup != null) {
                Team team = gameState.teams[cup.roundTable[cursorIndex][0]];
                if (team.attack >= 0) {
                    gameState.unlockIcon(team.attack + 15);
                }
            }
            introTicks++;
            if (introHold != 0) {
                introHold++;
            }
            // OK is accepted only from tick 70, once the map animation has finished playing, and
            // only once.
            if (70 <= introTicks && introHold == 0 && display.isPressed(Display.OK)) {
                introHold = 1;
            }
            if (introHold > 5) {
                // The match sheet and portraits are released before the loop moves to
                // gameState.nextScreen.
                unloadMatch();
                switchTo(gameState.nextScreen);
            }
        } else if (mode == 3) {
            if (outroPhase == 0) {
                outroTicks++;
                if (outroTicks >= 10) {
                    // The new season starts while the screen is fully black, after 10 ticks of
                    // fade.
                    gameState.startSeason();
                    outroPhase = 1;
                    outroTicks = 0;
                }
            } else {
                outroTicks++;
                if (outroTicks >= 10) {
                    // The message depends on whether this is the first outro (ints[37] is 0).
                    // ints[37] then counts the finished seasons that also set the game speed in
                    // update.
                    if (gameState.progress.ints[37] == 0) {
                        gameState.post(191, null, null);
                    } else {
                        gameState.post(193, null, null);
                    }
                    gameState.progress.ints[37]++;
                    setMode(0);
                }
            }
        }
        return true;
    }

    /**
     * 切换模式，设置对应的场景资源。
     *
     * @param mode 要切换到的模式
     */
    private void setMode(int mode) {
        // modeMusic has a row for each mode 0 to 4, so any other mode is out of range here. The
        // two entries index Game.bgmIds for the intro and loop tracks given to playBgm.
        int[] ids = modeMusic[mode];
        if (ids != null) {
            int first = ids[0];
            int loop = ids[1];
            playBgm(Game.bgmIds[first], Game.bgmIds[loop]);
        }
        // Resetting pauseTicks restarts the mode-4 fade. Clearing pendingMessage drops any dialog
        // result not read yet.
        pauseTicks = 0;
        pendingMessage = null;
        this.mode = mode;
        if (mode == 0) {
            for (int i = 0; i < gameState.squads.length; i++) {
                // Entering the main view marks every squad idle at its cap.
                gameState.squads[i].idleTicks = 100;
            }
            return;
        }
    }

    /**
     * 主渲染函数：渲染游戏主画面与顶部、底部的信息栏。
     *
     * @param g 当前绘图上下文
     */
    private void render(Graphics g) {
        // Racer draw lists are built first, with the current view offsets. Any exception in that
        // step is swallowed so the rest of the frame still draws.
        int savedOfsX = viewLeft;
        int savedOfsY = viewTop;
        try {
            for (int i = 0; i < gameState.racers.size(); i++) {
                Racer racer = (Racer) gameState.racers.elementAt(i);
                racer.spriteX = racer.tileX;
                racer.spriteY = racer.tileY - 0;
                racer.buildDrawList(savedOfsX, savedOfsY);
            }
        } catch (Exception e) {
        }
        gameState.clearPending();
        step = 4;
        // A change of screen size forces a full header redraw through resetViewport.
        if (ScreenMetrics.width() != lastScreenW || ScreenMetrics.height() != lastScreenH) {
            resetViewport();
        }
        // The view size is saved here and restored in the finally block, while the world is drawn
        // with the scaled size.
        int origWidth = viewWidth;
        int origHeight = viewHeight;
        Graphics rt = g;
        try {
            // The world is drawn into the shared back buffer, not into g. The finally block copies
            // it to the screen.
            rt = gameState.backGraphics;
            viewWidth = scaledViewX();
            viewHeight = scaledViewY();
            alignCanvas(rt, true);
            gameState.view.draw(rt, 0.0F, viewTop, 0);
            rt.translate(0, 0);
            step = 5;
            step = 6;
            gameState.clearPending();
            int xofs = viewLeft;
            int yofs = viewTop;
            step = 13;
            // 战队槽的进度条与作业图标
            for (int i = 0; i < gameState.squads.length; i++) {
                // Squads with a task get a progress bar and a task icon.
                Squad sq = gameState.squads[i];
                if (sq.mode != 0) {
                    Racer firstRacer = null;
                    if (sq.activeId != -1) {
                        firstRacer = gameState.getRacer(sq.activeId);
                    } else if (sq.members.size() > 0) {
                        for (int ri = 0; ri < sq.members.size(); ri++) {
                            Racer r = gameState.getRacer(
                                ((Integer) sq.members.elementAt(ri)).intValue());
                            // Without an active driver, the member racer with the smallest posY
                            // anchors the bar. Without any racer, the slot's anchor in view frame
                            // 0 is used.
                            if (r != null && (firstRacer == null || r.posY < firstRacer.posY)) {
                                firstRacer = r;
                            }
                        }
                    }
                    int tx;
                    int ty;
                    if (firstRacer != null) {
                        tx = (int) firstRacer.posX + xofs;
                        ty = (int) firstRacer.posY + yofs;
                    } else {
                        int[] slotAnchor = gameState.view.frames[0].getFrame(0, i);
                        tx = slotAnchor[6] + xofs - 1;
                        ty = slotAnchor[7] + yofs + 18;
                    }
                    int barY = ty + 2;
                    // The depth key comes from the bar's row times 100, and the icon and car type
                    // draw at +1 and +2 so they stay above the bar.
                    int z = (barY + 20) * 100;
                    int fill;
                    // fill is per mille. A repair measures tier against its maximum, and other
                    // tasks measure progress against the goal. Progress 50 with limit 101 gives
                    // 500. A divisor of 1 or less is raised to 1.
                    if (sq.mode == 4) {
                        fill = sq.target.tier * 1000
                                 / Game.max(sq.target.computeStat(3, true, true) - 1, 1);
                    } else {
                        fill = sq.progress * 1000
                                 / Game.max(sq.limit - 1, 1);
                    }
                    gameState.drawSprite(5, -1, z + 1, 6, 8, tx - 25, barY - 42);
                    gameState.drawSprite(10, fill, z + 1, 6, 9, tx - 25, barY - 42);
                    int iconImageId;
                    // Icons: 0 for upgrades, 1 for repair, 2 for car or part development and 3 for
                    // any other task.
                    if (sq.mode == 1 || sq.mode == 2) {
                        iconImageId = 0;
                    } else if (sq.mode == 4) {
                        iconImageId = 1;
                    } else if (sq.mode == 6 || sq.mode == 5) {
                        iconImageId = 2;
                    } else {
                        iconImageId = 3;
                    }
                    gameState.drawSprite(5, 0, z + 2, 35, iconImageId, tx + 25, barY - 39);
                    // During a full upgrade, the car type of the next scheduled equipment row is
                    // shown above the bar.
                    if (sq.mode == 2 && sq.schedule.size() > 0 && sq.target != null) {
                        int[] entry = (int[]) sq.schedule.firstElement();
                        int typeIdx = sq.target.equipment[entry[1]][0];
                        gameState.drawSprite(6, 0, z + 2, 8,
                            gameState.cars[typeIdx].typeIndex, tx - 30, barY - 55);
                    }
                }
            }
            for (int i = 0; i < gameState.racers.size(); i++) {
                Racer racer = (Racer) gameState.racers.elementAt(i);
                if (!racer.isVisible()) {
                    continue;
                }
                for (int ci = 0; ci < racer.drawCount; ci++) {
                    int[] cmd = racer.drawBuffer[ci];
                    // A command with no owner (-1) is tagged with this racer's index.
                    if (cmd[1] == -1) {
                        cmd[1] = i;
                    }
                    gameState.drawCommand(0, cmd[0], cmd[1], cmd[2], cmd[3],
                        cmd[4], cmd[5], cmd[6], cmd[8]);
                }
                if (racer.pendingId != -1) {
                    int cx = racer.spriteX + xofs;
                    int cy = racer.spriteY + yofs - 2 - 4;
                    gameState.drawCommand(0, 0, -1, racer.drawBuffer[0][2] + 50000000,
                        30, racer.pendingId, cx, cy, racer.pendingTimer);
                    // Drawing also moves this overlay forward one frame per render. It is cleared
                    // once pendingTimer reaches pendingLimit.
                    int overlayTimer = racer.pendingTimer + 1;
                    racer.pendingTimer = overlayTimer;
                    if (overlayTimer >= racer.pendingLimit) {
                        racer.pendingId = -1;
                    }
                } else if (racer.targetId != -1 && racer.targetDelay <= 0 && mode == 0) {
                    int cx = racer.spriteX + xofs;
                    int cy = racer.spriteY + yofs - 2 - 4;
                    int emoteId = racer.targetId;
                    if (emoteId == 6) {
                        gameState.drawFigure(12, i, racer.drawBuffer[0][2] + 4000, racer.timer,
                            (int) racer.posX + xofs, (int) racer.posY + yofs);
                    } else if (emoteId != 14 && emoteId != 15
                               && emoteId != 16 && emoteId != 17
                               && emoteId != 18 && emoteId != 19) {
                        gameState.drawCommand(0, 0, -1, racer.drawBuffer[0][2] + 50000000,
                            30, racer.targetId, cx, cy, racer.timer);
                    } else {
                        gameState.drawFigure(13, i, racer.drawBuffer[0][2] + 4000, racer.timer,
                            (int) racer.posX + xofs, (int) racer.posY + yofs);
                    }
                }
                // kind 0 racers are drivers. The others stand on a squad's creature and show that
                // squad's rods and slot marker.
                if (racer.kind == 0) {
                    Driver driver = racer.getDriver();
                    // The stamina bar shows only while stamina is below stats[12].
                    if (driver.hasFlag(4) && driver.stamina < driver.stats[12]) {
                        int barX = (int) racer.posX + xofs - 12;
                        int barY = (int) racer.posY + yofs - 32;
                        gameState.drawSprite(5, -1, racer.drawBuffer[0][2] + 1, 6, 2, barX, barY);
                        gameState.drawSprite(10, driver.stamina * 1000 / Game.max(driver.stats[12] - 1, 1),
                            racer.drawBuffer[0][2] + 1, 6, 3, barX, barY);
                    }
                } else {
                    Squad squad = gameState.squads[racer.squadIndex];
                    Creature car = squad.target;
                    // The rod row shows while the creature is in state 1 or 2 and the goal is not
                    // reached. It stops at the first rod that has not started (age 0).
                    if ((car.state == 1 || car.state == 2) && squad.progress < squad.limit) {
                        int barX = (int) racer.posX - 2 + xofs;
                        int barY = (int) racer.posY - 1 + yofs;
                        int z = barY * 100;
                        gameState.drawSprite(5, -1, z, 20, 0, barX, barY);
                        for (int rod = 0; rod < squad.skills.length; rod++) {
                            int age = squad.skills[rod];
                            if (age == 0) {
                                break;
                            }
                            // The rod value is its age in ticks from update, and it sets a short
                            // bounce. Ages 1 and 2 lift the rod 3 px, ages 3 and 4 lift it 4 px,
                            // ages 5 and 6 lift it 2 px, and from age 7 it rests at 0.
                            int lift = 0;
                            if (age >= 7) {
                                lift = 0;
                            } else if (age >= 5) {
                                lift = -2;
                            } else if (age >= 3) {
                                lift = -4;
                            } else if (age > 0) {
                                lift = -3;
                            }
                            gameState.drawSprite(5, -1, z + rod, 21, rod, barX, barY + lift);
                        }
                    }
                    // The squad number marker floats above any creature in state 1 or 2.
                    if (car.state == 1 || car.state == 2) {
                        int barX = (int) racer.posX - 2 + xofs - 10;
                        int barY = (int) racer.posY - 1 + yofs;
                        gameState.drawSprite(9, squad.groupIndex, (barY + 1) * 100, 0, 0, barX, barY - 44);
                    }
                }
            }
            // 参赛杯赛的剩余周数标志
            for (int i = 0; i < 2; i++) {
                int cupId = -1;
                if (i == 0) {
                    cupId = gameState.progress.ints[23];
                } else if (i == 1) {
                    cupId = gameState.progress.ints[24];
                }
                if (cupId == -1) {
                    continue;
                }
                Cup cup = gameState.cups[cupId];
                // While a race result for this cup is pending (ints[17] set and the cup in
                // ints[25]), the badge already counts toward the next round. A cup past its last
                // round shows no badge.
                int displayIndex = cup.index;
                if (gameState.progress.ints[17] != -1 && cupId == gameState.progress.ints[25]) {
                    displayIndex = cup.index + 1;
                }
                if (displayIndex >= cup.roundTable.length) {
                    continue;
                }
                int[] partFrame = gameState.view.frames[0].getFrame(0, 0);
                // diff is the number of weeks left, and it is used directly as the frame of sprite
                // 23.
                int diff = cup.roundTable[displayIndex][1] - cup.week;
                int tx;
                int dy;
                // The badge position depends on the ints[16] layout, which also chose the view
                // sheet in init.
                if (gameState.progress.ints[16] == 0) {
                    if (i == 0) {
                        tx = partFrame[6] + xofs + 8 + 70;
                        dy = partFrame[7] + yofs - 22 + 40 + 2;
                    } else {
                        tx = partFrame[6] + xofs + 8 - 85;
                        dy = partFrame[7] + yofs - 22 + 30 + 2 - 22;
                    }
                } else {
                    if (i == 0) {
                        tx = partFrame[6] + xofs + 8 + 46;
                        dy = partFrame[7] + yofs - 22 + 0 + 2 - 5;
                    } else {
                        int[] secondFrame = gameState.view.frames[0].getFrame(0, 1);
                        tx = secondFrame[6] + xofs + 8 + 46;
                        dy = secondFrame[7] + yofs - 22 + 0 + 2;
                    }
                    if (gameState.progress.ints[16] == 2) {
                        dy -= 10;
                    }
                }
                // The badge alternates frames every 12 ticks, and the number rises 1 px on the odd
                // phase.
                gameState.drawSprite(5, -1, dy * 100, 29, tick / 12 % 2, tx, dy);
                int bob = tick / 12 % 2 == 1 ? 1 : 0;
                gameState.drawSprite(6, -1, dy * 100 + 1, 23, diff, tx - 10, dy - 40 + bob);
            }
            // The selection highlight sits at the selected slot's anchor and steps one frame every
            // 6 ticks. It only shows with more than one squad and during the first 80 ticks after
            // a selection.
            int[] partFrame = gameState.view.frames[0].getFrame(0, selectedSlot);
            int tx = partFrame[6] + xofs;
            int ty = partFrame[7] + yofs;
            int cx = tx - 1;
            int cy = ty + 13;
            if (hintTimer < 80 && gameState.squads.length > 1) {
                gameState.drawSprite(5, -1, 0, 25,
                    tick / 6 % gameState.uiSheet.frames[25].frameCount(), cx, cy);
            }
            if (1 < gameState.squads.length) {
                int[] targetFrame = gameState.uiSheet.frames[25].getFrame(0, 0);
                int tix = targetFrame[6];
                int tiy = targetFrame[7];
                int touchW = targetFrame[4];
                int touchH = targetFrame[5];
                // Touch areas are placed on the screen graphics g, aligned the same way as the
                // back buffer, so they line up with the drawn slots.
                alignCanvas(g, true);
                for (int i = 0; i < 2; i++) {
                    int[] slotFrame = gameState.view.frames[0].getFrame(0, i);
                    // Touch areas carry 0x20000 plus the slot index. setSetting keeps the bits above
                    // 0xffff of the key to pick the handler.
                    Frames.drawFrame(g, 3, slotFrame[6] + xofs - 1 + tix,
                        slotFrame[7] + yofs + 13 + tiy,
                        touchW, touchH,
                        0x20000 | i);
                }
                g.translate(0, 0);
            } else {
                Frames.setPhase(4);
            }
            int[][] groundFrames = gameState.view.frames[1].getFrames(0);
            // Every other ground frame becomes a draw command, and the command's last argument is
            // i + 1.
            for (int i = 0; i < groundFrames.length; i += 2) {
                gameState.drawCommand(0, 11, -1, (groundFrames[i][7] + yofs) * 100, 1,
                    0, xofs, yofs, i + 1);
            }
            gameState.setView(xofs, yofs,
                new int[]{viewLeft, viewTop, viewWidth, viewHeight});
            step = 7;
            for (int i = 0; i < 4; i++) {
                gameState.drawOverlay(i);
            }
            // The back buffer is aligned again before the layers are flushed. Layer 1 and the
            // cursor text draw only in the main view.
            alignCanvas(rt, true);
            gameState.drawLayer(rt, 0, -1);
            step = 20;
            if (mode == 0) {
                gameState.drawLayer(rt, 0, 1);
            }
            step = 26;
            if (mode == 0) {
                gameState.drawCursorText();
            }
            step = 31;
            step = 32;
            rt.translate(0, 0);
            rt.restore();
            if (mode == 3) {
                int fade;
                // The outro fade goes from 0 to 255 over 10 ticks in phase 0, then from 255 to 10
                // in phase 1.
                if (outroPhase == 0) {
                    fade = Easing.interpolate(0, 255, 10, outroTicks, 0);
                } else {
                    fade = Easing.interpolate(255, 10, 10, outroTicks, 0);
                }
                rt.setBlend(1, fade, 255 - fade);
                rt.setColor(Graphics.rgb(0, 0, 0));
                rt.fillRect(0.0F, 0.0F, ScreenMetrics.width(), ScreenMetrics.height());
                rt.setBlend(0, 255, 0);
            }
        } finally {
            // This runs even when drawing throws. The view size is restored and the back buffer is
            // copied onto the screen at viewLeft, viewTop.
            rt.translate(0, 0);
            viewWidth = origWidth;
            viewHeight = origHeight;
            g.drawImage(gameState.backBuffer, viewLeft, viewTop, viewWidth, viewHeight,
                viewLeft, viewTop, scaledViewX(), scaledViewY());
        }
        // The host clears the screen before every frame (Display.lockCanvas), so every header
        // field is drawn on every frame.
        boolean redraw = true;
        // 顶部信息栏：日期与资金
        if (viewTop != 0) {
            int[] headerFrame = gameState.uiSheet.frames[4].getFrame(0, 0);
            Frames.drawFrame(g, 4, 0, -100, ScreenMetrics.width(), headerFrame[5] + 100, 22, Palette.get(4));
            int textX = 0;
            boolean hourChanged;
            // The hour slot is the hour of day modulo 6, the same value that selects the time icon
            // frame.
            if (lastHourSlot != gameState.progress.ints[3] / 3600 % 6) {
                lastHourSlot = gameState.progress.ints[3] / 3600 % 6;
                hourChanged = true;
            } else {
                hourChanged = redraw;
            }
            int badgeW;
            int shift;
            int anchor;
            if (shownYear == gameState.progress.ints[0] && shownMonth == gameState.progress.ints[1]
                    && shownWeek == gameState.progress.ints[2] && shownMoney == gameState.progress.funds[0]
                    && !hourChanged) {
                badgeW = 0;
                shift = 0;
                anchor = 4;
                textX = 0;
            } else {
                int[] bgFrame = gameState.uiSheet.frames[37].getFrame(0, 0);
                g.drawImage(gameState.uiSheet.image[bgFrame[1]], 0.0F, 0.0F, ScreenMetrics.width(), bgFrame[5],
                    0, 0, bgFrame[4], bgFrame[5]);
                int[] moneyFrame = gameState.uiSheet.frames[37].getFrame(1, 0);
                int margin;
                int offset;
                // Landscape screens widen the money badge to 150 % with a margin of a twentieth of
                // the width and centre the amount (anchor 2). Portrait screens right-align it 10
                // px from the edge. A width of 800 gives a margin of 40 and a shift of 80.
                if (ScreenMetrics.height() < ScreenMetrics.width()) {
                    margin = ScreenMetrics.width() / 20;
                    badgeW = moneyFrame[4] * 150 / 100;
                    textX = ScreenMetrics.inset() - 24 - 13;
                    anchor = 2;
                    offset = 0;
                } else {
                    badgeW = moneyFrame[4];
                    margin = 0;
                    anchor = 4;
                    offset = -4;
                }
                g.drawImage(gameState.uiSheet.image[moneyFrame[1]],
                    offset + (ScreenMetrics.width() - badgeW - margin), 4.0F, badgeW, moneyFrame[5],
                    0, 0, moneyFrame[4], moneyFrame[5]);
                gameState.uiSheet.draw(g, textX + 24, 5.0F, 1, 0);
                gameState.uiSheet.draw(g, textX + 58, 5.0F, 1, 1);
                gameState.uiSheet.draw(g, textX + 89, 5.0F, 1, 2);
                // The time icon frame is the hour slot times 3 plus 2, so the six slots use frames
                // 2, 5, 8, 11, 14 and 17.
                gameState.uiSheet.draw(g, textX + 104, 5, gameState.progress.ints[3] / 3600 % 6 * 3 + 2);
                shift = margin * 2;
                redraw = true;
            }
            // The stored year, month and week are 0-based and are drawn plus 1.
            if (shownYear != gameState.progress.ints[0] || redraw) {
                gameState.drawLabeledNumber(g, 21, "", gameState.progress.ints[0] + 1, "", textX + 21, 5, 0, 4);
                shownYear = gameState.progress.ints[0];
            }
            if (shownMonth != gameState.progress.ints[1] || redraw) {
                gameState.drawLabeledNumber(g, 21, "", gameState.progress.ints[1] + 1, "", textX + 56, 5, 0, 4);
                shownMonth = gameState.progress.ints[1];
            }
            if (shownWeek != gameState.progress.ints[2] || redraw) {
                gameState.drawLabeledNumber(g, 21, "", gameState.progress.ints[2] + 1, "", textX + 87, 5, 0, 4);
                shownWeek = gameState.progress.ints[2];
            }
            if (shownMoney != gameState.progress.funds[0] || redraw) {
                // Negative funds draw in red.
                if (gameState.progress.funds[0] >= 0L) {
                    g.setColor(Graphics.rgb(0, 0, 0));
                } else {
                    g.setColor(Graphics.rgb(255, 0, 0));
                }
                // formatMoney follows the currency setting (saveData.values[17]), so a change of
                // currency shows here.
                String moneyStr = formatMoney("\u4e07\u5186", gameState.progress.funds[0]);
                if (anchor == 4) {
                    g.drawString(moneyStr, ScreenMetrics.width() - 10, 5.0F, 4);
                } else {
                    g.drawString(moneyStr, ScreenMetrics.width() - badgeW / 2 - shift / 2 + 5, 5.0F, 2);
                }
                shownMoney = gameState.progress.funds[0];
            }
        }
        g.translate(0, 0);
        // right is the restored, unscaled view width. The counter in ints[22] is drawn
        // right-aligned 3 px from it.
        int right = viewWidth;
        gameState.uiSheet.draw(g, right - 55, viewTop + 4, 31, 2);
        gameState.effects.draw(g, right - 55 + 5, viewTop + 4 + 3, 45);
        gameState.drawNumber(g, 44, gameState.progress.ints[22], right - 3, viewTop + 9, 4);
        // The news ticker draws only in the foreground main view, clipped from viewTop down to 22
        // px above the bottom.
        if (isForeground() && mode == 0) {
            int bottom = ScreenMetrics.height() - 22;
            g.save();
            g.clipRect(viewLeft, viewTop, viewWidth, bottom - viewTop);
            gameState.drawTicker(g, bottom);
            gameState.drawTickerLog(g, bottom, true);
            g.restore();
        }
        // 底部面板：选中战队槽的信息
        if (panelState == 0) {
            int safeBorder = ScreenMetrics.inset();
            // The panel is at least 240 px plus both insets wide. Landscape screens start the bar
            // at the inset.
            int panelW = Game.max(ScreenMetrics.width(), safeBorder * 2 + 240);
            int barX;
            if (ScreenMetrics.width() > ScreenMetrics.height()) {
                barX = safeBorder + 0;
            } else {
                barX = 0;
            }
            int barWidth = panelW - safeBorder * 2;
            int y = viewTop + viewHeight - 22;
            Squad sq = gameState.squads[selectedSlot];
            Driver d;
            if (sq.activeId != -1) {
                d = gameState.drivers[sq.activeId];
            } else {
                d = null;
            }
            int[] panelFrame = gameState.uiSheet.frames[0].getFrame(0, 0);
            g.drawImage(gameState.uiSheet.image[panelFrame[1]], barX, y,
                   barWidth, panelFrame[5],
                   0, 0, panelFrame[4], panelFrame[5]);
            int srcW = gameState.uiSheet.frames[28].getFrame(0, 0)[4];
            // The name plate fills what the badge and info block leave. In portrait, barWidth 240,
            // barX 0 and a frame-27 width of 40 give 240 - 81 - 40 + 5 = 124.
            int plateWidth = (ScreenMetrics.width() > ScreenMetrics.height() ? safeBorder + barWidth - srcW : barWidth - srcW + (srcW - 81))
                      - gameState.uiSheet.frames[27].getFrame(0, 0)[4] - barX + 5;
            int infoX = plateWidth + barX;
            gameState.uiSheet.draw(g, infoX + 0, origHeight + 3, 27);
            // mechanicId is the first driver with flag 8, or -1 when there is none.
            int mechanicId = 0;
            while (true) {
                if (mechanicId >= gameState.drivers.length) {
                    mechanicId = -1;
                    break;
                }
                if (gameState.drivers[mechanicId].hasFlag(8)) {
                    break;
                }
                mechanicId++;
            }
            // mechanicId -1 is passed on when no driver has flag 8.
            gameState.drawIcon(g, infoX + 8, viewTop + (origHeight - 3), 21, 0, mechanicId);
            gameState.drawCount(g, 42, gameState.getMechanicCount(), infoX + 37, viewTop + (origHeight - 12));
            gameState.drawCount(g, 21, sq.members.size(), infoX + 20, viewTop + (origHeight - 16));
            int[] nameFrame = gameState.uiSheet.frames[26].getFrame(0, 0);
            g.drawImage(gameState.uiSheet.image[nameFrame[1]], barX, origHeight, plateWidth, nameFrame[5],
                nameFrame[2], nameFrame[3], nameFrame[4], nameFrame[5]);
            // The name is centred on the plate. A plate narrower than the frame puts the icon at
            // offset 0, while the name keeps the negative offset.
            int nameOffset = (plateWidth - nameFrame[4]) / 2;
            int iconOffset;
            if (nameOffset < 0) {
                iconOffset = 0;
            } else {
                iconOffset = nameOffset;
            }
            if (gameState.squads.length > 1) {
                float iconY = origHeight + 4 + viewTop - 14 - 9;
                // Each ints[15] value owns two icon frames, one per slot. With ints[15] 1 and slot
                // 1, frame 3 is shown.
                int base = gameState.progress.ints[15] * 2;
                gameState.uiSheet.draw(g, iconOffset + (barX + 4), iconY, 30, selectedSlot + base);
            } else if (d != null) {
                gameState.drawIcon(g, barX + 15 + iconOffset, viewTop + (origHeight - 3), 21, 0, d.id);
            }
            g.setColor(Graphics.rgb(255, 255, 0));
            // With no active driver, a fixed placeholder text is drawn in place of a name.
            if (d != null) {
                g.drawOutlined(d.name, barX + 64 + nameOffset, origHeight + 6,
                    Graphics.rgb(51, 0, 255), 2);
            } else {
                g.drawOutlined("\u8f66\u624b\u4e0d\u5728", barX + 64 + nameOffset, origHeight + 6,
                    Graphics.rgb(51, 0, 255), 2);
            }
            if (gameState.progress.ints[24] != -1) {
                Cup cupObj = gameState.cups[gameState.progress.ints[24]];
                // rpIndex is column 1 of the first standings row whose column 0 is 0, or 0 when
                // there is none.
                int rpIndex = 0;
                for (int ii = 0; ii < cupObj.standings.totals.length; ii++) {
                    if (cupObj.standings.totals[ii][0] == 0) {
                        rpIndex = cupObj.standings.totals[ii][1];
                        break;
                    }
                }
                int badgeW = gameState.uiSheet.frames[28].getFrame(0, 0)[4];
                // In portrait bx reduces to barWidth - 81, and in landscape it is inset plus
                // barWidth minus the badge width. The number sits 76 px to the right.
                int bx = barWidth - badgeW + (badgeW - 81);
                if (ScreenMetrics.width() > ScreenMetrics.height()) {
                    bx = safeBorder + barWidth - badgeW;
                }
                gameState.uiSheet.draw(g, bx, origHeight - 28 + viewTop, 28);
                bx += 76;
                gameState.drawNumber(g, 41, rpIndex, bx, viewTop + (origHeight - 19), 4);
            } else {
                boolean anyOpen = false;
                for (int ii = 0; ii < gameState.cups.length; ii++) {
                    Cup c = gameState.cups[ii];
                    // The badge appears when any mode-1 cup is in state 1 with its cooldown at 0.
                    if (c.state == 1 && c.cooldown == 0 && c.mode == 1) {
                        anyOpen = true;
                        break;
                    }
                }
                if (anyOpen) {
                    int badgeW = gameState.uiSheet.frames[36].getFrame(0, 0)[4];
                    int bx = ScreenMetrics.width() > ScreenMetrics.height() ? safeBorder + barWidth - badgeW : barWidth - badgeW + (badgeW - 81);
                    gameState.uiSheet.draw(g, bx, origHeight - 28 + viewTop, 36);
                }
            }
        }
        g.restore();
        g.translate(0, 0);
        if (mode == 4) {
            // Mode 4 fades in over the 5 ticks that update stays in that mode.
            int fadeOut = Easing.interpolate(255, 0, 5, pauseTicks, 0);
            g.setBlend(1, fadeOut, 255 - fadeOut);
            g.setColor(Graphics.rgb(0, 0, 0));
            g.fillRect(0.0F, 0.0F, ScreenMetrics.width(), ScreenMetrics.height());
            g.setBlend(0, 255, 0);
        }
    }

    public static void refresh() {
    }

    /**
     * 推进游戏内时间，处理周、月、年的切换事件。
     */
    private void updateTimeAndCalendar() {
        // ints[3] holds seconds of day and gains 432 per call, so one wrap of 86400 takes 200
        // passes. Each wrap adds one week, 4 weeks make a month and 12 months a year. ints[0],
        // ints[1] and ints[2] hold year, month and week.
        int oldTime = gameState.progress.ints[3];
        int oldTimeUnit = gameState.progress.ints[3] / 21600;
        int oldYear = gameState.progress.ints[0];
        int oldMonth = gameState.progress.ints[1];
        int oldWeek = gameState.progress.ints[2];
        gameState.progress.ints[3] += 432;
        // A while loop handles the wrap, although one step of 432 can wrap only once.
        while (gameState.progress.ints[3] >= 86400) {
            gameState.progress.ints[2]++;
            gameState.progress.ints[3] -= 86400;
            // Both entered cups (ints[24] and ints[23]) count their week up by one week per wrap.
            // roundTable[index][1] - week is then the number of weeks until the round, as used by
            // the badge in render and by the intro check.
            for (int i = 0; i < 2; i++) {
                int cupId;
                if (i == 0) {
                    cupId = gameState.progress.ints[24];
                } else {
                    cupId = gameState.progress.ints[23];
                }
                if (cupId != -1) {
                    gameState.cups[cupId].week++;
                }
            }
            // Cups that are not entered count down their cooldown only while state is 1. The bottom
            // panel treats a cup as open once its cooldown reaches 0.
            for (int i = 0; i < gameState.cups.length; i++) {
                Cup cup = gameState.cups[i];
                if (cup.id != gameState.progress.ints[24] && cup.id != gameState.progress.ints[23]
                        && cup.state == 1 && cup.cooldown > 0) {
                    cup.cooldown--;
                }
            }
            // On a month change, each active driver with fatigue 2 is listed for renewal, and
            // every active driver's fatigue falls by 1 down to 0.
            if (gameState.progress.ints[2] >= 4) {
                gameState.progress.ints[2] = 0;
                gameState.progress.ints[1]++;
                Vector renewals = new Vector();
                for (int i = 0; i < gameState.squads.length; i++) {
                    Squad sq = gameState.squads[i];
                    if (sq.activeId != -1) {
                        Driver d = gameState.drivers[sq.activeId];
                        if (d.fatigue == 2) {
                            renewals.addElement(d);
                        }
                        d.fatigue = Game.max(d.fatigue - 1, 0);
                    }
                }
                // One renewal names the driver in the news. Two or more use a fixed message
                // without names.
                if (renewals.size() > 0) {
                    if (renewals.size() == 1) {
                        gameState.addNews(0,
                            localize("\u4e0b\u4e2a\u6708\u4e0e\u9009\u624b<co=000080><0></co>\u7eed\u7ea6",
                                ((Driver) renewals.firstElement()).name));
                    } else {
                        gameState.addNews(0, "\u4e0b\u4e2a\u6708\u4e0e\u4e24\u540d\u8f66\u624b\u7eed\u7ea6");
                    }
                }
                for (int i = 0; i < gameState.industries.length; i++) {
                    // Industries in state 2 gain a level each month.
                    if (gameState.industries[i].state == 2) {
                        gameState.industries[i].level++;
                    }
                }
                if (gameState.progress.ints[1] >= 12) {
                    gameState.progress.ints[1] = 0;
                    gameState.progress.ints[0]++;
                }
            }
            for (int i = 0; i < gameState.industries.length; i++) {
                // Industry downtime falls once per week, down to 0.
                if (gameState.industries[i].downtime > 0) {
                    gameState.industries[i].downtime--;
                }
            }
        }
        int newTime = gameState.progress.ints[3];
        int newTimeUnit = gameState.progress.ints[3] / 21600;
        // A new six-hour block (21600 s), week, month or quarter sets the countdowns ints[46] to
        // ints[49] to 40, 80, 120 or 160. They fall by one per call, starting in this same call,
        // and each resets one stepIndices entry when it reaches 0. A week change therefore rescans
        // category 3 after 80 calls.
        if (oldTimeUnit != newTimeUnit) {
            gameState.progress.ints[46] = 40;
        }
        boolean weekChanged;
        if (oldWeek != gameState.progress.ints[2]) {
            gameState.progress.ints[47] = 80;
            weekChanged = true;
        } else {
            weekChanged = false;
        }
        if (oldMonth != gameState.progress.ints[1]) {
            gameState.progress.ints[48] = 120;
            if (gameState.progress.ints[1] % 3 == 0) {
                gameState.progress.ints[49] = 160;
            }
        }
        if (weekChanged) {
            // Weekly processing runs after the countdowns are set and before the tutorial checks.
            gameState.updateWeekly(true);
        }
        // While flag 248 is unset, each new six-hour block checks for a squad of tier 5 or more
        // and a category-0 part with points. The first such part's name goes with message 248.
        if (oldTimeUnit != newTimeUnit && !gameState.hasFlag(248)) {
            boolean hasStrong = false;
            for (int i = 0; i < gameState.squads.length; i++) {
                if (gameState.squads[i].getTier(0, false) >= 5) {
                    hasStrong = true;
                }
            }
            Part trialPart = null;
            for (int i = 0; i < gameState.parts.length; i++) {
                if (gameState.parts[i].points > 0 && gameState.parts[i].category == 0) {
                    trialPart = gameState.parts[i];
                    break;
                }
            }
            if (hasStrong && trialPart != null) {
                gameState.post(248, trialPart.name, null);
            }
        }
        if (gameState.progress.ints[46] > 0 && --gameState.progress.ints[46] <= 0) {
            gameState.stepIndices[2] = 0;
        }
        if (gameState.progress.ints[47] > 0 && --gameState.progress.ints[47] <= 0) {
            gameState.stepIndices[3] = 0;
        }
        if (gameState.progress.ints[48] > 0 && --gameState.progress.ints[48] <= 0) {
            gameState.stepIndices[4] = 0;
        }
        if (gameState.progress.ints[49] > 0 && --gameState.progress.ints[49] <= 0) {
            gameState.stepIndices[5] = 0;
        }
        if (!gameState.hasFlag(104)) {
            // Funds below 1000 for 40 calls in a row post message 104 with an extra value of 3000
            // and a news line.
            if (gameState.progress.funds[0] < 1000L) {
                lowCashTimer++;
                if (lowCashTimer >= 40) {
                    gameState.post(104, null, new int[]{3000});
                    gameState.addNews(0,
                            localize("\u5f97\u5230 <co=000080><0></co>\u4e34\u65f6\u6536\u5165",
                                formatAmount("\u4e07\u5186", 3000L)));
                }
            } else {
                lowCashTimer = 0;
            }
        }
        // On each new hour except hour 0, every active driver whose fatigue is 0 or less gets
        // message 187 and screen 74 with their id, unless they are the only member of a busy
        // squad.
        if (gameState.progress.ints[3] >= 3600 && oldTime / 3600 != gameState.progress.ints[3] / 3600) {
            for (int i = 0; i < gameState.squads.length; i++) {
                Squad sq = gameState.squads[i];
                if (sq.activeId != -1) {
                    Driver d = gameState.drivers[sq.activeId];
                    if (d.fatigue <= 0 && (sq.getMemberCount() != 1 || !sq.isBusy())) {
                        gameState.post(187, d.name, null);
                        ManagementScreen msg = new ManagementScreen(74);
                        msg.ids = new int[]{d.id};
                        pushScreen(msg);
                    }
                }
            }
        }
        if (oldMonth != gameState.progress.ints[1]) {
            // records[0] is zeroed every month and records[1] every year, before trimNews and
            // the other monthly work.
            for (int j = 0; j < gameState.records[0].length; j++) {
                for (int i = 0; i < gameState.records[0][j].length; i++) {
                    gameState.records[0][j][i] = 0L;
                }
            }
            // ints[14] counts months. trimNews keeps the news list short.
            gameState.progress.ints[14]++;
            gameState.trimNews(4);
            // In months 0 and 6, when sponsors are signed, message 160 gives their count and
            // industries improve. Each industry below its quality adds its staff to wear, and
            // gains one output once wear passes getEfficiency.
            if ((gameState.progress.ints[1] == 0 || gameState.progress.ints[1] == 6)
                    && gameState.signedSponsors.size() > 0) {
                gameState.post(160, String.valueOf(gameState.signedSponsors.size()), null);
                Vector improvedIndustries = new Vector();
                for (int i = 0; i < gameState.industries.length; i++) {
                    Industry ind = gameState.industries[i];
                    if (ind.output < ind.quality) {
                        ind.wear += ind.staff;
                        if (ind.wear > ind.getEfficiency()) {
                            ind.wear = 0;
                            ind.output++;
                            improvedIndustries.addElement(ind);
                        }
                    }
                }
                // One improved industry posts 262 and two or more post 263. Only the first two are
                // named, each with its multiplier.
                if (improvedIndustries.size() == 1) {
                    Industry ind = (Industry) improvedIndustries.firstElement();
                    gameState.post(262,
                            ind.title + "\t" + formatMoney("\u4e07\u5186", ind.multiplier),
                            null);
                } else if (improvedIndustries.size() >= 2) {
                    Industry ind1 = (Industry) improvedIndustries.elementAt(0);
                    Industry ind2 = (Industry) improvedIndustries.elementAt(1);
                    gameState.post(263, ind1.title + "\t" + ind2.title + "\t" + formatMoney("\u4e07\u5186", ind1.multiplier) + "\t" + formatMoney("\u4e07\u5186", ind2.multiplier), null);
                }
                ManagementScreen msg = new ManagementScreen(66);
                // Screen 66 gets targetId 0 in month 6 and 1 in month 0.
                if (gameState.progress.ints[1] == 6) {
                    msg.targetId = 0;
                } else {
                    msg.targetId = 1;
                }
                pushScreen(msg);
            }
        }
        if (oldYear != gameState.progress.ints[0]) {
            for (int j = 0; j < gameState.records[1].length; j++) {
                for (int i = 0; i < gameState.records[1][j].length; i++) {
                    gameState.records[1][j][i] = 0L;
                }
            }
        }
        // 每月第一周的7点结算工资与赞助费
        if (gameState.progress.ints[2] == 0 && oldTime < 25200 && 25200 <= newTime) {
            int salary = gameState.computePayroll();
            int sponsorship = 0;
            for (int i = 0; i < gameState.squads.length; i++) {
                int dId = gameState.squads[i].activeId;
                // A negative monthlyPay on a slotted driver counts as income: -(-300) adds 300 to
                // sponsorship. Positive values are not paid here.
                if (dId != -1 && gameState.drivers[dId].monthlyPay < 0) {
                    sponsorship += -gameState.drivers[dId].monthlyPay;
                }
            }
            if (salary > 0) {
                gameState.recordBalance(1, 3, salary);
                gameState.spend(salary);
            }
            if (sponsorship > 0) {
                gameState.recordBalance(0, 2, sponsorship);
                gameState.earn(sponsorship);
            }
            // The news line matches what happened: salary and sponsorship together, salary only or
            // sponsorship only.
            if (salary > 0 && sponsorship > 0) {
                gameState.addNews(0,
                        localize("\u652f\u4ed8\u6708\u85aa <co=c80000><0></co> \u5f97\u5230 <co=0000c8><1></co>\u8d5e\u52a9\u8d39",
                        formatAmount("\u4e07", salary) + "\t"
                        + formatAmount("\u4e07", sponsorship)));
            } else if (salary > 0 && sponsorship == 0) {
                gameState.addNews(0,
                        localize("\u652f\u4ed8\u4e86\u5de5\u8d44 <co=c80000><0></co> ",
                        formatAmount("\u4e07\u5186", salary)));
            } else if (sponsorship > 0 && salary == 0) {
                gameState.addNews(0,
                        localize("\u6536\u5165\u8d5e\u52a9\u8d39 <co=0000c8><0></co> ",
                        formatAmount("\u4e07\u5186", sponsorship)));
            }
        }
        // Any active driver on action 6 stops races from starting during this call.
        boolean allResting = true;
        for (int i = 0; i < gameState.squads.length; i++) {
            int dId = gameState.squads[i].activeId;
            if (dId != -1 && gameState.drivers[dId].pendingCourse == 6) {
                allResting = false;
            }
        }
        if (!allResting) {
            return;
        }
        for (int j = 0; j < 2; j++) {
            int cupId;
            if (j == 0) {
                cupId = gameState.progress.ints[24];
            } else {
                cupId = gameState.progress.ints[23];
            }
            if (cupId != -1) {
                Cup cup = gameState.cups[cupId];
                // Both cups require zero weeks left. A mode-1 cup also waits until 2:00 (7200)
                // and a mode-0 cup until 4:00 (14400). ints[24] is checked before ints[23], and
                // the returns below start at most one cup per call.
                if ((cup.mode != 1 || gameState.progress.ints[3] >= 7200)
                        && (cup.mode != 0 || gameState.progress.ints[3] >= 14400)
                        && cup.roundTable[cup.index][1] - cup.week == 0) {
                    // Mode-0 cups are named by the cup, and other modes by the host team of the
                    // current round.
                    String cupName = cup.currentTeam().name;
                    if (cup.mode == 0) {
                        cupName = cup.name;
                    }
                    // ints[25] names the cup being entered. update reads it when the screen-20
                    // dialog returns result 1, and again for the post-race settlement.
                    gameState.progress.ints[25] = cup.id;
                    int driverCount = 0;
                    for (int i = 0; i < gameState.squads.length; i++) {
                        if (gameState.squads[i].activeId != -1) {
                            driverCount++;
                        }
                    }
                    int carCount = 0;
                    for (int i = 0; i < gameState.creatures.length; i++) {
                        // Creatures in state 1 do not count as available for the race.
                        if (gameState.creatures[i] != null && gameState.creatures[i].state != 1) {
                            carCount++;
                        }
                    }
                    // With no driver or no available creature, the round is given up through
                    // resetSlot and a message names the cup.
                    if (driverCount == 0) {
                        gameState.post(111, cupName, null);
                        cup.resetSlot();
                        return;
                    }
                    if (carCount == 0) {
                        gameState.post(137, cupName, null);
                        cup.resetSlot();
                        return;
                    }
                    if (cup.mode == 1) {
                        // For mode 1 the label is the final name for the last round and the
                        // 1-based round number otherwise. For example, cup.index 2 gives round 3.
                        if (cup.index == cup.roundTable.length - 1) {
                            cupName = localize("\u51b3\u8d5b <0>", cupName);
                        } else {
                            cupName = localize("\u7b2c<0>\u5c40 <1>",
                                    (cup.index + 1) + "\t" + cupName);
                        }
                    }
                    gameState.post(105, cupName, null);
                    // dialogResult 100 is the marker update checks to start the intro (mode 2) with
                    // loadMatch. While pendingMessage is set, the extra logic passes in
                    // updateLogic return early.
                    pendingMessage = new ManagementScreen(20);
                    pendingMessage.dialogResult = 100;
                    pushScreen(pendingMessage);
                    return;
                }
            }
        }
    }

    /**
     * Disposes the match sheet and every loaded portrait, then drops the references. Repeated
     * calls find both null and do nothing more.
     */
    private void unloadMatch() {
        if (gameState.sheet != null) {
            gameState.sheet.dispose();
        }
        gameState.sheet = null;
        if (portraits != null) {
            for (int i = portraits.length - 1; i >= 0; i--) {
                if (portraits[i] != null) {
                    portraits[i].dispose();
                }
                portraits[i] = null;
            }
            portraits = null;
        }
    }

    /**
     * Puts the portrait scroll and drag offsets back to 0.
     */
    private void resetScroll() {
        dragX = 0;
        scrollX = 0;
        scrollY = 0;
        dragY = 0;
    }

    /**
     * Visible size in back-buffer pixels. With scale 100 it equals the screen size minus the view
     * offset, and a scale of 200 would halve it.
     */
    private int scaledViewX() {
        return (ScreenMetrics.width() - viewLeft) * 100 / scale;
    }

    private int scaledViewY() {
        return (ScreenMetrics.height() - viewTop) * 100 / scale;
    }

    @Override
    public final void paint(Graphics g) {
        super.paint(g);
        // phase 2 marks drawing for toString. View sizes are reset to the full screen below the
        // header on every frame.
        phase = 2;
        step = 0;
        viewWidth = ScreenMetrics.width() - viewLeft;
        viewHeight = ScreenMetrics.height() - viewTop;
        phase = 2;
        step = 0;
        try {
            step = 3;
            // Modes 1 and 2 draw the world, dim it and show the 240x240 cup map. The other modes
            // draw only the world.
            if (mode != 0 && mode != 3 && mode != 4) {
                if (mode == 1 || mode == 2) {
                    if (ScreenMetrics.width() == lastScreenW) {
                        ScreenMetrics.height();
                    }
                    render(g);
                    // A half-strength black fill dims the world behind the map.
                    g.setBlend(1, 128, 127);
                    g.setColor(Graphics.rgb(0, 0, 0));
                    g.fillRect(0.0F, 0.0F, ScreenMetrics.width(), ScreenMetrics.height());
                    g.setBlend(0, 255, 0);
                    drawn = true;
                    alignCanvas(g, false);
                    g.save();
                    g.clipRect(0.0F, 0.0F, 240.0F, 240.0F);
                    Cup cup;
                    // The cup is picked the same way as in updateLogic for mode 1, and the intro
                    // uses the cup in ints[25].
                    if (mode == 1) {
                        if (gameState.progress.ints[24] != -1) {
                            cup = gameState.cups[gameState.progress.ints[24]];
                        } else {
                            cup = gameState.cups[gameState.progress.ints[23]];
                        }
                    } else {
                        cup = gameState.cups[gameState.progress.ints[25]];
                    }
                    TileSet map = gameState.sheet;
                    map.draw(g, 0.0F, 0.0F, 1);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    // The title is centred at x 120 with the cup name and the 1-based month and
                    // week.
                    g.drawString(
                        localize("<0>\u9009\u624b\u6743 <1>\u6708<2>\u5468",
                           cup.name + "\t" + (gameState.progress.ints[1] + 1) + "\t" + (gameState.progress.ints[2] + 1)),
                        120.0F, 6.0F, 2);
                    Team team = gameState.teams[cup.roundTable[cursorIndex][0]];
                    map.frames[0].draw(g, 0.0F, 23.0F, map.image, 0, 0);
                    // The map is drawn 23 px down, so every map frame position gains 23 in y.
                    // startFrame is where the intro walk begins.
                    int[] startFrame = map.frames[0].getFrame(0, 1);
                    int sx = startFrame[6] + 0;
                    int sy = startFrame[7] + 23;
                    int[] teamFrame = map.frames[0].getFrame(team.mapFrame, 1);
                    g.restore();
                    if (mode == 2) {
                        // Intro ticks 5 to 9 draw a red box that shrinks from 50 to 6 px, centred
                        // on the team's map point.
                        if (5 <= introTicks && introTicks < 10) {
                            g.setColor(Graphics.rgb(255, 0, 0));
                            int boxSize = Easing.interpolate(50, 6, 4, introTicks - 5, 0);
                            g.fillRect(teamFrame[6] + 0 - boxSize / 2 + 2,
                                      teamFrame[7] + 23 - boxSize / 2 + 2,
                                      boxSize - 1, boxSize - 1);
                        }
                        // From tick 10 to 34 the team marker shows on ticks whose fifth is even
                        // (10 to 14 shown, 15 to 19 hidden), and from 35 it stays on.
                        if ((10 <= introTicks && introTicks < 35 || 35 <= introTicks)
                                && (introTicks / 5 % 2 == 0 || 35 <= introTicks)) {
                            map.frames[0].draw(g, 0.0F, 23.0F, map.image, team.mapFrame, 1);
                        }
                        // From tick 35 the team's level icon and label frame appear beside the
                        // marker.
                        if (35 <= introTicks) {
                            int xx = teamFrame[6] + 0 - 33;
                            int yy = teamFrame[7] + 23 - 16;
                            gameState.effects.draw(g, xx, yy, 32, team.level);
                            map.draw(g, xx + 2, yy + 11, 4);
                        }
                        if (40 <= introTicks) {
                            // The walk's time argument is introTicks - 45, so it spans 20 steps
                            // from tick 45 to tick 65. facing is 1 when the start lies left of the
                            // team, and the frame is facing + fitness * 2.
                            int x = Easing.interpolate(sx, teamFrame[6] + 0, 20, introTicks - 40 - 5, 0);
                            int y = Easing.interpolate(sy, teamFrame[7] + 23 + 5, 20, introTicks - 40 - 5, 0);
                            int facing = sx < teamFrame[6] + 0 ? 1 : 0;
                            map.draw(g, x, y, 3, facing + team.fitness * 2);
                        }
                    } else {
                        map.frames[0].draw(g, 0.0F, 23.0F, map.image, team.mapFrame, 1);
                        int xx = teamFrame[6] + 0 - 33;
                        int yy = teamFrame[7] + 23 - 16;
                        gameState.effects.draw(g, xx, yy, 32, team.level);
                        map.draw(g, xx + 2, yy + 11, 4);
                    }
                    g.save();
                    g.clipRect(0.0F, 0.0F, 240.0F, 240.0F);
                    // Round rows are 19 px apart starting at y 26. Each registers a touch area of
                    // 0x120000 plus the row index for setSetting.
                    for (int i = 0; i < cup.roundTable.length; i++) {
                        Team slotTeam = gameState.teams[cup.roundTable[i][0]];
                        if (cursorIndex == i) {
                            // Each row shows the cursor arrow, the host level icon and an "R"
                            // number. The current round gets an animation, and mode 1 adds a
                            // cursor marker.
                            map.draw(g, 181.0F, i * 19 + 26, 2);
                        }
                        gameState.effects.frames[32].draw(g, 200.0F, i * 19 + 26 + 3,
                            gameState.effects.image, slotTeam.level, 0);
                        g.setColor(Graphics.rgb(23, 59, 199));
                        g.drawString("R" + (i + 1), 223.0F, i * 19 + 26 + 3);
                        if (cup.index == i) {
                            map.draw(g, 183.0F, i * 19 + 26, 5,
                                tick / 4 % map.frames[5].frameCount());
                        }
                        if (mode == 1 && cursorIndex == i) {
                            gameState.effects.draw(g, 174.0F, i * 19 + 26 + 9,
                                1, tick % gameState.effects.frames[0].frameCount());
                        }
                        int[] cellFrame = map.frames[2].getFrame(0, 0);
                        Frames.drawFrame(g, 3, 181, i * 19 + 26,
                            cellFrame[4], cellFrame[5],
                            0x120000 | i);
                    }
                    g.save();
                    g.clipRect(8.0F, 186.0F, 56.0F, 48.0F);
                    // The portrait is clipped to a 56x48 box at (8, 186) and centred on (36, 209)
                    // by its rect width [3] and height [4], plus the scroll offsets.
                    Image img = portraits[team.photoIndex];
                    int[] rect = gameState.imageRects[team.photoIndex];
                    g.drawImage(img, 36 - rect[3] / 2 + scrollX, 209 - rect[4] / 2 + scrollY,
                        rect[1], rect[2], rect[3], rect[4]);
                    g.restore();
                    g.setColor(Graphics.rgb(23, 59, 199));
                    // A mode-1 cup labels the last row with one fixed text and other rows with
                    // their round number. Other cups use a fixed place label. The team name
                    // follows.
                    if (cup.mode == 1) {
                        if (cursorIndex == cup.roundTable.length - 1) {
                            g.drawString("\u51b3\u8d5b", 131.0F, 193.0F, 4);
                        } else {
                            g.drawString(localize("\u7b2c  <0>\u5c40", cursorIndex + 1),
                                131.0F, 193.0F, 4);
                        }
                        g.drawString(team.name, 143.0F, 193.0F);
                    } else {
                        g.drawString("\u5f00\u529e\u5730\u70b9", 131.0F, 193.0F, 4);
                        g.drawString(team.name, 143.0F, 193.0F);
                    }
                    if (mode == 2) {
                        // The intro shows the prize for the current round from tick 40.
                        int prize = cup.roundValue(cup.index, 0);
                        if (40 <= introTicks) {
                            g.drawString("\u83b7\u80dc\u5956\u91d1", 131.0F, 213.0F, 4);
                            g.drawString(formatAmount("\u4e07\u5186", prize), 143.0F, 213.0F);
                        }
                    } else {
                        int value = cup.roundValue(cursorIndex, 0);
                        if (cursorIndex == cup.index) {
                            // The race date adds the weeks left to the current week and carries
                            // into months. Month 11, week 2 and 3 weeks left give week 5, so week
                            // 1 of month 0, shown as month 1, week 2.
                            int month = gameState.progress.ints[1];
                            int week = gameState.progress.ints[2]
                                       + (cup.roundTable[cup.index][1] - cup.week);
                            while (week >= 4) {
                                week -= 4;
                                if (++month >= 12) {
                                    month = 0;
                                }
                            }
                            g.drawString("\u6bd4\u8d5b\u65e5\u671f", 131.0F, 213.0F, 4);
                            g.drawString(
                                localize("<0>\u6708<1>\u5468",
                                    StringUtils.localizeDigits(String.valueOf(month + 1)) + "\t" + (week + 1)),
                                143.0F, 213.0F);
                        } else if (cursorIndex < cup.index) {
                            g.drawString("\u6392\u540d", 131.0F, 213.0F, 4);
                            // Earlier rows show the placement, or a fixed text when rankOf returns
                            // -1. Later rows show the prize.
                            int rank = cup.rankOf(cursorIndex);
                            if (rank == -1) {
                                g.drawString("\u5f03\u6743", 143.0F, 213.0F);
                            } else {
                                g.drawString(
                                    localize("<0>\u4f4d",
                                       StringUtils.localizeDigits(String.valueOf(rank + 1))),
                                    143.0F, 213.0F);
                            }
                        } else {
                            g.drawString("\u5956\u91d1", 131.0F, 213.0F, 4);
                            g.drawString(formatAmount("\u4e07\u5186", value), 143.0F, 213.0F);
                        }
                    }
                    g.restore();
                    g.translate(0, 0);
                    // After OK in the intro, black rises over 5 ticks to cover the screen.
                    if (mode == 2 && introHold > 0) {
                        int alpha = Easing.interpolate(0, 255, 5, introHold, 0);
                        g.setBlend(1, alpha, 255 - alpha);
                        g.setColor(Graphics.rgb(0, 0, 0));
                        g.fillRect(0.0F, 0.0F, ScreenMetrics.width(), ScreenMetrics.height());
                        g.setBlend(0, 255, 0);
                    }
                    g.translate(0, 0);
                    if (mode == 2) {
                        Frames.setPhase(4);
                    }
                }
            } else {
                render(g);
            }
            step = 33;
        } catch (Exception e) {
            throw e;
        }
        // phase returns to -1 only when painting completes.
        phase = -1;
    }

    @Override
    public final boolean init() {
        super.init();
        lastScreenW = 0;
        lastScreenH = 0;
        drawn = false;
        display.reset();
        // Shared sheets load only when missing. The view sheet comes from the config entry picked
        // by the ints[16] layout.
        if (gameState.view == null) {
            gameState.view = new TileSet();
            gameState.view.load(Game.configTable[1][gameState.progress.ints[16] + 8]);
        }
        if (gameState.uiSheet == null) {
            gameState.uiSheet = new TileSet();
            gameState.uiSheet.load(Game.configTable[1][18]);
        }
        if (gameState.backBuffer == null) {
            IApplication app = IApplication.getInstance();
            // The back buffer is square and sized for the longer screen side. With app scale 100
            // and a 480x320 screen, 200 * 100 / 100 * 480 / 100 + 1 = 961.
            bufferSizes[0] = ScreenMetrics.width() > 240 ? 75 : 60;
            bufferSizes[1] = 200;
            int size = bufferSizes[1] * 100 / app.getScale()
                    * (ScreenMetrics.width() > ScreenMetrics.height() ? ScreenMetrics.width() : ScreenMetrics.height()) / 100 + 1;
            gameState.backBuffer = Image.create(size, size, false);
            gameState.backGraphics = gameState.backBuffer.getGraphics();
            gameState.backGraphics.setColor(0, 0, 0);
            gameState.backGraphics.fillRect(0.0F, 0.0F, size, size);
            // The auxiliary image is dropped whenever a new back buffer is made.
            gameState.auxGraphics = null;
            if (gameState.auxImage != null) {
                gameState.auxImage.dispose();
            }
            gameState.auxImage = null;
        }
        resetViewport();
        if (mainMenu == null) {
            mainMenu = new ManagementScreen(2, 5, 25);
        }
        // A pending race result opens in mode 4. That gives a 5-tick fade before mode 0, and
        // update runs the settlement on the first tick.
        if (gameState.progress.ints[17] != -1) {
            setMode(4);
        } else {
            setMode(0);
        }
        minTick = Integer.MAX_VALUE;
        // World objects are prepared, each squad is placed, and the collected figures are put
        // before the existing racers.
        gameState.prepareAll();
        for (int i = 0; i < gameState.squads.length; i++) {
            gameState.placeSlot(i, false);
        }
        Vector figures = new Vector();
        gameState.collectRacers(figures);
        for (int i = 0; i < gameState.racers.size(); i++) {
            figures.addElement(gameState.racers.elementAt(i));
        }
        gameState.setRacers(figures);
        tick = 0;
        cursorIndex = 0;
        slotMarks = new int[2];
        introTicks = 0;
        // -1 keeps the intro hold counter stopped until an intro starts.
        introHold = -1;
        selectedSlot = 0;
        panelState = 0;
        dragTicks = 0;
        hintIndex = 0;
        hintTimer = 0;
        pauseTicks = 0;
        // Queued messages are dropped, and saveData.values[19] takes a copy of ints[9].
        gameState.queuedMessages.removeAllElements();
        gameState.saveData.values[19] = gameState.progress.ints[9];
        return true;
    }

    @Override
    public final void setSetting(int key, int value) {
        // The upper bits pick the handler: 0x20000 (131072) for slot touches and 0x120000
        // (1179648) for round rows. Only the masked key reaches the super handler, so its low bits
        // are lost.
        int maskedKey = ~0xffff & key;
        switch (maskedKey) {
            case 131072:
                selectedSlot = value;
                hintTimer = 0;
                break;
            case 1179648:
                cursorIndex = value;
                break;
            default:
                super.setSetting(maskedKey, value);
                break;
        }
    }

    @Override
    public final boolean update() throws InterruptedException {
        // phase 1 marks the update for toString. Dialog results are read before anything else, so
        // a result from the last pushed screen is seen first.
        super.update();
        phase = 1;
        step = 0;
        step = 2000;
        if (pendingMessage != null) {
            // Only the race-start dialog (dialogResult 100) accepted with result 1 loads the match
            // and starts the intro. Any other pending dialog is just cleared.
            if (pendingMessage.dialogResult == 100 && pendingMessage.selectedIndex == 1) {
                Cup cup = gameState.cups[gameState.progress.ints[25]];
                loadMatch(cup);
                setMode(2);
                introTicks = 0;
                introHold = 0;
                cursorIndex = cup.index;
            }
            pendingMessage = null;
        }
        step = 2001;
        // While the mode-4 fade lasts (pauseTicks up to 5), update returns before any logic and
        // before tick advances.
        if (mode == 4) {
            pauseTicks++;
            if (pauseTicks <= 5) {
                phase = -1;
                return true;
            }
            setMode(0);
        }
        step = 2002;
        // The intro stops the game clock (-1). The first two seasons run at speed 1 and later
        // seasons at 2.
        if (mode == 2) {
            gameState.setSpeed(-1);
        } else if (gameState.progress.ints[37] <= 1) {
            gameState.setSpeed(1);
        } else {
            gameState.setSpeed(2);
        }
        step = 2003;
        // pendingDialog is the outro choice. Index 0 posts 190 in the first season or 192 later,
        // and any other choice posts 194.
        if (pendingDialog != null) {
            if (pendingDialog.selectedIndex == 0) {
                if (gameState.progress.ints[37] == 0) {
                    gameState.post(190, null, null);
                } else {
                    gameState.post(192, null, null);
                }
            } else {
                gameState.post(194, null, null);
            }
            pendingDialog = null;
        }
        step = 2004;
        // The double-speed toggle works only once saveData.values[11] is 1. With it on, the
        // main mode runs two logic passes per tick.
        if (display.isPressed(4) && gameState.saveData.values[11] == 1) {
            gameState.progress.ints[10] = (gameState.progress.ints[10] + 1) % 2;
        }
        step = 2005;
        // Double speed doubles the logic passes only in the main view.
        int speedPasses = gameState.progress.ints[10] == 1 ? 2 : 1;
        int passes = mode != 0 ? 1 : speedPasses;
        step = 2006;

        // 比赛结束后的结算
        if (gameState.progress.ints[17] != -1) {
            Cup cup = gameState.cups[gameState.progress.ints[25]];
            step = 2007;

            // The first race result posts one of 252 to 255 while none of them is set. Last place
            // is 254, a place of -1 is 253, and a win is 255, which also sets unlocks[242].
            if (!gameState.hasFlag(252) && !gameState.hasFlag(253) && !gameState.hasFlag(254) && !gameState.hasFlag(255)) {
                RecordGroup row = cup.standings.groups[cup.index];
                if (row.getRow(0) != null) {
                    int[] array = null;
                    for (int i = 0; i < row.finishOrder.length; i++) {
                        if (row.finishOrder[i][0] == 0) {
                            array = row.finishOrder[i];
                        }
                    }
                    if (array != null) {
                        int rank = cup.rankOf(cup.index);
                        if (rank == -1) {
                            gameState.post(253, cup.name, null);
                        } else if (rank == 0) {
                            gameState.post(255, cup.name, null);
                            gameState.unlocks[242] = 1;
                        } else if (rank == row.finishOrder.length - 1) {
                            gameState.post(254, cup.name, null);
                        } else {
                            Event event = null;
                            for (int j = 0; j < row.rows.length; j++) {
                                // For a middle placing the message names the team record ranked
                                // one below the player's 0-based rank, as a 1-based place.
                                if (row.rows[j][2] == rank + 1) {
                                    event = gameState.teamRecords[row.rows[j][0]];
                                }
                            }
                            gameState.post(252, cup.name + "\t" + event.name + "\t" + (rank + 1), null);
                        }
                    }
                }
            }
            step = 2008;
            step = 2009;

            if (!gameState.hasFlag(219)) {
                for (int i = 0; i < gameState.creatures.length; i++) {
                    if (gameState.creatures[i] != null) {
                        Creature creature = gameState.creatures[i];
                        int maxPower = Game.max(creature.getModel().computeValue(creature.team, 3), 1);
                        // Flag 219 fires for the first creature whose stat-3 total reaches 70 % of
                        // its model value. 140 of 200 qualifies.
                        if (creature.getStatTotal(3) * 100 / maxPower >= 70) {
                            gameState.post(219, creature.modelName, null);
                            break;
                        }
                    }
                }
            }

            step = 2010;
            // Places 0 to 2 post 227 once, with ints[8] naming slot 0's driver.
            if (!gameState.hasFlag(227) && gameState.progress.ints[17] < 3) {
                gameState.progress.ints[8] = gameState.squads[0].activeId;
                gameState.post(227, null, null);
            }
            step = 2011;
            if (!gameState.hasFlag(220) && gameState.progress.ints[17] <= 3) {
                Vector notRacing = new Vector();
                int racing = 0;
                for (int j = 0; j < gameState.drivers.length; j++) {
                    Driver driver = gameState.drivers[j];
                    // Drivers with flag 8, a nonzero phase and state -1 are counted. When none is
                    // racing, one random driver is set to raceIndex 0 and the count is given as 1.
                    if (driver.hasFlag(8) && driver.phase != 0 && driver.state == -1) {
                        if (driver.isRacing()) {
                            racing++;
                        } else {
                            notRacing.addElement(driver);
                        }
                    }
                }
                if (racing == 0 && notRacing.size() > 0) {
                    ((Driver) notRacing.elementAt(Game.random(notRacing.size()))).raceIndex = 0;
                    racing = 1;
                }
                gameState.post(220, String.valueOf(racing), null);
            }
            step = 2012;
            Team team = gameState.teams[cup.roundTable[cup.index][0]];
            RecordGroup row = cup.standings.groups[cup.index];
            for (int k = 0; k < row.finishOrder.length; k++) {
                int[] link = row.finishOrder[k];
                // bestPlace keeps the team's best placement, so a lower k replaces it. A value
                // below 3 also records a podium for the driver in that row.
                if (link[0] == 0 && (team.bestPlace == -1 || k < team.bestPlace)) {
                    if (k == 0) {
                        gameState.post(265, team.name, null);
                    }
                    team.bestPlace = k;
                    if (team.bestPlace < 3) {
                        gameState.drivers[link[1]].addRecord(cup.id, cup.index, k);
                    }
                    break;
                }
            }
            step = 2013;

            // A win posts one of 242 to 244 for seasons 0 to 2, each once.
            if (gameState.progress.ints[17] == 0) {
                String name = cup.name;
                if (cup.mode == 1) {
                    name = team.name;
                }
                int seasons = gameState.progress.ints[37];
                if (!gameState.hasFlag(242) && seasons == 0) {
                    gameState.post(242, name, null);
                }
                if (!gameState.hasFlag(243) && seasons == 1) {
                    gameState.post(243, name, null);
                }
                if (!gameState.hasFlag(244) && seasons == 2) {
                    gameState.post(244, name, null);
                }
            }
            step = 2014;

            // The cup moves to its next round. Past the last round it is completed, and bestPlace
            // keeps the lowest ints[17] seen.
            cup.index++;
            int index = cup.index;
            if (index < cup.roundTable.length) {
                Team currentTeam = cup.currentTeam();
                // weeksLeft uses the new round. The final round gets its own news text.
                int weeksLeft = cup.currentRow()[1] - cup.week;
                if (index == cup.roundTable.length - 1) {
                    gameState.addNews(0, localize("\u51b3\u8d5b\u5728 <0>\u5468\u540e <1>", weeksLeft + "\t" + currentTeam.name));
                } else {
                    gameState.addNews(0, localize("\u4e0b\u4e00\u8f6e\u5728 <0>\u5468\u540e <1>", weeksLeft + "\t" + currentTeam.name));
                }
            } else {
                if (cup.bestPlace == -1 || cup.bestPlace > gameState.progress.ints[17]) {
                    cup.bestPlace = gameState.progress.ints[17];
                }
                cup.resetSlot();

                if (gameState.progress.ints[17] == 0) {
                    cup.wins++;
                    // The bonus or penalty rule is scheduled only the first time wins
                    // reaches 1, with a delay of 20.
                    if (cup.wins == 1) {
                        if (gameState.checkConditions(cup.bonusRule)) {
                            gameState.scheduleEvent(cup.extraRule, cup.name, 20);
                        } else {
                            gameState.scheduleEvent(cup.penaltyRule, cup.name, 20);
                        }
                    }
                    // A mode-1 cup win posts 188 or 189 for cup ids 0 and 1, schedules a course
                    // for each slotted driver, and posts 245 to 247 for seasons 0 to 2.
                    if (cup.mode == 1) {
                        if (cup.id == 0) {
                            gameState.post(188, cup.name, null);
                        } else if (cup.id == 1) {
                            gameState.post(189, cup.name, null);
                        }

                        for (int i = 0; i < gameState.squads.length; i++) {
                            if (gameState.squads[i].activeId != -1) {
                                gameState.drivers[gameState.squads[i].activeId].scheduleCourse(true);
                            }
                        }

                        int seasons = gameState.progress.ints[37];
                        if (!gameState.hasFlag(245) && seasons == 0) {
                            gameState.post(245, cup.name, null);
                        }
                        if (!gameState.hasFlag(246) && seasons == 1) {
                            gameState.post(246, cup.name, null);
                        }
                        if (!gameState.hasFlag(247) && seasons == 2) {
                            gameState.post(247, cup.name, null);
                        }
                    }
                }
                gameState.addNews(0, localize("<co=0000c8><0></co>\u7ed3\u675f\u4e86", cup.name));
            }
            gameState.progress.ints[17] = -1;
            step = 2015;

            if (!gameState.hasFlag(217)) {
                int wins = 0;
                for (int l = 0; l < gameState.cups.length; l++) {
                    // Flag 217 needs three or more cups with a mode other than 0 and bestPlace 0.
                    if (gameState.cups[l] != null && gameState.cups[l].state != 0 && gameState.cups[l].bestPlace == 0) {
                        wins++;
                    }
                }
                if (wins >= 3) {
                    gameState.post(217, null, null);
                }
            }
            step = 2016;
            // ints[25] is cleared after settlement, so no cup is marked as being entered.
            gameState.progress.ints[25] = -1;
        }
        step = 2017;
        // Key 8 opens the main menu and key 7 opens screen 11, both before any logic runs this
        // tick. Key 3 leaves any match view for mode 0.
        if (Game.isPressed(8)) {
            phase = -1;
            return pushScreen(mainMenu);
        }
        if (Game.isPressed(7)) {
            phase = -1;
            return pushScreen(new ManagementScreen(11));
        }
        if (Game.isPressed(3)) {
            step = 2018;
            unloadMatch();
            setMode(0);
            step = 2019;
        }
        step = 2020;
        if (mode == 0) {
            // LEFT and RIGHT wrap through the squads, and a change restarts the highlight timer.
            hintTimer = Game.min(hintTimer + 1, 1000);
            int previous = this.selectedSlot;
            if (display.isHeld(Display.LEFT)) {
                this.selectedSlot = (this.selectedSlot - 1 + gameState.squads.length) % gameState.squads.length;
            }
            if (display.isHeld(Display.RIGHT)) {
                this.selectedSlot = (this.selectedSlot + 1 + gameState.squads.length) % gameState.squads.length;
            }
            if (previous != this.selectedSlot) {
                hintTimer = 0;
            }

            if (display.isPressed(Display.OK)) {
                boolean nothingToSkip = true;
                for (int i = 0; i < gameState.squads.length; i++) {
                    Squad squad = gameState.squads[i];
                    // Repairs (mode 4) and idle squads are not skipped. A squad waiting at its
                    // goal jumps straight to the end of its wait.
                    if (squad.mode != 0 && squad.mode != 4 && squad.progress >= squad.limit) {
                        squad.timer = gameState.statusSheet.frames[15].frameCount();
                        nothingToSkip = false;
                    }
                }
                // With nothing to skip, OK opens the squad screen 43 for the selected slot, and
                // flag 273 is posted the first time.
                if (nothingToSkip) {
                    if (!gameState.hasFlag(273)) {
                        gameState.post(273, null, null);
                    }
                    phase = -1;
                    pendingMessage = new ManagementScreen(43);
                    pendingMessage.teamIndex = this.selectedSlot;
                    return pushScreen(pendingMessage);
                }
            }
        }
        step = 2021;

        for (int i = 0; i < gameState.squads.length; i++) {
            Squad squad = gameState.squads[i];
            if (squad.target != null && squad.target.state == 1) {
                for (int rod = 0; rod < squad.skills.length; rod++) {
                    // Started rods age before new ones start, so a rod started this tick reads 1,
                    // and 2 on the next.
                    if (squad.skills[rod] != 0) {
                        squad.skills[rod]++;
                    }
                }
                if (squad.limit > 0) {
                    // earned is how many rods the current progress has earned. For example, 5 rods,
                    // goal 100 and progress 45 give 45 * 5 / 100 = 2, so rods 0 to 2 are started.
                    // A started rod keeps counting up on every tick while the target is in state
                    // 1.
                    for (int earned = squad.progress * squad.skills.length / squad.limit, rod = 0; rod <= earned && rod < squad.skills.length; rod++) {
                        if (squad.skills[rod] == 0) {
                            squad.skills[rod] = 1;
                        }
                    }
                }
            }
        }
        step = 2022;
        // While flags 213, 214 and 218 are unset, they are posted for a car in state 2, an
        // industry in state 1 and bit 1 of ints[6].
        if (!gameState.hasFlag(213)) {
            boolean partAvailable = false;
            for (int i = 0; i < gameState.cars.length; i++) {
                if (gameState.cars[i] != null && gameState.cars[i].state == 2) {
                    partAvailable = true;
                    break;
                }
            }
            if (partAvailable) {
                gameState.post(213, null, null);
            }
        }
        step = 2023;
        if (!gameState.hasFlag(214)) {
            boolean sponsorOffered = false;
            for (int i = 0; i < gameState.industries.length; i++) {
                if (gameState.industries[i] != null && gameState.industries[i].state == 1) {
                    sponsorOffered = true;
                    break;
                }
            }
            if (sponsorOffered) {
                gameState.post(214, null, null);
            }
        }
        step = 2024;
        if (!gameState.hasFlag(218) && Bits.isSet(gameState.progress.ints[6], 1)) {
            gameState.post(218, null, null);
        }
        step = 2025;
        for (int i = 0; i < gameState.creatures.length; i++) {
            if (gameState.creatures[i] != null) {
                Creature creature = gameState.creatures[i];
                // A creature marked busy (state 1 or 2) that is in no slot is set idle, so it can
                // be picked again.
                if ((creature.state == 1 || creature.state == 2) && gameState.slotOf(creature) == -1) {
                    creature.state = 0;
                }
            }
        }
        // Logic passes stop early once the screen leaves the foreground, for example after a pass
        // pushes a dialog. The results of the passes are not used.
        for (int pass = 0; pass < passes && isForeground(); pass++) {
            updateLogic(pass);
        }
        phase = -1;
        tick = (tick + 1) % Integer.MAX_VALUE;
        return true;
    }

    @Override
    public final boolean dispose() {
        super.dispose();
        // All shared sheets and buffers are released, so the next init loads and creates them
        // again.
        if (gameState.view != null) {
            gameState.view.dispose();
            gameState.view = null;
        }
        gameState.releaseResources();
        gameState.particles.removeAllElements();
        // The world is prepared again after its resources are released.
        gameState.prepareAll();
        gameState.auxGraphics = null;
        if (gameState.auxImage != null) {
            gameState.auxImage.dispose();
            gameState.auxImage = null;
        }
        gameState.backGraphics = null;
        if (gameState.backBuffer != null) {
            gameState.backBuffer.dispose();
            gameState.backBuffer = null;
        }
        return true;
    }

    public final void resetViewport() {
        // The current screen size is kept so render can notice a change. The -1 values never match
        // real values, so every header field draws again.
        lastScreenW = ScreenMetrics.width();
        lastScreenH = ScreenMetrics.height();
        drawn = false;
        lastHourSlot = -1;
        shownYear = -1;
        shownMonth = -1;
        shownMoney = -1L;
        shownWeek = -1;
    }

    public final void startRace() {
        // Opens the cup schedule for the entered cup, preferring ints[24] over ints[23], with the
        // cursor on its current round.
        Cup cup;
        if (gameState.progress.ints[24] != -1) {
            cup = gameState.cups[gameState.progress.ints[24]];
        } else {
            cup = gameState.cups[gameState.progress.ints[23]];
        }
        loadMatch(cup);
        setMode(1);
        cursorIndex = cup.index;
    }

    public final void startOutro() {
        // The outro starts its fade to black from tick 0.
        setMode(3);
        outroPhase = 0;
        outroTicks = 0;
    }

    @Override
    public final String toString() {
        // The text gives mode, phase and step. phase is 1 inside update, 2 inside paint and -1
        // afterwards.
        return "RoomForm:" + mode + "," + phase + "," + step;
    }
}
