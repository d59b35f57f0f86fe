/*
 * Runs one turn-based fight between the hero and a single monster as a state machine that advances
 * once per frame. startBattle chooses the music, loads the backdrop images and builds the
 * monster's stat table, then resets state to phase 0. Repeated updateBattle calls then move
 * state[0] through these phases: intro, encounter text, command input, monster choice, turn
 * resolution, rewards or defeat, and exit. Most steps wait for the shared message window to close.
 * playerTurn and enemyTurn first fill messages, damage and actionCode, then show the text, run
 * effects and apply the damage over later calls. tick and drawEnemy draw the scene each frame
 * through an offscreen bitmap, and endBattle frees the battle resources and gives control back to
 * the field.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

public class Battle extends SLObject {
  /**
   * Set by playerTurn when the escape roll succeeds. Together with command 3 it sends the battle
   * from the turn phase straight to exit phase 7.
   */
  public boolean escaped;
  /**
   * The player's choice for this round, as returned by updateCommandMenu: 1 attack, 3 escape, 16
   * plus a spell index, 4096 plus a list index for items. Values from 8192 take the branch in
   * playerTurn that removes an item and attacks. It is 0 when ambush -1 or noActTurns costs the
   * player the round.
   */
  public int command;
  /**
   * Holds canEscape's result for the round. True runs playerTurn before enemyTurn; false runs them
   * in the other order.
   */
  public boolean canAttack;
  /**
   * Set by pickMonsterAction(true) when the chosen action is 2. playerTurn halves its damage once
   * and then clears it, so that action weakens the player's next blow.
   */
  public boolean skipAction;
  /**
   * The monster's action for the round, taken from monsterTable.actions. 0 does nothing, 1 is a
   * physical attack, 2 only shows a line, 3 tries to leave, 32 to 34 are fixed-range attacks, and
   * other values from 16 cast spell (value - 16).
   */
  public int monsterAction;
  /**
   * The monster's current hit points. clearText sets them, playerTurn lowers them, and healing in
   * enemyTurn raises them up to monsterTable.hp. They can drop below zero, which state 4 treats as
   * a win.
   */
  public int hp;
  /**
   * The monster's magic points. enemyTurn takes a spell's cost only when the monster could afford
   * it.
   */
  public int mp;
  /**
   * Damage of the action being resolved. The steps of playerTurn or enemyTurn share it, and it is
   * copied into message buffer 2 for the texts.
   */
  public int damage;
  /**
   * Effect code for playEffect: 0x4000 plus the weapon, 0x4100 plus an item id, or 0x4200 plus a
   * spell index. 0 means no animation.
   */
  public int actionCode;
  /**
   * Turns the player cannot act, set to 4 by the monster's spell 2. playerTurn counts it down and
   * rolls each round to end it early.
   */
  public int noActTurns;
  /**
   * Set by the monster's spell 4. While it is true, every player spell fails and no MP is spent.
   */
  public boolean blocked;
  /**
   * Turns the monster cannot act, set to 4 by the player's spell 2 or item 26. enemyTurn counts it
   * down with the same kind of early recovery roll.
   */
  public int stunTurns;
  /**
   * Set by the player's spell 4. While it is true, the monster's spells fail but still cost MP,
   * and canCastSpell may turn it to another action.
   */
  public boolean buffed;
  /**
   * Result of rollAmbush for the first round: 1 skips the monster's action, -1 skips the player's
   * command, 0 is a normal round. State 4 resets it to 0 after the round.
   */
  public int ambush;
  /**
   * Offscreen 512x512 target. drawEnemy draws the scene into it and then scales it onto the
   * screen.
   */
  public SLBitmap bitmap;
  /**
   * Status view rebuilt by refreshStatusWindow and moved sideways by shake effect 12288.
   */
  public CCtrlView messageView;
  /**
   * Center point of the zoomed monster picture on screen, copied from screenBounds[1] in
   * initialize.
   */
  public SLVec2 monsterPos;
  public SLVec2 textPos;
  /**
   * Window holding the monster's name label. It is shown with the command buttons and positioned
   * when the intro ends.
   */
  public CUIView battleWindow;
  public CUIView commandWindow;
  /**
   * True when startBattle loaded a second backdrop layer into shadowImage, which drawEnemy then
   * draws over monsterImage.
   */
  public boolean dualImage;
  /**
   * Phase machine for updateBattle. state[0] is the phase and state[1] the step within it.
   * state[2] is the sub-step of playerTurn or enemyTurn, or a frame count. state[3] is a minimum
   * wait in frames.
   */
  public int[] state;
  /**
   * Backdrop group: the area number on map 0, or a zoneGroups entry elsewhere. It selects
   * backgroundFiles and the formationSlots row.
   */
  public int formationIndex;
  /**
   * Twenty reusable view slots. Slots 0 to 3 are the command buttons, 0 to 9 the list entries
   * (each at its spell or item slot index), and 18 and 19 the spell bar labels. viewActive marks
   * which slots are live.
   */
  public CCtrlView[] commandViews;
  public SLRectView statusBar;
  public int monsterId;
  public GameData$MonsterTable monsterTable;
  /**
   * Alpha of the black overlay drawn by drawEnemy. It rises from 16 to 128 over the eight zoom
   * frames of the intro.
   */
  public int fadeAlpha;
  private int pendingAction;
  /**
   * Monster picture loaded from GameData.monsterFiles in initialize and drawn by drawCutIn.
   */
  public SLImage backgroundImage;
  /**
   * First backdrop image, from GameData.backgroundFiles. drawEnemy draws it first into the
   * offscreen bitmap.
   */
  public SLImage monsterImage;
  /**
   * Second backdrop layer, used only when dualImage is set.
   */
  public SLImage shadowImage;
  /**
   * Failed escape tries in this battle. rollEscape's chance rises as it grows.
   */
  public int escapeAttempts;
  /**
   * Set when the chosen list was empty, so the command buttons are rebuilt after the explaining
   * message closes.
   */
  public boolean retryMenu;
  /**
   * Where drawCutIn draws the monster picture inside the offscreen layer. Monster 39 is drawn 12
   * pixels lower.
   */
  public int drawX;
  public int drawY;
  /**
   * Index of the focused list entry, which chooses the text in the info or status bar. -1 when
   * nothing is focused.
   */
  public int currentSelect;
  private int lastSelect;
  /**
   * When true, endBattle briefly switches to scene 4 and then restores the scene id. It is set on
   * most victories and when the monster leaves.
   */
  public boolean fadeOut;
  /**
   * Cleared when the monster is beaten or leaves.
   */
  public boolean battleActive;
  
  /**
   * [0] is the origin the status view shakes around. [1] (160, 212) is the center point monsterPos
   * takes for the monster picture.
   */
  public static final SLVec2[] screenBounds = { new SLVec2( 0.0f, 0.0f ), new SLVec2( 160.0f, 212.0f ) };
  
  /**
   * tick calls drawEnemy only while this is true. The intro zoom turns it on.
   */
  public boolean showMonster;
  /**
   * Time at which endBattle ran. resumeAfterPause uses it to detect a long gap.
   */
  public long lastTickTime;
  
  public boolean[] viewActive;
  /**
   * Frames of the current animation: five, or six when effectKind is 6. playEffect loads them and
   * updateEffects frees them when the animation ends.
   */
  public SLImage[] effectImages;
  /**
   * Last tapped command button: 0 attack, 1 item list, 2 spell list, 3 escape. It steers
   * updateCommandMenu and decides which bar is shown on focus.
   */
  public int menuMode;
  /**
   * 5 or 6: the highest frame slot that updateEffects frees when an animation ends.
   */
  public int effectKind;
  
  /**
   * Position in the monster's action list for the ordered patterns 5 and 6.
   */
  public int attackCursor;
  
  /**
   * Backdrop group for each mapId other than 0, read by startBattle.
   */
  private static final int[] zoneGroups = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 6, 6, 7, 8, 8, 8, 8, 9, 10, 10, 10, 10, 10, 10, 9, 0 };
  private static final int[] monsterImageOffsets = new int[] { 0, 0, 1, 2, 3, 1, 4, 5, 2, 6, 1, 7, 8, 4, 9, 7, 0, 2, 9, 5, 6, 10, 4, 11, 12, 12, 13, 10, 7, 9, 14, 10, 8, 15, 14, 12, 15, 14, 16, 17 };
  
  public boolean firstFrame;
  /**
   * One row per animation id from decodeCommand. Column 1 is the frame count updateEffects plays,
   * and column 3 is a sound id played by playEffect (-1 for none). Columns 0 and 2 are only read
   * into locals. Rows 11 to 15 are empty.
   */
  public static final int[][] actionTable = new int[][] { 
    new int[] { 0xb8, 5, 0, 0x32 }, new int[] { 0xb8, 5, 1, 0x32 }, new int[] { 0xb8, 5, 2, 0x32 }, new int[] { 0xbd, 5, 3, 0x2e }, 
    new int[] { 0xbd, 5, 4, 0x2e }, new int[] { 0xbd, 5, 5, 0x2e }, new int[] { 0xbd, 5, 6, 0x2e }, new int[] { 0xbd, 5, 7, 0x33 }, 
    new int[] { 0xc7, 5, -1, 0x2f }, new int[] { 0xcc, 5, 8, 0x30 }, new int[] { 0xc7, 5, -1, 0x36 }, new int[] { 0, 0, -1, -1 }, 
    new int[] { 0, 0, -1, -1 }, new int[] { 0, 0, -1, -1 }, new int[] { 0, 0, -1, -1 }, new int[] { 0, 0, -1, -1 }, 
    new int[] { 0xc2, 5, -1, 0x2b }, new int[] { 0xc7, 5, -1, 0x36 }, new int[] { 0xcc, 5, 9, 0x2c }, new int[] { 0xd1, 5, -1, 0x37 }, 
    new int[] { 0xd6, 6, -1, 0x2b }, new int[] { 220, 6, -1, 0x2d }, new int[] { 226, 6, -1, 0x34 } };
  public boolean started;
  /**
   * Two lines per action: [0] is shown before the animation and [1] after the damage is applied. A
   * null entry skips that line.
   */
  public String[] messages;
  /**
   * Entries 0 to 3 hold the four frame corners drawn by drawEnemy.
   */
  public SLStackData[] spriteData;
  /**
   * Index of a view just tapped. updateCursor sets it and updateCommandMenu consumes it; -1 means
   * none.
   */
  public int pendingSelect;
  public SLImageView titleImage;
  public int effectImageId;
  public int[] listIds;
  /**
   * stepFlags[0] means the command menu is open, [1] that a spell or item list replaced the
   * buttons, and [2] that an item choice waits one more pass. pendingFlags mark changes that tick
   * consumes.
   */
  public boolean[] stepFlags;
  public boolean[] pendingFlags;
  public CCtrlView titleView;
  /**
   * updateBattle does nothing while this is above zero; tick counts it down.
   */
  public int waitFrames;
  /**
   * Horizontal shake offset for the backdrop and frame. It is nonzero only during effect 12288.
   */
  public int shakeX;
  /**
   * actionTable row of the running animation.
   */
  public int effectId;
  /**
   * Kind of the running effect, the top hex digit of its code (4096, 8192, 12288 or 16384). 0
   * means idle, which is what the turn steps wait for.
   */
  public int effectPhase;
  /**
   * Slot rows per backdrop group, indexed by formationIndex in clearText.
   */
  private static final int[][] formationSlots = new int[][] { 
    new int[] { 0xad, -1, 0 }, new int[] { 0xae, -1, -1 }, new int[] { 0xad, 0xaf, 1 }, new int[] { 0xb0, -1, -1 }, 
    new int[] { 0xb1, -1, -1 }, new int[] { 0xb0, 0xb2, -1 }, new int[] { 0xb3, -1, 2 }, new int[] { 0xb3, -1, 3 }, 
    new int[] { 0xb5, 0xb4, 4 }, new int[] { 0xb5, -1, 5 }, new int[] { 0xb3, -1, 6 }, new int[] { 0xb6, -1, -1 } };
  /**
   * One-shot redraw request: tick calls APP.redraw once and clears it.
   */
  public boolean monsterDefeated;
  /**
   * Replaces a starting hp of 9 or less with a random entry from row hp. E.g. hp 3 picks from a
   * row holding seven 3s and one 2. Row 0 holds only 1, so a computed 0 becomes 1.
   */
  private static final int[][] damageSpread = new int[][] { 
    new int[] { 1, 1, 1, 1, 1, 1, 1, 1 }, new int[] { 1, 1, 1, 1, 1, 1, 1, 1 }, new int[] { 2, 2, 2, 2, 2, 2, 2, 2 }, new int[] { 3, 3, 3, 3, 3, 3, 3, 2 }, 
    new int[] { 4, 4, 4, 4, 4, 4, 3, 3 }, new int[] { 5, 5, 5, 5, 4, 4, 4, 4 }, new int[] { 6, 6, 6, 6, 5, 5, 5, 5 }, new int[] { 7, 7, 6, 6, 6, 6, 6, 6 }, 
    new int[] { 8, 8, 7, 7, 7, 7, 7, 7 }, new int[] { 9, 9, 8, 8, 8, 8, 8, 7 } };
  /**
   * Zoom progress of the intro, from 1/8 to 1.
   */
  public float introScale;
  /**
   * Style flags for drawn texts: 512 when the hero has 0 HP, 256 at a quarter of max HP or less,
   * otherwise 0.
   */
  public int textStyle;
  public Message message;
  /**
   * Recovery chances out of 65536 for rollHit. Row 0 serves the player's noActTurns and row 1 the
   * monster's stunTurns; the column is the turns left, capped at 3. 49152 is 75%, 32768 is 50%,
   * 16384 is 25%, and 65536 passes any lower roll.
   */
  private static final int[][] hitChanceTable = new int[][] { 
    new int[] { 49152, 32768, 16384, 16384 }, new int[] { 65536, 49152, 32768, 16384 } };
  /**
   * Set when an attack's weapon bits equal 7 in decodeCommand. On a win over monster 39 it sets
   * flag 16.
   */
  public boolean hasBonus;
  /**
   * [0] is the zoomed region of the offscreen bitmap shown on screen. [1] is the half of the
   * monster picture that drawCutIn draws.
   */
  public CutData[] cutData;
  /**
   * Frame counter of the running effect. It counts down for 4096, 8192 and 12288, and up for
   * 16384.
   */
  public int cutTimer;
  /**
   * drawEnemy draws the monster picture only while this is true. Effect 8192 toggles it to make
   * the picture blink.
   */
  public boolean showCutEffect;
  /**
   * 1 blocks escaping and skips the ambush roll. startBattle sets it for the special fights.
   */
  public int noEscape;
  /**
   * Shown as the second line after a successful escape, in place of a game text.
   */
  private final String waitTag = "[wait:1000]";
  /**
   * menuArgs[0] is the spell list step (0 while choosing, 999 while the not-enough-MP text shows).
   * menuArgs[1] is the chosen entry index.
   */
  public int[] menuArgs;
  /**
   * Position of the status view, moved sideways by the shake effect.
   */
  public SLVec2 cutPos;
  public Dq1 game;
  
  /**
   * Allocates the fixed-size arrays that other methods index into (20 view slots, 12 list ids, 4
   * cut rectangles) and the offscreen bitmap with its texture. Every battle reuses them.
   */
  public Battle() {
    state = new int[4];
    stepFlags = new boolean[3];
    pendingFlags = new boolean[3];
    menuArgs = new int[5];
    listIds = new int[12];
    messages = new String[2];
    monsterPos = new SLVec2();
    textPos = new SLVec2();
    spriteData = new SLStackData[8];
    cutData = new CutData[4];
    commandViews = new CCtrlView[20];
    viewActive = new boolean[20];
    effectImages = new SLImage[10];
    cutPos = new SLVec2();
    pendingAction = 0;
    lastSelect = -1;
    backgroundImage = null;
    started = false;
    monsterDefeated = false;
    messages[0] = null;
    messages[1] = null;
    messageView = null;
    waitFrames = 0;
    shakeX = 0;
    firstFrame = true;
    
    for (int i = 0; i < spriteData.length; i++)
      spriteData[i] = new SLStackData();
    
    for (int i = 0; i < cutData.length; i++)
      cutData[i] = new CutData();
    
    bitmap = SLBitmap.create(512, 512);
    bitmap.createTexture();
  }
  
  /**
   * Chooses the monster's action from the eight entries of monsterTable.actions according to the
   * table's pattern. With target true, an action of 2 is kept and sets skipAction. With false,
   * used for re-picks from enemyTurn, a 2 is swapped for the next entry.
   */
  public int pickMonsterAction(boolean target) {
    int index = 7;
    int picked = 0;
    skipAction = false;
    int roll = SLFunc.nextRandom(256);
    int pattern = monsterTable.pattern;
    int slot;
    
    if (pattern == 5) {
      // cycles through the action list in order
      slot = attackCursor;
      attackCursor++;
      if (attackCursor > 7)
        attackCursor = 0;
    } else if (pattern != 6) {
      // Weighted choice: adds the pattern's weights for slots 0 to 6 until the total passes the
      // roll. E.g. weights 64 and 64 with a roll of 100 stop at slot 1. If the seven weights never
      // pass the roll, the loop ends at slot 7, which takes the rest.
      int total = 0;
      for (slot = 0; slot < 7; slot++) {
        total += GameData.actionWeights[pattern][slot];
        if (total > roll)
          break;
      }
    } else {
      // picks one of each pair of slots in turn
      slot = attackCursor + SLFunc.nextRandom(2);
      // Moves the cursor to the start of the next pair. 2 becomes 4, and 6 becomes 8, which wraps
      // to 0, so slot 6 or 7 is followed by slot 0 or 1.
      attackCursor = (attackCursor / 2 + 1) * 2;
      if (attackCursor > 7)
        attackCursor = 0;
    }
    
    if (slot >= 0)
      picked = slot;
    
    if (picked <= 7)
      index = picked;
    
    if (monsterTable.actions[index] == 2) {
      if (target) {
        skipAction = true;
      } else {
        index++;
        // & 7 wraps index 7 back to 0.
        index &= 7;
      }
    }
    
    return monsterTable.actions[index];
  }
  
  /**
   * Frees the battle images, status view, name window and offscreen bitmap, nulling each so a
   * second call does nothing. Unlike endBattle, it also frees bitmap and leaves the field UI as it
   * is.
   */
  @Override
  public void release() {
    if (backgroundImage != null) {
      SLFunc.updateObject(backgroundImage);
      backgroundImage = null;
    }
    
    if (monsterImage != null) {
      SLFunc.updateObject(monsterImage);
      monsterImage = null;
    }
    
    if (shadowImage != null) {
      SLFunc.updateObject(shadowImage);
      shadowImage = null;
    }
    
    if (messageView != null) {
      SLFunc.updateObject(messageView);
      messageView = null;
    }
    
    if (battleWindow != null) {
      SLFunc.updateObject(battleWindow);
      battleWindow = null;
    }
    
    if (bitmap != null) {
      SLFunc.updateObject(bitmap);
      bitmap = null;
    }
  }
  
  /**
   * Prepares a fight with the given monster: music, backdrop images, a new stat table, special
   * stats and escape bans, and a hidden field UI. Resetting state to phase 0 makes the next
   * updateBattle calls run the intro; initialize and clearText run from there.
   */
  public void startBattle(int monsterId) {
    if (monsterId == 39)
      game.sound.playBgm(14, false, false);
    else
      game.sound.playBgm(0, false, false);
    
    started = true;
    noEscape = 0;
    this.monsterId = monsterId;
    message = game.message;
    
    for (int i = 0; i < state.length; i++)
      state[i] = 0;
    
    // On map 0 the backdrop follows the area under the hero, shifted to start at 0. Area values
    // outside 1 to 5 fall back to group 0.
    if (game.map.mapId == 0) {
      formationIndex = game.map.getArea((int) game.hero.posX, (int) game.hero.posY) - 1;
      if (formationIndex < 0 || formationIndex >= 5)
        formationIndex = 0;
    } else {
      formationIndex = zoneGroups[game.map.mapId];
    }
    
    // Groups 2, 5 and 8 use two layered images. The second goes to shadowImage, and dualImage
    // makes drawEnemy draw it on top.
    if (formationIndex == 2) {
      monsterImage = SLImage.loadWithFlags(game.resData.getBinary(GameData.backgroundFiles[formationIndex]), 4);
      shadowImage = SLImage.loadWithFlags(game.resData.getBinary(GameData.backgroundFiles[12]), 4);
      monsterImage.setNearestMag(true);
      shadowImage.setNearestMag(true);
      dualImage = true;
    } else if (formationIndex == 5) {
      monsterImage = SLImage.loadWithFlags(game.resData.getBinary(GameData.backgroundFiles[3]), 4);
      shadowImage = SLImage.loadWithFlags(game.resData.getBinary(GameData.backgroundFiles[formationIndex]), 4);
      monsterImage.setNearestMag(true);
      shadowImage.setNearestMag(true);
      dualImage = true;
    } else if (formationIndex == 8) {
      monsterImage = SLImage.loadWithFlags(game.resData.getBinary(GameData.backgroundFiles[formationIndex]), 4);
      shadowImage = SLImage.loadWithFlags(game.resData.getBinary(GameData.backgroundFiles[13]), 4);
      monsterImage.setNearestMag(true);
      shadowImage.setNearestMag(true);
      dualImage = true;
    } else {
      monsterImage = SLImage.loadWithFlags(game.resData.getBinary(GameData.backgroundFiles[formationIndex]), 4);
      dualImage = false;
    }
    
    // A new table object per battle; the overrides below are written to it rather than to
    // GameData.monsters.
    monsterTable = new GameData$MonsterTable(GameData.monsters[monsterId]);
    
    if (game.map.mapId == 21 && monsterId == 30) {
      monsterTable.agility = 47;
      monsterTable.attack = 68;
      monsterTable.defense = 72;
      monsterTable.hp = 150;
      monsterTable.mp = 0;
      monsterTable.exp = 950;
      monsterTable.gold = 250;
      noEscape = 1;
    } else if (monsterId == 24) {
      noEscape = 1;
    } else if (APP.getMap().mapId == 12 && monsterId == 33) {
      noEscape = 1;
    } else if (monsterId >= 38) {
      formationIndex = 11;
      noEscape = 1;
    }
    
    hasBonus = false;
    showCutEffect = false;
    showMonster = false;
    // Hides the field key and UI views and stops the hero from walking until endBattle turns
    // walking back on.
    APP.getKeyView().hide();
    APP.getUiView().hide();
    APP.getMessage().window.setPosition(0.0f, 480.0f - APP.getVariable().menuHeight - 65.0f);
    APP.getPlayer().walkEnabled = false;
    fadeOut = false;
    // Frees any command views left over from an earlier battle, so all twenty slots start empty.
    for (int i = 0; i < 20; i++) {
      if (commandViews[i] != null) {
        SLFunc.updateObject(commandViews[i]);
        commandViews[i] = null;
      }
    }
  }
  
  public void setGame(Dq1 game) {
    this.game = game;
  }
  
  public void showText(String text, boolean showBox) {}
  
  /**
   * Recovery roll while the player (isPlayer 0) or the monster (1) is disabled. bonus is the turns
   * left after this round's decrement, capped at 3. E.g. the monster dropping from 1 to 0 reads
   * 65536 and recovers on any roll below it; the player dropping from 4 to 3 reads 16384, a 25%
   * chance.
   */
  public boolean rollHit(int isPlayer, int bonus) {
    int index;
    
    if (bonus > 3)
      index = 3;
    else
      index = bonus;
    
    int value = SLFunc.nextRandom(65536);
    return value < hitChanceTable[isPlayer][index];
  }
  
  /**
   * Physical damage: defense is halved unless it is 255 or more, the difference is halved, and
   * randomness is added by size. E.g. attack 40 and defense 20: 40 - 10 = 30, halved to 15; bonus
   * is 15/4 + 1 = 4, so a roll of 0 to 3 is added to 15*7/8 = 13, giving 13 to 16.
   */
  public int rollDamage(int attack, int defense) {
    int amount;
    
    if (defense < 255)
      amount = defense / 2;
    else
      amount = defense;
    
    int diff = attack - amount;
    int damage = diff / 2;
    
    // An attack at or below the halved defense gives 1 or less, even negative, and the result
    // becomes 0 or 1.
    if (damage <= 1) {
      damage = SLFunc.nextRandom(2);
    } else if (damage <= 9) {
      int offset = SLFunc.nextRandom(3) - 2;
      damage += offset;
    } else {
      int bonus = damage / 4 + 1;
      int roll = bonus * SLFunc.nextRandom(256) / 256;
      damage = damage * 7 / 8 + roll;
    }
    
    // Capped at 254 for blows from either side.
    if (damage > 254)
      return 254;
    
    return damage;
  }
  
  /**
   * Runs at the start of the intro. It loads the monster picture into backgroundImage (drawn by
   * drawCutIn) and builds the hidden name window. It also resets selection, the wait counter and
   * the view flags, so updateCursor and the menus start clean.
   */
  public void initialize() {
    backgroundImage = SLImage.loadWithFlags(game.resData.getBinary(GameData.monsterFiles[monsterId]), 4);
    backgroundImage.setNearestMag(true);
    int imageId = monsterImageOffsets[monsterId] + 153 + 1;
    
    if (backgroundImage != null) {}
    
    for (int i = 0; i < 16; i++) {}
    
    // Monster 39's picture is drawn 12 pixels lower; updateEffects sets the same values again
    // after a shake.
    if (monsterId == 39) {
      drawX = 25;
      drawY = 12;
    } else {
      drawX = 25;
      drawY = 0;
    }
    
    APP.getKeyView().hide();
    APP.getUiView().hide();
    // Puts the center of the zoomed picture at screenBounds[1].
    monsterPos.set(Battle.screenBounds[1]);
    textPos.set(0.0f, 0.0f);
    battleWindow = new CUIView();
    battleWindow.setSize(160.0f, 30.0f);
    battleWindow.setTouchable(false);
    battleWindow.hide();
    CCtrlView label = new CCtrlView();
    label.showMessage(1, 8.0f, 8.5f, 0.0f, 0.0f, APP.getGameData().monsterNames[monsterId].name, 4);
    label.getMainView().setAlignment(16);
    battleWindow.addChild(label);
    APP.checkView(2, battleWindow);
    pendingSelect = -1;
    currentSelect = -1;
    waitFrames = 0;
    
    for (int i = 0; i < 20; i++)
      viewActive[i] = false;
    
    // Only clears the references; playEffect and updateEffects free the images themselves.
    for (int i = 0; i < effectImages.length; i++)
      effectImages[i] = null;
  }
  
  public void setWindowShown(boolean shown) {}
  
  // true when the monster should pick another action instead of this spell
  public boolean canCastSpell(int spellIndex) {
    // With too little MP the answer depends on spellMode. At 0 the monster tries anyway and fails
    // in enemyTurn; any positive mode makes it re-pick. With enough MP it re-picks only while the
    // player's spell 4 is active and spellMode is 2.
    int cost = GameData.spells[spellIndex].mpCost;
    
    if (mp - cost < 0)
      return monsterTable.spellMode > 0;
    
    return buffed && monsterTable.spellMode == 2;
  }
  
  /**
   * Amount or success for a spell or special attack, by action id (spell index + 16, or 32 to 34).
   * actor 0 is the player and 1 the monster. Heals and damage come from randomRange, effect spells
   * 18 and 20 return 1 for success and 0 for failure, and other ids return 0.
   */
  public int rollSkillDamage(int actor, int actionId) {
    int damage = 0;
    
    if (actionId == 16) {
      if (actor == 0)
        damage = SLFunc.randomRange(25, 30);
      else
        damage = SLFunc.randomRange(15, 30);
    } else if (actionId == 24) {
      damage = SLFunc.randomRange(85, 100);
    } else if (actionId == 17) {
      // For the player's damage spells, resist[0] works as a hit chance: the damage is kept only
      // when the roll out of 100 does not exceed it, so a higher value means more hits.
      if (actor == 0) {
        damage = SLFunc.randomRange(16, 20);
        if (SLFunc.nextRandom(100) > monsterTable.resist[0])
          damage = 0;
      } else {
        damage = SLFunc.randomRange(6, 12);
      }
    } else if (actionId == 25) {
      if (actor == 0) {
        damage = SLFunc.randomRange(50, 65);
        if (SLFunc.nextRandom(100) > monsterTable.resist[0])
          damage = 0;
      } else {
        damage = SLFunc.randomRange(30, 45);
      }
    } else if (actionId == 18) {
      // The player's spell 2 succeeds by resist[1] out of 100. The monster's succeeds with 24576
      // out of 65536, which is 37.5%.
      if (actor == 0) {
        if (SLFunc.nextRandom(100) < monsterTable.resist[1])
          damage = 1;
      } else if (SLFunc.nextRandom(65536) < 24576) {
        damage = 1;
      }
    } else if (actionId == 20) {
      // Same rule for spell 4, using resist[2].
      if (actor == 0) {
        if (SLFunc.nextRandom(100) < monsterTable.resist[2])
          damage = 1;
      } else if (SLFunc.nextRandom(65536) < 24576) {
        damage = 1;
      }
    } else if (actionId == 32) {
      damage = SLFunc.randomRange(12, 20);
    } else if (actionId == 33) {
      damage = SLFunc.randomRange(16, 23);
    } else if (actionId == 34) {
      damage = SLFunc.randomRange(65, 72);
    }
    
    return damage;
  }
  
  /**
   * Resets the per-battle monster and status fields, loads HP and MP from monsterTable and turns
   * battleActive on. It runs when the intro fade finishes, before any turn.
   */
  public void clearText() {
    if (formationSlots[formationIndex][0] >= 0 && 0 != 0 && formationSlots[formationIndex][2] >= 0) {}
    
    if (formationSlots[formationIndex][1] >= 0 && 0 != 0) {}
    
    noActTurns = 0;
    blocked = false;
    escaped = false;
    escapeAttempts = 0;
    hp = monsterTable.hp;
    mp = monsterTable.mp;
    stunTurns = 0;
    buffed = false;
    skipAction = false;
    battleActive = true;
    
    // Except for monster 39, and monster 30 on map 21, HP is cut by a random percentage. E.g. 30
    // HP with a roll of 20 gives 80 * 30 / 100 = 24.
    if (monsterId != 39 && (APP.getMap().mapId != 21 || monsterId != 30)) {
      hp = (100 - SLFunc.nextRandom(21)) * hp / 100;
      
      if (hp <= 9)
        hp = damageSpread[hp][SLFunc.nextRandom(8)];
    }
  }
  
  /**
   * true builds the four command buttons in a 2x2 grid inside a new commandWindow and shows the
   * name window. false frees that window, hides the name window and marks all twenty slots
   * inactive, so updateCursor stops polling them.
   */
  public void showCommandMenu(boolean visible) {
    float left = APP.getVariable().marginLeft;
    float top = APP.getVariable().marginTop;
    // The second column starts one 134-pixel button plus columnGap to the right; the second row
    // starts one button height plus rowGap lower.
    float right = 134.0f + left + APP.getVariable().columnGap;
    float bottom = APP.getVariable().buttonHeight + top + APP.getVariable().rowGap;
    if (visible) {
      commandWindow = new CUIView();
      commandWindow.setSize(320.0f, APP.getVariable().menuHeight);
      // Sits at the bottom of the 480-pixel screen, just above the back button.
      commandWindow.setPosition(0.0f, 480.0f - APP.getVariable().menuHeight - APP.getVariable().backButtonHeight + APP.getVariable().offsetY);
      commandWindow.setTouchable(false);
      new SLColor().setRgb(255, 255, 255);
      commandViews[0] = new CCtrlView();
      commandViews[0].showMessage(2, left, top, 134.0f, APP.getVariable().buttonHeight, "\u3053\u3046\u3052\u304d", 1);
      commandViews[1] = new CCtrlView();
      commandViews[1].showMessage(2, right, top, 134.0f, APP.getVariable().buttonHeight, "\u3069\u3046\u3050", 1);
      commandViews[2] = new CCtrlView();
      commandViews[2].showMessage(2, left, bottom, 134.0f, APP.getVariable().buttonHeight, "\u3058\u3085\u3082\u3093", 1);
      commandViews[3] = new CCtrlView();
      commandViews[3].showMessage(2, right, bottom, 134.0f, APP.getVariable().buttonHeight, "\u306b\u3052\u308b", 1);
      
      for (int i = 0; i < 4; i++) {
        commandViews[i].setTouchable(true);
        commandViews[i].setChildrenTouchable(true);
        commandViews[i].getMainView().setTouchable(true);
        commandViews[i].getMainView().setChildrenTouchable(true);
      }
      
      commandWindow.addChild(commandViews[0]);
      commandWindow.addChild(commandViews[1]);
      commandWindow.addChild(commandViews[2]);
      commandWindow.addChild(commandViews[3]);
      // Slots 0 to 3 become menuMode 0 to 3 when tapped.
      viewActive[0] = true;
      viewActive[1] = true;
      viewActive[2] = true;
      viewActive[3] = true;
      battleWindow.show();
      APP.checkView(0, commandWindow);
      showText(APP.getPlayerData().name, true);
    } else {
      if (commandWindow != null) {
        SLFunc.updateObject(commandWindow);
        commandWindow = null;
      }
      
      if (battleWindow != null)
        battleWindow.hide();
      
      for (int i = 0; i < 20; i++)
        viewActive[i] = false;
    }
  }
  
  /**
   * Escape roll, given the number of earlier failures. noEscape blocks it, and a stunned monster
   * or ambush 1 lets it succeed without a roll. Otherwise the chance is bonus[min(attempts, 3)]
   * out of 65536: 50% for the first two tries, 75% for the third, 87.5% from the fourth on.
   */
  public boolean rollEscape(int attempts) {
    boolean success = true;
    int[] bonus = new int[] { 32768, 32768, 49152, 57344 };
    
    if (noEscape == 1) {
      success = false;
    } else if (stunTurns == 0 && ambush != 1) {
      int region = APP.getRegion();
      // a hero well above the region's level always escapes
      if (region < 0 || region > 19 || APP.getPlayerData().level - GameData.regionLevels[region] <= 5) {
        int index;
        if (attempts > 3)
          index = 3;
        else
          index = attempts;
        
        success = SLFunc.nextRandom(65536) < bonus[index];
      }
    }
    
    return success;
  }
  
  /**
   * Blow that ignores defense, used on the 1-in-32 roll in playerTurn. It is power times 55 to 65
   * over 64, e.g. 55 to 65 for power 64, capped at 254.
   */
  public int rollAttackPower(int power) {
    int multiplier = 55 + SLFunc.nextRandom(11);
    int result = multiplier * power / 64;
    
    if (result > 254)
      return 254;
    
    return result;
  }
  
  /**
   * Called each frame to advance the phase in state[0]: 0 intro, 1 encounter text, 2 command
   * input, 3 monster choice, 4 turn resolution, 5 rewards, 6 defeat, 7 exit. Most steps return at
   * once while the message window is open, so the text pacing drives the battle.
   */
  public void updateBattle() {
    if (game.heroStatus.hp == 0)
      textStyle = 512;
    else if (game.heroStatus.hp <= game.heroStatus.maxHp / 4)
      textStyle = 256;
    else
      textStyle = 0;
    
    // waitFrames pauses the whole machine; tick lowers it.
    if (waitFrames <= 0) {
      switch (state[0]) {
        case 0:
          // Intro: fades, loads images through initialize, waits for the mask, resets the monster
          // through clearText, plays the battle sound, then zooms the picture in over eight
          // frames.
          if (state[1] == 0) {
            APP.getMask().fade(-50, 1, true);
            initialize();
            state[1] = 10;
          } else if (state[1] == 10) {
            APP.getMask().fade(-270, 1, false);
            state[1] = 20;
          } else if (state[1] == 20) {
            if (!APP.getMask().finished) {
              APP.setBusy(true);
            } else {
              APP.setBusy(false); // busy only while the mask fades in, or the field takes no more actions
              clearText();
              state[1] = 30;
              state[2] = 1;
            }
          } else if (state[1] == 30) {
            state[2]--;
            if (state[2] == 0) {
              if (monsterId == 39)
                game.sound.play(14);
              else
                game.sound.play(0);
              state[1] = 40;
              state[2] = 8;
            }
          } else if (state[1] == 40) {
            state[2]--;
            float portion = (8.0f - state[2]) / 8.0f;
            introScale = portion;
            SLVec2 vec = new SLVec2();
            vec.x = monsterImage.getWidth() * 1.3333f * portion;
            vec.y = monsterImage.getHeight() * 1.3333f * portion;
            cutData[0].left = monsterImage.getWidth() - monsterImage.getWidth() * portion;
            cutData[0].top = monsterImage.getHeight() - monsterImage.getHeight() * portion;
            cutData[0].width = monsterImage.getWidth() * 2 * portion;
            cutData[0].height = monsterImage.getHeight() * 2 * portion;
            showMonster = true;
            fadeAlpha = (int) (portion * 128.0f);
            
            if (state[2] == 0)
              state[1] = 50;
          } else if (state[1] == 50) {
            // Final layout: the cut-in shows the left half of the monster picture, the name window
            // is placed and the status view is built.
            textPos.set(160.0f - backgroundImage.getWidth() * 1.3333f / 4.0f, 210.0f - backgroundImage.getHeight() * 1.3333f / 2.0f);
            showCutEffect = true;
            cutData[1].left = 0.0f;
            cutData[1].top = 0.0f;
            cutData[1].width = backgroundImage.getWidth() / 2;
            cutData[1].height = backgroundImage.getHeight();
            battleWindow.setPosition(160.0f, 282.0f + APP.getVariable().offsetY);
            refreshStatusWindow();
            monsterDefeated = true;
            state[0] = 1;
            state[1] = 0;
          }
          break;
        
        case 1:
          // Encounter text with buffer 0 set to the monster's name. keepOpen holds the window open
          // for the ambush text that may follow.
          if (state[1] == 0) {
            APP.getMessage().keepOpen = true;
            APP.getMessage().setBufferText(0, APP.getGameData().monsterNames[monsterId].name);
            APP.getMessage().showText(APP.getGameData().getText(0, 0));
            state[1] = 10;
          } else if (state[1] == 10) {
            if (!APP.getMessage().isShowing) {
              APP.getMessage().keepOpen = false;
              // The ambush roll happens only when escape is allowed, so the special fights never
              // open with a free round.
              if (noEscape == 0) {
                ambush = rollAmbush();
                if (ambush == 1) {
                  APP.getMessage().keepOpen = true;
                  APP.getMessage().showText(APP.getGameData().getText(0, 1));
                } else if (ambush == -1) {
                  APP.getMessage().keepOpen = true;
                  APP.getMessage().showText(APP.getGameData().getText(0, 2));
                }
              } else {
                ambush = 0;
              }
              
              state[1] = 20;
            }
          } else if (state[1] == 20 && !APP.getMessage().isShowing) {
            state[0] = 2;
            state[1] = 0;
          }
          break;
        
        case 2:
          // Command input. Ambush -1 or noActTurns skip the menu with command 0; otherwise
          // updateCommandMenu returns -1 until a command is chosen.
          if (ambush == -1) {
            command = 0;
          } else if (noActTurns > 0) {
            command = 0;
          } else {
            if (APP.getMessage().isShowing && APP.getMessage().waitingKey)
              APP.setPromptVisible(true);
            else
              APP.setPromptVisible(false);
            
            command = updateCommandMenu();
          }
          
          if (command >= 0) {
            APP.setPromptVisible(false);
            state[0] = 3;
            state[1] = 0;
            monsterDefeated = true;
            
            // With ambush -1 the menu was never opened, so there is nothing to close.
            if (ambush != -1)
              showCommandMenu(false);
            
            for (int i = 0; i < stepFlags.length; i++) {
              stepFlags[i] = false;
              pendingFlags[i] = false;
            }
          }
          break;
        
        case 3:
          // The monster's choice is made before the turn order is known. Ambush 1 and stunTurns
          // leave it idle.
          if (ambush == 1) {
            monsterAction = 0;
          } else if (stunTurns > 0) {
            monsterAction = 0;
          } else {
            monsterAction = pickMonsterAction(true);
          }
          
          state[0] = 4;
          state[1] = 0;
          break;
        
        case 4:
          // Round order: canEscape true runs steps 10, 20, 30 (player first), false runs 20, 10,
          // 30. state[2] returns to 0 so the next turn method starts fresh.
          if (state[1] == 0) {
            canAttack = canEscape();
            
            if (canAttack)
              state[1] = 10;
            else
              state[1] = 20;
            
            state[2] = 0;
          } else if (state[1] == 10) {
            if (APP.getMessage().isShowing)
              break;
            
            // playerTurn returns true once its messages are done. A monster at 0 HP or below ends
            // the round in step 100, and a successful escape goes to the exit phase.
            if (playerTurn()) {
              if (hp <= 0) {
                battleActive = false;
                showCutEffect = false;
                monsterDefeated = true;
                state[1] = 100;
                APP.getMessage().keepOpen = true;
                APP.getMessage().keepVisible = true;
                APP.getMessage().showTextAt(APP.getGameData().getText(0, 36), true);
              } else if (command == 3 && escaped) {
                state[0] = 7;
                state[1] = 0;
              } else if (canAttack) {
                state[1] = 20;
              } else {
                state[1] = 30;
              }
              
              state[2] = 0;
            }
          } else if (state[1] == 20) {
            if (APP.getMessage().isShowing)
              break;
            
            // A hero at 0 HP goes to step 200 and the defeat phase. Action 3 means the monster
            // left, so the battle exits with fadeOut set.
            if (enemyTurn()) {
              if (APP.getPlayerData().hp <= 0) {
                APP.getMessage().keepOpen = true;
                APP.getMessage().showText(APP.getGameData().getText(0, 6));
                state[1] = 200;
              } else if (monsterAction == 3) {
                state[0] = 7;
                state[1] = 0;
                fadeOut = true;
              } else if (canAttack) {
                state[1] = 30;
              } else {
                state[1] = 10;
              }
              
              state[2] = 0;
            }
          } else if (state[1] == 30) {
            if (APP.getMessage().isShowing)
              break;
            
            // Both sides have acted. Step 999 clears ambush, so it affects only the first round,
            // and returns to command input.
            state[1] = 999;
          } else if (state[1] == 100) {
            if (APP.getMessage().isShowing)
              break;
            
            // Win: clears the player's disabling statuses and rebuilds the status view. Monsters
            // 38 and up skip the rewards; the others go to phase 5 with fadeOut set.
            noActTurns = 0;
            blocked = false;
            refreshStatusWindow();
            
            if (monsterId >= 38) {
              state[0] = 7;
              state[1] = 0;
            } else {
              state[0] = 5;
              state[1] = 0;
              fadeOut = true;
            }
            
            APP.getMessage().showText(APP.getGameData().getText(0, 37));
            
            // Records the outcome of the special fights in story flags. Monsters 38 and 39 end
            // without the scene switch.
            if (APP.getMap().mapId == 21 && monsterId == 30)
              APP.getGameData().flags[12] = true;
            else if (monsterId == 24)
              APP.getGameData().flags[14] = true;
            else if (APP.getMap().mapId == 12 && monsterId == 33)
              APP.getGameData().flags[6] = true;
            else if (monsterId == 38)
              fadeOut = false;
            else if (monsterId == 39) {
              APP.getGameData().flags[1] = true;
              if (hasBonus)
                APP.getGameData().flags[16] = true;
              
              if (APP.getPlayerData().hasItem(7))
                APP.getGameData().flags[2] = true;
              
              fadeOut = false;
            }
          } else if (state[1] == 200) {
            if (APP.getMessage().isShowing)
              break;
            
            state[0] = 6;
            state[1] = 0;
          } else if (state[1] == 999) {
            if (APP.getMessage().isShowing)
              break;
            
            ambush = 0;
            state[0] = 2;
            state[1] = 0;
          }
          break;
        
        case 5:
          if (state[1] == 0) {
            if (APP.getMessage().isShowing)
              break;
            
            // Rewards: grants the experience, then loops through steps 10 to 80 once per level
            // gained, checking canLevelUp on every pass, and finally grants the gold.
            APP.getMessage().keepOpen = false;
            APP.getMessage().setBuffer(1, monsterTable.exp);
            APP.getPlayerData().addExp(monsterTable.exp);
            APP.getMessage().showTextAt(APP.getGameData().getText(0, 38), true);
            state[1] = 10;
          } else if (state[1] == 10) {
            if (APP.getMessage().isShowing)
              break;
            
            if (APP.getPlayerData().canLevelUp()) {
              state[1] = 15;
              // state[3] makes the fanfare step last at least six frames, in addition to waiting
              // for sound 15 to stop.
              state[3] = 6;
              game.sound.play(15);
            } else {
              state[1] = 90;
            }
          } else if (state[1] == 15) {
            state[3]--;
            if (game.sound.getStatus(15) == -1 && state[3] < 0) {
              // The level is raised only for the status redraw and then put back. The growth
              // tables below are still read at the old level, and levelUp runs in step 80.
              APP.getPlayerData().level++;
              refreshStatusWindow();
              APP.getPlayerData().level--;
              APP.getMessage().setBuffer(1, APP.getPlayerData().level + 1);
              APP.getMessage().appendText(APP.getGameData().getText(0, 40));
              state[1] = 20;
            }
          } else if (state[1] == 20) {
            if (APP.getMessage().isShowing)
              break;
            
            int gain = PlayerData.strengthUp[APP.getPlayerData().strengthType][APP.getPlayerData().level];
            if (gain != 0) {
              APP.getMessage().setBuffer(1, gain);
              APP.getMessage().appendText(APP.getGameData().getText(0, 41));
            }
            
            state[1] = 30;
          } else if (state[1] == 30) {
            if (APP.getMessage().isShowing)
              break;
            
            int gain = PlayerData.agilityUp[APP.getPlayerData().agilityType][APP.getPlayerData().level];
            if (gain != 0) {
              APP.getMessage().setBuffer(1, gain);
              APP.getMessage().appendText(APP.getGameData().getText(0, 42));
            }
            
            state[1] = 40;
          } else if (state[1] == 40) {
            if (APP.getMessage().isShowing)
              break;
            
            int gain = PlayerData.maxHpUp[APP.getPlayerData().maxHpType][APP.getPlayerData().level];
            if (gain != 0) {
              APP.getMessage().setBuffer(1, gain);
              APP.getMessage().appendText(APP.getGameData().getText(0, 43));
            }
            
            state[1] = 50;
          } else if (state[1] == 50) {
            if (APP.getMessage().isShowing)
              break;
            
            int gain = PlayerData.maxMpUp[APP.getPlayerData().maxMpType][APP.getPlayerData().level];
            if (gain != 0) {
              APP.getMessage().setBuffer(1, gain);
              APP.getMessage().appendText(APP.getGameData().getText(0, 44));
            }
            
            state[1] = 60;
          } else if (state[1] == 60) {
            if (APP.getMessage().isShowing)
              break;
            
            int gain = PlayerData.luckUp[APP.getPlayerData().luckType][APP.getPlayerData().level];
            if (gain != 0) {
              APP.getMessage().setBuffer(1, gain);
              APP.getMessage().appendText(APP.getGameData().getText(0, 45));
            }
            
            state[1] = 70;
          } else if (state[1] == 70) {
            if (APP.getMessage().isShowing)
              break;
            
            int learned = 0;
            
            // Announces only the first spell whose level equals the new level.
            for (int i = 0; i < 10 && learned == 0; i++) {
              if (GameData.spells[i].level == APP.getPlayerData().level + 1) {
                APP.getMessage().setBufferText(1, APP.getGameData().spellTexts[i].name);
                APP.getMessage().appendText(APP.getGameData().getText(0, 46));
                learned++;
              }
            }
            
            state[1] = 80;
          } else if (state[1] == 80) {
            if (APP.getMessage().isShowing)
              break;
            
            APP.getPlayerData().levelUp();
            state[1] = 10;
          } else if (state[1] == 90) {
            if (APP.getMessage().isShowing)
              break;
            
            // The gold text is skipped when the monster gives no gold.
            int gold = monsterTable.gold;
            if (gold != 0) {
              APP.getPlayerData().addGold(gold);
              APP.getMessage().setBuffer(1, gold);
              APP.getMessage().appendText(APP.getGameData().getText(0, 39));
            }
            
            state[1] = 999;
          } else if (state[1] == 999) {
            if (APP.getMessage().isShowing)
              break;
            
            state[0] = 7;
            state[1] = 0;
          }
          break;
        
        case 6:
          if (state[1] == 0) {
            // Defeat: plays sound 9 and waits at least six frames, for the sound to end and for a
            // tap or back press. Then it fades out, ends the battle and starts the death event.
            game.sound.play(9);
            state[1] = 10;
            state[3] = 6;
          } else if (state[1] == 10) {
            state[3]--;
            if (game.sound.getStatus(9) == -1 && state[3] < 0 && (APP.isTapped() || game.keyInput.isBackPressed())) {
              GameSys.setWait(300);
              APP.getMask().fade(300, 0, true);
              state[1] = 20;
            }
          } else if (state[1] == 20 && !APP.isFading()) {
            started = false;
            APP.getMessage().keepVisible = false;
            APP.getMessage().keepOpen = false;
            endBattle();
            APP.getEvent().start(APP.getGameData().deathEvent, 1, 1);
          }
          break;
        
        case 7:
          // Exit: starts the fade once the last text closes, then waits for a tap or back press
          // before calling endBattle.
          if (state[1] == 0) {
            if (APP.getMessage().isShowing)
              break;
            
            APP.startFade(false, true);
            state[1] = 10;
          } else if (state[1] == 10) {
            if (APP.isTapped() || game.keyInput.isBackPressed()) {
              started = false;
              APP.getMessage().keepVisible = false;
              APP.getMessage().keepOpen = false;
              endBattle();
            }
          }
          break;
        
        default:
          break;
      }
    }
  }
  
  /**
   * true builds the back button in the screen's bottom-right corner, using the left half of
   * imgButton as its picture. updateCommandMenu treats a tap on it like the back key and leaves
   * the list. false removes and frees it.
   */
  public void showTitle(boolean visible) {
    if (visible) {
      titleView = new CCtrlView();
      titleView.showMessage(2, 320.0f - APP.getVariable().backButtonWidth, APP.getVariable().screenHeight - APP.getVariable().backButtonHeight, APP.getVariable().backButtonWidth, APP.getVariable().backButtonHeight, "", 1);
      titleImage = new SLImageView();
      titleImage.setBitmapRegion(APP.getGame().imgButton, 0.0f, 0.0f, APP.getGame().imgButton.getWidth() / 2, APP.getGame().imgButton.getHeight());
      titleImage.setAlignment(0);
      titleImage.setPosition(titleView.getMainView().getSize().x / 2.0f, titleView.getMainView().getSize().y / 2.0f);
      titleView.addChild(titleImage);
      titleView.setChildrenTouchable(true);
      APP.checkView(1, titleView);
      titleView.getMainView().setImageStyle(1);
    } else {
      titleView.removeFromParent();
      SLFunc.updateObject(titleView);
    }
  }
  
  /**
   * Resolves the item in the given inventory slot and returns its damage to the monster, or 0 for
   * none. The slot's low 8 bits are the item id and 0x100 marks it equipped. It fills messages[0]
   * and [1] for playerTurn and uses up or removes items as each case needs.
   */
  public int prepareAction(int slot) {
    int result = 0;
    int[] messageIds = new int[3];
    int itemId = APP.getPlayerData().items[slot] & 0xff;
    messages[0] = APP.getGameData().itemMessages[0];
    messages[1] = APP.getGameData().itemMessages[4];
    
    if (itemId == 6) {
      messages[0] = APP.getGameData().itemMessages[34];
      messages[1] = APP.getGameData().itemMessages[7];
      int amount = SLFunc.randomRange(12, 36);
      // Item 6 does damage only when the roll does not exceed resist[0].
      if (SLFunc.nextRandom(100) <= monsterTable.resist[0])
        result = amount;
    } else if (itemId == 19) {
      messages[0] = APP.getGameData().itemMessages[35];
      messages[1] = APP.getGameData().itemMessages[7];
      // Monster 16 takes only 0 or 1 damage from items 19 and 23.
      if (monsterId == 16)
        result = SLFunc.nextRandom(2);
      else
        result = SLFunc.randomRange(4, 6);
      
      APP.getPlayerData().useItem(slot, true);
    } else if (itemId == 20) {
      messages[1] = null;
      
      // Item 20: an equipped copy is taken off. Otherwise one of two messages is chosen by
      // hasItem, and the second removes the slot.
      if ((APP.getPlayerData().items[slot] & 0x100) != 0) {
        messages[0] = APP.getGameData().itemMessages[3];
        APP.getPlayerData().removeEquipped(itemId);
      } else if (APP.getPlayerData().hasItem(itemId)) {
        messages[0] = APP.getGameData().itemMessages[43];
      } else {
        messages[0] = APP.getGameData().itemMessages[2];
        messages[1] = APP.getGameData().itemMessages[36];
        APP.getPlayerData().removeItem(slot);
      }
    } else if (itemId == 21) {
      messages[0] = APP.getGameData().itemMessages[15];
      messages[1] = APP.getGameData().itemMessages[16];
    } else if (itemId == 23) {
      messages[0] = APP.getGameData().itemMessages[37];
      messages[1] = APP.getGameData().itemMessages[7];
      if (monsterId == 16)
        result = SLFunc.nextRandom(2);
      else
        result = SLFunc.randomRange(16, 20);
      
      APP.getPlayerData().useItem(slot, true);
    } else if (itemId == 26) {
      messages[0] = APP.getGameData().itemMessages[20];
      
      if (stunTurns != 0) {
        messages[1] = null;
      } else {
        // Item 26 stuns when the roll is not above threshold. For monster 24 (65536) any roll
        // stuns, for monsters 25 and 35 about one roll in eight, and for all others only a roll of
        // 0.
        int threshold;
        if (monsterId == 24)
          threshold = 65536;
        else if (monsterId != 25 && monsterId != 35)
          threshold = 0;
        else
          threshold = 8192;
        
        if (SLFunc.nextRandom(65536) > threshold) {
          messages[1] = APP.getGameData().itemMessages[4];
        } else {
          messages[1] = APP.getGameData().itemMessages[38];
          stunTurns = 4;
        }
      }
    } else if (itemId == 27) {
      messages[0] = APP.getGameData().itemMessages[21];
      messages[1] = APP.getGameData().itemMessages[39];
    } else if (itemId == 30) {
      messages[0] = APP.getGameData().itemMessages[40];
      messages[1] = APP.getGameData().itemMessages[41];
    } else if (itemId == 18 || itemId == 33 || itemId == 34 || itemId == 35 || itemId == 36 || itemId == 37 || itemId == 38 || itemId == 39 || itemId == 40) {
      // Items 18 and 33 to 40 are handled by Window.applyItem, which returns message indexes in
      // messageIds. A negative index leaves that line empty.
      Window.applyItem(slot, message, messageIds, game);
      
      if (messageIds[0] >= 0)
        messages[0] = APP.getGameData().itemMessages[messageIds[0]];
      else
        messages[0] = null;
      
      if (messageIds[1] >= 0)
        messages[1] = APP.getGameData().itemMessages[messageIds[1]];
      else
        messages[1] = null;
    }
    
    // A reference comparison: a zero result replaces the damage line only when messages[1] is the
    // itemMessages[7] entry itself.
    if (result == 0 && messages[1] == APP.getGameData().itemMessages[7])
      messages[1] = APP.getGameData().itemMessages[42];
    
    return result;
  }
  
  /**
   * Tears the battle down: frees the monster images, status view and windows, closes the command
   * menu, and hands control back to the field (mask off, message window cleared, walking on). The
   * defeat and exit phases reach it after clearing started.
   */
  public void endBattle() {
    if (backgroundImage != null) {
      SLFunc.updateObject(backgroundImage);
      backgroundImage = null;
    }
    
    monsterTable = null;
    
    if (monsterImage != null) {
      SLFunc.updateObject(monsterImage);
      monsterImage = null;
    }
    
    if (shadowImage != null) {
      SLFunc.updateObject(shadowImage);
      shadowImage = null;
    }
    
    if (messageView != null) {
      SLFunc.updateObject(messageView);
      messageView = null;
    }
    
    if (battleWindow != null) {
      SLFunc.updateObject(battleWindow);
      battleWindow = null;
    }
    
    showCommandMenu(false);
    APP.getMask().active = false;
    APP.getMessage().window.hide();
    APP.getMessage().resetLines();
    fadeAlpha = 0;
    APP.getPlayer().walkEnabled = true;
    showMonster = false;
    // Stored for resumeAfterPause.
    lastTickTime = SLFunc.currentTimeMillis();
    firstFrame = false;
    
    // Runs the change for scene 4, then restores sceneId, so the current scene id is kept.
    if (fadeOut) {
      int sceneId = game.sceneManager.sceneId;
      game.sceneManager.sceneId = 4;
      game.sceneManager.change();
      game.sceneManager.sceneId = sceneId;
      fadeOut = false;
    }
    
    System.gc();
  }
  
  /**
   * Spell bar above the list: an 18-pixel half-transparent strip 2 pixels above commandWindow.
   * Slot 18 shows the focused spell's three description lines and slot 19 shows cost/current MP,
   * right-aligned, e.g. 3/12. It needs commandWindow and a spell index in currentSelect; false
   * frees both labels and the strip.
   */
  public void showStatusBar(boolean visible) {
    if (visible) {
      statusBar = new SLRectView(0.0f, 0.0f, 0);
      statusBar.setSize(320.0f, 18.0f);
      statusBar.setPosition(0.0f, commandWindow.getPosition().y - statusBar.getSize().y - 2.0f);
      statusBar.setPaintMode(SLColor.packArgb(0, 0, 0, 128));
      String name = APP.getGameData().spellTexts[currentSelect].lines[0] + " " + APP.getGameData().spellTexts[currentSelect].lines[1] + " " + APP.getGameData().spellTexts[currentSelect].lines[2];
      commandViews[18] = new CCtrlView();
      commandViews[18].showMessage(1, 5.0f, 3.0f, 0.0f, 0.0f, name, textStyle | 4);
      commandViews[19] = new CCtrlView();
      String value = String.format("%d/%d", Integer.valueOf(GameData.spells[currentSelect].mpCost), Integer.valueOf(APP.getPlayerData().mp));
      commandViews[19].showMessage(1, 315.0f, 3.0f, 0.0f, 0.0f, value, textStyle | 0x1000002);
      APP.checkView(0, statusBar);
      statusBar.addChild(commandViews[18]);
      statusBar.addChild(commandViews[19]);
      viewActive[18] = true;
      viewActive[19] = true;
    } else {
      if (commandViews[18] != null) {
        SLFunc.updateObject(commandViews[18]);
        commandViews[18] = null;
      }
      
      if (commandViews[19] != null) {
        SLFunc.updateObject(commandViews[19]);
        commandViews[19] = null;
      }
      
      if (statusBar != null) {
        SLFunc.updateObject(statusBar);
        statusBar = null;
      }
      
      viewActive[18] = false;
      viewActive[19] = false;
    }
  }
  
  /**
   * If more than 500 ms have passed since endBattle, shows the field key and UI views again and
   * sets firstFrame.
   */
  public void resumeAfterPause() {
    if (SLFunc.currentTimeMillis() - lastTickTime > 500L) {
      APP.getKeyView().show();
      APP.getUiView().show();
      firstFrame = true;
    }
  }
  
  /**
   * Starts an effect whose top hex digit picks its kind. 4096 flickers the monster picture for 20
   * ticks, 8192 blinks it for 20, 12288 shakes for 8, and 16384 plays an actionTable animation.
   * Any other code, 0 included, leaves effectPhase at 0, so the turn steps waiting for it continue
   * at once.
   */
  public void playEffect(int code) {
    effectPhase = 0xf000 & code;
    cutTimer = 0;
    
    if (effectPhase == 4096) {
      cutTimer = 20;
    } else if (effectPhase == 8192) {
      cutTimer = 20;
    } else if (effectPhase == 12288) {
      cutTimer = 8;
    } else if (effectPhase == 16384) {
      effectId = decodeCommand(code);
      cutTimer = 0;
      // No animation row for this code, so the effect ends immediately.
      if (effectId == -1) {
        effectPhase = 0;
      } else {
        if (actionTable[effectId][3] >= 0) {
          game.sound.playSe(actionTable[effectId][3], 5);
          // For these four sounds the caller is blocked for 320 ms before the frames load.
          try {
            switch (actionTable[effectId][3]) {
              case 44:
              case 45:
              case 54:
              case 55:
                Thread.sleep(320L);
                break;
              default:
                break;
            }
          } catch (Exception e) {}
        }
        
        // base is the first of the animation's files in GameData.effectFiles. E.g. effectId 3
        // loads files 15 to 19; code 0x4300 (row 22), with effectKind 6, loads 77 to 81 plus 82.
        int base;
        if (effectId == 0) {
          effectKind = 5;
          base = 0;
        } else if (effectId == 1) {
          effectKind = 5;
          base = 5;
        } else if (effectId == 2) {
          base = 10;
          effectKind = 5;
        } else if (effectId == 3) {
          base = 15;
          effectKind = 5;
        } else if (effectId == 4) {
          base = 20;
          effectKind = 5;
        } else if (effectId == 5) {
          base = 25;
          effectKind = 5;
        } else if (effectId == 6) {
          base = 30;
          effectKind = 5;
        } else if (effectId == 7) {
          base = 35;
          effectKind = 5;
        } else if (effectId == 11) {
          base = 55;
          effectKind = 5;
        } else if (effectId == 9) {
          base = 40;
          effectKind = 5;
        } else if (effectId == 8 || effectId == 17) {
          base = 50;
          effectKind = 5;
        } else if (effectId == 18) {
          base = 55;
          effectKind = 5;
        } else if (effectId == 12) {
          base = 60;
          effectKind = 5;
        } else if (effectId == 19) {
          // Rows 19, 10 and 16 leave effectKind at the value an earlier animation set.
          base = 60;
        } else if (effectId == 20) {
          base = 65;
          effectKind = 6;
        } else if (effectId == 14) {
          base = 70;
          effectKind = 6;
        } else if (effectId == 21) {
          base = 71;
          effectKind = 6;
        } else if (effectId == 22) {
          base = 77;
          effectKind = 6;
        } else if (effectId == 10) {
          base = 50;
        } else if (effectId == 16) {
          base = 45;
        } else {
          base = 0;
        }
        
        // Frees the frames of an earlier animation before loading new ones.
        for (int i = 0; i < effectImages.length; i++) {
          if (effectImages[i] != null) {
            SLFunc.updateObject(effectImages[i]);
            effectImages[i] = null;
          }
        }
        
        effectImageId = base;
        effectImages[0] = SLImage.loadWithFlags(game.resData.getBinary(GameData.effectFiles[base]), 4);
        effectImages[1] = SLImage.loadWithFlags(game.resData.getBinary(GameData.effectFiles[base + 1]), 4);
        effectImages[2] = SLImage.loadWithFlags(game.resData.getBinary(GameData.effectFiles[base + 2]), 4);
        effectImages[3] = SLImage.loadWithFlags(game.resData.getBinary(GameData.effectFiles[base + 3]), 4);
        effectImages[4] = SLImage.loadWithFlags(game.resData.getBinary(GameData.effectFiles[base + 4]), 4);
        if (effectKind == 6) {
          base += 5;
          effectImages[5] = SLImage.loadWithFlags(game.resData.getBinary(GameData.effectFiles[base]), 4);
          effectImages[5].setNearestMag(true);
        }
        
        effectImages[0].setNearestMag(true);
        effectImages[1].setNearestMag(true);
        effectImages[2].setNearestMag(true);
        effectImages[3].setNearestMag(true);
        effectImages[4].setNearestMag(true);
      }
    } else {
      effectPhase = 0;
    }
  }
  
  /**
   * Item bar above the list, with the three description lines of the item in inventory slot
   * currentSelect. List views are stored at their slot index, so the focused view and the slot
   * agree. false frees the strip and its label.
   */
  public void showInfoBar(boolean visible) {
    if (visible) {
      int itemId = APP.getPlayerData().items[currentSelect] & 0xff;
      CCtrlView label = new CCtrlView();
      String text = APP.getGameData().itemTexts[itemId].lines[0] + " " + APP.getGameData().itemTexts[itemId].lines[1] + " " + APP.getGameData().itemTexts[itemId].lines[2];
      statusBar = new SLRectView(0.0f, 0.0f, 0);
      statusBar.setSize(320.0f, 18.0f);
      statusBar.setPosition(0.0f, commandWindow.getPosition().y - statusBar.getSize().y - 2.0f);
      statusBar.setPaintMode(SLColor.packArgb(0, 0, 0, 128));
      label.showMessage(1, 5.0f, 3.0f, 0.0f, 0.0f, text, textStyle);
      label.setPosition(5.0f, 5.0f);
      APP.checkView(2, statusBar);
      statusBar.addChild(label);
    } else if (statusBar != null) {
      SLFunc.updateObject(statusBar);
      statusBar = null;
    }
  }
  
  /**
   * Runs the command menu one frame at a time. It returns -1 until a command is settled, then 1
   * for attack, 3 for escape, spell index + 16, or item entry index + 4096. Step 0 opens the
   * buttons; step 10 polls them through updateCursor and, once one is tapped, replaces them with
   * the spell or item list.
   */
  public int updateCommandMenu() {
    int result = 1;
    
    if (state[1] == 0) {
      monsterDefeated = true;
      stepFlags[0] = true;
      pendingFlags[0] = true;
      
      for (int i = 1; i < stepFlags.length; i++) {
        stepFlags[i] = false;
        pendingFlags[i] = false;
      }
      
      state[1] = 10;
      showCommandMenu(true);
      retryMenu = false;
      APP.getMessage().window.hide();
      result = -1;
    } else {
      // The buttons are live only while no list is open and no message is showing.
      if (state[1] == 10) {
        if (!stepFlags[1] && !game.message.isShowing) {
          game.message.window.hide();
          
          if (retryMenu) {
            showCommandMenu(true);
            retryMenu = false;
          }
          
          updateCursor();
          
          // A tap closes all live views; menuMode remembers which button it was.
          if (pendingSelect != -1) {
            for (int i = 0; i < 20; i++) {
              if (viewActive[i]) {
                commandViews[i].removeFromParent();
                SLFunc.updateObject(commandViews[i]);
                viewActive[i] = false;
              }
            }
            
            pendingFlags[0] = true;
            stepFlags[1] = true;
            pendingFlags[1] = true;
            menuArgs[0] = 0;
            
            for (int i = 0; i < listIds.length; i++)
              listIds[i] = -1;
            
            menuMode = pendingSelect;
            pendingSelect = -1;
            currentSelect = -1;
            
            // Spell list: every spell with flag 2 that the hero's level allows. If there is none,
            // a message shows and retryMenu rebuilds the buttons afterwards.
            if (menuMode == 2) {
              int count = 0;
              for (int spell = 0; spell < 10; spell++) {
                if ((GameData.spells[spell].flags & 2) != 0 && GameData.spells[spell].level <= APP.getPlayerData().level)
                  listIds[count++] = spell;
              }
              
              if (listIds[0] == -1) {
                pendingFlags[1] = false;
                APP.getMessage().showText(APP.getGameData().spellMessages[7]);
                retryMenu = true;
                showCommandMenu(false);
              } else {
                layoutMenu();
                buildAllyMenu();
                showTitle(true);
                battleWindow.hide();
                showText("\u3058\u3085\u3082\u3093", false);
              }
            } else if (menuMode == 1) {
              // Item list: the non-empty inventory slots, stored in order.
              int count = 0;
              for (int slot = 0; slot < 10; slot++) {
                if (APP.getPlayerData().items[slot] > 0)
                  listIds[count++] = APP.getPlayerData().items[slot];
              }
              
              if (listIds[0] == -1) {
                pendingFlags[1] = false;
                APP.getMessage().showText(APP.getGameData().itemMessages[8]);
                showCommandMenu(false);
                retryMenu = true;
              } else {
                layoutMenu();
                buildItemMenu();
                battleWindow.hide();
                showTitle(true);
                showText("\u3069\u3046\u3050", false);
              }
            }
            
            return -1;
          }
        } else {
          // Attack needs no list, so this call returns 1.
          if (menuMode == 0)
            return result;
          
          if (menuMode == 2) {
            updateCursor();
            if (listIds[0] == -1) {
              if (!APP.getMessage().isShowing) {
                monsterDefeated = true;
                pendingFlags[0] = true;
                stepFlags[1] = false;
                return -1;
              }
            } else {
              // Unless the title button or back was pressed, a tapped spell is checked for MP;
              // otherwise the list closes and the buttons are rebuilt.
              if (menuArgs[0] == 0) {
                if (!titleView.getMainView().isSelected() && !game.keyInput.isBackPressed()) {
                  if (pendingSelect != -1) {
                    showTitle(false);
                    menuArgs[1] = pendingSelect;
                    
                    if (APP.getPlayerData().mp < GameData.spells[menuArgs[1]].mpCost) {
                      APP.getMessage().showText(APP.getGameData().spellMessages[8]);
                      commandWindow.setChildrenTouchable(false);
                      menuArgs[0] = 999;
                      setCommandEnabled(true);
                      return -1;
                    }
                    
                    showStatusBar(false);
                    // The views sit at each spell's own index (see buildAllyMenu), so
                    // pendingSelect is the spell number.
                    return menuArgs[1] + 16;
                  }
                  
                  APP.setPromptVisible(true);
                  return -1;
                }
                
                stepFlags[1] = false;
                pendingFlags[0] = true;
                monsterDefeated = true;
                showCommandMenu(false);
                showCommandMenu(true);
                showTitle(false);
                showStatusBar(false);
                return -1;
              }
              
              // 999 means not enough MP. Once the message closes the list is rebuilt; until then
              // the bar labels stay highlighted.
              if (menuArgs[0] == 999) {
                if (!APP.getMessage().isShowing) {
                  monsterDefeated = true;
                  showStatusBar(false);
                  setCommandEnabled(false);
                  clearCommandViews();
                  buildAllyMenu();
                  showTitle(true);
                  menuArgs[0] = 0;
                  commandWindow.setChildrenTouchable(true);
                  APP.getMessage().window.hide();
                  return -1;
                }
                
                commandViews[18].setHighlighted(true);
                commandViews[19].setHighlighted(true);
                return -1;
              }
            }
          } else {
            if (menuMode == 3)
              return 3;
            
            if (menuMode == 1) {
              if (listIds[0] == -1) {
                if (!APP.getMessage().isShowing) {
                  monsterDefeated = true;
                  pendingFlags[0] = true;
                  stepFlags[1] = false;
                  return -1;
                }
              } else {
                // A chosen item whose table flags have bit 1 waits one more pass, during which the
                // title button or back can still cancel it.
                if (stepFlags[2]) {
                  if (!titleView.getMainView().isSelected() && !game.keyInput.isBackPressed()) {
                    showTitle(false);
                    showInfoBar(false);
                    return menuArgs[1] + 4096;
                  }
                  
                  stepFlags[2] = false;
                  pendingFlags[1] = true;
                  pendingFlags[0] = true;
                  monsterDefeated = true;
                  showCommandMenu(false);
                  showCommandMenu(true);
                  showTitle(false);
                  return -1;
                }
                
                updateCursor();
                commandWindow.updatePageLabel();
                
                // The page arrows scroll the item pages and play a click sound.
                if (commandWindow.isLeftArrowVisible()) {
                  game.sound.playSe(32, 5);
                  commandWindow.setScrollIndex(commandWindow.getCurrentIndex() - 1);
                } else if (commandWindow.isRightArrowVisible()) {
                  game.sound.playSe(32, 5);
                  commandWindow.setScrollIndex(commandWindow.getCurrentIndex() + 1);
                }
                
                if (titleView.getMainView().isSelected() || game.keyInput.isBackPressed()) {
                  stepFlags[1] = false;
                  pendingFlags[0] = true;
                  monsterDefeated = true;
                  showCommandMenu(false);
                  showCommandMenu(true);
                  showTitle(false);
                  showInfoBar(false);
                  return -1;
                }
                
                if (pendingSelect != -1) {
                  menuArgs[1] = pendingSelect;
                  pendingSelect = -1;
                  
                  if ((GameData.items[listIds[menuArgs[1]] & 0xff].flags & 1) != 0) {
                    pendingFlags[1] = true;
                    stepFlags[2] = true;
                    pendingFlags[2] = true;
                    return -1;
                  }
                  
                  result = menuArgs[1] + 4096;
                  showInfoBar(false);
                  showTitle(false);
                  return result;
                }
              }
            }
          }
        }
      }
      
      result = -1;
    }
    
    return result;
  }
  
  /**
   * Maps a code from the 0x4000 family to an actionTable row. 0x40nn uses the weapon's low three
   * bits (7 also sets hasBonus). 0x41nn maps items 6, 19 and 23 to 10, 8 and 9. 0x42nn maps spells
   * 0, 1, 2, 4, 8 and 9 to rows 16 to 21, and 0x43nn gives 22. E.g. spell 9 as 0x4209 gives row
   * 21. Anything else returns -1.
   */
  public int decodeCommand(int code) {
    int result = 8;
    
    if ((0xf000 & code) == 16384) {
      int value = code & 0xfff;
      
      if ((value & 0xf00) == 0) {
        result = value & 7;
        if (result == 7)
          hasBonus = true;
        
        return result;
      }
      
      if ((value & 0xf00) == 256) {
        int itemId = value & 0xff;
        
        if (itemId == 6)
          return 10;
        
        if (itemId == 19)
          return result;
        
        if (itemId == 23)
          return 9;
      } else if ((value & 0xf00) == 512) {
        int spell = value & 0xf;
        
        if (spell == 0)
          return 16;
        
        if (spell == 1)
          return 17;
        
        if (spell == 2)
          return 18;
        
        if (spell == 4)
          return 19;
        
        if (spell == 8)
          return 20;
        
        if (spell == 9)
          return 21;
      } else if ((value & 0xf00) == 768) {
        return 22;
      }
    }
    
    return -1;
  }
  
  /**
   * Passing true disables commandWindow and highlights every live view; false undoes both.
   */
  public void setCommandEnabled(boolean active) {
    commandWindow.setDisabled(active);
    
    for (int i = 0; i < 20; i++) {
      if (viewActive[i])
        commandViews[i].setHighlighted(active);
    }
  }
  
  /**
   * Resolves the player's action in steps kept in state[2] and returns true only at the last one.
   * Step 0 decides the outcome (messages, damage, actionCode) without showing anything. Step 10
   * shows messages[0], 20 starts the action effect, 30 blinks the monster when damage lands, and
   * 40 subtracts the damage and shows messages[1].
   */
  public boolean playerTurn() {
    boolean done = false;
    
    if (state[2] == 0) {
      damage = 0;
      messages[0] = null;
      messages[1] = null;
      actionCode = 0;
      // A disabled player rolls to recover based on the turns left. A failure that reaches 0 is
      // set back to 1, so the status ends only on a successful roll.
      if (noActTurns > 0) {
        noActTurns--;
        if (rollHit(0, noActTurns)) {
          messages[0] = APP.getGameData().getText(0, 14);
          noActTurns = 0;
        } else {
          messages[0] = APP.getGameData().getText(0, 13);
          if (noActTurns == 0) {
            noActTurns = 1;
          }
        }
        
        command = 0;
      } else if (command != 0) {
        if (command == 1) {
          actionCode = APP.getPlayerData().getEquipment(0) | 0x4000;
          // One time in 32 the blow ignores defense through rollAttackPower. Otherwise
          // rollCritical can make it miss, and if not, rollDamage decides it.
          if (rollFirstStrike()) {
            messages[0] = APP.getGameData().getText(0, 11);
            damage = rollAttackPower(APP.getPlayerData().attack);
            messages[1] = APP.getGameData().getText(0, 8);
          } else {
            messages[0] = APP.getGameData().getText(0, 7);
            if (rollCritical()) {
              messages[1] = APP.getGameData().getText(0, 10);
            } else {
              damage = rollDamage(APP.getPlayerData().attack, monsterTable.defense);
              messages[1] = APP.getGameData().getText(0, 8);
            }
          }
        } else if (command == 3) {
          messages[0] = APP.getGameData().getText(0, 4);
          if (rollEscape(escapeAttempts)) {
            escaped = true;
            messages[1] = waitTag;
          } else {
            escaped = false;
            escapeAttempts++;
            messages[1] = APP.getGameData().getText(0, 5);
          }
        } else if (command >= 8192) {
          if (APP.getPlayerData().getEquipment(0) == 0) {
            messages[0] = APP.getGameData().getText(0, 47);
          } else {
            messages[0] = APP.getGameData().getText(0, 48);
          }
          
          int index = command - 8192;
          APP.getPlayerData().removeItem(index);
          actionCode = APP.getPlayerData().getEquipment(0) | 0x4000;
          APP.getMessage().setBufferText(1, APP.getGameData().itemTexts[listIds[index] & 0xff].name);
          if (rollCritical()) {
            messages[1] = APP.getGameData().getText(0, 10);
          } else {
            damage = rollDamage(APP.getPlayerData().attack, monsterTable.defense);
            messages[1] = APP.getGameData().getText(0, 8);
          }
        } else if (command >= 4096) {
          int index = command - 4096;
          int itemId = listIds[index] & 0xff;
          damage = prepareAction(index);
          actionCode = itemId | 0x4100;
          APP.getMessage().setBufferText(1, APP.getGameData().itemTexts[itemId].name);
          APP.getMessage().setBuffer(2, damage);
        } else if (command >= 16) {
          int spell = command - 16;
          
          // The healing spells 0 and 8 get no animation code.
          if (spell != 0 && spell != 8) {
            actionCode = spell | 0x4200;
          }
          
          APP.getMessage().setBufferText(1, APP.getGameData().spellTexts[spell].name);
          APP.getMessage().setBuffer(2, damage);
          messages[0] = APP.getGameData().spellMessages[0];
          // While blocked is set the spell fails, the code is cleared and useMp is skipped.
          if (blocked) {
            messages[1] = APP.getGameData().getText(0, 12);
            actionCode = 0;
          } else {
            if (spell == 0 || spell == 8) {
              APP.getPlayerData().heal(rollSkillDamage(0, command));
              if (APP.getPlayerData().hp == APP.getPlayerData().maxHp) {
                messages[1] = APP.getGameData().spellMessages[11];
              } else {
                APP.getMessage().setBuffer(3, APP.getPlayerData().hp);
                messages[1] = APP.getGameData().spellMessages[2];
              }
            } else if (spell != 1 && spell != 9) {
              if (spell == 2) {
                // Spell 2 on a monster that is already stunned shows text 15 and does nothing
                // else.
                if (stunTurns != 0) {
                  messages[1] = APP.getGameData().getText(0, 15);
                  actionCode = 0;
                } else if (rollSkillDamage(0, command) == 1) {
                  messages[1] = APP.getGameData().spellMessages[5];
                  stunTurns = 4;
                } else {
                  messages[1] = APP.getGameData().spellMessages[9];
                  actionCode = 0;
                }
              } else if (spell == 4) {
                if (buffed) {
                  messages[1] = null;
                  actionCode = 0;
                } else if (rollSkillDamage(0, command) == 1) {
                  messages[1] = APP.getGameData().spellMessages[6];
                  buffed = true;
                } else {
                  messages[1] = APP.getGameData().spellMessages[9];
                  actionCode = 0;
                }
              }
            } else {
              damage = rollSkillDamage(0, command);
              if (damage != 0) {
                messages[1] = APP.getGameData().spellMessages[4];
              } else {
                messages[1] = APP.getGameData().spellMessages[9];
              }
            }
            
            APP.getPlayerData().useMp(GameData.spells[spell].mpCost);
          }
        }
      }
      
      // The monster's action 2 halves this blow once, e.g. 15 becomes 7.
      if (skipAction) {
        damage /= 2;
        skipAction = false;
      }
      
      APP.getMessage().setBuffer(2, damage);
      // The same reference check as in prepareAction turns a zero-damage line into text 9.
      if (damage == 0 && messages[1] == APP.getGameData().getText(0, 8)) {
        messages[1] = APP.getGameData().getText(0, 9);
      }
      
      refreshStatusWindow();
      state[2] = 10;
    } else if (state[2] == 10) {
      APP.getMessage().keepOpen = true;
      if (messages[0] != null) {
        APP.getMessage().showText(messages[0]);
      }
      
      state[2] = 20;
    } else if (state[2] == 20) {
      playEffect(actionCode);
      state[2] = 30;
    } else if (state[2] == 30 && effectPhase == 0) {
      if (damage != 0) {
        game.sound.playSe(30, 5);
        playEffect(8192);
      }
      
      state[2] = 40;
    } else if (state[2] == 40 && effectPhase == 0) {
      // hp can go negative; state 4 treats 0 or less as a win.
      hp -= damage;
      if (messages[1] != null) {
        APP.getMessage().showTextAt(messages[1], true);
      }
      
      state[2] = 999;
    } else if (state[2] == 999) {
      APP.getMessage().keepOpen = false;
      done = true;
    }
    
    return done;
  }
  
  /**
   * Resolves the monster's action in the same state[2] steps as playerTurn and returns true when
   * done. When step 0 re-picks the action, it returns false with state[2] still 0, so the next
   * call recomputes with the new action.
   */
  public boolean enemyTurn() {
    boolean done = false;
    
    if (state[2] == 0) {
      damage = 0;
      messages[0] = null;
      messages[1] = null;
      actionCode = 0;
      // 1: spell damage, 2: breath damage; armor reduces both
      int damageKind;
      if (stunTurns > 0) {
        stunTurns--;
        // Same early recovery as the player's, using the monster row of hitChanceTable.
        if (rollHit(1, stunTurns)) {
          messages[0] = APP.getGameData().getText(0, 35);
          stunTurns = 0;
        } else {
          messages[0] = APP.getGameData().getText(0, 34);
          if (stunTurns == 0) {
            stunTurns = 1;
          }
        }
        
        monsterAction = 0;
        damageKind = 0;
      } else if (monsterAction == 0) {
        damageKind = 0;
      } else if (monsterAction == 1) {
        messages[0] = APP.getGameData().getText(0, 16);
        if (rollCounter()) {
          messages[1] = APP.getGameData().getText(0, 20);
          damageKind = 0;
        } else {
          damage = rollDamage(monsterTable.attack, APP.getPlayerData().defense);
          messages[1] = APP.getGameData().getText(0, 18);
          damageKind = 0;
        }
      } else if (monsterAction == 2) {
        messages[0] = APP.getGameData().getText(0, 21);
        damageKind = 0;
      } else if (monsterAction == 3) {
        // Action 3: monster 16 leaves at once. Elsewhere the monster leaves only when the hero is
        // more than 5 levels above the region level, otherwise it re-picks. Outside regions 0 to
        // 19 it leaves without text.
        if (monsterId == 16) {
          messages[0] = APP.getGameData().getText(0, 22);
          messages[1] = APP.getGameData().getText(0, 3);
          damageKind = 0;
        } else {
          int region = APP.getRegion();
          if (region >= 0 && region <= 19) {
            if (APP.getPlayerData().level - GameData.regionLevels[region] <= 5) {
              monsterAction = pickMonsterAction(false);
              return done;
            }
            
            messages[0] = APP.getGameData().getText(0, 22);
            messages[1] = APP.getGameData().getText(0, 3);
            damageKind = 0;
          } else {
            damageKind = 0;
          }
        }
      } else if (monsterAction == 32) {
        messages[0] = APP.getGameData().getText(0, 29);
        messages[1] = APP.getGameData().getText(0, 18);
        damage = rollSkillDamage(1, monsterAction);
        damageKind = 2;
      } else if (monsterAction == 33) {
        messages[0] = APP.getGameData().getText(0, 30);
        messages[1] = APP.getGameData().getText(0, 18);
        damage = rollSkillDamage(1, monsterAction);
        damageKind = 2;
      } else if (monsterAction == 34) {
        messages[0] = APP.getGameData().getText(0, 31);
        messages[1] = APP.getGameData().getText(0, 18);
        damage = rollSkillDamage(1, monsterAction);
        damageKind = 2;
      } else if (monsterAction >= 16) {
        int spell = monsterAction - 16;
        if (canCastSpell(spell)) {
          monsterAction = pickMonsterAction(false);
          return done;
        }
        
        APP.getMessage().setBufferText(1, APP.getGameData().spellTexts[spell].name);
        APP.getMessage().setBuffer(2, damage);
        messages[0] = APP.getGameData().getText(0, 17);
        int remaining = mp - GameData.spells[spell].mpCost;
        // Not enough MP: the spell fails with text 32 and mp is not lowered.
        if (remaining < 0) {
          messages[1] = APP.getGameData().getText(0, 32);
          damageKind = 0;
        } else {
          if (buffed) {
            messages[1] = APP.getGameData().getText(0, 33);
            damageKind = 0;
          } else if (spell == 0 || spell == 8) {
            // A heal at full HP is swapped for another action; otherwise the monster heals and the
            // heal gets an animation code.
            if (hp >= monsterTable.hp) {
              monsterAction = pickMonsterAction(false);
              return done;
            }
            
            actionCode = spell | 0x4200;
            messages[1] = APP.getGameData().getText(0, 24);
            hp += rollSkillDamage(1, monsterAction);
            damageKind = 0;
          } else if (spell == 1 || spell == 9) {
            messages[1] = APP.getGameData().getText(0, 18);
            damage = rollSkillDamage(1, monsterAction);
            damageKind = 1;
          } else if (spell == 2) {
            if (noActTurns != 0) {
              messages[1] = null;
              monsterAction = pickMonsterAction(false);
              return done;
            }
            
            if (rollSkillDamage(1, monsterAction) == 1) {
              messages[1] = APP.getGameData().getText(0, 25);
              noActTurns = 4;
            } else {
              messages[1] = APP.getGameData().getText(0, 26);
            }
            damageKind = 0;
          } else if (spell == 4) {
            if (blocked) {
              messages[1] = null;
              monsterAction = pickMonsterAction(false);
              return done;
            }
            
            if (rollSkillDamage(1, monsterAction) == 1) {
              messages[1] = APP.getGameData().getText(0, 27);
              blocked = true;
            } else {
              messages[1] = APP.getGameData().getText(0, 28);
            }
            damageKind = 0;
          } else {
            damageKind = 0;
          }
          
          mp = remaining;
        }
      } else {
        damageKind = 0;
      }
      
      // Caps healing at the table's maximum.
      if (hp > monsterTable.hp) {
        hp = monsterTable.hp;
      }
      
      // Items 13 or 14 cut spell damage to three quarters; only item 14 does so for the 32 to 34
      // attacks. E.g. 20 becomes 15.
      if (damageKind == 1) {
        if (APP.getPlayerData().hasItem(13) || APP.getPlayerData().hasItem(14)) {
          damage = damage * 3 / 4;
        }
      } else if (damageKind == 2 && APP.getPlayerData().hasItem(14)) {
        damage = damage * 3 / 4;
      }
      
      APP.getMessage().setBuffer(2, damage);
      if (damage == 0 && messages[1] == APP.getGameData().getText(0, 18)) {
        messages[1] = APP.getGameData().getText(0, 19);
      }
      
      state[2] = 10;
    } else if (state[2] == 10) {
      // Spells flicker the picture. The 32 to 34 attacks play the 0x4300 animation for monster 39
      // and sound 52 for all others.
      if (monsterAction != 32 && monsterAction != 33 && monsterAction != 34) {
        if (monsterAction >= 16) {
          playEffect(4096);
        }
      } else if (monsterId == 39) {
        playEffect(17152);
      } else {
        game.sound.playSe(52, 5);
      }
      
      APP.getMessage().keepOpen = true;
      if (messages[0] != null) {
        APP.getMessage().showText(messages[0]);
      }
      
      state[2] = 30;
    } else if (state[2] == 30 && effectPhase == 0) {
      // A heal plays its animation and damage shakes the screen. A monster that left is hidden,
      // and the message window stays visible.
      if (actionCode != 0) {
        playEffect(actionCode);
      } else if (damage != 0) {
        game.sound.playSe(53, 5);
        playEffect(12288);
      } else if (monsterAction == 3) {
        battleActive = false;
        showCutEffect = false;
        monsterDefeated = true;
        APP.getMessage().keepVisible = true;
      }
      
      state[2] = 40;
    } else if (state[2] == 40 && effectPhase == 0) {
      // The player takes the damage only here, after the shake.
      APP.getPlayerData().takeDamage(damage);
      refreshStatusWindow();
      if (messages[1] != null) {
        APP.getMessage().showTextAt(messages[1], true);
      }
      
      state[2] = 999;
    } else if (state[2] == 999) {
      APP.getMessage().keepOpen = false;
      done = true;
    }
    
    return done;
  }
  
  /**
   * Two draws of one value in 32: the first gives 1 (the player acts freely), the second -1 (the
   * monster does), otherwise 0. Each outcome is about 3%.
   */
  public int rollAmbush() {
    if (SLFunc.nextRandom(32) == 1)
      return 1;
    
    return SLFunc.nextRandom(32) != 1 ? 0 : -1;
  }
  
  // true when the player acts before the monster this round
  public boolean canEscape() {
    // Escape commands and a stunned monster let the player go first. A disabled player or ambush
    // -1 go last, and ambush 1 goes first. Otherwise each side's agility is cut by a random
    // percentage (nextRandom(35) for the player, nextRandom(51) for the monster), and the player
    // goes first unless their score is lower. E.g. both at 20 with rolls 10 and 30 give 18 against
    // 14.
    boolean canTryEscape = true;
    
    if (command != 3 && stunTurns == 0) {
      if (noActTurns != 0) {
        canTryEscape = false;
      } else if (ambush != 1) {
        if (ambush == -1) {
          canTryEscape = false;
        } else {
          int playerScore = (100 - SLFunc.nextRandom(35)) * APP.getPlayerData().agility / 100;
          int monsterScore = (100 - SLFunc.nextRandom(51)) * monsterTable.agility / 100;
          if (playerScore < monsterScore)
            canTryEscape = false;
        }
      }
    }
    
    return canTryEscape;
  }
  
  /**
   * The monster's dodge: true means the player's blow misses. The chance is dodge * 1024 out of
   * 65536, i.e. dodge/64, so dodge 2 gives 1 in 32. It is never true while the monster is stunned.
   */
  public boolean rollCritical() {
    boolean result = false;
    
    if (stunTurns <= 0) {
      int roll = SLFunc.nextRandom(65536);
      int bonus = monsterTable.dodge * 1024;
      result = roll < bonus;
    }
    
    return result;
  }
  
  /**
   * True with 1024 in 65536, i.e. 1 in 64, which makes the monster's attack miss. It is never true
   * on an escape round or while the player is disabled.
   */
  public boolean rollCounter() {
    boolean result = false;
    
    if (command != 3 && noActTurns <= 0) {
      int roll = SLFunc.nextRandom(65536);
      int bonus = 1024;
      result = roll < bonus;
    }
    
    return result;
  }
  
  /**
   * 2048 in 65536, i.e. 1 in 32.
   */
  public boolean rollFirstStrike() {
    int roll = SLFunc.nextRandom(65536);
    return roll < 2048;
  }
  
  /**
   * Per-frame work alongside updateBattle: lowers waitFrames, serves one redraw request, draws the
   * scene while showMonster is set, and consumes the pending menu flags.
   */
  public void tick() {
    if (waitFrames > 0)
      waitFrames--;
    
    if (monsterDefeated) {
      monsterDefeated = false;
      APP.redraw();
      
      if (battleActive) {}
    }
    
    if (showMonster)
      drawEnemy();
    
    if (stepFlags[0]) {
      if (pendingFlags[0]) {
        pendingFlags[0] = false;
        setWindowShown(!stepFlags[1]);
      }
      
      if (menuMode == 1) {
        if (pendingFlags[1])
          pendingFlags[1] = false;
      } else if (menuMode == 3) {
        if (pendingFlags[1])
          pendingFlags[1] = false;
        
        if (pendingFlags[2])
          pendingFlags[2] = false;
      }
    }
  }
  
  /**
   * Advances the effect set by playEffect by one frame. drawEnemy calls it while the offscreen
   * layer is pushed, so the 16384 frames draw into that bitmap. Each kind sets effectPhase back to
   * 0 when its timer runs out.
   */
  public void updateEffects() {
    int[] offsets = new int[] { 2, -2, 2, -2 };
    
    if (effectPhase == 0)
      return;
    
    if (effectPhase == 4096) {
      if (cutTimer > 0) {
        cutTimer--;
        // Flicker: with cutTimer starting from 20, the values 18, 14 and so on show the right half
        // of the picture, and 16, 12 down to 0 show the left half, so the effect ends on the
        // normal left half.
        if (cutTimer % 4 == 2) {
          cutData[1].left = backgroundImage.getWidth() / 2;
          cutData[1].top = 0.0f;
          cutData[1].width = backgroundImage.getWidth() / 2;
          cutData[1].height = backgroundImage.getHeight();
        } else if (cutTimer % 4 == 0) {
          cutData[1].left = 0.0f;
          cutData[1].top = 0.0f;
          cutData[1].width = backgroundImage.getWidth() / 2;
          cutData[1].height = backgroundImage.getHeight();
        }
      } else {
        effectPhase = 0;
      }
    } else if (effectPhase == 8192) {
      if (cutTimer > 0) {
        cutTimer--;
        // Blink: hidden at remainder 2, shown at remainder 0, so it ends visible.
        if (cutTimer % 4 == 2) {
          showCutEffect = false;
        } else if (cutTimer % 4 == 0) {
          showCutEffect = true;
        }
      } else {
        effectPhase = 0;
      }
    } else if (effectPhase == 12288) {
      if (cutTimer > 0) {
        cutTimer--;
        // As cutTimer falls from 7, the offsets cycle -2, 2, -2 and so on, and the last frame
        // forces 0. Scaled by 1.25, they move the picture 2 pixels, and the status view and
        // message window move with it.
        int offset = offsets[cutTimer % 4];
        
        if (cutTimer == 0)
          offset = 0;
        
        shakeX = (int) (offset * 1.25f);
        cutPos.set(screenBounds[0].x + offset * 1.25f, screenBounds[0].y);
        messageView.setPosition(cutPos.x, cutPos.y + APP.getVariable().offsetY);
        APP.getMessage().keepVisible = true;
        APP.getMessage().offsetX = offset;
        APP.getMessage().window.setPosition(offset, APP.getMessage().window.getPosition().y);
      } else {
        effectPhase = 0;
        if (monsterId == 39) {
          drawX = 25;
          drawY = 12;
        } else {
          drawX = 25;
          drawY = 0;
        }
        APP.getMessage().window.setPosition(0.0f, APP.getMessage().window.getPosition().y);
      }
    } else if (effectPhase == 16384) {
      // Animation: cutTimer runs up to frames*2+1, and frame = cutTimer/2. With 5 frames, frame 0
      // shows for one tick and frames 1 to 4 for two ticks each, then two blank ticks pass before
      // the frames up to effectKind are freed.
      if (cutTimer < actionTable[effectId][1] * 2 + 1) {
        cutTimer++;
        int frame = cutTimer / 2;
        if (frame < actionTable[effectId][1]) {
          int imageId = actionTable[effectId][0] + frame;
          int frameSlot = actionTable[effectId][2];
          SLRender3D.setOffsetX(9);
          
          // Vertical offset per animation: row 22 at -6, rows 17, 21, 8 and 10 at 12, all others
          // at 1.
          if (effectId == 22) {
            SLRender3D.drawBitmap(effectImages[frame], -1.0f, -6.0f);
          } else if (effectId != 17 && effectId != 21 && effectId != 8 && effectId != 10) {
            SLRender3D.drawBitmap(effectImages[frame], -1.0f, 1.0f);
          } else {
            SLRender3D.drawBitmap(effectImages[frame], -1.0f, 12.0f);
          }
        }
      } else {
        effectPhase = 0;
        for (int i = 0; i < effectImages.length; i++) {
          if (i <= effectKind && effectImages[i] != null) {
            SLFunc.updateObject(effectImages[i]);
            effectImages[i] = null;
          }
        }
      }
    } else {
      effectPhase = 0;
      cutTimer = 0;
    }
  }
  
  /**
   * Resizes commandWindow to the list height and keeps its bottom just above the back button.
   */
  public void layoutMenu() {
    commandWindow.setSize(320.0f, APP.getVariable().listMenuHeight);
    commandWindow.setPosition(0.0f, 480.0f - commandWindow.getSize().y - APP.getVariable().backButtonHeight + APP.getVariable().offsetY);
  }
  
  /**
   * Polls the live views. A touch start plays a click, and a tap on a view other than
   * pendingSelect makes that view pending. Focus on entries 0 to 9 sets currentSelect and rebuilds
   * the matching bar. Afterwards every other view is deselected except the chosen one and its
   * partner ten slots away; if nothing was hit, nothing changes.
   */
  public void updateCursor() {
    boolean clearOthers = true;
    int index = 0;
    boolean pressed;
    
    while (true) {
      if (index >= 20) {
        clearOthers = false;
        pressed = false;
        index = 0;
        break;
      }
      
      if (viewActive[index]) {
        if (commandViews[index].getMainView().isTouchBegan())
          game.sound.playSe(32, 5);
        
        if (pendingSelect != index && commandViews[index].getMainView().isSelected()) {
          pendingSelect = index;
          currentSelect = -1;
          pressed = true;
          clearOthers = false;
          break;
        }
        
        // Focus on a list entry also clears the text of its partner view in slot index+10 when
        // that slot is live.
        if (index <= 9 && currentSelect != index && commandViews[index].getMainView().isFocused()) {
          commandViews[index].clearText();
          pendingSelect = -1;
          currentSelect = index;
          
          if (currentSelect >= 10) {
            currentSelect -= 10;
            index -= 10;
            commandViews[index].clearText();
          } else if (viewActive[index + 10]) {
            index += 10;
            commandViews[index].clearText();
          }
          
          index = currentSelect;
          
          if (menuMode == 2) {
            showStatusBar(false);
            showStatusBar(true);
          } else if (menuMode == 1) {
            showInfoBar(false);
            showInfoBar(true);
          }
          
          pressed = false;
          break;
        }
      }
      
      // A scan that reaches slot 19 without a hit drops any earlier pending selection.
      if (index == 19)
        pendingSelect = -1;
      
      index++;
    }
    
    if (pressed || clearOthers) {
      for (int i = 0; i < 20; i++) {
        if (index <= 9) {
          if (viewActive[i] && index != i && index + 10 != i) {
            commandViews[i].getMainView().setSelected(false);
            commandViews[i].setSelectedIndex(0);
          }
        } else if (viewActive[i] && index != i && index - 10 != i) {
          commandViews[i].getMainView().setSelected(false);
          commandViews[i].setSelectedIndex(0);
        }
      }
    }
  }
  
  /**
   * Builds the item list: one view per non-empty inventory slot, stored at the slot index, two per
   * row. Slots 6 and up go 320 pixels to the right on the second page. E.g. slot 7 gets x = 320 +
   * left + 134 + columnGap in the top row, and slot 3 gets the right column of row 1.
   */
  public void buildItemMenu() {
    int itemCount = 0;
    boolean equipped = false;
    String[] prefixes = new String[10];
    String[] suffixes = new String[10];
    String[] names = new String[10];
    String[] extras = new String[10];
    SLVec2[] positions = new SLVec2[10];
    int[] styles = new int[10];
    String[] counts = new String[10];
    CCtrlView[] countViews = new CCtrlView[10];
    boolean[] hasCount = new boolean[10];
    float left = APP.getVariable().marginLeft;
    float top = APP.getVariable().marginTop;
    float columnGap = APP.getVariable().columnGap;
    float rowGap = APP.getVariable().rowGap;
    float buttonHeight = APP.getVariable().buttonHeight;
    
    for (int slot = 0; slot < 10; slot++) {
      int item = APP.getPlayerData().items[slot];
      
      if (item > 0) {
        prefixes[slot] = "";
        suffixes[slot] = "";
        names[slot] = "";
        extras[slot] = "";
        positions[slot] = new SLVec2();
        positions[slot].set(0.0f, 0.0f);
        styles[slot] = 0;
        counts[slot] = "";
        hasCount[slot] = false;
        
        int itemId;
        if ((item & 0x100) != 0) {
          // equipped items get their own non-touchable entry
          itemId = item & 0xff;
          names[slot] = APP.getGameData().itemTexts[itemId].name;
          positions[slot].x = (slot >= 6 ? 320 : 0) + (left + (134.0f + columnGap) * (slot % 2));
          positions[slot].y = (slot >= 6 ? (slot - 6) / 2 : slot / 2) * (buttonHeight + rowGap) + top;
          commandViews[slot] = new CCtrlView();
          commandViews[slot].showMessage(8, positions[slot].x, positions[slot].y, 134.0f, buttonHeight, names[slot], 16);
          commandViews[slot].setChildrenTouchable(true);
          commandWindow.addPageItem(commandViews[slot]);
          viewActive[slot] = true;
          styles[slot] = 16;
          equipped = true;
        } else {
          itemId = item & 0xff;
          names[slot] = APP.getGameData().itemTexts[itemId].name;
        }
        
        // Items 22 and 18 show the keys and herbs counts.
        if (itemId == 22) {
          counts[slot] = SLFunc.intToString(APP.getPlayerData().keyCount);
          countViews[slot] = new CCtrlView();
          countViews[slot].showMessage(1, 133.0f, buttonHeight - 10.0f, 0.0f, 0.0f, counts[slot], 2);
          countViews[slot].update(10.0f);
          hasCount[slot] = true;
        } else if (itemId == 18) {
          counts[slot] = SLFunc.intToString(APP.getPlayerData().herbCount);
          countViews[slot] = new CCtrlView();
          countViews[slot].showMessage(1, 133.0f, buttonHeight - 10.0f, 0.0f, 0.0f, counts[slot], 2);
          countViews[slot].update(10.0f);
          hasCount[slot] = true;
        }
        
        names[slot] = names[slot] + extras[slot];
        
        // Only unequipped items get a touchable view and the count label.
        if (!equipped) {
          positions[slot].x = (slot >= 6 ? 320 : 0) + (left + (134.0f + columnGap) * (slot % 2));
          positions[slot].y = (slot >= 6 ? (slot - 6) / 2 : slot / 2) * (buttonHeight + rowGap) + top;
          commandViews[slot] = new CCtrlView();
          commandViews[slot].showMessage(8, positions[slot].x, positions[slot].y, 134.0f, buttonHeight, names[slot], 0);
          commandViews[slot].setTouchable(true);
          commandViews[slot].setChildrenTouchable(true);
          commandViews[slot].getMainView().setTouchable(true);
          commandViews[slot].getMainView().setChildrenTouchable(true);
          commandWindow.addPageItem(commandViews[slot]);
          viewActive[slot] = true;
          styles[slot] = 0;
          
          if (hasCount[slot]) {
            commandViews[slot].showLabel(counts[slot], 132.0f, buttonHeight - 20.0f, 33, 301989888);
          }
        }
        
        equipped = false;
        itemCount++;
      }
    }
    
    // Seven or more items turn on paging and put the page label at the bottom.
    if (itemCount >= 7) {
      commandWindow.scrollToPage(2, 0.0f);
      commandWindow.setPageLabelPosition(160.0f, commandWindow.getSize().y - 17.0f);
    }
    
    // Focuses the first entry and shows its bar.
    currentSelect = 0;
    showInfoBar(true);
    commandViews[0].clearText();
  }
  
  /**
   * Builds the spell list for every spell with flag 2, storing each view at the spell's index.
   * Views are placed by the count shown so far, so the third one goes to row 1, column 0. Spells
   * above the hero's level appear as placeholders, highlighted and not touchable. Finally focuses
   * slot 0 and shows the spell bar.
   */
  public void buildAllyMenu() {
    float left = APP.getVariable().marginLeft;
    float top = APP.getVariable().marginTop;
    float columnGap = APP.getVariable().columnGap;
    float rowGap = APP.getVariable().rowGap;
    float buttonHeight = APP.getVariable().buttonHeight;
    int shown = 0;
    
    for (int spell = 0; spell < 10; spell++) {
      SLVec2 pos = new SLVec2();
      
      if ((GameData.spells[spell].flags & 2) != 0) {
        if (GameData.spells[spell].level <= APP.getPlayerData().level) {
          String name = APP.getGameData().spellTexts[spell].name;
          pos.x = (134.0f + columnGap) * (shown % 2) + left;
          pos.y = (buttonHeight + rowGap) * (shown / 2) + top;
          commandViews[spell] = new CCtrlView();
          commandViews[spell].showMessage(8, pos.x, pos.y, 134.0f, buttonHeight, name, 0);
          commandViews[spell].setTouchable(true);
          commandViews[spell].setChildrenTouchable(true);
          commandViews[spell].getMainView().setTouchable(true);
          commandViews[spell].getMainView().setChildrenTouchable(true);
          viewActive[spell] = true;
          commandWindow.addChild(commandViews[spell]);
        } else {
          pos.x = (134.0f + columnGap) * (shown % 2) + left;
          pos.y = (buttonHeight + rowGap) * (shown / 2) + top;
          commandViews[spell] = new CCtrlView();
          commandViews[spell].showMessage(8, pos.x, pos.y, 134.0f, buttonHeight, "?????", 0);
          commandViews[spell].setHighlighted(true);
          viewActive[spell] = true;
          commandWindow.addChild(commandViews[spell]);
        }
        
        shown++;
      }
    }
    
    commandViews[0].clearText();
    currentSelect = 0;
    showStatusBar(true);
  }
  
  /**
   * Draws the battle scene. First a black overlay at fadeAlpha; then the backdrop, cut-in and
   * effects at scale 2 into the offscreen bitmap; then the cutData[0] region of that bitmap at
   * scale 0.66665, centered on monsterPos; then a frame around it. shakeX moves the backdrop and
   * the frame.
   */
  public void drawEnemy() {
    SLRender3D.fillRectWithColor(0.0f, 0.0f, 320.0f, APP.getVariable().screenHeight, SLColor.packArgb(0, 0, 0, fadeAlpha));
    SLRender3D.setOffsetX(7);
    SLRender3D.pushLayer(bitmap);
    SLRender3D.setScale(2.0f, 2.0f);
    SLRender3D.drawBitmap(monsterImage, shakeX, 0.0f);
    if (dualImage)
      SLRender3D.drawBitmap(shadowImage, shakeX, 0.0f);
    
    if (showCutEffect)
      drawCutIn();
    
    updateEffects();
    SLRender3D.popLayer();
    SLRender3D.setScale(0.66665f, 0.66665f);
    SLRender3D.drawBitmapRect(bitmap, monsterPos.x - cutData[0].width * 0.66665f / 2.0f, monsterPos.y + 1.0f - cutData[0].height * 0.66665f / 2.0f + APP.getVariable().offsetY, cutData[0].left, cutData[0].top, cutData[0].width, cutData[0].height);
    SLRender3D.setScale(1.0f, 1.0f);
    SLImage ArmorH = CUIView.getImage(0);
    ArmorH.setNearestMag(false);
    // four 12x12 frame corners around the enemy picture
    spriteData[0].posX = monsterPos.x - cutData[0].width * 0.65f / 2.0f - 5.0f + shakeX;
    spriteData[0].posY = monsterPos.y - cutData[0].height * 0.65f / 2.0f - 2.0f + APP.getVariable().offsetY;
    // In the edge code below, sizeX and sizeY serve as source x and y, and rotation and scaleX as
    // the 12-pixel source width and height.
    spriteData[0].sizeX = 0.0f;
    spriteData[0].sizeY = 0.0f;
    spriteData[0].rotation = 12.0f;
    spriteData[0].scaleX = 12.0f;
    spriteData[0].flags = 9;
    spriteData[1].posX = monsterPos.x + cutData[0].width * 0.65f / 2.0f - 7.0f + shakeX;
    spriteData[1].posY = monsterPos.y - cutData[0].height * 0.65f / 2.0f - 2.0f + APP.getVariable().offsetY;
    spriteData[1].sizeX = 12.0f;
    spriteData[1].sizeY = 0.0f;
    spriteData[1].rotation = 12.0f;
    spriteData[1].scaleX = 12.0f;
    spriteData[1].flags = 9;
    spriteData[2].posX = monsterPos.x - cutData[0].width * 0.65f / 2.0f - 5.0f + shakeX;
    spriteData[2].posY = monsterPos.y + cutData[0].height * 0.65f / 2.0f - 7.0f + APP.getVariable().offsetY;
    spriteData[2].sizeX = 0.0f;
    spriteData[2].sizeY = 12.0f;
    spriteData[2].rotation = 12.0f;
    spriteData[2].scaleX = 12.0f;
    spriteData[2].flags = 9;
    spriteData[3].posX = monsterPos.x + cutData[0].width * 0.65f / 2.0f - 7.0f + shakeX;
    spriteData[3].posY = monsterPos.y + cutData[0].height * 0.65f / 2.0f - 7.0f + APP.getVariable().offsetY;
    spriteData[3].sizeX = 12.0f;
    spriteData[3].sizeY = 12.0f;
    spriteData[3].rotation = 12.0f;
    spriteData[3].scaleX = 12.0f;
    spriteData[3].flags = 9;
    SLRender3D.drawStackedBitmap(ArmorH, 0.0f, 0.0f, 0.0f, 0.0f, spriteData, 4);
    
    // stretched edges between the corners
    float topX = spriteData[0].posX + spriteData[0].rotation;
    float topY = spriteData[0].posY;
    // Top edge: a 2-pixel slice starting at source x 11, stretched across from the right side of
    // corner 0 to corner 1. The bottom edge repeats this between corners 2 and 3.
    float topSrcX = spriteData[0].sizeX + spriteData[0].rotation - 1.0f;
    float topSrcY = spriteData[0].sizeY;
    float topSrcW = spriteData[1].sizeX + 1.0f - topSrcX;
    float topSrcH = spriteData[0].scaleX;
    SLRender3D.setScale((spriteData[1].posX - topX) / topSrcW, 1.0f);
    SLRender3D.drawBitmapRect(ArmorH, topX, topY, topSrcX, topSrcY, topSrcW, topSrcH);
    
    float bottomX = spriteData[2].posX + spriteData[2].rotation;
    float bottomY = spriteData[2].posY;
    float bottomSrcX = spriteData[2].sizeX + spriteData[2].rotation - 1.0f;
    float bottomSrcY = spriteData[2].sizeY;
    float bottomSrcW = spriteData[3].sizeX + 1.0f - bottomSrcX;
    float bottomSrcH = spriteData[2].scaleX;
    SLRender3D.setScale((spriteData[3].posX - bottomX) / bottomSrcW, 1.0f);
    SLRender3D.drawBitmapRect(ArmorH, bottomX, bottomY, bottomSrcX, bottomSrcY, bottomSrcW, bottomSrcH);
    
    // The left and right edges stretch a 2-pixel-high slice vertically between the upper and lower
    // corners.
    float leftX = spriteData[0].posX;
    float leftY = spriteData[0].posY + spriteData[0].scaleX;
    float leftSrcX = spriteData[0].sizeX;
    float leftSrcY = spriteData[0].sizeY + spriteData[0].scaleX - 1.0f;
    float leftSrcW = spriteData[0].rotation;
    float leftSrcH = spriteData[2].sizeY + 1.0f - leftSrcY;
    SLRender3D.setScale(1.0f, (spriteData[2].posY - leftY) / leftSrcH);
    SLRender3D.drawBitmapRect(ArmorH, leftX, leftY, leftSrcX, leftSrcY, leftSrcW, leftSrcH);
    
    float rightX = spriteData[1].posX;
    float rightY = spriteData[1].posY + spriteData[1].scaleX;
    float rightSrcX = spriteData[1].sizeX;
    float rightSrcY = spriteData[1].sizeY + spriteData[1].scaleX - 1.0f;
    float rightSrcW = spriteData[1].rotation;
    float rightSrcH = spriteData[3].sizeY + 1.0f - rightSrcY;
    SLRender3D.setScale(1.0f, (spriteData[3].posY - rightY) / rightSrcH);
    SLRender3D.drawBitmapRect(ArmorH, rightX, rightY, rightSrcX, rightSrcY, rightSrcW, rightSrcH);
    // Resets the offset and scale so later drawing is not affected.
    SLRender3D.setOffsetX(0);
    SLRender3D.setScale(1.0f, 1.0f);
  }
  
  /**
   * Draws the cutData[1] half of the monster picture at drawX, drawY. updateEffects swaps which
   * half it is for the flicker.
   */
  public void drawCutIn() {
    SLRender3D.drawBitmapRect(backgroundImage, drawX, drawY, cutData[1].left, cutData[1].top, cutData[1].width, cutData[1].height);
  }
  
  /**
   * Replaces the status view with a new one from Command.createStatusView at cutPos. It is called
   * after HP, MP or level change.
   */
  public void refreshStatusWindow() {
    if (messageView != null)
      SLFunc.updateObject(messageView);
    
    messageView = Command.createStatusView();
    messageView.setPosition(cutPos.x, cutPos.y + APP.getVariable().offsetY);
  }
  
  /**
   * Frees only the slots marked live and clears their flags. Used before the spell list is
   * rebuilt.
   */
  public void clearCommandViews() {
    for (int i = 0; i < 20; i++) {
      if (viewActive[i]) {
        if (commandViews[i] != null) {
          SLFunc.updateObject(commandViews[i]);
          commandViews[i] = null;
        }
        
        viewActive[i] = false;
      }
    }
  }
  
  /**
   * Source rectangle in pixels: the left and top corner plus width and height.
   */
  public static class CutData {
    public float height;
    public float left;
    public float top;
    public float width;
    
    public CutData() {}
  }
}
