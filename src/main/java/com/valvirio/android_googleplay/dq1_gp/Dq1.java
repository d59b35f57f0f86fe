package com.valvirio.android_googleplay.dq1_gp;

/**
 * The game object, driving a state machine: 0 start, 1 title, 2 game, 3 ending.
 */
public class Dq1 extends GameMain {
    // Instancia singleton del juego
    protected static Dq1 instance;
    public int errorCode;
    public int initStep;
    public GameData savedGameData;
    public PlayerData savedPlayer;
    public int status;
    public Title title;
    public Ending ending;
    public DataFile dataFile;
    public Sound sound;
    public int mode;
    public boolean ready;
    public boolean pendingReset;
    public int pendingId;
    public SLTouchPanel touchPanel;
    public SLResData resData;
    public Dq1Variable variable = new Dq1Variable();
    public int prevState;
    public boolean stateChanged;
    public int state;

    /*
     * The screens name the game's parts in their own words; attachGame points each name at the
     * part. Through a Dq1 reference, player is the hero's stats (Command, Shop and Message read
     * it so); through GameMain, player stays the walking sprite.
     */
    public GameData data, eventData, gameState, world, progress, config, mapTable, currentGameData;
    public PlayerData player, party, heroStatus, fieldState, currentPlayerData;
    public Player hero, heroSprite;
    public Puppet[] npcs;
    public Event script, events;
    public Command menu;
    public Map field;
    public CKeyView padView;
    public DataFile saveData;
    public Mask fader, fade;
    public Sound bgm, itemView;
    public SLResData resources;
    public SLTouchPanel input, keyInput, keys;
    public SLAssets assets;
    public Dq1 gameScene;

    /** True while the exit dialog is up. */
    public boolean popupActive;
    /** True while the mask fades. */
    public boolean fadeActive;
    /** The item a box or event gave, kept when the bag was full. */
    public Pickup pickup = new Pickup();
    /** Set when a box or event changed what a save holds. */
    public boolean saveNeeded;
    public boolean choiceAnswered;
    /** The title's logo stays on screen while set. */
    public boolean holdLogo;
    /** Battle asks for a scene change through this, with the scene it wants in sceneId. */
    public Dq1 sceneManager = this;
    public int sceneId;

    public void change() {
        this.refresh();
    }
    /** The views a message hides while it shows: the menu icon (GameMain.loadSaveData sets it), no second one. */
    public SLView infoView, subInfoView;

    /** Redraws the field at the next frame. */
    public void refresh() {
        this.needsRedraw = true;
    }

    /** The touch panel, as the title screens read it. */
    public SLTouchPanel getInput() {
        return this.touchPanel;
    }
    /** The field's on-screen controls, which a map change hides: the menu button, the pad, the map icon. */
    public SLView statusWindow, commandWindow, subWindow, padBaseView;
    /** The layout button under the pad, which the settings move with it. */
    public CCtrlView guideView;
    /** The command menu, whose map view a placement refreshes. */
    public Command display;

    /** The adventure begins: the title's music stops. */
    public void begin() {
        this.sound.stopBgm();
    }


    protected Dq1() {
        variable = new Dq1Variable();
    }

    /**
     * The instance is created lazily on the first call.
     */
    public static Dq1 getInstance() {
        if (instance == null) {
            instance = new Dq1();
        }
        return instance;
    }

    /**
     * Called once per frame. stateChanged is computed after the switch, so a state set during this
     * call triggers the new state's reset on the next call, not this one.
     */
    public static void update(Dq1 sys) {
        if (sys.sound != null) {
            sys.sound.onStart();
        }
        sys.prevState = sys.state;
        switch (sys.state) {
            // State 0 passes straight to the title.
            case 0:
                sys.state = 1;
                break;
            case 1:
                if (sys.stateChanged) {
                    sys.title.reset();
                }
                sys.title.updateTitle();
                break;
            case 2:
                if (sys.stateChanged) {
                    sys.loadSaveData();
                }
                sys.updateGame();
                // restart() rebuilds everything through setup(), which sets state to 0. The state
                // is then overridden to 1, so the next frame shows the title with stateChanged
                // true.
                if (sys.pendingReset) {
                    sys.pendingReset = false;
                    sys.restart();
                    sys.state = 1;
                    break;
                }
                break;
            case 3:
                if (sys.stateChanged) {
                    sys.ending.reset();
                    sys.ending.start();
                }
                sys.ending.updateEnding();
                break;
        }
        if (sys.state != sys.prevState) {
            sys.stateChanged = true;
        } else {
            sys.stateChanged = false;
        }
        if (sys.pendingId == -1) {
        }
        if (sys.sound != null) {
            sys.sound.update();
        }
    }

    @Override
    public void update() {
        update(this);
    }

    @Override
    public void onPrepare() {
        releaseGame();
        setup();
        showMessageWindow();
    }

    /**
     * Rebuilds all game objects. Always returns true; errorCode gates each later step.
     */
    public boolean setup() {
        APP.gameMain = this;
        this.assets = new SLAssets(SLFunc.getContext().getAssets());
        float f = getPosY();
        this.variable.init(f);
        this.errorCode = 0;
        this.status = 0;
        this.title = null;
        this.ending = null;
        this.savedGameData = null;
        this.savedPlayer = null;
        this.dataFile = null;
        this.event = null;
        this.sound = null;
        this.ready = false;
        this.mode = 0;
        this.pendingId = -1;
        loadResources();
        this.sound = new Sound();
        if (this.errorCode == 0) {
            this.dataFile = new DataFile(this);
            if (this.errorCode == 0) {
                GameSys.clearState();
                GameSys.releaseState();

                this.sound.reset();
                mainGame = instance;
                initGame();
                attachGame(this);
                this.dataFile.game = this;
                // playerData must be handed to dataFile before dataFile.reset(), which calls
                // playerData.reset(). reset() sets the defaults, then loadSlots() fills the buffer
                // from disk; the slot itself is applied later, when state 2 calls loadSaveData.
                this.savedPlayer = this.playerData;
                this.dataFile.playerData = this.playerData;
                this.dataFile.reset();
                this.dataFile.loadSlots();
                this.stateChanged = true;
                if (this.errorCode == 0) {
                    this.title = new Title(this);
                    this.title.opening.initialized = false;
                    if (this.errorCode == 0) {
                        this.ending = new Ending();
                        if (this.errorCode == 0) {
                            this.state = 0;
                            this.stateChanged = true;
                            this.pendingReset = false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Discards the title, data file and sound before releaseGame() and setup() build new ones. The
     * sound is stopped and cleared before it is discarded.
     */
    public void restart() {
        if (this.title != null) {
            SLFunc.discard(this.title);
            this.title = null;
        }
        if (this.dataFile != null) {
            SLFunc.discard(this.dataFile);
            this.dataFile = null;
        }
        if (this.sound != null) {
            this.sound.stopAndClear();
            SLFunc.discard(this.sound);
            this.sound = null;
        }
        releaseGame();
        setup();
        showMessageWindow();
    }

    void loadResources() {
        resData = SLResData.load("retro1_res.dat", 358840390);
    }

    @Override
    public void setTouchPanel(SLTouchPanel touchPanel) {
        this.touchPanel = touchPanel;
        super.setTouchPanel(touchPanel);
    }
}
