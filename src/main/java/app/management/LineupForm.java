/*
 * Shows a news list read from lineup.dat, three rows at a time, and lets the player open an
 * entry's URL. init loads the window images, parses lineup.txt into one record per line and loads
 * each record's icon; update moves the selection and scroll window and handles the confirm and
 * back keys; paint draws rows, arrows, the scroll bar and, in mode 1, a connection overlay, in a
 * 320-unit layout. Selection and scroll position are also reachable through getSetting and
 * setSetting, whose keys match those paint passes to Frames.drawFrame. dispose releases the images
 * held in static arrays.
 */
package app.management;

import app.game.Game;
import app.graphics.Frames;
import ralrarex.android.base.Palette;
import ralrarex.android.data.AssetReader;
import ralrarex.android.ui.TextMetrics;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Platform;
import ralrarex.android.ui.TextPanel;
import ralrarex.android.resource.DatArchive;
import ralrarex.android.resource.StringUtils;

/**
 * 新闻(作品列表)窗口
 */
public final class LineupForm extends GameScreen {

	/**
	 * 窗口背景与部件图片
	 */
	private static Image[] mainImages;

	private static Image[] partImages;

	/**
	 * 列表数据
	 */
	private static ScoreRecord[] lineupEntries;

	/**
	 * mainImage的基准宽度
	 */
	private static int[] imageWidths = new int[] {320, 512};

	/**
	 * Loaded in this order into mainImages, matching the base widths in imageWidths index for
	 * index.
	 */
	private static String[] imageFileNames = {"lineup_window.png", "lineup_parts.png"};

	/**
	 * Index into lineupEntries; update keeps it in range by wrapping.
	 */
	private int selected;
	private int mode;
	/**
	 * Index of the entry shown in the first of the three rows.
	 */
	private int scrollTop;
	/**
	 * Cycles 0 to 19 in update; divided by 10 it picks one of two animation frames, each lasting
	 * 10 updates.
	 */
	private int blinkPhase;
	private int frameTick;
	private boolean loaded;

	/**
	 * Shared result of drawScrollThumb as {top, height}; each call overwrites it.
	 */
	private static int[] thumbRect = new int[2];

	private static final int[][] bgmTable = {{0, 3}, {0, 3}};

	/**
	 * 构造
	 */
	public LineupForm() {
		super(1);
	}

	/**
	 * Maps source coordinates given for the image's base width to real pixels: zoom is actual
	 * width over imageWidths, and 0.1 is added before truncation so a product like 2.9999 still
	 * becomes 3. If lineup_parts.png were 1024 pixels wide, zoom 2 would turn source x 145 into
	 * 290.
	 */
	private static void drawScaledPart(Graphics p_gr, int p_image, int p_dstX, int p_dstY, int p_srcX, int p_srcY, int p_width, int p_height) {
		double v_zoom = (double) mainImages[p_image].getWidth() / imageWidths[p_image];
		p_gr.drawImage(mainImages[p_image], p_dstX, p_dstY, p_width, p_height,
				(int) (p_srcX * v_zoom + 0.1), (int) (p_srcY * v_zoom + 0.1),
				(int) (p_width * v_zoom + 0.1), (int) (p_height * v_zoom + 0.1));
	}

	/**
	 * Same scaling, fixed to image 1, with separate destination and source sizes so the strip is
	 * stretched to p_dstW by p_dstH.
	 */
	private static void drawPart(Graphics p_gr, int p_dstX, int p_dstY, int p_dstW, int p_dstH, int p_srcX, int p_srcY, int p_srcW, int p_srcH) {
		double v_zoom = (double) mainImages[1].getWidth() / imageWidths[1];
		p_gr.drawImage(mainImages[1], p_dstX, p_dstY, p_dstW, p_dstH,
				(int) (p_srcX * v_zoom + 0.1), (int) (p_srcY * v_zoom + 0.1),
				(int) (p_srcW * v_zoom + 0.1), (int) (p_srcH * v_zoom + 0.1));
	}

	/**
	 * Sizes the thumb as p_visible / (p_lastIndex + 1) of the track and places it at p_position /
	 * (p_lastIndex + 1). Example: track top 52, height 218, position 2, last index 9, visible 3
	 * gives top 52 + 436 / 10 = 95 and height 654 / 10 = 65. Returns null when no height remains,
	 * else the shared thumbRect.
	 */
	public static int[] drawScrollThumb(Graphics p_g, int p_left, int p_top, int p_height, int p_position, int p_lastIndex, int p_visible, boolean p_slotStyle) {
		int v_styleOffset = 0;
		// A list shorter than one page is treated as exactly one page, so the thumb spans the
		// whole track.
		if (p_lastIndex < p_visible - 1) {
			p_lastIndex = p_visible - 1;
		}
		if (p_lastIndex < 0) {
			p_lastIndex = 0;
		}

		int v_thumbTop = p_top + p_position * p_height / (p_lastIndex + 1);
		p_lastIndex++;
		int v_thumbHeight = p_visible * p_height / p_lastIndex;

		if (v_thumbTop + v_thumbHeight > p_top + p_height) {
			v_thumbHeight = p_height - v_thumbTop;
		}
		if (v_thumbHeight <= 0) {
			return null;
		}

		if (p_slotStyle) {
			v_styleOffset = 46;
		}
		// Drawn in three slices: a 2-unit top cap, a middle stretched from a 43-unit source strip,
		// and a 2-unit bottom cap; slot style reads the same slices 46 units lower on the sheet.
		drawScaledPart(p_g, 1, p_left - 2, v_thumbTop, 1, v_styleOffset + 145, 12, 2);
		drawPart(p_g, p_left - 2, v_thumbTop + 1, 12, v_thumbHeight - 2, 1, v_styleOffset + 146, 12, 43);
		drawScaledPart(p_g, 1, p_left - 2, v_thumbTop + v_thumbHeight - 2, 1, v_styleOffset + 188, 12, 2);
		thumbRect[0] = v_thumbTop;
		thumbRect[1] = v_thumbHeight;
		return thumbRect;
	}

	private void resetMode() {

		// Only the first bgmTable row is read; both of its values are mapped through Game.bgmIds
		// before playBgm.
		int[] v_bgm = bgmTable[0];

		if (v_bgm != null) {
			playBgm(Game.bgmIds[v_bgm[0]], Game.bgmIds[v_bgm[1]]);
		}
		mode = 0;
	}

	// CHECKSTYLE:OFF
	@Override
	public final int getSetting(int p_key, int p_value) {

		// Clears the low 16 bits so a key carrying a row index, e.g. 131072 | 2, still hits the
		// 131072 case; other keys reach the superclass with those bits cleared too.
		int v_key = p_key & ~ 65535;

		switch (v_key) {
			case 131072:
				return selected;

			case 262144:
				return scrollTop;

			default:
				return super.getSetting(v_key, p_value);
		}
	}
	// CHECKSTYLE:ON

	@Override
	public final void paint(Graphics p_gr) {

		int v_fontSize = p_gr.getFont().getSize();
		int v_frmScale = p_gr.getScale();

		// CHECKSTYLE:OFF
		p_gr.save();
		// Scales by 240/320 so the drawing below uses a 320-unit layout; the finally block
		// restores font size, scale and saved state even if drawing throws.
		p_gr.setScale(p_gr.getScale() * 240 / 320);

		try {
			//CHECKSTYLE:ON

			TextMetrics v_frmFont = p_gr.getFont();

			drawScaledPart(p_gr, 0, 0, 0, 0, 0, 320, 320);

			v_frmFont.setSize(16);
			p_gr.setColor(27, 158, 250);
			p_gr.drawString("星海新闻", 160.0f, 14.0f, 2);

			v_frmFont.setSize(0);
			p_gr.setColor(255, 255, 255);

			int i;

			// Rows start at scrollTop; slot i is drawn at y 53 + i * 73 (123 - 70), and slots past
			// the end of the list stay empty.
			int v_entryIndex = scrollTop;

			for (i = 0; i < 3; i++) {
				if (v_entryIndex < lineupEntries.length) {
					ScoreRecord v_scoreData = lineupEntries[v_entryIndex];

					// The selected row uses the sheet's highlighted background (source y 1) plus
					// two arrow sprites whose source x moves by one frame width when blinkPhase /
					// 10 is 1.
					if (v_entryIndex == selected) {
						drawScaledPart(p_gr, 1, 33, 123 + i * 73 - 70, 1, 1, 254, 70);
						drawScaledPart(p_gr, 1, 110, 170 + i * 73 - 70, 299 + blinkPhase / 10 * 21, 26, 20, 22);
						drawScaledPart(p_gr, 1, 252, 168 + i * 73 - 70, 280 + blinkPhase / 10 * 30, 1, 29, 24);
					} else {
						drawScaledPart(p_gr, 1, 33, 123 + i * 73 - 70, 1, 74, 254, 70);
					}


					Palette v_option = new Palette().setup(120, -10, 3, 3);
					if (mode != 0) {
						// Rows are drawn at alpha 64 whenever mode is not 0.
						v_option.alpha = 64;
					}
					Frames.drawFrame(p_gr, 11, 33, 123 + i * 73 - 70, 254, 70, 131072 | v_entryIndex, v_option);
					int v_imageIndex = v_scoreData.imageId;
					// The icon sits 8 px inside the row's top-left corner (row x 33).
					p_gr.drawImage(partImages[v_imageIndex], 33 + 8, 123 + i * 73 + 8 - 70);
					// Text rows use their own spacing: for row 1 the y is (int) ((123 + 55 + 12 -
					// 80) * 1.34) = (int) 147.4 = 147.
					TextPanel.draw(p_gr, v_scoreData.name, 117.0f, (int) ((123 + i * 55 + 12 - 80) * 1.34), 156.0f, 30.0f, Graphics.rgb(255, 255, 255), 6, 34);
					v_entryIndex++;
				}
			}

			// Packs the entry count, 3 and the row key 131072; the frame itself is drawn with key
			// 262144, the key that getSetting maps to scrollTop.
			Palette v_buttonOptions = Palette.pack(new int[] {lineupEntries.length, 3, 131072});
			if (mode != 0) {
				v_buttonOptions.alpha = 64;
			}
			Frames.drawFrame(p_gr, 15, 293, 52, 8, 218, 262144, v_buttonOptions);

			// Needs a non-empty lineupEntries, since selected indexes it directly.
			ScoreRecord v_selectedData = lineupEntries[selected];
			p_gr.setColor(255, 255, 255);
			v_frmFont.setSize(14);

			if (v_selectedData.linkType == 1) {
				p_gr.drawString("跳转至星海公园", 160.0f, 291.0f, 2);
			} else if (v_selectedData.linkType == 2) {
				p_gr.drawString("跳转至应用简介页面", 160.0f, 291.0f, 2);
			}

			// i now holds the animation frame, 0 or 1, for the footer arrows and the overlay
			// arrows.
			i = blinkPhase / 10;
			drawScaledPart(p_gr, 1, 13, 290, 341 + i * 40, 1, 38, 30);
			drawScaledPart(p_gr, 1, 272, 290, 420 + i * 36, 1, 35, 30);

			if (mode == 1) {
				drawPart(p_gr, 0, 103, 320, 128, 258, 2, 20, 128);
				drawScaledPart(p_gr, 1, 96, 193, 147, 175, 127, 28);
				Frames.drawFrame(p_gr, 2, 96, 193, 127, 28);

				// The glow is drawn only with the display setting on picture quality (1).
				if (gameState.progress.ints[9] == 1) {
					// The glow step advances every 2 frames through 16 steps: at frameTick 10 the
					// step is 5, giving size 10 and alpha 192 - 60 = 132; the cycle repeats every
					// 32 frames.
					int v_effectSize = frameTick / 2 % 16 * 2;
					int v_alpha = 192 - frameTick / 2 % 16 * 12;
					if (v_alpha < 0) {
						v_alpha = 0;
					}
					p_gr.setBlend(1, v_alpha, 255 - v_alpha);
					drawPart(p_gr, 96 - v_effectSize / 2, 263 - v_effectSize / 4 - 70, v_effectSize + 127, v_effectSize / 2 + 28, 147, 175, 127, 28);
					// Blending is reset so later drawing is not affected.
					p_gr.setBlend(0, 255, 0);
				}
				v_frmFont.setSize(16);
				p_gr.setColor(255, 255, 255);
				if (v_selectedData.linkType == 1) {
					p_gr.drawString("正在连接至星海公园", 160.0f, 142.0f, 2);
				} else {
					p_gr.drawString("正在连接应用简介页面", 160.0f, 142.0f, 2);
				}
				p_gr.drawString("去网站", 160.0f, 199.0f, 2);

				drawScaledPart(p_gr, 1, 8, 194, 280 + i * 32, 49, 31, 32);
				// The right arrow's source frame moves opposite to the left arrow's.
				drawScaledPart(p_gr, 1, 280, 194, 376 - i * 32, 49, 31, 32);
			}
		} finally {
			p_gr.getFont().setSize(v_fontSize);
			p_gr.setScale(v_frmScale);
			p_gr.restore();
		}
	}

	@Override
	public final boolean init() {
		super.init();
		DatArchive darc = null;
		try {
			// Any failure while reading is swallowed and the remaining loading steps are skipped;
			// the archive is released in finally either way.
			darc = new DatArchive(AssetReader.load("lineup.dat"));
			int i;
			mainImages = new Image[imageFileNames.length];
			for (i = 0; i < mainImages.length; i++) {
				mainImages[i] = Image.create(darc.readBytes(imageFileNames[i]));
			}

			byte[] v_lineupData = darc.readBytes("lineup.txt");
			String v_lineupText = new String(v_lineupData);
			// Trimming drops leading and trailing whitespace, so a final newline leaves no empty
			// line to parse.
			v_lineupText = v_lineupText.trim();
			String[] v_entryStrings = StringUtils.split(v_lineupText, "\n");
			lineupEntries = new ScoreRecord[v_entryStrings.length];
			for (i = 0; i < v_entryStrings.length; i++) {
				lineupEntries[i] = new ScoreRecord(v_entryStrings[i]);
			}

			int v_maxImageId = 0;
			for (i = 0; i < lineupEntries.length; i++) {
				// Starting from 0 gives the icon array at least one slot even for an empty list.
				if (lineupEntries[i].imageId >= v_maxImageId) {
					v_maxImageId = lineupEntries[i].imageId;
				}
			}
			// Sized by the highest imageId so each imageId indexes its image directly. Each distinct
			// imageId loads "<imageId>.png" once.
			partImages = new Image[v_maxImageId + 1];

			for (i = 0; i < lineupEntries.length; i++) {
				ScoreRecord v_entry = lineupEntries[i];
				if (partImages[v_entry.imageId] == null) {
					partImages[v_entry.imageId] = Image.create(darc.readBytes(new StringBuilder(String.valueOf(v_entry.imageId)).append(".png").toString()));
				}
			}
		} catch (Exception v_e) {
			// 读取失败时仍继续初始化
		} finally {
			if (darc != null) {
				darc.release();
			}
		}
		// Selection, scroll and animation are reset even when loading failed, then the music
		// starts and mode returns to 0.
		selected = 0;
		scrollTop = 0;
		blinkPhase = 0;
		frameTick = 0;
		loaded = true;
		resetMode();
		return true;
	}

	// CHECKSTYLE:OFF
	@Override
	public final void setSetting(int p_key, int p_value) {
		int v_key = p_key & ~ 65535;

		switch (v_key) {
			case 131072:
				this.selected = p_value;
				break;
			case 262144:
				scrollTop = p_value;
				break;

			default:
				super.setSetting(v_key, p_value);
		}
	}
	// CHECKSTYLE:ON

	@Override
	public final boolean update() {

		// frameTick wraps at Integer.MAX_VALUE so it stays non-negative for the glow arithmetic in
		// paint.
		blinkPhase = (blinkPhase + 1) % 20;
		frameTick = (frameTick + 1) % Integer.MAX_VALUE;

		int v_count;

		if (mode == 0) {
			v_count = lineupEntries.length;
			if (v_count > 0) {
				if (display.isHeld(Display.UP)) {
					// Wraps around: with 5 entries, UP from 0 gives (0 - 1 + 5) % 5 = 4, and DOWN
					// from 4 gives 0.
					selected = (selected - 1 + v_count) % v_count;
				} else if (display.isHeld(Display.DOWN)) {
					selected = (selected + 1) % v_count;
				}
				int v_current = selected;
				if (v_count > 0) {
					// Keeps selected inside the three-row window: selecting 4 with scrollTop 0
					// moves scrollTop to 2; the loop then lowers scrollTop while the window would
					// run past the end, so a 2-entry list always shows from 0.
					if (v_current >= scrollTop + 3) {
						scrollTop = v_current - (3 - 1);
					}
					if (v_current < scrollTop) {
						scrollTop = v_current;
					}
					for (; scrollTop > 0 && 3 + scrollTop > v_count; scrollTop--) {
						;
					}
				}
			}
			// Read even when the list is empty, so lineupEntries must hold at least one record.
			ScoreRecord v_scoreData = lineupEntries[selected];

			// Only link types 1 and 2 open the record's url. Link type 0 entries ignore this key.
			if (display.isPressed(Display.OK) && v_scoreData.linkType != 0) {
				if (v_scoreData.linkType == 1) {
					Platform.openUrl(v_scoreData.url);
					return true;
				} else if (v_scoreData.linkType == 2) {
					Platform.openUrl(v_scoreData.url);
					return true;
				}
			} else if (Game.isPressed(3)) {
				return popScreen();
			}
		} else if (mode == 1) {
			if (display.isPressed(Display.OK)) {
				// resetMode sets mode back to 0 before the URL opens.
				resetMode();
				ScoreRecord v_scoreData = lineupEntries[selected];
				if (v_scoreData.linkType == 1) {
					Platform.openUrl(v_scoreData.url);
					return true;
				} else if (v_scoreData.linkType == 2) {
					Platform.openUrl(v_scoreData.url);
					return true;
				}
			} else if (Game.isPressed(3)) {
				resetMode();
			}

		}

		return true;
	}

	public final boolean isReady() {
		return true;
	}

	@Override
	public final boolean dispose() {
		int i;
		// Both image arrays must exist, so init must have got past loading the part images;
		// entries are disposed and cleared, then the static arrays are dropped so a later init
		// loads them again.
		for (i = mainImages.length - 1; i >= 0; i--) {
			if (mainImages[i] != null) {
				mainImages[i].dispose();
			}
			mainImages[i] = null;
		}
		mainImages = null;
		for (i = partImages.length - 1; i >= 0; i--) {
			if (partImages[i] != null) {
				partImages[i].dispose();
			}
			partImages[i] = null;
		}
		partImages = null;
		return true;
	}

	@Override
	public final String toString() {
		return (new StringBuilder()).append("LineupForm:").append(mode).toString();
	}
}
