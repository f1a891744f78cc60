package app.race;

import ralrarex.android.math.Vector3;

public final class Turret extends Entity {
    public int delay, counter;
    public Vector3 position;
    public int cooldown;
    public Vector3 barrel, sight;
    public float spread, recoil, drift;
    public int hitChance, minDamage;
    public int accuracy;
    private TrackMap game;
	
	public Turret(TrackMap game) {
		super(game);
		this.game = game;
		
		this.barrel = new Vector3();
		this.sight = new Vector3();
		// Defaults: 85 hit chance, 10 minimum damage, 85 accuracy.
		this.hitChance = 85;
		this.minDamage = 10;
		this.accuracy = 85;
    }
    
	@Override
	public final int kind() {
		return 1;
	}
	
	public final boolean canFire() {
		// 反转设置会颠倒结果
		return this.cooldown < 0 != this.game.isLooped();
	}

}
