/*
 * Keeps a row of pageCount pages side by side and scrolls between them horizontally by moving
 * scrollOffset, which getDrawPosition adds to the base draw position. When a touch is released,
 * onStateChanged picks a target page, either from the swipe direction or the nearest page, and
 * calls scrollTo to set a fixed per-call velocity. canInteract then steps scrollOffset toward that
 * target on each call and clamps any overshoot. On arrival it snaps through snapToNearestPage and
 * setPageIndex, which also jumps the offset. Changes to pageIndex, pageCount, pageSize or
 * scrollOffset set flag 32 on the view.
 */
package com.valvirio.android_googleplay.dq2_gp;

/**
 * Paged view that scrolls horizontally. scrollOffset holds the scroll offset, and page i rests at x =
 * -i * pageSize.x, so moving to later pages makes x more negative.
 */
public class SLScrollView extends SLView {

	protected int		pageIndex;
	protected int		pageCount;
	protected SLVec2	pageSize = new SLVec2();

	protected SLVec2	scrollOffset = new SLVec2();
	protected SLVec2	target = new SLVec2();
	protected boolean	scrolling;
	protected SLVec2	velocity = new SLVec2();
	protected float		speed;

	/**
	 * Wraps an out-of-range index by one period only: with 3 pages, -1 becomes 2 and 3 becomes 0,
	 * while -4 or 6 stay outside the range. Any running scroll is cancelled and the offset jumps
	 * straight to the page instead of animating.
	 */
	public void setPageIndex( int pageIndex ) {
		if ( pageIndex < 0 ) {
			pageIndex += this.pageCount;
		} else if ( pageIndex >= this.pageCount ) {
			pageIndex -= this.pageCount;
		}

		if ( this.pageIndex != pageIndex ) {
			this.pageIndex = pageIndex;
			flags.addFlags( 32 );
		}

		scrolling = false;

		setScrollOffset( -this.pageIndex * pageSize.x, this.scrollOffset.y );
	}

	@Override
	public void moveTo( final SLVec2 pos ) {
		setScrollOffset( pos.x, pos.y );
	}

	/**
	 * Both axes move by the same magnitude, speed times the frame step, with the sign pointing
	 * toward the target. For example, speed 10 with a step of 1 moves 10 units per canInteract
	 * call. When an axis already equals its target, the else branch gives it a negative velocity,
	 * and the clamp in canInteract holds it in place.
	 */
	protected void scrollTo( final SLVec2 position, float speed ) {
		float magnitude;

		this.speed = speed;

        magnitude = this.speed * SLFunc.getFps().getStep();

		target.set( position );
		if ( scrollOffset.x < target.x ) {
			velocity.x = magnitude;
		} else {
			velocity.x = -magnitude;
		}

		if ( scrollOffset.y < target.y ) {
			velocity.y = magnitude;
		} else {
			velocity.y = -magnitude;
		}

		scrolling = true;
	}

	public SLScrollView(float x, float y, float w, float h, int pages){
		initScrollView();

		setPosition(x, y);
		setPageSize(w, h);
		setPageCount(pages);

	}

	private void initScrollView() {
		pageIndex = 0;
		pageCount = 1;
		pageSize.set( 100.0f, 100.0f );
		scrollOffset.set( 0.0f, 0.0f );

		flags.addFlags( 1024 );
		flags.addFlags( 16384 );

		setDragEnabled( true );

		scrolling = false;

		target.set( 0.0f, 0.0f );

		velocity.set( 0.0f, 0.0f );

		speed = 1.0f;

	}

	/**
	 * Counts below 1 become 1, so the (pageCount - 1) shift used in the page math is never
	 * negative.
	 */
	public void setPageCount(int p) {
		if ( p < 1 ) {
			p = 1;
		}

		if ( pageCount != p ) {
			pageCount = p;
			flags.addFlags( 32 );
		}

	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageSize(float width, float height) {
		pageSize.set( width, height );
		flags.addFlags( 32 );
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setScrollOffset(float x, float y) {
		if (scrollOffset.x != x || scrollOffset.y != y) {
			scrollOffset.set(x, y);
			flags.addFlags(32);
		}

	}

	/**
	 * Touch is accepted only while no scroll animation is running.
	 */
	@Override
	public boolean isInteractable() {
		return isStopped();
	}

	/**
	 * Advances the scroll animation one step per call. It returns false while the view is still
	 * moving, whatever the superclass says. Once the view has arrived, it returns the superclass
	 * result.
	 */
	@Override
	public boolean canInteract() {
		boolean isCallSuper = true;

		if ( scrolling ) {

			scrollOffset.add( velocity );

			// The clamp direction follows the velocity sign, so a step that passes the target
			// lands exactly on it.
			if ( velocity.x < 0.0f ) {
				if ( scrollOffset.x < target.x ) {
					scrollOffset.x = target.x;
				}
			} else {
				if ( scrollOffset.x > target.x ) {
					scrollOffset.x = target.x;
				}
			}

			if ( velocity.y < 0.0f ) {
				if ( scrollOffset.y < target.y ) {
					scrollOffset.y = target.y;
				}
			} else {
				if ( scrollOffset.y > target.y ) {
					scrollOffset.y = target.y;
				}
			}

			{
				final SLVec2 delta = new SLVec2( scrollOffset );

				delta.subtract( target );

				scrolling = !SLMath.isZero( delta );  // 数値精度の問題があるので、この方法を使う
			}

			// snapToNearestPage puts the offset exactly on a page boundary and updates pageIndex.
			if ( !scrolling ) {
				snapToNearestPage();
			} else {
				isCallSuper = false;
			}

			flags.addFlags(32);
		}

		return super.canInteract() ? isCallSuper : false;
	}

	/**
	 * A new press stops the animation. After release, if nothing is animating, this picks the page
	 * to move to and starts scrollTo toward it.
	 */
	@Override
	public void onStateChanged() {

		if ( isTouchable() ) {

			if ( isTouchPressed() ) {
				scrolling = false;
			}

			if ( !isTouchActive() ) {
				if ( !scrolling ) {
					final int pageWidth;
					final int intPosX, closestPage;
					int pageIndex;
					float movePer;

					pageWidth = (int) pageSize.x;
					// Example: 3 pages of width 100 with scrollOffset.x = -130 gives intPosX = 130
					// + 200 = 330 and closestPage = 3. Then 330 % 100 = 30 is below 50, so the
					// page is 3 - 2 = 1, which rests at -100.
					intPosX = (int) ( -scrollOffset.x + ( pageCount - 1 ) * pageWidth );  // 座標軸の基点は 0 ではない
					closestPage = intPosX / pageWidth;

					if ( hasTouchEvent() ) {
						// スワイプ処理(現在のページと比べる）
						pageIndex = this.pageIndex;

						// A swipe only changes the page if the offset has already moved past the
						// current page's rest position in the swipe direction. The swipe speed
						// comes from touchPressure.
						if ( ( stateFlags & 0x1000 ) != 0 ) {
							// 次ページ
							pageIndex = ( -this.pageIndex * pageSize.x > scrollOffset.x ) ? pageIndex + 1 : pageIndex;
							movePer = this.touchPressure;
						} else if ( ( stateFlags & 0x2000 ) != 0 ) {
							// 前ページ
							pageIndex = ( -this.pageIndex * pageSize.x < scrollOffset.x ) ? pageIndex - 1 : pageIndex;
							movePer = this.touchPressure;
						} else {
							movePer = 10.0f;		// 移動速度
						}
					} else {
						pageIndex = ( ( intPosX % pageWidth >= pageWidth / 2 ) ? closestPage + 1 : closestPage ) - ( pageCount - 1 );  // 座標軸の基点は 0 ではない
						movePer = 10.0f;		// 移動速度
					}

					if ( movePer < 10.0f ) movePer = 10.0f;	// 最低速度保護

					// The target keeps the current y, so only x animates.
					scrollTo( new SLVec2( -pageIndex * pageSize.x, scrollOffset.y ), movePer );
				}
			}
		}
	}

	@Override
	public void updateTransform() {
		// The scale spans every page, pageSize.x * pageCount wide.
		setScale( pageSize.x * pageCount, pageSize.y );
		super.updateTransform();
	}

	/**
	 * Folds the drag offset into scrollOffset and zeroes it, so the draw position stays the same.
	 */
	@Override
	public void resetOffset() {
		setScrollOffset( this.scrollOffset.x + this.offset.x, this.scrollOffset.y + this.offset.y );
		setOffset( 0, 0 );
	}

	@Override
	public void resetOffsetX() {
		// Only the x drag is folded into scrollOffset; the y drag offset is left in place.
		setScrollOffset( this.scrollOffset.x + this.offset.x, this.scrollOffset.y );
		setOffset( 0, this.offset.y );
	}

	public boolean isStopped() {
		return !scrolling;
	}

	/**
	 * Rounds half up to the nearest page. Example: 3 pages of width 100 with offset -150 give
	 * intPosX 350, and 350 % 100 = 50 is at least 50, so the result is 4 - 2 = page 2. The int
	 * casts truncate pageSize, so fractional widths round down.
	 */
	public void snapToNearestPage() {
		int draggedPages, intPosX, closestPage;

		intPosX = (int)( -scrollOffset.x + ( pageCount - 1 ) * (int)pageSize.x );  // 座標軸の基点は 0 ではない
		closestPage = intPosX / (int)pageSize.x;

		draggedPages = ( intPosX % (int)pageSize.x >= (int)pageSize.x / 2 ) ? closestPage + 1 : closestPage;  // 座標軸の基点は 0 ではない

		setPageIndex( draggedPages - ( pageCount - 1 ) );  // 座標軸の基点は 0 ではない
	}

	@Override
	public SLVec2 getDrawPosition() {
		SLVec2 pos = super.getDrawPosition();
		pos.add( scrollOffset );
		return pos;
	}

	@Override
	public SLVec2 getBasePosition() {
		// Returns a new vector built from scrollOffset rather than the field itself.
		return new SLVec2( scrollOffset );
	}

}
