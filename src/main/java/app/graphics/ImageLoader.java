/*
 * Holds no state; Resources creates the instance the forms share.
 */
package app.graphics;

/** The loader of pictures the forms hold (GameScreen.imageLoader); pictures come from sheets. */
public final class ImageLoader {

	ImageLoader() {
	}
}
