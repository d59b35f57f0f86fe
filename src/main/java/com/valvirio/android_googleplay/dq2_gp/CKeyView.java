/*
 * Implements an on-screen directional pad made of a base image, four arrow images around it and
 * two stacked knob layers that follow the touch. updateArrows reads the first touch from the touch
 * panel and turns its offset into one of four directions, using 45-degree-shifted sectors and
 * sticky switching near sector borders. It then lights the matching arrow and moves the knob.
 * containsPoint decides whether a touch belongs to the pad and records whether the drag began
 * inside or outside it, and getKeyState turns the result into key bits. updateVisuals pulses the
 * knob layers while the pad is active and idle.
 */
package com.valvirio.android_googleplay.dq2_gp;

class CKeyView extends SLView {
  /**
   * activeScale sets the pulse period in updateVisuals, dimScale scales the pulsing alpha, and
   * maxRadius times stretch.x is the starting drag distance a direction needs.
   */
  private final float activeScale = 1.3f;
  private final float baseScale = 1.f;
  private final float dimScale = .8f;
  private final float maxRadius = 75;

  /**
   * 0 is the base, 1 to 4 the up, down, left and right arrows, 5 and 6 the knob layers.
   */
  private SLImageView[] arrows;

  private float radius;

  private SLFrameCtrl frameCtrl = null;

  private SLVec2 touchPos;

  private boolean active;

  private SLVec2[] anchors;

  /**
   * 0 idle, 1 touch began inside the hit circle, 2 touch began outside it; in state 2, drags are
   * measured from dragOrigin instead of the pad position.
   */
  private int touchState;

  private SLVec2 dragOrigin;

  /**
   * dir is -1 for none, 0 up, 1 down, 2 left, 3 right, 4 centre; lastDir keeps a direction
   * recorded while the press was younger than 100 ms.
   */
  private int dir, lastDir;

  private long pressTime;

  private boolean turning;

  /**
   * Drag distance needed for a direction: maxRadius*stretch.x after resetDrag, 20 once a direction
   * is held.
   */
  private float threshold;

  /**
   * 0 normal, 1 within 100 ms of the press (getKeyState reports 0), 2 moved after lastDir was
   * recorded.
   */
  private int hintState;

  private SLTouchPanel touchPanel;

  public CKeyView(SLImage[] dpad, SLTouchPanel touchPanel) {
    this.arrows = new SLImageView[7];
    this.touchPos = new SLVec2();
    this.anchors = SLVec2.createArray(2);
    this.touchState = 0;
    this.dragOrigin = new SLVec2();
    this.touchPanel = touchPanel;

    // Distance of each arrow from the centre.
    float shift = (dpad[0].getImageHeight() + 80 - dpad[1].getImageHeight() / 2) / 2;

    SLVec2 origin = new SLVec2();
    origin.x = dpad[1].getImageWidth();
    origin.y = dpad[1].getImageHeight() / 2;
    for (int i = 0; i < 7; ++i) {
      SLImageView arrow = null;
      switch (i) {
      case 0:
        arrow = new SLImageView(dpad[0]);
        break;
      case 1:
      case 2:
      case 3:
      case 4:
        arrow = new SLImageView(dpad[1]);
        // Arrows and knob layers are two-frame sheets, and frame 1 is the lit state.
        arrow.setFrameGrid(1, 2, 0);
        break;
      case 5:
      case 6:
        arrow = new SLImageView(dpad[2]);
        arrow.setFrameGrid(1, 2, 0);
        break;
      default:
      }
      if (arrow == null) {
        continue;
      }
      switch (i) {
      case 1:
        // Up keeps its orientation; down, left and right are rotated copies of the same image.
        arrow.setPosition(0, -shift);
        break;
      case 2:
        arrow.setPosition(0, shift);
        arrow.setRotation(180);
        break;
      case 3:
        arrow.setPosition(-shift, 0);
        arrow.setRotation(270);
        break;
      case 4:
        arrow.setPosition(shift, 0);
        arrow.setRotation(90);
        break;
      default:
        break;
      }
      arrow.clearAlignment();
      this.arrows[i] = arrow;
      addChild(arrow);
    }
    this.frameCtrl = new SLFrameCtrl();
    this.active = false;
    // Half the base width; containsPoint and the knob travel both use it.
    setRadius(arrows[0].getScale().x / 2);
    this.clearAlignment();
    setTouchable(true);
    // resetDrag needs touchPos from above, and updateArrows needs every arrow already in place.
    resetDrag();
    updateArrows();
  }

  public void setRadius(float radius) {
    this.radius = radius;
  }

  public void setActive(boolean active) {
    if (this.active != active) {
      this.active = active;
      if (active) {
        // Only activation restarts the pulse; deactivating just refreshes the visuals.
        startAnimation(1.0f);
      }
      updateVisuals();
    }
  }

  public void setTouchPos(SLVec2 pos) {
    this.touchPos.set(pos);
  }

  @Override
  public SLVec2 init() {
    SLVec2 size = this.arrows[0]
        .getScale();
    size.x *= this.stretch.x;
    size.y *= this.stretch.y;
    return size;
  }

  public void startAnimation(float step) {
    this.frameCtrl.setSpeedAndStep(SLFunc.getFps()
        .getStep());
    this.frameCtrl.setMax(60);
    this.frameCtrl.setDirectionAndStep(step);
    this.frameCtrl.setLoop(true);
    this.frameCtrl.rewind();
  }

  @Override
  public boolean containsPoint(final SLVec2 point) {
    boolean handled = true;
    float textScale = SLFunc
        .getTextScale();
    float r = this.radius * this.stretch.x;
    final float MAX_RADIUS = 150 / textScale;
    final float FIX_RADIUS = 70 / textScale;

    // small pads get a larger hit radius
    if (r < MAX_RADIUS) {
      // Radii below MAX_RADIUS are mapped linearly into FIX_RADIUS..MAX_RADIUS. Example at text
      // scale 1: radius 50 becomes 50/150*80+70, about 96.7.
      r = r / MAX_RADIUS * (MAX_RADIUS - FIX_RADIUS) + FIX_RADIUS;
    }

    SLVec2 center = new SLVec2();
    SLVec2 delta = new SLVec2();
    delta.x = (this.bounds.left + this.bounds.right) / 2 - point.x;
    delta.y = (this.bounds.top + this.bounds.bottom) / 2 - point.y;
    center.x = 0;
    center.y = 0;

    if (SLMath
        .length(new SLVec2(delta)) > r) {
      // Outside the circle, an idle touch starts a drag from outside, recording its press time and
      // origin, and the pad claims it only once it has moved threshold away from that origin. So
      // this hit test also changes the touch state.
      if (this.touchState == 0) {
        long now = this.touchPanel
            .getTouchTime(0);
        this.resetDrag();
        this.pressTime = now;
        this.touchState = 2;
        this.dragOrigin.set(point);
      } else if (this.touchState == 2) {
        SLVec2 v = new SLVec2(point);
        v.x -= this.dragOrigin.x;
        v.y -= this.dragOrigin.y;
        if (SLMath.length(v) >= this.threshold) {
          return true;
        }
      }
      handled = false;
    } else if (this.touchState == 0) {
      // Inside the circle, an idle touch becomes state 1 and is claimed.
      this.touchState = 1;
    }
    return handled;
  }

  /**
   * Returns the direction as a bit: dir 0->2, 1->8, 2->1, 3->4, 4->16, none->0. Hint state 1
   * yields 0, and state 2 without a current direction reports lastDir. The bits: 1 left, 2 up,
   * 4 right, 8 down, 16 the centre.
   */
  public int getKeyState() {
    int direction = 0;
    int flag = 0;
    if (this.hintState != 1) {
      // With hint 2 and no direction held, the recorded lastDir is reported instead.
      switch (this.hintState == 2 && this.dir == -1 ? this.lastDir : this.dir) {
      case 0:
        flag = 2;
        break;
      case 1:
        flag = 8;
        break;
      case 2:
        flag = 1;
        break;
      case 3:
        flag = 4;
        break;
      case 4:
        flag = 16;
        break;
      default:
        break;
      }
    }
    direction = flag;
    return direction;
  }

  public void resetDrag() {
    // Both anchors snap to the touch and threshold returns to its larger starting value, so a
    // fresh drag must travel further before it gets a direction.
    this.anchors[0].set(this.touchPos);
    this.anchors[1].set(this.touchPos);
    this.dir = -1;
    this.lastDir = -1;
    this.turning = false;
    this.pendingDrag = false;
    resetTouch();
    this.threshold = maxRadius * this.stretch.x;
    this.touchState = 0;
  }

  public void updateArrows() {
    // A new press restarts the drag and its timer.
    setTouchPos(this.touchPanel.getFirstPosition());
    long now = this.touchPanel.getTouchTime(0);
    if (isTouchPressed()) {
      this.resetDrag();
      this.pressTime = now;
    }
    // Index 0 is unused; 1 to 4 are arrow frames, 5 and 6 the knob layers.
    int[] frame = new int[4 + 3];
    for (int i = 1; i <= 6; ++i) {
      frame[i] = 0;
    }
    if (!isPendingDrag() && isTouchActive()) {
      this.pendingDrag = true;
    }
    // Local copy of the previous frame's dir that shadows the field; the turning branch falls back
    // to it.
    int lastDir = this.dir;
    int elapsed = (int) (SLFunc
        .currentTimeMillis() - this.pressTime);
    if (isPendingDrag()) {
      for (int i = 0; i < 7; ++i) {
        if (i != 5 && i != 6) {
          this.arrows[i].setAlpha(165);
        }
      }
      this.arrows[5].setZOrder(1);
      this.arrows[6].setZOrder(1);
      SLVec2 delta = new SLVec2(this.touchPos);
      // Drags that began outside are measured from where they began, others from the pad position.
      if (this.touchState == 2) {
        delta.x -= this.dragOrigin.x;
        delta.y -= this.dragOrigin.y;
      } else {
        delta.x -= this.position.x;
        delta.y -= this.position.y;
      }
      float len = SLMath.length(delta);
      float theta = SLMath.atan2Degrees(delta.x, -delta.y);
      // rotate by 45 degrees so each direction owns a 90 degree sector
      float r45 = theta + 45;
      if (r45 >= 360) {
        r45 -= 360;
      }
      // Below the threshold no direction is held, and the anchor follows the touch.
      if (len < this.threshold) {
        this.dir = -1;
        this.anchors[0].set(this.touchPos);
      } else {
        // Sectors by r45: [0,90) dir 0, [90,180) dir 3, [180,270) dir 1, the rest dir 2. Example:
        // theta 100 gives r45 145 and dir 3.
        if (r45 < 90) {
          this.dir = 0;
        } else if (r45 < 180) {
          this.dir = 3;
        } else if (r45 < 270) {
          this.dir = 1;
        } else {
          this.dir = 2;
        }
        // angle inside the current sector
        r45 += 90;
        while (r45 >= 90) {
          r45 -= 90;
        }
        // In the middle 25 degrees of a sector (32.5 to 57.5) the sector wins outright and turning
        // is cleared.
        if (!(r45 < 32.5f) && !(r45 >= 90 - 32.5f)) {
          this.turning = false;
        } else {
          // near a sector border: follow the movement direction to pick the neighbour
          SLVec2 v = new SLVec2();
          v.x = this.touchPos.x - this.anchors[0].x;
          v.y = this.touchPos.y - this.anchors[0].y;
          // For movement over 10 since the anchor, its heading is turned into the sector's frame.
          // A backward turn of 90 degrees or more hands dir to the neighbour across the near
          // border, where r45<45 means the lower border; for example, dir 0 near its lower border
          // becomes 2.
          if (SLMath.length(v) > 10) {
            float turn = SLMath.atan2Degrees(v.x, -v.y);
            float shifted;
            if (r45 < 45) {
              shifted = turn;
            } else {
              shifted = turn + 90;
            }
            switch (this.dir) {
            case 0:
              break;
            case 1:
              if (r45 < 45) {
                turn = shifted - 180;
              } else {
                turn = shifted - 270;
              }
              break;
            case 2:
              if (r45 < 45) {
                turn = shifted - 270;
              } else {
                turn = shifted - 360;
              }
              break;
            case 3:
              if (r45 < 45) {
                turn = shifted - 90;
              } else {
                turn = shifted - 180;
              }
              break;
            }
            if (turn <= -180) {
              turn += 360;
            } else if (turn >= 180) {
              turn -= 360;
            }
            if (r45 >= 45) {
              turn *= -1;
            }
            if (turn < 0 && SLMath.absFloat(turn) >= 90) {
              switch (this.dir) {
              case 0:
                if (r45 < 45) {
                  this.dir = 2;
                } else {
                  this.dir = 3;
                }
                break;
              case 1:
                if (r45 < 45) {
                  this.dir = 3;
                } else {
                  this.dir = 2;
                }
                break;
              case 2:
                if (r45 < 45) {
                  this.dir = 1;
                } else {
                  this.dir = 0;
                }
                break;
              case 3:
                if (r45 < 45) {
                  this.dir = 0;
                } else {
                  this.dir = 1;
                }
                break;
              }
              this.turning = true;
            }
            this.anchors[0].set(this.touchPos);
          } else {
            // For small movement, an earlier switch sticks by restoring the previous frame's dir.
            if (this.turning) {
              this.dir = lastDir;
            }
          }
        }
        int n = -1;
        switch (this.dir) {
        case 0:
          n = 1;
          break;
        case 1:
          n = 2;
          break;
        case 2:
          n = 3;
          break;
        case 3:
          n = 4;
          break;
        default:
          break;
        }
        // The chosen arrow lights fully, and both its frame and the knob frame go to 1.
        if (n != -1) {
          frame[n] = 1;
          this.arrows[n].setAlpha(255);
          frame[5] = 1;
        }
      }
      SLVec2 newPos = new SLVec2();
      // The knob travels at most radius-70 from the centre, less when the touch is closer.
      // Example: radius 100 and a touch 50 away give 30.
      float reach = this.radius - 70;
      if (!(len > reach)) {
        reach = len;
      }
      newPos.x = SLMath.sinDeg(theta) * reach;
      newPos.y = -reach * SLMath.cosDeg(theta);
      this.arrows[5].applyPosition(newPos);
      this.arrows[6].applyPosition(newPos);
    } else {
      // Without a drag the arrows dim to 102, the knob recentres and no direction is held.
      for (int i = 0; i < 7; ++i) {
        if (i != 5 && i != 6) {
          this.arrows[i].setAlpha(255 * 2 / 5);
        }
      }
      this.arrows[5].setPosition(0, 0);
      this.arrows[6].setPosition(0, 0);
      this.dir = -1;
    }
    // Holding any of the four directions lowers the threshold to 20, so leaving a direction takes
    // a much smaller drag than starting one.
    switch (this.dir) {
    case 0:
    case 1:
    case 2:
    case 3:
      this.threshold = 20;
      break;
    default:
    }
    // A moved touch close to the pad position counts as the centre key.
    if (isTouchMoved()) {
      SLVec2 v = new SLVec2(this.touchPos);
      v.x -= this.position.x;
      v.y -= this.position.y;
      if (SLMath.length(v) < this.threshold) {
        this.dir = 4;
      }
    }
    int hint = 0;
    // The centre key skips the hint states, so getKeyState reports it directly.
    if (this.dir != 4) {
      if (isTouchMoved() && this.lastDir != -1) {
        hint = 2;
      } else if (elapsed < 100) {
        hint = 1;
        if (this.dir != -1) {
          this.lastDir = this.dir;
        }
      }
    }
    this.hintState = hint;
    for (int i = 1; i <= 6; ++i) {
      this.arrows[i].setFrame(frame[i]);
    }
    updateVisuals();
  }

  @Override
  public boolean isInteractable() {
    // An inactive pad always accepts input; an active one waits for frameCtrl to report finished.
    return !this.active ? true : this.frameCtrl.isFinished();
  }

  @Override
  public boolean canInteract() {
    // Runs frameCtrl.init and refreshes the layers before answering.
    this.frameCtrl.init();
    updateVisuals();
    return isInteractable();
  }

  protected void updateVisuals() {
    if (isPendingDrag()) {
      this.arrows[5].setAlpha(255 * 13 / 10);
      this.arrows[6].disable();
    } else if (!this.active) {
      this.arrows[5].setAlpha(255 * 4 / 5);
      this.arrows[6].disable();
    } else {
      // pulse the two highlight layers against each other
      float a;
      float b;
      a = this.frameCtrl.getValue();
      b = this.frameCtrl.getMax();
      // s sweeps 0 to 2.6 over one frameCtrl cycle, is folded back at 1.3 and capped at 1.
      // Example: value 0 gives s 1 (layer 5 at alpha 0, layer 6 at 204), and value 30 of 60 gives
      // s 0 (layer 5 at 204, layer 6 at 0).
      float s = a * (2 * this.activeScale) / b + this.activeScale;
      if (s >= 2 * this.activeScale) {
        s -= 2 * this.activeScale;
      }
      if (s > this.activeScale) {
        s = 2 * this.activeScale - s;
      }
      if (s > this.baseScale) {
        s = this.baseScale;
      }
      float inv = 1 - s;
      // The two layers trade off: f1 is 1-(1-s)² and f0 is 1-s².
      float f1 = 1 - inv * inv;
      float f0 = 1 - s * s;
      this.arrows[5].setAlpha((int) ((
          f0) * 255 * this.dimScale));
      this.arrows[6].setAlpha((int) (255 * (
          f1) * this.dimScale));
      this.arrows[6].enable();
      this.arrows[6].setFrame(1);
    }
  }

  // set while an event moves the party instead of the pad
  public boolean locked;

  // ---- the pad as GameMain reads it

  public void updateKeys() {
    updateArrows();
  }

  public void clearKey() {
    resetDrag();
  }

  public boolean isDragging() {
    return isPendingDrag();
  }

  public boolean isMoving() {
    return getKeyState() != 0;
  }

  public void attach() {
    setVisible(true);
  }

  public void setMode(int mode) {
    // Any non-zero mode activates the pad.
    setActive(mode != 0);
  }

  public void setHighlight(boolean highlight) {
    setActive(highlight);
  }

  public void setEnabled(boolean enabled) {
    setEnabledFlag(enabled);
  }

  public void setPadScale(float scale) {
    setUniformStretch(scale);
  }

  public SLVec2 getPadSize() {
    return init();
  }

  public void applyLayout() {
    updateTransform();
  }
}
