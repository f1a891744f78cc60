/*
 * Holds one record of a rule index, delay, countdown, hour, speaker, label and int values. It
 * reads or writes the record to a stream in one fixed field order, which both methods must keep in
 * step.
 */
package app.race;

import ralrarex.android.resource.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Snapshot {
    public int countdown, ruleIndex, speaker, hour;
    public int[] values;
    public String label;
    public int delay;
	
	/**
	 * ruleIndex, hour and speaker default to -1, and values stays null until set or read.
	 */
	public Snapshot() {
		this.ruleIndex = -1;
        this.delay = 0;
        this.countdown = 0;
		this.hour = -1;
		this.speaker = -1;
		this.label = "";
	}
	
	public Snapshot(int ruleIndex, int delay, int countdown, int speaker, String label, int[] values) {
		this.ruleIndex = ruleIndex;
        this.delay = delay;
        this.countdown = countdown;
		// This constructor always starts hour at -1, whatever the other arguments.
		this.hour = -1;
		this.speaker = speaker;
		this.label = label;
		// The values array is copied, so later changes to the caller's array do not reach this
		// snapshot; null stays null.
		this.values = null;
		if (values != null) {
			this.values = new int[values.length];
			System.arraycopy(values, 0, this.values, 0, this.values.length);
		}
	}
	
    /**
     * @param in 读取流
     */
    public final void readFrom(InputStream in) {
		this.ruleIndex = StreamUtils.readInt(in);
        this.delay = StreamUtils.readInt(in);
        this.countdown = StreamUtils.readInt(in);
		this.hour = StreamUtils.readInt(in);
		this.speaker = StreamUtils.readInt(in);
		this.label = StreamUtils.readString(in);
		// The count is a full int. writeTo writes 0 for null values, so a null array reads back as
		// an empty one.
		this.values = new int[StreamUtils.readInt(in)];
		for (int i = 0; i < this.values.length; ++i) {
			this.values[i] = StreamUtils.readInt(in);
		}
	}
	
    /**
     * @param out 写入流
     */
	public final void writeTo(OutputStream out) throws IOException {
		StreamUtils.writeInt(out, this.ruleIndex);
        StreamUtils.writeInt(out, this.delay);
        StreamUtils.writeInt(out, this.countdown);
		StreamUtils.writeInt(out, this.hour);
		StreamUtils.writeInt(out, this.speaker);
		// A null label is written as an empty string, so it reads back as empty, not null.
		StreamUtils.writeString(out, (null == this.label ? "" : this.label));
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
