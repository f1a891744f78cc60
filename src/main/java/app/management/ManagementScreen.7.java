package app.management;

import app.cup.Car;
import app.cup.Part;
import app.display.Frames;
import app.game.Game;
import app.race.Creature;
import app.race.Squad;
import java.util.Vector;
import ralrarex.android.anim.Easing;
import ralrarex.android.effect.Transitions;
import ralrarex.android.resource.StringUtils;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextPanel;

/**
 * Draws the result dialogs picked by kind. Kinds without their own branch fall through to
 * paintPage.
 */
public final class ManagementScreen extends GameScreen {
	private int animFrame;
	private int progress;		// counter
	private String[] fields;
	private int phase;
	private int[] counts;
	private int[] values;
	private Vector entries;
	private int[] buttonOrder;
	private SpriteSet[] buttons;
	public int researchPoints;
	public String teamName;
	public int cursor2;
	public int[] ids;
	public int[] focusState;
	public int[][] slots;
	public Vector entries2;
	public int targetId;
	public int budget;
	public int bestTime;
	public int kind;			// dialog kind
	private int cursor;
	private int originX;
	private int offsetY;

	/**
	 * Kinds 68 to 73 draw only when Game.canShow allows it and end with Frames.commit(4). Kind 76
	 * always draws and pushes a transition instead.
	 */
	private void drawMode(Graphics c_) {
		if (kind==68 || kind==69) {
			if (Game.canShow(this)) {
				Squad h1 = gameState.squads[targetId];
				Creature d_ = h1.target;
				Part a_ = d_.getModel();
				String string = kind==69 ? "部件组装结果" : "车辆开发结果";
				// Box height grows with the rows drawn. Kind 69 with four or more focus entries
				// gives 170 + 20 + 16 = 206.
				int h = 170;
				if (kind==69) {
					h += 20;
					if (focusState.length >= 4)	h += 16;
				}
				if (kind==68)	h += 20;
				int[] m_ = drawBox(c_, 203, h, string, 8, 8, 8, 4);
				int y = buttonOrder[cursor2];
				buttons[y].parts[0].drawFrameAt(c_, m_[7] + 4, m_[4] + 4, buttons[y].index, 0);
				h = m_[4] + 4 + 79;
				// The model entry gets progress as its animation input only after every row is
				// revealed and values[0] exceeds values[1]. Otherwise it gets 0.
				int i = cursor>=ids.length && values[0]>values[1] ? progress : 0;
				buttons[y].drawAt(c_, 120, h - 39, 1);
				gameState.drawEntry(c_, 120, h - 39 + 24, d_.getModel(), 4, d_.mana, -1, i);
				if (h1.getMemberCount() == 0) {
					// Animation row 4 is used once all rows are revealed and values[0] is below
					// values[1], otherwise row 2. The modulo keeps the frame within that row's
					// frame count.
					int k1 = cursor>=ids.length && values[0]<values[1] ? 4 : 2;
					buttons[y].drawFrameAt(c_, 60, h - 1, k1, progress % buttons[y].parts[k1].getFrameCount());
					buttons[y].drawFrameAt(c_, 180, h - 1, k1, progress % buttons[y].parts[k1].getFrameCount());
				} else {
					int count = h1.getMemberCount();
					// With no active member, the figures start at slot 1. Otherwise the active
					// member takes slot 0 and is drawn 5 px higher. w has seven offsets, so first
					// + count must not exceed 7.
					int first = h1.activeId == -1 ? 1 : 0;
					// horizontal offsets of the member figures around the centre
					int[] w = {23, -47, 47, -62, 62, -77, 77};
					for (int p = 0; p<count; p++) {
						int py = h - 1;
						int k1;
						if (h1.activeId == -1) {
							k1 = (Integer)h1.members.elementAt(p);
						} else if (p == 0) {
							k1 = h1.activeId;
							py -= 5;
						} else {
							k1 = (Integer)h1.members.elementAt(p - 1);
						}
						int slot = first + p;
						int sk_ = cursor>=ids.length && values[0]<values[1] ? 4 : 3;
						int frame = progress + Game.stepTable[sk_][1] - 4;
						gameState.drawFigure(c_, w[slot] + 120, py, sk_, gameState.animOffset(sk_, frame), k1, 0, gameState.styles[0].color);
					}
				}
				y = h + 6;
				if (kind==68) {
					// The kind 68 table starts one pixel higher than the kind 69 one.
					--y;
					int[] levels = new int[]{0, 1, 2};
					// row -1 is the table header
					for (i = -1; i<levels.length; i++) {
						c_.setColor(Graphics.rgb(153, 153, 153));
						// The header row (i == -1) has no left cell.
						if (i != -1)	c_.drawRect(32, y, 36, 16);
						c_.drawRect(68, y, 37, 16);
						c_.drawRect(105, y, 103, 16);
						int p = y + 3;
						if (i == -1) {
							c_.setColor(Graphics.rgb(60, 100, 200));
							c_.drawString("设计", 88, p, 2);
							c_.drawString("开发结果", 158, p, 2);
						} else {
							int k1 = levels[i];
							c_.setColor(Graphics.rgb(60, 100, 200));
							c_.drawString(Part.longNames[k1], 52, p, 2);
							c_.setColor(Graphics.rgb(30, 30, 30));
							c_.drawString(String.valueOf(a_.computeValue(d_.team, k1)), 100, p, 4);
							gameState.drawStyledNumber(c_, 23, (long) ids[i], 140, p + 1, 4);
							if (a_.counters[i] > 0 && a_.counters[i] < ids[i])	gameState.sprites.drawIcon(c_, 201, p + 2, 64);
							// Only rows before cursor show their change, so moving cursor reveals
							// the rows one at a time.
							if (i < cursor) {
								// The change is ids[i] minus the current computed value. For
								// example, 55 against 50 shows a blue "+5" with the bouncing frame
								// 0.
								int i1 = ids[i] - a_.computeValue(d_.team, k1);
								if (i1 == 0)	c_.setColor(Graphics.rgb(30, 30, 30));
								else if (i1>0)	c_.setColor(Graphics.rgb(0, 0, 255));
								else	c_.setColor(Graphics.rgb(255, 0, 0));
								if (i1>0) {
									c_.setColor(Graphics.rgb(0, 0, 255));
									c_.drawText("+"+i1, 145, p);
									gameState.sprites.drawFrame(c_, 180, p - 1 + Easing.ease(3, 0, 5, counts[i], 80), 51, 0);
								} else if (i1<0) {
									c_.setColor(Graphics.rgb(255, 0, 0));
									c_.drawText(String.valueOf(i1), 145, p);
									gameState.sprites.drawFrame(c_, 175, p - 1 - Easing.ease(3, 0, 5, counts[i], 80), 51, 1);
								}
								// counts[i] advances on every draw, so the arrow's easing is timed
								// by repaints, not by progress.
								++counts[i];
							}
						}
						y = p + 13;
					}
				} else {
					for (i = -1; i<Game.clampIndex(3, focusState.length); i++) {
						c_.setColor(Graphics.rgb(153, 153, 153));
						if (i != -1)	c_.drawRect(32, y, 79, 16);
						c_.drawRect(111, y, 97, 16);
						int p = y + 3;
						if (i == -1) {
							c_.setColor(Graphics.rgb(60, 100, 200));
							c_.drawString("性能发挥率", 161, p, 2);
						} else if (i < focusState.length) {
							int l1[] = d_.equipment[focusState[i]];
							Car n1 = gameState.cars[l1[0]];
							c_.setColor(Graphics.rgb(60, 100, 200));
							c_.drawString(n1.getName(), 73, p, 2);
							c_.setColor(Graphics.rgb(30, 30, 30));
							c_.drawString(String.valueOf(ids[i]) + "%", 145, p, 4);
							if (n1.counter > 0 && n1.counter < ids[i])	gameState.sprites.drawIcon(c_, 201, p + 2, 64);
							if (i < cursor) {
								// ids holds percentages measured against 100, so 112 shows "+12".
								int i1 = ids[i] - 100;
								if (i1 == 0)	c_.setColor(Graphics.rgb(30, 30, 30));
								else if (i1>0)	c_.setColor(Graphics.rgb(0, 0, 255));
								else	c_.setColor(Graphics.rgb(255, 0, 0));
								if (i1>0) {
									c_.setColor(Graphics.rgb(0, 0, 255));
									c_.drawText("+"+i1, 150, p);
									gameState.sprites.drawFrame(c_, 178, p - 1 + Easing.ease(3, 0, 5, counts[i], 80), 51, 0);
								} else if (i1<0) {
									c_.setColor(Graphics.rgb(255, 0, 0));
									c_.drawText(String.valueOf(i1), 150, p);
									gameState.sprites.drawFrame(c_, 173, p - 1 - Easing.ease(3, 0, 5, counts[i], 80), 51, 1);
								}
								++counts[i];
							}
						}
						y = p + 13;
					}
				}
				if (cursor>=ids.length)	gameState.sprites.frames[4].drawAt(c_, 203, m_[6] + 3, gameState.sprites.index);
				Frames.commit(4);
			}
		} else if (kind==72 || kind==70 || kind==71) {
			if (Game.canShow(this)) {
				Car n_ = null;
				Part a_;
				int col1 = gameState.styles[0].color;
				int[][] pos;
				int memberId;
				String string;
				if (kind == 72) {
					// levels[0] == 0 selects part levels[1] drawn in colour levels[2]. Any other
					// value selects car levels[1].
					int[] levels = (int[]) entries2.firstElement();
					memberId = targetId;
					if (levels[0] == 0) {
						a_ = gameState.parts[levels[1]];
						col1 = levels[2];
					} else {
						n_ = gameState.cars[levels[1]];
						a_ = null;
					}
					pos = (int[][]) entries.firstElement();
					string = "升级";
				} else {
					memberId = gameState.squads[targetId].findTopMember();
					if (kind == 70) {
						n_ = gameState.cars[budget];
						a_ = null;
					} else {
						a_ = gameState.parts[budget];
						n_ = null;
					}
					string = n_ != null ? "部件改良结果" : "车型改良结果";
					pos = slots;
				}
				int[] m_ = drawBox(c_, 203, 186, string, 8, 24, 21, 4);
				int h = m_[4] - 16;
				c_.setColor(Graphics.rgb(30, 30, 30));
				if (n_ != null) {
					c_.drawString(n_.getTitle(), 120, h, 2);
				} else if (a_ != null) {
					c_.drawString(a_.getDisplayName(), 120, h, 2);
				}
				int i1 = buttonOrder[cursor2];
				buttons[i1].parts[0].drawFrameAt(c_, m_[7] + 4, m_[4] + 4, buttons[i1].index, 0);
				h = m_[4] + 4 + 79;
				buttons[i1].drawAt(c_, 120, h - 39, 1);
				if (a_ != null) {
					gameState.drawEntry(c_, 120, h - 39 + 24, a_, 4, col1, -1, 0);
				} else if (n_ != null) {
					buttons[i1].drawAt(c_, 120, h - 39 + 24, 3);
					gameState.sprites.drawDigits(c_, 112, h - 39 + 24 - 13 + n_.getTypeData().weight / 2, 8, n_.getBasePrice(), 1);
				}
				int y = h - 10;
				int sk_;
				int frame;
				// Before progress 64, animation 14 alternates frames 6 and 7. Exactly at 64 it
				// holds frame 0 of animation 10, and after 64 it plays animation 10.
				if (progress < 64) {
					frame = progress / Game.stepTable[14][1] % 2 + 6;
					sk_ = 14;
				} else if (progress>64) {
					frame = gameState.animOffset(10, progress - 64);
					sk_ = 10;
				} else {
					sk_ = 10;
					frame = 0;
				}
				gameState.drawFigure(c_, 133, y, sk_, frame, memberId, 0, gameState.styles[0].color);
				if (kind == 72 && progress >= 40) {
					int t = progress - 40;
					gameState.sprites.drawIcon(c_, 120, h - 30 - Easing.ease(0, 25, 10, t, 90), 56);
				}
				// The badge advances one frame every 2 ticks from progress 24 and disappears after
				// its last frame.
				if (progress>=24) {
					int t = (progress - 24) / 2;
					if (t < gameState.badges.frames[32].getFrameCount())	gameState.badges.drawFrame(c_, 120, h - 22, 32, t);
				}
				int top = h + 7;
				if (pos != null) {
					// p is the number of columns. Four car stats are forced into a 2×2 grid, and
					// three or fewer are moved down 6 px.
					int p = 2;
					if (n_ != null) {
						p = Game.clampStep(pos.length, 3);
						if (pos.length == 4)	p = 2;
						if (pos.length <= 3)	top += 6;
					}
					for (int i = 0; i<pos.length; i++) {
						int[] vp = null;
						if (n_ != null)	vp = gameState.cellBounds(m_[7] + 7, m_[5] - 7, 5, i % p, p);
						else if (a_ != null) vp = gameState.cellBounds(m_[7] + 30, m_[5] - 30, 10, i % p, p);
						int row = i / p * 17 + top;
						// With five or more car stats, the entry at p - 1 is pushed down one extra
						// row.
						if (n_ != null && i==p-1 && pos.length>=5)	row += 17;
						String label = "";
						if (n_ != null)	label = Car.statNames[pos[i][0]];
						else if (a_ != null)	label = Part.shortNames[Part.levelSteps[pos[i][0]]];
						c_.setColor(Graphics.rgb(60, 100, 200));
						c_.drawText(label, vp[0], row);
						if (progress >= 24) {
							int t = progress - 24;
							// Each pos row is {stat index, old value, new value}, and t counts
							// ticks from progress 24.
							int k1 = pos[i][2] - pos[i][1];	// change of the value
							if (k1 == 0) {
								// Unchanged values appear only after t passes 39, without any
								// blinking.
								if (t>39) {
									c_.setColor(Graphics.rgb(30, 30, 30));
									c_.drawString(String.valueOf(pos[i][2]), vp[1], row, 4);
								}
							} else {
								// blink the difference, then roll in the new value
								if (t<10 || 20<t && t<40) {
									if (k1<0) {
										c_.setColor(Graphics.rgb(255, 0, 0));
										c_.drawString(String.valueOf(k1), vp[1], row, 4);
									} else if (k1>0) {
										c_.setColor(Graphics.rgb(0, 0, 255));
										c_.drawString("+"+k1, vp[1], row, 4);
									}
								}
								// The clip is one 12 px text row, so the new value stays hidden
								// while it slides up from below. resetClip must follow.
								if (40<t) {
									c_.clipRect(0, row, 240, 12);
									c_.setColor(Graphics.rgb(30, 30, 30));
									if (k1<0)	c_.setColor(Graphics.rgb(255, 0, 0));
									else if (k1>0)	c_.setColor(Graphics.rgb(0, 0, 255));
									c_.drawString(String.valueOf(pos[i][2]), vp[1], row + Easing.ease(12, 0, 12, t - 40, 0), 4);
									c_.resetClip();
								}
							}
						}
					}
					y = m_[6] + 4;
					if (phase == 1) {
						c_.setColor(Graphics.rgb(30, 30, 30));
						if (kind == 70) {
							int sum = 0;
							// The histogram row at n_.progress - 1 is read, so n_.progress must be
							// at least 1. A positive sum selects the stronger message.
							for (int i = 0; i<n_.histogram[n_.progress - 1].length; ++i)
								sum += n_.histogram[n_.progress - 1][i];
							if (sum>0) {
								c_.drawString("性能大大上升了!!", 120, y, 2);
							} else	c_.drawString("性能提高了!!", 120, y, 2);
						} else if (kind == 71) {
							if (a_.timer>0)	c_.drawString(formatParam("<0>大幅提高了!!", Part.shortNames[Part.levelSteps[bestTime]]), 120, y, 2);
							else c_.drawString(formatParam("<0>提高了!!", Part.shortNames[Part.levelSteps[bestTime]]), 120, y, 2);
						} else if (kind == 72) {
							boolean b_;
							if (n_ != null) {
								string = n_.name;
								// The maximum level counts as reached once the counter meets or
								// passes its cap, for cars and parts alike.
								b_ = n_.subProgress >= n_.maxSubSteps;
							} else {
								string = a_.name;
								b_ = a_.purchases >= a_.limit;
							}
							if (b_)	c_.drawString("达到最高等级!!", 120, y, 2);
							else c_.drawString(formatParam("<0> 升级了!!", string), 120, y, 2);
						}
						// The continue marker appears only in phase 1.
						gameState.sprites.frames[4].drawAt(c_, m_[5] - 5, m_[2] - 5, gameState.sprites.index);
					}
				}
				Frames.commit(4);
			}
		} else if (kind == 73) {
			if (Game.canShow(this)) {
				Creature i_ = gameState.creatures[targetId];
				int[] m_ = drawBox(c_, 203, 186, "车的拆解", 8, 24, 8, 4);
				int h = m_[4] - 16;
				c_.setColor(Graphics.rgb(30, 30, 30));
				c_.drawString(i_.modelName, 120, h, 2);
				int i1 = buttonOrder[cursor2];
				buttons[i1].parts[0].drawFrameAt(c_, m_[7] + 4, m_[4] + 4, buttons[i1].index, 0);
				h = m_[4] + 4 + 79;
				buttons[i1].drawAt(c_, 120, h - 39, 1);
				// The model is drawn until progress 50. After that, sprite 54 plays one frame per
				// 2 ticks and stops after its last frame.
				if (progress<50) {
					gameState.drawEntry(c_, 120, h - 39 + 24, i_.getModel(), 4, i_.mana, -1, 0);
				} else {
					int frame = (progress - 50) / 2;
					if (frame < gameState.sprites.frames[54].getFrameCount())
						gameState.sprites.drawFrame(c_, 120, h - 39 + 24 - 12, 54, frame);
				}
				if (progress>=58) {
					int t = progress - 58;
					int li = h - 30;
					// From progress 58 the icon rises 25 px over the first 7 ticks and then
					// settles back. Meanwhile the shown amount counts up to researchPoints over 17
					// ticks.
					if (t<7)	li += Easing.ease(0, -25, 10, t + 3, 80);
					else li += Easing.ease(-25, 0, 10, t - 7, -80);
					int amount = Easing.ease(0, researchPoints, 17, t, 0);
					gameState.sprites.drawIcon(c_, 103, li, 45);
					gameState.drawNumber(c_, (long) amount, 123, li + 2, 2);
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
						frame = gameState.animOffset(10, progress - 64);
						y += 6;
						size = 10;
						x = 133 - 38;
					} else {
						y += 6;
						size = 10;
						frame = 0;
						x = 133 - 38;
					}
					gameState.drawFigure(c_, x, y, size, frame, i, 8, gameState.styles[0].color);
				}
				int y = h + 14;
				// (progress - 75) * 3 is zero or negative up to progress 75, so the result panel
				// cannot appear before progress 76.
				int reveal = Game.clampStep((progress - 75) * 3, 32);
				if (reveal > 0) {
					c_.fillRect(0, y, 240, reveal);
					TextPanel.draw(c_, formatNumber("取得了 <co=0066cc><0></co>\n点研究数据!!", researchPoints), m_[7] + 5, y, m_[5] - m_[7] - 10, 28, Graphics.rgb(30, 30, 30), 4, 2);
					c_.restore();
				}
				// The analysing text shows only during the first 45 ticks.
				if (progress<45) {
					c_.setColor(Graphics.rgb(30, 30, 30));
					c_.drawString("分析中…", 120, y + 6, 2);
				}
				if (phase == 1) {
					gameState.sprites.frames[4].drawAt(c_, m_[5] - 5, m_[2] - 5, gameState.sprites.index);
				}
				Frames.commit(4);
			}
		} else if (kind == 76) {	// Paint
			Creature i_ = gameState.creatures[targetId];
			// ids lists the selectable colours and cursor2 indexes into it. cursor2 must stay
			// below ids.length.
			int[] m_ = drawBoxAligned(c_, 154, 138, "涂漆", 8, 21, 60, cursor2, ids.length);
			int y = m_[4] + 10;
			gameState.drawEntryWithLevel(c_, 120, y + 35, i_.getModel(), 2, ids[cursor2], -1, animFrame, i_.getLevel());
			int h = m_[6] - 18 - 16;
			c_.setColor(Graphics.rgb(30, 30, 30));
			c_.drawString(Game.itemNames[ids[cursor2]], 120, h, 2);
			h += 16;
			c_.setColor(Graphics.rgb(60, 100, 200));
			c_.drawString("費用", 115, h, 4);
			int i1 = Game.itemCosts[ids[cursor2]];
			c_.setColor(Graphics.rgb(30, 30, 30));
			// Choosing the colour the model already has shows "----" instead of a cost.
			if (i_.mana == ids[cursor2]) {
				c_.drawText("----", 125, h);
			} else {
				// The cost turns red when it exceeds wallet.values[0].
				if (i1 > gameState.wallet.values[0])	c_.setColor(Graphics.rgb(255, 0, 0));
				c_.drawText(formatAmount("万", (long) i1), 125, h);
			}
			h = m_[6] + 4;
			c_.setColor(Graphics.rgb(60, 100, 200));
			c_.drawString("点击涂漆", 120, h, 2);
			Frames.push(Transitions.create(2));
		} else {
			paintPage(c_);
		}
	}

	private void initTitle(String team, String intro) {
		// Reopening the title resets the scroll origin and the cursor.
		this.originX = this.offsetY = this.cursor = 0;
		teamName = team;
		// An empty intro falls back to the default text. A null intro throws on length().
		String strings = intro.length() == 0 ? "了解" : intro;
		final String TAB = "\t";
		// Tab characters split the text into fields.
		fields = StringUtils.split(strings, TAB, true);
	}
}
