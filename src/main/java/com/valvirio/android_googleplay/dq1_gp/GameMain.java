/*
 * Runs the field scene of the game: it loads pad, menu and light-radius images, wires one shared
 * set of game objects into the Dq1 instance, and drives each frame. updateGame clears the draw
 * queue, reads touch input in handleTouchInput, advances the world in updateGameLoop and sorts the
 * sprites queued with queueDraw. onSelect then renders the title, field or ending layer. Talking,
 * chests, doors and events go through direct hit tests in checkCollision and handleCollision, or,
 * when priorityTalk is on, through the ten-slot actionQueue filled by enqueueAction and consumed
 * by executeQueuedAction. Setup order matters: initGame builds the objects that attachGame hands
 * out, and loadSaveData needs both before the first frame.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

import java.util.Locale;

/**
 * Scene controller that owns the map, player, puppets, menus and battle objects for one game
 * session; most game classes reach these same instances through the aliases attachGame stores on
 * the Dq1 object.
 */
class GameMain extends SLGameCtrl {
   public GameData gameData;
   public PlayerData playerData;
   public Command command;
   public CKeyView keyView;
   public CUIView menuView;
   public Message message;
   public Event event;
   public CCtrlView arrowButton;
   public SLImage imgArrowIcon;
   public SLImageView arrowIconView;
   public CCtrlView mapIconView;
   public SLImage imgMapIcon;
   public CUIImageView mapIcon;
   /**
    * Number of valid entries in drawQueue this frame; queueDraw writes at this index and
    * clearDrawQueue sets it back to 0 at the start of every updateGame.
    */
   public int queueSize;
   public SLImage imgCommandIcon;
   public SLImageView commandIconView;
   public CCtrlView subCtrlView;
   public boolean touchStarted;
   public int keyFlags;
   public Dq1 mainGame;
   public boolean inputLocked;
   public SLImage imgWindowFrame;
   public SLImage imgArrow;
   public SLImage imgButton;
   public FinishDialog exitDialog;
   public boolean touchActive;
   public boolean puppetsLoaded;
   public int frameCounter;
   public boolean needsRedraw;
   public boolean mapInitDone;
   public Battle battle;
   public boolean pendingAction;
   public Shop shop;
   public boolean longIdle;
   public boolean initialized;
   public int savedIndex;
   public int savedSubIndex;
   public float frameDelta;
   /**
    * Encounter chance out of 256 left by the last rollEncounter call; drawCanvas shows it together
    * with encounterRoll in the encounter debug overlay.
    */
   public int encounterRate;
   public int encounterRoll;
   /**
    * Last direction bits read from keyView each frame; handleTouchInput tests its low four bits to
    * tell a held drag from a tap.
    */
   public int padState;
   public int keyTriggerFlags;
   public Map map;
   public Player player;
   public Mask mask;
   /**
    * Puppet slots for the current map; only the first puppetCount of the map are set up, and
    * puppetActive says which slots hold a loaded puppet.
    */
   public Puppet[] puppets = new Puppet[32];
   public Button[] buttons = new Button[1];
   public Debug debug = new Debug();
   /**
    * Fixed pool of 33 reusable draw entries, so no more than 33 sprites can be queued between two
    * clearDrawQueue calls.
    */
   public GameMain.DrawData[] drawQueue = new GameMain.DrawData[33];
   public SLImage[] imgPad = new SLImage[9];
   /**
    * Light-radius overlays for dark maps: index 0 is used for radius 0, indices 1 to 4 for radius
    * 1 and 5 to 8 for radius 2 in drawScreenFade.
    */
   public SLImage[] imgFrame = new SLImage[9];
   public boolean[] puppetActive = new boolean[32];
   public SLImage[] imgIcon = new SLImage[4];
   /**
    * Target position for the talk icon in unscaled map units; drawPathOverlay multiplies it by
    * 1.25 to reach screen coordinates.
    */
   private float scrollX = 0.0F;
   private float scrollY = 0.0F;
   /**
    * Set by executeQueuedAction when a queue entry was found, cleared by enqueueAction and
    * resetQueues; drawPathOverlay draws only while it is true.
    */
   private boolean pathValid = false;
   /**
    * Icon placement chosen in preview: 0 raises the icon 32 units above the target, 1 raises it
    * 20, 2 raises it 3, and 3 puts it over the player instead.
    */
   int pathMode = 0;
   /**
    * Priority of the previewed entry; 0 draws the icon over the player and, with showTalkRange,
    * marks the player's own tile in red.
    */
   private float pathValue = -1.0F;
   /**
    * Facing and step count seen by the last enqueueAction call; if either differs on the next
    * call, the queue is cleared and scoring starts again from phase 1.
    */
   public int lastDirection = -1;
   public int lastStepCount = -1;
   /**
    * pathPhase is the insert mode passed to queueInsert (1 sorts by priority on the first scoring
    * pass, 2 appends afterwards); pathSubPhase 0 means chests still need to be scored in this
    * phase.
    */
   public int pathPhase = 0;
   public int pathSubPhase = 0;
   /**
    * Ten action candidates kept contiguous from slot 0, with empty slots (all fields -1) only at
    * the end; queueInsert and queueRemove preserve this.
    */
   public GameMain.PriorityQueue[] actionQueue = new GameMain.PriorityQueue[10];
   public SLVec2 touchPos = new SLVec2();
   public SLVec2 padPos;
   public int waitCounter;
   public boolean touching;
   public boolean pendingTouch;
   public boolean actionRequested;
   public boolean eventTriggered;
   /**
    * Frame countdowns for the white flash and the red damage tint drawn in onSelect; each one
    * decrements once per updateGameLoop and forces a redraw while above 0.
    */
   public int flashTimer;
   public int damageTimer;
   public int stepCounterTicks;
   /**
    * Frames spent with no event, message, shop or battle running, capped at 1000; reaching 40 sets
    * longIdle.
    */
   public int idleCounter;
   /**
    * Swamp steps counted in the alternating mode of updateStepEffects, where every second step is
    * free.
    */
   public int swampStepCount;
   /**
    * Message-update budget: updateGameLoop adds 4 per frame outside battle and runs one message
    * update per whole unit, so the message window advances four times per frame.
    */
   public float actionTimer;
   /**
    * Guards initialize so its images load once; releaseGame clears it so the next loadSaveData
    * loads them again.
    */
   private boolean resourcesLoaded;
   private SLImage imgExcla;

   /**
    * Allocates every DrawData up front so queueDraw only overwrites fields; puppets, map and the
    * other game objects are created later in initGame.
    */
   public GameMain() {
      this.touchPos.x = 0.0F;
      this.touchPos.y = 0.0F;
      this.padPos = new SLVec2();
      this.padPos.x = 0.0F;
      this.padPos.y = 0.0F;
      this.waitCounter = 0;
      this.touching = false;
      this.pendingTouch = false;
      this.actionRequested = false;
      this.eventTriggered = false;
      this.flashTimer = 0;
      this.damageTimer = 0;
      this.stepCounterTicks = 0;
      this.idleCounter = 0;
      this.swampStepCount = 0;
      this.actionTimer = 0.0F;

      for(int i = 0; i < 33; ++i) {
         this.drawQueue[i] = new GameMain.DrawData();
      }

      this.resourcesLoaded = false;
      this.imgExcla = null;
   }

   /**
    * Loads the command icon, the three pad images, the key pad and menu views, and the nine
    * light-radius frames; called from loadSaveData before those views are placed.
    */
   private void initialize() {
      String[] padFiles = new String[]{
         "pad_bass.png",
         "padArrow.png",
         "pad_base_center.png"};
      // Loading happens only on the first call after construction or releaseGame, so a repeated
      // loadSaveData does not create the views twice.
      if(!this.resourcesLoaded) {
         this.resourcesLoaded = true;
         this.imgMapIcon = SLImage.loadWithFlags(APP.getResData().loadBitmap("DQ1_mapicon.png"), 4);
         this.imgCommandIcon = SLImage.loadWithFlags(APP.getResData().loadBitmap("command_icon.png"), 4);
         this.commandIconView = new SLImageView();
         this.commandIconView.setImage(this.imgCommandIcon);
         this.commandIconView.setScale(0.7F, 0.7F);

         for(int i = 0; i < 3; ++i) {
            // Only imgPad[0..2] are filled from padFiles; the remaining slots of the nine-element
            // array stay null when passed to CKeyView.
            this.imgPad[i] = SLImage.loadWithFlags(APP.getResData().loadBitmap(padFiles[i]), 4);
         }

         // keyView has to be built after imgPad is filled, because the constructor receives the
         // array and the touch panel.
         this.keyView = new CKeyView(this.imgPad, this.touchPanel);
         this.menuView = new CUIView();
         this.menuView.addChild(this.commandIconView);
         this.imgFrame[0] = SLImage.loadWithFlags(APP.getResData().loadBitmap("lemira_0.png"), 4);
         this.imgFrame[1] = SLImage.loadWithFlags(APP.getResData().loadBitmap("lemira_1_0.png"), 4);
         this.imgFrame[2] = SLImage.loadWithFlags(APP.getResData().loadBitmap("lemira_1_1.png"), 4);
         this.imgFrame[3] = SLImage.loadWithFlags(APP.getResData().loadBitmap("lemira_1_2.png"), 4);
         this.imgFrame[4] = SLImage.loadWithFlags(APP.getResData().loadBitmap("lemira_1_3.png"), 4);
         this.imgFrame[5] = SLImage.loadWithFlags(APP.getResData().loadBitmap("lemira_2_0.png"), 4);
         this.imgFrame[6] = SLImage.loadWithFlags(APP.getResData().loadBitmap("lemira_2_1.png"), 4);
         this.imgFrame[7] = SLImage.loadWithFlags(APP.getResData().loadBitmap("lemira_2_2.png"), 4);
         this.imgFrame[8] = SLImage.loadWithFlags(APP.getResData().loadBitmap("lemira_2_3.png"), 4);

         for(int i = 0; i < 9; ++i) {
            this.imgFrame[i].setSmooth(true);
         }
      }
   }

   /* The names the map calls these under. */
   public void beginMapChange() {
      // Releases the image of every active puppet so the next map starts with empty slots that
      // loadPuppets can fill.
      this.releasePuppets();
   }

   public void resetNpcs() {
      this.loadPuppets();
   }

   public void resetObjects() {
      this.resetQueues();
   }

   public void onMapLoaded() {
      this.tryLoadCurrentMap();
   }

   public void drawImage(SLBitmap bitmap, float x, float y, float srcX, float srcY, float width, float height, int index) {
      this.queueDraw(bitmap, x, y, srcX, srcY, width, height, index);
   }

   /**
    * Like playMapBgm, this only reaches loadMapIfNeeded, which plays the map's music and loads
    * nothing else.
    */
   public void restoreScene(boolean force, boolean restart) {
      this.loadMapIfNeeded(force, restart);
   }

   public void updateKeyCount() {
      this.clampPlayerState();
   }

   public void setPadMode(int part) {
      this.setMenuLayout(part);
   }

   public void refreshItems() {
      // Makes the next updateGameLoop run its refresh block even if a message, battle, command or
      // shop is active.
      this.needsRedraw = true;
   }

   public void playMapBgm(boolean force, boolean restart) {
      this.loadMapIfNeeded(force, restart);
   }

   public void handleBack() {
      this.showFinishDialog();
   }

   /**
    * Replaces every slot with a fresh empty entry rather than clearing fields, so references
    * handed out earlier are not changed.
    */
   public void resetQueues() {
      for(int i = 0; i < this.actionQueue.length; ++i) {
         this.actionQueue[i] = new GameMain.PriorityQueue(-1, -1, -1);
      }

      this.pathValid = false;
   }

   /**
    * Draws the talk target marker chosen by executeQueuedAction in preview mode; it shows only
    * with priorityTalk on, no event running and pathValid set.
    */
   public void drawPathOverlay() {
      if(APP.getVariable().priorityTalk && !APP.getEvent().running && this.pathValid) {
         float markerX = this.map.camX + this.scrollX * 1.25F;
         float markerY = this.map.camY + this.scrollY * 1.25F;
         // Debug view: a blue square on the target, then small squares at each check offset for
         // the current facing; index 0 of directionChecks is skipped, the chosen index is red,
         // indices 1 and 2 are white and later ones black.
         if(APP.getVariable().showTalkRange) {
            SLRender3D.fillRectWithColor(markerX, markerY, 20.0F, 20.0F, SLColor.packRgba(0, 0, 255, 110));
            if(this.pathValue == 0.0F) {
               SLRender3D.fillRectWithColor(this.map.camX + this.player.worldX * 20.0F, this.map.camY + this.player.worldY * 20.0F, 20.0F, 20.0F, SLColor.packRgba(255, 0, 0, 110));
            }

            for(int i = 1; i < GameData.directionChecks[this.player.direction].length; ++i) {
               float checkX = this.map.camX + GameData.checkOffsets[GameData.directionChecks[this.player.direction][i]][0] + this.player.worldX * 20.0F;
               float checkY = this.map.camY + GameData.checkOffsets[GameData.directionChecks[this.player.direction][i]][1] + this.player.worldY * 20.0F;
               if(this.pathValue == i) {
                  SLRender3D.fillRectWithColor(checkX, checkY, 10.0F, 10.0F, SLColor.packRgba(255, 0, 0, 110));
               }
               else if(i <= 2) {
                  SLRender3D.fillRectWithColor(checkX, checkY, 10.0F, 10.0F, SLColor.packRgba(255, 255, 255, 110));
               }
               else {
                  SLRender3D.fillRectWithColor(checkX, checkY, 10.0F, 10.0F, SLColor.packRgba(0, 0, 0, 110));
               }
            }
         }

         float iconX;
         float iconY;
         // When the previewed priority is 0 or the target is a plain event (pathMode 3), the icon
         // sits over the player; otherwise it sits above the target at the height pathMode picks.
         if(this.pathValue != 0.0F && this.pathMode != 3) {
            iconX = this.map.camX + this.scrollX * 1.25F;
            iconY = this.map.camY + this.scrollY * 1.25F;
            if(this.pathMode == 0) {
               iconY -= 32.0F;
            }

            if(this.pathMode == 1) {
               iconY -= 20.0F;
            }

            if(this.pathMode == 2) {
               iconY -= 3.0F;
            }
         }
         else {
            iconX = this.player.posX + 3.0F;
            iconY = this.player.posY - 13.0F;
         }

         // The map's sprite frame selects a 16 by 18 cell of the exclamation sheet, so frame 2
         // reads from source x 32.
         int frame = this.map.spriteFrame;
         SLRender3D.drawBitmapRect(this.imgExcla, iconX + 2.0F, iconY, (float)(frame * 16), 0.0F, 16.0F, 18.0F);
      }
   }

   /**
    * Keeps keyCount in 0..6 and forces it to 0 when item 22 is not held; for example a count of 9
    * becomes 6, and then 0 if item 22 is missing.
    */
   public void clampPlayerState() {
      if(this.playerData.keyCount >= 7) {
         this.playerData.keyCount = 6;
      }

      if(this.playerData.keyCount < 0) {
         this.playerData.keyCount = 0;
      }

      if(this.playerData.keyCount > 0 && !this.playerData.hasItem(22)) {
         this.playerData.keyCount = 0;
      }
   }

   public SLTouchPanel getTouchPanel() {
      return this.touchPanel;
   }

   @Override
   public int getMode() {
      APP.setScene(APP.getNextScene());
      return 0;
   }

   public void tryLoadCurrentMap() {
      this.loadMapIfNeeded(false, false);
   }

   /**
    * Rolls a random battle for one completed step and returns a monster index, or -1 for none; it
    * also leaves encounterRate and encounterRoll for the debug overlay. Steps come from animTimer2
    * and are capped at 250.
    */
   public int rollEncounter(Player target) {
      int steps = 250;
      int monster = -1;
      if(!APP.getVariable().noEncounter) {
         if(APP.getVariable().hardMode) {
            int doubledSteps = target.animTimer2 * 2;
         }
         else {
            int plainSteps = target.animTimer2;
         }

         int stepCount = target.animTimer2;
         if(stepCount <= 250) {
            steps = stepCount;
         }

         // No battle on the first step after a reset (steps 0) or while flags[1] is set; on the
         // field, tiles whose low four attribute bits are 0 or above 6 never produce battles.
         if(steps != 0 && !this.gameData.flags[1]) {
            if(this.map.mapId == 0) {
               int tileX = (int)target.worldX;
               int tileY = (int)target.worldY;
               int terrain = this.map.getTileAttr(tileX, tileY) & 0xf;
               if(terrain == 0 || terrain > 6) {
                  return monster;
               }

               this.encounterRate = GameData.terrainRates[terrain];
            }
            else {
               this.encounterRate = GameData.terrainRates[0];
            }

            // interval is taken from the terrain rate before any scaling, so the terrainRates
            // entries used here must be non-zero; for example a rate of 32 gives an interval of 8.
            int interval = 256 / this.encounterRate;
            int zone = this.getEncounterGroup();
            if(zone >= 0) {
               if(zone == 0) {
                  this.encounterRate /= 2;
               }

               // Scaling applies off the field, when no repel or ward steps remain, or when the
               // zone's level is at least the player's level; otherwise the roll is skipped and -1
               // is returned.
               if(this.map.mapId != 0 || this.playerData.repelSteps == 0 && this.playerData.wardSteps == 0 || GameData.zoneLevels[zone] >= this.playerData.level) {
                  // The first steps after a reset are damped: up to 4 steps divide the rate by 8,
                  // up to 8 by 4, up to 12 by 2, with integer division so small rates can reach 0.
                  if(steps <= 4) {
                     this.encounterRate /= 8;
                  }
                  else if(steps <= 8) {
                     this.encounterRate /= 4;
                  }
                  else if(steps <= 12) {
                     this.encounterRate /= 2;
                  }

                  // Long walks raise the rate against interval: with rate 32, interval 8 and 20
                  // steps, 20 is above 16 but not above 24, so the rate doubles to 64.
                  if(steps > interval * 3) {
                     this.encounterRate *= 4;
                  }
                  else if(steps > interval * 2) {
                     this.encounterRate *= 2;
                  }
                  else if(steps > interval) {
                     this.encounterRate = this.encounterRate * 3 / 2;
                  }
                  else {
                     this.encounterRate = this.encounterRate * 3 / 4;
                  }

                  // The roll is 0..255; a battle starts when the rate is above it, so a rate of 64
                  // succeeds for rolls 0 to 63, 64 chances in 256.
                  this.encounterRoll = GameSys.nextRandom(this.mainGame) & 0xff;
                  if(this.encounterRate > this.encounterRoll) {
                     // One of the zone's five monster slots is picked, and the table value is
                     // stored one higher than the battle index, hence the minus 1.
                     monster = GameData.zoneMonsters[zone][GameSys.nextRandom(this.mainGame) % 5] - 1;
                  }
               }
            }
         }
      }

      return monster;
   }

   /**
    * Records one sprite for this frame at slot queueSize; there is no bounds check, so callers
    * must stay within the 33 entries.
    */
   public void queueDraw(SLBitmap bitmap, float x, float y, float srcX, float srcY, float width, float height, int index) {
      this.drawQueue[this.queueSize].imageId = bitmap;
      this.drawQueue[this.queueSize].originX = x;
      this.drawQueue[this.queueSize].originY = y;
      this.drawQueue[this.queueSize].oX = srcX;
      this.drawQueue[this.queueSize].oY = srcY;
      this.drawQueue[this.queueSize].oW = width;
      this.drawQueue[this.queueSize].oH = height;
      this.drawQueue[this.queueSize].queueIndex = index;
      ++this.queueSize;
   }

   @Override
   public void drawCanvas(SLCanvas canvas) {
      if(APP.getSceneId() == 2 && this.map.cameraCentered) {
         if(APP.getVariable().showEncounterDebug) {
            SLDraw.setColor(255, 255, 255);
            String randomText = String.format("\u4e71\u6570 : %d", Integer.valueOf(this.encounterRoll));
            // The terrain label uses the raw tile attribute from tileX/16 and tileY/16, showing
            // the rate only for values 0 to 6.
            int terrain = this.map.getTileAttr(this.player.tileX / 16, this.player.tileY / 16);
            String terrainText = terrain >= 0 && terrain <= 6 ? String.format("\u5730\u5f62 : %d", Integer.valueOf(GameData.terrainRates[terrain]))
                  : String.format("\u5730\u5f62 : --");
            String stepText = String.format("\u6b69\u6570 : %d", Integer.valueOf(this.player.animTimer2));
            int zone = this.getEncounterGroup();
            String levelText = zone >= 0
                  ? String.format("\u30bf\u30a4\u30eb\u30ec\u30d9\u30eb : %d", Integer.valueOf(GameData.zoneLevels[zone]))
                  : String.format("\u30bf\u30a4\u30eb\u30ec\u30d9\u30eb : --");
            String rateText = String.format("\u30a8\u30f3\u30ab\u30a6\u30f3\u30c8\u7387 : %d/256", Integer.valueOf(this.encounterRate));
            SLDraw.drawString(canvas, randomText, 120, 0);
            SLDraw.drawString(canvas, terrainText, 120, 20);
            SLDraw.drawString(canvas, stepText, 120, 40);
            SLDraw.drawString(canvas, levelText, 120, 60);
            SLDraw.drawString(canvas, rateText, 120, 80);
         }

         if(APP.getVariable().debugFlags[0]) {
            SLDraw.setTextSize(12.0F);
            int lineY = 120;

            // Lists the action queue 13 pixels per line from y 120; slot 0 is highlighted because
            // executeQueuedAction acts on the first filled entry and entries are kept from slot 0
            // onward.
            for(int i = 0; i < this.actionQueue.length; ++i) {
               if(this.actionQueue[i].priority == -1) {
                  SLDraw.setColor(255, 255, 255);
                  SLDraw.drawString(canvas, "--", 10, lineY);
                  lineY += 13;
               }
               else {
                  String text = "";
                  // Type codes follow enqueueAction: 0 puppet, 1 chest, 2 door, 3 event.
                  if(this.actionQueue[i].type == 0) {
                     text = text + "NPC";
                  }

                  if(this.actionQueue[i].type == 1) {
                     text = text + "\u5b9d\u7bb1";
                  }

                  if(this.actionQueue[i].type == 2) {
                     text = text + "\u6249";
                  }

                  if(this.actionQueue[i].type == 3) {
                     text = text + "\u7279\u6b8a";
                  }

                  String indexText = text + ":[num" + this.actionQueue[i].index + "]";
                  String entryText = indexText + ":[priority" + this.actionQueue[i].priority + "]";
                  if(i == 0) {
                     entryText = entryText + "<< \u9078\u629e\u4e2d";
                     SLDraw.setColor(250, 250, 0);
                  }
                  else {
                     SLDraw.setColor(255, 255, 255);
                  }

                  SLDraw.drawString(canvas, entryText, 10, lineY);
                  lineY += 13;
               }
            }

            SLDraw.setColor(255, 255, 255);
            SLDraw.drawString(canvas, "prinitflg:" + this.pathPhase, 10, lineY);
            lineY += 13;
            SLDraw.drawString(canvas, "mbMove:" + this.map.walking, 10, lineY);
            lineY += 13;
            SLDraw.drawString(canvas, "X:" + (int)(this.player.worldX * 20.0F), 10, lineY);
            lineY += 13;
            SLDraw.drawString(canvas, "Y:" + (int)(this.player.worldY * 20.0F), 10, lineY);
            SLDraw.setTextSize(14.0F);
         }

         if(APP.getVariable().debugFlags[1]) {
            SLDraw.setTextSize(12.0F);
            SLDraw.setColor(255, 255, 255);
            int lineY = 120;

            // Item slots go in one column at x 10; bag items follow in columns 30 pixels apart
            // starting at x 50.
            for(int i = 0; i < this.mainGame.playerData.items.length; ++i) {
               if(this.mainGame.playerData.items[i] == 0) {
                  SLDraw.drawString(canvas, "--", 10, lineY);
                  lineY += 13;
               }
               else {
                  SLDraw.drawString(canvas, "" + this.mainGame.playerData.items[i], 10, lineY);
                  lineY += 13;
               }
            }

            SLDraw.setColor(255, 255, 0);
            int columnY = 120;
            int columnX = 50;

            for(int i = 0; i < this.mainGame.playerData.bagItems.length; ++i) {
               if(this.mainGame.playerData.bagItems[i] == 0) {
                  SLDraw.drawString(canvas, "--", columnX, columnY);
                  columnY += 13;
               }
               else {
                  SLDraw.drawString(canvas, "" + this.mainGame.playerData.bagItems[i], columnX, columnY);
                  columnY += 13;
               }

               // ten entries per column
               if((i + 1) % 10 == 0) {
                  columnX += 30;
                  columnY = 120;
               }
            }

            SLDraw.setTextSize(14.0F);
         }

         if(APP.getVariable().debugFlags[2]) {
            SLDraw.setColor(255, 255, 255);
            SLDraw.drawString(canvas, "X" + APP.getPlayer().tileX * 1.25, 10, 120);
            SLDraw.drawString(canvas, "Y" + APP.getPlayer().tileY * 1.25, 10, 138);
            SLDraw.drawString(canvas, "X" + APP.getPlayer().posX, 10, 174);
            SLDraw.drawString(canvas, "Y" + APP.getPlayer().posY, 10, 192);

            // Loops over all 32 puppet slots, which relies on initGame having created every slot;
            // a puppet with flag 0x10 is skipped, otherwise a red box is drawn at its pixel
            // position and a blue one on its tile grid.
            for(int i = 0; i < 32; ++i) {
               if((this.puppets[i].flags & 0x10) == 0) {
                  int gridX = (int)(this.map.camX + this.puppets[i].tileX * 20.0F);
                  int gridY = (int)(this.map.camY + this.puppets[i].tileY * 20.0F);
                  SLRender3D.fillRectWithColor((int)this.map.camX + this.puppets[i].posX, (int)this.map.camY + this.puppets[i].posY, 20.0F, 20.0F, SLColor.packRgba(255, 0, 0, 110));
                  SLRender3D.fillRectWithColor(gridX, gridY, 20.0F, 20.0F, SLColor.packRgba(0, 0, 255, 110));
               }
            }

            SLRender3D.fillRectWithColor((int)(this.map.camX + APP.getPlayer().tileX * 1.25F), (int)(this.map.camY + APP.getPlayer().tileY * 1.25F), 20.0F, 20.0F,
                  SLColor.packRgba(0, 0, 255, 110));
            SLRender3D.fillRectWithColor((int)(this.map.camX + APP.getPlayer().posX), (int)(this.map.camY + APP.getPlayer().posY), 20.0F, 20.0F, SLColor.packRgba(255, 0, 0, 110));
            // Event positions are stored in units that 1.25 scales to screen units, the same
            // factor drawEventMarkers uses.
            if(this.map.mapId > 0) {
               for(int i = 0; i < this.gameData.maps[this.map.mapId].eventCount; ++i) {
                  SLRender3D.fillRectWithColor((int)(this.map.camX + this.gameData.maps[this.map.mapId].events[i].x * 1.25F), (int)(this.map.camY + this.gameData.maps[this.map.mapId].events[i].y * 1.25F),
                        20.0F, 20.0F, SLColor.packRgba(0, 255, 0, 110));
               }
            }
         }
      }
   }

   /**
    * Null-tolerant release helper, so releaseGame can run on fields that were never created.
    */
   protected void releaseObject(SLObject object) {
      if(object != null) {
         SLFunc.release(object);
      }
   }

   /**
    * Removes the first entry with this type and index by shifting the later entries down one slot
    * and putting a fresh empty entry at the end, for example [A,B,C,-] becomes [A,C,-,-]; returns
    * false when nothing matches.
    */
   public boolean queueRemove(int index, int type) {
      boolean removed = false;

      for(int i = 0; i < this.actionQueue.length; ++i) {
         if(this.actionQueue[i].type == type && this.actionQueue[i].index == index) {
            for(int j = i; j < this.actionQueue.length; ++j) {
               if(this.actionQueue.length - 1 == j) {
                  this.actionQueue[j] = new GameMain.PriorityQueue(-1, -1, -1);
                  break;
               }

               this.actionQueue[j] = this.actionQueue[j + 1];
            }

            return true;
         }
      }

      return removed;
   }

   /**
    * Adds a candidate unless the same type and index are already queued, in which case the
    * existing priority stays and false is returned; insertMode decides where the new entry goes.
    */
   public boolean queueInsert(int index, int priority, int type, int insertMode) {
      boolean inserted = false;

      for(int i = 0; i < this.actionQueue.length; ++i) {
         if(this.actionQueue[i].type == type && this.actionQueue[i].index == index) {
            return inserted;
         }
      }

      for(int i = 0; i < this.actionQueue.length; ++i) {
         // An empty slot is reached only after every filled slot was passed, so in mode 2 (or any
         // mode whose test never matches) the entry is appended at the end.
         if(this.actionQueue[i].priority == -1) {
            this.actionQueue[i].index = index;
            this.actionQueue[i].priority = priority;
            this.actionQueue[i].type = type;
            return true;
         }

         // Mode 1 keeps ascending priority order: the entry goes before the first strictly larger
         // priority and the rest shift right, dropping the last slot; inserting 3 into [2,5,-]
         // gives [2,3,5], and equal priorities go after existing ones.
         if(insertMode == 1 && priority < this.actionQueue[i].priority) {
            for(int j = this.actionQueue.length - 1; j >= 0; --j) {
               if(j == i) {
                  this.actionQueue[j] = new GameMain.PriorityQueue(index, priority, type);
                  break;
               }

               this.actionQueue[j] = this.actionQueue[j - 1];
            }

            return true;
         }

         // Mode 3 puts the new entry before the first queued chest whose flag in chestFlags is
         // set, shifting the rest right in the same way.
         if(insertMode == 3 && this.actionQueue[i].type == 1 && this.gameData.chestFlags[this.gameData.maps[this.map.mapId].chests[this.actionQueue[i].index].flagIndex]) {
            for(int j = this.actionQueue.length - 1; j >= 0; --j) {
               if(j == i) {
                  this.actionQueue[j] = new GameMain.PriorityQueue(index, priority, type);
                  break;
               }

               this.actionQueue[j] = this.actionQueue[j - 1];
            }

            return true;
         }
      }

      // Reached only when the queue is full and no ordering rule matched.
      return inserted;
   }

   /**
    * Rebuilds the priority queue of things the player could act on and then either previews or
    * performs the best one through executeQueuedAction; while a mask is fading the queue is
    * cleared, and while a message is open nothing changes.
    */
   public boolean enqueueAction(int x, int y, int range, boolean previewOnly) {
      boolean result;
      if(this.mask.active) {
         this.pathPhase = 1;
         this.pathSubPhase = 0;
         this.resetQueues();
         result = false;
      }
      else if(this.message.active) {
         result = false;
      }
      else {
         this.pathValid = false;
         // Moving or turning since the last call discards the queue and restarts at phase 1, so
         // the order built for one standing spot is kept only while the player stays put.
         if(this.lastStepCount != this.player.animTimer2 || this.lastDirection != this.player.direction) {
            this.pathPhase = 1;
            this.pathSubPhase = 0;
            this.resetQueues();
         }

         this.lastStepCount = this.player.animTimer2;
         this.lastDirection = this.player.direction;

         // Puppets are scored on every call; pickDirection gives -1 for out of range, which
         // removes the puppet's entry, and any other value is queued with the current phase as
         // insert mode.
         for(int i = 0; i < this.gameData.maps[this.map.mapId].puppetCount; ++i) {
            int priority = this.puppets[i].pickDirection((int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), this.player.direction);
            if(priority == -1) {
               this.queueRemove(i, 0);
            }
            else {
               this.queueInsert(i, priority, 0, this.pathPhase);
            }
         }

         // Chests are scored only once per phase; executeQueuedAction sets pathSubPhase back to 0
         // after opening a chest so they are scored again on the next call.
         if(this.pathSubPhase == 0) {
            this.pathSubPhase = 1;
            if(this.pathPhase == 1) {
               int nearChest = 0;

               // Chest priorities of 13 or more mark a second tier and carry the real value plus
               // 13; this first pass sorts in only the first tier and notes whether any of them
               // scored 1 or 2.
               for(int i = 0; i < this.gameData.maps[this.map.mapId].chestCount; ++i) {
                  int priority = this.gameData.getChestPriority(this.gameData.maps[this.map.mapId].chests[i], (int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), this.player.direction);
                  if(priority == -1) {
                     this.queueRemove(i, 1);
                  }

                  if(priority != -1 && priority < 13) {
                     if(priority == 1 || priority == 2) {
                        nearChest = 1;
                     }

                     this.queueInsert(i, priority, 1, this.pathPhase);
                  }
               }

               // The second-tier chests go in with 13 removed: appended behind the others when a
               // first-tier chest scored 1 or 2, otherwise sorted in by priority.
               for(int i = 0; i < this.gameData.maps[this.map.mapId].chestCount; ++i) {
                  int priority = this.gameData.getChestPriority(this.gameData.maps[this.map.mapId].chests[i], (int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), this.player.direction);
                  if(priority == -1) {
                     this.queueRemove(i, 1);
                  }

                  if(priority != -1 && priority >= 13) {
                     priority -= 13;
                     if(nearChest != 0) {
                        this.queueInsert(i, priority, 1, 2);
                     }
                     else {
                        this.queueInsert(i, priority, 1, 1);
                     }
                  }
               }
            }

            // After a chest was opened, second-tier chests are appended and first-tier ones go in
            // with mode 3, ahead of any chest whose flag is already set.
            if(this.pathPhase == 2) {
               for(int i = 0; i < this.gameData.maps[this.map.mapId].chestCount; ++i) {
                  int priority = this.gameData.getChestPriority(this.gameData.maps[this.map.mapId].chests[i], (int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), this.player.direction);
                  if(priority == -1) {
                     this.queueRemove(i, 1);
                  }
                  else if(priority >= 13) {
                     priority -= 13;
                     this.queueInsert(i, priority, 1, this.pathPhase);
                  }
                  else {
                     this.queueInsert(i, priority, 1, 3);
                  }
               }
            }
         }

         for(int i = 0; i < this.gameData.maps[this.map.mapId].doorCount; ++i) {
            int priority = this.gameData.getDoorPriority(this.gameData.maps[this.map.mapId].doors[i], (int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), this.player.direction);
            if(priority == -1) {
               this.queueRemove(i, 2);
            }
            else {
               this.queueInsert(i, priority, 2, this.pathPhase);
            }
         }

         for(int i = 0; i < this.gameData.maps[this.map.mapId].eventCount; ++i) {
            int priority = this.gameData.getEventPriority(this.gameData.maps[this.map.mapId].events[i], this.player.direction, (int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), 0);
            if(priority == -1) {
               this.queueRemove(i, 3);
            }
            else {
               this.queueInsert(i, priority, 3, this.pathPhase);
            }
         }

         // Later calls from the same spot append new candidates instead of sorting them in.
         this.pathPhase = 2;
         result = this.executeQueuedAction(previewOnly);
      }

      return result;
   }

   /**
    * Puts the message window's view on layer 1 of this scene.
    */
   public void showMessageWindow() {
      this.addView(1, this.message.messageView);
   }

   public void initGame() {
      Locale locale = SLFunc.getContext().getResources().getConfiguration().locale;
      if(!Locale.JAPAN.equals(locale) && !Locale.JAPANESE.equals(locale)) {
         if(Locale.ENGLISH.equals(locale)) {
            APP.getVariable().language = 1;
         }
         else if(Locale.KOREA.equals(locale) || Locale.KOREAN.equals(locale)) {
            APP.getVariable().language = 2;
         }
         else if(Locale.TAIWAN.equals(locale) || Locale.TRADITIONAL_CHINESE.equals(locale)) {
            APP.getVariable().language = 3;
         }
         else if(Locale.CHINA.equals(locale) || Locale.CHINESE.equals(locale)) {
            APP.getVariable().language = 4;
         }
      }
      else {
         APP.getVariable().language = 0;
      }

      APP.getVariable().language = 1;
      // The exclamation sheet is kept across calls until releaseGame clears it.
      if(this.imgExcla == null) {
         this.imgExcla = SLImage.loadWithFlags(APP.getResData().loadBitmap("excla_01.png"), 4);
      }

      this.imgWindowFrame = SLImage.loadWithFlags(APP.getResData().loadBitmap("frame.png"), 4);
      this.imgArrow = SLImage.loadWithFlags(APP.getResData().loadBitmap("arrow_r00.png"), 4);
      this.imgButton = SLImage.loadWithFlags(APP.getResData().loadBitmap("button.png"), 4);
      this.imgWindowFrame.setSmooth(true);
      this.imgArrow.setSmooth(true);
      this.imgButton.setSmooth(true);
      // Registers the shared window frame, arrow, button and cursor images in the CUIView and
      // CCtrlView image slots that the menus draw from.
      CUIView.setImage(0, this.imgWindowFrame);
      CUIView.setImage(1, this.imgArrow);
      CUIView.setImage(3, this.imgButton);
      this.imgIcon[0] = SLImage.loadWithFlags(APP.getResData().loadBitmap("icon_arrow.png"), 4);
      this.imgIcon[1] = SLImage.loadWithFlags(APP.getResData().loadBitmap("icon_status.png"), 4);
      this.imgIcon[2] = SLImage.loadWithFlags(APP.getResData().loadBitmap("icon_e.png"), 4);
      this.imgIcon[3] = SLImage.loadWithFlags(APP.getResData().loadBitmap("cursor_00.png"), 4);
      CCtrlView.setImage(1, this.imgIcon[0]);
      CCtrlView.setImage(2, this.imgIcon[1]);
      CCtrlView.setImage(0, this.imgIcon[2]);
      CCtrlView.setImage(3, this.imgIcon[3]);
      CUIView.setImage(2, this.imgIcon[3]);
      this.command = new Command();
      this.buttons[0] = new Button(0);

      // Creates all 32 puppet slots as inactive; attachGame calls setGame on them again once the
      // game object is attached.
      for(int i = 0; i < 32; ++i) {
         this.puppets[i] = new Puppet();
         this.puppets[i].setGame(this.mainGame);
         this.puppetActive[i] = false;
      }

      this.queueSize = 0;
      this.gameData = new GameData();
      this.map = new Map();
      this.player = new Player(0);
      this.mask = new Mask();
      this.playerData = new PlayerData();
      this.message = new Message();
      this.battle = new Battle();
      this.event = new Event();
      this.shop = new Shop();
      // Links map, player and mask to each other before anything updates the map.
      this.map.setPlayer(this.player, 0);
      this.map.setMaskOverlay(this.mask);
      this.player.setMap(this.map);
      this.mapInitDone = true;
      this.initialized = true;
      this.savedIndex = -1;
      this.savedSubIndex = -1;
      // The array holds 20 entries but only the first 13 are filled, and buildFrames is told to
      // read 13, using the button image from CUIView slot 3.
      int[] layout = new int[20];
      layout[0] = (int)APP.getVariable().frameX;
      layout[1] = (int)APP.getVariable().frameY;
      layout[2] = (int)APP.getVariable().frameWidth;
      layout[3] = (int)APP.getVariable().frameHeight;
      layout[4] = 50;
      layout[5] = (int)APP.getVariable().frameLineHeight;
      layout[6] = 32;
      layout[7] = 13;
      layout[8] = (int)APP.getVariable().frameTextWidth;
      layout[9] = 40;
      layout[10] = 26;
      layout[11] = 60;
      layout[12] = (int)APP.getVariable().screenWidth / 2;
      CFrameView.buildFrames(CUIView.getImage(3), layout, 13);
      this.exitDialog = new FinishDialog();
      this.exitDialog.setDialogTextsNoNeutral("確認", "アプリを終了しますか?", "はい", "いいえ");
   }

   /**
    * Releases every image, view and game object this scene made and nulls each field, so initGame,
    * attachGame and loadSaveData must run again before the next frame. Clearing resourcesLoaded
    * lets initialize load its images again.
    */
   public void releaseGame() {
      this.releaseObject(this.imgExcla);
      this.imgExcla = null;
      this.releaseObject(this.imgMapIcon);
      this.releaseObject((SLObject)this.mapIcon);
      this.releaseObject((SLObject)this.mapIconView);
      this.imgMapIcon = null;
      this.mapIcon = null;
      this.mapIconView = null;
      this.releaseObject(this.imgArrowIcon);
      this.releaseObject((SLObject)this.arrowIconView);
      this.releaseObject((SLObject)this.arrowButton);
      this.imgArrowIcon = null;
      this.arrowIconView = null;
      this.arrowButton = null;
      this.releaseObject(this.imgCommandIcon);
      this.releaseObject((SLObject)this.commandIconView);
      this.releaseObject((SLObject)this.menuView);
      this.imgCommandIcon = null;
      this.commandIconView = null;
      this.menuView = null;
      this.releaseObject((SLObject)this.subCtrlView);
      this.subCtrlView = null;

      // Only the three pad images that initialize loaded are released.
      for(int i = 0; i < 3; ++i) {
         this.releaseObject(this.imgPad[i]);
         this.imgPad[i] = null;
      }

      this.releaseObject((SLObject)this.keyView);
      this.keyView = null;
      this.releaseObject(this.command);
      this.command = null;
      this.buttons[0] = null;

      for(int i = 0; i < 32; ++i) {
         this.releaseObject(this.puppets[i]);
         this.puppets[i] = null;
      }

      for(int i = 0; i < 9; ++i) {
         this.releaseObject(this.imgFrame[i]);
         this.imgFrame[i] = null;
      }

      this.releaseObject(this.gameData);
      this.gameData = null;
      this.releaseObject(this.map);
      this.map = null;
      this.releaseObject((SLObject)this.player);
      this.player = null;
      this.releaseObject(this.mask);
      this.mask = null;
      this.releaseObject(this.playerData);
      this.playerData = null;
      this.releaseObject(this.message);
      this.message = null;
      this.releaseObject(this.battle);
      this.battle = null;
      this.releaseObject(this.event);
      this.event = null;
      this.releaseObject(this.shop);
      this.shop = null;
      this.releaseObject(this.exitDialog);
      this.exitDialog = null;
      if(this.imgWindowFrame != null) {
         SLFunc.release(this.imgWindowFrame);
         this.imgWindowFrame = null;
      }

      if(this.imgArrow != null) {
         SLFunc.release(this.imgArrow);
         this.imgArrow = null;
      }

      if(this.imgButton != null) {
         SLFunc.release(this.imgButton);
         this.imgButton = null;
      }

      if(this.imgIcon[0] != null) {
         SLFunc.release(this.imgIcon[0]);
         this.imgIcon[0] = null;
      }

      if(this.imgIcon[1] != null) {
         SLFunc.release(this.imgIcon[1]);
         this.imgIcon[1] = null;
      }

      if(this.imgIcon[2] != null) {
         SLFunc.release(this.imgIcon[2]);
         this.imgIcon[2] = null;
      }

      if(this.imgIcon[3] != null) {
         SLFunc.release(this.imgIcon[3]);
         this.imgIcon[3] = null;
      }

      CFrameView.releaseBitmap();
      this.resourcesLoaded = false;
   }

   public void startMapTransition() {
      // Starts the music listed for the map the player is moving to, not the current one.
      this.mainGame.sound.playBgm(GameData.mapInfo[this.map.targetMap].bgm, false, false);
   }

   /**
    * Starts a battle at once, without the rate roll, and returns its monster index or -1. It
    * applies the same flags[1], field-terrain and zone checks as rollEncounter, and resets the
    * step count when a battle starts.
    */
   public int tryEncounterBattle() {
      int monster;
      if(this.gameData.flags[1]) {
         monster = -1;
      }
      else {
         if(this.map.mapId == 0) {
            int tileX = this.player.tileX / 16;
            int tileY = this.player.tileY / 16;
            int terrain = this.map.getTileAttr(tileX, tileY) & 0xf;
            if(terrain == 0 || terrain > 6) {
               return -1;
            }
         }

         int zone = this.getEncounterGroup();
         if(zone < 0) {
            monster = -1;
         }
         else {
            // A -1 from SLFunc.random is treated as slot 0; a table value of 0 gives monster -1,
            // and then no battle starts.
            int roll = SLFunc.random(5);
            int slot = roll == -1 ? 0 : roll;
            monster = GameData.zoneMonsters[zone][slot] - 1;
            if(monster < 0) {
               monster = -1;
            }
            else {
               this.battle.startBattle(monster);
               this.player.animTimer2 = 0;
            }
         }
      }

      return monster;
   }

   /**
    * Returns the encounter zone: on the field an 8 by 8 grid of 15-tile cells offset by 4 tiles;
    * elsewhere one zone per map from dungeonZones.
    */
   public int getEncounterGroup() {
      int group = 0;
      if(this.map.mapId == 0) {
         int worldX = (int)this.player.worldX;
         int worldY = (int)this.player.worldY;
         // Example: worldX 50 and worldY 100 give cell (46/15, 96/15) = (3, 6), so entry 6*8+3 =
         // 51; Java division truncates toward zero, so small negative offsets already yield 0
         // before the clamp.
         int zoneX = (worldX - 4) / 15;
         int zoneY = (worldY - 4) / 15;
         if(zoneX < 0) {
            zoneX = 0;
         }

         if(zoneX > 7) {
            zoneX = 7;
         }

         if(zoneY < 0) {
            zoneY = 0;
         }

         if(zoneY > 7) {
            zoneY = 7;
         }

         group = GameData.fieldZones[zoneY * 8 + zoneX];
      }
      else {
         group = GameData.dungeonZones[this.map.mapId];
      }

      return group;
   }

   /**
    * Enables the action button when something can be used: first the point 10 units ahead of the
    * player in world*20 units, then the player's own position.
    */
   public void updateDpadState() {
      int checkX = (int)(this.player.worldX * 20.0F);
      int checkY = (int)(this.player.worldY * 20.0F);
      // Direction 0 probes +y, 1 probes +x, 2 probes -x, and any other value probes -y;
      // updateGameLoop uses the same offsets when the action actually runs.
      if(this.player.direction == 0) {
         checkY = (int)((float)checkY + 10.0F);
      }
      else if(this.player.direction == 1) {
         checkX = (int)((float)checkX + 10.0F);
      }
      else if(this.player.direction == 2) {
         checkX = (int)((float)checkX - 10.0F);
      }
      else {
         checkY = (int)((float)checkY - 10.0F);
      }

      boolean found = false;
      // With priorityTalk on, only the second call runs, and it goes to enqueueAction in preview
      // mode.
      if(!APP.getVariable().priorityTalk) {
         found = this.checkCollision(checkX, checkY, 1, 0);
      }

      if(!found) {
         found = this.checkCollision((int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), 0, 0);
      }

      this.keyView.setActionAvailable(found);
   }

   public void onStepEvent() {
   }

   public void updateGimmick() {
      // Runs only on the frame a step finished, asking the map for an event at the player's tile
      // with mode 1.
      if(this.map.stepDone) {
         this.map.findEvent((float)this.player.tileX, (float)this.player.tileY, 1);
      }
   }

   public void checkSpecialEvent() {
      // Checked every frame but fires only while nothing else is running; once the event starts,
      // event.running keeps it from starting again.
      if(!this.map.forcedScroll && !this.map.eventActive && !this.message.active && !this.event.running && !this.map.walking && !this.command.active && !this.shop.active && !this.battle.started) {
         // On map 4, holding item 29 while flags[3] is clear starts the event from eventTable
         // keyed by the previous map.
         if(this.map.mapId == 4 && !this.gameData.flags[3] && this.playerData.hasItem(29)) {
            this.event.startEvent(this.gameData.eventTable, this.map.lastMapId, 1, 2);
         }
      }
   }

   public void checkMapEntryEvents() {
      // Position in world*16 units; the triggers below test exact values, so they fire only when a
      // step ends exactly on that spot.
      int posX = (int)(this.player.worldX * 16.0F);
      int posY = (int)(this.player.worldY * 16.0F);
      if(!this.map.forcedScroll && !this.map.eventActive && !this.message.active && !this.command.active && !this.shop.active && !this.battle.started) {
         if(this.map.mapId == 0) {
            // On the field the trigger spans x 1216 to 1232 on row 1680, and battle 24 stays
            // available until flags[14] is set.
            if(!this.gameData.flags[1] && !this.gameData.flags[14] && posX >= 1216 && posX <= 1232 && posY == 1680) {
               this.battle.startBattle(24);
               this.player.animTimer2 = 0;
            }
         }
         else if(this.map.mapId == 12) {
            if(!this.gameData.flags[1] && !this.gameData.flags[6] && posX == 368 && posY == 288) {
               this.battle.startBattle(33);
               this.player.animTimer2 = 0;
            }
         }
         else if(this.map.mapId == 4) {
            if(this.gameData.flags[3] && !this.gameData.flags[25] && posX == 192 && posY == 240) {
               this.event.startEvent(this.gameData.eventTable, 4, 1, 0);
            }
         }
         else if(this.map.mapId == 3 && !this.gameData.flags[34] && posX == 208 && posY == 304) {
            this.event.startEvent(this.gameData.eventTable, 3, 0, 2);
         }
      }
   }

   /**
    * Applies per-step floor damage: 14 in hard mode or 7 otherwise on barrier tiles, 1 on swamp
    * tiles, and nothing during events, when flags[1] is set or when equipment 14 is worn.
    */
   public void updateStepEffects() {
      int damage;
      if(APP.getVariable().hardMode) {
         damage = 14;
      }
      else {
         damage = 7;
      }

      if(!this.map.eventActive && !this.gameData.flags[1] && !this.playerData.isEquipped(14)) {
         int swampTile;
         if(this.map.mapId == 0) {
            swampTile = 5;
         }
         else {
            swampTile = 12;
         }

         int swampDamage;
         // The swamp test looks at the player's tile and at the tile half a unit further right and
         // down, so standing partly on a swamp counts.
         if(swampTile == this.map.getTileAttr((int)this.player.worldX, (int)this.player.worldY) || swampTile == this.map.getTileAttr((int)(this.player.worldX + 0.5F), (int)(this.player.worldY + 0.5F))) {
            if(APP.getVariable().swampEveryStep) {
               swampDamage = 1;
            }
            else {
               // Without swampEveryStep the count alternates: step 1 costs 1 HP, step 2 costs
               // nothing and resets the count, so every other swamp step hurts.
               ++this.swampStepCount;
               if(this.swampStepCount == 1) {
                  swampDamage = 1;
               }
               else if(this.swampStepCount >= 2) {
                  this.swampStepCount = 0;
                  swampDamage = 0;
               }
               else {
                  swampDamage = 0;
               }
            }
         }
         else {
            this.swampStepCount = 0;
            swampDamage = 0;
         }

         int barrierTile;
         // The barrier tile value depends on the map type; other map types have -1, which no tile
         // matches, so only swamp damage applies.
         if(GameData.mapInfo[this.map.mapId].type == 23) {
            barrierTile = 40;
         }
         else if(GameData.mapInfo[this.map.mapId].type == 24) {
            barrierTile = 44;
         }
         else if(GameData.mapInfo[this.map.mapId].type == 27) {
            barrierTile = 73;
         }
         else {
            barrierTile = -1;
         }

         // the full damage applies only while standing on the barrier tile
         if(barrierTile != this.map.getTileValue(this.player.tileX / 16, (this.player.tileY + 8) / 16) && barrierTile != this.map.getTileValue((this.player.tileX + 8) / 16, (this.player.tileY + 8) / 16)) {
            damage = swampDamage;
         }

         if(damage > 0) {
            this.playerData.takeDamage(damage);
            // At 0 HP the player sprite is hidden and system event 1 runs; otherwise a four-frame
            // red tint and a sound mark the hit.
            if(this.playerData.hp == 0) {
               this.player.visible = false;
               this.event.startScript(this.gameData.systemEventTable, 1, 0);
            }
            else {
               this.damageTimer = 4;
               this.mainGame.sound.playSe(30, 5);
            }
         }
      }
   }

   /**
    * Heals while walking, based on equipment slot 1: item 13 restores 1 HP every 4 steps, item 14
    * every step, and anything else keeps the counter at 0.
    */
   public void updateStepCounter() {
      int interval = 0;
      int equipment = this.playerData.getEquipment(1);
      if(equipment == 13) {
         interval = 4;
      }

      if(equipment == 14) {
         interval = 1;
      }

      // Example with item 13: ticks go 1, 2, 3, 4, the fourth step heals 1 and resets the counter
      // to 0.
      ++this.stepCounterTicks;
      if(interval == 0) {
         this.stepCounterTicks = 0;
      }
      else if(interval != 0 && this.stepCounterTicks >= interval) {
         this.stepCounterTicks = 0;
         this.playerData.heal(1);
      }
   }

   /**
    * Returns true only on maps 8, 12 and 26 while that map's own progress flag is still clear;
    * every other map returns false.
    */
   public boolean isMapFlagUnset() {
      boolean unset = true;
      switch(this.map.mapId) {
      case 0:
         unset = false;
         break;
      case 8:
         if(this.mainGame.gameData.eventFlags[this.gameData.maps[this.map.mapId].events[8].param]) {
            unset = false;
         }
         break;
      case 12:
         if(this.mainGame.gameData.eventFlags[this.gameData.maps[this.map.mapId].events[0].param]) {
            unset = false;
         }
         break;
      case 26:
         if(this.gameData.flags[28]) {
            unset = false;
         }
         break;
      default:
         unset = false;
      }

      return unset;
   }

   public void drawEventMarkers() {
      // Markers belong to the map in lastMapId and are drawn only while isMapFlagUnset holds for
      // the current map.
      if(this.map.lastMapId >= 0) {
         for(int i = 0; i < this.gameData.maps[this.map.lastMapId].eventCount; ++i) {
            if(this.gameData.maps[this.map.lastMapId].events[i].visible && this.isMapFlagUnset()) {
               int frame = this.map.tileFrame;
               // Only tile frames 0 to 2 draw, with 2 shown as 0, giving the sequence 0,1,0; the
               // cell index is shifted by 8, so frame 1 reads source x 180 from the star sheet.
               if(frame == 0 || frame == 1 || frame == 2) {
                  if(frame == 2) {
                     frame = 0;
                  }

                  SLImage sheet = this.map.starSheet;
                  float markerX = this.map.camX + (float)this.gameData.maps[this.map.lastMapId].events[i].x * 1.25F;
                  float markerY = this.map.camY + (float)this.gameData.maps[this.map.lastMapId].events[i].y * 1.25F;
                  frame += 8;
                  SLRender3D.drawBitmapRect(sheet, markerX, markerY, (float)(frame * 20), 0.0F, 20.0F, 20.0F);
               }
            }
         }
      }
   }

   public void processItems() {
      if(this.map.lastMapId >= 0) {
         // Draws every door of the map in lastMapId through GameData.drawDoor.
         for(int i = 0; i < this.gameData.maps[this.map.lastMapId].doorCount; ++i) {
            this.gameData.drawDoor(this.gameData.maps[this.map.lastMapId].doors[i]);
         }
      }
   }

   public void processSwitches() {
      if(this.map.lastMapId >= 0) {
         // Draws every chest of the map in lastMapId through GameData.drawChest.
         for(int i = 0; i < this.gameData.maps[this.map.lastMapId].chestCount; ++i) {
            this.gameData.drawChest(this.gameData.maps[this.map.lastMapId].chests[i]);
         }
      }
   }

   public void drawScreenFade() {
      // Black border widths indexed by radius plus 1, so radius 0 uses 95, radius 1 uses 59 and
      // radius 2 uses 35.
      int[] borders = new int[]{0, 95, 59, 35};
      // Runs only on maps whose mapInfo has flag bit 1 set, unless lightDisabled; scale and x
      // offset are changed here and restored at the end.
      if(this.map.lastMapId >= 0 && !APP.getVariable().lightDisabled && (GameData.mapInfo[this.map.lastMapId].flags & 1) != 0) {
         SLRender3D.setScale(1.3333F, 1.3333F);
         SLRender3D.setOffsetX(5);
         int radius;
         // A light timer of exactly 1024 always gives radius 1; other values give one radius per
         // 256 steps, capped at 2, so 600 gives 2, 300 gives 1 and 200 gives 0.
         if(this.playerData.lightTimer == 1024) {
            radius = 1;
         }
         else {
            radius = this.playerData.lightTimer / 256;
         }

         if(radius > 2) {
            radius = 2;
         }

         if(radius == 0) {
            SLRender3D.drawBitmap(this.imgFrame[0], 110.6639F, 135.9971F + APP.getVariable().topMargin);
         }
         else if(radius == 1) {
            SLRender3D.drawBitmap(this.imgFrame[1], 78.6647F, 98.6647F + APP.getVariable().topMargin);
            SLRender3D.drawBitmap(this.imgFrame[2], 78.6647F, 129.3306F + APP.getVariable().topMargin);
            SLRender3D.drawBitmap(this.imgFrame[3], 210.66139F, 129.3306F + APP.getVariable().topMargin);
            SLRender3D.drawBitmap(this.imgFrame[4], 78.6647F, 230.66139F + APP.getVariable().topMargin);
         }
         else {
            SLRender3D.drawBitmap(this.imgFrame[5], 46.6655F, 66.6655F + APP.getVariable().topMargin);
            SLRender3D.drawBitmap(this.imgFrame[6], 46.6655F, 109.3311F + APP.getVariable().topMargin);
            SLRender3D.drawBitmap(this.imgFrame[7], 230.6609F, 109.3311F + APP.getVariable().topMargin);
            SLRender3D.drawBitmap(this.imgFrame[8], 46.6655F, 250.6609F + APP.getVariable().topMargin);
         }

         int border = borders[radius + 1];
         if(border != 0) {
            // Width 95 (radius 0) uses its own set of rectangles with 5 and 20 unit adjustments;
            // the others cover the four sides and the area below.
            if(border != 95) {
               SLRender3D.fillRectWithColor(0.0F, 0.0F, 240.0F, (float)(border + 20) + APP.getVariable().topMargin * 0.75F, SLColor.packRgb(0, 0, 0));
               SLRender3D.fillRectWithColor(0.0F, (float)(240 - border) * 1.3333F + 20.0F + APP.getVariable().topMargin, 240.0F, (float)border, SLColor.packRgb(0, 0, 0));
               SLRender3D.fillRectWithColor(0.0F, (float)border * 1.3333F + 20.0F + APP.getVariable().topMargin, (float)border, (float)(240 - border * 2), SLColor.packRgb(0, 0, 0));
               SLRender3D.fillRectWithColor((float)(240 - border) * 1.3333F, (float)border * 1.3333F + 20.0F + APP.getVariable().topMargin, 240.0F, (float)(240 - border * 2),
                     SLColor.packRgb(0, 0, 0));
               SLRender3D.fillRectWithColor(0.0F, (float)border + (float)(240 - border) * 1.3333F + 20.0F + APP.getVariable().topMargin, 240.0F, 320.0F,
                     SLColor.packRgb(0, 0, 0));
            }
            else {
               SLRender3D.fillRectWithColor(0.0F, 0.0F, 240.0F, (float)(border + 20) + APP.getVariable().topMargin * 0.75F - 10.0F, SLColor.packRgb(0, 0, 0));
               SLRender3D.fillRectWithColor(0.0F, (float)(240 - border + 5) * 1.3333F + 20.0F + APP.getVariable().topMargin, 240.0F, (float)border, SLColor.packRgb(0, 0, 0));
               SLRender3D.fillRectWithColor(0.0F, (float)border * 1.3333F + 20.0F + APP.getVariable().topMargin - 20.0F, (float)(border - 5), (float)((240 - border) * 2 + 20),
                     SLColor.packRgb(0, 0, 0));
               SLRender3D.fillRectWithColor((float)(240 - border + 5) * 1.3333F, (float)border * 1.3333F + 20.0F + APP.getVariable().topMargin - 20.0F, 240.0F,
                     (float)(240 - border * 2 + 20), SLColor.packRgb(0, 0, 0));
               SLRender3D.fillRectWithColor(0.0F, (float)border + (float)(240 - border) * 1.3333F + 20.0F + APP.getVariable().topMargin, 240.0F, 320.0F,
                     SLColor.packRgb(0, 0, 0));
            }
         }

         SLRender3D.setOffsetX(1);
         SLRender3D.setScale(1.0F, 1.0F);
      }
   }

   public void refreshMap() {
      // Only the map's event update runs here.
      if(this.map.eventBusy) {
         this.map.updateEvent();
      }
      else if(this.map.waitingInput) {
      }
   }

   public void updateGameLoop() {
      // The frame counter wraps at 65536; prevSteps lets the end of this method detect that a step
      // was taken during this frame.
      this.frameCounter = this.frameCounter + 1 & 0xffff;
      int prevSteps = this.player.animTimer2;
      // Counts idle frames while nothing blocks play; when any blocking state starts, the counter
      // resets and, if the idle state had been reached, the screen is redrawn.
      if(!this.map.forcedScroll && !this.map.eventActive && !this.message.active && !this.shop.active && !this.battle.started) {
         if(this.idleCounter < 1000) {
            ++this.idleCounter;
         }

         if(this.idleCounter == 40) {
            this.longIdle = true;
         }
      }
      else {
         if(this.longIdle) {
            this.needsRedraw = true;
         }

         this.idleCounter = 0;
         this.longIdle = false;
      }

      if(this.command.active) {
         this.command.updateFrame();
         // After the command menu closes on maps 1 or 2 with a pending status refresh, the next
         // frame redraws.
         if(!this.command.active && this.playerData.needsRefresh && !this.map.eventActive && (this.map.mapId == 1 || this.map.mapId == 2)) {
            this.needsRedraw = true;
         }
      }
      else if(this.shop.active) {
         this.shop.update();
         this.shop.redraw();
      }
      else if(!this.map.waitingInput && !this.map.eventBusy && this.flashTimer == 0 && this.damageTimer == 0 && !this.message.active && !this.event.running && !this.inputLocked && !this.command.active && !this.shop.active && !this.battle.started && this.actionRequested) {
         this.actionRequested = false;
         int checkX = (int)(this.player.worldX * 20.0F);
         int checkY = (int)(this.player.worldY * 20.0F);
         if(this.player.direction == 0) {
            checkY = (int)((float)checkY + 10.0F);
         }
         else if(this.player.direction == 1) {
            checkX = (int)((float)checkX + 10.0F);
         }
         else if(this.player.direction == 2) {
            checkX = (int)((float)checkX - 10.0F);
         }
         else {
            checkY = (int)((float)checkY - 10.0F);
         }

         boolean handled = false;
         if(!APP.getVariable().priorityTalk) {
            handled = this.handleCollision(checkX, checkY, 1, 0);
         }

         if(!handled) {
            // When neither the spot ahead nor the player's own spot handled anything and
            // eventTriggered is set, the standard nothing-here script is shown.
            handled = this.handleCollision((int)(this.player.worldX * 20.0F - 0.0F), (int)(this.player.worldY * 20.0F), 0, 0);
         }

         if(!handled && this.eventTriggered) {
            this.message.startFromTable(this.gameData.getNothingScript(), 0, 0, false);
            this.eventTriggered = false;
         }

         this.needsRedraw = true;
      }

      if(!this.map.eventActive) {
         if(this.mainGame.saveNeeded) { // the autosave: what a box or an event gave goes to log 4
            this.mainGame.saveNeeded = false;
            this.mainGame.saveData.slot = 4;
            this.mainGame.saveData.save();
         }
      }

      if(!this.command.active && !this.battle.started) {
         this.map.update();
      }

      // Puppets and player get full updates only while play is free; otherwise they only animate
      // in place through updateIdle.
      if(!this.map.forcedScroll && !this.map.eventActive && !this.message.active && !this.battle.started && !this.command.active && !this.shop.active) {
         for(int i = 0; i < this.gameData.maps[this.map.mapId].puppetCount; ++i) {
            if((this.puppets[i].flags & 16) == 0 && this.puppetActive[i]) {
               this.puppets[i].update();
            }
         }

         this.player.update();
      }
      else {
         for(int i = 0; i < this.gameData.maps[this.map.mapId].puppetCount; ++i) {
            if((this.puppets[i].flags & 16) == 0 && this.puppetActive[i]) {
               this.puppets[i].updateIdle();
            }
         }

         this.player.updateIdle();
      }

      // On map 34, pad input moves the player through buttons[0] here instead of in updateGame;
      // certain pad directions at fixed tiles show map script 34 and put the player back on the
      // current tile.
      if(this.map.mapId == 34 && this.keyView.getDirection() != 0 && this.damageTimer == 0 && !this.map.eventActive) {
         this.buttons[0].updateFromTouch((int)this.padPos.x, (int)this.padPos.y);
         if(!this.message.active) {
            int tileX = this.player.tileX;
            int tileY = this.player.tileY;
            if(tileX == 176 && tileY == 144 && this.keyView.getDirection() == 1 && this.player.direction == 2 || tileX == 224 && tileY == 144 && this.keyView.getDirection() == 4 && this.player.direction == 1
                  || tileX == 176 && tileY == 128 && this.keyView.getDirection() == 1 && this.player.direction == 2
                  || tileX == 224 && tileY == 128 && this.keyView.getDirection() == 4 && this.player.direction == 1 || tileY == 128 && this.keyView.getDirection() == 2 && this.player.direction == 3) {
               this.message.evtMode = true;
               this.message.pageIndex = 0;
               this.message.startFromBanks(this.gameData.getMapScripts(), 34, 0, 0, false);
               this.map.walking = false;
               this.map.startMove((float)tileX, (float)tileY, this.map.facingDir);
            }
         }
      }

      if(this.flashTimer > 0) {
         --this.flashTimer;
         this.needsRedraw = true;
      }

      if(this.damageTimer > 0) {
         --this.damageTimer;
         this.needsRedraw = true;
      }

      // Refreshes the map whenever no message, battle, command or shop is up, or when needsRedraw
      // forced it; the pad and menu reappear only when the player is fully idle.
      if(!this.message.active && !this.battle.started && !this.command.active && !this.shop.active || this.needsRedraw) {
         this.needsRedraw = false;
         if(this.mapInitDone) {
            this.refreshMap();
         }

         if(this.keyView.getDirection() == 0 && !this.map.walking && !this.map.eventActive && !this.message.active && !this.battle.started && this.battle.firstFrame && !this.command.active && !this.shop.active && !this.mainGame.event.running && !this.event.running) {
            this.keyView.show();
            if(!this.keyView.isTouchActive()) {
               this.menuView.show();
            }
         }
      }

      if(this.longIdle) {
      }

      // A battle that has ended but not yet shown its first frame is resumed, and the action queue
      // restarts so stale targets from before the battle are dropped.
      if(this.battle.started && !this.command.active) {
         this.battle.updateBattle();
      }
      else if(!this.battle.started && !this.battle.firstFrame) {
         this.battle.resumeAfterPause();
         this.pathPhase = 1;
         this.pathSubPhase = 0;
         this.resetQueues();
      }

      this.updateDpadState();
      this.checkSpecialEvent();
      this.event.update();
      // flags[36] stays set only while an event is running.
      if(!this.mainGame.event.running) {
         this.mainGame.currentGameData.flags[36] = false;
      }

      if(!this.battle.started) {
         // Outside battle four message updates run per frame; in battle the budget is set to
         // exactly one update; only the first update of a frame gets firstTick true.
         this.actionTimer += 4.0F;
      }
      else {
         this.actionTimer = 1.0F;
      }

      int ticks = 0;
      while(this.actionTimer >= 1.0F) {
         boolean firstTick = ticks <= 0;
         this.message.update(this.command.active | this.shop.active, firstTick);
         this.message.updateVisibility();
         this.actionTimer -= 1.0F;
         ++ticks;
         this.touchActive = false;
      }

      // Step effects run once per completed step, in order: gimmick, step hook, healing, floor
      // damage, fixed triggers, and finally the random battle roll.
      if(prevSteps != this.player.animTimer2 && this.map.stepDone) {
         this.updateGimmick();
         this.onStepEvent();
         this.updateStepCounter();
         this.updateStepEffects();
         this.checkMapEntryEvents();
         if(!this.map.eventActive && !this.message.active && !this.event.running && !this.command.active && !this.shop.active && !this.battle.started) {
            int monster = this.rollEncounter(this.player);
            if(monster >= 0) {
               this.battle.startBattle(monster);
               this.player.animTimer2 = 0;
            }
            else {
               // Repel, ward and light counters go down only when no battle started, and the repel
               // and ward counters only on the field; the end message shows when a counter lands
               // exactly on 0.
               if(this.playerData.repelSteps > 0 && this.map.mapId == 0) {
                  this.playerData.repelSteps -= APP.getVariable().stepDecrement;
                  if(this.playerData.repelSteps == 0) {
                     this.message.showText(this.gameData.itemMessages[44]);
                  }
               }

               if(this.playerData.wardSteps > 0 && this.map.mapId == 0) {
                  this.playerData.wardSteps -= APP.getVariable().stepDecrement;
                  if(this.playerData.wardSteps == 0) {
                     this.message.showText(this.gameData.itemMessages[19]);
                  }
               }

               // A light timer of 1024 is never counted down, matching its fixed radius in
               // drawScreenFade.
               if(this.playerData.lightTimer > 0 && this.playerData.lightTimer != 1024) {
                  this.playerData.lightTimer -= APP.getVariable().stepDecrement;
               }
            }
         }
      }
   }

   public void showFinishDialog() {
      this.exitDialog.show();
      this.mainGame.popupActive = true;
   }

   /**
    * Reads the touch panel once per frame and turns it into action requests, menu opens and
    * command-menu touch states.
    */
   public void handleTouchInput() {
      int tapped;
      if(this.touchPanel.isTouched()) {
         // A touch held over 150 ms while the pad reports a direction counts as a drag: bit 0x10
         // is cleared from both key flag sets and it is not a tap.
         if(SLFunc.currentTime() - this.touchPanel.getPressTime(0) > 150L && (this.padState & 0xf) != 0) {
            this.keyFlags &= ~0x10;
            this.keyTriggerFlags &= ~0x10;
            tapped = 0;
         }
         else {
            tapped = 1;
         }

         this.touchActive = true;
      }
      else {
         this.touchActive = false;
         tapped = 0;
      }

      if(this.touchPanel.isPressed(0)) {
         this.touchPos = this.touchPanel.getTouchPosition(0);
         this.touchStarted = true;
         this.touching = true;
         // A new press with nothing active hides and resets a lingering message window.
         if(!this.message.active && !this.battle.started && !this.command.active && !this.event.running && !this.shop.active) {
            this.message.messageView.hide();
            this.message.reset();
         }

         APP.getMap().idleWait = APP.getVariable().idleWait;
      }
      else if(this.touchPanel.isDown()) {
         this.touching = true;
         this.touchStarted = false;
      }
      else {
         this.touching = false;
         this.touchStarted = false;
      }

      if(this.keyView.getDirection() != 0 || this.map.eventActive) {
         this.menuView.hide();
      }

      this.keyView.updateDrag();
      this.padState = this.keyView.getDirection();
      if(!this.debug.paused) {
         if(this.mapIconView.getMainView().isTouchDown()) {
            APP.getSound().playSe(32, 5);
         }

         // The map icon opens the command menu straight in mode 4 with the cursor on the first
         // entry.
         if(this.mapIconView.getMainView().isClicked()) {
            this.command.active = true;
            this.command.mode = 4;
            this.command.cursor = 0;
            this.command.busy = false;
         }

         if(!this.command.active && !this.map.eventBusy) {
            if(this.menuView.isTouchDown()) {
               this.mainGame.sound.playSe(32, 5);
            }

            if(this.menuView.isClicked()) {
               this.command.open();
               this.command.active = true;
            }
         }
         else if(!this.command.closeButton.isClicked() && !this.touchPanel.isBackPressed()) {
            if(!this.command.closeButton.isClicked() && !this.touchPanel.isBackPressed()) {
               if(this.touchPanel.isPressed(0)) {
                  this.command.touchState = 2;
               }
               else if(this.touchPanel.isReleased(0)) {
                  this.command.touchState = 3;
               }
               else {
                  this.command.touchState = -1;
               }
            }
            else {
               this.command.touchState = 0;
            }
         }
         else {
            this.command.touchState = 0;
         }

         if(this.waitCounter > 0) {
            --this.waitCounter;
         }

         if(!this.map.forcedScroll && !this.map.eventActive && !this.message.active && !this.event.running && !this.map.walking && !this.command.active && !this.shop.active && !this.battle.started && !this.mask.active) {
            // A tap with no drag, or pad direction 16, requests an action unless the touch is in
            // the top 20 units; with nothing tapped, back opens the exit dialog.
            if(!this.keyView.isDragging() && tapped != 0 || this.keyView.getDirection() == 16) {
               if(this.touchPos.y >= 20.0F) {
                  this.actionRequested = true;
               }
            }
            else if(this.touchPanel.isBackPressed()) {
               this.showFinishDialog();
            }
         }

         if(this.arrowButton.isVisible() && this.arrowButton.getMainView().isTouchDown()) {
            this.mainGame.sound.playSe(32, 5);
         }

         // Each tap cycles keyLayout through 0 to 3 and relays out the pad, menu and arrow; the
         // action request from the same tap is dropped.
         if(this.arrowButton.isVisible() && this.arrowButton.getMainView().isClicked()) {
            ++this.gameData.keyLayout;
            if(this.gameData.keyLayout >= 4) {
               this.gameData.keyLayout = 0;
            }

            this.setMenuLayout(1);
            this.actionRequested = false;
         }
      }
   }

   public void flushDrawQueue() {
      // Queued sprites are drawn at 1.25 scale in sorted order and the scale is restored to 1.
      SLRender3D.setScale(1.25F, 1.25F);

      for(int i = 0; i < this.queueSize; ++i) {
         SLRender3D.drawBitmapRect(this.drawQueue[i].imageId, this.drawQueue[i].originX, this.drawQueue[i].originY, this.drawQueue[i].oX, this.drawQueue[i].oY, this.drawQueue[i].oW, this.drawQueue[i].oH);
      }

      SLRender3D.setScale(1.0F, 1.0F);
   }

   /**
    * Orders the queue by 10-unit bands of originY, lower bands first, so sprites further down draw
    * on top; entries in the same band are never swapped with each other, so originY 35 and 38 are
    * not compared.
    */
   public void sortDrawQueue() {
      for(int i = 0; i < this.queueSize - 1; ++i) {
         for(int j = i + 1; j < this.queueSize; ++j) {
            int rowI = (int)(this.drawQueue[i].originY / 10.0F);
            int rowJ = (int)(this.drawQueue[j].originY / 10.0F);
            if(rowI > rowJ) {
               GameMain.DrawData swap = this.drawQueue[i];
               this.drawQueue[i] = this.drawQueue[j];
               this.drawQueue[j] = swap;
            }
         }
      }
   }

   public void clearDrawQueue() {
      // Clears all 33 entries rather than only queueSize of them, so no bitmap reference stays in
      // the pool.
      for(int i = 0; i < 33; ++i) {
         this.drawQueue[i].imageId = null;
         this.drawQueue[i].originX = 0.0F;
         this.drawQueue[i].originY = 0.0F;
         this.drawQueue[i].oX = 0.0F;
         this.drawQueue[i].oY = 0.0F;
         this.drawQueue[i].oW = 0.0F;
         this.drawQueue[i].oH = 0.0F;
         this.drawQueue[i].queueIndex = 0;
      }

      this.queueSize = 0;
   }

   public void releasePuppets() {
      for(int i = 0; i < 32; ++i) {
         // Only slots marked active are released; puppetsLoaded is cleared afterward in every
         // case.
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

   public void loadPuppets() {
      // Sets up only inactive slots up to the map's puppetCount, so a second call does nothing
      // until releasePuppets ran.
      for(int i = 0; i < this.gameData.maps[this.map.mapId].puppetCount; ++i) {
         if(!this.puppetActive[i]) {
            this.puppets[i].setup(i, this.gameData.maps[this.map.mapId].puppets[i]);
            this.puppetActive[i] = true;
         }
      }

      this.puppetsLoaded = true;
   }

   public void updateGame() {
      // Per-frame order: clear the draw queue before anything queues, read input, advance the
      // game, sort the queued sprites, then update the mask.
      this.frameDelta = this.fps.getCurrent();
      this.clearDrawQueue();
      this.handleTouchInput();
      if(!this.debug.paused) {
         if(!this.debug.paused) {
            this.updateGameLoop();
         }

         if(this.queueSize > 0) {
            this.sortDrawQueue();
         }

         this.mask.update();
      }

      // Pad movement for every map except 34, which updateGameLoop handles with its own checks; a
      // damage flash also stops movement.
      if(this.keyView.getDirection() != 0 && this.damageTimer == 0 && this.map.mapId != 34) {
         this.buttons[0].updateFromTouch((int)this.padPos.x, (int)this.padPos.y);
      }

      if(this.map.eventBusy) {
         this.keyView.hide();
         this.menuView.hide();
      }

      // touching is cleared at the end of each frame; handleTouchInput sets it again on the next
      // frame while the finger is down.
      this.touching = false;
      if(!this.touchPanel.isDown()) {
         this.keyView.resetDrag();
      }

      if(this.keyView.isTouchActive()) {
         this.menuView.hide();
      }

      // The arrow button and the map icon follow the menu's visibility, and the map icon shows
      // only on the field map.
      this.arrowButton.setVisible(this.menuView.isVisible());
      this.mapIconView.setVisible(this.menuView.isVisible());
      if(this.map.mapId != 0) {
         this.mapIconView.hide();
      }
   }

   /**
    * Restores a saved or new game into the scene, loads the start map, places the player and
    * puppets, and builds the pad, menu, arrow and map-icon views; needs initGame and attachGame to
    * have run.
    */
   public void loadSaveData() {
      DataFile file = APP.getDataFile();
      file.playerData = this.playerData;
      // Slots outside 0..4 fall back to slot 0.
      if(file.slot > 4 || file.slot < 0) {
         file.slot = 0;
      }

      if(file.isNewGame) {
         file.loadClearData();
         if(file.slot > 4) {
            file.slot = 3;
            this.gameData.progress = file.slot;
         }
      }

      // With flags[23] set and slot below 3, play resumes on map 3 at 176,192 facing 3; a new game
      // in those slots sets flags[24] and starts on map 2 at the same spot.
      if(this.gameData.flags[23] && file.slot < 3) {
         file.mapId = 3;
         file.mapX = 176.0F;
         file.mapY = 192.0F;
         file.direction = 3;
      }
      else if(file.isNewGame && file.slot < 3) {
         this.gameData.flags[24] = true;
         file.mapId = 2;
         file.mapX = 176.0F;
         file.mapY = 192.0F;
         file.direction = 3;
      }

      this.initialize();
      this.mainGame.statusWindow = this.mainGame.infoView = this.menuView;
      this.mainGame.commandWindow = this.mainGame.padBaseView = this.mainGame.padView = this.keyView;
      // The saved x and y are copied before the map load and written back after the moves, so
      // whatever loading writes there is undone.
      SLVec2 savedPos = new SLVec2();
      savedPos.set(APP.getDataFile().playerData.savedX, APP.getDataFile().playerData.savedY);
      this.map.targetMap = file.mapId;
      this.map.loadTargetMap();
      this.map.startMove(file.mapX, file.mapY, file.direction);
      this.map.cameraCentered = true;
      int pageOffset = APP.getMap().pageOffset;
      // pageOffset is 256 only for the checked move on non-field maps and is then set back to its
      // earlier value.
      APP.getMap().pageOffset = 256;
      if(APP.getMap().mapId != 0) {
         APP.getMap().startMoveChecked(APP.getPlayer().tileX, APP.getPlayer().tileY, file.direction, true);
      }

      APP.getMap().pageOffset = pageOffset;
      // Seeds the player's movement history at the current position and fills it.
      this.player.pushHistory(0.0F, this.player.posX, 0.0F, this.player.posY, this.player.pendingDir);
      this.player.fillHistory();
      APP.getPlayerData().savedX = savedPos.x;
      APP.getPlayerData().savedY = savedPos.y;
      this.player.visible = true;
      this.player.animTimer2 = 0;
      this.player.cooldown = 0;

      // Every puppet of the start map is set up and marked active whether or not the slot was
      // active before.
      for(int i = 0; i < this.gameData.maps[this.map.mapId].puppetCount; ++i) {
         this.puppets[i].setup(i, this.gameData.maps[this.map.mapId].puppets[i]);
         this.puppetActive[i] = true;
      }

      // New games in slot 3 or above get the clear-data bonuses after the map is ready, and
      // flags[36] is set.
      if(file.isNewGame && file.slot >= 3) {
         file.applyClearData();
         this.gameData.flags[36] = true;
      }

      if(file.needsMigration) {
         file.migrate();
      }

      this.event.startMapEvent();
      this.longIdle = false;
      this.idleCounter = 0;
      this.pendingAction = false;
      file.needsMigration = false;
      file.isNewGame = false;
      this.event.update();
      GameSys.setState(-300);
      this.map.update();
      this.player.updateIdle();
      this.addView(1, this.keyView);
      this.keyView.setCenter(APP.getVariable().keyPositions[this.gameData.keyLayout]);
      this.keyView.setVisible(true);
      this.keyView.setPriority(1);
      this.keyView.setUniformScale(APP.getVariable().keyScales[this.gameData.padSize]);
      this.keyView.show();
      this.addView(1, this.menuView);
      this.menuView.setCenter(APP.getVariable().menuPositions[this.gameData.keyLayout]);
      this.menuView.setImageStyle(1);
      this.menuView.setSize(54.0F, 54.0F);
      this.commandIconView.setPosition(27.0F, 27.0F);
      this.commandIconView.setAlignment(0);
      this.imgArrowIcon = SLImage.loadWithFlags(APP.getResData().loadBitmap("arrow_icon.png"), 4);
      this.arrowButton = new CCtrlView();
      // Centres the 40-unit-wide arrow button under the menu; setMenuLayout(1) then gives it its
      // final y.
      float offset = (this.menuView.getSize().x - 40.0F) / 2.0F;
      this.arrowButton.create(2, this.menuView.getPosition().x + offset, 162.0F, 40.0F, 26.0F, "", 1);
      this.arrowButton.setChildrenTouchable(true);
      this.arrowIconView = new SLImageView();
      this.arrowIconView.setBitmapRegion(this.imgArrowIcon, 0.0F, 0.0F, (float)this.imgArrowIcon.getWidth(), (float)this.imgArrowIcon.getHeight());
      this.arrowIconView.setPosition(this.arrowButton.getMainView().getSize().x / 2.0F - (float)(this.imgArrowIcon.getWidth() / 2), this.arrowButton.getMainView().getSize().y / 2.0F - (float)(this.imgArrowIcon.getHeight() / 2));
      this.arrowButton.getMainView().addChild(this.arrowIconView);
      this.addView(1, this.arrowButton);
      this.mainGame.guideView = this.arrowButton;
      // Part 0 places the pad with its scale, part 1 places the pad, menu and arrow button, both
      // from keyLayout and padSize.
      this.setMenuLayout(0);
      this.setMenuLayout(1);
      this.mapIconView = new CCtrlView();
      this.mapIconView.create(2, 250.0F, 10.0F + APP.getVariable().topMargin, 54.0F, 54.0F, "", 0);
      this.mapIconView.setChildrenTouchable(true);
      this.addView(1, this.mapIconView);
      this.mainGame.subWindow = this.mapIconView.getMainView(); // GameData refreshes it, as the menu button, after a find
      this.mapIcon = new CUIImageView(new SLImageView(this.imgMapIcon));
      // The icon's origin is centred so it sits in the middle of the 54 by 54 map button at 0.4
      // scale.
      this.mapIcon.setPosition(this.mapIconView.getMainView().getSize().x / 2.0F, this.mapIconView.getMainView().getSize().y / 2.0F);
      this.mapIcon.setScale(0.4F, 0.4F);
      this.mapIcon.getImageView().centerOrigin();
      this.mapIconView.addChildView(this.mapIcon);
      this.playerData.recalcStatus();
      this.tryLoadCurrentMap();
      this.resetQueues();
   }

   /**
    * Points the many aliases on the Dq1 object at this scene's objects and gives each subsystem
    * the game reference, so every class reaches the same map, player, data and input instances.
    * Needs initGame first, since it reads those objects.
    */
   public void attachGame(Dq1 game) {
      this.mainGame = game;
      game.saveData = game.dataFile;
      game.gameScene = game;
      game.data = game.eventData = game.gameState = game.world = game.progress = game.config = game.mapTable = this.gameData;
      game.party = game.heroStatus = game.fieldState = this.playerData;
      game.hero = game.heroSprite = this.player;
      game.npcs = this.puppets;
      game.script = game.events = this.event;
      game.menu = game.display = this.command;
      game.field = this.map;
      game.padView = this.keyView;
      game.fader = game.fade = this.mask;
      game.bgm = game.itemView = game.sound;
      game.resources = game.resData;
      game.input = game.keyInput = game.keys = this.touchPanel;
      this.map.setGameScene(this.mainGame);
      this.player.setGame(this.mainGame);
      this.gameData.setGame(this.mainGame);
      this.playerData.setGame(this.mainGame);
      this.command.setGame(this.mainGame);
      this.message.setGame(this.mainGame);
      this.battle.setGame(this.mainGame);
      this.event.setGame(this.mainGame);
      this.shop.setGame(this.mainGame);
      this.mask.setGame(this.mainGame);
      game.map = this.map;
      game.player = this.playerData;
      game.gameData = this.gameData;
      game.playerData = this.playerData;
      game.command = this.command;
      game.message = this.message;
      game.battle = this.battle;
      game.event = this.event;
      game.shop = this.shop;
      game.mask = this.mask;
      game.debug = this.debug;
      game.saveData.playerData = this.playerData;
      // The save data holds the same flag arrays as gameData, so saving writes the live flags.
      game.saveData.flagsA = this.gameData.eventFlags;
      game.saveData.flagsB = this.gameData.boxOpened;
      game.saveData.flagsC = this.gameData.eventDone;
      game.saveData.flagsD = this.gameData.doorOpened;
      game.currentGameData = this.gameData;
      game.currentPlayerData = this.playerData;
      game.event = this.event;
      this.buttons[0].handlePlayer(this.player);
      this.buttons[0].handleMap(this.map);
      this.buttons[0].handleMask(this.mask);
      this.buttons[0].setGameMain(this);

      // Sets the game on all 32 puppet slots, including those created in initGame before the game
      // was attached.
      for(int i = 0; i < 32; ++i) {
         this.puppets[i].setGame(this.mainGame);
      }
   }

   /**
    * Only handles music: plays the current map's track when forced or when the sound system has no
    * slot holding it, so an already playing track is not restarted.
    */
   public void loadMapIfNeeded(boolean force, boolean restart) {
      if(force || this.mainGame.sound.getBgmSlot(GameData.mapInfo[this.map.mapId].bgm, false) == -1) {
         this.mainGame.sound.playBgm(GameData.mapInfo[this.map.mapId].bgm, true, restart);
      }
   }

   /**
    * Reports whether something usable is at the point without acting on it; with priorityTalk on
    * it previews through enqueueAction, otherwise it checks puppets, chests, doors and events in
    * that order.
    */
   public boolean checkCollision(int x, int y, int range, int mode) {
      int result = 0;
      if(APP.getVariable().priorityTalk) {
         result = this.enqueueAction(x, y, range, true) ? 1 : 0;
      }
      else {
         if(mode == 0) {
            for(int i = 0; i < this.gameData.maps[this.map.mapId].puppetCount; ++i) {
               if(this.puppetActive[i] && this.puppets[i].containsPoint(x, y)) {
                  return true;
               }
            }

            for(int i = 0; i < this.gameData.maps[this.map.mapId].chestCount; ++i) {
               if(this.gameData.isChestAt(this.gameData.maps[this.map.mapId].chests[i], x, y)) {
                  return true;
               }
            }

            // A door counts whether or not the key item is held; only handleCollision tells the
            // two apart.
            for(int i = 0; i < this.gameData.maps[this.map.mapId].doorCount; ++i) {
               if(this.gameData.isDoorAt(this.gameData.maps[this.map.mapId].doors[i], x, y)) {
                  for(int slot = 0; slot < 10; ++slot) {
                     if(this.playerData.items[slot] == 22) {
                        return true;
                     }
                  }

                  return true;
               }
            }
         }

         // Events are checked only in mode 0 and only after puppets, chests and doors found
         // nothing.
         if(mode == 0) {
            for(int i = 0; i < this.gameData.maps[this.map.mapId].eventCount; ++i) {
               if(this.gameData.isEventAt(this.gameData.maps[this.map.mapId].events[i], this.player.direction, x, y, range)) {
                  // flag 0x40: the event stands for a puppet placed behind it
                  if((this.gameData.maps[this.map.mapId].events[i].flags & 0x40) != 0) {
                     // The point is projected param*1.25 units in the facing direction, for
                     // example facing 1 at x 100 with param 16 checks x 120; if no puppet is
                     // there, scanning moves on to the next event.
                     int distance = this.gameData.maps[this.map.mapId].events[i].param;
                     int targetY;
                     if(this.player.direction == 3) {
                        targetY = (int)((float)y - (float)distance * 1.25F);
                     }
                     else {
                        targetY = y;
                     }

                     if(this.player.direction == 0) {
                        targetY = (int)((float)targetY + (float)distance * 1.25F);
                     }

                     int targetX;
                     if(this.player.direction == 2) {
                        targetX = (int)((float)x - (float)distance * 1.25F);
                     }
                     else {
                        targetX = x;
                     }

                     if(this.player.direction == 1) {
                        targetX = (int)((float)targetX + (float)distance * 1.25F);
                     }

                     for(int j = 0; j < this.gameData.maps[this.map.mapId].puppetCount; ++j) {
                        if(this.puppets[j].containsPoint(targetX, targetY)) {
                           return true;
                        }
                     }

                     continue;
                  }

                  return true;
               }
            }
         }
      }

      return result != 0;
   }

   /**
    * Turns the player by a side code relative to the current facing; codes other than 3 to 8 leave
    * the facing as it is, which is why priorities 0 to 2 from executeQueuedAction never turn the
    * player.
    */
   public void turnPlayer(int side) {
      switch(this.player.direction) {
      case 0:
         // From facing 0, codes 3 or 5 give 2, 4 or 6 give 1, and 7 or 8 give 3; the other cases
         // map the same code groups from their own facing.
         if(side == 3 || side == 5) {
            this.player.setDirection(2);
         }

         if(side == 4 || side == 6) {
            this.player.setDirection(1);
         }

         if(side == 7 || side == 8) {
            this.player.setDirection(3);
         }
         break;
      case 1:
         if(side == 3 || side == 5) {
            this.player.setDirection(0);
         }

         if(side == 4 || side == 6) {
            this.player.setDirection(3);
         }

         if(side == 7 || side == 8) {
            this.player.setDirection(2);
         }
         break;
      case 2:
         if(side == 3 || side == 5) {
            this.player.setDirection(3);
         }

         if(side == 4 || side == 6) {
            this.player.setDirection(0);
         }

         if(side == 7 || side == 8) {
            this.player.setDirection(1);
         }
         break;
      case 3:
         if(side == 3 || side == 5) {
            this.player.setDirection(1);
         }

         if(side == 4 || side == 6) {
            this.player.setDirection(2);
         }

         if(side == 7 || side == 8) {
            this.player.setDirection(0);
         }
      }
   }

   /**
    * Performs the first use it finds at the point, in the same order as checkCollision: talk to an
    * active puppet, open a chest, open a door or complain about the key, then run an event.
    */
   public boolean handleCollision(int x, int y, int range, int mode) {
      int result = 0;
      if(APP.getVariable().priorityTalk) {
         result = this.enqueueAction(x, y, range, false) ? 1 : 0;
      }
      else {
         if(mode == 0) {
            for(int i = 0; i < this.gameData.maps[this.map.mapId].puppetCount; ++i) {
               if(this.puppetActive[i] && this.puppets[i].containsPoint(x, y)) {
                  GameData$MapPuppet mapPuppet = this.gameData.maps[this.map.mapId].puppets[i];
                  // On map 34, talking to a puppet whose type has 1 in its low 16 bits switches
                  // the music to track 25 first.
                  if(this.map.mapId == 34 && (mapPuppet.type & 0xffff) == 1) {
                     this.mainGame.sound.playBgm(25, false, false);
                  }

                  this.gameData.talkTo(mapPuppet, this.player, this.puppets[i]);
                  return true;
               }
            }

            for(int i = 0; i < this.gameData.maps[this.map.mapId].chestCount; ++i) {
               if(this.gameData.isChestAt(this.gameData.maps[this.map.mapId].chests[i], x, y)) {
                  this.gameData.openChest(this.gameData.maps[this.map.mapId].chests[i]);
                  return true;
               }
            }

            for(int i = 0; i < this.gameData.maps[this.map.mapId].doorCount; ++i) {
               if(this.gameData.isDoorAt(this.gameData.maps[this.map.mapId].doors[i], x, y)) {
                  // Opening a door consumes item 22 from the first of the ten item slots that
                  // holds it; without it the no-key message shows and the door stays shut.
                  for(int slot = 0; slot < 10; ++slot) {
                     if(this.playerData.items[slot] == 22) {
                        this.gameData.openDoor(this.gameData.maps[this.map.mapId].doors[i]);
                        this.playerData.removeItem(slot, true);
                        return true;
                     }
                  }

                  this.message.showText("カギを　持っていない！[csr][key][end]");
                  return true;
               }
            }
         }

         if(mode == 0) {
            for(int i = 0; i < this.gameData.maps[this.map.mapId].eventCount; ++i) {
               if(this.gameData.isEventAt(this.gameData.maps[this.map.mapId].events[i], this.player.direction, x, y, range)) {
                  // Flag 0x40 events talk to the puppet at the projected point instead of running
                  // themselves; without such a puppet the next event is tried.
                  if((this.gameData.maps[this.map.mapId].events[i].flags & 0x40) != 0) {
                     int distance = this.gameData.maps[this.map.mapId].events[i].param;
                     int targetY;
                     if(this.player.direction == 3) {
                        targetY = (int)((float)y - (float)distance * 1.25F);
                     }
                     else {
                        targetY = y;
                     }

                     if(this.player.direction == 0) {
                        targetY = (int)((float)targetY + (float)distance * 1.25F);
                     }

                     int targetX;
                     if(this.player.direction == 2) {
                        targetX = (int)((float)x - (float)distance * 1.25F);
                     }
                     else {
                        targetX = x;
                     }

                     if(this.player.direction == 1) {
                        targetX = (int)((float)targetX + (float)distance * 1.25F);
                     }

                     for(int j = 0; j < this.gameData.maps[this.map.mapId].puppetCount; ++j) {
                        if(this.puppets[j].containsPoint(targetX, targetY)) {
                           this.gameData.talkTo(this.gameData.maps[this.map.mapId].puppets[j], this.player, this.puppets[j]);
                           return true;
                        }
                     }

                     continue;
                  }

                  this.gameData.runEvent(this.gameData.maps[this.map.mapId].events[i]);
                  return true;
               }
            }
         }
      }

      return result != 0;
   }

   /**
    * Positions the key pad (part 0) or the key pad, menu and arrow button (part 1) for the current
    * keyLayout and padSize; other part values do nothing.
    */
   public void setMenuLayout(int part) {
      int layout = this.gameData.keyLayout;
      int scaleIndex = this.gameData.padSize;
      switch(part) {
      case 0:
         float scale = APP.getVariable().keyScales[scaleIndex];
         this.mainGame.keyView.setUniformScale(scale);
         this.mainGame.keyView.updateTransform();
         float padX;
         // Even layouts at pad size 2 pin the pad to a screen edge: layout 0 to the left and the
         // others to the right of the 320-unit width, using keyMargin and half the pad width; with
         // margin 10 and width 100, layout 2 gives x 260.
         if(layout % 2 == 0 && scaleIndex == 2) {
            if(layout == 0) {
               padX = APP.getVariable().keyMargin + 0.0F + this.keyView.getPadSize().x / 2.0F;
            }
            else {
               padX = 320.0F - APP.getVariable().keyMargin - this.keyView.getPadSize().x / 2.0F;
            }
         }
         else {
            padX = APP.getVariable().keyPositions[layout].x;
         }

         // The position is set at scale 1 and the chosen scale applied afterwards.
         this.mainGame.keyView.setUniformScale(1.0F);
         this.mainGame.keyView.updateTransform();
         this.keyView.setPosition(padX, APP.getVariable().keyPositions[layout].y);
         this.mainGame.keyView.setUniformScale(scale);
         break;
      case 1:
         float keyX;
         if(layout % 2 == 0 && scaleIndex == 2) {
            if(layout == 0) {
               keyX = APP.getVariable().keyMargin + 0.0F + this.keyView.getPadSize().x / 2.0F;
            }
            else {
               keyX = 320.0F - APP.getVariable().keyMargin - this.keyView.getPadSize().x / 2.0F;
            }
         }
         else {
            keyX = APP.getVariable().keyPositions[layout].x;
         }

         // Part 1 keeps the pad's current scale instead of reading it from keyScales.
         float keyScale = this.keyView.getScale().x;
         this.mainGame.keyView.setScale(1.0F, 1.0F);
         this.mainGame.keyView.updateTransform();
         this.mainGame.keyView.setPosition(keyX, APP.getVariable().keyPositions[layout].y);
         this.mainGame.keyView.setUniformScale(keyScale);
         this.mainGame.menuView.setCenter(APP.getVariable().menuPositions[layout]);
         float offset = (this.mainGame.menuView.getSize().x - this.mainGame.arrowButton.getMainView().getSize().x) / 2.0F;
         // The arrow button goes under the menu at the menu's y plus 27, plus the menu height,
         // plus 54, centred horizontally on the menu.
         this.mainGame.arrowButton.setPosition(offset + this.mainGame.menuView.getPosition().x, this.mainGame.menuView.getPosition().y + 27.0F + this.mainGame.menuView.getSize().y + 54.0F);
         break;
      default:
         break;
      }
   }

   @Override
   public void onSelect(int layer) {
      if(layer == 0 && !this.debug.paused) {
         switch(APP.getSceneId()) {
         case 1:
            for(int i = 0; i < 5; ++i) {
               if(APP.getTitle().imageVisible[i] && APP.getTitle().titleImages[i] != null) {
                  SLRender3D.setScale(0.55F, 0.55F);
                  APP.getTitle().titleImages[i].setSmooth(false);
                  SLRender3D.drawBitmap(APP.getTitle().titleImages[i], APP.getTitle().imagePositions[i].x * 0.55F, 0.55F * APP.getTitle().imagePositions[i].y + APP.getVariable().topMargin);
               }
            }

            SLRender3D.setScale(1.0F, 1.0F);
            SLRender3D.setLineWidth(14.0F);

            for(int i = 0; i < 2; ++i) {
               if(APP.getTitle().optionFlags[i]) {
                  SLRender3D.setPaintMode(APP.getTitle().textColors[i]);
                  SLRender3D.drawStringEx(APP.getTitle().labels[i], APP.getTitle().cursorPositions[i].x, APP.getTitle().cursorPositions[i].y, true);
               }
            }

            // Credits draw only in one title phase combination: phase 20, sub-phase at least 40
            // and third phase 10.
            if(APP.getTitle().phase[0] == 20 && APP.getTitle().phase[1] >= 40 && APP.getTitle().phase[2] == 10) {
               APP.getTitle().drawCredits();
            }
            break;
         case 2:
            SLRender3D.setBit32Enabled(false);
            SLRender3D.setBit16Enabled(false);
            // The world map view is laid out once per opening: busy is cleared after drawing at 2x
            // and positioning the map view.
            if(this.command.active && this.command.busy) {
               float mapTop = (APP.getVariable().screenHeight - this.command.mapImages[0].getHeight() * 2.0F) / 2.0F;
               SLRender3D.setScale(2.0F, 2.0F);
               this.command.busy = false;
               SLRender3D.drawBitmap(this.command.mapImages[0], 0.0F, mapTop);
               this.command.mapImageView.setPosition(0.0F, mapTop);
               this.command.mapImageView.setScale(2.0F, 2.0F);
               SLRender3D.setScale(1.0F, 1.0F);
               // The marker maps the saved tile onto the 253-unit map, so savedTileX 1024 gives
               // 126.5, placed 34 units right and lifted by the marker's height.
               float cursorX = 0.0F + 253.0F * (APP.getPlayer().savedTileX / 2048.0F);
               float cursorY = mapTop + 253.0F * (APP.getPlayer().savedTileY / 2048.0F);
               this.command.haneView.setPosition(cursorX + 34.0F, cursorY + 8.0F - this.command.haneImage.getHeight());
            }
            else {
               // While an event runs behind a fully opaque mask, nothing in the field is drawn.
               if(APP.getEvent().running && APP.getMask().alpha == 255) {
                  break;
               }

               // Field draw order: tile layers, chests, doors, event markers, sub and effect
               // layers, queued sprites, map overlay, talk marker, event sprites, darkness,
               // battle, then full-screen flashes.
               this.map.buildRenderStacks();
               if(APP.getMap().mapId != 0) {
                  SLRender3D.drawSpriteBatch(APP.getMap().tileSheet, 0.0F, 0.0F, 0.0F, 0.0F, APP.getMap().mainSprites, APP.getMap().mainStackSize);
                  SLRender3D.drawSpriteBatch(APP.getMap().auxSheet, 0.0F, 0.0F, 0.0F, 0.0F, APP.getMap().shareSprites, APP.getMap().shareStackSize);
               }
               else {
                  SLRender3D.drawSpriteBatch(APP.getMap().tileSheet, 0.0F, 0.0F, 0.0F, 0.0F, APP.getMap().mainSprites, APP.getMap().mainStackSize);
               }

               this.processSwitches();
               this.processItems();
               this.drawEventMarkers();
               SLRender3D.drawSpriteBatch(APP.getMap().auxSheet, 0.0F, 0.0F, 0.0F, 0.0F, APP.getMap().subSprites, APP.getMap().subStackSize);
               SLRender3D.drawSpriteBatch(APP.getMap().yaneSheet, 0.0F, 0.0F, 0.0F, 0.0F, APP.getMap().effectSprites, APP.getMap().effectStackSize);
               this.flushDrawQueue();
               this.map.drawOverlay();
               this.drawPathOverlay();
               if(this.event.spriteActive[0]) {
                  this.event.drawSprite(0);
               }

               if(this.event.spriteActive[1]) {
                  this.event.drawSprite(1);
               }

               if(this.event.spriteActive[2]) {
                  this.event.drawSprite(2);
               }

               this.drawScreenFade();
               if(this.battle.started) {
                  this.battle.tick();
               }

               // The white flash shows when flashTimer mod 4 is 2 or 3, so it blinks in two-frame
               // steps; otherwise an active damage timer tints the screen red.
               if(this.flashTimer % 4 >= 2) {
                  SLColor color = new SLColor();
                  color.setRgb(255, 255, 255);
                  SLRender3D.fillRectWithColor(0.0F, 0.0F, 320.0F, APP.getVariable().screenHeight, color.argb);
               }
               else if(this.damageTimer > 0) {
                  SLColor color = new SLColor();
                  color.setRgba(200, 0, 0, 128);
                  SLRender3D.fillRectWithColor(0.0F, 0.0F, 320.0F, APP.getVariable().screenHeight, color.argb);
               }
            }

            SLRender3D.setBit32Enabled(true);
            SLRender3D.setBit16Enabled(true);
            break;
         case 3:
            for(int i = 0; i < APP.getEnding().extraUsed.length; ++i) {
               if(APP.getEnding().extraUsed[i] && APP.getEnding().extraImages[i] != null) {
                  SLRender3D.setScale(APP.getEnding().extraScale[i].x, APP.getEnding().extraScale[i].y);
                  SLRender3D.drawBitmap(APP.getEnding().extraImages[i], APP.getEnding().extraPos[i].x * APP.getEnding().extraScale[i].x,
                        APP.getEnding().extraPos[i].y * APP.getEnding().extraScale[i].y);
               }
            }

            SLRender3D.setScale(1.0F, 1.0F);

            // Ending text is drawn from a fixed set of 100 slots, only those marked used.
            for(int i = 0; i < 100; ++i) {
               if(APP.getEnding().textUsed[i]) {
                  SLRender3D.setPaintMode(APP.getEnding().textColor[i]);
                  SLRender3D.drawChars(APP.getEnding().texts[i], APP.getEnding().textOffset[i], APP.getEnding().textLength[i], APP.getEnding().textPos[i].x, APP.getEnding().textPos[i].y);
               }
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Acts on, or in preview only marks, the first complete queue entry, returning true when one
    * was handled and false when the queue held nothing usable. Each action stores the facing it
    * leaves so that the turn it made does not count as movement on the next enqueueAction call.
    */
   public boolean executeQueuedAction(boolean previewOnly) {
      boolean handled = true;

      for(int i = 0; i < this.actionQueue.length; ++i) {
         if(this.actionQueue[i].priority != -1 && this.actionQueue[i].index != -1 && this.actionQueue[i].type != -1) {
            if(!previewOnly) {
               switch(this.actionQueue[i].type) {
               case 0:
                  this.pathValid = true;
                  this.turnPlayer(this.puppets[this.actionQueue[i].index].pickDirection((int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), this.player.direction));
                  this.gameData.talkTo(this.gameData.maps[this.map.mapId].puppets[this.actionQueue[i].index], this.player, this.puppets[this.actionQueue[i].index]);
                  this.lastDirection = this.player.direction;
                  this.queueRemove(this.actionQueue[i].index, 0);
                  return handled;
               case 1:
                  this.pathValid = true;
                  int chestPriority = this.gameData.getChestPriority(this.gameData.maps[this.map.mapId].chests[this.actionQueue[i].index], (int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), this.player.direction);
                  // Chest priorities of 13 or more carry the turn code plus 13.
                  this.turnPlayer(chestPriority >= 13 ? chestPriority - 13 : chestPriority);
                  this.gameData.openChest(this.gameData.maps[this.map.mapId].chests[this.actionQueue[i].index]);
                  // Opening a chest clears pathSubPhase so enqueueAction rescores chests, now in
                  // phase 2.
                  this.pathSubPhase = 0;
                  this.lastDirection = this.player.direction;
                  this.queueRemove(this.actionQueue[i].index, 1);
                  return handled;
               case 2:
                  this.pathValid = true;
                  this.turnPlayer(this.gameData.getDoorPriority(this.gameData.maps[this.map.mapId].doors[this.actionQueue[i].index], (int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), this.player.direction));

                  for(int slot = 0; slot < 10; ++slot) {
                     if(this.playerData.items[slot] == 22) {
                        this.gameData.openDoor(this.gameData.maps[this.map.mapId].doors[this.actionQueue[i].index]);
                        this.playerData.removeItem(slot, true);
                        this.lastDirection = this.player.direction;
                        this.queueRemove(this.actionQueue[i].index, 2);
                        return handled;
                     }
                  }

                  this.message.showText("カギを　持っていない！[csr][key][end]");
                  this.lastDirection = this.player.direction;
                  this.queueRemove(this.actionQueue[i].index, 2);
                  return handled;
               case 3:
                  this.pathValid = true;
                  // For a 0x40 event the facing is worked out from the event's position relative
                  // to the player, with x taking precedence over y; an event at (100,40) with the
                  // player at (100,60) gives facing 3.
                  if((this.gameData.maps[this.map.mapId].events[this.actionQueue[i].index].flags & 0x40) != 0) {
                     int eventX = (int)(this.gameData.maps[this.map.mapId].events[this.actionQueue[i].index].x * 1.25F);
                     int eventY = (int)(this.gameData.maps[this.map.mapId].events[this.actionQueue[i].index].y * 1.25F);
                     int facing = eventY < (int)(this.player.worldY * 20.0F) ? 3 : 0;
                     if(eventY > (int)(this.player.worldY * 20.0F)) {
                        facing = 0;
                     }

                     if(eventX < (int)(this.player.worldX * 20.0F)) {
                        facing = 2;
                     }

                     if(eventX > (int)(this.player.worldX * 20.0F)) {
                        facing = 1;
                     }

                     for(int p = 0; p < this.gameData.maps[this.map.mapId].puppetCount; ++p) {
                        int puppetPriority = this.puppets[p].pickDirection(eventX, eventY, facing);
                        // Only a puppet whose priority is 0, 1 or 2 is talked to; if none
                        // qualifies, the break leaves the switch and the scan moves on to the next
                        // queue entry.
                        if(puppetPriority > -1 && (puppetPriority == 0 || puppetPriority == 1 || puppetPriority == 2)) {
                           this.turnPlayer(this.puppets[p].pickDirection(eventX, eventY, this.player.direction));
                           this.gameData.talkTo(this.gameData.maps[this.map.mapId].puppets[p], this.player, this.puppets[p]);
                           this.lastDirection = this.player.direction;
                           this.queueRemove(this.actionQueue[i].index, 3);
                           return handled;
                        }
                     }
                     break;
                  }

                  this.turnPlayer(this.gameData.getEventPriority(this.gameData.maps[this.map.mapId].events[this.actionQueue[i].index], this.player.direction, (int)(this.player.worldX * 20.0F), (int)(this.player.worldY * 20.0F), 0));
                  this.gameData.runEvent(this.gameData.maps[this.map.mapId].events[this.actionQueue[i].index]);
                  this.lastDirection = this.player.direction;
                  this.queueRemove(this.actionQueue[i].index, 3);
                  return handled;
               default:
                  break;
               }
            }
            else {
               switch(this.actionQueue[i].type) {
               case 0:
                  // Preview only records where the marker goes and its priority; puppets are
                  // stored divided by 1.25 so drawPathOverlay's multiplication restores their
                  // screen position.
                  this.scrollX = this.puppets[this.actionQueue[i].index].screenX / 1.25F;
                  this.scrollY = this.puppets[this.actionQueue[i].index].screenY / 1.25F;
                  this.pathMode = 0;
                  if(this.puppets[this.actionQueue[i].index].direction == 4) {
                     this.pathMode = 1;
                  }

                  this.pathValid = true;
                  this.pathValue = this.actionQueue[i].priority;
                  return handled;
               case 1:
                  this.scrollX = this.gameData.maps[this.map.mapId].chests[this.actionQueue[i].index].x;
                  this.scrollY = this.gameData.maps[this.map.mapId].chests[this.actionQueue[i].index].y;
                  this.pathMode = 1;
                  this.pathValid = true;
                  this.pathValue = this.actionQueue[i].priority;
                  return handled;
               case 2:
                  for(int slot = 0; slot < 10; ++slot) {
                     if(this.playerData.items[slot] == 22) {
                        this.scrollX = this.gameData.maps[this.map.mapId].doors[this.actionQueue[i].index].x;
                        this.scrollY = this.gameData.maps[this.map.mapId].doors[this.actionQueue[i].index].y;
                        this.pathMode = 1;
                        this.pathValid = true;
                        this.pathValue = this.actionQueue[i].priority;
                        return handled;
                     }
                  }

                  this.scrollX = this.gameData.maps[this.map.mapId].doors[this.actionQueue[i].index].x;
                  this.scrollY = this.gameData.maps[this.map.mapId].doors[this.actionQueue[i].index].y;
                  this.pathMode = 1;
                  this.pathValid = true;
                  this.pathValue = this.actionQueue[i].priority;
                  return handled;
               case 3:
                  int eventFlags = this.gameData.maps[this.map.mapId].events[this.actionQueue[i].index].flags;
                  if((eventFlags & 0x40) != 0) {
                     int eventX = (int)(this.gameData.maps[this.map.mapId].events[this.actionQueue[i].index].x * 1.25F);
                     int eventY = (int)(this.gameData.maps[this.map.mapId].events[this.actionQueue[i].index].y * 1.25F);
                     int facing = eventY < (int)(this.player.worldY * 20.0F) ? 3 : 0;
                     if(eventY > (int)(this.player.worldY * 20.0F)) {
                        facing = 0;
                     }

                     if(eventX < (int)(this.player.worldX * 20.0F)) {
                        facing = 2;
                     }

                     if(eventX > (int)(this.player.worldX * 20.0F)) {
                        facing = 1;
                     }

                     for(int p = 0; p < this.gameData.maps[this.map.mapId].puppetCount; ++p) {
                        int puppetPriority = this.puppets[p].pickDirection(eventX, eventY, facing);
                        if(puppetPriority > -1 && (puppetPriority == 0 || puppetPriority == 1 || puppetPriority == 2)) {
                           this.scrollX = this.puppets[p].screenX / 1.25F;
                           this.scrollY = this.puppets[p].screenY / 1.25F;
                           this.pathMode = 0;
                           this.pathValid = true;
                           this.pathValue = puppetPriority;
                           return handled;
                        }
                     }
                     break;
                  }

                  this.scrollX = this.gameData.maps[this.map.mapId].events[this.actionQueue[i].index].x;
                  this.scrollY = this.gameData.maps[this.map.mapId].events[this.actionQueue[i].index].y;
                  // Plain events put the icon over the player; flag 0x20 raises it over the target
                  // and flag 0x10, checked last, takes precedence with the highest offset.
                  this.pathMode = 3;
                  if((eventFlags & 0x20) != 0) {
                     this.pathMode = 1;
                  }

                  if((eventFlags & 0x10) != 0) {
                     this.pathMode = 0;
                  }

                  this.pathValid = true;
                  this.pathValue = this.actionQueue[i].priority;
                  return handled;
               default:
                  break;
               }
            }
         }
      }

      return false;
   }

   /**
    * One queued sprite: originX and originY are where it is drawn, oX to oH the source rectangle;
    * sortDrawQueue orders by originY alone.
    */
   static class DrawData {
      public SLBitmap imageId;
      public float originX;
      public float originY;
      public float oX;
      public float oY;
      public float oW;
      public float oH;
      public int queueIndex;

      DrawData() {
         this.imageId = null;
         this.originX = 0.0F;
         this.originY = 0.0F;
         this.oX = 0.0F;
         this.oY = 0.0F;
         this.oW = 0.0F;
         this.oH = 0.0F;
         this.queueIndex = 0;
      }
   }

   /**
    * One action candidate: type 0 to 3 selects puppets, chests, doors or events of the current
    * map, index is the position in that array, and a lower priority is acted on first; all -1
    * marks an empty slot.
    */
   class PriorityQueue {
      public int index;
      public int priority;
      public int type;

      public PriorityQueue(int index, int priority, int type) {
         this.index = index;
         this.priority = priority;
         this.type = type;
      }
   }
}
