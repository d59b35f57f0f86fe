/*
 * Runs a turn-based battle between up to three party members and up to seven monsters in three
 * groups, from the opening fade to the rewards or the party's defeat. setupEncounter places the
 * monsters and clears the per-battle state. update, called once per frame, then moves phase[0]
 * through the opening, encounter message, command input, turn order, actions, victory, wipe-out
 * and exit. Units 0-2 are party members and 3-9 monster slots; a command is one int with an id in
 * the low byte, a kind in bits 8-11, a target in bits 12-15 and, for beginEffect, an effect kind
 * in bits 16-19. Menus, turns and actions are step machines (updateState, advanceTurn,
 * updateEnemyTurn, the run* methods, updateAction) that wait on the message window and busyTimer,
 * so each must be called every frame until it reports completion.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class Battle extends SLObject {
    /**
     * Encounter table read by setupEncounter(area): one row per area and one column per draw slot,
     * with -1 marking an empty slot. Columns 0-4 hold a monster type drawn as a group, column 5 a
     * type that always appears alone, and column 6 a row of statusEffectTable that gives a fixed
     * set. Example: row 0 fills slots 0, 4 and 5, so with SLOT_WEIGHTS the draw pool holds 4 + 3 +
     * 1 = 8 entries.
     */
    public static final int[][] actionTargetTable = {{0, -1, -1, -1, 0, 1, -1}, {0, 1, 0, 1, -1, -1, -1}, {1, 0, 0, 2, 1, -1, -1}, {2, 3, 1, 3, 2, 6, -1}, {3, 4, 1, 2, 3, 6, -1}, {4, 3, 7, 1, 4, 5, -1}, {7, 3, 4, 7, 7, 9, -1}, new int[]{11, 7, 10, 1, 8, 5, -1}, new int[]{11, 10, 6, 9, 8, -1, 0}, new int[]{4, 1, 2, 3, 4, 11, -1}, new int[]{10, 7, 11, 5, 11, 12, 1}, new int[]{11, 10, 9, 9, 8, 14, -1}, new int[]{6, 10, 9, -1, 11, 14, -1}, new int[]{14, 9, 11, 13, 10, 17, 17}, new int[]{20, 16, 14, 9, 8, 18, -1}, new int[]{14, 13, 16, 12, 10, 17, 18}, new int[]{7, 18, 12, 17, 12, 22, 4}, new int[]{17, 11, -1, 18, 14, 47, 14}, new int[]{17, 9, 10, 17, 11, 22, 14}, new int[]{18, 17, 17, 6, 19, 22, -1}, new int[]{19, 17, 13, 12, 19, -1, 5}, new int[]{20, 19, 21, 47, 20, 31, 5}, new int[]{21, 20, 19, 13, 22, 17, -1}, new int[]{26, 21, 17, 25, 27, 28, 2}, new int[]{27, 26, 25, 28, 17, 47, 6}, new int[]{26, 28, 26, 25, 29, 0, 2}, new int[]{29, 27, 28, 0, 30, 3, 6}, new int[]{30, 18, 13, 33, 33, 39, 10}, new int[]{31, 32, 33, 29, -1, 37, 15}, new int[]{32, 31, 33, 25, 28, -1, -1}, new int[]{33, 31, 32, 36, 34, -1, -1}, new int[]{36, 32, 12, 29, 34, 52, -1}, new int[]{35, 34, 37, 37, 38, 39, 9}, new int[]{39, 37, 35, 39, 37, -1, 9}, new int[]{42, 43, 38, 12, -1, 46, 7}, new int[]{45, -1, 43, 46, 42, 44, 10}, new int[]{48, 40, 50, 46, 44, 65, 7}, new int[]{50, 48, 51, 52, 46, 52, 8}, new int[]{41, 49, 51, -1, 54, 53, 8}, new int[]{52, 55, 40, 52, 54, -1, 11}, new int[]{55, -1, 54, -1, 53, 65, 11}, new int[]{61, 61, 52, 53, -1, 65, -1}, new int[]{49, 51, 43, 53, -1, -1, -1}, new int[]{52, 51, 42, 52, 40, 65, -1}, new int[]{57, 52, 41, 52, 57, 57, -1}, new int[]{56, 57, 58, 53, 60, 65, -1}, new int[]{59, 56, 60, 59, 54, -1, 10}, new int[]{62, 61, 64, 44, -1, 65, -1}, new int[]{71, 64, 66, 66, 64, 68, -1}, new int[]{64, 63, 69, 68, 69, 72, 13}, new int[]{67, 72, 68, 73, 67, -1, -1}, new int[]{74, 73, 75, 76, 75, 76, -1}, new int[]{-1, 65, 74, 70, 70, -1, 12}, new int[]{69, 71, 75, 68, 69, 76, -1}, new int[]{56, 57, 40, 52, 56, 65, -1}, new int[]{58, 56, 34, 53, 58, 58, -1}, new int[]{44, 44, 44, 44, 44, -1, -1}, new int[]{19, 20, 21, 22, 17, 47, 3}, new int[]{24, 20, 21, 25, 24, 28, 3}, new int[]{11, 30, 35, 4, 48, 40, -1}, new int[]{-1, -1, -1, -1, -1, -1, -1}, new int[]{-1, -1, -1, -1, -1, -1, -1}, new int[]{-1, -1, -1, -1, -1, -1, -1}, new int[]{-1, -1, -1, -1, -1, -1, -1}, new int[]{15, 23, 24, -1, 28, -1, -1}, new int[]{23, 13, 15, 45, -1, 61, -1}, new int[]{48, 45, 44, 43, -1, -1, 16}, new int[]{55, 18, 16, 61, -1, -1, -1}};
    /**
     * Fixed monster sets for slot 6 of an encounter row: four types each, -1 for none.
     * setupEncounter takes them in order and gives member 0 one monster, member 1 rand(1) + 1,
     * member 2 rand(1) + 2, and member 3 whatever is left up to seven.
     */
    public static final int[][] statusEffectTable = {new int[]{-1, -1, 8, -1}, new int[]{-1, -1, 12, -1}, new int[]{-1, 27, -1, 13}, new int[]{-1, 20, -1, 5}, new int[]{-1, -1, -1, 8}, new int[]{-1, 22, -1, 18}, new int[]{-1, 28, -1, 12}, new int[]{-1, 39, -1, 5}, new int[]{-1, -1, 48, 13}, new int[]{44, -1, -1, 18}, new int[]{-1, -1, -1, 47}, new int[]{53, -1, -1, 44}, new int[]{70, -1, -1, 64}, new int[]{65, -1, -1, 5}, new int[]{-1, -1, -1, 17}, new int[]{-1, -1, 34, -1}, new int[]{55, 48, -1, -1}, new int[]{-1, -1, -1, 9}, new int[]{17, -1, 5, -1}};
    /**
     * Upper bound of a group's size per monster type. setupEncounter draws SLFunc.rand(n) + 1
     * monsters, so an entry of 3 gives groups of one to three before the area's monster cap trims
     * them.
     */
    public static final int[] actionCountTable = {3, 3, 3, 3, 3, 7, 5, 3, 4, 4, 5, 4, 4, 5, 4, 5, 5, 4, 5, 5, 4, 4, 4, 5, 4, 2, 4, 4, 4, 4, 4, 4, 4, 4, 5, 4, 4, 4, 6, 2, 4, 4, 4, 5, 4, 2, 2, 8, 4, 5, 4, 5, 1, 2, 4, 4, 4, 4, 3, 4, 5, 1, 1, 4, 2, 2, 4, 3, 1, 4, 2, 4, 3, 4, 2, 3, 1, 1, 1, 1, 1, 1};
    /**
     * Sprite layout per monster type. Column 2 is the sprite width and column 3 its height. Column
     * 1 minus column 3 plus 134 gives the top y that is stored in anchorX. Column 4 set to 1 draws
     * the next frame at the same spot as well. Column 5 is the shadow's x offset, with 100 meaning
     * no shadow. Column 6 indexes GameData.monsterFiles. Example: type 0 is 19 wide and 20 tall,
     * so its top is 134 + 0 - 20 = 114.
     */
    public static final int[][] enemyStatTable = {new int[]{0, 0, 19, 20, 0, 0, 0}, new int[]{1, 3, 42, 36, 0, 0, 1}, new int[]{2, 2, 34, 31, 0, -3, 2}, new int[]{3, -25, 35, 24, 0, 0, 3}, new int[]{4, 0, 44, 32, 0, -4, 4}, new int[]{5, -9, 24, 34, 0, 0, 5}, new int[]{6, -24, 52, 49, 1, -5, 6}, new int[]{7, 1, 34, 25, 0, 0, 7}, new int[]{2, 2, 34, 31, 0, -3, 8}, new int[]{8, 2, 62, 49, 0, 0, 9}, new int[]{4, 0, 44, 32, 0, -4, 10}, new int[]{9, 0, 37, 44, 0, 0, 11}, new int[]{2, 2, 34, 31, 0, -3, 12}, new int[]{3, -25, 35, 24, 0, 0, 13}, new int[]{10, 0, 60, 35, 0, 0, 14}, new int[]{5, -9, 24, 34, 0, 0, 15}, new int[]{11, -19, 47, 44, 0, 0, 16}, new int[]{12, 2, 41, 56, 0, 0, 17}, new int[]{13, -24, 46, 46, 0, 0, 18}, new int[]{4, 0, 44, 32, 0, -4, 19}, new int[]{14, 6, 58, 50, 0, 0, 20}, new int[]{15, 1, 42, 50, 0, 2, 21}, new int[]{10, 0, 60, 35, 0, 0, 22}, new int[]{1, 3, 42, 36, 0, 0, 23}, new int[]{16, -24, 42, 47, 0, 0, 24}, new int[]{8, 2, 62, 49, 1, 0, 25}, new int[]{17, 0, 37, 48, 0, 0, 26}, new int[]{14, 6, 58, 50, 0, 0, 27}, new int[]{6, -24, 52, 49, 1, 0, 28}, new int[]{18, -25, 44, 42, 0, 0, 29}, new int[]{15, 1, 42, 50, 0, 2, 30}, new int[]{19, 4, 50, 53, 0, -4, 31}, new int[]{16, -24, 42, 47, 0, 0, 32}, new int[]{20, 4, 59, 57, 0, 0, 33}, new int[]{11, -19, 47, 44, 0, 0, 34}, new int[]{21, 2, 52, 52, 0, 0, 35}, new int[]{22, 3, 48, 56, 0, 4, 36}, new int[]{9, 0, 37, 44, 0, 0, 37}, new int[]{23, 1, 28, 31, 0, 0, 38}, new int[]{24, 0, 65, 65, 0, 0, 39}, new int[]{17, 0, 37, 48, 0, 0, 40}, new int[]{19, 4, 50, 53, 0, -4, 41}, new int[]{21, 2, 52, 52, 0, 0, 42}, new int[]{13, -24, 46, 46, 0, 0, 43}, new int[]{12, 2, 41, 56, 0, 0, 44}, new int[]{25, -25, 64, 52, 0, 0, 45}, new int[]{8, 2, 62, 49, 1, 0, 46}, new int[]{0, 0, 19, 20, 0, 0, 47}, new int[]{26, 2, 50, 59, 0, -7, 48}, new int[]{27, -39, 41, 50, 0, 0, 49}, new int[]{14, 6, 58, 50, 0, 0, 50}, new int[]{23, 1, 28, 31, 0, 0, 51}, new int[]{24, 0, 65, 65, 1, 0, 52}, new int[]{28, 0, 62, 62, 0, 0, 53}, new int[]{12, 2, 41, 56, 0, 0, 54}, new int[]{29, -24, 63, 50, 0, 0, 55}, new int[]{22, 3, 48, 56, 0, 4, 56}, new int[]{20, 4, 59, 57, 0, 0, 57}, new int[]{30, 3, 69, 57, 0, -4, 58}, new int[]{18, -25, 44, 42, 0, 0, 59}, new int[]{27, -39, 41, 50, 0, 0, 60}, new int[]{25, -25, 64, 52, 0, 0, 61}, new int[]{24, 0, 65, 65, 1, 0, 62}, new int[]{29, -24, 63, 50, 0, 0, 63}, new int[]{26, 2, 50, 59, 0, -7, 64}, new int[]{7, 1, 34, 25, 0, 0, 65}, new int[]{22, 3, 48, 56, 0, 4, 66}, new int[]{31, 2, 65, 63, 0, -5, 67}, new int[]{30, 3, 69, 57, 1, -4, 68}, new int[]{32, 9, 54, 50, 0, -3, 69}, new int[]{28, 0, 62, 62, 0, 0, 70}, new int[]{33, 2, 50, 62, 0, -2, 71}, new int[]{34, 3, 71, 52, 0, 0, 72}, new int[]{33, 2, 50, 62, 0, -2, 73}, new int[]{31, 2, 65, 63, 1, -5, 74}, new int[]{34, 3, 71, 52, 0, 0, 75}, new int[]{35, 1, 82, 63, 0, -1, 76}, new int[]{31, 2, 65, 63, 1, -5, 77}, new int[]{34, 3, 71, 52, 0, 0, 78}, new int[]{35, 1, 82, 63, 0, -1, 79}, new int[]{36, 12, 70, 72, 0, 100, 80}, new int[]{37, 13, 86, 94, 0, 100, 81}};
    /**
     * Background image ids per backgroundType, one per background piece. updateBackground loads
     * GameData.backgroundFiles[id] for piece i only when formationPositionTable marks that piece
     * present.
     */
    public static final int[][] skillSlotTable = {new int[]{34, 17, 42, 28, 0, 0}, new int[]{19, 32, 0, 0, 0}, new int[]{35, 44, 37, 39, 0, 0}, new int[]{34, 18, 43, 29, 48, 0}, new int[]{34, 20, 43, 29, 0, 0}, new int[]{35, 41, 0, 0, 0, 0}, new int[]{34, 24, 44, 29, 0, 0}, new int[]{24, 33, 0, 0, 0, 0}, new int[]{34, 44, 38, 40, 0, 0}, new int[]{34, 24, 45, 30, 49, 0}, new int[]{50, 9, 10, 4, 0, 0}, new int[]{22, 0, 0, 0, 0, 0}, new int[]{54, 15, 61, 60, 0, 0}, new int[]{55, 57, 15, 63, 64, 58}, new int[]{54, 16, 64, 59}, new int[]{51, 9, 11, 5, 0, 0}, new int[]{52, 9, 12, 6, 0, 0}, new int[]{53, 9, 13, 7, 0, 0}, new int[]{54, 9, 14, 8, 0, 0}, new int[]{22, 0, 0, 0, 0, 0}, new int[]{23, 1, 0, 0, 0, 0}, new int[]{27, 0, 0, 0, 0, 0}};
    /**
     * Background layout per backgroundType: six pieces of five values. A -1 in column 0 marks the
     * piece absent. Column 2 picks how updateBackground draws the piece: 0 a mirrored pair, -1 to
     * -7 fixed sets of spots, or a positive n that draws n + 1 tiles side by side. Column 3 places
     * the mirrored copy in mode 0, at 240 minus that value. Example: piece 1 of row 0 has mode 15
     * and so is tiled 16 times.
     */
    public static final int[][][] formationPositionTable = {new int[][]{new int[]{335, 27, 0, 120, 102}, new int[]{332, 13, 15, 16, 102}, new int[]{339, 34, 8, 30, 102}, new int[]{333, 23, 0, 82, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{332, 15, 15, 16, 102}, new int[]{334, 56, 5, 48, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{335, 28, 0, 120, 102}, new int[]{339, 36, 8, 30, 102}, new int[]{336, 30, 10, 24, 102}, new int[]{337, 32, 0, 59, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{335, 27, 0, 120, 102}, new int[]{332, 14, 15, 16, 102}, new int[]{339, 35, 8, 30, 102}, new int[]{333, 24, 0, 82, 102}, new int[]{340, 40, 0, 68, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{335, 27, 0, 120, 102}, new int[]{332, 16, 15, 16, 102}, new int[]{339, 35, 8, 30, 102}, new int[]{333, 24, 0, 82, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{335, 27, 0, 120, 102}, new int[]{338, -1, 15, 16, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{335, 29, 0, 120, 102}, new int[]{332, 20, 15, 16, 102}, new int[]{339, 37, 8, 30, 102}, new int[]{333, 25, 0, 82, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{332, 21, 15, 16, 102}, new int[]{334, 57, 5, 48, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{335, 29, 0, 120, 102}, new int[]{339, 39, 8, 30, 102}, new int[]{336, 31, 10, 24, 102}, new int[]{337, 33, 0, 59, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{335, 29, 0, 120, 102}, new int[]{332, 22, 15, 16, 102}, new int[]{339, 38, 8, 30, 102}, new int[]{333, 26, 0, 82, 102}, new int[]{340, 41, 0, 68, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{341, 42, 15, 16, 102}, new int[]{329, -1, 30, 8, 102}, new int[]{330, 8, -1, 8, 102}, new int[]{328, 3, -2, 16, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{332, 17, 15, 16, 102}, new int[]{327, 0, 6, 40, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{342, 54, 15, 16, 102}, new int[]{331, 49, 15, 16, 102}, new int[]{347, -1, -3, 10, 26}, new int[]{346, -1, -4, 10, 54}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{342, 54, 15, 16, 102}, new int[]{343, -1, 15, 16, 102}, new int[]{331, 49, 15, 16, 102}, new int[]{348, 51, -5, 13, 58}, new int[]{348, 52, -6, 13, 58}, new int[]{344, -1, -7, 50, 69}}, new int[][]{new int[]{342, 55, 15, 16, 102}, new int[]{331, 50, 15, 16, 102}, new int[]{348, 53, -5, 13, 58}, new int[]{345, -1, 0, 120, 91}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{341, 43, 15, 16, 102}, new int[]{329, -1, 30, 8, 102}, new int[]{330, 9, -1, 8, 102}, new int[]{328, 4, -2, 16, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{341, 44, 15, 16, 102}, new int[]{329, -1, 30, 8, 102}, new int[]{330, 10, -1, 8, 102}, new int[]{328, 5, -2, 16, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{341, 45, 15, 16, 102}, new int[]{329, -1, 30, 8, 102}, new int[]{330, 11, -1, 8, 102}, new int[]{328, 6, -2, 16, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{341, 46, 15, 16, 102}, new int[]{329, -1, 30, 8, 102}, new int[]{330, 12, -1, 8, 102}, new int[]{328, 7, -2, 16, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{332, 18, 15, 16, 102}, new int[]{327, 1, 6, 40, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{332, 19, 15, 16, 102}, new int[]{327, 2, 6, 40, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}, new int[][]{new int[]{332, 48, 15, 16, 102}, new int[]{327, 47, 6, 40, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}, new int[]{-1, 0, 0, 0, 102}}};
    /**
     * backgroundType for each map id other than 0; setupEncounter reads it when the battle does
     * not start on map 0.
     */
    public static final int[] unitGroupTable = {0, 0, 0, 17, 0, 0, 0, 15, 15, 0, 0, 0, 10, 0, 0, 0, 11, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 10, 10, 10, 10, 10, 10, 10, 15, 15, 15, 15, 15, 15, 16, 16, 16, 16, 16, 16, 16, 0, 17, 17, 17, 17, 17, 17, 17, 17, 18, 18, 18, 18, 18, 18, 18, 11, 0, 11, 11, 11, 0, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 0, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 12, 12, 12, 12, 12, 12, 13, 0, 0, 0, 0};
    /**
     * Effect animation parameters per animId, as chosen by resolveAnimation. Column 0 indexes
     * GameData.effectImageFiles, and columns 3 and 4 are the frame width and height. Column 5 is
     * the layout playEffect uses: 0 at the sprite's bottom, 1 at its middle, 3 at the top, 4 a
     * band of five copies, 5 the part table. Columns 6 and 7 are x and y offsets, and columns 8-15
     * the frame sequence, ended by -1.
     */
    public static final int[][] monsterParamTable = {new int[]{0, -1, 0, 36, 52, 0, -18, -40, 0, 1, 2, 3, 4, -1, -1, -1}, new int[]{1, -1, 0, 48, 96, 4, 0, 50, 0, 1, 2, 3, 4, 5, -1, -1}, new int[]{2, -1, 0, 48, 48, 5, 0, 0, 0, 1, 2, -1, -1, -1, -1, -1}, new int[]{3, -1, 0, 38, 50, 3, -17, 89, 0, 1, 2, 3, 1, 2, 3, 4}, new int[]{4, -1, 0, 41, 46, 0, -20, -41, 0, 1, 2, 3, 4, -1, -1, -1}, new int[]{5, -1, 0, 35, 20, 2, -18, -16, 0, 1, 2, 3, 4, -1, -1, -1}, new int[]{6, 0, 4, 38, 63, 0, -19, -60, 0, 1, 2, 3, 1, 2, 3, 4}, new int[]{7, 4, 4, 38, 63, 0, -19, -60, 4, 3, 2, 1, 3, 2, 1, 0}, new int[]{8, -1, 0, 52, 52, 1, -26, -26, 0, 1, 2, 3, 4, -1, -1, -1}, new int[]{9, -1, 0, 37, 51, 1, -18, -31, 0, 1, 2, 3, 4, 5, -1, -1}, new int[]{10, -1, 0, 38, 98, 3, -19, 46, 0, 1, 2, 3, 4, -1, -1, -1}, new int[]{11, -1, 0, 51, 96, 3, -31, 46, 0, 1, 2, 3, 4, -1, -1, -1}, new int[]{12, 8, 8, 43, 34, 1, -22, -20, 0, 1, 2, 3, 4, -1, -1, -1}, new int[]{13, 16, 8, 43, 34, 1, -22, -20, 0, 1, 2, 3, 4, -1, -1, -1}, new int[]{14, 24, 8, 36, 41, 1, -18, -23, 0, 1, 2, 3, 4, -1, -1, -1}, new int[]{15, 32, 8, 36, 41, 1, -18, -23, 0, 1, 2, 3, 4, -1, -1, -1}, new int[]{16, -1, 0, 41, 73, 3, -20, 46, 0, 1, 2, 3, 4, -1, -1, -1}};

   /**
    * Per step of a layout-5 animation, up to five partRects indexes. A -1 skips the part, and -2
    * in part 0 fills the battle area with a light colour instead. playEffect takes one row per two
    * calls while effectCounter / 2 is below 13.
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
    * Each sprite part as destination x, destination y, source x and source y in the effect image,
    * then width and height.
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
    * Suffix letters getUnitName appends to a monster's name to tell monsters of one type apart,
    * indexed by enemyAttack % 26.
    */
   private static final String[] fullWidthLetters = new String[] {
      "\uff21", "\uff22", "\uff23", "\uff24", "\uff25", "\uff26", "\uff27", "\uff28",
      "\uff29", "\uff2a", "\uff2b", "\uff2c", "\uff2d", "\uff2e", "\uff2f", "\uff30", "\uff31", "\uff32",
      "\uff33", "\uff34", "\uff35", "\uff36", "\uff37", "\uff38", "\uff39", "\uff3a"
   };
   private static final int[] scaleSteps = new int[] {
      65536, 49152, 32768, 16384
   };
   public int turnIndex;
   /**
    * Unit whose command is being chosen or whose action is running: 0-2 a party member, 3-9 a
    * monster slot (actorIndex - 3 indexes the monster arrays).
    */
   public int actorIndex;
   /**
    * Unit the current action hits, numbered like actorIndex; monster arrays are read with
    * targetIndex - 3.
    */
   public int targetIndex;
   public int damageValue;
   public int healValue;
   public int experienceGained;
   public int cursorRow;
   public int cursorColumn;
   public int cursorPage;
   public int cursorMax;
   public boolean menuOpen;
   /**
    * Cancel-button panel. setCommandPanel creates it, and the menu steps read its cancel button
    * every frame.
    */
   public CCtrlView ctrlView;
   /**
    * View holding the command buttons. setupEncounter and showHitList replace it with a fresh
    * view, and setupCommands makes one when it is missing.
    */
   public CUIView commandView;
   /**
    * Text of the last highlighted or chosen list entry, copied into the acting member's labels.
    */
   public String currentMessage;
   public int menuMode;
   /**
    * List slot confirmed by updateSelection, -1 when none. Each reader sets it back to -1 once it
    * acts on it, so one tap is used only once.
    */
   public int selectedIndex;
   public SLImage backgroundImage;
   public boolean autoBattle;
   public int goldGained;
   public int escapeCount;
   public int waitFrames;
   public int frameCounter;
   public CUIImageView cursorImageView;
   public float fadeAlpha;
   public Dq2 game;
   public Message message;
   public SLImage[] backgroundImages;
   public SLImage[] enemyImages;
   public int[] commandTypes;
   /**
    * Step state of the current member's menu or turn: [0] the top-level step and [1] a sub-step,
    * as read by updateState, advanceTurn and updateEnemyTurn.
    */
   public int[] actionFlags;
   public int[] commandTargets;
   public boolean[] partyActed;
   public boolean[] partyGuarding;
   /**
    * Scratch for menus and items. In updateState [0] is the chosen spell id or item slot and [1]
    * the target. Inside runSkillAction [0]-[2] are phrase indexes, [3] an effect code and [4] the
    * item id.
    */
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
   /**
    * Per monster slot, the letter index getUnitName appends. It is taken from kinds when the
    * monster is created or brought in.
    */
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
   /**
    * Units in acting order for the round, filled by phase 3 of update; slots after the last actor
    * hold -1.
    */
   public int[] turnOrder;
   /**
    * Names with their letters, rebuilt and cached per monster slot by getUnitName.
    */
   public String[] enemyNames;
   public boolean[] memberReady;
   public CUIView[] layerViews;
   public CCtrlView[][] targetButtons;
   /**
    * Buttons of the current list, indexed by a slot number the builder chooses rather than by
    * on-screen order. createControl fills a slot and clearCountLabels empties all 40.
    */
   public CCtrlView[] menuButtons;
   /**
    * Whether a menuButtons slot takes part in updateSelection and in the reset of other buttons.
    */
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
    * The list builders index menuButtons by item slot (0-9), learn-table entry (0-12) or status row
    * (0-2), all within 40.
    */
   public Battle() {
      // Six background pieces, one per piece of a formationPositionTable row.
      this.backgroundImages = new SLImage[6];
      // Only indexes 0-2 are loaded, one per monster group, while releaseBattle walks all 65.
      this.enemyImages = new SLImage[65];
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
      // update writes only the first ten entries, one per unit.
      this.turnOrder = new int[16];
      this.enemyNames = new String[7];
      this.memberReady = new boolean[3];
      this.layerViews = new CUIView[2];
      this.commandButtons = new CUIView[3];
      this.targetButtons = new CCtrlView[3][3];
      // Forty slots cover every list builder's slot numbers; updateSelection scans only the first
      // 20 for touches.
      this.menuButtons = new CCtrlView[40];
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
      // phase[0] is the battle phase, phase[1] the step within it and phase[2] a counter.
      this.phase = new int[3];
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
      for (int n = 0; n < this.enemyImages.length; n++) {
         this.enemyImages[n] = null;
      }
      for (int n = 0; n < 3; n++) {
         this.memberCommand[n] = -1;
         this.memberTarget[n] = -1;
         this.memberSpell[n] = -1;
         this.memberSelected[n] = false;
      }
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
      this.frameImage = SLImage.create(APP.assets().load("frame1_battle.png"), 4);
      this.arrowImage = SLImage.create(APP.assets().load("icon_arrow.png"), 4);
      // Work bitmaps are cleared before first use; the two 256-square ones keep alpha.
      this.screenBitmap = SLBitmap.create(512, 512);
      this.screenBitmap.clear();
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
      this.listX = 160;
      // Page label position used by lists of more than six entries.
      this.listY = (int) (APP.layout().listHeight - 19.0F);
      this.popupView = null;
      // Arrays the other battle code indexes: party members 0-2, monster slots 0-6, and 10 units
      // (party plus monsters) for targets/enemySlots and the turn-order speeds.
      this.targets = new int[10];
      this.enemySlots = new int[10];
      this.speedValues = new int[10];
      this.gauges = new int[3];
      this.abilities = new int[3];
      this.charged = new int[3];
      this.acted = new boolean[3];
      this.guarding = new boolean[3];
      this.blocked2 = new boolean[3];
      this.kinds = new int[3];
      this.slotUnits = new int[3];
      this.partySlotId = new int[3];
      this.partyReady = new boolean[3];
      this.partyStatus = new int[3];
      this.partyActions = this.abilities;  // the same actions under the name calcActionResult reads
      this.partyDisabled = new int[3];
      this.partyGuard = this.guarding;  // the guard runDefend sets, which the round's end clears
      this.commandPending = new boolean[3];
      this.menuCursors = this.actionFlags; // the update loop clears the actors' step state under this name
      this.availableSlots = new int[3];
      this.frameIndexes = new int[3];
      this.groupFlipped = new boolean[3];
      this.battleState = new int[3];
      this.iconViews = new CUIView[3];
      this.labelButtons = new CCtrlView[3][3];
      this.cardSlots = new int[7];
      this.monsterIds = new int[7];
      this.posX = new int[7];
      this.anchorX = new int[7];
      this.hp = new int[7];
      this.mp = new int[7];
      this.ammo = new int[7];
      this.counter = new int[7];
      this.actionCode = new int[7];
      this.active2 = new int[7];
      this.chargeTurns = new int[7];
      this.enemyExp = new int[7];
      // enemyActions and actionCode are one array: the monster action codes that chooseEnemyAction
      // and skipAction write.
      this.enemyActions = this.actionCode;
      this.lockedTarget = new int[7];
      this.monsterTurnState = new int[7];
      this.blocked = new boolean[7];
      this.confused = new boolean[7];
      this.asleep = new boolean[7];
      this.enemyPresent = new boolean[7];
      this.canCallAlly = new boolean[7];
      this.enemyDamaged = new boolean[7];
      this.enemyFlip = new boolean[7];
      this.monsterActed = new boolean[7];
      this.statusA2 = new boolean[7];
      this.statusA4 = new boolean[7];
      this.blinkFlags = new boolean[7];
      this.damageFlags = new boolean[7];
      this.monsterTables = new GameData.MonsterTable[7];
      // state[0] is the step of whichever action step machine is running; updateEnemyTurn clears
      // every entry before a monster action starts.
      this.state = new int[4];
      this.attackFlags = new int[4];
      this.statusWindowIds = new int[4];
      // Per-menu-level flags updateState sets: entry 0 the main commands, 1 a spell or item list,
      // 2 the group list, 3 the party list and 4 the use/equip choice.
      this.acted3 = new boolean[5];
      this.defending = new boolean[5];
      this.offsetsB = new int[4];
      // Scratch array: the usable spell or item entries Window collects, and in skipAction the hp
      // of candidate monsters.
      this.animFrameCounts = new int[13];
      this.messages = new String[2];
      this.spellInfoLabels = new CCtrlView[2];
      this.buttons = this.spellInfoLabels;  // the spell info bar's two labels, which the spell list hides and shows
      this.selectedIndex = -1;  // nothing chosen before the first command (read as "chosen" once not -1)
      this.commandViews = new CUIView[] {new CUIView(), new CUIView()};
      this.subViews = new CUIView[2];
      this.effectImages = new SLImage[17];
      this.scrollOffsetVec = new SLVec2();
   }

   // --- methods ---
   public void buildCommandList() {
      // Lists the acting member's item slots as buttons in scrollView, two columns per row and six
      // entries per page. The item id comes from the low byte of each slot's entry.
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
         // menuButtons while count only grows for filled slots.
         int entry = APP.party().items[this.actorIndex][slot];
         // A value of 0 or below is an empty slot and adds nothing.
         if (entry > 0) {
            prefixes[slot] = "";
            notes[slot] = "";
            labels[slot] = "";
            suffixes[slot] = "";
            positions[slot] = new SLVec2();
            positions[slot].set(0.0F, 0.0F);
            styles[slot] = 0;
            // Entries with bit 0x100 set are built here with button style 16; the rest are built
            // below with style 0.
            if ((entry & 0x100) != 0) {
               labels[slot] = APP.texts().items[entry & 0xff].name;
               // two columns per row; entries from the seventh on go to the second page
               positions[slot].x = (count >= 6 ? 320 : 0) + (left + (width + gapX) * (count % 2));
               // Row within its page: the first six entries fill rows 0-2 and later ones restart
               // at row 0 on the second page. Example: the eighth filled entry (count 7) goes 320
               // to the right, to column 1, row 0.
               positions[slot].y = (count >= 6 ? (count - 6) / 2 : count / 2) * (height + gapY) + top;
               this.createControl(slot);
               this.menuButtons[slot].init(8, positions[slot].x, positions[slot].y, width, height, labels[slot], 16);
               this.scrollView.addChild(this.menuButtons[slot]);
               this.buttonVisible[slot] = true;
               styles[slot] = 16;
               this.resetControl(slot);
               // flagged keeps the plain-style build below from making a second button for the
               // same slot.
               flagged = 1;
            } else {
               labels[slot] = APP.texts().items[entry & 0xff].name;
            }
            labels[slot] = labels[slot] + suffixes[slot];
            if (flagged == 0) {
               positions[slot].x = (count >= 6 ? 320 : 0) + (left + (width + gapX) * (count % 2));
               positions[slot].y = (count >= 6 ? (count - 6) / 2 : count / 2) * (height + gapY) + top;
               this.createControl(slot);
               this.menuButtons[slot].init(8, positions[slot].x, positions[slot].y, width, height, labels[slot], 0);
               this.scrollView.addChild(this.menuButtons[slot]);
               this.buttonVisible[slot] = true;
               styles[slot] = 0;
               this.resetControl(slot);
            }
            flagged = 0;
            count++;
         }
      }
      // More than six entries turn on a second page, with its label at listX, listY.
      if (count > 6) {
         this.scrollView.setPage(2, 0.0F);
         this.scrollView.setLabelPosition(this.listX, this.listY);
      }
      this.scrollView.scrollToPage(0);
      // With any entry, the button in slot 0 is selected, its name becomes the member's second
      // label and the item description bar is shown.
      if (count != 0) {
         this.hoveredIndex = 0;
         this.menuButtons[0].select();
         this.refreshNameLabel(true);
         this.currentMessage = this.menuButtons[0].getView().getLabel().getText();
         this.setLabel(this.actorIndex, 2, this.currentMessage, true);
         this.menuButtons[0].getView().refresh();
      }
      if (this.ctrlView != null) {
         this.setCtrlVisible(false);
      }
   }

   public void buildEnemyList() {
      // Lists the acting member's spells usable in battle (learn-table entries whose spellInfo
      // flags have bit 2). Learned ones become buttons named after the spell, and those above the
      // member's level become grayed "?????" placeholders. Buttons are indexed by learn-table
      // entry (0-12), so selectedIndex later names an entry rather than a list position.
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
         if ((GameData.spellInfo[GameData.learnTable[this.actorIndex][spell].spellId].flags & 2) != 0) {
            if (GameData.learnTable[this.actorIndex][spell].spellId == 5) {
            }
            // Learned when the entry's level is at most the member's current level.
            if (GameData.learnTable[this.actorIndex][spell].level <= APP.party().level[this.actorIndex]) {
               pos.x = (count >= 6 ? 320 : 0) + (left + (width + gapX) * (count % 2));
               pos.y = (count >= 6 ? (count - 6) / 2 : count / 2) * (height + gapY) + top;
               styles[spell] = 0;
               locked[spell] = false;
               this.createControl(spell);
               this.menuButtons[spell].init(8, pos.x, pos.y, width, height, APP.texts().spells[GameData.learnTable[this.actorIndex][spell].spellId].name, 0);
               this.buttonVisible[spell] = true;
               this.scrollView.addChild(this.menuButtons[spell]);
               this.resetControl(spell);
               // firstIndex keeps the first learned entry, and lastIndex the list position of the
               // last learned one.
               firstIndex = firstIndex == -1 ? spell : firstIndex;
               lastIndex = count;
            } else {
               // not learned yet: shown as a disabled placeholder
               pos.x = (count >= 6 ? 320 : 0) + (left + (width + gapX) * (count % 2));
               pos.y = (count >= 6 ? (count - 6) / 2 : count / 2) * (height + gapY) + top;
               styles[spell] = 0;
               locked[spell] = true;
               this.createControl(spell);
               this.menuButtons[spell].init(8, pos.x, pos.y, width, height, "?????", 0);
               this.menuButtons[spell].setGrayed(true);
               this.menuButtons[spell].setEnabled(false);
               this.buttonVisible[spell] = true;
               this.scrollView.addChild(this.menuButtons[spell]);
            }
            count++;
         }
      }
      // The second page is turned on only when a learned spell sits at position six or later;
      // placeholders after it do not add the page.
      if (lastIndex >= 6) {
         this.scrollView.setPage(2, 0.0F);
         this.scrollView.setLabelPosition(this.listX, this.listY);
      }
      // With a learned spell, the first one is highlighted, its name put in the member's label and
      // the MP bar shown for it. showSpellInfo reads hoveredIndex, so that is set first.
      if (firstIndex != -1) {
         if (count != 0) {
            this.hoveredIndex = firstIndex;
            this.currentMessage = this.menuButtons[firstIndex].getView().getLabel().getText();
            this.setLabel(this.actorIndex, 2, this.currentMessage, true);
         }
         this.menuButtons[firstIndex].select();
         this.hoveredIndex = firstIndex;
         this.showSpellInfo(true);
      }
      this.scrollView.scrollToPage(0);
   }

   public void buildPartyStatus() {
      // Builds one status button per party member, for choosing a member as a target. Each shows
      // the face, the name and either HP or, while an item is being aimed (actionFlags[1] is 500),
      // the stat that item changes.
      float width = APP.layout().buttonWidth;
      float rowHeight = APP.layout().statusHeight;
      // row advances only for members in the party, so the status buttons stay contiguous from
      // menuButtons[0] even when a member is absent.
      int row = 0;
      for (int member = 0; member < 3; member++) {
         if (APP.party().inParty[member]) {
            int hpColor;
            // Colour 512 marks a fallen member, and 256 a shown HP of at most a quarter of max (12
            // of 48 qualifies, 13 does not); otherwise 0.
            if (APP.party().hp[member] == 0) {
               hpColor = 512;
            } else if (APP.shownParty().hp[member] <= APP.shownParty().maxHp[member] / 4) {
               hpColor = 256;
            } else {
               hpColor = 0;
            }
            int style;
            // Poison, a fallen member and paralysis each add a style flag on top of the colour.
            if (APP.party().poisoned[member]) {
               style = 0x20000 | hpColor;
            } else {
               style = hpColor;
            }
            if (APP.party().hp[member] == 0) {
               style |= 0x10000;
            }
            int buttonStyle = APP.party().paralyzed[member] ? style | 0x80000 : style;
            String statusText;
            if (this.actionFlags[1] == 500) {
               int item = 0;
               // The item id is read only when actorIndex and the chosen slot are in range;
               // otherwise the default HP line is used.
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
            // Rows stack downward from buttonTop by gap plus row height, raised 8 pixels.
            int y = (int) (APP.layout().buttonTop + (APP.layout().buttonGapY + (APP.layout().buttonGapY + rowHeight) * row) - 8.0F);
            // frameIndexes maps the button row back to the member, which updateState reads once a
            // row is chosen.
            this.frameIndexes[row] = member;
            this.createControl(row);
            this.menuButtons[row].init(2, (int) (160.0F - width / 2.0F), y, width, rowHeight, "", buttonStyle);
            this.menuButtons[row].setEnabled(true);
            this.menuButtons[row].getView().getLabel().setPosition(APP.layout().panelWidth / 2.0F - 25.0F, rowHeight / 2.0F - 5.0F);
            this.menuButtons[row].getView().getLabel().setAlignment(16);
            this.buttonVisible[row] = true;
            this.scrollView.insertChild(this.menuButtons[row]);
            CCtrlView nameView = new CCtrlView();
            nameView.init(1, this.menuButtons[row].getView().getSize().x / 2.0F - 25.0F, rowHeight / 2.0F - 12.0F, 0.0F, 0.0F, name, hpColor | 4);
            this.menuButtons[row].addCtrl(nameView);
            CCtrlView statusView = new CCtrlView();
            statusView.init(1, this.menuButtons[row].getView().getSize().x / 2.0F - 25.0F, rowHeight / 2.0F + 2.0F, 0.0F, 0.0F, statusText, hpColor | 4);
            this.menuButtons[row].addCtrl(statusView);
            CUIImageView faceView = new CUIImageView(new SLImageView());
            faceView.setZoom(1.0F, 1.0F);
            faceView.getImageView().setBitmapRegion(APP.graphics().faceBitmap(member), 0.0F, 0.0F, 20.0F, 30.0F);
            faceView.setPosition(10.0F, 2.0F);
            this.menuButtons[row].addImage(faceView);
            row++;
         }
      }
      this.setCtrlVisible(false);
      this.scrollView.setPageWithArrows(0, 0.0F, 0);
      // In the item flow the description bar is rebuilt for the hovered item.
      if (this.pendingCommand == 4) {
         this.refreshNameLabel(true);
      }
   }


    public boolean active;
    public int battleKind;
    public int lastResult;
    public int bonusKind;
    public int autoMode;
    public int delay;
    public int effectId;
    public boolean actionDone;
    public int countdownFrames;
    public int animationStep;

    public int dropItemIndex;
    public int altItemIndex;
    public int equipChangeState;
    public int actionIndex;

    public float fadeProgress;

    public int[] targets;

    public int[] attackFlags;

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
    public boolean[] enemyPresent;
    public boolean[] canCallAlly;
    public boolean[] blocked2;
    public boolean[] confused;
    public boolean[] guarding;
    public boolean[] asleep;

    public boolean[] enemyDamaged;

    public SLBitmap shadowBitmap;
    public SLBitmap backgroundBitmap;
    public SLImage[] images;
    public CUIView emptyView;
    public CUIView[] commandViews;
    public SLImage[] iconImages;
    public GameData.MonsterTable[] monsterTables;
    public CUIView infoBar;
    public CCtrlView[][] labelButtons;
    public CUIImageView arrowImageView;
    public CUIView[] commandButtons;

    public SLVec2 scrollOffsetVec;
    public int transitionState;
    public int stateTimer;
    public boolean[] flags;
    public boolean modeFlag;
    public int retryCount;

    public static final int[] slotOrderTable = {
            0, 1, 3, 2, 4, 0, 0, 5
    };

    public void showHitCounts() {
        // Lists the monster groups that still have living monsters, one button per group with its
        // name and a count such as "3匹" at the right. Buttons are numbered by list position s in
        // group order, the same order as the availableSlots lists updateState builds, so
        // availableSlots[selectedIndex] recovers the group.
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
        for (int i = 0, s = 0; i < 3; i++) {
            counts[i] = countInRow(i);
            if (counts[i] != 0) {
                x = APP.layout().buttonX + (w + xx) * (s % 2) + ((s >= 6)?320:0);
                y = APP.layout().buttonY + ((s >= 6)?(s-6)/2:s/2) * (h + yy);
                text = APP.strings().monsterGroups[this.slotUnits[i]].name;
                countText = new StringBuilder().append("")
                        .append(String.format("%d", Integer.valueOf(counts[i]))).toString();
                countText += "匹";
                createControl(s);
                this.menuButtons[s].setup(2, x, y, w, h, text, 0);
                this.buttonVisible[s] = true;
                this.scrollView.addChild(this.menuButtons[s]);
                this.menuButtons[s].setSubLabel(countText, APP.layout().buttonWidth - 15.0F, 0.0F, 32, 0);
                resetControl(s);
                s++;
            }
        }
        this.scrollView.scrollTo(0, 0.0F);
        setCtrlVisible(false);
        // No group counts as chosen until the player picks one.
        this.selectedIndex = -1;
    }

    public void showCommandLabels() {
        // Two buttons for a chosen item: slot 0 uses it and slot 1 equips it, as updateState's
        // item step 200 reads them.
        float w = APP.layout().buttonWidth;
        float h = APP.layout().buttonHeight;
        float x = APP.layout().buttonX;
        float y = APP.layout().buttonY;
        createControl(0);
        this.menuButtons[0].setup(2, x, y, w, h, "つかう", 0);
        createControl(1);
        this.menuButtons[1].setup(2, x + w + APP.layout().buttonSpacingX, y, w, h, "そうび", 0);
        this.scrollView.addChild(this.menuButtons[0]);
        this.scrollView.addChild(this.menuButtons[1]);
        resetControl(0);
        resetControl(1);
        this.buttonVisible[0] = true;
        this.buttonVisible[1] = true;
    }

    public void clearCountLabels() {
        // Assumes menuButtons and buttonVisible hold at least 40 entries.
        for (int i = 0; i < 40; i++) {
            if (this.menuButtons[i] != null) {
                SLFunc.consume(this.menuButtons[i]);
                this.menuButtons[i] = null;
            }
            this.buttonVisible[i] = false;
        }
    }

    public void refreshCommandButtons() {
        // Rebuilds the three member panels: the old views are consumed, each member gets a status
        // code and Command.buildPartyPanels makes the new views.
        for (int i = 0; i < 3; i++) {
            if (this.commandButtons[i] != null) {
                SLFunc.consume(this.commandButtons[i]);
                this.commandButtons[i] = null;
            }
        }
        int[] arrayOfInt = new int[3];
        // The status code is the first match: 1 fallen, 2 charged above 0, 3 acted, 4 blocked2, 5
        // a lingering ailment, 6 a minor ailment, 0 none. A member both fallen and charged shows
        // 1.
        for (int i = 0; i < 3; i++) {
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
            // The acting member's panel is dimmed while attackFlags[0] is 2; every other panel is
            // restored to full alpha.
            if ((this.actorIndex == i) && (this.attackFlags[0] == 2)) {
                this.commandButtons[i].setAlpha(0.87F);
            } else {
                this.commandButtons[i].resetAlpha();
            }
        }
        // Labels are placed from panel positions, so they are rebuilt after the panels.
        refreshLabels();
    }

    public void showHitList() {
        String[] arrayOfString1 = new String[3];
        CCtrlView[] arrayOfCCtrlView1 = new CCtrlView[3];
        String[] arrayOfString2 = new String[3];
        CCtrlView[] arrayOfCCtrlView2 = new CCtrlView[3];
        final int[] hit = new int[3];
        // Builds a text-only panel listing each group with living monsters and its count. i ends
        // as the number of such groups minus one and sizes the panel as k = i * 15 + 30, so three
        // groups give 60, and one group or none give 30.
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
        int k = (i == -1) ? 0 : i;
        k = k * 15 + 30;
        this.commandView = new CUIView();
        this.commandView.setTouchable(false);
        this.commandView.setPosition(130.0F, this.scrollView.getPosition().y - (k - 3));
        this.commandView.setScale(190.0F, k);
        this.commandView.setFrameVisible(false);
        APP.addView(1, this.commandView);
        // Rows are 16 pixels apart from y 8: name at the left, count right-aligned 10 pixels from
        // the right edge.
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
                arrayOfCCtrlView2[i3].setup(1, this.commandView.getSize().x - 10.0F, j * 16 + 8, 0.0F, 0.0F, arrayOfString2[i3], 2);
                this.commandView.addChild(arrayOfCCtrlView2[i3]);
                j++;
            }
        }
        arrangeViews();
    }


    public int getConfirmState() {
        // Reads the confirm window that setConfirmWindow builds at slot 9: 1 when its button is
        // released, -1 when the cancel panel's button is released or the cancel key pressed, else
        // 0. A touch starting on the button plays a sound.
        if (this.menuButtons[9].getButton().isTouchStarted()) {
            this.game.sound.play(41, 5);
        }
        return this.menuButtons[9].getButton().isReleased() ? 1 :
                (this.ctrlView.getButton().isReleased()) || (this.game.cancelKey.isPressed()) ? -1 : 0;
    }

    public void refreshLabels() {
        // Calls setLabel with each label's own text. That consumes and recreates the label at the
        // current panel position, and the marker in slot 1 is rebuilt along with slot 2.
        for (int charIdx = 0; charIdx < 3; charIdx++) {
            if (labelButtons[charIdx][0] != null) {
                setLabel(charIdx, 0, labelButtons[charIdx][0].getLabel().getText(), true);
            }
            if (labelButtons[charIdx][2] != null) {
                setLabel(charIdx, 2, labelButtons[charIdx][2].getLabel().getText(), true);
            }
        }
    }

    public void clearAllLabels() {
        // Removes both label types for every member and hides the two command title views.
        for (int charIdx = 0; charIdx < 3; charIdx++) {
            setLabel(charIdx, 0, "", false);
            setLabel(charIdx, 2, "", false);
        }
        for (int i = 0; i < commandViews.length; i++) {
            commandViews[i].hide();
        }
    }

    public void arrangeViews() {
        // Only the first two entries are set, to scrollView and commandView; those two are opened
        // for layout, laid out together and closed again.
        int i = 0;
        CUIView[] scrollViews = new CUIView[10];
        for (i = 0; i < 10; i++) {
            scrollViews[i] = new CUIView();
        }
        scrollViews[0] = scrollView;
        scrollViews[1] = commandView;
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
        // Returns damage for a physical hit. attacker and defender are units (0-2 party, 3-9
        // monsters); atkType 1 is the heavy hit that ignores defense, and any other value the
        // normal hit.
        int defense;
        int roll;
        int dmg;

        if (attacker < 3) {
            // プレイヤー攻撃
            dmg = APP.party().attack[attacker];

            // 防御データ取得
            defense = ammo[defender - 3];
            // A monster defense of 255 is used whole; any lower value is halved. Example: 40
            // counts as 20.
            if (defense < 255) {
                defense /= 2;
            }

            // アタックフラグ判定
            if (atkType != 1) {
                // A normal hit is half of attack minus defense. Example: attack 60 against 20
                // gives 20. An attack at or below the defense gives 0 or a negative value, which
                // the spread below turns into 0 or 1.
                dmg = (dmg - defense) / 2;
            }

            // 特殊バフチェック
            if (APP.party().equipment(attacker, 0) == 11) {
                // Weapon 11 against monster type 69 scales damage to 120-130 percent.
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
            // A heavy hit is multiplied by 55 to 65 over 64. Example: 60 becomes 51 to 60.
            dmg = (dmg * ((game.nextRandom() % 11) + 1 + 54)) / 64;
        } else {
            // ダメージのブレ幅計算
            if (dmg <= 1) {
                // A value of 1 or less, negatives included, becomes a coin flip between 0 and 1.
                dmg = game.nextRandom() & 0x01;
            } else if (dmg <= 9) {
                // Values 2-9 are lowered by 0 to 2. Example: 5 becomes 3, 4 or 5.
                dmg = dmg + (game.nextRandom() % 3) - 2;
            } else {
                // Values of 10 and up keep seven eighths plus a random part up to a quarter.
                // Example: 20 gives 17 plus (20 / 4 + 1) * r / 256 with r from 0 to 255, so 17 to
                // 22.
                roll = (dmg / 4 + 1) * (game.nextRandom() & 0xFF) / 256;
                dmg = (dmg * 7) / 8 + roll;
            }
        }

        // The cap applies before the guard halving below.
        if (dmg > 254) {
            dmg = 254;
        }

        if (defender < 3) {
            // Halving applies only above 1, so a 1-point hit stays 1 instead of dropping to 0.
            // guarding is checked for party defenders and asleep for monsters.
            if (dmg > 1 && guarding[defender]) {
                dmg /= 2;
            }
        } else {
            if (dmg > 1 && asleep[defender - 3]) {
                dmg /= 2;
            }
        }

        return dmg;
    }


    public CUIView createPanel(float x, float y, float w, float h) {
        // A non-touchable framed panel of the given size; the caller adds it to a layer.
        CUIView view = new CUIView();
        view.setTouchable(false);
        view.setStyle(2);
        view.setScale(w, h);
        view.setPosition(x, y);
        return view;
    }

    @Override
    public void reset() {
        // Releases the battle's bitmaps, images and views and nulls each field, so later calls can
        // tell they are gone. commandViews entries become null here and are recreated only by
        // initWindows.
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
        // Clears event flag 96, which a won battle sets again, then sets up a random encounter for
        // the given table row.
        APP.getEventState().flags[96] = false;
        setupEncounter(0, monsterIndex);
    }

    /**
     * 戦闘開始処理
     * @param battleKind  戦闘種別
     * @param lastResult  遭遇インデックス
     */
    public void setupEncounter(int battleKind, int lastResult) {
        // active marks a battle in progress; the defeat and exit phases of update clear it.
        this.active = true;
        // read as eventBattle/eventId by the phases; the entrance waits one frame for setupScene
        this.eventBattle = battleKind;
        this.eventId = lastResult;
        this.entranceCounter = 1;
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
        java.util.Arrays.fill(phase, 0); // a new battle opens from its first phase, not where the last one ended

        // フェーズ決定
        if (APP.map().mapId == 0) {
            // フィールド戦闘: 場所による遭遇タイプ
            int tileType = APP.map().terrainAt((int) APP.player().posX, (int) APP.player().posY) - 1;
            // Terrain codes are 1-based; anything outside 1-8 falls back to the first entry.
            if (tileType < 0 || tileType > 7) {
                tileType = 0;
            }
            this.backgroundType = slotOrderTable[tileType];

            if (APP.map().isAltTerrainAt((int) APP.player().posX, (int) APP.player().posY) &&
                    this.backgroundType >= 0 && this.backgroundType <= 3) {
                // Alternate terrain moves types 0-3 to their variants 6-9.
                this.backgroundType += 6;
            }

            if ((APP.player().posX < 0.0F) || (APP.player().posX > 255.0F) ||
                    (APP.player().posY < 0.0F) || (APP.player().posY > 255.0F)) {
                // Outside the 256-square field the last slotOrderTable entry is used.
                this.backgroundType = slotOrderTable[7];
            }
        } else {
            // 特殊フィールド
            if (this.battleKind != 0 && this.lastResult == 11) {
                // Event battle 11 has its own background, type 14.
                this.backgroundType = 14;
            } else {
                this.backgroundType = unitGroupTable[APP.map().mapId];
            }
        }

        // アクターステータス初期化
        for (int i = 0; i < 3; i++) {
            abilities[i] = 0;
            // Each member's battle defense starts at the party defense; spells change only this
            // copy.
            gauges[i] = APP.party().defense[i];
            charged[i] = 0;
            acted[i] = false;
            blocked2[i] = false;
            guarding[i] = false;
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
            // Every slot starts present; active2 and hp decide which slots hold a monster.
            enemyPresent[i] = true;
            enemyDamaged[i] = false;
            chargeTurns[i] = 0;
            // enemyExp holds the member a type-14 attack locked onto, -1 for none.
            enemyExp[i] = -1;
            lockedTarget[i] = -1;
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
            // targets lists up to ten units for the running action, ended by -1.
            enemySlots[i] = -1;
            targets[i] = -1;
        }

        // 自動モード
        autoMode = 0;
        animationStep = 0;
        escapeCount = 0;
        dropItemIndex = -1;
        dropMonsterId = -1;
        altItemIndex = -1;
        equipChangeState = 0;
        actionIndex = -1;
        bonusKind = 0;
        expReward = 0;
        goldReward = 0;
        // Defeat and target trackers used by the victory messages; -1 means none yet.
        lastDefeatedType = lastTargetType = -1;
        defeatedGroupState = targetGroupState = 0;



        if (this.battleKind == 0) {
            setupEncounter(lastResult);
        } else {
            // 固定遭遇: 2グループまでを横に並べる
            slotUnits[0] = commandTable[lastResult][1];
            // Width of group 1: count times the sprite width plus 4 pixels between monsters.
            // Example: row 2 of commandTable has two of type 0, which is 19 wide: 2 * 19 + 4 = 42.
            int slotWidth = commandTable[lastResult][2] * enemyStatTable[commandTable[lastResult][1]][2] + (commandTable[lastResult][2] - 1) * 4;

            if (commandTable[lastResult][3] != 0) {
                slotUnits[1] = commandTable[lastResult][1];
                // Group 2 adds its own width and a 6-pixel gap. With one more of type 0: 42 + 19 +
                // 6 = 67.
                slotWidth += (commandTable[lastResult][3] * enemyStatTable[commandTable[lastResult][1]][2] + (commandTable[lastResult][3] - 1) * 4 + 6);
            }

            // Centres the formation on x 120. Example: 120 - 67 / 2 = 87, so group 1 sits at 87
            // and 110, and group 2, after the extra 2 pixels, at 135.
            int startX = 120 - slotWidth / 2;
            int posW = startX;

            for (int i = 0; i < commandTable[lastResult][2]; i++) {
                active2[i] = 1;
                cardSlots[i] = 0;
                monsterIds[i] = slotUnits[cardSlots[i]];
                posX[i] = posW;
                // anchorX is the sprite's top y: 134 plus column 1 minus the height.
                anchorX[i] = 134 + (enemyStatTable[monsterIds[i]][1] - enemyStatTable[monsterIds[i]][3]);
                posW += enemyStatTable[monsterIds[i]][2] + 4;
            }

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
                // Monsters of one type share a running number across groups: the slot takes the
                // count so far, then every group of that type adds one. Example: two groups of one
                // type number their monsters 0, 1, 2 in slot order, and getUnitName turns these
                // into letters.
                enemyAttack[i] = kinds[cardSlots[i]];
                for (int w = 0; w < 3; w++) {
                    if (slotUnits[w] == monsterIds[i]) {
                        kinds[w] += 1;
                    }
                }
                // Each slot gets its own copy of the monster data, and hp, mp and defense (ammo)
                // start from it.
                monsterTables[i] = new GameData.MonsterTable(GameData.monsterData[monsterIds[i]]);
                hp[i] = monsterTables[i].hp;
                mp[i] = monsterTables[i].mp;
                ammo[i] = monsterTables[i].defense;
            }
        }

        // 3. 初期ＨＰ設定 //////////////////////////////////////////////
        for (int i = 0; i < 7; i++) {
            if (active2[i] != 0) {
                // Random battles only, and not when slot 0 holds type 79, 80 or 81.
                if (this.battleKind == 0 &&
                        !(monsterIds[0] == 79 ||
                                monsterIds[0] == 80 ||
                                monsterIds[0] == 81)) {
                    // Scales HP to 80-100 percent, with v as 100 minus randomBelow(21). Example:
                    // 10 HP with v 85 becomes 8.
                    int v = 100 - SLFunc.randomBelow(21);
                    hp[i] = v * hp[i] / 100;
                    // Results of 9 or less are replaced through statThresholdTable. Example: 8
                    // picks from {8, 8, 8, 8, 9, 9, 9, 10}; even 0 becomes at least 1, so no
                    // monster starts at 0.
                    if (hp[i] <= 9) {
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
        // -1: no command has been chosen in the new battle.
        this.pendingCommand = -1;

        if (this.commandView != null) {
            SLFunc.consume(this.commandView);
            this.commandView = null;
        }
        // A fresh hidden commandView replaces any left from before.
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
        this.fadeRate = 0.0F;
        if (this.backgroundImage != null) {
            SLFunc.consume(this.backgroundImage);
            this.backgroundImage = null;
        }
        if (this.ctrlView != null) {
            SLFunc.consume(this.ctrlView);
            this.ctrlView = null;
        }
        this.scrollOffsetVec.set(0.0F, APP.layout().scrollOriginY);
    }

    // パーティメンバーごとのラベル表示・消去
    public void setLabel(int labelIdx, int labelType, String srcText, boolean visible) {
        int i;
        SLVec2 vec;
        // Alignment flags for the member, combined with 1 in each label's style.
        int align = this.game.partyStatus.textFlags(labelIdx, false);
        if (labelIdx >= 3 || labelType >= 3) return;

        // Empty text also hides the matching title view: commandViews[0] for type 0, [1] for type
        // 2.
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
                        // An existing label is first removed by a call with visible false, then
                        // the new one is built.
                        setLabel(labelIdx, 0, srcText, false);
                    }
                    // Centre x and bottom y of the member's panel, so commandButtons must hold
                    // this member's panel.
                    i = (int)(commandButtons[labelIdx].getPosition().x + commandButtons[labelIdx].getSize().x / 2.0F);
                    vec = commandButtons[labelIdx].getPosition();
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

        // Removal detaches each label from its parent and consumes it; for type 2 the marker and
        // the text go together.
        if (this.labelButtons[labelIdx][labelType] != null) {
            switch (labelType) {
                case 0:
                    this.labelButtons[labelIdx][0].removeFromParent();
                    if (this.labelButtons[labelIdx][0] != null) {
                        SLFunc.consume(this.labelButtons[labelIdx][0]);
                        this.labelButtons[labelIdx][0] = null;
                    }
                break;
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


    // index of the party member whose command is being chosen
    public int commandMember;
    /**
     * Monster slot that findEnemyX measures from.
     */
    public int currentEnemy;
    public CUIView statusView;
    public int selectedCommand;
    public int[] battleState;
    public int[] paramTable;
    public boolean[] stateFlags;
    public int[] timerValues;
    public boolean[] groupFlipped;
    public int[] enemyActions;
    public boolean[] enemyFlip;
    public int[] partyActions;
    public int[] partyStatus;
    /**
     * Row of formationPositionTable and skillSlotTable for this battle, set by setupEncounter.
     */
    public int backgroundType;
    public int subState;
    public SLBitmap effectBitmap;

    public void setGame(Dq2 game) {
        this.game = game;
    }

    // loads the background pieces when draw is false, renders them when draw is true
    public void updateBackground(boolean draw) {
        // setupScene calls this twice: first with draw false to (re)load each present piece's
        // image, then with draw true to render every piece into backgroundBitmap.
        SLVec2 vec = new SLVec2();
        SLRender3D.setRenderTarget(backgroundBitmap);
        SLRender3D.setColor(255, 255, 255, 255);
        for (int i = 0; i < 6; i++) {
            int layoutX = formationPositionTable[this.backgroundType][i][0];
            int repeatCount = formationPositionTable[this.backgroundType][i][2];
            if (layoutX >= 0) {
                if (!draw) {
                    int imageId = skillSlotTable[this.backgroundType][i];
                    // Pieces whose image id is -1 are not loaded.
                    if (imageId == -1) {
                        continue;
                    }
                    if (backgroundImages[i] != null) {
                        SLFunc.release(backgroundImages[i]);
                    }
                    backgroundImages[i] = SLImage.create(APP.getAssets().loadBitmap(GameData.backgroundFiles[imageId]), 4);
                    backgroundImages[i].setSmoothing(true);
                }
                if (draw) {
                    SLRender3D.setScale(1.0F, 1.0F);
                    if (backgroundImages[i] != null) {
                        vec.set(backgroundImages[i].getWidth(), backgroundImages[i].getHeight());
                        float offsetY;
                        float srcY;
                        float drawHeight;
                        if (battleState[0] == 0 && battleState[1] == 40 && battleState[2] != 0) {
                            offsetY = 51.0F * (1.0F - 1.0F);
                            srcY = vec.y / 2.0F - vec.y / 2.0F * 1.0F;
                            drawHeight = vec.y * 1.0F;
                            float scaledHeight = 1.0F * drawHeight;
                        } else {
                            offsetY = 0.0F;
                            srcY = 0.0F;
                            drawHeight = vec.y;
                        }
                        // Mode 0: the piece once at x 0 and a mirrored copy at 240 minus column 3.
                        // Example: column 3 at 120 puts the copy at 120.
                        if (formationPositionTable[this.backgroundType][i][2] == 0) {
                            SLRender3D.drawImage(backgroundImages[i], 0.0F, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.setScale(-1.0F, 1.0F);
                            float mirrorX = 240 - formationPositionTable[this.backgroundType][i][3];
                            SLRender3D.drawImage(backgroundImages[i], mirrorX, offsetY, 0.0F, srcY, vec.x, drawHeight);
                        } else if (formationPositionTable[this.backgroundType][i][2] == -1) {
                            SLRender3D.drawImage(backgroundImages[i], 65.0F, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 152.0F, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.setScale(-1.0F, 1.0F);
                            SLRender3D.drawImage(backgroundImages[i], 112.0F, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 200.0F, offsetY, 0.0F, srcY, vec.x, drawHeight);
                        } else if (formationPositionTable[this.backgroundType][i][2] == -2) {
                            // Mode -2: four copies from x 0 and two each from x 120 and 208, side
                            // by side, none mirrored.
                            for (int n = 0; n < 4; n++) {
                                SLRender3D.drawImage(backgroundImages[i], 0.0F + n * vec.x, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            }
                            for (int n = 0; n < 2; n++) {
                                SLRender3D.drawImage(backgroundImages[i], 120.0F + n * vec.x, offsetY, 0.0F, srcY, vec.x, drawHeight);
                                SLRender3D.drawImage(backgroundImages[i], 208.0F + n * vec.x, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            }
                        } else if (formationPositionTable[this.backgroundType][i][2] == -3) {
                            SLRender3D.drawImage(backgroundImages[i], 63.0F, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 159.0F, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.setScale(-1.0F, 1.0F);
                            SLRender3D.drawImage(backgroundImages[i], 73.0F, offsetY + 4.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 169.0F, offsetY + 4.0F, 0.0F, srcY, vec.x, drawHeight);
                        } else if (formationPositionTable[this.backgroundType][i][2] == -4) {
                            SLRender3D.drawImage(backgroundImages[i], 14.0F, offsetY + 6.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 110.0F, offsetY + 6.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 206.0F, offsetY + 6.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.setScale(-1.0F, 1.0F);
                            SLRender3D.drawImage(backgroundImages[i], 24.0F, offsetY + 6.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 120.0F, offsetY + 6.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 216.0F, offsetY + 6.0F, 0.0F, srcY, vec.x, drawHeight);
                        } else if (formationPositionTable[this.backgroundType][i][2] == -5) {
                            SLRender3D.drawImage(backgroundImages[i], 24.0F, offsetY + 1.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 192.0F, offsetY + 1.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.setScale(-1.0F, 1.0F);
                            SLRender3D.drawImage(backgroundImages[i], 37.0F, offsetY + 1.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 205.0F, offsetY + 1.0F, 0.0F, srcY, vec.x, drawHeight);
                        } else if (formationPositionTable[this.backgroundType][i][2] == -6) {
                            SLRender3D.drawImage(backgroundImages[i], 83.0F, offsetY + 9.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 107.0F, offsetY + 1.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 131.0F, offsetY + 9.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.setScale(-1.0F, 1.0F);
                            SLRender3D.drawImage(backgroundImages[i], 96.0F, offsetY + 9.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 120.0F, offsetY + 1.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.drawImage(backgroundImages[i], 144.0F, offsetY + 9.0F, 0.0F, srcY, vec.x, drawHeight);
                        } else if (formationPositionTable[this.backgroundType][i][2] == -7) {
                            SLRender3D.drawImage(backgroundImages[i], 70.0F, offsetY + 1.0F, 0.0F, srcY, vec.x, drawHeight);
                            SLRender3D.setScale(-1.0F, 1.0F);
                            SLRender3D.drawImage(backgroundImages[i], 120.0F, offsetY + 1.0F, 0.0F, srcY, vec.x, drawHeight);
                        } else {
                            // tile the piece horizontally
                            int tileWidth = (int) (backgroundImages[i].getWidth() * 1.0F);
                            int tileCount = repeatCount + 1;
                            for (int tile = 0; tile < tileCount; tile++) {
                                SLRender3D.drawImage(backgroundImages[i], tile * tileWidth, offsetY, 0.0F, srcY, vec.x, drawHeight);
                            }
                        }
                    }
                }
            }
        }
        // Scale is reset and the batch flushed so later drawing is not mirrored.
        SLRender3D.setScale(1.0F, 1.0F);
        SLRender3D.flush();
    }

    public void setupCommands(boolean open, boolean keepButtons) {
        // open true builds the acting member's command buttons in commandView. open false tears
        // them down, releasing only commandView when keepButtons is true and every menu button
        // otherwise. Slots are fixed: 0 attack, 1 items, 2 spells, 3 defend, 4 run, and
        // updateSelection swaps 1 and 4 before updateState reads the choice.
        float buttonX = APP.getLayout().commandX;
        float buttonY = APP.getLayout().commandY;
        float buttonWidth = APP.getLayout().buttonWidth;
        float buttonHeight = APP.getLayout().buttonHeight;
        float secondColumnX = buttonX + buttonWidth + APP.getLayout().buttonGapX;
        float secondRowY = buttonY + buttonHeight + APP.getLayout().buttonGapY;
        // first party member who is alive and able to act
        int leaderIndex;
        // Member 0 needs only HP and a clear partyStatus; members 1 and 2 must also have joined.
        // With nobody able, 0 is used.
        if (APP.getParty().hp[0] != 0 && this.partyStatus[0] == 0) {
            leaderIndex = 0;
        } else if (APP.getParty().joined[1] && APP.getParty().hp[1] != 0 && this.partyStatus[1] == 0) {
            leaderIndex = 1;
        } else if (APP.getParty().joined[2] && APP.getParty().hp[2] != 0 && this.partyStatus[2] == 0) {
            leaderIndex = 2;
        } else {
            leaderIndex = 0;
        }
        if (open) {
            commandMember = actorIndex;   // the member whose command is asked for
            if (commandView == null) {
                commandView = new CUIView();
                APP.addView(0, commandView);
            }
            commandView.show();
            commandView.setTouchable(false);
            commandView.setSize(320.0F, APP.getLayout().commandAreaHeight);
            commandView.setPosition(0.0F, APP.getLayout().screenHeight - APP.getLayout().commandAreaHeight - APP.getLayout().bottomMargin);
            commandView.setClipToBounds(false);
            commandView.setFrame(0, 0.0F, 0);
            new SLColor().setRgb(255, 255, 255);
            for (int slot = 0; slot < 5; slot++) {
                createControl(slot);
            }
            // "attack"
            menuButtons[0].setup(2, buttonX, buttonY, buttonWidth, buttonHeight, "\u3053\u3046\u3052\u304d", 1);
            resetControl(0);
            int showCtrl;
            // Member 0 always gets defend and run and no cancel panel, having nobody before it to
            // go back to.
            if (commandMember == 0) {
                // items, defend, run
                menuButtons[1].setup(2, secondColumnX, buttonY, buttonWidth, buttonHeight, "\u3069\u3046\u3050", 1);
                menuButtons[3].setup(2, buttonX, secondRowY, buttonWidth, buttonHeight, "\u307c\u3046\u304e\u3087", 1);
                menuButtons[4].setup(2, secondColumnX, secondRowY, buttonWidth, buttonHeight, "\u306b\u3052\u308b", 1);
                commandView.addSubview(menuButtons[4]);
                buttonVisible[4] = true;
                setCursorVisible(true);
                setHeroCommands(true);
                resetControl(1);
                resetControl(3);
                resetControl(4);
                commandView.addSubview(menuButtons[3]);
                showCtrl = 0;
            } else if (commandMember == 1 && leaderIndex == 1 || commandMember == 2 && leaderIndex == 2) {
                // items, spells, run
                menuButtons[1].setup(2, secondColumnX, buttonY, buttonWidth, buttonHeight, "\u3069\u3046\u3050", 1);
                menuButtons[2].setup(2, buttonX, secondRowY, buttonWidth, buttonHeight, "\u3058\u3085\u3082\u3093", 1);
                menuButtons[4].setup(2, secondColumnX, secondRowY, buttonWidth, buttonHeight, "\u306b\u3052\u308b", 1);
                commandView.addSubview(menuButtons[2]);
                buttonVisible[2] = true;
                commandView.addSubview(menuButtons[4]);
                buttonVisible[4] = true;
                resetControl(1);
                resetControl(2);
                resetControl(4);
                // The first able member gets run in place of defend and, like member 0, no cancel
                // panel.
                showCtrl = 0;
            } else {
                if (commandMember == 1 && leaderIndex != 1 || commandMember == 2 && leaderIndex != 2) {
                    // items, spells, defend
                    setCursorVisible(true);
                    menuButtons[1].setup(2, secondColumnX, buttonY, buttonWidth, buttonHeight, "\u3069\u3046\u3050", 1);
                    menuButtons[2].setup(2, buttonX, secondRowY, buttonWidth, buttonHeight, "\u3058\u3085\u3082\u3093", 1);
                    menuButtons[3].setup(2, secondColumnX, secondRowY, buttonWidth, buttonHeight, "\u307c\u3046\u304e\u3087", 1);
                    commandView.addSubview(menuButtons[2]);
                    buttonVisible[2] = true;
                    resetControl(1);
                    resetControl(2);
                    resetControl(3);
                    commandView.addSubview(menuButtons[3]);
                }
                // Later members can cancel back to an earlier one, so the cancel panel is shown
                // for them.
                showCtrl = 1;
            }
            commandView.addSubview(menuButtons[0]);
            commandView.addSubview(menuButtons[1]);
            buttonVisible[0] = true;
            buttonVisible[1] = true;
            buttonVisible[3] = true;
            statusView.show();
            // Panels are rebuilt so the labels added next line up with them.
            refreshCommandButtons();
            if (ctrlView != null) {
                setCursorVisible(true);
            } else {
                setCursorVisible(false);
                setCursorVisible(true);
            }
            if (showCtrl != 0) {
                ctrlView.show();
            } else {
                ctrlView.hide();
            }
        } else if (keepButtons) {
            // The buttons stay allocated, but none is visible to updateSelection until they are
            // built again.
            if (commandView != null) {
                SLFunc.release(commandView);
                commandView = null;
            }
            for (int slot = 0; slot < 40; slot++) {
                buttonVisible[slot] = false;
            }
        } else {
            for (int slot = 0; slot < 40; slot++) {
                if (menuButtons[slot] != null) {
                    SLFunc.release(menuButtons[slot]);
                    menuButtons[slot] = null;
                }
                buttonVisible[slot] = false;
            }
        }
        // No command is pending after any call.
        selectedCommand = -1;
    }

    // actors and targets 0-2 are party members, 3 and up are enemies
    public int calcActionResult(int actor, int target) {
        // Returns the outcome of a spell-like action, chosen by the low byte of the actor's code:
        // damage or heal amounts, or 1/0 for a status effect that lands or not. Against monsters,
        // resistRates gives the percent chance it lands: a roll of game.random() % 100 below it
        // succeeds.
        int result = 0;
        int damage;
        switch ((actor < 3 ? partyActions[actor] : enemyActions[actor - 3]) & 0xff) {
            case 0:
                if (target >= 3) {
                    // 10-17 against a monster, landing when the roll is under resistRates[0], and
                    // 8-12 against a party member. Example: with resistRates[0] at 75 the rolls
                    // 0-74 land.
                    damage = game.random() % 8 + 10;
                    if (game.random() % 100 < monsterTables[target - 3].resistRates[0]) {
                        break;
                    }
                    return result;
                }
                return game.random() % 5 + 8;
            case 1:
                if (target >= 3) {
                    // 50-65 against monsters, 30-45 against the party.
                    damage = game.random() % 16 + 50;
                    if (game.random() % 100 >= monsterTables[target - 3].resistRates[0]) {
                        return result;
                    }
                    break;
                }
                return game.random() % 16 + 30;
            case 2:
                if (target >= 3) {
                    // 68-92 against monsters, 45-65 against the party.
                    damage = game.random() % 25 + 68;
                    if (game.random() % 100 >= monsterTables[target - 3].resistRates[0]) {
                        return result;
                    }
                    break;
                }
                return game.random() % 21 + 45;
            case 3:
                // 12-36. This case indexes monsterTables[target - 3] for any target, so it needs
                // target >= 3.
                damage = game.random() % 25 + 12;
                if (game.random() % 100 >= monsterTables[target - 3].resistRates[0]) {
                    return result;
                }
                break;
            case 4:
                if (target >= 3) {
                    // Against monsters resistRates[3] decides. A party member wearing item 59 is
                    // always affected; others are affected when random() is below 8192.
                    if (game.random() % 100 < monsterTables[target - 3].resistRates[3]) {
                        result = 1;
                    }
                    return result;
                }
                if (APP.getParty().hasEquipped(target, 59)) {
                    return 1;
                }
                if (game.random() < 8192) {
                    result = 1;
                }
                return result;
            case 5:
                if (target >= 3) {
                    int monsterId = monsterIds[target - 3];
                    // Succeeds on every monster type except 77-81, and always on the party.
                    if (monsterId != 77 && monsterId != 78 && monsterId != 79 && monsterId != 80 && monsterId != 81) {
                        result = 1;
                    }
                    return result;
                }
                return 1;
            case 6:
            case 23:
                if (target >= 3) {
                    // resistRates[1] decides against monsters. On the party: item 59 always, item
                    // 40 below 3072, otherwise below 24576.
                    if (game.random() % 100 < monsterTables[target - 3].resistRates[1]) {
                        result = 1;
                    }
                    return result;
                }
                if (APP.getParty().hasEquipped(target, 59)) {
                    return 1;
                }
                if (APP.getParty().hasEquipped(target, 40)) {
                    if (game.random() < 3072) {
                        result = 1;
                    }
                    return result;
                }
                if (game.random() < 24576) {
                    result = 1;
                }
                return result;
            case 7:
                if (target >= 3) {
                    if (game.random() % 100 < monsterTables[target - 3].resistRates[2]) {
                        result = 1;
                    }
                    return result;
                }
                // Against the party, member 0 is never affected by this code.
                if (target != 0) {
                    if (APP.getParty().hasEquipped(target, 59)) {
                        return 1;
                    }
                    if (APP.getParty().hasEquipped(target, 40)) {
                        if (game.random() < 3072) {
                            result = 1;
                        }
                        return result;
                    }
                    if (game.random() < 24576) {
                        return 1;
                    }
                }
                return result;
            case 8:
                if (target >= 3) {
                    if (game.random() % 100 < monsterTables[target - 3].resistRates[4]) {
                        result = 1;
                    }
                    return result;
                }
                if (APP.getParty().hasEquipped(target, 59)) {
                    return 1;
                }
                if (game.random() < 24576) {
                    result = 1;
                }
                return result;
            case 9:
            case 24:
                if (target >= 3) {
                    if (game.random() % 100 < monsterTables[target - 3].resistRates[5]) {
                        result = 1;
                    }
                    return result;
                }
                return 1;
            case 10:
            case 25:
                return 1;
            case 11:
                // 15-20 on monsters, 25-30 on the party.
                return target >= 3 ? game.random() % 6 + 15 : game.random() % 6 + 25;
            case 12:
                // 85-100.
                return game.random() % 16 + 85;
            case 13:
                return 9999;
            case 14:
                return 1;
            case 15:
                return 9999;
            case 22:
                return game.random() % 21 + 24;
            default:
                return result;
        }
        result = damage;
        return result;
    }

    public void loadEnemyImages() {
        // Loads one sprite sheet per monster group (slotUnits 0-2), releasing any previous one, so
        // enemyImages is indexed by group, not by slot.
        for (int i = 0; i < 3; i++) {
            if (slotUnits[i] >= 0) {
                int spriteId = enemyStatTable[slotUnits[i]][0] + 287 + 1;
                if (enemyImages[i] != null) {
                    SLFunc.release(enemyImages[i]);
                    enemyImages[i] = null;
                }
                // Column 6 of enemyStatTable selects the file.
                enemyImages[i] = SLImage.create(APP.getAssets().loadBitmap(GameData.monsterFiles[enemyStatTable[slotUnits[i]][6]]), 4);
                enemyImages[i].setSmoothing(true);
                if (enemyImages[i] != null && enemyStatTable[slotUnits[i]][0] == 23) {}
            }
        }
    }

    public void drawEnemies(boolean draw) {
        // Seven enemy slots, each drawn from its group's image via cardSlots.
        for (int i = 0; i < 7; i++) {
            // Only living, present slots are drawn, and only when draw is true; the shadow goes
            // under the sprite.
            if (hp[i] != 0 && enemyPresent[i] && draw) {
                drawShadow(i);
                int group = cardSlots[i];
                int monsterId = slotUnits[group];
                int frameWidth = enemyStatTable[monsterId][2];
                int frameHeight = enemyStatTable[monsterId][3];
                int frameX;
                // frameX moves to the second frame (the third for type 9) only on the call where
                // the slot's flip flag differs from its group's stored flag; the group's flag is
                // updated then.
                if (groupFlipped[group] != enemyFlip[i]) {
                    groupFlipped[group] = enemyFlip[i];
                    if (enemyStatTable[monsterId][0] == 23) {}
                    if (enemyFlip[i]) {
                        if (monsterId != 9) {
                            frameX = frameWidth;
                        } else {
                            frameX = frameWidth * 2;
                        }
                    } else {
                        frameX = 0;
                    }
                } else {
                    frameX = 0;
                }
                // anchorX is used as the top y.
                SLRender3D.drawImage(enemyImages[group], posX[i], anchorX[i], frameX, 0.0F, frameWidth, frameHeight);
                // Column 4 set to 1 adds the next frame at the same spot.
                if (enemyStatTable[monsterId][4] == 1) {
                    SLRender3D.drawImage(enemyImages[group], posX[i], anchorX[i], frameWidth + frameX, 0.0F, frameWidth, frameHeight);
                }
            }
        }
    }

    // steps from the current enemy's x until a spot that overlaps no other visible enemy
    public int findEnemyX(boolean toRight) {
        // Returns 0 when nothing fits, so an x of 0 cannot be told apart from no position.
        int noPosition = 0;
        int currentX = posX[currentEnemy];
        int step;
        int candidateX;
        if (toRight) {
            // First candidate is one sprite width plus 4 away. Example: x 100, width 19, going
            // right: 123, then 146, 169 and so on.
            candidateX = enemyStatTable[monsterIds[currentEnemy]][2] + 4 + currentX;
            step = enemyStatTable[monsterIds[currentEnemy]][2] + 4;
        } else {
            candidateX = currentX - (enemyStatTable[monsterIds[currentEnemy]][2] + 4);
            step = (enemyStatTable[monsterIds[currentEnemy]][2] + 4) * -1;
        }
        search: while (true) {
            // Candidates must stay below 240 going right and above 0 going left; past that the
            // search ends at 0.
            if (toRight ? candidateX < 240 : candidateX > 0) {
                int other = 0;
                while (true) {
                    if (other < 7) {
                        if (other == currentEnemy || hp[other] == 0 || !enemyPresent[other]) {
                            other++;
                            continue;
                        }
                        int otherX = posX[other];
                        // Another slot is clear when its right edge is left of the candidate, or
                        // its left edge right of the candidate's right edge; any overlap moves the
                        // candidate one more step.
                        if (enemyStatTable[monsterIds[other]][2] + otherX < candidateX || otherX > enemyStatTable[monsterIds[currentEnemy]][2] + candidateX) {
                            other++;
                            continue;
                        }
                    }
                    if (other == 7) {
                        break;
                    }
                    candidateX += step;
                    continue search;
                }
            } else {
                candidateX = 0;
            }
            // The found x must keep the sprite inside 240.
            return enemyStatTable[monsterIds[currentEnemy]][2] + candidateX <= 240 ? candidateX : noPosition;
        }
    }

    public int eventBattle;
    public int stateValue;
    public int victoryMonsterId;
    public int victoryKind;
    public int escapeMonsterId;
    public int escapeKind;
    public boolean forceEnd;
    public int goldReward;
    public int expReward;
    public int dropMonsterId;
    public int[] phase;
    public int[] menuCursors;
    public boolean[] blinkFlags;
    public boolean[] damageFlags;
    public int[] slotValues;
    public int[] speedValues;
    public int[] statusWindowIds;
    public String[] messages;
    public int[] monsterTurnState;
    public boolean[] monsterActed;
    public int[] partyDisabled;
    public boolean[] partyGuard;
    public boolean[] commandPending;
    public boolean running;
    public boolean executing;
    public boolean inputting;
    public int eventId;
    public boolean stateFlag;
    public int initiative;
    public SLBitmap frameBitmap;

    // Battle state machine: phase[0] is the phase, phase[1] the step within it, phase[2] a counter
    public void update()
    {
        // i is 0 at the start of every call, so the loops below that start from i walk all three
        // members each time.
        int i = 0;
        // Nothing runs while delay is positive.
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
                    // Builds the scene and starts the first fade.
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
                    if (!APP.getFader().done)
                    {
                        // The app is marked busy while the fade runs.
                        APP.setBusy(true);
                        break;
                    }
                    APP.setBusy(false);
                    this.phase[1] = 30;
                    this.phase[2] = 5;
                    // The message window is closed and emptied, then shown again.
                    this.setMessageWindow(false);
                    this.setMessageWindow(true);
                    APP.getAudio().channels[0].prepare(0, APP.getAudio().current);
                    break;
                }
                if (this.phase[1] == 30)
                {
                    // Five frames after the fade the battle music starts; event battle 11 has its
                    // own track.
                    this.phase[2]--;
                    if (this.phase[2] == 0)
                    {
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
                    // Eight frames open the scene band: fadeRate goes 1/8, 2/8 and so on to 1,
                    // while the fade level falls from 91 to 42 in steps of 7.
                    this.fadeRate = (8 - this.phase[2]) / 8.0F;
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
                        // Window.setup receives ids all set to -1.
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
                    // Names for up to three groups: text 42 for one group, 80 for two and 81 for
                    // three.
                    this.message.setParam(0, APP.getGameData().monsters[this.slotUnits[0]].name);
                    int textId = 42;
                    if (this.slotUnits[1] >= 0)
                    {
                        this.message.setParam(1, APP.getGameData().monsters[this.slotUnits[1]].name);
                        textId = 80;
                    }
                    if (this.slotUnits[2] >= 0)
                    {
                        this.message.setParam(2, APP.getGameData().monsters[this.slotUnits[2]].name);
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
                        this.initiative = 0;
                        // In random battles a first roll under 2048 lets the party strike first,
                        // and otherwise a second roll under 2048 lets the monsters. The message
                        // variant comes from countActiveGroups (0 one monster, 1 several in one
                        // group, 2 several groups).
                        if (this.game.nextRandom() < 2048)
                        {
                            this.initiative = 1;
                            this.message.visible = true;
                            this.message.show(APP.getGameData().texts[0][this.countActiveGroups() + 43]);
                        }
                        else if (this.game.nextRandom() < 2048)
                        {
                            this.initiative = -1;
                            this.message.visible = true;
                            this.message.show(APP.getGameData().texts[0][this.countActiveGroups() + 46]);
                        }
                    }
                    else
                    {
                        // Event battles have no surprise round.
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
                    // lastMember is the highest party index present, used to tell when input is
                    // done.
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
                        // When the monsters strike first, the party's commands are cleared and
                        // input is skipped this round.
                        if (this.initiative == -1)
                        {
                            for (int member = 0; member < 3; member++)
                            {
                                this.abilities[member] = 0;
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
                            // -1 marks a member whose command is still to be chosen.
                            this.abilities[member] = -1;
                        }
                        this.actorIndex = 0;
                        this.phase[1] = 10;
                        this.refreshCommandButtons();
                        break;
                    }
                    if (this.phase[1] == 10)
                    {
                        this.inputting = true;
                        // Only a present, living, unhindered member without a command is asked.
                        // updateState runs each frame and returns -1 until a choice is made.
                        if (APP.getPlayerData().inParty[this.actorIndex] && APP.getPlayerData().hp[this.actorIndex] > 0 && this.partyDisabled[this.actorIndex] == 0 && this.abilities[this.actorIndex] == -1)
                        {
                            this.commandPending[this.actorIndex] = true;
                            int command = this.updateState();
                            if (command == -2)
                            {
                                // Cancelled: go back to the previous member able to act
                                this.setCommandMenu(false);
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
                                    this.abilities[this.actorIndex] = -1;
                                    this.setLabel(this.actorIndex, 0, "", false);
                                    this.setLabel(this.actorIndex, 2, "", false);
                                }
                                break;
                            }
                            if (command >= 0)
                            {
                                // The full command code is stored. Run (6) ends input at once, so
                                // later members choose nothing.
                                this.abilities[this.actorIndex] = command;
                                if (command == 6)
                                {
                                    this.phase[1] = 20;
                                }
                            }
                            break;
                        }
                        // Input ends here only when no member was asked this round. Once one was,
                        // commandPending stays set and actorIndex walks on to 3 below.
                        if (!this.commandPending[0] && !this.commandPending[1] && !this.commandPending[2] && this.actorIndex >= lastMember)
                        {
                            this.phase[1] = 20;
                            if (this.commandView != null) this.commandView.hide();
                            this.setCommandMenu(false);
                            this.setupCommands(false, true);
                            this.setInputMode(2);
                            break;
                        }
                        if (this.commandView != null) this.commandView.hide();
                        this.setCommandMenu(false);
                        // Otherwise input moves to the next member with a fresh step state.
                        this.actorIndex++;
                        for (int n = 0; n < this.commandViews.length; n++)
                        {
                            this.commandViews[n].hide();
                        }
                        for (int n = 0; n < this.menuCursors.length; n++)
                        {
                            this.menuCursors[n] = 0;
                        }
                        // Past the last member the confirm window is built and closed in the same
                        // frame, and the panels are redrawn.
                        if (this.actorIndex >= 3)
                        {
                            this.phase[1] = 20;
                            this.setCursor(0);
                            this.setConfirmWindow(true);
                            this.setConfirmWindow(false);
                            this.setInputMode(2);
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
                        // Step 15 reads the confirm window: confirm starts the round, and cancel
                        // goes back to the last able member before actorIndex.
                        if (this.getConfirmState() == 1)
                        {
                            this.setConfirmWindow(false);
                            this.phase[1] = 20;
                            break;
                        }
                        if (this.getConfirmState() == -1)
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
                                this.abilities[this.actorIndex] = -1;
                            }
                            this.phase[1] = 10;
                            this.setLabel(this.actorIndex, 0, "", false);
                            this.setLabel(this.actorIndex, 2, "", false);
                        }
                        break;
                    }
                    if (this.phase[1] == 20)
                    {
                        this.inputting = false;
                        this.phase[0] = 3;
                        this.phase[1] = 0;
                        this.executing = true;
                        // Hit and blink markers are cleared for the new round.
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
                    // fastestMonster keeps the highest rolled monster speed, for members who
                    // defend.
                    int fastestMonster = -1;
                    for (int slot = 0; slot < 7; slot++)
                    {
                        if (this.initiative != 1 && this.active2[slot] != 0 && this.hp[slot] > 0)
                        {
                            // A monster rolls 50-100 percent of its agility. Example: agility 40
                            // with a roll of 20 gives 40 * 80 / 100 = 32. When the party strikes
                            // first, monsters get -1 and do not act.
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
                            // Running acts first (2000, 1999, 1998 by member), defending ties the
                            // fastest monster, and anything else rolls 66-100 percent of agility.
                            if (this.abilities[member] == 6)
                            {
                                this.speedValues[member] = 2000 - member;
                            }
                            else if (this.abilities[member] == 5)
                            {
                                this.speedValues[member] = fastestMonster;
                            }
                            else
                            {
                                this.speedValues[member] = APP.getPlayerData().agility[member] * (100 - this.game.nextRandom() % 35) / 100;
                            }
                        }
                        else
                        {
                            this.speedValues[member] = -1;
                        }
                    }
                    // Selection sort: each pass takes the highest remaining speed, and the strict
                    // comparison leaves ties to the lower unit, so a member tied with a monster
                    // goes first. Units at -1 are never picked, and the slots after the last actor
                    // become -1.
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
                    // menuCursors is actionFlags, so this resets the next actor's turn step.
                    for (int n = 0; n < this.menuCursors.length; n++)
                    {
                        this.menuCursors[n] = 0;
                    }
                    break;
                }
                if (this.phase[1] == 10)
                {
                    // A -1 entry means every actor has gone.
                    if (this.turnOrder[this.phase[2]] >= 0)
                    {
                        this.actorIndex = this.turnOrder[this.phase[2]];
                        // Members run advanceTurn and monsters updateEnemyTurn, each repeated
                        // every frame until it returns nonzero.
                        int result = this.actorIndex < 3 ? this.advanceTurn() : this.updateEnemyTurn();
                        // actionDone is set by a successful escape, and the battle leaves at once.
                        if (this.actionDone)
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
                            // After each action the battle is lost when no member is alive and won
                            // when no monster is.
                            if (alive == 0)
                            {
                                this.phase[0] = 7;
                                this.phase[1] = 0;
                                break;
                            }
                            if (this.countInRow(-1) == 0)
                            {
                                this.phase[0] = 6;
                                this.phase[1] = 0;
                                break;
                            }
                            // Step 0 is revisited between actors so the next one starts from a
                            // cleared step.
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
                    // Round end: commands and guards are cleared, each monster's hp and mp clamped
                    // to 0..max, and input begins again.
                    this.initiative = 0;
                    for (int member = 0; member < 3; member++)
                    {
                        this.abilities[member] = 0;
                        this.partyGuard[member] = false;
                    }
                    for (int slot = 0; slot < 7; slot++)
                    {
                        if (this.active2[slot] != 0)
                        {
                            this.monsterTurnState[slot] = 0;
                            if (this.hp[slot] < 0)
                            {
                                this.hp[slot] = 0;
                            }
                            if (this.mp[slot] < 0)
                            {
                                this.mp[slot] = 0;
                            }
                            if (this.hp[slot] > this.monsterTables[slot].maxHp)
                            {
                                this.hp[slot] = this.monsterTables[slot].maxHp;
                            }
                            if (this.mp[slot] > this.monsterTables[slot].maxMp)
                            {
                                this.mp[slot] = this.monsterTables[slot].maxMp;
                            }
                            this.monsterActed[slot] = false;
                        }
                    }
                    this.message.locked = false;
                    this.phase[0] = 2;
                    this.phase[1] = 0;
                    this.refreshCommandButtons();
                }
                break;

            // Victory: rewards, level ups, item drop and gold
            case 6:
                if (this.phase[1] == 0 && !this.message.busy)
                {
                    this.message.visible = true;
                    // No monster was defeated but some were targeted through
                    // recordTargetSelection: a message 52-54 by that state, then straight to the
                    // last step.
                    if (this.defeatedGroupState == 0 && this.targetGroupState != 0)
                    {
                        this.message.setParam(1, APP.getGameData().monsters[this.lastTargetType].name);
                        if (this.targetGroupState == 2)
                        {
                            this.message.show(APP.getGameData().texts[0][53]);
                        }
                        else if (this.targetGroupState == 3)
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
                    // The defeat message names the last defeated type, or group 0's type when none
                    // was recorded; text 50 follows state 2, 51 state 3 and 49 anything else.
                    if (this.lastDefeatedType != -1)
                    {
                        this.message.setParam(1, APP.getGameData().monsters[this.lastDefeatedType].name);
                    }
                    else
                    {
                        this.message.setParam(1, APP.getGameData().monsters[this.slotUnits[0]].name);
                    }
                    this.game.sound.stopBgm();
                    if (this.defeatedGroupState == 2)
                    {
                        this.message.show(APP.getGameData().texts[0][50]);
                    }
                    else if (this.defeatedGroupState == 3)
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
                    this.refreshCommandButtons();
                    this.message.visible = false;
                    APP.getAudio().stop(0);
                    // Field music resumes unless this was event battle 11 or no track is loaded.
                    if ((this.eventBattle == 0 || this.eventId != 11) && this.game.sound.tracks[APP.getAudio().current] != null)
                    {
                        APP.playFieldBgm(true);
                    }
                    if (this.expReward > 0)
                    {
                        this.message.setParam(1, this.expReward);
                        // Each living member receives the whole expReward; the message wording
                        // depends on whether countAlive() is at most 1.
                        if (APP.getPlayerData().countAlive() <= 1)
                        {
                            this.message.append(APP.getGameData().texts[0][57], true);
                        }
                        else
                        {
                            this.message.append(APP.getGameData().texts[0][58], true);
                        }
                        for (; i < 3; i++)
                        {
                            if (APP.getPlayerData().inParty[i] && APP.getPlayerData().hp[i] > 0)
                            {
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
                    this.actorIndex = -1;
                    for (; i < 3; i++)
                    {
                        // The first member who can level up is handled. Step 190 returns here
                        // after each level, so several levels are shown one at a time.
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
                if (this.phase[1] == 120 && this.game.sound.getStatus(28) == -1)
                {
                    // Show the status with the new level
                    APP.getPlayerData().level[this.actorIndex]++;
                    this.refreshCommandButtons();
                    // The level is raised only while the panels are rebuilt, so they show the new
                    // level; levelUp at step 190 applies it.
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
                    // levelUpGains is read at the current level, before levelUp, one column per
                    // step from 130 to 170.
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
                    // A spell whose learn level equals the new level is announced, one at most.
                    for (int n = 0; n < 13; n++)
                    {
                        if (GameData.learnTable[this.actorIndex][n].level == newLevel)
                        {
                            this.message.setParam(1, APP.getGameData().spells[GameData.learnTable[this.actorIndex][n].spellId].name);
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
                        // Drop chance by rarity: 0 needs the low 3 bits of a roll to be 0 (1 in
                        // 8), 1 needs 4 bits (1 in 16), 2 needs 5 bits (1 in 32), others 7 bits (1
                        // in 128). Example: rarity 1 gives mask 15, so a roll of 32 drops and 33
                        // does not.
                        int rarity = GameData.monsterData[this.dropMonsterId].dropRarity;
                        int dropItem = GameData.monsterData[this.dropMonsterId].dropItem;
                        int mask = rarity == 0 ? 7 : rarity == 1 ? 15 : rarity == 2 ? 31 : 127;
                        // An event battle with an item in column 4 always drops that item (mask
                        // 0).
                        if (this.eventBattle != 0 && EVENT_BATTLES[this.eventId][4] > 0)
                        {
                            dropItem = EVENT_BATTLES[this.eventId][4];
                            mask = 0;
                        }
                        if ((mask & this.game.nextRandom()) == 0 && dropItem > 0)
                        {
                            // The item goes to the member findFreeMember returns; with -1 nothing
                            // is given or shown.
                            int owner = APP.getPlayerData().findFreeMember();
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
                    // Flag 96 records a won battle; winning event battle 11 also sets event flag
                    // 10.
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
                    // Text 38 when countAlive() is at most 1, otherwise 37.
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
                    // The battle music buffer is released and its slot marked empty.
                    APP.getAudio().stop(0);
                    APP.getAudio().setState(9);
                    APP.getAudio().release();
                    APP.getAudio().buffers[APP.getAudio().current] = null;
                    APP.getAudio().bufferIds[APP.getAudio().current] = -1;
                    this.phase[1] = 20;
                    break;
                }
                if (this.phase[1] == 20)
                {
                    // Waits for a key or tap before the fade out.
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
                    this.active = false;
                    this.releaseBattle();
                    // The party is sent to revivePoint only after the fade has finished and
                    // releaseBattle has run.
                    this.game.map.warp(APP.getPartyData().revivePoint, 1, 2);
                }
                break;

            // Leave the battle
            case 8:
                if (this.phase[1] == 0 && !this.message.busy)
                {
                    APP.getAudio().stop(0);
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
                // Ends on a key or tap: active is cleared and everything released.
                if (this.phase[1] == 10 && (APP.isKeyPressed() || this.game.input.isTapped()))
                {
                    this.active = false;
                    this.message.locked = false;
                    this.message.visible = false;
                    this.releaseBattle();
                }
                break;

            default:
                break;
            }
        }
    }

    // 出現スロットごとの抽選の重み
    public static final int[] SLOT_WEIGHTS = {4, 3, 1, 3, 3, 1, 1};
    public int selectedMember;
    public int lastDefeatedType;
    public int defeatedGroupState;
    public int lastTargetType;
    public int targetGroupState;
    public boolean wasReset;
    public CCtrlView cornerButton;
    public CUIView overlayView;
    public int selectedSpellSlot;
    public int earnedExp;
    public int earnedGold;
    public int lastRewardType;
    public CUIImageView cornerButtonIcon;
    public float animationTime;
    public SLImage[] effectImages;
    public int[] stateValues;
    public CCtrlView[] spellInfoLabels;
    public CUIView[] subViews;
    public int battleId;
    public CUIView commandWindow;
    public boolean ready;
    public CUIView spellInfoBar;

    // 出現テーブルからモンスターの組み合わせと配置を決める
    public void setupEncounter(int area) {
        // Draws up to three groups from the area's row of actionTargetTable and places them left
        // to right. Areas below 13 allow at most three monsters, others seven.
        int[] slotPool = new int[16];
        int poolSize = 0;
        boolean[] slotUsed = new boolean[4];
        int[] chosenTypes = new int[3];
        int[] groupTypes = new int[3];
        int[] groupCounts = new int[3];
        int maxMonsters = 7;
        if (area < 13) {
            maxMonsters = 3;
        }
        for (int n = 0; n < 16; n++) {
            slotPool[n] = 0;
        }
        for (int n = 0; n < 4; n++) {
            slotUsed[n] = false;
        }
        for (int n = 0; n < 3; n++) {
            groupTypes[n] = 0;
            groupCounts[n] = 0;
        }
        // Pool: each present slot appears SLOT_WEIGHTS[slot] times. Example: a row with slots 0
        // and 4 gives four 0s and three 4s.
        for (int slot = 0; slot < 7; slot++) {
            if (actionTargetTable[area][slot] != -1) {
                for (int w = 0; w < SLOT_WEIGHTS[slot]; w++) {
                    slotPool[poolSize] = slot;
                    poolSize++;
                }
            }
        }
        if (poolSize != 0) {
            int totalCount = 0;
            int groupCount = 0;
            int keepPicking = 0;
            for (int pick = 0; pick < 3; pick++) {
                // Up to three picks; keepPicking left at 0 after a pick stops early.
                int slot = slotPool[SLFunc.rand(poolSize)];
                switch (slot) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // A slot drawn again adds nothing but uses up the pick.
                        if (slotUsed[slot]) {
                            break;
                        }
                        slotUsed[slot] = true;
                        // At the monster cap no group is added.
                        if (totalCount >= maxMonsters) {
                            keepPicking = 1;
                            break;
                        }
                        groupTypes[groupCount] = actionTargetTable[area][slot];
                        // In area 21, type 47 always comes alone.
                        if (area == 21 && actionTargetTable[area][slot] == 47) {
                            groupCounts[groupCount] = 1;
                        } else {
                            groupCounts[groupCount] = SLFunc.rand(actionCountTable[groupTypes[groupCount]]) + 1;
                        }
                        // A group that would pass the cap is cut to fit. Example: cap 3 with 2
                        // placed turns a roll of 3 into 1.
                        if (groupCounts[groupCount] + totalCount > maxMonsters) {
                            groupCounts[groupCount] = maxMonsters - totalCount;
                            totalCount = maxMonsters;
                        } else {
                            totalCount += groupCounts[groupCount];
                        }
                        chosenTypes[groupCount] = groupTypes[groupCount];
                        groupCount++;
                        // After a second group, picking stops half the time, but never when the
                        // slot drawn was 3.
                        if (groupCount == 2 && slot != 3 && SLFunc.rand(2) == 0) {
                            keepPicking = 0;
                            break;
                        }
                        // 通常スロットだけで抽選し直す
                        poolSize = 0;
                        // The pool is rebuilt from slots 0-3 only, so slots 4-6 can come only from
                        // the first pick. Example: area 0 keeps only slot 0, so later picks repeat
                        // it and add nothing.
                        for (int s = 0; s < 4; s++) {
                            if (actionTargetTable[area][s] != -1) {
                                for (int w = 0; w < SLOT_WEIGHTS[s]; w++) {
                                    slotPool[poolSize] = s;
                                    poolSize++;
                                }
                            }
                        }
                        keepPicking = 1;
                        break;
                    case 4:
                        keepPicking = 0;
                        // Slot 4: one more group, then picking stops.
                        groupTypes[groupCount] = actionTargetTable[area][slot];
                        groupCounts[groupCount] = SLFunc.rand(actionCountTable[groupTypes[groupCount]]) + 1;
                        if (groupCounts[groupCount] + totalCount > maxMonsters) {
                            groupCounts[groupCount] = maxMonsters - totalCount;
                            totalCount = maxMonsters;
                        } else {
                            totalCount += groupCounts[groupCount];
                        }
                        chosenTypes[groupCount] = groupTypes[groupCount];
                        groupCount++;
                        break;
                    case 5:
                        keepPicking = 0;
                        groupTypes[groupCount] = actionTargetTable[area][slot];
                        groupCounts[groupCount] = 1;
                        // Slot 5: a single monster, and the total is reset to one.
                        totalCount = groupCounts[groupCount];
                        chosenTypes[groupCount] = groupTypes[groupCount];
                        groupCount++;
                        break;
                    case 6:
                        {
                            // 固定の組み合わせ
                            keepPicking = 0;
                            int fixedSet = actionTargetTable[area][slot];
                            if (fixedSet == -1) {
                                break;
                            }
                            // The four set members in order; member 3 takes the rest up to seven.
                            for (int member = 0; member < 4; member++) {
                                if (statusEffectTable[fixedSet][member] != -1) {
                                    groupTypes[groupCount] = statusEffectTable[fixedSet][member];
                                    if (member == 0) {
                                        groupCounts[groupCount] = 1;
                                    } else if (member == 1) {
                                        groupCounts[groupCount] = SLFunc.rand(1) + 1;
                                    } else if (member == 2) {
                                        groupCounts[groupCount] = SLFunc.rand(1) + 2;
                                    } else if (member == 3) {
                                        groupCounts[groupCount] = 7 - totalCount;
                                    }
                                    totalCount += groupCounts[groupCount];
                                    chosenTypes[groupCount] = groupTypes[groupCount];
                                    groupCount++;
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
                if (keepPicking == 0) {
                    break;
                }
            }
            // 画面幅に収まるように横に並べる
            int x = 20;
            int placed = 0;
            int groupIndex = 0;
            for (int g = 0; g < groupCount; g++) {
                if (enemyStatTable[chosenTypes[g]][2] + x <= 220) {
                    for (int n = 0; n < groupCounts[g]; n++) {
                        if (enemyStatTable[chosenTypes[g]][2] + x <= 220) {
                            slotUnits[groupIndex] = chosenTypes[g];
                            active2[placed] = 1;
                            cardSlots[placed] = groupIndex;
                            monsterIds[placed] = slotUnits[cardSlots[placed]];
                            posX[placed] = x;
                            // Monsters in a group are 4 pixels apart, and groups 6 more.
                            x += enemyStatTable[monsterIds[placed]][2] + 4;
                            anchorX[placed] = enemyStatTable[monsterIds[placed]][1] - enemyStatTable[monsterIds[placed]][3] + 134;
                            placed++;
                        }
                    }
                    x += 6;
                    groupIndex++;
                }
            }
            // 中央寄せ
            if (x < 220) {
                for (int n = 0; n < placed; n++) {
                    if (active2[n] != 0) {
                        posX[n] += (220 - x) / 2;
                    }
                }
            }
            return;
        }
    }

    public void releaseBattle() {
        for (int n = 0; n < 3; n++) {}
        // Releases the battle's images and views, hides the field menus and the list, turns off
        // battle input and runs reset.
        for (int n = 0; n < enemyImages.length; n++) {
            if (enemyImages[n] != null) {
                SLFunc.release(enemyImages[n]);
                enemyImages[n] = null;
            }
        }
        for (int n = 0; n < this.effectImages.length; n++) {
            if (this.effectImages[n] != null) {
                SLFunc.release(this.effectImages[n]);
                this.effectImages[n] = null;
            }
        }
        for (int n = 0; n < subViews.length; n++) {
            if (subViews[n] != null) {
                SLFunc.release(subViews[n]);
                subViews[n] = null;
            }
        }
        if (overlayView != null) {
            SLFunc.release(overlayView);
            overlayView = null;
        }
        setMenusVisible(false, false);
        if (scrollView != null) scrollView.hide(); // the list leaves the pad to the field
        APP.getInputState().enabled = false;
        reset();
        releaseBattleImage();
        // startTime is only restarted when not suspended. updateDelayedShow measures its 500 ms
        // from it.
        if (!APP.getGameState().suspended) {
            // startTime opens the 500 ms wait that idle uses before showing the field menus.
            startTime = SLFunc.getTime();
            ready = false;
        }
        animationTime = 0.0F;
        // From the second release on, track 4 is played once and the previous track number put
        // back.
        if (wasReset) {
            int savedTrack = APP.getBgm().track;
            APP.getBgm().track = 4;
            APP.getBgm().play();
            APP.getBgm().track = savedTrack;
        }
        wasReset = true;
    }

    // 選択したターゲットが同じ種類かを記録する
    public void recordTargetSelection(int index) {
        // Tracks which monster types were targeted: state 1 after the first, 2 while each later
        // one has the same type, and 3 as soon as a different type appears, which then stays.
        // Example: types 5, 5, 7, 5 give 1, 2, 3, 3.
        if (index >= 3) {
            int type = monsterIds[index - 3];
            if (lastTargetType == -1) {
                targetGroupState = 1;
            } else if (lastTargetType == type && targetGroupState != 3) {
                targetGroupState = 2;
            } else {
                targetGroupState = 3;
            }
            lastTargetType = type;
        }
    }

    public void showCornerButton(boolean show) {
        // Rebuilds a non-selectable button at the right edge under commandWindow, with the icon
        // centred and raised 2 pixels; commandWindow must exist.
        if (show) {
            if (cornerButton != null) {
                SLFunc.release(cornerButton);
                cornerButton = null;
            }
            cornerButton = new CCtrlView();
            cornerButton.setSelectable(false);
            cornerButton.setup(2, 320.0F - APP.getLayout().buttonWidth, commandWindow.getPosition().y + commandWindow.getSize().y, APP.getLayout().buttonWidth, APP.getLayout().buttonHeight, "", 1);
            cornerButton.getButtonView().setVisible(true);
            cornerButton.setVisible(true);
            cornerButtonIcon = new CUIImageView(new SLImageView(APP.getResources().buttonIcon));
            cornerButtonIcon.getImageView().setFrame(2, 1, 0);
            cornerButtonIcon.setAlignment(0);
            cornerButtonIcon.setPosition(cornerButton.getButtonView().getSize().x / 2.0F - 8.0F, cornerButton.getButtonView().getSize().y / 2.0F - 8.0F - 2.0F);
            cornerButton.addChild(cornerButtonIcon);
            APP.addView(1, cornerButton);
        } else if (cornerButton != null) {
            SLFunc.release(cornerButton);
            cornerButton = null;
        }
    }

    // 一定時間経過後にメニューを表示する
    public void idle() {
        // This does not check ready. Callers must stop calling once it is true, or the
        // menus are shown again on every call.
        if (SLFunc.getTime() - startTime > 500L) {
            APP.getCommandMenu().show();
            APP.getStatusMenu().show();
            ready = true;
        }
    }

    // 倒したモンスターを記録して報酬を加算する
    public void recordDefeat(int index) {
        // Same type tracking as recordTargetSelection, but for defeats. Each defeat also adds the
        // monster's exp and gold unless battleId is 99998, and the victory drop roll uses the last
        // defeated type.
        if (index >= 3) {
            int type = monsterIds[index - 3];
            if (lastDefeatedType == -1) {
                defeatedGroupState = 1;
            } else if (lastDefeatedType == type && defeatedGroupState != 3) {
                defeatedGroupState = 2;
            } else {
                defeatedGroupState = 3;
            }
            lastDefeatedType = type;
            if (battleId != 99998) {
                expReward += monsterTables[index - 3].exp;
                goldReward += monsterTables[index - 3].gold;
                lastRewardType = lastDefeatedType;
                dropMonsterId = lastDefeatedType;
            }
        }
    }

    // 呪文名と消費量の表示欄
    public void showSpellInfo(boolean show) {
        // The bar is always rebuilt: any old one is released first, and show false leaves none.
        if (spellInfoBar != null) {
            SLFunc.release(spellInfoBar);
            spellInfoBar = null;
        }
        if (show) {
            // An 18-pixel bar just above commandWindow; hoveredIndex is read as a learn-table
            // entry of actorIndex.
            spellInfoBar = createPanel(0.0F, commandWindow.getPosition().y - 18.0F - 2.0F, 320.0F, 18.0F);
            selectedMember = actorIndex;
            selectedSpellSlot = hoveredIndex;
            int spellId = GameData.SPELL_SLOTS[selectedMember][selectedSpellSlot].spellId;
            // The spell's three name parts, joined by single spaces.
            String s = "" + APP.getSpellData().spells[spellId].nameParts[0];
            String s1 = s + " ";
            String s2 = s1 + APP.getSpellData().spells[spellId].nameParts[1];
            String s3 = s2 + " ";
            String s4 = s3 + APP.getSpellData().spells[spellId].nameParts[2];
            spellInfoLabels[0] = new CCtrlView();
            spellInfoLabels[0].setup(1, 5.0F, 3.0F, 0.0F, 0.0F, s4, 4);
            spellInfoLabels[1] = new CCtrlView();
            // Right side: the spell's MP cost and the member's current MP, as in 3/20.
            String s5 = String.format("%d", Integer.valueOf(APP.getPartyData().getSpellCost(selectedMember, spellId))) + "/"
                    + String.format("%d", Integer.valueOf(APP.getPartyData().currentMp[selectedMember]));
            spellInfoLabels[1].setup(1, 315.0F, 3.0F, 0.0F, 0.0F, s5, 16777218);
            APP.addView(1, spellInfoBar);
            spellInfoBar.addChild(spellInfoLabels[0]);
            spellInfoBar.addChild(spellInfoLabels[1]);
        }
    }

    public int[] availableSlots;
    public int busyTimer;
    public int currentCode;
    public int currentSlot;
    public CCtrlView[] buttons;
    public boolean[] defending;
    public int scrollOffset;
    public int hoveredIndex;
    public boolean soundWait;
    public boolean[] acted3;
    public int actionStep;
    public SLBitmap bitmapB;
    public int[] offsetsB;
    public int[] frameIndexes;
    public boolean needsRefresh;
    public int animId;
    public int damageSum;
    public int[] animFrameCounts;
    public int fadeFrames;
    public int effectPower;

    public int advanceTurn() {
        // Returns 0 while the member's turn runs and 1 when it is over; update calls it every
        // frame. A member not in the party or at 0 HP finishes at once.
        int result = 1;
        int done = 0;
        if (actionFlags[0] == 0) {
            message.setBufferText(0, getUnitName(actorIndex));
            if (abilities[actorIndex] < 0) {
                abilities[actorIndex] = 0;
            }
            if (!APP.getParty().joined[actorIndex] || APP.getParty().hp[actorIndex] <= 0) {
                return result;
            }
            message.fastMode = true;
            // A member with charged above 0 cannot act. The count drops and rollChance with the
            // new count decides waking; a member who stays and has reached 0 is set back to 1.
            // Example: charged 4 becomes 3 and wakes when nextRandom() is below 0x4000.
            if (charged[actorIndex] > 0) {
                charged[actorIndex]--;
                if (rollChance(charged[actorIndex])) {
                    message.showText(APP.getTexts().messages[0][7]);
                    charged[actorIndex] = 0;
                } else {
                    message.showText(APP.getTexts().messages[0][6]);
                    if (charged[actorIndex] == 0) {
                        charged[actorIndex] = 1;
                    }
                }
                actionFlags[0] = 999;
                refreshCommandButtons();
            } else if ((abilities[actorIndex] & 0xFFF) == 6) {
                for (int idx = 0; idx < state.length; idx++) {
                    state[idx] = 0;
                }
                actionStep = 0;
                actionFlags[0] = 10;
                actionFlags[1] = 0;
            } else if (!APP.getParty().afflicted[actorIndex] || game.nextRandom() % 4 != 0) {
                for (int idx = 0; idx < state.length; idx++) {
                    state[idx] = 0;
                }
                actionStep = 0;
                actionFlags[0] = 10;
                actionFlags[1] = 0;
            } else if (APP.getParty().hasItem(actorIndex, 59)) {
                if (!APP.getParty().hasItem(actorIndex, 16) && !APP.getParty().hasItem(actorIndex, 27) && !APP.getParty().hasItem(actorIndex, 32)) {
                    for (int idx = 0; idx < state.length; idx++) {
                        state[idx] = 0;
                    }
                    actionStep = 0;
                    actionFlags[0] = 10;
                    actionFlags[1] = 0;
                } else {
                    message.showText(APP.getTexts().messages[0][5]);
                    actionFlags[0] = 999;
                }
            } else {
                message.showText(APP.getTexts().messages[0][5]);
                actionFlags[0] = 999;
            }
        } else if (actionFlags[0] == 10) {
            int action = abilities[actorIndex] & 0xFFF;
            // Step 10 dispatches on the command: 1 or kind 0x500 attack, 6 run, 5 defend, kind
            // 0x400 item, kind 0x100 spell; any other ends the turn.
            if (action == 1 || (action & 3840) == 1280) {
                if (runMonsterAttack()) {
                    actionFlags[0] = 999;
                }
            } else if (action == 6) {
                if (runEncounterStart()) {
                    actionFlags[0] = 999;
                }
            } else if (action == 5) {
                if (runDefend()) {
                    actionFlags[0] = 999;
                }
            } else if ((action & 3840) == 1024) {
                if (runSkillAction()) {
                    actionFlags[0] = 999;
                }
            } else if ((action & 3840) == 256) {
                if (updateAction()) {
                    actionFlags[0] = 999;
                }
            } else {
                actionFlags[0] = 999;
            }
        } else if (actionFlags[0] == 999 && !message.active) {
            message.fastMode = false;
            done = 1;
        }
        result = done;
        return result;
    }

    public int updateState() {
        // Command menu for actorIndex, one step per frame. Returns -1 while choosing, -2 when
        // cancelled back to the previous member, or the finished code: 6 run, 5 defend, target
        // bits + 1 attack, spell id + 256 + target bits, item slot + 1024 + target bits.
        // actionFlags[0] picks the menu (100 main, 200 attack, 300 run, 400 defend, 500 spells,
        // 600 items) and actionFlags[1] its sub-step.
        int result = -1;
        int tIndex = 0;
        if (actionFlags[0] == 0) {
            needsRefresh = true;
            acted3[0] = true;
            defending[0] = true;
            for (int idx = 1; idx < acted3.length; idx++) {
                acted3[idx] = false;
                defending[idx] = false;
            }
            if (actorIndex == 0) {
                offsetsB[0] = 0;
                offsetsB[1] = 1;
                offsetsB[2] = 3;
                offsetsB[3] = 4;
            } else {
                offsetsB[0] = 0;
                offsetsB[1] = 2;
                offsetsB[2] = 3;
                offsetsB[3] = 4;
            }
            actionFlags[0] = 100;
            // The command buttons are built and the member's name view laid out.
            setupCommands(true, false);
            setMessageText(0);
            APP.getMessageWindow().panel.hide();
        } else if (actionFlags[0] == 100) {
            updateSelection();
            APP.getMessageWindow().panel.hide();
            int found = -1;
            // found is the last earlier member who can act; without one, cancel is ignored.
            for (int idx = 0; idx < actorIndex; idx++) {
                if (APP.getParty().joined[idx] && APP.getParty().hp[idx] > 0 && charged[idx] == 0) {
                    found = idx;
                }
            }
            setMessageText(1);
            if (found != -1 && (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed())) {
                result = -2;
                setCommandPanel(false);
                setupCommands(false, false);
                setLabel(actorIndex, 0, "", false);
                setLabel(actorIndex, 2, "", false);
                setMessageText(2);
            } else if (selectedIndex != -1) {
                // The confirmed button picks the menu. After updateSelection's swap, button 1
                // (items) arrives as 4 and button 4 (run) as 1.
                pendingCommand = selectedIndex;
                selectedIndex = -1;
                if (ctrlView != null) {
                    ctrlView.setHandled(true);
                }
                if (pendingCommand == 0) {
                    actionFlags[0] = 200;
                    actionFlags[1] = 0;
                    commandView.hide();
                } else if (pendingCommand == 1) {
                    actionFlags[0] = 300;
                    actionFlags[1] = 0;
                    setMessageText(2);
                } else if (pendingCommand == 3) {
                    actionFlags[0] = 400;
                    actionFlags[1] = 0;
                    setMessageText(2);
                } else if (pendingCommand == 2) {
                    actionFlags[0] = 500;
                    actionFlags[1] = 0;
                    setLabel(actorIndex, 0, "\u3058\u3085\u3082\u3093", true);
                    commandViews[0].setTitle("\u3058\u3085\u3082\u3093");
                } else if (pendingCommand == 4) {
                    actionFlags[0] = 600;
                    actionFlags[1] = 0;
                    setLabel(actorIndex, 0, "\u3069\u3046\u3050", true);
                    acted3[1] = false;
                }
            }
        } else if (actionFlags[0] == 200) {
            updateSelection();
            if (actionFlags[1] == 0) {
                // availableSlots lists the groups with living monsters in group order, with -1
                // after the last.
                for (int idx = 0; idx < 3; idx++) {
                    this.availableSlots[idx] = -1;
                }
                int count = 0;
                int scan = 0;
                while (scan < 3) {
                    int next;
                    if (slotUnits[scan] >= 0 && countInRow(scan) > 0) {
                        int[] iArr = this.availableSlots;
                        next = count + 1;
                        iArr[count] = scan;
                    } else {
                        next = count;
                    }
                    scan++;
                    count = next;
                }
                // Several groups show the group list; a single group is targeted at once, with its
                // number plus 3 in the target bits. Example: only group 1 alive gives 4 * 4096 + 1
                // = 16385.
                if (count > 1) {
                    acted3[0] = false;
                    defending[0] = true;
                    acted3[1] = true;
                    defending[1] = true;
                    actionFlags[1] = 100;
                    clearCountLabels();
                    showHitCounts();
                    selectedIndex = -1;
                    setLabel(actorIndex, 0, "\u3053\u3046\u3052\u304d", true);
                    commandViews[0].show();
                    commandViews[0].setTitle("\u3053\u3046\u3052\u304d");
                } else {
                    result = toKindBits(this.availableSlots[0] + 3) + 1;
                    // As the list's branch does: the command's tap, read again above from the panel hidden
                    // at step 100, is no choice for the next round's step 100.
                    selectedIndex = -1;
                    setCommandPanel(false);
                    setupCommands(false, false);
                    setLabel(actorIndex, 0, "\u3053\u3046\u3052\u304d", true);
                    int last = 0;
                    for (int idx = 0; idx < 3; idx++) {
                        if (slotUnits[idx] >= 0 && countInRow(idx) > 0) {
                            last = idx;
                        }
                    }
                    // The label shows the name of the last group with living monsters.
                    currentMessage = APP.getTexts().monsterTexts[slotUnits[last]].name;
                    setLabel(actorIndex, 2, currentMessage, true);
                }
            } else if (actionFlags[1] == 100) {
                // Cancel rebuilds the main command menu.
                if (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed()) {
                    acted3[0] = true;
                    defending[0] = true;
                    actionFlags[0] = 100;
                    setCommandPanel(false);
                    setupCommands(false, false);
                    setupCommands(true, false);
                    commandView.show();
                    setLabel(actorIndex, 0, "", false);
                } else if (selectedIndex != -1) {
                    // The list position maps back to a group through availableSlots, and the group
                    // plus 3 goes into the target bits.
                    int slot = this.availableSlots[selectedIndex] + 3;
                    selectedIndex = -1;
                    result = toKindBits(slot) + 1;
                    setupCommands(false, false);
                    setCommandPanel(false);
                    commandView.hide();
                    setLabel(actorIndex, 2, currentMessage, true);
                }
            }
        } else if (actionFlags[0] == 300) {
            // Run needs no target; keepButtons true leaves the buttons allocated.
            result = 6;
            setupCommands(false, true);
            setCommandPanel(false);
        } else if (actionFlags[0] == 400) {
            result = 5;
            setupCommands(false, false);
            setCommandPanel(false);
            setLabel(actorIndex, 0, "\u307c\u3046\u304e\u3087", true);
        } else if (actionFlags[0] == 500) {
            updateSelection();
            if (actionFlags[1] == 0) {
                for (; tIndex < animFrameCounts.length; tIndex++) {
                    animFrameCounts[tIndex] = -1;
                }
                // Usable spells are collected into animFrameCounts before the list is built.
                Window.collectUsableEntries(actorIndex, animFrameCounts, 2, game);
                acted3[1] = true;
                defending[1] = true;
                actionFlags[1] = 100;
                layoutMenu(1);
                buildEnemyList();
            } else if (actionFlags[1] == 100) {
                if (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed()) {
                    setLabel(actorIndex, 0, "", false);
                    setLabel(actorIndex, 2, "", false);
                    actionFlags[1] = 900;
                    showSpellInfo(false);
                } else if (selectedIndex != -1) {
                    // selectedIndex here is a learn-table entry.
                    actionCodes[0] = GameData.spellLists[actorIndex][selectedIndex].spellId;
                    int attr = GameData.spellInfo[actionCodes[0]].flags;
                    selectedIndex = -1;
                    setTargetButtonsHidden(true);
                    setLabel(actorIndex, 2, currentMessage, true);
                    commandViews[1].setTitle(currentMessage);
                    // Spell aimed at an enemy group
                    if ((attr & 528) == 528) {
                        for (int idx2 = 0; idx2 < 3; idx2++) {
                            this.availableSlots[idx2] = -1;
                        }
                        int count2 = 0;
                        int scan2 = 0;
                        while (scan2 < 3) {
                            int next2;
                            if (slotUnits[scan2] >= 0 && countInRow(scan2) > 0) {
                                int[] iArr2 = this.availableSlots;
                                next2 = count2 + 1;
                                iArr2[count2] = scan2;
                            } else {
                                next2 = count2;
                            }
                            scan2++;
                            count2 = next2;
                        }
                        // With one group left, it is used directly.
                        if (count2 > 1) {
                            acted3[1] = false;
                            defending[1] = true;
                            acted3[2] = true;
                            defending[2] = true;
                            actionFlags[1] = 200;
                            layoutMenu(0);
                            clearCountLabels();
                            showHitCounts();
                            showSpellInfo(false);
                            commandViews[0].show();
                            commandViews[1].show();
                            setMessageText(1);
                        } else {
                            actionCodes[1] = this.availableSlots[0] + 3;
                            actionFlags[1] = 400;
                        }
                    // Spell aimed at a party member
                    } else if ((attr & 1056) == 1056) {
                        acted3[1] = false;
                        defending[1] = true;
                        acted3[3] = true;
                        defending[3] = true;
                        clearCountLabels();
                        buildPartyStatus();
                        actionFlags[1] = 300;
                        for (int idx3 = 0; idx3 < buttons.length; idx3++) {
                            if (buttons[idx3] != null) {
                                buttons[idx3].setHidden(false);
                            }
                        }
                    } else {
                        actionCodes[1] = 0;
                        actionFlags[1] = 400;
                    }
                    commandView.hide();
                }
            } else if (actionFlags[1] == 200) {
                if (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed()) {
                    acted3[1] = true;
                    defending[1] = true;
                    actionFlags[1] = 100;
                    clearCountLabels();
                    layoutMenu(1);
                    showSpellInfo(false);
                    buildEnemyList();
                    setMessageText(2);
                } else if (selectedIndex != -1) {
                    actionCodes[1] = this.availableSlots[selectedIndex] + 3;
                    actionFlags[1] = 400;
                    showSpellInfo(false);
                }
            } else if (actionFlags[1] == 300) {
                if (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed()) {
                    acted3[1] = true;
                    defending[1] = true;
                    layoutMenu(1);
                    showSpellInfo(false);
                    clearCountLabels();
                    buildEnemyList();
                    actionFlags[1] = 100;
                } else if (selectedIndex != -1) {
                    actionCodes[1] = frameIndexes[selectedIndex];
                    selectedIndex = -1;
                    actionFlags[1] = 400;
                }
            } else if (actionFlags[1] == 400) {
                // MP is checked only once the target is known; too little MP shows a message and
                // returns to the main menu through steps 500 and 900.
                if (APP.getParty().mp[actorIndex] < APP.getParty().spellCost(actorIndex, actionCodes[0])) {
                    message.showText(APP.getTexts().messages[0][82]);
                    acted3[1] = false;
                    defending[1] = true;
                    actionFlags[1] = 500;
                    for (int idx4 = 0; idx4 < menuButtons.length; idx4++) {
                        if (menuButtons[idx4] != null) {
                            menuButtons[idx4].setHidden(true);
                            menuButtons[idx4].setActive(false);
                        }
                    }
                    ctrlView.setHidden(true);
                    arrowImageView.getContent().setFrame(APP.getMainView().screen.getWidth() / 2, 0.0f, APP.getMainView().screen.getWidth() / 2, APP.getMainView().screen.getHeight());
                    APP.getMessageWindow().panel.open();
                    APP.redraw();
                } else {
                    // Example: spell 11 on member 2 gives 11 + 256 + 2 * 4096 = 8459.
                    result = actionCodes[0] + 256 + toKindBits(actionCodes[1]);
                    showSpellInfo(false);
                    setupCommands(false, false);
                    setCommandPanel(false);
                }
            } else if (actionFlags[1] == 500) {
                if (!message.active) {
                    acted3[1] = false;
                    defending[1] = true;
                    actionFlags[1] = 900;
                    setLabel(actorIndex, 0, "", false);
                    setLabel(actorIndex, 2, "", false);
                    setMessageText(2);
                    showSpellInfo(false);
                    setupCommands(false, false);
                }
            } else if (actionFlags[1] == 900 && !message.active) {
                needsRefresh = true;
                acted3[0] = true;
                defending[0] = true;
                layoutMenu(0);
                actionFlags[0] = 100;
                setCommandPanel(false);
                setupCommands(false, false);
                setupCommands(true, false);
            }
        } else if (actionFlags[0] == 600) {
            if (acted3[1]) {
                updateSelection();
            }
            if (actionFlags[1] == 0) {
                for (int idx = 0; idx < animFrameCounts.length; idx++) {
                    animFrameCounts[idx] = -1;
                }
                // No usable item: a message, then back to the main menu through step 900.
                if (Window.collectItemsOfType(actorIndex, animFrameCounts, 0, game) == 0) {
                    message.setBufferInt(0, APP.getParty().nameIds[actorIndex]);
                    message.showText(APP.getTexts().messages[0][56]);
                    acted3[0] = false;
                    defending[0] = true;
                    actionFlags[1] = 900;
                    setMessageText(2);
                    commandView.hide();
                    scrollView.hide();
                    setupCommands(false, false);
                    setLabel(actorIndex, 0, "", false);
                } else {
                    acted3[1] = true;
                    defending[1] = true;
                    actionFlags[1] = 100;
                    layoutMenu(1);
                    buildCommandList();
                }
            } else if (actionFlags[1] == 100) {
                if (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed()) {
                    actionFlags[1] = 900;
                    setLabel(actorIndex, 0, "", false);
                    setLabel(actorIndex, 2, "", false);
                } else if (selectedIndex != -1) {
                    // actionCodes[0] holds the list slot; the groups with living monsters are
                    // gathered now for the targeting step.
                    actionCodes[0] = selectedIndex;
                    selectedIndex = -1;
                    commandView.hide();
                    scrollView.scrollTo(0, 0.0f);
                    for (int idx5 = 0; idx5 < 3; idx5++) {
                        this.availableSlots[idx5] = -1;
                    }
                    int count3 = 0;
                    int scan3 = 0;
                    while (scan3 < 3) {
                        int next3;
                        if (slotUnits[scan3] >= 0 && countInRow(scan3) > 0) {
                            int[] iArr3 = this.availableSlots;
                            next3 = count3 + 1;
                            iArr3[count3] = scan3;
                        } else {
                            next3 = count3;
                        }
                        scan3++;
                        count3 = next3;
                    }
                    // Items without flag 1, or ones the member cannot equip, go straight to use;
                    // others first ask use or equip.
                    if ((GameData.itemInfo[animFrameCounts[actionCodes[0]] & 255].flags & 1) == 0 || !APP.getParty().canEquip(actorIndex, animFrameCounts[actionCodes[0]] & 255)) {
                        actionCodes[1] = 0;
                        actionFlags[1] = 300;
                    } else {
                        actionCodes[1] = 1;
                        acted3[1] = false;
                        defending[1] = true;
                        acted3[4] = true;
                        defending[4] = true;
                        actionFlags[1] = 200;
                        clearCountLabels();
                        refreshNameLabel(false);
                        layoutMenu(0);
                        showCommandLabels();
                        setMessageText(1);
                        commandViews[0].setTitle(APP.getTexts().itemTexts[animFrameCounts[actionCodes[0]] & 255].name);
                        commandViews[0].show();
                    }
                }
            } else if (actionFlags[1] == 200) {
                updateSelection();
                if (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed()) {
                    acted3[1] = true;
                    defending[1] = true;
                    actionFlags[1] = 100;
                    clearCountLabels();
                    layoutMenu(1);
                    refreshNameLabel(false);
                    buildCommandList();
                    commandView.hide();
                } else if (selectedIndex != -1) {
                    // 0 is use. The other button equips unless equipBlocked refuses, with text 78
                    // or 77 depending on the item's flag 32.
                    if (selectedIndex == 0) {
                        actionFlags[1] = 300;
                    } else {
                        if (APP.getParty().equipBlocked(actorIndex, 1) != 0) {
                            message.showText(APP.getTexts().messages[0][79]);
                            message.panel.open();
                            APP.redraw();
                        } else {
                            int itemIndex = APP.getParty().items[actorIndex][actionCodes[0]] & 255;
                            if ((GameData.itemInfo[itemIndex].flags & 32) != 0) {
                                message.showText(APP.getTexts().messages[0][78]);
                                message.panel.open();
                                APP.redraw();
                            } else {
                                message.showText(APP.getTexts().messages[0][77]);
                                message.panel.open();
                                APP.redraw();
                            }
                            APP.getParty().equip(actorIndex, actionCodes[0]);
                            message.setBufferText(0, getUnitName(actorIndex));
                            message.setBufferText(2, APP.getTexts().itemTexts[itemIndex].name);
                        }
                        actionFlags[1] = 900;
                        for (int idx6 = 0; idx6 < 40; idx6++) {
                            if (menuButtons[idx6] != null) {
                                menuButtons[idx6].setHidden(true);
                                menuButtons[idx6].setActive(false);
                            }
                        }
                        scrollView.setHidden(true);
                        setCommandPanel(false);
                    }
                }
            } else if (actionFlags[1] == 300) {
                int attr2 = GameData.itemInfo[animFrameCounts[actionCodes[0]] & 255].flags;
                // Flag 0x2000 aims at a monster group, chosen from a list only when a second group
                // is alive (availableSlots[1] set). The step that cancel returns to depends on
                // whether the use/equip choice was shown.
                if ((attr2 & 8192) == 8192) {
                    if (this.availableSlots[1] != -1) {
                        if (actionCodes[1] == 0) {
                            acted3[1] = false;
                            defending[1] = true;
                            acted3[2] = true;
                            defending[2] = true;
                        } else {
                            acted3[4] = false;
                            defending[4] = true;
                            acted3[2] = true;
                            defending[2] = true;
                        }
                        actionFlags[1] = 400;
                        clearCountLabels();
                        refreshNameLabel(false);
                        showHitCounts();
                        setLabel(actorIndex, 0, "\u3069\u3046\u3050", true);
                        setLabel(actorIndex, 1, APP.getTexts().itemTexts[animFrameCounts[actionCodes[0]] & 255].subtitle, true);
                        setMessageText(1);
                        commandViews[0].setTitle(APP.getTexts().itemTexts[animFrameCounts[actionCodes[0]] & 255].name);
                        commandViews[0].show();
                    } else {
                        // Example: slot 3 on group 2 (target bits 5): 3 + 1024 + 5 * 4096 = 21507.
                        result = actionCodes[0] + 1024 + toKindBits(this.availableSlots[0] + 3);
                        setupCommands(false, false);
                        refreshNameLabel(false);
                        setCommandPanel(false);
                    }
                } else if ((attr2 & 16384) == 16384) {
                    // Flag 0x4000 aims at a party member, picked at once when only one is alive.
                    if (APP.getParty().aliveCount() == 1) {
                        result = actionCodes[0] + 1024 + toKindBits(frameIndexes[0]);
                        setupCommands(false, false);
                        refreshNameLabel(false);
                        setCommandPanel(false);
                    } else {
                        if (actionCodes[1] == 0) {
                            acted3[1] = false;
                            defending[1] = true;
                            acted3[3] = true;
                            defending[3] = true;
                        } else {
                            acted3[4] = false;
                            defending[4] = true;
                            acted3[2] = true;
                            defending[2] = true;
                        }
                        actionFlags[1] = 500;
                        clearCountLabels();
                        refreshNameLabel(false);
                        buildPartyStatus();
                    }
                } else {
                    // Other items take no target.
                    result = actionCodes[0] + 1024;
                    setupCommands(false, false);
                    refreshNameLabel(false);
                    setCommandPanel(false);
                }
            } else if (actionFlags[1] == 400) {
                updateSelection();
                if (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed()) {
                    acted3[1] = true;
                    defending[1] = true;
                    actionFlags[1] = 100;
                    clearCountLabels();
                    buildCommandList();
                    setLabel(actorIndex, 0, "\u3069\u3046\u3050", true);
                    setLabel(actorIndex, 2, "", false);
                } else if (selectedIndex != -1) {
                    int slot = this.availableSlots[selectedIndex] + 3;
                    selectedIndex = -1;
                    result = actionCodes[0] + 1024 + toKindBits(slot);
                    setupCommands(false, false);
                    refreshNameLabel(false);
                    setCommandPanel(false);
                }
            } else if (actionFlags[1] == 500) {
                updateSelection();
                if (ctrlView == null) {
                    setCommandPanel(true);
                }
                if (ctrlView.getCancelButton().isPressed() || game.input.isBackPressed()) {
                    if (actionCodes[1] == 0) {
                        acted3[1] = true;
                        defending[1] = true;
                        actionFlags[1] = 100;
                        clearCountLabels();
                        buildCommandList();
                    } else {
                        acted3[1] = false;
                        defending[1] = true;
                        acted3[4] = true;
                        defending[4] = true;
                        actionFlags[1] = 200;
                    }
                } else if (selectedIndex != -1) {
                    // The row maps back to a member through frameIndexes.
                    int frame = frameIndexes[selectedIndex];
                    result = actionCodes[0] + 1024 + toKindBits(frame);
                    showSpellInfo(false);
                    setCommandPanel(false);
                    setupCommands(false, false);
                }
            } else if (actionFlags[1] == 900 && !message.active) {
                // Step 900 returns to the main menu once the message is gone.
                setLabel(actorIndex, 0, "", false);
                setLabel(actorIndex, 2, "", false);
                needsRefresh = true;
                acted3[0] = true;
                defending[0] = true;
                actionFlags[0] = 100;
                refreshNameLabel(false);
                setupCommands(false, false);
                setupCommands(true, false);
            }
        }
        return result;
    }

    public String getUnitName(int index) {
        // A monster whose group's kinds count is 1 shows its plain name; otherwise the letter at
        // enemyAttack % 26 is appended. Example: enemyAttack 27 gives the second letter.
        String name;
        if (index < 3) {
            name = APP.getParty().names[index];
        } else if (kinds[cardSlots[index - 3]] == 1) {
            name = APP.getTexts().monsterTexts[slotUnits[cardSlots[index - 3]]].name;
        } else {
            enemyNames[index - 3] = APP.getTexts().monsterTexts[slotUnits[cardSlots[index - 3]]].name;
            enemyNames[index - 3] = enemyNames[index - 3] + fullWidthLetters[enemyAttack[index - 3] % 26];
            name = enemyNames[index - 3];
        }
        return name;
    }

    public void refreshNameLabel(boolean show) {
        // The item description bar above scrollView is rebuilt: any old one is removed, and show
        // true adds a new one for the hovered item.
        if (infoBar != null) {
            SLFunc.removeView(infoBar);
            infoBar = null;
        }
        if (show) {
            int unit = APP.getParty().items[actorIndex][hoveredIndex] & 255;
            CCtrlView view = new CCtrlView();
            // The three description lines are joined without separators.
            String text0 = "" + APP.getTexts().itemTexts[unit].descriptionLines[0];
            String text1 = "" + text0;
            String text2 = text1 + APP.getTexts().itemTexts[unit].descriptionLines[1];
            String text3 = "" + text2;
            String text4 = text3 + APP.getTexts().itemTexts[unit].descriptionLines[2];
            infoBar = createPanel(0.0f, (scrollView.getFrame().y - 18.0f) - 2.0f, 320.0f, 18.0f);
            view.addText(1, 5.0f, 3.0f, 0.0f, 0.0f, text4, 4);
            APP.addView(1, infoBar);
            infoBar.addChild(view);
        }
    }

    // The target index of an action code is kept in bits 12-15.
    public int getKindBits(int value) {
        // Example: 0x3001 gives 3.
        return (61440 & value) / 4096;
    }

    public void setTargetButtonsHidden(boolean hidden) {
        buttons[0].setHidden(hidden);
        buttons[1].setHidden(hidden);
    }

    public int toKindBits(int kind) {
        // Inverse of getKindBits for 0-15; a larger value would reach bits 16-19, which
        // beginEffect reads as the effect kind. Example: 5 gives 0x5000.
        return kind * 4096;
    }

/**
 * Battle runs turn actions as small state machines. Each run* method is called repeatedly,
 * advances state[0] by at most one step, and returns true once the action has finished. Enemy
 * slots are numbered from 3 upward.
 */
    // Chance thresholds out of 65536, indexed by level (capped at 3).
    private static final int[] bitFlags = {0x10000, 0xC000, 0x8000, 0x4000};
    // Target slot; enemies start at slot 3, so enemy arrays are indexed with targetIndex - 3.
    public int row;
    public int[] slotParams;
    /**
     * Damage or special code the running action applies in its apply step.
     */
    public int damage;
    /**
     * Effect code the running party action passes to beginEffect.
     */
    public int effectCode;

    public void setConfirmWindow(boolean isVisible) {
        // true builds the confirm button at slot 9, centred and 1.5 buttons tall, shows the cancel
        // panel and locks commandView. false clears every menu button, hides the cancel panel,
        // unlocks commandView and releases it.
        if (isVisible) {
            float msgHeight = (float) ((APP.layout().buttonHeight * 1.5f));
            createControl(9);
            menuButtons[9].setup(2, (float) ((160.0f - (APP.layout().buttonWidth / 2f))), (float) (((APP.layout().screenHeight / 2f) - (msgHeight / 2f))), (float) (APP.layout().buttonWidth), (float) (msgHeight), "\u3053\u308c\u3067\u305f\u305f\u304b\u3046!", 1);
            resetControl(9);
            buttonVisible[9] = true;
            scrollView.addControl(menuButtons[9]);
            APP.setLayer(0, scrollView);
            scrollView.scrollTo(1, 0f, 0);
            scrollView.setFocus(0);
            setCommandPanel(true);
            commandView.lock();
        } else {
            clearCountLabels();
            setCommandPanel(false);
            commandView.unlock();
            setupCommands(false, true);
        }
    }

    public boolean runMonsterAttack() {
        // Runs a member's physical attack: the target bits hold a group number plus 3. Returns
        // true only at step 999.
        switch (state[0]) {
            case 0: {
                damage = 0;
                messages[0] = null;
                messages[1] = null;
                effectCode = 0;
                state[0] = 10;
                break;
            }

            case 10: {
                if (message.busy) {
                    break;
                }

                // The group comes from the target bits, clamped to 0..3.
                row = getKindBits(abilities[actorIndex]) - 3;
                if (row < 0) {
                    row = 0;
                }
                if (row >= 3) {
                    row = 3;
                }

                // Prefer the healthiest enemy in the row that this hit would finish off.
                int target = -1;
                int targetHp = 0;
                for (int enemy = 0; enemy < 7; enemy++) {
                    if (active2[enemy] != 0 && hp[enemy] > 0 && row == cardSlots[enemy]) {
                        // damage here is a trial calcDamage roll for each monster; the hit itself
                        // is rolled again below.
                        damage = calcDamage(actorIndex, enemy + 3, 0);
                        if (hp[enemy] - damage <= 0 && hp[enemy] > targetHp) {
                            target = enemy;
                            targetHp = hp[enemy];
                        }
                    }
                }

                // Otherwise the weakest enemy in the row.
                if (target == -1) {
                    int lowestHp = 99999;
                    for (int enemy = 0; enemy < 7; enemy++) {
                        if (active2[enemy] != 0 && hp[enemy] > 0 && row == cardSlots[enemy] && hp[enemy] < lowestHp) {
                            target = enemy;
                            lowestHp = hp[enemy];
                        }
                    }
                }

                // Otherwise any living enemy at random.
                if (target == -1) {
                    // Random index among all living monsters. Example: three alive and a roll of 7
                    // give 7 % 3 = 1, the second.
                    int random = game.nextRandom() % countInRow(-1);
                    for (int enemy = 0; enemy < 7; enemy++) {
                        if (active2[enemy] != 0 && hp[enemy] > 0) {
                            if (random == 0) {
                                target = enemy;
                            }
                            random--;
                        }
                    }
                }

                // Weapon command 14 hits twice and keeps its first target for the second hit while
                // that monster lives.
                if (APP.party().getCommand(actorIndex, 0) == 14 && actionStep > 0 && active2[targetIndex - 3] != 0 && hp[targetIndex - 3] > 0) {
                    target = targetIndex - 3;
                }

                targetIndex = target + 3;
                message.setBufferText(1, getUnitName(targetIndex));
                // Weapon animation: command id + 0x40000 + target bits.
                effectCode = APP.party().getCommand(actorIndex, 0) + 262144 + toKindBits(targetIndex);
                damage = -1;
                // Under 2048 is the heavy hit; otherwise chooseMonsterAction may turn the hit into
                // a dodge (1) or a stumble (2), which deal nothing.
                if (game.nextRandom() < 2048) {
                    messages[0] = APP.text().battleLines[0][14];
                    damage = calcDamage(actorIndex, targetIndex, 1);
                    messages[1] = APP.text().battleLines[0][0];
                } else {
                    messages[0] = APP.text().battleLines[0][10];
                    int monsterAction = chooseMonsterAction();
                    if (monsterAction == 1) {
                        messages[1] = APP.text().battleLines[0][70];
                    } else if (monsterAction == 2) {
                        messages[1] = APP.text().battleLines[0][11];
                    } else {
                        damage = calcDamage(actorIndex, targetIndex, 0);
                        messages[1] = APP.text().battleLines[0][0];
                    }
                }

                message.setBufferNumber(3, damage);
                // A zero hit gets its own message.
                if (damage == 0) {
                    messages[1] = APP.text().battleLines[0][69];
                }

                state[0] = 100;
                break;
            }

            case 100:
                if (messages[0] != null) {
                    message.show(messages[0]);
                }
                state[0] = 110;
                break;

            case 110:
                if (message.busy) {
                    break;
                }
                // The weapon animation plays first, then a 12-frame blink on a hit.
                beginEffect(effectCode);
                state[0] = 120;
                break;

            case 120:
                if (busyTimer != 0) {
                    break;
                }
                if (damage > 0) {
                    game.sound.play(39, 5);
                    beginEffect(0x20000 + toKindBits(targetIndex));
                }
                state[0] = 130;
                break;

            case 130:
                if (busyTimer != 0) {
                    break;
                }
                if (messages[1] != null) {
                    message.showNext(messages[1], true);
                }
                state[0] = 700;
                break;

            case 700:
                if (message.busy) {
                    break;
                }
                // Hp is clamped at 0. A defeated enemy is dropped from enemyPresent, announced, and the
                // view is flagged for refresh.
                hp[targetIndex - 3] = hp[targetIndex - 3] - Math.max(damage, 0);
                if (hp[targetIndex - 3] <= 0) {
                    hp[targetIndex - 3] = 0;
                    enemyPresent[targetIndex - 3] = false;
                    message.show(APP.text().battleLines[0][4]);
                    needsRefresh = true;
                    recordDefeat(targetIndex);
                }
                state[0] = 800;
                break;

            case 800:
                if (message.busy) {
                    break;
                }
                actionStep++;
                // Ends when no monster is left, or after the first hit unless command 14 still has
                // its second.
                if (countInRow(-1) == 0) {
                    state[0] = 999;
                } else if (APP.party().getCommand(actorIndex, 0) == 14 && actionStep < 2) {
                    state[0] = 10;
                } else {
                    state[0] = 999;
                }
                break;

            case 999:
                return true;
        }

        return false;
    }

    // Counts living enemies in the given row; -1 counts all rows.
    public int countInRow(int targetRow) {
        int count = 0;
        for (int enemy = 0; enemy < 7; enemy++) {
            if (active2[enemy] != 0 && hp[enemy] > 0 && (targetRow == cardSlots[enemy] || targetRow == -1)) {
                count++;
            }
        }
        return count;
    }

    public void setCtrlVisible(boolean isHidden) {
        // The parameter hides: true disables and hides the cancel panel and shows arrow frame 1.
        ctrlView.setEnabled(!isHidden);
        ctrlView.setHidden(isHidden);
        arrowImageView.getSprite().setFrame(isHidden ? 1 : 0);
    }

    public boolean runEncounterStart() {
        // Runs a member's escape: the attempt message, then canEscape with the number of failed
        // attempts so far. Success sets actionDone, which ends the battle in update; failure
        // counts one more attempt, which raises later chances.
        boolean done = false;
        if (state[0] == 0) {
            if (APP.party().memberCount() <= 1) {
                message.show(APP.text().battleLines[0][39]);
            } else {
                message.show(APP.text().battleLines[0][40]);
            }
            if (canEscape(countdownFrames)) {
                state[0] = 100;
            } else {
                state[0] = 200;
            }
        } else if (state[0] == 100 && !message.busy) {
            message.showNext("[wait:1000]", true);
            state[0] = 110;
        } else if (state[0] == 110 && !message.busy) {
            actionDone = true;
            done = true;
        } else if (state[0] == 200 && !message.busy) {
            message.showNext(APP.text().battleLines[0][41], true);
            state[0] = 210;
        } else if (state[0] == 210 && !message.busy) {
            actionDone = false;
            countdownFrames++;
            done = true;
        }
        return done;
    }

    /**
     * Shows the defend line, then marks the actor in guarding once the message has finished.
     */
    public boolean runDefend() {
        boolean done = false;
        if (state[0] == 0) {
            message.show(APP.text().battleLines[0][16]);
            state[0] = 10;
        } else if (state[0] == 10 && !message.busy) {
            // guarding halves physical, breath and spell damage to the member until the round
            // ends.
            guarding[actorIndex] = true;
            done = true;
        }
        return done;
    }

    public boolean rollChance(int i) {
        // Counts above 3 share the last threshold.
        if (i > 3) {
            i = 3;
        }
        return game.nextRandom() < bitFlags[i];
    }

    public boolean runSkillAction() {
        // Runs a member's item use: step 0 gathers targets, steps 100-800 run once per target, and
        // it returns true at 999 once the message is done.
        boolean done = false;
        if (state[0] == 0) {
            int slot = abilities[actorIndex] & 255;
            // The item id is the low byte of the slot the command names.
            actionCodes[4] = APP.party().itemSlots[actorIndex][slot] & 255;
            for (int i2 = 0; i2 < 10; i2++) {
                targets[i2] = -1;
            }
            // Flag 0x2000 aims at one monster group, or at a random other live group when the
            // chosen one is empty.
            if ((GameData.itemData[actionCodes[4]].flags & 0x2000) == 8192) {
                // Targets one row of enemies.
                row = getKindBits(abilities[actorIndex]) - 3;
                if (row < 0) {
                    row = 0;
                }
                if (row >= 3) {
                    row = 3;
                }
                if (countInRow(row) == 0) {
                    int rowCount = 0;
                    for (int r = 0; r < 3; r++) {
                        if (countInRow(r) != 0) {
                            rowCount++;
                        }
                    }
                    // Example: groups 0 and 2 alive and a roll of 5 give 5 % 2 = 1, group 2.
                    int pick = game.nextRandom() % rowCount;
                    for (int r = 0; r < 3; r++) {
                        if (countInRow(r) != 0) {
                            if (pick == 0) {
                                row = r;
                            }
                            pick--;
                        }
                    }
                }
                if (actionCodes[4] == 38) {
                    // A single random enemy of the row.
                    int pick = game.nextRandom() % countInRow(row);
                    for (int enemy = 0; enemy < 7; enemy++) {
                        if (active2[enemy] != 0 && hp[enemy] > 0 && cardSlots[enemy] == row) {
                            if (pick == 0) {
                                targets[0] = enemy + 3;
                            }
                            pick--;
                        }
                    }
                } else {
                    int count = 0;
                    for (int enemy = 0; enemy < 7; enemy++) {
                        if (active2[enemy] != 0 && hp[enemy] > 0 && cardSlots[enemy] == row) {
                            targets[count] = enemy + 3;
                            count++;
                        }
                    }
                }
            } else if ((GameData.itemData[actionCodes[4]].flags & 0x1000) == 4096) {
                // Targets every enemy, row by row.
                int count = 0;
                // Flag 0x1000 aims at every living monster, group 0 first.
                for (int r = 0; r < 3; r++) {
                    for (int enemy = 0; enemy < 7; enemy++) {
                        if (active2[enemy] != 0 && hp[enemy] > 0 && cardSlots[enemy] == r) {
                            targets[count] = enemy + 3;
                            count++;
                        }
                    }
                }
            } else if ((GameData.itemData[actionCodes[4]].flags & 0x4000) == 16384) {
                // Flag 0x4000 aims at the unit in the target bits; otherwise the user is the
                // target.
                int target = getKindBits(abilities[actorIndex]);
                targets[0] = target;
            } else {
                targets[0] = actorIndex;
            }
            actionStep = 0;
            state[0] = 100;
            done = false;
        } else if (state[0] == 100 && !message.busy) {
            message.keepText = false;
            damage = 0;
            // The default texts are buffer tags that phrases 19 and 57 fill unless the item sets
            // others.
            messages[0] = "[buf:15][key]";
            messages[1] = "[buf:14][key]";
            actionCodes[0] = 19;
            actionCodes[2] = -1;
            actionCodes[1] = 57;
            effectCode = 0;
            effectId = -1;
            soundWait = true;
            targetIndex = targets[actionStep];
            message.setBufferText(1, getUnitName(targetIndex));
            message.setBufferText(2, APP.text().items[actionCodes[4]].name);
            int slot = abilities[actorIndex] & 255;
            switch (actionCodes[4]) {
                case 4:
                    actionCodes[0] = 22;
                    actionCodes[2] = 66;
                    // 10-17, halved on a monster with asleep set, and lost unless a 0-99 roll is
                    // under resist[0].
                    damage = (game.nextRandom() % 8) + 10;
                    if (asleep[targetIndex - 3]) {
                        damage /= 2;
                    }
                    if (game.nextRandom() % 100 >= monsterTables[targetIndex - 3].resist[0]) {
                        damage = 0;
                    }
                    if (damage != 0) {
                        effectCode = 131072 + toKindBits(targetIndex);
                        effectId = 39;
                        message.setBufferNumber(3, damage);
                        messages[1] = APP.text().effectLines[2];
                        break;
                    }
                    messages[1] = APP.text().effectLines[3];
                    soundWait = false;
                    break;
                case 7:
                    actionCodes[0] = 22;
                    actionCodes[2] = 67;
                    damage = (game.nextRandom() % 25) + 12;
                    if (asleep[targetIndex - 3]) {
                        damage /= 2;
                    }
                    if (game.nextRandom() % 100 >= monsterTables[targetIndex - 3].resist[0]) {
                        damage = 0;
                    }
                    if (damage != 0) {
                        effectCode = 131072 + toKindBits(targetIndex);
                        effectId = 39;
                        message.setBufferNumber(3, damage);
                        messages[1] = APP.text().effectLines[2];
                        break;
                    }
                    messages[1] = APP.text().effectLines[3];
                    break;
                case 13:
                    actionCodes[0] = 28;
                    actionCodes[2] = 68;
                    // Lands when the roll is under resist[4], confusing the monster.
                    if (game.nextRandom() % 100 < monsterTables[targetIndex - 3].resist[4]) {
                        effectCode = 262664 + toKindBits(targetIndex);
                        effectId = 59;
                        soundWait = false;
                        confused[targetIndex - 3] = true;
                        messages[1] = APP.text().effectLines[15];
                        break;
                    }
                    messages[1] = APP.text().effectLines[3];
                    break;
                case 15:
                    actionCodes[0] = 22;
                    actionCodes[2] = 69;
                    damage = (game.nextRandom() % 25) + 12;
                    if (asleep[targetIndex - 3]) {
                        damage /= 2;
                    }
                    if (game.nextRandom() % 100 >= monsterTables[targetIndex - 3].resist[0]) {
                        damage = 0;
                    }
                    if (damage != 0) {
                        effectCode = 131072 + toKindBits(targetIndex);
                        effectId = 39;
                        message.setBufferNumber(3, damage);
                        messages[1] = APP.text().effectLines[2];
                        break;
                    }
                    messages[1] = APP.text().effectLines[3];
                    soundWait = false;
                    break;
                case 30: {
                    actionCodes[0] = 28;
                    // Heals 85-100; the full-HP message is used when the result reaches max HP.
                    int healAmount = (game.nextRandom() % 16) + 85;
                    APP.party().heal(targetIndex, healAmount);
                    effectId = 52;
                    message.setBufferNumber(3, APP.party().hp[targetIndex]);
                    if (APP.party().hp[targetIndex] == APP.party().maxHp[targetIndex]) {
                        messages[1] = APP.text().effectLines[30];
                        break;
                    }
                    messages[1] = APP.text().effectLines[18];
                    break;
                }
                case 36:
                    actionCodes[0] = 20;
                    if (Window.useTile(actorIndex, targetIndex, slot, message, game) >= 0) {
                        effectId = 52;
                        if (APP.party().hp[targetIndex] != APP.party().maxHp[targetIndex]) {
                            messages[1] = APP.text().effectLines[18];
                            break;
                        }
                        messages[1] = APP.text().effectLines[30];
                        break;
                    }
                    actionCodes[1] = 57;
                    break;
                case 37:
                    actionCodes[0] = 20;
                    if (Window.useTile(actorIndex, targetIndex, slot, message, game) > 0) {
                        effectId = 52;
                        actionCodes[1] = 59;
                        break;
                    }
                    actionCodes[1] = 57;
                    break;
                case 38: {
                    actionCodes[0] = 21;
                    // Only these monster kinds are hurt by this item.
                    int monsterId = monsterIds[targetIndex - 3];
                    // Only these types take 10-15 damage; the item is used up either way.
                    if (monsterId == 6 || monsterId == 17 || monsterId == 28 || monsterId == 31 || monsterId == 36 || monsterId == 41 || monsterId == 44 || monsterId == 54 || monsterId == 56 || monsterId == 66) {
                        damage = (game.nextRandom() % 6) + 10;
                        effectCode = 131072 + toKindBits(targetIndex);
                        effectId = 39;
                        message.setBufferNumber(3, damage);
                        messages[1] = APP.text().effectLines[2];
                    } else {
                        messages[1] = APP.text().effectLines[3];
                        soundWait = false;
                    }
                    APP.party().useItem(actorIndex, slot, true);
                    break;
                }
                case 39:
                    actionCodes[0] = 3;
                    actionCodes[1] = 52;
                    break;
                case 40:
                case 45: {
                    int result = Window.useTile(actorIndex, -1, slot, message, game);
                    if (result == 0) {
                        actionCodes[0] = 5;
                    } else if (result == 1) {
                        actionCodes[0] = 23;
                    } else if (result == 2) {
                        actionCodes[0] = 51;
                    }
                    messages[1] = null;
                    break;
                }
                case 41:
                    actionCodes[0] = 25;
                    actionCodes[1] = 60;
                    break;
                case 42: {
                    actionCodes[0] = 26;
                    int result = Window.useTile(actorIndex, -1, slot, message, game);
                    if (result == 0) {
                        actionCodes[1] = 57;
                        break;
                    } else if (result == -1) {
                        actionCodes[1] = 64;
                        break;
                    } else {
                        actionCodes[1] = 38;
                        APP.flags().set(3, APP.party().memberIds[targetIndex]);
                        break;
                    }
                }
                case 43:
                    actionCodes[0] = 25;
                    actionCodes[1] = 61;
                    break;
                case 44:
                    actionCodes[0] = 32;
                    actionCodes[1] = 57;
                    break;
                case 46:
                    actionCodes[0] = 27;
                    actionCodes[1] = 65;
                    break;
                case 47:
                case 48:
                    actionCodes[0] = 28;
                    actionCodes[1] = 57;
                    break;
                case 49:
                case 50:
                case 51:
                case 52:
                    actionCodes[0] = 20;
                    actionCodes[1] = 57;
                    break;
                case 53:
                    actionCodes[0] = 29;
                    actionCodes[1] = 41;
                    break;
                case 54:
                    actionCodes[0] = 30;
                    actionCodes[1] = 57;
                    break;
                case 55:
                    actionCodes[0] = 12;
                    if (Window.useTile(actorIndex, targetIndex, slot, message, game) != 0) {
                        actionCodes[1] = 42;
                        effectId = 52;
                        // Clears statusFlags, charged, acted and blocked2 and resets gauges to
                        // base defense.
                        APP.party().statusFlags[targetIndex] = false;
                        charged[targetIndex] = 0;
                        gauges[targetIndex] = APP.party().baseDefense[targetIndex];
                        acted[targetIndex] = false;
                        blocked2[targetIndex] = false;
                        break;
                    }
                    actionCodes[1] = 57;
                    break;
                case 56:
                case 57:
                    actionCodes[0] = 31;
                    actionCodes[1] = 62;
                    break;
                case 58:
                    actionCodes[0] = 25;
                    actionCodes[1] = 63;
                    break;
                case 59: {
                    int result = Window.useTile(actorIndex, -1, slot, message, game);
                    if (result == 2) {
                        actionCodes[0] = 23;
                        actionCodes[1] = 50;
                    } else if (result == 1) {
                        actionCodes[0] = 51;
                        messages[1] = null;
                    }
                    break;
                }
                case 60:
                    actionCodes[0] = 28;
                    actionCodes[1] = 58;
                    break;
                case 61:
                    actionCodes[0] = 20;
                    if (Window.useTile(actorIndex, targetIndex, slot, message, game) >= 0) {
                        actionCodes[1] = 45;
                        break;
                    }
                    actionCodes[1] = 57;
                    break;
                case 62:
                    actionCodes[0] = 20;
                    if (Window.useTile(actorIndex, targetIndex, slot, message, game) >= 0) {
                        actionCodes[1] = 46;
                        break;
                    }
                    actionCodes[1] = 57;
                    break;
                case 63:
                    actionCodes[0] = 20;
                    if (Window.useTile(actorIndex, targetIndex, slot, message, game) >= 0) {
                        actionCodes[1] = 47;
                        break;
                    }
                    actionCodes[1] = 57;
                    break;
                case 64:
                    actionCodes[0] = 20;
                    if (Window.useTile(actorIndex, targetIndex, slot, message, game) >= 0) {
                        actionCodes[1] = 48;
                        break;
                    }
                    actionCodes[1] = 57;
                    break;
                case 65: {
                    actionCodes[0] = 20;
                    if (Window.useTile(actorIndex, targetIndex, slot, message, game) >= 0) {
                        actionCodes[1] = 49;
                        // charged goes up by 4, capped at 255.
                        int value = charged[targetIndex] + 4;
                        if (value > 255) {
                            value = 255;
                        }
                        charged[targetIndex] = value;
                        break;
                    }
                    actionCodes[1] = 57;
                    break;
                }
                case 66:
                    actionCodes[0] = 20;
                    actionCodes[1] = 57;
                    break;
                default:
                    break;
            }
            if (actionCodes[0] >= 0) {
                message.setBufferText(15, APP.text().phrases[actionCodes[0]]);
            }
            if (actionCodes[1] >= 0) {
                message.setBufferText(14, APP.text().phrases[actionCodes[1]]);
            }
            // The item's opening text is shown once, before the first target.
            if (actionStep == 0) {
                state[0] = 200;
            } else {
                state[0] = 400;
            }
        } else if (state[0] == 200) {
            if (messages[0] != null) {
                message.show(messages[0]);
            }
            if (actionCodes[2] >= 0) {
                state[0] = 210;
            } else {
                state[0] = 300;
            }
        } else if (state[0] == 210 && !message.busy) {
            message.setBufferText(13, APP.text().phrases[actionCodes[2]]);
            message.showNext("[buf:13][key]", true);
            state[0] = 300;
        } else if (state[0] == 300 && !message.busy) {
            fadeFrames = 0;
            // Items 4, 7, 15 and 38 play an animation on each target in turn: 0x40200 for 4,
            // 0x40101 for 7 and 15, 0x40100 for 38.
            if (actionCodes[4] == 4) {
                actionCodes[3] = 262656;
                state[0] = 310;
            } else if (actionCodes[4] == 15 || actionCodes[4] == 7) {
                actionCodes[3] = 262401;
                state[0] = 310;
            } else if (actionCodes[4] == 38) {
                actionCodes[3] = 262400;
                state[0] = 310;
            } else {
                state[0] = 400;
            }
        } else if (state[0] == 310) {
            // Keep the chosen effect id across the per-target animation.
            int savedEffect = effectId;
            beginEffect(actionCodes[3] + toKindBits(targets[fadeFrames]));
            effectId = savedEffect;
            state[0] = 320;
        } else if (state[0] == 320 && busyTimer == 0) {
            fadeFrames++;
            if (targets[fadeFrames] >= 0) {
                state[0] = 310;
            } else {
                state[0] = 400;
            }
        } else if (state[0] == 400 && busyTimer == 0) {
            if (actionCodes[2] >= 0) {
                message.show(APP.text().phrases[actionCodes[0]]);
            }
            state[0] = 410;
        } else if (state[0] == 410 && !message.busy) {
            targetIndex = targets[actionStep];
            beginEffect(effectCode);
            // Animations (0x40000) play their sound inside beginEffect, so only other kinds play
            // effectId here.
            if ((effectCode & 983040) != 262144 && effectId >= 0) {
                game.sound.play(effectId, 5);
            }
            state[0] = 500;
        } else if (state[0] == 500 && busyTimer == 0) {
            refreshCommandButtons();
            if (messages[1] != null) {
                message.showNext(messages[1], true);
            }
            state[0] = 700;
        } else if (state[0] == 700 && !message.busy && (!soundWait || !game.sound.isPlaying())) {
            if (targetIndex >= 3) {
                hp[targetIndex - 3] = hp[targetIndex - 3] - damage;
                if (hp[targetIndex - 3] <= 0) {
                    hp[targetIndex - 3] = 0;
                    enemyPresent[targetIndex - 3] = false;
                    message.keepText = true;
                    if (messages[0] != null) {
                        message.show(messages[0]);
                        message.refresh(false);
                    }
                    message.keepText = false;
                    message.showNext(APP.text().effectLines[31], true);
                    needsRefresh = true;
                    recordDefeat(targetIndex);
                }
            }
            state[0] = 800;
        } else if (state[0] == 800 && !message.busy) {
            actionStep++;
            // Only an index above 0 counts as a further target.
            if (targets[actionStep] > 0) {
                message.keepText = true;
                message.show(messages[0]);
                state[0] = 100;
            } else {
                state[0] = 999;
            }
        } else if (state[0] == 999) {
            done = !message.busy ? true : false;
        }
        return done;
    }

	public int activeSlot;
	public int[] turnState;
	public int[] lockedTarget;
	public boolean finished;
	public int encounterMode;

	public boolean canEscape(int attempt)
	{
		// Returns true when the escape succeeds. Fixed battles (battleKind 1) never allow it and
		// encounterMode 1 always does. Otherwise it succeeds outright when no living monster has
		// counter at 0, or when the leader is at least 5 levels above the stage level. Else
		// nextRandom() must be under 32768 for attempts 0 and 1, 49152 for attempt 2 and 57344
		// from then on.
		boolean result=true;
		// thresholds compared with nextRandom(), by number of attempts
		int[] chances={32768,32768,49152,57344};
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
			if(awake!=0)
			{
				int stage=APP.getGameStage();
				if(stage<0
						|| APP.getPartyData().levels[0]-GameData.stageLevels[stage]<5)
				{
					int index=attempt>3 ? 3 : attempt;
					result=game.nextRandom()<chances[index];
				}
			}
		}
		return result;
	}

	public void drawShadow(int target)
	{
		// Draws a dark ellipse under the sprite on y 134, centred on the sprite plus the column 5
		// offset.
		int offset=enemyStatTable[slotUnits[cardSlots[target]]][5];
		// 100 in this column means no shadow is drawn
		if(offset==100)
			return;
		int half=enemyStatTable[slotUnits[cardSlots[target]]][2]/2;
		int x=posX[target]+half+offset;
		SLRender3D.setColor(40,40,40,255);
		// The half-width is 80 percent of half the sprite width; row i spans radius - i*i on each
		// side, and rows stop once that is negative. Example: width 19 gives half 9 and radius 7,
		// so rows of 7, 6 and 3 above and below the line.
		int radius=half*8/10;
		for(int i=0;i<radius;i++)
		{
			int j=radius-i*i;
			if(j<0)
				break;
			SLRender3D.drawLine(x-j,134+i,x+j,134+i);
			SLRender3D.drawLine(x-j,134-i-1,x+j,134-i-1);
		}
		SLRender3D.setColor(255,255,255,255);
	}

	public boolean updateAction()
	{
		// Runs a member's spell and returns true at step 999 once the message is done. Step 0
		// checks seal and MP and spends the MP, step 10 gathers targets, steps 110-190 play the
		// casting animation or text, and steps 200-800 apply the effect to each target.
		boolean result=false;
		if(state[0]==0)
		{
			damage=0;
			messages[0]=null;
			messages[1]=null;
			effectCode=0;
			effectId=-1;
			int action=abilities[actorIndex]&0xff;
			message.setBufferText(2,
					APP.getTextData().spells[action].name);
			// A sealed member (acted) casts nothing.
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
					// Example: val 3 turns 0x15 into 0x19. Against monster 80 or 81 only 0x16-0x1a
					// can come out.
					int val;
					if(monsterIds[0]!=80
							&& monsterIds[0]!=81)
						val=game.nextRandom()%8;
					else
						val=game.nextRandom()%5;
					abilities[actorIndex]+=val+1;
				}
				state[0]=10;
			}
		}
		else if(state[0]==10
				&& APP.getTaskList().indexOf(45)<0
				&& !message.active)
		{
			for(int i=0;i<10;i++)
				targets[i]=-1;
			int action=abilities[actorIndex]&0xff;
			// 0x120 targets every present member, living ones only except for 0x1a; 0x210 one
			// group, falling back to a random live group; 0x110 every live monster; otherwise the
			// target bits.
			if((GameData.spellTable[action].flags&0x120)
					==0x120)
			{
				int j=0;
				for(int i=0; i<3; i++)
				{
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
			// 0 and 3 animate on each target, 1 and 2 once for all, and 0x1d runs its own text
			// sequence.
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
			// Steps 160-190 show a line for members 0 and 1 when alive, and one for member 2.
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
			messages[1]=APP.getTextData().battleTexts[31][0];
			effectCode=0;
			effectId=-1;
			soundWait=true;
			targetIndex=targets[actionStep];
			message.setBufferText(1,getUnitName(targetIndex));
			// 99997, 99998 and 99999 mark special outcomes instead of damage
			switch(abilities[actorIndex]&0xff)
			{
				case 0x00:
				case 0x01:
				case 0x02:
				case 0x03:
					// Damage from calcActionResult, halved on a monster with asleep set; 0 means
					// it missed.
					damage=calcActionResult(actorIndex,targetIndex);
					if(asleep[targetIndex-3])
						damage/=2;
					if(damage!=0)
					{
						effectCode=0x20000
								+toKindBits(targetIndex);
						effectId=39;
						messages[0]=APP.getTextData().battleTexts[2][0];
						message.setBufferInt(3, damage);
						break;
					}
					messages[0]=APP.getTextData().battleTexts[3][0];
					soundWait=false;
					break;
				case 0x04:
					if(calcActionResult(actorIndex,targetIndex)!=0)
					{
						effectId=61;
						soundWait=false;
						messages[0]=APP.getTextData().battleTexts[4][0];
						// 99997 exceeds any monster hp, so step 700 brings the monster to 0.
						damage=99997;
						break;
					}
					messages[0]=APP.getTextData().battleTexts[3][0];
					break;
				case 0x05:
					if(calcActionResult(actorIndex,targetIndex)!=0)
					{
						effectId=62;
						soundWait=false;
						messages[0]=APP.getTextData().battleTexts[7][0];
						messages[1]=null;
						damage=99998;
						break;
					}
					messages[0]=APP.getTextData().battleTexts[9][0];
					break;
				case 0x06:
				case 0x17:
					// A monster with counter already set is not affected again; a hit sets counter
					// to 4, which skips its turns until rollChance frees it.
					if(counter[targetIndex-3]!=0)
					{
						messages[0]=APP.getTextData().battleTexts[29][0];
						break;
					}
					if(calcActionResult(actorIndex,targetIndex)!=0)
					{
						if((abilities[actorIndex]&0xff)!=0x17)
						{
							effectCode=0x40206
									+toKindBits(targetIndex);
							effectId=55;
							soundWait=false;
						}
						messages[0]=APP.getTextData().battleTexts[10][0];
						counter[targetIndex-3]=4;
						break;
					}
					messages[0]=APP.getTextData().battleTexts[3][0];
					break;
				case 0x07:
					if(blocked[targetIndex-3])
					{
						messages[0]=null;
						break;
					}
					if(calcActionResult(actorIndex,targetIndex)!=0)
					{
						effectCode=0x40207
								+toKindBits(targetIndex);
						effectId=76;
						soundWait=false;
						blocked[targetIndex-3]=true;
						messages[0]=APP.getTextData().battleTexts[33][0];
						break;
					}
					messages[0]=APP.getTextData().battleTexts[3][0];
					break;
				case 0x08:
					if(calcActionResult(actorIndex,targetIndex)!=0)
					{
						effectCode=0x40208
								+toKindBits(targetIndex);
						effectId=59;
						soundWait=false;
						confused[targetIndex-3]=true;
						messages[0]=APP.getTextData().battleTexts[15][0];
						break;
					}
					messages[0]=APP.getTextData().battleTexts[3][0];
					break;
				case 0x09:
				case 0x18:
					if(calcActionResult(actorIndex,targetIndex)!=0)
					{
						if((abilities[actorIndex]&0xff)!=0x18)
						{
							effectCode=0x40209
									+toKindBits(targetIndex);
							effectId=54;
							soundWait=false;
						}
						// Lowers the monster's defense (ammo) by half its table maxMp, not below
						// 0; the message shows the drop.
						int old=ammo[targetIndex-3];
						int r=old-monsterTables
								[targetIndex-3].maxMp/2;
						if(r<0)
							r=0;
						ammo[targetIndex-3]=r;
						message.setBufferInt(3,old-r);
						messages[0]=APP.getTextData().battleTexts[16][0];
						break;
					}
					messages[0]=APP.getTextData().battleTexts[3][0];
					break;
				case 0x0a:
				case 0x19:
				{
					effectId=53;
					soundWait=false;
					// Raises battle defense by half the base, capped at twice the base and at 255.
					// Example: base 30 and gauge 30 give 45; another cast gives 60.
					int val=gauges[targetIndex];
					int raised=APP.getPartyData().baseDefense[targetIndex]/2+val;
					if(raised>=APP.getPartyData().baseDefense[targetIndex]*2)
						raised=APP.getPartyData().baseDefense[targetIndex]*2;
					if(raised>255)
						raised=255;
					gauges[targetIndex]=raised;
					message.setBufferInt(3,raised-val);
					messages[0]=APP.getTextData().battleTexts[17][0];
					break;
				}
				case 0x0b:
				case 0x0c:
				case 0x0d:
				case 0x16:
					// Heals only a living member.
					if(APP.getPartyData().hp[targetIndex]>0)
					{
						APP.getPartyData().heal(targetIndex,calcActionResult(actorIndex,targetIndex));
						effectId=52;
						message.setBufferInt(3,APP.getPartyData().hp[targetIndex]);
						if(APP.getPartyData().hp[targetIndex]==APP.getPartyData().maxHp[targetIndex])
						{
							messages[0]=APP.getTextData().battleTexts[30][0];
							break;
						}
						messages[0]=APP.getTextData().battleTexts[18][0];
						break;
					}
					messages[0]=APP.getTextData().battleTexts[3][0];
					break;
				case 0x0f:
					if(APP.getPartyData().hp[targetIndex]>0)
					{
						messages[0]=APP.getTextData().battleTexts[9][0];
						break;
					}
					effectId=52;
					messages[0]=APP.getTextData().battleTexts[26][0];
					// Revives a fallen member at full HP and clears its battle statuses.
					APP.getPartyData().hp[targetIndex]=APP.getPartyData().maxHp[targetIndex];
					APP.getPartyData().ailment[targetIndex]=false;
					gauges[targetIndex]=APP.getPartyData().baseDefense[targetIndex];
					charged[targetIndex]=0;
					acted[targetIndex]=false;
					blocked2[targetIndex]=false;
					break;
				case 0x1a:
					if(APP.getPartyData().hp[targetIndex]>0)
						messages[0]=APP.getTextData().battleTexts[30][0];
					else
					{
						messages[0]=APP.getTextData().battleTexts[20][0];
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
					soundWait=false;
					messages[0]=null;
					messages[1]=APP.getTextData().battleTexts[4][0];
					damage=99997;
					break;
				case 0x1c:
					messages[0]=APP.getTextData().battleTexts[22][0];
					// canCallAlly lets that monster call another, which chooseEnemyAction may
					// pick.
					canCallAlly[targetIndex-3]=true;
					break;
				case 0x1d:
					messages[0]=null;
					messages[1]=APP.getTextData().battleTexts[24][0];
					recordTargetSelection(targetIndex);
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
			beginEffect(effectCode);
			// beginEffect already played the sound for animations.
			if((effectCode&0xf0000)!=0x40000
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
				&& (!soundWait || !game.sound.isPlaying()))
		{
			// Damage applies here to monster targets only; the party's results were applied in
			// step 200.
			if(targetIndex>=3)
			{
				hp[targetIndex-3]-=damage;
				if(hp[targetIndex-3]<=0)
				{
					hp[targetIndex-3]=0;
					enemyPresent[targetIndex-3]=false;
					if(messages[1]!=null)
					{
						if(messages[0]==null)
							message.startTextWithScroll(messages[1],
									true);
						else
						{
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
					// 99999 comes from ability 0x1d, which already called recordTargetSelection in state
					// 200.
					if(damage!=99999)
						recordDefeat(targetIndex);
				}
			}
			state[0]=800;
		}
		else if(state[0]==800
				&& !message.active)
		{
			actionStep++;
			// A target index above 0 continues.
			if(targets[actionStep]>0)
			{
				message.showText(APP.getTextData().systemTexts[0][83]);
				state[0]=200;
			}
			else
			{
				// After 0x05 with a result (99998), the caster falls.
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
		// Monster counterpart of advanceTurn for slot actorIndex - 3: returns 1 when the turn ends
		// and 0 while it runs.
		int result=0;

		activeSlot=actorIndex-3;
		if(actionFlags[0]==0)
		{
			message.setBufferText(0,getUnitName(actorIndex));
			if(actionCode[activeSlot]<0)
				actionCode[activeSlot]=0;
			if(active2[activeSlot]==0 || hp[activeSlot]<=0)
				return 1;
			message.fastMode=true;
			// counter above 0 skips the turn: it drops, rollChance decides freeing, and a failed
			// roll at 0 keeps it at 1.
			if(counter[activeSlot]>0)
			{
				counter[activeSlot]--;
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
					// Action 6 (leaving) becomes a plain attack (1) in fixed battles. In random
					// ones it stays only for types 47 and 65, when the stage is unknown, or when
					// the leader is at least 5 levels above the stage level.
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
			// 0 is no action: a monster brought in this round (code 17) gets 0 from
			// chooseEnemyAction.
			if(actionCode[activeSlot]<=0)
				actionFlags[0]=999;
			else
			{
				message.fastMode=true;
				// All state entries are cleared so runEnemyAction starts from step 0.
				for(int i=0;i<state.length;i++)
					state[i]=0;
				actionStep=0;
				actionFlags[0]=100;
			}
		}
		else if(actionFlags[0]==100)
		{
			if(runEnemyAction())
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
		// Returns the monster's next action code, 0 when it cannot act.
		int result;
		if(actionCode[activeSlot]==17)
			result=0;
		else if(active2[activeSlot]!=0 && hp[activeSlot]>0
				&& counter[activeSlot]==0)
		{
			// A monster with canCallAlly and company calls (16) one time in three.
			if(canCallAlly[activeSlot]
			   && countInRow(-1)>1
			   && game.nextRandom()%3==0)
				result=16;
			else
			{
				// A locked target still standing keeps the monster attacking with 14.
				if(lockedTarget[activeSlot]!=-1)
				{
					if(APP.getPartyData().inParty[lockedTarget[activeSlot]]
					        && APP.getPartyData().hp[lockedTarget[activeSlot]]>0)
						return 14;
					lockedTarget[activeSlot]=-1;
				}
				// val is 0-255 for the weighted pick.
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
					// Example: counter 0 gives i 0 or 1 and next 2; 2 gives 2 or 3 and next 4; 6
					// gives 6 or 7 and next 0.
					chargeTurns[activeSlot]=(chargeTurns[activeSlot]/2+1)*2&7;
				}
				else if(kind!=7)
				{
					// weighted pick from the action rate table
					int sum=0;
					for(i=0;i<7;i++)
					{
						// Example: rates starting 64, 64 with val 100 pass 64 and stop at 128, so
						// i is 1; if the rates never pass val, i ends at 7.
						sum+=GameData.actionRates[kind][i];
						if(sum>val)
							break;
					}
				}
				else
				{
					// the whole group shares one action counter
					i=partySlotId[cardSlots[activeSlot]]&7;
					// partySlotId serves here as each group's shared counter.
					partySlotId[cardSlots[activeSlot]]=partySlotId[cardSlots[activeSlot]]+1&7;
				}
				int index=0;
				if(i>=0)
					index=i;
				if(index>7)
					index=7;
				// The index picks one of the monster's eight actions.
				result=monsterTables[activeSlot].actions[index];
			}
		}
		else
			result=0;
		return result;
	}

	public void beginEffect(int actionCode)
	{
		// Starts the effect in bits 16-19 on the unit in bits 12-15: 0x10000 a 20-frame flash,
		// 0x20000 a 12-frame blink, 0x30000 an 8-frame shake, 0x40000 an animation from
		// resolveAnimation. Any other kind, 0 included, leaves busyTimer at 0, so there is nothing
		// to wait for.
		busyTimer=actionCode&0xf0000;
		effectCounter=0;
		effectTarget=getKindBits(actionCode);
		if(busyTimer==0x10000)
			effectCounter=20;
		else if(busyTimer==0x20000)
			effectCounter=12;
		else if(busyTimer==0x30000)
			effectCounter=8;
		else if(busyTimer==0x40000)
		{
			resolveAnimation(actionCode);
			imgCurr=animId;
			effectCounter=0;
			// No animation for the code means nothing plays; otherwise the sound starts here and
			// the effect image loads.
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


	
	public void resolveAnimation(int animationType) {
		// Maps an animation code's low 12 bits to animId (a monsterParamTable row) and effectId (a
		// sound). Codes without an entry keep both at -1, which beginEffect treats as no
		// animation.
		animId = -1;
		effectId = -1;
		if ((animationType & 0xf0000) == 0x40000) {
			int f = animationType & 0xfff;
			if ((f & 0xf00) == 0) {
				// Kind 0: weapon animations by weapon id.
				switch (f & 0xff) {
				case 1:
				case 2:
				case 4:
				case 7:
				case 10:
					animId = 13;
					effectId = 68;
					break;
				case 3:
				case 5:
				case 6:
				case 8:
				case 9:
				case 11:
				case 13:
				case 16:
					animId = 14;
					effectId = 60;
					break;
				case 12:
				case 15:
					animId = 15;
					effectId = 69;
					break;
				case 14:
					animId = 14;
					effectId = 60;
					break;
				default:
					animId = 12;
					effectId = 67;
					break;
				}
			} else if ((f & 0xf00) == 256) {
				// Kind 0x100: 0 gives animation 16 and anything else 11.
				if ((f & 0xff) == 0) {
					animId = 16;
					effectId = 63;
				} else {
					animId = 11;
					effectId = 72;
				}
			} else if ((f & 0xf00) == 512) {
				// Kind 0x200: by spell; 4, 5 and 14 have none. Example: 0x40209 gives animId 6 and
				// sound 54.
				switch (f & 0xff) {
				case 0:
					animId = 0;
					effectId = 75;
					break;
				case 1:
					animId = 1;
					effectId = 56;
					break;
				case 2:
					animId = 2;
					effectId = 57;
					break;
				case 3:
					animId = 3;
					effectId = 58;
					break;
				case 4:
				case 5:
					break;
				case 6:
					animId = 5;
					effectId = 55;
					break;
				case 7:
					animId = 8;
					effectId = 76;
					break;
				case 8:
					animId = 4;
					effectId = 59;
					break;
				case 9:
					animId = 6;
					effectId = 54;
					break;
				case 10:
					animId = 7;
					effectId = 53;
					break;
				case 11:
				case 12:
				case 13:
					animId = 9;
					effectId = 52;
					break;
				case 14:
					break;
				case 15:
					animId = 10;
					effectId = 52;
					break;
				}
			}
		}
	}
	/**
	 * Odd ix tries findEnemyX(true) first and even ix tries findEnemyX(false) first. A 0 result
	 * falls back to the other call.
	 */
	public int pickRandomSlot(int ix) {
		int iy;
		int sx;
		if (ix % 2 == 1) {
			sx = findEnemyX(true);
			if (sx == 0) {
				sx = findEnemyX(false);
			}
		} else {
			sx = findEnemyX(false);
			if (sx == 0) {
				sx = findEnemyX(true);
			}
		}
		// The last check uses the acting monster's width: a spot reaching past 240 becomes 0.
		int sizeY = enemyStatTable[monsterIds[activeSlot]][2];
		iy = sx + sizeY;
		if (iy > 240) {
			sx = 0;
		}
		return sx;
	}
	// Picks the targets of the acting monster's action; returns true when the action cannot be used.
	public boolean skipAction() {
		boolean cancelled = true;
		int slot = actorIndex - 3;
		int action = actionCode[slot];
		for (int i = 0; i < 10; i++) {
			targets[i] = -1;
		}
		// Non-spell actions always pass; a spell needs enough MP (or aiType 0) and must not be
		// sealed (blocked) when aiType is 2 or 3.
		if ((action & 0x100) == 0
				|| (mp[slot] >= GameData.spells[action & 0xff].mpCost || monsterTables[slot].aiType == 0)
				&& (!blocked[slot] || monsterTables[slot].aiType != 2 && monsterTables[slot].aiType != 3)) {
			// -1: no group, 0: the whole party, 1: all monsters, group by group
			int targetGroup = 0;
			int target = -1;
			int enemiesFound = 0;
			switch (action) {
			case 0x0:
				targetGroup = -1;
				cancelled = false;
				break;

			case 0x1:
			case 0x2:
			case 0x3:
			case 0x4:
			case 0xd:
			case 0xe:
			{
				// Single attacks pick by party order: with two alive 60/40, with three 50/30/20.
				// Example: a roll of 6 with three alive picks the second in order.
				for (int i = 0; i < 3; i++)
					if (APP.getParty().inParty[i] && APP.getParty().hp[i] > 0) {
						enemiesFound++;
					}
				if (enemiesFound == 2) {
					if (game.nextRandom() % 10 < 6) {
						target = APP.getParty().memberByOrder(0);
					} else {
						target = APP.getParty().memberByOrder(1);
					}
				} else if (enemiesFound == 3) {
					int rand = game.nextRandom() % 10;
					if (rand < 5) {
						target = APP.getParty().memberByOrder(0);
					} else if (rand < 8) {
						target = APP.getParty().memberByOrder(1);
					} else {
						target = APP.getParty().memberByOrder(2);
					}
				} else {
					target = APP.getParty().memberByOrder(0);
				}
				if (action == 14) {
					// keeps attacking the remembered member while it is still standing
					if (enemyExp[slot] != -1 && APP.getParty().inParty[enemyExp[slot]] && APP.getParty().hp[enemyExp[slot]] > 0) {
						target = enemyExp[slot];
					}
					enemyExp[slot] = target;
				}
				cancelled = false;
				break;
			}
			case 0x5:
			case 0x6:
			case 0xc:
				// Actions aimed at the monster itself.
				target = actorIndex;
				cancelled = false;
				break;

			case 0x7:
			case 0x8:
			case 0x9:
			case 0x100:
			case 0x101:
			case 0x102:
			case 0x104:
			case 0x109:
				cancelled = false;
				break;

			case 0xa:
				for (int i = 0; i < 3; i++)
					if (APP.getParty().inParty[i] && APP.getParty().hp[i] > 0 && !APP.getParty().disabled[i]) {
						enemiesFound++;
					}
				// Needs a member who is not disabled.
				cancelled = enemiesFound == 0;
				break;

			case 0xb:
			case 0x106:
				for (int i = 0; i < 3; i++)
					if (APP.getParty().inParty[i] && APP.getParty().hp[i] > 0 && charged[i] == 0) {
						enemiesFound++;
					}
				// Needs a member with charged 0.
				cancelled = enemiesFound == 0;
				break;

			case 0xf:
			{
				for (int i = 0; i < 3; i++)
					if (APP.getParty().inParty[i] && APP.getParty().hp[i] > 0 && (monsterTables[slot].aiType == 0 || APP.getParty().mp[i] > 0)) {
						enemiesFound++;
					}
				refreshCommandButtons();
				if (enemiesFound == 0) {
					cancelled = true;
				} else {
					enemiesFound = game.nextRandom() % enemiesFound;
					for (int i = 0; i < 3; i++) {
						if (APP.getParty().inParty[i] && APP.getParty().hp[i] > 0 && (monsterTables[slot].aiType == 0 || APP.getParty().mp[i] > 0)) {
							if (enemiesFound == 0) {
								target = i;
							}
							enemiesFound--;
						}
					}
					cancelled = false;
				}
				break;
			}
			case 0x10:
			{
				for (int i = 0; i < 7; i++) {
					if (active2[i] != 0 && hp[i] > 0) {
						enemiesFound++;
					}
				}
				if (enemiesFound == 0) {
					cancelled = true;
				} else {
					enemiesFound = game.nextRandom() % enemiesFound;
					for (int i = 0; i < 7; i++) {
						if (active2[i] != 0 && hp[i] > 0) {
							if (enemiesFound == 0) {
								target = i + 3;
							}
							enemiesFound--;
						}
					}
					cancelled = false;
				}
				break;
			}
			case 0x105:
				// Usable only under a third of max HP. Example: with max 90, hp 29 passes and 30
				// does not.
				cancelled = hp[slot] >= monsterTables[slot].maxHp / 3;
				break;

			case 0x107:
			{
				// For an aiType other than 3 the count starts at 1, so the action always passes;
				// for aiType 3 it needs a member without acted.
				int first = (monsterTables[slot].aiType != 3) ? 1 : 0;
				enemiesFound = first;
				for (int i = first; i < 3; i++)
					if (APP.getParty().inParty[i] && APP.getParty().hp[i] > 0 && !acted[i]) {
						enemiesFound++;
					}
				cancelled = enemiesFound == 0;
				break;
			}
			case 0x108:
			{
				for (int i = 0; i < 3; i++)
					if (APP.getParty().inParty[i] && APP.getParty().hp[i] > 0 && !blocked2[i]) {
						enemiesFound++;
					}
				cancelled = enemiesFound == 0;
				break;
			}
			case 0x10a:
				targetGroup = 1;
				cancelled = false;
				break;

			case 0x10b:
			case 0x10c:
			case 0x10d:
			{
				// weakest wounded monster, own group first
				for (int i = 0; i < 7; i++) {
					animFrameCounts[i] = 99999;
					if (active2[i] != 0 && hp[i] > 0 && cardSlots[i] == cardSlots[slot] && hp[i] < monsterTables[i].maxHp / 2) {
						animFrameCounts[i] = hp[i];
						enemiesFound++;
					}
				}
				if (enemiesFound == 0) {
					for (int i = 0; i < 7; i++) {
						animFrameCounts[i] = 99999;
						if (active2[i] != 0 && hp[i] > 0 && cardSlots[i] != cardSlots[slot] && hp[i] < monsterTables[i].maxHp / 2) {
							animFrameCounts[i] = hp[i];
							enemiesFound++;
						}
					}
				}
				if (enemiesFound == 0) {
					cancelled = true;
				} else {
					int minhp = 99999;
					target = -1;
					for (int i = 0; i < 7; i++) {
						// Lowest hp wins, and a tie replaces the pick on a coin flip.
						if (animFrameCounts[i] != 99999 && animFrameCounts[i] <= minhp) {
							if (target == -1 || (game.nextRandom() & 1) == 0) {
								target = i + 3;
							}
							minhp = animFrameCounts[i];
						}
					}
					cancelled = false;
				}
				break;
			}
			case 0x10f:
			{
				for (int i = 0; i < 7; i++) {
					// Revival candidates are slots with a monster at 0 hp.
					if (active2[i] != 0 && hp[i] == 0) {
						enemiesFound++;
					}
				}
				if (enemiesFound == 0) {
					cancelled = true;
				} else {
					enemiesFound = game.nextRandom() % enemiesFound;
					for (int i = 0; i < 7; i++) {
						if (active2[i] != 0 && hp[i] == 0) {
							if (enemiesFound == 0) {
								target = i + 3;
							}
							enemiesFound--;
						}
					}
					cancelled = false;
				}
				break;
			}
			case 0x30b:
			case 0x30c:
			case 0x30d:
			{
				// weakest wounded monster, other groups first
				for (int i = 0; i < 7; i++) {
					animFrameCounts[i] = 99999;
					if (active2[i] != 0 && hp[i] > 0 && cardSlots[i] != cardSlots[slot] && hp[i] < monsterTables[i].maxHp / 2) {
						animFrameCounts[i] = hp[i];
						enemiesFound++;
					}
				}
				if (enemiesFound == 0) {
					for (int i = 0; i < 7; i++) {
						animFrameCounts[i] = 99999;
						if (active2[i] != 0 && hp[i] > 0 && cardSlots[i] == cardSlots[slot] && hp[i] < monsterTables[i].maxHp / 2) {
							animFrameCounts[i] = hp[i];
							enemiesFound++;
						}
					}
				}
				if (enemiesFound == 0) {
					cancelled = true;
				} else {
					int minhp = 99999;
					target = -1;
					for (int i = 0; i < 7; i++) {
						if (animFrameCounts[i] != 99999 && animFrameCounts[i] <= minhp) {
							if (target == -1 || (game.nextRandom() & 1) == 0) {
								target = i + 3;
							}
							minhp = animFrameCounts[i];
						}
					}
					cancelled = false;
				}
				break;
			}
			default:
				cancelled = true;
				break;
			}
			if (!cancelled) {
				if (target >= 0) {
					// A single target goes into the code's target bits and targets[0]; group 0
					// lists living members and group 1 living monsters, group by group.
					actionCode[slot] += toKindBits(target);
					targets[0] = target;
				} else if (targetGroup == 0) {
					int k = 0;
					for (int i = 0; i < 3; i++)
						if (APP.getParty().inParty[i] && APP.getParty().hp[i] > 0) {
							targets[k++] = i;
						}
				} else if (targetGroup == 1) {
					int k = 0;
					for (int i = 0; i < 3; i++)
						for (int j = 0; j < 7; j++)
							if (active2[j] != 0 && hp[j] > 0 && cardSlots[j] == i) {
								targets[k++] = j + 3;
							}
				}
			}
		}
		return cancelled;
	}

	public boolean[] automatic;
	public boolean[] partyFlags;
	public int[] alpha;
	public int battlePhase;
	public int transformState;
	public int effectKind;

	// Runs one step of the acting monster's action; returns true once the action has finished.
	public boolean runEnemyAction() {
		boolean result = false;

		// Low 12 bits: the action number, with kinds 0x100 and 0x300 marking spells.
		int action = this.actionCode[this.activeSlot] & 0xfff;
		switch (this.state[0]) {
		case 0:
			this.actionStep = 0;
			this.state[0] = 100;
			break;
		case 100:
			if (this.message.active){
				break;
			}

			this.damage = 0;
			this.messages[0] = null;
			this.messages[1] = null;
			this.effectKind = 0;
			this.effectId = -1;

			// Action 13 hits twice; a fallen target is swapped for a random living member.
			if (action == 13) {
				this.targetIndex = this.targets[0];
				if (APP.getParty().hp[this.targetIndex] <= 0) {
					int count = 0;

					for (int simple = 0; simple < 3; simple++) {
						if (APP.getParty().present[simple] && APP.getParty().hp[simple] > 0) {
							count++;
						}
					}

					if (count == 0) {
						this.state[0] = 999;
						return result;
					}
					// pick a random living party member as the new target
					int target = this.game.nextRandom() % count;
					int counter = target;

					for (int i3 = 0; i3 < 3; i3++) {
						if (APP.getParty().present[i3] && APP.getParty().hp[i3] > 0) {
							if (counter == 0) {
								this.targetIndex = i3;
							}
							counter--;
						}
					}
				}
			} else {
				this.targetIndex = this.targets[this.actionStep];
			}

			this.message.setTextArg(1, getUnitName(this.targetIndex));

			// Physical attacks. Action 2 has a heavy-hit chance below 8192; otherwise
			// chooseAttackAction may make the hit a dodge (1) or a confused miss (2).
			if (((action == 1) || (action == 2)) || (((action == 3) || (action == 4)) || (action == 13) || (action == 14))) {
				if ((this.game.nextRandom() < 8192) && (action == 2)) {
					this.messages[0] = APP.getTextData().battleTexts[0][15];
					this.damage = calcDamage(this.actorIndex, this.targetIndex, 1);
					if (this.damage > 0) {
						this.messages[1] = APP.getTextData().battleTexts[0][1];
					} else {
						this.messages[1] = APP.getTextData().battleTexts[0][13];
					}
				} else {
					this.messages[0] = APP.getTextData().battleTexts[0][12];
					int state = chooseAttackAction();

					if (state == 1) {
						this.messages[1] = APP.getTextData().battleTexts[0][74];
					} else if (state == 2) {
						this.messages[1] = APP.getTextData().battleTexts[0][13];
					} else {
						this.damage = calcDamage(this.actorIndex, this.targetIndex, 0);
						if (this.damage > 0) {
							this.messages[1] = APP.getTextData().battleTexts[0][1];
						} else {
							this.messages[1] = APP.getTextData().battleTexts[0][13];
						}
					}
				}

				if (this.damage > 0) {
					this.effectKind = 0x30000;
					this.effectId = 73;
					this.message.setNumberArg(3, this.damage);
				}
			} else if (action == 5) {
				this.messages[0] = APP.getTextData().battleTexts[0][17];
				// Action 5 sets asleep on the monster itself, which halves hits on it.
				this.asleep[this.activeSlot] = true;
			} else if (action == 6) {
				this.messages[0] = APP.getTextData().battleTexts[0][21];
				// Action 6 leaves: hp is 0 now, and active2 is cleared at step 999.
				this.hp[this.activeSlot] = 0;
				recordTargetSelection(this.actorIndex);
			} else if ((action == 7) || (action == 8) || (action == 9)) {
				if (action == 7) {
					this.messages[0] = APP.getTextData().battleTexts[0][23];
					this.damage = (this.game.nextRandom() % 8) + 10;
				} else if (action == 8) {
					this.messages[0] = APP.getTextData().battleTexts[0][24];
					this.damage = (this.game.nextRandom() % 13) + 34;
				} else {
					this.messages[0] = APP.getTextData().battleTexts[0][25];
					this.damage = (this.game.nextRandom() % 21) + 100;
				}

				// Equipment 26 takes a quarter off, 25 halves, and guarding halves again. Example:
				// action 9 rolling 110 gives 82, then 41, then 20.
				if (APP.getParty().hasEquipment(this.targetIndex, 26)){
					this.damage = ((this.damage * 3) / 4);
				}

				if (APP.getParty().hasEquipment(this.targetIndex, 25)){
					this.damage /= 2;
				}

				if (this.guarding[this.targetIndex]){
					this.damage /= 2;
				}

				if (this.damage != 0) {
					this.effectKind = 0x30000;
					this.effectId = 73;
					this.message.setNumberArg(3, this.damage);
					this.messages[1] = APP.getTextData().battleTexts[0][1];
				} else {
					this.messages[1] = APP.getTextData().battleTexts[0][13];
				}
			} else if (action == 10) {
				this.messages[0] = APP.getTextData().battleTexts[0][29];

				// Only an unafflicted member can be afflicted, when nextRandom() is under 24576.
				if (!APP.getParty().afflicted[this.targetIndex]) {
					if (this.game.nextRandom() < 24576) {
						this.messages[1] = APP.getTextData().battleTexts[0][30];
						APP.getParty().afflicted[this.targetIndex] = true;
					} else {
						this.messages[1] = APP.getTextData().battleTexts[0][75];
					}
				}
			} else if (action == 11) {
				this.messages[0] = APP.getTextData().battleTexts[0][26];

				// Only a member with charged 0 is hit; success sets it to 4.
				if (this.charged[this.targetIndex] == 0) {
					if (this.game.nextRandom() < 24576) {
						this.charged[this.targetIndex] = 4;
						this.messages[1] = APP.getTextData().battleTexts[0][27];
					} else {
						this.messages[1] = APP.getTextData().battleTexts[0][28];
					}
				}
			} else if (action == 12) {
				this.messages[0] = APP.getTextData().battleTexts[0][32];

				// Half the time the call fails; otherwise summonMonster must find room.
				if ((this.game.nextRandom() & 1) == 0) {
					this.messages[1] = APP.getTextData().battleTexts[0][34];
				} else {
					int monsterSlot = summonMonster();

					if (monsterSlot >= 0) {
						this.message.setTextArg(1, getUnitName(3 + monsterSlot));

						this.messages[1] = APP.getTextData().battleTexts[0][33];
						// damage -1 makes step 700 mark the target present again.
						this.damage = -1;
					} else {
						this.messages[1] = APP.getTextData().battleTexts[0][34];
					}

				}
			} else if (action == 16) {
				this.messages[0] = APP.getTextData().battleTexts[0][12];

				// Action 16 strikes with the usual dodge check.
				if (chooseMonsterAction() == 0) {
					this.damage = calcDamage(this.actorIndex, this.targetIndex, 0);
				}

				if (this.damage > 0) {
					this.effectId = 39;
					this.effectKind = toKindBits(this.targetIndex) + 0x20000;
					this.messages[1] = APP.getTextData().battleTexts[0][1];
					this.message.setNumberArg(3, this.damage);
				} else {
					this.messages[1] = APP.getTextData().battleTexts[0][13];
				}
			} else if (action == 15) {
				this.messages[0] = APP.getTextData().battleTexts[0][35];

				// Drains 3-9 MP, no more than the member has.
				int damageValue = (this.game.nextRandom() % 7) + 3;

				if (APP.getParty().mp[this.targetIndex] < damageValue){
					damageValue = APP.getParty().mp[this.targetIndex];
				}

				if (damageValue > 0) {
					this.message.setNumberArg(3, damageValue);
					this.messages[1] = APP.getTextData().battleTexts[0][36];
					APP.getParty().consumeMp(this.targetIndex, damageValue);
				} else {
					this.messages[1] = APP.getTextData().battleTexts[0][55];
				}
			} else if (((action & 0xf00) == 256) || ((action & 0xf00) == 768)) {
				int spellId = this.actionCode[this.activeSlot] & 0xff;
				this.message.setTextArg(2, APP.getTextData().spells[spellId].name);
				// A sealed caster (blocked) or one with too little MP ends the action with a
				// message.
				if (this.blocked[this.activeSlot]) {
					this.message.showText(APP.getTextData().battleTexts[0][20]);
					this.state[0] = 999;
					return result;
				}

				if (this.mp[this.activeSlot] < GameData.spellInfo[spellId].mpCost) {
					this.message.showText(APP.getTextData().battleTexts[0][72]);
					this.state[0] = 999;
					return result;
				}

				this.messages[0] = APP.getTextData().battleTexts[0][71];

				// A casting flash on the caster before the first target, except for spells 4 and
				// 5.
				if ((this.actionStep == 0) && (spellId != 5) && (spellId != 4)) {
					beginEffect(toKindBits(this.actorIndex) + 0x10000);
				}

				switch (spellId) {
				case 0:
				case 1:
				case 2: {
					this.damage = calcActionResult(this.actorIndex, this.targetIndex);
					if (APP.getParty().hasEquipment(this.targetIndex, 22)){
						this.damage = ((this.damage * 3) / 4);
					}

					if (APP.getParty().hasEquipment(this.targetIndex, 26)) {
						// Spell 2 is reduced only by equipment 22 and by guarding, not by 26 or 25.
						if (spellId != 2){
							this.damage = ((this.damage * 3) / 4);
						}
					}

					if (APP.getParty().hasEquipment(this.targetIndex, 25)) {
						if (spellId != 2){
							this.damage /= 2;
						}
					}

					if (this.guarding[this.targetIndex]){
						this.damage /= 2;
					}

					if (this.damage != 0) {
						this.effectKind = 0x30000;
						this.effectId = 73;
						this.messages[1] = APP.getTextData().spellTexts[32];
						this.message.setNumberArg(3, this.damage);
					} else {
						this.messages[1] = APP.getTextData().spellTexts[3];
					}
				}
					break;
				case 4:
					// Spell 4 kills when calcActionResult succeeds; spell 5 always does (99999).
					if (calcActionResult(this.actorIndex, this.targetIndex) != 0) {
						this.effectId = 61;
						this.messages[1] = APP.getTextData().spellTexts[6];
						this.damage = 99999;
					} else {
						this.messages[1] = APP.getTextData().spellTexts[5];
					}
					break;
				case 5:
					this.effectId = 61;
					this.messages[1] = APP.getTextData().spellTexts[6];
					this.damage = 99999;
					break;
				case 6:
					if (this.charged[this.targetIndex] != 0) {
						this.messages[1] = APP.getTextData().spellTexts[29];
					} else if (calcActionResult(this.actorIndex, this.targetIndex) != 0) {
						this.effectId = 55;
						this.messages[1] = APP.getTextData().spellTexts[34];
						this.charged[this.targetIndex] = 4;
					} else {
						this.messages[1] = APP.getTextData().spellTexts[28];
					}
					break;
				case 7:
					if (this.acted[this.targetIndex]){
						break;
					}
					if (calcActionResult(this.actorIndex, this.targetIndex) != 0) {
						this.effectId = 76;
						this.acted[this.targetIndex] = true;
						this.messages[1] = APP.getTextData().spellTexts[13];
					} else {
						this.messages[1] = APP.getTextData().spellTexts[3];
					}
					break;
				case 8:
					if (calcActionResult(this.actorIndex, this.targetIndex) != 0) {
						this.effectId = 59;
						this.blocked2[this.targetIndex] = true;
						this.messages[1] = APP.getTextData().spellTexts[36];
					} else {
						this.messages[1] = APP.getTextData().spellTexts[3];
					}
					break;
				case 9:
					if (calcActionResult(this.actorIndex, this.targetIndex) != 0) {
						this.effectId = 54;
						int curGauge = this.gauges[this.targetIndex];
						// Lowers the member's battle defense by half its defense, not below 0.
						int newGauge = curGauge - (APP.getParty().defense[this.targetIndex] / 2);

						if (newGauge < 0){
							newGauge = 0;
						}

						this.gauges[this.targetIndex] = newGauge;
						this.message.setNumberArg(3, curGauge - newGauge);
						this.messages[1] = APP.getTextData().spellTexts[37];
					} else {
						this.messages[1] = APP.getTextData().spellTexts[3];
					}
					break;
				case 10: {
					this.effectKind = 0x40200 + spellId + toKindBits(this.targetIndex);
					this.effectId = 53;
					// Raises a monster's defense by half the table value, capped at twice the
					// table value.
					int curAmmo = this.ammo[this.targetIndex - 3];
					int newAmmo = curAmmo + (this.monsterTables[this.targetIndex - 3].defense / 2);

					if (newAmmo >= this.monsterTables[this.targetIndex - 3].defense * 2){
						newAmmo = this.monsterTables[this.targetIndex - 3].defense * 2;
					}

					// 255 stays fixed; any other value is capped at 254
					if (this.ammo[this.targetIndex - 3] != 255){
						if (newAmmo > 254){
							newAmmo = 254;
						}
					} else {
						newAmmo = 255;
					}

					this.ammo[this.targetIndex - 3] = newAmmo;
					this.message.setNumberArg(3, newAmmo - curAmmo);
					this.messages[1] = APP.getTextData().spellTexts[17];
				}
					break;
				case 11:
				case 12:
				case 13:
					// Heals a monster up to its table maxHp.
					this.hp[this.targetIndex - 3] += calcActionResult(this.actorIndex, this.targetIndex);
					if (this.hp[this.targetIndex - 3] > this.monsterTables[this.targetIndex - 3].maxHp) {
						this.hp[this.targetIndex - 3] = this.monsterTables[this.targetIndex - 3].maxHp;
					}
					this.effectKind = 0x40200 + spellId + toKindBits(this.targetIndex);
					this.effectId = 52;
					this.messages[1] = APP.getTextData().spellTexts[39];
					break;
				case 15:
					if (this.hp[this.targetIndex - 3] > 0) {
						this.messages[1] = APP.getTextData().spellTexts[9];
					} else {
						this.effectKind = 0x40200 + spellId + toKindBits(this.targetIndex);
						this.effectId = 52;
						this.messages[1] = APP.getTextData().spellTexts[26];
						// Besides restoring hp, revival resets the monster's status flags. It also
						// takes the monster's exp and gold back off expReward and goldReward.
						this.damage = -this.monsterTables[this.targetIndex - 3].maxHp;
						this.ammo[this.targetIndex - 3] = this.monsterTables[this.targetIndex - 3].defense;
						this.counter[this.targetIndex - 3] = 0;
						this.canCallAlly[this.targetIndex - 3] = false;
						this.blocked[this.targetIndex - 3] = false;
						this.confused[this.targetIndex - 3] = false;
						this.asleep[this.targetIndex - 3] = false;
						this.actionCode[this.targetIndex - 3] = 17;
						this.expReward -= this.monsterTables[this.targetIndex - 3].exp;
						this.goldReward -= this.monsterTables[this.targetIndex - 3].gold;
					}
					break;
				default:
					break;
				}
			}

			this.state[0] = 200;
			// These actions refresh the panels at step 650 instead of here.
			if ((action != 15) && ((((((action != 3) && (action != 4)) && (action != 11)) && (action != 263)) && (action != 262)) && (action != 10) && (action != 264))) {
				refreshCommandButtons();
			}
			break;
		case 200:
			if ((this.actionStep > 0) && (action != 13)){
				this.message.skipMode = true;
			}

			if (this.messages[0] != null){
				this.message.showText(this.messages[0]);
			}

			// Action 261 (0x105) removes the monster first, at step 300.
			if ((this.actionStep == 0) && (action == 261)) {
				this.state[0] = 300;
			} else {
				this.state[0] = 400;
			}
			break;
		case 300:
			if (this.message.active){
				break;
			}
			this.hp[this.activeSlot] = 0;
			this.enemyPresent[this.activeSlot] = false;
			this.needsRefresh = true;
			this.game.sound.play(62, 5);
			this.message.appendText(APP.getTextData().battleTexts[0][84], true);
			this.state[0] = 310;
			break;
		case 310:
			if (this.message.active || this.game.sound.isPlaying()){
				break;
			}
			this.message.skipMode = true;
			this.message.showText(this.messages[0]);
			this.state[0] = 400;
			break;
		case 400:
			if (this.message.active || this.busyTimer != 0){
				break;
			}
			this.message.skipMode = false;
			beginEffect(this.effectKind);

			if (((this.effectKind & 0xf0000) != 262144) && (this.effectId >= 0)){
				this.game.sound.play(this.effectId, 5);
			}

			this.state[0] = 500;
			break;
		case 500:
			if (this.busyTimer != 0) {
				break;
			}
			if (this.targetIndex < 3){
				// Party damage is applied after the animation.
				APP.getParty().applyDamage(this.targetIndex, this.damage);
			}
			if ((action != 15) && ((((((action != 3) && (action != 4)) && (action != 11)) && (action != 263)) && (action != 262)) && (action != 10) && (action != 264))) {
				refreshCommandButtons();
			}

			if (this.messages[1] != null){
				this.message.appendText(this.messages[1], true);
			}
			this.state[0] = 650;
			break;
		case 650:
			if (((action == 15) || (action == 3)) || (((action == 4) || (action == 11)) || (action == 263)) || ((action == 262) || (action == 10))){
				refreshCommandButtons();
			}
			this.state[0] = 700;
			break;
		case 700:
			if (this.message.active || this.game.sound.isPlaying()) {
				break;
			}
			if (this.targetIndex < 3) {
				if (APP.getParty().hp[this.targetIndex] <= 0){
					APP.getParty().hp[this.targetIndex] = 0;
					this.abilities[this.targetIndex] = 0;
					// A fallen member gets the fall message except after 260 and 261; after spells
					// and breath it follows the attack text.
					if ((action != 260) && (action != 261)) {
						if (((action & 0xf00) == 256) || (action == 7) || (action == 8) || (action == 9)) {
							this.message.skipMode = true;
							if (this.messages[0] != null) {
								this.message.showText(this.messages[0]);
								this.message.update(false);
							}
							this.message.skipMode = false;
							this.message.appendText(APP.getTextData().battleTexts[0][3], true);
						} else {
							this.message.showText(APP.getTextData().battleTexts[0][3]);
						}
					}
				} else if ((action == 3) && (this.damage > 0)) {
					if (!APP.getParty().afflicted[this.targetIndex]){
						// Action 3 afflicts on a hit one time in four.
						if ((this.game.nextRandom() & 3) == 3) {
							APP.getParty().afflicted[this.targetIndex] = true;
							this.message.showText(APP.getTextData().battleTexts[0][30]);
						}
					}
				} else if ((action == 4) && (this.damage > 0)) {
					// Action 4 sets a hit member's charged to 4 when nextRandom() is under 24576
					// and it was 0.
					if (this.game.nextRandom() < 24576) {
						if (this.charged[this.targetIndex] == 0) {
							this.charged[this.targetIndex] = 4;
							this.message.showText(APP.getTextData().battleTexts[0][73]);
						}
					}
				}

				refreshCommandButtons();
			} else {
				this.hp[this.targetIndex - 3] -= this.damage;
				if (this.hp[this.targetIndex - 3] <= 0) {
					this.hp[this.targetIndex - 3] = 0;
					this.enemyPresent[this.targetIndex - 3] = false;

					if (this.damage > 0){
						this.message.showText(APP.getTextData().battleTexts[0][4]);
					}

					this.message.statusChanged = true;
					this.needsRefresh = true;
				}

				// Negative damage (a revive or a call) adds to hp and puts the monster back in the
				// present set.
				if (this.damage < 0) {
					this.enemyPresent[this.targetIndex - 3] = true;
					this.message.statusChanged = true;
					this.needsRefresh = true;
				}
			}
			this.state[0] = 800;
			break;
		case 800:
			if (this.message.active){
				break;
			}
			this.actionStep+=1;
			// Action 13 always runs two steps; others run until a target index of 0 or -1.
			if (action == 13) {
				if (this.actionStep < 2){
					this.state[0] = 100;
				} else {
					this.state[0] = 999;
				}
			} else if (this.targets[this.actionStep] > 0){
				this.state[0] = 100;
			} else {
				this.state[0] = 999;
			}
			break;
		case 999:
			if (this.message.active){
				break;
			}
			if (((action & 0xf00) == 256) || ((action & 0xf00) == 768)) {
				// Spells spend MP at the end, except for monster types 80 and 81, and MP is
				// floored at 0.
				if ((this.monsterIds[this.activeSlot] != 80) && (this.monsterIds[this.activeSlot] != 81)) {
					this.mp[this.activeSlot] -= GameData.spellInfo[this.actionCode[this.activeSlot] & 0xff].mpCost;
				}
				if (this.mp[this.activeSlot] < 0){
					this.mp[this.activeSlot] = 0;
				}
			} else if (action == 6){
				this.active2[this.activeSlot] = 0;
			}

			result = true;
			break;
		}

		return result;
	}

	public int summonMonster() {
		// Brings a monster of the caller's group into the first empty or fallen slot and returns
		// that slot, or -1 when there is no slot or no free spot.
		int slot = -1;
		int candidate = 0;

		for (int group = 0; group < 7; group++) {
			if (this.active2[group] == 0) {
				slot = group;
				break;
			} else if (this.hp[group] <= 0) {
				slot = group;
				break;
			}
		}

		if (slot != -1) {
			candidate = pickRandomSlot(slot);
		}

		if ((slot != -1) && (candidate != 0)) {
			int nx;

			this.active2[slot] = 1;
			// Code 17 keeps the newcomer idle for the rest of the round.
			this.actionCode[slot] = 17;
			this.counter[slot] = 0;
			this.canCallAlly[slot] = false;
			this.blocked[slot] = false;
			this.confused[slot] = false;
			this.asleep[slot] = false;
			this.enemyPresent[slot] = true;
			this.enemyDamaged[slot] = false;
			this.chargeTurns[slot] = 0;
			this.enemyExp[slot] = -1;
			this.cardSlots[slot] = this.cardSlots[this.actorIndex - 3];

			this.monsterIds[slot] = this.slotUnits[this.cardSlots[slot]];
			this.enemyAttack[slot] = this.kinds[this.cardSlots[slot]];

			// step the value until no living monster of the same kind shares it (modulo 26)
			if (this.enemyAttack[slot] >= 26) {
				for (int idx = 0; idx < 7; idx++) {
					if (this.active2[idx] != 0 && this.hp[idx] > 0) {
						if (this.monsterIds[idx] == this.monsterIds[slot]) {
							if (this.enemyAttack[idx] % 26 == this.enemyAttack[slot] % 26) {
								this.enemyAttack[slot] += 1;
								idx = -1;
							}
						}
					}
				}
			}

			// Every group of this type now counts one past the newcomer, so its names keep
			// letters.
			for (nx = 0; nx < 3; nx++) {
				if (this.slotUnits[nx] == this.monsterIds[slot]) {
					this.kinds[nx] = this.enemyAttack[slot] + 1;
				}
			}

			this.monsterTables[slot] = new GameData.MonsterTable(GameData.monsters[this.monsterIds[slot]]);

			this.hp[slot] = this.monsterTables[slot].maxHp;
			this.mp[slot] = this.monsterTables[slot].maxMp;
			this.ammo[slot] = this.monsterTables[slot].defense;

			// HP is 80-100 percent of the table max.
			int adjust = 100 - (this.game.nextRandom() % 21);
			this.hp[slot] = ((adjust * this.hp[slot]) / 100);

			this.posX[slot] = candidate;
			nx = enemyStatTable[this.monsterIds[slot]][1] - enemyStatTable[this.monsterIds[slot]][3] + 134;
			this.anchorX[slot] = nx;
			return slot;
		} else {
			return -1;
		}
	}

	public void resetControl(int ctlId) {
		// Enables and shows a slot's button and its content view, resets its scroll and clears its
		// highlight.
		this.menuButtons[ctlId].setTouchEnabled(true);
		this.menuButtons[ctlId].setVisible(true);
		this.menuButtons[ctlId].getContentView().setTouchEnabled(true);
		this.menuButtons[ctlId].getContentView().setVisible(true);
		this.menuButtons[ctlId].getContentView().resetScroll();
		this.menuButtons[ctlId].getContentView().setHighlighted(false);
	}

	public int countActiveGroups() {
		// 0 for a single monster, 1 for several monsters all in one group, 2 once two groups
		// appear; update picks message variants by it.
		int disabled = -1;
		int cnt = 0;

		for (int g = 0; g < 7; g++) {
			if (this.active2[g] != 0) {
				if (disabled == -1) {
					disabled = this.cardSlots[g];
				} else if (disabled != this.cardSlots[g]) {
					return 2;
				}
				cnt++;
			}
		}

		if (cnt > 1) {
			return 1;
		}
		return 0;
	}

	public void layoutMenu(int menuId) {
		// 0 gives the short list area and 1 the tall one; both sit on the bottom margin.
		if (this.scrollView != null) {
			switch (menuId) {
			case 0:
				this.scrollView.setSize(320.0F, APP.getLayout().menuHeight);
				this.scrollView.setPosition(0.0F, APP.getLayout().screenHeight - this.scrollView.getSize().height
						- APP.getLayout().bottomMargin);
				break;
			case 1:
				this.scrollView.setSize(320.0F, APP.getLayout().menuHeightTall);
				this.scrollView.setPosition(0.0F, APP.getLayout().screenHeight - this.scrollView.getSize().height
						- APP.getLayout().bottomMargin);
				break;
			default:
				break;
			}
		}
	}

	public int chooseMonsterAction() {
		// For a member's hit on a monster: 2 (stumble) half the time when the member has blocked2;
		// 1 (dodge) when the monster's counter is not above 0, it is not confused and nextRandom()
		// is under dodgeRate * 1024; else 0. Example: dodgeRate 4 dodges below 4096.
		int action = 0;
		int mon = this.targetIndex - 3;

		if ((this.actorIndex < 3) && (this.blocked2[this.actorIndex]) && ((this.game.nextRandom() & 1) == 1)) {
			action = 2;
		} else if ((this.counter[mon] <= 0) && (!this.confused[mon])
				&& (this.game.nextRandom() < (this.monsterTables[mon].dodgeRate * 1024))) {
			action = 1;
		}
		return action;
	}

	public void setMessageText(int cmdId) {
		// 0 lays out the name view with the two command title views beside it; 1 sets the name and
		// shows it; 2 hides it.
		switch (cmdId) {
		case 0: {
			String name = APP.getParty().names[this.actorIndex];

			this.emptyView.setTextAlign(2);
			this.emptyView.setSize(114.0F, 30.0F);

			this.emptyView.setPosition(2.0F, this.scrollView.getFrame().height
					- this.emptyView.getSize().height - 4.0F);

			this.emptyView.setText(name);

			APP.applyStyle(1, this.emptyView);

			// Title view 0 is 84 wide at x 116, and title view 1 is 114 wide at x 202.
			float width = 320.0F - (228.0F + 4.0F * 2.0F);
			commandViews[0].setPosition(2.0F + 114.0F, 0.0F);
			commandViews[0].setSize(width, 30.0F);
			commandViews[1].setPosition(2.0F + (width + (114.0F + 2.0F)), 0.0F);
			commandViews[1].setSize(114.0F, 30.0F);

			for (int loop = 0; loop < commandViews.length; loop++) {
				commandViews[loop].detach();
				this.emptyView.addChild(commandViews[loop]);
			}
		}
			break;
		case 1: {
			String name = APP.getParty().names[this.actorIndex];
			this.emptyView.setText(name);
			this.emptyView.show();
			break;
		}
		case 2:
			this.emptyView.hide();
			break;
		default:
			break;
		}
	}

	public int chooseAttackAction() {
		// For a monster's hit on a member: 2 (miss) half the time when the monster is confused.
		// Otherwise a member with charged not above 0 dodges (1) when wearing equipment 20 and
		// (nextRandom() & 7) is 1, or when nextRandom() is under 1024.
		int action = 0;
		int monsterSlot = this.actorIndex - 3;

		if ((this.confused[monsterSlot]) && ((this.game.nextRandom() & 1) == 1)) {
			action = 2;
		} else if (this.charged[this.targetIndex] <= 0) {
			if ((APP.getParty().hasEquipment(this.targetIndex, 20))
					&& (((this.game.nextRandom() & 7) == 1))) {
				action = 1;
			} else if (this.game.nextRandom() < 1024) {
				action = 1;
			}
		}
		return action;
	}

	public void createControl(int ctlId) {
		// Replaces the slot's button with a new one with scrolling off; setup or init fills it in.
		if (this.menuButtons[ctlId] != null) {
			SLFunc.consume(this.menuButtons[ctlId]);
			this.menuButtons[ctlId] = null;
		}

		this.menuButtons[ctlId] = new CCtrlView();
		this.menuButtons[ctlId].setScrollEnabled(false);
	}


    public SLImage img4;
    public float fadeRate;
    public SLImage background[];
    public int[] statusA;
    public int[] statusB;
    public int[] statusC;
    public int[] evtCount;
    public int[] type;
    public boolean[] statusA2;
    public boolean[] statusA4;
    public CUIView iconViews[];
    public SLImage bitmap4;
    public boolean refreshBG;
    public int guardTurns;
    public int entranceCounter;
    public int maskA;
    public int maskB;
    public int imgCurr;
    public int effectType;
    public int effectCounter;
    public int effectTarget;
    public boolean particlesActive;
    public CUIView messageList;

    public void drawEntrance() {
        // Draws the battle each frame: the dimmed screen, the scene rendered at half size then
        // doubled, and the opening band. The first call after setupEncounter only counts down
        // entranceCounter.
        if (this.entranceCounter > 0) {
            this.entranceCounter--;
            return;
        }

        // One-shot flag: the actionFlags buttons are rebuilt once, on the first frame that gets past
        // the delay.
        if (this.refreshBG) {
            this.refreshBG = false;
            this.refreshCommandButtons();
        }

        // Dims the screen up to half alpha as fadeRate reaches 1.
        SLRender3D.fillRect(0.0F, 0.0F, 320.0F, APP.getScreen().height, SLColor.argb(0, 0, 0, (int) (128.0F * this.fadeRate)));

        // draw the scene into an offscreen bitmap first
        SLRender3D.beginTarget(this.bitmapB);
        SLRender3D.setColor(255, 255, 255, 255);
        SLRender3D.setBlendMode(10);
        SLRender3D.drawBitmap(this.backgroundBitmap, 0.0F, 46.0F);

        // Monsters show only once the band is fully open and attackFlags[0] is at least 1.
        if (this.fadeRate >= 1.0F && this.attackFlags[0] >= 1) {
            SLRender3D.setBlendMode(11);
            this.drawEnemies(true);
        }

        // Effects draw into the same offscreen bitmap, above the monsters.
        this.playEffect();
        SLRender3D.endTarget();
        SLRender3D.beginTarget(this.shadowBitmap);
        SLRender3D.setScale(2.0F, 2.0F);
        SLRender3D.drawBitmap(this.bitmapB, 0.0F, -92.0F);
        SLRender3D.endTarget();
        SLRender3D.setScale(0.66665F, 0.66665F);

        // the visible band opens vertically from the middle as fadeRate grows
        int top = (int) (145.0F + 67.9983F * (1.0F - this.fadeRate) + APP.getScreen().offsetY);
        // Example: fadeRate 0.5 takes source rows 51-152 (height 102) at y 145 + 34 plus the
        // screen offset; at 1, all 204 rows from 145.
        int srcY = (int) (102.0F - 102.0F * this.fadeRate);
        int srcHeight = (int) (204.0F * this.fadeRate);

        SLRender3D.drawBitmapRegion(this.shadowBitmap, 0.0F, top, 0.0F, srcY, 512.0F, srcHeight);
        SLRender3D.setBlendMode(1);
    }

    public void onAnimationStep() {
    }

    public void playEffect() {
        // Advances the effect beginEffect started by one frame and sets busyTimer to 0 when it
        // ends; the action step machines wait on that.
        final int[] ofs = new int[] {2, -2, 2, -2};

        if (this.busyTimer == 0) {
            return;
        }

        switch (this.busyTimer) {
            case 0x10000: // flash
                if (this.effectCounter <= 0) {
                    this.busyTimer = 0;
                } else {
                    this.effectCounter--;

                    if (this.effectTarget >= 3) {
                        // Flash: the target monster's statusA4 is on for two frames and off for
                        // two.
                        if (this.effectCounter % 4 == 2) {
                            this.statusA4[this.effectTarget - 3] = true;
                        } else if (this.effectCounter % 4 == 0) {
                            this.statusA4[this.effectTarget - 3] = false;
                        }
                    }
                }
                break;

            case 0x20000: // blink out
                if (this.effectCounter <= 0) {
                    this.busyTimer = 0;
                } else {
                    this.effectCounter--;

                    if (this.effectTarget >= 3) {
                        // Blink: statusA2 goes off for two frames and back on for two.
                        if (this.effectCounter % 4 == 2) {
                            this.statusA2[this.effectTarget - 3] = false;
                            this.onAnimationStep();
                        } else if (this.effectCounter % 4 == 0) {
                            this.statusA2[this.effectTarget - 3] = true;
                        }
                    }
                }
                break;

            case 0x30000: // shake
                if (this.effectCounter <= 0) {
                    this.busyTimer = 0;
                } else {
                    this.effectCounter--;

                    // Shake: the member panels and the message box move by 2 pixels either way,
                    // back to 0 on the last frame.
                    int phase = this.effectCounter % 4;
                    int offset = ofs[phase];

                    if (this.effectCounter == 0) {
                        offset = 0;
                    }
                    int slot = 0;

                    for (int iconIndex = 0; iconIndex < 3; iconIndex++) {
                        if (this.iconViews[iconIndex] != null) {
                            this.iconViews[iconIndex].setPosition(slot * this.iconViews[iconIndex].getSize().width + offset, this.iconViews[iconIndex].getPosition().y);
                            slot++;
                        }
                    }

                    APP.getScene().msgBox.setPosition(offset, APP.getScene().msgBox.getPosition().y);

                    this.message.textShown = true;
                    this.message.skipCount = offset;
                }
                break;

            case 0x40000: // sprite animation
                this.onAnimationStep();
                this.drawEnemies(false);
                SLRender3D.resetTransform();
                SLRender3D.setColor(255, 255, 255, 255);

                // Layout 4: five copies side by side, the 2nd and 4th mirrored, with each frame
                // held for two calls. Example: effectCounter 5 shows column 10 of the row.
                if (Battle.monsterParamTable[this.imgCurr][5] == 4) {
                    if (this.effectCounter / 2 < 8) {
                        int frame = Battle.monsterParamTable[this.imgCurr][8 + (this.effectCounter / 2)];

                        if (frame >= 0) {
                            int drawY = Battle.monsterParamTable[this.imgCurr][7];
                            int width = Battle.monsterParamTable[this.imgCurr][3];
                            int height = Battle.monsterParamTable[this.imgCurr][4];
                            // Frames sit three to a row in the effect image.
                            int srcX = width * (frame % 3);
                            int srcY = height * (frame / 3);
                            SLRender3D.drawImageRegion(this.bitmap4, width * 0, drawY, srcX, srcY, width, height);
                            SLRender3D.drawImageRegion(this.bitmap4, width * 2, drawY, srcX, srcY, width, height);
                            SLRender3D.drawImageRegion(this.bitmap4, width * 4, drawY, srcX, srcY, width, height);
                            SLRender3D.setScale(-1.0F, 1.0F);
                            SLRender3D.drawImageRegion(this.bitmap4, width * 1, drawY, srcX, srcY, width, height);
                            SLRender3D.drawImageRegion(this.bitmap4, width * 3, drawY, srcX, srcY, width, height);
                            this.effectCounter++;
                        } else {
                            this.busyTimer = 0;
                        }
                    } else {
                        this.busyTimer = 0;
                    }
                } else if (Battle.monsterParamTable[this.imgCurr][5] == 5) {
                    // This layout runs 13 steps from partIndexTable, up to 5 sprites per step. A
                    // -2 in part 0 fills the battle area instead.
                    if (this.effectCounter / 2 < 13) {
                        for (int part = 0; part < 5; part++) {
                            int sprite = Battle.partIndexTable[this.effectCounter / 2][part];

                            if (sprite >= 0) {
                                int dstX = Battle.partRects[sprite][0];
                                int dstY = Battle.partRects[sprite][1];
                                int srcX = Battle.partRects[sprite][2];
                                int srcY = Battle.partRects[sprite][3];
                                int width = Battle.partRects[sprite][4];
                                int height = Battle.partRects[sprite][5];

                                // sprites 1 and 3 are drawn mirrored
                                if (sprite == 1 || sprite == 3) {
                                    SLRender3D.setScale(-1.0F, 1.0F);
                                }
                                SLRender3D.drawImageRegion(this.bitmap4, dstX, dstY, srcX, srcY, width, height);
                            } else if (sprite == -2 && part == 0) {
                                SLRender3D.fillRect(0.0F, 46.0F, 240.0F, 102.0F, SLColor.rgb(200, 255, 255));
                            }
                        }
                        this.effectCounter++;
                    } else {
                        this.busyTimer = 0;
                    }
                } else {
                    // Other layouts draw one sprite at the target monster: x at its centre plus
                    // column 6, y from its top as the layout says plus column 7, kept within y
                    // 46..148.
                    if (this.effectCounter / 2 < 8) {
                        int frame = Battle.monsterParamTable[this.imgCurr][8 + (this.effectCounter / 2)];
                        int enemy = this.effectTarget - 3;

                        if (frame < 0 || enemy < 0) {
                            this.busyTimer = 0;
                        } else {
                            int baseX = this.posX[enemy];
                            int posY = this.anchorX[enemy];
                            int posX = Battle.enemyStatTable[this.monsterIds[enemy]][2] / 2 + baseX;

                            if (Battle.monsterParamTable[this.imgCurr][5] == 0) {
                                posY += Battle.enemyStatTable[this.monsterIds[enemy]][3];
                            } else if (Battle.monsterParamTable[this.imgCurr][5] == 1) {
                                posY += Battle.enemyStatTable[this.monsterIds[enemy]][3] / 2;
                            } else if (Battle.monsterParamTable[this.imgCurr][5] == 3) {
                                posY = 0;
                            }
                            posX += Battle.monsterParamTable[this.imgCurr][6];
                            int drawY = posY + Battle.monsterParamTable[this.imgCurr][7];
                            int width = Battle.monsterParamTable[this.imgCurr][3];
                            int height = Battle.monsterParamTable[this.imgCurr][4];
                            int srcX = width * frame;

                            // keep the sprite inside the battle window
                            if (drawY < 46) {
                                drawY = 46;
                            }
                            // Example: height 40 at y 120 is moved up to 108.
                            posY = drawY + height > 148 ? 148 - height : drawY;

                            SLRender3D.drawImageRegion(this.bitmap4, posX, posY, srcX, 0, width, height);
                            this.effectCounter++;
                        }
                    } else {
                        this.busyTimer = 0;
                    }
                }

                // The effect image is released as soon as the effect ends.
                if (this.busyTimer == 0) {
                    this.releaseBattleImage();
                }
                break;

            default:
                this.busyTimer = 0;
                this.effectCounter = 0;
                break;
        }

        SLRender3D.resetTransform();
        SLRender3D.setColor(255, 255, 255, 255);
    }

    public void loadBattleImage() {
        // Loads the effect image named by column 0 of the current animation row, replacing any
        // previous one; nothing loads when imgCurr is negative.
        if (this.imgCurr >= 0) {
            this.releaseBattleImage();
            int mode = Battle.monsterParamTable[this.imgCurr][1];
            int count = Battle.monsterParamTable[this.imgCurr][2];
            int resourceId = Battle.monsterParamTable[this.imgCurr][0] + 350;
            SLBitmap bmp = APP.getResources().loadBitmap(GameData.effectImageFiles[Battle.monsterParamTable[this.imgCurr][0]]);
            this.img4 = SLImage.create(bmp, 4);
            this.img4.setSmooth(true);
            this.bitmap4 = this.img4;

            if (this.bitmap4 != null && count > 0) {}
        }
    }

    public void releaseBattleImage() {
        if (this.img4 != null) {
            SLFunc.release(this.img4);
            this.img4 = null;
        }
    }

    public void updateSelection() {
        // Polls the first 20 list buttons once per frame. A control reporting isFocused becomes
        // the choice (selectedIndex, with hoveredIndex -1); one reporting isTapped is selected and
        // becomes hoveredIndex, with the spell bar or item description refreshed. Only the first
        // such control counts.
        boolean focused = false;
        boolean tapped = false;
        int activeIndex = -1;
        int index;
        int other;

        for (index = 0; index < 20; index++) {
            if (!this.buttonVisible[index] || this.menuButtons[index] == null || this.menuButtons[index].getControl() == null) {
                continue;
            }

            if (this.menuButtons[index].getControl().isTouched()) {
                this.game.sound.play(41, 5);
            }

            if (this.selectedIndex != index && this.menuButtons[index].getControl().isFocused()) {
                focused = true;
                activeIndex = index;
                this.selectedIndex = index;
                this.hoveredIndex = -1;
                this.currentMessage = this.menuButtons[index].getControl().getLabel().getText();
                break;
            }

            if (this.hoveredIndex != index && this.menuButtons[index].getControl().isTapped()) {
                tapped = true;
                this.menuButtons[index].select();
                this.selectedIndex = -1;
                activeIndex = this.hoveredIndex = index;
                this.currentMessage = this.menuButtons[index].getControl().getLabel().getText();

                if (this.pendingCommand == 2 && this.actionFlags[1] == 100) {
                    this.showSpellInfo(false);
                    this.showSpellInfo(true);
                    this.setLabel(this.actorIndex, 2, this.currentMessage, true);
                } else if (this.pendingCommand == 4 && this.actionFlags[1] != 200 && this.actionFlags[1] != 300) {
                    this.refreshNameLabel(false);
                    this.refreshNameLabel(true);
                    this.setLabel(this.actorIndex, 2, this.currentMessage, true);
                }

                break;
            }
        }

        if (focused || tapped) {
            // entries 1 and 4 stand for each other in this actionFlags layout
            if (this.actionFlags[0] == 100 && index == 1) {
                if (focused) {
                    this.selectedIndex = 4;
                } else if (tapped) {
                    this.hoveredIndex = 4;
                }
            } else if (this.actionFlags[0] == 100 && index == 4) {
                if (focused) {
                    this.selectedIndex = 1;
                } else if (tapped) {
                    this.hoveredIndex = 1;
                }
            }

            // reset every other visible entry
            for (other = 0; other < 40; other++) {
                // Both branches reset every other visible button and leave the active one as it
                // is.
                if (activeIndex <= 13) {
                    if (this.buttonVisible[other] && activeIndex != other) {
                        if (this.menuButtons[other] != null) {
                            this.menuButtons[other].setState(0);
                        }
                    }
                } else if (this.buttonVisible[other]) {
                    if (activeIndex != other) {
                        if (this.menuButtons[other] != null) {
                            this.menuButtons[other].setState(0);
                        }
                    }
                }
            }
        }

        // messageList's page arrows move its scroll index by one, with a sound.
        if (this.messageList != null) {
            this.messageList.updatePageLabel();

            if (this.messageList.isScrollUp()) {
                this.game.sound.play(41, 5);
                this.messageList.setScrollIndex(this.messageList.getScrollIndex() - 1);

            } else if (this.messageList.isScrollDown()) {
            	this.game.sound.play(41, 5);
                this.messageList.setScrollIndex(this.messageList.getScrollIndex() + 1);
            }
        }
    }

    // ------------------------------------------------------------------ this build's battle data

    /** Fixed (event) battles, per row: event id, monster id, count in group 1, count in group 2. */
    public static final int[][] commandTable = {{0, 0, 1, 0}, {1, 0, 2, 0}, {2, 0, 2, 1}};
    /** Event battles, per row: the first four as commandTable, then the item dropped (0 none). */
    public static final int[][] EVENT_BATTLES = {{0, 0, 1, 0, 0}, {1, 0, 2, 0, 0}, {2, 0, 2, 1, 0}};
    /** A random encounter's low HP (0-9) replaced by one of eight values of its row. */
    public static final int[][] statThresholdTable = {
            {1, 1, 1, 1, 2, 2, 2, 3}, {1, 1, 1, 2, 2, 2, 3, 3}, {2, 2, 2, 2, 3, 3, 3, 4}, {3, 3, 3, 3, 4, 4, 4, 5},
            {4, 4, 4, 4, 5, 5, 5, 6}, {5, 5, 5, 5, 6, 6, 6, 7}, {6, 6, 6, 6, 7, 7, 7, 8}, {7, 7, 7, 7, 8, 8, 8, 9},
            {8, 8, 8, 8, 9, 9, 9, 10}, {9, 9, 9, 9, 10, 10, 10, 11}};

    // ------------------------------------------------------------------ windows and panels

    /** Builds the battle scene: the background pieces rendered once into backgroundBitmap, the enemy sprites. */
    public void setupScene() {
        // The three bitmaps are made once and kept across battles.
        if (backgroundBitmap == null) {
            backgroundBitmap = SLBitmap.create(256, 256);
        }
        if (bitmapB == null) {
            bitmapB = SLBitmap.create(256, 256);
        }
        if (shadowBitmap == null) {
            shadowBitmap = SLBitmap.create(512, 512);
        }
        // updateBackground sets backgroundBitmap as the render target; each pass is ended here
        updateBackground(false);
        SLRender3D.endTarget();
        updateBackground(true);
        SLRender3D.endTarget();
        // Group sprites load after the background.
        loadEnemyImages();
    }

    /** The message window: closed and emptied, then shown for the battle's lines. */
    public void setMessageWindow(boolean visible) {
        if (!visible) {
            message.close();
            message.clear();
        }
        message.visible = visible;
    }

    /** The level the scene is dimmed to while the battle band opens. */
    public void setFadeLevel(int level) {
        fadeAlpha = level;
    }

    /** Creates the battle's windows: the list area, the status window, the command window, the name view and the cancel panel. */
    public void initWindows() {
        if (scrollView == null) {
            scrollView = new CUIView();
            scrollView.setScale(320.0F, APP.layout().listHeight);
            scrollView.setPosition(0.0F, APP.layout().screenHeight - APP.layout().bottomMargin - scrollView.getSize().y);
            APP.addView(1, scrollView);
        }
        scrollView.show();
        // Each view is created only when missing, so later battles reuse them.
        if (statusView == null) {
            statusView = new CUIView();
            statusView.setTouchable(false);
            APP.addView(1, statusView);
        }
        if (commandWindow == null) {
            commandWindow = new CUIView();
            commandWindow.setTouchable(false);
            commandWindow.setScale(320.0F, APP.layout().commandAreaHeight);
            commandWindow.setPosition(0.0F, APP.layout().screenHeight - APP.layout().commandAreaHeight - APP.layout().bottomMargin);
        }
        // the acting member's name and the two command title views, in the list area
        if (emptyView == null) {
            emptyView = new CUIView();
            scrollView.addChild(emptyView);
        }
        for (int i = 0; i < commandViews.length; i++) {
            if (commandViews[i] == null) {
                commandViews[i] = new CUIView();
            }
        }
        setCommandPanel(false);
    }

    /** The cancel panel below the lists (ctrlView, its arrow icon): made when missing, then shown or hidden. */
    public void setCommandPanel(boolean show) {
        if (ctrlView == null) {
            ctrlView = new CCtrlView();
            ctrlView.setup(2, 320.0F - APP.getLayout().buttonWidth, APP.getLayout().screenHeight - APP.getLayout().bottomMargin - APP.getLayout().buttonHeight, APP.getLayout().buttonWidth, APP.getLayout().buttonHeight, "", 1);
            arrowImageView = new CUIImageView(new SLImageView(game.arrowImage));
            ctrlView.addChild(arrowImageView);
            APP.addView(1, ctrlView);
        }
        // show true makes the panel visible, since setCtrlVisible takes a hide flag.
        setCtrlVisible(!show);
    }

    /** The cursor beside the current member's commands. */
    public void setCursorVisible(boolean visible) {
        if (cursorImageView == null && visible) {
            cursorImageView = new CUIImageView(new SLImageView(game.arrowImage));
            APP.addView(1, cursorImageView);
        }
        if (cursorImageView != null) {
            cursorImageView.setVisible(visible);
        }
    }

    public void setCursor(int row) {
        cursorRow = row;
    }

    /** The hero's own commands, defend and run (buttons 3 and 4). */
    public void setHeroCommands(boolean show) {
        for (int i = 3; i < 5; i++) {
            if (menuButtons[i] != null) {
                menuButtons[i].setVisible(show);
            }
        }
    }

    /** The command menu of the member being asked; closing it hides the cursor. */
    public void setCommandMenu(boolean open) {
        menuOpen = open;
        setCursorVisible(open);
    }

    /** 2: the party's commands are all in. */
    public void setInputMode(int mode) {
        menuMode = mode;
    }

    /** The field's command and status menus, hidden while a battle runs. */
    public void setMenusVisible(boolean command, boolean status) {
        APP.getCommandMenu().setVisible(command);
        APP.getStatusMenu().setVisible(status);
    }
}
