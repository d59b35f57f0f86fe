/*
 * Builds a tree of on-screen views, each keeping a sorted child list plus a `childArray` snapshot
 * that is rebuilt after every add, remove or priority change and that every traversal walks.
 * Setters set `FLAG_DIRTY`. `updateTree` descends through visible views, and on the first dirty
 * one `updateTransform` recomputes matrices, `bounds`, world position, world size and `clipRect`
 * for that view and its whole subtree. `draw` then feeds the scaled, aligned top-left point to
 * `onLayout`, pushing clip rectangles around each clipping subtree. `handleTouch` visits children
 * last-to-first before the view itself and threads a bit mask of pointers already claimed. `draw`
 * and `handleTouch` read values that only `updateTransform` and `layout` fill in, so the tree must
 * be updated before they run.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

import android.graphics.Matrix;

import java.util.Iterator;

/*
サマリー
 ビュー
解説
 画面に表示されるオブジェクトの基底クラス
*/
class SLView extends SLObject implements Comparable<Object>
{
	//---------------------------------------------------------------------
	// 定数
	//---------------------------------------------------------------------
	public static final int FLAG_VISIBLE 			= (1 << 0);		///< 表示フラグ
	/**
	 * When set, `layout` intersects this view's box with the parent's clip rectangle, `draw`
	 * pushes that rectangle to the renderer, and `handleTouch` records which pointers fall inside
	 * it for descendants to check.
	 */
	public static final int FLAG_CLIP_ENABLED 		= (1 << 1);		///< クリップフラグ	

	public static final int FLAG_DIRTY	 			= (1 << 5);		///< 変換の更新が必要か
	public static final int FLAG_LAYOUT_PENDING		= (1 << 6);		///< レイアウトの更新が必要か
	public static final int FLAG_ALIGNED 			= (1 << 7);		///< サイズ変更時にレイアウトを更新する
	/**
	 * FLAG_DEAD is set on every new view in initDefaults, so a view counts as dead until
	 * setDead(false). flushPendingChildren discards dead children instead of only detaching them.
	 */
	public static final int FLAG_DEAD 				= (1 << 4);
	
	/**
	 * Set by `initDefaults`; when clear, `handleTouch` neither passes touches to nor resets the
	 * children, and `propagateChange` stops recursing at this view.
	 */
	public static final int FLAG_CHILDREN_ENABLED	= (1 << 9);
	/**
	 * When clear, the pointer search in `handleTouch` skips pointers already in the incoming mask;
	 * when set, this view may take a pointer a child or later sibling has already claimed.
	 */
	public static final int FLAG_INPUT_BLOCKED		= (1 << 10);
	/**
	 * Not set by `initDefaults`, so a new view records no touch states for itself until
	 * `setTouchable(true)`.
	 */
	public static final int FLAG_TOUCHABLE			= (1 << 8);
	/**
	 * `FLAG_CAPTURING` lets finger movement shift the view along x, and `FLAG_DRAGGING` along y;
	 * `handleTouch` zeroes the relative movement on any axis whose flag is clear.
	 */
	public static final int FLAG_CAPTURING			= (1 << 13);
	public static final int FLAG_DRAGGING			= (1 << 12);
	/**
	 * With this set and `isReady()` false, `handleTouch` skips the children entirely.
	 */
	public static final int FLAG_SUSPEND			= (1 << 14);
	
	/**
	 * The `STATE_` bits live in `stateFlags`, not in `flags`, so sharing a value with a `FLAG_`
	 * constant (1<<4 here and in `FLAG_DEAD`) does not clash.
	 */
	public static final int STATE_SELECTED	= (1 << 4);		///< 選択された状態
	/**
	 * `getTouchState` returns at most one of these four bits; `handleTouch` may then add the
	 * release and slide bits below.
	 */
	public static final int STATE_BEGIN		= (1 << 0);
	public static final int STATE_DOWN		= (1 << 1);
	public static final int STATE_RELEASED	= (1 << 2);
	public static final int STATE_UP		= (1 << 3);

	/**
	 * Added by `handleTouch` only on the frame the owned pointer is released (`STATE_HOLD` aside).
	 */
	public static final int STATE_TAPPED			= (1 << 5);
	public static final int STATE_HOLD				= (1 << 6);
	public static final int STATE_SLIDED			= (1 << 7);
	public static final int STATE_LNG_SLIDED		= (1 << 8);
	public static final int STATE_L_SLIDED			= (1 << 10);
	public static final int STATE_R_SLIDED			= (1 << 11);
	public static final int STATE_U_SLIDED			= (1 << 12);
	public static final int STATE_D_SLIDED			= (1 << 13);

	/**
	 * Vertical bits sit in the low nibble and horizontal bits in the high one; `setAlignment`
	 * tests top before bottom and left before right, so top and left win when both of a pair are
	 * set.
	 */
	public static final int ALIGN_TOP		= 0x01;
	public static final int ALIGN_BOTTOM	= 0x02;
	public static final int ALIGN_LEFT		= 0x10;
	public static final int ALIGN_RIGHT		= 0x20;
	
	/**
	 * Value returned by the base `getType`.
	 */
	public static final int TYPE_NONE = 0;
	    
    //---------------------------------------------------------------------
	// インスタンスメソッド
	//---------------------------------------------------------------------
	
	//初期化メソッド
	public SLView()
	{
		// Every constructor path runs the defaults first, because the four-argument constructor
		// delegates here before setting position and size.
		initDefaults();
	}
	//初期化メソッド
	public SLView(float pX, float pY, float pW, float pH)
	{
		// Size is already 1x1 at this point, so `setSize(1, 1)` changes nothing and leaves the
		// pivot at 1x1.
		this();
		
		setPosition(pX, pY);
		setSize(pW, pH);
	}
	//---------------------------------------------------------------------
	//破棄メソッド
	@Override
	public void release()
	{
		//親要素から登録を解除
		removeFromParent();
		//子要素を解放する
		flushPendingChildren();
		
		// The base release runs only after the view has left its parent and all its children have
		// been flushed.
		super.release();
	}
	//---------------------------------------------------------------------
	public void setSize(float pX, float pY)
	{
		// An unchanged size returns without setting any flag, so repeating the call causes no
		// relayout.
		if(size.x != pX || size.y != pY)
		{
			size.set(pX, pY);
			// The pivot is half the size (100x40 gives 50x20); `getAnchorOffset` multiplies the
			// anchor by it.
			pivot.set(pX / 2, pY / 2);
				
			flags.setBits(FLAG_DIRTY);
			//サイズが異なる場合、レイアウトを更新する
			if(flags.isSet(FLAG_ALIGNED))
			{
				//レイアウトを更新するフラグを設定する
				flags.setBits(FLAG_LAYOUT_PENDING);
			}				
		}
	}
	//---------------------------------------------------------------------
	public void setAlpha(int alpha)
	{
		// Keeps the current RGB and replaces only alpha, clamped to 0..255 (300 becomes 255, -5
		// becomes 0).
		SLColor pSlColor = paint.getColor();
		
		if(alpha < 0)
		{
			alpha = 0;
		}
		else 
		if(alpha > 255)
		{
			alpha = 255;
		}
		
		paint.setArgb(pSlColor.red, pSlColor.green, pSlColor.blue, alpha);
	}
	//---------------------------------------------------------------------
	public final int getAlpha()
	{ return paint.getColor().alpha; }
	//---------------------------------------------------------------------
	public final int getArgb()
	{ return paint.getColor().argb; }
	//---------------------------------------------------------------------
	/*****************************************************************
	* nm         : setAlignment()
	* description: 水平配置、及び、垂直配置を設定する。
	*------------------------------------------------------------------
	* argument:  int alignment : 水平配置、及び、垂直配置
	*------------------------------------------------------------------
	* return : void
	******************************************************************/
	public void setAlignment(int alignment)
	{
		// Turns the bits into an anchor of -1, 0 or 1 per axis; `ALIGN_TOP | ALIGN_RIGHT` (0x21)
		// gives anchor (1, -1), and 0 gives (0, 0).
		alignFlags = alignment;
		
		if((alignFlags & ALIGN_TOP) != 0)
		{
			anchor.y = -1.0f;
		}
		else
		if((alignFlags & ALIGN_BOTTOM) != 0)
		{
			anchor.y = 1.0f;
		}
		else
		{
			anchor.y = 0.0f;
		}
		
		if((alignFlags & ALIGN_LEFT) != 0)
		{
			anchor.x = -1.0f;
		}
		else
		if((alignFlags & ALIGN_RIGHT) != 0)
		{
			anchor.x = 1.0f;
		}
		else
		{
			anchor.x = 0.0f;
		}		
	}
	//---------------------------------------------------------------------
	public void alignToAnchor()
	{
		// LEFT/TOP leave the point unchanged, RIGHT/BOTTOM subtract the full scaled extent and
		// neither subtracts half. With size.x 100 and worldSize.x 2, RIGHT gives pX - 200 and
		// centred gives pX - 100.
		float pX = worldPosition.x;
		float pY = worldPosition.y;

		if((alignFlags & ALIGN_RIGHT) != 0)
		{
			pX -= size.x * worldSize.x;
		}
		else
		if((alignFlags & ALIGN_LEFT) == 0)
		{
			pX -= (size.x * worldSize.x) / 2.0f;
		}

		if((alignFlags & ALIGN_BOTTOM) != 0)
		{
			pY -= size.y * worldSize.y;
		}
		else
		if((alignFlags & ALIGN_TOP) == 0)
		{
			pY -= (size.y * worldSize.y) / 2.0f;
		}
        // The base `onLayout` does nothing; subclasses receive the left and top edge of the scaled
        // box in screen coordinates.
        onLayout(pX, pY);
	}
	//---------------------------------------------------------------------
	public void draw()
	{
		if(isVisible())
		{
			float pX, pY;
			// Scaled width and height, using the `worldSize` that `layout` accumulated down the
			// tree.
			float pW = size.x * worldSize.x;
			float pH = size.y * worldSize.y;
			
			SLRect pRect;
			SLVec2 pPos = worldPosition;

			pX = pPos.x;
			pY = pPos.y;
				
			if(hasParent())
			{
				// Visibility is tested against the parent's clip rectangle, or against the
				// full-screen rectangle for a root view.
				pRect = parent.getClipRect();
			}
			else
			{
				pRect = defaultRect;
			}
				
			// クリップが有効
			if(isClipEnabled())
			{
				SLRect pClip = clipRect; 
				// The renderer takes x, y, width and height, so the rectangle's edges are
				// converted here.
				SLRender3D.enqueueClipRect(pClip.left, pClip.top, pClip.right - pClip.left, pClip.bottom - pClip.top);
			}
						
			// The overlap test uses the unshifted `worldPosition` and the scaled size; only an
			// overlapping view reaches `onLayout`, while its children are visited regardless.
			if(	pX + pW >= pRect.left &&	
				pX <= pRect.right &&
				pY + pH >= pRect.top &&
				pY <= pRect.bottom)				
			{			
				alignToAnchor();
			}
			
			// Children are visited after their parent, in array order.
			for(int i = 0;i < childArray.length;i++)
			{ childArray[i].draw(); }
			
			// クリップが有効
			if(isClipEnabled())
			{
				//クリップ領域を元に戻す
				SLRender3D.enqueueClipRect(pRect.left, pRect.top, pRect.right - pRect.left, pRect.bottom - pRect.top);
			}
		}
	}
	//---------------------------------------------------------------------
	public SLVec2 getWorldPosition()
	{ return worldPosition; }
	//---------------------------------------------------------------------
	public SLVec2 getWorldSize()
	{ return worldSize; }
	//---------------------------------------------------------------------
	public SLRect getClipRect()
	{ return clipRect; }
	//---------------------------------------------------------------------
	public void updateLayout()
	{
		// A root view lays out from the origin at scale 1 inside the screen. A child uses its
		// parent's world values, which `updateTransform` has already refreshed because it
		// processes a parent before its children.
		if(!hasParent())
		{
			layout(0.0f, 0.0f, 1.0f, 1.0f, defaultRect);
		}
		else
		{
			SLVec2 pPos = parent.getWorldPosition();
    		SLVec2 pScale = parent.getWorldSize();
    		SLRect pRect = parent.getClipRect();
    		
    		//親の値に従い、位置計算を行う
	        layout(pPos.x, pPos.y, pScale.x, pScale.y, pRect);			
		}
	}
	//---------------------------------------------------------------------
	public boolean containsPoint(SLVec2 pPos)
	{
		// Returns false only when the point lies strictly outside a side of `bounds`, so a point
		// exactly on an edge counts as inside.
		return !((bounds.left > pPos.x)	||
	    		 (bounds.top > pPos.y)	||
	    		 (bounds.right < pPos.x)	||
	    		 (bounds.bottom < pPos.y));		
	}
	//---------------------------------------------------------------------
	public boolean isVisible()
	{ return flags.isSet(FLAG_VISIBLE); }
	//---------------------------------------------------------------------
	public boolean isClipEnabled()
	{ return flags.isSet(FLAG_CLIP_ENABLED); }
	//---------------------------------------------------------------------
	public void show()
	{ setVisible(true); }
	//---------------------------------------------------------------------
	public void hide()
	{ setVisible(false); }
	//---------------------------------------------------------------------
	public SLVec2 getPosition()
	{ return new SLVec2(position); }
	//---------------------------------------------------------------------
	public SLVec2 getScale()
	{ return new SLVec2(scale); }
	//---------------------------------------------------------------------
	public SLVec2 getSize()
	{ return new SLVec2(size); }
	//---------------------------------------------------------------------
	public boolean isActive()
	{ return isReady() ? true : isAvailable(); }
	//---------------------------------------------------------------------
	/*****************************************************************
	* nm         : isReady()
	* description: 子クラスにてオーバーライドを行うことで、異なる動作が可能になる
	*------------------------------------------------------------------
	* argument:  
	*------------------------------------------------------------------
	* return : true
	******************************************************************/
	public boolean isReady()
	{ return true; }
	//---------------------------------------------------------------------
	/*****************************************************************
	* nm         : isAvailable()
	* description: 子クラスにてオーバーライドを行うことで、異なる動作が可能になる
	*------------------------------------------------------------------
	* argument:  
	*------------------------------------------------------------------
	* return : isReady()の結果
	******************************************************************/
	public boolean isAvailable()
	{ return isReady(); }
	//---------------------------------------------------------------------
	/*****************************************************************
	* nm         : update()
	* description: 更新処理を行う。
	* 				子クラスにてオーバーライドを行うことで、異なる動作が可能になる
	*------------------------------------------------------------------
	* argument:  
	*------------------------------------------------------------------
	* return : void
	******************************************************************/
	public void update()
	{
		// A hidden view skips its whole subtree; visible children are updated in array order.
		if(isVisible())
		{
			isActive();
			//子要素を更新する
			for(int i = 0;i < childArray.length;i++)
			{ childArray[i].update(); }
		}
	}
	//---------------------------------------------------------------------
	public SLVec2 getAnchorOffset()
	{
		// The anchor offset is anchor times absolute scale times zoom times pivot: anchor x 1,
		// scale 2, zoom 1 and pivot 50 give 100. `updateTransform` subtracts it from the
		// translation.
		float pW = anchor.x * SLMath.absFloat(scale.x * zoom.x) * pivot.x;
		float pH = anchor.y * SLMath.absFloat(scale.y * zoom.y) * pivot.y;
		
		return new SLVec2(pW, pH);
	}
	//---------------------------------------------------------------------
	public final boolean isDirty()
	{ return flags.isSet(FLAG_DIRTY); }
	//---------------------------------------------------------------------
	public final Matrix getWorldMatrix()
	{ return worldMatrix; }
	//---------------------------------------------------------------------
	public void markDirty()
	{ flags.setBits(FLAG_DIRTY); }
	//---------------------------------------------------------------------
	public boolean processDirty()
	{
		boolean pRet;
		
		if(!isDirty())
		{
			// A clean view with a pending layout (set by `setSize` on an aligned view) only relays
			// out, without rebuilding its matrices.
			if(flags.isSet(FLAG_LAYOUT_PENDING))
			{
				//レイアウトを更新する
				updateLayout();
				onTransformed();
				flags.clearBits(FLAG_LAYOUT_PENDING);	
			}
			
			pRet = false;						
		}
		else
		{
			//この関数内で、子要素まで更新されFLAG_DIRTYがクリアされるので、Trueを返す
			updateTransform();	
			
			// True tells `updateTree` not to descend, because `updateTransform` has already
			// processed every child.
			pRet = true;
		}
		
		return pRet;
	}
	//---------------------------------------------------------------------
	public void updateTree()
	{
		if(isVisible())
		{
			// Only a clean view recurses here, so each view is processed at most once per pass.
			if(!processDirty())
			{
				for(int i = 0;i < childArray.length;i++)
				{ childArray[i].updateTree(); }
			}
		}
	}
	//---------------------------------------------------------------------
	public void refreshParentList()
	{
		// Re-sorts the parent's list and replaces its array so the new priority takes effect in
		// traversal order.
		if(hasParent())
		{
			parent.sortChildren();
			//配列の再作成を行う
			parent.childArray = parent.buildChildArray();
		}
	}
	//---------------------------------------------------------------------
	public final int getPriority()
	{ return priority; }
	//---------------------------------------------------------------------
	// カスタム比較メソッド
	//---------------------------------------------------------------------
	@Override
	public int compareTo(Object pObj)
	{
		// Priorities 3 and 5 give -2. Distinct views of equal priority give 1, so only a view
		// compared with itself yields 0. A null argument throws `NullPointerException`, and an
		// argument that is not an `SLView` throws `ClassCastException`.
		int iRet;
		
		if(pObj.equals(this))
		{
			iRet = 0;
		}
		else
		{
			int iPriority = ((SLView)pObj).getPriority();

			if(priority == iPriority)
			{ iRet = 1; }
			else
			{ iRet = priority - iPriority; }
		}
		
		return iRet;
	}
	
	/**
	 * Checks down first (`STATE_BEGIN` if the panel reports the pointer pressed, otherwise
	 * `STATE_DOWN`), then tapped (`STATE_UP`), then released (`STATE_RELEASED`), and returns 0 for
	 * none.
	 */
	public int getTouchState(SLTouchPanel pTouch, int iIndex)
	{
		int iRet = 0;
		
		
		if(pTouch.isDown(iIndex))
		{
			if(pTouch.isPressed(iIndex))
			{
				iRet = STATE_BEGIN;
			}
			else
			{
				iRet = STATE_DOWN;
			}
		}
		else
		if(pTouch.isTapped(iIndex))
		{
			iRet = STATE_UP;
		}		
		else
		if(pTouch.isReleased(iIndex))
		{
			iRet = STATE_RELEASED;
		}		
		
		if(iRet != 0)
		{
			// A state survives only if `isTouchBlocked` returns true (every clip-enabled ancestor
			// recorded this pointer) and the pointer's current position lies within `bounds`.
			if(!isTouchBlocked(iIndex) || !containsPoint(pTouch.getCurrentPosition(iIndex)))
			{ iRet = 0; }
		}
		
		return iRet;
	}
	
	
	//---------------------------------------------------------------------
	/*****************************************************************
	* nm         : handleTouch()
	* description: タッチ入力を子要素と自身に適用し、状態フラグを更新する
	*------------------------------------------------------------------
	* argument:  SLTouchPanel pTouch : タッチパネル
	*            int uiMask : 使用済みのポインタのマスク
	*------------------------------------------------------------------
	* return : 更新後の使用済みポインタのマスク
	******************************************************************/
	public int handleTouch(SLTouchPanel pTouch, int uiMask)
	{
		int i;
		
		boolean bInvalid, bExclusive;
		
		int iBefore;
		int iCh;
		int iStateFlags;
		boolean bActive;
		
		// A hidden view resets its children's touch state instead of feeding them touches.
		bInvalid = !isVisible();
        bActive = isChildrenEnabled();
        
        // The mask is rebuilt before the children run, so their `isTouchBlocked` checks see this
        // frame's pointers.
        touchMask = 0;
        
		//クリップが有効
        if(isClipEnabled())
        {
			// Up to five pointers are checked, but only those enabled in `touchEnableMask`; the
			// default 0x0001 enables pointer 0 alone.
			for(i = 0; i < 5; ++i)
			{
				if((touchEnableMask & (1 << i)) != 0)
				{
					if(pTouch.isDown(i))
					{
						if(containsPoint(pTouch.getCurrentPosition(i)))
						{
							touchMask |= (1 << i);
						}
					}
				}
			}
        }
        //サスペンド中で準備ができていない場合、子要素は処理しない
		if(flags.isSet(FLAG_SUSPEND) && !isReady())
        {
        	bActive = false;
        }
        if(bActive)
        {
			// Children are visited from the end of the array, so the last child gets first claim
			// on a pointer through `uiMask`.
			for(i = childArray.length-1; i >= 0; --i)
			{
				SLView pChild = childArray[i];
				if(bInvalid)	{ pChild.resetState(); }
				else			{ uiMask = pChild.handleTouch(pTouch, uiMask); }
			}
        }
        
		// The previous state is kept in `iBefore` for the release, hold and change checks, and
		// published in `prevStateFlags`.
		iCh = iBefore = stateFlags;
		prevStateFlags = iBefore;
		
		// `bActive` now holds the old `pressed` value so the closing change test can compare it.
		bActive = pressed;
		stateFlags = 0;
		//指入力がない場合
		if(!pTouch.hasTouched())
		{
			// When the panel reports no touch, a view that was beginning or down keeps
			// `STATE_DOWN`, so the press carries over.
			if((iBefore & (STATE_BEGIN | STATE_DOWN)) != 0)
			{ stateFlags |= STATE_DOWN; }
		}
		else
		{
			if(isTouchable() && !bInvalid)
			{
				// `bExclusive` is true unless `FLAG_INPUT_BLOCKED` is set.
				bExclusive = (!(flags.isSet(FLAG_INPUT_BLOCKED)));				
				// A view that already owns a pointer re-reads that pointer before looking for
				// another.
				if(touchIndex != -1)
				{
					//オブジェクトの状態確認
					stateFlags = getTouchState(pTouch, touchIndex);
				}
				
				if(stateFlags == 0)
				{
					// Takes the first enabled pointer in `STATE_BEGIN` or `STATE_DOWN`. If the
					// view is exclusive and a child already claimed pointer 0 (`uiMask` 0b1),
					// pointer 0 is skipped even when it is inside this view.
					for(i = 0; i < 5; ++i)
					{
						if((touchEnableMask & (1 << i)) != 0)
						{
							iStateFlags = getTouchState(pTouch, i);
							
							if((iStateFlags & (STATE_BEGIN | STATE_DOWN)) != 0)
							{
								if(!bExclusive || ((1 << i) & uiMask) == 0)
								{
									stateFlags = iStateFlags;
									touchIndex = i;
									break;
								}
							}
						}
					}
				}
				
				// The owned pointer is added to the returned mask even on frames where its state
				// is 0, so parents and earlier siblings see it as taken.
				if(touchIndex != -1)
				{
					uiMask |= (1 << touchIndex);
				}				
				
				// `pressed` is set only on the first contact frame; later down frames leave it
				// alone.
				if(stateFlags == STATE_BEGIN)
				{
					pressed = true;
				}
			}
		}

		if(flags.isSet(FLAG_CAPTURING | FLAG_DRAGGING))
		{
			if(touchIndex != -1)
			{
				SLVec2 pPos, rPos;

				rPos = pTouch.getRelativePosition(touchIndex);
				pPos = getPositionCopy();
							
				// On the first non-zero movement the position is moved back by the same amount as
				// the offset, so position plus offset is unchanged: position.y 100 and move 8 give
				// position 92 and offset 8, still drawn at 100.
				boolean bIsNext = (SLMath.isZero(offset) && !SLMath.isZero(rPos));
				
				if(flags.isClear(FLAG_DRAGGING))
				{
					rPos.y = 0.0f;
				}
				else
				if(bIsNext)
				{ pPos.y -= rPos.y; }
				
				if(flags.isClear(FLAG_CAPTURING))
				{
					rPos.x = 0.0f;
				}
				else
				if(bIsNext)
				{ pPos.x -= rPos.x; }
				
				if(bIsNext)
				{ applyPosition(pPos); }
				//オフセットの設定
				setOffset(rPos);
			}
			
			// Once the view has moved, a pending press is cancelled and descendants are reset,
			// except those that are selected, released or up. Because `pressed` is now false, the
			// release will not set `STATE_SELECTED`.
			if(!SLMath.isZero(offset))
			{
				if(pressed)
				{
					propagateChange(false, true);
					pressed = false;
				}
			}
		}
		
		//touchIndexがNONEではない
		if(touchIndex != -1)
		{
			// On release, a press that began on this view becomes `STATE_SELECTED` if still
			// pressed; a release without a prior begin or down state becomes `STATE_TAPPED`.
			if(pTouch.isReleased(touchIndex))
			{
				if((iBefore & (STATE_BEGIN | STATE_DOWN)) != 0)
				{
					if(pressed)
					{
						stateFlags |= STATE_SELECTED;
					}
				}
				else
				{
					stateFlags |= STATE_TAPPED;
				}
				
				if(pTouch.isSlideActive(touchIndex))
				{
					// Slide speed is kept in `touchPressure`.
					touchPressure = pTouch.getSlideSpeed(touchIndex);

					//スライドフラグを設定
					int iDir = pTouch.getSlideDirection(touchIndex);
					stateFlags |= STATE_SLIDED; 

					if(pTouch.isLongSlide(touchIndex))
					{
						stateFlags |= STATE_LNG_SLIDED;
					}
					
					//スライド方向（左・右・上・下の順に判定）
					if((iDir & 1) != 0)
					{
						stateFlags |= STATE_L_SLIDED;
					}
					else
					if((iDir & 2) != 0)
					{
						stateFlags |= STATE_R_SLIDED;
					}
					else
					if((iDir & 4) != 0)
					{
						stateFlags |= STATE_U_SLIDED;
					}
					else
					if((iDir & 8) != 0)
					{
						stateFlags |= STATE_D_SLIDED;
					}
				}
				//ドラッグ中のオフセットを位置に反映する
				if(flags.isSet(FLAG_CAPTURING | FLAG_DRAGGING))
				{
					// The drag offset is folded into the position so the view stays where it was
					// dragged.
					commitOffset();
				}
				// Releasing frees the pointer for the next contact.
				touchIndex = -1;
				pressed = false;
			}				
			else
			if((iBefore & (STATE_BEGIN | STATE_DOWN)) != 0 && !isTouchActive())
			{
				// `STATE_HOLD` marks a press that was down last frame but has no begin or down
				// state now without being released, for example when the finger has moved outside
				// `bounds`.
				stateFlags |= STATE_HOLD;
			}
		}
		
		//ステータスに変更がある場合通知
		if(iCh != stateFlags || bActive != pressed)
		{ onStateChanged(); }
		
		// The mask now includes pointers claimed by the children and by this view; the caller
		// passes it on to the next sibling.
		return uiMask;
	}
    
    //---------------------------------------------------------------------
	//フィールド
	//---------------------------------------------------------------------
    
    // クラス変数
    private static SLRect defaultRect = new SLRect(0.0f, 0.0f, SLRender3D.screenWidth, SLRender3D.screenHeight);
	
	/**
	 * Ordering key used by `compareTo`; change it through `setPriority` so the parent re-sorts.
	 */
	protected int priority;					///< プライオリティ
	
	//ビューのサイズ
	protected SLVec2 size = new SLVec2();		///< サイズ
	
	//親から見た位置
	protected SLVec2 position = new SLVec2();	///< 位置
	/**
	 * Added to the position by `getOffsetPosition`; drags accumulate here until `commitOffset` or
	 * `commitOffsetX` moves the value into `position`.
	 */
	protected SLVec2 offset = new SLVec2();		///< オフセット位置
	
	protected SLVec2 scale = new SLVec2();		///< 拡縮
	/**
	 * Zoom is used by `getAnchorOffset` and `getScaledSize` only, not by `localMatrix` or
	 * `layout`.
	 */
	protected SLVec2 zoom = new SLVec2();
	
	//回転を表す
	protected float rotation;
	
	protected SLBit flags = new SLBit();
	/** The same bits as flags: 32 marks the transform dirty, 64 the layout pending. */
	protected SLBit updateFlags = flags;
	protected SLPaint paint = new SLPaint();			///< ペイント
	
	/**
	 * Raw `ALIGN_` bits, read by `alignToAnchor`.
	 */
	protected int alignFlags;
    /**
     * Per-axis -1, 0 or 1 set by `setAlignment`.
     */
    protected SLVec2 anchor = new SLVec2();
    /**
     * size is set directly in initDefaults, so pivot stays 1x1 until setSize is given a size other
     * than 1x1.
     */
    protected SLVec2 pivot = new SLVec2(1.0f, 1.0f);
	
	protected Matrix localMatrix = new Matrix();  ///< 拡大縮小、回転、移動のための行列を格納する
	/**
	 * `localMatrix` concatenated after the parent's world matrix, or a copy of `localMatrix` at
	 * the root.
	 */
	protected Matrix worldMatrix = new Matrix();  ///< 親の行列と合成した行列
	
	///< 子要素リスト
	protected SLSortList children = new SLSortList();
	/**
	 * Rebuilt after each list change and never null after `initDefaults`, so traversals can loop
	 * over it without checks.
	 */
	protected SLView[] childArray = null;	
	/**
	 * Corners transformed by `worldMatrix` in `updateTransform`, from which `bounds` is taken.
	 */
	protected SLVec2[] cornerPoints = null;

	protected SLView parent;				///< 親要素
	
	//変換後の四隅を囲む矩形
	protected SLRect bounds = new SLRect();
	
	/**
	 * Written by `layout` and by `setBounds`, then read by `draw` and `alignToAnchor`.
	 */
	protected SLVec2 worldPosition = new SLVec2();
	/**
	 * Product of this view's scale and every ancestor's: a parent at 2 and a child at 0.5 give 1.
	 */
	protected SLVec2 worldSize = new SLVec2();
	/**
	 * This view's visible rectangle, either the parent's rectangle or its intersection with this
	 * view's box.
	 */
	protected SLRect clipRect = new SLRect();

    /**
     * `stateFlags` holds the current frame's `STATE_` bits, and `prevStateFlags` holds the
     * previous frame's.
     */
    protected int prevStateFlags, stateFlags;

	protected float touchPressure;
	
	/**
	 * Pointer this view owns, or -1 for none.
	 */
	protected int touchIndex;
    protected int touchMask;
    /**
     * Bit i enables pointer i (0 to 4) for this view.
     */
    protected int touchEnableMask;
    
    /**
     * True from a begin on this view until release, reset or drag cancels it.
     */
    protected boolean pressed;        
	//---------------------------------------------------------------------
	// プライベートメソッド
	//---------------------------------------------------------------------
	private void initDefaults()
	{
		priority = 0;
		position.set(0.0f, 0.0f);
		offset.set(0.0f, 0.0f);
		size.set(1.0f, 1.0f);
		zoom.set(1.0f, 1.0f);
		scale.set(1.0f, 1.0f);
		rotation = 0.0f;
		// Clearing all flags and then setting `FLAG_DIRTY` makes the first `updateTree` compute
		// this view's transform.
		flags.reset();
		flags.setBits(FLAG_DIRTY);
		setAlignLeftTop();
		// Every new view starts marked dead.
		flags.setBits(FLAG_DEAD);
		flags.setBits(FLAG_CHILDREN_ENABLED);
		parent = null;
		stateFlags = 0x0000;
		prevStateFlags = 0x0000;
		touchIndex = -1;
		touchEnableMask = 0x0001;
		pressed = false;
		touchMask = 0x0000;
		//子要素の初期化
		children.clear();
        // An empty array is built so the traversal loops work before any child is added.
        childArray = buildChildArray();
        //描画関連の初期化
        paint.getPaint().setAntiAlias(true);
        //表示状態にする
        show();
	}
	//---------------------------------------------------------------------
	/** ビューをレイアウトします
	 * 
	 * @param offsetX オフセット X
	 * @param offsetY オフセット Y
	 * @param scaleX スケール X
	 * @param scaleY スケール Y
	 * @param rect ビューポート
	 */
	public void layout(float offsetX, float offsetY, float scaleX, float scaleY, SLRect rect)
	{
		// World position is the parent's world position plus this view's position and offset times
		// the parent's world size: parent at (10, 20) with size (2, 2) and a child at (5, 5) give
		// (20, 30).
		SLVec2 pPos = getOffsetPosition();
		float pX = offsetX + pPos.x * scaleX;
		float pY = offsetY + pPos.y * scaleY;
		
		float pW = SLView.this.scale.x * scaleX;
		float pH = SLView.this.scale.y * scaleY;
		 
		
		if(isClipEnabled())
		{
			clipRect.left = SLMath.maxFloat(rect.left, pX);
			clipRect.top = SLMath.maxFloat(rect.top, pY);
			// The right edge is the view's own width times its world size. In the example above,
			// size 50 and scale 1 give a world size of 2, so the clip runs to min(rect.right,
			// 120).
			clipRect.right = SLMath.minFloat(rect.right, pX + SLView.this.size.x * pW);
			clipRect.bottom = SLMath.minFloat(rect.bottom, pY + SLView.this.size.y * pH);
		}
		else
		{
			// A non-clipping view passes its parent's rectangle unchanged to its children.
			clipRect.set(rect.left, rect.top, rect.right, rect.bottom);
		}
		
		worldPosition.set(pX, pY);
		worldSize.set(pW,pH);
	}	
	//---------------------------------------------------------------------
	public void onLayout(float x, float y)
	{}
	//---------------------------------------------------------------------
	// 位置の設定
	// 指定された場所に移動を行う。
	//---------------------------------------------------------------------
	public void applyPosition(SLVec2 pPos)
	{ setPosition(pPos); }
	//---------------------------------------------------------------------
	public void propagateChange(boolean resetState, boolean recurse)
	{		
		// The view itself resets only when asked to and when it is not released, up or selected.
		// Children are always asked to reset, so `setTouchable(false)` clears descendants but not
		// the caller.
		if(resetState && !isSelectedOrAlign()) { resetState(); }
		if(recurse && flags.isSet(FLAG_CHILDREN_ENABLED))
		{
			for(int i = 0;i < childArray.length;i++)
			{ childArray[i].propagateChange(true, recurse); }
		}
	}	
	//---------------------------------------------------------------------
	public void setAlignLeftTop()
	{ setAlignment(ALIGN_TOP | ALIGN_LEFT); }
	//---------------------------------------------------------------------
	//アライメントのクリア
	public void clearAlignment()
	{ setAlignment(0); }
	//---------------------------------------------------------------------
	public final void setParent(SLView pParent)
	{ this.parent = pParent; }
	//---------------------------------------------------------------------
	public final SLView getParent()
	{ return parent; }
	//---------------------------------------------------------------------
	public final boolean hasParent()
	{ return this.parent != null; }
	//---------------------------------------------------------------------
	public SLView findChildByName(String pText)
	{
		// Searches direct children only and returns the first match in array order, or null.
		for(int i = 0;i < childArray.length;i++)
		{
			SLView pRet = childArray[i];
			if(pRet.getText().equals(pText))	{ return pRet; }
		}
	
		return null;
	}
	//---------------------------------------------------------------------
	public boolean removeFromParent()
	{
		// Returns false for a view without a parent; otherwise returns the parent's removal
		// result.
		return !hasParent() ? false : parent.removeChild(this);
	}
	//---------------------------------------------------------------------
	public boolean addChild(SLView pChild)
	{		
		boolean bRet = false;
		
		// Refused for null or for a child that already has a parent; the list's own `add` result
		// decides the rest.
		if(pChild != null && !pChild.hasParent())
		{
			//登録可能かを判定
			if(children.add(pChild))
			{
            	//子要素の親ポインタを設定
				pChild.setParent(this);
	            //リストソートを行う
	            children.sortByOrder();
	            //配列を再作成する
	            childArray = buildChildArray();
	                    
	            // The child is marked dirty so its transform is recomputed under the new parent on
	            // the next `updateTree`.
	            pChild.markDirty();
	            
	            bRet = true;
	        }
	    }
	    return bRet;
	}
	//---------------------------------------------------------------------
	public boolean removeChild(SLView pChild)
	{
		boolean bRet = false;
		
		children.size();
				
		// The array is rebuilt whether or not the child was found.
		bRet = children.remove(pChild);			
				
        if(bRet)
		{
			// The removed child has its parent cleared and is marked dirty, so it relays out as a
			// root if it is used again.
			pChild.setParent(null);	
			pChild.markDirty();
		}
	    
	    childArray = buildChildArray();		
	    
		return bRet;
	}
		//---------------------------------------------------------------------
	public void flushPendingChildren()
	{
		SLView pChild;
		
		// Each pass takes a fresh iterator because `removeChild` changes the list, and removes the
		// first child, so the loop ends only when the list is empty. Dead children are also passed
		// to `SLFunc.discard`; live ones are only detached.
		while(true)
		{
			//処理のたびにリストが変化するため、イテレータを取り直す
			Iterator<SLView> iterator = children.iterator();
			
			if(!iterator.hasNext())
			{
				// The list is cleared and an empty array is left in place.
				children.clear();
				childArray = buildChildArray();
				return;
			}
			
			pChild = iterator.next();// 次のエントリを取得
			if(pChild.isDead())
			{
	    		if(pChild != null)
	    		{
	    			SLFunc.discard(pChild);
	    		}
	    		// The dead child leaves the list too, or the loop would find it again.
	    		removeChild(pChild);
	    		continue;
			}
			
			removeChild(pChild);
		}
	}
	//---------------------------------------------------------------------
	public SLView[] buildChildArray()
	{
		// The array is filled in the list's iteration order, which is the sorted order after
		// `sortByOrder`.
		SLView[] pRet = new SLView[children.size()];
		Iterator<SLView> iterator = children.iterator();
		SLView pChild;
		
		int num = 0;
		
		while(true)
		{
			if(!iterator.hasNext())
			{	break; }
			
			pChild = iterator.next();// 次のエントリを取得
			pRet[num] = pChild;
				
			num++;
		}

		return pRet;
	}
	//---------------------------------------------------------------------
	public void setDead(boolean bWrap)
	{ flags.setOrClear(FLAG_DEAD, bWrap); }
	//---------------------------------------------------------------------
	public boolean isDead()
	{ return flags.isSet(FLAG_DEAD); }
	//---------------------------------------------------------------------
	public final void sortChildren()
	{ children.sortByOrder(); }
	//---------------------------------------------------------------------
	// 実行のための関数
	//---------------------------------------------------------------------
	public boolean isTouchable()
	{ return flags.isSet(FLAG_TOUCHABLE); }
	//---------------------------------------------------------------------
	public boolean isChildrenEnabled()
	{ return flags.isSet(FLAG_CHILDREN_ENABLED); }
	//---------------------------------------------------------------------
	public void resetState()
	{
		// A pending drag offset is committed before clearing, so an interrupted drag keeps its
		// moved position.
		if(flags.isSet(FLAG_CAPTURING | FLAG_DRAGGING))
		{ commitOffset(); }
		
		stateFlags = 0x0000;
		prevStateFlags = 0x0000;
		touchIndex = -1;
		
		pressed = false;
      
		
		// The hook runs on every reset, even when nothing changed.
		onStateChanged();
	}
	//---------------------------------------------------------------------
	public int getType()
	{ return TYPE_NONE; }
	//---------------------------------------------------------------------
	public boolean isTouchActive()
	{  return (stateFlags & (STATE_BEGIN | STATE_DOWN)) != 0; }
	//---------------------------------------------------------------------
	public boolean isTouchBegan()
	{  return (stateFlags & (STATE_BEGIN)) != 0; }
	//---------------------------------------------------------------------
	public boolean isTouchReleased()
	{ return (stateFlags & (STATE_UP)) != 0; }
	//---------------------------------------------------------------------
	public boolean hasDragEvent()
	{ return (stateFlags & (STATE_SLIDED | STATE_L_SLIDED | STATE_R_SLIDED | STATE_U_SLIDED)) != 0; }
	//---------------------------------------------------------------------
	public boolean isPressed()
	{ return pressed; }
	//---------------------------------------------------------------------
	public boolean isSelected()
	{ return (stateFlags & (STATE_SELECTED)) != 0; }
	//---------------------------------------------------------------------
	public void onStateChanged()
	{}
	//---------------------------------------------------------------------
	public void setChildrenTouchable(boolean bOn)
	{
		if(!bOn)
		{
			if(flags.isSet(FLAG_CHILDREN_ENABLED))
			{ propagateChange(false, true); }
		}
		flags.setOrClear(FLAG_CHILDREN_ENABLED, bOn);
	}
	//---------------------------------------------------------------------
	public void setTouchable(boolean bOn)
	{
		if(!bOn)
		{
			if(flags.isSet(FLAG_TOUCHABLE))
			{ propagateChange(false, true); }			
		}
		flags.setOrClear(FLAG_TOUCHABLE, bOn);
	}
	//---------------------------------------------------------------------
	public boolean hasTouchIndex(int iIndex)
	{ return (touchMask & (1 << iIndex)) != 0; }

	//クリップの有効な親が指定ポインタのタッチを持たない場合falseを返す
	public boolean isTouchBlocked(int iIndex)
	{	
		// Walks up the ancestors: reaching the root returns true, and the first clip-enabled
		// ancestor whose `touchMask` lacks the pointer returns false.
		SLView pView = this;
		boolean bRet = true;
		
		do
		{
			pView = pView.getParent();
			if(pView == null)
			{ return true; }
			
			if(pView.isClipEnabled())
			{
 				bRet = pView.hasTouchIndex(iIndex);
 				if(!bRet)
 				{ break; }
			} 
		}
		while(true);
		
		return bRet;
	}
	//---------------------------------------------------------------------
	public void setCapturing(boolean bEnable)
	{
		if(!bEnable)
		{
			// Turning capture off commits only the x offset; any y drag offset stays pending.
			if(flags.isSet(FLAG_CAPTURING | FLAG_DRAGGING))
			{ commitOffsetX(); }
		}
		flags.setOrClear(FLAG_CAPTURING, bEnable);		
	}
	//---------------------------------------------------------------------
	public boolean isSelectedOrAlign()
	{ return (stateFlags & (STATE_RELEASED | STATE_UP | STATE_SELECTED)) != 0; }
	//---------------------------------------------------------------------
	public SLVec2 getScaledSize()
	{
		// Size times zoom times scale per axis: size 40, zoom 2 and scale 0.5 give 40.
		SLVec2 pSize = new SLVec2(size);
		pSize.x *= zoom.x * scale.x;
		pSize.y *= zoom.y * scale.y;
			
		return pSize;
	}
	//---------------------------------------------------------------------
	public void onTransformed()
	{}
	//---------------------------------------------------------------------
	public void updateTransform()
	{
		// The dirty flag is cleared before the rebuild.
		flags.clearBits(FLAG_DIRTY);
		
		SLVec2 pAnchor = getAnchorOffset();
		
		localMatrix.reset();
		// The order is scale, then rotate (degrees, as Android's `Matrix` uses), then translate,
		// so rotation happens about the view's origin before it is moved.
		localMatrix.postScale(scale.x, scale.y);
		localMatrix.postRotate(rotation);
		
		SLVec2 pPos = getOffsetPosition();
		
		if(hasParent())
		{ pAnchor.subtract(parent.getAnchorOffset()); }
		
		// Translates to position plus offset, minus this view's anchor offset taken relative to
		// the parent's anchor offset.
		localMatrix.postTranslate(pPos.x - pAnchor.x, pPos.y - pAnchor.y);
		
		//親の行列と合成する
		if(hasParent())
		{ worldMatrix.setConcat(parent.getWorldMatrix(), localMatrix); }
		else
		{ worldMatrix.set(localMatrix); }
		
		//四隅を変換し、囲む矩形を求める
		cornerPoints = SLMath.transformCorners(new SLVec2(size.x, size.y), worldMatrix);
		
		// `bounds` is the axis-aligned box around the transformed corners, so a rotated view gets
		// a box larger than its own rectangle.
		float maxX = cornerPoints[0].x;
		float maxY = cornerPoints[0].y;
		float minX = maxX;
		float minY = maxY;
		
		for(int i = 1;i < cornerPoints.length;i++)
		{
			minX = SLMath.minFloat(minX, cornerPoints[i].x);
			maxX = SLMath.maxFloat(maxX, cornerPoints[i].x);
			minY = SLMath.minFloat(minY, cornerPoints[i].y);
			maxY = SLMath.maxFloat(maxY, cornerPoints[i].y);
		}
		
		bounds.set(minX, minY, maxX, maxY);
		
		// Layout runs after the matrices, then the `onTransformed` hook, and then the pending
		// layout flag is cleared because layout has just run.
		updateLayout();
		onTransformed();
		flags.clearBits(FLAG_LAYOUT_PENDING);
		
		// Children are rebuilt unconditionally, after this view, so each one concatenates with an
		// up-to-date parent matrix.
		for(int i = 0;i < childArray.length;i++)
		{ childArray[i].updateTransform(); }
	}
	//---------------------------------------------------------------------
	public void commitOffsetX()
	{ setPosition(position.x + offset.x, position.y); setOffset(0.0f, offset.y); }
	//---------------------------------------------------------------------
	public void commitOffset()
	{
		// The drawn point is unchanged: position 92 with offset 8 becomes position 100 with offset
		// 0.
		setPosition(position.x + offset.x, position.y + offset.y);
		setOffset(0.0f, 0.0f);		
	}
	//---------------------------------------------------------------------
	public void setInputBlocked(boolean enable)
	{
		flags.setOrClear(FLAG_INPUT_BLOCKED, enable);
	}
	//---------------------------------------------------------------------
	public final void setPaintMode(int color)
	{
		paint.setColor(color);
	}
	
	public void setPriority(int priority)
	{
		if(this.priority != priority)
		{
			this.priority = priority;
			refreshParentList();
		}
	}
	
	public void setVisible(boolean bVisible)
	{
		flags.setOrClear(FLAG_VISIBLE, bVisible);
	}
	
	public void setClipEnabled(boolean enable)
	{
		// Toggling the clip does not mark the view dirty, so `clipRect` keeps its old value until
		// the next layout.
		if(flags.isSet(FLAG_CLIP_ENABLED) != enable)
		{
			flags.setOrClear(FLAG_CLIP_ENABLED, enable);
		}
	}
	
	public void setPosition(SLVec2 point)
	{
		setPosition(point.x, point.y);
	}
	
	public void setPosition(float x, float y)
	{
		// Equal coordinates return without setting `FLAG_DIRTY`.
		if(position.x != x || position.y != y)
		{
			position.set(x, y);
			flags.setBits(FLAG_DIRTY);
		}
	}
	public void setBounds(SLVec2 pPos, SLVec2 pScale)
	{
		// World values are set directly and aligned at once without going through `layout`; the
		// next `layout` overwrites them.
		worldPosition.set(pPos);
		worldSize.set(pScale);
		
		alignToAnchor();
	}
	
	public void setRotation(float angle)
	{
		if(angle != rotation)
		{
			rotation = angle;
			flags.setBits(FLAG_DIRTY);
		}
	}
	
	public void setScale(float pX)
	{
		setScale(pX, pX);
	}
	
	public void setScale(float pX, float pY)
	{
		if(scale.x != pX || scale.y != pY)
		{
			scale.set(pX, pY);
			
			flags.setBits(FLAG_DIRTY);
		}
	}

	public void setOffset(SLVec2 pos)
	{
		setOffset(pos.x, pos.y);
	}
	
	SLVec2 getOffsetPosition()
	{
		// Returns position plus offset, which both `layout` and `updateTransform` use as the
		// view's place within its parent.
		SLVec2 pPos = new SLVec2(position);
		pPos.add(offset);
		
		return pPos;		
	}
	
	public void setOffset(float x, float y)
	{
		if(x != offset.x || y != offset.y)
		{
			offset.set(x, y);
			flags.setBits(FLAG_DIRTY);
		}
	}
	
	public SLVec2 getPositionCopy()
	{
		return new SLVec2(position);
	}

	/* The names the screens call these under. The tag is the view's text. */
	public String getTag()
	{ return getText(); }

	public SLView findChild(String pText)
	{ return findChildByName(pText); }

	public void setLocation(SLVec2 point)
	{ setPosition(point); }

	public boolean hitTest(SLVec2 pPos)
	{ return containsPoint(pPos); }

	public SLView[] getChildren()
	{ return childArray; }

	/**
	 * Any non-zero offset counts, including a committed x with a y offset still pending.
	 */
	public boolean isDragging()
	{ return !SLMath.isZero(offset); }

	/** Whether the view itself, and its children, take touches. */
	public void setTouchState(boolean touchable, boolean childrenTouchable)
	{
		setTouchable(touchable);
		setChildrenTouchable(childrenTouchable);
	}

	public boolean isTouching()
	{ return isTouchActive(); }

	public boolean isTapped()
	{ return isSelected(); }

	public void setClipping(boolean enable)
	{ setClipEnabled(enable); }

	/** A scrollable view follows the finger along y. */
	public void setScrollable(boolean enable)
	{ flags.setOrClear(FLAG_DRAGGING, enable); }

	public void setDrawMode(int mode)
	{ drawMode = mode; }

	protected int drawMode;

	public void setClickable(boolean bOn)
	{ setTouchable(bOn); }

	public void setCenter(SLVec2 point)
	{ setPosition(point); }

	public void setUniformScale(float pX)
	{ setScale(pX); }

	public void setScaleXY(float pX, float pY)
	{ setScale(pX, pY); }

	public void resetTransform()
	{ setScale(1.0f); }

	/** A grayed view takes no touches. */
	public void setGrayed(boolean grayed)
	{ setTouchable(!grayed); }

	public void setFocusable(boolean bOn)
	{ setChildrenTouchable(bOn); }

	/** As in the other games' engines: whether the view may take a touch another view has taken (FLAG_INPUT_BLOCKED). */
	public void setTouchEnabled(boolean bOn)
	{ setInputBlocked(bOn); }

	public void setEnabled(boolean bOn)
	{ setTouchable(bOn); }

	public boolean isLocked()
	{ return !isTouchable(); }

	public void setOwned(boolean bOwned)
	{ setDead(bOwned); }

	/** The name is the view's text, which findChild looks up. */
	public void setName(String name)
	{ setText(name); }

	public void setAlpha(float alpha)
	{ setAlpha((int) alpha); }

	public void setAlpha(boolean opaque)
	{ setAlpha(opaque ? 255 : 128); }

	/** Moves the view after its siblings of the same priority, so it draws on top of them. */
	public void bringToFront()
	{
		SLView pParent = parent;
		// Re-adding through `addChild` re-sorts the list and marks this view dirty.
		if(pParent != null && removeFromParent())
		{ pParent.addChild(this); }
	}

	/**
	 * Lowers the priority by one and re-sorts the parent; siblings at 0 stay after a view moved to
	 * -1.
	 */
	public void sendToBack()
	{ setPriority(priority - 1); }

	public boolean isClicked()
	{ return isSelected(); }

	public boolean isTouchDown()
	{ return isTouchBegan(); }

	public boolean isTouched()
	{ return isTouchReleased(); }

	public boolean isHovered()
	{ return isTouchBegan(); }

	public void removeAllChildren()
	{ flushPendingChildren(); }

	/** Redraws the view at the next frame. */
	public void refresh()
	{ markDirty(); }
}
