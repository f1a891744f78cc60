/*
 * Base for track pieces, each keeping its map and returning a kind code.
 */
package app.race;

public abstract class Entity {
    private TrackMap track;
    
	public Entity(TrackMap track) {
		this.track = track;
	}
	
	public abstract int kind();
}
