/*
 * Keeps the walking party leader on a map and draws the party behind it. Position is held in two
 * scales: worldX/worldY are tileX/tileY divided by 16, and a 20-unit grid (tile × 1.25) is used
 * for the saved spot, the ship and pathHistory. Each push shifts a 21-slot trail in moveHistory;
 * drawPlayer reads slots 7 and 16 of it to place the second and third members, while isNearNpc
 * tests pathHistory. update advances the two-frame walk cycle, draws through the Dq2 renderer and
 * asks the Map about encounters, and tryMove asks the Map whether a step is allowed. The
 * constructor loads the sprite sheets through init, and reset releases them.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class Player extends SLObject {
        /**
         * The leader's on-screen anchor. drawPlayer places the leader sprite 13 left of it and 38
         * above it, and pushHistory, isStill and resetPath feed it into the trail.
         */
        public float screenX = 160.0F;
        public float screenY = 240.0F;
        /**
         * Always tileX/tileY divided by 16 after setTilePos or move, e.g. tileX 32 gives worldX
         * 2.0.
         */
        public float worldX = 0.0F;
        public float worldY = 0.0F;
        public int tileX;
        public int tileY;
        public float offsetX = 0.0F;
        public float offsetY = 0.0F;
        /**
         * Direction code 0 to 3. The code adds 20 to y for 0 and 20 to x for 1, and takes 20 from
         * x for 2 and from y for 3.
         */
        public int facing = 0;
        /**
         * update raises this by 6 each frame and flips walkFrame when it reaches 60, so the two
         * walk frames alternate every 10 updates.
         */
        public int walkTimer;
        public int walkFrame = 0;
        /**
         * When true, tryMove still turns the leader and tests the step but never calls
         * map.moveStep.
         */
        public boolean lockedMove = false;
        /**
         * tryMove sets both to -1 after a blocked step, and -1 in either one turns off the first
         * test in isNearNpc.
         */
        public int targetX;
        public int targetY;
        public boolean positionSaved = false;
        /**
         * update counts this down only while it is not negative, so it rests at -1. isStopped
         * needs it at 0 or below.
         */
        public int waitTimer;
        /**
         * Trail of leader positions with slot 0 newest. drawPlayer reads slots 7 and 16 for
         * follower positions and slots 8 and 17 for their facing.
         */
        public Player.MoveHistory[] moveHistory = new Player.MoveHistory[21];
        /**
         * Grid positions (tile × 1.25) of the party. isNearNpc reads slots 0 to 2.
         */
        public Player.MoveHistory[] pathHistory = new Player.MoveHistory[21];
        public SLImage[] sprites = new SLImage[6];
        public boolean isActive = false;
        /**
         * Limits how often the bump sound plays in tryMove.
         */
        public int bumpCooldown;
        public int drawX;
        public int drawY;
        public int menuState = 0;
        public Dq2 renderer;
        public Map map;
        public int idleTimer;
        /**
         * Added to the draw position of members 1 and 2 only, never to the leader slot's member 0.
         */
        public int iconOffsetX;
        public int iconOffsetY;
        public boolean encounterFlag;
        public int[] memberSlots = new int[3];
        public int stepId;
        public int stepX;
        public int stepY;
        public int stepCode;
        public int formation;
        public int pendingA;
        public int pendingB;
        public boolean pendingFlag;
        public boolean moving;
        public int lastStep;
        public int lastDir;
        /**
         * Nine entries of id, x, y and code less 97, newest first. pushStep shifts the entries and
         * fillSteps floods them.
         */
        public int[][] stepLog = new int[9][4];
        public int[] bufferIds = new int[6];

        /**
         * Builds all 42 trail objects before anything can read them, then loads the sheets through
         * init. The APP loader must therefore be usable when a Player is constructed.
         */
        public Player(int id) {
                for(int index = 0; index < 21; ++index) {
                        this.moveHistory[index] = new Player.MoveHistory();
                        this.pathHistory[index] = new Player.MoveHistory();
                }

                for(int index = 0; index < 6; ++index) {
                        this.moveHistory[index].worldX = 0.0F;
                        this.moveHistory[index].worldY = 0.0F;
                        this.moveHistory[index].facing = 0;
                }

                for(int index = 0; index < 6; ++index) {
                        this.sprites[index] = null;
                }

                this.init();
                this.lastStep = 0;
                this.lastDir = 0;
                this.waitTimer = 0;
                this.bumpCooldown = 0;
                this.idleTimer = 0;
                this.iconOffsetX = 0;
                this.iconOffsetY = 0;
        }

        @Override
        public void reset() {
                for(int index = 0; index < 6; ++index) {
                        if (this.sprites[index] != null) {
                                SLFunc.consume(this.sprites[index]);
                                this.sprites[index] = null;
                        }
                }

        }

        public void setFocus(float x, float y) {
                this.screenX = x;
                this.screenY = y;
        }

        /**
         * Shifts the trail back one slot. Slot i takes slot i-1 plus the delta, the old value of
         * slot 20 is dropped, and slot 0 becomes a new entry at startX/startY with the given
         * facing. For example, with slot 0 at (160,240) and delta (4,0), slot 1 becomes (164,240).
         */
        public void pushHistory(float deltaX, float startX, float deltaY, float startY, int direction) {
                for(int index = 20; index >= 0; --index) {
                        if (index == 0) {
                                this.moveHistory[index] = new Player.MoveHistory();
                                this.moveHistory[index].worldX = startX;
                                this.moveHistory[index].worldY = startY;
                                this.moveHistory[index].facing = direction;
                        } else {
                                this.moveHistory[index].worldX = this.moveHistory[index - 1].worldX + deltaX;
                                this.moveHistory[index].worldY = this.moveHistory[index - 1].worldY + deltaY;
                                this.moveHistory[index].facing = this.moveHistory[index - 1].facing;
                                // Putting a fresh object here before this slot is written on the
                                // next pass leaves slots 0 to 19 as separate instances. This
                                // undoes any sharing between slots.
                                this.moveHistory[index - 1] = new Player.MoveHistory();
                        }
                }

                // Needed because the new objects made above start with screenX/screenY at 0 until
                // this rebuilds them.
                this.updateHistoryPos();
        }

        /**
         * Does the same shift as pushHistory, but entries move back unchanged and their screen
         * positions are not rebuilt.
         */
        public void pushPathHistory(float deltaX, float startX, float deltaY, float startY, int direction) {
                for(int index = 20; index >= 0; --index) {
                        if (index == 0) {
                                this.pathHistory[index] = new Player.MoveHistory();
                                this.pathHistory[index].worldX = startX;
                                this.pathHistory[index].worldY = startY;
                                this.pathHistory[index].facing = direction;
                        } else {
                                this.pathHistory[index].worldX = this.pathHistory[index - 1].worldX;
                                this.pathHistory[index].worldY = this.pathHistory[index - 1].worldY;
                                this.pathHistory[index].facing = this.pathHistory[index - 1].facing;
                                this.pathHistory[index - 1] = new Player.MoveHistory();
                        }
                }

        }

        // Draws the taller stand-in sprite used for a member whose hp is zero.
        public void drawPlayerIcon(float x, float y, int direction) {
                // Maps direction to one of three columns, with direction 2 drawn as column 1
                // mirrored. A code outside 0 to 3 uses column 0.
                int column = 0;
                boolean flip = false;
                if (direction == 2) {
                        column = 1;
                        flip = true;
                } else if (direction == 1) {
                        column = 1;
                        flip = false;
                } else if (direction == 3) {
                        column = 2;
                        flip = false;
                } else {
                        column = 0;
                        flip = false;
                }

                int srcX = column * 20;
                // The 43-tall strip is read from y -11 and moved 13 left, and 49 up when facing 3
                // or 51 up otherwise. For example, base (160,240) facing 0 draws at (147,189).
                if (direction == 3) {
                        this.renderer.drawSprite(this.sprites[3], x - 13.0F, y - 36.0F - 13.0F, srcX, -11, 20.0F, 43.0F, flip, true, -1);
                } else {
                        this.renderer.drawSprite(this.sprites[3], x - 13.0F, y - 36.0F - 15.0F, srcX, -11, 20.0F, 43.0F, flip, true, -1);
                }

        }

        /**
         * Also collapses both trails onto the new place, so the followers stand on the leader
         * instead of walking in from the old spot.
         */
        public void setTilePos(int x, int y) {
                this.tileX = x;
                this.tileY = y;
                this.worldX = (float)x / 16.0F;
                this.worldY = (float)y / 16.0F;
                this.resetPath();
        }

        /**
         * True only when the party's saved spot on this map lies exactly one 20-unit step from the
         * leader's grid position in that direction. For example, tile (32,48) is grid (40,60), and
         * direction 1 then matches a saved spot of (60,60). It is always false while transformed.
         */
        public boolean isTargetInDir(int direction) {
                float x = (float)this.tileX * 1.25F;
                float y = (float)this.tileY * 1.25F;
                if (APP.getParty().transformed) {
                        return false;
                } else if (APP.getParty().savedMapId != APP.getMapData().mapId) {
                        return false;
                } else {
                        switch(direction) {
                        case 0:
                                y += 20.0F;
                                break;
                        case 1:
                                x += 20.0F;
                                break;
                        case 2:
                                x -= 20.0F;
                                break;
                        case 3:
                                y -= 20.0F;
                        }

                        float diffX = APP.getParty().savedX - x;
                        float diffY = APP.getParty().savedY - y;
                        return diffX == 0.0F && diffY == 0.0F;
                }
        }

        /**
         * Each call runs one frame: it ticks the timers, draws the party, then runs the encounter
         * check.
         */
        public void update() {
                if (this.waitTimer >= 0) {
                        --this.waitTimer;
                }

                this.walkTimer += 6;
                if (this.walkTimer >= 60) {
                        if (this.walkFrame == 0) {
                                this.walkFrame = 1;
                        } else {
                                this.walkFrame = 0;
                        }

                        this.walkTimer = 0;
                } else if (this.walkTimer < 0) {
                        this.walkTimer = 6;
                }

                this.drawPlayer();
                // Map id 0 and a triggered event skip the check, so encounterFlag keeps its last
                // value on those frames.
                if (this.map.mapId != 0 && !this.map.triggeredEvent) {
                        this.encounterFlag = this.map.checkEncounter(this.tileX, this.tileY, this.moveHistory[0].facing);
                }

        }

        /**
         * The cast truncates toward zero, so worldX 2.03 gives 32.48 and tile 32.
         */
        public void move(float deltaX, float deltaY) {
                this.worldX += deltaX;
                this.worldY += deltaY;
                this.tileX = (int)(this.worldX * 16.0F);
                this.tileY = (int)(this.worldY * 16.0F);
        }

        /**
         * Runs two tests on the NPC's position. The first compares it with targetX/targetY unless
         * either is -1. The second compares it with pathHistory slots 0 to 2, which go to in-party
         * members in member order. A test passes when both differences lie strictly inside ±20, so
         * 15 and -19 pass and 20 fails.
         */
        public boolean isNearNpc(int npc) {
                if (this.targetX != -1 && this.targetY != -1) {
                        int diffX = APP.getNpcs()[npc].posX - this.targetX;
                        int diffY = APP.getNpcs()[npc].posY - this.targetY;
                        if (diffX > -20 && diffX < 20 && diffY > -20 && diffY < 20) {
                                return true;
                        }
                }

                int member = 0;
                int slot = 0;
                boolean near;
                while(true) {
                        if (member >= 3) {
                                near = false;
                                break;
                        }

                        if (APP.getParty().inParty[member]) {
                                int historyIndex;
                                // slot counts only members who are in the party, so with member 1
                                // absent, member 2 reads slot 1.
                                if (slot == 1) {
                                        historyIndex = 1;
                                } else {
                                        historyIndex = 0;
                                }

                                if (slot == 2) {
                                        historyIndex = 2;
                                }

                                // The float difference is cast to int, which truncates, so 19.9
                                // becomes 19 and passes.
                                int diffX = (int)(APP.getNpcs()[npc].posX - this.pathHistory[historyIndex].worldX);
                                int diffY = (int)(APP.getNpcs()[npc].posY - this.pathHistory[historyIndex].worldY);
                                if (diffX > -20 && diffX < 20 && diffY > -20 && diffY < 20) {
                                        near = true;
                                        break;
                                }

                                ++slot;
                        }

                        ++member;
                }

                return near;
        }

        public SLImage getSprite(int index) {
                // Any index outside 0 to 5 gives null instead of throwing.
                return index >= 0 && index < 6 ? this.sprites[index] : null;
        }

        public void drawPlayer() {
                // Holds member ids by draw slot, with -1 for an empty slot. A -1 matches no case
                // in the switch below, so nothing is drawn in that slot.
                int[] order = new int[]{-1, -1, -1};
                int count = 0;

                // members with hp come first, fallen members after them
                for(int member = 0; member < 3; ++member) {
                        if (APP.getParty().inParty[member] && APP.getParty().hp[member] != 0) {
                                order[count] = member;
                                ++count;
                        }
                }

                for(int member = 0; member < 3; ++member) {
                        if (APP.getParty().inParty[member] && APP.getParty().hp[member] == 0) {
                                order[count] = member;
                                ++count;
                        }
                }

                int currentFacing = this.facing;
                // Switch 98 skips all party drawing, including the scale change.
                if (!APP.getGameFlags().switches[98]) {
                        // The whole party is drawn at 1.25 scale, and the scale is set back to 1.0
                        // before returning.
                        SLRender3D.setScale(1.25F, 1.25F);
                        int thirdDrawn = 0;
                        if (!APP.getParty().transformed) {
                                this.drawTarget();
                                // Switch 94 draws the arrow at the third member's trail slot.
                                if (APP.getGameFlags().switches[94]) {
                                        float arrowX = this.moveHistory[16].worldX - 20.0F / 2.0F - 3.0F;
                                        float arrowY = this.moveHistory[16].worldY;
                                        float arrowSrcX = (float)(this.moveHistory[16].facing * 2 + this.walkFrame) * 20.0F;
                                        this.drawArrow(arrowX, arrowY + -8.0F, this.moveHistory[16].facing);
                                }

                                // Slots run from 2 down to 0, so slot 0 (the leader's place) is
                                // drawn last and lies on top.
                                for(int slot = 2; slot > -1; --slot) {
                                        float x = 0.0F;
                                        float y = 0.0F;
                                        float baseX = 0.0F;
                                        float baseY = 0.0F;
                                        int direction = 0;
                                        if (slot == 0) {
                                                // The 20×30 sprite sits 13 left of its anchor and 38
                                                // above it, e.g. anchor (160,240) draws at
                                                // (147,202).
                                                x = this.screenX - 20.0F / 2.0F - 3.0F;
                                                y = this.screenY - 30.0F + -8.0F;
                                                direction = this.facing;
                                                baseX = this.screenX;
                                                baseY = this.screenY;
                                        } else if (slot == 1) {
                                                x = this.moveHistory[7].worldX - 20.0F / 2.0F - 3.0F;
                                                y = this.moveHistory[7].worldY - 30.0F + -8.0F;
                                                // Each follower takes its facing from one slot
                                                // further back than its position.
                                                direction = this.moveHistory[8].facing;
                                                baseX = this.moveHistory[7].worldX;
                                                baseY = this.moveHistory[7].worldY;
                                        } else if (slot == 2) {
                                                x = this.moveHistory[16].worldX - 20.0F / 2.0F - 3.0F;
                                                y = this.moveHistory[16].worldY - 30.0F + -8.0F;
                                                direction = this.moveHistory[17].facing;
                                                baseX = this.moveHistory[16].worldX;
                                                baseY = this.moveHistory[16].worldY;
                                                if (APP.getParty().memberCount() == 3 && this.formation <= 2 && APP.getParty().hp[0] != 0 && APP.getParty().hp[1] != 0 && APP.getParty().hp[2] != 0 && this.facing == 3 && !APP.isBusy() && APP.getEventState().phase == 0 && !APP.getMapData().eventRunning) {
                                                        x = this.moveHistory[16].worldX - 20.0F / 2.0F - 3.0F;
                                                        y = this.moveHistory[16].worldY - 30.0F + -8.0F;
                                                        direction = this.moveHistory[17].facing;
                                                        baseX = this.moveHistory[16].worldX;
                                                        baseY = this.moveHistory[16].worldY;
                                                }
                                        }

                                        // Party sheets are read as two 20-px frames per direction
                                        // code, with no mirroring. For example, direction 3 frame
                                        // 1 starts at x 140.
                                        float srcX = (direction * 2 + this.walkFrame) * 20;
                                        switch(order[slot]) {
                                        case 0:
                                                if (this.renderer.party.hp[0] != 0) {
                                                        this.renderer.drawSprite(this.sprites[0], x, y, srcX, 0.0F, 20.0F, 30.0F, false, true, 0);
                                                } else {
                                                        this.drawPlayerIcon(baseX, baseY, direction);
                                                }
                                                break;
                                        case 1:
                                                // Switch 97 hides members 1 and 2 wherever they
                                                // stand in the order.
                                                if (APP.getGameFlags().switches[97]) {
                                                        break;
                                                } else if (this.renderer.party.hp[1] != 0) {
                                                        this.renderer.drawSprite(this.sprites[1], x + (float)this.iconOffsetX, y + (float)this.iconOffsetY, srcX, 0.0F, 20.0F, 30.0F, false, true, 1);
                                                } else {
                                                        this.drawPlayerIcon(baseX, baseY, direction);
                                                }
                                                break;
                                        case 2:
                                                if (!APP.getGameFlags().switches[97]) {
                                                        if (this.renderer.party.hp[2] != 0) {
                                                                this.renderer.drawSprite(this.sprites[2], x + (float)this.iconOffsetX, y + (float)this.iconOffsetY, srcX, 0.0F, 20.0F, 30.0F, false, true, 2);
                                                        } else {
                                                                this.drawPlayerIcon(baseX, baseY, direction);
                                                        }

                                                        ++thirdDrawn;
                                                }
                                        }
                                }
                        } else {
                                // While transformed only sprites[4] is drawn, with three columns
                                // and direction 2 drawn as column 1 mirrored.
                                int column = this.facing;
                                boolean flip = false;
                                if (column == 2) {
                                        flip = true;
                                        column = 1;
                                } else if (column == 3) {
                                        column = 2;
                                }

                                float srcX = (float)(column * 2 + this.walkFrame) * 20.0F;
                                this.renderer.drawSprite(this.sprites[4], this.screenX - 20.0F / 2.0F - 3.0F, this.screenY - 30.0F + -8.0F, srcX, 0.0F, 20.0F, 30.0F, flip, true, -1);
                        }

                        SLRender3D.setScale(1.0F, 1.0F);
                }

        }

        /**
         * Draws sprites[4] at the saved spot, only when the party saved on the current map.
         */
        public void drawTarget() {
                boolean flip = false;
                if (APP.getParty().savedMapId == APP.getMapData().mapId) {
                        int column;
                        switch(APP.getParty().savedDir) {
                        case 0:
                                column = APP.getParty().savedDir;
                                flip = false;
                                break;
                        case 1:
                                column = APP.getParty().savedDir;
                                flip = false;
                                break;
                        case 2:
                                flip = true;
                                column = 1;
                                break;
                        case 3:
                                flip = false;
                                column = 2;
                                break;
                        // A saved direction outside 0 to 3 is replaced with the leader's facing
                        // and kept that way.
                        default:
                                APP.getParty().savedDir = this.facing;
                                column = this.facing;
                                flip = false;
                        }

                        int srcX = (column * 2 + this.walkFrame) * 20;
                        // Places the figure 3 left and 20 up of the saved grid point, shifted by
                        // the map's prevX/prevY.
                        int x = (int)(APP.getParty().savedX + APP.getMapData().prevX - 3);
                        int y = (int)((float)APP.getParty().savedY + APP.getMapData().prevY - 20.0F);
                        if (x >= 0 && y >= 0) {
                                boolean walkableHere = APP.getMapData().coveredTiles[x / 20][y / 20];
                        }

                        // On maps other than 0, nothing is drawn when the saved spot's 20-unit
                        // cell is marked in coveredTiles.
                        if (APP.getMapData().mapId != 0 && APP.getMapData().coveredTiles[APP.getParty().savedX / 20][APP.getParty().savedY / 20]) {
                                return;
                        }

                        this.renderer.drawSprite(this.sprites[4], x, y, srcX, 0, 20.0F, 30.0F, flip, false, -1);
                }

        }

        /**
         * Stores the leader's grid spot (tile × 1.25, truncated, e.g. tile 50 gives 62) with
         * facing and map id. drawTarget and isTargetInDir read these back.
         */
        public void saveState() {
                APP.getParty().savedX = (int)((float)this.tileX * 1.25F);
                APP.getParty().savedY = (int)((float)this.tileY * 1.25F);
                APP.getParty().savedDir = this.facing;
                APP.getParty().savedMapId = APP.getMapData().mapId;
                this.positionSaved = true;
        }

        /**
         * Sets each slot's screen position to worldX/worldY minus a tenth of the slot's offset
         * from the screen anchor. For example, screenX 160, a slot worldX of 140 and a leader
         * worldX of 2.0 give 2.0 - 2.0 = 0.0.
         */
        public void updateHistoryPos() {
                for(int index = 0; index < 21; ++index) {
                        float diffX = this.screenX - this.moveHistory[index].worldX;
                        float diffY = this.screenY - this.moveHistory[index].worldY;
                        this.moveHistory[index].screenX = this.worldX - diffX * 0.1F;
                        this.moveHistory[index].screenY = this.worldY - diffY * 0.1F;
                }

        }

        public void resetHistory() {
                Player.MoveHistory history = new Player.MoveHistory();
                // Both trails start parked at (-10,-10) facing 0.
                history.worldX = -10.0F;
                history.worldY = -10.0F;
                history.facing = 0;
                history.screenX = 0.0F;
                history.screenY = 0.0F;

                // Each of the 42 slots of both arrays gets its own copy of this object.
                for(int index = 0; index < 21; ++index) {
                        this.moveHistory[index] = this.copyHistory(history);
                        this.pathHistory[index] = this.copyHistory(history);
                }

        }

        /**
         * Copies field by field, so a slot filled from it shares no object with the source.
         */
        private Player.MoveHistory copyHistory(Player.MoveHistory source) {
                Player.MoveHistory copy = new Player.MoveHistory();
                copy.worldX = source.worldX;
                copy.worldY = source.worldY;
                copy.facing = source.facing;
                copy.screenX = source.screenX;
                copy.screenY = source.screenY;
                return copy;
        }

        public SLVec2 getPosition() {
                // Returns a new vector on each call, so changing it does not move the player.
                SLVec2 position = new SLVec2();
                position.x = this.worldX;
                position.y = this.worldY;
                return position;
        }

        public boolean isStillNow() {
                return this.isStill();
        }

        /**
         * Pushes the screen anchor with zero delta through APP.getPlayer(), then checks whether
         * all 21 slots of this object's trail equal slot 0. When APP.getPlayer() is this object,
         * every call shifts the trail, so a leader that no longer moves gets true by the 21st call
         * at the latest.
         */
        public boolean isStill() {
                APP.getPlayer().pushHistory(0.0F, this.screenX, 0.0F, this.screenY, this.facing);

                for(int index = 1; index < 21; ++index) {
                        if (this.moveHistory[index].worldX != this.moveHistory[0].worldX || this.moveHistory[index].worldY != this.moveHistory[0].worldY) {
                                return false;
                        }
                }

                return true;
        }

        public void setRenderer(Dq2 renderer) {
                this.renderer = renderer;
        }

        public void setMap(Map map) {
                this.map = map;
        }

        public void init() {
                // Maps each sprite slot to a GameData.fileNames index. Slots 0 to 4 use the same
                // index, and slot 5 uses index 22.
                int[] fileIndices = new int[]{0, 1, 2, 3, 4, 22};

                for(int index = 0; index < 6; ++index) {
                        this.sprites[index] = SLImage.loadImageWithFlags(APP.getLoader().load(GameData.fileNames[fileIndices[index]]), 4);
                        this.sprites[index].setNearestMin(true);
                        // retry once when the image came back empty
                        if (this.sprites[index].getImageWidth() == 0) {
                                this.sprites[index] = SLImage.loadImageWithFlags(APP.getLoader().load(GameData.fileNames[fileIndices[index]]), 4);
                                this.sprites[index].setNearestMin(true);
                        }
                }

        }

        public void setDrawPos(float x, float y) {
                // Both values are truncated toward zero.
                this.drawX = (int)x;
                this.drawY = (int)y;
        }

        /**
         * Turns to the direction, asks the map whether that step is allowed, and takes it unless
         * lockedMove is set.
         */
        public void tryMove(int direction, int unused) {
                this.facing = direction;
                if (APP.getParty().transformed) {
                        // While transformed, the saved direction follows each turn.
                        APP.getParty().savedDir = direction;
                }

                boolean moved = this.map.canMove(this.worldX, this.worldY, direction, -1, true);
                if (!moved) {
                        // A blocked step clears the renderer player's target, which switches off
                        // isNearNpc's target test.
                        this.renderer.player.targetX = -1;
                        this.renderer.player.targetY = -1;
                }

                this.facing = direction;
                // The bump sound plays only when the step is blocked, the controller is unlocked,
                // no event runs and the cooldown is spent. Every other call lowers the cooldown,
                // so repeated blocked calls sound on every sixth call. Successful steps also count
                // it down, so it can go negative.
                if (!moved && !this.renderer.controller.locked && this.bumpCooldown <= 0 && !APP.getMapData().eventRunning) {
                        this.renderer.sound.play(37, 5);
                        this.bumpCooldown = 5;
                } else {
                        --this.bumpCooldown;
                }

                if (!this.lockedMove && moved) {
                        this.map.moveStep(this.facing);
                }

        }

        public void setFacing(int direction) {
                this.facing = direction;
        }

        public void drawArrow(float x, float y, int direction) {
                // Uses the same three-column mapping with mirroring as the transformed sprite, and
                // codes outside 0 to 3 draw column 0. The sheet is drawn 30 above y.
                int column = 0;
                boolean flip = false;
                switch(direction) {
                case 0:
                        column = 0;
                        flip = false;
                        break;
                case 1:
                        column = 1;
                        flip = false;
                        break;
                case 2:
                        column = 1;
                        flip = true;
                        break;
                case 3:
                        column = 2;
                        flip = false;
                }

                int srcX = (column * 2 + this.walkFrame) * 20;
                this.renderer.drawSprite(this.sprites[5], x, y - 30.0F, srcX, 0, 20.0F, 30.0F, flip, true, -1);
        }

        public void resetPath() {
                // moveHistory gets the screen anchor, while pathHistory gets the grid position
                // tile × 1.25.
                this.pushHistory(0.0F, this.screenX, 0.0F, this.screenY, this.facing);
                this.pushPathHistory(0.0F, (float)this.tileX * 1.25F, 0.0F, (float)this.tileY * 1.25F, this.facing);

                // Every moveHistory slot now holds a copy of slot 0 and every pathHistory slot
                // refers to the slot 0 object, so the whole trail sits on the current position.
                // A later push replaces the pathHistory slots one by one with separate objects.
                for(int index = 1; index < 21; ++index) {
                        this.moveHistory[index] = this.copyHistory(this.moveHistory[0]);
                }

                for(int index = 1; index < this.pathHistory.length; ++index) {
                        this.pathHistory[index] = this.pathHistory[0];
                }

        }

        public void pushStep() {
                // Moves entries 0 to 7 down one place, losing entry 8's old values, then writes
                // the current step at entry 0.
                for(int index = 8; index >= 1; --index) {
                        this.stepLog[index][0] = this.stepLog[index - 1][0];
                        this.stepLog[index][1] = this.stepLog[index - 1][1];
                        this.stepLog[index][2] = this.stepLog[index - 1][2];
                        this.stepLog[index][3] = this.stepLog[index - 1][3];
                }

                this.stepLog[0][0] = this.stepId;
                this.stepLog[0][1] = this.stepX;
                this.stepLog[0][2] = this.stepY;
                // Stores the code less 97, the same way fillSteps does, so both writers keep the
                // column consistent.
                this.stepLog[0][3] = this.stepCode - 97;
        }

        public void fillSteps() {
                // Sets all nine entries to the current step, so a later pushStep shifts equal
                // entries.
                for(int index = 0; index < 9; ++index) {
                        this.stepLog[index][0] = this.stepId;
                        this.stepLog[index][1] = this.stepX;
                        this.stepLog[index][2] = this.stepY;
                        this.stepLog[index][3] = this.stepCode - 97;
                }

        }

        // ---- the leader as the map and the events move it

        public Player.MoveHistory[] members = this.moveHistory;
        /**
         * Like members above, this is the moveHistory array itself, not a copy. Field initializers
         * run in order, after that array is built. Element changes made by pushHistory or
         * resetHistory show through these names, and only reassigning moveHistory would break the
         * link.
         */
        public Player.MoveHistory[] history = this.moveHistory;
        /**
         * Refers to the stepLog array itself, so pushStep and fillSteps changes appear here.
         */
        public int[][] trail = this.stepLog;
        public boolean underRoof;
        public boolean warpLock;
        public boolean canMove;
        public boolean visible = true;
        public boolean onShip;
        public boolean landed;
        public boolean busy;
        public boolean paused;
        public int blockX = -1;
        public int blockY = -1;
        public int pendingX;
        public int pendingY;
        public int moveX;
        public int moveY;
        public int moveSpeed;
        public int walkSpeed = 20;
        public int mode;
        public int eventState;
        public int startDirection;
        public int state;
        public int savedState;
        public int shakeX;
        public int shakeY;
        public int baseX;
        public int baseY;
        public float shipX;
        public float shipY;

        public void draw() {
                this.drawPlayer();
        }

        public void refresh() {
                this.updateHistoryPos();
        }

        /** Pushes the leader's screen position into the followers' trail. */
        public void setScreen(float deltaX, float startX, float deltaY, float startY, int direction) {
                // Routes to pushHistory, which shifts the whole trail and rebuilds screen
                // positions.
                this.pushHistory(deltaX, startX, deltaY, startY, direction);
        }

        public void setCell(float deltaX, float startX, float deltaY, float startY, int direction) {
                // Routes to pushPathHistory, so it shifts the grid trail rather than setting a
                // single cell.
                this.pushPathHistory(deltaX, startX, deltaY, startY, direction);
        }

        public void addCell(float deltaX, float deltaY) {
                // The deltas are in world units, where 1.0 equals 16 tile units.
                this.move(deltaX, deltaY);
        }

        public SLVec2 getCellPos() {
                return this.getPosition();
        }

        public void step(int direction, int unused) {
                this.tryMove(direction, unused);
        }

        public boolean isIdle() {
                // Goes through isStill, so asking also pushes an entry into the trail.
                return this.isStillNow();
        }

        public boolean isStopped() {
                // True only when the map has no pending redraw and waitTimer is at 0 or below.
                return !this.map.needsRedraw && this.waitTimer <= 0;
        }

        public void stop() {
                // Clearing waitTimer makes isStopped depend only on the map.
                this.waitTimer = 0;
                this.stopAnim();
        }

        public void stopAnim() {
                this.walkTimer = 0;
                this.walkFrame = 0;
        }

        public void animate() {
                // Only raises the timer. The frame flips on the next update that takes it to 60 or
                // more.
                this.walkTimer += 6;
        }

        /** One walking frame; true when the frame flipped. */
        public boolean advance() {
                int frame = this.walkFrame;
                // Runs a full update, so the call also draws the party and may set encounterFlag.
                this.update();
                return frame != this.walkFrame;
        }

        public void resetPose() {
                // Puts the walk at frame 0 and collapses both trails onto the current place.
                this.stopAnim();
                this.resetPath();
        }

        public void resetFollowers() {
                // Parks every slot of both trails at (-10,-10).
                this.resetHistory();
        }

        public void pause() {
                this.paused = true;
        }

        public void resume() {
                this.paused = false;
        }

        public void setShipPos(float x, float y) {
                this.shipX = x;
                this.shipY = y;
        }

        /** Boards the ship when it lies on the tile ahead in direction (the ship's place is in 20-px units). */
        public boolean canBoard(int direction) {
                // Takes the tile ahead 16 tile units away before scaling, e.g. tileX 32 facing 1
                // gives grid x 60. The exact match with shipX/shipY needs the ship to be stored
                // with the same truncation.
                int x = (int) ((this.tileX + (direction == 1 ? 16 : direction == 2 ? -16 : 0)) * 1.25F);
                int y = (int) ((this.tileY + (direction == 0 ? 16 : direction == 3 ? -16 : 0)) * 1.25F);
                boolean board = !APP.getPartyData().onShip && APP.getPartyData().shipMap == this.map.mapId
                        && APP.getPartyData().shipX == x && APP.getPartyData().shipY == y;
                // onShip is set on both the party data and this object.
                if (board) APP.getPartyData().onShip = this.onShip = true;
                return board;
        }

        /** Leaves the ship where it lies. */
        public void disembark() {
                // Uses the same tile × 1.25 truncation as saveState, so canBoard can later match
                // the ship on this cell.
                APP.getPartyData().shipX = (int) (this.tileX * 1.25F);
                APP.getPartyData().shipY = (int) (this.tileY * 1.25F);
                APP.getPartyData().shipDir = this.facing;
                APP.getPartyData().shipMap = this.map.mapId;
                APP.getPartyData().onShip = false;
                this.onShip = false;
        }

        /**
         * One trail entry. worldX/worldY are the pushed position, and screenX/screenY are derived
         * from it by updateHistoryPos.
         */
        static class MoveHistory implements Cloneable {
                public float worldX;
                public float worldY;
                public float screenX;
                public float screenY;
                public int facing;

                public MoveHistory() {
                }
        }

        public SLImage portrait(int member) {
                // Same lookup as getSprite, so indexes 3 to 5 return non-member sheets and values
                // outside 0 to 5 give null.
                return this.getSprite(member);
        }

        /** The party is hidden while the inn's night passes. */
        public void dim() {
                this.visible = false;
        }

        public void undim() {
                this.visible = true;
        }

        public SLImage faceBitmap(int member) {
                // Same lookup as portrait, returning the sheet itself rather than a separate
                // image.
                return this.getSprite(member);
        }
}
