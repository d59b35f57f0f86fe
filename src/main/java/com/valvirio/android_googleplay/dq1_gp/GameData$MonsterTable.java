package com.valvirio.android_googleplay.dq1_gp;

/**
 * A monster's stats: the eight action codes its turn picks from, the spell mode and its
 * resistance (percent) to the three kinds of spell.
 */
class GameData$MonsterTable {
    public int agility;
    public int attack;
    public int defense;
    public int hp;
    public int mp;
    public int exp;
    public int gold;
    public int dodge;
    public int pattern;
    public int[] actions;
    public int spellMode;
    public int[] resist;

    public GameData$MonsterTable(int agility, int attack, int defense, int hp, int mp, int exp, int gold, int dodge, int pattern, int[] actions, int spellMode, int[] resist) {
        this.agility = agility;
        this.attack = attack;
        this.defense = defense;
        this.hp = hp;
        this.mp = mp;
        this.exp = exp;
        this.gold = gold;
        this.dodge = dodge;
        this.pattern = pattern;
        this.actions = actions;
        this.spellMode = spellMode;
        this.resist = resist;
    }

    /** A copy a battle may change, e.g. a stronger monster on one map. */
    public GameData$MonsterTable(GameData$MonsterTable other) {
        this(other.agility, other.attack, other.defense, other.hp, other.mp, other.exp, other.gold, other.dodge, other.pattern, other.actions.clone(), other.spellMode, other.resist.clone());
    }
}
