/*
 * Keeps the walking hero's state: a world position whose value times sixteen gives the tile
 * coordinates, a fixed screen position for the sprite, and a ten-point trail of past positions and
 * facings. tryMove asks the map whether a step is allowed and turns the hero, while move and
 * setTilePos update the world and tile coordinates together. pushHistory shifts the trail that
 * draw reads for the trailing sprite. Each frame, tick advances the walk animation, draws the hero
 * and any extra sprites that the game's progress flags select, and checks the map for an
 * encounter. map and game must be set before tryMove, tick or draw run.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

public class Player extends SLObject {
    // per direction: index, unused, x offset, y offset, extra y offset of the side sprite
    private static final int[][] dirOffsets = new int[][]{new int[]{0, 0, 4, 0, 0}, new int[]{1, 0, 4, 0, -1}, new int[]{2, 0, -4, 0, 0}, new int[]{3, 0, -4, -4, -1}};
    /**
     * Screen pixel position of the hero sprite; draw uses it directly, and pushHistory measures
     * trail points from it.
     */
    public float posX;
    public float posY;
    /**
     * World position; move and setTilePos keep tileX and tileY equal to it times 16, truncated.
     */
    public float worldX;
    public float worldY;
    public float offsetX;
    public float offsetY;
    public int mode;
    public int animTimer2;
    public int direction;
    public int animFrame;
    public int animTimer;
    public boolean wasMoving;
    public boolean stopped;
    public boolean pending;
    public boolean encounter;
    public int idleTicks;
    public SLImage frontSprite;
    public SLImage trailSprite;
    public SLImage sideSprite;
    private boolean imagesLoaded;
    public Map map;
    public Dq1 game;
    public int tileX;
    public int tileY;
    public boolean visible;
    public int startDirection;
    public int playerId;
    public int gridX;
    public int gridY;
    public int[] values;
    public Player$MoveHistory[] history;
    public int startX;
    public int startY;
    public int startFrame;
    public boolean moved;
    /**
     * Counts down on each tryMove call and limits how often the bump sound plays.
     */
    public int cooldown;
    public int pendingDir;
    public int moveTicks;
    public int[][] grid;
    public int savedTileX;
    public int savedTileY;
    /**
     * A value of -1 means no touch point is set, and isNear then skips the second check.
     */
    public int touchX;
    public int touchY;
    public int moveLimit;
    public boolean moving;
    /** The ten trail points under the name Message reads them by. */
    public Player$MoveHistory[] trail;
    /** A move requested by a script, worked off 8 units per step by Map. */
    public int moveX, moveY;
    public int speed;
    public boolean walkEnabled = true;
    public boolean warping;

    public Player(int playerId) {
        this.grid = new int[6][3];
        this.values = new int[6];
        this.history = new Player$MoveHistory[10];
        // trail is the same array object, so pushHistory and fillHistory changes show through both
        // names.
        this.trail = this.history;
        this.playerId = playerId;
        this.posX = 160.0f;
        this.posY = APP.getVariable().screenHeight / 2.0f;
        this.worldX = 0.0f;
        this.worldY = 0.0f;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.mode = 0;
        this.animTimer2 = 0;
        this.direction = 0;
        this.animFrame = 0;
        this.animTimer = 0;
        this.wasMoving = false;
        this.stopped = false;
        this.pending = false;
        this.encounter = false;
        // All ten entries are created here, and pushHistory, draw and clearHistory rely on none
        // being null.
        for (int i = 0; i < 10; i++) {
            this.history[i] = new Player$MoveHistory();
            this.history[i].x = 0.0f;
            this.history[i].y = 0.0f;
            this.history[i].direction = 0;
        }
        this.imagesLoaded = false;
        this.gridX = 0;
        this.gridY = 0;
        this.pendingDir = 0;
        this.idleTicks = 0;
        this.moveTicks = 0;
        this.visible = true;
        this.startX = 110;
        this.startY = 97;
        this.startFrame = 0;
        this.startDirection = 0;
        this.touchX = -1;
        this.touchY = -1;
        this.moveLimit = 3;
    }

    @Override
    public void release() {
        if (this.frontSprite != null) {
            SLFunc.discard(this.frontSprite);
            this.frontSprite = null;
        }
        if (this.trailSprite != null) {
            SLFunc.discard(this.trailSprite);
            this.trailSprite = null;
        }
        if (this.sideSprite != null) {
            SLFunc.discard(this.sideSprite);
            this.sideSprite = null;
        }
    }

    public void setScreenPos(float x, float y) {
        // Example: x 100 and y 200 give posX 87 and posY 161.
        this.posX = x - 10.0f - 3.0f;
        this.posY = y - 32.0f - 7.0f;
    }

    /**
     * The parameters interleave offsets and positions: dx and dy are added to each older point as
     * it moves down one slot, and x and y become the new head. Slots are written from 9 down to 1,
     * so each one reads its neighbour before that neighbour is overwritten; the old slot 9 is
     * dropped.
     */
    public void pushHistory(float dx, float x, float dy, float y, int dir) {
        this.history[9].x = this.history[8].x + dx;
        this.history[8].x = this.history[7].x + dx;
        this.history[7].x = this.history[6].x + dx;
        this.history[6].x = this.history[5].x + dx;
        this.history[5].x = this.history[4].x + dx;
        this.history[4].x = this.history[3].x + dx;
        this.history[3].x = this.history[2].x + dx;
        this.history[2].x = this.history[1].x + dx;
        this.history[1].x = this.history[0].x + dx;
        this.history[0].x = x;
        this.history[9].y = this.history[8].y + dy;
        this.history[8].y = this.history[7].y + dy;
        this.history[7].y = this.history[6].y + dy;
        this.history[6].y = this.history[5].y + dy;
        this.history[5].y = this.history[4].y + dy;
        this.history[4].y = this.history[3].y + dy;
        this.history[3].y = this.history[2].y + dy;
        this.history[2].y = this.history[1].y + dy;
        this.history[1].y = this.history[0].y + dy;
        this.history[0].y = y;
        // Screen points are recomputed for all ten after the shift: with posX 160, a point at x
        // 150 and worldX 2, screenX is 2 - 0.1 * 10 = 1.
        for (int i = 0; i < 10; i++) {
            float deltaX = this.posX - this.history[i].x;
            float deltaY = this.posY - this.history[i].y;
            this.history[i].screenX = this.worldX - (0.1f * deltaX);
            this.history[i].screenY = this.worldY - (0.1f * deltaY);
        }
        // Facings shift the same way but with no offset, and dir becomes the newest.
        this.history[9].direction = this.history[8].direction;
        this.history[8].direction = this.history[7].direction;
        this.history[7].direction = this.history[6].direction;
        this.history[6].direction = this.history[5].direction;
        this.history[5].direction = this.history[4].direction;
        this.history[4].direction = this.history[3].direction;
        this.history[3].direction = this.history[2].direction;
        this.history[2].direction = this.history[1].direction;
        this.history[1].direction = this.history[0].direction;
        this.history[0].direction = dir;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void tryMove(int direction, int param) {
        // The hero turns to face the given direction even when the map refuses the step.
        boolean canMove = this.map.canMoveInDir(this.worldX, this.worldY, direction, -1);
        this.direction = direction;
        // While the hero stays blocked, the sound plays, cooldown goes to 5 and then counts down
        // to 0, so the sound repeats every sixth call. Free moves also decrement cooldown, so it
        // can go below zero and the next bump sounds at once.
        if (!canMove && !this.map.collisionHit && this.cooldown <= 0) {
            this.game.sound.play(28, 5);
            this.cooldown = 5;
        } else {
            this.cooldown--;
        }
        // applyFacing fires only when a walk starts from standing.
        if (!this.wasMoving && canMove) {
            this.map.applyFacing(this.direction);
        }
        this.moved = canMove;
    }

    public void setGame(Dq1 game) {
        this.game = game;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public void ensureSprites() {
        // The flag is raised before loading, so the three images load at most once whether draw or
        // refresh reaches this first.
        if (!this.imagesLoaded) {
            this.imagesLoaded = true;
            String filename = "sd_00.png";
            this.frontSprite = SLImage.loadWithFlags(APP.getResData().loadFile(filename), 4);
            this.frontSprite.setNearestMag(true);
            String filename2 = "sd_0e.png";
            this.trailSprite = SLImage.loadWithFlags(APP.getResData().loadFile(filename2), 4);
            this.trailSprite.setNearestMag(true);
            String filename3 = "sd_15.png";
            this.sideSprite = SLImage.loadWithFlags(APP.getResData().loadFile(filename3), 4);
            this.sideSprite.setNearestMag(true);
        }
    }

    /**
     * Example: worldX 2.5 plus dx 0.0625 gives 2.5625 and tileX 41. On map 0 the tile is also
     * copied to savedTileX and savedTileY.
     */
    public void move(float dx, float dy) {
        this.worldX += dx;
        this.worldY += dy;
        this.tileX = (int) (16.0f * this.worldX);
        this.tileY = (int) (16.0f * this.worldY);
        if (APP.getMap().mapId == 0) {
            this.savedTileX = this.tileX;
            this.savedTileY = this.tileY;
        }
    }

    boolean isNear(int targetX, int targetY) {
        boolean near = false;
        // The tile is scaled by 1.25 and compared with an open box of ±20: tileX 32 scales to 40,
        // so a target of 55 is near and 60 is not. If that fails, the same box is tried around the
        // touch point.
        float dx = ((float) targetX) - (((float) this.tileX) * 1.25f);
        float dy = ((float) targetY) - (((float) this.tileY) * 1.25f);
        if (dx <= -20.0f || dx >= 20.0f || dy <= -20.0f || dy >= 20.0f) {
            if (this.touchX != -1 && this.touchY != -1) {
                float dx2 = ((float) targetX) - ((float) this.touchX);
                float dy2 = ((float) targetY) - ((float) this.touchY);
                if (dx2 > -20.0f && dx2 < 20.0f && dy2 > -20.0f && dy2 < 20.0f) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return near;
    }

    public void tick() {
        // Adding 6 per tick against draw's threshold of 60 flips the walk frame every ten ticks.
        this.animTimer += 6;
        draw();
        // The encounter check is skipped on map 0 and while a map event runs, and it uses the
        // newest trail facing.
        if (this.map.mapId != 0 && !this.map.eventActive) {
            this.encounter = this.map.isBlockedAt(this.tileX, this.tileY, this.history[0].direction);
        }
        this.gridX = (int) this.worldX;
        this.gridY = (int) this.worldY;
    }

    public void setTilePos(int tileX, int tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
        // Inverse of move's conversion: tile 40 becomes world 2.5.
        this.worldX = ((float) tileX) / 16.0f;
        this.worldY = ((float) tileY) / 16.0f;
        if (APP.getMap().mapId == 0) {
            this.savedTileX = this.tileX;
            this.savedTileY = this.tileY;
        }
    }

    public void draw() {
        ensureSprites();
        if (this.visible) {
            if (this.animTimer >= 60) {
                if (this.animFrame == 0) {
                    this.animFrame = 1;
                } else {
                    this.animFrame = 0;
                }
                this.animTimer = 0;
            }
            // The sheet holds two 20-wide frames per direction: direction 3 on frame 1 starts at x
            // 140.
            float sx = ((this.direction * 2) + this.animFrame) * 20;
            // The trailing sprite is drawn at the oldest trail point, with that point's own
            // facing.
            if (this.game.progress.flags[31]) {
                float screenX = this.history[9].x;
                float screenY = this.history[9].y;
                float trailSx = ((this.history[9].direction * 2) + this.animFrame) * 20;
                this.game.drawImage(this.trailSprite, screenX, screenY, trailSx, 0.0f, 20.0f, 31.0f, 3);
            }
            // Indexing dirOffsets requires direction to be 0 to 3, and the offsets are scaled by
            // 1.25 like other screen measures here.
            if (this.game.progress.flags[29] || (this.game.progress.flags[0] && !this.game.progress.flags[4] && !this.game.progress.flags[13])) {
                float sideX = this.posX + (dirOffsets[this.direction][2] * 1.25f);
                float sideY = this.posY + ((dirOffsets[this.direction][3] + dirOffsets[this.direction][4]) * 1.25f);
                // For directions 0 and 2 the side sprite is drawn after the hero, so it lies on
                // top; for the others it is drawn first and lies behind.
                if (this.direction == 0 || this.direction == 2) {
                    this.game.drawImage(this.frontSprite, this.posX, this.posY + 1.0f, sx, 0.0f, 20.0f, 31.0f, 3);
                    this.game.drawImage(this.sideSprite, sideX, sideY + 1.0f, sx, 0.0f, 20.0f, 31.0f, 3);
                } else {
                    this.game.drawImage(this.sideSprite, sideX, sideY + 1.0f, sx, 0.0f, 20.0f, 31.0f, 3);
                    this.game.drawImage(this.frontSprite, this.posX, this.posY + 1.0f, sx, 0.0f, 20.0f, 31.0f, 3);
                }
            } else if (!this.game.progress.flags[29]) {
                this.game.drawImage(this.frontSprite, this.posX, this.posY + 1.0f, sx, 0.0f, 20.0f, 31.0f, 3);
            }
        }
    }

    public void clearHistory() {
        // Only positions and facings are zeroed; screenX and screenY keep their last values until
        // the next pushHistory.
        for (int i = 0; i < this.history.length; i++) {
            this.history[i].x = 0.0f;
            this.history[i].y = 0.0f;
            this.history[i].direction = 0;
        }
    }

    public SLVec2 getPosition() {
        // A new vector is built on each call, so changing it does not move the hero.
        SLVec2 vec = new SLVec2();
        vec.x = this.worldX;
        vec.y = this.worldY;
        return vec;
    }

    public void fillHistory() {
        // Slots 1 to 9 get fresh copies of slot 0, which collapses the whole trail onto the newest
        // point.
        for (int i = 1; i < this.history.length; i++) {
            this.history[i] = new Player$MoveHistory(this.history[0]);
        }
    }

    /* The names the screens call these under. */
    public void walk(int direction, int param) {
        tryMove(direction, param);
    }

    public void follow(float dx, float x, float dy, float y, int dir) {
        pushHistory(dx, x, dy, y, dir);
    }

    public void update() {
        tick();
    }

    /**
     * Draws without advancing the animation timer or checking for encounters, so the walk frame
     * stays put.
     */
    public void updateIdle() {
        draw();
    }

    public void refresh() {
        ensureSprites();
    }

    /** True when a person at the point (20-unit pixels) would stand within a cell of the hero or of his next step. */
    public boolean overlaps(int x, int y) {
        return isNear(x, y);
    }
}
