/*
 * Turns the key view's current direction into one-step player moves. updateFromTouch returns
 * without changing anything while any command menu, forced scroll, map event, mask, walk, battle,
 * event run or message is active. Otherwise it stores a single-bit direction in buttonState, and
 * sendKeyCommand maps that bit to a tryMove direction. gameMain must be set through setGameMain
 * before either method runs.
 */
package com.valvirio.android_googleplay.dq1_gp;

public class Button {

    public GameMain gameMain;
    public int buttonState = -1;

    public Button(int i)
    {
        
    }

    public void sendKeyCommand()
    {
        // Bits 1, 2, 4 and 8 become tryMove directions 2, 3, 1 and 0, each with a step of 1; -1 or
        // any other value moves nothing.
        switch (buttonState)
        {
        case 1:
            gameMain.player.tryMove(2, 1);
            break;
            
        case 2:
            gameMain.player.tryMove(3, 1);
            break;
            
        case 4:
            gameMain.player.tryMove(1, 1);
            break;
            
        case 8:
            gameMain.player.tryMove(0, 1);
            break;
            
        default:
            break;
        }
    }
    
    /**
     * touchX and touchY are never read; the direction comes from gameMain.keyView. The busy checks
     * go through APP's game, not this object's gameMain.
     */
    public void updateFromTouch(int touchX, int touchY)
    {
        // Ignore key input while any menu, event or scene is busy
        if( ( APP.getCommand().active ) ||
            ( APP.getMap().forcedScroll ) ||
            ( APP.getMap().eventActive ) ||
            ( APP.getMask().active ) ||
            ( APP.getMap().walking ) ||
            ( APP.getBattle().started ) ||
            ( APP.getEvent().running ) ||
            ( APP.getMessage().active ) ||
            ( APP.getMap().eventBusy ) ) return;

        int touchFlags = gameMain.keyView.getDirection();
        switch (touchFlags)
        {
        case 1:
        case 2:
        case 4:
        case 8:
            buttonState = touchFlags;
            sendKeyCommand();
            break;
            
        // No bit, or several bits at once such as 3, clears buttonState to -1.
        default:
            buttonState = -1;
            break;
        }
        
    }

    public void handleMap(Map map)
    {
        
    }
    
    public void handlePlayer(Player player)
    {
        
    }
    
    public void handleMask(Mask mask)
    {
        
    }
    
    public void setGameMain(GameMain gm)
    {
        gameMain = gm;
    }

}
