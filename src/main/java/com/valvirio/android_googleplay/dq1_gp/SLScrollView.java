package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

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
	 * Wraps by a single pageCount only. With 5 pages, -1 becomes 4 and 5 becomes 0, but -6 stays
	 * out of range. Any running scroll is cancelled and x jumps straight to the page, keeping y.
	 */
	/** Back to the first page. */
	public void reset() {
		scrollToPage(0);
	}

	public void scrollToPage( int pageIndex ) {
		if ( pageIndex < 0 ) {
			pageIndex += this.pageCount;
		} else if ( pageIndex >= this.pageCount ) {
			pageIndex -= this.pageCount;
		}

		if ( this.pageIndex != pageIndex ) {
			this.pageIndex = pageIndex;
			flags.setBits( 32 );
		}

		scrolling = false;

		setScrollOffset( -this.pageIndex * pageSize.x, this.scrollOffset.y );
	}

	/**
	 * The step size is fixed when the scroll starts (speed times the current frame scale). Both
	 * axes step by the same magnitude toward target, and isAvailable clamps any overshoot.
	 */
	protected void scrollTo( final SLVec2 position, float speed ) {
		float magnitude;

		this.speed = speed;

        magnitude = this.speed * SLFunc.getFps().getFrameTime();

		target.set( position );
		// When an axis already equals its target, the sign comes out negative; the clamp in
		// isAvailable then holds it at the target.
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

		flags.setBits( 1024 );
		flags.setBits( 16384 );

		setCapturing( true );

		scrolling = false;

		target.set( 0.0f, 0.0f );

		velocity.set( 0.0f, 0.0f );

		speed = 1.0f;

	}

	/**
	 * Values below 1 become 1, so the page arithmetic always has at least one page.
	 */
	public void setPageCount(int p) {
		if ( p < 1 ) {
			p = 1;
		}

		if ( pageCount != p ) {
			pageCount = p;
			flags.setBits( 32 );
		}

	}

	public int getCurrentPage() {
		return pageIndex;
	}

	public void setPageSize(float width, float height) {
		pageSize.set( width, height );
		flags.setBits( 32 );
	}

	public int getPageCount() {
		return pageCount;
	}

	/**
	 * Flag 32 is added only on a real change, so repeated calls with the same position mark
	 * nothing.
	 */
	public void setScrollOffset(float x, float y) {
		if (scrollOffset.x != x || scrollOffset.y != y) {
			scrollOffset.set(x, y);
			flags.setBits(32);
		}

	}

	@Override
	public boolean isReady() {
		return isStopped();
	}

	/**
	 * Each call advances an active scroll by one step and clamps each axis so it never passes the
	 * target. It returns false while motion continues, whatever the superclass says.
	 */
	@Override
	public boolean isAvailable() {
		boolean isCallSuper = true;

		if ( scrolling ) {

			scrollOffset.add( velocity );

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

			// On arrival, the scroll snaps and sets pageIndex, which also wraps an index one past
			// either end.
			if ( !scrolling ) {
				snapToNearestPage();
			} else {
				isCallSuper = false;
			}

			flags.setBits(32);
		}

		// super.isAvailable() runs on every call, even mid-scroll.
		return super.isAvailable() ? isCallSuper : false;
	}

	/**
	 * A touch press stops any scroll. On release the target page is chosen, either by swipe
	 * direction or by rounding to the nearest page.
	 */
	@Override
	public void onStateChanged() {

		if ( isTouchable() ) {

			if ( isTouchBegan() ) {
				scrolling = false;
			}

			if ( !isTouchActive() ) {
				if ( !scrolling ) {
					final int pageWidth;
					final int intPosX, closestPage;
					int pageIndex;
					float movePer;

					// pageSize.x must be at least 1. A width that truncates to 0 makes the integer
					// division throw ArithmeticException.
					pageWidth = (int) pageSize.x;
					// The (pageCount - 1) page shift keeps intPosX non-negative when the view is
					// over-dragged past page 0, so / and % round down.
					intPosX = (int) ( -scrollOffset.x + ( pageCount - 1 ) * pageWidth );  // 座標軸の基点は 0 ではない
					closestPage = intPosX / pageWidth;

					if ( hasDragEvent() ) {
						// スワイプ処理(現在のページと比べる）
						pageIndex = this.pageIndex;

						// A forward swipe moves on only if x has passed the current page's rest
						// position in the forward direction. Speed comes from touchPressure.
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
						// Rounds half up. Width 100, 3 pages, x = -160: intPosX 360, 360/100 = 3,
						// remainder 60 >= 50 gives 4, and 4 - 2 gives page 2.
						pageIndex = ( ( intPosX % pageWidth >= pageWidth / 2 ) ? closestPage + 1 : closestPage ) - ( pageCount - 1 );  // 座標軸の基点は 0 ではない
						movePer = 10.0f;		// 移動速度
					}

					// Speed never drops below 10, so a light swipe still finishes.
					if ( movePer < 10.0f ) movePer = 10.0f;	// 最低速度保護

					scrollTo( new SLVec2( -pageIndex * pageSize.x, scrollOffset.y ), movePer );
				}
			}
		}
	}

	@Override
	public void updateTransform() {
		// The size spans every page side by side.
		setSize( pageSize.x * pageCount, pageSize.y );
		super.updateTransform();
	}

	/**
	 * Folds the drag offset into scrollOffset and zeroes it, so the draw position stays the same.
	 */
	@Override
	public void commitOffset() {
		setScrollOffset( this.scrollOffset.x + this.offset.x, this.scrollOffset.y + this.offset.y );
		setOffset( 0, 0 );
	}

	@Override
	public void commitOffsetX() {
		setScrollOffset( this.scrollOffset.x + this.offset.x, this.scrollOffset.y );
		setOffset( 0, this.offset.y );
	}

	public boolean isStopped() {
		return !scrolling;
	}

	/**
	 * Rounds the same way as the release case in onStateChanged. The result may be -1 or
	 * pageCount, which scrollToPage wraps.
	 */
	public void snapToNearestPage() {
		int draggedPages, intPosX, closestPage;

		intPosX = (int)( -scrollOffset.x + ( pageCount - 1 ) * (int)pageSize.x );  // 座標軸の基点は 0 ではない
		closestPage = intPosX / (int)pageSize.x;

		draggedPages = ( intPosX % (int)pageSize.x >= (int)pageSize.x / 2 ) ? closestPage + 1 : closestPage;  // 座標軸の基点は 0 ではない

		scrollToPage( draggedPages - ( pageCount - 1 ) );  // 座標軸の基点は 0 ではない
	}

	@Override
	SLVec2 getOffsetPosition() {
		SLVec2 pos = super.getOffsetPosition();
		pos.add( scrollOffset );
		return pos;
	}

	@Override
	public SLVec2 getPositionCopy() {
		return new SLVec2( scrollOffset );
	}

}
