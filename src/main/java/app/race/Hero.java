package app.race;

import ralrarex.android.math.Vector3;

public final class Hero extends Entity {
	public int rank;
	public Vector3 armors[], weapons[], accessory;
    public int experience;
    public int selectedIndex;
    private TrackMap game;
	
	public Hero(TrackMap game) {
		super(game);
		this.game = game;
		
		// Starts at -1, below any valid index; each hero gets two weapon slots and two armor
		// slots.
		this.selectedIndex = -1;
        this.weapons = new Vector3[] { new Vector3(), new Vector3() };
        this.armors = new Vector3[] { new Vector3(), new Vector3() };
        this.accessory = new Vector3();
    }
	
	@Override
	public final int kind() {
		// Kind code 0 is a hero; Turret returns 1.
		return 0;
	}
}
