/*
 * Holds one corner's entry and exit directions, turn, edge points, arc centre and radius, and
 * three lane values.
 */
package app.race;

import ralrarex.android.math.Vector3;

public final class Turret extends Entity {
    public int entryDirection, exitDirection;
    public Vector3 bisector;
    public int turn;
    public Vector3 edge0Point, edge1Point;
    public float centerX, centerZ, radius;
    public int laneEntry, laneMid;
    public int laneExit;
    private TrackMap track;
	
	public Turret(TrackMap track) {
		super(track);
		this.track = track;
		
		this.edge0Point = new Vector3();
		this.edge1Point = new Vector3();
		// Defaults: 85 entry lane, 10 middle lane, 85 exit lane.
		this.laneEntry = 85;
		this.laneMid = 10;
		this.laneExit = 85;
    }
    
	@Override
	public final int kind() {
		return 1;
	}
	
	/**
	 * True when exactly one of a negative turn and a looped track holds: turn -1 gives true when
	 * isLooped is false and false when it is true.
	 */
	public final boolean usesEdge1() {
		// 反转设置会颠倒结果
		return this.turn < 0 != this.track.isLooped();
	}

}
