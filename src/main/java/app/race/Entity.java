package app.race;

public abstract class Entity {
    private TrackMap game;
    
	public Entity(TrackMap game) {
		this.game = game;
	}
	
	/**
	 * Kind code for each subclass: Hero returns 0, Turret returns 1.
	 */
	public abstract int kind();
}
