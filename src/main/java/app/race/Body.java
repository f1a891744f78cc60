package app.race;

import ralrarex.android.resource.Bits;

public final class Body {
	public int holdTicks; // drive ticks left before a replan
    public float speedLimit; // speed cap at the marker
    public float lane; // lane, in percent of the width
    public float heading; // fixed heading in degrees (flag 16)
    public float radius; // arc radius (flag 8)

    // direction around the arc (1 or -1) & flag bits
    public int turnSign;
    public int flags;
    
	// 位置
	public float[] position = new float[2];
	// the gate line point of a corner-entry marker; null for other markers
	public float[] gate;
	
	// arc centre (flag 8) and direction
	public float[] center;
	public float[] direction;
	
	public final boolean hasFlag(int flag) {
		// Collision is decided by Bits.isSet, called with this body's flags and the
		// flag.
		return Bits.isSet(this.flags, flag);
	}
}
