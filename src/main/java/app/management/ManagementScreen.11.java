package app.management;

import app.cup.Cup;
import app.cup.Driver;
import app.cup.Industry;
import app.cup.Part;
import cup.PartData;
import app.cup.Team;
import cup.TrainingData;
import game.Game;
import java.util.Vector;
import ralrarex.android.calc.Curve;
import ralrarex.android.resource.Bits;
import ralrarex.android.ui.Widget;
import nameentry.NameEntryDialog;
import app.race.Creature;
import app.race.Racer;
import app.race.Squad;

public final class ManagementScreen extends GameScreen
{
	private static final int[] roundEnds;
	private static final String[] labels;
	private static final int[] limitTable;
	private static int[] levelCaps;
	private static int[] counterValues;
	private boolean dirty;

	private int busy;
	private int driverIndex;
	
	public int kind;
	private Widget[] widgets;

	private int[] counts;

	/**
	 * Target values of the kind-14 count-up; index 10 is the year's score.
	 */
	private long[]startTimes;
	/**
	 * Displayed values that climb toward startTimes.
	 */
	private long[]endTimes;

	public int teamIndex;

	public Vector entries;
	public int[] ids;
	public int[] values;
	private int phase;
	private boolean confirmed;
	private boolean locked;
	public String teamName;

	/**
	 * Per slot: [0] car index, [1] squad index, -1 when empty.
	 */
	public int[][]slots;

	public Driver car2;

	private Vector entries2;
	private String[] names;


	private int offset;

	private int extraA;
	public int cursor2;
	private int amount;
	public int dialogResult=-1;
	private int cursor;

	private int itemCount;
	private int animFrame;
	public Racer car;

	public int targetId;
	public int bestTime;

	private int[] counters;
	public int scrollOffset;

	private boolean processInput()
	{
		if(kind==12)
		{
			animFrame=(animFrame+1)%20;
			if(display.isRepeated(1<<16))
			{
				// itemCount must be positive or the modulo divides by zero.
				cursor2=(cursor2-1+itemCount)%itemCount;
			}
			if(display.isRepeated(1<<18))
			{
				cursor2=(cursor2+1+itemCount)%itemCount;
			}
			if(display.isPressed(1<<20))
			{
				// Confirming past the last item closes the screen.
				cursor2++;
				if(cursor2>=itemCount)
				{
					return(finish());
				}
			}
			if(Game.isCommand(3))
			{
				return(finish());
			}
		}
		else if(kind==13)
		{
			// This screen counts teamIndex down once per call and closes at 0.
			teamIndex--;
			if(teamIndex<=0)
			{
				return(finish());
			}
		}
		else if(kind==14)
		{
			// count up each shown value towards its target, one line at a time
			if(cursor<roundEnds[cursor2])
			{
				// Each displayed value climbs toward its target by limitTable[cursor] per frame
				// and is capped with minLong, e.g. step 250 to target 600 gives 250, 500, 600.
				endTimes[cursor]=Game.minLong(endTimes[cursor]+limitTable[cursor],startTimes[cursor]);
				// Confirm snaps the current line to its target, so a press skips that line's
				// animation.
				if(endTimes[cursor]>=startTimes[cursor]||display.isPressed(1<<20))
				{
					endTimes[cursor]=startTimes[cursor];
					cursor++;
				}
			}
			else if(display.isPressed(1<<20))
			{
				cursor2++;
				// Two confirm rounds. roundEnds[cursor2] is the number of lines shown in each
				// round before the year-end records are written.
				if(cursor2>=2)
				{
					int actionType=103;
					// startTimes[10] is the year's score. Event 102 means a new best, and the
					// current totals[0] is archived with it; 103 means no new best.
					if(gameState.getBestScore()<startTimes[10])
					{
						gameState.setBestScore(startTimes[10]);
						gameState.archive.totals[0]=gameState.profile.totals[0];
						actionType=102;
					}
					gameState.triggerEvent(actionType,gameState.profile.totals[0]+"\t"+Game.format(startTimes[10]),null);
					// carry[2] is sized to the industry count on first use and keeps each
					// industry's highest level. The byte cast wraps levels above 127.
					if(gameState.archive.carry[2].length==0)
					{
						gameState.archive.carry[2]=new byte[gameState.industries.length];
					}
					for(int i=0;i<gameState.industries.length;i++)
					{
						Industry v = gameState.industries[i];
						if(v.level>gameState.archive.carry[2][i])
						{
							gameState.archive.carry[2][i]=(byte)v.level;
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
							int currentLevel=p.levels[0]+p.levels[1]+p.levels[2]+p.levels[3];
							int count2=history[1]+history[2]+history[3]+history[4];
							if(currentLevel>count2||history[0]!=1)
							{
								if(history[0]==1)
								{
									movements.addElement(new int[]{0,i,1});
								}
								else
								{
									movements.addElement(new int[]{0,i,0});
								}
								// partHistory layout: [0] record flag, [1..4] levels, [5..8]
								// bonus, [9] grade. Restoring at game start reads the same slots.
								history[0]=1;
								history[1]=p.levels[0];
								history[2]=p.levels[1];
								history[3]=p.levels[2];
								history[4]=p.levels[3];
								history[5]=p.bonus[0];
								history[6]=p.bonus[1];
								history[7]=p.bonus[2];
								history[8]=p.bonus[3];
								history[9]=p.grade;
							}
						}
					}
					for(int i=0;i<gameState.partData.length;i++)
					{
						PartData pd=gameState.partData[i];
						if(pd.state==2)
						{
							int[] hist=gameState.partDataHistory[i];
							int[] lev=pd.levels();
							int aa=0;
							for(int k2=0;k2<lev.length;k2++)
							{
								if(lev[k2]>0)
								{
									aa+=lev[k2];
								}
							}
							// The stored part is rebuilt from its saved tier, variant and per-slot
							// points, so both sides are summed the same way (positive levels
							// only).
							int[] lv=pd.levelsFor(false,hist[7],hist[6]);
							for(int k3=0;k3<pd.slots.length;k3++)
							{
								lv[pd.slots[k3][0]]+=hist[k3+1];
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
								// taken over all points rows, [6] variant, [7] tier. Slots beyond
								// slots.length stay 0.
								hist[0]=1;
								hist[1]=0;
								hist[2]=0;
								hist[3]=0;
								hist[4]=0;
								hist[5]=0;
								hist[6]=pd.variant;
								hist[7]=pd.tier;
								for(int j3=0;j3<pd.slots.length;j3++)
								{
									int c3=0;
									for(int j2=0;j2<pd.points.length;j2++)
									{
										c3+=pd.points[j2][j3];
									}
									hist[j3+1]=c3;
								}
							}
						}
					}
					for(int i=0;i<gameState.drivers.length;i++)
					{
						Driver d=gameState.drivers[i];
						if(d!=null&&d.status==1)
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
							gameState.triggerEvent(266,null,null);
						}
						else
						{
							gameState.triggerEvent(268,null,null);
						}
						ManagementScreen mt=new ManagementScreen(80);
						mt.entries=movements;
						pushScreen(mt);
						if(upgrade)
						{
							gameState.triggerEvent(267,null,null);
						}
						else
						{
							gameState.triggerEvent(269,null,null);
						}
					}
					gameState.triggerEvent(106,null,null);
					return(finish());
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
						Creature r=gameState.cars[ids[cursor2]];
						int q1=r.getPrice();
						// The price and name are read before removeCar, which drops the car.
						gameState.addLedger(0,5,q1);
						gameState.addMoney(q1);
						gameState.triggerEvent(146,r.modelName+"\t"+Game.format(q1),null);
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
						return(finish());
					}
				}
				pendingDialog=null;
			}
			if(display.isRepeated(1<<16))
			{
				cursor2=(cursor2-1+ids.length)%ids.length;
			}
			else if(display.isRepeated(1<<18))
			{
				cursor2=(cursor2+1+ids.length)%ids.length;
			}
			Creature fTarget=gameState.cars[ids[cursor2]];
			// Options are 0 (needs parts data in state 2), 1 sell and 2 dismantle, plus 3 paint
			// only when flag 32 of vars[6] is set.
			int fOpts=3;
			{
				boolean isEngineArmed=Bits.has(gameState.profile.vars[6],32);
				if(isEngineArmed)
				{
					fOpts++;
				}
			}
			// Options can only be changed for a car with status 0.
			if(fTarget!=null&&fTarget.status==0)
			{
				if(display.isRepeated(1<<17))
				{
					cursor=(cursor-1+fOpts)%fOpts;
				}
				else if(display.isRepeated(1<<19))
				{
					cursor=(cursor+1+fOpts)%fOpts;
				}
			}
			if(cursor==0)
			{
				busy=0;
			}
			else
			{
				busy=1;
			}
			if(Game.isCommand(16)&&fTarget!=null)
			{
				promptName("","");
				display.clearKeys();
				String n;
				// The finally restores the icons even if the name dialog throws. A null result
				// keeps the old name.
				try
				{
					n=new NameEntryDialog("赛车名称",fTarget.modelName).show(display);
				}
				finally
				{
					updateIcons();
				}
				if(n!=null)
				{
					fTarget.modelName=n;
				}
				screenManager.refresh();
			}
			else if(display.isPressed(1<<20))
			{
				// An empty slot opens screen 31 for that index and closes this one.
				if(fTarget==null)
				{
					ManagementScreen mm=new ManagementScreen(31);
					mm.driverIndex=cursor2;
					pushScreen(mm);
					return(finish());
				}
				else if(busy==0)
				{
					if(fTarget.status==0)
					{
						int cp=0;
						for(int i=0;i<gameState.partData.length;i++)
						{
							if(gameState.partData[i].state==2)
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
							gameState.triggerEvent(230,null,null);
						}
					}
				}
				else
				{
					int tt=cursor-1;
					if(tt==0)
					{
						pendingDialog=create(formatText("将<0>\n卖掉了",fTarget.modelName),"确定\t取消");
						pendingDialog.dialogResult=100;
						return(pushScreen(pendingDialog));
					}
					else if(tt==1)
					{
						// Event 250 is shown only the first time.
						if(!gameState.hasEvent(250))
						{
							gameState.triggerEvent(250,fTarget.modelName,null);
						}
						pendingDialog=create(formatText("将<0>拆解后\n获得了研究数据",fTarget.modelName),"确定\t取消");
						pendingDialog.dialogResult=101;
						return(pushScreen(pendingDialog));
					}
					else if(tt==2)
					{
						if(!fTarget.getModel().hasTrait(8))
						{
							return(pushScreen(fromName("这个车型不能涂漆")));
						}
						gameState.triggerEvent(225,null,null);
						ManagementScreen g0=new ManagementScreen(76);
						g0.targetId=ids[cursor2];
						return(pushScreen(g0));
					}
				}
			}
			else if(Game.isCommand(3))
			{
				return(finish());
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
						Vector r2=new Vector();
						for(int i=0;i<10;i++)
						{
							Racer d=new Racer(1,ids[0]+1000);
							d.lapsToGo=i;
							r2.addElement(d);
							l.addElement(d);
						}
						for(int i=0;i<r.size();i++)
						{
							l.addElement(r.elementAt(i));
						}
						l.addElement(gameState.car.teamName);
						gameState.car.racers=r2;
						gameState.car.reserves=r;
						gameState.setRacers(l);
						entries=r2;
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
			int cc;
			int mr;
			int xx;
			int qq;
			// Rows are 0 name, 1 team, then 2 part and 3 parts data to inherit, and 4 start in
			// phase 1. Otherwise row 2 is start and the inherit rows are -1, so they cannot be
			// reached.
			if(phase==1)
			{
				cc=3+2;
				mr=4;
				qq=2;
				xx=3;
			}
			else
			{
				mr=2;
				cc=3;
				xx=-1;
				qq=-1;
			}
			if(display.isRepeated(1<<17))
			{
				cursor=(cursor-1+cc)%cc;
			}
			if(display.isRepeated(1<<19))
			{
				cursor=(cursor+1+cc)%cc;
			}
			if(cursor==1)
			{
				if(display.isRepeated(1<<16))
				{
					teamIndex=(teamIndex-1+entries.size())%entries.size();
				}
				if(display.isRepeated(1<<18))
				{
					teamIndex=(teamIndex+1+entries.size())%entries.size();
				}
			}
			if(display.isPressed(1<<20))
			{
				if(cursor==0)
				{
					promptName("","");
					display.clearKeys();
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
					screenManager.refresh();
				}
				else
				{
					if(cursor==mr)
					{
						try
						{
							// Drivers are rebuilt from the templates and sorted before startGame,
							// which may read them.
							gameState.drivers=new Driver[gameState.driverTemplates.length];
							for(int i=0;i<gameState.driverTemplates.length;i++)
							{
								gameState.drivers[i]=new Driver(i,gameState.driverTemplates[i]);
							}
							gameState.drivers=(Driver[])Game.sortArray(gameState.drivers,0);
							Racer team=(Racer)entries.elementAt(teamIndex);
							gameState.startGame(targetId,teamName,team.lapsToGo);
							if(phase==1)
							{
								// Industries resume at their carried level with a limit of level+3
								// capped at 15, e.g. level 13 gives 15. An empty carry[2] restores
								// nothing.
								for(int i=0;i<gameState.archive.carry[2].length;i++)
								{
									Industry v=gameState.industries[i];
									v.level=gameState.archive.carry[2][i];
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
											if(d.name.startsWith("大猩猩")||d.name.startsWith("开罗"))
											{
												d.applySpecial(1);
											}
										}
									}
								}
								if(ids[0]!=-1)
								{
									Part p=gameState.parts[ids[0]];
									int[] properties=gameState.partHistory[ids[0]];
									p.setState(1);
									p.levels[0]=properties[1];
									p.levels[1]=properties[2];
									p.levels[2]=properties[3];
									p.levels[3]=properties[4];
									p.grade=properties[9];
									p.bonus[0]=properties[5];
									p.bonus[1]=properties[6];
									p.bonus[2]=properties[7];
									p.bonus[3]=properties[8];
								}
								if(ids[1]!=-1)
								{
									PartData pd=gameState.partData[ids[1]];
									int[] properties=gameState.partDataHistory[ids[1]];
									pd.setState(2);
									pd.tier=properties[7];
									pd.variant=properties[6];
									System.out.println(""+pd.slots.length);
									for(int i=0;i<pd.slots.length;i++)
									{
										// The saved sums go only into points row 0, because they
										// were summed over all rows when stored.
										pd.points[0][i]=properties[i+1];
									}
								}
								gameState.flags[213]=1;
							}
						}
						catch(Exception e)
						{
							gameState.profile=null;
							gameState.profile=null;
							pushScreen(fromName("开始游戏失败"));
						}
						screenManager.setScreen(gameState.mainScreen);
					}
					else if(cursor==qq)
					{
						Vector eRace=new Vector();
						for(int i=0;i<gameState.parts.length;i++)
						{
							if(gameState.parts[i].state==1)
							{
								eRace.addElement(new Integer(i));
							}
						}
						int[] lRace=Game.toIntArray(eRace);
						if(lRace.length==0)
						{
							return(pushScreen(fromName("没有可继承车型")));
						}
						pendingDialog=new ManagementScreen(78);
						pendingDialog.ids=lRace;
						Racer cRace=(Racer)entries.elementAt(teamIndex);
						pendingDialog.targetId=cRace.lapsToGo;
						for(int i=0;i<lRace.length;i++)
						{
							if(ids[0]==lRace[i])
							{
								pendingDialog.cursor2=i;
								break;
							}
						}
						return(pushScreen(pendingDialog));
					}
					else if(cursor==xx)
					{
						Vector w=new Vector();
						for(int i=0;i<gameState.partData.length;i++)
						{
							if(gameState.partData[i].state==2)
							{
								w.addElement(new Integer(i));
							}
						}
						int[] ww=Game.toIntArray(w);
						if(ww.length==0)
						{
							return(pushScreen(fromName("没有可继承的部件")));
						}
						pendingDialog=new ManagementScreen(79);
						pendingDialog.ids=ww;
						for(int i=0;i<ww.length;i++)
						{
							if(ids[1]==ww[i])
							{
								pendingDialog.cursor=i;
								break;
							}
						}
						return(pushScreen(pendingDialog));
					}
				}
			}
			else if(Game.isCommand(3))
			{
				return(finish());
			}
		}
		else if(kind==20)
		{
			Cup s=gameState.cups[gameState.profile.vars[25]];
			Team c=s.getTeam();
			if(!gameState.hasEvent(257))
			{
				// Event 257 fires only once, when at least two cars are not status 1. That frame
				// then ends without handling input.
				int comls=0;
				for(int i=0;i<gameState.cars.length;i++)
				{
					if(gameState.cars[i]!=null&&gameState.cars[i].status!=1)
					{
						comls++;
					}
				}
				if(comls>=2)
				{
					gameState.triggerEvent(257,String.valueOf(comls),null);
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
						if(s.round+1<s.schedule.length)
						{
							gameState.triggerEvent(139,c.name,null);
						}
						else
						{
							gameState.triggerEvent(138,c.name,null);
						}
						s.forfeit();
						return(finish());
					}
				}
				pendingDialog=null;
			}
			// ids[1] is the row (car/driver per slot, then the start row), ids[0] the column
			int xf=ids[1];
			// Each slot has a car row and a driver row, plus one start row, e.g. 2 slots give rows
			// 0..4.
			int slotCount=this.slots.length*2+1;
			if(display.isRepeated(1<<17))
			{
				ids[1]=(ids[1]-1+slotCount)%slotCount;
			}
			else if(display.isRepeated(1<<19))
			{
				ids[1]=(ids[1]+1+slotCount)%slotCount;
			}
			if(xf!=ids[1])
			{
				// Entering the start row sets column 1, and going back to slot rows resets it to
				// 0.
				if(xf<this.slots.length*2&&ids[1]==this.slots.length*2)
				{
					ids[0]=1;
				}
				if(ids[1]<this.slots.length*2&&xf==this.slots.length*2)
				{
					ids[0]=0;
				}
			}
			int tmpL=1;
			if(ids[1]<this.slots.length*2)
			{
				tmpL=2;
			}
			if(display.isRepeated(1<<16))
			{
				ids[0]=(ids[0]-1+tmpL)%tmpL;
			}
			else if(display.isRepeated(1<<18))
			{
				ids[0]=(ids[0]+1+tmpL)%tmpL;
			}
			if(display.isPressed(1<<20))
			{
				int aa=ids[0];
				int bb=ids[1];
				if(bb>=this.slots.length*2)
				{
					int ie=-1;
					Creature e=null;
					Squad v2=null;
					Squad v=null;
					int ff=0;
					int ie2=-1;
					Creature e2=null;
					{
						// ff bit 1 means a driver with no car, bit 2 a car with no driver. The
						// first complete pair becomes e/v and the second e2/v2.
						for(int i=0;i<this.slots.length;i++)
						{
							int a=this.slots[i][0];
							int b=this.slots[i][1];
							if(a==-1&&b!=-1)
							{
								ff|=(1);
							}
							if(a!=-1&&b==-1)
							{
								ff|=(2);
							}
							if(a!=-1&&b!=-1)
							{
								if(e==null)
								{
									e=gameState.cars[a];
									v=gameState.squads[b];
									ie2=a;
								}
								else
								{
									e2=gameState.cars[a];
									v2=gameState.squads[b];
									ie=a;
								}
							}
						}
					}
					if(e==null)
					{
						// ff 1 reports a missing car, 2 a missing driver, and 0 or 3 asks for
						// both.
						return(pushScreen(fromName((ff)==1?"没有选择\n出场赛车":(ff)==2?"没有选择\n出场车手":"请选择出场\n赛车和车手")));
					}
					// vars 26/27 hold the first pair's squad group and car index, 28/29 the second
					// pair's, and -1 when absent.
					gameState.profile.vars[28]=-1;
					gameState.profile.vars[26]=-1;
					gameState.profile.vars[29]=-1;
					gameState.profile.vars[27]=-1;
					gameState.profile.vars[26]=v.groupIndex;
					gameState.profile.vars[27]=ie2;
					if(e2!=null)
					{
						gameState.profile.vars[28]=v2.groupIndex;
						gameState.profile.vars[29]=ie;
					}
					// With two pairs, the one that races is picked at random.
					if(e2!=null&&Game.random(2)!=0)
					{
						gameState.enterRace(s,c,e2,v2);
					}
					else
					{
						gameState.enterRace(s,c,e,v);
					}
					selectedIndex=1;
					return(finish());
				}
				final int trr2=bb/2;
				int wa=(bb)%2;
				{
					{
						int[] a=slots[trr2];
						if(aa==0)
						{
							if(wa==0)
							{
								Vector oo=new Vector();
								int t=0;
								for(int i=0;i<gameState.cars.length;i++)
								{
									Creature r=gameState.cars[i];
									// Pickers hide what the other slot already uses, which assumes
									// at most two slots. Cars with status 1 are never offered. t
									// preselects the current choice.
									if(r!=null&&(slots.length<2||this.slots[(trr2+1)%2][wa]!=i))
									{
										if(r.status!=1)
										{
											oo.addElement(new Integer(i));
											if(this.slots[trr2][wa]==i)
											{
												t=oo.size()-1;
											}
										}
									}
								}
								if(oo.size()==0)
								{
									return(pushScreen(fromName("没有可使用的赛车")));
								}
								pendingDialog=new ManagementScreen(52);
								pendingDialog.ids=Game.toIntArray(oo);
								pendingDialog.cursor2=t;
								return(pushScreen(pendingDialog));
							}
							else
							{
								int t=0;
								Vector oo=new Vector();
								for(int i=0;i<gameState.squads.length;i++)
								{
									Squad r=gameState.squads[i];
									if(r!=null&&r.activeId!=-1)
									{
										if(slots.length<2||this.slots[(trr2+1)%2][wa]!=i)
										{
											oo.addElement(new Integer(i));
											if(this.slots[trr2][wa]==i)
											{
												t=oo.size()-1;
											}
										}
									}
								}
								if(oo.size()==0)
								{
									return(pushScreen(fromName("没有车手")));
								}
								pendingDialog=new ManagementScreen(51);
								pendingDialog.ids=Game.toIntArray(oo);
								pendingDialog.cursor2=t;
								return(pushScreen(pendingDialog));
							}
						}
						else
						{
							// Column 1 clears the entry instead of opening a picker.
							a[wa]=-1;
						}
					}
				}
			}
			if(Game.isCommand(17))
			{
				ManagementScreen detail = new ManagementScreen(19);
				detail.targetId=s.id;
				detail.teamIndex=teamIndex;
				detail.ids=new int[]{s.round};
				return(pushScreen(detail));
			}
			else if(Game.isCommand(18))
			{
				pendingDialog=(createConfirm(formatText("放弃出场<0>\n",c.name),"确定\t取消"));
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
					String xx=lCup.schedule[0][1]+"\t"+gameState.venues[lCup.schedule[0][0]].name;
					if(lCup.type==0)
					{
						gameState.triggerEvent(135,lCup.name+"\t"+xx,null);
					}
					else
					{
						gameState.triggerEvent(136,lCup.name+"\t"+xx,null);
					}
					lCup.register();
					// counts is indexed by cup; cups with a positive count lose their highlight
					// when leaving either way.
					for(int i=0;i<counts.length;i++)
					{
						if(counts[i]>0)
						{
							gameState.cups[i].highlighted=false;
						}
					}
					selectedIndex=0;
					return(finish());
				}
				else
				{
					pendingDialog=null;
				}
			}
			if(display.isRepeated(1<<16))
			{
				cursor2=(cursor2-1+ids.length)%ids.length;
			}
			else if(display.isRepeated(1<<18))
			{
				cursor2=(cursor2+1+ids.length)%ids.length;
			}
			final Cup selectedCup=gameState.cups[ids[cursor2]];
			if(display.isPressed(1<<20))
			{
				if(ids.length==0)
				{
					return(finish());
				}
				pendingDialog=create(formatText("向<0>\n报名",selectedCup.name),"确定\t取消");
				return(pushScreen(pendingDialog));
			}
			else if(Game.isCommand(3))
			{
				for(int i=0;i<counts.length;i++)
				{
					if(counts[i]>0)
					{
						gameState.cups[i].highlighted=false;
					}
				}
				return(finish());
			}
			else if(Game.isCommand(14))
			{
				ManagementScreen detail = new ManagementScreen(19);
				detail.targetId=selectedCup.id;
				detail.cursor2=0;
				detail.ids=new int[selectedCup.schedule.length];
				for(int i=0;i<detail.ids.length;i++)
				{
					detail.ids[i]=i;
				}
				// Only kind 39 hands the selected widget and the confirmed flag to the detail
				// screen.
				if(kind==39)
				{
					detail.widgets=new Widget[]{widgets[cursor2]};
					detail.confirmed=true;
				}
				return(pushScreen(detail));
			}
		}
		else if(kind==77)
		{
			Squad dCar=gameState.squads[targetId];
			if(display.isRepeated(1<<16))
			{
				cursor2=(cursor2-1+ids.length)%ids.length;
			}
			else if(display.isRepeated(1<<18))
			{
				cursor2=(cursor2+1+ids.length)%ids.length;
			}
			if(Game.isCommand(13))
			{
				selectedIndex=-99;
				dCar.secondary=null;
				return(finish());
			}
			else if(display.isPressed(1<<20))
			{
				final Creature sss=gameState.cars[ids[cursor2]];
				// A car can be the repair target of one squad only, so it is removed from every
				// other squad first.
				for(int i=0;i<gameState.squads.length;i++)
				{
					if(gameState.squads[i].secondary==sss)
					{
						gameState.squads[i].secondary=null;
					}
				}
				dCar.secondary=sss;
				if(dCar.mode==4)
				{
					dCar.progress=0;
				}
				final int fy = gameState.findSquadIndex(sss);
				// If the car belongs to another squad, that squad stops a repair in progress and
				// loses its target.
				if(fy!=-1&&fy!=dCar.groupIndex)
				{
					final Squad alc=gameState.squads[fy];
					if(alc.mode==4)
					{
						alc.reset();
					}
					alc.setTarget((Creature)null);
					gameState.refreshSquad(fy);
				}
				dCar.setTarget(sss);
				dCar.setMode(4,0);
				Driver dM=null;
				if(dCar.activeId!=-1)
				{
					dM=gameState.drivers[dCar.activeId];
				}
				gameState.refreshSquad(dCar.groupIndex);
				// A driver busy with a task is switched to task 6 and their racer shows the
				// effect.
				if(dM!=null&&dM.taskId!=-1)
				{
					dM.setTask(6);
					Racer r2=gameState.findRacer(dM.id);
					if(r2!=null)
					{
						r2.showEffect(21,20,5);
					}
				}
				selectedIndex=0;
				gameState.updateStatus();
				gameState.showMessage(formatText("已命令修理<co=000080><0></co>",sss.modelName));
				return(finish());
			}
			else if(Game.isCommand(3))
			{
				return(finish());
			}
		}
		else if(kind==41||kind==42)
		{
			// Kind 41 trains the active driver of squad teamIndex, so that squad's activeId must
			// not be -1. Kind 42 promotes car2.
			final Driver dM2=kind==41?gameState.drivers[gameState.squads[teamIndex].activeId]:car2;
			// phase 0: choose, 1: gain animation, 2: result shown
			if(phase==0)//选择训练项
			{
				if(kind==41)
				{
					// Training cells form rows of five. Keys 17/19 step within the current row and
					// wrap inside it, e.g. with 12 cells, stepping past cursor 11 returns to 10.
					int adas2=(cursor/5)*5;//第几行
					int adas3=Game.min(adas2+5,ids.length);
					if(display.isRepeated(1<<17))
					{
						cursor--;
					}
					else if(display.isRepeated(1<<19))
					{
						cursor++;
					}
					if(cursor<adas2)
					{
						cursor=adas3-1;
					}
					else if(adas3<=cursor)
					{
						cursor=adas2;
					}
					if(display.isRepeated(1<<16))
					{
						cursor-=5;
					}
					else if(display.isRepeated(1<<18))
					{
						cursor+=5;
					}
					// Keys 16/18 jump a whole row and wrap by itemCount*5. This assumes
					// itemCount*5 is at least ids.length, e.g. itemCount 3: cursor 2-5 = -3
					// becomes 12.
					if(cursor<0)
					{
						cursor+=itemCount*5;
					}
					if(cursor>=ids.length)
					{
						cursor-=itemCount*5;
					}
					if(display.isPressed(1<<20))
					{
						// A -1 cell is empty and ignores confirm.
						if(ids[cursor]!=-1)
						{
							TrainingData tt=gameState.trainings[ids[cursor]];
							if(tt.cost>0&&gameState.profile.money[0]<tt.cost)//金钱
							{
								return(pushScreen(fromName("资金不足")));
							}
							// Too few points stores the driver id in vars[8] for event 140 and
							// keeps the screen open.
							if(dM2.points<tt.requiredPoints)
							{
								gameState.profile.vars[8]=dM2.id;
								gameState.triggerEvent(140,null,null);
								return(true);
							}
							if(tt.cost>0)
							{
								gameState.addLedger(1,2,tt.cost);
								gameState.spendMoney(tt.cost);
								screenManager.refresh();
							}
							{
								phase=1;
								animFrame=0;
								// a9 allows the doubled result. It is certain when vars[38] is
								// exactly 2, i.e. on the third paid category-0 training. Otherwise
								// the chance comes from vars[39], the run of trainings without a
								// double: 20% at 2, rising to 50% at 5 or more.
								int a9=0;
								if(tt.cost>0&&tt.category==0)
								{
									if(gameState.profile.vars[38]==2)
									{
										a9=1;
									}
									int levvv=gameState.profile.vars[39];
									{
										int pro=0;
										if(levvv>=5)
										{
											pro=50;
										}
										else if(levvv>=4)
										{
											pro=40;
										}
										else if(levvv>=3)
										{
											pro=30;
										}
										else if(levvv>=2)
										{
											pro=20;
										}
										int rnd=Game.random(100);
										if(rnd<pro)
										{
											a9=1;
										}
									}
								}
								// A driver who has a task never gets the double, and the task is
								// cleared here.
								if(dM2.taskId!=-1)
								{
									a9=0;
									dM2.setTask(0);
								}
								counts=new int[13];
								int highTrainingFound=0;
								for(int i=0;i<tt.effects.length;i++)
								{
									if(tt.effects[i][0]==0)
									{
										continue;
									}
									int si=TrainingData.statIndex[i];
									int[] cc=tt.effects[i];
									// The cap is the lower of the driver's ceiling (the next stat
									// index) and the training's own cap. An active bonus
									// (bonusState 0) rescales it by levelTable column 1 as a
									// percentage.
									int max=Game.min(dM2.stats[si+1],cc[1]);//训练上限
									int v5=dM2.stats[si+0];
									if(dM2.bonusState==0)
									{
										max=max*Driver.levelTable[dM2.bonusType][1]/100;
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
									if(dM2.bonusState==0&&rolled>0)
									{
										rolled=rolled*Driver.levelTable[dM2.bonusType][0]/100+Game.random(2);
									}
									// a6 is the stat's percentage of its cap, e.g. stat 60 with
									// cap 80 gives 75, so the gain is halved. At 100 or more the
									// gain is 0. Between 50 and 74 it is halved on a coin flip. A
									// cap of 0 makes this an integer division by zero.
									int a6=v5*100/max;
									int gain;
									if(a6>=100)
									{
										gain=0;
									}
									else
									{
										gain=rolled;
									}
									if(a6>=75)
									{
										gain/=2;
									}
									else if(a6>=50)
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
										if(a9!=0)
										{
											highTrainingFound=1;
										}
									}
									// counts is indexed by stat index, not effect index, so it
									// must cover every TrainingData.statIndex value (13 slots).
									counts[si]=gain;
									if(dM2.bonusState==0)
									{
										// dirty marks a bonus-boosted or doubled result for
										// display; it is cleared when the result is applied.
										if(gain>0&&gain>cc[0])
										{
											dirty=(true);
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
									gameState.profile.vars[39]=0;
									dirty=(true);
								}
								else
								{
									gameState.profile.vars[39]+=1;
								}
								amount=0;
								// A negative cost is a payout of -cost, scaled by levelTable
								// column 2 under a bonus. It is only paid when the result is
								// confirmed.
								if(tt.cost<0)
								{
									amount=(-tt.cost);
									if(dM2.bonusState==0)
									{
										amount=amount*Driver.levelTable[dM2.bonusType][2]/100;
									}
								}
								extraA=0;
								for(int j=0;j<counts.length;j++)
								{
									if(counts[j]!=0)
									{
										extraA++;
									}
								}
								if(tt.cost>0&&tt.category==0)
								{
									// The cap one below Integer.MAX_VALUE keeps the +1 from
									// overflowing.
									gameState.profile.vars[38]=Game.min(gameState.profile.vars[38]+1,2147483646);
								}
							}
						}
					}
					else if(Game.isCommand(3))
					{
						return(finish());
					}
				}
				else if(kind==42)
				{
					phase=1;
					animFrame=0;
					counts=new int[13];
					// For a promotion, each stat gains the curve difference between grade-1 and
					// grade, clamped at 0, plus Game.random(3). Both curves use 80% of the base
					// ceiling, except that grade 4 uses the full ceiling for the new value.
					for(int i=0;i<Driver.trainingSteps.length;i++)
					{
						int si2=Driver.trainingSteps[i];
						int v1=dM2.baseStats[si2+1]*80/100;
						int v2=dM2.baseStats[si2+1]*80/100;
						if(dM2.grade==4)
						{
							v2=dM2.baseStats[si2+1];
						}
						int vvv = Curve.valueAt(dM2.baseStats[si2],v1,4,dM2.grade-1,dM2.growthType);
						int vv2= Curve.valueAt(dM2.baseStats[si2],v2,4,dM2.grade,dM2.growthType)-vvv;
						int v3=Game.max(vv2,0);
						v3+=(Game.random(3));
						counts[si2]=v3;
					}
					extraA=0;
					for(int j=0;j<counts.length;j++)
					{
						if(counts[j]!=0)
						{
							extraA++;
						}
					}
					int v4=dM2.reserve;
					{
						// The new reserve is the old reserve plus half the talent; it is written
						// only on confirm.
						amount=v4+(dM2.talent/2);
					}
				}
			}
			else
			{
				animFrame++;
				// Phase 1 runs 58 frames. Phase 2 starts at frame 5, or at 52 when nothing
				// changed, which skips the count display. The sound plays at 13, and input is
				// accepted after 69.
				if(phase==1&&animFrame>=(6+8+44))
				{
					phase=(2);
					animFrame=(6-1);
					if(extraA==0)
					{
						animFrame=(52);
					}
					// A pending bonus (bonusState 0) is consumed at frame 34 or when phase 1 ends,
					// whichever comes first.
					if(dM2.bonusState==0)
					{
						dM2.bonusState=(-1);
					}
				}
				if(phase==1&&animFrame==34)
				{
					if(dM2.bonusState==0)
					{
						dM2.bonusState=(-1);
					}
				}
				if(phase==2&&animFrame==6+6+1)
				{
					if(kind==42)
					{
						gameState.playSound(7);
					}
					else
					{
						TrainingData tt=gameState.trainings[ids[cursor]];
						if(extraA>0||tt.cost<0)
						{
							gameState.playSound(7);
						}
					}
				}
				if(phase==2&&69<animFrame)//点击
				{
					if(display.isPressed(1<<20))
					{
						// Ordinary training applies the gains and goes back to phase 0, so the
						// driver can train again. Promotion applies the gains, bumps grade and
						// closes.
						if(kind==41)
						{
							TrainingData tt=gameState.trainings[ids[cursor]];
							if(tt.cost<0)
							{
								gameState.addLedger(0,2,amount);
								gameState.addMoney(amount);
								screenManager.refresh();
							}
							// Points never drop below 0.
							dM2.points=Game.max(dM2.points-tt.requiredPoints,0);
							for(int i=0;i<counts.length;i++)
							{
								dM2.stats[i]+=counts[i];
							}
							phase=0;
							animFrame=0;
							dirty=(false);
							return(true);
						}
						else
						{
							for(int i=0;i<counts.length;i++)
							{
								dM2.stats[i]+=counts[i];
							}
							dM2.reserve=amount;
							dM2.grade++;
						}
						return(finish());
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
}
