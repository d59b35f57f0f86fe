package com.valvirio.android_googleplay.dq2_gp;

public class Battle extends SLObject
{
    public int eventBattle;
    public int actorIndex;
    public int stateValue;
    public int victoryMonsterId;
    public int victoryKind;
    public int escapeMonsterId;
    public int escapeKind;
    public boolean inBattle;
    public CUIView commandView;
    public boolean forceEnd;
    public int goldReward;
    public int expReward;
    public int dropMonsterId;
    public float fadeProgress;
    public Dq2 game;
    public Message message;
    public SLImage[] images;
    public SLImage[] iconImages;
    public int[] phase;
    public int[] menuCursors;
    public boolean[] blinkFlags;
    public boolean[] damageFlags;
    public int[] slotValues;
    public int[] speedValues;
    public int[] statusWindowIds;
    public int[] turnOrder;
    public String[] messages;
    public int[] groupMonsterIds;
    public int[] monsterIds;
    public int[] monsterTurnState;
    public int[] monsterHp;
    public int[] monsterMp;
    public boolean[] monsterActed;
    public GameData.MonsterTable[] monsterTables;
    public int[] actionCode;
    public int[] partyDisabled;
    public boolean[] partyGuard;
    public boolean[] commandPending;
    public CUIView[] commandViews;
    public CUIView[] commandButtons;
    public boolean running;
    public boolean executing;
    public boolean inputting;
    public int eventId;
    public int delay;
    public boolean stateFlag;
    public int initiative;
    public SLBitmap backgroundBitmap;
    public SLBitmap frameBitmap;
    public SLBitmap overlayBitmap;

    // Battle state machine: phase[0] is the phase, phase[1] the step within it, phase[2] a counter
    public void updateBattle()
    {
        int i = 0;
        // While delay is positive, no phase advances on this call.
        if (this.delay <= 0)
        {
            if (this.phase[0] >= 1 && this.phase[0] >= 1)
            {
            }
            switch (this.phase[0])
            {
            // Opening: fade in and start the battle music
            case 0:
                if (this.phase[1] == 0)
                {
                    this.setupScene();
                    APP.getFader().start(-50, 1, true);
                    this.phase[1] = 10;
                    break;
                }
                if (this.phase[1] == 10)
                {
                    APP.getFader().start(-270, 1, false);
                    this.phase[1] = 20;
                    break;
                }
                if (this.phase[1] == 20)
                {
                    // The app is marked busy until the fade completes.
                    if (!APP.getFader().done)
                    {
                        APP.setBusy(true);
                        break;
                    }
                    this.phase[1] = 30;
                    // Five calls pass between the fade finishing and the battle music starting.
                    this.phase[2] = 5;
                    this.setMessageWindow(false);
                    this.setMessageWindow(true);
                    APP.getAudio().channels[0].prepare(0, APP.getAudio().current);
                    break;
                }
                if (this.phase[1] == 30)
                {
                    this.phase[2]--;
                    if (this.phase[2] == 0)
                    {
                        // Event battle 11 plays its own track; every other battle plays 22. The
                        // same event check decides later whether field music resumes.
                        if (this.eventBattle != 0 && this.eventId == 11)
                        {
                            this.game.sound.playBgm(23);
                            this.game.sound.setLoop(1);
                        }
                        else
                        {
                            this.game.sound.playBgm(22);
                            this.game.sound.setLoop(1);
                        }
                        this.phase[1] = 40;
                        this.phase[2] = 8;
                    }
                    break;
                }
                if (this.phase[1] == 40)
                {
                    this.phase[2]--;
                    // Eight steps with phase[2] going 7..0. fadeProgress goes 0.125 .. 1.0 and the
                    // fade level goes 91 .. 42 in steps of 7.
                    this.fadeProgress = (8 - this.phase[2]) / 8.0F;
                    this.setFadeLevel(this.phase[2] * 7 + 42);
                    int offset = (7 - this.phase[2]) * 7 * 2 + 4;
                    if (this.phase[2] == 0)
                    {
                        this.phase[1] = 50;
                    }
                    break;
                }
                if (this.phase[1] == 50)
                {
                    this.initWindows();
                    for (int slot = 0; slot < 4; slot++)
                    {
                        // All four status slots are set to -1 before Window.setup assigns them.
                        this.statusWindowIds[slot] = -1;
                    }
                    Window.setup(this.statusWindowIds, this.game);
                    this.phase[0] = 1;
                    this.phase[1] = 0;
                }
                break;

            // Encounter message and initiative roll
            case 1:
                if (this.phase[1] == 0)
                {
                    this.message.visible = true;
                    this.message.setParam(0, APP.getGameData().monsters[this.groupMonsterIds[0]].name);
                    int textId = 42;
                    // Each extra group switches to a message that names that many groups: 42 for
                    // one, 80 for two, 81 for three. A negative id means the group is absent.
                    if (this.groupMonsterIds[1] >= 0)
                    {
                        this.message.setParam(1, APP.getGameData().monsters[this.groupMonsterIds[1]].name);
                        textId = 80;
                    }
                    if (this.groupMonsterIds[2] >= 0)
                    {
                        this.message.setParam(2, APP.getGameData().monsters[this.groupMonsterIds[2]].name);
                        textId = 81;
                    }
                    this.message.show(APP.getGameData().texts[0][textId]);
                    this.phase[1] = 10;
                    break;
                }
                if (this.phase[1] == 10 && !this.message.busy)
                {
                    this.message.visible = false;
                    if (this.eventBattle == 0)
                    {
                        // 1: party strikes first, -1: monsters strike first
                        if (this.game.nextRandom() < 2048)
                        {
                            this.initiative = 1;
                            this.message.visible = true;
                            this.message.show(APP.getGameData().texts[0][this.getGroupMessageOffset() + 43]);
                        }
                        else if (this.game.nextRandom() < 2048)
                        {
                            this.initiative = -1;
                            this.message.visible = true;
                            this.message.show(APP.getGameData().texts[0][this.getGroupMessageOffset() + 46]);
                        }
                    }
                    else
                    {
                        this.initiative = 0;
                    }
                    this.phase[1] = 20;
                    break;
                }
                if (this.phase[1] == 20 && !this.message.busy)
                {
                    this.phase[0] = 2;
                    this.phase[1] = 0;
                }
                break;

            // Command input for each party member
            case 2:
                {
                    int lastMember = 0;
                    for (int member = 0; member < 3; member++)
                    {
                        if (APP.getPlayerData().inParty[member])
                        {
                            lastMember = member;
                        }
                    }
                    if (this.phase[1] == 0)
                    {
                        for (int member = 0; member < 3; member++)
                        {
                            this.commandPending[member] = false;
                        }
                        // Monsters struck first: every member's action is 0 and input is skipped.
                        // Phase 3 then leaves the party out of the turn order.
                        if (this.initiative == -1)
                        {
                            for (int member = 0; member < 3; member++)
                            {
                                this.actionCode[member] = 0;
                            }
                            this.inputting = false;
                            this.executing = true;
                            this.message.locked = true;
                            this.phase[0] = 3;
                            this.phase[1] = 0;
                            break;
                        }
                        for (int n = 0; n < this.menuCursors.length; n++)
                        {
                            this.menuCursors[n] = 0;
                        }
                        for (int member = 0; member < 3; member++)
                        {
                            // -1 means no command chosen yet. Step 10 prompts only members whose
                            // entry is still -1.
                            this.actionCode[member] = -1;
                        }
                        this.actorIndex = 0;
                        this.phase[1] = 10;
                        this.resetCommands();
                        break;
                    }
                    if (this.phase[1] == 10)
                    {
                        this.inputting = true;
                        if (APP.getPlayerData().inParty[this.actorIndex] && APP.getPlayerData().hp[this.actorIndex] > 0 && this.partyDisabled[this.actorIndex] == 0 && this.actionCode[this.actorIndex] == -1)
                        {
                            this.commandPending[this.actorIndex] = true;
                            // -2 means cancel. A value of 0 or more is the chosen command. Any
                            // other value means input is still in progress, and the same member is
                            // asked again next call.
                            int command = this.inputCommand();
                            if (command == -2)
                            {
                                // Cancelled: go back to the previous member able to act
                                this.setCommandMenu(false);
                                // Only members able to act (in party, alive, not disabled) are
                                // candidates. If there is none before this one, the cursor stays
                                // on the current member.
                                int previous = -1;
                                for (int member = 0; member < this.actorIndex; member++)
                                {
                                    if (APP.getPlayerData().inParty[member] && APP.getPlayerData().hp[member] > 0 && this.partyDisabled[member] == 0)
                                    {
                                        previous = member;
                                    }
                                }
                                if (previous != -1)
                                {
                                    this.actorIndex = previous;
                                    for (int n = 0; n < this.menuCursors.length; n++)
                                    {
                                        this.menuCursors[n] = 0;
                                    }
                                    // -1 marks the command as unchosen, so step 10 prompts this
                                    // member again.
                                    this.actionCode[this.actorIndex] = -1;
                                    this.setStatusLabel(this.actorIndex, 0, "", false);
                                    this.setStatusLabel(this.actorIndex, 2, "", false);
                                }
                                break;
                            }
                            if (command >= 0)
                            {
                                this.actionCode[this.actorIndex] = command;
                                // Command 6 ends input for the whole party at once. Members not
                                // yet asked keep actionCode -1.
                                if (command == 6)
                                {
                                    this.phase[1] = 20;
                                }
                            }
                            break;
                        }
                        // commandPending is set whenever a member is shown the menu and is cleared
                        // only at step 0. So this holds only when nobody could be prompted this
                        // round, and input is skipped entirely.
                        if (!this.commandPending[0] && !this.commandPending[1] && !this.commandPending[2] && this.actorIndex >= lastMember)
                        {
                            this.phase[1] = 20;
                            this.commandView.hide();
                            this.setCommandMenu(false);
                            this.setCommandWindows(false, true);
                            this.setInputMode(2);
                            break;
                        }
                        this.commandView.hide();
                        this.setCommandMenu(false);
                        this.actorIndex++;
                        for (int n = 0; n < this.commandViews.length; n++)
                        {
                            this.commandViews[n].hide();
                        }
                        for (int n = 0; n < this.menuCursors.length; n++)
                        {
                            this.menuCursors[n] = 0;
                        }
                        if (this.actorIndex >= 3)
                        {
                            this.phase[1] = 20;
                            this.setCursor(0);
                            this.setConfirmWindow(true);
                            this.setConfirmWindow(false);
                            this.setInputMode(2);
                            // i is still 0 here, because only one step runs per call and nothing
                            // earlier in this call touches it.
                            for (; i < 3; i++)
                            {
                                if (this.commandButtons[i] != null)
                                {
                                    this.commandButtons[i].redraw();
                                }
                            }
                        }
                        break;
                    }
                    if (this.phase[1] == 15)
                    {
                        if (this.checkConfirm() == 1)
                        {
                            this.setConfirmWindow(false);
                            this.phase[1] = 20;
                            break;
                        }
                        if (this.checkConfirm() == -1)
                        {
                            this.setConfirmWindow(false);
                            int previous = 0;
                            for (int member = 0; member < this.actorIndex; member++)
                            {
                                if (APP.getPlayerData().inParty[member] && APP.getPlayerData().hp[member] > 0 && this.partyDisabled[member] == 0)
                                {
                                    previous = member;
                                }
                            }
                            if (previous != -1)
                            {
                                this.actorIndex = previous;
                                for (int n = 0; n < this.menuCursors.length; n++)
                                {
                                    this.menuCursors[n] = 0;
                                }
                                this.actionCode[this.actorIndex] = -1;
                            }
                            this.phase[1] = 10;
                            this.setStatusLabel(this.actorIndex, 0, "", false);
                            this.setStatusLabel(this.actorIndex, 2, "", false);
                        }
                        break;
                    }
                    if (this.phase[1] == 20)
                    {
                        this.inputting = false;
                        this.phase[0] = 3;
                        this.phase[1] = 0;
                        this.executing = true;
                        for (int n = 0; n < this.blinkFlags.length; n++)
                        {
                            this.blinkFlags[n] = false;
                            this.damageFlags[n] = false;
                        }
                    }
                    break;
                }

            // Turn order: party members in 0..2, monsters in 3..9, sorted by rolled speed
            case 3:
                {
                    int fastestMonster = -1;
                    for (int slot = 0; slot < 7; slot++)
                    {
                        if (this.initiative != 1 && this.monsterIds[slot] != 0 && this.monsterHp[slot] > 0)
                        {
                            // Monster speed is agility scaled to 50..100 percent, truncated:
                            // agility 40 with a roll of 20 (mod 51) gives 40 * 80 / 100 = 32. With
                            // initiative 1 the party struck first, so no monster gets a slot this
                            // round.
                            this.speedValues[slot + 3] = this.monsterTables[slot].agility * (100 - this.game.nextRandom() % 51) / 100;
                            if (fastestMonster < this.speedValues[slot + 3])
                            {
                                fastestMonster = this.speedValues[slot + 3];
                            }
                        }
                        else
                        {
                            this.speedValues[slot + 3] = -1;
                        }
                    }
                    for (int member = 0; member < 3; member++)
                    {
                        if (this.initiative != -1 && APP.getPlayerData().inParty[member] && APP.getPlayerData().inParty[member] && APP.getPlayerData().hp[member] > 0)
                        {
                            if (this.actionCode[member] == 6)
                            {
                                // Command 6 always acts before any rolled speed, and lower member
                                // indices go first (2000, 1999, 1998).
                                this.speedValues[member] = 2000 - member;
                            }
                            else if (this.actionCode[member] == 5)
                            {
                                // Command 5 ties with the fastest monster. The sort below only
                                // replaces on a strictly greater speed, so index 0..2 wins the
                                // tie. If no monster rolled, this is -1 and the member gets no
                                // turn.
                                this.speedValues[member] = fastestMonster;
                            }
                            else
                            {
                                // Party speed is agility scaled to 66..100 percent: agility 30
                                // with a roll of 10 (mod 35) gives 30 * 90 / 100 = 27. With
                                // initiative -1 no member gets a slot.
                                this.speedValues[member] = APP.getPlayerData().agility[member] * (100 - this.game.nextRandom() % 35) / 100;
                            }
                        }
                        else
                        {
                            this.speedValues[member] = -1;
                        }
                    }
                    // Selection sort by speed: each pass takes the highest remaining entry and
                    // marks it -1. Ties go to the lower index. Once only -1 entries are left, the
                    // rest of turnOrder is -1, which step 10 of phase 5 treats as the end of the
                    // round.
                    for (int order = 0; order < 10; order++)
                    {
                        int best = -1;
                        int bestSpeed = -1;
                        for (int n = 0; n < 10; n++)
                        {
                            if (this.speedValues[n] > bestSpeed)
                            {
                                bestSpeed = this.speedValues[n];
                                best = n;
                            }
                        }
                        if (best >= 0)
                        {
                            this.speedValues[best] = -1;
                            this.turnOrder[order] = best;
                        }
                        else
                        {
                            this.turnOrder[order] = -1;
                        }
                    }
                    this.phase[0] = 5;
                    this.phase[1] = 0;
                    this.phase[2] = 0;
                    break;
                }

            // Execute the actions in turn order
            case 5:
                if (this.phase[1] == 0)
                {
                    this.phase[1] = 10;
                    for (int n = 0; n < this.menuCursors.length; n++)
                    {
                        this.menuCursors[n] = 0;
                    }
                    break;
                }
                if (this.phase[1] == 10)
                {
                    if (this.turnOrder[this.phase[2]] >= 0)
                    {
                        this.actorIndex = this.turnOrder[this.phase[2]];
                        // A zero result means the action is still playing out. The same actor is
                        // run again on the next call until it returns nonzero.
                        int result = this.actorIndex < 3 ? this.executePlayerAction() : this.executeMonsterAction();
                        if (this.forceEnd)
                        {
                            this.phase[0] = 8;
                            this.phase[1] = 0;
                            break;
                        }
                        if (result != 0)
                        {
                            int alive = 0;
                            for (int member = 0; member < 3; member++)
                            {
                                if (APP.getPlayerData().inParty[member] && APP.getPlayerData().hp[member] > 0)
                                {
                                    alive++;
                                }
                            }
                            // The party is checked before the monsters, so if both sides fall to
                            // one action the battle counts as a loss.
                            if (alive == 0)
                            {
                                this.phase[0] = 7;
                                this.phase[1] = 0;
                                break;
                            }
                            if (this.countLiveMonsters(-1) == 0)
                            {
                                this.phase[0] = 6;
                                this.phase[1] = 0;
                                break;
                            }
                            // phase[2] indexes turnOrder. Going back to step 0 resets the menu
                            // cursors before the next actor.
                            this.phase[2]++;
                            if (this.phase[2] < 10)
                            {
                                this.phase[1] = 0;
                                break;
                            }
                            this.phase[1] = 20;
                        }
                        break;
                    }
                    this.phase[1] = 20;
                    break;
                }
                if (this.phase[1] == 20)
                {
                    // End of round: initiative applies only to the first round, and guard lasts a
                    // single round.
                    this.initiative = 0;
                    for (int member = 0; member < 3; member++)
                    {
                        this.actionCode[member] = 0;
                        this.partyGuard[member] = false;
                    }
                    for (int slot = 0; slot < 7; slot++)
                    {
                        if (this.monsterIds[slot] != 0)
                        {
                            this.monsterTurnState[slot] = 0;
                            // Clamp monster HP and MP to 0..max after the round's damage and
                            // healing. Only slots holding a monster are touched.
                            if (this.monsterHp[slot] < 0)
                            {
                                this.monsterHp[slot] = 0;
                            }
                            if (this.monsterMp[slot] < 0)
                            {
                                this.monsterMp[slot] = 0;
                            }
                            if (this.monsterHp[slot] > this.monsterTables[slot].maxHp)
                            {
                                this.monsterHp[slot] = this.monsterTables[slot].maxHp;
                            }
                            if (this.monsterMp[slot] > this.monsterTables[slot].maxMp)
                            {
                                this.monsterMp[slot] = this.monsterTables[slot].maxMp;
                            }
                            this.monsterActed[slot] = false;
                        }
                    }
                    this.message.locked = false;
                    this.phase[0] = 2;
                    this.phase[1] = 0;
                    this.resetCommands();
                }
                break;

            // Victory: rewards, level ups, item drop and gold
            case 6:
                if (this.phase[1] == 0 && !this.message.busy)
                {
                    this.message.visible = true;
                    // Battle ended by an escape rather than a win: show the escape message and
                    // jump to 999, which skips exp, drops and gold.
                    if (this.victoryKind == 0 && this.escapeKind != 0)
                    {
                        this.message.setParam(1, APP.getGameData().monsters[this.escapeMonsterId].name);
                        if (this.escapeKind == 2)
                        {
                            this.message.show(APP.getGameData().texts[0][53]);
                        }
                        else if (this.escapeKind == 3)
                        {
                            this.message.show(APP.getGameData().texts[0][54]);
                        }
                        else
                        {
                            this.message.show(APP.getGameData().texts[0][52]);
                        }
                        this.phase[1] = 999;
                        break;
                    }
                    if (this.victoryMonsterId != -1)
                    {
                        this.message.setParam(1, APP.getGameData().monsters[this.victoryMonsterId].name);
                    }
                    else
                    {
                        this.message.setParam(1, APP.getGameData().monsters[this.groupMonsterIds[0]].name);
                    }
                    this.game.sound.stopBgm();
                    if (this.victoryKind == 2)
                    {
                        this.message.show(APP.getGameData().texts[0][50]);
                    }
                    else if (this.victoryKind == 3)
                    {
                        this.message.show(APP.getGameData().texts[0][51]);
                    }
                    else
                    {
                        this.message.show(APP.getGameData().texts[0][49]);
                    }
                    this.phase[1] = 100;
                    break;
                }
                if (this.phase[1] == 100 && !this.message.busy)
                {
                    this.refreshStatus();
                    this.message.visible = false;
                    APP.getAudio().stop(0);
                    if ((this.eventBattle == 0 || this.eventId != 11) && this.game.sound.tracks[APP.getAudio().current] != null)
                    {
                        APP.playFieldBgm(true);
                    }
                    if (this.expReward > 0)
                    {
                        this.message.setParam(1, this.expReward);
                        if (APP.getPlayerData().countAlive() <= 1)
                        {
                            this.message.append(APP.getGameData().texts[0][57], true);
                        }
                        else
                        {
                            this.message.append(APP.getGameData().texts[0][58], true);
                        }
                        // i starts at 0 on every call, so this loop covers all three members.
                        for (; i < 3; i++)
                        {
                            if (APP.getPlayerData().inParty[i] && APP.getPlayerData().hp[i] > 0)
                            {
                                // Every living member gets the full expReward; it is not split.
                                APP.getPlayerData().addExp(i, this.expReward);
                            }
                        }
                        this.phase[1] = 110;
                        break;
                    }
                    this.phase[1] = 200;
                    break;
                }
                if (this.phase[1] == 110 && !this.message.busy)
                {
                    // Picks the lowest-index member who can level up. Steps 110..190 loop back
                    // here after each levelUp, so several members and several levels per member
                    // are handled one at a time until none is left.
                    this.actorIndex = -1;
                    for (; i < 3; i++)
                    {
                        if (APP.getPlayerData().inParty[i] && APP.getPlayerData().canLevelUp(i) && this.actorIndex == -1)
                        {
                            this.actorIndex = i;
                        }
                    }
                    if (this.actorIndex == -1)
                    {
                        this.phase[1] = 200;
                        break;
                    }
                    this.game.sound.playBgm(28);
                    this.phase[1] = 120;
                    break;
                }
                // Waits until the level-up jingle (track 28) reports status -1 before showing the
                // text.
                if (this.phase[1] == 120 && this.game.sound.getStatus(28) == -1)
                {
                    // Show the status with the new level
                    APP.getPlayerData().level[this.actorIndex]++;
                    this.refreshStatus();
                    APP.getPlayerData().level[this.actorIndex]--;
                    this.message.setParam(0, APP.getPlayerData().names[this.actorIndex]);
                    this.message.setParam(1, APP.getPlayerData().level[this.actorIndex] + 1);
                    this.message.append(APP.getGameData().texts[0][59]);
                    this.phase[1] = 130;
                    APP.getAudio().stop(0);
                    if (this.eventBattle != 0 && this.eventId == 11 || this.game.sound.tracks[APP.getAudio().current] == null)
                    {
                        break;
                    }
                    APP.playFieldBgm(true);
                    break;
                }
                if (this.phase[1] == 130 && !this.message.busy)
                {
                    // levelUpGains is indexed [member][current level][stat 0..4]. A zero gain
                    // shows no message.
                    int gain = PlayerData.levelUpGains[this.actorIndex][APP.getPlayerData().level[this.actorIndex]][0];
                    if (gain != 0)
                    {
                        this.message.setParam(1, gain);
                        this.message.append(APP.getGameData().texts[0][60]);
                    }
                    this.phase[1] = 140;
                    break;
                }
                if (this.phase[1] == 140 && !this.message.busy)
                {
                    int gain = PlayerData.levelUpGains[this.actorIndex][APP.getPlayerData().level[this.actorIndex]][1];
                    if (gain != 0)
                    {
                        this.message.setParam(1, gain);
                        this.message.append(APP.getGameData().texts[0][61]);
                    }
                    this.phase[1] = 150;
                    break;
                }
                if (this.phase[1] == 150 && !this.message.busy)
                {
                    int gain = PlayerData.levelUpGains[this.actorIndex][APP.getPlayerData().level[this.actorIndex]][2];
                    if (gain != 0)
                    {
                        this.message.setParam(1, gain);
                        this.message.append(APP.getGameData().texts[0][62]);
                    }
                    this.phase[1] = 160;
                    break;
                }
                if (this.phase[1] == 160 && !this.message.busy)
                {
                    int gain = PlayerData.levelUpGains[this.actorIndex][APP.getPlayerData().level[this.actorIndex]][3];
                    if (gain != 0)
                    {
                        this.message.setParam(1, gain);
                        this.message.append(APP.getGameData().texts[0][63]);
                    }
                    this.phase[1] = 170;
                    break;
                }
                if (this.phase[1] == 170 && !this.message.busy)
                {
                    int gain = PlayerData.levelUpGains[this.actorIndex][APP.getPlayerData().level[this.actorIndex]][4];
                    if (gain != 0)
                    {
                        this.message.setParam(1, gain);
                        this.message.append(APP.getGameData().texts[0][64]);
                    }
                    this.phase[1] = 180;
                    break;
                }
                if (this.phase[1] == 180 && !this.message.busy)
                {
                    int newLevel = APP.getPlayerData().level[this.actorIndex] + 1;
                    // Only the first spell in the 13-entry table whose level matches newLevel is
                    // announced.
                    for (int n = 0; n < 13; n++)
                    {
                        if (GameData.spellTable[this.actorIndex][n].level == newLevel)
                        {
                            this.message.setParam(1, APP.getGameData().spells[GameData.spellTable[this.actorIndex][n].spellId].name);
                            this.message.append(APP.getGameData().texts[0][65]);
                            break;
                        }
                    }
                    this.phase[1] = 190;
                    break;
                }
                if (this.phase[1] == 190 && !this.message.busy)
                {
                    APP.getPlayerData().levelUp(this.actorIndex);
                    this.phase[1] = 110;
                    break;
                }
                if (this.phase[1] == 200 && !this.message.busy)
                {
                    if (this.dropMonsterId != -1)
                    {
                        int rarity = GameData.monsterData[this.dropMonsterId].dropRarity;
                        int dropItem = GameData.monsterData[this.dropMonsterId].dropItem;
                        // An item drops when the random value has all mask bits clear: the low 3,
                        // 4, 5 or 7 bits for rarity 0, 1, 2 or anything higher.
                        int mask = rarity == 0 ? 7 : rarity == 1 ? 15 : rarity == 2 ? 31 : 127;
                        // An event battle with its own item in column 4 uses that item with mask
                        // 0, so the drop always happens.
                        if (this.eventBattle != 0 && EVENT_BATTLES[this.eventId][4] > 0)
                        {
                            dropItem = EVENT_BATTLES[this.eventId][4];
                            mask = 0;
                        }
                        if ((mask & this.game.nextRandom()) == 0 && dropItem > 0)
                        {
                            int owner = APP.getPlayerData().findFreeMember();
                            // If findFreeMember returns -1, no item is given and no message is
                            // shown.
                            if (owner != -1)
                            {
                                APP.getPlayerData().giveItem(owner, dropItem);
                                this.message.setParam(0, APP.getGameData().monsters[this.dropMonsterId].name);
                                this.message.setParam(1, APP.getGameData().items[dropItem].name);
                                this.message.append(APP.getGameData().texts[0][66]);
                            }
                        }
                    }
                    this.phase[1] = 300;
                    break;
                }
                if (this.phase[1] == 300 && !this.message.busy)
                {
                    int gold = this.goldReward;
                    if (gold != 0)
                    {
                        APP.getPlayerData().addGold(gold);
                        this.message.setParam(1, gold);
                        this.message.append(APP.getGameData().texts[0][76]);
                    }
                    this.phase[1] = 999;
                    break;
                }
                if (this.phase[1] == 999 && !this.message.busy)
                {
                    // Set whenever a battle ends through this phase, including after an escape.
                    APP.getGameData().flags[96] = true;
                    if (this.eventBattle != 0 && this.eventId == 11)
                    {
                        APP.getGameData().eventFlags[10] = true;
                    }
                    this.phase[0] = 8;
                    this.phase[1] = 0;
                }
                break;

            // Party wiped out
            case 7:
                if (this.phase[1] == 0)
                {
                    this.message.visible = true;
                    // Message 38 is used when at most one member is counted alive, and 37
                    // otherwise.
                    if (APP.getPlayerData().countAlive() <= 1)
                    {
                        this.message.show(APP.getGameData().texts[0][38]);
                    }
                    else
                    {
                        this.message.show(APP.getGameData().texts[0][37]);
                    }
                    this.phase[1] = 10;
                    break;
                }
                if (this.phase[1] == 10 && !this.message.busy)
                {
                    APP.getAudio().stop(0);
                    APP.getAudio().setState(9);
                    // The current music buffer is released and its id set to -1 before the warp.
                    APP.getAudio().release();
                    APP.getAudio().buffers[APP.getAudio().current] = null;
                    APP.getAudio().bufferIds[APP.getAudio().current] = -1;
                    this.phase[1] = 20;
                    break;
                }
                if (this.phase[1] == 20)
                {
                    // Waits for a key or tap before fading out.
                    if (!APP.isKeyPressed() && !this.game.input.isTapped())
                    {
                        break;
                    }
                    GameSys.delay(300);
                    APP.getFader().start(300, 0, true);
                    this.phase[1] = 30;
                    break;
                }
                if (this.phase[1] == 30 && !APP.isFading())
                {
                    this.running = false;
                    this.message.locked = false;
                    this.message.visible = false;
                    this.inBattle = false;
                    this.endBattle();
                    // The party is sent to revivePoint only after the fade has finished and
                    // endBattle has run.
                    this.game.map.warp(APP.getGameData().revivePoint, 1, 2);
                }
                break;

            // Leave the battle
            case 8:
                if (this.phase[1] == 0 && !this.message.busy)
                {
                    APP.getAudio().stop(0);
                    // After event battle 11, channel 0 is stopped and emptied instead of resuming
                    // field music.
                    if (this.eventBattle != 0 && this.eventId == 11)
                    {
                        if (this.eventBattle == 0 || this.eventId == 11)
                        {
                            SLSound.stop(0);
                            APP.getAudio().buffers[0] = null;
                            APP.getAudio().loopIds[0] = -1;
                        }
                    }
                    else if (this.game.sound.tracks[APP.getAudio().current] != null)
                    {
                        APP.playFieldBgm(true);
                    }
                    this.phase[1] = 10;
                    break;
                }
                // The battle screen stays up until a key or tap.
                if (this.phase[1] == 10 && (APP.isKeyPressed() || this.game.input.isTapped()))
                {
                    this.running = false;
                    this.message.locked = false;
                    this.message.visible = false;
                    this.endBattle();
                }
                break;

            default:
                break;
            }
        }
    }
}
