/*
 * Singleton game object that builds the game's parts and drives its scenes. initialize creates
 * sound, save data, event handler, title and ending in that order, sets up aliases through
 * linkParts, resets the save data and makes sure the save file exists. restart tears the parts
 * down and calls initialize again. updateScene runs per frame as a state machine over sceneState,
 * with sceneChanged true only on the frame after a change, so each scene's entry method runs once.
 * The remaining methods forward to GameMain under the names other parts call.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class Dq2 extends GameMain {
	/**
	 * Created on first use by getInstance; the constructor also registers the object as
	 * APP.gameMain.
	 */
	protected static Dq2 instance;

	public Title title;
	public Ending ending;
	public GameData gameData2;
	public PlayerData playerData2;
	public DataFile dataFile;
	public Event event;
	public Sound sound;
	
	public int screenWidth;
	public int screenHeight;
	
	public int frameCount;
	public int sceneState;
	public int nextSceneId;
	public int previousState;
	
	public int returnState;
	public boolean restartPending;
	public boolean paused;
	public boolean loadPending;
	public boolean sceneChanged;
	
	public Dq2Variable variables = new Dq2Variable();
	
	public SLDialog dialog;
	public SLResData resData;
	public SLResData assets;
	
	public SLTouchPanel touchPanel2;
	
	public Dq2() {
		this.variables = new Dq2Variable();
		APP.gameMain = this;
	}
	
	public static Dq2 getInstance() {
		if (instance == null) {
			instance = new Dq2();
		}
		return instance;
	}
	
	/**
	 * previousState is taken before the switch and compared after it, so sceneChanged is true next
	 * frame exactly when this frame changed the state. When restartPending is set in state 2,
	 * restart's initialize sets state 0, then this method sets 1; since 1 differs from 2,
	 * title.init runs on the next frame.
	 */
	public static void updateScene(Dq2 gameInstance) {
		if (gameInstance.finishDialog.isFinished()) {
			Open.openPortal();
		}
		if (gameInstance.sound != null) {
			gameInstance.sound.beginFrame();
		}
		gameInstance.previousState = gameInstance.sceneState;
		switch (gameInstance.sceneState) {
		// State 0 only moves on to 1, so the title starts one frame after initialize.
		case 0:
			gameInstance.sceneState = 1;
			break;
		case 1:
			if (gameInstance.sceneChanged) {
				gameInstance.title.init();
			}
			gameInstance.title.update();
			break;
		case 2:
			if (gameInstance.sceneChanged) {
				gameInstance.enterMap();
			}
			gameInstance.updateGame();
			if (gameInstance.restartPending) {
				gameInstance.restartPending = false;
				gameInstance.restart();
				gameInstance.sceneState = 1;
			}
			break;
		case 3:
			if (gameInstance.sceneChanged) {
				gameInstance.ending.init();
			}
			gameInstance.ending.update();
			break;
		// State 7 hands over to 2, so enterMap runs on the following frame through sceneChanged.
		case 7:
			gameInstance.sceneState = 2;
			break;
		}
		if (gameInstance.sceneState != gameInstance.previousState) {
			gameInstance.sceneChanged = true;
		} else {
			gameInstance.sceneChanged = false;
		}
		if (gameInstance.sound != null) {
			gameInstance.sound.endFrame();
		}
	}
	
	@Override
	public void onStart() {
		// Frees resources before initialize loads them again.
		releaseResources();
		initialize();
		showMessageBox();
	}
	
	/**
	 * Clears every part reference, seeds the random generator and opens the resource archives. It
	 * then builds the parts, each further step running only while screenHeight is still 0.
	 * resetSaveData and createSaveFile run after init and linkParts. It ends in state 0 with
	 * sceneChanged set and input disabled.
	 */
	public boolean initialize() {
		float s = getOffsetY();
		variables.setOffsetY(s);
		
		this.screenHeight = 0;
		this.frameCount = 0;
		this.title = null;
		this.ending = null;
		this.gameData2 = null;
		this.playerData2 = null;
		this.dataFile = null;
		this.event = null;
		this.sound = null;
		this.paused = false;
		this.loadPending = false;
		this.restartPending = false;
		this.returnState = 0;
		this.randomSeed = SLFunc.randomInt();
		this.nextSceneId = -1;
		loadResources();
		if (this.screenHeight == 0) {
			this.sound = new Sound();
			this.sound.setup(this);
			if (this.screenHeight == 0) {
				if (this.screenHeight == 0) {
					if (this.screenHeight == 0) {
						this.dataFile = new DataFile(this);
						if (this.screenHeight == 0) {
							this.event = new Event();
							this.event.game = this;
							if (this.screenHeight == 0) {
								init(this);
								linkParts();
								sound.start();
								this.dataFile.resetSaveData();
								this.dataFile.createSaveFile();
								if (this.screenHeight == 0) {
									this.title = new Title(this);
									this.talk = this.title;
									if (this.screenHeight == 0) {
										this.ending = new Ending();
										if (this.screenHeight == 0) {
											APP.getInput().setEnabled(false);
											this.sceneState = 0;
											this.sceneChanged = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}
	
	public int nextRandom() {
		// linear congruential step on the stored seed
		this.randomSeed = this.randomSeed * 1812433253 + 7;
		// Bits 16 to 31 of the seed, cast to a signed short and shifted by 32768, give 0 to 65535.
		// From seed 0 the seed becomes 7 and the result is 0 + 32768 = 32768.
		return (short)(this.randomSeed >> 16 & 0xFFFF) + 32768;
	}

	/**
	 * Stops sound and resets the views, drops title, save data and sound, then rebuilds everything
	 * through initialize. The linkParts call inside initialize repoints aliases such as saveData
	 * at the new objects.
	 */
	public void restart() {
		this.sound.stopAll();
		showMessageBox();
		this.keyView.reset();
		this.uiView.reset();
		this.ctrlView.reset();
		this.menuButtonView.reset();
		if (this.title != null) {
			SLFunc.consume(this.title);
			this.title = null;
		}
		if (this.dataFile != null) {
			SLFunc.consume(this.dataFile);
			this.dataFile = null;
		}
		if (this.sound != null) {
			this.sound.stopAll();
			SLFunc.consume(this.sound);
			this.sound = null;
		}
		releaseResources();
		initialize();
		showMessageBox();
	}
	
	void loadResources() {
		this.resData = SLResData.openByName("dq2_res.dat", 358840390);
		if (this.resData == null) {
			this.resData = null;
		}
		// The downloaded archive (DLActivity stores it in the data folder) holds everything else.
		this.assets = SLResData.openFile(null, DLActivity.RESOURCE_FILE_NAME, 358840390, false);
	}
	
	@Override
	public void setTouchPanel(SLTouchPanel newTouchPanel) {
		// Keeps its own reference before GameMain handles the panel.
		touchPanel2 = newTouchPanel;
		super.setTouchPanel(newTouchPanel);
	}

	// The parts under the names the scenes reach them by; linkParts sets them after init.
	public int randomSeed;
	public DataFile saveData;
	public PlayerData nameData;
	public PlayerData party;
	public GameData optionData;
	public GameData data;
	public Player pointer;
	public Player follower;
	public Mask fader;
	public Mask screenFade;
	public Mask screenEffect;
	public SLTouchPanel backKey;
	public SLTouchPanel backButton;
	public SLTouchPanel secondTouchPanel;
	public Sound sceneCtrl;
	public Sound soundCtrl;
	public Event eventCtrl;
	public Command menu;
	public Command partyView;
	public Command images;
	public CCtrlView topPanel;
	public CUIView bottomPanel;
	public Title talk;
	public Dq2Variable config;
	public Dq2Variable mode;
	public CKeyView controller;
	public boolean warpLocked;
	public boolean showLogo;
	public boolean menuOpen;
	public boolean wantsMove;
	public boolean uiReady;
	public boolean sceneFlag;
	public int pendingState;

	/** The message panel, which a battle shake moves. */
	public CUIView msgBox;

	/**
	 * Each alias field copies a reference at this moment. A part replaced later, as restart
	 * replaces dataFile, shows through its aliases only after this runs again. dialog is created
	 * only when missing, while screen gets a new 320 by 512 bitmap on every call.
	 */
	void linkParts() {
		saveData = dataFile;
		nameData = party = playerData;
		optionData = data = gameData;
		pointer = follower = player;
		fader = screenFade = screenEffect = mask;
		backKey = backButton = secondTouchPanel = touchPanel;
		sceneCtrl = soundCtrl = sound;
		eventCtrl = event;
		menu = partyView = images = current = command;
		topPanel = menuButtonView;
		bottomPanel = uiView;
		config = mode = variables;
		controller = keyView;
		if (dialog == null) {
			dialog = new SLDialog();
		}
		input = cancelKey = touchPanel;
		partyStatus = command;
		msgBox = message.panel;
		screen = SLBitmap.create(320, 512);
	}

	public SLTouchPanel getInput() {
		return touchPanel;
	}

	public void addView(int layer, SLView view) {
		hitChild(layer, view);
	}

	public void addControl(int layer, SLView view) {
		hitChild(layer, view);
	}

	public boolean hitTest(int layer, SLView view) {
		return hitChild(layer, view);
	}

	public void showCtrlView(CCtrlView view) {
		view.show();
	}

	/** Queues a sprite for this frame's sorted field drawing. */
	public void drawSprite(SLImage image, float x, float y, float srcX, float srcY, float width, float height, boolean flipped, boolean overlay, int order) {
		addDrawQueueEntry(image, x, y, srcX, srcY, width, height, flipped, overlay, order);
	}

	public void drawImage(SLImage image, float x, float y, float srcX, float srcY, float width, float height, boolean flipped, boolean overlay, int order) {
		addDrawQueueEntry(image, x, y, srcX, srcY, width, height, flipped, overlay, order);
	}

	public void drawText(String text, int x, int y, int color) {
		addDrawText(text, x, y, color);
	}

	public void confirmExit() {
		showExitDialog();
	}

	/** After a map change: the new map's people, and the chests and doors it shows. */
	public void setupNpcs() {
		releasePuppetImages();
		initPuppets();
	}

	public void setupObjects() {
		runTileEvents();
	}

	public void setupEffects() {
		refreshMusic();
	}

	// what the fade, the title and the shops ask the game for
	public boolean fading;
	public SLView rootView = new SLView();
	public SLView[] subViews = {new SLView(), new SLView(), new SLView(), new SLView()};
	public Dq2[] windows = {this};
	public Command current;
	public SLFont[] fonts = {new SLFont(16.0F)};

	/** The title leaves its menu once the dialog the game showed was answered. */
	public void closeAll() {
		// linkParts creates a new dialog the next time it runs if this is still null.
		dialog = null;
	}

	public void setMode(int state) {
		returnState = state;
	}

	public void setScene(int scene) {
		nextSceneId = scene;
	}

	/**
	 * An empty slot gives empty text, so its name field is never read.
	 */
	public String slotTitle(int slot, int member) {
		return dataFile.getStatus(slot) != 0 ? dataFile.getName(slot, member) : "";
	}

	/** The credits are over: everything starts afresh, and the ending then shows the title. */
	public void end() {
		restart();
	}

	// ---- the battle's view of the game
	public SLTouchPanel input;
	public SLTouchPanel cancelKey;
	public Command partyStatus;
	public SLBitmap screen;
	public java.util.ArrayList<Integer> taskList = new java.util.ArrayList<Integer>();

	/**
	 * Returns the same sequence as nextRandom, advancing the shared seed.
	 */
	public int random() {
		return nextRandom();
	}
}
