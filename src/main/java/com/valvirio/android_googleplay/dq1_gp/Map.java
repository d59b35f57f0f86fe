/*
 * Keeps one tile map loaded and turns it into per-frame draw lists, collision cells, movement
 * checks, warps and scripted map events for the field scene held in game. mapData holds a header,
 * with width at byte 0 and height at byte 4, and then, from pageOffset, four bytes per cell: tile,
 * second tile, an attribute byte that marks doors (1) and roof areas (above 1), and a passability
 * byte. Each frame update() advances the clocks, runs the fade-driven map change and the walking
 * step. buildRenderStacks() walks the visible cells, resolves animated tile frames and the roof
 * reveal, and refills the four SLStackData arrays and collisionGrid. A move runs
 * canMoveInDirChecked, then tryMoveTo and findEventAt, which may set targetMap and eventActive;
 * update then calls loadTargetMap once the mask overlay peaks, and camX/camY, animStep with
 * transitionDir and forcedScroll, and shadowFlags are the state these paths share.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

import android.util.Log;

import java.lang.reflect.Array;

/**
 * Holds a single loaded map at a time. setGameScene, setPlayer and setMaskOverlay must be called
 * before update, the movement checks or buildRenderStacks, because those paths dereference game,
 * player and maskOverlay without a null check. Most state sits in public or package fields, so the
 * scene, the player and the puppets read and write it directly.
 */
public class Map
  extends SLObject
{
  /**
   * Shake offsets indexed by the remaining shake count & 3. A count of 4 yields +4, -4, +4, -4, so
   * the net shift is zero. updateScroll applies them to scrollX/scrollY directly and to the camera
   * scaled by 1.25, the ratio of 20-pixel screen cells to 16-pixel map cells.
   */
  private static final int[] shakeOffsets = {
      -4,
      4,
      -4,
      4 };
  /**
   * Order in which the nine cells of a 3x3 block take their next animation frame. Only the first
   * nine entries are reached because the index is globalTick % 9. For example, at globalTick 1 the
   * entry is 7, so only cells with y % 3 == 2 and x % 3 == 1 advance on that tick.
   */
  private static final int[] animPattern = {
      0,7,5,3,1,8,6,4,2,0,7,5,3,1,8,6,4,2 };
  /**
   * Offsets added to the tile number on map 0 for rotationStep 0 to 3, so an animated field tile
   * cycles through its own number, +48, +96, +48 and back.
   */
  private static final int[] animBase = {
      0,48,96,48 };
  private static final int[][] tileThresholds = {
      { 0,48,64,208,217},
      { 0,48,64,208,215},
      { 0,64,80,192,203},
      { 0,16,32,240,251},
      { 0,32,48,224,227} };
  private static final Map$MAP_EFFECT_DATA[] warpEffects = {
      new Map$MAP_EFFECT_DATA( 192, 400, 16, 16, 4, 4, 160, 256, 0, 16),
      new Map$MAP_EFFECT_DATA(-1) };
  private static final Map$MAP_EFFECT_DATA[] stairEffects = {
      new Map$MAP_EFFECT_DATA( 320, 256, 32, 16, 4, 3, 224, 0, 0, 16),
      new Map$MAP_EFFECT_DATA(-1) };
  private static final Map$MAP_EFFECT_DATA[] doorEffects = {
      new Map$MAP_EFFECT_DATA( 560, 304, 16, 24, 4, 3, 144, 32, 16, 0),
      new Map$MAP_EFFECT_DATA( 608, 304, 16, 24, 4, 3, 144, 32, 16, 0),
      new Map$MAP_EFFECT_DATA( 560, 368, 16, 24, 4, 3, 144, 32, 16, 0),
      new Map$MAP_EFFECT_DATA( 608, 368, 16, 24, 4, 3, 144, 32, 16, 0),
      new Map$MAP_EFFECT_DATA( 304, 544, 16, 24, 4, 3, 144, 32, 16, 0),
      new Map$MAP_EFFECT_DATA( 384, 544, 16, 24, 4, 3, 144, 32, 16, 0),
      new Map$MAP_EFFECT_DATA( 304, 608, 16, 24, 4, 3, 144, 32, 16, 0),
      new Map$MAP_EFFECT_DATA( 384, 608, 16, 24, 4, 3, 144, 32, 16, 0),
      new Map$MAP_EFFECT_DATA(-1) };
  private static final Map$MAP_EFFECT_DATA[] chestEffects = {
      new Map$MAP_EFFECT_DATA( 224, 656, 16, 16, 6, 3, 32, 144, 32, 0),
      new Map$MAP_EFFECT_DATA( 304, 656, 16, 16, 6, 3, 48, 144, 32, 0),
      new Map$MAP_EFFECT_DATA( 480, 624, 32, 16, 6, 3, 32, 144, 32, 0),
      new Map$MAP_EFFECT_DATA(-1) };
  private static final Map$MAP_EFFECT_DATA[] fountainEffects = {
      new Map$MAP_EFFECT_DATA( 272, 16, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 304, 16, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 336, 16, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 368, 16, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 400, 16, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 416, 160, 16, 16, 5, 3, 224, 32, 16, 0),
      new Map$MAP_EFFECT_DATA(-1) };
  private static final Map$MAP_EFFECT_DATA[] switchEffects = {
      new Map$MAP_EFFECT_DATA( 288, 272, 16, 24, 4, 3, 144, 32, 16, 0),
      new Map$MAP_EFFECT_DATA( 336, 272, 16, 24, 4, 3, 144, 32, 16, 0),
      new Map$MAP_EFFECT_DATA( 288, 320, 16, 24, 4, 3, 144, 32, 16, 0),
      new Map$MAP_EFFECT_DATA( 336, 320, 16, 24, 4, 3, 144, 32, 16, 0),
      new Map$MAP_EFFECT_DATA(-1) };
  private static final Map$MAP_EFFECT_DATA[] torchEffects = {
      new Map$MAP_EFFECT_DATA( 144, 272, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 176, 304, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 208, 336, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 240, 368, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 272, 368, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA(-1) };
  private static final Map$MAP_EFFECT_DATA[] sparkleEffects = {
      new Map$MAP_EFFECT_DATA(  80, 144, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 112, 144, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 144, 144, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 432, 272, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 464, 272, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 496, 272, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 528, 272, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 560, 272, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 592, 272, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA( 624, 272, 16, 16, 6, 3, 224, 48, 16, 0),
      new Map$MAP_EFFECT_DATA(-1) };
  private static final Map$MAP_EFFECT_DATA[] signEffects = {
      new Map$MAP_EFFECT_DATA( 160, 96, 16, 24, 4, 3, 144, 32, 16, 0),
      new Map$MAP_EFFECT_DATA( 304, 96, 16, 24, 4, 3, 144, 32, 16, 0),
      new Map$MAP_EFFECT_DATA( 160, 272, 16, 24, 4, 3, 144, 32, 16, 0),
      new Map$MAP_EFFECT_DATA( 304, 272, 16, 24, 4, 3, 144, 32, 16, 0),
      new Map$MAP_EFFECT_DATA(-1) };
  /**
   * Read only while hasSpecialEvent is set. On map 0 buildRenderStacks draws its tile at its x,y
   * cell, and tryMoveTo uses its attr for the cell one column to the right of that x.
   */
  private static final Map$MAP_EVENT_DATA specialEvent = new Map$MAP_EVENT_DATA(68, 53, 56, 0);
  private static final Map$MAP_EVENT_DATA hiddenEvent = new Map$MAP_EVENT_DATA(15, 4, 63, 0);
  /**
   * One entry per map id 0 to 34. A nonzero entry makes buildRenderStacks fill cells outside the
   * map bounds with a border tile; index 7 is the only zero, so off-map cells of map 7 get no
   * sprite.
   */
  static final int[] solidTiles = {
      1,1,1,1,1,
      1,1,0,1,1,
      1,1,1,1,1,
      1,1,1,1,1,
      1,1,1,1,1,
      1,1,1,1,1,
      1,1,1,1,1 };
  /**
   * Tile numbers ended by -1. While event flag 1 is set, applyPaletteForMode remaps each of them
   * to 16 for target map 8 or to 89 for map 12, before that map's bytes are read.
   */
  static final int[] overlayTiles = {
      32,33,152,153,154,
      155,156,170,171,172,
      185,186,187,188,205,
      206,207,223,236,237,
      239,246,-1 };
  /**
   * Direction of the current step: 0 is +y, 1 is +x, 2 is -x and 3 is -y, as the probes in
   * canMoveInDirChecked and the step sizes in stepPlayer show.
   */
  public int facingDir;
  public boolean transitioning;
  public boolean blocked;
  /**
   * Per-frame walking distance added to stepAccumulator. In normal walking it grows by 0.9 each
   * frame up to 3.0 on map 0 or 3.25 elsewhere; with fastWalk it starts at the cap.
   */
  public float moveSpeed;
  /**
   * Reloaded with each map by setMapAssets, which discards the previous image first. starSheet and
   * yaneSheet are loaded once and kept until release.
   */
  public SLImage tileSheet;
  public SLImage starSheet;
  public SLImage auxSheet;
  public SLImage yaneSheet;
  /**
   * Byte index in mapData where cell data starts; every cell lookup adds it to (mapWidth * row +
   * col) * 4. It is 0 while loadTargetMap runs and 256 afterwards, and buildRenderStacks forces
   * 256 on every map other than 0.
   */
  public int pageOffset;
  /**
   * Cells per row of tileSheet, its width over 20 pixels. cellsHigh gets the same value because it
   * is the divisor that turns a tile number into a sheet row: with a 320-pixel sheet of 16 cells,
   * tile 35 sits at column 3, row 2, which is pixel (60, 40).
   */
  private int cellsWide;
  private int cellsHigh;
  /**
   * Animation family used by resolveTileFrame, chosen in loadTargetMap from the sheet name: -1 for
   * map 0, and 0 to 4 for the listed sheets. A sheet that matches none keeps the previous value.
   */
  private int mapKind;
  /**
   * Direction of the roof animation: 0 makes buildRenderStacks raise animStep by one per call, and
   * 1 lowers it. animStep runs between 0 and 24, and probeTile changes behaviour at 13.
   */
  private int transitionDir;
  private int animStep;
  private int tileVariant;
  /**
   * Distance covered in the current step, two units per stepPlayer call; the step ends at 8, or at
   * 16 with fastWalk.
   */
  private float moveAccum;
  /**
   * Set by decideTurn when only one side of an off-grid move is free. applyFacing then turns the
   * player to pendingDir instead of the requested direction and clears the flag.
   */
  private boolean pendingDirFlag;
  private int pendingDir;
  /**
   * Script state for updateEvent. An eventIndex of 0 or more is a warp index and 999 is a return
   * to map 0; -1 and -2 are the two built-in sequences, and eventStep is the stage within that
   * script. shakeStep is reused there as the hero's vertical speed per frame.
   */
  private int eventIndex;
  private int eventStep;
  private int shakeStep;
  /**
   * Set by updateScroll to the given point minus 112 on each axis, plus a shake offset; update
   * passes (0, 0), giving -112.
   */
  int scrollX;
  int scrollY;
  /**
   * 1 on every map but 0. While it is 0, getTileType reports -1, so placePlayer never marks an
   * event cell.
   */
  private int collisionEnabled;
  private int revealCounter;
  /**
   * Fade overlay whose began, reachedPeak and finished flags drive the three stages of a warp in
   * update.
   */
  private Mask maskOverlay;
  /**
   * Frames of screen shake left per axis. updateScroll spends the horizontal count first, so a
   * vertical shake waits until shakeStepsX reaches 0.
   */
  public int shakeStepsY;
  public int shakeStepsX;
  /**
   * Warp destination in map pixels, copied from the matched warp. alignToTile snaps it, and
   * alignPlayerToTile places the camera and player from it.
   */
  public float posX;
  public float posY;
  /**
   * Number of filled entries at the front of each sprite array after the last buildRenderStacks;
   * entries beyond these counts still hold data from earlier frames.
   */
  public int mainStackSize;
  public int shareStackSize;
  public int effectStackSize;
  public int subStackSize;
  /**
   * One flag per 20-pixel screen cell, 18 columns by 30 rows, indexed [column][row].
   * buildRenderStacks rewrites it for every drawn cell, and isOutOfBounds reports true for a set
   * cell.
   */
  public boolean[][] collisionGrid;
  private int[][] tileFlags;
  /**
   * One replacement per unsigned byte value, 256 entries, since 'Ā' is char 256. setMapAssets
   * passes the first byte of each four-byte group through it as the file is read.
   */
  private int[] tileRemap;
  /**
   * Four preallocated draw lists of 560 entries each, refilled from index 0 by every
   * buildRenderStacks call. Ordinary tiles go to mainSprites, roof overlays with flags 5 go to
   * effectSprites, and some tile-63 cells go to subSprites or shareSprites.
   */
  public SLStackData[] mainSprites;
  public SLStackData[] shareSprites;
  public SLStackData[] effectSprites;
  public SLStackData[] subSprites;
  /**
   * Screen-grid flags indexed [gridCol][gridRow], 256 by 256, set where a roof overlay is drawn.
   * buildRenderStacks and resolveCollisionTile write them, and isCovered reads them.
   */
  private boolean[][] shadowFlags;
  /**
   * Last animation frame per map cell, indexed [col][row]: tileCurrent holds drawn cells and
   * tileBase holds the border probes that pass probeOnly. resolveTileFrame returns these cached
   * values for cells that are not due to change on a tick.
   */
  private int[][] tileCurrent;
  private int[][] tileBase;
  private int[][] encounterTable;
  /**
   * Map to load next, set by findEventAt or a script; loadTargetMap reads it.
   */
  public int targetMap;
  private int hitIndex;
  /**
   * -1 until the first map is loaded. Ids 3 and 34 load the data of maps 2 and 1 but keep their
   * own id, and map 1 becomes 34 while event flag 1 is set.
   */
  public int mapId;
  private int prevMapId;
  /**
   * Raw map bytes after the tileRemap pass; width and height are read from bytes 0 and 4 as
   * unsigned values.
   */
  public byte[] mapData;
  public int mapDataSize;
  public int mapWidth;
  public int mapHeight;
  /**
   * Screen offset of the map's top-left corner in 20-pixel cells, so it goes negative as the view
   * moves right or down. startMoveChecked sets it so the given point sits at screen cell (7.5,
   * 8.5).
   */
  public float camX;
  public float camY;
  private float prevCamX;
  private float prevCamY;
  /**
   * Frame counters for drawing: every fifth buildRenderStacks call advances tileFrame through 0 to
   * 3 and spriteFrame through 0 to 2.
   */
  public int tileFrame;
  public int spriteFrame;
  /**
   * 1 when the warp target is map 0, else 0.
   */
  private int isEntrance;
  private int frameTick;
  /**
   * Animation clock: update raises it on every second call and masks it to 16 bits, and every tile
   * cycle in resolveTileFrame divides it.
   */
  private int globalTick;
  private int subTick;
  /**
   * Phase 0 to 3 of the staggered animation, recomputed from globalTick each time a cell is due.
   */
  private int rotationStep;
  /**
   * Distance not yet spent on steps; each stepPlayer call consumes 2.
   */
  public float stepAccumulator;
  private int encounterCount;
  private int encounterLimit;
  /**
   * Facing to give the player after a warp, taken from the warp's destDir.
   */
  public int objectFlags;
  /**
   * Set by setPlayer. Movement, camera placement and the roof checks use it without a null check;
   * loadTargetMap checks it before clearing the history.
   */
  private Player player;
  public int lastMapId;
  private boolean hasSpecialEvent;
  private boolean dialogOpen;
  /**
   * Warp destination in whole cells (destX / 16), or the wrap-around point chosen by
   * checkEdgeWarp. alignToTile moves it back 10 along with posX or posY.
   */
  private float targetX;
  private float targetY;
  /**
   * True while a step is in progress. applyFacing sets it, stepPlayer clears it once moveAccum
   * reaches its threshold, and checkEdgeWarp sets it to carry the step across an edge.
   */
  public boolean walking;
  public boolean stepDone;
  /**
   * While false, the next update re-centres the camera and player through alignPlayerToTile. The
   * warp stage clears it after loading a map.
   */
  public boolean cameraCentered;
  /**
   * True while a warp is under way; update runs the fade, load and restore stages until the mask
   * finishes.
   */
  public boolean eventActive;
  private int warpStep;
  private boolean moveArrived;
  private boolean moveAborted;
  /**
   * False right after a load, so the first buildRenderStacks draws raw tiles and fills no
   * animation cache. It is set true at the end of every buildRenderStacks.
   */
  private boolean mapReady;
  /**
   * Set when the roof animation has counted up to 24, or when the hero is indoors over a roof
   * cell; cleared when the animation counts back to 0. While it is set, cells drawn outside the
   * roof lose their overlay flag.
   */
  public boolean inEncounter;
  /**
   * True while the roof animation runs. buildRenderStacks then asks probeTile for each cell and
   * moves animStep once per call.
   */
  public boolean forcedScroll;
  private boolean fieldEncounterOk;
  private boolean canMove;
  /**
   * Set when a roof animation ends or an indoor roof cell is reached; cells with no ground tile
   * then draw tile 63. Starting the count-up from outside clears it.
   */
  private boolean resetPending;
  /**
   * Cleared at the start of each update. It is set when an NPC blocks a move checked with
   * checkFlag, and it makes canMoveInDirChecked return false for the rest of that call.
   */
  public boolean collisionHit;
  Dq1 game;
  /**
   * True from startEvent until updateEvent's script ends.
   */
  public boolean eventBusy;
  public boolean waitingInput;
  
  /**
   * Allocates every grid and sprite slot once. The 256x256 arrays bound the map size, since
   * loadTargetMap writes [col][row] for each cell.
   */
  public Map()
  {
    int[] collisionDims = {18, 30};
    collisionGrid = (boolean[][]) Array.newInstance(boolean.class, collisionDims);
    int[] tileFlagDims = {16, 16};
    tileFlags = (int[][]) Array.newInstance(int.class, tileFlagDims);
    tileRemap = new int['Ā'];
    mainSprites = new SLStackData[560];
    shareSprites = new SLStackData[560];
    effectSprites = new SLStackData[560];
    subSprites = new SLStackData[560];
    int[] shadowDims = {256, 256};
    shadowFlags = (boolean[][]) Array.newInstance(boolean.class, shadowDims);
    int[] tileCurrentDims = {256, 256};
    tileCurrent = (int[][]) Array.newInstance(int.class, tileCurrentDims);
    // tiles is the same array object as tileCurrent, so readers of tiles see each animation write.
    tiles = tileCurrent;
    int[] tileBaseDims = {256, 256};
    tileBase = (int[][]) Array.newInstance(int.class, tileBaseDims);
    int[] encounterDims = {22, 6};
    encounterTable = (int[][]) Array.newInstance(int.class, encounterDims);
    targetMap = 0;
    hitIndex = 0;
    // -1 marks that no map is loaded yet; lastMapId copies it below.
    mapId = -1;
    prevMapId = 2;
    mapData = null;
    mapDataSize = 16;
    mapWidth = 0;
    mapHeight = 0;
    camX = 0.0F;
    camY = 0.0F;
    prevCamX = 0.0F;
    prevCamY = 0.0F;
    tileFrame = 0;
    spriteFrame = 0;
    isEntrance = 0;
    frameTick = 0;
    globalTick = 0;
    subTick = 0;
    rotationStep = 0;
    frameTick = 0;
    stepAccumulator = 0.0F;
    encounterCount = 0;
    encounterLimit = 0;
    objectFlags = 0;
    player = null;
    lastMapId = mapId;
    hasSpecialEvent = false;
    dialogOpen = false;
    targetX = 45.0F;
    targetY = 45.0F;
    walking = false;
    stepDone = false;
    cameraCentered = false;
    eventActive = false;
    warpStep = 0;
    moveArrived = false;
    moveAborted = false;
    mapReady = false;
    inEncounter = false;
    forcedScroll = false;
    fieldEncounterOk = false;
    canMove = true;
    resetPending = false;
    collisionHit = false;
    game = null;
    for (int row = 0; row < 256; row++) {
    	for (int col = 0; col < 256; col++) {
    		tileBase[row][col]=0;
    		tileCurrent[row][col]=0;
    		shadowFlags[row][col]=false;
    	}
    }
    // Fills all four sprite arrays, so buildRenderStacks can write fields without allocating.
    initStacks();
    eventBusy = false;
    waitingInput = false;
  }
  
  /**
   * Draw path: cached frames go to tileCurrent.
   */
  private int resolveTile(int tile, int aux, int x, int y)
  {
    return resolveTileFrame(tile, aux, x, y, false);
  }
  
  /**
   * Returns the tile number to draw for a cell's raw tile at map cell (x, y). Map 0 and tiles
   * inside mapKind's animated range use the staggered four-phase animation cached per cell; other
   * maps cycle a few fixed tiles straight from globalTick. With probeOnly the cache is tileBase
   * instead of tileCurrent, so border probes don't disturb drawn cells.
   */
  private int resolveTileFrame(int tile, int aux, int x, int y, boolean probeOnly)
  {
    int ok = 1;
    int baseTile = 0;
    int inRange = 0;
    // Animated range per mapKind. Kinds 0, 1 and 4 include the lower bound, while kinds 2 and 3
    // start one above it: for kind 2, tile 192 is static and tiles 193 to 203 animate.
    switch (mapKind)
    {
    case 0: 
    	if ((tile >= 210) && (tile <= 217))
      {
        baseTile = 208;
        inRange = 1;
      }
    break;
    case 1: 
    	if ((tile >= 208) && (tile <= 215))
      {
        baseTile = 208;
        inRange = 1;
      }
    break;
    case 2: 
    	if ((tile > 192) && (tile <= 203))
      {
        baseTile = 192;
        inRange = 1;
      }
    break;
    case 3: 
    	if ((tile > 240) && (tile <= 251))
      {
        baseTile = 240;
        inRange = 1;
      }
    break;
    case 4: 
    	if ((tile >= 224) && (tile <= 227))
      {
        baseTile = 224;
        inRange = 1;
      }
    	break;
    }
    // On map 0, a tile outside any range is animated only within 212 to 254. For other tiles ok is
    // cleared: a frame is still computed from 240 and cached, but the raw tile is returned.
    if ((mapId == 0) || (inRange != 0)) {
      int tileVal;
      if (inRange == 0)
      {
        if ((tile >= 212) && (tile <= 254))
        {
          tileVal = tile;
        }
        else
        {
          ok = 0;
          tileVal = 240;
        }
      }
      else {
        tileVal = tile;
      }
      // Before the first full draw after a load, the raw tile is returned and no cache is written.
      if (mapReady)
      {
        // only one cell of each 3x3 block changes frame per tick
        int key = y % 3 * 3 + x % 3;
        // Cells not due on this tick return their cached frame, so each cell keeps its phase
        // between its turns; with ok cleared, the raw tile is kept.
        if (animPattern[(globalTick % 9)] != key)
        {
          if (ok != 0)
          {
            if (probeOnly) {
              tile = tileBase[x][y];
            } else {
              tile = tileCurrent[x][y];
            }
          }
        }
        else
        {
          // The due cell shows the phase one ahead of globalTick / 9 % 4, wrapping 4 to 0. At
          // globalTick 20 the base phase is 2, so rotationStep becomes 3; at 27 the base phase is
          // 3 and it wraps to 0.
          rotationStep = (globalTick / 9 % 4);
          rotationStep += 1;
          if (rotationStep == 4) {
            rotationStep = 0;
          }
          int newTile;
          if (inRange == 0)
          {
            // Map 0 path: adds animBase to the tile, so tile 212 at phase 2 becomes 212 + 96 =
            // 308. tileVariant records whether the tile left its base frame.
            int base = animBase[rotationStep];
            if (rotationStep == 0)
            {
              tileVariant = 0;
              newTile = base + tileVal;
            }
            else
            {
              if ((rotationStep == 1) || (rotationStep == 2) || (rotationStep == 3))
              {
                tileVariant = 1;
                newTile = base + tileVal;
              }
              else
              {
                newTile = tile;
              }
            }
          }
          else
          {
            // Ranged path: phase 0 keeps the raw tile. Phases 1 and 2 use the offset from baseTile
            // plus 256 and then 0 or 16, and phase 3 adds only 256. For kind 1, tile 210 at phase
            // 2 gives 2 + 16 + 256 = 274.
            newTile = tile - baseTile;
            if (rotationStep == 0)
            {
              newTile = tile;
            }
            else
            {
              if ((rotationStep == 1) || (rotationStep == 2) || (rotationStep == 3))
              {
                if (rotationStep != 3) {
                  newTile += (rotationStep - 1) * 16 + 256;
                } else {
                  newTile += 256;
                }
              }
              else
              {
                newTile = tile;
              }
            }
          }
          if (!probeOnly) {
            tileCurrent[x][y] = newTile;
          } else {
            tileBase[x][y] = newTile;
          }
          if (ok != 0) {
            tile = newTile;
          }
        }
      }
    }
    else
    {
      // Per-map cycles for maps other than 0 whose tile is outside the animated range; each
      // changes frame every 4 to 6 globalTick units. On map 17, tile 12 shows 12, 14 and 30: at
      // globalTick 9, 9 / 4 % 3 = 2 gives 30.
      switch (mapId)
      {
      case 17: 
        if (tile == 12)
        {
          int phase = globalTick / 4 % 3;
          if (phase == 0) {
            tile = 12;
          } else if (phase == 1) {
            tile = 14;
          } else if (phase == 2) {
            tile = 30;
          }
        }
        else if (tile == 13)
        {
          int phase = globalTick / 4 % 3;
          if (phase == 0) {
            tile = 13;
          } else if (phase == 1) {
            tile = 15;
          } else if (phase == 2) {
            tile = 31;
          }
        }
        break;
      // Map 27: tile 61 steps through 61 to 63 every 6 ticks and tile 45 through 45 to 47 every 5,
      // so the two drift out of step.
      case 27: 
        if (tile == 61) {
          tile = globalTick / 6 % 3 + 61;
        } else if (tile == 45) {
          tile = globalTick / 5 % 3 + 45;
        }
        break;
      // Map 20 shows the same three frames as maps 28 and 32, written out per phase: 40, 41, 42
      // and 56, 57, 58.
      case 20: 
        if (tile == 40)
        {
          int phase = globalTick / 4 % 3;
          if (phase == 0) {
            tile = 40;
          } else if (phase >= 1) {
            tile = phase + 40;
          }
        }
        else if (tile == 56)
        {
          int phase = globalTick / 4 % 3;
          if (phase == 0) {
            tile = 56;
          } else if (phase >= 1) {
            tile = phase + 56;
          }
        }
        break;
      case 22: 
        if (tile == 144)
        {
          int phase = globalTick / 6 % 3;
          if (phase == 0) {
            tile = 144;
          } else if (phase == 1) {
            tile = 146;
          } else if (phase == 2) {
            tile = 148;
          }
        }
        else if (tile == 145)
        {
          int phase = globalTick / 6 % 3;
          if (phase == 0) {
            tile = 145;
          } else if (phase == 1) {
            tile = 147;
          } else if (phase == 2) {
            tile = 149;
          }
        }
        break;
      case 28: 
        if (tile == 40) {
          tile = globalTick / 4 % 3 + 40;
        } else if (tile == 56) {
          tile = globalTick / 4 % 3 + 56;
        }
        break;
      case 32: 
        if (tile == 40) {
          tile = globalTick / 4 % 3 + 40;
        } else if (tile == 56) {
          tile = globalTick / 4 % 3 + 56;
        }
        break;
      case 31: 
        if (tile == 61) {
          tile = globalTick / 6 % 3 + 61;
        }
        break;
      case 30: 
        if (tile == 61) {
          tile = globalTick / 6 % 3 + 61;
        }
        break;
      // Map 6 uses four phases, jumping to frames 266, 282 and 298 past the 256 mark.
      case 6: 
        if (tile == 156)
        {
          int phase = globalTick / 4 % 4;
          if (phase == 0) {
            tile = 156;
          } else if (phase == 1) {
            tile = 266;
          } else if (phase == 2) {
            tile = 282;
          } else if (phase == 3) {
            tile = 298;
          }
        }
        break;
      }
    }
    return tile;
  }
  
  // roof tiles are shown or hidden in a square growing from or shrinking to the screen centre
  private int resolveCollisionTile(int x, int y, int index, boolean skipShadow, boolean passable, boolean blockAll)
  {
    // Returns the tile for screen cell (x, y) of the gridCol/gridRow grid during the roof
    // animation, measured from centre cell (8, 12) with animStep as the radius. passable selects
    // the counting-down direction and blockAll the part past step 13. Byte 2 of the cell tells
    // roof cells (2 to 7) from ground. The value is a signed byte, which probeTile widens.
    byte tileVal = mapData[index];
    int step = animStep;
    int hit = 0;
    if (mapId > 7) {}
    // Counting up, steps below 13: a roof cell within step of the centre keeps its ground tile and
    // loses its overlay, so the opening grows. At step 3 that covers columns 5 to 10 and rows 9 to
    // 14.
    if (!passable) {
      if (!blockAll) {
        if (x >= 8) {
          if (x < 8 + step) {
            if (y >= 12) {
              if (y < 12 + step) {
                if (mapData[index + 2] > 1) {
                  tileVal = mapData[index];
                  if (!skipShadow) {
                    shadowFlags[x][y] = false;
                  }
                }
              }
            } else if (y >= 12 - step) {
              if (mapData[index + 2] > 1) {
                tileVal = mapData[index];
                if (!skipShadow) {
                  shadowFlags[x][y] = false;
                }
              }
            }
          }
        } else if (x >= 8 - step) {
          if (y >= 12) {
            if (y < 12 + step) {
              if (mapData[index + 2] > 1) {
                tileVal = mapData[index];
                if (!skipShadow) {
                  shadowFlags[x][y] = false;
                }
              }
            }
          } else if (y >= 12 - step) {
            if (mapData[index + 2] > 1) {
              tileVal = mapData[index];
              if (!skipShadow) {
                shadowFlags[x][y] = false;
              }
            }
          }
        }
      } else {
        // Counting up, steps 13 to 24: limit shrinks from 11 to 0, and non-roof cells beyond it
        // turn to tile 63, so the fill closes in on the centre. At step 20 (limit 4), columns
        // above 12 or below 4 are filled; rows are tested only when the column test did not fill
        // the cell.
        int limit = 24 - step;
        if(x>=8){
          if(x>8+limit && mapData[index+2]<2){
            if(!skipShadow)shadowFlags[x][y]=false;
            hit=1;
            tileVal=(byte)63;
          }
        }else if(x<8-limit && mapData[index+2]<2){
          if(!skipShadow)shadowFlags[x][y]=false;
          hit=1;
          tileVal=(byte)63;
        }
        if(hit==0){
          if(y>=12){
            if(y>=12+limit && mapData[index+2]<2){
              if(!skipShadow)shadowFlags[x][y]=false;
              tileVal=(byte)63;
            }
          }else if(y<12-limit && mapData[index+2]<2){
            if(!skipShadow)shadowFlags[x][y]=false;
            tileVal=(byte)63;
          }
        }
      }
    } else if (!blockAll) {
      // Counting down at steps 13 and below: roof cells farther than step from the centre show
      // their byte-2 value as the tile and regain the overlay flag, so the roof closes in toward
      // the centre as step falls to 0.
      boolean flag = false;
      if (x >= 8) {
        if (x > 8 + step) {
          if (mapData[index + 2] > 1) {
            if (mapData[index + 2] < 8) {
              tileVal = mapData[index + 2];
              if (!skipShadow) {
                shadowFlags[x][y] = true;
              }
              flag = true;
            }
          }
        }
      }
      else {
        if (x < 8 - step) {
          if (mapData[index + 2] > 1) {
            if (mapData[index + 2] < 8) {
              tileVal = mapData[index + 2];
              if (!skipShadow) {
                shadowFlags[x][y] = true;
              }
              flag = true;
            }
          }
        }
      }
      if (!flag) {
        if (y >= 12) {
          if (y >= 12 + step) {
            if (mapData[index + 2] > 1) {
              if (mapData[index + 2] < 8) {
                tileVal = mapData[index + 2];
                if (!skipShadow) {
                  shadowFlags[x][y] = true;
                }
              }
            }
          }
        }
        else
        {
          if (y < 12 - step) {
            if (mapData[index + 2] > 1) {
              if (mapData[index + 2] < 8) {
                tileVal = mapData[index + 2];
                if (!skipShadow) {
                  shadowFlags[x][y] = true;
                }
              }
            }
          }
        }
      }
    }
    else
    {
      // Counting down above step 13: within limit, non-roof cells get their ground tile back, and
      // outside it they are tile 63. The cleared square widens as step falls from 24 (limit 0) to
      // 14 (limit 10).
      int limit = 24 - step;
      if(x>=8){
        if(x<8+limit){
          if(y>=12){
            if(y<12+limit){
              if(mapData[index+2]<2){
                tileVal=mapData[index];
                if(!skipShadow)shadowFlags[x][y]=false;
              }
            }
            else{
              if(mapData[index+2]<2)tileVal=(byte)63;
            }
          }
          else{
            if(y>=12- limit){
              if(mapData[index+2]<2){
                tileVal=mapData[index];
                if(!skipShadow)shadowFlags[x][y]=false;
              }
            }
            else{
              if(mapData[index+2]<2)tileVal=(byte)63;
            }
          }
        }
        else if(mapData[index+2]<2)tileVal=(byte)63;
      }
      else if(x>=8- limit){
        if(y>=12){
          if(y<12+limit){
            if(mapData[index+2]<2){
              tileVal=mapData[index];
              if(!skipShadow)shadowFlags[x][y]=false;
            }
          }
          else{
            if(mapData[index+2]<2)tileVal=(byte)63;
          }
        }
        else{
          if(y>=12- limit){
            if(mapData[index+2]<2){
              tileVal=mapData[index];
              if(!skipShadow)shadowFlags[x][y]=false;
            }
          }
          else{
            if(mapData[index+2]<2)tileVal=(byte)63;
          }
        }
      }
      else if(mapData[index+2]<2)tileVal=(byte)63;
    }
    return tileVal;
  }
  
  /**
   * Swaps in a map's sheets and bytes. Because of the tileRemap pass, applyPaletteForMode must run
   * first; changeMap at the end patches the freshly read bytes.
   */
  private void setMapAssets(String sheetName, String auxSheetName, String mapFile)
  {
    if (tileSheet != null) {
      SLFunc.discard(tileSheet);
      tileSheet = null;
    }
    tileSheet = SLImage.loadWithFlags(APP.getResData().load(sheetName), 4);
    tileSheet.setNearestMag(true);
    
    if (auxSheet != null) {
      SLFunc.discard(auxSheet);
      auxSheet = null;
    }
    auxSheet = SLImage.loadWithFlags(APP.getResData().load(auxSheetName), 4);
    auxSheet.setNearestMag(true);
    if (starSheet == null) {
      starSheet = SLImage.loadWithFlags(APP.getResData().load("star.png"), 4);
    }
    if (yaneSheet == null)
    {
      yaneSheet = SLImage.loadWithFlags(APP.getResData().load("yane.png"), 4);
      yaneSheet.setNearestMag(true);
    }
    cellsWide = ((int)(tileSheet.getWidth() / 20.0F));
    cellsHigh = cellsWide;
    
    SLBinary binary = APP.getResData().load(mapFile);
    int size = binary.capacity();
    mapData = new byte[size];
    mapDataSize = size;
    binary.setLittleEndian();
    binary.seek(0);
    binary.capacity();
    // Header bytes 0 to 7 and every byte not on a four-byte boundary are copied as read. Each byte
    // at a multiple of 4 from 8 up is replaced through tileRemap, indexed as unsigned, so -1
    // becomes 255.
    for (int i = 0; i < size; i++)
    {
      byte raw = binary.readByte();
      if ((i < 8) || (i % 4 != 0))
      {
        mapData[i] = raw;
      }
      else
      {
        int idx = 0;
        if(raw<0)idx=(int)raw+256;
        else idx=(int)raw;
        mapData[i] = raw;
        mapData[i] = ((byte)tileRemap[idx]);
      }
    }
    binary.initialize();
    
    // Width and height are single unsigned bytes, so a map is at most 255 cells per side; a stored
    // -56 reads as 200.
    mapWidth = mapData[0];
    mapHeight = mapData[4];
    if (mapWidth < 0) {
      mapWidth += 256;
    }
    if (mapHeight < 0) {
      mapHeight += 256;
    }
    // Runs with the id set by loadTargetMap, after mapData exists, because it may patch cells.
    changeMap(mapId);
  }
  
  /**
   * Picks the resolveCollisionTile variant from transitionDir and animStep and returns an unsigned
   * tile. Once animStep reaches 24 counting up, or 0 counting down, the first probed cell clears
   * forcedScroll. The rest of that pass then draws without probing, and animStep stops.
   */
  private int probeTile(int x, int y, int index, boolean skipShadow)
  {
    byte tileVal = mapData[index];
    int result;
    if (transitionDir == 0) {
      if (animStep < 13) {
        result = resolveCollisionTile(x, y, index, skipShadow, false, false);
      } else {
        result = resolveCollisionTile(x, y, index, skipShadow, false, true);
      }
      // Counting up ends with the hero in mode 6 and inEncounter set; counting down ends with
      // inEncounter cleared.
      if (animStep == 24)
      {
        forcedScroll = false;
        resetPending = true;
        inEncounter = true;
        game.hero.mode = 6;
      }
    }
    else {
      if (animStep > 13) {
        result = resolveCollisionTile(x, y, index, skipShadow, true, true);
      } else {
        result = resolveCollisionTile(x, y, index, skipShadow, true, false);
      }
      if (animStep == 0)
      {
        forcedScroll = false;
        resetPending = true;
        inEncounter = false;
      }
    }
    return result < 0 ? result + 256 : result;
  }
  
  /**
   * Applies per-map patches after a load. Map 2 rewrites the cells at bytes 1968, 1972 and 1976 to
   * tile 27 with passability byte 0, so tryMoveTo's byte-3 test no longer blocks them. Map 21 sets
   * switch 1 while event flag 1 is set.
   */
  private void changeMap(int newMapId)
  {
    int off = 0;
    if (newMapId == 2)
    {
      mapData[1968] = 27;
      mapData[1971] = 0;
      mapData[1972] = 27;
      mapData[1975] = 0;
      mapData[1976] = 27;
      mapData[1979] = 0;
    }
    else if ((newMapId == 21) && (game.eventData.flags[1])) {
      game.eventData.switches[1] = true;
    }
    lastMapId = newMapId;
    // Map 0 disables getTileType lookups.
    collisionEnabled = (newMapId != 0 ? 1 : off);
  }
  
  /**
   * Stores the hero's start pixel position and facing. mode is the destination map, so going to
   * map 0, or to map 2 from a map above 4, refreshes event data. encounter records whether either
   * of the two cells the point may straddle has an event type.
   */
  private void placePlayer(int mode, int x, int y, int dir)
  {
    game.hero.startX = x;
    game.hero.startY = y;
    game.hero.direction = dir;
    if (mode == 0) {
      game.eventData.refresh();
    }
    if ((mode == 2) && (lastMapId > 4))
    {
      game.eventData.refresh();
    }
    game.hero.encounter = hasTileEvent(x, y);
  }
  
  /**
   * Rebuilds tileRemap as the identity. Only while event flag 1 is set does it redirect tiles for
   * the target map: map 0 sends tiles 6 to 10, 22 to 26 and 38 to 42 to 105 and tile 54 to 71,
   * while maps 8 and 12 use overlayTiles.
   */
  private void applyPaletteForMode(int mode)
  {
    int idx = 0;
    for (int n = 0; n < 256; n++) {
      tileRemap[n] = n;
    }
    if (game.eventData.flags[1])
    {
      if (mode == 0)
      {
       for(idx=0;idx<5;idx++) {
          tileRemap[idx+6]=105;
          tileRemap[idx+22]=105;
          tileRemap[idx+38]=105;
        }
        tileRemap[54]=71;
      }
      else if (mode == 8)
      {
        for (idx = 0; overlayTiles[idx] >= 0; idx++) {
          tileRemap[overlayTiles[idx]] = 16;
        }
      } else if (mode == 12) {
        for (idx = 0; overlayTiles[idx] >= 0; idx++) {
          tileRemap[overlayTiles[idx]] = 89;
        }
      }
    }
  }
  
  /**
   * A door is byte 2 equal to 1; the cell is found by index alone.
   */
  private boolean isDoorTile(int x, int y, int index)
  {
    return mapData[index + 2] == 1;
  }
  
  /**
   * Each frame of shake spends one count, moves scroll by ±4 and moves the camera by ±5. During a
   * vertical shake the hero's y is set to 158 minus the same camera offset, and back to exactly
   * 158 plus the screen offset on the last count.
   */
  private void updateScroll(int x, int y)
  {
    scrollX = (x - 120 + 8);
    scrollY = (y - 120 + 8);
    if (shakeStepsX > 0)
    {
      shakeStepsX -= 1;
      scrollX += shakeOffsets[(shakeStepsX & 3)];
      camX += shakeOffsets[(shakeStepsX & 3)] * 1.25F;
    }
    else if (shakeStepsY > 0)
    {
      shakeStepsY -= 1;
      scrollY += shakeOffsets[(shakeStepsY & 3)];
      camY += shakeOffsets[(shakeStepsY & 3)] * 1.25F;
      if (shakeStepsY == 0) {
        game.hero.posY = (APP.getVariable().screenOffsetY + 158.0F);
      } else {
        game.hero.posY = (158.0F - shakeOffsets[(shakeStepsY & 3)] * 1.25F + APP.getVariable().screenOffsetY);
      }
    }
  }
  
  /**
   * Reads the low nibble of byte 2 minus 2 as an event type 0 to 9, else -1. A byte of 0x25 gives
   * 3, and a byte of 0 or 1 gives -1.
   */
  private int getTileType(int x, int y)
  {
    int type = -1;
    if (collisionEnabled != 0)
    {
      int value = (getTileAttr(x, y) & 0xF) - 2;
      if ((value >= 0) && (value < 10)) {
        type = value;
      }
    }
    return type;
  }
  
  /**
   * x and y are pixels. It checks the cell under the point shifted 8 pixels right and the cell
   * under x itself, both on the row under y + 8, so a position halfway between cells counts either
   * neighbour.
   */
  private boolean hasTileEvent(int x, int y)
  {
    int tileX = (x + 8) / 16;
    int tileY = (y + 8) / 16;
    return (getTileType(tileX, tileY) >= 0) || (getTileType(x / 16, tileY) >= 0);
  }
  
  /**
   * Re-centres on posX/posY after alignToTile, using the same camera formula as startMoveChecked,
   * with the player drawn at (160, 190 + offset) facing objectFlags. The display is redrawn once
   * in mode 4, and its mode is restored afterwards.
   */
  private void alignPlayerToTile()
  {
    alignToTile();
    setCamera((int)((7.5F - posX / 16.0F) * 20.0F + 0.0F * 20.0F), (int)(20.0F * 0.0F + (8.5F - posY / 16.0F) * 20.0F + APP.getVariable().screenOffsetY));
    player.setScreenPos(160.0F, 190.0F + APP.getVariable().screenOffsetY);
    player.setTilePos((int)posX, (int)posY);
    player.setDirection(objectFlags);
    walking = false;
    cameraCentered = true;
    int savedMode = game.display.mode;
    game.display.mode = 4;
    game.display.refresh();
    game.display.mode = savedMode;
    System.gc();
  }
  
  /**
   * Discards all four sheets and nulls each one, so a second call finds nothing to discard.
   */
  @Override
  public void release()
  {
    if (tileSheet != null)
    {
      SLFunc.discard(tileSheet);
      tileSheet = null;
    }
    if (auxSheet != null)
    {
      SLFunc.discard(auxSheet);
      auxSheet = null;
    }
    if (starSheet != null)
    {
      SLFunc.discard(starSheet);
      starSheet = null;
    }
    if (yaneSheet != null)
    {
      SLFunc.discard(yaneSheet);
      yaneSheet = null;
    }
  }
  
  /**
   * Form with checkMove true.
   */
  void startMove(float x, float y, int dir)
  {
    startMoveChecked(x, y, dir, true);
  }

  /**
   * Places the view so map pixel (x, y) appears at screen cell (7.5, 8.5). For (752, 768), camX =
   * (7.5 - 47) * 20 = -790 and camY = (8.5 - 48) * 20 = -790 before the screen offset. It also
   * sets the player's tile position and facing and clears its touch target to -1.
   */
  void startMoveChecked(float x, float y, int dir, boolean checkMove)
  {
      float screenX;
      float screenY;
      if (checkMove) {
          screenX = (7.5F - x / 16.0F) * 20.0F;
          screenY = 20.0F * (8.5F - y / 16.0F);
      } else {
          screenX = (7.5F - x / 16.0F) * 20.0F;
          screenY = 20.0F * (8.5F - y / 16.0F);
      }
      alignToTile();
      setCamera((int) screenX, (int) (screenY + APP.getVariable().screenOffsetY));
      player.setScreenPos(160.0F, 190.0F + APP.getVariable().screenOffsetY);
      player.setTilePos((int) x, (int) y);
      player.setDirection(dir);
      player.touchX = -1;
      player.touchY = -1;
  }
  
  /**
   * The int parameters truncate the camera to whole pixels.
   */
  void setCamera(int x, int y)
  {
    camX = x;
    camY = y;
  }
  
  public void setGameScene(Dq1 scene)
  {
    game = scene;
  }
  
  public void setMaskOverlay(Mask mask)
  {
    maskOverlay = mask;
  }
  
  public void setPlayer(Player player, int unused)
  {
    this.player = player;
  }
  
  /**
   * True only when both coordinates are whole numbers; (3, 4.5) gives false.
   */
  boolean isWholeTile(double x, double y)
  {
    return (Math.ceil(x) == Math.floor(x)) && (Math.ceil(y) == Math.floor(y));
  }
  
  /**
   * Player-driven form with checkFlag true.
   */
  boolean canMoveInDir(float x, float y, int dir, int skipIndex)
  {
    return canMoveInDirChecked(x, y, dir, skipIndex, true);
  }
  
  /**
   * Decides whether a move from cell (x, y) in dir may start; cell coordinates move in half steps.
   * With checkFlag, the start is replaced by the player's tile position / 16, so the passed x and
   * y are ignored. On a whole cell the next cell goes to tryMoveTo; off-grid along the move's axis
   * only NPCs can block; off-grid across it, the two neighbouring cells are tried and decideTurn
   * may turn the player toward the free one.
   */
  boolean canMoveInDirChecked(float x, float y, int dir, int skipIndex, boolean checkFlag)
  {
      boolean result;
      if (APP.getVariable().noClip) {
          result = true;
      } else {
          float nextX;
          float nextY;
          if (checkFlag) {
              nextX = APP.getPlayer().tileX / 16.0F;
              nextY = APP.getPlayer().tileY / 16.0F;
              y = nextY;
              x = nextX;
          } else {
              nextY = y;
              nextX = x;
          }
          float probeY;
          float probeX;
          // nextX/nextY is the next whole cell and probeX/probeY the half step toward it; for dir
          // 1 from (4, 6), the probe is (4.5, 6) and next is (5, 6).
          switch (dir) {
              case 0:
                  probeY = (float) (nextY + 0.5D);
                  nextY += 1.0F;
                  probeX = nextX;
                  break;
              case 1:
                  probeX = (float) (nextX + 0.5D);
                  nextX += 1.0F;
                  probeY = nextY;
                  break;
              case 2:
                  probeX = (float) (nextX - 0.5D);
                  nextX -= 1.0F;
                  probeY = nextY;
                  break;
              case 3:
                  probeY = (float) (nextY - 0.5D);
                  nextY -= 1.0F;
                  probeX = nextX;
                  break;
              default:
                  probeY = nextY;
                  probeX = nextX;
                  break;
          }
          if (isWholeTile(x, y)) {
              switch (dir) {
                  case 0:
                  case 3:
                      result = tryMoveTo(nextX, nextY, skipIndex, checkFlag);
                      break;
                  case 1:
                  case 2:
                      result = tryMoveTo(nextX, nextY, skipIndex, checkFlag);
                      break;
                  default:
                      result = true;
                      break;
              }
          } else {
              int side;
              boolean sideB;
              boolean sideA;
              switch (dir) {
                  case 0:
                  case 3:
                      if (Math.ceil(y) != Math.floor(y)) {
                          // Along-axis half step: only an NPC other than skipIndex can block. With
                          // checkFlag, the test point is the player's position pushed 8 pixels (16
                          // with fastWalk) toward the pad direction, and when free it becomes the
                          // player's touch target in screen pixels. For example, tileX 64 with pad
                          // 4 gives 72, and touchX = 72 / 16 * 20 = 90.
                          for (int idx = 0; idx < game.eventData.maps[mapId].puppetCount; idx++) {
                              if (skipIndex != idx) {
                                  boolean hit;
                                  if (checkFlag) {
                                      int px = APP.getPlayer().tileX;
                                      int py = APP.getPlayer().tileY;
                                      // Pad codes: 1 is -x, 2 is -y, 4 is +x and 8 is +y; other
                                      // values leave the point unchanged.
                                      switch (APP.getPad().getDirection()) {
                                          case 1:
                                              if (APP.getVariable().fastWalk) {
                                                  px -= 16;
                                                  break;
                                              }
                                              px -= 8;
                                              break;
                                          case 2:
                                              if (APP.getVariable().fastWalk) {
                                                  py -= 16;
                                                  break;
                                              }
                                              py -= 8;
                                              break;
                                          case 4:
                                              if (APP.getVariable().fastWalk) {
                                                  px += 16;
                                                  break;
                                              }
                                              px += 8;
                                              break;
                                          case 8:
                                              if (APP.getVariable().fastWalk) {
                                                  py += 16;
                                                  break;
                                              }
                                              py += 8;
                                              break;
                                          default:
                                              break;
                                      }
                                      hit = game.npcs[idx].isAt((int) (px / 16.0F * 20.0F), (int) (py / 16.0F * 20.0F));
                                      if (!hit) {
                                          APP.getPlayer().touchX = (int) (px / 16.0F * 20.0F);
                                          APP.getPlayer().touchY = (int) (py / 16.0F * 20.0F);
                                      } else {
                                          APP.getPlayer().touchX = -1;
                                          APP.getPlayer().touchY = -1;
                                      }
                                  } else {
                                      hit = game.npcs[idx].isAt((int) (20.0F * probeX), (int) (20.0F * probeY));
                                  }
                                  if (hit) {
                                      blocked = true;
                                      return false;
                                  }
                              }
                          }
                          return true;
                      }
                      // Crosswise: x is off-grid by a half, so try the whole cells on both sides
                      // of it in the next row; from x 4.5 that is columns 4 and 5.
                      if (Math.ceil(x) != Math.floor(x)) {
                          sideA = tryMoveTo(probeX - 0.5F, nextY, skipIndex, checkFlag);
                          sideB = tryMoveTo(0.5F + probeX, nextY, skipIndex, checkFlag);
                          side = 0;
                          break;
                      }
                      side = 0;
                      sideB = false;
                      sideA = false;
                      break;
                  case 1:
                  case 2:
                      if (Math.ceil(y) != Math.floor(y)) {
                          if (Math.ceil(x) != Math.floor(x)) {
                              // Moving along x with y off-grid: try the rows above and below the
                              // probe, in the next column when x is whole or in the probe column
                              // when it is not.
                              sideA = tryMoveTo(probeX, probeY - 0.5F, skipIndex, checkFlag);
                              sideB = tryMoveTo(probeX, 0.5F + probeY, skipIndex, checkFlag);
                              side = 1;
                              break;
                          }
                          sideA = tryMoveTo(nextX, probeY - 0.5F, skipIndex, checkFlag);
                          sideB = tryMoveTo(nextX, 0.5F + probeY, skipIndex, checkFlag);
                          side = 1;
                          break;
                      }
                      // x off-grid and y whole: only NPCs can block, and a hit with checkFlag also
                      // sets collisionHit.
                      if (Math.ceil(x) != Math.floor(x)) {
                          for (int idx = 0; idx < game.eventData.maps[mapId].puppetCount; idx++) {
                              if (skipIndex != idx) {
                                  boolean hit;
                                  if (checkFlag) {
                                      int px = APP.getPlayer().tileX;
                                      int py = APP.getPlayer().tileY;
                                      switch (APP.getPad().getDirection()) {
                                          case 1:
                                              if (APP.getVariable().fastWalk) {
                                                  px -= 16;
                                                  break;
                                              }
                                              px -= 8;
                                              break;
                                          case 2:
                                              if (APP.getVariable().fastWalk) {
                                                  py -= 16;
                                                  break;
                                              }
                                              py -= 8;
                                              break;
                                          case 4:
                                              if (APP.getVariable().fastWalk) {
                                                  px += 16;
                                                  break;
                                              }
                                              px += 8;
                                              break;
                                          case 8:
                                              if (APP.getVariable().fastWalk) {
                                                  py += 16;
                                                  break;
                                              }
                                              py += 8;
                                              break;
                                          default:
                                              break;
                                      }
                                      hit = game.npcs[idx].isAt((int) (px / 16.0F * 20.0F), (int) (py / 16.0F * 20.0F));
                                      if (!hit) {
                                          APP.getPlayer().touchX = (int) (px / 16.0F * 20.0F);
                                          APP.getPlayer().touchY = (int) (py / 16.0F * 20.0F);
                                      } else {
                                          APP.getPlayer().touchX = -1;
                                          APP.getPlayer().touchY = -1;
                                      }
                                  } else {
                                      hit = game.npcs[idx].isAt((int) (20.0F * probeX), (int) (20.0F * probeY));
                                  }
                                  if (hit) {
                                      if (checkFlag) {
                                          collisionHit = true;
                                      }
                                      blocked = true;
                                      return false;
                                  }
                              }
                          }
                          return true;
                      }
                      side = 0;
                      sideB = false;
                      sideA = false;
                      break;
                  default:
                      side = 0;
                      sideB = false;
                      sideA = false;
                      break;
              }
              // Off-grid crosswise results go through decideTurn only with checkFlag and no
              // collisionHit; otherwise the move is refused.
              result = checkFlag && !collisionHit && (side == 0 || side == 1) ? decideTurn(sideA, sideB, dir) : false;
          }
      }
      return result;
  }
  
  /**
   * Starts a step: a direction left pending by decideTurn wins over dir. Always returns false.
   */
  boolean applyFacing(int dir)
  {
    float cx = camX;
    float cy = camY;
    if (pendingDirFlag)
    {
      facingDir = pendingDir;
      player.setDirection(facingDir);
      pendingDirFlag = false;
    }
    else
    {
      facingDir = dir;
    }
    switch (facingDir)
    {
    case 0: 
      float edge = (float)(cy + 0.5D);
      break;
    case 1: 
      edge = (float)(cx + 0.5D);
      break;
    case 2: 
      edge = (float)(cy - 0.5D);
      break;
    case 3: 
      edge = (float)(cy - 0.5D);
      break;
    }
    walking = true;
    return false;
  }
  
  public boolean isBlockedAt(int x, int y, int dir)
  {
    return checkTileBlocked(x, y, dir, true);
  }
  
  /**
   * Roof check for pixel (x, y) that also starts or reverses the roof animation when apply is set.
   * It reads byte 2 of the cell under x on the row under y + 8, then the cell under x + 8; maps 8,
   * 12 and 33 never count. It returns true when either cell is a roof cell (above 1), except
   * indoors without apply, which resets the animation and returns false.
   */
  public boolean checkTileBlocked(int x, int y, int dir, boolean apply)
  {
    boolean result = true;
    int tileX = x / 16;
    int tileY = (y + 8) / 16;
    if ((mapId != 8) && (mapId != 12) && (mapId != 33))
    {
      int pageOff = pageOffset;
      int index = (tileX + tileY * mapWidth) * 4 + pageOff;
      int tileVal = mapData[(index + 2)];
      if ((tileVal < 0 ? tileVal + 256 : tileVal) > 1)
      {
        // Indoors with apply: set animStep 24 with transitionDir 1 and inEncounter at once,
        // without starting forcedScroll.
        if ((apply) && (APP.isIndoors()))
        {
          forcedScroll = false;
          resetPending = true;
          animStep = 24;
          transitionDir = 1;
          revealCounter = 0;
          inEncounter = true;
          return result;
        }
        // Reached indoors only with apply false: clears the roof state and puts the hero in mode
        // 6.
        if (APP.isIndoors())
        {
          inEncounter = false;
          forcedScroll = false;
          resetPending = true;
          animStep = 0;
          transitionDir = 0;
          game.hero.mode = 6;
          return false;
        }
        // Outdoors, reaching a roof cell while player.encounter is false starts the animation
        // counting up from 0.
        if ((apply) && (!player.encounter))
        {
          forcedScroll = true;
          resetPending = false;
          animStep = 0;
          transitionDir = 0;
          game.hero.mode = 6;
          revealCounter = 0;
        }
        return result;
      }
      // Without apply the second cell is not checked.
      if (!apply) {
        return false;
      }
      int tileX2 = (x + 8) / 16;
      int tileY2 = (y + 8) / 16;
      int pageOff2 = pageOffset;
      int index2 = (tileX2 + tileY2 * mapWidth) * 4 + pageOff2;
      int tileVal2 = mapData[(index2 + 2)];
      if ((tileVal2 < 0 ? tileVal2 + 256 : tileVal2) > 1)
      {
        if ((apply) && (APP.isIndoors()))
        {
          forcedScroll = false;
          resetPending = true;
          animStep = 24;
          transitionDir = 1;
          revealCounter = 0;
          inEncounter = true;
          return result;
        }
        if ((apply) && (!player.encounter))
        {
          forcedScroll = true;
          resetPending = false;
          animStep = 0;
          transitionDir = 0;
          game.hero.mode = 6;
          revealCounter = 0;
        }
        if ((apply) && (resetPending)) {
          inEncounter = true;
        }
        return result;
      }
      // Neither cell is a roof cell but player.encounter is set: start counting down from 24.
      if ((apply) && (player.encounter))
      {
        forcedScroll = true;
        resetPending = false;
        animStep = 24;
        transitionDir = 1;
        game.hero.mode = 6;
        revealCounter = 0;
      }
    }
    return false;
  }
  
  /**
   * Maps a point to a collisionGrid cell and reports true outside the 18 x 30 grid or on a set
   * cell. Unless useCamera is set, x and y are pixels turned into 16-pixel cells and offset by the
   * camera's cell. A negative camera shifts by 18.75 first, so camX -30 gives (int)(-2.4375) = -2.
   */
  public boolean isOutOfBounds(int x, int y, boolean useCamera)
  {
      boolean result = true;
      if (!useCamera) {
          if (camX >= 0.0F) {
              x = (int) (x / 16 + camX / 20.0F);
          } else {
              x = (int) (x / 16 + (int) ((camX - 18.75F) / 20.0F));
          }
          if (camY >= 0.0F) {
              y = (int) (y / 16 + camY / 20.0F);
          } else {
              y = (int) (y / 16 + (int) ((camY - 18.75F) / 20.0F));
          }
      }
      if (x < 0) {
          result = true;
      } else if (y < 0) {
          result = true;
      } else if (x >= 18) {
          result = true;
      } else if (y >= 30) {
          result = true;
      } else if (collisionGrid[x][y]) {
          result = true;
      } else {
          result = false;
      }
      return result;
  }
  
  /**
   * first and second are the two side cells, lower coordinate first. If both are free the move
   * goes straight; if one is free a turn toward it is remembered (dir 2 or 1 for vertical moves, 3
   * or 0 for horizontal) and the move is allowed; if neither is free the move is refused.
   */
  boolean decideTurn(boolean first, boolean second, int dir)
  {
      switch (dir) {
          case 0:
          case 3:
              if ((first != false) && (second != false)) {
                  return true;
              }
              if ((first != false) && (second == false)) {
                  pendingDir = 2;
                  pendingDirFlag = true;
                  return true;
              }
              if ((first == false) && (second != false)) {
                  pendingDir = 1;
                  pendingDirFlag = true;
                  return true;
              }
              if ((first == false) && (second == false)) {
                  return false;
              }
              break;
          case 1:
          case 2:
              if ((first != false) && (second != false)) {
                  return true;
              }
              if ((first != false) && (second == false)) {
                  pendingDir = 3;
                  pendingDirFlag = true;
                  return true;
              }
              if ((first == false) && (second != false)) {
                  pendingDir = 0;
                  pendingDirFlag = true;
                  return true;
              }
              if ((first == false) && (second == false)) {
                  return false;
              }
              break;
          default:
              return false;
      }
      return false;
  }
  
  public int findEvent(float x, float y, int kind)
  {
    return findEventAt(x, y, kind, 1);
  }
  
  /**
   * Looks for a warp of the current map at cell (x, y). It returns 1 when a map change was armed
   * (targetMap, posX/posY, objectFlags and eventActive set), 2 when the move should pass, and 0
   * after a scripted start; with no match it returns 2 when mode is below 1, else 0. tryMoveTo
   * passes byte 3 as mode, so a cell with byte 3 of 0 passes and one of 2 or more is refused.
   */
  public int findEventAt(float x, float y, int kind, int mode)
  {
    int count = game.eventData.maps[mapId].warpCount;
    int cell = (int)(pageOffset + (mapWidth * y + x) * 4.0F);
    for (int idx = 0; idx < count; idx++)
    {
      // Warp 0 of map 26 counts only once game flag 28 is set.
      if ((mapId != 26) || (idx != 0) || (APP.getGameData().flags[28]))
      {
        float ex = game.eventData.maps[mapId].warps[idx].x;
        float ey = game.eventData.maps[mapId].warps[idx].y;
        int ix = (int)ex;
        int iy = (int)ey;
        if (mapId == 0) {}
        // A warp at (-1, -1) matches any door cell (byte 2 == 1) when kind is 0, so one entry
        // serves every door of the map.
        if ((ex == -1.0F) && (ey == -1.0F) && (kind == 0) && (isDoorTile((int)x, (int)y, cell)))
        {
          targetMap = game.eventData.maps[mapId].warps[idx].destMap;
          targetX = (game.eventData.maps[mapId].warps[idx].destX / 16);
          targetY = (game.eventData.maps[mapId].warps[idx].destY / 16);
          posX = game.eventData.maps[mapId].warps[idx].destX;
          posY = game.eventData.maps[mapId].warps[idx].destY;
          objectFlags = game.eventData.maps[mapId].warps[idx].destDir;
          hitIndex = idx;
          transitioning = false;
          eventActive = true;
          stepDone = false;
          game.fader.setActive(false);
          if (targetMap == 0) {
            isEntrance = 1;
          } else {
            isEntrance = 0;
          }
          if (targetMap == 0) {}
          // The first return from map 1 to map 0 sets event flag 20.
          if ((mapId == 1) && (targetMap == 0) && (!game.eventData.flags[20])) {
            game.eventData.flags[20] = true;
          }
          return 1;
        }
        // An exact position match pauses the UI view; kind 1 warps, and kind 0 just lets the move
        // pass.
        if ((x == ex) && (y == ey))
        {
          APP.getUiView().pause();
          if (kind == 1)
          {
            // On map 11, warp 1 runs a scripted event with its destMap as the index instead of
            // warping.
            if ((mapId == 11) && (idx == 1))
            {
              startEvent(game.eventData.maps[mapId].warps[idx].destMap, 0, 0);
              return 0;
            }
            targetMap = game.eventData.maps[mapId].warps[idx].destMap;
            targetX = (game.eventData.maps[mapId].warps[idx].destX / 16);
            targetY = (game.eventData.maps[mapId].warps[idx].destY / 16);
            posX = game.eventData.maps[mapId].warps[idx].destX;
            posY = game.eventData.maps[mapId].warps[idx].destY;
            objectFlags = game.eventData.maps[mapId].warps[idx].destDir;
            isEntrance = 1;
            hitIndex = idx;
            transitioning = false;
            eventActive = true;
            stepDone = false;
            game.fader.setActive(false);
            if (targetMap == 0) {
              isEntrance = 1;
            } else {
              isEntrance = 0;
            }
            return 1;
          }
          return 2;
        }
        // On map 0, tiles 57 and 59 let a kind 0 check pass even with no warp there.
        if ((mapId == 0) && (kind == 0) && ((mapData[cell] == 57) || (mapData[cell] == 59))) {
          return 2;
        }
      }
    }
    return mode < 1 ? 2 : 0;
  }
  
  /**
   * Byte 0 of cell (x, y) as unsigned: a stored -16 reads as 240.
   */
  int getTile(int x, int y)
  {
      int r;
      int idx = pageOffset + (mapWidth * y + x) * 4;
      int v = mapData[idx];
      if (v < 0) {
          r = v + 256;
      } else {
          r = v;
      }
      return r;
  }
  
  /**
   * Per-frame step, in this order: clear collisionHit, advance the clocks, re-centre if needed,
   * run the warp stages, apply shake, advance walking, then feed queued hero moves.
   */
  public void update()
  {
    collisionHit = false;
    prevCamX = camX;
    prevCamY = camY;
    subTick += 1;
    // subTick alternates between 1 and 2, with 2 reset to 0, so globalTick advances on every
    // second frame.
    if (subTick < 2)
    {
      globalTick = (globalTick + 1 & 0xFFFF);
    }
    else if (subTick == 2)
    {
      subTick = 0;
    }
    if (!cameraCentered) {
      alignPlayerToTile();
    }
    // Warp stages: the first frame starts the mask fade and hides both windows. Once the mask
    // peaks, the target map is loaded exactly once, guarded by transitioning; when the mask
    // finishes, the windows come back.
    if (eventActive) {
      if (!maskOverlay.began)
      {
        game.beginMapChange();
        maskOverlay.setFade(0, 15, 15);
        game.statusWindow.hide();
        game.statusWindow.setTouchEnabled(false);
        game.commandWindow.hide();
        game.commandWindow.setTouchEnabled(false);
        game.sound.play(26, 4);
      }
      else if ((maskOverlay.reachedPeak) && (!maskOverlay.finished) && (!transitioning))
      {
        loadTargetMap();
        cameraCentered = false;
        transitioning = true;
        walking = false;
        mapReady = false;
        stepDone = false;
        game.resetNpcs();
        game.resetObjects();
        game.resetQueues();
        game.clearDrawQueue();
      }
      else if (maskOverlay.finished)
      {
        eventActive = false;
        maskOverlay.setActive(false);
        game.statusWindow.show();
        game.statusWindow.setTouchEnabled(true);
        game.commandWindow.show();
        game.commandWindow.setTouchEnabled(true);
      }
    }
    updateScroll(0, 0);
    // With fastWalk the speed is the cap at once; otherwise it ramps by 0.9 per frame, applied
    // after being added.
    if (walking)
    {
      float dist;
      if (mapId == 0) {
        dist = 3.0F;
      } else {
        dist = 3.25F;
      }
      if (APP.getVariable().fastWalk)
      {
        moveSpeed = dist;
        stepAccumulator += moveSpeed;
      }
      else
      {
        stepAccumulator += moveSpeed;
        moveSpeed += 0.9F;
        if (moveSpeed > dist) {
          moveSpeed = dist;
        }
      }
      // With frameSkip, stepPlayer runs once per 2 accumulated units until the step ends, so 3.25
      // accumulated gives one call and leaves 1.25. Without frameSkip it runs exactly once per
      // frame, so the accumulator can fall below zero.
      if (APP.getVariable().frameSkip) {
        do
        {
          if (!(stepAccumulator >= 2.0F)) {
            break;
          }
          stepPlayer();
          stepAccumulator -= 2.0F;
        } while (walking);
      } else {
        stepPlayer();
        stepAccumulator -= 2.0F;
      }
    }
    // Queued hero moves are spent 8 pixels at a time, x before y: a moveX of -24 takes three left
    // steps.
    if ((!walking) && ((game.hero.moveX != 0) || (game.hero.moveY != 0)))
    {
      if (game.hero.moveX < 0)
      {
        game.hero.walk(2, 1);
        game.hero.moveX += 8;
      }
      else if (game.hero.moveX > 0)
      {
        game.hero.walk(1, 1);
        game.hero.moveX -= 8;
      }
      else if (game.hero.moveY < 0)
      {
        game.hero.walk(3, 1);
        game.hero.moveY += 8;
      }
      else if (game.hero.moveY > 0)
      {
        game.hero.walk(0, 1);
        game.hero.moveY -= 8;
      }
    }
  }
  
  /**
   * Arms a script for updateEvent: the scroll point is set now, and eventStep starts at 0.
   */
  void startEvent(int index, int x, int y)
  {
    updateScroll(x, y);
    eventBusy = true;
    eventStep = 0;
    eventIndex = index;
  }
  
  /**
   * Checks whether the player may enter cell (x, y) and may arm a warp. Map 0 looks only at byte
   * 3, where 1 needs a warp check. Other maps test NPCs on cells whose byte 3 is 0, then door
   * objects; they refuse byte 3 of 1, refuse doors when checkFlag is false, and finally let
   * findEventAt decide with byte 3 as its mode. On those maps blocked is set to the outcome.
   */
  boolean tryMoveTo(float x, float y, int skipIndex, boolean checkFlag)
  {
    int cell = (int)(pageOffset + (mapWidth * y + x) * 4.0F);
    boolean result = false;
    if (mapId == 0)
    {
      int attr = mapData[(cell + 3)];
      if (attr < 0) {
        attr += 256;
      }
      int attrVal;
      if ((hasSpecialEvent) && (x - 1.0F == specialEvent.x) && (y == specialEvent.y)) {
        attrVal = specialEvent.attr;
      } else {
        attrVal = attr;
      }
      // Any value but 1 is open ground on map 0; a 1 needs a warp or a passable tile.
      if (attrVal != 1) {
        return true;
      }
      int count = findEvent(x, y, 0);
      if (count == 1)
      {
        transitioning = false;
        eventActive = true;
        return true;
      }
      if (count == 2) {
        return true;
      }
      if (count == 0) {
        return false;
      }
    }
    else
    {
      int attr = mapData[(cell + 3)];
      byte tileVal = mapData[(cell + 2)];
      if (attr < 0) {
        attr += 256;
      }
      if (tileVal < 0) {
        int wrapped = tileVal + 256;
      }
      if (attr == 0)
      {
        for (int idx = 0; idx < game.eventData.maps[mapId].puppetCount; idx++) {
          if (skipIndex != idx) {
            if (checkFlag)
            {
              // With checkFlag, the NPC test uses the player's position pushed toward the pad
              // direction, as in canMoveInDirChecked, and stores a free point as the touch target.
              int px = APP.getPlayer().tileX;
              int py = APP.getPlayer().tileY;
              switch (APP.getPad().getDirection())
              {
	              case 1:
	                if (APP.getVariable().fastWalk)
	                {
                    px -= 16;
                    break;
	                }
	                px -= 8;
	                break;
	              case 2:
	                if (APP.getVariable().fastWalk)
	                {
	                  py -= 16;
	                  break;
	                }
	                py -= 8;
	                break;
	              case 4:
	                if (APP.getVariable().fastWalk)
	                {
	                 px += 16;
	                 break;
	                }
	                px += 8;
	                break;
	              case 8:
	                if (APP.getVariable().fastWalk)
	                {
	                 py += 16;
	                 break;
	                }
	                py += 8;
	                break;
	              default:
	                break;
              }
              result = game.npcs[idx].isAt((int)(px / 16.0F * 20.0F), (int)(py / 16.0F * 20.0F));
              if (result) {
            	  APP.getPlayer().touchX = -1;
            	  APP.getPlayer().touchY = -1;
              } else {
	              APP.getPlayer().touchX = ((int)(px / 16.0F * 20.0F));
	              APP.getPlayer().touchY = ((int)(py / 16.0F * 20.0F));
              }
            } else {
              result = game.npcs[idx].isAt((int)(20.0F * x), (int)(20.0F * y));
            }
            if (result)
            {
              if (checkFlag) {
                collisionHit = true;
              }
              break;
            }
          }
        }
      }
      if (!result) {
        for (int idx = 0; idx < game.eventData.maps[mapId].doorCount; idx++)
        {
          // Door objects are tested in screen pixels (20 per cell) only when no NPC blocked, and
          // the first hit ends the loop.
          result = game.eventData.hitTest(game.eventData.maps[mapId].doors[idx], (int)(16.0F * x * 1.25F), (int)(16.0F * y * 1.25F));
          if (result) {
            break;
          }
        }
      }
      if ((result) || (attr == 1))
      {
        blocked = true;
        return false;
      }
      blocked = false;
      // Without checkFlag, a door cell blocks and findEventAt is not consulted.
      if (!checkFlag)
      {
        if (isDoorTile((int)x, (int)y, cell))
        {
          blocked = true;
          return false;
        }
        return true;
      }
      int count = findEventAt(x, y, 0, attr);
      if (count == 1)
      {
        transitioning = false;
        eventActive = true;
        return true;
      }
      if (count == 2) {
        return true;
      }
      if (count == 0)
      {
        blocked = true;
        return false;
      }
    }
    return true;
  }
  
  /**
   * Byte 2 of cell (x, y) as unsigned.
   */
  int getTileAttr(int x, int y)
  {
    int idx = pageOffset + (mapWidth * y + x) * 4;
    int value = mapData[(idx + 2)];
    if (value < 0) {
      value += 256;
    }
    return value;
  }
  
  /**
   * All 2240 entries get fresh objects with cleared position, rotation, scaleX and flags.
   */
  void initStacks()
  {
    for (int i = 0; i < 560; i++)
    {
      mainSprites[i] = new SLStackData();
      mainSprites[i].posX = 0.0F;
      mainSprites[i].posY = 0.0F;
      mainSprites[i].rotation = 0.0F;
      mainSprites[i].scaleX = 0.0F;
      mainSprites[i].flags = 0;
      shareSprites[i] = new SLStackData();
      shareSprites[i].posX = 0.0F;
      shareSprites[i].posY = 0.0F;
      shareSprites[i].rotation = 0.0F;
      shareSprites[i].scaleX = 0.0F;
      shareSprites[i].flags = 0;
      effectSprites[i] = new SLStackData();
      effectSprites[i].posX = 0.0F;
      effectSprites[i].posY = 0.0F;
      effectSprites[i].rotation = 0.0F;
      effectSprites[i].scaleX = 0.0F;
      effectSprites[i].flags = 0;
      subSprites[i] = new SLStackData();
      subSprites[i].posX = 0.0F;
      subSprites[i].posY = 0.0F;
      subSprites[i].rotation = 0.0F;
      subSprites[i].scaleX = 0.0F;
      subSprites[i].flags = 0;
    }
  }
  
  /**
   * Rebuilds the draw lists and collisionGrid for the visible area, visiting cells row by row from
   * the camera's top-left cell to x 320 and the screen height. Each in-map cell picks a tile
   * (animated, roof-probed or 63) and a list, and each out-of-map cell gets the border tile. Every
   * sprite gets its screen position in posX/posY, its sheet pixel in sizeX/sizeY, and 20 in
   * rotation and scaleX.
   */
  void buildRenderStacks()
  {
      int tile = 0;
      int lastAttr = 0;
      int effIdx = 0;
      int shareIdx = 0;
      float tileSize = 16.0F * 1.25F;
      int subIdx = 0;
      int maxCol = 0;
      int maxRow = 0;
      frameTick += 1;
      if(frameTick==5){
        frameTick=0;
        tileFrame++;
        if(tileFrame==4)tileFrame=0;
        spriteFrame++;
        if(spriteFrame==3)spriteFrame=0;
      }
      // First visible cell: floor(-camX / 20). With camX -790 that is 39, and startX = -790 + 780
      // = -10, so the first column is partly off screen.
      int startCol = (int)Math.floor(-camX / tileSize);
      int startRow = (int)Math.floor(-camY / tileSize);
      // Non-zero maps always read cells from byte 256.
      if (mapId != 0) {
          pageOffset = 256;
      }
      int mainIdx;
      if (mapData != null) {
          float startX = camX + startCol * tileSize;
          float startY = camY + startRow * tileSize;
          mainIdx = 0;
          while (startY < APP.getVariable().screenHeight) {
              float cellX = startX;
              int col = startCol;
              while (cellX < 320.0F) {
                  // Screen grid indices are shifted by one so a partly visible left or top cell
                  // lands on 0: cellX -10 gives 0, and cellX 10 gives 1.
                  int gridCol = (int) (cellX / tileSize + 1.0F);
                  int gridRow = (int) (startY / tileSize + 1.0F);
                  if ((col >= 0) && (col < mapWidth) && (startRow >= 0) && (startRow < mapHeight)) {
                      // collisionGrid indices: the cast truncates a slightly negative cellX to 0,
                      // so negative positions are sent to the last column (17) and the last row
                      // (29) instead. Rows are biased 2 pixels down.
                      int colIdx = (int) cellX / 20;
                      int rowIdx = (int) (2.0F + startY) / 20;
                      if (cellX < 0.0F) {
                          colIdx = collisionGrid.length - 1;
                      }
                      if (2.0F + startY < 0.0F) {
                          rowIdx = collisionGrid[0].length - 1;
                      }
                      if (maxCol < colIdx) {
                          maxCol = colIdx;
                      }
                      if (maxRow < rowIdx) {
                          maxRow = rowIdx;
                      }
                      int memIdx = pageOffset + (mapWidth * startRow + col) * 4;
                      int tileA = mapData[memIdx];
                      int tileB = mapData[(memIdx + 1)];
                      int tileC = mapData[(memIdx + 2)];
                      byte tileD = mapData[(memIdx + 3)];
                      if (tileA < 0) {
                          tileA += 256;
                      }
                      if (tileB < 0) {
                          tileB += 256;
                      }
                      if (tileC < 0) {
                          tileC += 256;
                      }
                      if (tileD < 0) {
                          int wrappedD = tileD + 256;
                      }
                      // Map 0 draws the animated tile with no roof handling.
                      if (mapId == 0) {
                          tile = resolveTile(tileA, tileB, col, startRow);
                          if ((hasSpecialEvent) && (col == specialEvent.x) && (startRow == specialEvent.y)) {
                              tile = specialEvent.tile;
                          }
                      } else if (!player.encounter) {
                          // Outside (player.encounter false): roof cells on maps other than 8, 12
                          // and 33 set the overlay flag and lastAttr, and other cells clear the
                          // flag. During forcedScroll the flags are left to probeTile.
                          if ((tileC > 1) && (mapId != 8) && (mapId != 12) && (mapId != 33)) {
                              tile = resolveTile(tileA, tileB, col, startRow);
                              if (!forcedScroll) {
                                  shadowFlags[gridCol][gridRow] = true;
                                  lastAttr = tileC;
                              } else {
                                  lastAttr = tileC;
                              }
                          } else {
                              tile = resolveTile(tileA, tileB, col, startRow);
                              if (!forcedScroll) {
                                  shadowFlags[gridCol][gridRow] = false;
                              }
                          }
                      } else if ((tileC > 1) && (mapId != 8) && (mapId != 12) && (mapId != 33)) {
                          // Inside: roof cells draw their ground tile, and other cells draw tile
                          // 63 only once resetPending is set.
                          tile = resolveTile(tileA, tileB, col, startRow);
                      } else if (resetPending) {
                          tile = resolveTile(63, tileB, col, startRow);
                      }
                      // During the roof animation, probeTile decides the cell. A probe result that
                      // differs from the normal tile sets the collision cell and replaces the
                      // tile, unless the cell is a roof cell with its overlay flag and a probe
                      // result above 5.
                      if (forcedScroll) {
                          int bCollide = probeTile(gridCol, gridRow, memIdx, false);
                          if (bCollide != tile) {
                              collisionGrid[colIdx][rowIdx] = true;
                              if ((tileC <= 1) || (bCollide <= 5) || (!shadowFlags[gridCol][gridRow])) {
                                  tile = bCollide;
                              }
                          } else {
                              collisionGrid[colIdx][rowIdx] = false;
                          }
                          lastAttr = tileC;
                      } else if (inEncounter) {
                          shadowFlags[gridCol][gridRow] = false;
                      }
                      float dstX = tile % cellsWide * tileSize;
                      float dstY = tile / cellsHigh * tileSize;
                      float rotDeg;
                      // lastAttr carries over from the latest roof cell and picks the overlay's
                      // sheet x as (lastAttr - 2) * 20, so 4 gives 40. A value of 11 gives -20,
                      // and values below 2 are negative too, so no overlay is queued for them.
                      if (lastAttr != 11) {
                          rotDeg = (lastAttr - 2) * tileSize;
                      } else {
                          rotDeg = -20.0F;
                      }
                      // Map 0 fills only mainSprites and never touches collisionGrid.
                      if (mapId == 0) {
                          mainSprites[mainIdx].posX = cellX;
                          mainSprites[mainIdx].posY = startY;
                          mainSprites[mainIdx].sizeX = dstX;
                          mainSprites[mainIdx].sizeY = dstY;
                          mainSprites[mainIdx].rotation = tileSize;
                          mainSprites[mainIdx].scaleX = tileSize;
                          mainSprites[mainIdx].flags = 0;
                          mainIdx++;
                      } else {
                          // Other maps: unless the hero is inside and the tile is 63 on a townmap2
                          // sheet, tile 63 on maps 5, 6, 8 and 9 goes to subSprites with a clear
                          // collision cell, and anything else goes to mainSprites with a set one.
                          if ((!player.encounter && !inEncounter) || (tile != 63) || (!GameData.sheetNames[mapId].equals("townmap2.png"))) {
                              if ((tile == 63) && ((mapId == 5) || (mapId == 6) || (mapId == 8) || (mapId == 9))) {
                                  subSprites[subIdx].posX = cellX;
                                  subSprites[subIdx].posY = startY;
                                  subSprites[subIdx].sizeX = dstX;
                                  subSprites[subIdx].sizeY = dstY;
                                  subSprites[subIdx].rotation = tileSize;
                                  subSprites[subIdx].scaleX = tileSize;
                                  subIdx++;
                                  collisionGrid[colIdx][rowIdx] = false;
                              } else {
                                  if (mainIdx < 560) {
                                      mainSprites[mainIdx].posX = cellX;
                                      mainSprites[mainIdx].posY = startY;
                                      mainSprites[mainIdx].sizeX = dstX;
                                      mainSprites[mainIdx].sizeY = dstY;
                                      mainSprites[mainIdx].rotation = tileSize;
                                      mainSprites[mainIdx].scaleX = tileSize;
                                      mainIdx++;
                                  } else {
                                      Log.e("Map", "mStack 添え字範囲外");
                                  }
                                  collisionGrid[colIdx][rowIdx] = true;
                              }
                          } else if ((tile != 63) && (mapId != 5) && (mapId != 6) && (mapId != 8) && (mapId != 9)) {
                              shareSprites[shareIdx].posX = cellX;
                              shareSprites[shareIdx].posY = startY;
                              shareSprites[shareIdx].sizeX = dstX;
                              shareSprites[shareIdx].sizeY = dstY;
                              shareSprites[shareIdx].rotation = tileSize;
                              shareSprites[shareIdx].scaleX = tileSize;
                              shareIdx++;
                              collisionGrid[colIdx][rowIdx] = true;
                          } else if ((inEncounter) || (forcedScroll)) {
                              // A tile 63 on a townmap2 sheet while the hero is inside is queued
                              // in subSprites only during or after the roof animation, with a
                              // clear collision cell.
                              subSprites[subIdx].posX = cellX;
                              subSprites[subIdx].posY = startY;
                              subSprites[subIdx].sizeX = dstX;
                              subSprites[subIdx].sizeY = dstY;
                              subSprites[subIdx].rotation = tileSize;
                              subSprites[subIdx].scaleX = tileSize;
                              subIdx++;
                              collisionGrid[colIdx][rowIdx] = false;
                          }
                          // A flagged cell gets an overlay in effectSprites with flags 5, taken
                          // from sheet row 0; roof cells then clear their collision cell.
                          if (shadowFlags[gridCol][gridRow]) {
                              if ((rotDeg >= 0.0F) && (0.0F >= 0.0F)) {
                                  effectSprites[effIdx].posX = cellX;
                                  effectSprites[effIdx].posY = startY;
                                  effectSprites[effIdx].sizeX = rotDeg;
                                  effectSprites[effIdx].sizeY = 0.0F;
                                  effectSprites[effIdx].rotation = tileSize;
                                  effectSprites[effIdx].scaleX = tileSize;
                                  effectSprites[effIdx].flags = 5;
                                  effIdx++;
                              }
                              if (lastAttr >= 2) {
                                  collisionGrid[colIdx][rowIdx] = false;
                              }
                          }
                      }
                  } else if (solidTiles[mapId] != 0) {
                      // outside the map: fill with the border tile
                      if ((mapId >= 17) && (mapId != 26) && (mapId != 33)) {
                          // Maps 17 and up other than 26 and 33 take tile 0 as their border, as do
                          // maps 14 and 16. The remaining maps repeat cell (1, 1), at byte
                          // pageOffset + (mapWidth + 1) * 4 (byte 380 for width 30), through the
                          // probe cache, or use tile 63 once the hero is inside and resetPending
                          // is set.
                          tile = 0;
                      } else if ((mapId != 14) && (mapId != 16)) {
                          if (resetPending && player.encounter) {
                              tile = 63;
                          } else {
                              int belowIdx = pageOffset + (mapWidth + 1) * 4;
                              int belowA = mapData[belowIdx];
                              int belowB = mapData[(belowIdx + 1)];
                              if (belowA < 0) {
                                  belowA += 256;
                              }
                              if (belowB < 0) {
                                  belowB += 256;
                              }
                              // During the roof animation the border follows probeTile, but only a
                              // result of 63 is kept; otherwise the animated frame of cell (1, 1)
                              // is used.
                              if (forcedScroll) {
                                  tile = probeTile(gridCol, gridRow, belowIdx, true);
                                  if (tile != 63) {
                                      tile = resolveTileFrame(belowA, belowB, gridCol, gridRow, true);
                                  }
                              } else {
                                  tile = resolveTileFrame(belowA, belowB, gridCol, gridRow, true);
                              }
                          }
                      } else {
                          tile = 0;
                      }
                      float dstX = tile % cellsWide * tileSize;
                      float dstY = tile / cellsHigh * tileSize;
                      if (mapId != 0) {
                          if ((mapId == 7) && (tile == 63)) {
                              if (shareIdx < 560) {
                                  shareSprites[shareIdx].sizeX = dstX;
                                  shareSprites[shareIdx].sizeY = dstY;
                                  shareSprites[shareIdx].scaleX = tileSize;
                                  shareSprites[shareIdx].rotation = tileSize;
                                  shareSprites[shareIdx].posX = cellX;
                                  shareSprites[shareIdx].posY = startY;
                                  shareSprites[shareIdx].flags = 0;
                                  shareIdx++;
                              } else {
                                  Log.e("Map", "mSubShareStack 添え字範囲外");
                              }
                          } else if (mainIdx < 560) {
                              mainSprites[mainIdx].sizeX = dstX;
                              mainSprites[mainIdx].sizeY = dstY;
                              mainSprites[mainIdx].scaleX = tileSize;
                              mainSprites[mainIdx].rotation = tileSize;
                              mainSprites[mainIdx].posX = cellX;
                              mainSprites[mainIdx].posY = startY;
                              mainIdx++;
                          }
                      } else if (mainIdx < 560) {
                          mainSprites[mainIdx].sizeX = dstX;
                          mainSprites[mainIdx].sizeY = dstY;
                          mainSprites[mainIdx].scaleX = tileSize;
                          mainSprites[mainIdx].rotation = tileSize;
                          mainSprites[mainIdx].posX = cellX;
                          mainSprites[mainIdx].posY = startY;
                          mainIdx++;
                      } else {
                          Log.e("Map", "mSubStack 添え字範囲外");
                      }
                  }
                  cellX += tileSize;
                  col++;
              }
              startY += tileSize;
              startRow++;
          }
      } else {
          mainIdx = 0;
      }
      // animStep moves only after the full pass, so every cell in a frame sees the same step.
      if (forcedScroll) {
          if (transitionDir == 0) {
              animStep += 1;
          } else {
              animStep -= 1;
          }
      }
      // Publishes the counts; entries past them are left from earlier frames.
      mainStackSize = mainIdx;
      shareStackSize = shareIdx;
      effectStackSize = effIdx;
      subStackSize = subIdx;
      mapReady = true;
  }
  
  /**
   * Advances a step by one increment: the camera shifts 2.5 pixels against the direction (dir 0
   * lowers camY), the hero follower gets a 2-unit offset, and moveAccum gains 2. The step is done
   * at 8, or 16 with fastWalk: four calls move the camera 10 pixels and the player half a cell, or
   * eight calls move 20 pixels and a whole cell.
   */
  void stepPlayer()
  {
      float dist;
      if (APP.getVariable().frameSkip) {
          dist = 1.25F * 2.0F;
      } else {
          dist = 1.25F * 2.0F;
      }
      float offY;
      float offX;
      float stepY;
      float stepX;
      switch (facingDir) {
          case 0:
              offY = (-1.0F * 2.0F);
              camY = -dist + camY;
              stepY = 0.5F;
              stepX = 0.0F;
              offX = 0.0F;
              break;
          case 1:
              offX = ((-1.0F) * (2.0F));
              camX = -dist + camX;
              offY = 0.0F;
              stepY = 0.0F;
              stepX = 0.5F;
              break;
          case 2:
              camX = dist + camX;
              offY = 0.0F;
              stepY = 0.0F;
              stepX = -0.5F;
              offX = 2.0F;
              break;
          case 3:
              camY = dist + camY;
              offY = 2.0F;
              stepY = -0.5F;
              stepX = 0.0F;
              offX = 0.0F;
              break;
          default:
              offY = 0.0F;
              offX = 0.0F;
              stepY = 0.0F;
              stepX = 0.0F;
              break;
      }
      float nextX = player.posX + offX;
      float nextY = player.posY + offY;
      moveAccum += 2.0F;
      game.hero.follow(offX, nextX, offY, nextY, facingDir);
      float threshold;
      if (APP.getVariable().fastWalk) {
          stepX *= 2.0F;
          stepY *= 2.0F;
          threshold = 16.0F;
      } else {
          threshold = 8.0F;
      }
      // An edge wrap replaces the player move. The step state below is reset either way, and the
      // hero goes to mode 3.
      if (moveAccum >= threshold) {
          if (!checkEdgeWarp()) {
              player.move(stepX, stepY);
              player.animTimer2 += 1;
          }
          moveAccum = 0.0F;
          walking = false;
          moveArrived = false;
          moveAborted = false;
          canMove = true;
          stepDone = true;
          game.hero.mode = 3;
      }
  }
  
  /**
   * When the player's position passes 8 units beyond either edge of the 0 to 256 range, it sets a
   * target on the opposite side (263.5 for the low edge, -7.5 for the high), keeps the direction
   * and re-centres. Returns true when it did so.
   */
  boolean checkEdgeWarp()
  {
      boolean warped = true;
      SLVec2 pos = player.getPosition();
      if (pos.x <= -8.0F) {
          facingDir = 2;
          walking = true;
          targetX = 263.5F;
          targetY = pos.y;
          alignPlayerToTile();
      } else if (pos.x >= 264.0F) {
          facingDir = 1;
          walking = true;
          targetX = -7.5F;
          targetY = pos.y;
          alignPlayerToTile();
      } else if (pos.y <= -8.0F) {
          facingDir = 0;
          walking = true;
          targetX = pos.x;
          targetY = 263.5F;
          alignPlayerToTile();
      } else if (pos.y >= 264.0F) {
          facingDir = 3;
          walking = true;
          targetX = pos.x;
          targetY = -7.5F;
          alignPlayerToTile();
      } else {
          warped = false;
      }
      return warped;
  }
  
  /**
   * Loads targetMap: saves prevMapId, refreshes event data and tileRemap, records a return point,
   * loads sheets and bytes, picks mapKind, fills the per-cell animation caches and notifies the
   * scene. The order matters: the return point reads the old mapData, and tileRemap must be ready
   * before setMapAssets reads the file.
   */
  void loadTargetMap()
  {
      int extra = -1;
      pageOffset = 0;
      warpStep = 0;
      prevMapId = mapId;
      mapId = targetMap;
      lastMapId = mapId;
      if (game != null) {
          if (targetMap == 0) {
              game.eventData.refresh();
          }
          applyPaletteForMode(targetMap);
      }
      // Ids 3 and 34 borrow the files of maps 2 and 1; extra restores the real id after the file
      // names are taken.
      if (mapId == 3) {
          mapId = 2;
          lastMapId = mapId;
          extra = 3;
      }
      if (mapId == 34) {
          mapId = 1;
          lastMapId = mapId;
          extra = 34;
      }
      if (player != null) {
          player.clearHistory();
      }
      // Entering maps 17, 19, 21 or 26 from map 0 stores the hero's position as the return point,
      // read from map 0's bytes, which are still loaded. When the cell under the hero has byte 2
      // of 0 and fastWalk is off, the return y is 8 pixels further down.
      if ((targetMap == 17) || (targetMap == 19) || (targetMap == 21) || (targetMap == 26)) {
          if (prevMapId == 0) {
              if (mapData[256 + (mapWidth * ((APP.getPlayer().tileY + 16) / 16) + APP.getPlayer().tileX / 16) * 4 + 2] == 0) {
                  game.fieldState.returnX = game.hero.posX;
                  if (APP.getVariable().fastWalk) {
                      game.fieldState.returnY = game.hero.posY;
                  } else {
                      game.fieldState.returnY = (game.hero.posY + 8);
                  }
              } else {
                  game.fieldState.returnX = game.hero.posX;
                  game.fieldState.returnY = game.hero.posY;
              }
          }
      } else if (targetMap == 22) {
          game.fieldState.returnX = 96.0F;
          game.fieldState.returnY = 96.0F;
      }
      if ((prevMapId == 5) && (game.eventData.flags[31])) {
          game.eventData.flags[31] = false;
      }
      // A target map without attribute bit 0 clears the return flag.
      if ((game != null) && ((GameData.mapInfo[lastMapId].attributes & 0x1) == 0)) {
          game.fieldState.returnFlag = 0;
      }
      String sheet = GameData.sheetNames[mapId];
      String mapFile = new StringBuilder(String.valueOf(GameData.mapNames[mapId])).append(".map").toString();
      APP.releaseResources();
      if (extra == 3) {
          mapId = extra;
          lastMapId = mapId;
      }
      if (extra == 34) {
          mapId = extra;
          lastMapId = mapId;
      }
      // Map 1 with event flag 1 set keeps map 1's files but runs as id 34.
      if ((mapId == 1) && (game.eventData.flags[1])) {
          mapId = 34;
          lastMapId = mapId;
      }
      setMapAssets(sheet, "townmap1.png", mapFile);
      transitioning = true;
      mapReady = false;
      if (mapId != 0) {
          if (GameData.sheetNames[mapId].equals("townmap1.png")) {
              mapKind = 0;
          } else if (GameData.sheetNames[mapId].equals("townmap2.png")) {
              mapKind = 1;
          } else if (GameData.sheetNames[mapId].equals("dun1.png")) {
              mapKind = 2;
          } else if ((GameData.sheetNames[mapId].equals("dun2.png")) || (GameData.sheetNames[mapId].equals("dun2a.png")) || (GameData.sheetNames[mapId].equals("dun2b.png"))) {
              mapKind = 3;
          } else if (GameData.sheetNames[mapId].equals("dun3.png")) {
              mapKind = 4;
          }
      } else {
          mapKind = -1;
      }
      mapReady = true;
      int row = 0;
      int col = 0;
      // Copies byte 0 of each cell into both caches as [col][row], stopping after mapHeight rows.
      // Maps 0 and 33 seed tileBase with 240 and 224 instead.
      for (int idx = 256; idx < mapDataSize; idx += 4) {
          int tileVal = mapData[idx];
          if (tileVal < 0) {
              tileVal += 256;
          }
          if (mapId == 0) {
              tileBase[col][row] = 240;
          } else if (mapId == 33) {
              tileBase[col][row] = 224;
          } else {
              tileBase[col][row] = tileVal;
          }
          tileCurrent[col][row] = tileVal;
          col++;
          if (col >= mapWidth) {
              row++;
              if(row>=mapHeight){
                break;
              }
              else{
                col=0;
              }
          }
      }
      // Cell reads from now on start at byte 256, and mapReady stays false, so the first draw uses
      // raw tiles.
      pageOffset = 256;
      mapReady = false;
      if (game != null) {
          game.hero.animTimer2 = 0;
          game.onMapLoaded();
      }
  }
  
  /**
   * Runs one frame of the armed script. A warp (eventIndex 0 or more) waits for the step to end,
   * fades out over 300, moves the hero and fades back in. -1 lifts the hero off screen and then
   * either bumps at the top or, on maps with attribute bit 2, reloads map 0 and drops the hero
   * back in. -2 hides the hero, fades, loads map 9 and spins the hero down to its spot.
   */
  void updateEvent()
  {
    if (eventIndex >= 0)
    {
      if (eventStep == 0)
      {
        if (!walking) {
          eventStep += 1;
        }
      }
      else if (eventStep == 1)
      {
        game.fader.start(300, 0, true);
        eventStep += 1;
      }
      else if (eventStep == 2)
      {
        if (game.fader.finished) {
          eventStep += 1;
        }
      }
      else if (eventStep == 3)
      {
        // 999 returns to map 0 at the saved point through startMoveChecked, 16 pixels lower for
        // maps 26 to 33.
        if (eventIndex == 999)
        {
          float returnX = game.fieldState.returnX;
          float returnY = game.fieldState.returnY;
          if ((mapId >= 26) && (mapId <= 33)) {
            returnY += 16.0F;
          }
          targetMap = 0;
          loadTargetMap();
          startMoveChecked(returnX, returnY, 0, false);
          APP.getEvent().reset();
          stepDone = false;
          mapReady = false;
        }
        else
        {
          // The warp's destMap doubles as placePlayer's mode, and destination 1 becomes 34 while
          // event flag 1 is set.
          float ex = game.eventData.maps[lastMapId].warps[eventIndex].destMap;
          placePlayer((int)((game.eventData.flags[1]) && (ex == 1.0F) ? 34.0F : ex), game.eventData.maps[lastMapId].warps[eventIndex].destX, game.eventData.maps[lastMapId].warps[eventIndex].destY, game.eventData.maps[lastMapId].warps[eventIndex].destDir);
        }
        game.hero.mode = 5;
        eventBusy = false;
        GameSys.setState(-300);
        game.fader.start(-300, 0, false);
      }
    }
    else if (eventIndex == -1)
    {
      // Attribute bit 2 of the current map decides whether the lift ends in a reload of map 0 or
      // stops at the top with a shake.
      float flag = GameData.mapInfo[mapId].attributes & 0x4;
      if (eventStep == 0)
      {
        shakeStep = 2;
        if (!walking) {
          eventStep += 1;
        }
      }
      else if (eventStep == 1)
      {
        game.sound.play(31, 5);
        eventStep += 1;
      }
      else if (eventStep == 2)
      {
        // The hero rises with growing speed: 2, 5, 8 and so on per frame.
        game.hero.posY -= shakeStep;
        shakeStep += 3;
        if (flag == 0.0F)
        {
          // Without bit 2, the hero stops at -13, a 4-frame horizontal shake starts, and the
          // script skips to the descent in step 4.
          if (game.hero.posY < -13.0F)
          {
            game.hero.posY = -13.0F;
            eventStep = 4;
            game.sound.play(28, 5);
            shakeStepsX = 4;
            game.fader.ready = true;
          }
        }
        else if ((game.hero.posY < -38.0F) && (APP.getSePlayer().getChannel(31) == -1))
        {
          // With bit 2, once the hero is above -38 and sound channel 31 is free, the fade and the
          // mask start.
          GameSys.setState(500);
          game.fader.start(500, 0, true);
          maskOverlay.setFade(0, 15, 15);
          eventStep += 1;
        }
      }
      else if ((eventStep == 3) && (game.fader.finished) && (game.fader.ready))
      {
        // After the fade, map 0 is loaded with the hero at map pixel (752, 768), drawn above the
        // screen at y -32, and the inside state is cleared.
        targetMap = 0;
        loadTargetMap();
        APP.getEvent().reset();
        GameSys.setState(-500);
        game.fader.start(-500, 0, true);
        eventStep += 1;
        game.sound.play(29, 5);
        startMove(752.0F, 768.0F, 0);
        player.setScreenPos(160.0F, -32.0F);
        inEncounter = false;
        animStep = 0;
        resetPending = true;
        APP.getPlayer().encounter = false;
      }
      else if ((eventStep == 4) && (game.fader.ready) && (shakeStepsX == 0))
      {
        // Descent: the speed drops by 3 per frame from its rising value until y reaches 151.
        game.hero.posY += shakeStep;
        shakeStep -= 3;
        if (game.hero.posY >= 151.0F)
        {
          player.setScreenPos(160.0F, 190.0F + APP.getVariable().screenOffsetY);
          game.hero.mode = 5;
          eventBusy = false;
          game.fader.setActive(false);
        }
      }
    } else if (eventIndex == -2) {
      if (eventStep == 0)
      {
        // Ten frames with the hero hidden, then a fade.
        game.hero.visible = false;
        game.sound.play(29, 5);
        eventStep += 1;
      }
      else if (eventStep < 10)
      {
        eventStep += 1;
      }
      else if (eventStep == 10)
      {
        GameSys.setState(500);
        game.fader.start(500, 0, true);
        eventStep += 1;
      }
      else if ((eventStep == 11) && (!game.fadeActive))
      {
        // Loads map 9 with the hero at (528, 80), cell (33, 5), facing 0, and starts it falling
        // from y -39.
        placePlayer(9, 528, 80, 0);
        targetMap = 9;
        targetX = 33.0F;
        targetY = 5.0F;
        posX = 528.0F;
        posY = 80.0F;
        objectFlags = 0;
        loadTargetMap();
        APP.resetFieldObjects();
        APP.resetFieldState();
        alignPlayerToTile();
        game.hero.visible = true;
        game.hero.posY = -39.0F;
        shakeStep = 2;
        game.resetQueues();
        game.clearDrawQueue();
        GameSys.setState(-500);
        game.fader.start(-500, 0, true);
        eventStep += 1;
      }
      else if ((eventStep >= 12) && (!game.fadeActive))
      {
        eventStep += 1;
        // Every second frame the facing turns 3, 1, 0, 2 and back to 3, a full spin per 8 frames.
        // The fall speeds up by 1 each frame until y reaches 151 plus the screen offset.
        if ((eventStep & 0x1) == 0) {
          if (game.hero.direction == 3) {
            game.hero.direction = 1;
          } else if (game.hero.direction == 1) {
            game.hero.direction = 0;
          } else if (game.hero.direction == 0) {
            game.hero.direction = 2;
          } else if (game.hero.direction == 2) {
            game.hero.direction = 3;
          }
        }
        game.hero.offsetY += shakeStep;
        game.hero.posY += shakeStep;
        shakeStep += 1;
        if (game.hero.posY >= 151.0F + APP.getVariable().screenOffsetY)
        {
          player.setScreenPos(160.0F, 190.0F + APP.getVariable().screenOffsetY);
          game.hero.mode = 5;
          game.hero.direction = 0;
          game.hero.direction = 0;
          eventBusy = false;
        }
      }
    }
  }
  
  public void onSuspend() {}
  
  /**
   * Maps 2 and 3 get one extra piece of tileSheet drawn at (250 + camX, 400 + camY), so it scrolls
   * with the map. Render offset 5 is set around the call and put back to 1.
   */
  public void drawOverlay()
  {
    if ((lastMapId == 2) || (lastMapId == 3))
    {
      int drawX = (int)(250.0F + camX);
      int drawY = (int)(400.0F + camY);
      SLRender3D.setOffsetX(5);
      SLRender3D.drawBitmapRect(tileSheet, drawX, drawY, 220, 320, 40.0F, 20.0F);
      SLRender3D.setOffsetX(1);
    }
  }
  
  /**
   * Only with fastWalk: a posX or posY that isn't a multiple of 16 moves back 8 pixels, with the
   * matching target moved back 10 units; posX 520 becomes 512.
   */
  void alignToTile()
  {
      if (APP.getVariable().fastWalk) {
          if (((int) posX) % 16 != 0) {
              targetX -= 10.0F;
              posX -= 8.0F;
          }
          if (((int) posY) % 16 != 0) {
              targetY -= 10.0F;
              posY -= 8.0F;
          }
      }
  }

  /** Frames the hero has stood still; a touch sets it back to the configured wait. */
  public int idleWait;

  /**
   * Unsigned byte 0 of cell (x, y).
   */
  public int getTileValue(int x, int y)
  {
    return getTile(x, y);
  }

  /** The area kind a spell checks, and a mode an event may set and restore. */
  public int areaType;
  public int mode;

  /** Steps of a scripted scroll left to run. */
  public int scroll;

  /**
   * Same placement as startMove.
   */
  public void setStart(float x, float y, int dir)
  {
    startMove(x, y, dir);
  }

  /** Sets up the characters of the map again, as after a script changed them. */
  public void updateNpcs()
  {
    game.loadPuppets();
  }

  /** Loads targetMap, as a script's map change does. */
  public void changeMap()
  {
    loadTargetMap();
  }

  /** The drawn tiles, as the puppets probe them. */
  public int[][] tiles;
  /** Whether the map has roofs, and whether they are open over the hero; the puppets read them. */
  public boolean hasRoof;
  public boolean roofOpen;

  /**
   * Same as checkTileBlocked; with apply set it can start or reverse the roof animation.
   */
  public boolean isHidden(int x, int y, int dir, boolean apply)
  {
    return checkTileBlocked(x, y, dir, apply);
  }

  /** Whether a roof is drawn over screen cell (col, row), the grid the puppets probe (shadowFlags). */
  public boolean isCovered(int col, int row, boolean unused)
  {
    return shadowFlags[col][row];
  }

  /**
   * Cell coordinates widen to float, so only whole-cell positions can be passed; skipIndex names
   * the NPC to leave out of the checks.
   */
  public boolean canMove(int x, int y, int dir, int skipIndex, boolean checkFlag)
  {
    return canMoveInDirChecked(x, y, dir, skipIndex, checkFlag);
  }

  /** The encounter area (1 and up) at the position, which picks the battle's formation. */
  public int getArea(int x, int y)
  {
    // Derived from the scene's current encounter group plus one.
    return game.getEncounterGroup() + 1;
  }

  /** Warps as the return and outside spells do. */
  public void warp(int index, int x, int y)
  {
    // Reuses startEvent, so x and y set the scroll point before updateEvent runs the script.
    startEvent(index, x, y);
  }
}
