/*
 * Moves and draws one map character placed from a MapPuppet record. setup scales the record's
 * position by 1.25 into posX/posY, where a tile is 20 units, loads the sprite sheet and resets the
 * motion state. setScene must also be called before init, because init reads scene.mode, scene.map
 * and the other puppets. Each init call picks a step from the tile-move counters or from a pattern
 * in the low four flag bits, moves, undoes the move if blocked, snaps to tiles, counts down
 * waitTimer and ends by calling resetText, which culls, masks and draws the sprite. containsPoint,
 * findHitPart and isOutside test points against the same position and target tile.
 */
package com.valvirio.android_googleplay.dq2_gp;

import com.valvirio.android_googleplay.dq2_gp.GameData.MapPuppet;

public class Puppet extends SLObject {

	/**
	 * Owning scene; init and resetText read its map, mode, puppet list and drawImage, so it must
	 * be set through setScene before the first init.
	 */
	public Dq2 scene;
	
	/**
	 * Kept after setup because the movement patterns measure offsets from its x/y scaled by 1.25,
	 * which is the home position.
	 */
	public MapPuppet mapData;	// マップ上の配置データ

	/**
	 * Slot number from setup; it is compared with scene.puppets[i].index to skip self in overlap
	 * checks, and passed to the event stop check and canMove.
	 */
	public int index;

	/**
	 * Row into GameData.puppetImageFiles. Values 1, 2, 19, 20, 23 and 24 get special handling in
	 * init or resetText.
	 */
	public int spriteIndex;

	/**
	 * Step counter of the patrol patterns (actions 3-9); it advances when a leg's limit is reached
	 * and wraps to 0 through each pattern's default case.
	 */
	public int phase;
	/**
	 * Screen position from the last resetText call: map scroll plus posX/posY.
	 */
	public int screenX;
	public int screenY;
	/**
	 * Position in map units where one tile is 20; a record x of 16 becomes 20, which is tile 1.
	 */
	public int posX;
	public int posY;
	/**
	 * Last tile snapped to; it changes only when posX/posY lands on a multiple of 20, so during a
	 * step it still names the starting tile.
	 */
	public int tileX;
	public int tileY;
	/**
	 * Facing: 0 after +y steps, 1 after +x, 2 after -x, 3 after -y; 4 and 5 are extra single-frame
	 * poses in resetText.
	 */
	public int direction;
	/**
	 * Position at the start of the current init call; a blocked move restores it.
	 */
	public int prevX;
	public int prevY;
	/**
	 * Remaining distance in tile-move mode, reduced by stepX (±4) each call; its sign picks the
	 * direction of the next step.
	 */
	public int stepsLeftX;
	public int stepsLeftY;
	/**
	 * True while a step spans calls; a new step is chosen only when this is false and waitTimer is
	 * 0.
	 */
	public boolean moving;
	/**
	 * Frame counter masked to 16 bits; animTick % 20 below 10 selects the first walk frame, so
	 * frames alternate every 10 ticks.
	 */
	public int animTick;
	/**
	 * Per-call delta, 0 or ±4; it is cleared when its axis reaches a tile boundary.
	 */
	public int stepX;
	public int stepY;
	/**
	 * Taken from the map record: bits 0x0f pick the movement pattern, 0x10 removes the puppet from
	 * hit tests, movement and most drawing, and 0x20 turns on overlap checks against other
	 * puppets.
	 */
	public int flags;

	/**
	 * Pause before the next step is chosen; init subtracts 20 per call, so 1000 lasts 50 calls.
	 */
	public int waitTimer;
	/**
	 * Gates the blocking checks in init; tile-mode steps clear it when they start, and resetText
	 * does not read it.
	 */
	public boolean visible;

	public boolean lockDirection;//移動方向に向きを合わせない

	/**
	 * While true, animTick stops advancing.
	 */
	public boolean frozen;

	public SLImage shadowImage;

	public SLImage image;
	
	/**
	 * Map coordinates of the tile being entered, or -1 when none; containsPoint treats this tile
	 * as occupied as well.
	 */
	public int targetX = -1;//移動先の座標
	public int targetY = -1;

	/**
	 * Wait set after a tile-mode step ends; setup sets it to 500, while the constructor leaves it
	 * at 0.
	 */
	public int moveDelay;

	public Puppet() {
		mapData = null;

		posX = 0;
		posY = 0;
		tileX = 0;
		tileY = 0;
		direction = 0;

		prevX = 0;
		prevY = 0;
		stepsLeftX = 0x00;
		stepsLeftY = 0x00;

		moving  = false;
		animTick = 0;
		image  = null;
		shadowImage  = null;

		targetX = -1;
		targetY = -1;
	}

	/**
	 * Hands each loaded image to SLFunc.updateObject and clears the reference, so a repeated reset
	 * skips images already cleared.
	 */
	@Override
	public void reset() {
		if ( image != null) {
			SLFunc.updateObject( image);
			image = null;
		}

		if ( shadowImage != null) {
			SLFunc.updateObject( shadowImage);
			shadowImage = null;
		}
	}

	/**
	 * Must run before init or resetText; the object can be reused, since any previous image is
	 * released before the new sprite's image is loaded.
	 */
	public void setup( int index, MapPuppet puppet) {
		this.index = index;
		mapData = puppet;
		spriteIndex = puppet.sprite;
		// Keeps the puppetImageFiles lookup in range for sprite values above 33.
		if ( spriteIndex > 33)
			spriteIndex = 0;

		// Coordinates are scaled by 1.25 and truncated, then divided by 20 for the tile; for
		// example x 40 gives posX 50 and tileX 2.
		posX = (int) ((float) puppet.x * 1.25f);
		posY = (int) ((float) puppet.y * 1.25f);
		tileX = (int) ((float) posX / 20.0f);
		tileY = (int) ((float) posY / 20.0f);
		direction = puppet.direction;
		prevX = posX;
		prevY = posY;
		flags = puppet.flags;

		phase = 0;

		waitTimer = 0;
		moving = false;
		stepX = 0;
		stepY = 0;
		stepsLeftX = 0;
		stepsLeftY = 0;

		moveDelay = 5 * 100;

		{
			if ( image != null) {
				SLFunc.updateObject( image);
				image = null;
			}

			{
				String fileName = GameData.puppetImageFiles[spriteIndex];
				image = SLImage.loadImageWithFlags( APP.getLoader().load( fileName), 4);
			}

			image.setNearestMin( true);
		}

		visible = true;

		lockDirection = false;
		frozen = false;

		targetX = -1;
		targetY = -1;
	}

	public void setScene( Dq2 scene) {
		this.scene = scene;
	}

	/**
	 * Strict ±20 box around posX/posY (±30 horizontally when facing 4), plus the same box around
	 * the target tile while moving, so a walking puppet also claims the tile it is entering. For
	 * puppet 0 on map 8, y is measured from 10 below posY.
	 */
	public boolean containsPoint( int x, int y) {
		int by = posY;

		int ch = 10;

		if ( ( flags & 0x10) != 0)
			return false;

		int tw = 20;
		int th = 20;

		if ( direction == 4) {
			tw = 30;
		}
		if ( direction == 5) {
		}
		int dx = 0;
		int dy = 0;

		if ( APP.getMap().mapId == 8 && index == 0) {
			dx = x - posX;
			dy = y - ( by + ch);
		} else {
			dx = x - posX;
			dy = y - posY;
		}

		if ( dx == 0 && dy == 0) {
			return true;
		}

		if ( ( dx > -tw) && ( dx < tw)) {
			if ( ( dy > -th) && ( dy < th)) {
				return true;
			}
		}

		if ( ( targetX != -1) && ( targetY != -1)) {
			dx = x - targetX;
			dy = y - targetY;

			if ( ( dx > -tw) && ( dx < tw))
				if ( ( dy > -th) && ( dy < th))
					return true;
		}

		return false;
	}
	/**
	 * The index parameter selects a row of GameData.hitPartLists, while this.index drives the map
	 * 140 exclusion. Each listed offset is added to (x, y), and the first shifted point inside the
	 * box from posX/posY to 10 beyond (widened to -10..20 horizontally when facing 4) returns its
	 * list position; otherwise -1.
	 */
	public int findHitPart(int x, int y, int index) {
		int by = posY;
		int cw = 10;
		int ch = 10;

		if ( (APP.getMap().mapId == 140)
		&&  (this.index >= 1)  &&  (this.index <= 5)) {
			return -1;
		}

		if ( ( flags & 0x10) != 0) {
			return -1;
		}

		int tw = 0;
		int th = 0;

		if ( direction == 4) {
			tw = 10;
		}
		if ( direction == 5) {
		}
		// Starts at 1, so entry 0 of each list is never tested as a part.
		for ( int i = 1; i < GameData.hitPartLists[index].length; ++i) {
			int dx = 0;
			int dy = 0;

			if ( APP.getMap().mapId == 8 && this.index == 0) {
				dx = x + GameData.hitPartOffsets[ GameData.hitPartLists[index][i]][0] - posX;
				dy = y + GameData.hitPartOffsets[ GameData.hitPartLists[index][i]][1] - ( by + ch);
			}else{
				dx = x + GameData.hitPartOffsets[ GameData.hitPartLists[index][i]][0] - posX;
				dy = y + GameData.hitPartOffsets[ GameData.hitPartLists[index][i]][1] - posY;
			}
			if ( ( dx >= -tw) && ( dx <= tw + cw)) {
				if ( ( dy >= -th) && ( dy <= th + ch)) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * True when the point is at least 20 away on either axis (30 horizontally when facing 4), or
	 * when flag 0x10 is set. Target tiles are ignored here, unlike in containsPoint.
	 */
	public boolean isOutside( int x, int y) {
		if ( ( flags & 0x10) != 0)
			return true;

		int tw = 20;
		int th = 20;

		if ( direction == 4) {
			tw = 30;
		}

		{
			int dx = Math.abs( x - posX);
			int dy = Math.abs( y - posY);

			if ( ( dx <= -tw) || ( dx >= tw)) {
				return true;
			}
			if ( ( dy <= -th) || ( dy >= th)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Ends by calling resetText, so every call both advances and draws the puppet.
	 */
	public void init() {
		prevX = posX;
		prevY = posY;

		if ( ( flags & 0x10) != 0) {
			moving = false;
			return;
		}

		// In tile mode, motion comes only from stepsLeftX/stepsLeftY; the flag patterns below run
		// only otherwise.
		boolean moveTile = ( scene.mode.tileMove == true);

		if ( moveTile) {

			if ( stepsLeftX == 0) {
				stepX = 0;
			}
			if ( stepsLeftY == 0) {
				stepY = 0;
			}

			if ( !moving && waitTimer == 0) {
				if ( stepsLeftX > 0) {
					stepX = 4;
					visible = false;
				} else if ( stepsLeftX < 0) {
					stepX = -4;
					visible = false;
				}
				if ( stepsLeftY > 0) {
					stepY = 4;
					visible = false;
				} else if ( stepsLeftY < 0) {
					stepY = -4;
					visible = false;
				}
			}
		} else {
			// 移動アルゴリズム
			int action = flags & 0x0f;

			// Patterns choose a step only between moves and after the wait runs out; each call
			// picks at most one leg.
			if ( !moving && waitTimer == 0) {
				if ( scene.map.mapId == 12 && mapData.kind == 8) {
				}

				visible = true;
				// Action 1 falls through with range 20 and action 2 keeps 40; both limit wandering
				// to that distance from home.
				int range = 20 * 2;
				switch ( action) {
				case 0x00:			// 動作なし
					break;
				case 0x01:			// ランダムに移動
					range = 20;
					/*	drop through	*/
				case 0x02:			// ランダムに移動
					// GameSys.getMemoryLimit() % 14 picks the move: 0 and 13 idle, 1-2 step -x,
					// 3-4 +x, 5-6 -y, 7-8 +y, and 9-12 turn to a fixed facing and wait 1000.
					switch ( GameSys.getMemoryLimit() % 14) {
					case 0x00:
						break;
					case 0x01:	case 0x02:
						if ( ( posX - ( (float) mapData.x * 1.25f)) > -range) {
							stepX = -4;
						}
						break;
					case 0x03:	case 0x04:
						if ( ( posX - ( (float) mapData.x * 1.25f)) < +range) {
							stepX = 4;
						}
						break;
					case 0x05:	case 0x06:
						if ( ( posY - ( (float) mapData.y * 1.25f)) > -range) {
							stepY = -4;
						}
						break;
					case 0x07:	case 0x08:
						if ( ( posY - ( (float) mapData.y * 1.25f)) < +range) {
							stepY = 4;
						}
						break;
					case 0x09:
						direction = 3;
						waitTimer = 20 * 50;
						break;
					case 0x0A:
						direction = 0;
						waitTimer = 20 * 50;
						break;
					case 0x0B:
						direction = 2;
						waitTimer = 20 * 50;
						break;
					case 0x0C:
						direction = 1;
						waitTimer = 20 * 50;
						break;

					default:
						break;
					}
					break;

				// Action 3 loops around home: to y -20, x +40, y +20, x 0, y 0, then phase 5 hits
				// default and restarts. Each phase change uses up one call without a step.
				case 0x03:
					switch ( phase) {
					case 0x00:
						if ( ( posY - ( (float) mapData.y * 1.25f)) > -20)
							stepY = -4;
						else
							phase++;
						break;
					case 0x01:
						if ( ( posX - ( (float) mapData.x * 1.25f)) < 40)
							stepX = 4;
						else
							phase++;
						break;
					case 0x02:
						if ( ( posY - ( (float) mapData.y * 1.25f)) < 20)
							stepY = 4;
						else
							phase++;
						break;
					case 0x03:
						if ( ( posX - ( (float) mapData.x * 1.25f)) > 0)
							stepX = -4;
						else
							phase++;
						break;
					case 0x04:
						if ( ( posY - ( (float) mapData.y * 1.25f)) > 0)
							stepY = -4;
						else
							phase++;
						break;
					default:
						phase = 0;
						break;
					}
	
					break;
	
				// Actions 4 and 5 walk out and back in legs, turning to facing 1 (action 4) or 2
				// (action 5) and waiting 4000 at phases 0, 4, 8 and 12.
				case 0x04:
					switch ( phase) {
					case 0x00:
						direction = 1;
						waitTimer = 4000;
						phase++;
						break;
					case 0x01:
						if ( ( posY - ( (float) mapData.y * 1.25f)) < 20)
							stepY = 4;
						else
							phase++;
						break;
					case 0x02:
						if ( ( posX - ( (float) mapData.x * 1.25f)) > -20)
							stepX = -4;
						else
							phase++;
						break;
					case 0x03:
						if ( ( posY - ( (float) mapData.y * 1.25f)) < 60)
							stepY = 4;
						else
							phase++;
						break;
					case 0x04:
						direction = 1;
						waitTimer = 4000;
						phase++;
						break;
					case 0x05:
						if ( ( posY - ( (float) mapData.y * 1.25f)) < 100)
							stepY = 4;
						else
							phase++;
						break;
					case 0x06:
						if ( ( posX - ( (float) mapData.x * 1.25f)) < 0)
							stepX = 4;
						else
							phase++;
						break;
					case 0x07:
						if ( ( posY - ( (float) mapData.y * 1.25f)) < 120)
							stepY = 4;
						else
							phase++;
						break;
					case 0x08:
						direction = 1;
						waitTimer = 4000;
						phase++;
						break;
					case 0x09:
						if ( ( posY - ( (float) mapData.y * 1.25f)) > 100)
							stepY = -4;
						else
							phase++;
						break;
					case 0x0A:
						if ( ( posX - ( (float) mapData.x * 1.25f)) > -20)
							stepX = -4;
						else
							phase++;
						break;
					case 0x0B:
						if ( ( posY - ( (float) mapData.y * 1.25f)) > 60)
							stepY = -4;
						else
							phase++;
						break;
					case 0x0C:
						direction = 1;
						waitTimer = 4000;
						phase++;
						break;
					case 0x0D:
						if ( ( posY - ( (float) mapData.y * 1.25f)) > 20)
							stepY = -4;
						else
							phase++;
						break;
					case 0x0E:
						if ( ( posX - ( (float) mapData.x * 1.25f)) < 0)
							stepX = 4;
						else
							phase++;
						break;
					case 0x0F:
						if ( ( posY - ( (float) mapData.y * 1.25f)) > 0)
							stepY = -4;
						else
							phase++;
						break;

					default:
						phase = 0;
						break;
					}

					break;

				case 0x05:
					switch ( phase) {
					case 0x00:
						direction = 2;
						waitTimer = 4000;
						phase++;
						break;
					case 0x01:
						if ( ( posY - ( (float) mapData.y * 1.25f)) < 40)
							stepY = 4;
						else
							phase++;
						break;
					case 0x02:
						if ( ( posX - ( (float) mapData.x * 1.25f)) > -20)
							stepX = -4;
						else
							phase++;
						break;
					case 0x03:
						if ( ( posY - ( (float) mapData.y * 1.25f)) < 60)
							stepY = 4;
						else
							phase++;
						break;
					case 0x04:
						direction = 2;
						waitTimer = 4000;
						phase++;
						break;
					case 0x05:
						if ( ( posY - ( (float) mapData.y * 1.25f)) < 80)
							stepY = 4;
						else
							phase++;
						break;
					case 0x06:
						if ( ( posX - ( (float) mapData.x * 1.25f)) < 0)
							stepX = 4;
						else
							phase++;
						break;
					case 0x07:
						if ( ( posY - ( (float) mapData.y * 1.25f)) < 120)
							stepY = 4;
						else
							phase++;
						break;
					case 0x08:
						direction = 2;
						waitTimer = 4000;
						phase++;
						break;
					case 0x09:
						if ( ( posY - ( (float) mapData.y * 1.25f)) > 80)
							stepY = -4;
						else
							phase++;
						break;
					case 0x0A:
						if ( ( posX - ( (float) mapData.x * 1.25f)) > -20)
							stepX = -4;
						else
							phase++;
						break;
					case 0x0B:
						if ( ( posY - ( (float) mapData.y * 1.25f)) > 60)
							stepY = -4;
						else
							phase++;
						break;
					case 0x0C:
						direction = 2;
						waitTimer = 4000;
						phase++;
						break;
					case 0x0D:
						if ( ( posY - ( (float) mapData.y * 1.25f)) > 40)
							stepY = -4;
						else
							phase++;
						break;
					case 0x0E:
						if ( ( posX - ( (float) mapData.x * 1.25f)) < 0)
							stepX = 4;
						else
							phase++;
						break;
					case 0x0F:
						if ( ( posY - ( (float) mapData.y * 1.25f)) > 0)
							stepY = -4;
						else
							phase++;
						break;

					default:
						phase = 0;
						break;
					}

					break;

				// Action 6 shuttles between x -20 and home, facing 3 and waiting 2000 before each
				// leg.
				case 0x06:
					switch ( phase) {
					case 0x00:
						direction = 3;
						waitTimer = 2000;
						phase++;
						break;
					case 0x01:
						if ( ( posX - ( (float) mapData.x * 1.25f)) > -20)
							stepX = -4;
						else
							phase++;
						break;
	
					case 0x02:
						direction = 3;
						waitTimer = 2000;
						phase++;
						break;
					case 0x03:
						if ( ( posX - ( (float) mapData.x * 1.25f)) < 0)
							stepX = 4;
						else
							phase++;
						break;
					default:
						phase = 0;
						break;
					}
					break;

				// Action 7 loops through offsets y +60, x -80, y -60, x 0, y 0.
				case 0x07:
					switch ( phase) {
					case 0x00:
						if ( ( posY - ( (float) mapData.y * 1.25f)) < 60)
							stepY = 4;
						else
							phase++;
						break;
					case 0x01:
						if ( ( posX - ( (float) mapData.x * 1.25f)) > -80)
							stepX = -4;
						else
							phase++;
						break;
					case 0x02:
						if ( ( posY - ( (float) mapData.y * 1.25f)) > -60)
							stepY = -4;
						else
							phase++;
						break;
					case 0x03:
						if ( ( posX - ( (float) mapData.x * 1.25f)) < 0)
							stepX = 4;
						else
							phase++;
						break;
					case 0x04:
						if ( ( posY - ( (float) mapData.y * 1.25f)) < 0)
							stepY = 4;
						else
							phase++;
						break;
					default:
						phase = 0;
						break;
					}

					break;
	
				// Action 8 first walks from home to x -140, y -220, then cycles between there and
				// x -120, y -180.
				case 0x08:
					switch ( phase) {
					case 0x00:
						if ( ( posX - ( (float) mapData.x * 1.25f)) > -140)
							stepX = -4;
						else
							phase++;
						break;
					case 0x01:
						if ( ( posY - ( (float) mapData.y * 1.25f)) > -220)
							stepY = -4;
						else
							phase++;
						break;
					case 0x02:
						if ( ( posX - ( (float) mapData.x * 1.25f)) < -120)
							stepX = 4;
						else
							phase++;
						break;
					case 0x03:
						if ( ( posY - ( (float) mapData.y * 1.25f)) < -180)
							stepY = 4;
						else
							phase++;
						break;
					default:
						phase = 0;
						break;
					}
	
					break;

				// Action 9 cycles x -140, y +80, x -180, y +40; from home the first leg advances
				// at once, because x 0 is already past -140.
				case 0x09:
					switch ( phase) {
					case 0x00:
						if ( ( posX - ( (float) mapData.x * 1.25f)) < -140)
							stepX = 4;
						else
							phase++;
						break;
					case 0x01:
						if ( ( posY - ( (float) mapData.y * 1.25f)) < 80)
							stepY = 4;
						else
							phase++;
						break;
					case 0x02:
						if ( ( posX - ( (float) mapData.x * 1.25f)) > -180)
							stepX = -4;
						else
							phase++;
						break;
					case 0x03:
						if ( ( posY - ( (float) mapData.y * 1.25f)) > 40)
							stepY = -4;
						else
							phase++;
						break;
					default:
						phase = 0;
						break;
					}

					break;
				}
			}
		}

		// 移動処理
		if ( stepX == 0 && stepY == 0 && !moving) {
			// No step this call: nothing moves, and visible is set again so blocking checks apply
			// to the next step.
			visible = true;
		} else {
			// Y is tested last, so when both steps are set the facing follows Y; lockDirection
			// keeps the current facing.
			if ( !lockDirection) {
				if ( stepX < 0)	direction = 2;
				if ( stepX > 0)	direction = 1;
				if ( stepY < 0)	direction = 3;
				if ( stepY > 0)	direction = 0;
			}

			// Tile mode scales the step by 1.25 and truncates, so ±4 moves 5 units; otherwise it
			// moves 4.
			if ( moveTile) {
				posX = ( int) ( posX + stepX * 1.25f);
				posY = ( int) ( posY + stepY * 1.25f);
			} else {
				posX += stepX;
				posY += stepY;
			}
			
			// The target is the neighbouring tile in the step direction, in 20-unit map
			// coordinates; with no step set it stays at the new position.
			targetX = posX;
			targetY = posY;
			if ( stepX < 0) {
				targetX = ( int) ( (tileX - 1) * 20.0f);
				targetY = ( int) ( tileY * 20.0f);
			}
			if ( stepX > 0) {
				targetX = ( int) ( (tileX + 1) * 20.0f);
				targetY = ( int) ( tileY * 20.0f);
			}
			if ( stepY < 0) {
				targetX = ( int) ( tileX * 20.0f);
				targetY = ( int) ( (tileY - 1) * 20.0f);
			}
			if ( stepY > 0) {
				targetX = ( int) ( tileX * 20.0f);
				targetY = ( int) ( (tileY + 1) * 20.0f);
			}

			// Blocking uses the tile before the move and the new facing; an event stop for this
			// index or a refused canMove restores prevX/prevY and clears the target.
			if ( visible)
				if ( APP.getEvent().isStopped( index) || !scene.map.canMove( (float) tileX, (float) tileY, direction, index, false))   {
					posX = prevX;
					posY = prevY;

					targetX = -1;
					targetY = -1;
				} else {
					// 干渉判定
					if ( ( flags & 0x20) != 0) {
						// With flag 0x20, the first other active puppet whose box contains the new
						// position also undoes the move.
						for ( int i = 0; i < scene.data.maps[scene.map.mapId].npcCount; ++i) {
							if ( ! scene.puppetActive[i] || index == scene.puppets[i].index)
								continue;

							if ( scene.puppets[i].isOutside( posX, posY))
								continue;

							// 干渉してる
							posX = prevX;
							posY = prevY;

							targetX = -1;
							targetY = -1;
							break;
						}
					}
				}

			// stepsLeft drops by the unscaled step (4) even though the position advanced 5; sprite
			// 24 keeps its wait.
			if ( moveTile) {
				stepsLeftX -= stepX;
				stepsLeftY -= stepY;

				if ( stepsLeftX == 0)	stepX = 0;
				if ( stepsLeftY == 0)	stepY = 0;

				if ( spriteIndex != 24) {
					waitTimer = 0;
				}
			}
			// Landing on a multiple of 20 snaps the tile and ends that axis's step; posX 20 with
			// stepX 4 reaches 40 after five calls, giving tileX 2.
			if ( ( posX % 20) == 0) {
				tileX = ( int) ( (float) posX / 20.0f);
				stepX = 0;
			}
			if ( ( posY % 20) == 0) {
				tileY = ( int) ( (float) posY / 20.0f);
				stepY = 0;
			}
			// Once both axes stop, the step ends and a wait starts: moveDelay in tile mode, 1000
			// otherwise.
			if ( stepX == 0 && stepY == 0) {
				moving = false;
				targetX = -1;
				targetY = -1;

				if ( moveTile)
					waitTimer = moveDelay;
				else
					waitTimer = 1000;
			} else {
				moving = true;
			}
		}

		// A wait that is not a multiple of 20 can dip below 0 for one call before it is reset to
		// 0.
		if ( waitTimer > 0) {
			waitTimer -= 20;
		} else {
			waitTimer = 0;
		}

		// Save flag 0x89 cancels every wait except for sprite 24.
		if ( APP.getSave().flags[0x89] && spriteIndex != 24) {
			waitTimer = 0;
		}

		if ( !APP.isPaused() && !frozen)
			animTick = ( animTick + 1) & 0xffff;

		resetText();
	}

	/**
	 * Draws the puppet at map scroll plus position after culling to the screen and hiding it where
	 * the map's hideMask is set at its tile; screenX/screenY are stored unless a flag 0x10 check
	 * returns first.
	 */
	public void resetText() {
		boolean flipH = true;

		// Flag 0x10 puppets are drawn only in pose 5, and never on map 8.
		if ( ( flags & 0x10) != 0) {
			if ( direction != 5) {
				moving = false;
				return;
			}
		}

		if ( APP.getMap().mapId == 8) {
			if ( ( flags & 0x10) != 0) {
				moving = false;
				return;
			}
		}

		boolean vm = false;

		// checkTile gets tile coordinates scaled by 16 rather than 20; its result only selects
		// which hideMask branch runs.
		if ( !APP.getSave().flags[0x89]) {
			vm = APP.getMap().checkTile( (float) ( tileX * 16), (float) ( tileY * 16),
					direction, false);
		}

		int mx = ( int) ( scene.map.scrollX + posX);
		int my = ( int) ( scene.map.scrollY + posY);

		int cx = ( int) ( scene.map.scrollX - 5.0f + posX);
		int cy = ( int) ( 12 + scene.map.scrollY + posY);

		screenX = mx;
		screenY = my;

		int lx = ( cx + 5) / 20;
		int ly = ( cy + 5) / 20;

		if ( lx >= 16 && APP.getMap().mapId == 19 && index == 13 && APP.getMap().eventFlag) {
		}
		
		if ( ly >= APP.getScreen().height / 20.0f)
			ly = (int) ( APP.getScreen().height / 20.0f - 1.0f);

		// Culls to x -19..339 and to y within 29 units beyond either screen edge.
		if ( mx >= -19 && mx <= 339) {
			if ( my >= -29 && my <= APP.getScreen().height + 29.0f) {
				// px/py pick the hideMask cell: py rounds posY to the nearest tile, px rounds only
				// when mid-tile (posX 30 gives px 2), and near the bottom edge py moves up one
				// row.
				int px = posX / 20;
				if ( px < 0)
					px = 0;
				int py = ( posY + 10) / 20;
				if ( py < 0)
					py = 0;
				if ( ( posX % 20) != 0) {
					px = ( posX + 10) / 20;
					if ( px < 0)
						px = 0;
				}
				if ( my > ( APP.getScreen().height - 20.0f)) {
					py--;
				}

				// Map 0 ignores hideMask; on map 19, pose 4 is also hidden when the cell to its
				// left is masked.
				if ( APP.getMap().mapId != 0) {
					if ( vm) {
						if ( APP.getMap().hideMask[px][py]) {
							return;
						}
					} else {
						if ( APP.getMap().hideMask[px][py]) {
							return;
						}

						if ( APP.getMap().mapId == 19) {
							if ( direction == 4) {
								if ( APP.getMap().hideMask[px - 1][py]) {
									return;
								}
							}
						}
					}
				}

				// Sprites 20 and 23 use their own 20x30 two-frame cells without the 1.25 scale: 20
				// mirrors when facing 2, and 23 starts at source x 40 for facings 1 and 2.
				if ( spriteIndex == 20 || spriteIndex == 23) {
					if ( spriteIndex == 0x14) {
						int cell = 0x00;
						if ( ( animTick % 20) < 10)
							cell = 0x00;
						else
							cell = 0x14;
						flipH = direction == 2;
						scene.drawImage( image, mx - 3, my - 13 - 5, cell, 0x00, 20.0f, 30.0f, 
								flipH, false, -1);
					} else if ( spriteIndex == 0x17) {
						int ofs = 0x00;
						if ( direction == 1 || direction == 2) {
							ofs = 0x28;
						} else {
							ofs = 0x00;
						}
						if ( ( animTick % 20) < 10)
							ofs += 0x00;
						else
							ofs += 0x14;
						scene.drawImage( image, mx - 3, my - 13 - 5, ofs, 0x00, 20.0f, 30.0f, 
								false, false, -1);
					}
				} else {
					// Other sprites draw at 1.25 scale from 20x30 cells, two frames per facing
					// starting at source x cell*20.
					SLRender3D.setScale( 1.25f, 1.25f);

					int cell = direction * 2;

					// Sprites 1 and 2 have separate cells for every facing and never flip; the
					// others reuse cell 2 for facing 2 (mirrored) and cell 4 for facing 3.
					if ( spriteIndex == 1 || spriteIndex == 2) {
						flipH = false;
					} else {

						// 左向きは右向きの絵を反転して描く
						if ( direction == 2) {
							cell -= 2;
						} else if ( direction == 3) {
							cell -= 2;
							flipH = false;
						} else if ( direction == 4 && spriteIndex == 19) {
							cell -= 2;
							flipH = false;
						} else {
							flipH = false;
						}
					}

					float srcX;
					float srcY;
					int extraW;

					// Poses 4 and 5 have one frame and are 25 wide; pose 4 is drawn 12 lower and
					// pose 5 10 lower than the usual my - 18, and pose 5 always uses source (120,
					// 30).
					if ( direction != 4 && direction != 5) {
						if ( ( animTick % 20) < 10)
							srcX = ( cell + 0) * 20;
						else
							srcX = ( cell + 1) * 20;
						extraW = 0;
					} else {
						srcX = cell * 20;

						if ( direction == 5) {
							my += 15;
							extraW = 5;
						} else {
							extraW = 0;
						}
					}
					// With save flag 0x55, sprite 24 draws from the second row at source y 30.
					if ( spriteIndex == 24 && APP.getSave().flags[0x55]) {
						if ( direction == 5) {
							srcX = 120.0f;
						}
						srcY = 30.0f;
					} else {
						srcY = 0.0f;
					}

					float yofs;
					if ( direction == 5) {
						my -= 5;
						srcX = 120.0f;
						yofs = -5.0f;
						srcY = 30.0f;
					} else if ( direction == 4) {
						yofs = 12.0f + -5.0f;
						extraW += 5;
					} else {
						yofs = -5.0f;
					}

					my -= 13;
					scene.drawImage( image, mx - 3, yofs + my, srcX, srcY, 20.0f + extraW, 30.0f, 
							flipH, false, -1);
				}				
			}
		}
	}

	// movement set by the map's scripts
	public int moveType;
	public int attributes;
	public int moveX;
	public int moveY;
	public int moveSpeed;
	public int type;
	public int state;
	public boolean noClip;

	/**
	 * Runs init, which moves the puppet and also draws it.
	 */
	public void update() {
		init();
	}

	/**
	 * Draws without moving.
	 */
	public void draw() {
		resetText();
	}

	/**
	 * Same test as containsPoint, including the target tile.
	 */
	public boolean occupies( int x, int y) {
		return containsPoint( x, y);
	}
}
