package app.race;

import ralrarex.android.math.Vector3;

public final class Hero extends Entity {
	public int width;
	public Vector3 edge1[], edge0[], normal;
    public int length;
    public int direction;
    private TrackMap track;
	
	public Hero(TrackMap track) {
		super(track);
		this.track = track;
		
		// Starts at -1, below any valid index; each straight gets two points on each of its two
		// edges.
		this.direction = -1;
        this.edge0 = new Vector3[] { new Vector3(), new Vector3() };
        this.edge1 = new Vector3[] { new Vector3(), new Vector3() };
        this.normal = new Vector3();
    }
	
	@Override
	public final int kind() {
		// Kind code 0 is a hero; Turret returns 1.
		return 0;
	}
}
