package app.race;

import ralrarex.android.math.Vector3;

public final class Equipment {
    public Vector3 mainHand, offHand, hands, head, body, legs, feet;
    public float offsetX, offsetY;
    public float scale;
    public int rarity;
    private TrackMap game;
	
	/**
	 * No slot is assigned here, so every Vector3 field starts null.
	 */
	public Equipment(TrackMap game) {
		this.game = game;
    }
    
    /**
     * Only the main-hand slot is checked.
     */
    public final boolean hasMainHand() {
        return null != mainHand;
    }

    /**
     * Only corner waypoints have a head (the corner's edge point).
     */
    public final boolean hasHead() {
        return null != head;
    }
}
