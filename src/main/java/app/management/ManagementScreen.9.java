package app.management;

import frame.Frames;
import ralrarex.android.resource.Localizer;
import ralrarex.android.ui.Graphics;
import ralrarex.android.widget.TouchParams;

public final class ManagementScreen extends GameScreen
{
	private int animationTick;
	private int cursor;

	private static boolean[] flagTable;
	private static int[] colorTable;
	private static String[][] optionChoices;
	private static String[] optionLabels;

	private void drawHeader(Graphics g)
	{
        drawItems(g, 1, true);
	}

	private void drawOptions(Graphics g)
	{
		int[] x = drawBox(g, 210, 186, "\u8bbe\u7f6e", 4, 4, 39, 4);

		int h = 36;

		int leftX = x[7] + 10;
        int topY = x[4] + 10;
        int leftSplitX = leftX + 65;
        int rightSplitX = x[5] - 15;

		// The loop variable shadows the field, so this.cursor is the selected row and cursor is
		// the row being drawn; each row sits 24 pixels below the previous one.
		for (int cursor = 0; cursor < optionLabels.length; cursor++, topY += 24)
		{
			// h is the width of the highlight behind the row label
			h = (cursor == 2 || cursor == 3) ? 54 : (cursor == 4 ? 48 : 36);

			if (this.cursor == cursor)
			{
				g.setRgb(159, 189, 255);
				if (Localizer.isJapanese())
				{
					h += 2;
					g.fillRect(leftX - 1, topY - 1, h, 14F);
				}
				else
				{
					g.fillRect(leftX - 1, topY - 1, 56F, 14F);
				}
			}

			int labelRight = leftX + 30;
			Frames.drawFrame(g, 6, -120, topY - 6, labelRight + 120, 24, 131072 | cursor);
			g.setRgb(30, 30, 30);
			g.drawString(optionLabels[cursor], (float) leftX, (float) topY);

			// With flagTable set the stored 0/1 is inverted for display, so a stored 0 marks
			// choice 1 and a stored 1 marks choice 0.
			int spt = getStat(colorTable[cursor], 0);
			if (flagTable[cursor])
			{
				spt = (spt + 1) % 2;
			}

            // Rows 2 and 3 show the stored number with frames on both sides instead of a pair of
            // choices.
            if (cursor == 2 || cursor == 3)
			{
				g.setColor(Graphics.rgb(30, 30, 30));
				g.drawNumber((long) spt, (float) (leftSplitX - 12), (float) topY);
				Frames.drawFrame(g, 21, labelRight, topY - 6, leftSplitX + 20 - labelRight, 24, 131072 | cursor, new TouchParams().tag(0x10010));
				Frames.drawFrame(g, 20, rightSplitX - 20, topY - 6, 240, 24, 131072 | cursor, new TouchParams().tag(0x10012));

                int j = colorTable[cursor];
				TouchParams mp = new TouchParams();
				mp.bounds = new int[]{leftSplitX + 25, 0, rightSplitX - leftSplitX - 50, 0, 6, 0};
				mp.flags = 0;
				mp.flags = 4;
				Frames.drawFrame(g, 19, leftSplitX + 25, topY - 6, rightSplitX - leftSplitX - 50, 24, j, mp.tag(131072 | cursor));
            }
			else
			{
				for (int i = 0; i < optionChoices[cursor].length; i++)
				{
					int[] x2 = GameData.columnSpan(leftSplitX, rightSplitX, 2, i, 2);
                    boolean flag = false;
                    
                    if (cursor == 4)
					{
                        // Row 4 marks choice 0 only for a stored -1; any other value, whatever it
                        // is, marks choice 1.
                        if (i == 0 && spt == -1)
						{
                            flag = true;
                        }

                        if (i == 1 && spt != -1)
						{
                            flag = true;
                        }
                    }
					else if (spt == i)
					{
                        flag = true;
                    }

                    if (flag)
					{
						g.setRgb(159, 189, 255);
						g.fillRect((x2[0] + (x2[1] - x2[0]) / 2) - 26 - 1, topY - 1, 54F, 14F);
                    }

                    g.setRgb(30, 30, 30);
					// While record.flags[11] is 0, choice 0 of row 1 is drawn grey and gets no
					// touch frame below.
					if (cursor == 1 && i == 0 && GameData.record.flags[11] == 0)
					{
						g.setRgb(128, 128, 128);
                    }

                    g.drawAligned(optionChoices[cursor][i], x2[0] + (x2[1] - x2[0]) / 2, topY, 2);

                    if (cursor == 1 && i == 0 && GameData.record.flags[11] == 0)
					{
                        continue;
                    }

                    int val = 0;
					if (cursor == 4)
					{
                        if (i == 0)
						{
                            val = -1;
                        }
						else
						{
							val = GameApp.orientation();
                        }
                    }
					else if (flagTable[cursor])
					{
                        // This is the inverse of the display flip above, so tapping a choice
                        // stores the value that later displays as that same choice.
                        val = (i + 1) % 2;
                    }
					else
					{
						val = i;
                    }

                    if (i == 0)
					{
						// The first choice's frame reaches back to labelRight, so a tap beside the
						// label picks choice 0.
						Frames.drawFrame(g, 6, labelRight, topY - 6, x2[1] + 2 - labelRight, 24, settingTag(colorTable[cursor], val), new TouchParams().tag(131072 | cursor));
                    }
					else
					{
						Frames.drawFrame(g, 6, x2[0] - 2, topY - 6, 240, 24, settingTag(colorTable[cursor], val), new TouchParams().tag(131072 | cursor));
                    }
                }

                // (animationTick % 20) / 5 cycles 0 to 3 and repeats every 20 ticks; tick 27 gives
                // 7 / 5 = 1.
                GameData.icons.drawArrow(g, leftSplitX - 7 - (animationTick % 20) / 5, topY + 4, 5, 3);
                GameData.icons.drawArrow(g, rightSplitX + (animationTick % 20) / 5, topY + 4, 5, 1);
            }
        }

        // Help text follows the selected row, since the loop variable is out of scope here.
        int textY = x[6] + 4;
		if (cursor == 0)
		{
			g.setColor(Graphics.rgb(30, 30, 30));
			g.drawAligned("\u901f\u5ea6\u4f18\u5148\u4f1a\u964d\u4f4e\u663e\u793a\u6548\u679c", x[7] + 15, textY, 17);
			textY += 18;
			g.drawAligned("\u663e\u793a\u964d\u4f4e", x[7] + 15, textY, 17);
		}
		else if (cursor == 1)
		{
			g.setColor(Graphics.rgb(30, 30, 30));
			g.drawAligned("\u66f4\u6539\u6e38\u620f\u901f\u5ea6", x[7] + 15, textY, 17);
			g.setColor(Graphics.rgb(200, 0, 0));
			textY += 18;
			g.drawString("\u901a\u5173\u540e\u53ef\u8bbe\u7f6e\u6e38\u620f\u901f\u5ea6", (float) (x[7] + 15), (float) textY);
		}
		else if (cursor == 2 || cursor == 3)
		{
			g.setColor(Graphics.rgb(30, 30, 30));
			g.drawAligned("\u6e38\u620f\u97f3\u91cf", x[7] + 15, textY, 17);
			textY += 18;
			g.drawAligned("\u8bbe\u5b9a", x[7] + 15, textY, 17);
		}
		else if (cursor == 4)
		{
			g.setColor(Graphics.rgb(30, 30, 30));
			g.drawAligned("\u6839\u636e\u624b\u673a\u65b9\u5411", x[7] + 15, textY, 17);
			textY += 18;
			g.drawAligned("\u753b\u9762\u81ea\u52a8\u65cb\u8f6c", x[7] + 15, textY, 17);
		}
	}
}
