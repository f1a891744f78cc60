package app.race;

import ralrarex.android.math.Vector3;

public final class Equipment {
    public Vector3 gatePoint, gateDirection, toAxis, cornerPoint, fromAxis, fromNormal, toNormal;
    public float length, distance;
    public float sweep;
    public int direction;
    private TrackMap track;
	
	/**
	 * No point is assigned here, so every Vector3 field starts null.
	 */
	public Equipment(TrackMap track) {
		this.track = track;
    }
    
    /**
     * Only the gate point is checked.
     */
    public final boolean hasGatePoint() {
        return null != gatePoint;
    }

    /**
     * Only corner waypoints have a corner point (the corner's edge point).
     */
    public final boolean hasCornerPoint() {
        return null != cornerPoint;
    }
}
