/*
 * Runs the game's ending sequence one frame at a time. Each updateEnding call first empties the
 * per-frame text and image slot lists with reset, then advances a phase/step state machine held in
 * state and refills those lists. The phases run in order: cast cards, a logo screen, a staff roll
 * paced by the music position, closing lines, a final image, and then a restart to scene 1. Timers
 * count down by 25 on each call, and most transitions also wait for the mask fade to finish. start
 * must run first so that font is set before any line is centred.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

import android.content.Context;
import android.view.WindowManager;

public class Ending {

	// [0] = phase, [1] = step within the phase, [2] = page index
	public int[] state;

	/**
	 * Vertical steps for the staff roll: each entry advances 18, a '2' entry adds 16 more and a
	 * '3' entry pulls back 6. calcStaffHeight repeats these values as literals, so both places
	 * must change together.
	 */
	private static final float LINE_SPACING1 = 18.0F;
	private static final float LINE_SPACING2 = 16.0F;
	private static final float LINE_SPACING3 = 6.0F;
	/**
	 * Lines whose control code is '1' use this colour; every other code uses white.
	 */
	private static final SLColor blueColor = new SLColor(0, 152, 212);
	private static final SLColor whiteColor = new SLColor(255, 255, 255);

	/**
	 * The index lines up with images and imagePositions.
	 */
	private static final String[] imageNames = {
		"DQ1_dragon.png",
		"DQ1_rogo.png",
		"DQ1_kira.png",
		"DQ1_sub_jp.png",
		"DQ1_R.png",
	};

	public SLImage[] images = new SLImage[imageNames.length];
	/**
	 * These are offsets; the drawing code adds 20 to x and startY to y.
	 */
	private static final SLVec2[] imagePositions = {
		new SLVec2(0.0f, 0.0f),
		new SLVec2(19.0f, 37.0f),
		new SLVec2(0.0f, 0.0f),
		new SLVec2(163.0f, 27.0f),
		new SLVec2(480.0f, 155.0f),
	};

	/**
	 * There are ten image slots. addImage fills the first free one and drops the image when all
	 * are taken.
	 */
	public SLImage[] extraImages = new SLImage[10];
	public SLVec2[] extraPos = new SLVec2[10];
	public SLVec2[] extraScale = new SLVec2[10];
	public boolean[] extraUsed = new boolean[10];
	/**
	 * There are a hundred text slots. Each slot keeps a reference to the caller's char array plus
	 * an offset and length, not a copy.
	 */
	public char[][] texts = new char[100][];
	public int[] textOffset = new int[100];
	public int[] textLength = new int[100];
	public SLVec2[] textPos = new SLVec2[100];
	public int[] textColor = new int[100];
	public boolean[] textUsed = new boolean[100];
	public SLFont font;

	/**
	 * Lowered by 25 on every update and clamped at 0, so a value of 3000 lasts 120 updates.
	 */
	public int timer;
	public float scrollPos;
	/**
	 * The distance the roll travels over the whole song: the staff height plus the screen height.
	 */
	private float scrollDist;
	private int minX;
	/**
	 * Only ever increases, so the roll never moves backwards if the sound position steps back.
	 */
	private float scrollRatio;
	public int frameCount;
	private long startTime;
	private long introStartTime;
	private long frameStartTime;
	private int endTime;

	/**
	 * Every vector is allocated once here so that reset and the add methods can call set without
	 * allocating. reset needs these to exist.
	 */
	public Ending() {
		state = new int[3];
		for (int i = 0; i < extraPos.length; i++) {
			extraPos[i] = new SLVec2();
			extraScale[i] = new SLVec2();
		}
		for (int i = 0; i < textPos.length; i++) {
			textPos[i] = new SLVec2();
		}
		reset();
	}

	/**
	 * Skips the first character, which is the control code, and centres the rest.
	 */
	private int centerX(String str, SLFont font) {
		char[] chars = str.toCharArray();
		return centerX(chars, 1, str.length() - 1, font);
	}

	/**
	 * Centres on x = 160. For example, a run 100 wide gives 160 - 50 = 110. The measured run
	 * always starts at index 1, which matches every caller here because they all pass offset 1.
	 */
	private int centerX(char[] chars, int offset, int len, SLFont font) {
		float centerWidth = 160;
		return (int) (centerWidth - SLFunc.measureChars(chars, 1, len, font) / 2.0F);
	}

	/**
	 * Example: for entries "1A", "2B" and "3C" the height is 18 + (18+16) + (18-6) = 64.
	 */
	private int calcStaffHeight() {
		int height = 0;
		for (int i = 0; i < Staff.staffEntries.length; i++) {
			height += 18;
			if (Staff.staffEntries[i].charAt(0) == '2') {
				height += 16;
			} else if (Staff.staffEntries[i].charAt(0) == '3') {
				height -= 6;
			}
		}
		return height;
	}

	/**
	 * Puts the machine back at phase 0, step 0, page 0, and takes the font from the first message
	 * window.
	 */
	public void start() {
		state[0] = 0;
		state[1] = 0;
		state[2] = 0;
		Window.setBackgroundColor(0, 0, 0);
		Window.setClipRect(0, 0, 240, 240);
		APP.getMask().setEnabled(true);
		font = APP.getMessage().windows[0].getFont();
	}

	public void addImage(SLImage image, int x, int y, float scaleX, float scaleY) {
		for (int i = 0; i < 10; i++) {
			if (!extraUsed[i]) {
				extraImages[i] = image;
				extraPos[i].set((float) x, (float) y);
				extraScale[i].set(scaleX, scaleY);
				extraUsed[i] = true;
				return;
			}
		}
	}

	/**
	 * Needs a non-empty string, because chars[0] is read as the control code. The remaining text
	 * is centred horizontally.
	 */
	public void addLine(String str, float y) {
		char[] chars = str.toCharArray();
		char ctrlCode = chars[0];
		addText(chars, 1, str.length() - 1, ctrlCode, centerX(chars, 1, str.length() - 1, font), y);
	}

	/**
	 * The same as addLine, but at a caller-given x. The closing lines use this so they share one
	 * left edge.
	 */
	public void addLineWithColor(String str, int x, float y) {
		char[] chars = str.toCharArray();
		char ctrlCode = chars[0];
		addText(chars, 1, str.length() - 1, ctrlCode, x, y);
	}

	public void addText(char[] chars, int offset, int len, char ctrlCode, int x, float y) {
		SLColor color;
		if (ctrlCode == '1') {
			color = blueColor;
		} else {
			color = whiteColor;
		}
		addTextColor(chars, offset, len, x, y, color);
	}

	/**
	 * Fills the first free slot; a hundred-and-first entry in the same frame is dropped.
	 */
	public void addTextEntry(char[] chars, int offset, int len, float x, float y, int color) {
		for (int i = 0; i < 100; i++) {
			if (!textUsed[i]) {
				texts[i] = chars;
				textOffset[i] = offset;
				textLength[i] = len;
				textPos[i].set(x, y);
				textColor[i] = color;
				textUsed[i] = true;
				return;
			}
		}
	}

	/**
	 * Replaces a leading full-width '＠' with '©' in the caller's array itself, then shifts x right
	 * by 1.
	 */
	public void addTextColor(char[] chars, int offset, int len, int x, float y, SLColor color) {
		if (len > 0 && chars[offset] == '＠') {
			chars[offset] = '©';
		}
		addTextEntry(chars, offset, len, ((float) (x + 1)), y, color.argb);
	}

	public void updateEnding() {
		// The base y for the logo images: half the screen height plus 60, or plus 80 when marginY
		// is non-zero.
		int startY = (int) (APP.getVariable().screenHeight / 2.0F);
		if (APP.getVariable().marginY == 0.0F) {
			startY += 60;
		} else {
			startY += 80;
		}

		// Every frame starts empty, so each step must re-add everything it wants shown.
		reset();
		timer -= 25;

		if (timer < 0) {
			timer = 0;
		}

		if (APP.getSubTouchPanel().isPressed()) {
			APP.resetQueues();
		}

		if (state[0] == 0) {
			if (state[1] == 0) {
				// Keeps the screen on during the ending. The window flag is set through
				// PostRunnable on the Game context.
				System.gc();
				Context ctx = SLFunc.getContext();
				if (ctx instanceof Game) {
					final Game game = (Game) ctx;
					game.PostRunnable(new Runnable() {
						@Override
						public void run() {
							game.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					});
				}
				GameSys.setState(-500);
				APP.getMask().fade(-500, 0, false);
				state[1] = 10;
				timer = 3000;
			} else if (state[1] == 10) {
				addLine(APP.getGameDataAlt().castLines[state[2]][0], APP.getVariable().screenHeight / 2.0F - 12.0F);
				addLine(APP.getGameDataAlt().castLines[state[2]][1], APP.getVariable().screenHeight / 2.0F + 24.0F);
				// Needs both conditions: the fade-in has finished and the 3000 countdown has run
				// out.
				if (APP.getMask().finished && timer == 0) {
					Window.setBackgroundColor(0, 0, 0);
					Window.setClipRect(0, 0, 240, 240);
					state[1] = 20;
					APP.getMask().fade(500, 0, true);
				}
			} else if (state[1] == 20 && APP.isFading()) {
				addLine(APP.getGameDataAlt().castLines[state[2]][0], APP.getVariable().screenHeight / 2.0F - 12.0F);
				addLine(APP.getGameDataAlt().castLines[state[2]][1], APP.getVariable().screenHeight / 2.0F + 24.0F);
			} else if (state[1] == 20 && APP.isFading() == false) {
				// The cast phase starts at page 1, because page 0 was the card shown in this
				// phase.
				state[0] = 0xa;
				state[1] = 0;
				state[2] = 1;
			}
		} else if (state[0] == 0xa) {
			if (state[1] == 0) {
				Window.setBackgroundColor(0, 0, 0);
				Window.setClipRect(0, 0, 240, 240);
				drawCast();
				state[1] = 5;
				timer = 3500;
				APP.getMask().fade(-500, 0, true);
			} else if (state[1] == 5 && APP.isFading()) {
				drawCast();
			} else if (state[1] == 5 && APP.isFading() == false) {
				drawCast();
				timer = 3000;
				System.gc();
				state[1] = 10;
			} else if (state[1] == 10 && timer != 0) {
				drawCast();
			} else if (state[1] == 10 && timer == 0) {
				Window.setBackgroundColor(0, 0, 0);
				Window.setClipRect(0, 0, 240, 240);
				state[1] = 20;
				drawCast();
				APP.getMask().fade(500, 0, true);
			} else if (state[1] == 20 && APP.isFading()) {
				drawCast();
			} else if (state[1] == 20 && APP.isFading() == false) {
				if (state[2] >= 3) {
					state[0] = 0x14;
					state[1] = 0;
					state[2] = 0;
				} else {
					++state[2];
					state[1] = 0;
				}
			}
		} else if (state[0] == 0x14) {
			if (state[1] == 0) {
				// Loads all five images, even though only indices 0, 1, 3 and 4 are placed below.
				for (int i = 0; i < 5; i++) {
					images[i] = SLImage.loadWithFlags(APP.getResData().open(imageNames[i]), 4);
					images[i].setNearestMag(false);
				}
				if (images[1] != null) {

				}
				GameSys.setState(-500);
				APP.getMask().fade(-500, 0, true);
				state[1] = 20;
			} else if (state[1] == 20) {
				addImage(images[0], (int) (imagePositions[0].x + 20.0F), (int) (imagePositions[0].y + startY), 0.55F, 0.55F);
				addImage(images[1], (int) (imagePositions[1].x + 20.0F), (int) (imagePositions[1].y + startY), 0.55F, 0.55F);
				addImage(images[4], (int) (imagePositions[4].x + 20.0F), (int) (imagePositions[4].y + startY), 0.55F, 0.55F);
				addImage(images[3], (int) (imagePositions[3].x + 20.0F), (int) (imagePositions[3].y + startY), 0.55F, 0.55F);
				if (APP.getMask().finished) {
					System.gc();
					timer = 4500;
					state[1] = 30;
				}
			} else if (state[1] == 30 && timer != 0) {
				addImage(images[0], (int) (imagePositions[0].x + 20.0F), (int) (imagePositions[0].y + startY), 0.55F, 0.55F);
				addImage(images[1], (int) (imagePositions[1].x + 20.0F), (int) (imagePositions[1].y + startY), 0.55F, 0.55F);
				addImage(images[4], (int) (imagePositions[4].x + 20.0F), (int) (imagePositions[4].y + startY), 0.55F, 0.55F);
				addImage(images[3], (int) (imagePositions[3].x + 20.0F), (int) (imagePositions[3].y + startY), 0.55F, 0.55F);
			} else if (state[1] == 30 && timer == 0) {
				GameSys.setState(500);
				APP.getMask().fade(500, 0, true);
				state[1] = 40;
				addImage(images[0], (int) (imagePositions[0].x + 20.0F), (int) (imagePositions[0].y + startY), 0.55F, 0.55F);
				addImage(images[1], (int) (imagePositions[1].x + 20.0F), (int) (imagePositions[1].y + startY), 0.55F, 0.55F);
				addImage(images[4], (int) (imagePositions[4].x + 20.0F), (int) (imagePositions[4].y + startY), 0.55F, 0.55F);
				addImage(images[3], (int) (imagePositions[3].x + 20.0F), (int) (imagePositions[3].y + startY), 0.55F, 0.55F);
			} else if (state[1] == 40) {
				// Once the fade-out ends, frees the logos and sets up the staff roll: start at the
				// bottom of the screen, and take startTime from the position of sound 25.
				if (APP.isFading() == false) {
					for (int i = 0; i < 5; i++) {
						if (images[i] != null) {
							SLFunc.discard(images[i]);
							images[i] = null;
						}
					}
					Window.setBackgroundColor(0, 0, 0);
					Window.setClipRect(0, 0, 240, 240);
					GameSys.resetState();
					state[0] = 0x1e;
					state[1] = 0x104;
					scrollPos = APP.getVariable().screenHeight;
					frameCount = 0;
					APP.getMask().overlay.hide();
					// With ratio 1 the first line has moved up by the full staff height plus one
					// screen, which takes the whole roll off the top.
					scrollDist = ((float) calcStaffHeight() + APP.getVariable().screenHeight);
					endTime = 146000;
					startTime = APP.getSound().getPosition(25);
					frameStartTime = SLFunc.getTime();
					introStartTime = frameStartTime;
					scrollRatio = 0.0f;
				} else {
					addImage(images[0], (int) (imagePositions[0].x + 20.0F), (int) (imagePositions[0].y + startY), 0.55F, 0.55F);
					addImage(images[1], (int) (imagePositions[1].x + 20.0F), (int) (imagePositions[1].y + startY), 0.55F, 0.55F);
					addImage(images[4], (int) (imagePositions[4].x + 20.0F), (int) (imagePositions[4].y + startY), 0.55F, 0.55F);
					addImage(images[3], (int) (imagePositions[3].x + 20.0F), (int) (imagePositions[3].y + startY), 0.55F, 0.55F);
				}
			}
		} else if (state[0] == 0x1e) {
			// scroll progress follows the music position; the last 15 seconds are left for the end
			float ratio = (float) (APP.getSound().getPosition(25) - startTime) / ((endTime - startTime) - 15000L);
			if (scrollRatio < ratio) {
				scrollRatio = ratio;
			}

			float pos = scrollPos - scrollDist * scrollRatio;
			// '2' and '3' entries only adjust spacing and are not drawn. Other entries are added
			// only when their y lies between -20 and the screen height.
			for (int i = 0; i < Staff.staffEntries.length; i++) {
				if (Staff.staffEntries[i].charAt(0) == '2') {
					pos += LINE_SPACING2;
				} else if (Staff.staffEntries[i].charAt(0) == '3') {
					pos -= LINE_SPACING3;
				} else {
					if (pos > -20.0F && pos < APP.getVariable().screenHeight) {
						addLine(Staff.staffEntries[i], pos);
					}
				}
				pos += LINE_SPACING1;
			}

			// After the loop, pos is one step below the last entry. Once that is above -20, the
			// roll is finished.
			if (pos < -20.0F) {
				state[0] = 0x28;
				state[1] = 0;
			} else {
				frameCount++;
				if ((frameCount & 1) == 1) {

				}
			}
		} else if (state[0] == 0x28) {
			if (state[1] == 0) {
				Window.setBackgroundColor(0, 0, 0);
				Window.setClipRect(0, 0, 240, 240);
				// Finds the smallest centred x among the lines from index 2 up to the first null.
				// This lets the block be left-aligned at the start of its widest line.
				minX = 320;
				for (int i = 2; APP.getGameDataAlt().closingLines[state[2]][i] != null; i++) {
					Window.setBackgroundColor(255, 255, 255);
					int x = centerX(APP.getGameDataAlt().closingLines[state[2]][i], font);
					if (x < minX) {
						minX = x;
					}
				}
				GameSys.setState(-500);
				APP.getMask().fade(-500, 0, true);
				state[1] = 10;
				timer = 4500;
			} else if (state[1] == 10) {
				addLine(APP.getGameDataAlt().closingLines[state[2]][0], APP.getVariable().screenHeight / 2.0F - 54.0F);
				addLine(APP.getGameDataAlt().closingLines[state[2]][1], APP.getVariable().screenHeight / 2.0F - 72.0F);
				for (int i = 2; APP.getGameDataAlt().closingLines[state[2]][i] != null; i++) {
					Window.setBackgroundColor(255, 255, 255);
					// Row i goes at half height - 76 + 20i, so row 2 sits at half height - 36.
					addLineWithColor(APP.getGameDataAlt().closingLines[state[2]][i], minX, (int) (APP.getVariable().screenHeight / 2.0F - 76.0F + i * 20));
				}
				if (APP.getMask().finished && timer == 0) {
					APP.getMask().fade(500, 0, true);
					GameSys.setState(500);
					state[1] = 20;
				}
			} else if (state[1] == 20) {
				addLine(APP.getGameDataAlt().closingLines[state[2]][0], APP.getVariable().screenHeight / 2.0F - 54.0F);
				addLine(APP.getGameDataAlt().closingLines[state[2]][1], APP.getVariable().screenHeight / 2.0F - 72.0F);
				for (int i = 2; APP.getGameDataAlt().closingLines[state[2]][i] != null; i++) {
					Window.setBackgroundColor(255, 255, 255);
					addLineWithColor(APP.getGameDataAlt().closingLines[state[2]][i], minX, (int) (APP.getVariable().screenHeight / 2.0F - 76.0F + i * 20));
				}
				if (state[1] == 20 && APP.getMask().finished) {
					addLine(APP.getGameDataAlt().closingLines[state[2]][0], APP.getVariable().screenHeight / 2.0F - 54.0F);
					addLine(APP.getGameDataAlt().closingLines[state[2]][1], APP.getVariable().screenHeight / 2.0F - 72.0F);
					for (int i = 2; APP.getGameDataAlt().closingLines[state[2]][i] != null; i++) {
						Window.setBackgroundColor(255, 255, 255);
						addLineWithColor(APP.getGameDataAlt().closingLines[state[2]][i], minX, (int) (APP.getVariable().screenHeight / 2.0F - 76.0F + i * 20));
					}

					// Leaves for the final-image phase. It clears the window first so that phase
					// starts from a black background.
					if (state[2] >= 0) {
						Window.setBackgroundColor(0, 0, 0);
						Window.setClipRect(0, 0, 240, 240);
						state[0] = 0x32;
						state[1] = 0;
					} else {
						++state[2];
						state[1] = 0;
					}
				}
			}
		} else if (state[0] == 0x32) {
			if (state[1] == 0) {
				// The end image is centred on x = 160 and fades in slowly at -3000. A timer of
				// 29500 lasts 1180 updates, and a tap ends it sooner once the fade has finished.
				images[0] = SLImage.loadWithFlags(APP.getResData().open("the_end.png"), 4);
				GameSys.setState(-3000);
				APP.getMask().fade(-3000, 0, true);
				state[1] = 10;
				addImage(images[0], (int) (160 - images[0].getWidth() / 2), (int) (APP.getVariable().screenHeight / 2.0F - images[0].getHeight() / 2), 1.0f, 1.0f);
				timer = 29500;
			} else if (state[1] == 10) {
				addImage(images[0], (int) (160 - images[0].getWidth() / 2), (int) (APP.getVariable().screenHeight / 2.0F - images[0].getHeight() / 2), 1.0f, 1.0f);
				if (APP.getMask().finished && (timer == 0 || APP.getTouchPanel().isTapped())) {
					GameSys.setState(500);
					APP.getMask().fade(500, 0, true);
					state[1] = 0x1e;
				}
			} else if (state[1] == 0x1e) {
				if (APP.isFading() == false) {
					state[0] = 0x3e7;
					state[1] = 0;
					state[2] = 0;
				} else {
					addImage(images[0], (int) (160 - images[0].getWidth() / 2), (int) (APP.getVariable().screenHeight / 2.0F - images[0].getHeight() / 2), 1.0f, 1.0f);
				}
			}
		} else if (state[0] == 0x3e7) {
			if (images[0] != null) {
				SLFunc.discard(images[0]);
				images[0] = null;
			}
			APP.getSound().release();
			Context ctx = SLFunc.getContext();
			if (ctx instanceof Game) {
				final Game game = (Game) ctx;
				game.PostRunnable(new Runnable() {
					@Override
					public void run() {
						game.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
			}
			APP.restartToScene(1);
		}

		// Runs on every call, whatever the phase, so fades keep advancing.
		APP.getMask().update();
	}

	/**
	 * Empties all slots, so anything added before this call is gone.
	 */
	public void reset() {
		for (int i = 0; i < 10; i++) {
			extraImages[i] = null;
			extraPos[i].set(0.0F, 0.0F);
			extraScale[i].set(1.0F, 1.0F);
			extraUsed[i] = false;
		}
		for (int i = 0; i < 100; i++) {
			texts[i] = null;
			textPos[i].set(0.0F, 0.0F);
			textColor[i] = 0;
			textUsed[i] = false;
		}
	}

	/**
	 * Pages 2 and up show two lines; earlier pages show four lines, stacked above the middle of
	 * the screen.
	 */
	public void drawCast() {
		if (state[2] >= 2) {
			addLine(APP.getGameDataAlt().castLines[state[2]][0], APP.getVariable().screenHeight / 2.0F - 24.0F);
			addLine(APP.getGameDataAlt().castLines[state[2]][1], APP.getVariable().screenHeight / 2.0F + 6.0F);
		} else {
			addLine(APP.getGameDataAlt().castLines[state[2]][0], APP.getVariable().screenHeight / 2.0F - 56.0F);
			addLine(APP.getGameDataAlt().castLines[state[2]][1], APP.getVariable().screenHeight / 2.0F - 40.0F);
			addLine(APP.getGameDataAlt().castLines[state[2]][2], APP.getVariable().screenHeight / 2.0F - 24.0F);
			addLine(APP.getGameDataAlt().castLines[state[2]][3], APP.getVariable().screenHeight / 2.0F + 6.0F);
		}
	}
}
