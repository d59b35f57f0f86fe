/*
 * Holds fixed tables and adjustable state: a list of map labels, a list of sounds whose names come
 * from GameData.soundNames, counter and value arrays, arrays of view slots, two packed colours and
 * flags for visibility and pausing. The tables are static and are built once when the class is
 * first initialised. The remaining fields belong to each instance and start at zero, null, false
 * or the given colours.
 */
package com.valvirio.android_googleplay.dq1_gp;

public class Debug {
    /**
     * Each label pairs a map code, written in full-width letters, with a Japanese place name; the
     * entries follow a fixed order rather than sorting by code.
     */
    private static final String[] names = {"ＷＭ ワールド", "Ｍ10 ラダトームの城 1Ｆ", "Ｍ11 ラダトームの城 2Ｆ", "Ｍ11ＯＰ ラダトームの城 2Ｆ", "Ｍ12 ラダトームの城 Ｂ1Ｆ", "Ｍ20 ラダトームの町", "Ｍ30 リムルダールの町", "Ｍ40 ガライの町", "Ｍ50 マイラの村", "Ｍ60 メルキドの町 1Ｆ", "Ｍ61 メルキドの町 2Ｆ左", "Ｍ62 メルキドの町 2Ｆ右", "Ｍ70 ドムドーラの町", "Ｈ10 雨のほこら 1Ｆ", "Ｈ11 雨のほこら Ｂ1Ｆ", "Ｈ20 聖なるほこら 1Ｆ", "Ｈ21 聖なるほこら Ｂ1Ｆ", "Ｄ10 ロトの洞窟 Ｂ1Ｆ", "Ｄ11 ロトの洞窟 Ｂ2Ｆ", "Ｄ20 岩山の洞窟 Ｂ1Ｆ", "Ｄ21 岩山の洞窟 Ｂ2Ｆ", "Ｄ30 沼地の洞窟 Ｂ1Ｆ", "Ｄ40 ガライの墓 Ｂ1Ｆ", "Ｄ41 ガライの墓 Ｂ2Ｆ", "Ｄ42 ガライの墓 Ｂ3Ｆ", "Ｄ43 ガライの墓 Ｂ4Ｆ", "Ｄ50 竜王の城 1Ｆ", "Ｄ51 竜王の城 Ｂ1Ｆ", "Ｄ52 竜王の城 Ｂ2Ｆ", "Ｄ53 竜王の城 Ｂ3Ｆ", "Ｄ54 竜王の城 Ｂ4Ｆ", "Ｄ55 竜王の城 Ｂ5Ｆ", "Ｄ56 竜王の城 Ｂ6Ｆ", "Ｄ57 竜王の城 Ｂ7Ｆ", "Ｍ10ＥＤ ラダトームの城 1Ｆ"};
    /**
     * The entries follow a fixed, non-ascending order, and each one reads its name at the same
     * index it stores as its id, so name and id always agree. GameData.soundNames is read when
     * this class is initialised.
     */
    private static Debug$debugSound[] sounds = {new Debug$debugSound(GameData.soundNames[18], 18), new Debug$debugSound(GameData.soundNames[17], 17), new Debug$debugSound(GameData.soundNames[20], 20), new Debug$debugSound(GameData.soundNames[16], 16), new Debug$debugSound(GameData.soundNames[24], 24), new Debug$debugSound(GameData.soundNames[0], 0), new Debug$debugSound(GameData.soundNames[11], 11), new Debug$debugSound(GameData.soundNames[22], 22), new Debug$debugSound(GameData.soundNames[2], 2), new Debug$debugSound(GameData.soundNames[14], 14), new Debug$debugSound(GameData.soundNames[25], 25), new Debug$debugSound(GameData.soundNames[7], 7), new Debug$debugSound(GameData.soundNames[8], 8), new Debug$debugSound(GameData.soundNames[9], 9), new Debug$debugSound(GameData.soundNames[12], 12), new Debug$debugSound(GameData.soundNames[15], 15), new Debug$debugSound(GameData.soundNames[38], 38), new Debug$debugSound(GameData.soundNames[10], 10), new Debug$debugSound(GameData.soundNames[19], 19), new Debug$debugSound(GameData.soundNames[23], 23), new Debug$debugSound(GameData.soundNames[21], 21), new Debug$debugSound(GameData.soundNames[13], 13), new Debug$debugSound(GameData.soundNames[26], 26), new Debug$debugSound(GameData.soundNames[27], 27), new Debug$debugSound(GameData.soundNames[28], 28), new Debug$debugSound(GameData.soundNames[29], 29), new Debug$debugSound(GameData.soundNames[30], 30), new Debug$debugSound(GameData.soundNames[31], 31), new Debug$debugSound(GameData.soundNames[32], 32), new Debug$debugSound(GameData.soundNames[35], 35), new Debug$debugSound(GameData.soundNames[36], 36), new Debug$debugSound(GameData.soundNames[37], 37), new Debug$debugSound(GameData.soundNames[39], 39), new Debug$debugSound(GameData.soundNames[40], 40), new Debug$debugSound(GameData.soundNames[41], 41), new Debug$debugSound(GameData.soundNames[42], 42), new Debug$debugSound(GameData.soundNames[43], 43), new Debug$debugSound(GameData.soundNames[44], 44), new Debug$debugSound(GameData.soundNames[45], 45), new Debug$debugSound(GameData.soundNames[46], 46), new Debug$debugSound(GameData.soundNames[47], 47), new Debug$debugSound(GameData.soundNames[48], 48), new Debug$debugSound(GameData.soundNames[49], 49), new Debug$debugSound(GameData.soundNames[50], 50), new Debug$debugSound(GameData.soundNames[51], 51), new Debug$debugSound(GameData.soundNames[52], 52), new Debug$debugSound(GameData.soundNames[53], 53), new Debug$debugSound(GameData.soundNames[54], 54), new Debug$debugSound(GameData.soundNames[55], 55), new Debug$debugSound(GameData.soundNames[56], 56), new Debug$debugSound(GameData.soundNames[57], 57)};
    private int cursor = 0;
    /**
     * counters holds 2 ints and values holds 15, all starting at 0.
     */
    public int[] counters = new int[2];
    public int[] values = new int[15];
    /**
     * Slots for 60 and 7 views, all null at construction.
     */
    CCtrlView[] views = new CCtrlView[60];
    CCtrlView[] menuViews = new CCtrlView[7];
    /**
     * Starts hidden; paused likewise starts false.
     */
    public boolean visible = false;
    /**
     * Colours packed from red, green and blue by SLColor.packRgb: white for text and 255, 200, 0
     * for the highlight.
     */
    public int textColor = SLColor.packRgb(255, 255, 255);
    public int highlightColor = SLColor.packRgb(255, 200, 0);



    public boolean paused = false;

    public static void trace() {
    }

}
