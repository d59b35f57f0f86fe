/*
 * Runs the field scene: init creates the map, player, party data, message, command menu, shop and
 * battle objects, shares them with the Dq2 instance, and this class drives them each frame.
 * updateGame empties the per-frame sprite queue and text slots, reads touch input, runs
 * updateFrame and sorts the queue. onSelect draws the field from that queue and onDraw adds debug
 * text; the lifecycle methods at the end route the host's draw calls to both. A completed step is
 * handled in a fixed order: warps in onTileEntered, scripted triggers, floor and poison damage,
 * then the random encounter roll. With autoTarget on, a ten-entry priority queue ranks nearby
 * NPCs, chests, doors and specials, shown as a marker and used by the action key; otherwise the
 * action key probes fixed points ahead of and under the player.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.util.Log;

class GameMain extends SLGameCtrl {

    /**
     * Member number per party slot, refilled by gatherItems on each step from playerData.memberAt.
     * The array is static, so every GameMain instance shares the same three entries. gatherItems
     * zeroes all three before its guard, so they read 0 whenever damage handling is skipped.
     */
    public static int[] partySlots = new int[3];
    /**
     * One color object reused by every full-screen tint in onSelect; its packed value is rewritten
     * before each fillRect.
     */
    private static SLColor tint = new SLColor();
    public SLImageView arrowView;
    public SLImage mapIcon;
    public CUIImageView menuIconView;
    public SLImageView commandIconView;
    /**
     * Strip of 20-unit frames loaded in init; drawDoorMarkers draws frames 8 and 9 of it over
     * available specials.
     */
    public SLImage doorImage;
    public int lastTouchGroup;
    public int lastTouchIndex;
    public int extraState;
    /**
     * Key state copied from keyView after updateKeys in handleInput. At the top of the next
     * handleInput call it still holds the previous frame's value, and its low four bits decide the
     * long-press test there.
     */
    public int buttonState;
    /**
     * Bit 0x10 of this word and of touchFlagsC is cleared when a touch has been held past 150 ms
     * while a direction bit was down.
     */
    public int touchFlagsB;
    public int touchFlagsC;
    public boolean mapEntered;
    /**
     * Encounter chance out of 256 computed by the last chooseEncounterSlot call. An early return
     * leaves the previous value in place, and the debug panel shows whatever is stored.
     */
    public int encounterRate;
    /**
     * Last roll in 0..254 from chooseEncounterSlot; a battle starts when twice encounterRate is
     * larger than it.
     */
    public int randomRoll;
    public FinishDialog finishDialog;
    public boolean touchDown;
    public boolean touchHeld;
    /**
     * Raised by handleInput on a short touch or key state 16 and consumed once by updateFrame,
     * which then tries the point ahead of the player and then the point underfoot.
     */
    public boolean moveRequested;
    /**
     * Frame count masked to 16 bits in updateFrame, so it runs 0..65535 and then wraps to 0.
     */
    public int frameCounter;
    /**
     * Set by pause and effect countdowns, by leaving the idle state and by resume; updateFrame
     * clears it in its redraw block.
     */
    public boolean needsRedraw;
    /**
     * True after init; enterMap sets it false when flags[136] is set on arrival.
     */
    public boolean musicEnabled;
    public boolean stageFlag;
    public boolean mapChanged;
    public Shop shop;
    /**
     * Frames spent with the field idle, capped at 1000. Exactly 40 sets idleReady; any blocking
     * state resets both to zero and, if idleReady was set, requests a redraw.
     */
    public int idleFrames;
    public boolean idleReady;
    /**
     * Counter that spaces poison damage in gatherItems. It advances once per step while any
     * poisoned member stands on a map with attribute bit 0x10, and onTileEntered resets it to 0
     * when a warp is taken.
     */
    public int stepsSinceEncounter;
    /**
     * Selects the full-screen tint onSelect uses while effectFrames runs: 1 for poison swamp, 2
     * for barrier floors, 0 otherwise. gatherItems resets it to 0 on each step it handles.
     */
    public int effectKind;
    /**
     * Result of the last onTileEntered: 0 when the step was not on a warp, otherwise the tryMove
     * result or a negative destination. enterMap seeds it from findWarpIndex.
     */
    public int lastTileAction;
    public boolean uiInitialized;
    /**
     * One Puppet per NPC slot. Slots 0..npcCount-1 are in use for the current map and share their
     * index with gameData.maps[mapId].npcs; the objects are created once in init and reused across
     * maps.
     */
    public Puppet[] puppets = new Puppet[32];
    public Button[] buttons = new Button[1];
    /**
     * Sprite draw list rebuilt every frame. Entries 0..drawCount-1 are valid: addDrawQueueEntry
     * fills them, sortDrawQueue reorders them and flushDrawQueue draws them. It holds at most 33
     * entries per frame.
     */
    public GameMain.DrawData[] drawQueue = new GameMain.DrawData[33];
    /**
     * Images owned by this scene. loadUiImages puts the three pad images in slots 0..2 and hands
     * the array to keyView; releaseResources frees every non-null slot.
     */
    public SLImage[] imageSlots = new SLImage[9];
    /**
     * True for each puppet slot set up for the current map. initPuppets sets it,
     * releasePuppetImages clears it, and only active puppets are updated or drawn.
     */
    public boolean[] puppetActive = new boolean[32];
    /**
     * Ten reusable text slots, emptied at the start of each updateGame. addDrawText takes the
     * first free one, and onSelect draws the used ones on the shop screen.
     */
    public GameMain.DrawText[] drawTexts = new GameMain.DrawText[10];
    /**
     * Per party slot, the count of swamp steps taken in a row in gatherItems. Swamp damage lands
     * when the count is even, and the count resets to 0 on a step with no damaging floor and no
     * poison.
     */
    public int[] itemCounters = new int[3];
    /**
     * Marker position in unscaled map units; drawTargetOverlay multiplies it by 1.25 and adds the
     * map offset. Puppet positions are divided by 1.25 before they are stored here, so the two
     * scalings cancel.
     */
    public float targetX = 0.0F;
    public float targetY = 0.0F;
    public boolean hasTarget = false;
    /**
     * Marker style for drawTargetOverlay: kinds 0, 1 and 2 lift the icon 32, 20 and 3 units above
     * the target, and kind 3 draws it above the player instead.
     */
    public int targetKind = 0;
    /**
     * Priority or hit part of the chosen target. A value of 0 moves the marker above the player
     * and, with hit areas shown, paints the player's square red; other values paint the matching
     * check square red.
     */
    public int targetStep = -1;
    /**
     * This field and lastPlayerLevel hold the facing and the player.formation value seen by the
     * previous processTouchAction scan. A change in either empties the priority queue so the
     * ranking is rebuilt from the new spot.
     */
    public int lastFacing = -1;
    public int lastPlayerLevel = -1;
    /**
     * How processTouchAction inserts through enqueueAction: 1 inserts in priority order, 2
     * appends. Every queue reset sets it back to 1, and each completed scan sets it to 2.
     */
    public int queueMode = 0;
    /**
     * While 0, the next scan adds chests to the queue; the scan then sets it to 1. Opening a chest
     * or resetting the queue sets it back to 0, so chests are ranked once per position rather than
     * on every frame.
     */
    public int queueDone = 0;
    /**
     * Up to ten action candidates. Mode-1 inserts keep ascending priority, an entry with priority
     * -1 is empty, and empty entries stay at the end. The entries are created only by
     * resetPriorityQueue, which init calls last.
     */
    public GameMain.PriorityQueue[] priorityQueue = new GameMain.PriorityQueue[10];
    /**
     * The same script text that is appended after the locked-door message.
     */
    final String scriptText;
    public Map map;
    public Player player;
    public Mask mask;
    public PlayerData playerData;
    public Command command;
    public CKeyView keyView;
    public CCtrlView ctrlView;
    public CUIView uiView;
    public CCtrlView debugView;
    public CCtrlView menuButtonView;
    public Message message;
    public Battle battle;
    public Debug debug;
    public boolean puppetsLoaded;
    public SLImage arrowImage;
    public SLImage commandIcon;
    /**
     * Guards CFrameView.buildIdTable in init so the table is built once. reset releases the table
     * and clears this flag, so the next init rebuilds it.
     */
    public boolean statsDrawn;
    public Dq2 dq2;
    public int drawCount;
    public SLVec2 touchPos;
    /**
     * Point passed to buttons[0].update in updateGame; it is set to the origin here.
     */
    public SLVec2 touchPosAlt;
    public boolean touching;
    public boolean finishPressed;
    /**
     * Blocks idle counting, the NPC and player updates, the encounter roll and floor damage while
     * true.
     */
    public boolean busy;
    /**
     * Countdown decremented once per updateFrame. While it is above 0 the action key is ignored,
     * and onSelect flashes a tint when its value mod 4 is 2 or 3. checkEventTriggers sets it to 4.
     */
    public int pauseFrames;
    /**
     * Countdown for the damage tint. gatherItems sets it to 4 after floor or poison damage, a warp
     * clears it, and the action key waits until it reaches 0.
     */
    public int effectFrames;
    /**
     * Count of message updates owed. updateFrame adds 4 each frame (2 under flags[137]) and runs
     * one message tick per whole unit, keeping any remainder.
     */
    public float frameAccumulator;
    public GameData gameData;
    /**
     * Set by loadUiImages so the UI images and views are created only once; releaseResources
     * clears it.
     */
    private boolean initialized;
    /**
     * This field and lastDoorMap hold the warp index and map of the last warp onTileEntered
     * handled. The next warp's destination is compared against that warp's destination so the same
     * trip is not handled twice.
     */
    public int lastDoorTile;
    public int lastDoorMap;
    public SLImage exclaImage;

    /**
     * Puts every field in its empty state; the subsystem objects come from init. The 33 DrawData
     * objects must exist before clearDrawQueue writes into each of them, and every DrawText gets
     * its own SLVec2 because addDrawText calls set on it. The priorityQueue entries stay null
     * until resetPriorityQueue runs.
     */
    public GameMain() {
        this.scriptText = "[buf:15][wait:500][key]";
        this.map = null;
        this.player = null;
        this.mask = null;
        this.playerData = null;
        this.command = null;
        this.keyView = null;
        this.ctrlView = null;
        this.uiView = null;
        this.debugView = null;
        this.menuButtonView = null;
        this.message = null;
        this.battle = null;
        this.debug = null;
        this.puppetsLoaded = false;

        int i;
        for(i = 0; i < this.puppets.length; ++i) {
            this.puppets[i] = null;
            this.puppetActive[i] = false;
        }

        for(i = 0; i < this.imageSlots.length; ++i) {
            this.imageSlots[i] = null;
        }

        this.arrowImage = null;
        this.commandIcon = null;

        for(i = 0; i < this.buttons.length; ++i) {
            this.buttons[i] = null;
        }

        this.statsDrawn = false;
        this.dq2 = null;
        this.drawCount = 0;
        this.touchPos = new SLVec2();
        this.touchPos.x = 0.0F;
        this.touchPos.y = 0.0F;
        this.touchPosAlt = new SLVec2();
        this.touchPosAlt.x = 0.0F;
        this.touchPosAlt.y = 0.0F;
        this.touching = false;
        this.finishPressed = false;
        this.busy = false;
        this.pauseFrames = 0;
        this.effectFrames = 0;
        this.frameAccumulator = 0.0F;

        for(i = 0; i < 33; ++i) {
            this.drawQueue[i] = new GameMain.DrawData();
        }

        this.clearDrawQueue();

        for(i = 0; i < this.drawTexts.length; ++i) {
            this.drawTexts[i] = new GameMain.DrawText("", new SLVec2(0.0F, 0.0F), 0, false);
        }

        this.gameData = null;
        this.initialized = false;
        this.lastDoorTile = 0;
        this.lastDoorMap = 0;
        this.exclaImage = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Fills all ten slots with new empty entries (index, priority and kind all -1) and drops the
     * marker. processTouchAction calls this whenever the mask, the battle state, a step or a turn
     * makes the old ranking stale.
     */
    public void resetPriorityQueue() {
        for (int i = 0; i < this.priorityQueue.length; i++) {
            this.priorityQueue[i] = new PriorityQueue(-1, -1, -1);
        }
        this.hasTarget = false;
    }

    /**
     * Draws the auto-target marker and, with the config debug options, hit areas and object boxes.
     * It runs only with autoTarget on, no active battle, battle ready, and neither a map
     * transition nor the mask active. Target positions are map units times 1.25, the player's
     * world position is times 20, and both are offset by the map's prevX and prevY.
     */
    public void drawTargetOverlay() {
        if (APP.getConfig().autoTarget && !this.battle.active && this.battle.ready && !this.map.inTransition && !this.mask.active) {
            if (this.hasTarget) {
                float markerX = this.map.prevX + this.targetX * 1.25F;
                float markerY = this.map.prevY + this.targetY * 1.25F;
                // Hit-area view of the facing checks: entry 0 of facingChecks is not drawn,
                // entries 1 and 2 get white squares and later ones black, and the entry whose
                // index equals targetStep is red instead.
                if(APP.getConfig().showHitAreas) {
                    SLRender3D.fillRect(markerX, markerY, 20.0F, 20.0F, SLColor.rgba(0, 0, 255, 110));
                    if(this.targetStep == 0) {
                        SLRender3D.fillRect(this.map.prevX + this.player.worldX * 20.0F, this.map.prevY + this.player.worldY * 20.0F, 20.0F, 20.0F, SLColor.rgba(255, 0, 0, 110));
                    }
                    for (int i = 1; i < GameData.facingChecks[this.player.facing].length; i++) {
                        float checkX = this.map.prevX + GameData.checkOffsets[GameData.facingChecks[this.player.facing][i]][0] + this.player.worldX * 20.0F;
                        float checkY = this.map.prevY + GameData.checkOffsets[GameData.facingChecks[this.player.facing][i]][1] + this.player.worldY * 20.0F;
                        if(this.targetStep == i) SLRender3D.fillRect(checkX, checkY, 10.0F, 10.0F, SLColor.rgba(255, 0, 0, 110));
                        else {
                            if(i <= 2) SLRender3D.fillRect(checkX, checkY, 10.0F, 10.0F, SLColor.rgba(255, 255, 255, 110));
                            else SLRender3D.fillRect(checkX, checkY, 10.0F, 10.0F, SLColor.rgba(0, 0, 0, 110));
                        }
                    }
                }
                float iconX, iconY;
                // Kinds 0..2 with a nonzero step place the icon above the target, raised by 32, 20
                // or 3 units; kind 3 or step 0 falls to the branch above the player.
                if(this.targetStep != 0 && this.targetKind != 3) {
                    iconX = this.map.prevX + this.targetX * 1.25F;
                    iconY = this.map.prevY + this.targetY * 1.25F;
                    if (this.targetKind == 0) iconY -= 32.0F;
                    if (this.targetKind == 1) iconY -= 20.0F;
                    if (this.targetKind == 2) iconY -= 3.0F;
                } else {
                    // marker above the player
                    iconX = this.map.prevX + this.player.worldX * 20.0F;
                    iconY = this.map.prevY + this.player.worldY * 20.0F - 33.0F;
                }

                // map.animFrame2 selects a 16-unit-wide frame of the icon strip; the extra 2 units
                // center the 16-wide icon over a 20-wide cell.
                SLRender3D.drawImage(this.exclaImage, iconX + 2.0F, iconY, this.map.animFrame2 * 16, 0.0F, 16.0F, 18.0F);
            }

            int x;
            int y;
            // Debug mode 2 boxes every object of the current map: NPCs without flag bit 0x10,
            // chests and doors darkened once opened, and specials darkened when flag bit 0x10 is
            // set.
            if (APP.getConfig().debugFlags[4] == 2 && this.map.mapId >= 0) {
                for(x = 0; x < this.gameData.maps[this.map.mapId].npcCount; ++x) {
                    if ((this.puppets[x].flags & 0x10) == 0) {
                        SLRender3D.fillRect((int)(this.map.prevX + this.puppets[x].posX), (int)(this.map.prevY + this.puppets[x].posY), 20.0F, 20.0F, SLColor.rgba(0, 0, 255, 110));
                    }
                }

                for(x = 0; x < this.gameData.maps[this.map.mapId].chestCount; ++x) {
                    y = (int)(this.map.prevX + this.gameData.maps[this.map.mapId].chests[x].x * 1.25F);
                    int y1 = (int)(this.map.prevY + this.gameData.maps[this.map.mapId].chests[x].y * 1.25F);
                    if (this.gameData.chestOpened[this.gameData.maps[this.map.mapId].chests[x].id]) {
                        SLRender3D.fillRect(y, y1, 20.0F, 20.0F, SLColor.rgba(0, 0, 0, 110));
                    } else {
                        SLRender3D.fillRect(y, y1, 20.0F, 20.0F, SLColor.rgba(0, 0, 255, 110));
                    }
                }

                for(x = 0; x < this.gameData.maps[this.map.mapId].doorCount; ++x) {
                    y = (int)(this.map.prevX + this.gameData.maps[this.map.mapId].doors[x].x * 1.25F);
                    int y1 = (int)(this.map.prevY + this.gameData.maps[this.map.mapId].doors[x].y * 1.25F);
                    if (this.gameData.doorOpened[this.gameData.maps[this.map.mapId].doors[x].id]) {
                        SLRender3D.fillRect(y, y1, 20.0F, 20.0F, SLColor.rgba(0, 0, 0, 110));
                    } else {
                        SLRender3D.fillRect(y, y1, 20.0F, 20.0F, SLColor.rgba(255, 255, 0, 110));
                    }
                }

                for(x = 0; x < this.gameData.maps[this.map.mapId].specialCount; ++x) {
                    y = (int)(this.map.prevX + this.gameData.maps[this.map.mapId].specials[x].x * 1.25F);
                    int y1 = (int)(this.map.prevY + this.gameData.maps[this.map.mapId].specials[x].y * 1.25F);
                    if ((this.gameData.maps[this.map.mapId].specials[x].flags & 0x10) != 0) {
                        SLRender3D.fillRect(y, y1, 20.0F, 20.0F, SLColor.rgba(0, 0, 0, 110));
                    } else {
                        SLRender3D.fillRect(y, y1, 20.0F, 20.0F, SLColor.rgba(0, 255, 0, 110));
                    }
                }
            }
        }

    }

    public SLTouchPanel getTouchPanel() {
        return this.touchPanel;
    }

    /**
     * Decides whether this step starts a random battle and returns the encounter slot, which is
     * the current tile type, or -1 for none. The step count player.formation, capped at 250,
     * scales a base rate from the terrain: few steps lower it and many steps raise it. The final
     * rate is stored in encounterRate and compared against a fresh roll.
     */
    public int chooseEncounterSlot(Player player) {
        int encounterSlot = -1;
        int stepCount = player.formation;
        if (stepCount > 250) {
            stepCount = 250;
        }

        // No encounter with zero steps, while flags[36] is set or flags[1] is clear, or while an
        // event phase is running.
        if (stepCount != 0 && !this.gameData.flags[36] && this.gameData.flags[1] && APP.getEvent().phase == 0) {
            if (this.map.mapId == 0) {
                int tileX = (int)player.worldX;
                int tileY = (int)player.worldY;
                // On the world map only terrain values 1..8 in the low nibble have a rate; any
                // other terrain returns -1 without rolling.
                int terrain = this.map.getTileAttr(tileX, tileY) & 0xf;
                if (terrain <= 0 || terrain > 8) {
                    return encounterSlot;
                }

                this.encounterRate = GameData.encounterRates[terrain];
            } else {
                this.encounterRate = GameData.encounterRates[0];
            }

            // stepLimit is the number of steps at the base rate and serves as the yardstick below.
            // Each rate read here divides 256, so it must be nonzero. Example: a rate of 16 gives
            // a stepLimit of 16.
            int stepLimit = 256 / this.encounterRate;
            int tileType = this.getCurrentTileType();
            if (tileType >= 0) {
                if (tileType == 0) {
                    // Tile type 0 halves the chance before the step scaling.
                    this.encounterRate /= 2;
                }

                // Repel and holy water block battles only when this tile's monster level plus 4 is
                // below the lead member's level; with neither active, or on stronger tiles, the
                // roll goes ahead.
                if (this.playerData.repelSteps == 0 && this.playerData.holyWaterSteps == 0 || GameData.monsterLevels[tileType] + 4 >= this.playerData.levels[0]) {
                    // The first steps cut the rate: 4 or fewer steps divide it by 8, up to 8 steps
                    // by 4, up to 12 steps by 2.
                    if (stepCount <= 4) {
                        this.encounterRate /= 8;
                    } else if (stepCount <= 8) {
                        this.encounterRate /= 4;
                    } else if (stepCount <= 12) {
                        this.encounterRate /= 2;
                    }

                    // Then the step count against stepLimit raises or trims the rate. Example with
                    // base 16 and 20 steps: no early cut, 20 > 16 gives 16*3/2 = 24, and the
                    // battle starts when the roll is below 48. With 10 steps the rate becomes 16/2
                    // = 8, then 8*3/4 = 6.
                    if (stepCount > stepLimit * 3) {
                        this.encounterRate *= 4;
                    } else if (stepCount > stepLimit * 2) {
                        this.encounterRate *= 2;
                    } else if (stepCount > stepLimit) {
                        this.encounterRate = this.encounterRate * 3 / 2;
                    } else {
                        this.encounterRate = this.encounterRate * 3 / 4;
                    }

                    // Integer division can take the rate to 0, in which case no roll can succeed.
                    this.randomRoll = SLFunc.random(0, 254);
                    if (this.encounterRate * 2 > this.randomRoll) {
                        encounterSlot = tileType;
                    }
                }
            }
        }

        return encounterSlot;
    }

    /**
     * Frees every resource the scene created and the frame ID table, and clears statsDrawn so the
     * next init rebuilds that table.
     */
    @Override
    public void reset() {
        Log.d("GameMain", "release");
        this.releaseResources();
        CFrameView.releaseTable();
        this.statsDrawn = false;
    }

    /**
     * Appends one sprite at slot drawCount. Only clearDrawQueue resets drawCount, so callers must
     * stay within 33 entries per frame. The overlay and order values feed the second and third
     * passes of sortDrawQueue, and an order of -1 opts out of the tie-break.
     */
    public void addDrawQueueEntry(SLBitmap bitmap, float x, float y, float srcX, float srcY, float width, float height, boolean flipped, boolean overlay, int order) {
        this.drawQueue[this.drawCount].bitmap = bitmap;
        this.drawQueue[this.drawCount].x = x;
        this.drawQueue[this.drawCount].y = y;
        this.drawQueue[this.drawCount].srcX = srcX;
        this.drawQueue[this.drawCount].srcY = srcY;
        this.drawQueue[this.drawCount].width = width;
        this.drawQueue[this.drawCount].height = height;
        this.drawQueue[this.drawCount].flipped = flipped;
        this.drawQueue[this.drawCount].overlay = overlay;
        this.drawQueue[this.drawCount].order = order;
        ++this.drawCount;
    }

    /**
     * Draws text-only debug panels on the canvas while the field scene (sceneState 2) is shown:
     * the debug menu when enabled, otherwise, outside battle, the panels chosen by config
     * debugFlags. Each string is drawn twice, first one unit right and down with color argument
     * 255 and then in place with -1, which gives a shadowed line.
     */
    @Override
    public void onDraw(SLCanvas canvas) {
        if(APP.getScene().sceneState == 2) {
            if(this.debug.isEnabled) {
                this.debug.drawDebugMenu(canvas);
            } else if(!APP.getBattle().active) {
                SLDraw.setFontSize(10.0F);
                // Panel 0: map name, last roll, terrain rate, step count, monster level of the
                // current tile, current rate out of 256, and the repel and holy water step counts.
                if(APP.getConfig().debugFlags[0] != 0) {
                    SLDraw.setColor(255, 255, 255);
                    SLDraw.drawString(canvas, Debug.mapNames[this.map.mapId], 11, 131, 255);
                    SLDraw.drawString(canvas, Debug.mapNames[this.map.mapId], 10, 130, -1);
                    String randomText = String.format("乱数 : %d", new Object[]{Integer.valueOf(this.randomRoll)});
                    String terrainText = "地形 :non";
                    // The terrain rate is looked up only when the raw tile attribute is a valid
                    // index into encounterRates; otherwise the text ending in "non" is kept.
                    if(this.map.getTileAttr(this.player.tileX / 16, this.player.tileY / 16) < GameData.encounterRates.length) {
                        terrainText = String.format("地形 : %d", new Object[]{Integer.valueOf(GameData.encounterRates[this.map.getTileAttr(this.player.tileX / 16, this.player.tileY / 16)])});
                    }

                    String stepText = String.format("歩数 : %d", new Object[]{Integer.valueOf(this.player.formation)});
                    String tileLevelText = "タイルレベル : non";
                    if(this.getCurrentTileType() != -1) {
                        tileLevelText = String.format("タイルレベル : %d", new Object[]{Integer.valueOf(GameData.monsterLevels[this.getCurrentTileType()])});
                    }

                    String rateText = String.format("エンカウント率 : %d/256", new Object[]{Integer.valueOf(this.encounterRate)});
                    SLDraw.drawString(canvas, randomText, 11, 151, 255);
                    SLDraw.drawString(canvas, randomText, 10, 150, -1);
                    SLDraw.drawString(canvas, terrainText, 11, 163, 255);
                    SLDraw.drawString(canvas, terrainText, 10, 162, -1);
                    SLDraw.drawString(canvas, stepText, 11, 175, 255);
                    SLDraw.drawString(canvas, stepText, 10, 174, -1);
                    SLDraw.drawString(canvas, tileLevelText, 11, 187, 255);
                    SLDraw.drawString(canvas, tileLevelText, 10, 186, -1);
                    SLDraw.drawString(canvas, rateText, 11, 199, 255);
                    SLDraw.drawString(canvas, rateText, 10, 198, -1);
                    // One of two fixed status lines, chosen by whether the world map is shown and
                    // getCurrentTileType is not -1.
                    if(this.map.mapId == 0 && this.getCurrentTileType() != -1) {
                        SLDraw.drawString(canvas, "状態[ 使用:可能 | 効果:有効 ]", 11, 219, 255);
                        SLDraw.drawString(canvas, "状態[ 使用:可能 | 効果:有効 ]", 10, 218, -1);
                    } else {
                        SLDraw.drawString(canvas, "状態[ 使用:不可 | 効果:無効 ]", 11, 219, 255);
                        SLDraw.drawString(canvas, "状態[ 使用:不可 | 効果:無効 ]", 10, 218, -1);
                    }

                    String repelText = String.format("トヘロス:%d", new Object[]{Integer.valueOf(this.playerData.repelSteps)});
                    String holyWaterText = String.format("聖水:%d", new Object[]{Integer.valueOf(this.playerData.holyWaterSteps)});
                    SLDraw.drawString(canvas, repelText, 11, 231, 255);
                    SLDraw.drawString(canvas, repelText, 10, 230, -1);
                    SLDraw.drawString(canvas, holyWaterText, 11, 243, 255);
                    SLDraw.drawString(canvas, holyWaterText, 10, 242, -1);
                }

                // Panel 1: the first 21 moveHistory entries as world and screen coordinates, 12
                // units apart.
                if(APP.getConfig().debugFlags[1] != 0) {
                    SLDraw.setColor(255, 255, 255);
                    int historyY = 130;

                    for(int historyIndex = 0; historyIndex < 21; ++historyIndex) {
                        SLDraw.drawString(canvas, String.format("%d,%d|%d,%d", new Object[]{Integer.valueOf((int)this.player.moveHistory[historyIndex].worldX), Integer.valueOf((int)this.player.moveHistory[historyIndex].worldY), Integer.valueOf((int)this.player.moveHistory[historyIndex].screenX), Integer.valueOf((int)this.player.moveHistory[historyIndex].screenY)}), 11, historyY + 1, 255);
                        SLDraw.drawString(canvas, String.format("%d,%d|%d,%d", new Object[]{Integer.valueOf((int)this.player.moveHistory[historyIndex].worldX), Integer.valueOf((int)this.player.moveHistory[historyIndex].worldY), Integer.valueOf((int)this.player.moveHistory[historyIndex].screenX), Integer.valueOf((int)this.player.moveHistory[historyIndex].screenY)}), 10, historyY, -1);
                        historyY = (int)((float)historyY + 12.0F);
                    }
                }

                // Panel 2: the message box's non-empty lines while it is busy, each broken into
                // rows of 20 characters.
                if(APP.getConfig().debugFlags[2] != 0 && this.message.busy) {
                    int msgY = 130;

                    for(int msgIndex = 0; msgIndex < this.message.lineTexts.length; ++msgIndex) {
                        if(this.message.lineTexts[msgIndex] != null && !this.message.lineTexts[msgIndex].isEmpty()) {
                            SLDraw.setColor(255, 255, 255);

                            // wrap each line every 20 characters
                            for(int part = 0; part < this.message.lineTexts[msgIndex].length() / 20 + 1; ++part) {
                                // Example: a 45-character line runs 45/20+1 = 3 parts, drawing
                                // characters 0..19, 20..39 and 40..44; the last part uses
                                // substring without an end, so the remainder is never cut.
                                if(part * 20 + 20 < this.message.lineTexts[msgIndex].length()) {
                                    SLDraw.drawString(canvas, this.message.lineTexts[msgIndex].substring(part * 20, part * 20 + 20), 11, msgY + 1, 255);
                                    SLDraw.drawString(canvas, this.message.lineTexts[msgIndex].substring(part * 20, part * 20 + 20), 10, msgY, -1);
                                } else {
                                    SLDraw.drawString(canvas, this.message.lineTexts[msgIndex].substring(part * 20), 11, msgY + 1, 255);
                                    SLDraw.drawString(canvas, this.message.lineTexts[msgIndex].substring(part * 20), 10, msgY, -1);
                                }

                                msgY = (int)((float)msgY + 12.0F);
                            }
                        }
                    }
                }

                if(APP.getConfig().debugFlags[3] != 0) {
                }

                // Panel 4 mode 1 lists the priority queue: empty entries as dashes, the others as
                // kind, index and priority, with entry 0 in yellow as the one the action key would
                // take. Then queueMode, map.needsRedraw and the player's position times 20 follow.
                if(APP.getConfig().debugFlags[4] != 0 && APP.getConfig().debugFlags[4] == 1) {
                    SLDraw.setFontSize(12.0F);
                    int queueY = 120;

                    for(int queueStep = 0; queueStep < this.priorityQueue.length; ++queueStep) {
                        if(this.priorityQueue[queueStep].priority == -1) {
                            SLDraw.setColor(255, 255, 255);
                            SLDraw.drawText(canvas, "--", 10, queueY);
                            queueY += 13;
                        } else {
                            String queueText = "";
                            if(this.priorityQueue[queueStep].kind == 0) {
                                queueText = queueText + "NPC";
                            }

                            if(this.priorityQueue[queueStep].kind == 1) {
                                queueText = queueText + "宝箱";
                            }

                            if(this.priorityQueue[queueStep].kind == 2) {
                                queueText = queueText + "扉";
                            }

                            if(this.priorityQueue[queueStep].kind == 3) {
                                queueText = queueText + "特殊";
                            }

                            queueText = queueText + ":[num" + this.priorityQueue[queueStep].index + "]";
                            queueText = queueText + ":[priority" + this.priorityQueue[queueStep].priority + "]";
                            if(queueStep == 0) {
                                queueText = queueText + "<< 選択中";
                                SLDraw.setColor(250, 250, 0);
                            } else {
                                SLDraw.setColor(255, 255, 255);
                            }

                            SLDraw.drawText(canvas, queueText, 10, queueY);
                            queueY += 13;
                        }
                    }

                    SLDraw.setColor(255, 255, 255);
                    SLDraw.drawText(canvas, "prInitFlg:" + this.queueMode, 10, queueY);
                    queueY += 13;
                    SLDraw.drawText(canvas, "mbMove:" + this.map.needsRedraw, 10, queueY);
                    queueY += 13;
                    SLDraw.drawText(canvas, "X:" + (int)(this.player.worldX * 20.0F), 10, queueY);
                    queueY += 13;
                    SLDraw.drawText(canvas, "Y:" + (int)(this.player.worldY * 20.0F), 10, queueY);
                    SLDraw.setFontSize(14.0F);
                }

                SLDraw.setFontSize(14.0F);
            }
        }
    }

    /**
     * Releases through SLFunc only when obj is non-null, so callers can pass fields that were
     * never created.
     */
    protected void releaseObject(SLObject obj) {
        if(obj != null) {
            SLFunc.release(obj);
        }
    }

    /**
     * Fills the first unused slot, and the slot number sets the row: slot i lands at y + 20*i
     * whatever y is passed. Example: with slots 0 and 1 taken, a call with y = 40 draws at 80.
     * When all ten slots are used the text is dropped.
     */
    public void addDrawText(String text, int x, int y, int color) {
        for(int i = 0; i < this.drawTexts.length; ++i) {
            if(!this.drawTexts[i].used) {
                this.drawTexts[i].text = text;
                this.drawTexts[i].position.set((float)x, (float)(i * 20 + y));
                this.drawTexts[i].color = color;
                this.drawTexts[i].used = true;
                break;
            }
        }

    }

    /**
     * Chooses the field music and starts or switches to it; nothing happens while flags[139] is
     * set. On the world map the tune is 8 while sailing, otherwise 6 for a party of 3 or 5 for
     * fewer, judged at the event position when an event is triggered and at the player's tile
     * otherwise; 7 is kept when that spot lies in a warp area. Other maps use their mapInfos tune.
     */
    public void updateMusic(boolean forceRestart, boolean unused) {
        int bgm = 7;
        if(!this.gameData.flags[139]) {
            if(this.map.mapId == 0) {
                if (this.playerData.sailing) {
                    bgm = 8;
                } else if (this.map.triggeredEvent) {
                    if (!this.map.isInWarpArea((int) this.map.eventX, (int) this.map.eventY)) {
                        if(this.playerData.partySize() == 3) bgm = 6;
                        else bgm = 5;
                    }
                } else if (!this.map.isInWarpArea(this.player.tileX / 16, this.player.tileY / 16)) {
                    if(this.playerData.partySize() == 3) bgm = 6;
                    else bgm = 5;
                }
            } else bgm = GameData.mapInfos[this.map.mapId].bgm;

            // Playback changes only when forced or when getBgmState reports -1 for the chosen
            // tune. An empty channel is started with playBgm and an occupied one is switched with
            // changeBgm.
            if (forceRestart || this.dq2.sound.getBgmState(bgm) == -1) {
                if (this.dq2.sound.players[APP.getSound().bgmChannel] == null) this.dq2.sound.playBgm(bgm);
                else this.dq2.sound.changeBgm(bgm);
            }
        }
    }

    /**
     * Removes the first entry that matches both index and kind by moving every later entry one
     * slot forward and putting a new empty entry in the last slot, so the order is kept and
     * empties stay at the end. Example: [A, B, C, empty...] without B becomes [A, C, empty...].
     * Returns false when nothing matches.
     */
    public boolean removeQueuedAction(int index, int kind) {
        for(int i = 0; i < this.priorityQueue.length; ++i) {
            if(this.priorityQueue[i].kind == kind && this.priorityQueue[i].index == index) {
                for(int j = i; j < this.priorityQueue.length; ++j) {
                    if(this.priorityQueue.length - 1 == j) {
                        this.priorityQueue[j] = new PriorityQueue(-1, -1, -1);
                        break;
                    }

                    this.priorityQueue[j] = this.priorityQueue[j + 1];
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Reports, without acting, whether tryActivateAt would do something at (x, y); it walks NPCs,
     * chests, doors and specials in the same order with the same tests. It does write
     * player.stepY. With autoTarget on it defers to processTouchAction in preview mode, which also
     * places the marker.
     */
    public boolean checkTouchAction(int x, int y, int checkMode) {
        if(!APP.getConfig().autoTarget) {
            for(int i = 0; i < this.gameData.maps[this.map.mapId].npcCount; ++i) {
                if(this.puppets[i].containsPoint(x, y)) {
                    return true;
                }
            }

            for(int i = 0; i < this.gameData.maps[this.map.mapId].chestCount; ++i) {
                if(this.gameData.isChestAt(this.gameData.maps[this.map.mapId].chests[i], x, y)) {
                    return true;
                }
            }

            boolean lockedDoor = false;
            for(int i = 0; i < this.gameData.maps[this.map.mapId].doorCount; ++i) {
                if(this.gameData.isDoorAt(this.gameData.maps[this.map.mapId].doors[i], x, y)) {
                    int keyType = this.gameData.maps[this.map.mapId].doors[i].keyType;
                    // A door counts as usable when the party holds the item its keyType needs:
                    // item 49 for types 0 and 3..6, item 50 for type 2, item 51 for type 1. A door
                    // without its item is remembered as locked, and that still returns true at the
                    // end because a message would be shown.
                    if((keyType == 0 || keyType == 3 || keyType == 4 || keyType == 5 || keyType == 6) && this.playerData.findItem(49) >= 0 || keyType == 2 && this.playerData.findItem(50) >= 0 || keyType == 1 && this.playerData.findItem(51) >= 0) {
                        return true;
                    }

                    lockedDoor = true;
                }
            }

            for(int i = 0; i < this.gameData.maps[this.map.mapId].specialCount; ++i) {
                if(this.gameData.isSpecialAt(this.gameData.maps[this.map.mapId].specials[i], this.player.facing, x, y, checkMode)) {
                    int flags = this.gameData.maps[this.map.mapId].specials[i].flags;
                    // Flag bit 0x40: the special reaches across to an NPC param units away in the
                    // facing direction, scaled by 1.25; if no NPC stands there, the special is
                    // passed over.
                    if((flags & 0x40) != 0) {
                        // look for an NPC beyond the counter in the facing direction
                        int reach = this.gameData.maps[this.map.mapId].specials[i].param;
                        this.player.stepY = this.player.facing;
                        int targetY;
                        // Facing 3 moves the probe toward smaller y, 0 toward larger y, 2 toward
                        // smaller x and 1 toward larger x. Example: reach 16 while facing 3 at y
                        // 100 gives targetY 100 - 20 = 80.
                        if(this.player.stepY == 3) {
                            targetY = (int)(y - reach * 1.25F);
                        } else {
                            targetY = y;
                        }

                        if(this.player.stepY == 0) {
                            targetY = (int)(targetY + reach * 1.25F);
                        }

                        int targetX;
                        if(this.player.stepY == 2) {
                            targetX = (int)(x - reach * 1.25F);
                        } else {
                            targetX = x;
                        }

                        if(this.player.stepY == 1) {
                            targetX = (int)(targetX + reach * 1.25F);
                        }

                        for(int j = 0; j < this.gameData.maps[this.map.mapId].npcCount; ++j) {
                            if(this.puppets[j].containsPoint(targetX, targetY)) {
                                return true;
                            }
                        }
                        continue;
                    }

                    // A special with neither bit 0x400 nor bit 0x800 can be used directly.
                    if((flags & 0x0400) == 0 && (flags & 0x0800) == 0) {
                        return true;
                    }

                    // Otherwise the probe goes one fixed step of 16*1.25 = 20 units ahead. An NPC
                    // there counts only when a locked door was met above and the map has at least
                    // one door.
                    this.player.stepY = this.player.facing;
                    int targetY;
                    if(this.player.stepY == 3) {
                        targetY = (int)(y - 16 * 1.25F);
                    } else {
                        targetY = y;
                    }

                    if(this.player.stepY == 0) {
                        targetY = (int)(targetY + 16 * 1.25F);
                    }

                    int targetX;
                    if(this.player.stepY == 2) {
                        targetX = (int)(x - 16 * 1.25F);
                    } else {
                        targetX = x;
                    }

                    if(this.player.stepY == 1) {
                        targetX = (int)(targetX + 16 * 1.25F);
                    }

                    int npcIndex = -1;
                    for(int j = 0; j < this.gameData.maps[this.map.mapId].npcCount; ++j) {
                        if(this.puppets[j].containsPoint(targetX, targetY)) {
                            npcIndex = j;
                        }
                    }
                    if(npcIndex != -1) {
                        for(int j = 0; j < this.gameData.maps[this.map.mapId].doorCount; ++j) {
                            if(lockedDoor) {
                                return true;
                            }
                        }
                    }
                }
            }

            // Reached only when no earlier test returned; a locked door still makes the spot
            // actionable.
            if(lockedDoor) {
                if(this.playerData.findItem(49) < 0 && this.playerData.findItem(50) < 0 && this.playerData.findItem(51) >= 0) {
                }

                return true;
            }

            return false;
        }

        return this.processTouchAction(x, y, checkMode, true);
    }

    /**
     * Adds (index, priority, kind) to the queue and returns whether it was added; an entry with
     * the same index and kind is never added twice. Mode 1 keeps ascending priority, mode 2
     * appends at the first empty slot, and mode 3 appends or takes the slot of a chest already
     * opened. A full queue rejects the entry in modes 2 and 3, and in mode 1 unless the new
     * priority is lower than a queued one.
     */
    public boolean enqueueAction(int index, int priority, int kind, int mode) {
        int i;
        if(mode == 1) {
            for(i = 0; i < this.priorityQueue.length; ++i) {
                if(this.priorityQueue[i].kind == kind && this.priorityQueue[i].index == index) {
                    return false;
                }

                // Empty slots only follow filled ones, so the first empty slot marks the end of
                // the list.
                if(this.priorityQueue[i].priority == -1) {
                    this.priorityQueue[i].index = index;
                    this.priorityQueue[i].priority = priority;
                    this.priorityQueue[i].kind = kind;
                    return true;
                }

                // Only a strictly lower priority goes ahead, so equal priorities keep their
                // arrival order. Example: priorities [1, 4, empty] plus 2 move 4 to slot 2 and put
                // the new entry in slot 1, giving [1, 2, 4]. In a full queue the entry in the last
                // slot is pushed out.
                if(priority < this.priorityQueue[i].priority) {
                    // shift the lower priorities back and insert here
                    for(int j = this.priorityQueue.length - 1; j >= 0; --j) {
                        if(j == i) {
                            this.priorityQueue[j] = new PriorityQueue(index, priority, kind);
                            break;
                        }

                        this.priorityQueue[j] = this.priorityQueue[j - 1];
                    }

                    return true;
                }
            }
        }

        if(mode == 2) {
            for(i = 0; i < this.priorityQueue.length; ++i) {
                if(this.priorityQueue[i].kind == kind && this.priorityQueue[i].index == index) {
                    return false;
                }

                if(this.priorityQueue[i].priority == -1) {
                    this.priorityQueue[i].index = index;
                    this.priorityQueue[i].priority = priority;
                    this.priorityQueue[i].kind = kind;
                    return true;
                }
            }
        }

        if(mode == 3) {
            // The loop stops at a matching entry, which makes the method return false below.
            for(i = 0; i < this.priorityQueue.length && (this.priorityQueue[i].kind != kind || this.priorityQueue[i].index != index); ++i) {
                if(this.priorityQueue[i].priority == -1) {
                    this.priorityQueue[i].index = index;
                    this.priorityQueue[i].priority = priority;
                    this.priorityQueue[i].kind = kind;
                    return true;
                }

                // an opened chest gives up its place
                if(this.priorityQueue[i].kind == 1 && this.gameData.chestOpened[this.gameData.maps[this.map.mapId].chests[this.priorityQueue[i].index].id]) {
                    // The new entry takes the opened chest's slot and everything from there moves
                    // back one, so the opened chest stays queued behind it.
                    for(int j = this.priorityQueue.length - 1; j >= 0; --j) {
                        if(j == i) {
                            this.priorityQueue[j] = new PriorityQueue(index, priority, kind);
                            break;
                        }

                        this.priorityQueue[j] = this.priorityQueue[j - 1];
                    }

                    return true;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * Rebuilds the auto-target queue from the player's surroundings and then acts on it, or only
     * previews it when previewOnly is true. Nothing is queued while a battle is active or not
     * ready, or while the mask is active (both empty the queue), nor while a message, shop or
     * event is running. Priorities come from the puppets and GameData, with -1 meaning out of
     * reach: such objects are removed and reachable ones added, so the queue follows what is near
     * the player frame by frame.
     */
    public boolean processTouchAction(int x, int y, int checkMode, boolean previewOnly) {
        boolean result;
        if(!this.battle.active && this.battle.ready) {
            if(this.mask.active) {
                this.queueMode = 1;
                this.queueDone = 0;
                this.resetPriorityQueue();
                result = false;
            } else if(!this.message.busy && !this.shop.active && !APP.getEvent().running) {
                this.hasTarget = false;
                // A step (player.formation changes) or a turn makes the ranking stale, so the
                // queue is emptied and rebuilt in mode 1.
                if(this.lastPlayerLevel != this.player.formation || this.lastFacing != this.player.facing) {
                    this.queueMode = 1;
                    this.queueDone = 0;
                    this.resetPriorityQueue();
                }

                this.lastPlayerLevel = this.player.formation;
                this.lastFacing = this.player.facing;

                int priority;
                for(int i = 0; i < this.gameData.maps[this.map.mapId].npcCount; ++i) {
                    priority = this.puppets[i].findHitPart((int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), this.player.facing);
                    if(priority == -1) {
                        this.removeQueuedAction(i, 0);
                    } else {
                        this.enqueueAction(i, priority, 0, this.queueMode);
                    }
                }

                // Chests are ranked only once per rebuild; queueDone blocks repeats until a reset
                // or an opened chest sets it back to 0.
                if(this.queueDone == 0) {
                    this.queueDone = 1;
                    if(this.queueMode == 1) {
                        // First pass: chests with priority below 13. A priority of 1 or 2 marks a
                        // chest directly ahead.
                        boolean chestAhead = false;

                        for(int i = 0; i < this.gameData.maps[this.map.mapId].chestCount; ++i) {
                            priority = this.gameData.chestPriority(this.gameData.maps[this.map.mapId].chests[i], (int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), this.player.facing);
                            if(priority == -1) {
                                this.removeQueuedAction(i, 1);
                            }

                            if(priority != -1 && priority < 13) {
                                if(priority == 1 || priority == 2) {
                                    chestAhead = true;
                                }

                                this.enqueueAction(i, priority, 1, this.queueMode);
                            }
                        }

                        for(int i = 0; i < this.gameData.maps[this.map.mapId].chestCount; ++i) {
                            priority = this.gameData.chestPriority(this.gameData.maps[this.map.mapId].chests[i], (int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), this.player.facing);
                            if(priority == -1) {
                                this.removeQueuedAction(i, 1);
                            }

                            // Second pass: a value of 13 or more carries the part plus 13, which
                            // checkTouchedAction strips the same way. These chests are appended
                            // when a chest is directly ahead and inserted by priority otherwise.
                            // Example: 15 is queued as 2.
                            if(priority != -1 && priority >= 13) {
                                priority -= 13;
                                if(chestAhead) {
                                    this.enqueueAction(i, priority, 1, 2);
                                } else {
                                    this.enqueueAction(i, priority, 1, 1);
                                }
                            }
                        }
                    }

                    // When chests are ranked again after one was opened, the near ones (below 13)
                    // go through mode 3, which may take an opened chest's place, and the others
                    // are appended.
                    if(this.queueMode == 2) {
                        for(int i = 0; i < this.gameData.maps[this.map.mapId].chestCount; ++i) {
                            priority = this.gameData.chestPriority(this.gameData.maps[this.map.mapId].chests[i], (int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), this.player.facing);
                            if(priority == -1) {
                                this.removeQueuedAction(i, 1);
                            } else if(priority >= 13) {
                                priority -= 13;
                                this.enqueueAction(i, priority, 1, this.queueMode);
                            } else {
                                this.enqueueAction(i, priority, 1, 3);
                            }
                        }
                    }
                }

                for(int i = 0; i < this.gameData.maps[this.map.mapId].doorCount; ++i) {
                    priority = this.gameData.doorPriority(this.gameData.maps[this.map.mapId].doors[i], (int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), this.player.facing);
                    if(priority == -1) {
                        this.removeQueuedAction(i, 2);
                    } else {
                        this.enqueueAction(i, priority, 2, this.queueMode);
                    }
                }

                for(int i = 0; i < this.gameData.maps[this.map.mapId].specialCount; ++i) {
                    priority = this.gameData.specialPriority(this.gameData.maps[this.map.mapId].specials[i], this.player.facing, (int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), checkMode);
                    if(priority == -1) {
                        this.removeQueuedAction(i, 3);
                    } else {
                        this.enqueueAction(i, priority, 3, this.queueMode);
                    }
                }

                // Later calls append rather than reorder, so the first ranking holds until the
                // next reset.
                this.queueMode = 2;
                result = this.checkTouchedAction(previewOnly);
            } else {
                this.hasTarget = false;
                result = false;
            }
        } else {
            this.queueMode = 1;
            this.queueDone = 0;
            this.resetPriorityQueue();
            this.hasTarget = false;
            this.targetX = 0.0F;
            this.targetY = 0.0F;
            result = false;
        }

        return result;
    }

    /**
     * Frees all ten text slots; updateGame calls this before input is read, so addDrawText always
     * starts from slot 0 each frame.
     */
    public void clearDrawTexts() {
        for(int i = 0; i < this.drawTexts.length; ++i) {
            this.drawTexts[i].text = "";
            this.drawTexts[i].position.set(0.0F, 0.0F);
            this.drawTexts[i].color = 0;
            this.drawTexts[i].used = false;
        }

    }

    /**
     * Renders the field in layers: sprite stacks, the back layer of maps other than 0, chest and
     * door updates, the front layer, door markers, the sprite queue, the target marker, then any
     * battle entrance and event drawing on top. flushDrawQueue draws the queue in the order
     * updateGame sorted it.
     */
    public void drawScene() {
        this.map.renderSprites();
        if(APP.getMapView().mapId != 0) {
            SLRender3D.drawBitmap(APP.getMapView().backLayer, 0.0F, 0.0F, 0.0F, 0.0F, APP.getMapView().backLayerWidth, APP.getMapView().backLayerHeight);
        }

        this.runTileEvents();

        if(APP.getMapView().mapId != 0) {
            SLRender3D.drawBitmap(APP.getMapView().frontLayer, 0.0F, 0.0F, 0.0F, 0.0F, APP.getMapView().frontLayerWidth, APP.getMapView().frontLayerHeight);
        }
        this.drawDoorMarkers();
        this.flushDrawQueue();
        this.drawTargetOverlay();

        if(this.battle.active) {
            this.battle.drawEntrance();
        }

        if(APP.getEvent().running) {
            APP.getEvent().draw();
        }

    }

    /**
     * Switches the scene to APP's return scene each time it is called and reports a depth of 0.
     */
    @Override
    public int getDepth() {
        APP.changeScene(APP.getReturnScene());
        return 0;
    }

    /**
     * Lets GameData update every chest and every door of the current map, chests first; drawScene
     * runs this between the back and front layers.
     */
    public void runTileEvents() {
        int i = 0;
        for(int j = 0; j < this.gameData.maps[this.map.mapId].chestCount; ++j) {
            this.gameData.updateChest(this.gameData.maps[this.map.mapId].chests[j]);
        }

        for(; i < this.gameData.maps[this.map.mapId].doorCount; ++i) {
            this.gameData.updateDoor(this.gameData.maps[this.map.mapId].doors[i]);
        }

    }

    public void refreshMusic() {
        this.updateMusic(false, false);
    }

    /**
     * Returns the encounter tile type under the player; maps other than 0 use one type per map. On
     * the world map the pixel position, moved 2 lower in y, is split into 16-unit blocks whose low
     * four bits index a repeating 16x16 table. Example: worldX 300 and worldY 45 give pixel (300,
     * 47), block (18, 2), cell (2, 2) and index 2 + 2*16 = 34.
     */
    public int getCurrentTileType() {
        int tileType = 51;
        if(this.map.mapId == 0) {
            int pixelX = (int) this.player.worldX;
            int pixelY = (int) this.player.worldY + 2;
            int blockX = pixelX / 16;
            int blockY = pixelY / 16;
            int cellX = blockX & 0xf;
            int cellY = blockY & 0xf;
            // On land inside a safe zone the default 51 is kept unless the table itself gives 50
            // or 51.
            if(!this.playerData.sailing) {
                int worldType = GameData.worldTileTypes[0][cellX + cellY * 16];
                if(!this.map.inSafeZone((int)this.player.worldX, (int)this.player.worldY) || worldType == 50 || worldType == 51) {
                    tileType = worldType;
                }
            } else {
                // At sea the second table is used, offset by 64; a raw 0 becomes 65 rather than
                // 64.
                tileType = GameData.worldTileTypes[1][cellX + cellY * 16] + 64;
                if(tileType == 64) ++tileType;
            }
        } else {
            tileType = GameData.mapTileTypes[this.map.mapId];
        }

        return tileType;
    }

    /**
     * Handles warps after each step. tryMove in mode 1 returns nonzero when the player stands on a
     * warp of the current map, and map.spawnIndex is that warp's index. The method records the
     * warp, sets playerData.returnPoint and lastPort, raises progress flags by destination and
     * restarts the step, poison and effect counters. The result is kept in lastTileAction for the
     * next call.
     */
    public void onTileEntered() {
        int warp = this.map.tryMove(this.player.worldX, this.player.worldY, 1);
        if(warp != 0) {
            int destination = this.gameData.maps[this.map.mapId].warps[this.map.spawnIndex].destination;
            // Returns early while lastTileAction is not negative and the last recorded warp leads
            // to the same destination, so the same trip is not handled twice.
            if(this.lastTileAction >= 0 && this.gameData.maps[this.lastDoorMap].warps[this.lastDoorTile].destination == destination) {
                return;
            }

            this.lastDoorTile = this.map.spawnIndex;
            this.lastDoorMap = this.map.mapId;
            if(destination >= 0) {
                // On the world map each listed destination maps to a returnPoint; destinations 92
                // and 141 choose between two values by the exact world coordinate of the warp
                // used.
                if(this.map.mapId == 0) {
                    if(destination == 51) {
                        this.playerData.returnPoint = 0;
                    } else if(destination == 59) {
                        this.playerData.returnPoint = 1;
                    } else if(destination == 65) {
                        this.playerData.returnPoint = 2;
                    } else if(destination == 81) {
                        this.playerData.returnPoint = 4;
                    } else if(destination == 88) {
                        this.playerData.returnPoint = 5;
                    } else if(destination == 90) {
                        this.playerData.returnPoint = 6;
                    } else if(destination == 92) {
                        if(this.player.worldX == 2224.0F) {
                            this.playerData.returnPoint = 8;
                        } else {
                            this.playerData.returnPoint = 9;
                        }
                    } else if(destination == 105) {
                        this.playerData.returnPoint = 11;
                    } else if(destination == 117) {
                        this.playerData.returnPoint = 12;
                    } else if(destination == 133) {
                        this.playerData.returnPoint = 13;
                    } else if(destination == 141) {
                        if(this.player.worldY == 976.0F) {
                            this.playerData.returnPoint = 15;
                        } else {
                            this.playerData.returnPoint = 16;
                        }
                    }
                } else if(this.map.mapId == 72 && destination == 73) {
                    this.playerData.returnPoint = 3;
                } else if(this.map.mapId == 30 && destination == 92) {
                    this.playerData.returnPoint = 7;
                } else if(this.map.mapId == 93 && destination == 94) {
                    this.playerData.returnPoint = 10;
                } else if(this.map.mapId == 134 && destination == 135) {
                    this.playerData.returnPoint = 14;
                }

                // While sailing, the destination is also kept as lastPort.
                if(this.playerData.sailing) {
                    this.playerData.lastPort = destination;
                }
            } else {
                // A negative destination becomes the result, so lastTileAction turns negative.
                warp = destination;
            }

            if(this.map.mapId == 1 && warp == 0) {
                this.gameData.flags[1] = true;
                this.gameData.flags[88] = false;
            }

            // Some destinations set one progress flag for their group; any other destination sets
            // nothing.
            switch(this.gameData.maps[this.map.mapId].warps[this.map.spawnIndex].destination) {
                case 4:
                case 5:
                    this.gameData.flags[69] = true;
                    break;
                case 9:
                case 10:
                case 11:
                    this.gameData.flags[72] = true;
                    break;
                case 12:
                    this.gameData.flags[75] = true;
                    break;
                case 13:
                case 14:
                    this.gameData.flags[68] = true;
                    break;
                case 15:
                case 16:
                    this.gameData.flags[70] = true;
                    break;
                case 17:
                case 18:
                    this.gameData.flags[71] = true;
                    break;
                case 19:
                case 20:
                case 21:
                case 22:
                    this.gameData.flags[73] = true;
                    break;
                case 23:
                    this.gameData.flags[74] = true;
                    break;
                case 24:
                case 25:
                    this.gameData.flags[76] = true;
                    break;
                case 26:
                case 27:
                    this.gameData.flags[77] = true;
                    break;
                case 50:
                    this.gameData.flags[78] = true;
                    break;
                default:
                    break;
            }

            // Every handled warp restarts the step count, the poison step counter and the damage
            // tint.
            this.player.formation = 0;
            this.stepsSinceEncounter = 0;
            this.effectFrames = 0;
        }

        this.lastTileAction = warp;
    }

    /**
     * Highlights the key view when an action is available. Manual mode first checks a point 10
     * units ahead in the facing direction, then the player's own position, both in tileX/tileY
     * times 1.25. In autoTarget mode only the second check runs, through processTouchAction in
     * preview, which also refreshes the marker drawTargetOverlay draws.
     */
    public void updateTouchMarker() {
        int checkX = (int)(this.player.tileX * 1.25F);
        int checkY = (int)(this.player.tileY * 1.25F);
        if(this.player.facing == 0) {
            checkY = (int)(checkY + 10.0F);
        } else if(this.player.facing == 1) {
            checkX = (int)(checkX + 10.0F);
        } else if(this.player.facing == 2) {
            checkX = (int)(checkX - 10.0F);
        } else {
            checkY = (int)(checkY - 10.0F);
        }

        boolean touchAtFacing;
        if(!APP.getConfig().autoTarget) {
            touchAtFacing = this.checkTouchAction(checkX, checkY, 1);
        } else {
            touchAtFacing = false;
        }

        // The position underfoot is checked only when nothing answered ahead.
        boolean touchAtFoot = !touchAtFacing ? this.checkTouchAction((int)(this.player.tileX * 1.25F), (int)(this.player.tileY * 1.25F), 0) : touchAtFacing;
        this.keyView.setHighlight(touchAtFoot);
    }

    /**
     * Starts scripted map events when the player stands on set pixel spots with the right progress
     * flags, and only while no event, message, menu, shop or battle is active. Each branch
     * compares tileX and tileY with a point or a range on one map and starts that map's event by
     * number. Maps 79, 78, 77, 76 and 75 each need one flag set and the next one clear: 62/63 on
     * 79, 63/64 on 78, and so on to 66/67 on 75.
     */
    public void checkEventTriggers() {
        int tileX = this.player.tileX;
        int tileY = this.player.tileY;
        if(!this.map.triggeredEvent && !this.message.busy && !this.dq2.event.running && !this.map.needsRedraw && !this.command.active && !this.shop.active && !this.battle.active) {
            if(this.map.mapId == 1) {
                if(!this.gameData.flags[88] || this.gameData.flags[87]) {
                    if(!this.gameData.flags[138] && tileX >= 240 && tileX <= 272 && tileY == 288) {
                        this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 2, 0);
                    } else if(this.gameData.flags[36] && this.gameData.flags[3] && tileX >= 240 && tileX <= 272 && tileY == 144) {
                        this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 1, 0);
                    }
                }
            } else if(this.map.mapId == 2) {
                if(this.gameData.flags[36] && !this.gameData.flags[97] && tileX == 112 && tileY == 160) {
                    this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 1, 0);
                }
            } else if(this.map.mapId == 3) {
                if(!this.gameData.flags[36] && !this.gameData.flags[79] && tileX == 96 && tileY == 64) {
                    this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 1, 0);
                }
            } else if(this.map.mapId == 17) {
                if(!this.gameData.flags[6] && tileX == 96 && tileY == 176) {
                    this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 1, 0);
                }
            } else if(this.map.mapId == 79) {
                if(!this.gameData.flags[31]) {
                    if(!this.gameData.flags[61] && tileX >= 176 && tileX <= 192 && tileY == 64) {
                        this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 1, 0);
                    } else if(this.gameData.flags[62] && !this.gameData.flags[63] && tileX == 128 && tileY >= 224 && tileY <= 320) {
                        this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 3, 0);
                    }
                }
            } else if(this.map.mapId == 78) {
                if(this.gameData.flags[63] && !this.gameData.flags[64] && tileX == 112 && tileY >= 416 && tileY <= 512) {
                    this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 1, 0);
                }
            } else if(this.map.mapId == 77) {
                if(this.gameData.flags[64] && !this.gameData.flags[65] && tileX >= 432 && tileX <= 456 && tileY == 336) {
                    this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 1, 0);
                }
            } else if(this.map.mapId == 76) {
                if(this.gameData.flags[65] && !this.gameData.flags[66] && tileX >= 432 && tileX <= 456 && tileY == 320) {
                    this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 1, 0);
                }
            } else if(this.map.mapId == 75) {
                if(this.gameData.flags[66] && !this.gameData.flags[67] && tileX == 384 && tileY >= 480 && tileY <= 512) {
                    this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 1, 0);
                }
            } else if(this.map.mapId == 12) {
                if(!this.gameData.flags[17] && this.gameData.flags[79] && tileX >= 224 && tileX <= 320 && tileY == 240) {
                    this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 1, 0);
                }
            } else if(this.map.mapId == 114) {
                if(!this.gameData.flags[28] && tileX >= 288 && tileX <= 352 && tileY == 240) {
                    this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 1, 0);
                }
            } else if(this.map.mapId == 49) {
                if(this.gameData.flags[33] && this.gameData.flags[34] && this.gameData.flags[32] && this.gameData.flags[30] && this.gameData.flags[31] && !this.gameData.flags[79] && tileX == 128 && tileY == 128) {
                    this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 1, 0);
                }
            } else if(this.map.mapId == 137) {
                if(!this.gameData.flags[46] && tileX == 160 && tileY >= 160 && tileY <= 176) {
                    this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 1, 0);
                }
            } else if(this.map.mapId == 138) {
                if(!this.gameData.flags[47] && tileX >= 80 && tileX <= 96 && tileY == 64) {
                    this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 1, 0);
                }
            } else if(this.map.mapId == 139) {
                if(!this.gameData.flags[48] && tileX == 336 && tileY >= 64 && tileY <= 80) {
                    this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 1, 0);
                }
            } else if(this.map.mapId == 140 && !this.gameData.flags[36] && this.gameData.flags[79] && !this.gameData.flags[80]) {
                if(tileX == 144 && tileY == 160) {
                    if(this.puppets[1].flags != 0) {
                        this.dq2.sound.stopSe();
                        this.dq2.sound.playSe(65, 5);
                        this.puppets[1].flags = 0;
                        this.puppets[2].flags = 0;
                        this.pauseFrames = 4;
                        this.player.waitTimer = 10;
                    }
                } else if(tileX >= 152 && tileX <= 168 && tileY == 160) {
                    if(this.puppets[3].flags != 0) {
                        this.dq2.sound.stopSe();
                        this.dq2.sound.playSe(65, 5);
                        this.puppets[3].flags = 0;
                        this.pauseFrames = 4;
                        this.player.waitTimer = 10;
                    }
                } else if(tileX == 176 && tileY == 160 && this.puppets[4].flags != 0) {
                    this.dq2.sound.stopSe();
                    this.dq2.sound.playSe(65, 5);
                    this.puppets[4].flags = 0;
                    this.puppets[5].flags = 0;
                    this.pauseFrames = 4;
                    this.player.waitTimer = 10;
                }

                if(this.puppets[1].flags == 0 && this.puppets[3].flags == 0 && this.puppets[4].flags == 0) {
                    this.gameData.flags[80] = true;
                    this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 2, 0);
                }
            }
        }
    }

    /**
     * Applies floor and poison damage after a step to each living member in the three party slots.
     * Each member is tested at its own trail position: slot 0 at pathHistory[0], the followers at
     * entries 1 and 2. It is skipped while an event, message, menu or battle is active, while
     * sailing, or when flags[36] is set. Damage can set fallen-member flags, start a damage
     * script, and play a sound with a short tint.
     */
    public void gatherItems() {
        partySlots[0] = 0;
        partySlots[1] = 0;
        partySlots[2] = 0;
        if(!this.map.triggeredEvent && !this.map.eventRunning && !this.message.busy && !this.busy && !this.map.needsRedraw && !this.command.active && !this.battle.active && !this.gameData.flags[36] && !this.playerData.sailing) {
            boolean damaged = false;
            boolean poisonTick = false;
            boolean guarded = false;
            boolean someoneFell = false;
            this.effectKind = 0;

            for(int slot = 0; slot < 3; ++slot) {
                partySlots[slot] = this.playerData.memberAt(slot);
            }

            for(int slot = 0; slot < 3; ++slot) {
                int member = partySlots[slot];
                if(member >= 0 && (this.playerData.joined[member] && this.playerData.hp[member] > 0)) {
                    boolean onDamageTile = false;
                    // The trail position is snapped down to half-tile steps with floor(v*2)*0.5.
                    // Example: x 70 and y 130 give 3.5 and 6.5, so the two tiles tested are (3, 7)
                    // and (4, 7), and a member between two tiles is checked against both.
                    double pathX = this.player.pathHistory[0].worldX / 20.0F;
                    double pathY = this.player.pathHistory[0].worldY / 20.0F;
                    double cellX = 0.5 * Math.floor(pathX * 2.0);
                    double cellY = Math.floor(2.0 * pathY) * 0.5;
                    if(slot != 0) {
                        if(slot == 1) {
                            double followX = this.player.pathHistory[1].worldX / 20.0F;
                            double followY = this.player.pathHistory[1].worldY / 20.0F;
                            cellX = 0.5 * Math.floor(followX * 2.0);
                            cellY = Math.floor(2.0 * followY) * 0.5;
                        } else if(slot == 2) {
                            double followX = this.player.pathHistory[2].worldX / 20.0F;
                            double followY = this.player.pathHistory[2].worldY / 20.0F;
                            cellX = 0.5 * Math.floor(followX * 2.0);
                            cellY = Math.floor(2.0 * followY) * 0.5;
                        } else {
                            cellY = 0.0;
                            cellX = 0.0;
                        }
                    }

                    boolean barrier;
                    boolean swamp;
                    boolean poisonSwamp;
                    boolean strongBarrier;
                    // World map: terrain attribute 5 under either sample counts as swamp.
                    if(this.map.mapId == 0) {
                        if(this.map.getTileAttr((int)cellX, (int)(0.5 + cellY)) != 5 && this.map.getTileAttr((int)(cellX + 0.5), (int)(cellY + 0.5)) != 5) {
                            strongBarrier = false;
                            barrier = false;
                            poisonSwamp = false;
                            swamp = false;
                        } else {
                            onDamageTile = true;
                            barrier = false;
                            swamp = true;
                            poisonSwamp = false;
                            strongBarrier = false;
                        }
                    } else {
                        // Other maps go by the 16-unit tile id. Id 311 is poison swamp on maps
                        // 105..115 and plain swamp elsewhere, as are ids 344..349 and 360..365;
                        // the tileset checks below then add barrier tiles and tileset-specific
                        // floors.
                        int tileA = this.map.getTileId16((int)cellX, (int)(0.5 + cellY));
                        int tileB = this.map.getTileId16((int)(cellX + 0.5), (int)(cellY + 0.5));
                        if(this.map.mapId >= 105 && this.map.mapId <= 115 && (tileA == 311 || tileB == 311)) {
                            poisonSwamp = true;
                            onDamageTile = true;
                            swamp = false;
                        } else if(tileA != 311 && tileB != 311 && (tileA < 344 || tileA > 349) && (tileB < 344 || tileB > 349)
                                && (tileA < 360 || tileA > 365) && (tileB < 360 || tileB > 365)) {
                            onDamageTile = false;
                            poisonSwamp = false;
                            swamp = false;
                        } else {
                            onDamageTile = true;
                            swamp = true;
                            poisonSwamp = false;
                        }

                        // Tileset 36 treats id 36 as barrier; 37 treats 55 as barrier and 54 as
                        // strong barrier; 39 treats 95 as poison swamp; 38 has its own swamp ids,
                        // with 223 as barrier and 222 as strong barrier.
                        if(GameData.mapInfos[this.map.mapId].tileset == 36) {
                            if(tileA == 36 || tileB == 36) {
                                onDamageTile = true;
                                strongBarrier = false;
                                barrier = true;
                            } else {
                                strongBarrier = false;
                                barrier = false;
                            }
                        } else if(GameData.mapInfos[this.map.mapId].tileset == 37) {
                            if(tileA == 55 || tileB == 55) {
                                onDamageTile = true;
                                strongBarrier = false;
                                barrier = true;
                            } else if(tileA == 54 || tileB == 54) {
                                onDamageTile = true;
                                strongBarrier = true;
                                barrier = false;
                            } else {
                                strongBarrier = false;
                                barrier = false;
                            }
                        } else if(GameData.mapInfos[this.map.mapId].tileset == 39) {
                            if(tileA == 95 || tileB == 95) {
                                onDamageTile = true;
                                poisonSwamp = true;
                                strongBarrier = false;
                                barrier = false;
                            } else {
                                strongBarrier = false;
                                barrier = false;
                            }
                        } else if(GameData.mapInfos[this.map.mapId].tileset == 38) {
                            if(tileA >= 1 && tileA <= 3 || tileB >= 1 && tileB <= 3 || tileA == 17 || tileB == 17 || tileA == 19 || tileB == 19
                                    || tileA >= 33 && tileA <= 35 || tileB >= 33 && tileB <= 35 || tileA == 130 || tileB == 130) {
                                onDamageTile = true;
                                swamp = true;
                                strongBarrier = false;
                                barrier = false;
                            } else if(tileA == 223 || tileB == 223) {
                                onDamageTile = true;
                                strongBarrier = false;
                                barrier = true;
                            } else if(tileA == 222 || tileB == 222) {
                                onDamageTile = true;
                                strongBarrier = true;
                                barrier = false;
                            } else {
                                strongBarrier = false;
                                barrier = false;
                            }
                        } else {
                            strongBarrier = false;
                            barrier = false;
                        }
                    }

                    // A member who is neither on damaging floor nor poisoned restarts the swamp
                    // count.
                    if(!onDamageTile && !this.playerData.poisoned[member]) {
                        this.itemCounters[slot] = 0;
                    } else {
                        // A nonzero barrierGuard cancels all floor damage and is set to 2 while
                        // the member stands on damaging floor. Equipment 26 cancels all floor
                        // damage, and equipment 25 cancels only poison swamp. Poison damage still
                        // applies after these checks.
                        if(this.playerData.barrierGuard != 0) {
                            if(onDamageTile) {
                                guarded = true;
                                this.playerData.barrierGuard = 2;
                            }
                            strongBarrier = false;
                            barrier = false;
                            poisonSwamp = false;
                            swamp = false;
                        } else if(this.playerData.hasEquipment(member, 26)) {
                            swamp = false;
                            poisonSwamp = false;
                            barrier = false;
                            strongBarrier = false;
                        } else if(poisonSwamp && this.playerData.hasEquipment(member, 25)) {
                            poisonSwamp = false;
                        }

                        int damage;
                        // Strong barrier deals 30 and barrier 14 on every step. Swamp deals 1 when
                        // itemCounters is even, so every other step, or every step in fastMode
                        // because the count is zeroed there.
                        if(strongBarrier) {
                            damage = 30;
                            this.effectKind = 2;
                        } else if(barrier) {
                            damage = 14;
                            this.effectKind = 2;
                        } else if(!poisonSwamp && !swamp) {
                            damage = 0;
                        } else {
                            // swamp damage every other step
                            if((this.itemCounters[slot] & 1) == 0) {
                                damage = 1;
                                if(poisonSwamp) {
                                    this.effectKind = 1;
                                }
                            } else {
                                damage = 0;
                            }
                            this.itemCounters[slot]++;
                            if(APP.getConfig().fastMode) {
                                this.itemCounters[slot] = 0;
                            }
                        }

                        // Poison on maps with attribute bit 0x10 adds 1 more: in fastMode when
                        // stepsSinceEncounter is a multiple of 4, otherwise when its low three
                        // bits are 7, that is on counts 7, 15, 23 and so on. poisonTick advances
                        // that counter once per call below, not once per member.
                        if(APP.getConfig().fastMode) {
                            if(this.playerData.poisoned[member] && (GameData.mapInfos[this.map.mapId].attributes & 0x10) != 0) {
                                poisonTick = true;
                                if(this.stepsSinceEncounter % 4 == 0) {
                                    damage++;
                                    poisonTick = true;
                                }
                            }
                        } else if(this.playerData.poisoned[member] && (GameData.mapInfos[this.map.mapId].attributes & 0x10) != 0) {
                            poisonTick = true;
                            if((this.stepsSinceEncounter & 7) == 7) {
                                damage++;
                                poisonTick = true;
                            }
                        }

                        if(damage > 0) {
                            this.playerData.damage(member, damage);
                            damaged = true;
                            if(this.playerData.hp[member] == 0) {
                                // With more than one member in the party, a fall sets flag 91, 92
                                // or 93 by member number.
                                if(this.playerData.partySize() > 1) {
                                    if(member == 0) {
                                        this.gameData.flags[91] = true;
                                    } else if(member == 1) {
                                        this.gameData.flags[92] = true;
                                    } else {
                                        this.gameData.flags[93] = true;
                                    }
                                }

                                someoneFell = true;
                            }
                        }
                    }
                }
            }

            if(poisonTick) {
                ++this.stepsSinceEncounter;
            }

            // A guard value of 2 lasts only while someone stands on damaging floor; the first step
            // with no guarded damage clears it to 0.
            if(!guarded && this.playerData.barrierGuard == 2) {
                this.playerData.barrierGuard = 0;
            }

            if(damaged) {
                int aliveCount = 0;

                for(int member = 0; member < 3; ++member) {
                    if(this.playerData.joined[member] && this.playerData.hp[member] > 0) {
                        ++aliveCount;
                    }
                }

                // Flag 90 marks a party with nobody alive; the damage script is 4 in region 38 and
                // 1 elsewhere.
                if(someoneFell) {
                    if(aliveCount == 0) {
                        this.gameData.flags[90] = true;
                    }

                    int eventId = GameData.mapInfos[this.map.mapId].region == 38 ? 4 : 1;
                    this.dq2.event.startScript(this.gameData.damageEvents, eventId, 0);
                }

                this.effectFrames = 4;
                this.dq2.sound.playSe(39, 5);
            }
        }
    }

    /**
     * Draws an animated marker over each visible, available special. map.animTick 0, 1 and 2 pick
     * frames 8, 9 and 8 of doorImage, 20 units per frame, and any other tick draws nothing that
     * frame.
     */
    public void drawDoorMarkers() {
        for(int i = 0; i < this.gameData.maps[this.map.mapId].specialCount; ++i) {
            if(this.gameData.maps[this.map.mapId].specials[i].visible && this.isTileAvailable(i)) {
                int frame = this.map.animTick;
                if(frame == 0 || frame == 1 || frame == 2) {
                    if(frame == 2) frame = 0;
                    SLImage img = this.doorImage;
                    float dstX = this.map.prevX + this.gameData.maps[this.map.mapId].specials[i].x * 1.25F;
                    float dstY = this.map.prevY + this.gameData.maps[this.map.mapId].specials[i].y * 1.25F;
                    frame += 8;
                    SLRender3D.drawImage(img, dstX, dstY, frame * 20, 0.0F, 20.0F, 20.0F);
                }

            }
        }
    }

    /**
     * Runs the map's event step when not in transition, then shows the key pad, menu and arrow
     * views once nothing blocks input. Flags 137 or 98 hide them afterwards, so those flags win
     * over the show above.
     */
    public void updateUi() {
        if(this.map.eventRunning && !this.map.inTransition) {
            this.map.updateEvent();
        }

        if(this.keyView.getKeyState() == 0 && !this.map.needsRedraw && !this.map.triggeredEvent && !this.message.busy && !this.battle.active && this.battle.ready && !this.command.active && !this.shop.active && !APP.getEvent().running && APP.getPlayer().waitTimer <= 0 && !this.map.eventRunning) {
            this.keyView.show();
            this.uiView.show();
            this.arrowView.show();
        }

        if(this.gameData.flags[137] || this.gameData.flags[98]) {
            this.keyView.hide();
            this.uiView.hide();
            this.arrowView.hide();
        }
    }

    /**
     * True on map 23, with flags[36] clear and flags[3] set, when the player faces 0 on row 432
     * between x 96 and 120, or faces 2 at (128, 448). Callers use it to count party member 1 as
     * joined only for the length of one command-menu call.
     */
    public boolean isOnSpecialTile() {
        boolean onTile = false;
        if(!this.gameData.flags[36] && this.gameData.flags[3] && this.map.mapId == 23) {
            if(this.player.tileX >= 96 && this.player.tileX <= 120 && this.player.tileY == 432 && this.player.facing == 0) {
                onTile = true;
            } else if(this.player.tileX == 128 && this.player.tileY == 448 && this.player.facing == 2) {
                onTile = true;
            }
        }

        return onTile;
    }

    /**
     * One field frame of game logic. Pending flags 136 and 84 start an event and a system message,
     * and idle frames are counted. The command menu, the shop or a pending action runs; then the
     * touch marker, map, UI, NPCs and player update, or are only drawn while something blocks
     * them. Countdowns, battle, events and message ticks follow, and last, if the step count
     * changed, the new tile is processed.
     */
    public void updateFrame() {
        this.frameCounter = this.frameCounter + 1 & 0xffff;
        // Step count before this frame; a difference at the end means the player completed a step.
        int prevSteps = this.player.formation;
        if(this.gameData.flags[136]) {
            this.gameData.flags[136] = false;
            this.dq2.event.start(this.gameData.mapEvents, this.map.mapId, 6, 0);
        }

        if(!this.dq2.paused && !this.message.busy && this.gameData.flags[84]) {
            this.gameData.flags[84] = false;
            this.message.forced = true;
            this.message.show(this.gameData.systemMessages, 0, 5, 0, false);
        }

        if(!this.map.frozen && !this.map.scrolling && !this.message.busy && !this.dq2.event.running && !this.busy && !this.map.needsRedraw && !this.command.active && !this.shop.active && !this.battle.active) {
            if(this.idleFrames < 1000) {
                ++this.idleFrames;
            }

            if(this.idleFrames == 40) {
                this.idleReady = true;
            }
        } else {
            if(this.idleReady) {
                this.needsRedraw = true;
            }

            this.idleFrames = 0;
            this.idleReady = false;
        }

        // Member 1 is marked joined while on the special tile so the menu treats them as present,
        // and the real value is restored right after.
        if(this.command.active) {
            boolean joined = this.playerData.joined[1];
            if(this.isOnSpecialTile()) {
                this.playerData.joined[1] = true;
            }

            this.command.update();
            this.playerData.joined[1] = joined;
        } else if(this.shop.active) {
            this.shop.update();
        } else if(!this.map.triggeredEvent && this.pauseFrames == 0 && this.effectFrames == 0 && !this.message.busy && !this.dq2.event.running && !this.map.needsRedraw && !this.command.active && !this.shop.active && !this.battle.active && this.moveRequested) {
            this.moveRequested = false;
            int checkX = (int)(this.player.worldX * 20.0F);
            int checkY = (int)(this.player.worldY * 20.0F);
            if(this.player.facing == 0) {
                checkY = (int)(checkY + 10.0F);
            } else if(this.player.facing == 1) {
                checkX = (int)(checkX + 10.0F);
            } else if(this.player.facing == 2) {
                checkX = (int)(checkX - 10.0F);
            } else {
                checkY = (int)(checkY - 10.0F);
            }

            boolean activated;
            if(!APP.getConfig().autoTarget) {
                activated = this.tryActivateAt(checkX, checkY, 1);
            } else {
                activated = false;
            }

            if(!activated) {
                this.tryActivateAt((int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), 0);
            }

            this.needsRedraw = true;
        }

        this.updateTouchMarker();
        this.map.update();
        this.updateUi();
        // NPCs and the player move only when nothing blocks the field; otherwise, outside battle,
        // they are drawn in place so they stay visible.
        if(!this.map.scrolling && !this.map.triggeredEvent && !this.message.busy && !this.command.active && !this.shop.active && !this.battle.active && !this.busy) {
            for(int i = 0; i < this.gameData.maps[this.map.mapId].npcCount; ++i) {
                if(this.puppetActive[i]) {
                    this.puppets[i].update();
                }
            }

            this.player.update();
        } else if(!this.battle.active) {
            for(int i = 0; i < this.gameData.maps[this.map.mapId].npcCount; ++i) {
                if(this.puppetActive[i]) {
                    this.puppets[i].draw();
                }
            }

            this.player.draw();
        }

        if(this.pauseFrames > 0) {
            --this.pauseFrames;
            this.needsRedraw = true;
        }

        if(this.effectFrames > 0) {
            --this.effectFrames;
            this.needsRedraw = true;
        }

        if(!this.command.active && !this.shop.active && !this.battle.active || this.needsRedraw) {
            this.needsRedraw = false;
            if(this.musicEnabled) {
            }
        }

        if(this.command.active) {
            boolean joined = this.playerData.joined[1];
            if(this.isOnSpecialTile()) {
                this.playerData.joined[1] = true;
            }

            this.playerData.joined[1] = joined;
        }

        if(this.shop.active) {
            this.shop.draw();
        }

        if(this.idleReady) {
        }

        if(this.battle.active && !this.command.active) {
            this.battle.update();
        } else if(!this.battle.active && !this.battle.ready) {
            this.battle.idle();
        }

        this.dq2.event.update();
        // Message speed: 4 ticks per frame normally, 2 under flags[137], and exactly 1 while a
        // battle runs or the message pauses, since the accumulator is set to 1 then. Example: from
        // 0, adding 4 runs four ticks and leaves 0.
        if(this.gameData.flags[137]) {
            this.frameAccumulator += 2.0F;
        } else if(!this.battle.active && this.message.pauseTimer == 0) {
            this.frameAccumulator += 4.0F;
        } else {
            this.frameAccumulator = 1.0F;
        }

        int ticks = 0;
        while(this.frameAccumulator >= 1.0F) {
            this.message.update(this.command.active | this.shop.active);
            this.message.process();
            this.frameAccumulator -= 1.0F;
            ticks++;
        }

        // On map 1 with flags[88] set and flags[87] clear, key states 2 and 8 are cleared and a
        // system message is shown instead.
        if(this.map.mapId == 1 && this.gameData.flags[88] && !this.gameData.flags[87] && (this.keyView.getKeyState() == 2 || this.keyView.getKeyState() == 8)) {
            this.keyView.clearKey();
            this.message.forced = true;
            this.message.show(this.gameData.systemMessages, 1, 14, 1, false);
        }

        // A completed step outside events: handle warps, then triggers, then floor damage when no
        // event phase runs, then the encounter roll when nothing else is active.
        if(this.player.formation != 0 && prevSteps != this.player.formation && !this.map.triggeredEvent && !this.map.eventRunning) {
            this.onTileEntered();
            this.checkEventTriggers();
            if(APP.getEvent().phase == 0) {
                this.gatherItems();
            }

            if(!APP.getConfig().noEncounters && !this.map.scrolling && !this.map.triggeredEvent && !this.message.busy && !this.busy && !this.command.active && !this.shop.active && !this.battle.active && this.dq2.event.phase == 0) {
                int encounterSlot = this.chooseEncounterSlot(this.player);
                // Slots 0..66 start a battle, and the step count is set to 4, so the step-based
                // cuts in chooseEncounterSlot start from there. Without a battle on the world map,
                // repel and holy water each lose one step (two in fastMode, never below 0) on
                // tiles with an encounter type, and a message is queued when one runs out.
                if(encounterSlot >= 0 && encounterSlot < 67) {
                    this.map.needsRedraw = false;
                    this.battle.startEncounter(encounterSlot);
                    this.player.formation = 4;
                } else if(this.map.mapId == 0) {
                    if(this.playerData.repelSteps > 0 && this.getCurrentTileType() != -1) {
                        if(APP.getConfig().fastMode) {
                            this.playerData.repelSteps = Math.max(0, this.playerData.repelSteps - 2);
                        } else {
                            --this.playerData.repelSteps;
                        }

                        if(this.playerData.repelSteps == 0) {
                            this.message.addText(this.gameData.messages[73]);
                        }
                    }

                    if(this.playerData.holyWaterSteps > 0 && this.getCurrentTileType() != -1) {
                        if(APP.getConfig().fastMode) {
                            this.playerData.holyWaterSteps = Math.max(0, this.playerData.holyWaterSteps - 2);
                        } else {
                            --this.playerData.holyWaterSteps;
                        }

                        if(this.playerData.holyWaterSteps == 0) {
                            this.message.addText(this.gameData.messages[74]);
                        }
                    }
                }
            }
        }

    }

    public void showExitDialog() {
        this.finishDialog.show("確認", "アプリを終了しますか?", "はい", "いいえ");
    }

    /**
     * Reads the touch panel and key pad for this frame. It tracks the touch state, opens the
     * command menu from the menu button, turns touches into command input while the menu or an
     * event is up, raises moveRequested for the action, shows the exit dialog on back, and cycles
     * the pad layout from the control button.
     */
    public void handleInput() {
        int longPress;
        if(this.touchPanel.isHeld()) {
            // A touch held over 150 ms while the previous frame's key state has a low-nibble bit
            // counts as a drag: bit 0x10 of both touch flag words is cleared and longPress stays
            // 0. Any shorter hold sets longPress to 1.
            if(SLFunc.now() - this.touchPanel.getTouchTime(0) > 150L && (this.buttonState & 0xf) != 0) {
                this.touchFlagsC &= ~0x10;
                this.touchFlagsB &= ~0x10;
                longPress = 0;
            } else {
                longPress = 1;
            }

            this.touchHeld = true;
        } else {
            this.touchHeld = false;
            longPress = 0;
        }

        if(!this.keyView.isVisible()) {
            this.keyView.attach();
            this.keyView.clearKey();
        }

        if(this.touchPanel.justTouched()) {
            this.touchPos = this.touchPanel.getTouchPosition(0);
            this.touchDown = true;
            this.touching = true;
            this.touchHeld = false;
            APP.getMapView().scrollSpeed = 0.5F;
        } else if(this.touchPanel.isTouching()) {
            this.touching = true;
            this.touchHeld = false;
        } else if(this.touchPanel.isHeld()) {
            this.touchDown = false;
            this.touchHeld = true;
        } else {
            this.touching = false;
            this.touchDown = false;
            this.touchHeld = false;
        }

        if(this.menuButtonView.getButton().isTouched()) {
            APP.getSound().playSe(41, 5);
        }

        if(this.menuButtonView.getButton().isClicked()) {
            this.command.active = true;
            this.command.mode = 4;
            this.command.cursor[0] = 0;
            this.command.captureRequested = false;
        }

        if(this.keyView.getKeyState() != 0) {
            this.uiView.hide();
        }

        this.keyView.updateKeys();
        this.buttonState = this.keyView.getKeyState();
        // Outside the menu, events, the mask and flags[83], a tap on uiView opens the command
        // menu, with the same special-tile handling as updateFrame. Otherwise touches become
        // command input: 16 on release, 3 on a double tap, -1 for none, and 131088 when the close
        // button or back is pressed.
        if(!this.command.active && !this.map.eventRunning && !this.mask.active && !this.gameData.flags[83]) {
            if(!this.debug.isEnabled && this.uiView.isTouched()) {
                this.dq2.sound.playSe(41, 5);
            }

            if(!this.debug.isEnabled && this.uiView.isClicked()) {
                boolean joined = this.playerData.joined[1];
                if(this.isOnSpecialTile()) {
                    this.playerData.joined[1] = true;
                }

                this.command.open();
                this.playerData.joined[1] = joined;
                this.command.active = true;
                this.battle.ready = true;
                this.battle.startTime = 0L;
            }
        } else if(!this.command.closeButton.isClicked() && !this.touchPanel.isBackPressed()) {
            if(!this.command.closeButton.isClicked() && !this.touchPanel.isBackPressed()) {
                if(this.touchPanel.isReleased(0)) {
                    this.command.inputKey = 16;
                } else if(this.touchPanel.isDoubleTapped(0)) {
                    this.command.inputKey = 3;
                } else {
                    this.command.inputKey = -1;
                }
            } else {
                this.command.inputKey = 131088;
            }
        } else {
            this.command.inputKey = 131088;
        }

        if(!this.map.scrolling && !this.map.triggeredEvent && !this.map.eventRunning && !this.message.busy && !this.dq2.event.running && !this.map.needsRedraw && !this.command.active && !this.shop.active && !this.battle.active && !this.mask.active) {
            // A short touch or key state 16 requests the action, except for touches in the top 20
            // units of the screen; a back press without either opens the exit dialog.
            if(!this.keyView.isDragging() && longPress != 0 || this.keyView.getKeyState() == 16) {
                if(this.touchPos.y >= 20.0F) {
                    this.moveRequested = true;
                }
            } else if(!this.debug.isEnabled && this.touchPanel.isBackPressed()) {
                this.showExitDialog();
            }
        }

        if(this.ctrlView.isVisible() && this.ctrlView.getButton().isTouched()) {
            this.dq2.sound.playSe(41, 5);
        }

        if(this.ctrlView.isVisible() && this.ctrlView.getButton().isClicked()) {
            // The control button cycles padLayout through 0..3 and lays the views out again; the
            // pending action is dropped so the same tap does not also act.
            this.gameData.padLayout++;
            if(this.gameData.padLayout >= 4) {
                this.gameData.padLayout = 0;
            }

            this.updateUiLayout(1);
            this.moveRequested = false;
        }

    }

    /**
     * Draws the queue in its current order at 1.25 scale; flipped entries use a negative x scale
     * to mirror them. Scale is set back to 1 afterwards so later drawing is unscaled.
     */
    public void flushDrawQueue() {
        for(int i = 0; i < this.drawCount; ++i) {
            if(this.drawQueue[i].flipped) {
                SLRender3D.setScale(-1.25F, 1.25F);
                SLRender3D.drawBitmap(this.drawQueue[i].bitmap, this.drawQueue[i].x, this.drawQueue[i].y, this.drawQueue[i].srcX, this.drawQueue[i].srcY, this.drawQueue[i].width, this.drawQueue[i].height);
            } else {
                SLRender3D.setScale(1.25F, 1.25F);
                SLRender3D.drawBitmap(this.drawQueue[i].bitmap, this.drawQueue[i].x, this.drawQueue[i].y, this.drawQueue[i].srcX, this.drawQueue[i].srcY, this.drawQueue[i].width, this.drawQueue[i].height);
            }
        }

        SLRender3D.setScale(1.0F, 1.0F);
    }

    /**
     * Orders the queue with three exchange sorts, skipped entirely while map event type 100 with
     * index 2 runs. The first pass sorts by row, y/10 truncated, so lower rows draw later and
     * overlap higher ones. Example: y 25 and y 19 are rows 2 and 1, so y 19 moves ahead.
     */
    public void sortDrawQueue() {
        int i;
        int j;
        GameMain.DrawData swap;
        if(!this.map.eventRunning || this.map.eventType != 100 || this.map.eventIndex != 2) {
            // sort by row
            for(i = 0; i < this.drawCount - 1; ++i) {
                for(j = i + 1; j < this.drawCount; ++j) {
                    if((int)(this.drawQueue[i].y / 10.0F) > (int)(this.drawQueue[j].y / 10.0F)) {
                        swap = this.drawQueue[i];
                        this.drawQueue[i] = this.drawQueue[j];
                        this.drawQueue[j] = swap;
                    }
                }
            }

            // During an event whose type has low byte 2, overlay entries move behind all others in
            // draw order, so they end up on top.
            if(APP.getMapView().eventRunning && (APP.getMapView().eventType & 0xff) == 2) {
                for(i = 0; i < this.drawCount - 1; ++i) {
                    for(j = i + 1; j < this.drawCount; ++j) {
                        if(this.drawQueue[i].overlay && !this.drawQueue[j].overlay) {
                            swap = this.drawQueue[i];
                            this.drawQueue[i] = this.drawQueue[j];
                            this.drawQueue[j] = swap;
                        }
                    }
                }
            }

            // Entries at the exact same position with different orders, neither -1, are swapped so
            // the lower order draws last. Example: orders 1 and 3 at one spot draw 3 first, then
            // 1.
            for(i = 0; i < this.drawCount - 1; ++i) {
                for(j = i + 1; j < this.drawCount; ++j) {
                    if(this.drawQueue[i].x == this.drawQueue[j].x && this.drawQueue[i].y == this.drawQueue[j].y && this.drawQueue[i].order != -1 && this.drawQueue[j].order != -1 && this.drawQueue[i].order != this.drawQueue[j].order && this.drawQueue[i].order < this.drawQueue[j].order) {
                        swap = this.drawQueue[i];
                        this.drawQueue[i] = this.drawQueue[j];
                        this.drawQueue[j] = swap;
                    }
                }
            }
        }

    }

    /**
     * Empties the queue for a new frame. overlay and order are left as they were because
     * addDrawQueueEntry always writes them.
     */
    public void clearDrawQueue() {
        for(int i = 0; i < 33; ++i) {
            this.drawQueue[i].bitmap = null;
            this.drawQueue[i].x = 0.0F;
            this.drawQueue[i].y = 0.0F;
            this.drawQueue[i].srcX = 0.0F;
            this.drawQueue[i].srcY = 0.0F;
            this.drawQueue[i].width = 0.0F;
            this.drawQueue[i].height = 0.0F;
            this.drawQueue[i].flipped = false;
        }

        this.drawCount = 0;
    }

    /**
     * Frees the image of every active puppet and marks all slots inactive, so initPuppets sets
     * them up again for the next map.
     */
    public void releasePuppetImages() {
        for(int i = 0; i < 32; ++i) {
            if(this.puppetActive[i]) {
                if(this.puppets[i].image != null) {
                    SLFunc.release(this.puppets[i].image);
                    this.puppets[i].image = null;
                }

                this.puppetActive[i] = false;
            }
        }

        this.puppetsLoaded = false;
    }

    /**
     * Sets up each inactive puppet slot for the current map's NPCs; slots already active keep
     * their state.
     */
    public void initPuppets() {
        for(int i = 0; i < this.gameData.maps[this.map.mapId].npcCount; ++i) {
            if(!this.puppetActive[i]) {
                this.puppets[i].setup(i, this.gameData.maps[this.map.mapId].npcs[i]);
                this.puppetActive[i] = true;
            }
        }

        this.puppetsLoaded = true;
    }

    /**
     * Per-frame update of the field. The draw queue and text slots are emptied first, so what
     * updateFrame queues is exactly what onSelect draws; the queue is sorted only when it is
     * non-empty. The debug menu suspends game logic but not the view rules below. Those rules run
     * in order, and later ones override earlier ones, so on maps other than 0 the menu button
     * always ends up hidden.
     */
    public void updateGame() {
        this.clearDrawQueue();
        this.clearDrawTexts();
        this.handleInput();
        if(!this.debug.isEnabled) {
            this.updateFrame();
            if(this.drawCount > 0) {
                this.sortDrawQueue();
            }

            if(this.keyView.getKeyState() != 0 && this.effectFrames == 0 && !APP.getMapView().eventRunning && !APP.getMapView().inTransition && !this.map.buttonHidden) {
                this.buttons[0].update((int)this.touchPosAlt.x, (int)this.touchPosAlt.y);
            }

            if(APP.getEvent().phase == 0) {
                this.mask.update();
            }
        }

        this.touching = false;
        if(this.keyView.isMoving() || this.map.needsRedraw) {
            this.uiView.hide();
            this.menuButtonView.hide();
        }

        if(!this.touchPanel.isTouching()) {
            this.keyView.clearKey();
        }

        if(this.map.eventRunning || this.map.inTransition || this.map.triggeredEvent) {
            this.keyView.hide();
            this.keyView.clearKey();
            this.uiView.hide();
        }

        if(this.gameData.flags[84]) {
            this.keyView.hide();
            this.uiView.hide();
            this.menuButtonView.hide();
        }

        this.ctrlView.setVisible(this.uiView.isVisible());
        this.menuButtonView.setVisible(this.uiView.isVisible());
        if(!this.keyView.isVisible()) {
            this.keyView.clearKey();
        }

        if(!APP.getBattle().ready) {
            this.uiView.show();
            this.menuButtonView.show();
        }

        if(this.map.mapId == 0) {
            this.menuButtonView.setVisible(this.uiView.isVisible());
        } else {
            this.menuButtonView.hide();
        }

    }

    /**
     * Passes the message panel to hitChild with layer 1, as init does for the pad and control
     * views.
     */
    public void showMessageBox() {
        this.hitChild(1, this.message.panel);
    }

    /**
     * Loads the map stored in dataFile and places the party. Loaded save data is applied first;
     * for load types below 3 the position comes from the start-town table, and flags[136]
     * overrides it with a fixed world-map spot. It then sets up NPCs, checks whether the player
     * can move from the spot, and clears per-map state. Finally it starts the music, or under
     * flags[136] silences everything and hides the UI, and lays the views out.
     */
    public void enterMap() {
        this.map.reset();
        this.player.canMove = false;
        if(this.dq2.dataFile.loaded) {
            this.dq2.dataFile.applyLoad();
            if(this.dq2.dataFile.loadType < 3) {
                this.dq2.dataFile.mapId = GameData.startPositions[this.dq2.playerData2.startTown][0];
                this.dq2.dataFile.x = GameData.startPositions[this.dq2.playerData2.startTown][1];
                this.dq2.dataFile.y = GameData.startPositions[this.dq2.playerData2.startTown][2];
                this.dq2.dataFile.facing = GameData.startPositions[this.dq2.playerData2.startTown][3];
            }
        }

        // flags[136] forces map 0 at (1592, 1976) facing 0; a plain load below type 3 instead sets
        // flags[84], which updateFrame turns into a system message.
        if(this.dq2.gameData2.flags[136] && this.dq2.dataFile.loadType < 3) {
            this.dq2.dataFile.mapId = 0;
            this.dq2.dataFile.x = 1592;
            this.dq2.dataFile.y = 1976;
            this.dq2.dataFile.facing = 0;
        } else if(this.dq2.dataFile.loaded && this.dq2.dataFile.loadType < 3) {
            this.dq2.gameData2.flags[84] = true;
        }

        APP.getMapView().startX = APP.getSaveData().x;
        APP.getMapView().startY = APP.getSaveData().y;
        int savedMapId = this.dq2.dataFile.mapId;
        this.map.previousMapId = savedMapId;
        this.map.mapId = savedMapId;
        this.map.loadedMapId = savedMapId;
        this.map.loadMap();
        this.initPuppets();
        this.map.placePlayer((float)APP.getSaveData().x, (float)APP.getSaveData().y, APP.getSaveData().facing);
        this.map.initialized = true;
        APP.getMapView().currentTile = APP.getMapView().getTileIndex(APP.getSaveData().x / 20, APP.getSaveData().y / 20);
        APP.getMapView().previousTile = APP.getMapView().currentTile;
        // The move check runs with a search limit of 256, and the previous limit is put back
        // afterwards.
        int searchLimit = APP.getMapView().searchLimit;
        APP.getMapView().searchLimit = 256;
        APP.getPlayer().canMove = APP.getMapView().canMoveTo((float)APP.getPlayer().tileX, (float)APP.getPlayer().tileY, APP.getSaveData().facing, true);
        APP.getMapView().searchLimit = searchLimit;
        if(this.map.scrolling) {
            APP.getMapView().scrolling = false;
            APP.getMapView().resetScroll = true;
            APP.getMapView().frozen = false;
            APP.getPlayer().canMove = false;
            APP.getMapView().previousTile = APP.getMapView().currentTile;
        }

        // Seeds lastTileAction for onTileEntered from the warp at the arrival point.
        this.lastTileAction = this.map.findWarpIndex((int)this.player.worldX, (int)this.player.worldY);
        this.player.savedState = this.player.state;
        this.player.moving = false;
        this.player.visible = true;
        this.player.formation = 0;
        this.player.waitTimer = 0;
        this.idleReady = false;
        this.idleFrames = 0;
        this.mapChanged = false;

        // Every NPC is set up again here, including the ones initPuppets just set up.
        for(int i = 0; i < this.dq2.gameData2.maps[this.map.mapId].npcCount; ++i) {
            this.puppets[i].setup(i, this.dq2.gameData2.maps[this.map.mapId].npcs[i]);
        }

        if(this.dq2.dataFile.resumed) {
            this.dq2.dataFile.applyResume();
        }

        // Flag 139 stops updateMusic from changing music, flags 98 and 137 make updateUi hide the
        // views, and 137 halves the message ticks in updateFrame.
        if(this.dq2.gameData2.flags[136]) {
            this.dq2.gameData2.flags[139] = true;
            this.dq2.gameData2.flags[98] = true;
            this.dq2.gameData2.flags[137] = true;
            this.dq2.sound.stopAll();
            this.needsRedraw = false;
            this.musicEnabled = false;
        } else {
            this.dq2.sound.stopAll();
            this.refreshMusic();
            this.dq2.event.prepare();
            this.dq2.event.update();
            if(this.dq2.dataFile.loaded && this.dq2.dataFile.loadType >= 3) {
                this.dq2.dataFile.finishLoad();
            }

            // The map-1 case applies only to load type 4.
            GameSys.setTimeOffset(-300);
            if(this.map.mapId == 1 && this.gameData.flags[88] && !this.gameData.flags[87] && this.dq2.dataFile.loadType != 3 && this.dq2.dataFile.loadType == 4) {
                this.gameData.flags[86] = true;
                APP.getEvent().prepare();
            }
        }

        this.dq2.dataFile.resumed = false;
        this.dq2.dataFile.loaded = false;
        if(this.map.mapId != 0) {
            this.player.onShip = false;
        }

        this.refreshMusic();
        this.mapEntered = true;
        this.updateUiLayout(0);
        this.updateUiLayout(1);
        this.menuButtonView.setVisible(this.uiView.isVisible());
    }

    /**
     * Loads the map icon, the command icon and the three pad images once and builds the key pad
     * and menu views from them; the initialized flag makes later calls do nothing until
     * releaseResources clears it.
     */
    public void loadUiImages() {
        int i = 0;
        String[] padImages = new String[]{"pad_bass.png", "padArrow.png", "pad_base_center.png"};
        if(!this.initialized) {
            this.initialized = true;
            this.mapIcon = SLImage.load(APP.getAssets().open("DQ2_mapicon.png"), 4);
            this.commandIcon = SLImage.load(APP.getAssets().open("command_icon.png"), 4);
            this.commandIconView = new SLImageView();
            this.commandIconView.setImage(this.commandIcon);
            this.commandIconView.setScale(0.7F, 0.7F);
            this.commandIconView.setPosition(27.0F, 27.0F);
            this.commandIconView.setAnchor(0);
            for(; i < 3; ++i) {
                this.imageSlots[i] = SLImage.load(APP.getAssets().open(padImages[i]), 4);
            }
            this.keyView = new CKeyView(this.imageSlots, this.touchPanel);
            this.uiView = new CUIView();
            this.uiView.addChild(this.commandIconView);
        }
    }

    /**
     * Releases every view, image and subsystem this scene created and nulls each field, so a later
     * init starts from empty. buttons[0] is dropped without a release call; debug and finishDialog
     * are left as they are.
     */
    public void releaseResources() {
        this.releaseObject(this.mapIcon);
        this.releaseObject(this.menuIconView);
        this.releaseObject(this.menuButtonView);
        this.mapIcon = null;
        this.menuIconView = null;
        this.menuButtonView = null;
        this.releaseObject(this.arrowImage);
        this.releaseObject(this.arrowView);
        this.releaseObject(this.ctrlView);
        this.arrowImage = null;
        this.arrowView = null;
        this.ctrlView = null;
        this.releaseObject(this.commandIcon);
        this.releaseObject(this.commandIconView);
        this.releaseObject(this.uiView);
        this.commandIcon = null;
        this.commandIconView = null;
        this.uiView = null;
        this.releaseObject(this.debugView);
        this.debugView = null;
        this.releaseObject(this.doorImage);
        this.doorImage = null;
        for(int i = 0; i < 9; ++i) {
            if(this.imageSlots[i] != null) {
                this.releaseObject(this.imageSlots[i]);
                this.imageSlots[i] = null;
            }
        }

        this.releaseObject(this.keyView);
        this.keyView = null;
        this.releaseObject(this.command);
        this.command = null;
        this.buttons[0] = null;
        this.releasePuppetImages();
        this.releaseObject(this.gameData);
        this.gameData = null;
        this.releaseObject(this.map);
        this.map = null;
        this.releaseObject(this.player);
        this.player = null;
        this.releaseObject(this.mask);
        this.mask = null;
        this.releaseObject(this.playerData);
        this.playerData = null;
        this.releaseObject(this.message);
        this.message = null;
        this.releaseObject(this.battle);
        this.battle = null;
        this.releaseObject(this.shop);
        this.shop = null;
        this.initialized = false;
        this.releaseObject(this.exclaImage);
        this.exclaImage = null;
    }

    /**
     * Creates and wires the field scene. The frame and arrow images must be registered before any
     * view is built. Each subsystem gets the Dq2 instance, and Dq2 and its dataFile receive the
     * same objects and arrays: the flag, chest, special and door arrays are gameData's own, so a
     * save reads the live state. The view tree, pad, controls and per-map sprite stacks follow,
     * and the priority queue is filled last, which processTouchAction relies on.
     */
    public void init(Dq2 game) {
        this.dq2 = game;
        // The frames and arrows of the windows and controls, before the first one is built.
        String[] frames = {"window_frame.png", "arrow_h.png", "arrow_v.png", "window_frame2.png"};
        String[] controls = {"ctrl_left.png", "ctrl_right.png", "ctrl_icon.png", "ctrl_cursor.png"};
        for(int i = 0; i < 4; ++i) {
            CUIView.setImage(i, SLImage.load(APP.getAssets().open(frames[i]), 4));
            CCtrlView.setImage(i, SLImage.load(APP.getAssets().open(controls[i]), 4));
        }
        this.map = new Map();
        this.player = new Player(0);
        this.mask = new Mask();
        this.gameData = new GameData();
        this.playerData = new PlayerData();
        this.playerData.setGame(this.dq2);
        this.command = new Command();
        this.battle = new Battle();
        this.shop = new Shop();
        this.debug = new Debug();
        this.message = new Message();
        this.map.setPlayer(this.player, 0);
        this.map.setMask(this.mask);
        this.map.setGame(this.dq2);
        this.player.setMap(this.map);
        this.player.setRenderer(this.dq2);
        this.command.setGame(this.dq2);
        this.message.setGame(this.dq2);
        this.battle.setGame(this.dq2);
        this.shop.setGame(this.dq2);
        this.gameData.setGame(this.dq2);
        game.map = this.map;
        game.player = this.player;
        game.gameData = this.gameData;
        game.playerData = this.playerData;
        game.command = this.command;
        game.message = this.message;
        game.battle = this.battle;
        game.shop = this.shop;
        game.mask = this.mask;
        game.debug = this.debug;
        game.dataFile.playerData = this.playerData;
        game.dataFile.flags = this.gameData.flags;
        game.dataFile.chestFlags = this.gameData.chestOpened;
        game.dataFile.specialFlags = this.gameData.specialUsed;
        game.dataFile.doorFlags = this.gameData.doorOpened;
        game.gameData2 = this.gameData;
        game.playerData2 = this.playerData;
        // Creates keyView and uiView, which the code below adds to the view tree and positions.
        this.loadUiImages();
        this.buttons[0] = new Button(0);
        this.buttons[0].setPlayer(this.player);
        this.buttons[0].setMap(this.map);
        this.buttons[0].setMask(this.mask);
        this.buttons[0].setGame(this.dq2);

        for(int i = 0; i < this.puppets.length; ++i) {
            this.puppets[i] = new Puppet();
            this.puppetActive[i] = false;
            this.puppets[i].setScene(this.dq2);
        }

        this.dq2.gameData2 = this.gameData;
        this.dq2.playerData2 = this.playerData;
        this.command.init();
        this.playerData.init();
        this.hitChild(1, this.keyView);
        this.keyView.setLocation(APP.getConfig().padPositions[this.gameData.padLayout]);
        this.keyView.show();
        this.keyView.setMode(1);
        this.keyView.setPadScale(APP.getConfig().padScales[this.gameData.padSize]);
        this.keyView.setEnabled(true);
        this.hitChild(1, this.uiView);
        this.uiView.setLocation(APP.getConfig().menuPositions[this.gameData.padLayout]);
        this.uiView.setFrameImage(1);
        this.uiView.setSize(54.0F, 54.0F);
        this.keyView.hide();
        this.uiView.hide();
        this.arrowImage = SLImage.load(APP.getAssets().open("arrow_icon.png"), 4);
        this.ctrlView = new CCtrlView();
        // The control button is centered under the menu view. Example: a menu 54 wide and a button
        // 40 wide give an offset of (54 - 40) / 2 = 7.
        float offsetX = (this.uiView.getSize().x - 40.0F) / 2.0F;
        this.ctrlView.create(2, offsetX + this.uiView.getPosition().x, this.uiView.getPosition().y + this.uiView.getSize().y + 54.0F, 40.0F, 26.0F, "", 1);
        this.ctrlView.setAutoHide(true);
        this.arrowView = new SLImageView();
        this.arrowView.setImageRect(this.arrowImage, 0.0F, 0.0F, this.arrowImage.getWidth(), this.arrowImage.getHeight());
        this.arrowView.setPosition(this.ctrlView.getButton().getSize().x / 2.0F - this.arrowImage.getWidth() / 2, this.ctrlView.getButton().getSize().y / 2.0F - this.arrowImage.getHeight() / 2);
        this.ctrlView.getButton().addChild(this.arrowView);
        this.hitChild(1, this.ctrlView);
        this.ctrlView.hide();
        this.debugView = new CCtrlView();
        this.debugView.create(2, 10.0F, 10.0F + APP.getConfig().topMargin, 60.0F, 60.0F, "デバッグ", 0);
        this.debugView.setAutoHide(true);
        this.debugView.hide();
        this.menuButtonView = new CCtrlView();
        this.menuButtonView.create(2, 250.0F, 10.0F + APP.getConfig().topMargin, 54.0F, 54.0F, "", 0);
        this.menuButtonView.setAutoHide(true);
        this.hitChild(1, this.menuButtonView);
        this.menuIconView = new CUIImageView(new SLImageView(this.mapIcon));
        this.menuIconView.setPosition(this.menuButtonView.getButton().getSize().x / 2.0F, this.menuButtonView.getButton().getSize().y / 2.0F);
        this.menuIconView.setScale(0.4F, 0.4F);
        this.menuIconView.getImageView().centerOrigin();
        this.menuButtonView.hide();
        this.menuButtonView.setIcon(this.menuIconView);
        this.musicEnabled = true;
        this.uiInitialized = true;
        this.lastTouchGroup = -1;
        this.lastTouchIndex = -1;
        this.onStageStart(1);
        this.stageFlag = false;
        // The frame ID table is built once per scene lifetime; reset clears statsDrawn so it is
        // rebuilt after a release.
        if(!this.statsDrawn) {
            int[] frameParams = new int[20];
            frameParams[0] = (int)APP.getConfig().frameWidth;
            frameParams[1] = (int)APP.getConfig().frameHeight;
            frameParams[2] = (int)APP.getConfig().frameOffsetX;
            frameParams[3] = (int)APP.getConfig().frameOffsetY;
            frameParams[4] = 50;
            frameParams[5] = (int)APP.getConfig().frameTileSize;
            frameParams[6] = 32;
            frameParams[7] = 13;
            frameParams[8] = (int)APP.getConfig().frameIconSize;
            frameParams[9] = 40;
            frameParams[10] = 26;
            frameParams[11] = 60;
            frameParams[12] = (int)(APP.getConfig().frameButtonSize / 2.0F);
            CFrameView.buildIdTable(CUIView.getImage(3), frameParams, 13);
            this.statsDrawn = true;
        }

        this.clearDrawQueue();
        this.clearDrawTexts();
        this.doorImage = SLImage.load(APP.getAssets().open("door&box.png"), 4);
        this.exclaImage = SLImage.load(APP.getAssets().open("excla_01.png"), 4);
        this.finishDialog = new FinishDialog();

        // Each of the map's eight sprite stacks gets 1024 empty entries here.
        for(int i = 0; i < 1024; ++i) {
            this.map.solidSprites[i] = new SLStackData();
            this.map.overlaySprites[i] = new SLStackData();
            this.map.objectSprites[i] = new SLStackData();
            this.map.foreSprites[i] = new SLStackData();
            this.map.flagSprites[i] = new SLStackData();
            this.map.floorSprites[i] = new SLStackData();
            this.map.floorOverlaySprites[i] = new SLStackData();
            this.map.wallSprites[i] = new SLStackData();
        }

        this.resetPriorityQueue();
    }

    /**
     * Acts on the first thing found at (x, y): talks to an NPC, opens a chest, opens a door the
     * party has the item for, or uses a special, and returns true when anything happened. The
     * order matters: an NPC at the point wins over a chest there. A locked door seen on the way is
     * answered only at the end, with a message. With autoTarget on, the queue in
     * processTouchAction decides instead.
     */
    public boolean tryActivateAt(int x, int y, int checkMode) {
        if(!APP.getConfig().autoTarget) {
            for(int i = 0; i < this.gameData.maps[this.map.mapId].npcCount; ++i) {
                if(this.puppets[i].containsPoint(x, y)) {
                    this.gameData.talkTo(this.gameData.maps[this.map.mapId].npcs[i], this.player, this.puppets[i]);
                    return true;
                }
            }

            for(int i = 0; i < this.gameData.maps[this.map.mapId].chestCount; ++i) {
                if(this.gameData.isChestAt(this.gameData.maps[this.map.mapId].chests[i], x, y)) {
                    this.gameData.openChest(this.gameData.maps[this.map.mapId].chests[i]);
                    return true;
                }
            }

            boolean lockedDoor = false;
            for(int i = 0; i < this.gameData.maps[this.map.mapId].doorCount; ++i) {
                if(this.gameData.isDoorAt(this.gameData.maps[this.map.mapId].doors[i], x, y)) {
                    int keyType = this.gameData.maps[this.map.mapId].doors[i].keyType;
                    if((keyType == 0 || keyType == 3 || keyType == 4 || keyType == 5 || keyType == 6) && this.playerData.findItem(49) >= 0 || keyType == 2 && this.playerData.findItem(50) >= 0 || keyType == 1 && this.playerData.findItem(51) >= 0) {
                        this.gameData.openDoor(this.gameData.maps[this.map.mapId].doors[i]);
                        return true;
                    }

                    lockedDoor = true;
                }
            }

            for(int i = 0; i < this.gameData.maps[this.map.mapId].specialCount; ++i) {
                if(this.gameData.isSpecialAt(this.gameData.maps[this.map.mapId].specials[i], this.player.facing, x, y, checkMode)) {
                    int flags = this.gameData.maps[this.map.mapId].specials[i].flags;
                    if((flags & 0x40) != 0) {
                        // Flag 0x40: talk across to an NPC param*1.25 units away in the facing
                        // direction, found the same way as in checkTouchAction.
                        int reach = this.gameData.maps[this.map.mapId].specials[i].param;
                        this.player.stepY = this.player.facing;
                        int targetY;
                        if(this.player.stepY == 3) {
                            targetY = (int)(y - reach * 1.25F);
                        } else {
                            targetY = y;
                        }

                        if(this.player.stepY == 0) {
                            targetY = (int)(targetY + reach * 1.25F);
                        }

                        int targetX;
                        if(this.player.stepY == 2) {
                            targetX = (int)(x - reach * 1.25F);
                        } else {
                            targetX = x;
                        }

                        if(this.player.stepY == 1) {
                            targetX = (int)(targetX + reach * 1.25F);
                        }

                        for(int j = 0; j < this.gameData.maps[this.map.mapId].npcCount; ++j) {
                            if(this.puppets[j].containsPoint(targetX, targetY)) {
                                this.gameData.talkTo(this.gameData.maps[this.map.mapId].npcs[j], this.player, this.puppets[j]);
                                return true;
                            }
                        }
                        continue;
                    }

                    if((flags & 0x0400) == 0 && (flags & 0x0800) == 0) {
                        this.gameData.activateSpecial(this.gameData.maps[this.map.mapId].specials[i]);
                        return true;
                    }

                    this.player.stepY = this.player.facing;
                    int targetY;
                    if(this.player.stepY == 3) {
                        targetY = (int)(y - 16 * 1.25F);
                    } else {
                        targetY = y;
                    }

                    if(this.player.stepY == 0) {
                        targetY = (int)(targetY + 16 * 1.25F);
                    }

                    int targetX;
                    if(this.player.stepY == 2) {
                        targetX = (int)(x - 16 * 1.25F);
                    } else {
                        targetX = x;
                    }

                    if(this.player.stepY == 1) {
                        targetX = (int)(targetX + 16 * 1.25F);
                    }

                    int npcIndex = -1;

                    for(int j = 0; j < this.gameData.maps[this.map.mapId].npcCount; ++j) {
                        if(this.puppets[j].containsPoint(targetX, targetY)) {
                            npcIndex = j;
                        }
                    }

                    // The NPC one step beyond is used only when a locked door was met above and
                    // the map has doors: bit 0x800 talks to the NPC, otherwise the special itself
                    // is used.
                    if(npcIndex != -1) {
                        for(int j = 0; j < this.gameData.maps[this.map.mapId].doorCount; ++j) {
                            if(lockedDoor) {
                                if((flags & 0x800) != 0) {
                                    this.gameData.talkTo(this.gameData.maps[this.map.mapId].npcs[npcIndex], this.player, this.puppets[npcIndex]);
                                } else {
                                    this.gameData.activateSpecial(this.gameData.maps[this.map.mapId].specials[i]);
                                }

                                return true;
                            }
                        }
                    }
                }
            }

            // A locked door with nothing else to do shows message 76 if any of items 49, 50 or 51
            // is held and 75 if none, followed by the same script text as scriptText.
            if(lockedDoor) {
                int messageIndex = this.playerData.findItem(49) >= 0 || this.playerData.findItem(50) >= 0 || this.playerData.findItem(51) >= 0 ? 76 : 75;
                this.message.showText(15, this.gameData.messages[messageIndex]);
                this.message.addText("[buf:15][wait:500][key]");
                return true;
            }

            return false;
        }

        return this.processTouchAction(x, y, checkMode, false);
    }

    /**
     * Turns the player toward a hit part reported by findHitPart or a priority: parts 3/5 and 4/6
     * turn to one side or the other, 7/8 turn around, and 0..2 keep the facing. Facing codes are 0
     * +y, 1 +x, 2 -x, 3 -y, so from facing 0, part 3 gives 2, part 4 gives 1 and part 7 gives 3.
     */
    public void changeFacing(int part) {
        switch(this.player.facing) {
            case 0:
                if(part == 3 || part == 5) {
                    this.player.setFacing(2);
                }

                if(part == 4 || part == 6) {
                    this.player.setFacing(1);
                }

                if(part == 7 || part == 8) {
                    this.player.setFacing(3);
                }
                break;
            case 1:
                if(part == 3 || part == 5) {
                    this.player.setFacing(0);
                }

                if(part == 4 || part == 6) {
                    this.player.setFacing(3);
                }

                if(part == 7 || part == 8) {
                    this.player.setFacing(2);
                }
                break;
            case 2:
                if(part == 3 || part == 5) {
                    this.player.setFacing(3);
                }

                if(part == 4 || part == 6) {
                    this.player.setFacing(0);
                }

                if(part == 7 || part == 8) {
                    this.player.setFacing(1);
                }
                break;
            case 3:
                if(part == 3 || part == 5) {
                    this.player.setFacing(1);
                }

                if(part == 4 || part == 6) {
                    this.player.setFacing(2);
                }

                if(part == 7 || part == 8) {
                    this.player.setFacing(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Positions the key pad (param 0) or the pad, menu and control button (param 1) for the
     * current padLayout. With padSize 2 and an even layout the pad hugs a screen edge: layout 0
     * puts its center at padMargin plus half its width, other even layouts at 320 minus that.
     * Example: margin 10 and width 100 give x 60 or 260. The layout is applied at scale 1 and the
     * scale restored after.
     */
    public void updateUiLayout(int param) {
        int layout = this.gameData.padLayout;
        int padSize = this.gameData.padSize;
        switch(param) {
            case 0: {
                float scale = APP.getConfig().padScales[padSize];
                this.dq2.keyView.setPadScale(scale);
                this.dq2.keyView.applyLayout();
                float padX = layout % 2 == 0 && padSize == 2
                        ? layout == 0 ? APP.getConfig().padMargin + 0.0F + this.keyView.getPadSize().x / 2.0F : 320.0F - APP.getConfig().padMargin - this.keyView.getPadSize().x / 2.0F
                        : APP.getConfig().padPositions[layout].x;
                this.dq2.keyView.setPadScale(1.0F);
                this.dq2.keyView.applyLayout();
                this.keyView.setPosition(padX, APP.getConfig().padPositions[layout].y);
                this.dq2.keyView.setPadScale(scale);
                break;
            }
            case 1: {
                float padX = layout % 2 == 0 && padSize == 2
                        ? layout == 0 ? APP.getConfig().padMargin + 0.0F + this.keyView.getPadSize().x / 2.0F : 320.0F - APP.getConfig().padMargin - this.keyView.getPadSize().x / 2.0F
                        : APP.getConfig().padPositions[layout].x;
                float scale = this.keyView.getScale().x;
                this.dq2.keyView.setScale(1.0F, 1.0F);
                this.dq2.keyView.applyLayout();
                this.dq2.keyView.setPosition(padX, APP.getConfig().padPositions[layout].y);
                this.dq2.keyView.setPadScale(scale);
                this.dq2.uiView.setLocation(APP.getConfig().menuPositions[layout]);
                float offsetX = (this.dq2.uiView.getSize().x - this.dq2.ctrlView.getButton().getSize().x) / 2.0F;
                // The control button sits 27 + menu height + 54 below the menu's top, 27 lower
                // than where init first placed it.
                this.dq2.ctrlView.setPosition(offsetX + this.dq2.uiView.getPosition().x, this.dq2.uiView.getPosition().y + 27.0F + this.dq2.uiView.getSize().y + 54.0F);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Draws the 3D layer for the current scene state. Only layer 0 draws, and nothing is drawn
     * while debugging or suspended. State 1 is the title, 2 the field and 3 the ending; a fully
     * opaque fade skips the title and the ending.
     */
    @Override
    public void onSelect(int layer) {
        if(layer == 0 && !this.debug.isEnabled && !APP.isSuspended()) {
            switch(APP.getScene().sceneState) {
                case 1:
                    if(APP.getFade().active && APP.getFade().alpha == 255) {
                        break;
                    }

                    SLRender3D.setScale(0.55F, 0.55F);

                    int i;
                    for(i = 0; i < 3; ++i) {
                        if(APP.getTitle().imageVisible[i] && APP.getTitle().images[i] != null) {
                            SLRender3D.drawImageAt(APP.getTitle().images[i], APP.getTitle().imagePositions[i].x, APP.getTitle().imagePositions[i].y);
                        }
                    }

                    SLRender3D.setScale(1.0F, 1.0F);
                    SLRender3D.setFontSize(14.0F);

                    for(i = 0; i < 2; ++i) {
                        if(APP.getTitle().textVisible[i]) {
                            SLRender3D.setColorValue(APP.getTitle().textColors[i]);
                            SLRender3D.drawText(APP.getTitle().texts[i], APP.getTitle().textPositions[i].x, APP.getTitle().textPositions[i].y);
                        }
                    }

                    // The title advances once its three counters read 20, at least 40, and 10.
                    if(APP.getTitle().counters[0] == 20 && APP.getTitle().counters[1] >= 40 && APP.getTitle().counters[2] == 10) {
                        APP.getTitle().advance();
                    }

                    SLRender3D.setScale(1.0F, 1.0F);
                    break;
                case 2:
                    SLRender3D.setDepthTest(false);
                    SLRender3D.setAlphaBlend(false);
                    // On a capture request the menu background is drawn once at double size,
                    // vertically centered, and the cursor is placed from the player's tile
                    // position divided by 16.
                    if(this.command.active && this.command.captureRequested) {
                        float top = (APP.getConfig().screenHeight - this.command.backgrounds[0].getHeight() * 2.0F) / 2.0F;
                        SLRender3D.setScale(2.0F, 2.0F);
                        this.command.captureRequested = false;
                        SLRender3D.drawImageAt(this.command.backgrounds[0], 0.0F, top);
                        this.command.backgroundView.setPosition(0.0F, top);
                        this.command.backgroundView.setScale(2.0F, 2.0F);
                        SLRender3D.setScale(1.0F, 1.0F);
                        float cursorX = APP.getPlayer().tileX / 16 + 0.0F;
                        float cursorY = top + APP.getPlayer().tileY / 16;
                        this.command.cursorView.setPosition(cursorX + 40.0F, cursorY + 8.0F - this.command.cursorImage.getHeight());
                    } else if(this.shop.active && (this.shop.mode & 0xf000) == 32768) {
                        SLRender3D.setFont(APP.getFonts().fonts[0].getTypeface());

                        for(i = 0; i < this.drawTexts.length; ++i) {
                            if(this.drawTexts[i].used && this.drawTexts[i].text.length() != 0) {
                                SLRender3D.setColor(255, 255, 255, 255);
                                SLRender3D.drawText(this.drawTexts[i].text, this.drawTexts[i].position.x, this.drawTexts[i].position.y);
                            }
                        }
                    } else {
                        if(this.map.inTransition) {
                            this.map.updateFade();
                        } else {
                            this.drawScene();
                        }

                        // The capture pass starts from an empty queue, so it holds only what the
                        // puppets, player and scene add here.
                        if(this.map.animating) {
                            // render the scene once more into the capture target
                            SLRender3D.beginCapture(this.map.captureTarget);
                            SLRender3D.setDepthTest(false);
                            SLRender3D.setAlphaBlend(false);
                            this.clearDrawQueue();

                            for(i = 0; i < APP.getGameData().maps[this.map.mapId].npcCount; ++i) {
                                if(this.puppetActive[i]) {
                                    this.puppets[i].draw();
                                }
                            }

                            this.player.draw();
                            this.drawScene();
                            SLRender3D.endCapture();
                            this.map.animating = false;
                        }
                    }

                    // pauseFrames of 2 or 3 (mod 4) flash a (200, 255, 255) tint. Otherwise, while
                    // effectFrames runs, effectKind picks the half-transparent tint: (180, 0, 0)
                    // for 1, (128, 255, 255) for 2, (150, 0, 150) otherwise.
                    if(this.pauseFrames % 4 >= 2) {
                        tint.setRgb(200, 255, 255);
                        SLRender3D.fillRect(0.0F, 0.0F, 320.0F, APP.getConfig().screenHeight, tint.packed);
                    } else if(this.effectFrames > 0) {
                        tint.setRgb(200, 255, 255);
                        if(this.effectKind == 1) {
                            tint.setRgba(180, 0, 0, 128);
                            SLRender3D.fillRect(0.0F, 0.0F, 320.0F, APP.getConfig().screenHeight, tint.packed);
                        } else if(this.effectKind == 2) {
                            tint.setRgba(128, 255, 255, 128);
                            SLRender3D.fillRect(0.0F, 0.0F, 320.0F, APP.getConfig().screenHeight, tint.packed);
                        } else {
                            tint.setRgba(150, 0, 150, 128);
                            SLRender3D.fillRect(0.0F, 0.0F, 320.0F, APP.getConfig().screenHeight, tint.packed);
                        }
                    }

                    SLRender3D.setDepthTest(true);
                    SLRender3D.setAlphaBlend(true);
                    break;
                case 3:
                    if(APP.getFade().active && APP.getFade().alpha == 255) {
                        break;
                    }

                    // Ending: queued images at their own scales, then up to 100 text entries whose
                    // line pieces from index 1 on are joined into one string.
                    for(i = 0; i < APP.getEnding().queuedUsed.length; ++i) {
                        if(APP.getEnding().queuedUsed[i] && APP.getEnding().queuedImages[i] != null) {
                            SLRender3D.setScale(APP.getEnding().queuedScales[i].x, APP.getEnding().queuedScales[i].y);
                            SLRender3D.drawImageAt(APP.getEnding().queuedImages[i], APP.getEnding().queuedPositions[i].x * APP.getEnding().queuedScales[i].x, APP.getEnding().queuedPositions[i].y * APP.getEnding().queuedScales[i].y);
                        }
                    }

                    SLRender3D.setScale(1.0F, 1.0F);

                    for(i = 0; i < 100; ++i) {
                        if(APP.getEnding().textUsed[i]) {
                            SLRender3D.setColorValue(APP.getEnding().textStyles[i]);
                            String str = "";

                            for(int j = 1; j < APP.getEnding().textLines[i].length; ++j) {
                                str = str + APP.getEnding().textLines[i][j];
                            }

                            SLRender3D.drawText(str, APP.getEnding().textPositions[i].x, APP.getEnding().textPositions[i].y);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Walks the priority queue from the front and acts on the first entry it can, or in preview
     * only places the marker there. Once a door lacking its item is met, later NPC and chest
     * entries are skipped but doors and specials are still tried; if none acts, the locked-door
     * message is shown, or only marked in preview. Each action turns the player toward the target,
     * records lastFacing and removes the entry.
     */
    public boolean checkTouchedAction(boolean previewOnly) {
        boolean lockedDoorFound = false;
        int lockedDoorIndex = 0;
        boolean result;
        if(this.map.triggeredEvent) {
            result = false;
        } else {
            for(int i = 0; i < this.priorityQueue.length; ++i) {
                if(this.priorityQueue[i].priority != -1 && this.priorityQueue[i].index != -1 && this.priorityQueue[i].kind != -1 && (!lockedDoorFound || this.priorityQueue[i].kind != 0 && this.priorityQueue[i].kind != 1)) {
                    if(!previewOnly) {
                        switch(this.priorityQueue[i].kind) {
                            case 0: {
                                this.hasTarget = true;
                                // findHitPart gives the NPC's part relative to the player, which
                                // changeFacing turns into a new facing.
                                this.changeFacing(this.puppets[this.priorityQueue[i].index].findHitPart((int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), this.player.facing));
                                this.gameData.talkTo(this.gameData.maps[this.map.mapId].npcs[this.priorityQueue[i].index], this.player, this.puppets[this.priorityQueue[i].index]);
                                this.lastFacing = this.player.facing;
                                this.removeQueuedAction(this.priorityQueue[i].index, 0);
                                return true;
                            }
                            case 1: {
                                this.hasTarget = true;
                                int priority = this.gameData.chestPriority(this.gameData.maps[this.map.mapId].chests[this.priorityQueue[i].index], (int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), this.player.facing);
                                // Chest priorities of 13 and up carry the part plus 13, so the
                                // offset is stripped before turning; queueDone goes back to 0 so
                                // chests are ranked again.
                                this.changeFacing(priority >= 13 ? priority - 13 : priority);
                                this.gameData.openChest(this.gameData.maps[this.map.mapId].chests[this.priorityQueue[i].index]);
                                this.queueDone = 0;
                                this.lastFacing = this.player.facing;
                                this.removeQueuedAction(this.priorityQueue[i].index, 1);
                                return true;
                            }
                            case 2: {
                                int keyType = this.gameData.maps[this.map.mapId].doors[this.priorityQueue[i].index].keyType;
                                if((keyType != 0 && keyType != 3 && keyType != 4 && keyType != 5 && keyType != 6 || this.playerData.findItem(49) < 0)
                                        && (keyType != 2 || this.playerData.findItem(50) < 0) && (keyType != 1 || this.playerData.findItem(51) < 0)) {
                                    if(!lockedDoorFound) {
                                        this.hasTarget = true;
                                        lockedDoorFound = true;
                                        lockedDoorIndex = this.priorityQueue[i].index;
                                    }
                                    break;
                                }

                                this.hasTarget = true;
                                this.changeFacing(this.gameData.doorPriority(this.gameData.maps[this.map.mapId].doors[this.priorityQueue[i].index], (int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), this.player.facing));
                                this.gameData.openDoor(this.gameData.maps[this.map.mapId].doors[this.priorityQueue[i].index]);
                                this.lastFacing = this.player.facing;
                                this.removeQueuedAction(this.priorityQueue[i].index, 2);
                                return true;
                            }
                            case 3: {
                                int flags = this.gameData.maps[this.map.mapId].specials[this.priorityQueue[i].index].flags;
                                // Bit 0x40 specials pass the action to an NPC standing on the
                                // special. The direction points from the player to the special,
                                // with a horizontal difference overriding a vertical one and
                                // lastFacing used when both coincide. Example: a special at (100,
                                // 40) with the player at (60, 80) first gives 3, then 1. Only hit
                                // parts 0..2 count.
                                if((flags & 0x40) != 0) {
                                    int dir = -1;
                                    int reach = this.gameData.maps[this.map.mapId].specials[this.priorityQueue[i].index].param;
                                    int specialX = (int)(this.gameData.maps[this.map.mapId].specials[this.priorityQueue[i].index].x * 1.25F);
                                    int specialY = (int)(this.gameData.maps[this.map.mapId].specials[this.priorityQueue[i].index].y * 1.25F);
                                    if(specialY < (int)(this.player.worldY * 20.0F)) {
                                        dir = 3;
                                    }

                                    if(specialY > (int)(this.player.worldY * 20.0F)) {
                                        dir = 0;
                                    }

                                    if(specialX < (int)(this.player.worldX * 20.0F)) {
                                        dir = 2;
                                    }

                                    if(specialX > (int)(this.player.worldX * 20.0F)) {
                                        dir = 1;
                                    }

                                    if(dir == -1) {
                                        dir = this.lastFacing;
                                    }

                                    for(int npc = 0; npc < this.gameData.maps[this.map.mapId].npcCount; ++npc) {
                                        int part = this.puppets[npc].findHitPart(specialX, specialY, dir);
                                        if(part > -1 && (part == 0 || part == 1 || part == 2)) {
                                            this.hasTarget = true;
                                            this.changeFacing(this.puppets[npc].findHitPart(specialX, specialY, this.player.facing));
                                            this.gameData.talkTo(this.gameData.maps[this.map.mapId].npcs[npc], this.player, this.puppets[npc]);
                                            this.lastFacing = this.player.facing;
                                            this.removeQueuedAction(this.priorityQueue[i].index, 3);
                                            return true;
                                        }
                                    }
                                    break;
                                }

                                // Specials without bit 0x400 or 0x800 are used directly.
                                if((flags & 0x0400) == 0 && (flags & 0x0800) == 0) {
                                    this.hasTarget = true;
                                    this.changeFacing(this.gameData.specialPriority(this.gameData.maps[this.map.mapId].specials[this.priorityQueue[i].index], this.player.facing, (int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), 0));
                                    this.gameData.activateSpecial(this.gameData.maps[this.map.mapId].specials[this.priorityQueue[i].index]);
                                    this.lastFacing = this.player.facing;
                                    this.removeQueuedAction(this.priorityQueue[i].index, 3);
                                    return true;
                                }

                                int dir = -1;
                                int specialX = (int)(this.gameData.maps[this.map.mapId].specials[this.priorityQueue[i].index].x * 1.25F);
                                int specialY = (int)(this.gameData.maps[this.map.mapId].specials[this.priorityQueue[i].index].y * 1.25F);
                                if(specialY < (int)(this.player.worldY * 20.0F)) {
                                    dir = 3;
                                }

                                if(specialY > (int)(this.player.worldY * 20.0F)) {
                                    dir = 0;
                                }

                                if(specialX < (int)(this.player.worldX * 20.0F)) {
                                    dir = 2;
                                }

                                if(specialX > (int)(this.player.worldX * 20.0F)) {
                                    dir = 1;
                                }

                                if(dir == -1) {
                                    dir = this.lastFacing;
                                }

                                int npc = 0;
                                while(true) {
                                    if(npc >= this.gameData.maps[this.map.mapId].npcCount) {
                                        npc = -1;
                                        break;
                                    }

                                    int part = this.puppets[npc].findHitPart(specialX, specialY, dir);
                                    if(part > -1 && (part == 0 || part == 1 || part == 2)) {
                                        break;
                                    }

                                    ++npc;
                                }

                                // Other specials hand over to an NPC at their position only after
                                // a locked door was met.
                                if(npc != -1 && lockedDoorFound) {
                                    if((flags & 0x800) != 0) {
                                        this.hasTarget = true;
                                        this.changeFacing(this.puppets[npc].findHitPart(specialX, specialY, this.player.facing));
                                        this.gameData.talkTo(this.gameData.maps[this.map.mapId].npcs[npc], this.player, this.puppets[npc]);
                                    } else {
                                        this.hasTarget = true;
                                        this.changeFacing(this.puppets[npc].findHitPart(specialX, specialY, this.player.facing));
                                        this.gameData.activateSpecial(this.gameData.maps[this.map.mapId].specials[this.priorityQueue[i].index]);
                                    }

                                    this.lastFacing = this.player.facing;
                                    this.removeQueuedAction(this.priorityQueue[i].index, 3);
                                    return true;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } else {
                        // Preview: store the target for drawTargetOverlay and stop at the first
                        // candidate. NPC positions are divided by 1.25 because the overlay
                        // multiplies them back, and a puppet with direction 4 gets the kind 1 icon
                        // height.
                        switch(this.priorityQueue[i].kind) {
                            case 0:
                                this.targetX = this.puppets[this.priorityQueue[i].index].posX / 1.25F;
                                this.targetY = this.puppets[this.priorityQueue[i].index].posY / 1.25F;
                                this.targetKind = 0;
                                if(this.puppets[this.priorityQueue[i].index].direction == 4) {
                                    this.targetKind = 1;
                                }

                                this.hasTarget = true;
                                this.targetStep = this.priorityQueue[i].priority;
                                return true;
                            case 1:
                                this.targetX = this.gameData.maps[this.map.mapId].chests[this.priorityQueue[i].index].x;
                                this.targetY = this.gameData.maps[this.map.mapId].chests[this.priorityQueue[i].index].y;
                                this.targetKind = 1;
                                this.hasTarget = true;
                                this.targetStep = this.priorityQueue[i].priority;
                                return true;
                            case 2: {
                                int keyType = this.gameData.maps[this.map.mapId].doors[this.priorityQueue[i].index].keyType;
                                if((keyType != 0 && keyType != 3 && keyType != 4 && keyType != 5 && keyType != 6 || this.playerData.findItem(49) < 0)
                                        && (keyType != 2 || this.playerData.findItem(50) < 0) && (keyType != 1 || this.playerData.findItem(51) < 0)) {
                                    if(!lockedDoorFound) {
                                        this.targetX = this.gameData.maps[this.map.mapId].doors[this.priorityQueue[i].index].x;
                                        this.targetY = this.gameData.maps[this.map.mapId].doors[this.priorityQueue[i].index].y;
                                        this.targetKind = 1;
                                        this.hasTarget = true;
                                        this.targetStep = this.priorityQueue[i].priority;
                                        lockedDoorFound = true;
                                        lockedDoorIndex = this.priorityQueue[i].index;
                                    }
                                    break;
                                }

                                this.targetX = this.gameData.maps[this.map.mapId].doors[this.priorityQueue[i].index].x;
                                this.targetY = this.gameData.maps[this.map.mapId].doors[this.priorityQueue[i].index].y;
                                this.targetKind = 1;
                                this.hasTarget = true;
                                this.targetStep = this.priorityQueue[i].priority;
                                return true;
                            }
                            case 3: {
                                int flags = this.gameData.maps[this.map.mapId].specials[this.priorityQueue[i].index].flags;
                                // On map 12 special 4 is previewed with flags 68, which has bit
                                // 0x40 set, so it is shown through its NPC.
                                if(APP.getMapView().mapId == 12 && this.priorityQueue[i].index == 4) {
                                    flags = 68;
                                }

                                if((flags & 0x40) != 0) {
                                    int dir = -1;
                                    int reach = this.gameData.maps[this.map.mapId].specials[this.priorityQueue[i].index].param;
                                    int specialX = (int)(this.gameData.maps[this.map.mapId].specials[this.priorityQueue[i].index].x * 1.25F);
                                    int specialY = (int)(this.gameData.maps[this.map.mapId].specials[this.priorityQueue[i].index].y * 1.25F);
                                    if(specialY < (int)(this.player.worldY * 20.0F)) {
                                        dir = 3;
                                    }

                                    if(specialY > (int)(this.player.worldY * 20.0F)) {
                                        dir = 0;
                                    }

                                    if(specialX < (int)(this.player.worldX * 20.0F)) {
                                        dir = 2;
                                    }

                                    if(specialX > (int)(this.player.worldX * 20.0F)) {
                                        dir = 1;
                                    }

                                    if(dir == -1) {
                                        dir = this.lastFacing;
                                    }

                                    for(int npc = 0; npc < this.gameData.maps[this.map.mapId].npcCount; ++npc) {
                                        int part = this.puppets[npc].findHitPart(specialX, specialY, dir);
                                        if(part > -1 && (part == 0 || part == 1 || part == 2)) {
                                            this.targetX = this.puppets[npc].posX / 1.25F;
                                            this.targetY = this.puppets[npc].posY / 1.25F;
                                            this.targetKind = 0;
                                            if(this.puppets[npc].direction == 4) {
                                                this.targetKind = 1;
                                            }

                                            this.hasTarget = true;
                                            this.targetStep = part;
                                            return true;
                                        }
                                    }
                                    break;
                                }

                                // Icon height for a plain special: kind 3 by default, 1 with bit
                                // 0x20, and 0 with bit 0x10, which wins when both are set.
                                if((flags & 0x0400) == 0 && (flags & 0x0800) == 0) {
                                    this.targetX = this.gameData.maps[this.map.mapId].specials[this.priorityQueue[i].index].x;
                                    this.targetY = this.gameData.maps[this.map.mapId].specials[this.priorityQueue[i].index].y;
                                    this.targetKind = 3;
                                    if((flags & 0x20) != 0) {
                                        this.targetKind = 1;
                                    }

                                    if((flags & 0x10) != 0) {
                                        this.targetKind = 0;
                                    }

                                    this.hasTarget = true;
                                    this.targetStep = this.priorityQueue[i].priority;
                                    return true;
                                }

                                int part = -1;
                                int dir = -1;
                                int specialX = (int)(this.gameData.maps[this.map.mapId].specials[this.priorityQueue[i].index].x * 1.25F);
                                int specialY = (int)(this.gameData.maps[this.map.mapId].specials[this.priorityQueue[i].index].y * 1.25F);
                                if(specialY < (int)(this.player.worldY * 20.0F)) {
                                    dir = 3;
                                }

                                if(specialY > (int)(this.player.worldY * 20.0F)) {
                                    dir = 0;
                                }

                                if(specialX < (int)(this.player.worldX * 20.0F)) {
                                    dir = 2;
                                }

                                if(specialX > (int)(this.player.worldX * 20.0F)) {
                                    dir = 1;
                                }

                                if(dir == -1) {
                                    dir = this.lastFacing;
                                }

                                int npc = 0;
                                while(true) {
                                    if(npc >= this.gameData.maps[this.map.mapId].npcCount) {
                                        npc = -1;
                                        break;
                                    }

                                    part = this.puppets[npc].findHitPart(specialX, specialY, dir);
                                    if(part > -1 && (part == 0 || part == 1 || part == 2)) {
                                        break;
                                    }

                                    ++npc;
                                }

                                if(npc != -1 && lockedDoorFound) {
                                    this.targetX = this.puppets[npc].posX / 1.25F;
                                    this.targetY = this.puppets[npc].posY / 1.25F;
                                    this.targetKind = 0;
                                    this.hasTarget = true;
                                    this.targetStep = part;
                                    return true;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }

            // A door without its item is left over: message 76 when any of items 49..51 is held,
            // else 75, after turning toward the door. Preview still returns true, so the key view
            // highlights.
            if(lockedDoorFound) {
                int messageIndex = 75;
                if(this.playerData.findItem(49) >= 0 || this.playerData.findItem(50) >= 0 || this.playerData.findItem(51) >= 0) {
                    messageIndex = 76;
                }

                if(!previewOnly) {
                    this.changeFacing(this.gameData.doorPriority(this.gameData.maps[this.map.mapId].doors[lockedDoorIndex], (int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), this.player.facing));
                    this.message.showText(15, this.gameData.messages[messageIndex]);
                    this.message.addText("[buf:15][wait:500][key]");
                    this.lastFacing = this.player.facing;
                    this.removeQueuedAction(lockedDoorIndex, 2);
                }

                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    public void onStageStart(int stage) {
    }

    /**
     * Whether the special at index on the current map shows its marker. Only maps 0, 16, 24, 37
     * and 67 can answer yes, each from progress flags or the special's used flag indexed by its
     * param; map 24 also needs coveredTiles[22][10] false. Every other case returns false.
     */
    public boolean isTileAvailable(int index) {
        boolean available = true;
        int mapId = this.map.mapId;
        switch(mapId) {
            case 0:
                if(index == 0 ? !APP.getGameData().flags[27] && APP.getGameData().flags[52] : !APP.getGameData().specialUsed[APP.getGameData().maps[mapId].specials[index].param]) {
                    return available;
                }
                break;
            case 16:
                if(!APP.getGameData().flags[33] && APP.getGameData().flags[22]) {
                    return available;
                }
                break;
            case 24:
                if(APP.getGameData().flags[79] && !APP.getGameData().flags[26]) {
                    if(this.map.coveredTiles[22][10]) {
                        available = false;
                    }
                    return available;
                }
                break;
            case 37:
                if(!APP.getGameData().flags[30]) {
                    return available;
                }
                break;
            case 67:
                if(!APP.getGameData().specialUsed[APP.getGameData().maps[mapId].specials[index].param]) {
                    return available;
                }
                break;
            default:
                break;
        }

        return false;
    }

    // ---- frame lifecycle, called by GameLoop

    public float viewWidth;
    public float viewHeight;

    /**
     * Hands the panel to the base class; handleInput and getTouchPanel read it as touchPanel.
     */
    public void setTouchController(SLTouchPanel panel) {
        setTouchPanel(panel);
    }

    /**
     * Only stores the view size.
     */
    public void setScreenSize(float width, float height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /** The root view and its three layers are switched on: they draw and take touches. */
    public void setView(SLView view) {
        setRootView(view);
        view.enable();
        for(SLView layer : view.getSubviews()) {
            layer.enable();
        }
    }

    public void setFpsCounter(SLFps fps) {
        setFps(fps);
    }

    /**
     * Runs onStart, which defers to the base class.
     */
    public void start() {
        onStart();
    }

    /** Hands the frame's touches to the view tree before the scene runs. */
    public void preUpdate() {
        bindTouchPanel();
    }

    /**
     * Runs the scene update through Dq2.updateScene with the instance set by init, so init must
     * run first.
     */
    public void update() {
        Dq2.updateScene(this.dq2);
    }

    /** Runs the view tree's update pass and rebuilds the moved views after the scene ran. */
    public void postUpdate() {
        runRoot();
        stopRoot();
    }

    /** Layer 0 holds the title, field or ending; layers 1 and 2 draw nothing of their own. */
    public void draw3D(int layer) {
        onSelect(layer);
    }

    /** The scenes paint their own backdrop in the 3D layers. */
    public void drawBackground() {
    }

    /**
     * Routes the canvas text pass to onDraw, which draws the debug panels.
     */
    public void drawText(SLCanvas canvas) {
        onDraw(canvas);
    }

    /**
     * Releases everything through reset.
     */
    public void release() {
        reset();
    }

    /** After a suspend the field is drawn again and its music restarts. */
    public void resume() {
        this.needsRedraw = true;
        if(APP.getScene().sceneState == 2) {
            refreshMusic();
        }
    }

    /**
     * One reusable text slot; used marks it taken until clearDrawTexts frees it.
     */
    class DrawText {
        public String text;
        public SLVec2 position;
        public int color;
        public boolean used;

        public DrawText(String text, SLVec2 position, int color, boolean used) {
            this.text = text;
            this.position = position;
            this.color = color;
            this.used = used;
        }
    }

    /**
     * One queued sprite: bitmap, destination position, source rectangle, mirror flag, overlay flag
     * for event ordering, and order for ties at the same position.
     */
    static class DrawData {
        public SLBitmap bitmap;
        public float x;
        public float y;
        public float srcX;
        public float srcY;
        public float width;
        public float height;
        public boolean flipped;
        public boolean overlay;
        public int order;

        DrawData() {
        }
    }

    /**
     * One entry of the priorityQueue array rather than a queue: index is the object's slot in its
     * map list, kind is 0 for an NPC, 1 chest, 2 door and 3 special, and priority -1 marks an
     * empty entry.
     */
    class PriorityQueue {
        public int index;
        public int priority;
        public int kind;

        public PriorityQueue(int index, int priority, int kind) {
            this.index = index;
            this.priority = priority;
            this.kind = kind;
        }
    }
}
