/*
 * Full-screen color fade, drawn as a rect view on view layer 2. A fade is set up by startFade,
 * start, fadeTo or setParams, and each call to update or init then advances it one step. A step
 * raises alpha by stepIn, lowers it by stepOut, or does both in turn, keeping the rect's color and
 * alpha in step. The started, reachedTarget, finished and active flags form the per-fade state
 * machine, and APP.setMaskActive mirrors whether a fade is under way. fadedOut, fadedIn, running
 * and done are derived from that state for callers that only read results.
 */
package com.valvirio.android_googleplay.dq2_gp;

/*
 * フェードインアウトクラス
 */
public class Mask extends SLObject
{
    //フェードの色定義
    public static final SLColor COLORS[] =
    {
        new SLColor(0x00,0x00,0x00,0x00),
        new SLColor(0xff,0xff,0xff,0x00),
        new SLColor(0x00,0x00,0x00,0xff),
        new SLColor(0xff,0xff,0xff,0xff),
    };



    //フェードの種類
    public int colorType;
    //フェードモード  0:FadeIn後にFadeOut 1:FadeIn 2:FadeOut
    public int fadeMode;
    //フェードカラー
    public SLColor color=new SLColor();
    //アクティブ
    //マスククラスのイベントが実行中
    public boolean active=false;
    //イベントが始まった
    public boolean started=false;
    //フェードのアルファ値が最終値までたどり着いた
    public boolean reachedTarget=false;
    //フェイドの無事に終わった
    public boolean finished=false;
    //最終到達値を保持しておくか
    public boolean holdAtEnd=false;
    /**
     * Alpha added by each stepFadeIn and removed by each stepFadeOut; startFade derives both from
     * a frame count.
     */
    private int stepIn = 1;
    private int stepOut = 1;
    public int alpha = 0;
    public SLRectView rectView;
    /**
     * The rect is 320 wide and as tall as the configured screen. It starts disabled and stays on
     * layer 2 until reset releases it.
     */
    public Mask(){
        color.setArgb(0,0,0,alpha);
        rectView=new SLRectView(0,0,320,APP.getConfig().screenHeight,0);
        APP.addView(2,rectView);
        rectView.disable();
    }
    @Override
    public void reset(){
        if(rectView!=null)
        {
            SLFunc.updateObject(rectView);
            rectView.release();
        }
    }
    public void fadeTo(int colorType,int stepIn,int stepOut){
        // Mode 0: alpha rises to 255, then falls back to 0, and then the fade deactivates.
        setParams(colorType,stepIn,stepOut,0);
    }

    public void setParams(int colorType, int stepIn, int stepOut,int mode)
    {
        this.colorType = colorType;
        this.stepIn = stepIn;
        this.stepOut = stepOut;
        this.fadeMode=mode;
        // Only restarts the step machine. Color and alpha are left as they were, and in mode 0
        // init seeds them on its first call.
        setActive(true);
    }
    //フェードの実行
    public void startFade(int frameCount,int colorType,boolean holdAtEnd)
    {
        // Clears the step flags before the new fade is configured.
        setActive(false);
        //30フレーム未満の場合は10倍して扱う
        if(frameCount>0)//フェードイン
        {
            if(frameCount<30)
            {
                // Short counts are scaled by ten first. For example, 15 frames becomes 150, and
                // 150/30 is 5, so stepIn is 255/5 = 51 and alpha reaches 255 after five steps. 60
                // frames gives 60/30 = 2 and a step of 127, which reaches 255 on the third step
                // after clamping.
                frameCount*=10;
            }
            // frameCount/30 is integer division done before the float divide, so any count from 30
            // to 59 gives a single full step of 255.
            stepIn=(int)(255.0f/(frameCount/30));
            stepOut=0;
            this.fadeMode=1;
            APP.getGame().rootView.detach();
            APP.updateViews();
        }
        else if(frameCount<0)//フェードアウト
        {
            // Negative counts select the lowering fade with the same step rule. holdAtEnd is
            // forced to false, so this mode always deactivates when alpha reaches 0.
            frameCount=-frameCount;
            if(frameCount<30)
            {
                frameCount*=10;
            }
            stepIn=0;
            stepOut=(int)(255.0f/((frameCount)/30));
            this.fadeMode=2;
            APP.getGame().rootView.detach();
            APP.updateViews();
            holdAtEnd=false;
        }
        else if(frameCount==0) //フェードなし
        {
            // Zero means no fade. The mask is left active and finished, with alpha 255 and
            // holdAtEnd set. The game's root view is re-added to layer 2 with its four sub-views
            // moved back under it, and the method returns before any color or rect update.
            stepIn=0;
            stepOut=0;
            color.setPacked(COLORS[0].packed);
            active=true;
            started=true;
            reachedTarget=true;
            finished=true;
            this.holdAtEnd=true;
            this.alpha = 255;
            APP.getGame().rootView.detach();
            APP.addView(2,	APP.getGame().rootView);
            for(int i=0;i<4;i++)
            {
                APP.getGame().subViews[i].detach();
                APP.getGame().rootView.addChild(APP.getGame().subViews[i]);
            }
            return;
        }
        this.colorType=colorType;
        // colorType 0 takes entry 0 when raising alpha and entry 2 when lowering it, and colorType
        // 1 takes entries 1 and 3. Any other type keeps the previous color.
        if(colorType==0)
        {
            if(this.fadeMode==1)
            {
                color.setPacked(COLORS[0].packed);
            }
            else
            {
                color.setPacked(COLORS[2].packed);
            }
        }
        else if(colorType==1)
        {
            if(this.fadeMode==1)
            {
                color.setPacked(COLORS[1].packed);
            }
            else
            {
                color.setPacked(COLORS[3].packed);
            }
        }
        // The starting alpha comes from the chosen color entry, not from the frame count.
        this.alpha = color.alpha;
        rectView.setPaintMode(color.packed);
        rectView.updateTransform();
        this.holdAtEnd = holdAtEnd;
        setActive(true);
        APP.setMaskActive(true);
    }
    public void setActive(boolean setting)
    {
        // Every call clears started, reachedTarget and finished, and marks the mask active in APP
        // whatever the setting is.
        this.active=setting;
        started=false;
        reachedTarget=false;
        finished=false;
        APP.setMaskActive(true);
    }
    public void init(){
        //アクティブ時のみ
        if(active){
            //FadeIn後にFadeOut
            if(fadeMode==0){
                // The first step only seeds alpha at 0, in black for type 0 or white for type 1;
                // types 2 and 3 keep the current color. Fading begins on the next call.
                if(!started)
                {
                    switch (colorType) {
                        case(0):
                            alpha = 0;
                            color.setArgb(0x00,0x00,0x00,alpha);
                            break;
                        case(1):
                            alpha = 0;
                            color.setArgb(0xff,0xff,0xff,alpha);
                            break;
                        case(2):
                            break;
                        case(3):
                            break;
                    }
                    started=true;
                    APP.setMaskActive(true);
                }
                else if(!reachedTarget)
                {
                    // Each later call raises alpha until it reaches 255, then lowers it until 0,
                    // after which the rect is disabled.
                    boolean reachedTargetLoc=stepFadeIn();
                    if(reachedTargetLoc)
                    {
                        reachedTarget=true;
                    }
                }
                else if(!finished)
                {
                    boolean finishedLoc=stepFadeOut();

                    if(finishedLoc)
                    {
                        finished=true;
                        active=false;
                        APP.setMaskActive(false);
                        rectView.disable();
                    }
                }
            }
            //FadeIn
            else if(fadeMode==1)
            {
                // The first call only marks the start; alpha begins to change on the second call.
                if(!finished&&!started)
                {
                    started=true;

                }
                else if(!finished&&!reachedTarget)
                {
                    if(!finished)
                    {
                        boolean reachedTargetLoc=stepFadeIn();
                        if(reachedTargetLoc)
                        {
                            // Without holdAtEnd, the fade ends and the rect is hidden. With it,
                            // finished is set but active stays true, so applyColor keeps the full
                            // cover drawn on every later call.
                            if(!holdAtEnd)
                            {
                                reachedTarget=true;
                                finished=true;
                                active=false;
                                APP.setMaskActive(false);
                                rectView.disable();
                            }
                            else
                            {
                                finished=true;
                                APP.setMaskActive(false);
                            }
                        }
                    }
                }
            }
            //FadeOut
            else if(fadeMode==2)
            {
                if(!finished&&!started)
                {
                    // As in mode 1, the first call only marks the start.
                    switch (colorType) {
                        case(0):
                            break;
                        case(1):
                            break;
                        case(2):
                            break;
                        case(3):
                            break;
                    }
                    started=true;
                }
                else if(!finished&&!reachedTarget){
                    if(!finished)
                    {
                        boolean finishedLoc=stepFadeOut();

                        if(finishedLoc)
                        {
                            // Same hold rule as mode 1, applied at alpha 0 instead of 255.
                            if(!holdAtEnd)
                            {
                                reachedTarget=true;
                                finished=true;
                                active=false;
                                APP.setMaskActive(false);
                                rectView.disable();
                            }
                            else
                            {
                                finished=true;
                                APP.setMaskActive(false);
                            }
                        }
                    }
                }
            }


            if(active)
            {
                // Reapplies the current color and alpha on each step while the fade is running or
                // held.
                applyColor();
            }

        }
        //非アクティブ時
        else
        {
            // An inactive mask hides the rect and reports no fade to APP on every call.
            rectView.disable();
            APP.setMaskActive(false);
        }
    }
    public boolean stepFadeIn(){
        //アルファ値を足す
        alpha = alpha+stepIn;
        // Clamped so the last step lands exactly on 255; for example, 254 + 127 gives 255.
        if(alpha>255)
        {
            alpha=255;
        }
        color.setArgb(color.red,color.green,color.blue, alpha);
        rectView.enable();
        rectView.setAlpha(alpha);
        // The screen counts as covered once alpha reaches 255.
        fadedOut = alpha >= 255;
        return alpha>=255;
    }
    public boolean stepFadeOut(){
        boolean finishedLoc=false;
        // Lowered and clamped at 0; reaching 0 ends this half of the fade and sets fadedIn.
        alpha = alpha - stepOut;
        if(alpha<0){
            alpha = 0;
        }
        color.setArgb(color.red,color.green,color.blue,alpha);
        rectView.enable();
        rectView.setAlpha(alpha);
        rectView.updateTransform();
        if(alpha <= 0)
        {
            finishedLoc=true;
        }
        fadedIn = alpha <= 0;
        return finishedLoc;
    }
    public void applyColor()
    {
        float top=0;
        int h=(int)(top+APP.getConfig().screenHeight);
        // Color and alpha are both pushed to the rect before it is shown.
        rectView.setPaintMode(color.packed);
        rectView.updateTransform();
        rectView.setAlpha(alpha);
        rectView.updateTransform();
        rectView.enable();
    }

    // ---- the fade as the title, the adventure log and the map ask about it

    /** The screen is fully covered (alpha 255) or fully clear again (alpha 0). */
    public boolean fadedOut;
    public boolean fadedIn;
    public boolean running;
    public boolean done;

    public void start(int frameCount, int colorType, boolean holdAtEnd) {
        // Clears the result flags from the last fade. running then reflects whether startFade left
        // the mask active, which includes the zero-frame case.
        fadedOut = fadedIn = false;
        startFade(frameCount, colorType, holdAtEnd);
        running = active;
    }

    /** Ends the fade at once: covered leaves the screen dark, otherwise clear. */
    public void stop(boolean covered) {
        // Jumps straight to the end state: covered keeps the mask active at alpha 255 and draws
        // it, otherwise the rect is hidden. started and reachedTarget are left unchanged.
        alpha = covered ? 255 : 0;
        fadedOut = covered;
        fadedIn = !covered;
        finished = true;
        running = false;
        active = covered;
        if (covered) {
            applyColor();
        } else {
            rectView.disable();
        }
    }

    public void update() {
        // Advances one step, then derives the read-only flags from the resulting alpha and state.
        init();
        fadedOut = alpha >= 255;
        fadedIn = alpha <= 0;
        // A held fade counts as done but not running, because finished is set while active stays
        // true.
        running = active && !finished;
        done = finished;
    }

    public boolean isFading() {
        return active && !finished;
    }

    public boolean isActive() {
        return active;
    }
}
