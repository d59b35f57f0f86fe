/*
 * Turns the on-screen pad into single player steps. update returns early while a script, menu,
 * scroll, fade, battle, message or player wait is in progress, or while no key is held. It then
 * reads the key state, and for a single direction bit apply calls tryMove on the player. setGame
 * must run before update, since update and apply use gameMain.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class Button {
	
	public GameMain gameMain;
	
	public int kind = -1;
	
	public Button(int _kind) {
		
	}
	
	public void apply(){
		// kind is the pressed key bit; each bit moves the player in one direction
		switch(kind){
		case 1:
			gameMain.player.tryMove(2,1);
			break;
		case 2:
			gameMain.player.tryMove(3,1);
			break;
		case 4:
			gameMain.player.tryMove(1,1);
			break;
		case 8:
			gameMain.player.tryMove(0,1);
			break;
		default:
			break;
		}
	}

	public void setPlayer(Player _player) {
	}

	public void setMap(Map _map) {
	}

	public void setMask(Mask _mask) {
	}
	
	public void update(int x,int y){
		if(APP.getMap().eventRunning) return;
		if(APP.getCommand().open) return;
		if(APP.getMap().scrolling) return;
		if(APP.getMap().triggeredEvent) return;
		if(APP.getMask().active) return;
		if(APP.getMap().needsRedraw) return;
		if(APP.getBattle().active) return;
		if(APP.getEvent().running) return;
		if(APP.getMessage().busy) return;
		if(APP.getPlayer().waitTimer >0) return;
		if(APP.getKeyView().getKeyState() == 0) return;
		
		
		// Combined bits, such as 3, fall to default and set kind to -1, so no move is made.
		kind = gameMain.keyView.getKeyState();
		
		switch(kind){
		case 1:
		case 2:
		case 4:
		case 8:
			
			this.apply();
			break;
		default:
			kind = -1;
			break;
		}
	}

	public void setGame(GameMain _gameMain) {
		this.gameMain = _gameMain;
	}
}
