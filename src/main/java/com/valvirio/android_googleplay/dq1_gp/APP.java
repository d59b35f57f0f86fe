package com.valvirio.android_googleplay.dq1_gp;

/**
 * Static access to gameMain's members. Each method only reads a field, assigns a field or forwards
 * one call, with no checks. Any call made before gameMain is set throws NullPointerException.
 */
public class APP {
    /** The running game, set by Dq1.setup. */
    static Dq1 gameMain;


    public static void clearState()
    {
        gameMain.showMessageWindow();
    }

    public static SLTouchPanel getTouchPanel2()
    {
        return gameMain.getTouchPanel();
    }

    public static int tryEncounterBattle()
    {
        return gameMain.tryEncounterBattle();
    }

    public static int getEncounterGroup()
    {
        return gameMain.getEncounterGroup();
    }

    public static void refreshMap()
    {
        gameMain.refreshMap();
    }

    public static void clearDrawQueue()
    {
        gameMain.clearDrawQueue();
    }

    public static void showExitDialog()
    {
        gameMain.showFinishDialog();
    }

    public static int getPathIndex()
    {
        return gameMain.pathPhase;
    }

    public static DataFile getDataFile()
    {
        return gameMain.dataFile;
    }

    public static Title getTitle()
    {
        return gameMain.title;
    }

    public static Ending getEnding()
    {
        return gameMain.ending;
    }

    public static Sound getSound()
    {
        return gameMain.sound;
    }

    public static SLResData getResData()
    {
        return gameMain.resData;
    }

    public static boolean isPathMode()
    {
        return gameMain.pathMode != 0;
    }

    public static void resetQueues()
    {
        gameMain.resetQueues();
    }

    /**
     * The setters only assign the field and trigger nothing else here. Order them as gameMain's
     * own code expects to find the values.
     */
    public static void setActionTimer(float actionTimer)
    {
        gameMain.actionTimer = actionTimer;
    }

    public static void setPathIndex(int pathIndex)
    {
        gameMain.pathPhase = pathIndex;
    }

    public static void setRefreshRequested(boolean refreshRequested)
    {
        gameMain.needsRedraw = refreshRequested;
    }

    public static void loadMapIfNeeded(boolean reload, boolean force)
    {
        gameMain.loadMapIfNeeded(reload, force);
    }

    public static boolean checkView(int index, SLView view)
    {
        return gameMain.checkView(index, view);
    }

    public static void setWaitTimer(int waitTimer)
    {
        gameMain.waitCounter = waitTimer;
    }

    public static void setEventLock(boolean eventLock)
    {
        gameMain.eventTriggered = eventLock;
    }

    public static boolean initialize()
    {
        return gameMain.touchStarted;
    }

    public static void setMapReady(boolean mapReady)
    {
        gameMain.mapInitDone = mapReady;
    }

    public static boolean clearText()
    {
        return gameMain.touching;
    }

    public static Dq1Variable getVariable()
    {
        return gameMain.variable;
    }

    public static SLVec2 getTouchPos()
    {
        return gameMain.touchPos;
    }

    public static void setNeedsReload(boolean needsReload)
    {
        gameMain.puppetsLoaded = needsReload;
    }

    public static void setInitialized(boolean initialized)
    {
        gameMain.initialized = initialized;
    }

    public static boolean isTouchActive()
    {
        return gameMain.touchActive;
    }

    public static SLTouchPanel getSubTouchPanel()
    {
        return gameMain.touchPanel;
    }

    public static Map getMap()
    {
        return gameMain.map;
    }

    public static Player getPlayer()
    {
        return ((GameMain) gameMain).player;
    }

    /**
     * Returns the array itself, not a copy, so writes through it change gameMain.puppets directly.
     * getPuppetActive behaves the same way.
     */
    public static Puppet[] getPuppets()
    {
        return gameMain.puppets;
    }

    public static boolean[] getPuppetActive()
    {
        return gameMain.puppetActive;
    }

    public static Mask getMask()
    {
        return gameMain.mask;
    }

    public static GameData getGameData()
    {
        return gameMain.gameData;
    }

    public static PlayerData getPlayerData()
    {
        return gameMain.playerData;
    }

    public static Command getCommand()
    {
        return gameMain.command;
    }

    public static CKeyView getKeyView()
    {
        return gameMain.keyView;
    }

    public static CUIView getUiView()
    {
        return gameMain.menuView;
    }

    public static CCtrlView getCtrlView()
    {
        return gameMain.subCtrlView;
    }

    public static Message getMessage()
    {
        return gameMain.message;
    }

    public static GameData getGameDataAlt()
    {
        return gameMain.gameData;
    }

    public static Event getEvent()
    {
        return gameMain.event;
    }

    public static Battle getBattle()
    {
        return gameMain.battle;
    }

    public static Shop getShop()
    {
        return gameMain.shop;
    }

    public static int getWaitTimer()
    {
        return gameMain.waitCounter;
    }

    public static boolean isEventLock()
    {
        return gameMain.eventTriggered;
    }

    public static void loadPuppets()
    {
        gameMain.loadPuppets();
    }

    public static void releasePuppets()
    {
        gameMain.releasePuppets();
    }
}
