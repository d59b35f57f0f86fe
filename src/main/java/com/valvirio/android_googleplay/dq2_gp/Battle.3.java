package com.valvirio.android_googleplay.dq2_gp;

/**
 * Battle state for one encounter. Slots 0..2 are party members, slots 0..6 of the monster arrays
 * are enemies, and enemySlots/targets hold 10 entries.
 */
public class Battle extends SLObject {
    public Dq2 game;
    public boolean active4;
    public int battleKind;
    public int lastResult;
    public int actorIndex;
    public int bonusKind;
    public Message message;
    public int autoMode;
    public int phase;
    public int delay;
    public int effectId;
    public boolean actionDone;
    public int countdownFrames;
    public int animationStep;
    public int escapeCount;

    public int dropItemIndex;
    public int altItemIndex;
    public int equipChangeState;
    public int actionIndex;

    public int pendingCommand;
    public float fadeProgress;
    public int selectedIndex;

    public int[] targets;
    public int[] actionFlags;

    public int[] attackFlags;

    public int[] messages;
    public String[] labelTexts;

    public int[] gauges;
    public int[] state;
    public int[] abilities;
    public int[] charged;
    public boolean[] acted;
    public boolean[] blocked;

    public int[] enemySlots;
    public int[] slotUnits;
    public int[] kinds;
    public boolean[] partyReady;

    public int[] partySlotId;

    public int[] cardSlots;
    public int[] enemyAttack;
    public int[] monsterIds;
    public int[] posX;
    public int[] anchorX;
    public int[] ammo;
    public int[] enemyExp;
    public int[] hp;
    public int[] mp;
    public int[] counter;
    public int[] actionCode;
    public int[] active2;
    public int[] chargeTurns;
    public boolean[] active3;
    public boolean[] canCallAlly;
    public boolean[] blocked2;
    public boolean[] confused;
    public boolean[] acted2;
    public boolean[] asleep;

    public boolean[] enemyDamaged;

    public SLBitmap shadowBitmap;
    public SLBitmap backgroundBitmap;
    public SLBitmap overlayBitmap;
    public SLImage frameImage;
    public SLImage[] images;
    public SLImage arrowImage;
    public boolean[] buttonVisible;
    public CUIView emptyView;
    public CUIView[] commandViews;
    public SLImage[] iconImages;
    public CCtrlView[] buttons2;
    public GameData.MonsterTable[] monsterTables;
    public CCtrlView ctrlView;
    public CUIView commandView;
    public CUIView infoBar;
    public CCtrlView[][] labelButtons;
    public CUIImageView arrowImageView;
    public CUIView scrollView;
    public CUIView[] commandButtons;
    public SLImage backgroundImage;

    public SLVec2 scrollOffsetVec;
    public int transitionState;
    public int stateTimer;
    public boolean[] flags;
    public boolean modeFlag;
    public int retryCount;

    /**
     * Maps a terrain index 0..7 to a phase. Index 7 is also the value used when the player stands
     * off the 0..255 grid.
     */
    public static final int[] slotOrderTable = {
            0, 1, 3, 2, 4, 0, 0, 5
    };

    public void showHitCounts() {
        String text = null;
        String countText = null;
        int[] counts = new int[3];
        float x = APP.layout().buttonX;
        float y = APP.layout().buttonY;
        float xx = APP.layout().buttonSpacingX;
        float yy = APP.layout().buttonSpacingY;
        float w = APP.layout().buttonWidth;
        float h = APP.layout().buttonHeight;
        this.scrollView.setScale(320.0F, APP.layout().listHeight);
        this.scrollView.setPosition(0.0F, APP.layout().screenHeight - APP.layout().bottomMargin - this.scrollView.getSize().y);
        // s counts only non-empty rows, so buttons are packed with no gaps for groups that have no
        // members left.
        for (int i = 0, s = 0; i < 3; i++) {
            counts[i] = countInRow(i);
            if (counts[i] != 0) {
                // Buttons fill two columns, two per row. An index of 6 or more would move to a
                // second page 320 px to the right. With at most 3 groups, s=2 lands in column 0,
                // row 1.
                x = APP.layout().buttonX + (w + xx) * (s % 2) + ((s >= 6)?320:0);
                y = APP.layout().buttonY + ((s >= 6)?(s-6)/2:s/2) * (h + yy);
                text = APP.strings().monsterGroups[this.slotUnits[i]].name;
                countText = new StringBuilder().append("")
                        .append(String.format("%d", Integer.valueOf(counts[i]))).toString();
                countText += "匹";
                createControl(s);
                this.buttons2[s].setup(2, x, y, w, h, text, 0);
                this.buttonVisible[s] = true;
                this.scrollView.addChild(this.buttons2[s]);
                this.buttons2[s].setSubLabel(countText, APP.layout().buttonWidth - 15.0F, 0.0F, 32, 0);
                resetControl(s);
                s++;
            }
        }
        this.scrollView.scrollTo(0, 0.0F);
        setCtrlVisible(false);
        // -1 means nothing is selected yet.
        this.selectedIndex = -1;
    }

    public void showCommandLabels() {
        float w = APP.layout().buttonWidth;
        float h = APP.layout().buttonHeight;
        float x = APP.layout().buttonX;
        float y = APP.layout().buttonY;
        createControl(0);
        this.buttons2[0].setup(2, x, y, w, h, "つかう", 0);
        createControl(1);
        this.buttons2[1].setup(2, x + w + APP.layout().buttonSpacingX, y, w, h, "そうび", 0);
        this.scrollView.addChild(this.buttons2[0]);
        this.scrollView.addChild(this.buttons2[1]);
        resetControl(0);
        resetControl(1);
        this.buttonVisible[0] = true;
        this.buttonVisible[1] = true;
    }

    public void clearCountLabels() {
        // Assumes buttons2 and buttonVisible hold at least 40 entries.
        for (int i = 0; i < 40; i++) {
            if (this.buttons2[i] != null) {
                SLFunc.consume(this.buttons2[i]);
                this.buttons2[i] = null;
            }
            this.buttonVisible[i] = false;
        }
    }

    public void refreshCommandButtons() {
        for (int i = 0; i < 3; i++) {
            if (this.commandButtons[i] != null) {
                SLFunc.consume(this.commandButtons[i]);
                this.commandButtons[i] = null;
            }
        }
        int[] arrayOfInt = new int[3];
        for (int i = 0; i < 3; i++) {
            // Status codes are checked in priority order, so a dead member always shows 1 even if
            // other flags are set.
            if (APP.party().hp[i] == 0) {
                arrayOfInt[i] = 1;
            } else if (this.charged[i] != 0) {
                arrayOfInt[i] = 2;
            } else if (this.acted[i]) {
                arrayOfInt[i] = 3;
            } else if (this.blocked2[i]) {
                arrayOfInt[i] = 4;
            } else if (APP.party().lingeringAilment[i]) {
                arrayOfInt[i] = 5;
            } else if (APP.party().minorAilment[i]) {
                arrayOfInt[i] = 6;
            } else {
                arrayOfInt[i] = 0;
            }
        }
        Command.buildPartyPanels(this.game, arrayOfInt, this.commandButtons);
        for (int i = 0; i < 3; i++) {
            if (this.commandButtons[i] == null) continue;
            // Dims only the current actor, and only while attackFlags[0] is 2.
            if ((this.actorIndex == i) && (this.attackFlags[0] == 2)) {
                this.commandButtons[i].setAlpha(0.87F);
            } else {
                this.commandButtons[i].resetAlpha();
            }
        }
        // Must run after the panels are rebuilt because setLabel positions labels from
        // commandButtons.
        refreshLabels();
    }

    public void showHitList() {
        String[] arrayOfString1 = new String[3];
        CCtrlView[] arrayOfCCtrlView1 = new CCtrlView[3];
        String[] arrayOfString2 = new String[3];
        CCtrlView[] arrayOfCCtrlView2 = new CCtrlView[3];
        final int[] hit = new int[3];
        int i = -1;
        int j = 0;
        for (int i2 = 0; i2 < 3; i2++) {
            hit[i2] = countInRow(i2);
            if (hit[i2] != 0) {
                i++;
            }
        }
        this.commandView.removeFromParent();
        if (this.commandView != null) {
            SLFunc.consume(this.commandView);
            this.commandView = null;
        }
        // i is the number of non-empty rows minus one, so the panel height is 30 for zero or one
        // row and 60 for three rows.
        int k = (i == -1) ? 0 : i;
        k = k * 15 + 30;
        this.commandView = new CUIView();
        this.commandView.setTouchable(false);
        // Sits directly above scrollView, overlapping it by 3 px.
        this.commandView.setPosition(130.0F, this.scrollView.getPosition().y - (k - 3));
        this.commandView.setScale(190.0F, k);
        this.commandView.setFrameVisible(false);
        APP.addView(1, this.commandView);
        for (int i3 = 0; i3 < 3; i3++) {
            if (hit[i3] != 0) {
                arrayOfString1[i3] = APP.strings().monsterGroups[this.slotUnits[i3]].name;
                arrayOfString2[i3] = new StringBuilder().append("")
                                        .append(String.format("%d", Integer.valueOf(hit[i3]))).toString();

                arrayOfString2[i3] += "匹";
                arrayOfCCtrlView1[i3] = new CCtrlView();
                arrayOfCCtrlView1[i3].setup(1, 10.0F, j * 16 + 8, 0.0F, 0.0F, arrayOfString1[i3], 0);
                this.commandView.addChild(arrayOfCCtrlView1[i3]);
                arrayOfCCtrlView2[i3] = new CCtrlView();
                // The count is right-aligned 10 px inside the panel edge, while the name is
                // left-aligned at 10. Rows are 16 px apart starting at 8.
                arrayOfCCtrlView2[i3].setup(1, this.commandView.getSize().x - 10.0F, j * 16 + 8, 0.0F, 0.0F, arrayOfString2[i3], 2);
                this.commandView.addChild(arrayOfCCtrlView2[i3]);
                j++;
            }
        }
        arrangeViews();
    }


    public int getConfirmState() {
        if (this.buttons2[9].getButton().isTouchStarted()) {
            this.game.sound.play(41, 5);
        }
        // Returns 1 for confirm, -1 for cancel from either the control view or the cancel key, and
        // 0 while waiting. Confirm wins if both happen in the same frame.
        return this.buttons2[9].getButton().isReleased() ? 1 :
                (this.ctrlView.getButton().isReleased()) || (this.game.cancelKey.isPressed()) ? -1 : 0;
    }

    /**
     * Recreates the name and value labels at the new panel positions, keeping their text. Label 1,
     * the arrow, is rebuilt by the type-2 call.
     */
    public void refreshLabels() {
        for (int charIdx = 0; charIdx < 3; charIdx++) {
            if (labelButtons[charIdx][0] != null) {
                setLabel(charIdx, 0, labelButtons[charIdx][0].getLabel().getText(), true);
            }
            if (labelButtons[charIdx][2] != null) {
                setLabel(charIdx, 2, labelButtons[charIdx][2].getLabel().getText(), true);
            }
        }
    }

    /**
     * commandViews entries must be non-null here, since each one is hidden without a check.
     */
    public void clearAllLabels() {
        for (int charIdx = 0; charIdx < 3; charIdx++) {
            setLabel(charIdx, 0, "", false);
            setLabel(charIdx, 2, "", false);
        }
        for (int i = 0; i < commandViews.length; i++) {
            commandViews[i].hide();
        }
    }

    public void arrangeViews() {
        int i = 0;
        CUIView[] scrollViews = new CUIView[10];
        for (i = 0; i < 10; i++) {
            scrollViews[i] = new CUIView();
        }
        scrollViews[0] = scrollView;
        scrollViews[1] = commandView;
        // Only the first two entries take part in layout.
        for (i = 0; i < 2; i++) {
            scrollViews[i].beginLayout();
        }
        scrollView.layoutWith(true, commandView);
        for (i = 0; i < 2; i++) {
            scrollViews[i].endLayout();
        }
    }

    public void onHook() {
    }

    public int calcDamage(int attacker, int defender, int atkType) {
        int defense;
        int roll;
        int dmg;

        // Indices 0..2 are party members and 3 and up are monsters. Monster arrays are indexed by
        // (index - 3), so defender must be 3 or more on this path.
        if (attacker < 3) {
            // プレイヤー攻撃
            dmg = APP.party().attack[attacker];

            // 防御データ取得
            defense = ammo[defender - 3];
            // A defense of exactly 255 counts in full, while anything lower is halved (40 counts
            // as 20). The same rule is repeated for monster-on-monster attacks below.
            if (defense < 255) {
                defense /= 2;
            }

            // アタックフラグ判定
            if (atkType != 1) {
                // Any attack type other than 1 halves attack minus defense, for example (60 - 20)
                // / 2 = 20. The result goes negative when defense is larger, and the spread step
                // below absorbs that.
                dmg = (dmg - defense) / 2;
            }

            // 特殊バフチェック
            if (APP.party().equipment(attacker, 0) == 11) {
                // Only when equipment slot 0 holds 11 and the target's monster id is 69. With a
                // non-negative random value the roll is 120..130, so 50 becomes 60..65.
                if (monsterIds[defender - 3] == 69) {
                    roll = (game.nextRandom() % 11) + 120;
                    dmg = (dmg * roll) / 100;
                }
            }

        } else {
            // モンスター攻撃
            int monsterStat = monsterTables[attacker - 3].attack;
            int defenseValue;

            if (defender < 3) {
                // プレイヤーへの攻撃
                defenseValue = gauges[defender] / 2;
            } else {
                // モンスター対モンスター
                defenseValue = ammo[defender - 3];
                if (defenseValue < 255) {
                    defenseValue /= 2;
                }
            }

            // ダメージ計算
            if (atkType == 1) {
                dmg = monsterStat;
            } else {
                dmg = (monsterStat - defenseValue) / 2;
            }
        }

        // 基本ダメージ計算式（攻撃タイプ別）
        if (atkType == 1) {
            // atkType 1 skips defense entirely and scales by (55..65)/64. For 100 that is 85..101.
            dmg = (dmg * ((game.nextRandom() % 11) + 1 + 54)) / 64;
        } else {
            // ダメージのブレ幅計算
            if (dmg <= 1) {
                // Covers zero and negative base damage, which happens when defense exceeds attack.
                // The hit then lands for 0 or 1 only.
                dmg = game.nextRandom() & 0x01;
            } else if (dmg <= 9) {
                // From 2 to 9 the result is dmg-2 .. dmg, so 5 becomes 3, 4 or 5. It can never
                // rise above the base.
                dmg = dmg + (game.nextRandom() % 3) - 2;
            } else {
                // Spread for normal hits above 9: roll is 0..dmg/4, so the result runs from 7/8 of
                // dmg up to about 9/8. For dmg 40, roll is 11*(0..255)/256 = 0..10, giving 35..45.
                roll = (dmg / 4 + 1) * (game.nextRandom() & 0xFF) / 256;
                dmg = (dmg * 7) / 8 + roll;
            }
        }

        // Caps every hit at 254 before the halving step.
        if (dmg > 254) {
            dmg = 254;
        }

        if (defender < 3) {
            // Halving applies only above 1, so a 1-point hit stays 1 instead of dropping to 0.
            // acted2 is checked for party defenders and asleep for monsters.
            if (dmg > 1 && acted2[defender]) {
                dmg /= 2;
            }
        } else {
            if (dmg > 1 && asleep[defender - 3]) {
                dmg /= 2;
            }
        }

        return dmg;
    }


    /**
     * Non-touchable panel in style 2, sized and placed from the arguments.
     */
    public CUIView createPanel(float x, float y, float w, float h) {
        CUIView view = new CUIView();
        view.setTouchable(false);
        view.setStyle(2);
        view.setScale(w, h);
        view.setPosition(x, y);
        return view;
    }

    @Override
    public void reset() {
        if (this.shadowBitmap != null) {
            SLFunc.consume(this.shadowBitmap);
            this.shadowBitmap = null;
        }
        if (this.overlayBitmap != null) {
            SLFunc.consume(this.overlayBitmap);
            this.overlayBitmap = null;
        }
        if (this.backgroundBitmap != null) {
            SLFunc.consume(this.backgroundBitmap);
            this.backgroundBitmap = null;
        }
        if (this.frameImage != null) {
            SLFunc.consume(this.frameImage);
            this.frameImage = null;
        }
        if (this.arrowImage != null) {
            SLFunc.consume(this.arrowImage);
            this.arrowImage = null;
        }
        if (this.emptyView != null) {
            SLFunc.consume(this.emptyView);
            this.emptyView = null;
        }
        for (int i = 0; i < this.commandViews.length; i++) {
            if (this.commandViews[i] != null) {
                SLFunc.consume(this.commandViews[i]);
                this.commandViews[i] = null;
            }
        }
        clearCountLabels();

        if (this.ctrlView != null) {
            SLFunc.consume(this.ctrlView);
            this.ctrlView = null;
        }
        if (this.commandView != null) {
            SLFunc.consume(this.commandView);
            this.commandView = null;
        }
        if (this.infoBar != null) {
            SLFunc.consume(this.infoBar);
            this.infoBar = null;
        }
        for (int i = 0; i < this.labelButtons.length; i++) {
            for (int j = 0; j < this.labelButtons[i].length; j++) {
                if (this.labelButtons[i][j] != null) {
                    SLFunc.consume(this.labelButtons[i][j]);
                    this.labelButtons[i][j] = null;
                }
            }
        }
        if (this.arrowImageView != null) {
            SLFunc.consume(this.arrowImageView);
            this.arrowImageView = null;
        }
        for (int i = 0; i < this.commandButtons.length; i++) {
            if (this.commandButtons[i] != null) {
                SLFunc.consume(this.commandButtons[i]);
                this.commandButtons[i] = null;
            }
        }
    }

    public void startEncounter(int monsterIndex) {
        setupEncounter(0, monsterIndex);
    }

    /**
     * 戦闘開始処理
     * @param battleKind  戦闘種別
     * @param lastResult  遭遇インデックス
     */
    public void setupEncounter(int battleKind, int lastResult) {
        this.active4 = true;
        this.battleKind = battleKind;
        this.lastResult = lastResult;
        this.message = APP.message();

        // フラグ類のクリア
        for (int i = 0; i < attackFlags.length; i++) {
            attackFlags[i] = 0;
        }
        for (int i = 0; i < actionFlags.length; i++) {
            actionFlags[i] = 0;
        }
        for (int i = 0; i < state.length; i++) {
            state[i] = 0;
        }

        // フェーズ決定
        if (APP.map().mapId == 0) {
            // フィールド戦闘: 場所による遭遇タイプ
            int tileType = APP.map().terrainAt((int) APP.player().posX, (int) APP.player().posY) - 1;
            // Terrain codes are shifted down by one. Anything outside 0..7 falls back to entry 0,
            // which keeps the index inside slotOrderTable.
            if (tileType < 0 || tileType > 7) {
                tileType = 0;
            }
            this.phase = slotOrderTable[tileType];

            // Alternate terrain moves phases 0..3 up by 6. Phases 4 and 5 are left unchanged.
            if (APP.map().isAltTerrainAt((int) APP.player().posX, (int) APP.player().posY) &&
                    this.phase >= 0 && this.phase <= 3) {
                this.phase += 6;
            }

            // Positions outside 0..255 override everything above with the last table entry.
            if ((APP.player().posX < 0.0F) || (APP.player().posX > 255.0F) ||
                    (APP.player().posY < 0.0F) || (APP.player().posY > 255.0F)) {
                this.phase = slotOrderTable[7];
            }
        } else {
            // 特殊フィールド
            if (this.battleKind != 0 && this.lastResult == 11) {
                this.phase = 14;
            } else {
                this.phase = unitGroupTable[APP.map().mapId];
            }
        }

        // アクターステータス初期化
        for (int i = 0; i < 3; i++) {
            abilities[i] = 0;
            gauges[i] = APP.party().defense[i];
            charged[i] = 0;
            acted[i] = false;
            blocked2[i] = false;
            acted2[i] = false;
        }

        // ターンカウンタ類のクリア
        actionDone = false;
        countdownFrames = 0;

        // モンスター配列クリア
        for (int i = 0; i < 7; i++) {
            active2[i] = 0;
            actionCode[i] = 0;
            hp[i] = 0;
            mp[i] = 0;
            ammo[i] = 0;
            counter[i] = 0;
            canCallAlly[i] = false;
            blocked[i] = false;
            confused[i] = false;
            asleep[i] = false;
            active3[i] = true;
            enemyDamaged[i] = false;
            chargeTurns[i] = 0;
            // -1 marks a slot whose experience has not been set.
            enemyExp[i] = -1;
        }

        // プレイヤースロットクリア
        for (int i = 0; i < 3; i++) {
            slotUnits[i] = -1;
            kinds[i] = 0;
            partySlotId[i] = 0;
            partyReady[i] = false;
        }

        // 敵種クリア
        for (int i = 0; i < 10; i++) {
            enemySlots[i] = -1;
            targets[i] = -1;
        }

        // 自動モード
        autoMode = 0;
        animationStep = 0;
        escapeCount = 0;
        dropItemIndex = -1;
        altItemIndex = -1;
        equipChangeState = 0;
        actionIndex = -1;
        bonusKind = 0;



        if (this.battleKind == 0) {
            buildSlotLayout(lastResult);
        } else {
            // 固定遭遇: 2グループまでを横に並べる
            slotUnits[0] = commandTable[lastResult][1];
            // Total width of the first group is count*width plus 4 px between members. Two
            // monsters 32 wide give 2*32 + 4 = 68, so startX = 120 - 34 = 86, centring the row on
            // x=120.
            int slotWidth = commandTable[lastResult][2] * enemyStatTable[commandTable[lastResult][1]][2] + (commandTable[lastResult][2] - 1) * 4;

            if (commandTable[lastResult][3] != 0) {
                slotUnits[1] = commandTable[lastResult][1];
                // The second group adds its own width and gaps plus a 6 px separator from the
                // first group.
                slotWidth += (commandTable[lastResult][3] * enemyStatTable[commandTable[lastResult][1]][2] + (commandTable[lastResult][3] - 1) * 4 + 6);
            }

            int startX = 120 - slotWidth / 2;
            int posW = startX;

            for (int i = 0; i < commandTable[lastResult][2]; i++) {
                active2[i] = 1;
                cardSlots[i] = 0;
                monsterIds[i] = slotUnits[cardSlots[i]];
                posX[i] = posW;
                anchorX[i] = 134 + (enemyStatTable[monsterIds[i]][1] - enemyStatTable[monsterIds[i]][3]);
                posW += enemyStatTable[monsterIds[i]][2] + 4;
            }

            // The first loop already left 4 px after its last member. Adding 2 makes the 6 px
            // separator counted in slotWidth, which keeps the row centred.
            posW += 2;

            for (int i = commandTable[lastResult][2]; i < commandTable[lastResult][2] + commandTable[lastResult][3]; i++) {
                active2[i] = 1;
                cardSlots[i] = 1;
                monsterIds[i] = slotUnits[cardSlots[i]];
                posX[i] = posW;
                anchorX[i] = 134 + (enemyStatTable[monsterIds[i]][1] - enemyStatTable[monsterIds[i]][3]);
                posW += enemyStatTable[monsterIds[i]][2] + 4;
            }
        }

        // 2. モンスター作成 ///////////////////////////////////////////
        for (int i = 0; i < 7; i++) {
            if (active2[i] != 0) {
                monsterIds[i] = slotUnits[cardSlots[i]];
                // enemyAttack gets the count of earlier members of the same group before the
                // increment, so three of one group get 0, 1 and 2. Every slotUnits entry holding
                // the same id is bumped, not only this card slot.
                enemyAttack[i] = kinds[cardSlots[i]];
                for (int w = 0; w < 3; w++) {
                    if (slotUnits[w] == monsterIds[i]) {
                        kinds[w] += 1;
                    }
                }
                monsterTables[i] = new GameData.MonsterTable(GameData.monsterData[monsterIds[i]]);
                hp[i] = monsterTables[i].hp;
                mp[i] = monsterTables[i].mp;
                ammo[i] = monsterTables[i].defense;
            }
        }

        // 3. 初期ＨＰ設定 //////////////////////////////////////////////
        for (int i = 0; i < 7; i++) {
            if (active2[i] != 0) {
                // HP randomisation applies only to random encounters (battleKind 0) and is skipped
                // entirely when the monster in slot 0 is 79, 80 or 81.
                if (this.battleKind == 0 &&
                        !(monsterIds[0] == 79 ||
                                monsterIds[0] == 80 ||
                                monsterIds[0] == 81)) {
                    // SLFunc.randomBelow(21) gives a 0..20 reduction.
                    int v = 100 - SLFunc.randomBelow(21);
                    // Scales HP to 80..100 percent, so 50 at v=90 becomes 45.
                    hp[i] = v * hp[i] / 100;
                    if (hp[i] <= 9) {
                        // Low results (0..9) are replaced by a table row chosen by that value,
                        // picking one of 8 columns.
                        hp[i] = statThresholdTable[hp[i]][
                                SLFunc.randomBelow(8)];
                    }
                }
            }
        }

        // 4. 画面系初期化 ///////////////////////////////////////////
        APP.statusWindow().hide();
        APP.mainWindow().hide();
        this.delay = 0;
        this.pendingCommand = -1;

        if (this.commandView != null) {
            SLFunc.consume(this.commandView);
            this.commandView = null;
        }
        this.commandView = new CUIView();
        this.commandView.setTouchable(false);
        this.commandView.setPosition(160.0F, 210.0F);
        this.commandView.setScale(APP.layout().messageWidth, 30.0F);
        this.commandView.setFrameVisible(false);
        this.commandView.hide();
        APP.addView(1, this.commandView);

        // 5. コマンドラベル解除 ///////////////
        clearCountLabels();

        for (int i = 0; i < this.commandButtons.length; i++) {
            if (this.commandButtons[i] != null) {
                SLFunc.consume(this.commandButtons[i]);
                this.commandButtons[i] = null;
            }
        }
        for (int i = 0; i < 3; i++) {
            if (this.labelButtons[i][0] != null) {
                SLFunc.consume(this.labelButtons[i][0]);
                this.labelButtons[i][0] = null;
            }
            if (this.labelButtons[i][1] != null) {
                SLFunc.consume(this.labelButtons[i][1]);
                this.labelButtons[i][1] = null;
            }
            if (this.labelButtons[i][2] != null) {
                SLFunc.consume(this.labelButtons[i][2]);
                this.labelButtons[i][2] = null;
            }
        }

        // 6. 全体変数初期化 ///////////////////////////////////////////
        this.fadeProgress = 0.0F;
        if (this.backgroundImage != null) {
            SLFunc.consume(this.backgroundImage);
            this.backgroundImage = null;
        }
        if (this.ctrlView != null) {
            SLFunc.consume(this.ctrlView);
            this.ctrlView = null;
        }
        // Resets scrolling to the layout origin for the new battle.
        this.scrollOffsetVec.set(0.0F, APP.layout().scrollOriginY);
    }

    // パーティメンバーごとのラベル表示・消去
    public void setLabel(int labelIdx, int labelType, String srcText, boolean visible) {
        int i;
        SLVec2 vec;
        int align = this.game.partyStatus.textFlags(labelIdx, false);
        if (labelIdx >= 3 || labelType >= 3) return;

        // Empty text hides the shared view for that label type. Type 0 uses commandViews[0] and
        // type 2 uses commandViews[1].
        if (srcText.equals("")) {
            switch (labelType) {
                case 0: this.commandViews[0].hide(); break;
                case 2: this.commandViews[1].hide(); break;
            }
        }

        if (visible) {
            switch (labelType) {
                case 0:
                    if (labelButtons[labelIdx][0] != null) {
                        // Drops the old label first so that only one exists per member.
                        setLabel(labelIdx, 0, srcText, false);
                    }
                    i = (int)(commandButtons[labelIdx].getPosition().x + commandButtons[labelIdx].getSize().x / 2.0F);
                    vec = commandButtons[labelIdx].getPosition();
                    // The type-0 label sits 2 px below the member's panel, centred on it.
                    int t = (int)(vec.y + commandButtons[labelIdx].getSize().y + 2.0f);
                    if (labelButtons[labelIdx][0] != null) {
                        SLFunc.consume(this.labelButtons[labelIdx][0]);
                        this.labelButtons[labelIdx][0] = null;
                    }
                    this.labelButtons[labelIdx][0] = new CCtrlView();
                    this.labelButtons[labelIdx][0].setTouchable(false);
                    this.labelButtons[labelIdx][0].setup(1, i, t, 0.0F, 0.0F, srcText, 1 | align);
                    this.labelButtons[labelIdx][0].setFontSize(10.0F);
                    APP.addView(2, this.labelButtons[labelIdx][labelType]);
                    break;
                case 2:
                    if (labelButtons[labelIdx][1] != null) {
                        setLabel(labelIdx, 2, srcText, false);
                    }
                    i = (int)(commandButtons[labelIdx].getPosition().x + commandButtons[labelIdx].getSize().x / 2.0F);
                    vec = commandButtons[labelIdx].getPosition();
                    // Type 2 draws an arrow 28 px below the panel and the text 40 px below.
                    int u = (int)(vec.y + commandButtons[labelIdx].getSize().y + 28.0f);
                    if (this.labelButtons[labelIdx][1] != null) {
                        SLFunc.consume(this.labelButtons[labelIdx][1]);
                        this.labelButtons[labelIdx][1] = null;
                    }
                    this.labelButtons[labelIdx][1] = new CCtrlView();
                    this.labelButtons[labelIdx][1].setTouchable(false);
                    this.labelButtons[labelIdx][1].setup(1, i, u, 0.0F, 0.0F, "▼", 1 | align);
                    this.labelButtons[labelIdx][1].setFontSize(10.0F);
                    APP.addView(2, this.labelButtons[labelIdx][1]);
                    if (labelButtons[labelIdx][2] != null) {
                        setLabel(labelIdx, 2, srcText, false);
                    }
                    i = (int)(this.commandButtons[labelIdx].getPosition().x + this.commandButtons[labelIdx].getSize().x / 2.0F);
                    vec = commandButtons[labelIdx].getPosition();
                    u = (int)(vec.y + commandButtons[labelIdx].getSize().y + 40.0f);
                    if (this.labelButtons[labelIdx][2] != null) {
                        SLFunc.consume(this.labelButtons[labelIdx][2]);
                        this.labelButtons[labelIdx][2] = null;
                    }
                    this.labelButtons[labelIdx][2] = new CCtrlView();
                    this.labelButtons[labelIdx][2].setTouchable(false);
                    this.labelButtons[labelIdx][2].setup(1, i, u, 0.0F, 0.0F, srcText, 1 | align);
                    this.labelButtons[labelIdx][2].setFontSize(10.0F);
                    APP.addView(2, this.labelButtons[labelIdx][2]);
                    break;
            }
            return;
        }

        if (this.labelButtons[labelIdx][labelType] != null) {
            switch (labelType) {
                case 0:
                    this.labelButtons[labelIdx][0].removeFromParent();
                    if (this.labelButtons[labelIdx][0] != null) {
                        SLFunc.consume(this.labelButtons[labelIdx][0]);
                        this.labelButtons[labelIdx][0] = null;
                    }
                break;
                // Hiding type 2 removes both the arrow and the text.
                case 2:
                    if (this.labelButtons[labelIdx][1] != null) {
                        this.labelButtons[labelIdx][1].removeFromParent();
                        if (this.labelButtons[labelIdx][1] != null) {
                            SLFunc.consume(this.labelButtons[labelIdx][1]);
                            this.labelButtons[labelIdx][1] = null;
                        }
                    }
                    if (this.labelButtons[labelIdx][2] != null) {
                        this.labelButtons[labelIdx][2].removeFromParent();
                        if (this.labelButtons[labelIdx][2] != null) {
                            SLFunc.consume(this.labelButtons[labelIdx][2]);
                            this.labelButtons[labelIdx][2] = null;
                        }
                    }
                break;
                }
            }
    }

}
