package com.valvirio.android_googleplay.dq2_gp;

public class Battle extends SLObject
{
	public int battleKind;
	public int actorIndex;
	public int activeSlot;
	public int targetIndex;
	public int row;
	public int actionStep;
	public Dq2 game;
	public Message message;
	public int[] turnState;
	public int[] actionFlags;
	public int[] state;
	public String[] messages;
	public int[] targets;
	public int[] enemyKinds;
	public int[] partySlotId;
	public int[] cardSlots;
	public int[] monsterIds;
	public int[] posX;
	public int[] active2;
	public int[] actionCode;
	public int[] hp;
	public int[] ammo;
	public int[] counter;
	public boolean[] canCallAlly;
	public boolean[] blocked;
	public boolean[] confused;
	public boolean[] asleep;
	public boolean[] active3;
	public int[] chargeTurns;
	public int[] lockedTarget;
	public GameData.MonsterTable[] monsterTables;
	public int[] gauges;
	public int[] abilities;
	public int[] charged;
	public boolean[] acted;
	public boolean[] blocked2;
	public SLImage background;
	public boolean finished;
	public boolean needsRefresh;
	public boolean active4;
	public int pendingCommand;
	public int lastResult;
	public int phase;
	public int delay;
	public int damage;
	public int actionCode2;
	public int animId;
	public int busyTimer;
	public int damageSum;
	public int effectPower;
	public int effectId;
	public boolean active;
	public int encounterMode;
	public SLBitmap effectBitmap;
	public SLBitmap backgroundBitmap;
	public SLBitmap shadowBitmap;

	public boolean canEscape(int attempt)
	{
		boolean result=true;
		// thresholds compared with nextRandom(), by number of attempts
		int[] chances={32768,32768,49152,57344};
		// battleKind 1 never allows escape, and encounterMode 1 always does.
		if(battleKind==1)
			result=false;
		else if(encounterMode!=1)
		{
			int awake=0;
			for(int i=0;i<7;i++)
			{
				if(active2[i]!=0 && hp[i]>0 && counter[i]==0)
					awake++;
			}
			// When no enemy is active, alive and at counter 0, escape always succeeds.
			if(awake!=0)
			{
				int stage=APP.getGameStage();
				// The roll happens only when the stage is below 0 or the lead is less than 5
				// levels above the stage level. Otherwise escape is certain.
				if(stage<0
						|| APP.getPartyData().levels[0]-GameData.stageLevels[stage]<5)
				{
					// attempt must not be negative, and 3 or more uses the last threshold.
					int index=attempt>3 ? 3 : attempt;
					result=game.nextRandom()<chances[index];
				}
			}
		}
		return result;
	}

	/**
	 * Draws a dark band centred on y=134, and its half-width shrinks by i*i per line. Example:
	 * half 12 gives radius 9 and widths 9, 8, 5, 0 before j goes negative.
	 */
	public void drawShadow(int target)
	{
		int offset=enemyStatTable[enemyKinds[cardSlots[target]]][5];
		// 100 in this column means no shadow is drawn
		if(offset==100)
			return;
		int half=enemyStatTable[enemyKinds[cardSlots[target]]][2]/2;
		int x=posX[target]+half+offset;
		SLRender3D.setColor(40,40,40,255);
		int radius=half*8/10;
		for(int i=0;i<radius;i++)
		{
			int j=radius-i*i;
			if(j<0)
				break;
			SLRender3D.drawLine(x-j,134+i,x+j,134+i);
			SLRender3D.drawLine(x-j,134-i-1,x+j,134-i-1);
		}
		// Sets the colour back to white so later draws are not tinted.
		SLRender3D.setColor(255,255,255,255);
	}

	public boolean updateAction()
	{
		boolean result=false;
		if(state[0]==0)
		{
			damage=0;
			messages[0]=null;
			messages[1]=null;
			actionCode2=0;
			effectId=-1;
			int action=abilities[actorIndex]&0xff;
			message.setBufferText(2,
					APP.getTextData().spells[action].name);
			if(acted[actorIndex])
			{
				message.showText(APP.getTextData()
					.systemTexts[0][20]);
				state[0]=999;
			}
			else if(APP.getPartyData().mp[actorIndex]
			        < APP.getPartyData().getMpCost(actorIndex,action))
			{
				message.showText(APP.getTextData()
				.systemTexts[0][19]);
				state[0]=999;
			}
			else
			{
				APP.getPartyData().
					useMp(actorIndex,APP.getPartyData().
						getMpCost(actorIndex,abilities[actorIndex]&0xff));
				refreshCommandButtons();
				message.showText(APP.getTextData().systemTexts[0][18]);
				// ability 0x15 turns into a random one of the abilities after it
				if((abilities[actorIndex]&0xff)==0x15)
				{
					int val;
					if(monsterIds[0]!=80
							&& monsterIds[0]!=81)
						val=game.nextRandom()%8;
					else
						val=game.nextRandom()%5;
					// Example: val 7 gives 0x15+8 = 0x1d. With monster 80 or 81 the result stays
					// within 0x16 to 0x1a.
					abilities[actorIndex]+=val+1;
				}
				state[0]=10;
			}
		}
		else if(state[0]==10
				&& APP.getTaskList().indexOf(45)<0
				&& !message.active)
		{
			// Target indices 0 to 2 are party members and 3 and up are enemy slot+3. With at most
			// 7 enemies, at least one -1 always ends the list.
			for(int i=0;i<10;i++)
				targets[i]=-1;
			int action=abilities[actorIndex]&0xff;
			if((GameData.spellTable[action].flags&0x120)
					==0x120)
			{
				int j=0;
				for(int i=0; i<3; i++)
				{
					// Ability 0x1a also lists fallen members.
					if(APP.getPartyData().inParty[i]
							&& ((abilities[actorIndex]&0xff)==0x1a
							  || APP.getPartyData().hp[i]>0))
					{
						targets[j]=i;
						j++;
					}
				}
			}
			else if((GameData.spellTable[action].flags&0x210)
					  ==0x210)
			{
				row=getKindBits(abilities[actorIndex])-3;
				if(row<0)
					row=0;
				if(row>=3)
					row=3;
				if(countInRow(row)==0)
				{
					// pick a random group that still has enemies
					int count=0;
					for(int i=0;i<3;i++)
					{
						if(countInRow(i)!=0)
							count++;
					}
					// count is 0 when no group holds enemies, and the modulo then throws, so at
					// least one group must be filled. Example: groups 0 and 2 filled and pick 1
					// selects group 2.
					int pick=game.nextRandom()%count;
					for(int i=0;i<3;i++)
					{
						if(countInRow(i)!=0)
						{
							if(pick==0)
								row=i;
							pick--;
						}
					}
				}
				int j=0;
				for(int i=0;i<7;i++)
				{
					if(active2[i]!=0
							&& hp[i]>0
							&& cardSlots[i]==row)
					{
						targets[j]=i+3;
						j++;
					}
				}
			}
			else if((GameData.spellTable[action].flags&0x110)
					== 0x110)
			{
				int j=0;
				for(int k=0;k<3;k++)
				{
					for(int i=0;i<7;i++)
					{
						if(active2[i]!=0
						   && hp[i]>0
						   && cardSlots[i]==k)
						{
							targets[j]=i+3;
							j++;
						}
					}
				}
			}
			else
			{
				int j=getKindBits(
						abilities[actorIndex]);
				targets[0]=j;
			}
			state[0]=100;
		}
		else if(state[0]==100
				&& !message.active)
		{
			int action=abilities[actorIndex]&0xff;
			actionStep=0;
			// 0 and 3 animate each target in turn, 1 and 2 play one animation for all, and 0x1d
			// runs the party message sequence. Everything else goes straight to resolution.
			if(action==0x00
					|| action==0x03)
				state[0]=110;
			else if(action==0x01
					|| action==0x02)
				state[0]=130;
			else if(action==0x1d)
				state[0]=150;
			else
				state[0]=200;
		}
		else if(state[0]==110)
		{
			targetIndex=targets[actionStep];
			beginEffect((abilities
					[actorIndex]&0xff)
					+0x40200
					+toKindBits(targetIndex));
			state[0]=120;
		}
		else if(state[0]==120
				&& busyTimer==0)
		{
			actionStep++;
			if(targets[actionStep]>=0)
				state[0]=110;
			else
			{
				// Restarts at the first target so state 200 resolves the same list.
				actionStep=0;
				state[0]=200;
			}
		}
		else if(state[0]==130)
		{
			beginEffect((abilities
					[actorIndex]&0xff)
					+0x40200);
			state[0]=140;
		}
		else if(state[0]==140
				&& busyTimer==0 && !game.sound.isPlaying())
			state[0]=200;
		else if(state[0]==150)
		{
			message.startTextWithScroll(APP.getTextData().battleTexts[23],
						true);
			state[0]=160;
		}
		else if(state[0]==160
				&& !message.active)
		{
			// Members 0 and 1 get a line only when in the party and alive. Member 2's line at 180
			// has no such check.
			if(APP.getPartyData().inParty[0]
			        && APP.getPartyData().hp[0]>0)
			{
				message.showText(APP.getTextData().
						systemTexts[0][83]);
				state[0]=165;
			}
			else
				state[0]=170;
		}
		else if(state[0]==165
				&& !message.active)
		{
			message.setBufferText(1, APP.getPartyData().names[0]);
			message.startTextWithScroll(APP.getTextData().battleTexts[25],
					true);
			state[0]=170;
		}
		else if(state[0]==170
				&& !message.active)
		{
			if(APP.getPartyData().inParty[1]
			        && APP.getPartyData().hp[1]>0)
			{
				message.showText(
						APP.getTextData().systemTexts[0][83]);
				state[0]=175;
			}
			else
				state[0]=180;
		}
		else if(state[0]==175
				&& !message.active)
		{
			message.setBufferText(1, APP.getPartyData().names[1]);
			message.startTextWithScroll(APP.getTextData().battleTexts[25],
					true);
			state[0]=180;
		}
		else if(state[0]==180
				&& !message.active)
		{
			message.showText(
					APP.getTextData().systemTexts[0][83]);
			state[0]=185;
		}
		else if(state[0]==185
				&& !message.active)
		{
			message.setBufferText(1, APP.getPartyData().names[2]);
			message.startTextWithScroll(APP.getTextData().battleTexts[25],
					true);
			state[0]=190;
		}
		else if(state[0]==190
				&& !message.active)
		{
			message.showText(
					APP.getTextData().systemTexts[0][83]);
			state[0]=200;
		}
		else if(state[0]==200
				&& !message.active)
		{
			damage=0;
			messages[0]=null;
			messages[1]=APP.getTextData().battleTexts[31];
			actionCode2=0;
			effectId=-1;
			// While active is true, state 700 also waits for the sound to end. Outcomes that clear
			// it wait only for the message.
			active=true;
			targetIndex=targets[actionStep];
			message.setBufferText(1,getUnitName(targetIndex));
			// 99997, 99998 and 99999 mark special outcomes instead of damage
			switch(abilities[actorIndex]&0xff)
			{
				case 0x00:
				case 0x01:
				case 0x02:
				case 0x03:
					damage=rollAbility(actorIndex,targetIndex);
					// The index targetIndex-3 means these abilities expect an enemy. A sleeping
					// target takes half, so 25 becomes 12.
					if(asleep[targetIndex-3])
						damage/=2;
					if(damage!=0)
					{
						actionCode2=0x20000
								+toKindBits(targetIndex);
						effectId=39;
						messages[0]=APP.getTextData().battleTexts[2];
						message.setBufferInt(3, damage);
						break;
					}
					messages[0]=APP.getTextData().battleTexts[3];
					active=false;
					break;
				case 0x04:
					if(rollAbility(actorIndex,targetIndex)!=0)
					{
						effectId=61;
						active=false;
						messages[0]=APP.getTextData().battleTexts[4];
						damage=99997;
						break;
					}
					messages[0]=APP.getTextData().battleTexts[3];
					break;
				case 0x05:
					if(rollAbility(actorIndex,targetIndex)!=0)
					{
						effectId=62;
						active=false;
						messages[0]=APP.getTextData().battleTexts[7];
						messages[1]=null;
						damage=99998;
						break;
					}
					messages[0]=APP.getTextData().battleTexts[9];
					break;
				case 0x06:
				case 0x17:
					if(counter[targetIndex-3]!=0)
					{
						messages[0]=APP.getTextData().battleTexts[29];
						break;
					}
					if(rollAbility(actorIndex,targetIndex)!=0)
					{
						if((abilities[actorIndex]&0xff)!=0x17)
						{
							actionCode2=0x40206
									+toKindBits(targetIndex);
							effectId=55;
							active=false;
						}
						messages[0]=APP.getTextData().battleTexts[10];
						// Sets the counter that updateEnemyTurn counts down. 0x17 succeeds without
						// an animation code.
						counter[targetIndex-3]=4;
						break;
					}
					messages[0]=APP.getTextData().battleTexts[3];
					break;
				case 0x07:
					if(blocked[targetIndex-3])
					{
						messages[0]=null;
						break;
					}
					if(rollAbility(actorIndex,targetIndex)!=0)
					{
						actionCode2=0x40207
								+toKindBits(targetIndex);
						effectId=76;
						active=false;
						blocked[targetIndex-3]=true;
						messages[0]=APP.getTextData().battleTexts[33];
						break;
					}
					messages[0]=APP.getTextData().battleTexts[3];
					break;
				case 0x08:
					if(rollAbility(actorIndex,targetIndex)!=0)
					{
						actionCode2=0x40208
								+toKindBits(targetIndex);
						effectId=59;
						active=false;
						confused[targetIndex-3]=true;
						messages[0]=APP.getTextData().battleTexts[15];
						break;
					}
					messages[0]=APP.getTextData().battleTexts[3];
					break;
				case 0x09:
				case 0x18:
					if(rollAbility(actorIndex,targetIndex)!=0)
					{
						if((abilities[actorIndex]&0xff)!=0x18)
						{
							actionCode2=0x40209
									+toKindBits(targetIndex);
							effectId=54;
							active=false;
						}
						int old=ammo[targetIndex-3];
						// Example: ammo 10 and maxMp 12 remove 6 and leave 4. The number shown is
						// the amount removed.
						int r=old-monsterTables
								[targetIndex-3].maxMp/2;
						if(r<0)
							r=0;
						ammo[targetIndex-3]=r;
						message.setBufferInt(3,old-r);
						messages[0]=APP.getTextData().battleTexts[16];
						break;
					}
					messages[0]=APP.getTextData().battleTexts[3];
					break;
				case 0x0a:
				case 0x19:
				{
					effectId=53;
					active=false;
					int val=gauges[targetIndex];
					// This is a party target, so there is no -3. Example: baseDefense 40 and gauge
					// 70 give 90, capped at 80 and shown as a rise of 10.
					int raised=APP.getPartyData().baseDefense[targetIndex]/2+val;
					if(raised>=APP.getPartyData().baseDefense[targetIndex]*2)
						raised=APP.getPartyData().baseDefense[targetIndex]*2;
					if(raised>255)
						raised=255;
					gauges[targetIndex]=raised;
					message.setBufferInt(3,raised-val);
					messages[0]=APP.getTextData().battleTexts[17];
					break;
				}
				case 0x0b:
				case 0x0c:
				case 0x0d:
				case 0x16:
					if(APP.getPartyData().hp[targetIndex]>0)
					{
						APP.getPartyData().heal(targetIndex,rollAbility(actorIndex,targetIndex));
						effectId=52;
						// Shows hp after healing, not the amount healed.
						message.setBufferInt(3,APP.getPartyData().hp[targetIndex]);
						if(APP.getPartyData().hp[targetIndex]==APP.getPartyData().maxHp[targetIndex])
						{
							messages[0]=APP.getTextData().battleTexts[30];
							break;
						}
						messages[0]=APP.getTextData().battleTexts[18];
						break;
					}
					messages[0]=APP.getTextData().battleTexts[3];
					break;
				case 0x0f:
					if(APP.getPartyData().hp[targetIndex]>0)
					{
						messages[0]=APP.getTextData().battleTexts[9];
						break;
					}
					effectId=52;
					messages[0]=APP.getTextData().battleTexts[26];
					APP.getPartyData().hp[targetIndex]=APP.getPartyData().maxHp[targetIndex];
					APP.getPartyData().ailment[targetIndex]=false;
					gauges[targetIndex]=APP.getPartyData().baseDefense[targetIndex];
					charged[targetIndex]=0;
					acted[targetIndex]=false;
					blocked2[targetIndex]=false;
					break;
				case 0x1a:
					// 0x1a always restores full hp, but clears the ailment and the other fields
					// only for a fallen target.
					if(APP.getPartyData().hp[targetIndex]>0)
						messages[0]=APP.getTextData().battleTexts[30];
					else
					{
						messages[0]=APP.getTextData().battleTexts[20];
						APP.getPartyData().ailment[targetIndex]=false;
						gauges[targetIndex]=APP.getPartyData().baseDefense[targetIndex];
						charged[targetIndex]=0;
						acted[targetIndex]=false;
						blocked2[targetIndex]=false;
					}
					effectId=52;
					APP.getPartyData().hp[targetIndex]=APP.getPartyData().maxHp[targetIndex];
					break;
				case 0x1b:
					effectId=61;
					active=false;
					messages[0]=null;
					messages[1]=APP.getTextData().battleTexts[4];
					damage=99997;
					break;
				case 0x1c:
					messages[0]=APP.getTextData().battleTexts[22];
					// Lets chooseEnemyAction pick action 16 for this slot.
					canCallAlly[targetIndex-3]=true;
					break;
				case 0x1d:
					messages[0]=null;
					messages[1]=APP.getTextData().battleTexts[24];
					trackSlotChange(targetIndex);
					damage=99999;
					break;
				default:
					break;
			}
			state[0]=300;
		}
		else if(state[0]==300
				&& busyTimer==0
				&& APP.getTaskList().indexOf(45)<0)
		{
			beginEffect(actionCode2);
			// Codes in the 0x40000 band already play effectId inside beginEffect, so the sound is
			// played here only for other codes, which avoids playing it twice.
			if((actionCode2&0xf0000)!=0x40000
					&& effectId>=0)
				game.sound.play(effectId,5);
			state[0]=310;
		}
		else if(state[0]==310
				&& busyTimer==0)
		{
			refreshCommandButtons();
			if(messages[0]!=null)
				message.startTextWithScroll(messages[0],
						true);
			state[0]=700;
		}
		else if(state[0]==700
				&& !message.active
				&& (!active || !game.sound.isPlaying()))
		{
			if(targetIndex>=3)
			{
				hp[targetIndex-3]-=damage;
				if(hp[targetIndex-3]<=0)
				{
					hp[targetIndex-3]=0;
					active3[targetIndex-3]=false;
					if(messages[1]!=null)
					{
						if(messages[0]==null)
							message.startTextWithScroll(messages[1],
									true);
						else
						{
							// With skipMode set, text 18 is shown and run through one update
							// before the defeat line starts.
							message.skipMode=true;
							message.showText(APP.getTextData().systemTexts[0][18]);
							message.update(false);
							message.skipMode=false;
							message.startTextWithScroll(messages[1],
									true);
						}
					}
					message.textShown=true;
					needsRefresh=true;
					// 99999 comes from ability 0x1d, which already called trackSlotChange in state
					// 200.
					if(damage!=99999)
						trackEquipChange(targetIndex);
				}
			}
			state[0]=800;
		}
		else if(state[0]==800
				&& !message.active)
		{
			actionStep++;
			// The loop continues while the next entry is above 0, and the -1 fill from state 10
			// ends it.
			if(targets[actionStep]>0)
			{
				message.showText(APP.getTextData().systemTexts[0][83]);
				state[0]=200;
			}
			else
			{
				// Only the last target's damage is seen here because state 200 resets damage for
				// each target. A 99998 from ability 0x05 costs the actor all hp.
				if((abilities[actorIndex]&0xff)==0x05 && damage==99998)
				{
					APP.getPartyData().hp[actorIndex]=0;
					message.showText(APP.getTextData().battleTexts[8]);
				}
				state[0]=999;
				refreshCommandButtons();
			}
		}
		else if(state[0]==999
				&& !message.active)
			result=true;
		return result;
	}

	public int updateEnemyTurn()
	{
		int result=0;

		activeSlot=actorIndex-3;
		if(actionFlags[0]==0)
		{
			message.setBufferText(0,getUnitName(actorIndex));
			if(actionCode[activeSlot]<0)
				actionCode[activeSlot]=0;
			// A missing or defeated enemy ends its turn at once with 1.
			if(active2[activeSlot]==0 || hp[activeSlot]<=0)
				return 1;
			message.fastMode=true;
			if(counter[activeSlot]>0)
			{
				counter[activeSlot]--;
				// The counter is decremented before the roll. On failure it is kept at least 1 so
				// it still counts next turn.
				if(rollChance(counter[activeSlot]))
				{
					message.showText(APP.getTextData().systemTexts[0][9]);
					counter[activeSlot]=0;
				}
				else
				{
					message.showText(APP.getTextData().systemTexts[0][8]);
					if(counter[activeSlot]==0)
						counter[activeSlot]=1;
				}
				actionFlags[0]=999;
			}
			else
				actionFlags[0]=10;
		}
		else if(actionFlags[0]==10 && !message.active)
		{
			int tries=0;
			do
			{
				// after eight rerolls the enemy falls back to action 1
				if(tries<8)
				{
					actionCode[activeSlot]=chooseEnemyAction();
					// Action 6 becomes 1 outside battleKind 0. For monsters other than 47 and 65
					// it also becomes 1 while the lead is below stage level +5, the same rule as
					// canEscape.
					if(actionCode[activeSlot]==6)
					{
						if(battleKind!=0)
							actionCode[activeSlot]=1;
						else if(monsterIds[activeSlot]!=47
							&& monsterIds[activeSlot]!=65
							&& APP.getGameStage()>=0
							&& APP.getPartyData().levels[0]<GameData.stageLevels[APP.getGameStage()]+5)
							actionCode[activeSlot]=1;
					}
				}
				else
					actionCode[activeSlot]=1;
				tries++;
			}
			while(skipAction());
			if(actionCode[activeSlot]<=0)
				actionFlags[0]=999;
			else
			{
				message.fastMode=true;
				// All state entries are cleared so advanceTurn2 starts from step 0.
				for(int i=0;i<state.length;i++)
					state[i]=0;
				actionStep=0;
				actionFlags[0]=100;
			}
		}
		else if(actionFlags[0]==100)
		{
			if(advanceTurn2())
				actionFlags[0]=999;
		}
		else if(actionFlags[0]==999 && !message.active)
		{
			message.fastMode=false;
			result=1;
		}
		return result;
	}

	public void setWindowsEnabled(int oldHistory)
	{
		Window.setHighlighted(true);
		Window.setEnabled(true);
	}

	public int chooseEnemyAction()
	{
		int result;
		// A current code of 17 yields 0, so the enemy does nothing.
		if(actionCode[activeSlot]==17)
			result=0;
		else if(active2[activeSlot]!=0 && hp[activeSlot]>0
				&& counter[activeSlot]==0)
		{
			// Action 16 comes at a one-in-three chance, only with the flag set by ability 0x1c and
			// countInRow(-1) above 1.
			if(canCallAlly[activeSlot]
			   && countInRow(-1)>1
			   && game.nextRandom()%3==0)
				result=16;
			else
			{
				// A locked target forces action 14 while that member is in the party and alive.
				// Otherwise the lock is cleared.
				if(lockedTarget[activeSlot]!=-1)
				{
					if(APP.getPartyData().inParty[lockedTarget[activeSlot]]
					        && APP.getPartyData().hp[lockedTarget[activeSlot]]>0)
						return 14;
					lockedTarget[activeSlot]=-1;
				}
				int val=game.nextRandom()&0xff;
				int kind=monsterTables[activeSlot].aiType;
				int i;
				if(kind==5)
				{
					// cycles through the action list in order
					i=chargeTurns[activeSlot]&7;
					chargeTurns[activeSlot]=chargeTurns[activeSlot]+1&7;
				}
				else if(kind==6)
				{
					// cycles through pairs of actions, picking one at random
					i=(chargeTurns[activeSlot]&7)+(game.nextRandom()&1);
					// The pair start steps 0, 2, 4, 6, 0. Example: counter 2 gives i 2 or 3 and a
					// next counter of 4.
					chargeTurns[activeSlot]=(chargeTurns[activeSlot]/2+1)*2&7;
				}
				else if(kind!=7)
				{
					// weighted pick from the action rate table
					int sum=0;
					for(i=0;i<7;i++)
					{
						// val is 0..255 and the first action whose running sum exceeds it wins.
						// Example: rates 64, 64 and val 100 give i=1. If the sum never exceeds
						// val, i ends at 7.
						sum+=GameData.actionRates[kind][i];
						if(sum>val)
							break;
					}
				}
				else
				{
					// the whole group shares one action counter
					i=partySlotId[cardSlots[activeSlot]]&7;
					partySlotId[cardSlots[activeSlot]]=partySlotId[cardSlots[activeSlot]]+1&7;
				}
				int index=0;
				if(i>=0)
					index=i;
				// Under kind 6 i can reach 8 (7+1), and this clamp keeps it at the last entry.
				if(index>7)
					index=7;
				result=monsterTables[activeSlot].actions[index];
			}
		}
		else
			result=0;
		return result;
	}

	public void beginEffect(int actionCode)
	{
		// The 0xf0000 band picks the effect type and becomes the busy timer. Any band outside 1 to
		// 4 sets it to 0, so code 0 means no effect.
		busyTimer=actionCode&0xf0000;
		damageSum=0;
		effectPower=getKindBits(actionCode);
		if(busyTimer==0x10000)
			damageSum=20;
		else if(busyTimer==0x20000)
			damageSum=12;
		else if(busyTimer==0x30000)
			damageSum=8;
		else if(busyTimer==0x40000)
		{
			resolveAnimation(actionCode);
			damageSum=0;
			// An animation id of -1 ends the effect at once.
			if(animId==-1)
				busyTimer=0;
			else
			{
				if(effectId>=0)
					game.sound.play(effectId,5);
				loadBattleImage();
			}
		}
		else
			busyTimer=0;
	}
}
