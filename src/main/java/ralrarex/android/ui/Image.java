/*
 * Holds an Android Bitmap that Graphics draws from, or draws into through getGraphics. Images are
 * decoded from bytes, directly or from a DatArchive, or created blank as ARGB bitmaps. After
 * dispose drops the bitmap, the sizes read 0 and Graphics.drawImage skips the image.
 */
package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import ralrarex.android.resource.DatArchive;

/** A picture: decoded from PNG/GIF bytes, or an empty one to draw into. */
public final class Image {

	/**
	 * Package-private so Graphics can read it; null after dispose.
	 */
	Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** The decoded image, or null when the bytes are missing or not an image. */
	public static Image create(byte[] data) {
		if (data == null) return null;
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		return b == null ? null : new Image(b);
	}

	/** The image stored under name in the archive, or null when it has none. */
	public static Image load(DatArchive archive, String name) {
		return create(archive.readBytes(name));
	}

	/** An empty image of w x h, transparent when alpha, else black. */
	public static Image create(int w, int h, boolean alpha) {
		// Sizes below 1 become 1 because Bitmap.createBitmap needs positive sizes.
		Bitmap b = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
		// A new ARGB_8888 bitmap starts transparent, so only the opaque case has to be filled.
		if (!alpha) b.eraseColor(0xff000000);
		return new Image(b);
	}

	public int getWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	/** Graphics drawing into this image, one game unit per pixel. */
	public Graphics getGraphics() {
		// Base scale 100 with the default scale 100 gives unit() 1, one pixel per game unit.
		return new Graphics(new Canvas(bitmap), 100, Display.getInstance());
	}

	public void dispose() {
		bitmap = null;
	}
}
