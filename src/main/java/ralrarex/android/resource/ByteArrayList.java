package ralrarex.android.resource;

import java.util.ArrayList;

/** A growing list of byte arrays. */
public final class ByteArrayList extends ArrayList<byte[]> {
}
