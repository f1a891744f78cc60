/*
 * Lets the player pick one save slot or all stored records, confirm, and then either upload that
 * data to a server in 50 KiB chunks or download a save archive and write it into the record store.
 * init builds the menu rows from saveData and records the upload timestamp. update runs a state
 * machine (0 menu, 1 upload, 2 download) that starts a worker thread after a confirmed choice and
 * then polls until `worker` is cleared. run does the network transfer and sets transferOk. paint
 * draws the menu or a progress line from the chunks still queued. The worker and UI thread share
 * chunks, totalChunks, receivedData and transferOk, and the UI reads the results only after the
 * worker has cleared `worker`.
 */
package app.management;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import app.graphics.Frames;
import app.game.Game;
import ralrarex.android.data.ByteBuilder;
import ralrarex.android.data.NetworkException;
import ralrarex.android.data.RecordStore;
import ralrarex.android.data.ServerRequest;
import ralrarex.android.widget.TouchParams;
import ralrarex.android.resource.Localizer;
import ralrarex.android.resource.ScreenMetrics;
import ralrarex.android.resource.SaveParser;
import ralrarex.android.resource.StreamUtils;
import ralrarex.android.resource.StringUtils;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.TextMetrics;
import ralrarex.android.ui.UiException;
import ralrarex.config.GameConfig;

public final class SaveDataForm extends GameScreen implements Runnable {
	public SaveDataForm() {
		super(4);
	}

	/**
	 * Builds errorInfo from the last failed request and the throwable, e.g. lastFailedUrl
	 * ".../x/load.php" with resultCode 500 gives "load,500\n". A null err leaves errorInfo null,
	 * and init then adds no error-report row.
	 */
	public SaveDataForm(Throwable err) {
		super(4);
		errorInfo = null;
		if (err != null) {
			errorInfo = "";
			if (ServerRequest.lastFailedUrl != null) {
				String server = ServerRequest.lastFailedUrl;

				int i = server.lastIndexOf('/');
				if (i != -1) server = server.substring(i + 1);
				i = server.lastIndexOf('.');
				if (i != -1) server = server.substring(0, i);
				errorInfo += server + "," + ServerRequest.resultCode + "\n";
			}

			// toString usually starts with the full class name, so cutting at the simple name
			// turns "java.io.IOException: timeout" into "IOException: timeout".
			String msg = "" + err;
			String className = err.getClass().getName();
			int i = className.lastIndexOf('.');
			if (i != -1) className = className.substring(i + 1);
			i = msg.indexOf(className);
			if (i != -1) msg = msg.substring(i);

			if (err instanceof NetworkException) msg += "," + (-1);
			if (err instanceof UiException) msg += "," + (-1);
			errorInfo += msg;
			Game.getInstance().log(errorInfo, true, null);
		}
	}

	@Override
	public boolean init() {
		super.init();

		enterState(0);

		// Row order sets the indices that `selected` and pendingIndex refer to: types 10, 0, 11,
		// 1, -1, then -3 only when errorInfo exists.
		items = new Vector();
		addItem(10, localize("\u4e2d\u65ad\u6570\u636e<0>", "1"));
		addItem(0, localize("\u4fdd\u5b58\u6570\u636e<0>", "1"));
		addItem(11, localize("\u4e2d\u65ad\u6570\u636e<0>", "2"));
		addItem(1, localize("\u4fdd\u5b58\u6570\u636e<0>", "2"));
		addItem(-1, "\u53d1\u9001\u5168\u90e8\u6570\u636e");
		if (errorInfo != null) addItem(-3, "\u62a5\u9519");

		// timestamp sent with each uploaded chunk: yyyy.MM.dd_HH.mm.ss
		java.util.Calendar cal = java.util.Calendar.getInstance();
		// Each field is zero-padded to two digits, so a month value of 3 becomes "03".
		cal.setTime(new java.util.Date(System.currentTimeMillis()));
		timestamp = "" + cal.get(java.util.Calendar.YEAR);
		String s = "" + (cal.get(java.util.Calendar.MONTH) + 1);
		String ms = s.length() == 1 ? "0" + s : s;
		s = "" + cal.get(java.util.Calendar.DATE);
		String ds = s.length() == 1 ? "0" + s : s;
		s = "" + cal.get(java.util.Calendar.HOUR_OF_DAY);
		String hs = s.length() == 1 ? "0" + s : s;
		s = "" + cal.get(java.util.Calendar.MINUTE);
		String ns = s.length() == 1 ? "0" + s : s;
		s = "" + cal.get(java.util.Calendar.SECOND);
		String ss = s.length() == 1 ? "0" + s : s;
		timestamp += "." + ms + "." + ds + "_" + hs + "." + ns + "." + ss;

		return true;
	}

	public boolean canLeave() {
		return true;
	}

	public boolean canGoBack() {
		return true;
	}

	/**
	 * The state must be 0 to 2 because it indexes bgmTable. Every row there is non-null, so each
	 * state change starts a background-music pair.
	 */
	private void enterState(int newState) {
		state = newState;
		int[] bgm = bgmTable[state];
		if (bgm != null) {
			playBgm(Game.bgmIds[bgm[0]], Game.bgmIds[bgm[1]]);
		}
	}

	@Override
	public int getSetting(int key, int defaultValue) {
		// Only the upper 16 bits choose the property. The low bits carry the row index that paint
		// adds to the frame id (PROPERTY_SELECTED | i), and they are dropped here.
		int masked = key & 0xffff0000;
		switch (masked) {
		case PROPERTY_SELECTED:
			return selected;
		}
		return super.getSetting(masked, defaultValue);
	}

	@Override
	public void setSetting(int key, int newValue) {
		// Writing PROPERTY_SELECTED stores newValue as the selection, whatever row index was in
		// the low bits. Other keys go to the superclass with the low bits already removed.
		int masked = key & 0xffff0000;
		switch (masked) {
		case PROPERTY_SELECTED:
			selected = newValue;
			break;
		default:
			super.setSetting(masked, newValue);
			break;
		}
	}

	// Types: 0/1 save slots, 10/11 interrupted slots, -1 all data, -2 all, -3 error report.
	private void addItem(int type, String firstLine) {
		RecordStore store = null;
		if (type >= 0) {
			// Tens digit 1 marks an interrupted slot and the units digit is the slot index. For
			// example, type 11 reads date values[9], team texts[3], funds texts[5] and record 4.
			boolean interrupted = (type / 10) == 1;
			int idx = type % 10;
			String teamName = gameState.saveData.texts[2 + idx];
			String funds = gameState.saveData.texts[4 + idx];

			int date = gameState.saveData.values[(interrupted ? 8 : 6) + idx];
			// A date of -1 marks an empty slot. Its two-element row is drawn grey and ignored on
			// OK, because update only acts on rows longer than two.
			if (date == -1) {
				items.addElement(new String[] { "" + type, firstLine });
			} else {
				int size;
				try {
					store = RecordStore.forSlot(0);
					size = store.available((interrupted ? 3 : 1) + idx);
				} catch (Exception errnoslot) {
					size = 0;
				}
				// Full row layout: type, label, byte size, team name, packed date, funds. paint
				// and update index into it by position.
				items.addElement(new String[] { "" + type, firstLine, "" + size, teamName,
						"" + date, funds });
			}
		} else if (type == -1) {
			int size = 0;
			try {
				store = RecordStore.forSlot(0);
				// Sums the sizes of every record from 0 up to nextIndex. A store failure leaves
				// whatever total was reached so far.
				for (int i = 0, slots = store.nextIndex(); i < slots; i++) {
					size += store.available(i);
				}
			} catch (Exception errnoslot) {
			}
			items.addElement(new String[] { "" + type, firstLine, "" + size });
		} else if (type == -2) {
			items.addElement(new String[] { "" + type, firstLine, "" + 0 });
		} else {
			// A size of -1 tells paint not to draw a size for this row.
			items.addElement(new String[] { "" + type, firstLine, "" + (-1) });
		}
	}

	private void showMessage(String message, String choices) {
		if (gameState.icons != null) {
			openPanel(message, choices);
		} else {
			// A tab in choices means a two-choice box (type 3). Its result goes into
			// pendingDialog, with selectedIndex 0 when show returned 4 and 1 otherwise, and update
			// acts on it on the next tick.
			int type = choices.indexOf('\t') != -1 ? 3 : 0;
			MessageBox dlg = new MessageBox(type, "\u6d88\u606f");
			dlg.setMessage(message);
			int ret = dlg.show();
			if (type == 3) {
				pendingDialog = new ManagementScreen(1);
				if (ret == 4) {
					pendingDialog.selectedIndex = 0;
				} else {
					pendingDialog.selectedIndex = 1;
				}
			}
		}
	}

	@Override
	public boolean update() {
		// The pending confirmation is handled before input. In state 0, choice 0 clears the chunks
		// so run rebuilds them and starts the worker. In states 1 and 2, choice 0 restarts the
		// worker on the chunks still queued, and any other choice discards them and returns to the
		// menu.
		if (pendingDialog != null) {
			if (state == 0 && pendingDialog.selectedIndex == 0) {
				int type = Integer.parseInt(((String[]) items.elementAt(selected))[0]);
				pendingIndex = selected;

				this.chunks = null;
				this.totalChunks = 0;
				if (type == -4) {
					enterState(2);
				} else {
					enterState(1);
				}
				worker = new Thread(this);
				worker.start();
			} else if (state == 1 || state == 2) {
				if (pendingDialog.selectedIndex == 0) {
					worker = new Thread(this);
					worker.start();
				} else {
					if (this.chunks != null) this.chunks.removeAllElements();
					this.chunks = null;
					enterState(0);
				}
			}
			pendingDialog = null;
		}

		// Wrapping keeps the counter non-negative for the dot animation in paint.
		tickCount = (tickCount + 1) % Integer.MAX_VALUE;
		if (state == 0) {
			if (display.isHeld(Display.UP)) {
				// Wraps around; with 5 rows, moving up from row 0 selects row 4.
				selected = (selected - 1 + items.size()) % items.size();
			} else if (display.isHeld(Display.DOWN)) {
				selected = (selected + 1) % items.size();
			} else if (display.isPressed(Display.OK)) {
				String[] item = (String[]) items.elementAt(selected);
				if (item.length > 2) {
					int type = Integer.parseInt(item[0]);
					if (type == -3) {
						display.setInfo(errorInfo);
					} else if (type == -4) {
						showMessage("\u63a5\u6536\u5b58\u6863", "\u597d\t\u4e0d");
					} else if (type == -1) {
						showMessage("\u53d1\u9001\u5168\u90e8\u5b58\u6863", "\u597d\t\u4e0d");
					} else if (type == -2) {
						showMessage("\u5168\u90e8\u53d1\u9001", "\u597d\t\u4e0d");
					} else {
						// One-based slot number for the prompt, e.g. type 11 gives 2.
						int i = type % 10 + 1;
						if (type / 10 == 1)
							showMessage(localize("\u53d1\u9001\u4e2d\u65ad\u6570\u636e<0> ", "" + i),
									"\u597d\t\u4e0d");
						else
							showMessage(localize("\u53d1\u9001<0> \u5b58\u6863", "" + i),
									"\u597d\t\u4e0d");
					}
					return true;
				}
			} else if (Game.isPressed(3)) {
				return gameLoop.quit();
			}
		} else if (state == 1) {
			// A non-null worker means the transfer is still running. The field is volatile so the
			// UI thread sees the clear made in run.
			if (worker != null) return true;
			if (transferOk) {
				// Clears the text that prepareChunks sends as "err=" in the info chunk, then
				// saves.
				gameState.saveData.texts[6] = "";
				try {
					gameState.save();
				} catch (Exception errnosave) {
				}

				MessageBox d = new MessageBox(0, "\u5b8c\u6210");
				d.setMessage("\u53d1\u9001\u5b8c\u6210\u3002\n\u611f\u8c22\u60a8\u7684\u5408\u4f5c\u3002\n\u4eca\u540e\u8fd8\u8bf7\u7ee7\u7eed\u5173\u6ce8\u6211\u4eec\u3002");
				d.show();

				return gameLoop.quit();
			}
			// A failed transfer asks for a retry. The answer comes back through pendingDialog on a
			// later tick.
			showMessage("\u53d1\u751f\u9519\u8bef\n\u91cd\u8bd5\u5417\uff1f", "\u597d\t\u4e0d");
		} else if (state == 2) {
			if (worker != null) return true;
			if (transferOk) {
				try {
					// packed archive starts with "save", otherwise it is a single raw save record
					if (7 <= receivedData.length
							&& receivedData[0] == 's'
							&& receivedData[1] == 'a'
							&& receivedData[2] == 'v'
							&& receivedData[3] == 'e') {
						// Archive layout as written by prepareChunks: 4 magic bytes, one ignored
						// byte, a version byte, a slot byte, then length-prefixed blocks. That is
						// why at least 7 bytes are required.
						byte[] b = receivedData;
						ByteArrayInputStream in = new ByteArrayInputStream(b);
						in.skip(4);
						StreamUtils.readByte(in);
						byte version = StreamUtils.readByte(in);
						int slot = StreamUtils.readByte(in);
						// A non-negative slot byte means one record. It is saved, and its parsed
						// date, funds and title fill the first slot's fields.
						if (slot >= 0) {
							b = StreamUtils.readBytes(in);
							RecordStore.save(b);
							try {
								SaveParser parser = new SaveParser(Game.yearIndex, Game.monthIndex,
										Game.weekIndex, Game.moneyIndex, Game.nameIndex);
								parser.parse(b);
								// Packs the date as a*10000 + b*100 + c, e.g. parts 3, 4, 1 give
								// 30401, which paint unpacks again.
								gameState.saveData.values[6] = parser.dateParts[0] * 100 * 100
										+ parser.dateParts[1] * 100 + parser.dateParts[2];
								gameState.saveData.texts[4] = "" + parser.funds[0];
								gameState.saveData.texts[2] = parser.titles[0];
								gameState.save();
							} catch (Exception errsave) {
							}
						}
						if (slot == -1) {
							// An all-records archive is accepted only with version 2. Otherwise an
							// error box is shown and the screen returns to the menu without
							// writing anything.
							if (version != 2) {
								MessageBox d = new MessageBox(2, "\u9519\u8bef");
								d.setMessage("\u4e0d\u53ef\u4e92\u6362\u6570\u636e");
								d.show();

								enterState(0);

								return true;
							}
							RecordStore store = RecordStore.forSlot(0);
							// Reads one block per existing record index and overwrites that
							// record. Record 0 is written but not parsed. Records 1 and 2 fill the
							// normal slots 0 and 1, and records 3 and 4 fill the interrupted ones.
							for (int i = 0, slots = store.nextIndex(); i < slots; i++) {
								b = StreamUtils.readBytes(in);
								store.write(i, b);
								if (i == 0) continue;
								try {
									SaveParser parser = new SaveParser(Game.yearIndex,
											Game.monthIndex, Game.weekIndex, Game.moneyIndex,
											Game.nameIndex);
									parser.parse(b);
									boolean interrupted = i == 3 || i == 4;
									int idx = (i == 3 || i == 1) ? 0 : 1;
									gameState.saveData.values[(interrupted ? 8 : 6) + idx] = parser.dateParts[0]
											* 100 * 100 + parser.dateParts[1] * 100
											+ parser.dateParts[2];
									gameState.saveData.texts[4 + idx] = "" + parser.funds[0];
									gameState.saveData.texts[2 + idx] = parser.titles[0];
								} catch (Exception errsave) {
								}
							}
							try {
								gameState.save();
							} catch (Exception errsave2) {
							}
						}
						// Blocks of the -2 kind are read and discarded.
						if (slot == -2) {
							StreamUtils.readBytes(in);
							StreamUtils.readBytes(in);
						}
						in.close();
					} else {
						// An empty reply means the server had no file. A failure box is shown and
						// the screen returns to the menu.
						if (receivedData.length == 0) {
							MessageBox d = new MessageBox(0, "\u5931\u8d25");
							d.setMessage("\u6ca1\u6709\u627e\u5230\u6587\u4ef6\u3002");
							d.show();

							enterState(0);

							return true;
						}
						// Any other non-empty reply is treated as one raw save record for the
						// first slot.
						RecordStore.save(receivedData);
						SaveParser parser = new SaveParser(Game.yearIndex, Game.monthIndex,
								Game.weekIndex, Game.moneyIndex, Game.nameIndex);
						parser.parse(receivedData);
						gameState.saveData.values[6] = parser.dateParts[0] * 100 * 100
								+ parser.dateParts[1] * 100 + parser.dateParts[2];
						gameState.saveData.texts[4] = "" + parser.funds[0];
						gameState.saveData.texts[2] = parser.titles[0];
						gameState.save();
					}
				} catch (Exception errdata) {
					MessageBox d = new MessageBox(0, "\u5931\u8d25");
					d.setMessage("\u63a5\u6536\u5931\u8d25\u3002");
					d.show();

					enterState(0);

					return true;
				}

				MessageBox d = new MessageBox(0, "\u5b8c\u6210");
				d.setMessage("\u63a5\u6536\u5b8c\u6bd5\u3002");
				d.show();

				// On success the screen closes rather than returning to the menu.
				return popScreen();
			} else {
				showMessage("\u53d1\u751f\u9519\u8bef\n\u91cd\u8bd5\u5417\uff1f", "\u597d\t\u4e0d");
			}
		}
		return true;
	}

	@Override
	public void paint(Graphics gc) {
		// Centres a 240x240 layout on the screen.
		int left = (ScreenMetrics.width() - 240) / 2;
		int right = 0;
		int top = (ScreenMetrics.height() - 240) / 2;
		int bottom = 0;
		gc.translate(left + right, top + bottom);
		try {
			if (Game.isActive(this)) {
				int boxHeight = 48;
				// Slot rows are two lines high and the others one, e.g. four slots and one other
				// row give 48 + 4*35 + 19 = 207.
				for (int i = 0; i < items.size(); i++) {
					int type = Integer.parseInt(((String[]) items.elementAt(i))[0]);
					if (type >= 0) {
						boxHeight += 35;
					} else {
						boxHeight += 19;
					}
				}

				int[] b;
				try {
					int boxWidth = 220;
					int b_tleft = 6;
					int b_ttop = 6;
					int b_tbottom = 21;
					int b_select = 4;
					b = drawPagedBox(gc, boxWidth, boxHeight, "\u5b58\u6863\u53d1\u9001", b_tleft,
							b_ttop, b_tbottom, b_select);
				} catch (Exception errdrawbox) {
					// Fallback when drawPagedBox throws. b[0..3] are the outer top, right, bottom
					// and left edges, and b[4..7] the inner top, right, bottom and left edges used
					// below.
					b = new int[8];
					b[0] = 240 / 2 - boxHeight / 2 + 15;
					b[3] = 10;
					b[1] = 220 + b[3];
					b[2] = b[0] + boxHeight - 15;
					b[7] = b[3] + 6;
					b[5] = b[1] - 6;
					b[4] = b[0] + 6;
					b[6] = b[2] - 21;
				}

				int x = b[7] + 10;
				int y = b[4] + 6;
				if (state == 0) {
					for (int i = 0, num = items.size(); i < num; i++) {
						String[] item = (String[]) items.elementAt(i);
						boolean full = item.length > 2;
						int type = Integer.parseInt(item[0]);
						String text = item[1];
						int dx = b[7] + 10;
						int dw = b[5] - b[7] - 20;
						// Extra height for the second line of a slot row.
						int dy = 0;
						if (type >= 0) {
							dy += 16;
						}
						if (selected == i) {
							gc.setColor(200, 200, 255);
							gc.fillRect(dx - 6, y - 2, dw + 12, dy + 16);
						}

						// Registers the row's touch area under PROPERTY_SELECTED | i, which
						// getSetting and setSetting mask back to the selection key.
						Frames.drawFrame(gc, 0x03, dx - 6, y - 2, dw + 12, 16,
								PROPERTY_SELECTED | i, new TouchParams().bounds(0, 0, 10, 10 + dy));

						if (full) gc.setColor(30, 30, 30);
						else gc.setColor(128, 128, 128);
						if (type >= 0) {
							// An empty slot's label moves down 10 pixels to sit centred in its
							// two-line row.
							gc.drawString(text, x + 20, y + (full ? 0 : 10));
						} else {
							gc.drawString(text, x, y);
						}
						if (full && Integer.parseInt(item[2]) != -1) {
							// Rounds up to whole KiB: 1 and 1024 bytes both show "1k", 1025 shows
							// "2k", and 0 shows "0k".
							String size = ((Integer.parseInt(item[2]) + 1023) / 1024) + "k";
							gc.drawString(size, b[5] - 10, y, 4);
						}

						if (type >= 0) {
							// Centres the team name between the label area and the size column.
							int dx0 = dx + 20 + 60;
							int dx1 = b[5] - 10 - 24;
							gc.drawString(full ? item[3] : "", dx0 + (dx1 - dx0) / 2, y, 2);
						}

						// dy is reused as the y position of the cursor icon.
						dy = y - 2;
						if (type >= 0) dy += 8;
						if (type >= 0) {
							y += 16;
							if (full) {
								// date stored as year * 10000 + month * 100 + day, zero-based
								int d = Integer.parseInt(item[4]);
								// For example, 30401 gives year 3, month 4 and day 1, shown as 4,
								// 5 and 2.
								int year = d / 10000;
								int mon = (d % 10000) / 100;
								int day = d % 100;
								gc.setColor(Graphics.rgb(30, 30, 30));
								gc.drawStringWithFont(TextMetrics.load("10,,+2"), localize(
										"<0>\u5e74<1>\u6708<2>\u5468", StringUtils.padLeft(""
												+ (year + 1), 2, ' ')
												+ "\t" + StringUtils.padLeft("" + (mon + 1), 2, ' ') + "\t"
												+ (day + 1)), x + 24 + 66 - 72, y);
								gc.drawString(formatAmount("\u5186",
										Long.parseLong(item[5])), b[5] - 10, y, 4);
							}
						}

						// The cursor icon is drawn only while this screen is in the foreground,
						// and its frame is released right after drawing. Either step failing is
						// ignored.
						if (selected == i && isForeground()) {
							try {
								gameState.icons.draw(gc, dx - 8, dy + 9, 1, 0);
							} catch (Exception errdrawbutton) {
							}
							try {
								gameState.icons.frames[1].release();
							} catch (Exception errreleasebuttons) {
							}
						}

						// Separators go between rows only, not after the last one.
						if (i < items.size() - 1) {
							gc.setColor(Graphics.rgb(206, 187, 153));
							gc.drawLine(b[7] + 2, y + 15, b[5] - 3, y + 15);
							y += 3;
						}
						y += 16;
					}
					gc.setColor(60, 100, 200);
					gc.drawString("\u8bf7\u9009\u62e9\u53d1\u9001\u5185\u5bb9", 120.0F, b[6] + 4, 2);
				} else if (state == 1) {
					// Centres the two status lines vertically inside the inner box.
					y = b[4] + (b[6] - b[4] - 28) / 2;
					TextMetrics tm = gc.getFont();
					gc.setColor(30, 30, 30);
					String h = Localizer.localizeText("\u6570\u636e\u53d1\u9001\u4e2d");
					String trail = "";
					// tickCount % 16 runs from 0 to 15 and the loop adds a dot for each of 4, 8
					// and 12 that is below it, e.g. 9 gives two dots.
					for (int i = 4; i < tickCount % 16; i += 4) {
						trail += ".";
					}
					// The percentage is based on chunks already removed from the queue. For
					// example, 5 chunks with 2 left shows 60%. The upload's info chunk counts as
					// one of them.
					int progress = totalChunks != 0 ? (totalChunks - (chunks == null ? 0
							: chunks.size())) * 100 / totalChunks : 0;
					gc.drawString(h + trail, 105.0F - tm.stringWidth(h) / 2.0F, y);
					gc.drawString(progress + "%", tm.stringWidth(h) / 2.0F + 105.0F + 19.0F, y);
					y += 16;
					gc.drawString("\u4e0d\u8981\u5173\u95ed\u7535\u6e90\u3002", 120.0F, y, 2);
				} else if (state == 2) {
					y = b[4] + (b[6] - b[4] - 28) / 2;
					TextMetrics tm = gc.getFont();
					gc.setColor(30, 30, 30);
					String trail = "";
					for (int i = 4; i < tickCount % 16; i += 4) {
						trail += ".";
					}
					int progress = totalChunks != 0 ? (totalChunks - (chunks == null ? 0
							: chunks.size())) * 100 / totalChunks : 0;
					gc.drawString("\u6570\u636e\u53d1\u9001\u4e2d" + trail, (float) (105 - tm
							.stringWidth("\u6570\u636e\u53d1\u9001\u4e2d") / 2), y);
					gc.drawString(progress + "%", (float) (tm
							.stringWidth("\u6570\u636e\u53d1\u9001\u4e2d") / 2 + 105 + 19), y);
					y += 16;
					gc.drawString("\u4e0d\u8981\u5173\u95ed\u7535\u6e90\u3002", 120.0F, y, 2);
				}
			}
		} finally {
			gc.translate(0, 0);
		}
	}

	@Override
	public void run() {
		// Short delay before the worker starts the transfer.
		try {
			Thread.sleep(100);
		} catch (InterruptedException errinterrupts) {
		}

		try {
			if (state == 1) {
				String url = GameConfig.saveUrl + "&ver=" + Game.VERSION;
				// The chunks are null only on the first attempt, so a retry continues with the
				// chunks still queued.
				if (chunks == null) prepareChunks();
				while (chunks.size() > 0) {
					// An upload chunk is {bytes, file name, index}. It is removed only after its
					// request returns, so a failed chunk is sent again on retry.
					Object[] chunk = (Object[]) chunks.elementAt(0);
					ServerRequest.request(url + "&file=" + chunk[1] + "&index=" + chunk[2]
							+ "&date=(" + this.timestamp + ")", (byte[]) chunk[0], true);
					chunk[0] = null;
					chunks.removeElementAt(0);
				}
			} else if (state == 2) {
				String url = GameConfig.saveUrl + "&ver=" + Game.VERSION + "&load=save.bin";
				if (chunks == null) {
					// Asks for the total size first. A reply starting with "NG" or a negative
					// count ends the transfer as a failure.
					byte[] reply = ServerRequest.request(url + "&size=" + 1, null, false);
					if (1 < reply.length && reply[0] == 'N' && reply[1] == 'G') {
						throw new IOException();
					}
					System.out.println(new String(reply));
					int count = Integer.parseInt(new String(reply));
					if (count < 0) {
						throw new IOException();
					}
					chunks = new Vector();
					// Splits the download into {pos, len} pairs, e.g. 120000 bytes give {0,51200},
					// {51200,51200} and {102400,18800}. A count of 0 queues nothing, and update
					// then reports no file.
					for (int pos = 0, len = CHUNK_SIZE; pos < count; pos += len) {
						chunks.add(new int[] { pos, pos + len > count ? count - pos : len });
					}
					totalChunks = chunks.size();
					receivedData = new byte[count];
				}
				while (chunks.size() > 0) {
					int[] chunk = (int[]) chunks.elementAt(0);
					byte[] reply = ServerRequest.request(url + "&pos=" + chunk[0] + "&len="
							+ chunk[1], null, false);
					if (1 < reply.length && reply[0] == 'N' && reply[1] == 'G') {
						throw new IOException();
					}
					// The reply must have exactly the requested length and fit inside
					// receivedData, so the copy cannot run out of bounds.
					if (reply.length != chunk[1] || chunk[0] < 0
							|| chunk[0] > receivedData.length - chunk[1]) {
						throw new IOException();
					}
					System.arraycopy(reply, 0, receivedData, chunk[0], chunk[1]);
					chunks.removeElementAt(0);
				}
			}
			transferOk = true;
		} catch (Throwable err) {
			transferOk = false;
		}
		// Cleared last so that update reads transferOk and receivedData only after they are final.
		worker = null;
	}

	@Override
	public String toString() {
		return "SpForm:" + state;
	}

	private void prepareChunks() throws Exception {
		// The kind of upload comes from the row that was selected when it was confirmed. The info
		// text then names it, e.g. type 11 gives "auto2" and type 0 gives "save1".
		int type = Integer.parseInt(((String[]) items.elementAt(pendingIndex))[0]);

		String info = "dev=" + gameState.deviceId + "\nver107\nerr=" + gameState.saveData.texts[6] + "\n";
		if (type == -1) info += "system";
		else if (type == -2) info += "all";
		else if (type / 10 == 1) info += "auto" + ((type % 10) + 1); else info += "save"
				+ ((type % 10) + 1);

		// header: magic "save0" followed by the format version
		ByteBuilder bos = new ByteBuilder();
		StreamUtils.writeByte(bos, (byte) 's');
		StreamUtils.writeByte(bos, (byte) 'a');
		StreamUtils.writeByte(bos, (byte) 'v');
		StreamUtils.writeByte(bos, (byte) 'e');
		StreamUtils.writeByte(bos, (byte) '0');
		StreamUtils.writeByte(bos, (byte) 2);

		// A single slot is written as a type byte followed by one length-prefixed record. If
		// reading fails, the reason is added to the info text and the code falls back to sending
		// all records.
		if (type >= 0) {
			boolean interrupted = (type / 10) == 1;
			int idx = type % 10;
			try {
				byte[] b = RecordStore.readRecord(0, (interrupted ? 3 : 1) + idx);
				StreamUtils.writeByte(bos, (byte) type);
				StreamUtils.writeBytes(bos, b, true);
			} catch (Exception errread) {
				info += "\nfailed-read[" + errread.toString() + "]";
				type = -1;
			}
		}

		if (type == -1) {
			StreamUtils.writeByte(bos, (byte) type);
			RecordStore store = RecordStore.forSlot(0);
			for (int i = 0, slots = store.nextIndex(); i < slots; i++) {
				byte[] b = store.read(i);
				StreamUtils.writeBytes(bos, b, true);
			}
		}

		if (type == -2) {
			StreamUtils.writeByte(bos, (byte) type);
			byte[] b0 = null;
			StreamUtils.writeBytes(bos, b0, true);
			byte[] b1 = null;
			StreamUtils.writeBytes(bos, b1, true);
		}

		// The info text is always the first chunk. The payload follows in chunks named "save" and
		// numbered from 0, e.g. 120000 bytes give save 0 to 2 and totalChunks 4.
		chunks = new Vector();
		chunks.add(new Object[] { info.getBytes(), "info", "" + 0 });
		for (int pos = 0, num = 0, len = CHUNK_SIZE; pos < bos.size(); pos += len, num++) {
			// Each piece is full size except a shorter last one.
			if (bos.size() - pos > CHUNK_SIZE) len = CHUNK_SIZE; else len = bos.size() - pos;
			chunks.add(new Object[] { bos.slice(pos, len), "save", "" + num });
		}
		totalChunks = chunks.size();
	}

	/**
	 * Written by the worker and read by update only after `worker` is null.
	 */
	private boolean transferOk;

	/**
	 * 0 is the menu, 1 the upload and 2 the download. It also indexes bgmTable.
	 */
	private int state;
	private int tickCount;
	private int selected;
	private String errorInfo;
	private Vector items;
	private String timestamp;
	private volatile Thread worker;
	/**
	 * Row index remembered when the transfer was confirmed, so prepareChunks does not depend on
	 * later changes to `selected`.
	 */
	private int pendingIndex;
	/**
	 * The piece size in both directions, 51200 bytes.
	 */
	private static final int CHUNK_SIZE = 50 * 1024;
	/**
	 * Holds Object[] entries while uploading and int[] {pos, len} entries while downloading. Null
	 * means the queue must be rebuilt.
	 */
	private Vector chunks;
	private int totalChunks;
	private byte[] receivedData;

	/**
	 * Key in the upper 16 bits, so row indices can be added in the low bits.
	 */
	private static final int PROPERTY_SELECTED = 0x20000;

	/**
	 * One pair of Game.bgmIds indices per state.
	 */
	private static final int[][] bgmTable = { { 0, 3 }, { 0, 0 }, { 0, 0 } };
}
