/*
 * Gives the rest of the game static access to one shared Dq2 instance held in gameMain. Every
 * method except getAreas and applyStyle reads or writes fields of that instance, or forwards calls
 * to it, and keeps no state of its own. Many methods are alternate names for the same object:
 * getGameData, story, flags and getSettings all hand back the one gameData, so a change made
 * through any name is seen through every other. gameMain has to be assigned before the first call,
 * because each such call dereferences it.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class APP {
	/**
	 * It is never assigned in this class; until something in the package sets it, every call here
	 * except getAreas and applyStyle throws NullPointerException at the dereference.
	 */
	static Dq2 gameMain;


	public static void showMessageBox() {
		gameMain.showMessageBox();
	}

	public static boolean isMenuOpen() {
		return gameMain.menuOpen;
	}

	public static void refreshMusic() {
		gameMain.refreshMusic();
	}

	/**
	 * Goes through Dq2.getTouchPanel(), whereas getInput, input and getTouch read the touchPanel
	 * field directly.
	 */
	public static SLTouchPanel getTouchPanel() {
		return gameMain.getTouchPanel();
	}

	public static int getCurrentTileType() {
		return gameMain.getCurrentTileType();
	}

	public static void showExitDialog() {
		gameMain.showExitDialog();
	}

	public static int getPendingState() {
		return gameMain.pendingState;
	}

	/**
	 * getDataFile and getSaveData return the same dataFile, the one autoSave saves through.
	 */
	public static DataFile getDataFile() {
		return gameMain.dataFile;
	}

	public static Title getTitle() {
		return gameMain.title;
	}

	public static Ending getEnding() {
		return gameMain.ending;
	}

	public static Sound getSound() {
		return gameMain.sound;
	}

	/**
	 * Returns the resData field; getAssets and its six other names read the separate assets field,
	 * which has the same type.
	 */
	public static SLResData getResData() {
		return gameMain.resData;
	}

	public static boolean isSceneChanged() {
		return gameMain.sceneChanged;
	}

	public static void onTileEntered() {
		gameMain.onTileEntered();
	}

	public static boolean isOnSpecialTile() {
		return gameMain.isOnSpecialTile();
	}

	public static void clearDrawTexts() {
		gameMain.clearDrawTexts();
	}

	public static SLDialog getDialog() {
		return gameMain.dialog;
	}

	/**
	 * setFrameAccumulator and forceUpdate both overwrite the accumulator with the given value;
	 * neither adds to it.
	 */
	public static void setFrameAccumulator(float _frameAccumulator) {
		gameMain.frameAccumulator = _frameAccumulator;
	}

	public static void setPendingState(int _pendingState) {
		gameMain.pendingState = _pendingState;
	}

	public static void showCtrlView(CCtrlView _ctrlView) {
		gameMain.showCtrlView(_ctrlView);
	}

	public static void setDialog(SLDialog _dialog) {
		gameMain.dialog = _dialog;
	}

	public static void setNeedsRedraw(boolean _needsRedraw) {
		gameMain.needsRedraw = _needsRedraw;
	}

	public static boolean hitTest(int i, SLView _view) {
		return gameMain.hitTest(i, _view);
	}

	public static void setPauseFrames(int _pauseFrames) {
		gameMain.pauseFrames = _pauseFrames;
	}

	public static void setBusy(boolean _busy) {
		gameMain.busy = _busy;
	}

	public static boolean wantsMove() {
		return gameMain.wantsMove;
	}

	public static void setLastTileAction(int _lastTileAction) {
		gameMain.lastTileAction = _lastTileAction;
	}

	public static void setMusicEnabled(boolean _musicEnabled) {
		gameMain.musicEnabled = _musicEnabled;
	}

	public static boolean isTouching() {
		return gameMain.touching;
	}

	public static SLVec2 getTouchPos() {
		return gameMain.touchPos;
	}

	public static void updateUiLayout(int i) {
		gameMain.updateUiLayout(i);
	}

	public static void setMenuOpen(boolean _menuOpen) {
		gameMain.menuOpen = _menuOpen;
	}

	/**
	 * A touch panel separate from touchPanel, which getInput, input and getTouch return.
	 */
	public static SLTouchPanel getSecondTouchPanel() {
		return gameMain.secondTouchPanel;
	}

	public static void changeFacing(int facing) {
		gameMain.changeFacing(facing);
	}

	public static void setUiReady(boolean _uiReady) {
		gameMain.uiReady = _uiReady;
	}

	public static Map getMap() {
		return gameMain.map;
	}

	/**
	 * updateMusic, restoreBgm and playFieldBgm make the same call: each passes its flag as the
	 * first argument and always false as the second.
	 */
	public static void updateMusic(boolean isLong) {
		gameMain.updateMusic(isLong, false);
	}

	public static Player getPlayer() {
		return gameMain.player;
	}

	public static void setSceneFlag(boolean _sceneFlag) {
		gameMain.sceneFlag = _sceneFlag;
	}

	public static Puppet[] getPuppets() {
		return gameMain.puppets;
	}

	public static boolean[] getPuppetActive() {
		return gameMain.puppetActive;
	}

	public static Mask getMask() {
		return gameMain.mask;
	}

	public static GameData getGameData() {
		return gameMain.gameData;
	}

	public static PlayerData getPlayerData() {
		return gameMain.playerData;
	}

	public static Command getCommand() {
		return gameMain.command;
	}

	public static CKeyView getKeyView() {
		return gameMain.keyView;
	}

	public static CUIView getUiView() {
		return gameMain.uiView;
	}

	public static Dq2Variable getVariables() {
		return gameMain.variables;
	}

	public static CCtrlView getCtrlView() {
		return gameMain.ctrlView;
	}

	public static Message getMessage() {
		return gameMain.message;
	}

	/**
	 * A second GameData, distinct from the gameData that most of the data getters below return.
	 */
	public static GameData getGameData2() {
		return gameMain.gameData2;
	}

	public static Event getEvent() {
		return gameMain.event;
	}

	public static Battle getBattle() {
		return gameMain.battle;
	}

	public static Shop getShop() {
		return gameMain.shop;
	}

	public static int getPauseFrames() {
		return gameMain.pauseFrames;
	}

	public static boolean isBusy() {
		return gameMain.busy;
	}

	/**
	 * A second PlayerData, distinct from the playerData returned by getPlayerData, getParty and
	 * the other party names.
	 */
	public static PlayerData getPlayerData2() {
		return gameMain.playerData2;
	}

	public static void initPuppets() {
		gameMain.initPuppets();
	}

	public static void releasePuppetImages() {
		gameMain.releasePuppetImages();
	}

	/**
	 * message, getMessage and getMessageWindow all return the same message window, the one
	 * clearMessage and isWaiting use.
	 */
	public static Message message() {
		return gameMain.message;
	}

	public static Message getMessageWindow() {
		return gameMain.message;
	}

	public static GameData story() {
		return gameMain.gameData;
	}

	/**
	 * getConfig and the screen, layout, debug and input names further down all return the same
	 * variables object.
	 */
	public static Dq2Variable getConfig() {
		return gameMain.variables;
	}

	/**
	 * From here to getSpellData, and flags further down, each name returns the gameData reference
	 * itself, so every one reaches the same object.
	 */
	public static GameData getMessages() {
		return gameMain.gameData;
	}

	public static GameData getEvents() {
		return gameMain.gameData;
	}

	public static GameData progress() {
		return gameMain.gameData;
	}

	public static GameData getSave() {
		return gameMain.gameData;
	}

	public static GameData getGameFlags() {
		return gameMain.gameData;
	}

	public static GameData getEventState() {
		return gameMain.gameData;
	}

	public static GameData getGameState() {
		return gameMain.gameData;
	}

	public static GameData getOptions() {
		return gameMain.gameData;
	}

	public static GameData getScenario() {
		return gameMain.gameData;
	}

	public static GameData getSettings() {
		return gameMain.gameData;
	}

	public static GameData getTextData() {
		return gameMain.gameData;
	}

	public static GameData text() {
		return gameMain.gameData;
	}

	public static GameData getTexts() {
		return gameMain.gameData;
	}

	public static GameData texts() {
		return gameMain.gameData;
	}

	public static GameData strings() {
		return gameMain.gameData;
	}

	public static GameData getSpellData() {
		return gameMain.gameData;
	}

	/**
	 * getLeader, getHero, charas, getFollower and graphics all return the one player that
	 * setPartyVisible changes.
	 */
	public static Player getLeader() {
		return gameMain.player;
	}

	public static Player getHero() {
		return gameMain.player;
	}

	public static DataFile getSaveData() {
		return gameMain.dataFile;
	}

	/**
	 * The party names all return playerData, never playerData2.
	 */
	public static PlayerData getParty() {
		return gameMain.playerData;
	}

	public static PlayerData getPartyData() {
		return gameMain.playerData;
	}

	public static PlayerData party() {
		return gameMain.playerData;
	}

	public static PlayerData player() {
		return gameMain.playerData;
	}

	public static PlayerData shownParty() {
		return gameMain.playerData;
	}

	public static Dq2Variable getScreen() {
		return gameMain.variables;
	}

	public static Dq2Variable layout() {
		return gameMain.variables;
	}

	public static Dq2Variable getLayout() {
		return gameMain.variables;
	}

	public static Dq2Variable getScreenSize() {
		return gameMain.variables;
	}

	public static Dq2Variable getDebugSettings() {
		return gameMain.variables;
	}

	/**
	 * getNpcs, getCharas and actors return the live puppets array, so writes to its slots reach
	 * the game directly.
	 */
	public static Puppet[] getNpcs() {
		return gameMain.puppets;
	}

	public static Puppet[] getCharas() {
		return gameMain.puppets;
	}

	public static Player charas() {
		return gameMain.player;
	}

	public static Puppet[] actors() {
		return gameMain.puppets;
	}

	/**
	 * Both return the same live puppetActive array that getPuppetActive returns.
	 */
	public static boolean[] getNpcActive() {
		return gameMain.puppetActive;
	}

	public static boolean[] getCharaEnabled() {
		return gameMain.puppetActive;
	}

	/**
	 * All the map names return one map, whose frozen flag setFieldActive writes.
	 */
	public static Map getMapView() {
		return gameMain.map;
	}

	public static Map getMapData() {
		return gameMain.map;
	}

	public static Map field() {
		return gameMain.map;
	}

	public static Map getField() {
		return gameMain.map;
	}

	public static Map map() {
		return gameMain.map;
	}

	/**
	 * getFade, getFader and fader return the same mask that isFading reads.
	 */
	public static Mask getFade() {
		return gameMain.mask;
	}

	public static Mask getFader() {
		return gameMain.mask;
	}

	public static Mask fader() {
		return gameMain.mask;
	}

	public static Sound sound() {
		return gameMain.sound;
	}

	public static Sound getAudio() {
		return gameMain.sound;
	}

	public static Sound getBgmPlayer() {
		return gameMain.sound;
	}

	public static Sound getBgm() {
		return gameMain.sound;
	}

	public static SLResData getAssets() {
		return gameMain.assets;
	}

	public static SLResData assets() {
		return gameMain.assets;
	}

	public static SLResData resources() {
		return gameMain.assets;
	}

	public static SLResData getResources() {
		return gameMain.assets;
	}

	public static SLResData getResourceLoader() {
		return gameMain.assets;
	}

	public static SLResData getLoader() {
		return gameMain.assets;
	}

	public static SLResData files() {
		return gameMain.assets;
	}

	public static Event getEventSys() {
		return gameMain.event;
	}

	public static Event event() {
		return gameMain.event;
	}

	public static Shop shop() {
		return gameMain.shop;
	}

	public static Battle battle() {
		return gameMain.battle;
	}

	public static Command menu() {
		return gameMain.command;
	}

	public static Command getMenu() {
		return gameMain.command;
	}

	public static SLTouchPanel getInput() {
		return gameMain.touchPanel;
	}

	public static SLTouchPanel input() {
		return gameMain.touchPanel;
	}

	public static SLTouchPanel getTouch() {
		return gameMain.touchPanel;
	}
	/** Clears the window's lines and sets its cursor back to the top row, as the text command that clears a page does. */
	public static void clearMessage(boolean hide) {
		gameMain.message.clear();
		// The chained assignment zeroes the saved offset, then the line offset, then the column
		// offset; the panel is hidden only when hide is true, and the cleared contents are the
		// same either way.
		gameMain.message.columnOffset = gameMain.message.lineOffset = gameMain.message.savedOffset = 0;
		if (hide) gameMain.message.panel.hide();
	}

	/**
	 * addToLayer, addView and setLayer make the same call to hitChild, passing the layer and view
	 * unchanged.
	 */
	public static void addToLayer(int layer, SLView view) {
		gameMain.hitChild(layer, view);
	}

	public static void addView(int layer, SLView view) {
		gameMain.hitChild(layer, view);
	}

	public static void removeView(SLView view) {
		gameMain.isViewActive(view);
	}

	/**
	 * Zeroes the stepsSinceEncounter counter.
	 */
	public static void resetEncounter() {
		gameMain.stepsSinceEncounter = 0;
	}

	/**
	 * Reads the mask's own fading state, not the fading field that setMaskActive writes.
	 */
	public static boolean isFading() {
		return gameMain.mask.isFading();
	}

	public static void setMaskActive(boolean _maskActive) {
		gameMain.fading = _maskActive;
	}

	/** Blocking hides the pad; GameMain.updateUi shows it again once the field is idle, not a running service. */
	public static void setInputBlocked(boolean blocked) {
		// Passing false changes nothing here.
		if (blocked) gameMain.keyView.setEnabled(false);
	}

	public static Dq2 getGame() {
		return gameMain;
	}

	public static void resetInput() {
		gameMain.touchPanel.clearInput();
	}

	/**
	 * reloadNpcs and loadCharas both rebuild through setupNpcs; reloadObjects and loadObjects both
	 * rebuild through setupObjects.
	 */
	public static void reloadNpcs() {
		gameMain.setupNpcs();
	}

	public static void loadCharas() {
		gameMain.setupNpcs();
	}

	public static void reloadObjects() {
		gameMain.setupObjects();
	}

	public static void loadObjects() {
		gameMain.setupObjects();
	}

	/**
	 * The boolean form matches setNeedsRedraw; the no-argument form always sets the flag to true.
	 */
	public static void redraw(boolean _needsRedraw) {
		gameMain.needsRedraw = _needsRedraw;
	}

	public static void redraw() {
		gameMain.needsRedraw = true;
	}

	public static Dq2 getWindowManager() {
		return gameMain;
	}

	public static Dq2 getScene() {
		return gameMain;
	}

	/**
	 * Reports the showCollisionArea setting held in variables.
	 */
	public static boolean isRevealAll() {
		return gameMain.variables.showCollisionArea;
	}

	public static void forceUpdate(float _frameAccumulator) {
		gameMain.frameAccumulator = _frameAccumulator;
	}

	public static void restoreBgm(boolean forceRestart) {
		gameMain.updateMusic(forceRestart, false);
	}

	public static Dq2 system() {
		return gameMain;
	}

	public static Command getChoiceWindow() {
		// getChoiceWindow, getWindow, status and images all return the command window, as
		// getCommand and getMenu do.
		return gameMain.command;
	}

	public static CUIView getStatusView() {
		// getStatusView, statusPanel, statusWindow and getStatusMenu all return uiView.
		return gameMain.uiView;
	}

	public static CCtrlView getObjectView() {
		return gameMain.ctrlView;
	}

	/**
	 * Sets warpLocked; no other method here touches that field.
	 */
	public static void setEventLock(boolean _warpLocked) {
		gameMain.warpLocked = _warpLocked;
	}

	public static void setPartyVisible(boolean _visible) {
		gameMain.player.visible = _visible;
	}

	public static Player getFollower() {
		return gameMain.player;
	}

	public static void updateViews() {
		gameMain.stopRoot();
	}

	public static Dq2 dialogs() {
		return gameMain;
	}

	/**
	 * Stores the inverse: setFieldActive(true) sets map.frozen to false, and false freezes the
	 * map.
	 */
	public static void setFieldActive(boolean active) {
		gameMain.map.frozen = !active;
	}

	public static Dq2 getFonts() {
		return gameMain;
	}

	public static Dq2 getFontManager() {
		return gameMain;
	}

	public static void handleEvents() {
		gameMain.event.runScript();
	}

	public static Dq2 getSession() {
		return gameMain;
	}

	/**
	 * With an argument, the new state goes straight into sceneState. The no-argument form copies
	 * returnState into it, the value getReturnScene reports.
	 */
	public static void changeScene(int _sceneState) {
		gameMain.sceneState = _sceneState;
	}

	public static void changeScene() {
		gameMain.sceneState = gameMain.returnState;
	}

	public static int getReturnScene() {
		return gameMain.returnState;
	}

	public static void setEventMode(boolean _running) {
		gameMain.event.running = _running;
	}

	public static boolean isWaiting() {
		return gameMain.message.waitingInput;
	}

	/**
	 * Writes the same musicEnabled field as setMusicEnabled.
	 */
	public static void setSoundRequest(boolean _musicEnabled) {
		gameMain.musicEnabled = _musicEnabled;
	}

	/**
	 * setWaitTime and getWaitTime share pauseFrames with setPauseFrames and getPauseFrames.
	 */
	public static void setWaitTime(int _pauseFrames) {
		gameMain.pauseFrames = _pauseFrames;
	}

	public static int getWaitTime() {
		return gameMain.pauseFrames;
	}

	public static void setNextScene(int _nextSceneId) {
		gameMain.nextSceneId = _nextSceneId;
	}

	/**
	 * isSuspended and isPaused read the same paused flag.
	 */
	public static boolean isSuspended() {
		return gameMain.paused;
	}

	public static boolean isPaused() {
		return gameMain.paused;
	}

	public static Command getWindow() {
		return gameMain.command;
	}

	public static CKeyView menuPanel() {
		return gameMain.keyView;
	}

	public static CUIView statusPanel() {
		return gameMain.uiView;
	}

	public static Command status() {
		return gameMain.command;
	}

	/**
	 * flashCount reads back the effectFrames count that startFlash sets.
	 */
	public static int flashCount() {
		return gameMain.effectFrames;
	}

	public static void startFlash(int _effectFrames) {
		gameMain.effectFrames = _effectFrames;
	}

	/**
	 * Calls dataFile.saveGame directly; nothing is queued here.
	 */
	public static void autoSave() {
		gameMain.dataFile.saveGame();
	}

	public static void restart(boolean _restartPending) {
		gameMain.restartPending = _restartPending;
	}

	/**
	 * Writes the fixed value 3 into sceneState, the field changeScene also sets.
	 */
	public static void endCredits() {
		gameMain.sceneState = 3;
	}

	public static Command images() {
		return gameMain.command;
	}

	/**
	 * Reads the static GameData.touchAreas, so unlike the other accessors it works even while
	 * gameMain is unset.
	 */
	public static SLRect[] getAreas() {
		return GameData.touchAreas;
	}

	/**
	 * Reads event.running, the flag setEventMode writes, so it is true whenever that flag is set.
	 */
	public static boolean isReviveEventActive() {
		return gameMain.event.running;
	}

	public static void selectObject(int _lastTouchIndex) {
		gameMain.lastTouchIndex = _lastTouchIndex;
	}
	public static Player graphics() {
		return gameMain.player;
	}

	public static CUIView statusWindow() {
		return gameMain.uiView;
	}

	/**
	 * mainWindow and getCommandMenu return menuButtonView, a different control from the ctrlView
	 * that getCtrlView and getObjectView return.
	 */
	public static CCtrlView mainWindow() {
		return gameMain.menuButtonView;
	}

	public static CCtrlView getCommandMenu() {
		return gameMain.menuButtonView;
	}

	public static CUIView getStatusMenu() {
		return gameMain.uiView;
	}

	public static void playFieldBgm(boolean forceRestart) {
		gameMain.updateMusic(forceRestart, false);
	}

	/**
	 * Reports the touch panel's back-press state.
	 */
	public static boolean isKeyPressed() {
		return gameMain.touchPanel.isBackPressed();
	}

	public static Dq2Variable getInputState() {
		return gameMain.variables;
	}

	public static Dq2 getMainView() {
		return gameMain;
	}

	public static void setLayer(int layer, SLView view) {
		gameMain.hitChild(layer, view);
	}

	public static GameData flags() {
		return gameMain.gameData;
	}

	/**
	 * storyStage read straight from playerData.
	 */
	public static int getGameStage() {
		return gameMain.playerData.storyStage;
	}

	/**
	 * Returns the live list, so callers that add or remove entries change the game's own task
	 * list.
	 */
	public static java.util.ArrayList<Integer> getTaskList() {
		return gameMain.taskList;
	}

	/**
	 * Only sets the given view's frame image and never touches gameMain, so it works even before
	 * that is set.
	 */
	public static void applyStyle(int style, CUIView view) {
		view.setFrameImage(style);
	}

}
