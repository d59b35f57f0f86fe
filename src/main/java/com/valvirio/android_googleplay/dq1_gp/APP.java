/*
 * Gives every part of the game static access to the one running Dq1 held in gameMain. Each method
 * returns one of its fields or subsystems, writes one of its fields, or forwards a call to it.
 * Many methods are aliases that reach the same member under another name: for example, getMask and
 * getFade return the same object, and setWaitTimer and setWindowTimer write one shared counter.
 * gameMain must be assigned before any call, because every method dereferences it. The returned
 * objects and arrays are the game's own references, so changes made through them reach the game at
 * once.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec2;

public class APP {
    /** The running game, set by Dq1.setup. */
    static Dq1 gameMain;


    public static void showMessageWindow()
    {
        gameMain.showMessageWindow();
    }

    public static SLTouchPanel getTouchPanel()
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

    /**
     * Path index and pathPhase are one value: this reads it and setPathIndex writes it. isPathMode
     * tests the separate pathMode field for non-zero.
     */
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

    public static void setActionTimer(float actionTimer)
    {
        gameMain.actionTimer = actionTimer;
    }

    public static void setPathIndex(int pathIndex)
    {
        gameMain.pathPhase = pathIndex;
    }

    /**
     * Writes needsRedraw, the same flag that redraw sets to true.
     */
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

    /**
     * The event lock is the eventTriggered field, which isEventLock reads back.
     */
    public static void setEventLock(boolean eventLock)
    {
        gameMain.eventTriggered = eventLock;
    }

    public static boolean isTouchStarted()
    {
        return gameMain.touchStarted;
    }

    public static void setMapReady(boolean mapReady)
    {
        gameMain.mapInitDone = mapReady;
    }

    public static boolean isTouching()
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
        // Stores the argument as puppetsLoaded exactly as passed.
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

    /**
     * Returns the touchPanel field itself, which isTapped, isTouched and getTouchPoint also read.
     * getTouchPanel asks the game's getTouchPanel method instead.
     */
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
        // Casts gameMain to GameMain to reach player, so the running game must be a GameMain when
        // this is called.
        return ((GameMain) gameMain).player;
    }

    public static Puppet[] getPuppets()
    {
        return gameMain.puppets;
    }

    public static boolean[] getPuppetActive()
    {
        // Returns the game's own array, so writing an element changes which puppets count as
        // active; getPuppetEnabled returns this same array.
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
        // Same object as getGameData.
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

    /* The accessors the screens call, in the same style. */
    public static Dq1 getGame()
    {
        return gameMain;
    }

    public static Mask getFade()
    {
        // getFade, getSaveData, getScreen, getPad and getSePlayer return the same fields as
        // getMask, getDataFile, getVariable, getKeyView and getSound.
        return gameMain.mask;
    }

    public static DataFile getSaveData()
    {
        return gameMain.dataFile;
    }

    public static Dq1Variable getScreen()
    {
        return gameMain.variable;
    }

    public static CKeyView getPad()
    {
        return gameMain.keyView;
    }

    public static Debug getOverlay()
    {
        return gameMain.debug;
    }

    public static Sound getSePlayer()
    {
        return gameMain.sound;
    }

    public static SLAssets getAssets()
    {
        return gameMain.assets;
    }

    public static boolean[] getPuppetEnabled()
    {
        return gameMain.puppetActive;
    }

    /** The scene the state machine runs: 1 title, 2 game, 3 ending. */
    public static int getSceneId()
    {
        return gameMain.state;
    }

    public static int getNextScene()
    {
        // Reads the same state field as getSceneId, so a scene written by setScene is reported by
        // both.
        return gameMain.state;
    }

    public static void setScene(int scene)
    {
        gameMain.state = scene;
    }

    /** The ending's last step: it has released the sound, so the game is built anew (as a return to the title) before the scene. */
    public static void restartToScene(int scene)
    {
        // sound is cleared before restart runs, so restart sees no sound object. state is written
        // only after restart, so any state restart leaves is replaced by scene.
        gameMain.sound = null;
        gameMain.restart();
        gameMain.state = scene;
    }

    /** True while a fade of the mask runs. */
    public static void setFading(boolean fading)
    {
        gameMain.fadeActive = fading;
    }

    public static boolean isFading()
    {
        return gameMain.fadeActive;
    }

    public static boolean isIndoors()
    {
        // mapId 0 counts as outdoors; any other id, negative ones included, counts as indoors.
        return gameMain.map.mapId != 0;
    }

    public static int getRegion()
    {
        // Same result as getEncounterGroup.
        return gameMain.getEncounterGroup();
    }

    public static boolean isBusy()
    {
        // Reads message.active only; the inputLocked flag that setBusy writes is not consulted.
        return gameMain.message.active;
    }

    public static void setBusy(boolean busy)
    {
        gameMain.inputLocked = busy;
    }

    public static void setPlayerControl(boolean control)
    {
        // Inverse of setBusy on the same inputLocked field: setPlayerControl(false) has the same
        // effect as setBusy(true).
        gameMain.inputLocked = !control;
    }

    public static void setPromptVisible(boolean visible)
    {
        gameMain.message.arrowView.setVisible(visible);
    }

    public static void setFrameVisible(boolean visible)
    {
        gameMain.message.window.setFrameVisible(visible);
    }

    public static void setTextClosing(boolean closing)
    {
        gameMain.message.setHidden(closing);
    }

    public static void setAnimationRate(float rate)
    {
        gameMain.frameDelta = rate;
    }

    /** 2 while the pad's keys are in use, so a key press answers a prompt. */
    public static int getInputMode()
    {
        // Any non-zero keyFlags gives 2 and zero gives 1; for example, keyFlags 0x4 returns 2.
        return gameMain.keyFlags != 0 ? 2 : 1;
    }

    public static boolean isDecidePressed()
    {
        // Tests only bit 0x10 of keyTriggerFlags, so other bits set alongside it do not change the
        // answer.
        return (gameMain.keyTriggerFlags & 0x10) != 0;
    }

    public static boolean isTapped()
    {
        return gameMain.touchPanel.isTapped();
    }

    public static boolean isTouched()
    {
        return gameMain.touchPanel.isTouchDown();
    }

    public static SLVec2 getTouchPoint()
    {
        return gameMain.touchPanel.getTouchPosition();
    }

    public static void setWindowTimer(int waitTimer)
    {
        // Window timer and wait timer are the same waitCounter field.
        gameMain.waitCounter = waitTimer;
    }

    public static int getWindowTimer()
    {
        return gameMain.waitCounter;
    }

    public static boolean addToLayer(int index, SLView view)
    {
        return gameMain.addView(index, view);
    }

    public static void startEvent()
    {
        gameMain.event.startMapEvent();
    }

    public static void setFlags(boolean reload, boolean force)
    {
        // setFlags and startFade both only forward to loadMapIfNeeded with the same two arguments,
        // exactly as loadMapIfNeeded does.
        gameMain.loadMapIfNeeded(reload, force);
    }

    public static void startFade(boolean reload, boolean force)
    {
        gameMain.loadMapIfNeeded(reload, force);
    }

    public static void redraw()
    {
        gameMain.needsRedraw = true;
    }

    public static void refreshPuppets()
    {
        // refreshPuppets and resetFieldObjects both call loadPuppets, and releaseResources calls
        // releasePuppets.
        gameMain.loadPuppets();
    }

    public static void resetFieldObjects()
    {
        gameMain.loadPuppets();
    }

    public static void releaseResources()
    {
        gameMain.releasePuppets();
    }

    public static void resetFieldState()
    {
        gameMain.resetQueues();
    }

    public static void resetMapState()
    {
        // Does what resetFieldObjects and then resetFieldState do, in that order.
        gameMain.loadPuppets(); // the new map's people: its load released the last map's
        gameMain.resetQueues();
    }

    public static void resetMapView()
    {
        gameMain.refreshMap();
    }
}
