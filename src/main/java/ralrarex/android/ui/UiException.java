/*
 * An unchecked exception with only a message, so callers need not declare it.
 */
package ralrarex.android.ui;

/** A failure of the user interface layer (drawing, images, dialogs). */
public class UiException extends RuntimeException {
	public UiException(String message) {
		super(message);
	}
}
