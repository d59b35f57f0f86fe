/*
 * Holds the current map's raw cell grid and turns it into movement rules, exits, roof reveals and
 * per-frame tile sprites. loadMap reads nextMapId, loads the images and the .map bytes, and
 * refills the per-cell caches. The bytes are a 256-byte header followed by four bytes per cell in
 * row order: tile id, a layer byte whose bit 0 is also the ninth id bit, a height/roof/region
 * byte, and a pass type. Each frame, update advances the animation ticks, runs the
 * fade-then-loadMap sequence when an exit has set triggeredEvent, and calls buildVisibleSprites to
 * fill the sprite arrays; while a step started by turn is in progress it also feeds stepMove from
 * a speed accumulator, and render then draws the filler floor and those arrays. canMoveTo and
 * canEnter decide steps and call tryMoveStep for exits, while isBlocked starts the roof reveal
 * whose progress lives in scrollCounter, scrollDirection, currentTile and previousTile and is
 * advanced through updateTileState.
 */
package com.valvirio.android_googleplay.dq2_gp;

/**
 * loadMap sets the leader's roof flag through APP.getMap().isBlocked rather than this.isBlocked,
 * so the roof state it starts lands on whatever instance APP returns; the instance being loaded
 * must be that one for scrollCounter and currentTile to stay consistent.
 */
public class Map extends SLObject {
    // 旅の扉などで飛ぶ先のワールドマップ座標
    public static final int[][] spawnPoints = {{3440, 1168}, {2704, 1024}, {2576, 480}, {2016, 1584}, {480, 1104}, {944, 944},
            {1152, 2352}, {576, 3280}, {3440, 2480}, {3872, 3936}, {2384, 3568}, {2272, 2688}};
    /**
     * World-map positions in 16-px units, indexed by PartyData.returnPoint, which loadMap sets
     * when a particular map is entered; updateEvent's type 200 warp reads them. Example: index 8,
     * chosen when map 92 is entered from x 2224, holds {2224, 656}, the cell (139, 41).
     */
    public static final int[][] returnPoints = {{2256, 2176}, {224, 1344}, {240, 1280}, {1040, 1856}, {1168, 2528}, {3584, 336},
            {1520, 400}, {2304, 592}, {2224, 656}, {2304, 672}, {1008, 1024}, {2928, 2880}, {1872, 3360}, {1808, 3168},
            {1568, 2864}, {1296, 976}, {1296, 928}};
    // 船の位置 {マップ, x, y, 向き}
    public static final int[][] warpSettings = {{0, 3424, 1168, 1}, {0, 2736, 1088, 2}, {0, 2656, 352, 2}, {0, 1952, 1616, 1},
            {17, 400, 140, 3}, {0, 976, 944, 2}, {0, 768, 2384, 2}, {0, 528, 3360, 1}, {0, 3536, 2544, 1},
            {0, 3856, 3936, 1}, {0, 2384, 3616, 0}, {0, 528, 3360, 1}, {0, 1168, 2448, 1}};
    /**
     * Per map, fields x1, x2, y1, y2 bound an open box where -1 leaves that side unbounded;
     * buildVisibleSprites and buildFloorSprites draw tile 112 for cells of that map lying outside
     * the box, so entries whose bounds are all -1 leave the map unmasked.
     */
    private static final map_mask[] maskRegions = {new map_mask(51, -1, -1, -1, -1, false),
            new map_mask(52, -1, -1, -1, 31, false), new map_mask(53, -1, -1, -1, 31, false),
            new map_mask(54, -1, -1, -1, 28, false), new map_mask(55, -1, -1, -1, 28, false),
            new map_mask(56, -1, -1, -1, 28, false), new map_mask(57, -1, -1, -1, 19, false),
            new map_mask(58, -1, -1, -1, 18, false), new map_mask(59, -1, -1, -1, -1, false),
            new map_mask(60, -1, -1, -1, 22, false), new map_mask(61, -1, -1, -1, 22, false),
            new map_mask(62, -1, -1, -1, 22, false), new map_mask(63, -1, -1, -1, 22, false),
            new map_mask(64, -1, -1, -1, 20, false), new map_mask(65, -1, -1, -1, -1, false),
            new map_mask(66, -1, -1, -1, 22, false), new map_mask(67, -1, -1, -1, 22, false),
            new map_mask(68, -1, -1, -1, 22, false), new map_mask(69, -1, -1, -1, 22, false),
            new map_mask(70, -1, -1, -1, 22, false), new map_mask(71, -1, -1, -1, 25, false),
            new map_mask(72, -1, -1, 5, -1, false), new map_mask(74, -1, -1, -1, 45, false),
            new map_mask(75, -1, -1, -1, 41, false), new map_mask(76, -1, -1, -1, 37, false),
            new map_mask(77, -1, -1, -1, 37, false), new map_mask(78, -1, -1, -1, 37, false),
            new map_mask(79, -1, -1, -1, 29, false), new map_mask(80, -1, -1, -1, 25, false),
            new map_mask(81, -1, -1, -1, -1, false), new map_mask(82, -1, -1, -1, 30, false),
            new map_mask(83, -1, -1, -1, 29, false), new map_mask(84, -1, -1, -1, 22, false),
            new map_mask(85, -1, -1, -1, 20, false), new map_mask(86, -1, -1, -1, 17, false),
            new map_mask(87, -1, -1, -1, 17, false), new map_mask(134, -1, -1, -1, -1, false),
            new map_mask(135, -1, -1, -1, 26, false), new map_mask(136, -1, -1, -1, 26, false),
            new map_mask(137, -1, -1, -1, 26, false), new map_mask(138, -1, -1, -1, 26, false),
            new map_mask(139, -1, -1, -1, 15, false), new map_mask(140, -1, -1, -1, 28, false)};
    // オーバーレイ(可変継ぎ目)
    public static final map_mask[] overlayMaskRegions = {new map_mask(74, 36, 1, 0, 0, false),
            new map_mask(75, 36, 2, 0, 0, false), new map_mask(76, 28, 1, 1, -1, false),
            new map_mask(77, -1, 1, 0, 0, false), new map_mask(78, 20, 1, 0, 0, false),
            new map_mask(79, 20, 1, 0, 0, false), new map_mask(81, 15, 14, 2, 2, false),
            new map_mask(84, 16, 1, 1, 0, false), new map_mask(85, 12, 1, 1, 0, false),
            new map_mask(86, -1, -1, 1, -1, false), new map_mask(87, -1, -1, -1, -1, false),
            new map_mask(138, 14, 13, 0, 0, false), new map_mask(138, 22, 21, 0, 0, false)};
    /**
     * Static scratch vectors reused for each tile's four screen corners in buildVisibleSprites;
     * being static, they are shared by every Map instance and hold meaningful values only inside
     * that loop.
     */
    private static SLVec2 cornerTopLeft = new SLVec2();
    private static SLVec2 cornerTopRight = new SLVec2();
    private static SLVec2 cornerBottomLeft = new SLVec2();
    private static SLVec2 cornerBottomRight = new SLVec2();
    /**
     * applyShake indexes entries 0..3 with a countdown & 3, so the offset alternates between -2
     * and +2; entry 4 (0) and entry 5 (-2) are the settling offsets applied when a countdown ends.
     */
    private static final int[] shakeOffsets = {-2, 2, -2, 2, 0, -2};
    /**
     * Screen offsets for the leader sprite during a camera shake, picked with shakeCameraX or
     * shakeCameraY & 3 and added to the rest position 160 or 190 + offsetY.
     */
    private static final int[] shakeCameraOffsets = {-2, 2, -2, 2, -2};
    // sin * 1000 (5度刻み)
    private static final int[] sineTable = {0, 87, 174, 259, 342, 423, 500, 574, 643, 707, 766, 819, 866, 906, 940, 966, 985,
            996, 1000, 996, 985, 966, 940, 906, 866, 819, 766, 707, 643, 574, 500, 423, 342, 259, 174, 87, 0, -87, -174,
            -259, -342, -423, -500, -574, -643, -707, -766, -819, -866, -906, -940, -966, -985, -996, -1000, -996, -985,
            -966, -940, -906, -866, -819, -766, -707, -643, -574, -500, -423, -342, -259, -174, -87};
    private static final int[] bounceOffsets = {0, 1, 0, -1, -1, -2, -2, -2, -1};
    /**
     * Set true when stepMove completes a step and cleared by exits and event starts; on the world
     * map tryMoveStep releases the leader's warpLock only while it is true, so a warp cannot fire
     * again until a new step has finished.
     */
    public boolean stepDone;
    /**
     * Number of entries filled in the matching sprite array below; buildVisibleSprites zeroes
     * solid, top, fore, flag and overlay and buildFloorSprites zeroes floor, floorOverlay and wall
     * before refilling, and each draw call uses the count as its length.
     */
    public int solidCount;
    public int overlayCount;
    public int topCount;
    public int foreCount;
    public int flagCount;
    public int floorCount;
    public int floorOverlayCount;
    public int wallCount;
    /**
     * Cleared at the start of every update and set by canEnter when an active NPC occupies the
     * target cell; canMoveTo declines the half-cell slide through decideTurn while it is set.
     */
    public boolean blockedByNpc;
    /**
     * Two-attempt disembark latch: canEnter's first blocked attempt while on the ship sets it and
     * returns false, and a later attempt that finds it set leaves the ship; update clears it every
     * frame and a plain passable canEnter clears it too.
     */
    public boolean interacting;
    public boolean pendingAction;
    /**
     * Added to accumulator every frame a step is in progress, then grown by 0.9 and capped at 3 on
     * the world map or 3.25 elsewhere, so steps start slowly and reach full speed within a few
     * frames.
     */
    public float moveSpeed;
    public int stepsTaken;
    /**
     * Set by decideTurn when a half-cell offset blocks one side; turn then uses pendingDirection
     * instead of its argument and also turns the player sprite to it.
     */
    public boolean turnPending;
    public int pendingDirection;
    public Mask mask;                                       // フェードなど
    public int spareIndex;
    /**
     * Chosen in loadMapAssets from the player's cell on the world map; render then draws the solid
     * and top tile lists with snowImage instead of tileImage.
     */
    public boolean isRondalkia;
    public int eventType;
    public int eventIndex;
    public int eventPhase;
    public int eventVelocity;
    /**
     * Output of resolveTileId for animated water on tileAnimType -1 maps (0 or 1);
     * buildVisibleSprites reads it to choose the solid/top list or the overlay/fore list, then
     * resets it to 0 after each cell so one cell's value does not leak into the next.
     */
    public int tileLayer;
    /**
     * Selects the roof-reveal rule in updateTileState: 0 uses computeTileVisibility, any other
     * value uses resolveTileAlt; isBlocked sets it each time a reveal starts.
     */
    public int scrollModeValue;
    /**
     * Direction of the step stepMove animates: 0 down, 1 right, 2 left, 3 up, matching the offsets
     * canMoveTo adds to the next cell.
     */
    public int moveDir;
    /**
     * Grows by 2 per stepMove call; a step ends at 8 * speedMode, so four calls (half a cell) at
     * speedMode 1 or eight (a full cell) at speedMode 2.
     */
    public float moveProgress;
    public boolean moveEnded;
    public int maxVisibleCol;
    public int maxVisibleRow;
    public int markerX;
    public int markerY;
    /**
     * 1 on every map except the world map (set at the end of loadMap); while 0, getTileMeta
     * returns -1 for every cell, so region logic sees no regions there.
     */
    public int regionsEnabled;
    /**
     * Map index updateEvent uses with eventIndex to look up the destination of its generic fade
     * warp.
     */
    public int lastGroup;
    public int scrollTick;
    public boolean extraFlag;
    /**
     * Frame countdowns for the camera shake started by events: shakeX and shakeY shift camX/camY,
     * shakeCameraX and shakeCameraY also offset the leader sprite, and shakeDx/shakeDy hold the
     * offset applied on the current frame.
     */
    public int shakeX;
    public int shakeY;
    public int shakeCameraX;
    public int shakeCameraY;
    public int shakeDx;
    public int shakeDy;
    /**
     * Grows by 0.75 per updateWave call; the wave advances one step whenever it reaches 1, which
     * happens on three calls out of every four.
     */
    public float waveTimer;
    /**
     * Camera position copied each update after the shake and before stepMove, so buildFloorSprites
     * aligns the filler grid with the camera at the start of the frame.
     */
    public float prevX;
    public float prevY;
    /**
     * Direction centerCamera gives the player; exits copy it from the event's destDir.
     */
    public int facing;
    /**
     * 1 when the pending exit leads to map 0 and 0 otherwise; recomputed each time an exit fires.
     */
    public int ignoreTriggers;
    /**
     * Both come from the tile image width divided by 20 px, so the atlas is treated as square: a
     * 320-px-wide image gives 16, and tile 37 then sits at u = 37 % 16 * 20 = 100, v = 37 / 16 *
     * 20 = 40.
     */
    public int tileCols;
    public int tileRows;
    /**
     * animTick % 9 picks the one cell of each 3x3 block (cell = row % 3 * 3 + col % 3) whose
     * animated id is refreshed this tick; at animTick 10, entry 1 is 7, so cells with row % 3 == 2
     * and col % 3 == 1 update.
     */
    final int[] tileRotation = {0, 7, 5, 3, 1, 8, 6, 4, 2};
    /**
     * Amount subtracted from a water tile id per waterPhase in resolveTileId: phase 0 subtracts 0
     * and keeps layer 0, phases 1..3 subtract 192, 128, 192 and switch to layer 1.
     */
    final int[] tileOffsets = {0, 192, 128, 192};
    final int[][] waterTileRanges = {{0, 48, 64, 208, 217}, {0, 48, 64, 208, 215}, {0, 64, 80, 192, 203}, {0, 16, 32, 240, 251},
            {0, 32, 48, 224, 227}};
    int visibleRows = 0;                                    // 画面上部の暗転範囲用
    int visibleSpan = 0;                                    // 暗転範囲
    boolean firstFrame = true;
    /**
     * Each list holds 1024 entries, so one build can place at most 1024 tiles in any single list;
     * the count fields index the next free entry.
     */
    public SLStackData[] solidSprites = SLStackData.createArray(1024);
    public SLStackData[] overlaySprites = SLStackData.createArray(1024);
    public SLStackData[] topSprites = SLStackData.createArray(1024);
    public SLStackData[] foreSprites = SLStackData.createArray(1024);
    public SLStackData[] flagSprites = SLStackData.createArray(1024);
    public SLStackData[] floorSprites = SLStackData.createArray(1024);
    public SLStackData[] floorOverlaySprites = SLStackData.createArray(1024);
    public SLStackData[] wallSprites = SLStackData.createArray(1024);
    /**
     * Last animated tile id per map cell, indexed [col][row]; the 256x256 size limits maps to 256
     * cells on each side, and resolveTileId reads it for cells whose refresh slot has not come up.
     */
    public int[][] tileCache;
    /**
     * Filler tile per cell used when resolveTileId runs with useDefault, as buildFloorSprites
     * does; loadMap fills every entry with the map's default tile.
     */
    public int[][] defaultTileCache;
    public int[][] layerCache;
    public int[][] defaultLayerCache;
    /**
     * True where a roof or shade is drawn over the cell; buildVisibleSprites indexes it by screen
     * cell (coverX, coverY) and pushes an extra flag sprite for covered cells.
     */
    public boolean[][] coveredTiles;
    public int[][] eventTable;
    /**
     * Wave effect state: [0] counts wave steps and sets the sine phase, [1] is the amplitude, [2]
     * is a hold countdown.
     */
    public int[] waveState;
    /**
     * Per map cell, true while the cell is drawn hidden under a shade sprite; aliased as hideMask
     * in the constructor.
     */
    public boolean[][] hiddenTiles;
    public int[][] tileWork;
    /**
     * [0] is set by canMoveTo when the leader is on the ship on the world map at a whole cell,
     * letting canEnter run exit checks even while sailing.
     */
    public boolean[] moveChecks;
    public Dq2 game;
    /**
     * Map that loadMap switches to; exits, warps and event phases set it before a load.
     */
    public int nextMapId;
    public int spawnIndex;
    /**
     * The constructor seeds 13 and 14 only so that the first loadMap, which copies mapId into
     * previousMapId and reads nextMapId (0), starts on the world map with a previous map of 13.
     */
    public int mapId;
    public int previousMapId;
    /**
     * Whole .map file; cell (x, y) starts at 256 + (y * mapWidth + x) * 4.
     */
    public byte[] mapData;
    /**
     * Byte length of mapData; every cell walk stops here, and getTileAt-style readers return 0 for
     * offsets at or beyond it.
     */
    public int dataLength;
    public int mapWidth;
    public int mapHeight;
    /**
     * Screen offset of the map origin in 20-px units; it goes negative as the view moves right or
     * down, e.g. a player at pixel x 160 gives camX (7.5 - 10) * 20 = -50.
     */
    public float camX;
    public float camY;
    /**
     * animFrame cycles 0..3 and animFrame2 0..2, each advancing once per five built frames;
     * resolveTileId uses them to swap tile ids.
     */
    public int animFrame;
    public int animFrame2;
    /**
     * 1 for normal steps, 2 for a full-cell step (boarding, leaving the ship, fast mode);
     * setSpeedMode never replaces a 2, so only direct assignments reset it.
     */
    public int speedMode;
    /**
     * 16-bit counter that advances on every other frame outside battle and menus; resolveTileId
     * divides it by 9 for animation phases.
     */
    public int animTick;
    public int animSubTick;
    /**
     * Cycles 0..2 per cell in buildVisibleSprites and is recomputed per refreshed cell in
     * resolveTileId.
     */
    public int waterPhase;
    /**
     * Counts frames built outside battle; at 5 it resets and advances animFrame and animFrame2.
     */
    public int frameCounter;
    /**
     * Accumulates moveSpeed each frame; every 2 units pays for one stepMove call.
     */
    public float accumulator;
    public int reserveX;
    public int reserveY;
    public Player player;
    /**
     * pixelX/pixelY are the player position in 16-px units and tileX/tileY the cell (pixel / 16);
     * exits set both pairs.
     */
    public float tileX;
    public float pixelX;
    public float tileY;
    public float pixelY;
    public boolean active;
    /**
     * True while a step is in progress: turn sets it and stepMove clears it when the step
     * finishes; update also clears it while the leader's waitTimer is running.
     */
    public boolean needsRedraw;
    /**
     * False after each map load; update calls centerCamera while it is false, and isBlocked snaps
     * roof state to finished until it is true.
     */
    public boolean initialized;
    /**
     * Starts the fade-out and deferred loadMap in update; exits and warp set it.
     */
    public boolean triggeredEvent;
    public int moveCount;
    public boolean stepLatch;
    public boolean turnLatch;
    /**
     * While false, resolveTileId returns cached water ids without refreshing them;
     * buildVisibleSprites and loadMap set it true.
     */
    public boolean tilesBuilt;
    /**
     * Roof reveal progress: scrollCounter runs 0..visibleSpan, up when scrollDirection is 0 and
     * down when it is 1; scrolling is true while it moves, scrollEnded when it stops, and
     * scrollActive tells whether the roof is currently removed.
     */
    public int scrollCounter;
    public int scrollDirection;
    public boolean scrollActive;
    public boolean scrolling;
    public boolean scrollPaused;
    public boolean walkable;
    public boolean scrollEnded;
    public SLImage tileImage;
    public SLImage wallImage;
    public SLImage overlayImage;
    public SLImage snowImage;
    public SLImage snowOverlayImage;
    public boolean waveVisible;
    /**
     * True during the wave transition; update skips buildVisibleSprites, and isBlocked jumps roof
     * changes to their end state instead of animating them.
     */
    public boolean inTransition;
    public boolean eventRunning;
    public boolean hintShown;
    /**
     * 1024x1024 bitmap that updateWave draws in one-pixel strips shifted sideways.
     */
    public SLBitmap fadeBitmap;
    /**
     * Region codes from getTileMeta for the area the player is in now and the one before, -1 for
     * none; sameGroup compares them on the high nibble.
     */
    public int currentTile;
    public int previousTile;

    /**
     * Allocates the 256x256 caches and loads map 0 while game is still null, so loadMap skips its
     * party, music and roof logic and only reads the file, fills caches and sets flags.
     */
    public Map() {
        tileCache = new int[256][256];
        defaultTileCache = new int[256][256];
        layerCache = new int[256][256];
        defaultLayerCache = new int[256][256];
        coveredTiles = new boolean[256][256];
        eventTable = new int[22][6];
        waveState = new int[4];
        hiddenTiles = new boolean[256][256];
        hideMask = hiddenTiles;
        tileWork = new int[256][256];
        moveChecks = new boolean[2];
        game = null;
        nextMapId = 0;
        spawnIndex = 0;
        mapId = 13;
        previousMapId = 14;
        mapData = null;
        dataLength = 16;
        mapWidth = 0;
        mapHeight = 0;
        camX = 0.0F;
        camY = 0.0F;
        animFrame = 0;
        animFrame2 = 0;
        speedMode = 1;
        animTick = 0;
        animSubTick = 0;
        waterPhase = 0;
        frameCounter = 0;
        accumulator = 0.0F;
        reserveX = 0;
        reserveY = 0;
        player = null;
        tileX = 0.0F;
        pixelX = 0.0F;
        tileY = 0.0F;
        pixelY = 0.0F;
        active = true;
        needsRedraw = false;
        initialized = false;
        triggeredEvent = false;
        moveCount = 0;
        stepLatch = false;
        turnLatch = false;
        tilesBuilt = false;
        scrollCounter = 0;
        scrollDirection = 0;
        scrollActive = false;
        scrolling = false;
        scrollPaused = false;
        walkable = true;
        scrollEnded = false;
        tileImage = null;
        wallImage = null;
        overlayImage = null;
        snowImage = null;
        snowOverlayImage = null;
        waveVisible = false;
        inTransition = false;
        eventRunning = false;
        hintShown = false;
        for(int i = 0; i < 256; i++) {
            for(int j = 0; j < 256; j++) {
                layerCache[i][j] = 0;
                tileCache[i][j] = 0;
                defaultTileCache[i][j] = 0;
                defaultLayerCache[i][j] = 0;
                coveredTiles[i][j] = false;
            }
        }
        loadMap();
        fadeBitmap = SLBitmap.create(1024, 1024);
        fadeBitmap.setNearest(true);
        fadeBitmap.createTexture();
        // Rows from the screen middle to the top in 20-px cells; a 480-px screen gives 480 / 2 /
        // 20 = 12 and a full reveal span of 24 frames.
        visibleRows = (int)(APP.getScreen().height / 2.0F / 20.0F);
        visibleSpan = visibleRows * 2;
        currentTile = -1;
        previousTile = -1;
        scrollCounter = 0;
    }

    /**
     * Each image is released before its replacement is loaded so switching maps does not keep old
     * textures; the two snow images are reloaded on every call whatever the map.
     */
    private void loadMapAssets(String tileName, String overlayName, String wallName, String mapName) {
        if(tileImage != null) {
            SLFunc.consume(tileImage);
            tileImage = null;
        }
        tileImage = SLImage.loadImageWithFlags(APP.getAssets().open(tileName), 4);
        tileImage.setNearest(true);
        tileImage.setNearestMin(true);
        if(overlayImage != null) {
            SLFunc.consume(overlayImage);
            overlayImage = null;
        }
        overlayImage = SLImage.loadImageWithFlags(APP.getAssets().open(overlayName), 4);
        overlayImage.setNearest(true);
        overlayImage.setNearestMin(true);
        if(snowImage != null) {
            SLFunc.consume(snowImage);
            snowImage = null;
        }
        snowImage = SLImage.loadImageWithFlags(APP.getAssets().open("snow_wm.png"), 4);
        snowImage.setNearest(true);
        snowImage.setNearestMin(true);
        if(snowOverlayImage != null) {
            SLFunc.consume(snowOverlayImage);
            snowOverlayImage = null;
        }
        snowOverlayImage = SLImage.loadImageWithFlags(APP.getAssets().open("wm1_snow.png"), 4);
        snowOverlayImage.setNearest(true);
        snowOverlayImage.setNearestMin(true);
        if(wallImage != null) {
            SLFunc.consume(wallImage);
            wallImage = null;
        }
        wallImage = SLImage.loadImageWithFlags(APP.getAssets().open(wallName), 4);
        wallImage.setNearest(true);
        wallImage.setNearestMin(true);
        // The map file is chosen after the images: on the world map, once game exists, the
        // player's cell decides between the two world files and mirrors that choice in flags[142].
        tileCols = (int)(tileImage.getWidth() / 20.0F);
        tileRows = tileCols;
        SLBinary binary;
        if(mapId == 0) {
            if(game != null) {
                // pixelX and pixelY are in 16-px units, so dividing by 16 gives the cell; pixelX
                // 1920 and pixelY 2720 give (120, 170), inside inSafeZone's first box.
                if(inSafeZone((int)pixelX / 16, (int)pixelY / 16)) {
                    isRondalkia = true;
                    binary = APP.getAssets().open("wm_rondalkia.map");
                    APP.getGameData().flags[142] = true;
                } else {
                    isRondalkia = false;
                    binary = APP.getAssets().open("wm_normal.map");
                    APP.getGameData().flags[142] = false;
                }
            } else {
                binary = APP.getAssets().open(mapName);
                isRondalkia = false;
            }
        } else {
            binary = APP.getAssets().open(mapName);
            isRondalkia = false;
        }
        // Copies the whole file byte by byte into mapData; both branches of the check store the
        // same value, so every byte is kept as read.
        int size = binary.getCapacity();
        mapData = new byte[size];
        dataLength = size;
        binary.setLittleEndian();
        binary.seek(0);
        binary.getCapacity();
        for(int index = 0; index < size; index++) {
            byte value = binary.readByte();
            if(index >= 8 && index % 4 == 0) {
                mapData[index] = value;
            } else {
                mapData[index] = value;
            }
        }
        // Width and height are the header's bytes 0 and 4 read unsigned; the world map is then
        // forced to 256x256.
        binary.init();
        mapWidth = mapData[0] & 0xff;
        mapHeight = mapData[4] & 0xff;
        if(mapWidth < 0)
            mapWidth += 256;
        if(mapHeight < 0)
            mapHeight += 256;
        // checkStoryFlags works from this.mapId, which loadMap has already switched to the new
        // map.
        checkStoryFlags(mapId);
        if(mapId == 0) {
            mapWidth = 256;
            mapHeight = 256;
        } else {
            mapWidth = mapData[0] & 0xff;
            mapHeight = mapData[4] & 0xff;
        }
    }

    /**
     * Resolves a tile through the live per-cell caches rather than the filler caches.
     */
    private int checkTile(int tileId, int layer, int col, int row) {
        return resolveTileId(tileId, layer, col, row, false);
    }

    /**
     * Passes steps = 1 so that a cell with no exit yields 0.
     */
    int tryMove(float x, float y, int mode) {
        return tryMoveStep(x, y, mode, 1);
    }

    // マップ上のイベント(出入口など)の判定
    int tryMoveStep(float x, float y, int mode, int steps) {
        int eventCount = APP.getGameData().maps[mapId].eventCount;
        // Byte offset of cell (x, y), x and y in cells; with mapWidth 32, (5, 3) gives 256 + (96 +
        // 5) * 4 = 660.
        int offset = (int)(256.0F + (mapWidth * y + x) * 4.0F);
        int lost = 0;
        // If any of party slots 0..2 has condition 45 on one of the listed maps, only events whose
        // x or y is -2 can fire, and the other exits are skipped.
        for(int member = 0; member < 3; member++) {
            if(APP.getPartyData().hasCondition(member, 45) && (mapId >= 52 && mapId <= 58 || mapId >= 60 && mapId <= 64 || mapId >= 66 && mapId <= 71
                    || mapId >= 74 && mapId <= 80 || mapId >= 82 && mapId <= 87 || mapId >= 135 && mapId <= 140)) {
                lost = 1;
                break;
            }
        }
        // Event x and y are pixels, with -1 and -2 used as wildcards. Return values: 1 = map
        // change queued for update, 0 = nothing or an animated event started, 2 = the cell holds
        // an event or a blocking world tile.
        for(int index = 0; index < eventCount; index++) {
            float eventX = APP.getGameData().maps[mapId].events[index].x;
            float eventY = APP.getGameData().maps[mapId].events[index].y;
            float eventTileX = eventX / 16.0F;
            float eventTileY = eventY / 16.0F;
            // With -2 in one coordinate, matching either the row or the column against the cell in
            // pixels / 16 fires the event through startEvent.
            if(lost != 0 && (eventX == -2.0F || eventY == -2.0F)) {
                if(x == eventTileX || y == eventTileY) {
                    nextMapId = APP.getGameData().maps[mapId].events[index].destMap;
                    pixelX = APP.getGameData().maps[mapId].events[index].destX;
                    pixelY = APP.getGameData().maps[mapId].events[index].destY;
                    tileX = APP.getGameData().maps[mapId].events[index].destX / 16;
                    tileY = APP.getGameData().maps[mapId].events[index].destY / 16;
                    startEvent(APP.getGameData().maps[mapId].events[index].type, nextMapId, (int)APP.getLeader().screenX, (int)APP.getLeader().screenY);
                    return 0;
                }
            } else if(eventX == -1.0F && eventY == -1.0F) {
                if(lost != 0)
                    continue;
                if(mode == 0 && isTileOne((int)x, (int)y, offset)) {
                    nextMapId = APP.getGameData().maps[mapId].events[index].destMap;
                    pixelX = APP.getGameData().maps[mapId].events[index].destX;
                    pixelY = APP.getGameData().maps[mapId].events[index].destY;
                    tileX = APP.getGameData().maps[mapId].events[index].destX / 16;
                    tileY = APP.getGameData().maps[mapId].events[index].destY / 16;
                    facing = APP.getGameData().maps[mapId].events[index].destDir;
                    spawnIndex = index;
                    moveEnded = false;
                    triggeredEvent = true;
                    stepDone = false;
                    pendingAction = true;
                    // Exits to map 0 set ignoreTriggers; fade active is cleared so update's mask
                    // fade can run.
                    if(nextMapId == 0)
                        ignoreTriggers = 1;
                    else
                        ignoreTriggers = 0;
                    APP.getLeader().warpLock = false;
                    APP.getFade().setActive(false);
                    return 1;
                }
            }
            // With one coordinate -1, the other matches a whole row or column in pixels: an event
            // at (-1, 480) fires for any step into row 30, since 16 * 30 = 480.
            if((eventX == -1.0F || eventY == -1.0F) && mode == 0 && (16.0F * x == eventX || 16.0F * y == eventY)) {
                // A nonzero type low byte starts an animated event and returns 0 instead of
                // queueing a plain map change.
                if((APP.getGameData().maps[mapId].events[index].type & 0xff) != 0) {
                    nextMapId = APP.getGameData().maps[mapId].events[index].destMap;
                    pixelX = APP.getGameData().maps[mapId].events[index].destX;
                    pixelY = APP.getGameData().maps[mapId].events[index].destY;
                    tileX = APP.getGameData().maps[mapId].events[index].destX / 16;
                    tileY = APP.getGameData().maps[mapId].events[index].destY / 16;
                    facing = APP.getGameData().maps[mapId].events[index].destDir;
                    startEvent(APP.getGameData().maps[mapId].events[index].type, nextMapId, (int)APP.getLeader().screenX, (int)APP.getLeader().screenY);
                    stepDone = false;
                    return 0;
                }
                nextMapId = APP.getGameData().maps[mapId].events[index].destMap;
                pixelX = APP.getGameData().maps[mapId].events[index].destX;
                pixelY = APP.getGameData().maps[mapId].events[index].destY;
                tileX = APP.getGameData().maps[mapId].events[index].destX / 16;
                tileY = APP.getGameData().maps[mapId].events[index].destY / 16;
                facing = APP.getGameData().maps[mapId].events[index].destDir;
                spawnIndex = index;
                moveEnded = false;
                triggeredEvent = true;
                stepDone = false;
                pendingAction = true;
                if(nextMapId == 0)
                    ignoreTriggers = 1;
                else
                    ignoreTriggers = 0;
                APP.getFade().setActive(false);
                return 1;
            }
            // An exact-cell event only acts in mode 1 (standing on it); a step test (mode 0) gets
            // 2, which canEnter treats as passable.
            if(x == eventTileX && y == eventTileY) {
                // World-map event 63 is ignored until flags[38] is set.
                if(mapId == 0 && index == 63 && !APP.getGameData().flags[38])
                    return 0;
                // warpLock keeps a warp from firing again while the leader is still on it; only
                // mode-1 checks with warpLock clear act.
                if(mode == 1 && !APP.getLeader().warpLock) {
                    if(APP.getGameData().maps[mapId].events[index].type == 1) {
                        nextMapId = APP.getGameData().maps[mapId].events[index].destMap;
                        pixelX = APP.getGameData().maps[mapId].events[index].destX;
                        pixelY = APP.getGameData().maps[mapId].events[index].destY;
                        tileX = APP.getGameData().maps[mapId].events[index].destX / 16;
                        tileY = APP.getGameData().maps[mapId].events[index].destY / 16;
                        facing = APP.getGameData().maps[mapId].events[index].destDir;
                        startEvent(APP.getGameData().maps[mapId].events[index].type, nextMapId, (int)APP.getLeader().screenX, (int)APP.getLeader().screenY);
                        return 0;
                    }
                    // Type low byte 2 starts the falling-entry event of updateEvent and also
                    // records spawnIndex, returning 1.
                    if((APP.getGameData().maps[mapId].events[index].type & 0xff) == 2) {
                        nextMapId = APP.getGameData().maps[mapId].events[index].destMap;
                        pixelX = APP.getGameData().maps[mapId].events[index].destX;
                        pixelY = APP.getGameData().maps[mapId].events[index].destY;
                        tileX = APP.getGameData().maps[mapId].events[index].destX / 16;
                        tileY = APP.getGameData().maps[mapId].events[index].destY / 16;
                        facing = APP.getGameData().maps[mapId].events[index].destDir;
                        startEvent(APP.getGameData().maps[mapId].events[index].type, nextMapId, (int)APP.getLeader().screenX, (int)APP.getLeader().screenY);
                        spawnIndex = index;
                        stepDone = false;
                        return 1;
                    }
                    // Any other type is a plain warp: state is copied, warpLock set, and update
                    // does the fade and load.
                    nextMapId = APP.getGameData().maps[mapId].events[index].destMap;
                    pixelX = APP.getGameData().maps[mapId].events[index].destX;
                    pixelY = APP.getGameData().maps[mapId].events[index].destY;
                    tileX = APP.getGameData().maps[mapId].events[index].destX / 16;
                    tileY = APP.getGameData().maps[mapId].events[index].destY / 16;
                    facing = APP.getGameData().maps[mapId].events[index].destDir;
                    ignoreTriggers = 1;
                    spawnIndex = index;
                    moveEnded = false;
                    triggeredEvent = true;
                    stepDone = false;
                    APP.getLeader().warpLock = true;
                    if(nextMapId == 0)
                        ignoreTriggers = 1;
                    else
                        ignoreTriggers = 0;
                    APP.getFade().setActive(false);
                    return 1;
                }
                return 2;
            }
            // On the world map, tiles 57 and 59 report 2 during a step test; the check runs per
            // event, so it only applies when the map has events and is reached before later events
            // are checked.
            if(mapId == 0 && mode == 0 && ((mapData[offset] & 0xff) == 57 || (mapData[offset] & 0xff) == 59)) {
                APP.getFade().setActive(false);
                return 2;
            }
        }
        int result;
        // canEnter passes the cell's pass type as steps: pass type 0 gives 2 (enterable), 1 or
        // more gives 0 (refused).
        if(steps < 1) {
            result = 2;
        } else {
            // A completed step on the world map releases warpLock so an exit can fire again on the
            // next cell.
            if(mapId == 0 && stepDone)
                APP.getLeader().warpLock = false;
            result = 0;
        }
        return result;
    }

    // アニメーションなどを反映した実際のタイル番号
    int resolveTileId(int tileId, int layer, int col, int row, boolean useDefault) {
        // Columns or rows past the map's size are pulled back to the last index; negative ones
        // fall through to the zero branches below.
        if(col > mapWidth)
            col = mapWidth - 1;
        if(row > mapHeight)
            row = mapHeight - 1;
        // tileAnimType -1 maps animate water ids 193..254 by subtracting a per-phase offset and
        // caching the result per cell.
        if(GameData.tileAnimType[mapId] == -1) {
            if(tileId >= 193 && tileId <= 254) {
                // Before the first build, cached ids are returned unchanged, so the map first
                // shows the values loadMap stored.
                if(!tilesBuilt) {
                    if(col >= 0 && row >= 0) {
                        tileLayer = layerCache[col][row];
                        tileId = tileCache[col][row];
                    } else {
                        tileLayer = 0;
                        tileId = 0;
                    }
                } else {
                    // Only the cell picked by tileRotation this tick is refreshed, and the rest
                    // keep their cached id, spreading the change over nine ticks.
                    int cell = row % 3 * 3 + col % 3;
                    if(tileRotation[animTick % 9] != cell) {
                        if(useDefault) {
                            if(col >= 0 && row >= 0) {
                                tileLayer = defaultLayerCache[col][row];
                                tileId = defaultTileCache[col][row];
                            } else {
                                tileLayer = 0;
                                tileId = 0;
                            }
                        } else if(col >= 0 && row >= 0) {
                            tileLayer = layerCache[col][row];
                            tileId = tileCache[col][row];
                        } else {
                            tileLayer = 0;
                            tileId = 0;
                        }
                    } else {
                        // Phase is animTick / 9 % 4 plus one, wrapping 4 to 0: animTick 20 gives 2
                        // + 1 = 3, so shift 192 and layer 1, turning id 200 into 8.
                        waterPhase = animTick / 9 % 4;
                        waterPhase++;
                        if(waterPhase == 4)
                            waterPhase = 0;
                        int shift = tileOffsets[waterPhase];
                        if(waterPhase == 0) {
                            tileLayer = 0;
                            tileId -= shift;
                        } else if(waterPhase == 1 || waterPhase == 2 || waterPhase == 3) {
                            tileLayer = 1;
                            tileId -= shift;
                        }
                        if(useDefault) {
                            if(col >= 0 && row >= 0) {
                                defaultLayerCache[col][row] = tileLayer;
                                defaultTileCache[col][row] = tileId;
                            }
                        } else if(col >= 0 && row >= 0) {
                            layerCache[col][row] = tileLayer;
                            tileCache[col][row] = tileId;
                        }
                    }
                }
            }
        } else if(layer == 1) {
            int animated;
            if(useDefault) {
                animated = GameData.mapInfo[mapId].defaultTile & 0xff;         // &0xffは符号付bitをunsignedに変換
            } else {
                animated = tileId;
            }
            // 128 and 129 move down animFrame rows of the atlas: animFrame 2 with tileRows 16
            // turns 128 into 160.
            switch(tileId) {
            case 128:
                tileId += animFrame * tileRows;
                break;
            case 129:
                tileId += animFrame * tileRows;
                break;
            default:
                // These ids toggle between base and base + 32 every nine ticks on their refresh
                // slot: animTick 10 gives 10 / 9 % 2 = 1, so 130 becomes 162 and is cached.
                if(tileId >= 120 && tileId <= 127 || tileId >= 130 && tileId <= 159 || tileId >= 162 && tileId <= 180) {
                    int cell = row % 3 * 3 + col % 3;
                    if(tileRotation[animTick % 9] != cell) {
                        if(useDefault) {
                            if(col >= 0 && row >= 0) {
                                tileId = defaultTileCache[col][row];
                                break;
                            }
                            tileId = 0;
                            break;
                        }
                        if(col >= 0 && row >= 0) {
                            tileId = tileCache[col][row];
                            break;
                        }
                        tileId = 0;
                        break;
                    }
                    // Ids outside the ranges fall through to animated, which is the map's default
                    // tile when useDefault is set and the id itself otherwise.
                    animated = animTick / 9 % 2 * 32 + tileId;
                    if(useDefault) {
                        if(col >= 0 && row >= 0)
                            defaultTileCache[col][row] = animated;
                    } else if(col >= 0 && row >= 0) {
                        tileCache[col][row] = animated;
                    }
                }
                tileId = animated;
                break;
            }
        } else if(GameData.tileAnimType[mapId] == 0) {
            switch(tileId) {
            case 112:
                if(animFrame2 != 0) {
                    if(animFrame2 == 1) {
                        tileId = 176;
                        break;
                    }
                    tileId = 208;
                }
                break;
            case 113:
                if(animFrame2 != 0) {
                    if(animFrame2 == 1) {
                        tileId = 177;
                        break;
                    }
                    tileId = 209;
                }
                break;
            case 114:
                if(animFrame2 != 0) {
                    if(animFrame2 == 1) {
                        tileId = 178;
                        break;
                    }
                    tileId = 194;
                }
                break;
            case 115:
                if(animFrame2 != 0) {
                    if(animFrame2 == 1) {
                        tileId = 179;
                        break;
                    }
                    tileId = 195;
                }
                break;
            case 128:
                if(animFrame2 != 0) {
                    if(animFrame2 == 1) {
                        tileId = 192;
                        break;
                    }
                    tileId = 224;
                }
                break;
            case 129:
                if(animFrame2 != 0) {
                    if(animFrame2 == 1) {
                        tileId = 193;
                        break;
                    }
                    tileId = 225;
                }
                break;
            default:
                break;
            }
        } else if(GameData.tileAnimType[mapId] == 1) {
            switch(tileId) {
            case 140:
                if(animFrame2 != 0) {
                    if(animFrame2 == 1) {
                        tileId = 220;
                        break;
                    }
                    tileId = 252;
                }
                break;
            case 141:
                if(animFrame2 != 0) {
                    if(animFrame2 == 1) {
                        tileId = 221;
                        break;
                    }
                    tileId = 253;
                }
                break;
            case 142:
                if(animFrame2 != 0) {
                    if(animFrame2 == 1) {
                        tileId = 222;
                        break;
                    }
                    tileId = 254;
                }
                break;
            case 143:
                if(animFrame2 != 0) {
                    if(animFrame2 == 1) {
                        tileId = 223;
                        break;
                    }
                    tileId = 255;
                }
                break;
            case 156:
                if(animFrame2 != 0) {
                    if(animFrame2 == 1) {
                        tileId = 236;
                        break;
                    }
                    tileId = 268;
                }
                break;
            case 158:
                if(animFrame2 != 0) {
                    if(animFrame2 == 1) {
                        tileId = 238;
                        break;
                    }
                    tileId = 270;
                }
                break;
            case 159:
                if(animFrame2 != 0) {
                    if(animFrame2 == 1) {
                        tileId = 239;
                        break;
                    }
                    tileId = 271;
                }
                break;
            default:
                // Only maps 88 and 43..49, off layer 0, animate 80..92 with the four-frame cycle
                // base, +64, +80, +64.
                if(mapId != 88 && (mapId < 43 || mapId > 49) || layer == 0 || tileId < 80 || tileId > 92) {
                    break;
                }
                switch(animFrame) {
                case 1:
                    tileId += 64;
                    break;
                case 2:
                    tileId += 80;
                    break;
                case 3:
                    tileId += 64;
                    break;
                default:
                    break;
                }
                break;
            }
        } else if(GameData.tileAnimType[mapId] == 4) {
            if(tileId >= 80 && tileId <= 88 || tileId >= 90 && tileId <= 92) {
                switch(animFrame) {
                case 1:
                    tileId += 64;
                    break;
                case 2:
                    tileId += 80;
                    break;
                case 3:
                    tileId += 64;
                    break;
                default:
                    break;
                }
            } else if(tileId == 89) {
                switch(animFrame) {
                case 1:
                case 3:
                    tileId += 64;
                    break;
                default:
                    break;
                }
            } else {
                switch(tileId) {
                case 93:
                    if(animFrame2 != 0) {
                        if(animFrame2 == 1) {
                            tileId = 157;
                            break;
                        }
                        tileId = 173;
                    }
                    break;
                case 94:
                    if(animFrame2 != 0) {
                        if(animFrame2 == 1) {
                            tileId = 158;
                            break;
                        }
                        tileId = 174;
                    }
                    break;
                case 95:
                    if(animFrame != 0) {
                        if(animFrame == 1) {
                            tileId = 159;
                            break;
                        }
                        if(animFrame == 2) {
                            tileId = 175;
                            break;
                        }
                        tileId = 191;
                    }
                    break;
                default:
                    break;
                }
            }
        } else if(GameData.tileAnimType[mapId] == 5) {
            switch(tileId) {
            case 93:
                if(animFrame2 != 0) {
                    if(animFrame2 == 1) {
                        tileId = 157;
                        break;
                    }
                    tileId = 173;
                }
                break;
            case 96:
                if(animFrame2 != 0) {
                    if(animFrame2 == 1) {
                        tileId = 176;
                        break;
                    }
                    tileId = 192;
                }
                break;
            case 97:
                if(animFrame != 0) {
                    if(animFrame == 1) {
                        tileId = 177;
                        break;
                    }
                    if(animFrame == 2) {
                        tileId = 193;
                    }
                }
                break;
            case 98:
                if(animFrame2 != 0) {
                    if(animFrame2 == 1) {
                        tileId = 178;
                        break;
                    }
                    tileId = 194;
                }
                break;
            case 99:
                if(animFrame != 0) {
                    if(animFrame == 1) {
                        tileId = 179;
                        break;
                    }
                    if(animFrame == 2) {
                        tileId = 195;
                    }
                }
                break;
            default:
                break;
            }
        } else if(GameData.tileAnimType[mapId] == 2) {
            if(layer != 1) {
                switch(tileId) {
                case 146:
                    if(animFrame2 != 0) {
                        if(animFrame2 == 1) {
                            tileId = 242;
                            break;
                        }
                        tileId = 258;
                    }
                    break;
                case 147:
                    if(animFrame2 != 0) {
                        if(animFrame2 == 1) {
                            tileId = 243;
                            break;
                        }
                        tileId = 259;
                    }
                    break;
                case 148:
                    if(animFrame2 != 0) {
                        if(animFrame2 == 1) {
                            tileId = 244;
                            break;
                        }
                        tileId = 260;
                    }
                    break;
                default:
                    break;
                }
            }
        } else if(GameData.tileAnimType[mapId] == 3 && layer == 0 && tileId >= 149 && tileId <= 154) {
            switch(animFrame) {
            case 1:
                tileId += 96;
                break;
            case 2:
                tileId = tileId + 96 + 16;
                break;
            case 3:
                tileId += 96;
                break;
            default:
                break;
            }
        }
        return tileId;
    }

    // 屋根の表示切り替えの進行
    int updateTileState(int col, int row, int offset, boolean useDefault) {
        // Returns the id to draw for a cell during a roof reveal and ends the reveal when
        // scrollCounter reaches its limit. With visibleRows 12, counts 0..11 use the first-half
        // rule and 12..24 the second; at 24 (direction 0) or 0 (direction 1) the flags settle.
        int tileId = mapData[offset] & 0xff;
        if(useDefault)
            tileId = GameData.mapInfo[mapId].defaultTile;
        if(scrollModeValue == 0) {
            if(scrollDirection == 0) {
                tileId = scrollCounter < visibleRows ? computeTileVisibility(col, row, offset, useDefault, false, false) : computeTileVisibility(col, row, offset, useDefault, false, true);
                if(scrollCounter == visibleSpan) {
                    scrolling = false;
                    scrollEnded = true;
                    scrollActive = true;
                    int x = 0;
                    int y = 0;
                    // In mode 0, finishing refills hiddenTiles for the whole map from byte 2:
                    // after revealing, cells with byte 2 of 0 are hidden; after hiding, cells with
                    // byte 2 above 0 are.
                    for(int pos = 256; pos < dataLength; pos += 4) {
                        hiddenTiles[x][y] = (mapData[pos + 2] & 0xff) <= 0;
                        if(++x == mapWidth) {
                            x = 0;
                            y++;
                            if(y == mapHeight)
                                return tileId;
                        }
                    }
                }
            } else if(scrollDirection == 1) {
                tileId = scrollCounter > visibleRows ? computeTileVisibility(col, row, offset, useDefault, true, true) : computeTileVisibility(col, row, offset, useDefault, true, false);
                if(scrollCounter == 0) {
                    scrolling = false;
                    scrollEnded = true;
                    scrollActive = false;
                    int x = 0;
                    int y = 0;
                    for(int pos = 256; pos < dataLength; pos += 4) {
                        hiddenTiles[x][y] = (mapData[pos + 2] & 0xff) > 0;
                        if(++x == mapWidth) {
                            x = 0;
                            y++;
                            if(y == mapHeight)
                                return tileId;
                        }
                    }
                }
            }
        } else if(scrollDirection == 0) {
            // Region maps with scrollModeValue nonzero use resolveTileAlt with the same halves;
            // hiddenTiles is left as it is when they finish.
            tileId = scrollCounter < visibleRows ? resolveTileAlt(col, row, offset, useDefault, false, false) : resolveTileAlt(col, row, offset, useDefault, false, true);
            if(scrollCounter == visibleSpan) {
                scrolling = false;
                scrollEnded = true;
                scrollActive = true;
            }
        } else if(scrollDirection == 1) {
            tileId = scrollCounter > visibleRows ? resolveTileAlt(col, row, offset, useDefault, true, true) : resolveTileAlt(col, row, offset, useDefault, true, false);
            if(scrollCounter == 0) {
                scrolling = false;
                scrollEnded = true;
                scrollActive = false;
            }
        }
        return tileId;
    }

    /**
     * Picks the tile for one cell during the mode-0 roof reveal: byte 0 is the floor, byte 2 read
     * as a tile id is the roof, and 999 means draw nothing. coveredTiles is updated unless
     * useDefault is set.
     */
    int computeTileVisibility(int col, int row, int offset, boolean useDefault, boolean reverse, boolean secondHalf) {
        int tileId = mapData[offset] & 0xff;
        int counter = this.scrollCounter;
        // The reveal box grows around screen column 8 and row visibleRows - 1; with counter 3 and
        // centerRow 11 it covers columns 5..10 and rows 8..13.
        int centerRow = visibleRows - 1;
        // The cell's map coordinates are rebuilt from the offset: offset 660 with width 32 gives
        // index 101, so (5, 3).
        int index = (offset - 256) / 4;
        int tx = index % mapWidth;
        int ty = index / mapWidth;
        if(!useDefault)
            coveredTiles[col][row] = false;
        int region = getTileMeta(tx, ty);
        if(useDefault)
            region = -1;
        int revealed = 0;
        int regionMode = 0;
        // On region maps a cell whose group matches neither the current nor the previous region
        // keeps its roof and is marked covered.
        if(mapId >= 51 && mapId <= 87 || mapId >= 134 && mapId <= 140 || mapId >= 116 && mapId <= 133) {
            regionMode = 1;
            if(!sameGroup(currentTile, region) && !sameGroup(previousTile, region)) {
                tileId = mapData[offset + 2] & 0xff;
                if(!useDefault)
                    coveredTiles[col][row] = true;
                return tileId;
            }
            // On map 133 the cells x 26..31, y 52..53 take the current region when it is 21 or -1
            // and the previous one otherwise.
            if(mapId == 133 && tx >= 26 && tx <= 31 && ty >= 52 && ty <= 53) {
                if(currentTile != 21 && currentTile != -1) {
                    if(currentTile != 21 && currentTile != -1) {
                        region = previousTile;
                    }
                } else {
                    region = currentTile;
                }
            }
        }
        if(!reverse) {
            if(!secondHalf) {
                if((col >= 8 && col < 8 + counter || col < 8 && col >= 8 - counter)
                        && (row >= centerRow && row < centerRow + counter || row < centerRow && row >= centerRow - counter)) {
                    if(regionMode == 0 && (mapData[offset + 2] & 0xff) > 1 || regionMode != 0 && sameGroup(currentTile, region)) {
                        tileId = mapData[offset] & 0xff;
                        if(!useDefault)
                            coveredTiles[col][row] = false;
                        revealed = 1;
                    } else if(regionMode != 0 && sameGroup(previousTile, region)) {
                        tileId = mapData[offset] & 0xff;
                        if(!useDefault)
                            coveredTiles[col][row] = false;
                        revealed = 1;
                    }
                }
                // Outside the box, the previous region shows floor and the current region shows
                // roof; on other maps, cells with byte 2 above 1 show roof.
                if(revealed == 0) {
                    if(regionMode != 0 && sameGroup(previousTile, region)) {
                        tileId = mapData[offset] & 0xff;
                        if(!useDefault)
                            coveredTiles[col][row] = false;
                    } else if(regionMode != 0 && sameGroup(currentTile, region)) {
                        tileId = mapData[offset + 2] & 0xff;
                        if(!useDefault)
                            coveredTiles[col][row] = true;
                    } else if(regionMode == 0 && (mapData[offset + 2] & 0xff) > 1) {
                        tileId = mapData[offset + 2] & 0xff;
                        if(!useDefault)
                            coveredTiles[col][row] = true;
                    }
                }
            } else {
                // Second half: remain = span - counter, e.g. 24 - 20 = 4, so columns above 12 or
                // at most 4 are outside and unroofed cells there return 999.
                int remain = visibleSpan - counter;
                if(col >= 8 && col > 8 + remain || col < 8 && col <= 8 - remain) {
                    if(regionMode == 0 && (mapData[offset + 2] & 0xff) < 2 || regionMode != 0 && sameGroup(previousTile, region)) {
                        if(!useDefault)
                            coveredTiles[col][row] = false;
                        tileId = 999;
                    } else if(useDefault) {
                        tileId = 999;
                    }
                } else if(row >= centerRow && row >= centerRow + remain || row < centerRow && row < centerRow - remain) {
                    if(regionMode == 0 && (mapData[offset + 2] & 0xff) < 2 || regionMode != 0 && sameGroup(previousTile, region)) {
                        if(!useDefault)
                            coveredTiles[col][row] = false;
                        tileId = 999;
                    } else if(useDefault) {
                        tileId = 999;
                    }
                } else {
                    tileId = mapData[offset] & 0xff;
                    if(!useDefault)
                        coveredTiles[col][row] = false;
                }
            }
        } else if(!secondHalf) {
            // Hiding, first half: cells beyond 8 ± counter show their roof again, and the centre
            // keeps the floor.
            if(col >= 8 && col > 8 + counter || col < 8 && col <= 8 - counter) {
                if(regionMode == 0 && (mapData[offset + 2] & 0xff) > 1 || regionMode != 0 && !sameGroup(currentTile, region)) {
                    tileId = mapData[offset + 2] & 0xff;
                    if(!useDefault)
                        coveredTiles[col][row] = true;
                }
            } else if(row >= centerRow && row > centerRow + counter || row < centerRow && row <= centerRow - counter) {
                if(regionMode == 0 && (mapData[offset + 2] & 0xff) > 1 || regionMode != 0 && !sameGroup(currentTile, region)) {
                    tileId = mapData[offset + 2] & 0xff;
                    if(!useDefault)
                        coveredTiles[col][row] = true;
                }
            } else {
                tileId = mapData[offset] & 0xff;
                if(!useDefault)
                    coveredTiles[col][row] = false;
            }
        } else {
            // Hiding, second half: floor remains only inside the shrinking remain box; cells
            // outside without roof, or outside the current region, return 999.
            int remain = visibleSpan - counter;
            int shown;
            if((col >= 8 && col < 8 + remain || col < 8 && col >= 8 - remain)
                    && (row >= centerRow && row < centerRow + remain || row < centerRow && row >= centerRow - remain)) {
                if(regionMode == 0 && (mapData[offset + 2] & 0xff) < 2 || regionMode != 0 && sameGroup(currentTile, region)) {
                    tileId = mapData[offset] & 0xff;
                    if(!useDefault)
                        coveredTiles[col][row] = false;
                    shown = 1;
                } else if(regionMode != 0 && sameGroup(previousTile, region)) {
                    tileId = mapData[offset] & 0xff;
                    if(!useDefault)
                        coveredTiles[col][row] = false;
                    shown = 1;
                } else {
                    shown = 0;
                }
            } else {
                shown = 0;
            }
            if(shown == 0) {
                if(regionMode != 0 && sameGroup(previousTile, region)) {
                    tileId = mapData[offset] & 0xff;
                    if(!useDefault)
                        coveredTiles[col][row] = false;
                } else if(regionMode == 0 && (mapData[offset + 2] & 0xff) < 2 || regionMode != 0 && !sameGroup(currentTile, region) || currentTile == -1) {
                    if(!useDefault)
                        coveredTiles[col][row] = false;
                    tileId = 999;
                }
                if(regionMode == 0 && (mapData[offset + 2] & 0xff) > 2) {
                    tileId = mapData[offset] & 0xff;
                    if(!useDefault)
                        coveredTiles[col][row] = false;
                } else if(useDefault) {
                    if(!useDefault)
                        coveredTiles[col][row] = false;
                    tileId = 999;
                }
            }
        }
        return tileId;
    }

    @Override
    public void reset() {
        mapData = null;
        if(tileImage != null) {
            SLFunc.consume(tileImage);
            tileImage = null;
        }
        if(overlayImage != null) {
            SLFunc.consume(overlayImage);
            overlayImage = null;
        }
        if(snowImage != null) {
            SLFunc.consume(snowImage);
            snowImage = null;
        }
        if(snowOverlayImage != null) {
            SLFunc.consume(snowOverlayImage);
            snowOverlayImage = null;
        }
        if(wallImage != null) {
            SLFunc.consume(wallImage);
            wallImage = null;
        }
        if(fadeBitmap != null) {
            SLFunc.consume(fadeBitmap);
            fadeBitmap = null;
        }
    }

    /**
     * eventIndex receives whatever the caller passes; tryMoveStep passes the destination map
     * number, which type 100 then uses as a spawnPoints index.
     */
    void startEvent(int type, int index, int x, int y) {
        this.eventType = type;
        applyShake(x, y);
        eventRunning = true;
        eventPhase = 0;
        this.eventIndex = index;
    }

    /**
     * A speedMode of 2 is never replaced here, and calls with apply false change nothing.
     */
    public void setSpeedMode(int mode, boolean apply) {
        if(apply && this.speedMode != 2)
            this.speedMode = mode;
    }

    public void setGame(Dq2 game) {
        this.game = game;
    }

    public void setMask(Mask mask) {
        this.mask = mask;
    }

    public void setPlayer(Player player, int unused) {
        this.player = player;
    }

    /**
     * True only when both values are whole: (3.0, 4.5) gives false.
     */
    boolean isWhole(double x, double y) {
        return Math.ceil(x) == Math.floor(x) && Math.ceil(y) == Math.floor(y);
    }

    // 移動先タイルへ進入できるか
    boolean canEnter(float x, float y, int dir, int exact, int self, boolean apply) {
        // Decides whether a step into cell (x, y) is allowed and, when apply is set, performs its
        // side effects: boarding, disembarking, music changes and queued exits. With apply false
        // it is a query with no side effects.
        int offset = (int)(256.0F + (mapWidth * y + x) * 4.0F);
        boolean hit = false;
        boolean result;
        // Event modes 1 and 2 move the party under script control, so terrain is not checked.
        if(APP.getEventSys().running && (APP.getEventSys().mode == 1 || APP.getEventSys().mode == 2)) {
            result = true;
        } else {
            // On the world map, a query with apply false returns false for every outcome except a
            // result-1 event on a fractional cell.
            if(mapId == 0) {
                int tile = getTileAt((int)x, (int)y);
                int height;
                // Height is byte 2, tile 61 counts as 1, and any cell off the map counts as 8, the
                // value treated as water.
                if(!(x >= mapWidth) && !(x < 0.0F) && !(y >= mapHeight) && !(y < 0.0F)) {
                    height = mapData[offset + 2] & 0xff;
                    if((mapData[offset] & 0xff) == 61)
                        height = 1;
                } else {
                    height = 8;
                }
                if(apply) {
                    // NPC positions are in 20-px units; the pointer target is set to the cell when
                    // it is free and to -1 when an NPC stands there.
                    for(int npc = 0; npc < APP.getGameData().maps[mapId].npcCount; npc++) {
                        if(self != npc && APP.getNpcActive()[npc]) {
                            boolean occupied = APP.getNpcs()[npc].occupies((int)(20.0F * x), (int)(20.0F * y));
                            if(!occupied) {
                                game.pointer.blockX = (int)(20.0F * x);
                                game.pointer.blockY = (int)(20.0F * y);
                            } else {
                                game.pointer.blockX = -1;
                                game.pointer.blockY = -1;
                            }
                            if(occupied) {
                                blockedByNpc = true;
                                return false;
                            }
                        }
                    }
                }
                // Height 8 or more is water: on foot it needs canBoard or tile 30 with flags[53];
                // already aboard it is always passable.
                if(height != 0 || blockedByNpc) {
                    if(!apply)
                        return false;
                    if(height >= 8) {
                        if(!APP.getPartyData().onShip) {
                            if(player.canBoard(dir)) {
                                APP.resetEncounter();
                                setSpeedMode(2, apply);
                                game.sceneCtrl.change(game.gameData2.vehicleMusic, 2, 0);
                                APP.getPartyData().shipDir = APP.getLeader().facing;
                                interacting = true;
                                return true;
                            }
                            if(APP.getGameData().flags[53] && tile == 30) {
                                setSpeedMode(1, apply);
                                return true;
                            }
                            return false;
                        }
                        setSpeedMode(1, apply);
                        return true;
                    }
                    // Heights 1..7 aboard: an exact step (or a second try once interacting is set)
                    // leaves the ship; on foot these heights are passable.
                    if(apply && APP.getPartyData().onShip) {
                        if(exact == 1) {
                            player.stopAnim();
                            player.refresh();
                            APP.getPartyData().onShip = false;
                            setSpeedMode(2, apply);
                            APP.resetEncounter();
                            game.sceneCtrl.change(game.gameData2.vehicleMusic, 3, 0);
                            APP.getPartyData().shipDir = APP.getLeader().facing;
                            return true;
                        }
                        if(interacting) {
                            player.stopAnim();
                            player.refresh();
                            APP.getPartyData().onShip = false;
                            APP.getPartyData().onShip = APP.getPartyData().onShip;
                            setSpeedMode(2, apply);
                            APP.resetEncounter();
                            game.sceneCtrl.change(game.gameData2.vehicleMusic, 3, 0);
                            APP.getPartyData().shipDir = APP.getLeader().facing;
                            return true;
                        }
                        interacting = true;
                        return false;
                    }
                    setSpeedMode(1, apply);
                    return true;
                }
                int eventResult;
                // While sailing, exits are skipped unless canMoveTo marked the leader's whole-cell
                // step in moveChecks[0].
                if(APP.getPartyData().onShip && !moveChecks[0]) {
                    eventResult = 0;
                } else {
                    eventResult = tryMove(x, y, 0);
                }
                // A queued map change (1) counts as passable only on a whole cell, and leaves the
                // ship first if aboard.
                if(eventResult == 1 && isWhole(x, y)) {
                    if(!apply)
                        return false;
                    moveEnded = false;
                    triggeredEvent = true;
                    setSpeedMode(1, apply);
                    if(APP.getPartyData().onShip) {
                        player.stopAnim();
                        player.disembark();
                        APP.getPartyData().onShip = false;
                        setSpeedMode(2, apply);
                    }
                    return true;
                }
                if(eventResult == 2) {
                    if(!apply)
                        return false;
                    setSpeedMode(1, apply);
                    if(game.playerData2.onShip) {
                        player.stopAnim();
                        player.disembark();
                        APP.getPartyData().onShip = false;
                        APP.getPartyData().onShip = APP.getPartyData().onShip;
                        setSpeedMode(2, apply);
                        APP.resetEncounter();
                        game.sceneCtrl.change(game.gameData2.vehicleMusic, 3, 0);
                        return true;
                    }
                    return true;
                }
                if(eventResult == 0) {
                    if(!apply)
                        return false;
                    if(APP.getPartyData().onShip && !moveChecks[0])
                        return false;
                    // 下船判定
                    if(APP.getPartyData().onShip && (tile == 54 || tile == 53)) {
                        player.stopAnim();
                        player.disembark();
                        APP.getPartyData().onShip = false;
                        APP.getPartyData().onShip = APP.getPartyData().onShip;
                        setSpeedMode(2, apply);
                        APP.resetEncounter();
                        game.sceneCtrl.change(game.gameData2.vehicleMusic, 3, 0);
                        return true;
                    }
                    // Height-0 cells with no event are walkable only for these tile ids; every
                    // other tile refuses the step.
                    if(tile >= 49 && tile <= 60 || tile >= 63 && tile <= 77 || tile >= 92 && tile <= 97 || tile >= 112 && tile <= 113
                            || tile == 53) {
                        setSpeedMode(1, apply);
                        return true;
                    }
                    return false;
                }
            } else {
                // On map 118 the cells (64, 21) and (64, 7) read the cell to their left.
                if(apply && mapId == 118 && x == 64.0F && (y == 21.0F || y == 7.0F))
                    offset -= 4;
                int passType;
                // Pass type is byte 3; a cell beyond the data counts as 0.
                if(offset >= dataLength) {
                    passType = 0;
                } else {
                    passType = mapData[offset + 3] & 0xff;
                }
                if(apply) {
                    for(int npc = 0; npc < APP.getGameData().maps[mapId].npcCount; npc++) {
                        if(self != npc && APP.getNpcActive()[npc]) {
                            hit = APP.getNpcs()[npc].occupies((int)(20.0F * x), (int)(20.0F * y));
                            if(!hit) {
                                game.pointer.blockX = (int)(20.0F * x);
                                game.pointer.blockY = (int)(20.0F * y);
                            } else {
                                game.pointer.blockX = -1;
                                game.pointer.blockY = -1;
                            }
                            if(hit) {
                                blockedByNpc = true;
                                return false;
                            }
                        }
                    }
                }
                if(!hit) {
                    // Objects block even in query mode; positions are compared in 20-px units (16
                    // * x * 1.25 = 20 * x).
                    for(int object = 0; object < APP.getGameData().maps[mapId].objectCount; object++) {
                        hit = APP.getGameData().isObjectAt(APP.getGameData().maps[mapId].objects[object], (int)(16.0F * x * 1.25F), (int)(16.0F * y * 1.25F));
                        if(hit)
                            return false;
                    }
                }
                // isBlockedByTiles only reports hits on map 17; a hit on pass type 0 runs the same
                // ship logic as the world map.
                if(!hit && apply) {
                    hit = isBlockedByTiles((int)(16.0F * x), (int)(16.0F * y));
                    if(hit && passType == 0) {
                        if(exact == 1 && APP.getPartyData().onShip) {
                            player.refresh();
                            player.stopAnim();
                            setSpeedMode(2, apply);
                            APP.resetEncounter();
                            game.sceneCtrl.change(game.gameData2.vehicleMusic, 3, 0);
                            APP.getPartyData().shipDir = APP.getLeader().facing;
                            return true;
                        }
                        if(interacting && APP.getPartyData().onShip) {
                            player.stopAnim();
                            player.refresh();
                            APP.getPartyData().onShip = false;
                            APP.getPartyData().onShip = APP.getPartyData().onShip;
                            setSpeedMode(2, apply);
                            APP.resetEncounter();
                            game.sceneCtrl.change(game.gameData2.vehicleMusic, 3, 0);
                            APP.getPartyData().shipDir = APP.getLeader().facing;
                            return true;
                        }
                        interacting = true;
                        if(apply && player.canBoard(dir)) {
                            player.refresh();
                            APP.resetEncounter();
                            setSpeedMode(2, apply);
                            game.sceneCtrl.change(game.gameData2.vehicleMusic, 2, 0);
                            return true;
                        }
                        return false;
                    }
                }
                if(apply && player.canBoard(dir)) {
                    player.refresh();
                    APP.getPartyData().shipDir = APP.getLeader().facing;
                    APP.resetEncounter();
                    setSpeedMode(2, apply);
                    game.sceneCtrl.change(game.gameData2.vehicleMusic, 2, 0);
                    return true;
                }
                // Tile hits and pass type 1 go through tryMoveStep with steps = passType, so pass
                // type 1 yields 0 and the step is refused unless an exit fires.
                if(hit || passType == 1) {
                    int eventResult = tryMoveStep(x, y, 0, passType);
                    if(eventResult == 1) {
                        moveEnded = false;
                        triggeredEvent = true;
                        setSpeedMode(1, apply);
                        return true;
                    }
                    if(eventResult == 2) {
                        setSpeedMode(1, apply);
                        return true;
                    }
                    return false;
                }
                // A query refuses cells whose byte 2 is 1 and allows the rest.
                if(!apply) {
                    if(isTileOne((int)x, (int)y, offset))
                        return false;
                    if(apply)
                        setSpeedMode(1, apply);
                    return true;
                }
                // Pass type 0 gives 2 (allowed), higher types give 0 (refused) unless an exit
                // returns 1.
                int eventResult = tryMoveStep(x, y, 0, passType);
                if(eventResult == 1) {
                    moveEnded = false;
                    triggeredEvent = true;
                    setSpeedMode(1, apply);
                    return true;
                }
                if(eventResult == 2) {
                    setSpeedMode(1, apply);
                    return true;
                }
                if(eventResult == 0)
                    return false;
            }
            interacting = false;
            setSpeedMode(1, apply);
            result = true;
        }
        return result;
    }

    /**
     * Tests a one-cell step from (x, y), which is replaced by the leader's cell when fromLeader is
     * set. Whole-cell positions go straight to canEnter; half-cell positions either check NPCs at
     * the half point or test both neighbouring cells and may queue a sideways turn.
     */
    boolean canMoveTo(float x, float y, int dir, int self, boolean fromLeader) {
        moveChecks[0] = false;
        boolean result;
        // Free walk and any running script allow every step.
        if(APP.getScreen().freeWalk) {
            result = true;
        } else if(APP.getEventSys().running) {
            result = true;
        } else {
            float nextX;
            float nextY;
            float halfY;
            float halfX;
            // Leader tileX and tileY are in 16-px units, so dividing by 16 gives the cell,
            // possibly fractional.
            if(fromLeader) {
                nextX = APP.getLeader().tileX / 16.0F;
                nextY = APP.getLeader().tileY / 16.0F;
                halfY = nextY;
                halfX = nextX;
                y = nextY;
                x = nextX;
            } else {
                nextY = y;
                nextX = x;
                halfY = y;
                halfX = x;
            }
            // next is one full cell ahead and half is half a cell ahead; moving down from (3, 4)
            // gives next (3, 5) and half (3, 4.5).
            switch(dir) {
            case 0:
                nextY += 1.0F;
                halfY = (float)(halfY + 0.5);
                break;
            case 1:
                nextX += 1.0F;
                halfX = (float)(halfX + 0.5);
                break;
            case 2:
                nextX -= 1.0F;
                halfX = (float)(halfX - 0.5);
                break;
            case 3:
                nextY -= 1.0F;
                halfY = (float)(halfY - 0.5);
                break;
            default:
                break;
            }
            // Map 8 lets x 0.5..2 at row 6 or 5.5 pass unless the mover is already on row 6.
            if(mapId == 8 && nextX >= 0.5F && nextX <= 2.0F && (nextY == 6.0F || nextY == 5.5F) && y != 6.0F) {
                result = true;
            } else {
                if(isWhole(x, y)) {
                    // Marks the leader's whole-cell step on the world map while sailing so
                    // canEnter checks exits.
                    if(fromLeader && mapId == 0 && APP.getPartyData().onShip)
                        moveChecks[0] = true;
                    switch(dir) {
                    case 0:
                    case 3:
                        return canEnter(nextX, nextY, dir, 1, self, fromLeader);
                    case 1:
                    case 2:
                        return canEnter(nextX, nextY, dir, 1, self, fromLeader);
                    default:
                        break;
                    }
                } else {
                    int axis = 0;
                    boolean highHit;
                    boolean lowHit;
                    switch(dir) {
                    case 0:
                    case 3:
                        // Offset along the movement axis: only NPCs at the half point can block,
                        // and speedMode is forced to 1.
                        if(Math.ceil(y) != Math.floor(y)) {
                            for(int npc = 0; npc < APP.getGameData().maps[mapId].npcCount; npc++) {
                                if(self != npc) {
                                    boolean occupied = APP.getNpcs()[npc].occupies((int)(20.0F * halfX), (int)(20.0F * halfY));
                                    if(!occupied) {
                                        game.pointer.blockX = (int)(20.0F * halfX);
                                        game.pointer.blockY = (int)(20.0F * halfY);
                                    } else {
                                        game.pointer.blockX = -1;
                                        game.pointer.blockY = -1;
                                    }
                                    if(occupied)
                                        return false;
                                }
                            }
                            speedMode = 1;
                            return true;
                        }
                        // Offset across the axis: the two cells either side are tested; from (3.5,
                        // 4) moving down, canEnter checks (3, 5) and (4, 5).
                        if(Math.ceil(x) != Math.floor(x)) {
                            lowHit = canEnter(halfX - 0.5F, nextY, dir, 0, self, fromLeader);
                            highHit = canEnter(halfX + 0.5F, nextY, dir, 0, self, fromLeader);
                            axis = 0;
                            break;
                        }
                        highHit = false;
                        lowHit = false;
                        break;
                    case 1:
                    case 2:
                        // Horizontal move with y offset: the cells above and below the half or
                        // next x are tested, and axis 1 marks this for decideTurn.
                        if(Math.ceil(y) != Math.floor(y)) {
                            if(Math.ceil(x) != Math.floor(x)) {
                                lowHit = canEnter(halfX, halfY - 0.5F, dir, 0, self, fromLeader);
                                highHit = canEnter(halfX, halfY + 0.5F, dir, 0, self, fromLeader);
                                axis = 1;
                                break;
                            }
                            lowHit = canEnter(nextX, halfY - 0.5F, dir, 0, self, fromLeader);
                            highHit = canEnter(nextX, halfY + 0.5F, dir, 0, self, fromLeader);
                            axis = 1;
                            break;
                        }
                        if(Math.ceil(x) != Math.floor(x)) {
                            for(int npc = 0; npc < APP.getGameData().maps[mapId].npcCount; npc++) {
                                if(self != npc) {
                                    boolean occupied = APP.getNpcs()[npc].occupies((int)(20.0F * halfX), (int)(20.0F * halfY));
                                    if(!occupied) {
                                        game.pointer.blockX = (int)(20.0F * halfX);
                                        game.pointer.blockY = (int)(20.0F * halfY);
                                    } else {
                                        game.pointer.blockX = -1;
                                        game.pointer.blockY = -1;
                                    }
                                    if(occupied)
                                        return false;
                                }
                            }
                            speedMode = 1;
                            return true;
                        }
                        highHit = false;
                        lowHit = false;
                        break;
                    default:
                        highHit = false;
                        lowHit = false;
                        break;
                    }
                    // The leader at normal speed with no NPC in the way slides toward whichever
                    // side is open.
                    if(fromLeader && !blockedByNpc && speedMode == 1 && (axis == 0 || axis == 1))
                        return decideTurn(lowHit, highHit, dir);
                    // Otherwise the result follows interacting, which canEnter sets on a blocked
                    // ship attempt.
                    if(!interacting)
                        return false;
                    if(interacting)
                        return true;
                }
                result = true;
            }
        }
        return result;
    }

    // 屋根の下に入ったかどうかの判定と屋根表示切り替えの開始
    boolean isBlocked(float px, float py, int dir, boolean apply) {
        // Returns true when the player's cell has a roof (byte 2 above 1) and, with apply set,
        // starts or finishes the roof reveal or hide for region changes.
        boolean covered = true;
        int cellX = (int)(px / 16.0F);
        // py + 8 picks the cell under the lower half of the sprite: py 100 gives 108 / 16 = 6.
        int cellY = (int)((8.0F + py) / 16.0F);
        int regionMode;
        if(mapId >= 51 && mapId <= 87 || mapId >= 135 && mapId <= 140 || mapId >= 116 && mapId <= 133) {
            regionMode = 1;
        } else {
            regionMode = 0;
        }
        int region = getTileMeta(cellX, cellY);
        // The world map has no roofs, so it only reaches the not-initialized reset below and
        // returns false.
        if(mapId != 0) {
            int offset = (cellX + cellY * mapWidth) * 4 + 256;
            // On map 118 at py 504, an offset outside the data keeps the current roof state.
            if((offset < 0 || offset >= dataLength) && apply && mapId == 118 && py == 504.0F)
                return scrollActive;
            // Offsets past the data are pulled back to the last cell so byte 2 can still be read.
            if(mapData.length <= offset + 2)
                offset = mapData.length - 1 - 2;
            if((mapData[offset + 2] & 0xff) > 1) {
                // Under a reveal-all or during a wave transition, the roof is removed at once:
                // counter at span, scrolling off, scrollActive on.
                if(apply && (APP.isRevealAll() || inTransition)) {
                    if(apply && previousTile == -1)
                        scrollModeValue = 1;
                    if(regionMode == 0 && apply)
                        scrollModeValue = 0;
                    previousTile = region;
                    currentTile = region;
                    scrolling = false;
                    scrollEnded = true;
                    scrollCounter = visibleSpan;
                    scrollDirection = 1;
                    scrollTick = 0;
                    scrollActive = true;
                    return covered;
                }
                if(!APP.isRevealAll() && !inTransition) {
                    // Non-region maps start a reveal only when the player was not already under
                    // the roof, with the counter counting up from 0.
                    if(apply && regionMode == 0 && !player.underRoof) {
                        if(apply && currentTile == -1)
                            scrollModeValue = 1;
                        if(regionMode == 0 && apply)
                            scrollModeValue = 0;
                        if(mapId == 78)
                            scrollModeValue = 0;
                        previousTile = currentTile;
                        currentTile = region;
                        scrolling = true;
                        scrollEnded = false;
                        scrollCounter = 0;
                        scrollDirection = 0;
                        scrollTick = 0;
                    }
                    // Region maps start a reveal whenever the region group changes; mode 1
                    // (resolveTileAlt) is used unless there was no region before, and map 78
                    // always uses mode 0.
                    if(regionMode != 0 && apply && !sameGroup(currentTile, region)) {
                        if(apply && regionMode != 0 && currentTile == -1) {
                            scrollModeValue = 0;
                        } else if(apply && regionMode != 0) {
                            scrollModeValue = 1;
                        }
                        if(regionMode == 0 && apply)
                            scrollModeValue = 0;
                        if(mapId == 78)
                            scrollModeValue = 0;
                        previousTile = currentTile;
                        currentTile = region;
                        scrolling = true;
                        scrollEnded = false;
                        scrollCounter = 0;
                        scrollDirection = 0;
                        scrollTick = 0;
                    }
                    if(apply && scrollEnded)
                        scrollActive = true;
                    // Before the first centerCamera, the reveal is snapped to its finished state
                    // instead of animating.
                    if(!initialized) {
                        scrolling = false;
                        scrollEnded = true;
                        scrollCounter = visibleSpan;
                        scrollDirection = 1;
                        scrollTick = 0;
                        scrollActive = true;
                    }
                    return covered;
                }
                if(apply) {
                    if(previousTile == -1)
                        scrollModeValue = 1;
                    if(regionMode == 0)
                        scrollModeValue = 0;
                    if(mapId == 78)
                        scrollModeValue = 0;
                    previousTile = currentTile;
                    currentTile = region;
                    scrollActive = false;
                    scrolling = false;
                    scrollEnded = true;
                    scrollCounter = 0;
                    scrollDirection = 0;
                }
                return false;
            }
            // A roofless cell answers false to a query without checking the neighbour.
            if(!apply)
                return false;
            // Rounds both coordinates to the nearest cell: px 40 gives 48 / 16 = 3, where cellX
            // was 2, so a roof the player is more than halfway into also counts.
            int nearX = (int)((8.0F + px) / 16.0F);
            int nearY = (int)((8.0F + py) / 16.0F);
            int nearOffset = (mapWidth * nearY + nearX) * 4 + 256;
            if(mapData.length <= nearOffset + 2)
                nearOffset = mapData.length - 1 - 2;
            int nearHeight = mapData[nearOffset + 2] & 0xff;
            int nearRegion = getTileMeta(nearX, nearY);
            // A roof in the nearer cell starts the reveal just as above and reports covered.
            if(nearHeight > 1) {
                if(apply && currentTile == -1)
                    scrollModeValue = 1;
                if(apply && regionMode == 0)
                    scrollModeValue = 0;
                if(mapId == 78)
                    scrollModeValue = 0;
                if(apply && (APP.isRevealAll() || inTransition)) {
                    previousTile = currentTile;
                    currentTile = nearRegion;
                    scrolling = false;
                    scrollEnded = true;
                    scrollCounter = visibleSpan;
                    scrollDirection = 1;
                    scrollTick = 0;
                    scrollActive = true;
                    return covered;
                }
                if(regionMode == 0 && !player.underRoof) {
                    previousTile = currentTile;
                    currentTile = nearRegion;
                    scrolling = true;
                    scrollEnded = false;
                    scrollCounter = 0;
                    scrollDirection = 0;
                    scrollTick = 0;
                }
                if(apply && regionMode != 0 && apply && !sameGroup(currentTile, nearRegion)) {
                    previousTile = currentTile;
                    currentTile = nearRegion;
                    scrolling = true;
                    scrollEnded = false;
                    scrollCounter = 0;
                    scrollDirection = 0;
                    scrollTick = 0;
                }
                if(apply && scrollEnded)
                    scrollActive = true;
                return covered;
            }
            // Leaving the roof starts the hide: the counter begins at visibleSpan and counts down
            // (direction 1).
            if(apply && regionMode == 0 && player.underRoof) {
                scrollModeValue = 0;
                previousTile = currentTile;
                currentTile = nearRegion;
                scrolling = true;
                scrollEnded = false;
                scrollCounter = visibleSpan;
                scrollDirection = 1;
                scrollTick = 0;
            } else if(apply && regionMode != 0 && !sameGroup(currentTile, nearRegion)) {
                scrollModeValue = 0;
                previousTile = currentTile;
                currentTile = nearRegion;
                scrolling = true;
                scrollEnded = false;
                scrollCounter = visibleSpan;
                scrollDirection = 1;
                scrollTick = 0;
            }
        }
        // Until the map is initialized, roof state is cleared to fully shown with no scroll.
        if(!initialized) {
            scrollActive = false;
            scrolling = false;
            scrollEnded = true;
            scrollCounter = 0;
            scrollDirection = 0;
        }
        return false;
    }

    /**
     * Only sets up the step: moveDir (the queued slide direction wins over dir), needsRedraw for
     * update, and paused followers; it returns false and does not move the camera.
     */
    boolean turn(int dir) {
        float x = this.camX;
        float y = this.camY;
        if(turnPending) {
            this.moveDir = pendingDirection;
            player.setFacing(this.moveDir);
            turnPending = false;
        } else {
            this.moveDir = dir;
        }
        switch(this.moveDir) {
        case 0: {
            float edge = y + 0.5F;
            break;
        }
        case 1: {
            float edge = x + 0.5F;
            break;
        }
        case 2: {
            float edge = y - 0.5F;
            break;
        }
        case 3: {
            float edge = y - 0.5F;
            break;
        }
        default:
            break;
        }
        needsRedraw = true;
        game.follower.pause();
        APP.getFollower().pause();
        return false;
    }

    /**
     * Union of three cell rectangles on the world map; (120, 170) lies in the first. Cells in it
     * use the top/fore lists, and standing in it selects the other world file.
     */
    boolean inSafeZone(int x, int y) {
        return x >= 95 && x <= 150 && y >= 156 && y <= 190 || x >= 85 && x <= 95 && y >= 165 && y <= 190
                || x >= 95 && x <= 140 && y >= 190 && y <= 200;
    }

    /**
     * The result is isBlocked's roof test with apply set, so true means the cell has a roof;
     * callers store it in underRoof.
     */
    public boolean isPassable(int x, int y, int dir) {
        return isBlocked((float)x, (float)y, dir, true);
    }

    // 半マスずれているとき、空いている側へ向きを変える
    boolean decideTurn(boolean lowFree, boolean highFree, int dir) {
        // lowFree and highFree are canEnter results for the smaller and larger neighbour. When
        // exactly one side is free the turn is queued: a vertical move with only the left free
        // queues 2 (left), a horizontal move with only the upper free queues 3 (up).
        boolean result = true;
        switch(dir) {
        case 0:
        case 3:
            if(lowFree && highFree)
                return result;
            if(lowFree && !highFree) {
                pendingDirection = 2;
                turnPending = true;
                return result;
            }
            if(!lowFree && highFree) {
                pendingDirection = 1;
                turnPending = true;
                return result;
            }
            if(!lowFree && !highFree)
                return false;
            break;
        case 1:
        case 2:
            if(lowFree && highFree)
                return result;
            if(lowFree && !highFree) {
                pendingDirection = 3;
                turnPending = true;
                return result;
            }
            if(!lowFree && highFree) {
                pendingDirection = 0;
                turnPending = true;
                return result;
            }
            if(!lowFree && !highFree)
                return false;
            break;
        default:
            return false;
        }
        return false;
    }

    /**
     * Roof reveal for region maps when scrollModeValue is nonzero: only the current and previous
     * region groups are revealed or kept. When reverse is set, cells keep byte 0 unless they are
     * outside both groups.
     */
    public int resolveTileAlt(int col, int row, int offset, boolean useDefault, boolean reverse, boolean secondHalf) {
        int tileId = mapData[offset] & 0xff;
        int counter = this.scrollCounter;
        // Uses visibleRows itself as the centre row, one lower than computeTileVisibility's
        // visibleRows - 1.
        int centerRow = this.visibleRows;
        int index = offset - 256;
        int tx = index / 4 % mapWidth;
        int ty = index / 4 / mapWidth;
        int region = getTileMeta(tx, ty);
        int revealed = 0;
        // On region maps a cell outside both region groups keeps its roof and returns at once,
        // before any box test.
        if(mapId >= 51 && mapId <= 87 || mapId >= 134 && mapId <= 140 || mapId >= 116 && mapId <= 133) {
            if(mapId == 133 && tx >= 26 && tx <= 31 && (ty == 52 || ty == 53)) {
                if(currentTile != 21 && currentTile != -1) {
                    if(currentTile != 21 && currentTile != -1) {
                        region = previousTile;
                    }
                } else {
                    region = currentTile;
                }
            }
            if(!sameGroup(currentTile, region) && !sameGroup(previousTile, region)) {
                tileId = mapData[offset + 2] & 0xff;
                if(!useDefault)
                    coveredTiles[col][row] = true;
                return tileId;
            }
        }
        // First half: current-group cells inside the box show floor, and current-group cells
        // outside it that were not in the previous region show roof.
        if(!reverse) {
            if(!secondHalf) {
                if((col >= 8 && col < 8 + counter || col < 8 && col >= 8 - counter) && (row >= centerRow && row < centerRow + counter || row < centerRow && row >= centerRow - counter)
                        && sameGroup(currentTile, region)) {
                    tileId = mapData[offset] & 0xff;
                    if(!useDefault)
                        coveredTiles[col][row] = false;
                    revealed = 1;
                }
                if(revealed == 0 && sameGroup(currentTile, region) && !sameGroup(previousTile, region)) {
                    tileId = mapData[offset + 2] & 0xff;
                    if(!useDefault)
                        coveredTiles[col][row] = true;
                }
            } else {
                // Second half: previous-region cells outside the remain box show roof; when
                // useDefault is set, cells outside return 999.
                int remain = visibleSpan - counter;
                int shown;
                if(col >= 8 && col > 8 + remain || col < 8 && col <= 8 - remain) {
                    if(sameGroup(previousTile, region)) {
                        tileId = mapData[offset + 2] & 0xff;
                        if(!useDefault)
                            coveredTiles[col][row] = true;
                        shown = 1;
                    } else if(useDefault) {
                        shown = 1;
                        tileId = 999;
                    } else {
                        shown = 0;
                    }
                } else {
                    shown = 0;
                }
                if(row >= centerRow && row >= centerRow + remain || row < centerRow && row < centerRow - remain) {
                    if(sameGroup(previousTile, region)) {
                        tileId = mapData[offset + 2] & 0xff;
                        if(!useDefault)
                            coveredTiles[col][row] = true;
                        shown = 1;
                    } else if(useDefault) {
                        shown = 1;
                        tileId = 999;
                    }
                }
                if(shown == 0) {
                    if(sameGroup(previousTile, region)) {
                        tileId = mapData[offset] & 0xff;
                        if(!useDefault)
                            coveredTiles[col][row] = false;
                    } else if(useDefault) {
                        tileId = 999;
                    }
                }
            }
        }
        return tileId;
    }

    /**
     * Clears both region memories so the next isBlocked treats the player as coming from no
     * region.
     */
    public void init() {
        currentTile = -1;
        previousTile = -1;
        scrollActive = false;
        scrolling = false;
        scrollEnded = true;
    }

    void placePlayer(float x, float y, int dir) {
        placePlayerAt(x, y, dir, true);
    }

    void placePlayerAt(float x, float y, int dir, boolean boolEvent) {
        float cameraX;
        float cameraY;
        if(boolEvent) {
            // Puts cell pixel x at screen column 7.5 and y at row 8.5: x 160 gives (7.5 - 10) * 20
            // = -50.
            cameraX = (7.5F - x / 16.0F) * 20.0F;
            cameraY = 20.0F * (8.5F - y / 16.0F);
        } else {
            cameraX = (7.5F - x / 16.0F) * 20.0F;
            cameraY = 20.0F * (8.5F - y / 16.0F);
        }
        snapToTile();
        setCamera((int)cameraX, (int)(cameraY + APP.getScreen().offsetY));
        player.setFocus(160.0F, 190.0F + APP.getScreen().offsetY);
        player.setTilePos((int)x, (int)y);
        player.setFacing(dir);
        APP.getLeader().setScreen(0.0F, APP.getLeader().screenX, 0.0F, APP.getLeader().screenY, APP.getLeader().facing);
        // setCell takes 20-px values, hence tileX * 1.25.
        APP.getLeader().setCell(0.0F, APP.getLeader().tileX * 1.25F, 0.0F, APP.getLeader().tileY * 1.25F, APP.getLeader().facing);
        player.refresh();
        // Roof state is only computed off the world map; map 0 resets it to shown.
        if(nextMapId != 0) {
            APP.getLeader().underRoof = isBlocked(x, y, APP.getLeader().facing, true);
        } else {
            APP.getLeader().underRoof = false;
            scrollActive = false;
            scrolling = false;
            scrollEnded = true;
        }
        APP.getLeader().refresh();
        game.pointer.blockX = -1;
        game.pointer.blockY = -1;
    }

    // マップごとのストーリーフラグのセット
    void checkStoryFlags(int mapNo) {
        // Works from this.mapId, not mapNo: on maps 91, 114, 52, 123 and 35 it clears chests
        // 10..14 when they are set, and switch 18 is cleared until flags[31] is set.
        if(APP.getGameData() != null) {
            int current = this.mapId;
            if(current == 91) {
                if(APP.getGameData().chests[10])
                    APP.getGameData().clearChest(10);
            } else if(current == 114) {
                if(APP.getGameData().chests[11])
                    APP.getGameData().clearChest(11);
            } else if(current == 52) {
                if(APP.getGameData().chests[12])
                    APP.getGameData().clearChest(12);
            } else if(current == 123) {
                if(APP.getGameData().chests[13])
                    APP.getGameData().clearChest(13);
            } else if(current == 35 && APP.getGameData().chests[14]) {
                APP.getGameData().clearChest(14);
            }
            if(!APP.getGameData().flags[31])
                APP.getGameData().switches[18] = false;
        }
    }

    void onStepHook(int destMap, int destX, int destY, int destDir) {}

    /**
     * Compares the high nibbles: 0x12 and 0x1F match, every value 0..15 is group 0, and -1 (0xF0)
     * only matches codes 0xF0..0xFF, so it never matches getTileMeta's 0..56.
     */
    public boolean sameGroup(int first, int second) {
        return (first & 0xf0) == (second & 0xf0);
    }

    /**
     * Only byte 2 at offset is read; it is 1 on the cells that (-1, -1) events and queries treat
     * specially.
     */
    boolean isTileOne(int x, int y, int offset) {
        return (mapData[offset + 2] & 0xff) == 1;
    }

    // 毎フレームの更新
    public void update() {
        // Per-frame driver: animation ticks, shake, camera setup after a load, the exit fade
        // sequence, sprite rebuild, step movement and pointer steps, in that order.
        blockedByNpc = false;
        // animSubTick goes 1 then resets on 2, so animTick rises on every second frame outside
        // battle and menus.
        if(!APP.getBattle().active && !APP.getMenu().open) {
            animSubTick++;
            if(animSubTick < 2) {
                animTick = animTick + 1 & 0xffff;
            } else if(animSubTick == 2) {
                animSubTick = 0;
            }
        }
        applyShake((int)camX, (int)camY);
        // After loadMap clears initialized, the first update recentres the camera on the new
        // position.
        if(!initialized)
            centerCamera();
        // Snapshot taken before stepMove so buildFloorSprites aligns with the camera at frame
        // start.
        prevX = camX;
        prevY = camY;
        // Exits only load while the event system is in mode 0: fade out, load on the faded frame,
        // then clear when the mask finishes.
        if(triggeredEvent && APP.getEventSys().mode == 0) {
            if(!mask.started) {
                mask.fadeTo(0, 15, 15);
                if(!hintShown) {
                    hintShown = true;
                    APP.getSound().play(34, 5);
                }
            } else if(mask.fadedOut && !mask.finished && !moveEnded) {
                // フェードアウト後にマップを読み替える
                boolean busy = APP.isBusy();
                // Busy is cleared around loadMap and restored afterwards so the load runs
                // regardless of the current busy state.
                APP.setBusy(false);
                loadMap();
                APP.setBusy(busy);
                game.sceneCtrl.reset();
                game.setupNpcs();
                game.setupObjects();
                game.setupEffects();
                initialized = false;
                moveEnded = true;
                needsRedraw = false;
                tilesBuilt = false;
                stepDone = false;
            } else if(mask.finished) {
                triggeredEvent = false;
                hintShown = false;
                mask.setActive(false);
                if(mapId != 0) {
                    player.warpLock = false;
                } else {
                    player.warpLock = false;
                }
            }
        }
        // Sprites are rebuilt every frame except when waveState[0] is 4 or a wave transition runs,
        // which builds its own.
        if(waveState[0] != 4 && !inTransition)
            buildVisibleSprites();
        // Example at the world cap 3: accumulator goes 3, pay one step leaving 1, then 4, pay two;
        // about 1.5 stepMove calls per frame.
        if(needsRedraw && APP.getLeader().waitTimer <= 0) {
            float cap;
            if(mapId == 0) {
                cap = 3.0F;
            } else {
                cap = 3.25F;
            }
            accumulator += moveSpeed;
            if((moveSpeed += 0.9F) > cap)
                moveSpeed = cap;
            if(APP.getScreen().fastMode)
                moveSpeed = cap;
            while(accumulator >= 2.0F) {
                stepMove();
                accumulator -= 2.0F;
                stepsTaken++;
                // When stepMove finishes the step, the loop stops and leftover accumulator carries
                // to the next step.
                if(!needsRedraw) {
                    stepsTaken = 0;
                    break;
                }
            }
        } else {
            // A leader still waiting (waitTimer above 0) cancels the step flag.
            needsRedraw = false;
        }
        // Reset each frame so canEnter's disembark latch lasts only for checks made before this
        // point.
        interacting = false;
        // Pending pointer offsets are paid off 8 at a time, x before y, one step per idle frame.
        if(!needsRedraw && APP.getLeader().waitTimer <= 0 && (game.pointer.pendingX != 0 || game.pointer.pendingY != 0)) {
            if(game.pointer.pendingX < 0) {
                game.pointer.step(2, 1);
                game.pointer.pendingX += 8;
            } else if(game.pointer.pendingX > 0) {
                game.pointer.step(1, 1);
                game.pointer.pendingX -= 8;
            } else if(game.pointer.pendingY < 0) {
                game.pointer.step(3, 1);
                game.pointer.pendingY += 8;
            } else if(game.pointer.pendingY > 0) {
                game.pointer.step(0, 1);
                game.pointer.pendingY -= 8;
            }
        }
    }

    /**
     * Only after flags[6]; positions are scaled from 16-px to 20-px units, e.g. 2736 becomes 3420.
     */
    void applyWarp(int index) {
        if(game.gameData2.flags[6]) {
            if(index == 6 && game.gameData2.flags[11])
                index = 12;
            game.playerData2.shipMap = warpSettings[index][0];
            game.playerData2.shipX = (int)(warpSettings[index][1] * 1.25F);
            game.playerData2.shipY = (int)(warpSettings[index][2] * 1.25F);
            game.playerData2.shipDir = warpSettings[index][3];
        }
    }

    void setCamera(int x, int y) {
        camX = x;
        camY = y;
    }

    // マップデータの一部を書き換える
    void writeTile(int x, int y, int tileId) {
        // Writes the low 8 bits to byte 0 and tileId / 256 combined with bits 1..6 of byte 1 to
        // byte 3; tileId 300 stores 44 and 1 | (byte 1 & 0x7e). Offsets at or past dataLength are
        // skipped.
        int offset = x * 4 + mapWidth * 4 * y + 256;
        if(dataLength > offset) {
            int low = tileId & 0xff;
            mapData[offset + 0] = (byte)(low >= 128 ? low - 256 : low);
            int upper = tileId / 256 | mapData[offset + 1] & 0xff & 0x7e;
            mapData[offset + 3] = (byte)(upper >= 128 ? upper - 256 : upper);
        }
    }

    int getTileAt(int x, int y) {
        int limit = 256;
        if(x < 0)
            x = 0;
        if(y < 0)
            y = 0;
        // Coordinates are clamped to 0..256 rather than to the map size, and offsets outside the
        // data read as 0.
        int clampedX = x > 256 ? 256 : x;
        int offset = ((y <= 256 ? y : limit) * mapWidth + clampedX) * 4 + 256;
        return offset >= 0 && offset < dataLength ? mapData[offset] & 0xff : 0;
    }

    /**
     * Zeroes position, size and flags in all eight lists; texture coordinates keep their old
     * values and are overwritten when an entry is reused.
     */
    void clearSprites() {
        for(int i = 0; i < 1024; i++) {
            solidSprites[i].posX = 0.0F;
            solidSprites[i].posY = 0.0F;
            solidSprites[i].angle = 0.0F;
            solidSprites[i].pivotX = 0.0F;
            solidSprites[i].flags = 0;
            overlaySprites[i].posX = 0.0F;
            overlaySprites[i].posY = 0.0F;
            overlaySprites[i].angle = 0.0F;
            overlaySprites[i].pivotX = 0.0F;
            overlaySprites[i].flags = 0;
            topSprites[i].posX = 0.0F;
            topSprites[i].posY = 0.0F;
            topSprites[i].angle = 0.0F;
            topSprites[i].pivotX = 0.0F;
            topSprites[i].flags = 0;
            foreSprites[i].posX = 0.0F;
            foreSprites[i].posY = 0.0F;
            foreSprites[i].angle = 0.0F;
            foreSprites[i].pivotX = 0.0F;
            foreSprites[i].flags = 0;
            flagSprites[i].posX = 0.0F;
            flagSprites[i].posY = 0.0F;
            flagSprites[i].angle = 0.0F;
            flagSprites[i].pivotX = 0.0F;
            flagSprites[i].flags = 0;
            floorSprites[i].posX = 0.0F;
            floorSprites[i].posY = 0.0F;
            floorSprites[i].angle = 0.0F;
            floorSprites[i].pivotX = 0.0F;
            floorSprites[i].flags = 0;
            floorOverlaySprites[i].posX = 0.0F;
            floorOverlaySprites[i].posY = 0.0F;
            floorOverlaySprites[i].angle = 0.0F;
            floorOverlaySprites[i].pivotX = 0.0F;
            floorOverlaySprites[i].flags = 0;
            wallSprites[i].posX = 0.0F;
            wallSprites[i].posY = 0.0F;
            wallSprites[i].angle = 0.0F;
            wallSprites[i].pivotX = 0.0F;
            wallSprites[i].flags = 0;
        }
    }

    /**
     * Stores the low byte in byte 0 and tileId / 256 in byte 2: 0x0305 gives 5 and 3.
     */
    void writeTileY(int x, int y, int tileId) {
        int offset = x * 4 + mapWidth * 4 * y + 256;
        if(dataLength > offset) {
            int low = tileId & 0xff;
            mapData[offset + 0] = (byte)(low >= 128 ? low - 256 : low);
            int upper = tileId / 256;
            mapData[offset + 2] = (byte)(upper >= 128 ? upper - 256 : upper);
        }
    }

    /**
     * Byte 2 with bit 0 cleared, so 7 reads as 6; getTileMeta builds region codes from it.
     */
    int getTileFlags(int x, int y) {
        int limit = 256;
        if(x < 0)
            x = 0;
        if(y < 0)
            y = 0;
        int clampedX = x > 256 ? 256 : x;
        int offset = ((y <= 256 ? y : limit) * mapWidth + clampedX) * 4 + 256;
        int flags;
        if(offset >= 0 && offset < dataLength) {
            flags = mapData[offset + 2] & 0xff & 0xfe;
        } else {
            flags = 0;
        }
        return flags;
    }

    // 画面内のタイルをスプライトとして積む
    void buildVisibleSprites() {
        // Walks mapData from the top-left visible cell, culls cells whose four corners all lie off
        // a 320-px-wide screen, resolves each id, decides roof and shade, applies masks and fills
        // the sprite lists render draws. It also advances the roof reveal counter and the
        // animation frames.
        int col = 0;
        int row = 0;
        int length = this.dataLength;
        int fogged = 0;
        int screenHeight = (int)APP.getScreen().height;
        // High nibble 16 marks region maps; maps 116..133 use region mode regardless.
        int floorType = GameData.mapInfo[mapId].floorType & 0xf0;
        int regionMode = 0;
        if(floorType == 16 || mapId >= 116 && mapId <= 133)
            regionMode = 1;
        // Map cells are 16 px in the data and drawn 20 px wide.
        float size = 16.0F * 1.25F;
        // Under a roof, cells with byte 2 above this limit are drawn normally; maps 72..80 and
        // 116..133 use 1, others 2.
        int heightLimit = 2;
        if(mapId >= 72 && mapId <= 80 || mapId >= 116 && mapId <= 133)
            heightLimit = 1;
        clearSprites();
        solidCount = 0;
        topCount = 0;
        foreCount = 0;
        flagCount = 0;
        overlayCount = 0;
        if(!APP.getBattle().active)
            frameCounter++;
        // Five built frames per animation step, so animFrame repeats every 20 and animFrame2 every
        // 15.
        if(frameCounter == 5) {
            frameCounter = 0;
            animFrame++;
            if(animFrame == 4)
                animFrame = 0;
            animFrame2++;
            if(animFrame2 == 3)
                animFrame2 = 0;
        }
        hideStale();
        // Start column from the camera: camX -50 gives 2; the water phase is seeded from it before
        // the first build.
        if(camX <= 0.0F) {
            col = (int)Math.abs(camX / 20.0F);
            if(!tilesBuilt)
                waterPhase = col % 3;
        }
        if(camY <= 0.0F)
            row = (int)Math.abs(camY / 20.0F);
        int offset = (mapWidth * row + col) * 4 + 256;
        cornerTopLeft.set(0.0F, 0.0F);
        cornerTopRight.set(0.0F, 0.0F);
        cornerBottomLeft.set(0.0F, 0.0F);
        cornerBottomRight.set(0.0F, 0.0F);
        int tileId = 0;
        // col and row are kept by hand, wrapping at mapWidth, while the offset simply steps
        // through the data.
        for(; offset < length; offset += 4) {
            int region = getTileMeta(col, row);
            int screenX = (int)(camX + col % mapWidth * size);
            int screenY = (int)(camY + row % mapHeight * size);
            cornerTopLeft.set(screenX, screenY);
            cornerTopRight.set(screenX + size, screenY);
            cornerBottomLeft.set(screenX, screenY + size);
            cornerBottomRight.set(screenX + size, screenY + size);
            int visible = 0;
            // A cell is drawn if any corner falls within x -10..320 and y -10..screen height.
            if(cornerTopLeft.x >= -10.0F && cornerTopLeft.x <= 320 && cornerTopLeft.y >= -10.0F && cornerTopLeft.y <= screenHeight) {
                visible = 1;
            } else if(cornerTopRight.x >= -10.0F && cornerTopRight.x <= 320 && cornerTopRight.y >= -10.0F && cornerTopRight.y <= screenHeight) {
                visible = 1;
            } else if(cornerBottomLeft.x >= -10.0F && cornerBottomLeft.x <= 320 && cornerBottomLeft.y >= -10.0F && cornerBottomLeft.y <= screenHeight) {
                visible = 1;
            } else if(cornerBottomRight.x >= -10.0F && cornerBottomRight.x <= 320 && cornerBottomRight.y >= -10.0F && cornerBottomRight.y <= screenHeight) {
                visible = 1;
            }
            if(visible != 0) {
                // Screen cell + 1, so a tile starting at x -10 still maps to column 0;
                // coveredTiles is indexed by these.
                int coverX = (int)(screenX / size + 1.0F);
                int coverY = (int)(screenY / size + 1.0F);
                int cellX = screenX / 20;
                int cellY = (screenY + 2) / 20;
                if(cellX < 0)
                    cellX = 0;
                if(cellY < 0)
                    cellY = 0;
                if(cellX >= 18)
                    cellX = 17;
                if(cellX >= 30)
                    cellY = 29;
                if(maxVisibleCol < cellX)
                    maxVisibleCol = cellX;
                if(maxVisibleRow < cellY)
                    maxVisibleRow = cellY;
                // World cells inside inSafeZone go to the top and fore lists so render draws them
                // with the snow images.
                boolean snowArea = inSafeZone(col, row);
                if(mapId == 0) {
                    tileId = checkTile(mapData[offset] & 0xff, mapData[offset + 1] & 0xff, col, row);
                } else if(!player.underRoof) {
                    if(regionMode == 0) {
                        if((mapData[offset + 2] & 0xff) < 1) {
                            tileId = checkTile(mapData[offset] & 0xff, mapData[offset + 1] & 0xff, col, row);
                            if(!scrolling)
                                coveredTiles[coverX][coverY] = false;
                        } else if((mapData[offset + 2] & 0xff) >= 1) {
                            tileId = checkTile(mapData[offset] & 0xff, mapData[offset + 1] & 0xff, col, row);
                            int rawHeight = mapData[offset + 2] & 0xff;
                            if(!scrolling)
                                coveredTiles[coverX][coverY] = true;
                        }
                    } else if(currentTile == -1 && region == -1) {
                        tileId = checkTile(mapData[offset] & 0xff, mapData[offset + 1] & 0xff, col, row);
                        if(!scrolling)
                            coveredTiles[coverX][coverY] = false;
                    } else if(!sameGroup(currentTile, region)) {
                        tileId = checkTile(mapData[offset] & 0xff, mapData[offset + 1] & 0xff, col, row);
                        int rawHeight = mapData[offset + 2] & 0xff;
                        if(!scrolling)
                            coveredTiles[coverX][coverY] = true;
                    }
                    // Map 133's shared cells follow region 21: covered and fogged unless the
                    // current region is 21 or none.
                    if(mapId == 133 && !scrolling && col >= 26 && col <= 31 && row >= 52 && row <= 53) {
                        if(currentTile != 21 && currentTile != -1) {
                            if(currentTile != 21 && currentTile != -1) {
                                coveredTiles[coverX][coverY] = true;
                                fogged = 1;
                            }
                        } else {
                            region = currentTile;
                            coveredTiles[coverX][coverY] = false;
                            fogged = 0;
                        }
                    }
                } else {
                    // Under a roof, only cells above heightLimit (or the current region) draw
                    // normally; once the reveal ends the rest are fogged.
                    if(regionMode == 0) {
                        if((mapData[offset + 2] & 0xff) > heightLimit) {
                            tileId = checkTile(mapData[offset] & 0xff, mapData[offset + 1] & 0xff, col, row);
                            int rawHeight = mapData[offset + 2] & 0xff;
                        } else if(scrollEnded) {
                            tileId = checkTile(mapData[offset] & 0xff, mapData[offset + 1] & 0xff, col, row);
                            fogged = 1;
                        }
                    } else if(sameGroup(currentTile, region)) {
                        tileId = checkTile(mapData[offset] & 0xff, mapData[offset + 1] & 0xff, col, row);
                        int rawHeight = mapData[offset + 2] & 0xff;
                    } else if(scrollEnded) {
                        tileId = checkTile(mapData[offset] & 0xff, mapData[offset + 1] & 0xff, col, row);
                        fogged = 1;
                    }
                    if(mapId == 133 && !scrolling && col >= 26 && col <= 31 && row >= 52 && row <= 53) {
                        if(currentTile != 21 && currentTile != -1) {
                            if(currentTile != 21 && currentTile != -1) {
                                coveredTiles[coverX][coverY] = true;
                                fogged = 1;
                            }
                        } else {
                            region = currentTile;
                            coveredTiles[coverX][coverY] = false;
                            fogged = 0;
                        }
                    }
                }
                // continue skips the counter update at the bottom, so col and row are advanced
                // here.
                if(tileId == -1) {
                    col++;
                    if(col == mapWidth) {
                        col = 0;
                        row++;
                    }
                    continue;
                }
                // During a reveal, updateTileState decides this cell; 999 draws it fogged and
                // clears its hidden flag.
                if(scrolling) {
                    tileId = checkTile(mapData[offset] & 0xff, mapData[offset + 1] & 0xff, col, row);
                    int state = updateTileState(coverX, coverY, offset, false);
                    if(coveredTiles[coverX][coverY]) {
                        int rawHeight = mapData[offset + 2] & 0xff;
                    } else if(state == 999) {
                        fogged = 1;
                        hiddenTiles[col][row] = false;
                    }
                } else if(scrollActive) {
                    coveredTiles[coverX][coverY] = false;
                }
                // Maps 51..58 draw tile 13 as tile 91.
                if(mapId >= 51 && mapId <= 58 && tileId == 13)
                    tileId = 91;
                float texU = tileId % tileCols * size;
                float texV = tileId / tileRows * size;
                float shadeU;
                float shadeV;
                // Roof cells pick a shade texture: non-region maps use the height, e.g. byte 2 17
                // gives 14, so u 60, v 20.
                if(regionMode == 0 && (mapData[offset + 2] & 0xff) > 1 || regionMode != 0 && currentTile != -1 && sameGroup(currentTile, region)) {
                    if(regionMode == 0) {
                        if(floorType == 48) {
                            shadeU = 0.0F;
                            shadeV = 20.0F;
                            if((region & 0xf) == 0 || region == 0 || (mapData[offset + 2] & 0xff) <= 0 || (mapData[offset + 2] & 0xff) == 13) {
                                shadeU = 20.0F;
                                shadeV = 20.0F;
                                fogged = 0;
                            }
                        } else {
                            int height = mapData[offset + 2] & 0xff;
                            shadeU = (height - 3) % 11 * size;
                            shadeV = (height - 3) / 11 * size;
                            if((region & 0xf) == 0 && (mapData[offset + 2] & 0xff) <= 2 || region <= 0 && (mapData[offset + 2] & 0xff) <= 2) {
                                shadeU = 20.0F;
                                shadeV = 20.0F;
                                fogged = 0;
                            }
                        }
                    } else {
                        // Region shade index: codes above 16 use their low nibble minus one, 0
                        // becomes 15 and 8 becomes 18; region 19 gives 2, so u 40.
                        int shade;
                        if(region > 16) {
                            shade = (region & 0xf) - 1;
                        } else {
                            shade = region;
                        }
                        if(shade == 0)
                            shade = 15;
                        if(shade == 8)
                            shade = 18;
                        shadeU = shade % 11 * size;
                        if(scrollEnded && scrollActive && shade != 18 && shade != 15) {
                            shadeU = 80.0F;
                            shadeV = 20.0F;
                        } else {
                            shadeV = size;
                        }
                        if(region == 0) {
                            shadeU = 20.0F;
                            shadeV = 20.0F;
                            fogged = 0;
                        }
                    }
                } else {
                    if(regionMode == 0) {
                        if(floorType == 48) {
                            shadeU = 0.0F;
                            shadeV = 20.0F;
                        } else if(fogged == 0) {
                            shadeU = 20.0F;
                            shadeV = 20.0F;
                        } else {
                            shadeU = 0.0F;
                            shadeV = 20.0F;
                        }
                    } else {
                        shadeU = 4.0F * size;
                        shadeV = 20.0F;
                    }
                    // Region codes with a zero low nibble always use the clear shade at (20, 20)
                    // and are not fogged.
                    if(regionMode != 0 && (region & 0xf) == 0) {
                        shadeU = 20.0F;
                        shadeV = 20.0F;
                        fogged = 0;
                    } else if(regionMode == 0 && (region & 0xf) == 0) {
                        shadeU = 20.0F;
                        shadeV = 20.0F;
                        fogged = 0;
                    }
                }
                int maskIndex = 0;
                int masked;
                while(true) {
                    if(maskIndex >= maskRegions.length) {
                        masked = 0;
                        break;
                    }
                    // A cell is masked when its map matches and it lies outside the entry's open
                    // box; the first matching entry wins.
                    if(mapId != maskRegions[maskIndex].mapId || (maskRegions[maskIndex].x1 == -1 || col > maskRegions[maskIndex].x1) && (maskRegions[maskIndex].x2 == -1 || col < maskRegions[maskIndex].x2)
                            && (maskRegions[maskIndex].y1 == -1 || row > maskRegions[maskIndex].y1) && (maskRegions[maskIndex].y2 == -1 || row < maskRegions[maskIndex].y2)) {
                        maskIndex++;
                        continue;
                    }
                    tileId = 112;
                    texU = 112 % tileCols * size;
                    texV = 112 / tileRows * size;
                    shadeU = 0.0F;
                    shadeV = 20.0F;
                    masked = 1;
                    break;
                }
                int overlaid = 0;
                // Region maps draw tile 113 with byte 1 of 1 as an overlay.
                if(masked == 0 && regionMode != 0 && tileId == 113 && mapData[offset + 1] == 1)
                    overlaid = 1;
                int overlayIndex = 0;
                int keepFloor;
                while(true) {
                    if(overlayIndex >= overlayMaskRegions.length) {
                        keepFloor = 0;
                        break;
                    }
                    // Overlay entries cancel that overlay for tiles 113 or 0 inside their
                    // inclusive bounds; on map 81, tile 0 there also keeps the floor.
                    if((mapId == overlayMaskRegions[overlayIndex].mapId && tileId == 113 || mapId == overlayMaskRegions[overlayIndex].mapId && tileId == 0)
                            && (overlayMaskRegions[overlayIndex].x1 == -1 || col <= overlayMaskRegions[overlayIndex].x1) && (overlayMaskRegions[overlayIndex].x2 == -1 || col >= overlayMaskRegions[overlayIndex].x2)
                            && (overlayMaskRegions[overlayIndex].y1 == -1 || row <= overlayMaskRegions[overlayIndex].y1) && (overlayMaskRegions[overlayIndex].y2 == -1 || row >= overlayMaskRegions[overlayIndex].y2)) {
                        overlaid = 0;
                        keepFloor = mapId == 81 && tileId == 0 ? 1 : 0;
                        break;
                    }
                    overlayIndex++;
                }
                // Maps 73 and 81 draw tiles 0 and 6 as overlays unless kept as floor above.
                if((mapId == 73 || mapId == 81) && (tileId == 0 || tileId == 6) && keepFloor == 0)
                    overlaid = 1;
                if(mapId != 0) {
                    // Fogged cells get only a shade sprite; others go to solid (byte 1 not 1) or
                    // overlay, and hiddenTiles records which.
                    if(fogged != 0 && masked == 0 && overlaid == 0) {
                        if(mapId >= 116 && mapId <= 133) {
                            shadeU = 0.0F;
                            shadeV = 20.0F;
                        }
                        flagSprites[flagCount].posX = screenX;
                        flagSprites[flagCount].posY = screenY;
                        flagSprites[flagCount].texU = shadeU;
                        flagSprites[flagCount].texV = shadeV;
                        flagSprites[flagCount].angle = size;
                        flagSprites[flagCount].pivotX = size;
                        flagSprites[flagCount].flags = 5;
                        flagCount++;
                        hiddenTiles[col][row] = true;
                    } else if((mapData[offset + 1] & 0xff) != 1 && masked == 0) {
                        solidSprites[solidCount].posX = screenX;
                        solidSprites[solidCount].posY = screenY;
                        solidSprites[solidCount].texU = texU;
                        solidSprites[solidCount].texV = texV;
                        solidSprites[solidCount].angle = size;
                        solidSprites[solidCount].pivotX = size;
                        solidSprites[solidCount].flags = 1;
                        solidCount++;
                        hiddenTiles[col][row] = false;
                    } else {
                        overlaySprites[overlayCount].posX = screenX;
                        overlaySprites[overlayCount].posY = screenY;
                        overlaySprites[overlayCount].texU = texU;
                        overlaySprites[overlayCount].texV = texV;
                        overlaySprites[overlayCount].angle = size;
                        overlaySprites[overlayCount].pivotX = size;
                        overlaySprites[overlayCount].flags = 2;
                        overlayCount++;
                        hiddenTiles[col][row] = false;
                    }
                    // A covered cell gets a second shade sprite on top; maps 116..133 pick dark or
                    // clear shade by region.
                    if(coveredTiles[coverX][coverY] && overlaid == 0) {
                        if(mapId >= 116 && mapId <= 133 && ((region & 0xf) != 0 || (region & 0xf) == (currentTile & 0xf))) {
                            shadeU = 0.0F;
                            shadeV = 20.0F;
                        } else if(mapId >= 116 && mapId <= 133 && ((region & 0xf) == 0 || (region & 0xf) == (currentTile & 0xf))) {
                            shadeU = 20.0F;
                            shadeV = 20.0F;
                        }
                        flagSprites[flagCount].posX = screenX;
                        flagSprites[flagCount].posY = screenY;
                        flagSprites[flagCount].texU = shadeU;
                        flagSprites[flagCount].texV = shadeV;
                        flagSprites[flagCount].angle = size;
                        flagSprites[flagCount].pivotX = size;
                        flagSprites[flagCount].flags = 5;
                        flagCount++;
                        hiddenTiles[col][row] = true;
                    }
                } else if(snowArea) {
                    if(tileLayer == 0) {
                        if(mapId == 0 && tileId >= 240) {
                            topSprites[topCount].posX = screenX;
                            topSprites[topCount].posY = screenY;
                            topSprites[topCount].texU = texU;
                            topSprites[topCount].texV = texV;
                            topSprites[topCount].angle = size;
                            topSprites[topCount].pivotX = size;
                            topSprites[topCount].flags = 2;
                            topCount++;
                        } else {
                            topSprites[topCount].posX = screenX;
                            topSprites[topCount].posY = screenY;
                            topSprites[topCount].texU = texU;
                            topSprites[topCount].texV = texV;
                            topSprites[topCount].angle = size;
                            topSprites[topCount].pivotX = size;
                            topSprites[topCount].flags = 2;
                            topCount++;
                        }
                    } else if(mapId == 0 && tileId >= 112) {
                        foreSprites[foreCount].posX = screenX;
                        foreSprites[foreCount].posY = screenY;
                        foreSprites[foreCount].texU = texU;
                        foreSprites[foreCount].texV = texV;
                        foreSprites[foreCount].angle = size;
                        foreSprites[foreCount].pivotX = size;
                        foreSprites[foreCount].flags = 2;
                        foreCount++;
                    } else {
                        foreSprites[foreCount].posX = screenX;
                        foreSprites[foreCount].posY = screenY;
                        foreSprites[foreCount].texU = texU;
                        foreSprites[foreCount].texV = texV;
                        foreSprites[foreCount].angle = size;
                        foreSprites[foreCount].pivotX = size;
                        foreSprites[foreCount].flags = 2;
                        foreCount++;
                    }
                } else if(tileLayer == 0) {
                    if(mapId == 0 && tileId >= 240) {
                        solidSprites[solidCount].posX = screenX;
                        solidSprites[solidCount].posY = screenY;
                        solidSprites[solidCount].texU = texU;
                        solidSprites[solidCount].texV = texV;
                        solidSprites[solidCount].angle = size;
                        solidSprites[solidCount].pivotX = size;
                        solidSprites[solidCount].flags = 1;
                        solidCount++;
                    } else {
                        solidSprites[solidCount].posX = screenX;
                        solidSprites[solidCount].posY = screenY;
                        solidSprites[solidCount].texU = texU;
                        solidSprites[solidCount].texV = texV;
                        solidSprites[solidCount].angle = size;
                        solidSprites[solidCount].pivotX = size;
                        solidSprites[solidCount].flags = 1;
                        solidCount++;
                    }
                } else if(mapId == 0 && tileId >= 112) {
                    overlaySprites[overlayCount].posX = screenX;
                    overlaySprites[overlayCount].posY = screenY;
                    overlaySprites[overlayCount].texU = texU;
                    overlaySprites[overlayCount].texV = texV;
                    overlaySprites[overlayCount].angle = size;
                    overlaySprites[overlayCount].pivotX = size;
                    overlaySprites[overlayCount].flags = 2;
                    overlayCount++;
                } else {
                    overlaySprites[overlayCount].posX = screenX;
                    overlaySprites[overlayCount].posY = screenY;
                    overlaySprites[overlayCount].texU = texU;
                    overlaySprites[overlayCount].texV = texV;
                    overlaySprites[overlayCount].angle = size;
                    overlaySprites[overlayCount].pivotX = size;
                    overlaySprites[overlayCount].flags = 2;
                    overlayCount++;
                }
            }
            // The water phase advances per cell and cycles 0..2.
            waterPhase++;
            if(waterPhase == 3)
                waterPhase = 0;
            // Cleared so the next cell does not inherit this cell's layer.
            tileLayer = 0;
            col++;
            if(col == mapWidth) {
                col = 0;
                row++;
                // Stops after a row whose last cell lies at or below screen height - 10.
                if(screenX >= 32 && screenY >= screenHeight - 10)
                    break;
            }
            fogged = 0;
        }
        // A parked ship on this map is placed on screen relative to the camera.
        if(APP.getPartyData().shipMap == mapId && !APP.getPartyData().onShip) {
            int shipScreenX = (int)(camX + APP.getPartyData().shipX);
            int shipScreenY = (int)(camY + APP.getPartyData().shipY);
            player.setShipPos((float)shipScreenX, (float)shipScreenY);
        }
        // One reveal step per built frame, so a full reveal with visibleSpan 24 takes 24 frames.
        if(scrolling) {
            if(scrollDirection == 0) {
                scrollCounter++;
            } else {
                scrollCounter--;
            }
            APP.getLeader().setScreen(0.0F, APP.getLeader().screenX, 0.0F, APP.getLeader().screenY, APP.getLeader().facing);
        }
        tilesBuilt = true;
        if(APP.getPartyData().shipMap == mapId && !APP.getPartyData().onShip) {
            int shipScreenX = (int)camX + APP.getPartyData().shipX;
            int shipScreenY = (int)camY + APP.getPartyData().shipY;
            player.setShipPos((float)shipScreenX, (float)shipScreenY);
        }
        tilesBuilt = true;
    }

    int getTileAttr(int x, int y) {
        int limit = 256;
        if(x < 0)
            x = 0;
        if(y < 0)
            y = 0;
        int clampedX = x > 256 ? 256 : x;
        int offset = ((y <= 256 ? y : limit) * mapWidth + clampedX) * 4 + 256;
        int attr;
        if(offset < dataLength && offset >= 0) {
            attr = mapData[offset + 2] & 0xff;
        } else {
            attr = 0;
        }
        return attr;
    }

    // 床と壁の描画
    void buildFloorSprites() {
        // Rows cover the screen plus 4: a 480-px screen gives 28 rows of 17 filler tiles.
        int rows = (int)(APP.getScreen().height / 20.0F + 4.0F);
        int row = 0;
        int col = 0;
        int startCol = solidCount % 17;
        int startRow = 0 % rows;
        int baseX = (int)prevX;
        int baseY = (int)prevY;
        // Same floor-type nibble as buildVisibleSprites; 16 selects the region shade rules below.
        int floorType = GameData.mapInfo[mapId].floorType & 0xf0;
        floorCount = 0;
        wallCount = 0;
        floorOverlayCount = 0;
        // Brings the base into (-20, 0]: prevX -50 becomes -10 and 45 becomes -15, so the grid
        // stays aligned with the moving map.
        while(true) {
            if(baseX > 0) {
                baseX -= 20;
                continue;
            }
            if(baseX > -20)
                break;
            baseX += 20;
        }
        while(true) {
            if(baseY > 0) {
                baseY -= 20;
                continue;
            }
            if(baseY > -20)
                break;
            baseY += 20;
        }
        // Each filler cell is drawn behind the map; col and row index coveredTiles directly.
        for(int count = 0; count < rows * 17; count++) {
            int cellCol = col % 17;
            int cellRow = row % rows;
            int drawX = (int)(cellCol * 20.0F + baseX);
            int drawY = (int)(cellRow * 20.0F + baseY);
            if(drawX >= 340)
                drawX = (int)(baseX + -1.0F * 20.0F);
            if(drawY >= APP.getScreen().height + 20.0F)
                drawY = (int)(baseY + -1 % rows * 20.0F);
            int cellX = drawX / 20;
            int cellY = drawY / 20;
            // The filler id comes from the last cell of the map's first row: width 32 gives offset
            // 256 + 31 * 4 = 380.
            int edgeOffset = (mapWidth - 1) * 4 + 256;
            // Grid position relative to the map origin, used for the mask test.
            int maskX = (int)(drawX - prevX) / 20;
            int maskY = (int)(drawY + 2 - prevY) / 20;
            int tile;
            int hidden;
            // During a reveal, 999 from updateTileState marks the filler cell hidden.
            if(scrolling) {
                tile = updateTileState(col, row, 0, true);
                if(tile != 999) {
                    tile = resolveTileId(mapData[edgeOffset] & 0xff, mapData[edgeOffset + 1] & 0xff, cellX, cellY, true);
                    hidden = 0;
                } else {
                    hidden = 1;
                }
            } else if(mapId != 16) {
                tile = resolveTileId(mapData[edgeOffset] & 0xff, mapData[edgeOffset + 1] & 0xff, cellX, cellY, true);
                hidden = 0;
            } else {
                tile = resolveTileId(mapData[edgeOffset] & 0xff, mapData[edgeOffset + 1] & 0xff, cellX, cellY, true);
                hidden = 0;
            }
            // Once a reveal has ended under a roof, the filler becomes tile 12, hidden.
            if(scrollEnded && (player.underRoof || scrollActive)) {
                tile = 12;
                hidden = 1;
            }
            // Animation types 4 and 5 always use filler 112.
            if(GameData.tileAnimType[mapId] == 4 || GameData.tileAnimType[mapId] == 5)
                tile = 112;
            // Region maps show hidden filler as tile 15.
            if(floorType == 16 && hidden != 0)
                tile = 15;
            int texU = (int)(tile % tileCols * 20.0F);
            int texV = (int)(tile / tileRows * 20.0F);
            float shadeU;
            float shadeV;
            // Non-region maps shade by id: covered cells use id - 3, and hidden cells use the dark
            // shade at (0, 20).
            if(floorType != 16) {
                if(coveredTiles[col][row]) {
                    shadeU = (tile - 3) % 11 * 20.0F;
                    tile -= 3;
                    shadeV = tile / 11 * 20.0F;
                    if(hidden != 0) {
                        shadeU = 0.0F;
                        shadeV = 20.0F;
                    }
                } else {
                    shadeU = tile % 11 * 20.0F;
                    shadeV = tile / 11 * 20.0F;
                    if(hidden != 0) {
                        shadeU = 0.0F;
                        shadeV = 20.0F;
                    }
                }
            } else {
                // Region maps: 15 % 11 * 20 = 80 for hidden, 0 otherwise; after a finished reveal
                // the shade is u 80.
                shadeU = (hidden != 0 ? 15 : 11) % 11 * 20.0F;
                if(scrollEnded && scrollActive) {
                    shadeU = 80.0F;
                    shadeV = 20.0F;
                } else {
                    shadeV = 20.0F;
                }
            }
            int maskIndex = 0;
            int masked;
            while(true) {
                if(maskIndex >= maskRegions.length) {
                    masked = 0;
                    break;
                }
                // Masking here uses the inclusive outside test: maskX at or beyond x2 is masked,
                // matching buildVisibleSprites' strict inside test.
                if(mapId == maskRegions[maskIndex].mapId && (maskRegions[maskIndex].x1 != -1 && maskX <= maskRegions[maskIndex].x1 || maskRegions[maskIndex].x2 != -1 && maskX >= maskRegions[maskIndex].x2
                        || maskRegions[maskIndex].y1 != -1 && maskY <= maskRegions[maskIndex].y1 || maskRegions[maskIndex].y2 != -1 && maskY >= maskRegions[maskIndex].y2)) {
                    texU = (int)(112 % tileCols * 20.0F);
                    texV = (int)(112 / tileRows * 20.0F);
                    masked = 1;
                    break;
                }
                maskIndex++;
            }
            int overlaid = 0;
            // A default tile of 113 draws the filler from the overlay atlas.
            if(masked == 0 && GameData.mapInfo[mapId].defaultTile % 256 == 113) {
                texU = (int)(113 % tileCols * 20.0F);
                texV = (int)(113 / tileRows * 20.0F);
                overlaid = 1;
            }
            // Maps 73 and 81 always draw their default tile as overlay filler.
            if(mapId == 73 || mapId == 81) {
                int defaultTile = GameData.mapInfo[mapId].defaultTile % 256;
                texU = (int)(defaultTile % tileCols * 20.0F);
                texV = (int)(defaultTile / tileRows * 20.0F);
                overlaid = 1;
            }
            // Off the world map, hidden cells use the wall image, and byte 1 of the edge cell
            // chooses floor or overlay.
            if(mapId != 0) {
                if(hidden != 0 && masked == 0 && overlaid == 0) {
                    wallSprites[wallCount].posX = drawX;
                    wallSprites[wallCount].posY = drawY;
                    wallSprites[wallCount].texU = shadeU;
                    wallSprites[wallCount].texV = shadeV;
                    wallSprites[wallCount].angle = 20.0F;
                    wallSprites[wallCount].pivotX = 20.0F;
                    wallSprites[wallCount].flags = 2;
                    wallCount++;
                } else if((mapData[edgeOffset + 1] & 0xff) == 0 && masked == 0) {
                    floorSprites[floorCount].posX = drawX;
                    floorSprites[floorCount].posY = drawY;
                    floorSprites[floorCount].texU = texU;
                    floorSprites[floorCount].texV = texV;
                    floorSprites[floorCount].angle = 20.0F;
                    floorSprites[floorCount].pivotX = 20.0F;
                    floorSprites[floorCount].flags = 0;
                    floorCount++;
                } else {
                    floorOverlaySprites[floorOverlayCount].posX = drawX;
                    floorOverlaySprites[floorOverlayCount].posY = drawY;
                    floorOverlaySprites[floorOverlayCount].texU = texU;
                    floorOverlaySprites[floorOverlayCount].texV = texV;
                    floorOverlaySprites[floorOverlayCount].angle = 20.0F;
                    floorOverlaySprites[floorOverlayCount].pivotX = 20.0F;
                    floorOverlaySprites[floorOverlayCount].flags = 0;
                    floorOverlayCount++;
                }
            } else if(tileLayer == 0) {
                floorSprites[floorCount].posX = drawX;
                floorSprites[floorCount].posY = drawY;
                floorSprites[floorCount].texU = texU;
                floorSprites[floorCount].texV = texV;
                floorSprites[floorCount].angle = 20.0F;
                floorSprites[floorCount].pivotX = 20.0F;
                floorSprites[floorCount].flags = 0;
                floorCount++;
            } else {
                floorOverlaySprites[floorOverlayCount].posX = drawX;
                floorOverlaySprites[floorOverlayCount].posY = drawY;
                floorOverlaySprites[floorOverlayCount].texU = texU;
                floorOverlaySprites[floorOverlayCount].texV = texV;
                floorOverlaySprites[floorOverlayCount].angle = 20.0F;
                floorOverlaySprites[floorOverlayCount].pivotX = 20.0F;
                floorOverlaySprites[floorOverlayCount].flags = -1;
                floorOverlayCount++;
            }
            if(col == 17) {
                col = 0;
                row++;
            }
            col++;
        }
        // These lists are drawn here, so calling render after buildVisibleSprites puts the filler
        // under the map tiles.
        if(floorCount > 0)
            SLRender3D.drawSprites(tileImage, 0.0F, 0.0F, 0.0F, 0.0F, floorSprites, floorCount);
        if(floorOverlayCount > 0)
            SLRender3D.drawSprites(overlayImage, 0.0F, 0.0F, 0.0F, 0.0F, floorOverlaySprites, floorOverlayCount);
        if(wallCount > 0)
            SLRender3D.drawSprites(wallImage, 0.0F, 0.0F, 0.0F, 0.0F, wallSprites, wallCount);
    }

    // 9ビットのタイル番号
    int getFullTileId(int x, int y) {
        int limit = 256;
        if(x < 0)
            x = 0;
        if(y < 0)
            y = 0;
        int clampedX = x > 256 ? 256 : x;
        int offset = ((y <= 256 ? y : limit) * mapWidth + clampedX) * 4 + 256;
        int tileId;
        if(offset >= 0 && offset < dataLength) {
            int low = mapData[offset] & 0xff & 0xff;
            // Bit 0 of byte 1 is the ninth bit: byte 0 of 120 with bit 0 set gives 376, the
            // threshold isBlockedByTiles uses.
            tileId = (mapData[offset + 1] & 0xff & 1) * 256 + low;
        } else {
            tileId = 0;
        }
        return tileId;
    }

    /**
     * Floor and walls are drawn first; map tiles follow, and the world map adds snow, overlay and
     * fore layers.
     */
    void render() {
        buildFloorSprites();
        if(mapId != 0) {
            if(solidCount > 0)
                SLRender3D.drawSprites(tileImage, 0.0F, 0.0F, 0.0F, 0.0F, solidSprites, solidCount);
        } else {
            if(isRondalkia) {
                SLRender3D.drawSprites(snowImage, 0.0F, 0.0F, 0.0F, 0.0F, solidSprites, solidCount);
                SLRender3D.drawSprites(snowImage, 0.0F, 0.0F, 0.0F, 0.0F, topSprites, topCount);
            } else {
                SLRender3D.drawSprites(tileImage, 0.0F, 0.0F, 0.0F, 0.0F, solidSprites, solidCount);
                SLRender3D.drawSprites(tileImage, 0.0F, 0.0F, 0.0F, 0.0F, topSprites, topCount);
            }
            SLRender3D.drawSprites(overlayImage, 0.0F, 0.0F, 0.0F, 0.0F, overlaySprites, overlayCount);
            SLRender3D.drawSprites(snowOverlayImage, 0.0F, 0.0F, 0.0F, 0.0F, foreSprites, foreCount);
        }
    }

    // 移動中の処理
    void stepMove() {
        float dx;
        if(APP.getScreen().fastMode) {
            dx = 2.0F * 1.25F;
        } else {
            dx = 2.0F * 1.25F;
        }
        float cellStepY;
        float cellStepX;
        float dy;
        float halfY;
        float halfX;
        // The camera moves against the step: a down step (0) lowers camY by 2.5; the cell steps go
        // to the leader's setCell.
        switch(moveDir) {
        case 0:
            dy = -dx;
            camY += dy;
            cellStepY = -1.0F * 2.0F;
            cellStepX = 0.0F;
            halfY = 0.5F;
            halfX = 0.0F;
            dx = 0.0F;
            break;
        case 1:
            dx = -dx;
            camX += dx;
            cellStepY = 0.0F;
            cellStepX = -1.0F * 2.0F;
            dy = 0.0F;
            halfY = 0.0F;
            halfX = 0.5F;
            break;
        case 2:
            camX += dx;
            cellStepY = 0.0F;
            cellStepX = 2.0F;
            dy = 0.0F;
            halfY = 0.0F;
            halfX = -0.5F;
            break;
        case 3:
            camY += dx;
            cellStepY = 2.0F;
            cellStepX = 0.0F;
            dy = dx;
            dx = 0.0F;
            halfY = -0.5F;
            halfX = 0.0F;
            break;
        default:
            cellStepY = 0.0F;
            cellStepX = 0.0F;
            dy = 0.0F;
            dx = 0.0F;
            halfY = 0.0F;
            halfX = 0.0F;
            break;
        }
        // Leader screen position moves with the camera offset for this call.
        float focusX = player.screenX + dx;
        float focusY = player.screenY + dy;
        // Four calls complete a half cell at speed 1 (10 px), eight complete a whole cell at speed
        // 2 (20 px).
        moveProgress += 2.0F;
        APP.getLeader().setScreen(dx, focusX, dy, focusY, moveDir);
        if(APP.getScreen().fastMode)
            speedMode = 2;
        if(moveProgress >= 8.0F * speedMode) {
            // wrapAround repositions the player itself on a world-edge jump, so the cell is only
            // advanced when no jump occurred.
            if(!wrapAround()) {
                player.addCell(speedMode * halfX, speedMode * halfY);
                if(APP.getScreen().fastMode) {
                    player.formation += 2;
                } else {
                    player.formation++;
                }
            }
            moveProgress = 0.0F;
            needsRedraw = false;
            stepLatch = false;
            turnLatch = false;
            walkable = true;
            stepDone = true;
            // Auto-walk pauses walkSpeed / 20 frames when the leader lands on a multiple of 16.
            if(game.sceneCtrl.autoWalk && (APP.getLeader().moveX & 0xf) == 0 && (APP.getLeader().moveY & 0xf) == 0)
                APP.getLeader().waitTimer = APP.getLeader().walkSpeed / 20;
            if(!APP.getWindow().isOpen() && !APP.getDialog().isShown()) {
                game.follower.resume();
                APP.getFollower().resume();
            }
            // Ending a step restores speed 1 and resumes followers unless a window or dialog is
            // open.
            APP.getLeader().setCell(cellStepX, APP.getLeader().tileX * 1.25F, cellStepY, APP.getLeader().tileY * 1.25F, moveDir);
            speedMode = 1;
        }
    }

    /**
     * Cells are converted to 16-px units; the first strip requires facing 1. updateEvent uses it
     * to place the player before or after loading.
     */
    boolean inReturnArea(int x, int y) {
        int px = x * 16;
        int py = y * 16;
        return px == 528 && py >= 544 && py <= 1608 && APP.getLeader().facing == 1
                || px >= 544 && px <= 1376 && py >= 544 && py <= 1608
                || px >= 1392 && px <= 1488 && py >= 544 && py <= 1240;
    }

    // セーブ読み込み時などにカメラをプレイヤーの位置に合わせる
    void centerCamera() {
        snapToTile();
        // Same formula as placePlayerAt: the player's pixel cell at screen column 7.5 and row 8.5,
        // plus the screen offset.
        setCamera((int)((7.5F - pixelX / 16.0F) * 20.0F + 0.0F * 20.0F),
                (int)(20.0F * 0.0F + (8.5F - pixelY / 16.0F) * 20.0F + APP.getScreen().offsetY));
        player.setFocus(160.0F, 190.0F + APP.getScreen().offsetY);
        player.setTilePos((int)pixelX, (int)pixelY);
        player.setFacing(facing);
        player.refresh();
        if(mapId != 0) {
            // Roof state comes from isBlocked with apply set, using the first member's facing.
            APP.getLeader().underRoof = isPassable(APP.getLeader().tileX, APP.getLeader().tileY, APP.getLeader().members[0].facing);
        } else {
            APP.getLeader().underRoof = false;
            scrollActive = false;
            scrolling = false;
            scrollEnded = true;
        }
        needsRedraw = false;
        initialized = true;
        APP.getLeader().setScreen(0.0F, APP.getLeader().screenX, 0.0F, APP.getLeader().screenY, APP.getLeader().facing);
        APP.getLeader().refresh();
        // After a reload, the event controller is run once in mode 4 and then given back its
        // previous mode.
        if(APP.getEventSys().needsReload) {
            if(inTransition)
                APP.getEventSys().stop();
            APP.getEventSys().reload();
            int mode = game.eventCtrl.mode;
            game.eventCtrl.mode = 4;
            game.eventCtrl.update();
            game.eventCtrl.mode = mode;
        }
        game.pointer.blockX = -1;
        game.pointer.blockY = -1;
        System.gc();
    }

    // 画面揺れ
    void applyShake(int x, int y) {
        // Countdown example shakeX 3: the offsets are -2 and +2, then at 0 it applies offset 5 (or
        // 4 if a camera shake runs) and drops to -1 to stop.
        shakeDx = 0;
        shakeDy = 0;
        if(shakeX > 0) {
            shakeX--;
            if(shakeX == 0) {
                if(shakeCameraX == 0) {
                    shakeDx = shakeOffsets[5];
                } else {
                    shakeDx = shakeOffsets[4];
                }
                shakeX--;
            } else {
                shakeDx = shakeOffsets[shakeX & 3];
            }
        }
        if(shakeY > 0) {
            shakeY--;
            if(shakeY == 0) {
                shakeDy = shakeOffsets[4];
                shakeY--;
            } else {
                shakeDy = shakeOffsets[shakeX & 3];
            }
        }
        camX += (float)shakeDx;
        camY += (float)shakeDy;
        // Camera shakes also move the leader sprite from x 160 and restore it when the count ends.
        if(shakeCameraX > 0) {
            shakeCameraX--;
            camX += (float)shakeOffsets[shakeCameraX & 3];
            if(shakeCameraX == 0) {
                APP.getLeader().screenX = 160.0F;
                APP.getLeader().shakeX = 0;
                camX += (float)shakeOffsets[4];
            } else {
                APP.getLeader().screenX = shakeCameraOffsets[shakeCameraX & 3] + 160;
                APP.getLeader().shakeX = shakeCameraOffsets[shakeCameraX & 3];
            }
        }
        // Vertical camera shakes restore the leader to y 190 + offsetY when done.
        if(shakeCameraY > 0) {
            shakeCameraY--;
            camY += (float)shakeOffsets[shakeCameraY & 3];
            if(shakeCameraY == 0) {
                APP.getLeader().screenY = APP.getScreen().offsetY + 190.0F;
                APP.getLeader().shakeY = 0;
                camX += (float)shakeOffsets[5];
            } else {
                APP.getLeader().screenY = APP.getScreen().offsetY + 190.0F + shakeCameraOffsets[shakeCameraY & 3];
                APP.getLeader().shakeY = shakeCameraOffsets[shakeCameraY & 3];
            }
        }
    }

    // タイルの区画番号 (-1 = 区画なし)
    int getTileMeta(int x, int y) {
        // Region code from byte 2 (bit 0 cleared) minus 2: values 0..10 map directly, 11..21 to
        // 16..26, and 22..25 to 37, 40, 53, 56. Byte 2 of 16 gives 14, so region 19.
        int region = -1;
        if(regionsEnabled != 0) {
            int value = getTileFlags(x, y) - 2;
            if(value >= 0 && value < 26) {
                if(value < 11) {
                    region = value;
                } else {
                    region = value - 11;
                    if(region < 11) {
                        region += 16;
                    } else {
                        region -= 11;
                        if(region == 0) {
                            region = 37;
                        } else if(region == 1) {
                            region = 40;
                        } else if(region == 2) {
                            region = 53;
                        } else {
                            region = 56;
                        }
                    }
                }
            }
        }
        return region;
    }

    // ワールドマップの端から反対側へ回り込む
    boolean wrapAround() {
        // The world map's 256 cells have an 8-cell margin: x at or below -8 jumps to 263 and x at
        // or above 264 jumps to -7, moving the same way.
        boolean wrapped = true;
        SLVec2 cell = player.getCellPos();
        if(cell.x <= -8.0F) {
            moveDir = 2;
            needsRedraw = true;
            tileX = 263.0F;
            tileY = cell.y;
            pixelX = tileX * 16.0F;
            pixelY = tileY * 16.0F;
            placePlayer(pixelX, pixelY, 2);
        } else if(cell.x >= 264.0F) {
            moveDir = 1;
            needsRedraw = true;
            tileX = -7.0F;
            tileY = cell.y;
            pixelX = tileX * 16.0F;
            pixelY = tileY * 16.0F;
            placePlayer(pixelX, pixelY, 1);
        } else if(cell.y <= -8.0F) {
            moveDir = 0;
            needsRedraw = true;
            tileX = cell.x;
            tileY = 263.0F;
            pixelX = tileX * 16.0F;
            pixelY = tileY * 16.0F;
            placePlayer(pixelX, pixelY, 3);
        } else if(cell.y >= 264.0F) {
            moveDir = 3;
            needsRedraw = true;
            tileX = cell.x;
            tileY = -7.0F;
            pixelX = tileX * 16.0F;
            pixelY = tileY * 16.0F;
            placePlayer(pixelX, pixelY, 0);
        } else {
            wrapped = false;
        }
        return wrapped;
    }

    // nextMapIdのマップを読み込む
    void loadMap() {
        // previousMapId keeps the old map; a reload of map 142 onto itself is treated as coming
        // from map 0.
        int noRegions = 0;
        moveCount = 0;
        this.previousMapId = this.mapId;
        this.mapId = nextMapId;
        if(this.previousMapId == this.mapId && this.previousMapId == nextMapId && nextMapId == 142)
            this.previousMapId = 0;
        if(this.mapId < 0)
            this.mapId = 0;
        // Images and the file are chosen by the new mapId, so nextMapId must be set first.
        loadMapAssets(GameData.tileImageNames[this.mapId], GameData.overlayImageNames[this.mapId], GameData.wallImageNames[this.mapId], GameData.mapFileNames[this.mapId] + ".map");
        moveEnded = true;
        // Skipped during scripts and busy event control: resets encounters (unless in a wave),
        // clears flags, restarts the event system and switches music when it changes.
        if(game != null && !APP.getEventSys().running && !game.eventCtrl.busy) {
            if(!inTransition)
                APP.resetEncounter();
            game.gameData2.flags[79] = false;
            game.gameData2.flags[80] = false;
            game.gameData2.flags[81] = false;
            game.gameData2.flags[94] = false;
            if(this.mapId == 0 && game.gameData2.flags[87]) {
                game.gameData2.flags[141] = false;
                game.gameData2.flags[1] = true;
            }
            APP.getEventSys().stop();
            APP.getEventSys().reload();
            if(GameData.mapInfo[this.previousMapId].music != GameData.mapInfo[this.mapId].music) {
                APP.getGameData().updateMusic();
                if(GameData.mapInfo[this.mapId].music == 38) {
                    APP.getPartyData().enterSpecialArea();
                } else if(GameData.mapInfo[this.previousMapId].music == 38) {
                    APP.getPartyData().leaveSpecialArea();
                }
            }
            if(APP.getGameData().flags[1] && APP.getGameData().flags[83] && APP.getGameData().progress <= 2)
                APP.getGameData().updateMusic();
            // Entering map 24 from the world with shipX below 4840 moves the ship to entry 9: 3856
            // * 1.25 = 4820.
            if(this.mapId == 24 && this.previousMapId == 0 && APP.getPartyData().shipX < 4840.0F) {
                APP.getPartyData().shipX = (int)(warpSettings[9][1] * 1.25F);
                APP.getPartyData().shipY = (int)(warpSettings[9][2] * 1.25F);
            }
        } else if(game != null && GameData.mapInfo[this.previousMapId].music != GameData.mapInfo[this.mapId].music) {
            if(GameData.mapInfo[this.mapId].music == 38) {
                APP.getPartyData().enterSpecialArea();
            } else if(GameData.mapInfo[this.previousMapId].music == 38) {
                APP.getPartyData().leaveSpecialArea();
            }
        }
        if(game != null) {
            int current = this.mapId;
            // Entering these maps from the world records which returnPoints entry the party uses
            // later.
            if(this.previousMapId == 0) {
                if(this.mapId == 51) {
                    APP.getPartyData().returnPoint = 0;
                } else if(current == 59) {
                    APP.getPartyData().returnPoint = 1;
                } else if(current == 65) {
                    APP.getPartyData().returnPoint = 2;
                } else if(current == 81) {
                    APP.getPartyData().returnPoint = 4;
                } else if(current == 88) {
                    APP.getPartyData().returnPoint = 5;
                } else if(current == 90) {
                    APP.getPartyData().returnPoint = 6;
                } else if(current == 92) {
                    if(player.worldX == 2224) {
                        APP.getPartyData().returnPoint = 8;
                    } else {
                        APP.getPartyData().returnPoint = 9;
                    }
                } else if(current == 105) {
                    APP.getPartyData().returnPoint = 11;
                } else if(current == 117) {
                    APP.getPartyData().returnPoint = 12;
                } else if(current == 133) {
                    APP.getPartyData().returnPoint = 13;
                } else if(current == 141) {
                    if(player.worldY == 976) {
                        APP.getPartyData().returnPoint = 15;
                    } else {
                        APP.getPartyData().returnPoint = 16;
                    }
                }
            } else if(this.previousMapId == 72 && this.mapId == 73) {
                APP.getPartyData().returnPoint = 3;
            } else if(this.previousMapId == 30 && current == 92) {
                APP.getPartyData().returnPoint = 7;
            } else if(this.previousMapId == 93 && current == 94) {
                APP.getPartyData().returnPoint = 10;
            } else if(this.previousMapId == 134 && current == 135) {
                APP.getPartyData().returnPoint = 14;
            }
            // The ship travels with a party that is aboard.
            if(APP.getPartyData().onShip)
                APP.getPartyData().shipMap = current;
            APP.getLeader().underRoof = APP.getMap().isBlocked(pixelX, pixelY, facing, true);
            if(this.previousMapId == 1 && this.mapId == 0) {
                APP.getGameData().flags[1] = true;
                APP.getGameData().flags[88] = false;
            }
            APP.getLeader().waitTimer = 0;
            // Coming from a map with encounter table -1 resets the formation counter.
            if(GameData.encounterTable[this.previousMapId] == -1)
                APP.getLeader().formation = 0;
        }
        tilesBuilt = true;
        int y = 0;
        int x = 0;
        // Walks the cells in row order, caching ids and setting hiddenTiles from byte 2 by the
        // current roof state.
        for(int pos = 256; pos < dataLength; pos += 4) {
            if(pos >= 256) {
                defaultLayerCache[x][y] = 0;
                defaultTileCache[x][y] = GameData.mapInfo[this.mapId].defaultTile % 256;
                tileCache[x][y] = mapData[pos] & 0xff;
                layerCache[x][y] = 0;
                if(!scrollActive) {
                    hiddenTiles[x][y] = (mapData[pos + 2] & 0xff) > 0;
                } else {
                    hiddenTiles[x][y] = (mapData[pos + 2] & 0xff) <= 0;
                }
                x++;
                if(x == mapWidth) {
                    y++;
                    if(y == mapHeight)
                        break;
                    x = 0;
                }
            }
        }
        // Every filler entry is then overwritten: map 0 uses 240, 112 uses 224, 16 and maps
        // sharing map 43's music use 134.
        for(int i = 0; i < 256; i++) {
            for(int j = 0; j < 256; j++) {
                if(this.mapId == 0) {
                    defaultTileCache[i][j] = 240;
                } else if(this.mapId == 112) {
                    defaultTileCache[i][j] = 224;
                } else if(this.mapId == 16) {
                    defaultTileCache[i][j] = 134;
                } else if(GameData.mapInfo[this.mapId].music == GameData.mapInfo[43].music) {
                    defaultTileCache[i][j] = 134;
                } else {
                    defaultTileCache[i][j] = GameData.mapInfo[this.mapId].defaultTile % 256;
                }
            }
        }
        // Entering map 17 from the world places the ship from entry 4, unscaled.
        if(this.previousMapId == 0 && this.mapId == 17) {
            APP.getPartyData().shipMap = warpSettings[4][0];
            APP.getPartyData().shipX = warpSettings[4][1];
            APP.getPartyData().shipY = warpSettings[4][2];
            APP.getPartyData().shipDir = warpSettings[4][3];
        }
        // Entering these maps sets their visit flags.
        switch(this.mapId) {
        case 4:
        case 5:
            APP.getGameData().flags[69] = true;
            break;
        case 9:
        case 10:
        case 11:
            APP.getGameData().flags[72] = true;
            break;
        case 12:
            APP.getGameData().flags[75] = true;
            break;
        case 13:
        case 14:
            APP.getGameData().flags[68] = true;
            break;
        case 15:
        case 16:
            APP.getGameData().flags[70] = true;
            break;
        case 17:
        case 18:
            APP.getGameData().flags[71] = true;
            break;
        case 19:
        case 20:
        case 21:
        case 22:
            APP.getGameData().flags[73] = true;
            break;
        case 23:
            APP.getGameData().flags[74] = true;
            break;
        case 24:
        case 25:
            APP.getGameData().flags[76] = true;
            break;
        case 26:
        case 27:
            APP.getGameData().flags[77] = true;
            break;
        case 50:
            APP.getGameData().flags[78] = true;
            break;
        default:
            break;
        }
        regionsEnabled = this.mapId != 0 ? 1 : noRegions;
    }

    /**
     * Only on map 17 are the four corner cells of a 16-px box tested: on foot ids 376 and above
     * block, aboard ids below 376 block. x 40, y 40 tests (2, 2), (3, 2), (3, 3) and (2, 3).
     */
    boolean isBlockedByTiles(int x, int y) {
        boolean blocked = true;
        int cellX = x / 16;
        int cellY = y / 16;
        if(this.mapId == 17) {
            int tile = getFullTileId(cellX, cellY);
            if(!game.playerData2.onShip ? tile >= 376 : tile < 376)
                return blocked;
            int rightX = (x + 15) / 16;
            int tileRight = getFullTileId(rightX, cellY);
            if(!game.playerData2.onShip ? tileRight >= 376 : tileRight < 376)
                return blocked;
            int bottomY = (y + 15) / 16;
            int tileBottomRight = getFullTileId(rightX, bottomY);
            if(!game.playerData2.onShip ? tileBottomRight >= 376 : tileBottomRight < 376)
                return blocked;
            int tileBottom = getFullTileId(x / 16, bottomY);
            if(!game.playerData2.onShip ? tileBottom >= 376 : tileBottom < 376)
                return blocked;
        }
        return false;
    }

    int getTileOverride(int x, int y) {
        return -1;
    }

    // startEventで始めたイベントの進行
    void updateEvent() {
        // Type 100 lifts the leader: on maps without attribute bit 4 it rises to -3 with speed 2,
        // 4, 6 and shakes; with the bit it rises to -32 and warps to spawnPoints[eventIndex].
        if(eventType == 100) {
            if(eventPhase == 0) {
                eventVelocity = 2;
                eventPhase++;
            } else if(eventPhase == 1) {
                game.soundCtrl.play(40, 5);
                eventPhase++;
            } else if(eventPhase == 2) {
                if((GameData.mapInfo[mapId].attributes & 4) == 0) {
                    if(APP.getLeader().screenY <= -3.0F) {
                        APP.getLeader().screenY = -3.0F;
                        shakeX = 40;
                        eventVelocity = 5;
                        eventPhase = 3;
                        game.soundCtrl.play(37, 5);
                        APP.getFade().finished = true;
                    } else {
                        APP.getLeader().screenY -= (float)eventVelocity;
                        eventVelocity += 2;
                    }
                } else if(APP.getLeader().screenY <= -32.0F) {
                    APP.getLeader().screenY = -32.0F;
                    if(APP.getLeader().isIdle()) {
                        GameSys.fadeVolume(500);
                        APP.getFade().start(500, 0, true);
                        eventVelocity = 5;
                        eventPhase = 4;
                    }
                } else {
                    APP.getLeader().screenY -= (float)eventVelocity;
                    eventVelocity += 2;
                }
                APP.getLeader().setScreen(0.0F, APP.getLeader().screenX, 0.0F, APP.getLeader().screenY, APP.getLeader().facing);
            } else if(eventPhase == 3 && !APP.getFade().running) {
                if(APP.getLeader().isIdle()) {
                    eventPhase = 5;
                    shakeX = 3;
                    camX += 2.0F;
                }
            } else if(eventPhase == 4 && APP.getFade().finished) {
                game.playerData2.onShip = false;
                game.gameData2.flags[97] = false;
                speedMode = 1;
                nextMapId = 0;
                pixelX = spawnPoints[eventIndex][0];
                pixelY = spawnPoints[eventIndex][1];
                snapToTile();
                loadMap();
                APP.reloadNpcs();
                APP.reloadObjects();
                placePlayer((float)spawnPoints[eventIndex][0], (float)spawnPoints[eventIndex][1], 0);
                game.sceneCtrl.reset();
                game.sceneCtrl.refresh();
                APP.getLeader().screenY = -32.0F;
                APP.getLeader().resetPose();
                applyWarp(eventIndex);
                GameSys.fadeVolume(-500);
                APP.getFade().start(-500, 0, false);
                APP.getLeader().setScreen(0.0F, APP.getLeader().screenX, 0.0F, APP.getLeader().screenY, APP.getLeader().facing);
                APP.getLeader().refresh();
                APP.resetEncounter();
                eventPhase++;
                game.soundCtrl.play(38, 5);
            } else if(eventPhase == 5 && APP.getFade().finished) {
                if(shakeX <= 0) {
                    if(APP.getLeader().screenY == 190.0F + APP.getScreen().offsetY) {
                        if(APP.getLeader().isIdle()) {
                            APP.getLeader().waitTimer = 5;
                            eventRunning = false;
                            APP.getLeader().setFocus(160.0F, 190.0F + APP.getScreen().offsetY);
                            APP.getLeader().refresh();
                            APP.getFade().setActive(false);
                        }
                    } else {
                        APP.getLeader().screenY += (float)eventVelocity;
                        eventVelocity++;
                        if(APP.getLeader().screenY >= 190.0F + APP.getScreen().offsetY)
                            APP.getLeader().screenY = 190.0F + APP.getScreen().offsetY;
                    }
                }
                APP.getLeader().animate();
                APP.getLeader().setScreen(0.0F, APP.getLeader().screenX, 0.0F, APP.getLeader().screenY, APP.getLeader().facing);
                applyShake(APP.getLeader().baseX, APP.getLeader().baseY);
            }
        } else if((eventType & 0xff) == 2) {
            if(eventPhase == 0) {
                // Type high byte n sets flags[n + 98]: type 0x0302 sets flags[101] and writes tile
                // 143 under the leader.
                int flagIndex = eventType / 256;
                if(flagIndex != 0) {
                    flagIndex += 99;
                    game.gameData2.flags[flagIndex - 1] = true;
                    writeTile(APP.getLeader().tileX / 16, APP.getLeader().tileY / 16, 143);
                }
                APP.getLeader().screenY = -32.0F;
                game.soundCtrl.play(38, 5);
                eventPhase++;
            } else if(eventPhase < 10) {
                if(APP.getLeader().advance())
                    eventPhase++;
                APP.getLeader().animate();
            } else if(eventPhase == 10) {
                APP.getFade().start(500, 0, true);
                eventPhase++;
            } else if(eventPhase == 11 && !APP.isBusy()) {
                loadMap();
                APP.reloadNpcs();
                APP.reloadObjects();
                centerCamera();
                APP.getLeader().underRoof = isPassable(APP.getLeader().tileX, APP.getLeader().tileY, APP.getLeader().facing);
                scrollEnded = true;
                scrolling = false;
                scrollActive = APP.getLeader().underRoof;
                if(scrollActive) {
                    scrollCounter = visibleSpan;
                } else {
                    scrollCounter = 0;
                }
                APP.getLeader().landed = true;
                APP.getLeader().screenY = -32.0F;
                APP.getLeader().resetPose();
                for(int i = 0; i < APP.getLeader().members.length; i++) {
                    APP.getLeader().setScreen(0.0F, APP.getLeader().screenX, 0.0F, APP.getLeader().screenY, APP.getLeader().facing);
                }
                eventVelocity = 2;
                game.sceneCtrl.reset();
                game.sceneCtrl.refresh();
                APP.getFade().start(-500, 0, false);
                eventPhase++;
            } else if(eventPhase >= 12 && !APP.isBusy()) {
                eventPhase++;
                // 落下中に回転させる
                if((eventPhase & 1) == 0) {
                    if(APP.getLeader().facing == 3) {
                        APP.getLeader().facing = 1;
                    } else if(APP.getLeader().facing == 1) {
                        APP.getLeader().facing = 0;
                    } else if(APP.getLeader().facing == 0) {
                        APP.getLeader().facing = 2;
                    } else if(APP.getLeader().facing == 2) {
                        APP.getLeader().facing = 3;
                    }
                }
                APP.getLeader().screenY += (float)eventVelocity;
                eventVelocity++;
                if(eventVelocity > 12)
                    eventVelocity = 12;
                if(APP.getLeader().screenY >= 167.0F + APP.getScreen().offsetY) {
                    player.setFocus(160.0F, 190.0F + APP.getScreen().offsetY);
                    APP.getLeader().facing = 0;
                    if(APP.getLeader().isIdle()) {
                        APP.getLeader().waitTimer = 5;
                        eventRunning = false;
                    }
                } else {
                    APP.getLeader().setScreen(0.0F, APP.getLeader().screenX, 0.0F, APP.getLeader().screenY, APP.getLeader().facing);
                }
            }
        } else if(eventType == 1) {
            if(eventPhase == 0 && !APP.getLeader().busy && APP.getLeader().advance())
                startWave();
        } else if(eventPhase == 0) {
            if(!APP.getLeader().busy)
                eventPhase++;
        } else if(eventPhase == 1) {
            if(!game.playerData2.onShip && eventType != 4)
                game.soundCtrl.play(34, 5);
            GameSys.fadeVolume(300);
            APP.getFade().start(300, 0, true);
            eventPhase++;
        } else if(eventPhase == 2) {
            if(!game.fading)
                eventPhase++;
        } else if(eventPhase == 3) {
            // Type 200 warps to returnPoints[returnPoint]; inside inReturnArea the player is
            // placed before the load.
            if(eventType == 200) {
                nextMapId = 0;
                pixelX = returnPoints[game.playerData2.returnPoint][0];
                pixelY = returnPoints[game.playerData2.returnPoint][1];
                if(inReturnArea((int)(pixelX / 16.0F), (int)(pixelY / 16.0F))) {
                    placePlayer((float)returnPoints[game.playerData2.returnPoint][0], (float)returnPoints[game.playerData2.returnPoint][1], 0);
                    loadMap();
                } else {
                    loadMap();
                    placePlayer((float)returnPoints[game.playerData2.returnPoint][0], (float)returnPoints[game.playerData2.returnPoint][1], 0);
                }
                APP.reloadNpcs();
                APP.reloadObjects();
            } else {
                // Other types read the event's destination from the maps table under lastGroup;
                // landing on map 17 from map 0 places the ship from entry 4.
                int destMap = game.gameData2.maps[lastGroup].events[eventIndex].destMap;
                if(lastGroup == 0 && destMap == 17) {
                    game.playerData2.shipMap = warpSettings[4][0];
                    game.playerData2.shipX = warpSettings[4][1];
                    game.playerData2.shipY = warpSettings[4][2];
                    game.playerData2.shipDir = warpSettings[4][3];
                }
                onStepHook(destMap, game.gameData2.maps[lastGroup].events[eventIndex].destX, game.gameData2.maps[lastGroup].events[eventIndex].destY, game.gameData2.maps[lastGroup].events[eventIndex].destDir);
            }
            APP.getLeader().waitTimer = 5;
            game.sceneCtrl.reset();
            game.sceneCtrl.refresh();
            GameSys.fadeVolume(-300);
            APP.getFade().start(-300, 0, false);
            eventPhase++;
            APP.getLeader().warpLock = true;
        } else if(eventPhase == 4 && !APP.isBusy()) {
            eventRunning = false;
            stepDone = false;
            APP.getLeader().warpLock = false;
        }
    }

    // 画面が揺らぐ演出の開始
    void startWave() {
        // inTransition stops update from rebuilding sprites until updateWave ends it.
        inTransition = true;
        eventPhase = 0;
        waveState[3] = 0;
        waveState[2] = 0;
        waveState[1] = 0;
        waveState[0] = 0;
        waveVisible = true;
    }

    void updateWave() {
        // Steps on three of every four calls.
        waveTimer += 0.75F;
        if(waveTimer >= 1.0F) {
            waveTimer -= 1.0F;
            waveState[0]++;
            if(eventPhase == 0) {
                game.soundCtrl.playOnce(35);
                eventPhase++;
            } else if(eventPhase == 1) {
                // Amplitude grows by amp / 40 + 15 until 1600.
                waveState[1] += waveState[1] / 40 + 15;
                if(waveState[1] >= 1600) {
                    waveState[2] = 0;
                    eventPhase++;
                }
            } else if(eventPhase == 2) {
                waveState[2]--;
                if(waveState[2] <= 0) {
                    APP.getFade().start(1000, 0, true);
                    eventPhase++;
                }
            } else if(eventPhase == 3) {
                if(!game.fading)
                    eventPhase++;
            } else if(eventPhase == 4) {
                loadMap();
                APP.reloadNpcs();
                APP.reloadObjects();
                centerCamera();
                APP.getLeader().underRoof = isPassable(APP.getLeader().tileX, APP.getLeader().tileY, APP.getLeader().facing);
                game.sceneCtrl.reset();
                game.sceneCtrl.refresh();
                if(APP.getLeader().underRoof) {
                    scrollCounter = visibleSpan;
                } else {
                    scrollCounter = 0;
                }
                scrolling = false;
                scrollEnded = true;
                scrollActive = APP.getLeader().underRoof;
                clearSprites();
                buildVisibleSprites();
                render();
                APP.getFade().start(-1000, 0, false);
                eventPhase++;
            } else if(eventPhase == 5) {
                waveVisible = true;
                eventPhase++;
            } else if(eventPhase == 6) {
                waveState[1] -= waveState[1] / 40 + 10;
                if(waveState[1] <= 0)
                    waveState[1] = 0;
                if(waveState[1] <= 0 && APP.getSound().channels[0].player != null && !APP.getSound().channels[0].player.isPlaying()) {
                    APP.getLeader().waitTimer = 5;
                    eventRunning = false;
                    inTransition = false;
                    APP.resetEncounter();
                    if(APP.getLeader().underRoof) {
                        scrollCounter = visibleSpan;
                    } else {
                        scrollCounter = 0;
                    }
                    scrolling = false;
                    scrollEnded = true;
                    scrollActive = APP.getLeader().underRoof;
                }
            }
        }
        for(int line = 0; line < APP.getScreen().height; line++) {
            int index = sineTable.length < line ? line - sineTable.length : line;
            int offsetX = sineTable[(index + waveState[0] * 3) % 72] * waveState[1] / 10000;
            SLRender3D.drawStrip(fadeBitmap, offsetX, line, 0.0F, line, 320.0F, 1.0F);
        }
    }

    /**
     * Clears the markers and the current shake offsets.
     */
    void resetShake() {
        markerX = -1;
        markerY = -1;
        shakeDx = 0;
        shakeDy = 0;
    }

    void hideStale() {
        if(!tilesBuilt) {}
    }

    // 高速移動時に座標をタイル単位に揃える
    void snapToTile() {
        // In fast mode, pixel positions off a 16 multiple move back 8: 168 becomes 160.
        if(APP.getScreen().fastMode) {
            if((int)pixelX % 16 != 0) {
                tileX -= 10.0F;
                pixelX -= 8.0F;
            }
            if((int)pixelY % 16 != 0) {
                tileY -= 10.0F;
                pixelY -= 8.0F;
            }
        }
    }

    // ---- state and calls the field, the events and the shops use

    public boolean frozen;
    public boolean suspended;
    public float eventX;
    public float eventY;
    public SLBitmap backLayer;
    public float backLayerWidth;
    public float backLayerHeight;
    public SLBitmap frontLayer;
    public float frontLayerWidth;
    public float frontLayerHeight;
    public float scrollSpeed;
    public boolean buttonHidden;
    public int startX;
    public int startY;
    public int loadedMapId;
    public int searchLimit;
    public boolean resetScroll;
    /**
     * Fields initialise in text order, so this names the same array as flagSprites.
     */
    public SLStackData[] objectSprites = flagSprites;
    public boolean animating;
    public SLBitmap captureTarget;
    public float scrollX;
    public float scrollY;
    public boolean eventFlag;
    /** Puppet's name for hiddenTiles, the same array, set where the constructor makes it (as an initializer here it ran first and stayed null). */
    public boolean[][] hideMask;
    public int bankMapId;

    /**
     * Fills the sprite lists only; renderSprites draws them.
     */
    public void redraw() {
        buildVisibleSprites();
    }

    public void renderSprites() {
        render();
    }

    public void updateFade() {
        updateWave();
    }

    public void refreshEvents() {
        updateEvent();
    }

    public void resetMap() {
        reset();
    }

    /** Starts a step in direction; update carries it out frame by frame. */
    void moveStep(int dir) {
        turn(dir);
    }

    boolean canMove(float x, float y, int dir, int self, boolean fromLeader) {
        return canMoveTo(x, y, dir, self, fromLeader);
    }

    /**
     * Self -1 means no NPC is skipped.
     */
    boolean canMoveTo(float x, float y, int dir, boolean fromLeader) {
        return canMoveTo(x, y, dir, -1, fromLeader);
    }

    /**
     * Unlike checkTile(int, int, int, int), this is the roof test.
     */
    boolean checkTile(float x, float y, int dir, boolean apply) {
        return isBlocked(x, y, dir, apply);
    }

    /**
     * Tile blocking, not the roof test of the float overload.
     */
    boolean isBlocked(int x, int y) {
        return isBlockedByTiles(x, y);
    }

    void warpTo(int index) {
        applyWarp(index);
    }

    /**
     * Coordinates are pixel cells in 16-px units.
     */
    void setStartPosition(int x, int y, int dir) {
        placePlayer(x, y, dir);
    }

    void setCell(int x, int y, int tileId) {
        writeTile(x, y, tileId);
    }

    void setCellAttribute(int x, int y, int tileId) {
        writeTileY(x, y, tileId);
    }

    void setMapOption(int index) {
        applyWarp(index);
    }

    /** Tile id of a 16-px cell. */
    int getTileId16(int x, int y) {
        return getFullTileId(x, y);
    }

    int getTileIndex(int x, int y) {
        return getFullTileId(x, y);
    }

    /** The index of the map's warp at a 16-px cell, or -1. */
    int findWarpIndex(int x, int y) {
        // Returns the first warp whose pixel position / 16 matches the cell.
        GameData.MapObject[] warps = APP.getGameData().maps[mapId].warps;
        for(int i = 0; i < warps.length; i++) {
            if(warps[i].x / 16 == x && warps[i].y / 16 == y)
                return i;
        }
        return -1;
    }

    boolean isInWarpArea(int x, int y) {
        return findWarpIndex(x, y) >= 0;
    }

    /** A random encounter on this step: the rate of the current area against a roll. */
    boolean checkEncounter(int x, int y, int dir) {
        // A roll below encounterRates[0] is an encounter unless disabled; x, y and dir do not
        // enter the result.
        return !APP.getConfig().noEncounters && SLFunc.randomBelow(256) < GameData.encounterRates[0];
    }

    /**
     * The next update recentres the camera and the next build refreshes the caches.
     */
    void finishLoad() {
        initialized = false;
        tilesBuilt = false;
    }

    void clearEvent() {
        triggeredEvent = false;
        eventRunning = false;
    }

    boolean isPassable(float x, float y, int dir) {
        return isPassable((int) x, (int) y, dir);
    }

    void writeTile(float x, float y, int tileId) {
        writeTile((int) x, (int) y, tileId);
    }

    /** The terrain code (byte 2) of a 16-px cell, for the battle background. */
    int terrainAt(int x, int y) {
        // Returns getTileMeta's code, so -1 wherever regions are off or byte 2 is below 2.
        return getTileMeta(x / 16, y / 16);
    }

    /**
     * True when the cell's byte 2 is 1.
     */
    boolean isAltTerrainAt(int x, int y) {
        return isTileOne(x / 16, y / 16, (mapWidth * (y / 16) + x / 16) * 4 + 256);
    }

    /**
     * Carries the party to a return point (map, x, y) after a lost battle, where it wakes as the death script's
     * return (Event opcode 27) wakes it: outside the special area the hero has his full HP and the gold is halved.
     */
    void warp(int point, int unused, int dir) {
        // Integer halving: 15 gold becomes 7; the point index wraps by GameData.returnPoints'
        // length, and update loads it after the fade.
        if(GameData.mapInfo[mapId].type != 38) {
            APP.getPartyData().hp[0] = APP.getPartyData().maxHp[0];
            java.util.Arrays.fill(APP.getPartyData().dead, false);
            APP.getPartyData().gold /= 2;
        }
        int[] p = GameData.returnPoints[point % GameData.returnPoints.length];
        nextMapId = p[0];
        pixelX = p[1];
        pixelY = p[2];
        tileX = p[1] / 16;
        tileY = p[2] / 16;
        facing = dir;
        moveEnded = false;
        triggeredEvent = true;
        APP.getFade().setActive(false);
    }
}
