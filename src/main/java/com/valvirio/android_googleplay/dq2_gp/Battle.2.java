package com.valvirio.android_googleplay.dq2_gp;

public class Battle extends SLObject {
   /**
    * Each row lists up to five indices into partRects and ends with -1. -2 marks a row that uses
    * no part. Each index from 0 to 25 appears exactly once across all rows.
    */
   public static final int[][] partIndexTable = new int[][] {
      /* 0 */ {-2, -1, -1, -1, -1},
      /* 1 */ {-1, -1, -1, -1, -1},
      /* 2 */ {-2, -1, -1, -1, -1},
      /* 3 */ {0, 1, -1, -1, -1},
      /* 4 */ {2, 3, -1, -1, -1},
      /* 5 */ {4, -1, -1, -1, -1},
      /* 6 */ {-2, -1, -1, -1, -1},
      /* 7 */ {5, 8, -1, -1, -1},
      /* 8 */ {6, 9, 11, 14, -1},
      /* 9 */ {7, 10, 12, 15, 17},
      /* 10 */ {13, 16, 18, 20, -1},
      /* 11 */ {19, 21, 23, -1, -1},
      /* 12 */ {22, 24, -1, -1, -1},
      /* 13 */ {25, -1, -1, -1, -1}
   };
   /**
    * Every row holds six values. Rows 5-25 come in groups of three that share the first two
    * values, and within a group the third value steps 0, 48, 96.
    */
   public static final int[][] partRects = new int[][] {
      /* 0 */ {44, 46, 0, 0, 76, 102},
      /* 1 */ {120, 46, 0, 0, 76, 102},
      /* 2 */ {91, 46, 76, 0, 29, 102},
      /* 3 */ {120, 46, 76, 0, 29, 102},
      /* 4 */ {116, 46, 105, 0, 8, 102},
      /* 5 */ {17, 104, 0, 104, 48, 44},
      /* 6 */ {17, 104, 48, 104, 48, 44},
      /* 7 */ {17, 104, 96, 104, 48, 44},
      /* 8 */ {141, 50, 0, 104, 48, 48},
      /* 9 */ {141, 50, 48, 104, 48, 48},
      /* 10 */ {141, 50, 96, 104, 48, 48},
      /* 11 */ {45, 46, 0, 104, 48, 48},
      /* 12 */ {45, 46, 48, 104, 48, 48},
      /* 13 */ {45, 46, 96, 104, 48, 48},
      /* 14 */ {183, 98, 0, 104, 48, 48},
      /* 15 */ {183, 98, 48, 104, 48, 48},
      /* 16 */ {183, 98, 96, 104, 48, 48},
      /* 17 */ {107, 87, 0, 104, 48, 48},
      /* 18 */ {107, 87, 48, 104, 48, 48},
      /* 19 */ {107, 87, 96, 104, 48, 48},
      /* 20 */ {55, 103, 0, 104, 48, 45},
      /* 21 */ {55, 103, 48, 104, 48, 45},
      /* 22 */ {55, 103, 96, 104, 48, 45},
      /* 23 */ {133, 47, 0, 104, 48, 48},
      /* 24 */ {133, 47, 48, 104, 48, 48},
      /* 25 */ {133, 47, 96, 104, 48, 48}
   };
   public static final int[] commandOrder = new int[] {
      0, 1, 3, 2, 4, 0, 0, 5
   };
   public static final int[][] effectParams = new int[][] {
      /* 0 */ {2, 70, 1, 0, 7},
      /* 1 */ {2, 29, 2, 0, -1},
      /* 2 */ {1, 29, 3, 1, -1},
      /* 3 */ {2, 57, 1, 0, -1},
      /* 4 */ {1, 59, 1, 1, -1},
      /* 5 */ {1, 53, 1, 1, -1},
      /* 6 */ {1, 75, 1, 1, -1},
      /* 7 */ {1, 77, 1, 0, -1},
      /* 8 */ {1, 78, 1, 0, -1},
      /* 9 */ {1, 79, 1, 0, -1},
      /* 10 */ {1, 80, 1, 0, -1},
      /* 11 */ {1, 81, 1, 0, -1}
   };
   /**
    * Ten rows of eight columns. No entry in row r is larger than r (rows 0 and 1 are all 1), and
    * along a row the values fall by at most one step in total.
    */
   public static final int[][] levelSteps = new int[][] {
      /* 0 */ {1, 1, 1, 1, 1, 1, 1, 1},
      /* 1 */ {1, 1, 1, 1, 1, 1, 1, 1},
      /* 2 */ {2, 2, 2, 2, 2, 2, 2, 2},
      /* 3 */ {3, 3, 3, 3, 3, 3, 3, 2},
      /* 4 */ {4, 4, 4, 4, 4, 4, 3, 3},
      /* 5 */ {5, 5, 5, 5, 4, 4, 4, 4},
      /* 6 */ {6, 6, 6, 6, 5, 5, 5, 5},
      /* 7 */ {7, 7, 6, 6, 6, 6, 6, 6},
      /* 8 */ {8, 8, 7, 7, 7, 7, 7, 7},
      /* 9 */ {9, 9, 8, 8, 8, 8, 8, 7}
   };
   public static final int[] slotCounts = new int[] {
      4, 3, 1, 3, 3, 1, 1
   };
   /**
    * Full-width Latin capitals A to Z (U+FF21 to U+FF3A), so index 0 is A and index 25 is Z.
    */
   private static final String[] fullWidthLetters = new String[] {
      "\uff21", "\uff22", "\uff23", "\uff24", "\uff25", "\uff26", "\uff27", "\uff28",
      "\uff29", "\uff2a", "\uff2b", "\uff2c", "\uff2d", "\uff2e", "\uff2f", "\uff30", "\uff31", "\uff32",
      "\uff33", "\uff34", "\uff35", "\uff36", "\uff37", "\uff38", "\uff39", "\uff3a"
   };
   /**
    * Quarters of 65536 in falling order: 4/4, 3/4, 2/4 and 1/4.
    */
   private static final int[] scaleSteps = new int[] {
      65536, 49152, 32768, 16384
   };
   public int turnIndex;
   public int actorIndex;
   public int targetIndex;
   public int damageValue;
   public int healValue;
   public int experienceGained;
   public int cursorRow;
   public int cursorColumn;
   public int cursorPage;
   public int cursorMax;
   public boolean menuOpen;
   public CCtrlView ctrlView;
   public CUIView commandView;
   public String currentMessage;
   public int menuMode;
   public int selectedIndex;
   public SLImage backgroundImage;
   public boolean autoBattle;
   public int goldGained;
   public int escapeCount;
   public int waitFrames;
   public int frameCounter;
   public CUIImageView cursorImageView;
   public float fadeAlpha;
   public Dq2 activity;
   public Message message;
   public SLImage[] backgroundImages;
   public SLImage[] monsterImages;
   public int[] commandTypes;
   public int[] actionFlags;
   public int[] commandTargets;
   public boolean[] partyActed;
   public boolean[] partyGuarding;
   public int[] actionCodes;
   public int[] effectCounters;
   public int[] memberOrder;
   public int[] memberSpeeds;
   public int[] memberDamage;
   public int[] messageQueue;
   public String[] nameBuffer;
   public int[] valueQueue;
   public int[] memberCommand;
   public int[] memberTarget;
   public int[] memberSpell;
   public boolean[] memberSelected;
   public int[] enemyPosX;
   public int[] enemyPosY;
   public int[] enemyWidth;
   public int[] enemyHeight;
   public int[] enemyGroup;
   public int[] enemyHp;
   public int[] enemyMaxHp;
   public int[] enemyMp;
   public int[] enemyAttack;
   public int[] enemyDefense;
   public int[] enemyAgility;
   public boolean[] enemyAlive;
   public boolean[] enemyVisible;
   public boolean[] enemyBlinking;
   public boolean[] enemySleeping;
   public boolean[] enemyConfused;
   public boolean[] enemySealed;
   public int[] enemyAction;
   public int[] enemyTarget;
   public GameData.MonsterTable[] monsters;
   public int[] partyHpShown;
   public int[] partyMpShown;
   public int[] partyShakeTimer;
   public boolean[] partyBlink;
   public boolean[] partyDamaged;
   public boolean[] partyHealed;
   public int[] turnOrder;
   public String[] enemyNames;
   public boolean[] memberReady;
   public CUIView[] layerViews;
   public CCtrlView[] commandButtons;
   public CCtrlView[][] targetButtons;
   public CCtrlView[] buttons2;
   public boolean[] buttonVisible;
   public CUIView[] statusViews;
   public SLImageView[] faceViews;
   public SLVec2 shakeOffset;
   private int effectFrame;
   private int lastSelected;
   public SLImage effectImage;
   public boolean battleStarted;
   public boolean battleEnded;
   public boolean escaped;
   public int phase;
   public int subPhase;
   public int pendingCommand;
   public int effectX;
   public int effectY;
   public int effectTimer;
   public int shakeTimer;
   public int flashTimer;
   public int messageTimer;
   public int messageIndex;
   public int resultCode;
   public int encounterType;
   public boolean surprised;
   public int enemyCount;
   public CUIView scrollView;
   public SLImage frameImage;
   public SLImage arrowImage;
   public SLBitmap screenBitmap;
   public SLBitmap bufferBitmap;
   public SLBitmap overlayBitmap;
   public long startTime;
   public boolean firstFrame;
   public CUIView rootView;
   public int listX;
   public int listY;
   public CUIView popupView;

   /**
    * Array sizes fix the capacities: three party members, seven enemy slots and 40 list buttons.
    * The list builders index buttons2 by item slot (0-9), learn-table entry (0-12) or status row
    * (0-2), all within 40.
    */
   public Battle() {
      this.backgroundImages = new SLImage[3];
      this.monsterImages = new SLImage[65];
      this.commandTypes = new int[4];
      this.actionFlags = new int[4];
      this.commandTargets = new int[4];
      this.partyActed = new boolean[5];
      this.partyGuarding = new boolean[5];
      this.actionCodes = new int[5];
      this.effectCounters = new int[12];
      this.memberOrder = new int[4];
      this.memberSpeeds = new int[4];
      this.memberDamage = new int[4];
      this.messageQueue = new int[10];
      this.nameBuffer = new String[2];
      this.valueQueue = new int[10];
      this.memberCommand = new int[3];
      this.memberTarget = new int[3];
      this.memberSpell = new int[3];
      this.memberSelected = new boolean[3];
      this.enemyPosX = new int[7];
      this.enemyPosY = new int[7];
      this.enemyWidth = new int[7];
      this.enemyHeight = new int[7];
      this.enemyGroup = new int[7];
      this.enemyHp = new int[7];
      this.enemyMaxHp = new int[7];
      this.enemyMp = new int[7];
      this.enemyAttack = new int[7];
      this.enemyDefense = new int[7];
      this.enemyAgility = new int[7];
      this.enemyAlive = new boolean[7];
      this.enemyVisible = new boolean[7];
      this.enemyBlinking = new boolean[7];
      this.enemySleeping = new boolean[7];
      this.enemyConfused = new boolean[7];
      this.enemySealed = new boolean[7];
      this.enemyAction = new int[7];
      this.enemyTarget = new int[7];
      this.monsters = new GameData.MonsterTable[7];
      this.partyHpShown = new int[3];
      this.partyMpShown = new int[3];
      this.partyShakeTimer = new int[3];
      this.partyBlink = new boolean[3];
      this.partyDamaged = new boolean[3];
      this.partyHealed = new boolean[3];
      this.turnOrder = new int[16];
      this.enemyNames = new String[7];
      this.memberReady = new boolean[3];
      this.layerViews = new CUIView[2];
      this.commandButtons = new CCtrlView[5];
      this.targetButtons = new CCtrlView[3][3];
      this.buttons2 = new CCtrlView[40];
      this.buttonVisible = new boolean[40];
      this.statusViews = new CUIView[3];
      this.faceViews = new SLImageView[3];
      this.shakeOffset = new SLVec2();
      this.effectFrame = 0;
      this.lastSelected = -1;
      for (int n = 0; n < 3; n++) {
         this.backgroundImages[n] = null;
      }
      this.effectImage = null;
      this.battleStarted = false;
      this.battleEnded = false;
      this.escaped = false;
      this.nameBuffer[0] = null;
      this.nameBuffer[1] = null;
      for (int n = 0; n < 16; n++) {
      }
      this.phase = 0;
      this.subPhase = 0;
      this.commandTypes[0] = 0;
      this.actionFlags[0] = 0;
      this.commandTargets[0] = 0;
      this.commandTypes[1] = 0;
      this.actionFlags[1] = 0;
      this.commandTargets[1] = 0;
      this.commandTypes[2] = 0;
      this.actionFlags[2] = 0;
      this.commandTargets[2] = 0;
      this.commandTypes[3] = 0;
      this.pendingCommand = 0;
      this.effectX = 0;
      this.effectY = 0;
      this.effectTimer = 0;
      this.shakeTimer = 0;
      this.flashTimer = 0;
      this.messageTimer = 0;
      this.messageIndex = 0;
      this.resultCode = 0;
      this.encounterType = 0;
      this.surprised = false;
      this.enemyCount = 0;
      for (int n = 0; n < this.monsterImages.length; n++) {
         this.monsterImages[n] = null;
      }
      // -1 marks a party member with no command, target or spell chosen yet.
      for (int n = 0; n < 3; n++) {
         this.memberCommand[n] = -1;
         this.memberTarget[n] = -1;
         this.memberSpell[n] = -1;
         this.memberSelected[n] = false;
      }
      // An enemy slot with -1 stats and all flags false is an empty slot.
      for (int n = 0; n < 7; n++) {
         this.enemyPosX[n] = -1;
         this.enemyPosY[n] = -1;
         this.enemyWidth[n] = -1;
         this.enemyHeight[n] = -1;
         this.enemyGroup[n] = -1;
         this.enemyHp[n] = -1;
         this.enemyMaxHp[n] = -1;
         this.enemyMp[n] = -1;
         this.enemyAttack[n] = -1;
         this.enemyDefense[n] = -1;
         this.enemyAgility[n] = -1;
         this.enemyAlive[n] = false;
         this.enemyVisible[n] = false;
         this.enemyBlinking[n] = false;
         this.enemySleeping[n] = false;
         this.enemyConfused[n] = false;
         this.enemySealed[n] = false;
         this.enemyAction[n] = -1;
         this.enemyTarget[n] = -1;
      }
      this.scrollView = null;
      // Images are loaded here, so the asset loader must be ready before a Battle is constructed.
      this.frameImage = SLImage.create(APP.assets().load("frame1_battle.png"), 4);
      this.arrowImage = SLImage.create(APP.assets().load("icon_arrow.png"), 4);
      this.screenBitmap = SLBitmap.create(512, 512);
      this.screenBitmap.clear();
      // The two 256x256 work bitmaps keep alpha so they can be drawn over the 512x512 screen
      // bitmap.
      this.bufferBitmap = SLBitmap.create(256, 256);
      this.bufferBitmap.setAlphaEnabled(true);
      this.bufferBitmap.clear();
      this.overlayBitmap = SLBitmap.create(256, 256);
      this.overlayBitmap.setAlphaEnabled(true);
      this.overlayBitmap.clear();
      this.startTime = 0L;
      this.firstFrame = true;
      this.rootView = new CUIView();
      for (int n = 0; n < this.layerViews.length; n++) {
         this.layerViews[n] = new CUIView();
         this.layerViews[n].setLayer(2);
      }
      // 160 is the centre of the 320-wide list area. The label sits 19 units above the list
      // height.
      this.listX = 160;
      this.listY = (int) (APP.layout().listHeight - 19.0F);
      this.popupView = null;
   }

   // --- methods ---
   public void buildCommandList() {
      // Lists the actor's ten item slots as buttons. A slot counts only when its entry is
      // positive, and the low byte of the entry picks the item name.
      int count = 0;
      int flagged = 0;
      String[] prefixes = new String[10];
      String[] notes = new String[10];
      String[] labels = new String[10];
      String[] suffixes = new String[10];
      SLVec2[] positions = new SLVec2[10];
      int[] styles = new int[10];
      float left = APP.layout().buttonLeft;
      float top = APP.layout().buttonTop;
      float gapX = APP.layout().buttonGapX;
      float gapY = APP.layout().buttonGapY;
      float width = APP.layout().buttonWidth;
      float height = APP.layout().buttonHeight;
      this.commandView.removeAllChildren();
      this.clearCountLabels();
      this.setMessageText(2);
      this.scrollView.setScale(320.0F, APP.layout().listHeight);
      this.scrollView.setPosition(0.0F, APP.layout().screenHeight - APP.layout().bottomMargin - this.scrollView.getSize().y);
      for (int slot = 0; slot < 10; slot++) {
         // Buttons are indexed by item slot, not by list position, so empty slots leave gaps in
         // buttons2 while count only grows for filled slots.
         int entry = APP.party().items[this.actorIndex][slot];
         if (entry > 0) {
            prefixes[slot] = "";
            notes[slot] = "";
            labels[slot] = "";
            suffixes[slot] = "";
            positions[slot] = new SLVec2();
            positions[slot].set(0.0F, 0.0F);
            styles[slot] = 0;
            // Entries with bit 0x100 set get button style 16; all others get style 0.
            if ((entry & 0x100) != 0) {
               labels[slot] = APP.texts().items[entry & 0xff].name;
               // two columns per row; entries from the seventh on go to the second page
               positions[slot].x = (count >= 6 ? 320 : 0) + (left + (width + gapX) * (count % 2));
               // A page holds three rows of two. The row is count / 2 on the first page and (count
               // - 6) / 2 on the second. For example, count 7 gives x = 320 + left + (width +
               // gapX) and y = top, the first row, right column of page two.
               positions[slot].y = (count >= 6 ? (count - 6) / 2 : count / 2) * (height + gapY) + top;
               this.createControl(slot);
               this.buttons2[slot].init(8, positions[slot].x, positions[slot].y, width, height, labels[slot], 16);
               this.scrollView.addChild(this.buttons2[slot]);
               this.buttonVisible[slot] = true;
               styles[slot] = 16;
               this.resetControl(slot);
               // Setting flagged makes the block below skip this slot, so it does not get a second
               // control. It is cleared again for every entry.
               flagged = 1;
            } else {
               labels[slot] = APP.texts().items[entry & 0xff].name;
            }
            labels[slot] = labels[slot] + suffixes[slot];
            if (flagged == 0) {
               positions[slot].x = (count >= 6 ? 320 : 0) + (left + (width + gapX) * (count % 2));
               positions[slot].y = (count >= 6 ? (count - 6) / 2 : count / 2) * (height + gapY) + top;
               this.createControl(slot);
               this.buttons2[slot].init(8, positions[slot].x, positions[slot].y, width, height, labels[slot], 0);
               this.scrollView.addChild(this.buttons2[slot]);
               this.buttonVisible[slot] = true;
               styles[slot] = 0;
               this.resetControl(slot);
            }
            flagged = 0;
            count++;
         }
      }
      // Seven or more entries need the second 320-wide page.
      if (count > 6) {
         this.scrollView.setPage(2, 0.0F);
         this.scrollView.setLabelPosition(this.listX, this.listY);
      }
      // The list always opens on its first page, whatever page was showing before.
      this.scrollView.scrollToPage(0);
      if (count != 0) {
         this.selectedIndex = 0;
         this.buttons2[0].select();
         this.refreshNameLabel(true);
         this.currentMessage = this.buttons2[0].getView().getLabel().getText();
         this.setLabel(this.actorIndex, 2, this.currentMessage, true);
         this.buttons2[0].getView().refresh();
      }
      if (this.ctrlView != null) {
         this.setCtrlVisible(false);
      }
   }

   /**
    * Lists the actor's thirteen learn-table entries as spell buttons. Spells not yet reached by
    * the actor's level appear as grayed, disabled "?????" buttons.
    */
   public void buildEnemyList() {
      int count = 0;
      int firstIndex = -1;
      SLVec2 pos = new SLVec2();
      int[] styles = new int[13];
      boolean[] locked = new boolean[13];
      float left = APP.layout().buttonLeft;
      float top = APP.layout().buttonTop;
      float gapX = APP.layout().buttonGapX;
      float gapY = APP.layout().buttonGapY;
      float width = APP.layout().buttonWidth;
      float height = APP.layout().buttonHeight;
      this.commandView.removeAllChildren();
      this.clearCountLabels();
      this.setMessageText(2);
      int lastIndex = 0;
      for (int spell = 0; spell < 13; spell++) {
         pos.set(0.0F, 0.0F);
         styles[spell] = 0;
         locked[spell] = false;
         // Only learn-table entries whose spell has flag bit 2 set are listed. Unlearned ones
         // still take a layout position, so learned spells keep fixed places.
         if ((GameData.spellInfo[GameData.learnTable[this.actorIndex][spell].spellId].flags & 2) != 0) {
            if (GameData.learnTable[this.actorIndex][spell].spellId == 5) {
            }
            if (GameData.learnTable[this.actorIndex][spell].level <= APP.party().level[this.actorIndex]) {
               pos.x = (count >= 6 ? 320 : 0) + (left + (width + gapX) * (count % 2));
               pos.y = (count >= 6 ? (count - 6) / 2 : count / 2) * (height + gapY) + top;
               styles[spell] = 0;
               locked[spell] = false;
               this.createControl(spell);
               this.buttons2[spell].init(8, pos.x, pos.y, width, height, APP.texts().spells[GameData.learnTable[this.actorIndex][spell].spellId].name, 0);
               this.buttonVisible[spell] = true;
               this.scrollView.addChild(this.buttons2[spell]);
               this.resetControl(spell);
               // firstIndex is a spell index, which is also the button index used to select the
               // initial entry.
               firstIndex = firstIndex == -1 ? spell : firstIndex;
               lastIndex = count;
            } else {
               // not learned yet: shown as a disabled placeholder
               pos.x = (count >= 6 ? 320 : 0) + (left + (width + gapX) * (count % 2));
               pos.y = (count >= 6 ? (count - 6) / 2 : count / 2) * (height + gapY) + top;
               styles[spell] = 0;
               locked[spell] = true;
               this.createControl(spell);
               this.buttons2[spell].init(8, pos.x, pos.y, width, height, "?????", 0);
               this.buttons2[spell].setGrayed(true);
               this.buttons2[spell].setEnabled(false);
               this.buttonVisible[spell] = true;
               this.scrollView.addChild(this.buttons2[spell]);
            }
            count++;
         }
      }
      // lastIndex is the layout position of the last learned spell, not the total count. A second
      // page is added only when a learned spell sits at position 6 or later; placeholders past
      // that point do not add one.
      if (lastIndex >= 6) {
         this.scrollView.setPage(2, 0.0F);
         this.scrollView.setLabelPosition(this.listX, this.listY);
      }
      // With no learned spell, nothing is selected and the info bar is left as it was.
      if (firstIndex != -1) {
         if (count != 0) {
            this.selectedIndex = firstIndex;
            this.currentMessage = this.buttons2[firstIndex].getView().getLabel().getText();
            this.setLabel(this.actorIndex, 2, this.currentMessage, true);
         }
         this.buttons2[firstIndex].select();
         this.selectedIndex = firstIndex;
         this.setInfoBar(true);
      }
      this.scrollView.scrollToPage(0);
   }

   /**
    * Builds one status button per party member, holding the name, a status line and a 20x30 face
    * taken from the member's face bitmap.
    */
   public void buildPartyStatus() {
      float width = APP.layout().buttonWidth;
      float rowHeight = APP.layout().statusHeight;
      // row advances only for members in the party, so the status buttons stay contiguous from
      // buttons2[0] even when a member is absent.
      int row = 0;
      for (int member = 0; member < 3; member++) {
         if (APP.party().inParty[member]) {
            int hpColor;
            if (APP.party().hp[member] == 0) {
               hpColor = 512;
            } else if (APP.shownParty().hp[member] <= APP.shownParty().maxHp[member] / 4) {
               hpColor = 256;
            } else {
               hpColor = 0;
            }
            int style;
            if (APP.party().poisoned[member]) {
               style = 0x20000 | hpColor;
            } else {
               style = hpColor;
            }
            if (APP.party().hp[member] == 0) {
               style |= 0x10000;
            }
            // The paralysis bit goes only into the button style. The name and status labels below
            // get hpColor | 4 without the poison, death or paralysis bits.
            int buttonStyle = APP.party().paralyzed[member] ? style | 0x80000 : style;
            String statusText;
            // When actionFlags[1] is 500, the second line of each status row depends on the item
            // the actor has selected. The bounds check keeps the item at 0 for an actor outside
            // 0-2 or a slot outside 0-9, which falls through to the HP line.
            if (this.actionFlags[1] == 500) {
               int item = 0;
               if (this.actorIndex >= 0 && this.actorIndex < 3 && this.actionCodes[0] >= 0 && this.actionCodes[0] < 10) {
                  item = APP.party().items[this.actorIndex][this.actionCodes[0]] & 0xff;
               }
               // the status line shows the value the selected item affects
               switch (item) {
                  case 61:
                     statusText = "すばやさ" + " " + R2AddFunc.padNumber(APP.party().agility[member], 3);
                     break;
                  case 62:
                     statusText = "MP" + R2AddFunc.padNumber(APP.party().mp[member], 3) + "/" + R2AddFunc.padNumber(APP.party().maxMp[member], 3);
                     break;
                  case 64:
                     statusText = "ちから" + " " + R2AddFunc.padNumber(APP.party().strength[member], 3);
                     break;
                  case 65:
                     statusText = "みのまもり" + " " + R2AddFunc.padNumber(APP.party().defense[member], 3);
                     break;
                  default:
                     statusText = "HP" + R2AddFunc.padNumber(APP.party().hp[member], 3) + "/" + R2AddFunc.padNumber(APP.party().maxHp[member], 3);
                     break;
               }
            } else {
               statusText = "HP" + R2AddFunc.padNumber(APP.party().hp[member], 3) + "/" + R2AddFunc.padNumber(APP.party().maxHp[member], 3);
            }
            String name = APP.party().names[member];
            // For example, row 1 is placed at buttonTop + gapY + (gapY + rowHeight) - 8. Rows are
            // spaced by rowHeight plus one gap.
            int y = (int) (APP.layout().buttonTop + (APP.layout().buttonGapY + (APP.layout().buttonGapY + rowHeight) * row) - 8.0F);
            this.createControl(row);
            // The button is centred on x = 160, half the 320-wide list area.
            this.buttons2[row].init(2, (int) (160.0F - width / 2.0F), y, width, rowHeight, "", buttonStyle);
            this.buttons2[row].setEnabled(true);
            this.buttons2[row].getView().getLabel().setPosition(APP.layout().panelWidth / 2.0F - 25.0F, rowHeight / 2.0F - 5.0F);
            this.buttons2[row].getView().getLabel().setAlignment(16);
            this.buttonVisible[row] = true;
            this.scrollView.insertChild(this.buttons2[row]);
            CCtrlView nameView = new CCtrlView();
            nameView.init(1, this.buttons2[row].getView().getSize().x / 2.0F - 25.0F, rowHeight / 2.0F - 12.0F, 0.0F, 0.0F, name, hpColor | 4);
            this.buttons2[row].addCtrl(nameView);
            CCtrlView statusView = new CCtrlView();
            statusView.init(1, this.buttons2[row].getView().getSize().x / 2.0F - 25.0F, rowHeight / 2.0F + 2.0F, 0.0F, 0.0F, statusText, hpColor | 4);
            this.buttons2[row].addCtrl(statusView);
            CUIImageView faceView = new CUIImageView(new SLImageView());
            faceView.setZoom(1.0F, 1.0F);
            faceView.getImageView().setBitmapRegion(APP.graphics().faceBitmap(member), 0.0F, 0.0F, 20.0F, 30.0F);
            faceView.setPosition(10.0F, 2.0F);
            this.buttons2[row].addImage(faceView);
            row++;
         }
      }
      this.setCtrlVisible(false);
      this.scrollView.setPageWithArrows(0, 0.0F, 0);
      // Pending command 4 also refreshes the name label.
      if (this.pendingCommand == 4) {
         this.refreshNameLabel(true);
      }
   }

}
