package app.cup;

import app.game.Game;
import ralrarex.android.resource.StringUtils;

// 杯赛
public final class CupDefinition extends Entity {
	// 静态成员 ==
	private static Game game; // 游戏

	// 实例成员 ==
	public int state;
	public boolean started;
	public String name;
	public String imageName;
	public String description;
	private String rules;
	public int[] statValues;

	// 实例方法 ==
	public final void setState(int state) {
		// started is raised only on the 0 to 1 transition.
		if (this.state == 0 && state == 1)
			started = true;
		this.state = state;
	}

	/**
	 * New game: flag 1 drives are usable from the start (state 1, with started set by the 0 to 1
	 * step); the rest wait at 0.
	 */
	public final void reset() {
		started = false;
		state = 0;
		if (hasFlag(1))
			setState(1);
	}

	// 构造方法 ==
	public CupDefinition(int id, String line) {
		this.id = id;
		if (game == null)
			game = Game.getInstance();

		// Six tab-separated fields are required; r[1] is parsed as the statValues list.
		String[] r = StringUtils.split(line, "\t", true);
		name = r[0];
		statValues = Game.parseIntArray(r[1]);
		description = r[2];
		rules = r[3];
		imageName = r[4];
		flags = Integer.parseInt(r[5]);
	}

}
