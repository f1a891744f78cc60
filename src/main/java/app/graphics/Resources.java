/*
 * Static holder of the shared Frames and ImageLoader instances, which are created when the class
 * loads.
 */
package app.graphics;

/** The drawing helpers the forms share (GameScreen.init takes them from here). */
public final class Resources {

	public static final Frames frames = new Frames();
	public static final ImageLoader imageLoader = new ImageLoader();

	private Resources() {
	}
}
