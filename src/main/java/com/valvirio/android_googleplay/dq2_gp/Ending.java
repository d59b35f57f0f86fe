/*
 * Plays the game's ending as a tick-driven state machine, and queues the images and text lines to
 * draw on each tick. Each update() empties both queues, lowers a shared countdown timer, then runs
 * one step of the current scene in state[0], using state[1] as the step within that scene and
 * state[2] as the page. The scenes run in order: an opening message, three more message pages, the
 * title images, a scrolling staff roll, the closing messages, and a "the_end" image. After that,
 * scene 999 releases the image, ends the session and changes to scene 1. init() must run before
 * the first update(), because the centred text helpers need the font it sets.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.content.Context;
import android.view.WindowManager;

public class Ending
    extends SLObject
{
  // Number of custom images/text lines reserved in the queues.
  private static final int QUEUED_IMAGE_COUNT = 0xA;
  private static final int QUEUED_TEXT_COUNT = 100;
  // Scene state: scene, step and page index.
  public int[] state;
  
  // Image queue.
  public SLImage[] queuedImages;
  /**
   * These are parallel arrays indexed by slot; queuedUsed marks which slots hold an entry for the
   * current tick.
   */
  public SLVec2[] queuedPositions;
  public SLVec2[] queuedScales;
  public boolean[] queuedUsed;
  
  // Custom text queue.
  public char[][] textLines;
  /**
   * addTextLine stores the start offset into the char array in textX and the character count in
   * textY.
   */
  public int[] textX;
  public int[] textY;
  public SLVec2[] textPositions;
  /**
   * Holds the packed colour value that drawColoredText passes in as the mode.
   */
  public int[] textStyles;
  public boolean[] textUsed;
  
  /** Copyright image. */
  public SLImage copyrightImage;
  
  /** Ending countdown timer. */
  public int timer;
  /** Scrolling frame counter. */
  public int frameCount;
  /** Current Y offset for scrolling text. */
  public float scrollY;
  
  // エンディングで表示する画像
  public SLImage[] endingImages;
  
  /** タイトル画像のファイル名. */
  private static final String[] titleImageNames = { "title_tate2.png", "title_1.png", "subtitle1.png" };
  
  /** タイトル画像の位置. */
  private static final SLVec2[] titlePositions = { new SLVec2(205.0f, 55.0f), new SLVec2(12.0f, 55.0f), new SLVec2(
      77.0f, 189.0f), new SLVec2(163.0f, 27.0f), new SLVec2(480.0f, 155.0f) };
  /**
   * drawTextLine picks this colour for lines whose style character is '1', and white for any other
   * style.
   */
  private static final SLColor blueColor = new SLColor(0x00, 0x98, 0xD4);
  private static final SLColor whiteColor = new SLColor(0xFF, 0xFF, 0xFF);
  /**
   * Set by init(); drawCenteredLine measures text with it, so it must be set before any centred
   * line is drawn.
   */
  public SLFont font;
  
  // -----------------------------------------------------
  
  public Ending()
  {
    int i;
    
    state = new int[3];
    // Three slots hold the title images in scene 20; slot 0 is reused later for the "the_end"
    // image.
    endingImages = new SLImage[titleImageNames.length + 2];
    queuedImages = new SLImage[QUEUED_IMAGE_COUNT];
    queuedPositions = new SLVec2[QUEUED_IMAGE_COUNT];
    queuedScales = new SLVec2[QUEUED_IMAGE_COUNT];
    queuedUsed = new boolean[QUEUED_IMAGE_COUNT];
    textLines = new char[QUEUED_TEXT_COUNT][];
    textX = new int[QUEUED_TEXT_COUNT];
    textY = new int[QUEUED_TEXT_COUNT];
    textPositions = new SLVec2[QUEUED_TEXT_COUNT];
    textStyles = new int[QUEUED_TEXT_COUNT];
    textUsed = new boolean[QUEUED_TEXT_COUNT];
    
    state[0] = 0;
    state[1] = 0;
    state[2] = 0;
    timer = 0;
    frameCount = 0;
    scrollY = 0;
    
    // Each slot gets its own vector, because queueImage and clearQueues change the vectors in
    // place with set(); clearQueues would fail on null slots.
    for( i = 0; i < QUEUED_IMAGE_COUNT; ++i ) {
      queuedPositions[i] = new SLVec2();
      queuedScales[i] = new SLVec2();
    }
    
    for( i = 0; i < QUEUED_TEXT_COUNT; ++i ) {
      textPositions[i] = new SLVec2();
    }
    
    // Loaded once here; only reset() releases it, and update() never draws it.
    copyrightImage = SLImage.loadImageWithFlags( APP.getResourceLoader().load( "copyright.png" ), 4 );
    
    for( i = 0; i < QUEUED_TEXT_COUNT; ++i ) {
      textLines[i] = null;
    }
    
    // Leaves every slot free so the first queueImage or addTextLine call starts at slot 0.
    clearQueues();
  } // end Ending()
  
  /**
   * Hands each loaded image and each queued text array to SLFunc, then nulls the references so
   * later calls skip them.
   */
  @Override
  public void reset()
  {
    // Clean up any loaded images.
    for( int i = 0; i < endingImages.length; ++i ) {
      if( endingImages[i] != null ) {
        SLFunc.updateObject( endingImages[i] );
        endingImages[i] = null;
      }
    }
    if( copyrightImage != null ) {
      SLFunc.updateObject( copyrightImage );
      copyrightImage = null;
    }
    
    for( int j = 0; j < QUEUED_TEXT_COUNT; ++j ) {
      if( textLines[j] != null ) {
        SLFunc.consume( textLines[j] );
        textLines[j] = null;
      }
    }
  }
  
  /** Queues an image for later drawing. */
  public void queueImage( SLImage image, int x, int y, float scaleX, float scaleY )
  {
    // Scans linearly for the first free slot; the slots used within one tick fill from 0 upward,
    // because clearQueues frees them all at the start of update().
    int i = 0;
    
    while( true ) {
      if( i >= QUEUED_IMAGE_COUNT ) {
        return;
      }
      
      if( !queuedUsed[i] ) {
        queuedImages[i] = image;
        queuedPositions[i].set( x, y );
        queuedScales[i].set( scaleX, scaleY );
        queuedUsed[i] = true;
        return;
      }
      
      i++;
    }
  } // end queueImage
  
  /** Resolves text colors and queues text rendering for later draw. */
  public void drawTextLine( char[] text, int textOffset, int textLength, char style, int x, float y )
  {
    // The style character is the first character of the message string; it picks the colour and is
    // not drawn.
    SLColor color = (style == '1') ? blueColor : whiteColor;
    drawColoredText( text, textOffset, textLength, x, y, color );
    
  } // end drawTextLine
  
  /** Adds a text line to the custom queue. */
  public void addTextLine( char[] text, int textOffset, int textLength, float x, float y, int mode )
  {
    int i = 0;
    
    while( true ) {
      if( i >= QUEUED_TEXT_COUNT ) {
        return;
      }
      
      if( !this.textUsed[i] ) {
        // Stores the array reference itself; the offset and length select the visible part at draw
        // time.
        this.textLines[i] = text;
        this.textX[i] = textOffset;
        this.textY[i] = textLength;
        this.textPositions[i].set( x, y );
        this.textStyles[i] = mode;
        this.textUsed[i] = true;
        return;
      }
      
      i++;
    }
  } // end addTextLine
  
  /** Queues text, replacing a leading full-width '＠' with '©'. */
  public void drawColoredText( char[] text, int textOffset, int textLength, int x, float y,
      SLColor color )
  {
    // Lines that are empty or do not start with the full-width '＠' (U+FF20) are queued unchanged.
    if( textLength <= 0 || text[textOffset] != 0xFF20 ) {
      // Every queued line is shifted one pixel to the right of the x it was given.
      addTextLine( text, textOffset, textLength, (float)x + 1, y, color.packed );
      return;
    }
    
    // Writes '©' into the caller's array in place; drawCenteredLine and drawLine pass a fresh copy
    // from toCharArray(), so the message strings themselves stay unchanged.
    text[textOffset] = 0xa9;
    addTextLine( text, textOffset, textLength, (float)x + 1, y, color.packed );
  } // end drawColoredText
  
  /** Enters the ending state machine. */
  public void init()
  {
    // Restarts at scene 0, step 0, page 0; the first update() then runs the one-time setup of
    // scene 0.
    state[0] = 0;
    state[1] = 0;
    state[2] = 0;
    
    APP.getScreen().setActive( true );
    // Takes the font from the first font entry; every centred line is measured against it.
    font = APP.getFontManager().fonts[0].getFont();
  } // end init
  
  /** Runs one ending screen update tick and advances the current scene state machine. */
  public void update()
  {
    // The queues only hold what the current tick draws, so each branch below must queue its images
    // and text again on every tick it wants them on screen.
    this.clearQueues();
    
    // Example: a screen height of 480 with margin 0 gives 240 + 60 = 300, which is added to each
    // title image's y.
    int titleOffset = (int)( APP.getScreenSize().height / 2 ) + (( APP.getScreenSize().margin == 0 ) ? 60 : 80);
    
    // The timer falls by 25 per tick and stops at 0, so a value of 4000 runs out after 160 ticks.
    timer -= 25;
    if( timer < 0 ) {
      timer = 0;
    }
    
    if( APP.getEvents().isPending() ) {
      APP.handleEvents();
    }
    
    // Steps that wait for a fade test isFading(), fadeInDone or fadeOutDone each tick, and only
    // switch state once the fade allows it.
    switch ( state[0] )
    {
      case 0:
        // Runs once: it moves to step 10 right away, so the setup below is not repeated.
        if( state[1] == 00 ) {
          // 開始直後初回
          state[1] = 10;
          timer = 4000;
          System.gc();
          
          // Keep the ending screen on even if the configured Android screen timeout is low.
          final Context context = SLFunc.getContext();
          if( context instanceof Game ) {
            final Game game = (Game)context;
            // The keep-screen-on flag is changed through the Game's PostRunnable instead of
            // directly here; scene 999 clears it the same way.
            game.PostRunnable( new Runnable() {
              @Override
              public void run()
              {
                game.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
              }
            } );
          }
          
          // Step 10 waits for the screen's fadeInDone after this -500 fade.
          GameSys.setFlag( -500 );
          APP.getScreen().fade( -500, 0, false );
        }
        else if( state[1] == 10 ) {
          // ダイアログ
          drawCenteredLine( APP.getMessages().endingMessages[state[2]][0], APP.getScreenSize().height / 2 - 12 );
          // Page 0 of endingMessages uses two lines, at 12 pixels above and 24 pixels below the
          // vertical centre.
          drawCenteredLine( APP.getMessages().endingMessages[state[2]][1], APP.getScreenSize().height / 2 + 24 );
          
          // Both the fade and the 160-tick timer must finish before the fade to step 20 starts.
          if( APP.getScreen().fadeInDone && timer == 0 ) {
            state[1] = 20;
            APP.getScreen().fade( 500, 0, true );
          }
        }
        else if( state[1] == 20 && APP.isFading() ) {
          // 遷移中
          if( APP.getScreen().fadeLevel != 245 ) {
            // While fading, the text is drawn except at fade level 245.
            drawCenteredLine( APP.getMessages().endingMessages[state[2]][0], APP.getScreenSize().height / 2 - 12 );
            drawCenteredLine( APP.getMessages().endingMessages[state[2]][1], APP.getScreenSize().height / 2 + 24 );
          }
        }
        else if( state[1] == 20 && APP.isFading() == false ) {
          // 変移終了時
          state[0] = 10;
          // Scene 10 starts at page 1, because page 0 was shown by this scene.
          state[1] = 0;
          state[2] = 1;
        }
        break;
        
      // Shows pages 1, 2 and 3 in turn, each with a fade in, a 4000 hold and a fade out.
      case 10:
        if( state[1] == 00 ) {
          // ダイアログ
          drawStaffNames();
          
          // The 3500 set here is replaced by 4000 when the fade ends at step 5, so only the 4000
          // sets how long the page is held.
          state[1] = 5;
          timer = 3500;
          APP.getScreen().fade( -500, 0, true );
        }
        else if( state[1] == 05 && APP.isFading() ) {
          // 遷移中
          drawStaffNames();
        }
        else if( state[1] == 05 && APP.isFading() == false ) {
          // 変移終了時
          drawStaffNames();
          
          // Holds the page for 160 ticks once the fade-in has finished.
          timer = 4000;
          System.gc();
          state[1] = 10;
        }
        else if( state[1] == 10 && timer != 0 ) {
          // ダイアログ
          drawStaffNames();
        }
        else if( state[1] == 10 && timer == 0 ) {
          // The page is still drawn on this tick, so it does not vanish for one frame before the
          // fade starts.
          state[1] = 20;
          drawStaffNames();
          APP.getScreen().fade( 500, 0, true );
        }
        else if( state[1] == 20 && APP.isFading() ) {
          // 遷移中
          if( state[2] < 2 ) {
            // Same layout as drawStaffNames: pages below 2 have four lines, later pages have two.
            if( APP.getScreen().fadeLevel != 240 ) {
              drawCenteredLine( APP.getMessages().endingMessages[state[2]][0], APP.getScreenSize().height / 2 - 56 );
              drawCenteredLine( APP.getMessages().endingMessages[state[2]][1], APP.getScreenSize().height / 2 - 40 );
              drawCenteredLine( APP.getMessages().endingMessages[state[2]][2], APP.getScreenSize().height / 2 - 24 );
              drawCenteredLine( APP.getMessages().endingMessages[state[2]][3], APP.getScreenSize().height / 2 + 6 );
            }
          }
          else {
            if( APP.getScreen().fadeLevel != 240 ) {
              drawCenteredLine( APP.getMessages().endingMessages[state[2]][0], APP.getScreenSize().height / 2 - 24 );
              drawCenteredLine( APP.getMessages().endingMessages[state[2]][1], APP.getScreenSize().height / 2 + 6 );
            }
          }
        }
        else if( state[1] == 20 && APP.isFading() == false ) {
          // 変移終了時
          if( state[2] < 3 ) {
            // Pages 1 and 2 move on to the next page; after page 3 the flow goes to the title
            // scene and resets the page to 0.
            state[2]++;
            state[1] = 0;
          }
          else {
            state[0] = 20;
            state[1] = 0;
            state[2] = 0;
          }
        }
        break;
        
      case 20:
        if( state[1] == 00 ) {
          // タイトル画像の読み込み
          for( int i = 0; i < titleImageNames.length; ++i ) {
            // Each title image is loaded with flag 4 and setNearestMin(false) before any step
            // queues it.
            endingImages[i] = SLImage.loadImageWithFlags( APP.getResourceLoader().load( titleImageNames[i] ), 4 );
            endingImages[i].setNearestMin( false );
          }
          
          if( endingImages[1] != null ) {
          }
          
          GameSys.setFlag( -500 );
          APP.getScreen().fade( -500, 0, true );
          state[1] = 20;
        }
        else if( state[1] == 20 ) {
          // Each image sits at its titlePositions entry moved 20 pixels right and titleOffset
          // down, scaled to 0.55; for example, entry 0 with titleOffset 300 lands at (225, 355).
          queueImage( endingImages[0], (int)( titlePositions[0].x + 20 ),
              (int)( titlePositions[0].y + titleOffset ), 0.55f, 0.55f );
          queueImage( endingImages[1], (int)( titlePositions[1].x + 20 ),
              (int)( titlePositions[1].y + titleOffset ), 0.55f, 0.55f );
          queueImage( endingImages[2], (int)( titlePositions[2].x + 20 ),
              (int)( titlePositions[2].y + titleOffset ), 0.55f, 0.55f );
          
          if( APP.getScreen().fadeInDone ) {
            System.gc();
            // Once the fade-in is done, the titles are held for 3750 / 25 = 150 ticks.
            timer = 3750;
            state[1] = 30;
          }
        }
        else if( state[1] == 30 && timer != 0 ) {
          // The titles are not queued while the fade level is 240.
          if( APP.getScreen().fadeLevel != 240 ) {
            queueImage( endingImages[0], (int)( titlePositions[0].x + 20 ),
                (int)( titlePositions[0].y + titleOffset ), 0.55f, 0.55f );
            queueImage( endingImages[1], (int)( titlePositions[1].x + 20 ),
                (int)( titlePositions[1].y + titleOffset ), 0.55f, 0.55f );
            queueImage( endingImages[2], (int)( titlePositions[2].x + 20 ),
                (int)( titlePositions[2].y + titleOffset ), 0.55f, 0.55f );
          }
        }
        else if( state[1] == 30 && timer == 0 ) {
          // The images are still queued on this tick, so they stay visible as the fade-out begins.
          GameSys.setFlag( 500 );
          APP.getScreen().fade( 500, 0, true );
          state[1] = 40;
          
          queueImage( endingImages[0], (int)( titlePositions[0].x + 20 ),
              (int)( titlePositions[0].y + titleOffset ), 0.55f, 0.55f );
          queueImage( endingImages[1], (int)( titlePositions[1].x + 20 ),
              (int)( titlePositions[1].y + titleOffset ), 0.55f, 0.55f );
          queueImage( endingImages[2], (int)( titlePositions[2].x + 20 ),
              (int)( titlePositions[2].y + titleOffset ), 0.55f, 0.55f );
        }
        else if( state[1] == 40 ) {
          if( APP.isFading() == false ) {
            // Releases the title images once the fade-out ends, so the staff roll starts with no
            // images loaded.
            for( int i = 0; i < endingImages.length; ++i ) {
              if( endingImages[i] != null ) {
                SLFunc.updateObject( endingImages[i] );
                endingImages[i] = null;
              }
            }
            
            GameSys.reset();
            state[0] = 30;
            state[1] = 260;
            // スタッフロール始点
            scrollY = APP.getScreenSize().height;
            // Starting scrollY at the screen height puts the first credit at the bottom edge;
            // frameCount restarts the odd/even scroll pattern.
            frameCount = 0;
            
            // The background is cleared and the fade level set to 0 directly, so the roll is
            // visible without another fade.
            APP.getScreen().background.clear();
            APP.getScreen().fadeLevel = 0;
          }
          else {
            // 遷移中
            if( APP.getScreen().fadeLevel != 240 ) {
              queueImage( endingImages[0], (int)( titlePositions[0].x + 20 ),
                  (int)( titlePositions[0].y + titleOffset ), 0.55f, 0.55f );
              queueImage( endingImages[1], (int)( titlePositions[1].x + 20 ),
                  (int)( titlePositions[1].y + titleOffset ), 0.55f, 0.55f );
              queueImage( endingImages[2], (int)( titlePositions[2].x + 20 ),
                  (int)( titlePositions[2].y + titleOffset ), 0.55f, 0.55f );
            }
          }
        }
        break;
        
      case 30:
        // スタッフロール
        frameCount++;
        // Scrolls 1.5 pixels on odd frames and 0.75 on even ones, an average of 1.125 per frame
        // (2.25 every two frames).
        if( ( frameCount & 1 ) == 1 ) {
          scrollY -= 0.75f;
        }
        scrollY -= 0.75f;
        
        // スクロール
        int savedState = state[1];
        // Each tick lays out every credit from scrollY downward; only the lines inside the visible
        // band are queued.
        float lineY = scrollY;
        int line = 0;
        while( line < Staff.staffCredits.length ) {
          // Lines that start with '2' add 16 pixels of extra gap (34 in total) and lines that
          // start with '3' take away 6 (12 in total); neither kind is drawn.
          if( Staff.staffCredits[line].charAt( 0 ) == '2' ) {
            lineY += 16;
          }
          else if( Staff.staffCredits[line].charAt( 0 ) == '3' ) {
            lineY -= 6;
          }
          else {
            // Drawn only when lineY is between -20 and the screen height, which keeps the 100-slot
            // text queue from filling with off-screen lines.
            if( lineY > -20 && lineY < APP.getScreenSize().height ) {
              drawCenteredLine( Staff.staffCredits[line], lineY );
            }
          }
          lineY += 18;
          line++;
        }
        // lineY ends just below the last credit, so this test passes only after the whole roll has
        // moved past the top margin.
        if( lineY < -20 ) {
          state[0] = 40;
          state[1] = 0;
        }
        break;
        
      case 40:
        if( state[1] == 00 ) {
          int lineIndex = 2;
          
          // Each closingMessages row must contain a null after its last line; otherwise this loop
          // and the draw loops below read past the end of the row.
          while( APP.getMessages().closingMessages[state[2]][lineIndex] != null ) {
            lineIndex++;
          }
          
          GameSys.setFlag( -500 );
          APP.getScreen().fade( -500, 0, true );
          state[1] = 10;
          
          timer = 3750;
          
        }
        else if( state[1] == 10 ) {
          drawCenteredLine( APP.getMessages().closingMessages[state[2]][0], APP.getScreenSize().height / 2 - 54 );
          drawCenteredLine( APP.getMessages().closingMessages[state[2]][1], APP.getScreenSize().height / 2 - 72 );
          int i = 2;
          while( APP.getMessages().closingMessages[state[2]][i] != null ) {
            // Lines from index 2 are left-aligned at x = 3 and spaced 20 pixels apart; index 2
            // lands 36 pixels above the centre and index 3 lands 16 above.
            drawLine( APP.getMessages().closingMessages[state[2]][i], 3, (int)( APP.getScreenSize().height / 2 - 76 + i * 20 ) );
            i++;
          }
          
          // The fade-out starts only after the fade-in and the 150-tick timer have both finished.
          if( APP.getScreen().fadeInDone && timer == 0 ) {
            APP.getScreen().fade( 500, 0, true );
            GameSys.setFlag( 500 );
            state[1] = 20;
          }
        }
        else if( state[1] == 20 ) {
          // 遷移中
          drawCenteredLine( APP.getMessages().closingMessages[state[2]][0], APP.getScreenSize().height / 2 - 54 );
          drawCenteredLine( APP.getMessages().closingMessages[state[2]][1], APP.getScreenSize().height / 2 - 72 );
          int i = 2;
          while( APP.getMessages().closingMessages[state[2]][i] != null ) {
            drawLine( APP.getMessages().closingMessages[state[2]][i], 3, (int)( APP.getScreenSize().height / 2 - 76 + i * 20 ) );
            i++;
          }
          
          // Once the fade-out is done, the lines are queued a second time on this tick before the
          // state changes.
          if( state[1] == 20 && APP.getScreen().fadeOutDone ) {
            drawCenteredLine( APP.getMessages().closingMessages[state[2]][0], APP.getScreenSize().height / 2 - 54 );
            drawCenteredLine( APP.getMessages().closingMessages[state[2]][1], APP.getScreenSize().height / 2 - 72 );
            i = 2;
            while( APP.getMessages().closingMessages[state[2]][i] != null ) {
              drawLine( APP.getMessages().closingMessages[state[2]][i], 3, (int)( APP.getScreenSize().height / 2 - 76 + i * 20 ) );
              i++;
            }
            
            // The page counter is 0 on this path, so the flow goes on to scene 50.
            if( state[2] >= 0 ) {
              state[0] = 50;
              state[1] = 0;
            }
            else {
              state[2]++;
              state[1] = 0;
            }
          }
        }
        break;
        
      case 50:
        if( state[1] == 0 ) {
          // Slot 0 is free here, because scene 20 released all ending images.
          endingImages[0] = SLImage.loadImageWithFlags( APP.getResourceLoader().load( "the_end.png" ), 4 );
          GameSys.setFlag( -3000 );
          APP.getScreen().fade( -3000, 0, true );
          state[1] = 10;
          
          // Centres the image on x = 160 and on the vertical centre; for example, a 200×50 image
          // on a 480-high screen goes to (60, 215).
          queueImage( endingImages[0], 160 - endingImages[0].getImageWidth() / 2,
              (int)( APP.getScreenSize().height / 2 - endingImages[0].getImageHeight() / 2 ), 1.0f, 1.0f );
          
          // Shows the image for at most 29500 / 25 = 1180 ticks; a tap can cut it short once the
          // fade-in is done.
          timer = 29500;
        }
        else if( state[1] == 10 ) {
          queueImage( endingImages[0], 160 - endingImages[0].getImageWidth() / 2,
              (int)( APP.getScreenSize().height / 2 - endingImages[0].getImageHeight() / 2 ), 1.0f, 1.0f );
          
          // Taps are ignored until the -3000 fade-in has finished.
          if( APP.getScreen().fadeInDone && ( timer == 0 || APP.getTouch().isTapped() ) ) {
            GameSys.setFlag( 500 );
            APP.getScreen().fade( 500, 0, true );
            state[1] = 30;
          }
        }
        else if( state[1] == 30 ) {
          if( APP.isFading() == false ) {
            // Scene 999 has no steps, so it runs its cleanup on the next tick.
            state[0] = 999;
            state[1] = 0;
            state[2] = 0;
          }
          else {
            queueImage( endingImages[0], 160 - endingImages[0].getImageWidth() / 2,
                (int)( APP.getScreenSize().height / 2 - endingImages[0].getImageHeight() / 2 ), 1.0f, 1.0f );
          }
        }
        break;
        
      case 999:
        // Releases the "the_end" image before the session ends.
        if( endingImages[0] != null ) {
          SLFunc.updateObject( endingImages[0] );
          endingImages[0] = null;
        }
        
        APP.getSession().end();
        
        // Restore the normal Android lock timeout behavior after the ending.
        final Context context = SLFunc.getContext();
        if( context instanceof Game ) {
          final Game game = (Game)context;
          // Clears the keep-screen-on flag set in scene 0.
          game.PostRunnable( new Runnable() {
            @Override
            public void run()
            {
              game.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
            }
          } );
        }
        
        // Leaves the ending; this update still runs its screen update below.
        APP.changeScene( 1 );
        break;
    }
    
    // Runs on every tick, whatever the scene, after this tick's drawing has been queued.
    APP.getScreen().update();
  }
  
  /** Clears queued overlays for the next frame. */
  public void clearQueues()
  {
    int i;
    
    // Images are reset to scale 1 and position (0, 0), and every slot is marked free.
    for( i = 0; i < QUEUED_IMAGE_COUNT; ++i ) {
      queuedImages[i] = null;
      queuedPositions[i].set( 0, 0 );
      queuedScales[i].set( 1.0f, 1.0f );
      queuedUsed[i] = false;
    }
    // textX and textY are not reset here; addTextLine writes both whenever it takes a slot.
    for( i = 0; i < QUEUED_TEXT_COUNT; ++i ) {
      textLines[i] = null;
      textPositions[i].set( 0, 0 );
      textStyles[i] = 0;
      textUsed[i] = false;
    }
  } // end clearQueues
  
  /** Draws the current page of ending messages. */
  public void drawStaffNames()
  {
    // Pages 2 and above use two lines around the centre; pages 0 and 1 use four lines, with the
    // last one 30 pixels below the third.
    if( state[2] >= 2 ) {
      drawCenteredLine( APP.getMessages().endingMessages[state[2]][0], APP.getScreenSize().height / 2 - 24 );
      drawCenteredLine( APP.getMessages().endingMessages[state[2]][1], APP.getScreenSize().height / 2 + 6 );
    }
    else {
      drawCenteredLine( APP.getMessages().endingMessages[state[2]][0], APP.getScreenSize().height / 2 - 56 );
      drawCenteredLine( APP.getMessages().endingMessages[state[2]][1], APP.getScreenSize().height / 2 - 40 );
      drawCenteredLine( APP.getMessages().endingMessages[state[2]][2], APP.getScreenSize().height / 2 - 24 );
      drawCenteredLine( APP.getMessages().endingMessages[state[2]][3], APP.getScreenSize().height / 2 + 6 );
    }
  } // end drawStaffNames
  
  /** Draws a horizontally centered line; the first character selects the color. */
  public void drawCenteredLine( String text, float y )
  {
    char[] textArray = text.toCharArray();
    char style = textArray[0];
    
    // Centres on x = 160 using the width of the whole string; for example, a width of 100 gives x
    // = 110.
    int x = (int)( 160 - SLFunc.measureTextWidth( text, font ) / 2.0f );
    // Skips the style character: the text starts at offset 1 and is one character shorter than the
    // string.
    drawTextLine( textArray, 1, text.length() - 1, style, x, y );
    return;
  } // end drawCenteredLine
  
  /** Draws a left-aligned line; the first character selects the color. */
  public void drawLine( String text, int x, float y )
  {
    // Same as drawCenteredLine, but the x passed in is used as given.
    char[] textArray = text.toCharArray();
    char style = textArray[0];
    
    drawTextLine( textArray, 1, text.length() - 1, style, x, y );
    return;
  }
  
}
