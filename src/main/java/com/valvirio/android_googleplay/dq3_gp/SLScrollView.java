/*
 * A horizontally paged view whose content position is scrollOffset, with page p resting at x = -p
 * * pageSize.x. When a touch ends, onLayoutChanged picks a target page and startSlide sets a
 * per-frame velocity. Each canDraw call then steps scrollOffset toward the target and clamps it
 * there. On arrival, snapToNearest settles on an exact page through scrollToPage. Position and
 * page changes set flag bit 32.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLScrollView extends SLView {
	protected int currentPage;
	protected int pageCount;
	protected SLVec2 pageSize = new SLVec2();
	protected SLVec2 scrollOffset = new SLVec2();
	protected SLVec2 target = new SLVec2();
	protected SLVec2 velocity = new SLVec2();
	protected boolean animating;
	/**
	 * Slide speed per frame before the frame-scale adjustment; it keeps the value from the last
	 * startSlide.
	 */
	protected float speed;
	
	private void initState() {
		this.currentPage = 0;
		this.pageCount = 1;
		pageSize.set(100.0F, 100.0F);
		scrollOffset.set(0.0F, 0.0F);
		flags.addBits(1024);
		flags.addBits(16384);
		setFrozen(true);
		animating = false;
		target.set(0.0F, 0.0F);
		velocity.set(0.0F, 0.0F);
		speed = 1.0F;
	}
	
	public SLScrollView(float x, float y, float pageWidth, float pageHeight, int pageCount)
	{
		initState();
		setPosition(x, y);
		setPageSize(pageWidth, pageHeight);
		setPageCount(pageCount);
	}
	
	@Override
	public boolean isDrawable() {
		return isStopped();
	}

	@Override
	public boolean canDraw() {
		boolean success = false;
		boolean settled = true;
		// Each axis moves by its velocity and is then clamped so it cannot pass the target in the
		// direction of travel.
		if (this.animating) {
			this.scrollOffset.add(this.velocity);
			if (this.velocity.x < 0.0F) {
				if (this.scrollOffset.x < this.target.x)
					this.scrollOffset.x = this.target.x;
			} else if (this.scrollOffset.x > this.target.x)
				this.scrollOffset.x = this.target.x;
			if (this.velocity.y < 0.0F) {
				if (this.scrollOffset.y < this.target.y)
					this.scrollOffset.y = this.target.y;
			} else if (this.scrollOffset.y > this.target.y) {
				this.scrollOffset.y = this.target.y;
			}
			SLVec2 remaining = new SLVec2(this.scrollOffset);
			remaining.subtract(this.target);
			// On arrival, snapToNearest aligns to an exact page; while the view is still moving,
			// the method returns false even if the base view could draw.
			this.animating = (!SLMath.isZero(remaining));
			if (!this.animating)
				snapToNearest();
			else
				settled = false;
			
			flags.addBits(32);
		}
		if (super.canDraw()) {
			success = settled;
		}
		return success;
	}
	
	@Override
	public SLVec2 getAbsolutePosition() {
		SLVec2 vec2 = super.getAbsolutePosition();
		vec2.add(scrollOffset);
		return vec2;
	}
	@Override
	public SLVec2 getPosition() {
		// Reports the scroll position, not the view's own position.
		return new SLVec2(scrollOffset);
	}
	public void scrollToPage(int page) {
		// Out-of-range pages wrap by one pageCount only: with 3 pages, -1 becomes 2 and 3 becomes
		// 0, but -4 stays -1.
		if (page < 0)
			page += this.pageCount;
		else if (page >= this.pageCount)
			page -= this.pageCount;
		if (this.currentPage != page) {
			this.currentPage = page;
			flags.addBits(32);
		}
		// Any running slide is cancelled, and the jump happens at once.
		this.animating = false;
		moveTo(-this.currentPage * this.pageSize.x, this.scrollOffset.y);
	}
	@Override
	public void setLocation(SLVec2 location) {
		moveTo(location.x, location.y);
	}
	protected void startSlide(SLVec2 destination, float slideSpeed) {
		this.speed = slideSpeed;
		
		// The step is fixed when the slide starts, so a later change in frame scale does not alter
		// this slide; both axes use the same magnitude.
		float step = this.speed * SLFunc.getFps().getFrameScale();
		this.target.set(destination);
		if (this.scrollOffset.x < this.target.x) {
			velocity.x = step;
		} else {
			velocity.x = (-step);
		}
		if (this.scrollOffset.y < this.target.y) {
			velocity.y = step;
		} else {
			velocity.y = (-step);
		}
		this.animating = true;
	}
	
	public int getCurrentPage() {
		return currentPage;
	}
	
	public void setPageCount(int pageCount) {
		// At least one page is always kept.
		if (pageCount < 1)
			pageCount = 1;
		if (this.pageCount != pageCount) {
			this.pageCount = pageCount;
			flags.addBits(32);
		}
	}
	
	public int getPageCount() {
		return pageCount;
	}
	
	public void setPageSize(float width, float height) {
		pageSize.set(width, height);
		flags.addBits(32);
	}
	
	public void moveTo(float x, float y) {
		if ((this.scrollOffset.x != x) || (this.scrollOffset.y != y)) {
			this.scrollOffset.set(x, y);
			flags.addBits(32);
		}
	}
	
	@Override
	public void onLayoutChanged() {
		if (isTouchEnabled()) {
			// When isTouchOnce reports true, any slide in progress is stopped.
			if (isTouchOnce()) {
				this.animating = false;
			}
			// A page is chosen only once no touch is active and no slide is running.
			if ((!isTouchActive()) && (!this.animating)) {
				int i = (int)this.pageSize.x;
				int j = (int)(-this.scrollOffset.x + (this.pageCount - 1) * i);
				int k = j / i;
				int page;
				float f;
				if (hasTouchEvent()) {
					// a flick moves one page in its direction
					f = 10.0F;
					page = this.currentPage;
					// Bit 0x1000 moves forward one page if the content sits left of the current
					// page, and 0x2000 moves back one if it sits right; the touch pressure then
					// sets the slide speed.
					if ((0x1000 & this.touchState) != 0) {
						if (-this.currentPage * this.pageSize.x > this.scrollOffset.x)
							page++;
						f = this.pressure;
					} else if ((0x2000 & this.touchState) != 0) {
						if (-this.currentPage * this.pageSize.x < this.scrollOffset.x) {
							page--;
						}
						f = this.pressure;
					}
				} else {
					// Without a flick, the nearest page is chosen using the same rounding as
					// snapToNearest.
					page = j % i >= i / 2 ? k + 1 : k;
					page -= (this.pageCount - 1);
					f = 10.0F;
				}
				// The slide speed never drops below 10.
				if (f < 10.0F) {
					f = 10.0F;
				}
				startSlide(new SLVec2(-page * this.pageSize.x, this.scrollOffset.y), f);
			}
		}
	}
	
	@Override
	public void updateTransform() {
		// The view's size spans all pages laid side by side.
		setSize(this.pageSize.x * this.pageCount, this.pageSize.y);
		super.updateTransform();
	}
	
	@Override
	public void resetPosition() {
		// The pending offset is folded into scrollOffset and then cleared.
		moveTo(this.scrollOffset.x + this.offset.x, this.scrollOffset.y + this.offset.y);
		setOffset(0.0F, 0.0F);
	}
	
	@Override
	public void resetOffsetX() {
		moveTo(this.scrollOffset.x + this.offset.x, this.scrollOffset.y);
		setOffset(0.0F, this.offset.y);
	}
	
	public boolean isStopped() {
		return !this.animating;
	}
	
	public void snapToNearest() {
		int i = (int)this.pageSize.x;
		// Shifting by pageCount - 1 widths keeps j non-negative for content dragged right of page
		// 0, so truncating division rounds to the nearest page: with width 100 and 3 pages, x = 70
		// gives j = 130, k = 1 with remainder 30, so page -1, which scrollToPage wraps to 2.
		int j = (int)(-this.scrollOffset.x + (this.pageCount - 1) * i);
		int k = j / i;
		k = j % i >= i / 2 ? k + 1 : k;
		k -= (this.pageCount - 1);
		scrollToPage(k);
	}
}
