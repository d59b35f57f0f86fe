/*
 * Drives one map character each frame. setup places it from its map record and loads its sprite,
 * update picks a move, steps it and draws it, and the hit tests let other code ask whether a point
 * touches it. A move comes either from the distance a running script has left to walk or from the
 * pattern in the low four flag bits. Either way, the puppet advances 5 pixels per update until its
 * position lands on a tile edge. The wait timer, step counter and target tile carry state between
 * updates. update calls draw itself and reads game and mapData, so setGame and setup must come
 * first.
 */
package com.valvirio.android_googleplay.dq1_gp;

/**
 * A map character built from a GameData$MapPuppet. Positions are pixels, which are map coordinates
 * times 1.25, and tiles are 20 pixels square. Flag bit 16 makes a puppet inert: it cannot be hit,
 * never moves and is never drawn.
 */
public class Puppet extends SLObject {
    /**
     * Facing: update sets 0 when moving down, 1 right, 2 left and 3 up. Value 4 only comes from
     * the map record or other code, and it widens the hit boxes and changes how the sprite is
     * drawn.
     */
    public int direction = 0;
    public int drawX;
    public int drawY;
    /**
     * The objId given to setup. The puppet-to-puppet check ignores puppets of the same kind, and
     * the wall check receives it.
     */
    public int kind;
    /**
     * The low four bits pick the movement pattern, and bit 32 adds a check against other puppets.
     */
    public int flags;
    public boolean moving = false;
    public GameData$MapPuppet mapData = null;
    /**
     * Pixels to move per update on each axis: -5, 0 or 5. An axis is cleared when it reaches a
     * tile edge.
     */
    public int moveDx;
    public int moveDy;
    public int posX = 0;
    public int posY = 0;
    public int prevX = 0;
    public int prevY = 0;
    /**
     * Scripted distance still to walk, in pixels. Each update subtracts the step taken.
     */
    public int remainDx;
    public int remainDy;
    /**
     * The tile the puppet occupies, refreshed only when the pixel position lands on a multiple of
     * 20.
     */
    public int tileX = 0;
    public int tileY = 0;
    /**
     * Pixel origin of the tile being entered, or -1 when not moving. containsPoint also counts
     * this tile as occupied.
     */
    public int targetX = -1;
    public int targetY = -1;
    /**
     * Wait loaded after a scripted step finishes, in place of the 1000 used when wandering.
     */
    public int moveWait;
    public SLImage image = null;
    public int screenX;
    public int screenY;
    public Dq1 game;
    /**
     * Frame counter wrapped to 16 bits. The sprite alternates frames every 10 ticks.
     */
    public int tick;
    public int imageIndex;
    public int spareA = 0;
    public int spareB = 0;
    /**
     * Position within the current fixed pattern. It advances when a leg's limit is reached.
     */
    public int step;
    /**
     * A new move is only chosen when this is 0. It drops by 20 each update, so 1000 lasts 50
     * updates.
     */
    public int waitTimer;
    public boolean lockFacing;
    /**
     * Cleared while a scripted move runs, so the puppet passes through the player, walls and other
     * puppets.
     */
    public boolean collisionEnabled;
    public boolean paused;

    // Returns the first slot (1..8) of the given pattern whose offset hits this puppet, or -1.
    public int findHitSlot(int x, int y, int pattern) {
        if ((this.flags & 16) == 0) {
            int rangeRight = 0;
            for (int slot = 1; slot < 9; slot++) {
                int rangeLeft;
                // Direction 4 widens the box on both sides. The map 1 kind 7 and map 34 kind 13
                // pairs get a further 10 pixels on the right.
                if (this.direction == 4) {
                    if (APP.getMap().mapId == 1 && this.kind == 7 || APP.getMap().mapId == 34 && this.kind == 13) {
                        rangeRight = 20;
                        rangeLeft = 10;
                    } else {
                        rangeRight = 10;
                        rangeLeft = 10;
                    }
                } else {
                    rangeLeft = 0;
                }
                // Each slot names an entry in hitOffsets that shifts the probe point, and the slot
                // hits when that point falls in the box measured from posX, posY. Example: facing
                // other than 4, the box is dx 0..10 and dy 0..10, so a probe 5 right and 3 below
                // hits. Facing 4 the box is dx -10..20.
                int dx = GameData.hitOffsets[GameData.hitPatterns[pattern][slot]][0] + x - this.posX;
                int dy = GameData.hitOffsets[GameData.hitPatterns[pattern][slot]][1] + y - this.posY;
                if (dx >= -rangeLeft && dx <= rangeRight + 10 && dy >= 0 && dy <= 10) {
                    return slot;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Resets all movement state, so calling it again restarts the puppet from the record's
     * position.
     */
    public void setup(int objId, GameData$MapPuppet agent) {
        this.kind = objId;
        this.mapData = agent;
        this.imageIndex = agent.imageType;
        // Remaps the record's image type to an index into puppetImages. Values above 22 become 1,
        // then the thresholds 16 and 10 each shift higher values down by one. Example: 22 gives 21
        // then 20, 20 gives 19 then 18, and 11 gives 10, the same as 10.
        if (this.imageIndex > 22) {
            this.imageIndex = 1;
        }
        if (this.imageIndex > 16) {
            this.imageIndex--;
        }
        if (this.imageIndex > 10) {
            this.imageIndex--;
        }
        // Example: a record at 80, 48 sits at pixel 100, 60, which is tile 5, 3.
        this.posX = (int) (agent.x * 1.25f);
        this.posY = (int) (agent.y * 1.25f);
        this.tileX = (int) (this.posX / 20.0f);
        this.tileY = (int) (this.posY / 20.0f);
        this.direction = agent.direction;
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.flags = agent.flags;
        this.step = 0;
        this.waitTimer = 0;
        this.moving = false;
        this.moveDx = 0;
        this.moveDy = 0;
        this.remainDx = 0;
        this.remainDy = 0;
        this.moveWait = 500;
        // The previous sprite is discarded before loading, so repeated setup calls do not keep the
        // old one.
        if (this.image != null) {
            SLFunc.discard(this.image);
            this.image = null;
        }
        String imagePath = GameData.puppetImages[imageIndex];
        this.image = SLImage.loadWithFlags(APP.getResData().load(imagePath), 4);
        this.image.setNearestMag(true);
        this.collisionEnabled = true;
        this.lockFacing = false;
        this.targetX = -1;
        this.targetY = -1;
        this.paused = false;
    }

    /**
     * Once per frame, an active puppet chooses a move when idle, advances, undoes the step if
     * blocked, snaps at tile edges, counts down its wait and draws. An inert puppet only has
     * moving cleared; it is neither ticked nor drawn.
     */
    public void update() {
        // Saved first so a blocked step can restore the position from before this update.
        this.prevX = this.posX;
        this.prevY = this.posY;
        if ((this.flags & 16) != 0) {
            this.moving = false;
        } else {
            // Fixed patterns break out of this block directly and skip the random roll. Patterns 1
            // and 9 fall through to the roll, and any other pattern value leaves the puppet still.
            pattern:
            {
                if (game.script.running) {
                    // scripted movement: walk off the remaining distance
                    if (this.remainDx == 0) {
                        // An axis whose remainder is used up stops here, even mid-tile. A new
                        // 5-pixel step is only set once the previous tile move and its wait have
                        // ended.
                        this.moveDx = 0;
                    }
                    if (this.remainDy == 0) {
                        this.moveDy = 0;
                    }
                    if (this.moving == false && this.waitTimer == 0) {
                        if (this.remainDx > 0) {
                            this.moveDx = 5;
                            this.collisionEnabled = false;
                        } else if (this.remainDx < 0) {
                            this.moveDx = -5;
                            this.collisionEnabled = false;
                        }
                        if (this.remainDy > 0) {
                            this.moveDy = 5;
                            this.collisionEnabled = false;
                        } else if (this.remainDy < 0) {
                            this.moveDy = -5;
                            this.collisionEnabled = false;
                        }
                    }
                } else if (this.moving == false && this.waitTimer == 0) {
                    this.collisionEnabled = true;
                    // How far left of the spawn point the random walk may go. Pattern 9 doubles it
                    // to -80, while the right, up and down limits stay at 40.
                    int leftLimit = -40;
                    // movement pattern from the low four flag bits; 1 and 9 wander randomly
                    switch (flags & 15) {
                        case 1:
                            break;
                        case 9:
                            leftLimit = -80;
                            break;
                        case 2:
                            // A square of 40 pixels: right to +40 from the spawn point, down to
                            // +40, then back left and up to 0, after which step 4 resets to 0. The
                            // update that reaches a limit only advances step and does not move.
                            switch (step) {
                                case 0:
                                    if (posX - mapData.x * 1.25f < 40.0f) {
                                        moveDx = 5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                case 1:
                                    if (posY - mapData.y * 1.25f < 40.0f) {
                                        moveDy = 5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                case 2:
                                    if (posX - mapData.x * 1.25f > 0.0f) {
                                        moveDx = -5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                case 3:
                                    if (posY - mapData.y * 1.25f > 0.0f) {
                                        moveDy = -5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                default:
                                    step = 0;
                                    break;
                            }
                            break pattern;
                        case 3:
                            // Walks right 80 pixels, faces direction 0 for 2000, walks back to the
                            // spawn column and waits again.
                            switch (step) {
                                case 0:
                                    if (posX - mapData.x * 1.25f < 80.0f) {
                                        moveDx = 5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                case 2:
                                    if (posX - mapData.x * 1.25f > 0.0f) {
                                        moveDx = -5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                case 1:
                                    direction = 0;
                                    waitTimer = 2000;
                                    step++;
                                    break;
                                case 3:
                                    direction = 0;
                                    waitTimer = 2000;
                                    step = 0;
                                    break;
                                default:
                                    step = 0;
                                    break;
                            }
                            break pattern;
                        case 8:
                            // Vertical patrol between 20 above and 20 below the spawn point. After
                            // step 1 the default case sends it back to step 0.
                            switch (step) {
                                case 0:
                                    if (posY - mapData.y * 1.25f > -20.0f) {
                                        moveDy = -5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                case 1:
                                    if (posY - mapData.y * 1.25f < 20.0f) {
                                        moveDy = 5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                default:
                                    step = 0;
                                    break;
                            }
                            break pattern;
                        case 4:
                            // Steps 20 pixels left of the spawn point and back.
                            switch (step) {
                                case 0:
                                    if (posX - mapData.x * 1.25f > -20.0f) {
                                        moveDx = -5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                case 1:
                                    if (posX - mapData.x * 1.25f < 0.0f) {
                                        moveDx = 5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                default:
                                    step = 0;
                                    break;
                            }
                            break pattern;
                        case 5:
                            // A 20-pixel loop: right, up, left, then down back to the spawn point.
                            switch (step) {
                                case 0:
                                    if (posX - mapData.x * 1.25f < 20.0f) {
                                        moveDx = 5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                case 2:
                                    if (posX - mapData.x * 1.25f > 0.0f) {
                                        moveDx = -5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                case 1:
                                    if (posY - mapData.y * 1.25f > -20.0f) {
                                        moveDy = -5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                case 3:
                                    if (posY - mapData.y * 1.25f < 0.0f) {
                                        moveDy = 5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                default:
                                    step = 0;
                                    break;
                            }
                            break pattern;
                        case 6:
                            // Steps 20 pixels right and back.
                            switch (step) {
                                case 0:
                                    if (posX - mapData.x * 1.25f < 20.0f) {
                                        moveDx = 5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                case 1:
                                    if (posX - mapData.x * 1.25f > 0.0f) {
                                        moveDx = -5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                default:
                                    step = 0;
                                    break;
                            }
                            break pattern;
                        case 7:
                            // Right 20, up 100, a pause facing 2, down to the spawn row, left to
                            // the spawn column, then a pause facing 3 before starting over.
                            switch (step) {
                                case 0:
                                    if (posX - mapData.x * 1.25f < 20.0f) {
                                        moveDx = 5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                case 1:
                                    if (posY - mapData.y * 1.25f > -100.0f) {
                                        moveDy = -5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                case 3:
                                    if (posY - mapData.y * 1.25f < 0.0f) {
                                        moveDy = 5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                case 2:
                                    direction = 2;
                                    waitTimer = 2000;
                                    step++;
                                    break;
                                case 4:
                                    if (posX - mapData.x * 1.25f > 0.0f) {
                                        moveDx = -5;
                                    } else {
                                        step++;
                                    }
                                    break;
                                case 5:
                                    direction = 3;
                                    waitTimer = 2000;
                                    step = 0;
                                    break;
                                default:
                                    step = 0;
                                    break;
                            }
                            break pattern;
                        default:
                            break pattern;
                    }
                    // Results 1..8 step one way, within the limits around the spawn point. Results
                    // 9..12 turn in place and wait 1000, and any other result leaves the puppet
                    // still.
                    switch (GameSys.rollRandom(game) % 13) {
                        case 1:
                        case 2:
                            if (posX - mapData.x * 1.25f > leftLimit) {
                                moveDx = -5;
                            }
                            break;
                        case 3:
                        case 4:
                            if (posX - mapData.x * 1.25f < 40.0f) {
                                moveDx = 5;
                            }
                            break;
                        case 5:
                        case 6:
                            if (posY - mapData.y * 1.25f > -40.0f) {
                                moveDy = -5;
                            }
                            break;
                        case 7:
                        case 8:
                            if (posY - mapData.y * 1.25f < 40.0f) {
                                moveDy = 5;
                            }
                            break;
                        case 9:
                            direction = 3;
                            waitTimer = 1000;
                            break;
                        case 10:
                            direction = 0;
                            waitTimer = 1000;
                            break;
                        case 11:
                            direction = 2;
                            waitTimer = 1000;
                            break;
                        case 12:
                            direction = 1;
                            waitTimer = 1000;
                            break;
                    }
                }
            }
            // No step this update, so collision is turned back on and a finished scripted move
            // does not leave it off.
            if (moveDx == 0 && moveDy == 0 && moving == false) {
                collisionEnabled = true;
            } else {
                // Vertical movement wins the facing when both axes move, since its checks come
                // last.
                if (lockFacing == false) {
                    if (moveDx < 0) {
                        direction = 2;
                    }
                    if (moveDx > 0) {
                        direction = 1;
                    }
                    if (moveDy < 0) {
                        direction = 3;
                    }
                    if (moveDy > 0) {
                        direction = 0;
                    }
                }
                posX += moveDx;
                posY += moveDy;
                // The target is the neighbouring tile in the direction of motion, counted from the
                // tile the move started in. Example: tileX 5 moving right gives targetX 120.
                if (moveDx < 0) {
                    targetX = (int) ((tileX - 1) * 20.0f);
                    targetY = (int) (tileY * 20.0f);
                }
                if (moveDx > 0) {
                    targetX = (int) ((tileX + 1) * 20.0f);
                    targetY = (int) (tileY * 20.0f);
                }
                if (moveDy < 0) {
                    targetX = (int) (tileX * 20.0f);
                    targetY = (int) ((tileY - 1) * 20.0f);
                }
                if (moveDy > 0) {
                    targetX = (int) (tileX * 20.0f);
                    targetY = (int) ((tileY + 1) * 20.0f);
                }
                if (collisionEnabled) {
                    // step back when blocked by the player, the map or another active puppet
                    if (game.hero.overlaps(posX, posY) || !game.field.canMove(tileX, tileY, direction, kind, false)) {
                        // A blocked step returns to the saved position. When the move began on a
                        // tile edge, the edge check below then ends the move and starts the wait.
                        posX = prevX;
                        posY = prevY;
                        targetX = -1;
                        targetY = -1;
                    } else if ((flags & 32) != 0) {
                        for (int i = 0; i < game.mapTable.maps[game.field.mapId].puppetCount; i++) {
                            if (game.puppetActive[i]) {
                                if (kind != game.puppets[i].kind &&
                                    !game.puppets[i].isFree(posX, posY)) {
                                    posX = prevX;
                                    posY = prevY;
                                    targetX = -1;
                                    targetY = -1;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (game.script.running) {
                    // Example: remainDx 40 takes eight updates of 5, and when it reaches 0 the
                    // axis stops even between tiles.
                    remainDx -= moveDx;
                    remainDy -= moveDy;
                    if (remainDx == 0) {
                        moveDx = 0;
                    }
                    if (remainDy == 0) {
                        moveDy = 0;
                    }
                }
                // A position on a multiple of 20 updates the tile and stops that axis. Example:
                // posX 100 moving right passes 105, 110 and 115 and stops at 120 with tileX 6
                // after four updates.
                if (posX % 20 == 0) {
                    tileX = (int) (posX / 20.0f);
                    moveDx = 0;
                }
                if (posY % 20 == 0) {
                    tileY = (int) (posY / 20.0f);
                    moveDy = 0;
                }
                // With both axes stopped, the move ends and the wait before the next choice
                // starts: moveWait under a script and 1000 otherwise.
                if (moveDx == 0 && moveDy == 0) {
                    moving = false;
                    targetX = -1;
                    targetY = -1;
                    if (game.script.running) {
                        waitTimer = moveWait;
                    } else {
                        waitTimer = 1000;
                    }
                } else {
                    moving = true;
                }
            }
            // Counts down by 20 per update and never goes below 0.
            waitTimer = waitTimer > 0 ? waitTimer - 20 : 0;
            // Masked to 0..65535 so the counter wraps instead of overflowing.
            tick = tick + 1 & 65535;
            draw();
        }
    }

    public void setGame(Dq1 challenge) {
        this.game = challenge;
    }

    /**
     * Tests the box around the position: 20 pixels each way, or 30 sideways when facing 4, with
     * all edges excluded. During a move it also tests the same box around the target tile, so a
     * moving puppet blocks the tile it is entering. Inert puppets contain nothing.
     */
    public boolean containsPoint(int px, int py) {
        if ((this.flags & 16) != 0) {
            return false;
        }
        int range = this.direction == 4 ? 30 : 20;
        int x = px - this.posX;
        int y = py - this.posY;
        if (x > (-range) && x < range && !(((float) y) <= -20.0f) && !(((float) y) >= 20.0f)) {
            return true;
        }
        if (this.targetX == -1 || this.targetY == -1) {
            return false;
        }
        x = px - this.targetX;
        y = py - this.targetY;
        if (x <= (-range) || x >= range || ((float) y) <= -20.0f || ((float) y) >=
                20.0f) {
            return false;
        }
        return true;
    }

    /**
     * True when the point is outside the box around the current position. Unlike containsPoint it
     * ignores the target tile, and inert puppets leave every point free. Example: posX 100, posY
     * 60 facing 0 makes 119, 60 blocked and 120, 60 free.
     */
    public boolean isFree(int px, int py) {
        if ((this.flags & 16) != 0) {
            return true;
        }
        int range = this.direction == 4 ? 30 : 20;
        int x = px - this.posX;
        int y = py - this.posY;
        return !(x > (-range) && x < range && !(((float) y) <= -20.0f) && !(((float) y) >= 20.0f));
    }

    /**
     * Computes the screen position from the field scroll, culls puppets off screen, hides the
     * puppet depending on roof and cover state, then draws one frame from the sprite sheet chosen
     * by facing and tick.
     */
    public void draw() {
        if ((this.flags & 16) != 0) {
            this.moving = false;
            return;
        }
        // Cover and the probed tile are both taken from the spawn point in mapData, not from the
        // current position.
        boolean covered = this.game.field.isHidden(this.mapData.x, this.mapData.y, this.direction, false);
        int x = (int) (this.game.field.scrollX + ((float) this.posX));
        int y = (int) (this.game.field.scrollY + ((float) this.posY));
        // Vertical probe offset: map 9, and map 5 when facing 4, use -10 when yOffset is non-zero
        // and -17 otherwise. All other cases use 12.
        int offsetY = APP.getMap().mapId == 9 ? APP.getVariable().yOffset != 0.0f ? -10 : -17 :
                APP.getMap().mapId == 5 && this.direction == 4 ? APP.getVariable().yOffset != 0.0f ? -10 : -17 : 12;
        // Stored before culling, so these update even when nothing is drawn.
        this.screenX = x;
        this.screenY = y;
        int checkX = (int) (game.field.scrollX - 5.0f + this.mapData.x * 1.25f);
        int checkY = (int) (offsetY + game.field.scrollY + this.mapData.y * 1.25f);
        // The probe point in tiles. A negative coordinate uses the last column or row of the map
        // tiles instead.
        int col = checkX / 20;
        int row = checkY / 20;
        if (checkX < 0) {
            col = APP.getMap().tiles.length - 1;
        }
        if (checkY < 0) {
            row = APP.getMap().tiles[0].length - 1;
        }
        // skip puppets outside the screen
        if (x < -19 || x > 339 || y <
                -29 || ((float) y) > APP.getVariable().screenHeight + 29.0f) {
            return;
        }
        // When covered, the puppet is skipped if the probed tile is not covered and the roof is
        // open or absent. When not covered, it is skipped whenever the probed tile is not covered,
        // and also when the map has a closed roof.
        if (covered) {
            if (!(APP.getMap().isCovered(col, row + 0, true) == covered) && (APP.getMap().roofOpen ||
                    !APP.getMap().hasRoof)) {
                return;
            }
        } else {
            if (APP.getMap().isCovered(col, row + 0, true) == covered) {
                if (!APP.getMap().roofOpen && APP.getMap().hasRoof) {
                    return;
                }
                return;
            }
            if (APP.getMap().hasRoof && !APP.getMap().roofOpen && !covered) {
                return;
            }
        }
        // Image 20 is a 30-pixel two-frame sprite and image 18 a single 40-pixel sprite. Each is
        // drawn offset from the position and returns before the standard frame logic.
        if (imageIndex == 20 || imageIndex == 18) {
            if (imageIndex == 20) {
                float srcX = tick % 20 < 10 ? (float) 0 : 30;
                game.drawImage(image, x - 9, (y - 13) + -5.0f, srcX, 0.0f, 30.0f, 30.0f, 3);
                SLRender3D.setScale(1.0f, 1.0f);
                return;
            } else if (imageIndex == 18) {
                game.drawImage(image, x - 18, (y - 26) + -5.0f, 0.0f, 0.0f, 40.0f, 40.0f, 3);
                SLRender3D.setScale(1.0f, 1.0f);
                return;
            }
        }
        // The sheet holds two 20-pixel frames per facing, so frame is direction*2 plus 0 or 1 by
        // tick. Example: direction 3 at tick 15 uses frame 7, srcX 140.
        int frame = this.direction * 2;
        float srcX;
        int extraWidth;
        if (this.direction != 4) {
            if (imageIndex != 255) {
                frame = tick % 20 < 10 ? frame + 0 : frame + 1;
                srcX = (float) (frame * 20);
                extraWidth = 0;
            } else {
                if (this.direction == 1) {
                    frame = 0;
                } else {
                    frame = 2;
                    x -= 4;
                }
                if (tick % 20 < 10) {
                    frame = frame + 0;
                } else {
                    frame = frame + 1;
                }
                srcX = (float) (frame * 24);
                extraWidth = 4;
            }
        } else {
            // Facing 4 has no animation: it uses a 25-pixel-wide cell at srcX 160 and sits 15
            // pixels lower.
            srcX = (float) (frame * 20);
            extraWidth = 5;
            y += 15;
        }
        this.drawX = x;
        this.drawY = y;
        // Drawn 3 pixels left of and 18 up from the stored draw position, in a cell 30 pixels
        // tall.
        game.drawImage(this.image, this.drawX - 3, ((float) this.drawY) + -18.0f, srcX, 0.0f, extraWidth + 20.0f, 30.0f, 3);
    }

    @Override
    public void release() {
        // The image is nulled after discard, so a second release or a later setup does not discard
        // it again.
        if (this.image != null) {
            SLFunc.discard(this.image);
            this.image = null;
        }
    }

    /**
     * The same test as containsPoint, including the target tile.
     */
    public boolean isAt(int x, int y) {
        return containsPoint(x, y);
    }

    /* The names GameMain calls these under: the per-frame update and the draw. */
    public int pickDirection(int x, int y, int pattern) {
        return findHitSlot(x, y, pattern);
    }

    /**
     * Draws in place without running movement, ticking or the wait timer.
     */
    public void updateIdle() {
        draw();
    }

    /** Fades the puppet in a script; 255 is opaque. */
    public int alpha = 255;

    /** Stops any scripted or wandering move in progress. */
    public void reset() {
        // Position, moveDx, moveDy and waitTimer are left as they are.
        this.targetX = -1;
        this.targetY = -1;
        this.moving = false;
        this.remainDx = 0;
        this.remainDy = 0;
    }
}
