/*
 * Holds one racer's model, fitted parts, stats and experience, and derives effective values from
 * them. computeStat adds base values, optional bonus values and part contributions from
 * computeBonuses, which sums each fitted part's stat deltas into a static array shared by every
 * instance. getStat, getStatTotal, getPower and gainExp all read stats through computeStat.
 * gainExp turns squad strength and a bounty percentage into progress, converting each 1000 into a
 * tier. readFrom and writeTo use one field order, so a change to either needs the same change in
 * the other.
 */
package app.race;

import app.cup.Car;
import app.cup.Part;
import app.game.Game;
import ralrarex.android.resource.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 游戏角色
 */
public final class Creature {
    /**
     * 数据
     */
    private static Game game;
    
    /**
     * Scratch arrays shared by all instances and allocated on first use by computeBonuses.
     * bonusTotals is the array it returns, so each call overwrites what the previous caller got.
     */
    private static int[] bonusTotals;
    private static int[] bonusA;
    private static int[] bonusB;
    
    public int id;
    
    public String modelName;
    
    public int modelIndex;
    
    public int team;
    
    public int[][] equipment;
    
    public int[] baseStat;
    
    public int[] growth;
    
    public int[] bonus;
    
    public int state;
    
    /**
     * Read only in computeBonuses, where 0 makes it pass true as the tag to the car stat methods.
     */
    private int side;
    
    public int analysis;
    
    /**
     * Experience toward the next tier; gainExp leaves it below 1000 after each gain.
     */
    private int progress;
    
    public int tier;
    
    public int color;
    
    public int stance;
    
    /**
     * A value of -1 makes getLevel derive the level on each call; any other value is returned as
     * is.
     */
    public int cachedLevel;
    
    /**
     * 构造函数
     */
    public Creature() {
        // This constructor skips setup, so modelIndex stays -1 and getModel or getLevel need a
        // real index set or read first; equipment starts with no rows.
        if (null == game) {
            game = Game.getInstance();
        }
        
        this.modelName = "car";
        this.modelIndex = -1;
        this.team = 0;
        this.equipment = new int[0][0];
        this.baseStat = new int[15];
        this.growth = new int[15];
        this.bonus = new int[15];
        this.cachedLevel = -1;
    }
    
    /**
     * @param modelIndex 模板ID
     */
    public Creature(int modelIndex) {
        // The id and team start at 0.
        setup(0, modelIndex, 0);
    }
    
    /**
     * @param id 车手ID
     * @param modelIndex 模板ID
     * @param team 队伍ID
     */
    public Creature(int id, int modelIndex, int team) {
        setup(id, modelIndex, team);
    }
    
    /**
     * modelIndex must be a valid index into game.parts. The stored modelIndex is def.id, not
     * the argument, and state, side, color and stance keep their defaults.
     */
    private void setup(int id, int modelIndex, int team) {
        if (null == game) {
            game = Game.getInstance();
        }
        
        Part def = game.parts[modelIndex];
        this.id = id;
        this.modelName = def.name;
        this.modelIndex = def.id;
        this.team = team;
        // One empty part row (car id -1) per point of the model's expandability (stat 4).
        this.equipment = new int[def.computeValue(team, 4)][5];
        for (int i = 0; i < this.equipment.length; ++i) {
            this.equipment[i][0] = -1;
        }
        this.baseStat = new int[15];
        this.growth = new int[15];
        this.bonus = new int[15];
        
        this.analysis = 0;
        this.progress = 0;
        this.tier = 0;
        this.cachedLevel = -1;
    }
    
    public final int getPower() {
        // State 1 has no power at all, and the result is 0.
        if (state != 1) {
            int result = computeStat(14, true, true);
            for (int i = 0; i < this.equipment.length; ++i) {
                if (this.equipment[i][0] != -1) {
                    result += game.cars[this.equipment[i][0]].rating;
                }
            }
            // The summed stat 14 and part ratings are scaled by a band percentage that falls as
            // the total rises, then cut to a multiple of ten: 4123 takes 55, giving 226765 / 100 =
            // 2267, then 2260.
            int scale = 0;
            if (result >= 9000) {
                scale = 30;
            } else if (result >= 8000) {
                scale = 35;
            } else if (result >= 7000) {
                scale = 40;
            } else if (result >= 6000) {
                scale = 45;
            } else if (result >= 5000) {
                scale = 50;
            } else if (result >= 4000) {
                scale = 55;
            } else {
                scale = 60;
            }
            result = (result * scale) / 100;
            return (result / 10) * 10;
        }
        return 0;
    }
    
    /**
     * @param stat 属性
     * @return 属性值
     */
    public final int getStat(int stat) {
        return computeStat(stat, true, true);
    }

    /**
     * @param stat
     * @param equipment
     * @param bonus
     * @return 属性值
     */
    public final int computeStat(int stat, boolean equipment, boolean bonus) {
        int result = this.baseStat[stat];
        if (bonus) {
            result += this.bonus[stat];
        }
        
        if (equipment) {
            // Slot i of the part totals adds to this stat only when Car.partTemplates[i][0] names
            // it, so the template table maps part slots to stats.
            int[] bonusStats = computeBonuses();
            for (int i = 0; i < bonusStats.length; ++i) {
                if (Car.partTemplates[i][0] == stat) {
                    result += bonusStats[i];
                }
            }
            
            // With parts counted, stats 11 to 13 never drop below 1: a total of -3 becomes 1.
            if (11 == stat
                    || 12 == stat
                    || 13 == stat) {
                if (result <= 0) {
                    result = 1;
                }
            }
        }
        
        return Game.max(result, 0);
    }
    
    /**
     * @param squad 队伍
     * @param bounty 经验百分比
     */
    public final void gainExp(Squad squad, int bounty) {
        int result = squad.getStrength(8);
        if (result > 150) {
            // 150 以上的效果减半
            result = (result - 150) / 2 + 150;
        }
        if (result > 300) {
            // 300 以上的效果减半
            result = (result - 300) / 2 + 300;
        }
        
        // Worked through, strength 500 becomes 325 after the first halving and 312 after the
        // second, and adding 60 gives 372. With stat 6 at 100 and a bounty of 50, that yields 186
        // progress.
        result += 60;
        result = (result * computeStat(6, true, true)) / 100;
        result = (result * bounty) / 100;
        
        this.progress += result;
        // Each full 1000 is one tier and the remainder is kept: 2350 gives 2 tiers and leaves 350.
        // The remainder is kept whatever tier results.
        if (progress >= 1000) {
            // 已经升级
            int levels = progress / 1000; 
            progress %= 1000;
            
            int levelLimit = computeStat(3, true, true);
            int lastTier = this.tier;
            this.tier = Game.min(levels + this.tier, levelLimit);
            // The repair-done effect is shown only on the gain that first reaches the cap, at the
            // racer in racerLists[1] whose stats are this creature.
            if (lastTier != this.tier && this.tier == levelLimit) {
                for (int i = 0; i < game.racerLists[1].size(); ++i) {
                    Racer racer = (Racer) game.racerLists[1].elementAt(i);
                    // Racers are matched by identity against this object, not by id.
                    if (racer.stats == this) {
                        // 记录位置
                        game.spawnEffect((int) racer.posX, (int) racer.posY, 9, 0.0F, 0.0F);
                        
                        break; // for
                    }
                }
            }
        }
    }

    /**
     * @param in 读取流
     */
    public final void readFrom(InputStream in) {
        // Fields are read in writeTo's order. The equipment and stat counts are single bytes, so
        // only counts that fit in a byte survive writeTo.
        this.id = StreamUtils.readInt(in);
        this.modelName = StreamUtils.readString(in);
        this.modelIndex = StreamUtils.readInt(in);
        this.team = StreamUtils.readInt(in);
        this.stance = StreamUtils.readInt(in);
        
        // Each equipment row is read as exactly 5 ints, so writeTo only round-trips rows of length
        // 5. Bonus, side and cachedLevel are not in the stream.
        this.equipment = new int[StreamUtils.readByte(in)][5];
        for (int i = 0; i < this.equipment.length; ++i) {
            for (int j = 0; j < this.equipment[i].length; ++j) {
                this.equipment[i][j] = StreamUtils.readInt(in);
            }
        }
        
        // Base and growth values are interleaved per stat, and growth is sized to match baseStat.
        this.baseStat = new int[StreamUtils.readByte(in)];
        this.growth = new int[this.baseStat.length];
        for (int i = 0; i < this.baseStat.length; ++i) {
            this.baseStat[i] = StreamUtils.readInt(in);
            this.growth[i] = StreamUtils.readInt(in);
        }
        
        this.state = StreamUtils.readInt(in);
        this.analysis = StreamUtils.readInt(in);
        this.progress = StreamUtils.readInt(in);
        this.tier = StreamUtils.readInt(in);
        this.color = StreamUtils.readInt(in);
    }
    
    /**
     * @param out 写入流
     */
    public final void writeTo(OutputStream out) throws IOException {
        // Each equipment row is written at its own length, with no per-row count.
        StreamUtils.writeInt(out, this.id);
        StreamUtils.writeString(out, this.modelName);
        StreamUtils.writeInt(out, this.modelIndex);
        StreamUtils.writeInt(out, this.team);
        StreamUtils.writeInt(out, this.stance);
        
        StreamUtils.writeByte(out, (byte) this.equipment.length);
        for (int i = 0; i < this.equipment.length; ++i) {
            for (int j = 0; j < this.equipment[i].length; ++j) {
                StreamUtils.writeInt(out, this.equipment[i][j]);
            }
        }
        
        StreamUtils.writeByte(out, (byte) this.baseStat.length);
        for (int i = 0; i < this.baseStat.length; ++i) {
            StreamUtils.writeInt(out, this.baseStat[i]);
            StreamUtils.writeInt(out, this.growth[i]);
        }
        
        StreamUtils.writeInt(out, this.state);
        StreamUtils.writeInt(out, this.analysis);
        StreamUtils.writeInt(out, this.progress);
        StreamUtils.writeInt(out, this.tier);
        StreamUtils.writeInt(out, this.color);
    }

    /**
     * @param stat 属性
     * @return 属性值
     */
    public final int getStatTotal(int stat) {
        return computeStat(stat, true, true);
    }
    
    /**
     * @return 模板数据
     */
    public final Part getModel() {
        return game.parts[this.modelIndex];
    }
    
    /**
     * 返回角色等级
     */
    public final int getLevel() {
        // The first fitted part whose car has type index 0 sets the level from its
        // bonusTable[0][0]; with none, the model's rank is used. The result is not stored in
        // cachedLevel.
        if(this.cachedLevel == -1) {
            Part model = getModel();
            for(int i = 0; i < this.equipment.length; ++i) {
                if(this.equipment[i][0] != -1) {
                    Car car = game.cars[this.equipment[i][0]];
                    if(0 == car.typeIndex) {
                        return car.bonusTable[0][0];
                    }
                }
            }
            
            return model.rank;
        } else {
            return this.cachedLevel;
        }
    }
    
    /**
     * The model's computeCappedValue maps the raw analysis value.
     */
    public final int getAnalysisValue() {
        Part myModel = getModel();
        return myModel.computeCappedValue(this.analysis);
    }
    
    /**
     * 计算属性加成
     * 
     * @return 结果
     */
    public final int[] computeBonuses() {
        if (null == bonusTotals) {
            bonusTotals = new int[15];
        }
        
        // bonusTotals is cleared on each call, while bonusA and bonusB are overwritten per part,
        // so their old contents never matter.
        for (int i = 0; i < bonusTotals.length; ++i) {
            bonusTotals[i] = 0;
        }
        
        if (null == bonusA) {
            bonusA = new int[15];
        }
        
        if (null == bonusB) {
            bonusB = new int[15];
        }
        
        int[] a = bonusA;
        int[] b = bonusB;
        
        boolean tag = 0 == this.side;
        int[] equip;
        for (int i = 0; i < this.equipment.length; ++i) {
            equip = this.equipment[i];
            if (equip[0] != -1) {
                Car def = game.cars[equip[0]];
                // a holds the part's stats for its stored values (columns 2 and 1) and b its
                // current stats; both depend on the side tag.
                def.computeStats(tag, equip[2], equip[1], a);
                def.computeCurrentStats(tag, b);
                
                // Column 3 is a percentage of a added on top of the b - a difference: a 20, b 25
                // and scale 10 give 5 + 2 = 7.
                int scale = this.equipment[i][3];
                for (int j = 0; j < a.length; ++j) {
                    int diff = b[j] - a[j]; 
                    diff += (a[j] * scale) / 100;
                    
                    // A nonzero a never contributes zero: a 3, b 3 and scale 10 give 0 + 30/100 =
                    // 0, which becomes +1.
                    if (diff == 0 && a[j] != 0) {
                        if (a[j] < 0) {
                            diff = -1;
                        } else {
                            diff = +1;
                        }
                    }
                    
                    bonusTotals[j] += diff;
                }
            }
        }
        
        // Callers must read the returned array before the next call, because every instance
        // returns this same array.
        return bonusTotals;
    }
}
