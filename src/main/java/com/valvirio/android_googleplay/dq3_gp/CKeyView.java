/*
 * Virtual direction pad built from a base image, four arrow sprites, a stick and a flash sprite.
 * Each frame, update() reads the touch position from the shared SLTouchPanel and measures its
 * offset from the pad or from the drag origin. It turns that offset into a direction, holding a
 * direction near the diagonals, then sets arrow frames and alpha and moves the stick.
 * getDirectionBits() reports the result as a bit mask. isPointInside() widens the hit area and can
 * start a drag from outside it, and resetDrag() runs on each new touch to restart this state.
 */
package com.valvirio.android_googleplay.dq3_gp;

class CKeyView extends SLView {

    /**
     * Divided by the screen scale in isPointInside, MIN_SCREEN_SIZE and MIN_TOUCH_RANGE bound the
     * hit radius; MIN_TOUCH_RANGE also keeps the stick that far inside the range in update.
     */
    static final float MIN_SCREEN_SIZE = 150.0f;
	static final float MIN_TOUCH_RANGE = 70.0f;
	static final float MAX_KEY_FACTOR = 1.3f;
	static final float MIN_KEY_FACTOR = 1.0f;
	static final float COLOR_FACTOR = 0.8f;
	/**
	 * Times scale.x, this is the dead-zone radius every drag starts with in resetDrag.
	 */
	static final float BASE_DRAG_RANGE = 75.0f;

    /**
     * -1 none, 0 up, 1 down, 2 left, 3 right, 4 centre pressed, as mapped to arrow parts and bits
     * below.
     */
    private int direction;
	private boolean active;

	private float dragRadius;

	private long startTime;

	/**
	 * 0 normal, 1 while touchTime is under 100 (getDirectionBits returns 0), 2 while dragging with
	 * a remembered lastDirection.
	 */
	private int mode;
	private int lastDirection;

	private float range;

	private SLFrameCtrl frameCtrl = null;

	static final int KEY_BASE            = 0;

	static final int KEY_UP              = 1;
	static final int KEY_DOWN            = 2;
	static final int KEY_LEFT            = 3;
	static final int KEY_RIGHT           = 4;

	static final int KEY_STICK           = 5;
	static final int KEY_FLASH           = 6;

	public static final int PARTS_COUNT  = 7;

	private SLImageView[] views = new SLImageView[PARTS_COUNT];
	private SLTouchPanel touchPanel;

	private SLVec2 touchPos = new SLVec2();
	/**
	 * anchors[0] is the point the next slide movement is measured from; it follows the finger in
	 * update.
	 */
	private SLVec2[] anchors = SLVec2.createArray(2);
	private boolean sliding;
	/**
	 * START until isPointInside sees the touch, INNER when it began inside the range, DRAGGING
	 * when it began outside and set touchOrigin.
	 */
	private int state = 0;
	private SLVec2 touchOrigin = new SLVec2();
	private static final int KEYSTATE_START    = 0;
	private static final int KEYSTATE_INNER    = 1;
	private static final int KEYSTATE_DRAGGING = 2;

	public CKeyView(SLImage[] res, SLTouchPanel touchPanel) {

        this.touchPanel = touchPanel;

		// Distance of each arrow from the centre; for example a 200-high base and a 100-high
		// two-frame arrow image give (200 + 80 - 50) / 2 = 115.
		float ladderPos = (res[0].getHeight() + 80 - res[1].getHeight() / 2) / 2;

		SLVec2 keySprSize = new SLVec2();
		keySprSize.x = res[1].getWidth();
		keySprSize.y = res[1].getHeight() / 2;

		for (int i = 0; i < PARTS_COUNT; ++i) {
			SLImageView view = null;
			switch (i) {
            case KEY_BASE:
                view = new SLImageView(res[0]);
                break;
            case KEY_UP:
            case KEY_DOWN:
            case KEY_LEFT:
            case KEY_RIGHT:
                view = new SLImageView(res[1]);
                // Arrow, stick and flash images are split by setGrid(1, 2, 0) into two frames;
                // update sets frame 1 on the chosen arrow and the stick, updateViews on the flash.
                view.setGrid(1, 2, 0);
                break;
            case KEY_STICK:
            case KEY_FLASH:
                view = new SLImageView(res[2]);
                view.setGrid(1, 2, 0);
                break;
            default:
                continue;
			}

			switch (i) {
			case KEY_UP:
				view.setPosition(0.0f,  -ladderPos);
				break;
			case KEY_DOWN:
				view.setPosition(0.0f, ladderPos);
				// One arrow image serves all four positions, turned by its rotation.
				view.setRotation(180.0f);
				break;
			case KEY_LEFT:
				view.setPosition(-ladderPos, 0);
				view.setRotation(270.0f);
				break;
			case KEY_RIGHT:
				view.setPosition(ladderPos, 0);
				view.setRotation(90.0f);
				break;
			}

			view.resetAlign();
			views[i] = view;
			addChild(view);
		}
		frameCtrl = new SLFrameCtrl();

		active = false;

		// The hit range defaults to half the base width; isPointInside multiplies it by scale.x.
		setRange(views[0].getSize().x / 2);

		resetAlign();

		setTouchEnabled(true);

		// Anchors, directions and the dead zone must be set before update computes the first
		// direction.
		resetDrag();
		update();
	}

	@Override
	public boolean isDrawable() {
		// While inactive the pad is always drawable; while active only when the pulse animation
		// frame has changed.
		if (!active)
			return true;

		return frameCtrl.isChanged();
	}

	@Override
	public boolean canDraw() {
		// The frame is advanced before updateViews so the pulse alphas match the new frame.
		frameCtrl.advance();

		updateViews();

		return isDrawable();
	}

	@Override
	public SLVec2 init() {

		// Base image size multiplied by the view scale.
		SLVec2 vec = views[0].getSize();
		vec.x *= scale.x;
		vec.y *= scale.y;

		return vec;
	}

	public void setRange(float range) {
		this.range = range;
	}

	public void setActive(boolean f) {
		// Activating starts the looping pulse at speed 1; deactivating makes updateViews use fixed
		// alphas instead.
		if (active == f)
			return;

		active = f;
		if (active)
			startAnimation(1.0f);

		updateViews();
	}

	public void setTouchPos(SLVec2 vec) {
		touchPos.set(vec);
	}

	public int getDirectionBits() {
		// A touch still under 100 time units reports nothing; while dragging with no current
		// direction, mode 2 reports the remembered one.
		if (mode == 1)
			return 0;

		int dir = direction;

		if ((mode == 2) && (direction == -1)) {
			dir = lastDirection;
		}

		// Up gives 2, down 8, left 1, right 4, centre 16, and anything else 0.
		switch (dir) {
		case 0:
			return 2;
		case 1:
			return 8;
		case 2:
			return 1;
		case 3:
			return 4;
		case 4:
			return 16;
		default:
			break;
		}

		return 0;
	}

	public void startAnimation(float factor) {
		// Configures a looping animation at frame rate 60 with the given speed factor and starts
		// it.
		frameCtrl.setSpeed(SLFunc.getFps().getFrameScale());
		frameCtrl.setFrameRate(60.0f);
		frameCtrl.setSpeed(factor);

		frameCtrl.setLoop(true);
		frameCtrl.start();
	}

	@Override
	public boolean isPointInside(SLVec2 point) {

		float screen = SLFunc.getScreenScale();

		float range = this.range * scale.x;
		float outerRange = MIN_SCREEN_SIZE / screen;
		float innerRange = MIN_TOUCH_RANGE / screen;

		// Small pads get a hit radius mapped into the inner-to-outer span; with screen scale 1 and
		// range 75, factor 0.5 gives 0.5 * 80 + 70 = 110.
		if (range < outerRange) {

			float factor = range / outerRange;
			range = factor * (outerRange - innerRange) + innerRange;
		}

		SLVec2 pos = new SLVec2();
		SLVec2 vec = new SLVec2();

		// Offset from the centre of the bounds to the point.
		pos.x = (bounds.left + bounds.right) / 2.0f - point.x;
		pos.y = (bounds.top + bounds.bottom) / 2.0f - point.y;
		vec.x = vec.y = 0;

		if (SLMath.length(new SLVec2(pos)) > range) {

			boolean result = false;

			// A first touch outside the range restarts the drag with this point as origin but is
			// not claimed yet.
			if (state == KEYSTATE_START) {

				long time = touchPanel.getTouchTimeAt(0);

				resetDrag();

				startTime = time;

				state = KEYSTATE_DRAGGING;

				touchOrigin.set(point);
			}

			else if (state == KEYSTATE_DRAGGING) {

				// Once the finger has moved dragRadius from its origin the touch counts as inside,
				// so the pad can be swiped into from outside.
				pos = new SLVec2(point);
				pos.x -= touchOrigin.x;
				pos.y -= touchOrigin.y;

				result = SLMath.length(pos) >= dragRadius;
			}

			return result;
		}

		// Inside the range is always a hit; marking INNER makes later points outside the range
		// return false.
		if (state == KEYSTATE_START)
			state = KEYSTATE_INNER;

		return true;
	}

	public void resetDrag() {
		// Both anchors start at the current touch position.
		anchors[0].set(touchPos);
		anchors[1].set(touchPos);

		direction = -1;
		lastDirection = -1;
		sliding = false;

		dragged = false;

		resetTouchState();

		dragRadius = BASE_DRAG_RANGE * scale.x;

		state = KEYSTATE_START;
	}

	public void update() {
		setTouchPos(touchPanel.getPosition());

		long time = touchPanel.getTouchTimeAt(0);

		// Each new touch restarts the drag and stamps startTime, which touchTime below counts
		// from.
		if (isTouchOnce()) {

			resetDrag();

			startTime = time;
		}

		// Frame index per part: 1 for the chosen arrow and the stick, 0 otherwise.
		int[] text = new int[PARTS_COUNT];

		for (int i = KEY_UP; i <= KEY_FLASH; ++i)
			text[i] = 0;

		if (!isDragged() && isTouchActive())
			dragged = true;

		// Kept so a slide can hold the previous direction when the finger barely moves.
		final int previousDirection = direction;

		int touchTime = (int)(SLFunc.getCurrentTime() - startTime);

		if (isDragged()) {

			for (int i = 0; i < PARTS_COUNT; i++)
				if ((i != KEY_STICK) && (i != KEY_FLASH))
					views[i].setAlpha(165);

			views[KEY_STICK].setZOrder(+1);
			views[KEY_FLASH].setZOrder(+1);

			SLVec2 vec = new SLVec2(touchPos);
			// A drag that began outside the pad measures from its origin; otherwise the offset is
			// from the view position.
			if (state == KEYSTATE_DRAGGING) {
				vec.x -= touchOrigin.x;
				vec.y -= touchOrigin.y;
			}
			else {
				vec.x -= position.x;
				vec.y -= position.y;
			}

			float len = SLMath.length(vec);
			float angle = SLMath.angleDegrees(vec.x, -vec.y);
			// Shifting by 45 puts each 90-degree band centred on an axis into one bucket; angle
			// 350 becomes 395, wraps to 35 and gives direction 0.
			float sectorAngle = angle + 45.0f;

			if (sectorAngle >= 360.0f) {
				sectorAngle -= 360.0f;
			}

            // 入力が近すぎる
			if (len < dragRadius) {
				direction = -1;
				// The slide anchor follows the finger so a later slide is measured from the last
				// dead-zone point.
				anchors[0].set(touchPos);
            }
			else {
				if (sectorAngle < 90.0f) {
					direction = 0;
				} else if (sectorAngle < 180.0f) {
					direction = 3;
				} else if (sectorAngle < 270.0f) {
					direction = 1;
				} else {
					direction = 2;
				}

				// Position inside the current band; sectorAngle 100 gives 190, reduced to 10,
				// which is within 32.5 of a band edge.
				float xangle = sectorAngle + 90.0f;

				while (xangle >= 90.0f) {
					xangle -= 90.0f;
				}

				// Only within 32.5 degrees of a band edge can the direction slide to the
				// neighbouring band.
				if ((xangle < 32.5f) || (xangle >= 90.0f - 32.5f)) {

					SLVec2 vec2 = new SLVec2();
					vec2.x = touchPos.x - anchors[0].x;
					vec2.y = touchPos.y - anchors[0].y;
					float len2 = SLMath.length(vec2);
					// Moves of over 10 units from the anchor are tested; smaller ones keep a
					// direction already reached by sliding.
					if (len2 > 10.0f) {

						float ang2 = SLMath.angleDegrees(vec2.x, -vec2.y);
						if (xangle < 45.0f)
							ang2 += 0.0f;
						else
							ang2 += 90.0f;

						switch (direction) {
						case 0:
							ang2 -= (xangle < 45.0f) ? 0.0f : 90.0f;
							break;
						case 1:
							if (xangle < 45.0f)
								ang2 -= 180.0f;
							else
								ang2 -= 270.0f;
							break;
						case 2:
							if (xangle < 45.0f) {
								ang2 -= 270.0f;
							}
							break;
						case 3:
							if (xangle < 45.0f) {
								ang2 -= 90.0f;
							} else {
								ang2 -= 180.0f;
							}
							break;
						}

						// Brings the adjusted angle into the range -180 to 180.
						if (ang2 <= -180.0f) {
							ang2 += 360.0f;
						} else if (ang2 >= 180.0f) {
							ang2 -= 360.0f;
						}

						// Flipping the sign lets the same negative test below serve the band's end
						// edge.
						if (xangle >= 45.0f) {
							ang2 *= -1.0f;
						}

						// At -90 or below the direction moves to the band across the nearer edge
						// (for up: left near the start edge, right near the end) and sliding is
						// set.
						if ((ang2 < 0.0f) && (SLMath.absFloat(ang2) >= 90.0f)) {
							switch (direction) {
							case 0:
								if (xangle < 45.0f) {
									direction = 2;
								} else {
									direction = 3;
								}
								break;
							case 1:
								if (xangle < 45.0f) {
									direction = 3;
								} else {
									direction = 2;
								}
								break;
							case 2:
								if (xangle < 45.0f) {
									direction = 1;
								} else {
									direction = 0;
								}
								break;
							case 3:
								if (xangle < 45.0f) {
									direction = 0;
								} else {
									direction = 1;
								}
								break;
							}

							sliding = true;
						}

						// Each measured step moves the anchor, so the next test sees only fresh
						// movement.
						anchors[0].set(touchPos);
					}
					else if (sliding) {
						direction = previousDirection;
					}
				}
				else {
					// Leaving the edge bands ends sliding.
					sliding = false;
				}

				int idx = -1;
				switch (direction) {
				case 0:
					idx = KEY_UP;
					break;
				case 1:
					idx = KEY_DOWN;
					break;
				case 2:
					idx = KEY_LEFT;
					break;
				case 3:
					idx = KEY_RIGHT;
					break;
				}

				if (idx != -1) {
					text[idx] = 1;
					views[idx].setAlpha(255);
					text[KEY_STICK] = 1;
				}
			}

			SLVec2 vec2 = new SLVec2();

			// The stick stops short of the rim; with range 100 it moves at most 30 from the
			// centre.
			float len3 = (len > range - MIN_TOUCH_RANGE) ? (range - MIN_TOUCH_RANGE) : len;

			vec2.x = len3 * SLMath.sinDeg(angle);
			vec2.y = -len3 * SLMath.cosDeg(angle);
			views[KEY_STICK].setLocalPosition(vec2);
			views[KEY_FLASH].setLocalPosition(vec2);
		}
		else {
			// Without a drag the arrows dim to 102, the stick returns to the centre and no
			// direction is set.
			for (int i = 0; i < PARTS_COUNT; i++)
				if ((i != KEY_STICK) && (i != KEY_FLASH))
					views[i].setAlpha(102);

			views[KEY_STICK].setPosition(0, 0);
			views[KEY_FLASH].setPosition(0, 0);

			direction = -1;
		}

		// Once a direction is chosen, the dead zone drops to 20, so small moves keep it until
		// resetDrag.
		switch (direction) {
		case 0:
		case 1:
		case 2:
		case 3:
			dragRadius = 20.0f;
			break;
		}

		if (isDragging()) {

			// While dragging, a touch within the current dragRadius of the view position reports
			// centre (4).
			SLVec2 vec = new SLVec2(touchPos);
			vec.x -= position.x;
			vec.y -= position.y;
			float len = SLMath.length(vec);

			// 中央を押している
			if (len < dragRadius) {
				direction = 4;
			}
		}

		mode = 0;

		if (direction != 4) {

			// A remembered direction while dragging gives mode 2; otherwise a touch under 100
			// units old gives mode 1 and stores its direction.
			if (isDragging() && lastDirection != -1) {
				mode = 2;
			}
			else if (touchTime < 100) {
				mode = 1;

				if (direction != -1)
					this.lastDirection = direction;
			}
		}

		// Applies the frames gathered in text.
		for (int i = KEY_UP; i <= KEY_FLASH; i++) {
			views[i].setFrame(text[i]);
		}

		updateViews();
	}

	protected void updateViews() {

		// A dragged or inactive pad uses fixed stick alpha and hides the flash; only an active,
		// untouched pad pulses.
		if (isDragged()) {
			views[KEY_STICK].setAlpha((int)(255 * MAX_KEY_FACTOR));
			views[KEY_FLASH].hide();
		}
		else if (!active) {
			views[KEY_STICK].setAlpha((int)(255 * MIN_KEY_FACTOR * COLOR_FACTOR));
			views[KEY_FLASH].hide();
		}
		else {
			// The pulse runs from 1.3 through 2.6, wraps, mirrors above 1.3 and clamps at 1.0;
			// frame 0 gives 1.0, making the stick alpha 0, while half the frame count gives 0,
			// making the stick alpha 204.
			float factor = frameCtrl.getFrame() * (MAX_KEY_FACTOR * 2) / frameCtrl.getFrameCount() + MAX_KEY_FACTOR;

			if (factor >= MAX_KEY_FACTOR * 2)
				factor = factor - MAX_KEY_FACTOR * 2;

			if (factor > MAX_KEY_FACTOR)
				factor = MAX_KEY_FACTOR * 2 - factor;

			if (factor > MIN_KEY_FACTOR)
				factor = MIN_KEY_FACTOR;

			// The flash fades opposite the stick: factor 1.0 gives flash alpha 204, factor 0 gives
			// 0.
			float temp1 = MIN_KEY_FACTOR - factor;
			float temp2 = 1.0f - temp1 * temp1;

			float color = 255 * MIN_KEY_FACTOR * (1.0f - factor * factor);
			views[KEY_STICK].setAlpha((int)(color * COLOR_FACTOR));

			color = 255 * MIN_KEY_FACTOR * temp2;
			views[KEY_FLASH].setAlpha((int)(color * COLOR_FACTOR));
			views[KEY_FLASH].show();
			views[KEY_FLASH].setFrame(1);
		}
	}
}
