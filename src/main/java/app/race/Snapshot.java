package app.race;

import ralrarex.android.resource.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Snapshot {
    public int rank, ownerId, cost, turn;
    public int[] values;
    public String label;
    public int level;
	
	/**
	 * ownerId, turn and cost default to -1, and values stays null until set or read.
	 */
	public Snapshot() {
		this.ownerId = -1;
        this.level = 0;
        this.rank = 0;
		this.turn = -1;
		this.cost = -1;
		this.label = "";
	}
	
	public Snapshot(int ownerId, int level, int rank, int cost, String label, int[] values) {
		this.ownerId = ownerId;
        this.level = level;
        this.rank = rank;
		// This constructor always starts turn at -1, whatever the other arguments.
		this.turn = -1;
		this.cost = cost;
		this.label = label;
		this.values = null;
		// The caller's array is copied, so later edits to it do not reach this snapshot; null
		// stays null.
		if (values != null) {
			this.values = new int[values.length];
			System.arraycopy(values, 0, this.values, 0, this.values.length);
		}
	}
	
    /**
     * @param in 读取流
     */
    public final void readFrom(InputStream in) {
		this.ownerId = StreamUtils.readInt(in);
        this.level = StreamUtils.readInt(in);
        this.rank = StreamUtils.readInt(in);
		this.turn = StreamUtils.readInt(in);
		this.cost = StreamUtils.readInt(in);
		this.label = StreamUtils.readString(in);
		// The element count comes before the elements; the read order must match writeTo field for
		// field.
		this.values = new int[StreamUtils.readInt(in)];
		for (int i = 0; i < this.values.length; ++i) {
			this.values[i] = StreamUtils.readInt(in);
		}
	}
	
    /**
     * @param out 写入流
     */
	public final void writeTo(OutputStream out) throws IOException {
		StreamUtils.writeInt(out, this.ownerId);
        StreamUtils.writeInt(out, this.level);
        StreamUtils.writeInt(out, this.rank);
		StreamUtils.writeInt(out, this.turn);
		StreamUtils.writeInt(out, this.cost);
		// A null label is written as an empty string, so it reads back as "" rather than null.
		StreamUtils.writeString(out, (null == this.label ? "" : this.label));
		// Null values are written as count 0 and read back as an empty array, not null.
		if (null == this.values) {
			StreamUtils.writeInt(out, 0);
		} else {
			StreamUtils.writeInt(out, this.values.length);
			for (int i = 0; i < this.values.length; ++i) {
				StreamUtils.writeInt(out, this.values[i]);
			}
		}
	}
}
