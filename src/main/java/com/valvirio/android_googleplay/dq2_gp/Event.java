/*
 * Runs map event scripts, reading opcodes and operands one by one with nextValue from the row
 * arrays in cells. A 16-entry stack of (row, position) pairs supports jumps, calls and returns.
 * Each runScript call, which update makes, executes opcodes until one yields; waiting opcodes step
 * the position back so they repeat on the next call. swapState saves the interpreter while a warp
 * runs the new map's own script, then restores it so the calling script goes on. Opcode 69 starts
 * the spark effect that drawSparks plays.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class Event extends SLObject {
	public Dq2  game;

	/**
	 * When false, runScript returns at once; it is cleared when the script returns at depth 0 or
	 * reaches the end of its data.
	 */
	public boolean running;
	/**
	 * The saved* fields hold one copy of the interpreter, written and read only by swapState.
	 */
	public boolean savedRunning;
	/**
	 * False only while opcode 27 reloads the return-point map.
	 */
	public boolean eventReady;
	/**
	 * Counts down once per runScript call; its low two bits choose which bit of flashMask decides
	 * each step.
	 */
	public int flashTimer;
	public int flashMask;
	/**
	 * Bit h selects chara h; cleared when flashTimer reaches zero.
	 */
	public int flashTargets;
    /**
     * Negative sparkPhase is a start delay, 0 to 15 is drawn, 16 or more is finished, and 200
     * means retired.
     */
    public int sparkX[], sparkY[], sparkPhase[];
    /**
     * Set to 28000 by opcode 69 and lowered by 20 per drawSparks call; while it stays positive,
     * finished sparks respawn.
     */
    public int fadeTimer;
    /**
     * 0 idle, 1 and 2 wait for the player to stop after a move, 3 shows sparks.
     */
    public int phase;
    public SLImage image;
    public int savedGroupIndex, savedEntryIndex;
    /**
     * groupIndex is -1 for scripts started with a three-level table, which makes message opcodes
     * read commonMessages.
     */
    public int groupIndex,      entryIndex;
    public int savedStackValues[], savedStackCounters[], savedSp;
    /**
     * stackValues[sp] is the row of cells being run and stackCounters[sp] is the next position in
     * it.
     */
    public int stackValues[], stackCounters[], sp;
    public int savedTick, tick;
    public int savedWaitTimer, waitTimer;
    public int savedMenuState, menuState;
    public int savedCooldown, cooldown;
    /**
     * Refers to the script data's own row arrays, not a copy.
     */
    public short savedCells[][], cells[][];
	/**
	 * Pixel distance between successive history entries written by opcode 49.
	 */
	public int step = 2;
	public short savedScript[][][], script[][][];
	public short savedScripts[][][][], scripts[][][][];

	/**
	 * Zeroes the interpreter and its saved copy, and loads the spark image used by drawSparks.
	 */
	public Event()
	{
		stackValues = new int[16];
		stackCounters = new int[16];
		sparkX = new int[4];
		sparkY = new int[4];
		sparkPhase = new int[4];
		savedStackValues = new int[16];
		savedStackCounters = new int[16];
		running = false;
		savedRunning = false;
		eventReady = true;
		flashTimer = 0;
		flashMask = 0;
		flashTargets = 0;
		phase = 0;
		for ( int i = 0; i < 4; ++i )
			sparkPhase[ i ] = 0;
		image = SLImage.loadImageWithFlags( APP.getResourceLoader().load("hanabi.png"), 4 );
		image.setNearestMin( true );
		savedGroupIndex = groupIndex = 0;
		savedEntryIndex = entryIndex = 0;
		script = savedScript = null;
		scripts = savedScripts = null;
		sp = savedSp = 0;
		fadeTimer = 0;
		for( int cnt = 0; cnt < 16; ++cnt )
		{
		    stackValues[cnt]   = savedStackValues[cnt]   = 0;
		    stackCounters[cnt] = savedStackCounters[cnt] = 0;
		}
		tick = savedTick = 0;
		waitTimer = savedWaitTimer = 0;
		menuState = savedMenuState = 0;
		cooldown = savedCooldown = 0;
	}

	/**
	 * Releases the spark image.
	 */
	@Override
	public void reset()
	{
		if ( image != null)
		{
		    SLFunc.consume( image );
			image = null;	
		}
	}

	/**
	 * Stack contents are copied element by element because the saved arrays are separate, while
	 * cells and the script tables are shared by reference. Opcodes 23 and 27 call it with true,
	 * run the new map's script, then call it with false.
	 */
	public void swapState( boolean save )
	{
		if ( save )
		{
			savedScripts = scripts;
			savedScript = script;
			savedGroupIndex = groupIndex;
			savedEntryIndex = entryIndex;
			for( int i = 0; i < 16; ++i )
			{
				savedStackValues[ i ] = stackValues[ i ];
				savedStackCounters[ i ] = stackCounters[ i ];
			}
			savedSp = sp;
			savedCells     = cells;
			savedRunning   = running;
			savedTick      = tick;
			savedWaitTimer = waitTimer;
			savedMenuState = menuState;
			savedCooldown  = cooldown;
		}
		else
		{
			scripts = savedScripts;
			script = savedScript;
			groupIndex = savedGroupIndex;
			entryIndex = savedEntryIndex;
			for( int i = 0; i < 16; ++i )
			{
				stackValues[ i ] = savedStackValues[ i ];
				stackCounters[ i ] = savedStackCounters[ i ];
			}
			sp = savedSp;
			cells     = savedCells;
			running   = savedRunning;
			tick      = savedTick;
			waitTimer = savedWaitTimer;
			menuState = savedMenuState;
			cooldown  = savedCooldown;
		}
	}

	/**
	 * Runs row entry of scripts[group] from position 0; for example (s, 5, 2) sets cells to s[5]
	 * and starts at row 2. If any level is null, it returns and leaves all state unchanged.
	 */
	public void startScript(short scripts[][][], int group, int entry )
	{
		if ( scripts == null ||
		     scripts[ group ] == null ||
		     scripts[ group ][ entry ] == null )
			return;
		this.script = scripts;
		groupIndex = -1;
		entryIndex = group;
		this.sp = 0;
		int start = entry;
		stackValues[ sp ] = start;
		stackCounters[ sp ] = 0;
		cells = this.script[ entryIndex ]; // note: internal array reference!
		waitTimer = 0;
		cooldown = 0;
		running = true;
	}
	/**
	 * Runs row start of scripts[group][entry]; init uses (mapEvents, mapId, 0, 0). A null level
	 * makes it return without touching state.
	 */
	public void startScript(short scripts[][][][], int group, int entry, int start)
	{
		if ( scripts == null ||
			 scripts[ group ] == null ||
			 scripts[ group ][ entry ] == null ||
			 scripts[ group ][ entry ][ start ] == null )
			return;
		this.scripts = scripts;
		groupIndex = group;
		entryIndex = entry;
		this.sp = 0;
		stackValues[ sp ] = start;
		stackCounters[ sp ] = 0;
		cells = this.scripts[ groupIndex ][ entryIndex ]; // note: internal array reference!
		waitTimer = 0;
		cooldown = 0;
		running = true;
	}

	/**
	 * Stops the current script, then starts row 0 of the current map's entry 0 if present;
	 * otherwise running stays false.
	 */
	public void init()
	{
		running = false;
		if (   game.gameData2.mapEvents[ APP.getMap().mapId ]       != null
			&& game.gameData2.mapEvents[ APP.getMap().mapId ][ 0 ] != null )
		{
			startScript( game.gameData2.mapEvents, APP.getMap().mapId, 0, 0 );	
		}
	}

	/**
	 * Returns the value at the current position and advances it. Without cells or the row it
	 * returns 32767, the opcode that pops the stack or ends the script.
	 */
	public int nextValue()
	{
		int retVal = 32767;
		if (   cells != null
		    && cells[ stackValues[ sp ] ] != null )
		{
			retVal = cells[ stackValues[ sp ] ][ stackCounters[ sp ] ];
			stackCounters[ sp ]++;
		}
		return retVal;
	}

	public void runScript()
	{
		int b1;
		int b2;
		int b3;
		int b4;
		int b5;
		int b7;
		int nSprite;
		int eventType;
		boolean bifEnd;
		int idx, pos, px, py;

		// While a menu, choice or message window is open, or the map is suspended, nothing
		// advances, not even timers, so yielding on such a window resumes once it closes.
		if ( !running || APP.getMenu().open || APP.getChoiceWindow().open || APP.getMessageWindow().textShown || APP.getMap().suspended )
			return;
		if ( APP.getMapView() != null )
			APP.getMapView().update();
		if ( APP.getStatusView() != null )
			APP.getStatusView().update();
		if ( APP.getObjectView() != null )
			APP.getObjectView().update();
		if ( flashTimer > 0 )
		{
			--flashTimer;
			// For example flashTimer 5 becomes 4 and pos is 1 << 0, so targets get bit 16 set when
			// flashMask bit 0 is clear.
			pos = 1 << (flashTimer&3);
			for ( int h = 0; h < 31; ++h )
			{
				if ( APP.getCharaEnabled()[ h ] && (flashTargets & (1<<h)) != 0 )
				{
					APP.getCharas()[ h ].attributes &= ~16;
					if ( (flashMask & pos) == 0 )
						APP.getCharas()[ h ].attributes |= 16;
				}
			}
			if ( flashTimer <= 0 )
				flashTargets = 0;
		}
		switch(phase)
		{
		case 0:
			break;
		case 1:
			px = (int)(game.playerData2.savedX * 1.25F);
			py = (int)(game.playerData2.savedX * 1.25F);
			if ( !APP.getMap().scrolling && APP.getPlayer().isStopped() )
			{
				game.playerData2.warpFlag = true;
				APP.resetInput();

				if ( game.playerData2.moveMode == 2 )
					game.playerData2.moveMode = 0;
				APP.getPlayer().eventState = 0;
				phase = 0;
				APP.getMapView().redraw();
				APP.getPlayer().mode = 0;
			}
			break;

		case 2:
			px = (int)(APP.getPlayer().tileX * 1.25F - game.playerData2.savedX);
			py = (int)(APP.getPlayer().tileY * 1.25F - game.playerData2.savedY);
			if ( !APP.getMap().scrolling && APP.getPlayer().isStopped() )
			{
				APP.getPlayerData().warpFlag = false;
				APP.getPlayer().facing = APP.getPlayerData().savedDirection;
				APP.resetInput();

				APP.getPlayer().mode = 0;
				phase = 0;
				APP.getPlayer().eventState = 0;
				APP.getMapView().redraw();
				APP.getPlayer().resetFollowers();
			}
			break;
		case 3:
			break;
		}
		// Each call removes 20; for example 100 returns on four calls and the fifth reaches 0 and
		// runs the script.
		if ( waitTimer > 0 )
		{
			waitTimer -= 20;
			if ( waitTimer > 0 )
				return;
			else
				waitTimer = 0;
		}

		// Wraps to 0 after 65535.
		tick = ( tick + 1 ) & 0xffff;
		if ( cooldown > 0 )
			--cooldown;
		// Non-yielding opcodes fall through to the next opcode in the same call; a yielding one
		// clears bifEnd and ends this call.
		for ( bifEnd = true; bifEnd; )
		{
			switch ( nextValue() )
			{
			case 0:
				bifEnd = false;
				break;
			case 1:
				APP.getMessageWindow().close();
				APP.getMessageWindow().style = 0;
				break;
			case 2:
				// b1 packs two indices: b1/256 and the low byte, so 773 gives 3 and 5.
				b1 = nextValue();
				if ( groupIndex == -1 )
					APP.getMessageWindow().showText( game.gameData2.commonMessages, b1/256, b1&0xff, true );
				else
					APP.getMessageWindow().showGroupText( game.gameData2.mapMessages, groupIndex, b1/256, b1&0xff, true );
				bifEnd = false;
				break;
			case 3:
				b1 = nextValue();
				if ( groupIndex == -1 )
				{
					APP.getMessageWindow().keepOpen = true;
					APP.getMessageWindow().showText( game.gameData2.commonMessages, b1/256, b1&0xff, true );
				}
				else
				{
					APP.getMessageWindow().keepOpen = true;
					APP.getMessageWindow().showGroupText( game.gameData2.mapMessages, groupIndex, b1/256, b1&0xff, true );
				}
				bifEnd = false;
				break;
			case 4:
				b1 = nextValue();
				b2 = nextValue();
				APP.getMessageWindow().keepOpen = true;
				APP.getMessageWindow().showGroupText( game.gameData2.mapMessages, b1, b2/256, b2&0xff, true );
				bifEnd = false;
				break;
			case 5:
				APP.getMessageWindow().autoClose = true;
				break;
			case 6:
				APP.setEventMode( true );
				APP.setEventLock( true );
				break;
			case 7:
				if ( APP.getFader().isFading() ||
					 game.screenEffect.isActive()     )
				{
					// Stepping the position back onto this opcode makes it run again next call;
					// every opcode below that decrements stackCounters[sp] waits this way.
					--stackCounters[ sp ];
				}
				bifEnd = false;
				break;
			case 8:
				game.gameData2.flags[ nextValue() ] = true;
				break;
			case 9:
				game.gameData2.flags[ nextValue() ] = false;
				break;
			case 10:
				// Jump if set: the target operand is read only when taken; otherwise the position
				// skips over it.
				pos = nextValue();
				if ( game.gameData2.flags[ pos ] == true )
				{
					stackValues[ sp ] = nextValue();
					stackCounters[ sp ] = 0;
				}
				else
					++stackCounters[ sp ];
				break;
			case 11:
				pos = nextValue();
				if ( game.gameData2.flags[ pos ] == false )
				{
					stackValues[ sp ] = nextValue();
					stackCounters[ sp ] = 0;
				}
				else
					++stackCounters[ sp ];
				break;
			case 12:
				// Unconditional jump to the row in the operand, from position 0.
				stackValues[ sp ] = nextValue();
				stackCounters[ sp ] = 0;
				break;
			case 13:
				pos = nextValue();
				if ( game.gameData2.flags[ pos ] == true )
				{
					// Call: a new frame runs the target row; when it pops, the caller resumes
					// after the operand.
					stackValues[ sp + 1 ] = nextValue();
					stackCounters[ sp + 1 ] = 0;
					++sp;
				}
				else
					++stackCounters[ sp ];
				break;
			case 14:
				pos = nextValue();
				if ( game.gameData2.flags[ pos ] == false )
				{
					stackValues[ sp + 1 ] = nextValue();
					stackCounters[ sp + 1 ] = 0;
					++sp;
				}
				else
					++stackCounters[ sp ];
				break;
			case 15:
				stackValues[ sp + 1 ] = nextValue();
				stackCounters[ sp + 1 ] = 0;
				++sp;
				break;
			case 16:
				// Returns from the current row if the flag is set, ending the script when at depth
				// 0.
				pos = nextValue();
				if ( game.gameData2.flags[ pos ] == true )
				{
					if ( sp == 0 )
					{
						running = false;
						bifEnd = false;
					}
					else
						--sp;
				}
				break;
			case 17:
				// Event battle: the fixed battle of Battle.commandTable row b1 (the battle reads it
				// as eventBattle/eventId). Flag 96 is cleared here and set once the battle ends.
				b1 = nextValue();
				APP.getGameData().flags[ 96 ] = false;
				APP.battle().setupEncounter( 1, b1 );
				bifEnd = false;
				break;
			case 18:
				pos = nextValue();
				if ( game.gameData2.flags[ pos ] == false )
				{
					if ( sp == 0 )
					{
						running = false;
						bifEnd = false;
					}
					else
						--sp;
				}
				break;
			case 19:
				// Yields; the open choice window then holds runScript at its guard.
				APP.getChoiceWindow().show(nextValue());
				bifEnd = false;
				break;
			case 20:
				if ( APP.isWaiting() == true )
				{
					--stackCounters[ sp ];
				}
				bifEnd = false;
				break;
			case 21:
				APP.getBgmPlayer().play(nextValue(), 0, true);
				bifEnd = false;
				break;
			case 22:
				APP.getBgmPlayer().play(nextValue(), 1, true);
				bifEnd = false;
				break;
			case 23:
				// Operands are map, pixel X, pixel Y and facing. When warps are locked, none are
				// read, so the step back lands on this opcode.
				if ( !game.warpLocked)
				{
					b1 = nextValue();
					b2 = nextValue();
					b3 = nextValue();
					b4 = nextValue();
					APP.getMap().nextMapId = b1;
					APP.getMap().pixelX = b2;
					APP.getMap().pixelY = b3;
					APP.getMap().facing = b4;
					APP.getMap().loadMap();
					APP.resetInput();
					APP.loadCharas();
					APP.loadObjects();
					if ( b1 == 1 ||
						 b1 == 134 )
					{
						APP.getGameData().restore();
					}
					APP.getMap().setStartPosition( b2, b3, b4 );
					APP.getMessageWindow().cursor.update();
					// Runs the new map's own script once, nested, then restores this script;
					// bifEnd stays true so it continues in this call.
					swapState(true);
					init();
					runScript();
					swapState(false);
					bifEnd = true;
					APP.getMap().finishLoad();
				}
				else
				{
					--stackCounters[ sp ];
					bifEnd = false;
				}
				break;
			case 24:
				// Even when the wait is skipped, the operand is read so the position stays
				// aligned.
				if ( APP.getGameData().flags[ 137 ]
				     &&
				     !APP.getGameData().flags[ 36 ] )
				{
					nextValue();
					waitTimer = 0;
				}
				else
					waitTimer = nextValue();
				bifEnd = false;
				break;
			case 25:
				b1 = nextValue();
				b2 = nextValue();
				b3 = nextValue();
				// Operands are short values, so masking with 0xFFFF turns -1 into 65535.
				APP.getMap().setCell( b1,b2,b3&0xFFFF );
				APP.getMessageWindow().cursor.update();
				break;
			case 26:
				break;
			case 27:
				if ( !game.warpLocked )
				{
					// Holds the map id from before loadMap, for the mapInfo check below.
					eventType = APP.getMap().mapId;
					eventReady = false;
					APP.getMap().nextMapId  = GameData.returnPoints[ game.playerData2.returnPoint ][ 0 ];
					// Tile coordinates are pixel ones divided by 16, so 200 gives 12.
					APP.getMap().tileX = GameData.returnPoints[ game.playerData2.returnPoint ][ 1 ] / 16;
					APP.getMap().tileY = GameData.returnPoints[ game.playerData2.returnPoint ][ 2 ] / 16;
					APP.getMap().pixelX  = GameData.returnPoints[ game.playerData2.returnPoint ][ 1 ];
					APP.getMap().pixelY  = GameData.returnPoints[ game.playerData2.returnPoint ][ 2 ];
					APP.getMap().facing  = GameData.returnPoints[ game.playerData2.returnPoint ][ 3 ];
					APP.getMap().loadMap();
					APP.getMap().resetMap();
					APP.loadCharas();
					APP.loadObjects();
					game.playerData2.warpFlag = false;
					APP.getMap().setMapOption( GameData.returnPoints[ game.playerData2.returnPoint ][ 4 ] );
					swapState(true);
					init();
					runScript();
					swapState(false);
					SLSound.stopFirstChannel();
					SLSound.stopChannel( 0 );
					SLSound.stopChannel( 1 );
					SLSound.stopChannel( 2 );
					SLSound.stopChannel( 3 );
					SLSound.stopChannel( 4 );
					SLSound.stopChannel( 5 );
					if ( APP.getAudio().streams[0] != null )
					{
						APP.getAudio().streams[0].stop();
						SLFunc.consume( APP.getAudio().streams[0] );
					}
					APP.getAudio().streams[0] = null;
					APP.resetInput();

					// Unless the old map's type is 38, the first member's HP is refilled, three
					// dead flags are cleared and gold is halved (301 becomes 150).
					if ( GameData.mapInfo[ eventType ].type != 38 )
					{
						game.playerData2.hp[ 0 ] = game.playerData2.maxHp[ 0 ];
						for( idx = 0; idx < 3; ++idx )
							game.playerData2.dead[ idx ] = false;
						game.playerData2.gold /= 2;
					}
					eventReady = true;
					APP.getMessageWindow().cursor.update();
					bifEnd = false;
				}
				else
				{
					--stackCounters[ sp ];
					bifEnd = false;
				}
				break;
			case 28:
				b1 = nextValue();
				b2 = nextValue();
				b3 = nextValue();
				APP.getMap().setCellAttribute(b1,b2,b3&0xFFFF);
				APP.getMessageWindow().cursor.update();
				break;
			case 29:
				APP.getMessageWindow().cursor.update();
				// Any nonzero move of the player or of the map's charas, or a running flash, keeps
				// this opcode waiting.
				b1 = APP.getPlayer().moveX | APP.getPlayer().moveY | flashTimer;
				for ( pos = 0; pos < game.gameData2.maps[ APP.getMap().mapId ].charaCount; ++pos )
					b1 |= APP.getCharas()[ pos ].moveX | APP.getCharas()[ pos ].moveY;
				if ( b1 != 0 )// 移動
				{
					--stackCounters[ sp ];
				}
				bifEnd = false;
				break;
			case 30:
				APP.getMessageWindow().cursor.update();
				APP.getPlayer().startDirection = nextValue();
				APP.getPlayer().facing = APP.getPlayer().startDirection;
				break;
			case 31:
				APP.getMessageWindow().cursor.update();
				b1 = nextValue();
				b2 = nextValue();
				if ( b2 < 0 )// negative: face opposite to the player's direction
				{
					// Picks the direction opposite the player's: 0 and 3 swap, 1 and 2 swap.
					if ( APP.getPlayer().facing == 0 )
						b2 = 3;
					else if ( APP.getPlayer().facing == 1 )
						b2 = 2;
					else if ( APP.getPlayer().facing == 2 )
						b2 = 1;
					else
						b2 = 0;
				}
				APP.getCharas()[ b1 ].direction = b2;
				break;
			case 32:
				APP.getMessageWindow().cursor.update();
				nSprite = nextValue();
				// Index 32 or more moves nothing, but its operand is still read to keep the
				// position aligned.
				if ( nSprite < 32 )
				{
					APP.getCharas()[nSprite].moveSpeed = 500;
					APP.getCharas()[nSprite].moveX = nextValue();
				}
				else
					nextValue();
				break;
			case 33:
				APP.getMessageWindow().cursor.update();
				b1 = nextValue();
				APP.getCharas()[ b1 ].moveSpeed = 500;
				APP.getCharas()[ b1 ].moveY = nextValue();
				break;
			case 34:
				APP.getMessageWindow().cursor.update();
				b1 = nextValue();
				b2 = nextValue();
				APP.getCharas()[ b1 ].attributes = b2;
				break;
			case 35:
				APP.getMessageWindow().cursor.update();
				b1 = nextValue();
				// Operands are scaled by 1.25 to match posX and posY; 16 becomes 20. On a match it
				// jumps like opcode 10.
				b2 = (int)(nextValue() * 1.25F);
				b3 = (int)(nextValue() * 1.25F);
				if ( APP.getCharas()[ b1 ].posX == b2 && APP.getCharas()[ b1 ].posY == b3 )
				{
					stackValues[ sp ] = nextValue();
					stackCounters[ sp ] = 0;
				}
				else
					++stackCounters[ sp ];
				break;
			case 36:
				b1 = nextValue();
				if ( b1 == 0 )
					APP.setPartyVisible( false );
				else
					APP.setPartyVisible( true );
				break;
			case 37:
				APP.getMessageWindow().cursor.update();
				b1 = nextValue();
				APP.getCharas()[ b1 ].posX = (int)(nextValue() * 1.25F);
				APP.getCharas()[ b1 ].posY = (int)(nextValue() * 1.25F);
				break;
			case 38:
				APP.getMessageWindow().cursor.update();
				b1 = nextValue();
				b2 = nextValue();
				if ( b2 == 0 )
					APP.getCharas()[ b1 ].frozen = false;
				else
					APP.getCharas()[ b1 ].frozen = true;
				break;
			case 39:
				APP.getMessageWindow().cursor.update();
				b1 = nextValue();
				b2 = nextValue();
				if ( b2 == 0 )
					APP.getCharas()[ b1 ].noClip = false;
				else
					APP.getCharas()[ b1 ].noClip = true;
				break;
			case 40:
				APP.getMessageWindow().cursor.update();
				b1 = nextValue();
				APP.getCharas()[ b1 ].moveX = nextValue();
				APP.getCharas()[ b1 ].moveSpeed = nextValue();
				// Flag 137 zeroes the speed of every chara whose type is not 24.
				if ( APP.getGameData().flags[ 137 ] && APP.getCharas()[ b1 ].type != 24 )
					APP.getCharas()[ b1 ].moveSpeed = 0;
				break;
			case 41:
				APP.getMessageWindow().cursor.update();
				b1 = nextValue();
				APP.getCharas()[ b1 ].moveY = nextValue();
				APP.getCharas()[ b1 ].moveSpeed = nextValue();
				if ( APP.getGameData().flags[ 137 ] && APP.getCharas()[ b1 ].type != 24 )
					APP.getCharas()[ b1 ].moveSpeed = 0;
				break;
			case 42:
				APP.getMessageWindow().cursor.update();
				flashTargets |= 1 << nextValue();
				flashMask = nextValue();
				// The duration is divided by 50, so 1000 gives 20 runScript calls.
				flashTimer = nextValue() / 50;
				break;
			case 43:
				APP.getMessageWindow().cursor.update();
				b1 = nextValue();
				b2 = nextValue();
				b3 = 0;
				if ( APP.getPlayer().tileX == b1 && APP.getPlayer().tileY == b2 )
					b3 = 1;
				// Also true if a follower's trail entry is on the tile: entry 4 with either member
				// joined, entry 8 with both.
				if ( ( game.playerData2.joined[ 1 ] ||
					   game.playerData2.joined[ 2 ] ) &&
					APP.getPlayer().trail[ 4 ][ 0 ] == b1 &&
					APP.getPlayer().trail[ 4 ][ 1 ] == b2     )
					b3 = 1;
				if ( ( game.playerData2.joined[ 1 ] &&
					   game.playerData2.joined[ 2 ] ) &&
					APP.getPlayer().trail[ 8 ][ 0 ] == b1 &&
					APP.getPlayer().trail[ 8 ][ 1 ] == b2    )
					b3 = 1;
				if ( b3 == 1 )
				{
					stackValues[ sp ] = nextValue();
					stackCounters[ sp ] = 0;
				}
				else
					++stackCounters[ sp ];
				break;
			case 44:
				APP.getMessageWindow().cursor.update();
				APP.getPlayer().moveSpeed = 200;
				// Fast mode halves the distance with integer division, so 5 becomes 2.
				APP.getPlayer().moveX = nextValue() / ( APP.getConfig().fastMode ? 2 : 1 );
				break;
			case 45:
				APP.getMessageWindow().cursor.update();
				APP.getPlayer().moveSpeed = 200;
				APP.getPlayer().moveY = nextValue() / ( APP.getConfig().fastMode ? 2 : 1 );
				break;
			case 46:
				APP.getMessageWindow().cursor.update();
				APP.getPlayer().moveX = nextValue() / ( APP.getConfig().fastMode ? 2 : 1 );
				APP.getPlayer().moveSpeed = nextValue();
				break;
			case 47:
				APP.getMessageWindow().cursor.update();
				APP.getPlayer().moveY = nextValue() / ( APP.getConfig().fastMode ? 2 : 1 );
				APP.getPlayer().moveSpeed = nextValue();
				break;
			case 48:
				APP.getMessageWindow().cursor.update();
				// Moves the player by the difference from the target column.
				b1 = nextValue() - APP.getPlayer().tileX;
				APP.getPlayer().moveX = b1 / ( APP.getConfig().fastMode ? 2 : 1 );
				break;
			case 49:
				APP.getMessageWindow().cursor.update();
				b1 = APP.getPlayer().facing;
				b2 = nextValue();
				b3 = nextValue();
				b4 = 0;
				b5 = 0;
				// Fills the player's history with steps of size step, starting at offset zero. A
				// new pair of offsets is read after the ninth entry, so four operands are used in
				// all. A vertical direction overrides the horizontal one in b1.
				for ( b7 = 0; b7 < APP.getPlayer().history.length; ++b7 )
				{
					APP.getPlayer().pushHistory( b4, b4 +APP.getPlayer().offsetX, b5, b5 + APP.getPlayer().offsetY, b1 );
					if ( b7 == 8 )
					{
						b2 = nextValue();
						b3 = nextValue();
					}
					if ( b2 > 0 )
					{
						b1 = 2;
						b4 = step;
					}
					else if ( b2 < 0 )
					{
						b1 = 1;
						b4 = -step;
					}
					else
						b4 = 0;
					if ( b3 > 0 )
					{
						b1 = 3;
						b5 = step;
					}
					else if ( b3 < 0 )
					{
						b1 = 0;
						b5 = -step;
					}
					else
						b5 = 0;
				}
				bifEnd = false;
				break;
			case 50:
				APP.getMessageWindow().cursor.update();
				APP.getMenu().cancelable = false;
				APP.getMenu().show( nextValue() );
				APP.getPlayer().mode = 4;
				break;
			case 51:
				b1 = nextValue();
				// With b1 6, the sound plays only when flag 139 is clear; with any other value it
				// plays only when the flag is set, or else a sound request is made. menuState
				// keeps the sound that was current.
				if ( b1 == 6 )
				{
					if ( !APP.getGameData().flags[ 139 ] )
					{
						menuState = game.sound.current;
						if ( b1 >= 0 )
							game.sound.play( b1 );
						else
							game.sound.stop();
						cooldown = 6;
					}
				}
				else
				{
					if ( !APP.getGameData().flags[ 139 ] )
						APP.setSoundRequest( true );
					else
					{
						menuState = game.sound.current;
						if ( b1 >= 0 )
							game.sound.play( b1 );
						else
							game.sound.stop();
						cooldown = 6;
					}
					cooldown = 6;
				}
				break;
			case 52:
				// && binds tighter than ||, so it waits while channel 0 has an id with time
				// remaining, or while cooldown lasts.
				if ( game.sound.channels[ 0 ].id != 0 &&
					 game.sound.channels[ 0 ].remaining  > 0      ||
					 cooldown > 0                       )
				{
					--stackCounters[ sp ];
				}
				bifEnd = false;
				break;
			case 53:
				APP.getMessageWindow().cursor.update();
				APP.setWaitTime(nextValue() * 4);
				break;
			case 54:
				APP.getMessageWindow().cursor.update();
				if ( APP.getWaitTime() > 0 )
				{
					--stackCounters[ sp ];
				}
				bifEnd = false;
				break;
			case 55:
				APP.getBgmPlayer().play( 0, 0, true );
				APP.setEventLock( false );
				bifEnd = false;
				break;
			case 56:
				APP.getMessageWindow().cursor.update();
				APP.getMap().shakeX = nextValue() / 50;
				APP.getMap().shakeY = nextValue() / 50;
				break;
			case 57:
				APP.getMessageWindow().cursor.update();
				APP.getMap().shakeCameraX = nextValue() / 50;
				APP.getMap().shakeCameraY = nextValue() / 50;
				break;
			case 58:
				APP.getMessageWindow().cursor.update();
				// Waits until all four shake values are zero or less.
				if ( APP.getMap().shakeX > 0 ||
					 APP.getMap().shakeY > 0 ||
					 APP.getMap().shakeCameraX > 0 ||
					 APP.getMap().shakeCameraY > 0     )
				{
					--stackCounters[ sp ];
				}
				bifEnd = false;
				break;
			case 59:
				b1 = nextValue();
				game.sound.stopEffects();
				if ( b1 >= 0 )
					game.sound.playEffect( b1, 2 );
				cooldown = 6;
				break;
			case 60:
				if ( APP.getAudio().tracks[3].player != null &&
					 APP.getAudio().tracks[3].player.isPlaying()    )
				{
					--stackCounters[ sp ];
				}
				bifEnd = false;
				break;
			case 61:
				b1 = nextValue();
				APP.getMessageWindow().style = b1;
				break;
			case 62:
				b1 = nextValue();
				game.playerData2.joined[ b1 ] = true;
				game.playerData2.dead[ b1 ] = false;
				game.playerData2.hp[ b1 ] = game.playerData2.maxHp[ b1 ];
				game.playerData2.mp[ b1 ] = game.playerData2.maxMp[ b1 ];
				bifEnd = false;
				break;
			case 63:
				// Puts chara 7 on chara 6's position.
				APP.getCharas()[ 7 ].posX = APP.getCharas()[ 6 ].posX;
				APP.getCharas()[ 7 ].posY = APP.getCharas()[ 6 ].posY;
				bifEnd = false;
				break;
			case 64:
				APP.getMessageWindow().cursor.update();
				game.sceneState = 3;
				bifEnd = false;
				break;
			case 65:
				phase = 1;
				bifEnd = false;
				break;
			case 66:
				game.playerData2.warpFlag   = false;
				// Stores the tile position scaled by 1.25 and the facing, which phase 2 restores
				// once the player stops.
				game.playerData2.savedX = (int)(APP.getPlayer().tileX * 1.25F);
				game.playerData2.savedY = (int)(APP.getPlayer().tileY * 1.25F);
				game.playerData2.savedDirection = APP.getPlayer().facing;
				APP.getPlayer().stop();
				phase = 2;
				bifEnd = false;
				break;
			case 67:
				if ( phase != 0 )
				{
					--stackCounters[ sp ];
				}
				bifEnd = false;
				break;
			case 68:
				APP.getMessageWindow().cursor.update();
				APP.getGameData().apply( game.gameData2.maps[ APP.getMap().mapId ].events[ nextValue() ] );
				break;
			case 69:
				for ( idx = 0; idx < 4; ++idx )
				{
					// Staggers the sparks: spark idx waits a random 0 to 20 plus 10 times idx
					// calls. A fadeTimer of 28000 allows 1400 drawSparks calls of respawning.
					sparkPhase[ idx ] = -SLFunc.randomInRange(0,20) - idx * 10;
					sparkX[ idx ] = SLFunc.randomInRange(0,111) + 32;
					sparkY[ idx ] = SLFunc.randomInRange(0,39) + 16;
				}
				phase = 3;
				fadeTimer = 28000;
				bifEnd = false;
				break;
			case 70:
				APP.getMessageWindow().cursor.update();
				APP.getGameData().extraFlags[ nextValue() ] = true;
				break;
			case 71:
				APP.setNextScene(-1);
				APP.changeScene();
				bifEnd = false;
				break;
			case 32767:
				// End of a row or missing data: pops to the caller, or at depth 0 stops the script
				// and clears the player's event state.
				if ( sp == 0 )
				{
					running = false;
					APP.getPlayer().eventState = 0;
					bifEnd = false;
				}
				else
					--sp;
				break;
			default:
				// An unknown opcode yields without stepping back, so the next call goes on after
				// it.
				bifEnd = false;
				break;
			}
		}
	}
	/**
	 * Each call advances every spark by one. A finished spark respawns while fadeTimer is positive
	 * and is otherwise set to 200. The effect returns to phase 0 once all four reach 100, which
	 * can happen only after respawning stops.
	 */
	public void drawSparks()
	{
		if ( phase != 3 )
			return;
		int sp;
		for ( int idx = 0; idx < 4; ++idx )
		{
			if ( sparkPhase[ idx ] >= 16 )
			{
				if ( fadeTimer > 0 )
				{
					sparkPhase[ idx ] = -SLFunc.randomInRange(0,20)-10;
					sparkX[ idx ] = SLFunc.randomInRange(0,111) + 32;
					sparkY[ idx ] = SLFunc.randomInRange(0,39) + 16;
				}
				else
					sparkPhase[ idx ] = 200;
			}
			else if ( sparkPhase[ idx ] >= 0 )
			{
				// The frame is sparkPhase/3 capped at 4, so phase 14 draws frame 4; each frame is
				// 64 pixels wide.
				sp = sparkPhase[ idx ] / 3;
				if ( sp > 4 )
					sp = 4;
				SLRender3D.drawImage( image, sparkX[ idx ] * 1.25F, sparkY[ idx ] * 1.25F, sp * 64, 0, 64, 128 );
				// The same frame is drawn mirrored 64 pixels to the right to form the other half.
				SLRender3D.setScale( -1, 1 );
				SLRender3D.drawImage( image, sparkX[ idx ] * 1.25F + 64, sparkY[ idx ] * 1.25F, sp * 64, 0, 64, 128 );
				SLRender3D.setScale( 1, 1 );
			}
			++sparkPhase[ idx ];
		}
		fadeTimer -= 20;
		if ( sparkPhase[ 0 ] >= 100 &&
			 sparkPhase[ 1 ] >= 100 &&
			 sparkPhase[ 2 ] >= 100 &&
			 sparkPhase[ 3 ] >= 100    )
		{
			phase = 0;
		}
	}

	// ---- the field's and the map's calls

	/** 0 normal, 1 and 2 while a script moves the party, 4 while the map reloads. */
	public int mode;
	public boolean busy;
	/**
	 * Cleared by reload.
	 */
	public boolean needsReload;
	public int id;

	public void start(short scripts[][][][], int group, int entry, int start)
	{
		startScript( scripts, group, entry, start );
	}

	/**
	 * Advances the script by one runScript call.
	 */
	public void update()
	{
		runScript();
	}

	/** Starts the map's own script (entry 0), if it has one. */
	public void prepare()
	{
		init();
	}

	/**
	 * Clears needsReload and restarts the current map's own script.
	 */
	public void reload()
	{
		needsReload = false;
		init();
	}

	public void stop()
	{
		// Leaves the stack and position as they are.
		running = false;
	}

	/** People stand still while a script runs. */
	public boolean isStopped(int index)
	{
		return running;
	}

	public void draw()
	{
		drawSparks();
	}
}
