/*
 * Runs a mobile game's outer shell on a full-screen canvas whose own thread loops forever, either
 * advancing the Game board or sleeping delayMs, and then forcing a repaint. paint dispatches on a
 * byte state to one draw routine, keyPressed moves between states, and setState is the single
 * place that resets selection and frameCount and loads or frees the images each state needs. The
 * loading state pulls one batch of resources per painted frame through loadNextResource, with
 * selection serving as a 0–10 progress counter. Sound and backlight choices live in optionValues,
 * which are read from a record store at construction and written back when the thanks screen is
 * entered.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable lets the constructor start this canvas as its own render thread. FullCanvas gives the
 * whole screen to the game, so the two soft keys arrive in keyPressed as the raw codes -6 and -7.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    
    /**
     * Shared by every canvas draw routine and by wrapText; the line pitch used throughout is
     * fontHeight + 2.
     */
    protected static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static int fontHeight = font.getHeight();
    
    /**
     * Counts painted frames since the last setState and serves as the only timer: logos advance
     * after 30 frames, lose/win after 5, thanks after 15, and the menu arrows blink on it.
     */
    protected int frameCount = 0;
    /**
     * Holds one of the state constants below. Splash and intro are advanced by state + 1, so
     * splash, intro and loading must stay consecutive values.
     */
    private byte state = 0;
    
    /**
     * Six slots filled during loading; currentSound is the index of the last requested slot, or -1
     * for none.
     */
    private Sound[] sounds = null;
    private int currentSound = 0;
    
    /**
     * Exists only between entering stateGame and returning to the menu; setState(stateMenu) drops
     * it.
     */
    protected Game board = null;
    
    /**
     * These are final fields with constant initializers, so they count as compile-time constants
     * and can be used as switch case labels.
     */
    protected final byte stateSplash = 0;
    protected final byte stateIntro = 1;
    protected final byte stateLoading = 2;
    protected final byte stateMenu = 3;
    protected final byte stateGame = 4;
    protected final byte stateCredits = 5;
    protected final byte stateThanks = 6;
    protected final byte stateHelp = 7;
    protected final byte stateOptions = 8;
    
    protected final byte stateLose = 10;
    protected final byte stateWin = 11;
    
    /**
     * Screen size is captured once at construction and never re-read.
     */
    protected int width;
    protected int height;
    protected int bottomY;
    
    private Thread thread = null;
    /**
     * Sleep per loop outside active play: 50 ms normally, lowered to 8 while credits scroll so the
     * text moves faster, and restored when credits are left with the right soft key.
     */
    private long delayMs = 0;
    private boolean running = false;
    
    /**
     * Index of the highlighted item in each menu; in the loading state it is instead the resource
     * step, 0 to 10.
     */
    private int selection = 0;
    /**
     * Wrapped text of the current credits, thanks or help page. The help page shows
     * lines[pageStart] up to but excluding lines[pageEnd], linesPerPage at a time. inHelpPage is 0
     * on the help menu and 1 while reading a text.
     */
    private String[] lines = null;
    private int scrollY = 0;
    private int scrollRange = 0;
    private Image logoImage = null;
    private int pageStart;
    private int pageEnd;
    private int linesPerPage = 0;
    private int inHelpPage;
    
    /**
     * Index order matters: the FIRE handler maps 0 to a new game, 1 to options, 2 to help, 3 to
     * credits and any other index to the thanks screen.
     */
    private String[] mainMenuItems =
    {
        "\u65b0\u7684\u4efb\u52a1"
        ,"\u8bbe    \u5b9a"
        ,"\u5e2e    \u52a9"
        ,"\u5173    \u4e8e"
        ,"\u9000    \u51fa"
    };
    /**
     * Three entries, matched by the FIRE handler as 0 resume, 1 help, 2 quit to the main menu;
     * drawPauseMenu draws them at fixed rows 18 pixels apart.
     */
    private String[] pauseMenuItems =
    {
        "\u7ee7      \u7eed"
        ,"\u5e2e      \u52a9"
        ,"\u9000      \u51fa"
    };
    
    /**
     * Each row holds a label followed by the texts for value 0 and value 1; drawSettings picks
     * optionRows[i][optionValues[i] + 1].
     */
    private String[][] optionRows =
    {
        {"\u97f3\u6548:  ", "\u5f00\u542f", "\u5173\u95ed"},
        {"\u80cc\u5149\u706f:  ", "\u9ad8\u4eae", "\u4f4e\u4eae"}
    };
    /**
     * Index 0 is sound, where 0 means on because playSound plays only when it is 0; index 1 is
     * backlight, where 0 sets level 100 and 1 sets level 50. All three values persist through the
     * record store.
     */
    protected int[] optionValues = new int[]{0, 0, 0};
    /**
     * Read from the fourth record and written back unchanged as the last record.
     */
    private byte savedValue = 0;
    
    /**
     * Same order as helpTexts: the selected menu index chooses which text is wrapped and paged.
     */
    private String[] helpMenuItems =
    {
        "\u6e38\u620f\u4ecb\u7ecd"
        ,"\u6e38\u620f\u89c4\u5219"
        ,"\u6309\u952e\u54cd\u5e94"
        ,"\u5ba2\u670d"
    };
    /**
     * Newlines in these texts force line breaks in wrapText; the other texts are broken only by
     * width.
     */
    private String[] helpTexts =
    {
        "      \u7edd\u5730\u98ce\u66b4\u4e3a\u4e00\u6b3e\u5373\u65f6\u6218\u7565\u6e38\u620f\u3002\u6545\u4e8b\u8bb2\u8ff0\u4e86" + 
		"2050\u5e74\uff0c\u5317\u897f\u4f2f\u5229\u4e9a\u5730\u533a\u4fc4\u7f57\u65af\u519b\u53d1\u73b0\u4e0d\u660e\u5929\u5916" + 
		"\u6765\u5ba2\uff0c\u5916\u6765\u4fb5\u7565\u519b\u5360\u9886\u4e86\u8be5\u5730\u533a\u7684\u4e00\u4e9b\u57ce\u9547\uff0c" + 
		"\u4f3c\u4e4e\u6709\u610f\u5728\u6b64\u5e38\u9a7b\u3002\u73a9\u5bb6\u63a7\u5236\u8be5\u533a\u7684\u4fc4\u519b\u90e8\u961f" + 
		"\uff0c\u4e0e\u5916\u6765\u4fb5\u7565\u519b\u5c55\u5f00\u5468\u65cb\u3002"
        ,"      \u6e38\u620f\u4e00\u5171\u6709\u516d\u4e2a\u4efb\u52a1\uff0c\u73a9\u5bb6\u5fc5\u987b\u5b8c\u6210\u4efb\u52a1" + 
		"\u624d\u80fd\u8fc7\u5173\uff1b\u6e38\u620f\u6709\u56db\u79cd\u5efa\u7b51\u7269\uff0c\u57fa\u5730\u662f\u751f\u4ea7" + 
		"\u5176\u4ed6\u5efa\u7b51\u7269\u7684\u6839\u672c\uff0c\u77ff\u573a\u548c\u91c7\u77ff\u8f66\u662f\u73a9\u5bb6\u90e8" + 
		"\u961f\u83b7\u5f97\u8d44\u6e90\u5fc5\u5907\u3002\u519b\u5de5\u5382\u53ef\u4ee5\u751f\u4ea7\u91c7\u77ff\u8f66\u548c" + 
		"\u4e09\u79cd\u4fc4\u519b\u6700\u65b0\u578b\u7684\u5766\u514b\uff0c\u70ae\u5854\u5f88\u6709\u6548\u7684\u57fa\u5730" + 
		"\u4fdd\u62a4\u8005\u3002"
        ,"\u4e00. \u83dc\u5355\u3001\u573a\u666f\u753b\u9762:\n" + 
		"\u65b9\u5411\u952e\u4e0a\u3001\u6570\u5b57\u952e2:\u5149\u6807\u4e0a\u79fb\n" + 
		"\u65b9\u5411\u952e\u4e0b\u3001\u6570\u5b57\u952e8:\u5149\u6807\u4e0b\u79fb\n" + 
		"\u5de6\u529f\u80fd\u952e\u3001\u6570\u5b57\u952e5:\u9009\u62e9\u3001\u786e\u5b9a\n" + 
		"\u53f3\u529f\u80fd\u952e:\u8fd4\u56de\u3001\u9000\u51fa\u3001\u8df3\u8fc7\n" + 
		"\u4e8c. \u6e38\u620f\u753b\u9762\uff1a\n" + 
		"\u5de6\u529f\u80fd\u952e:\u5f39\u51fa\u83dc\u5355\n" + 
		"\u6570\u5b57\u952e5:\u9009\u62e9\u3001\u786e\u5b9a;\n" + 
		"\u65b9\u5411\u952e\u4e0a\u3001\u6570\u5b57\u952e2:\u5149\u6807\u4e0a\u79fb\n" + 
		"\u65b9\u5411\u952e\u4e0b\u3001\u6570\u5b57\u952e8:\u5149\u6807\u4e0b\u79fb\n" + 
		"\u65b9\u5411\u952e\u5de6\u3001\u6570\u5b57\u952e4:\u5149\u6807\u5de6\u79fb\n" + 
		"\u65b9\u5411\u952e\u53f3\u3001\u6570\u5b57\u952e6:\u5149\u6807\u53f3\u79fb\n" + 
		"\u6570\u5b57\u952e7:\u5355\u4f4d\u83dc\u5355\u5149\u6807\u5de6\u79fb\n" + 
		"\u6570\u5b57\u952e9:\u5355\u4f4d\u83dc\u5355\u5149\u6807\u53f3\u79fb\n" + 
		"\u6570\u5b57\u952e0:\u5c0f\u5730\u56fe\u5f00\u5173\n" + 
		"\u6570\u5b57\u952e1:\u5bf9\u8bdd\u6846\u753b\u9762\u4e2d\u9009\u62e9\u5426\n" + 
		"\u6570\u5b57\u952e3:\u5bf9\u8bdd\u6846\u753b\u9762\u4e2d\u9009\u62e9\u662f"
	,"\u5ba2\u670d\u7535\u8bdd:\n" + 
			"0000-00000000\n" + 
			"\u5ba2\u670d\u90ae\u4ef6:\n" + 
			"help@publisher.example\n"
    };
    /**
     * In the game state, true means the pause menu replaces the board on screen and the run loop
     * stops updating the board. It stays true while help is opened from the pause menu, which is
     * how the right soft key there knows to return to the running game.
     */
    private boolean inSubView = false;
    
    /**
     * titleImage is loaded on entering the menu and released when a game starts. The public images
     * below are filled step by step by loadNextResource for use by the game board.
     */
    private Image titleImage = null;
    public static Image tilesImage = null; 
    public Image unitsImage = null;
    public Image buildingsImage = null;
    public Image bangImage = null;
    public Image actIconsImage = null;
    public Image wallsImage = null;
    public Image crosshairImage = null;
    public Image[] projectileImages;
    
    /**
     * Name of the record store holding the settings records.
     */
    private String recordStoreName = "sound";
    
    /**
     * Written on the system event thread by hideNotify and keyPressed and read by the render loop;
     * volatile makes each write visible to the other thread.
     */
    private volatile boolean paused = false;
    
    /**
     * The order matters: settings load before the backlight is applied, and the thread starts last
     * so run never sees unset fields.
     */
    public GameCanvas() {
        frameCount = 0;
        width = getWidth();
        height = getHeight();
        bottomY = height - 18;
        delayMs = 50;
        loadSettings();
        // Applies the stored backlight choice; the levels match the ones used by the options
        // toggle.
        if(optionValues[1] == 0)
            DeviceControl.setLights(0, 100);
        else
            DeviceControl.setLights(0, 50);
        
        sounds = new Sound[6];
        // Starts at -1 so stopSound does nothing and the first playSound is never skipped as a
        // repeat.
        currentSound = -1;
        
        // Loads the first logo image before any frame is painted.
        setState(stateSplash);
        
        // Start the display thread.
        running = true;
        thread = new Thread(this);
        thread.start();
    }
    
    /*! \brief  Called by the system when the screen is about to be shown.
     */
    protected void showNotify() {
    }
    
    /*! \brief  Called by the system when the screen is about to be hidden.
     */
    protected void hideNotify() {
        // Freezes the game until the next key press, which only clears this flag and is otherwise
        // ignored.
        paused = true;
        stopSound();
    }
    
    /*! \brief  Handles the painting of the canvas.
     *
     *  \param  g   Graphics object to use for drawing.
     */
    protected void paint(Graphics g)
    {
        // While paused, draws only a centred prompt without clearing the screen, and returns
        // before frameCount advances, so every frame-based timer stands still.
        if(paused)
        {
            drawOutlinedText(g, "\u8bf7\u6309\u4efb\u610f\u952e\u7ee7\u7eed", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER, 0x000000, 0xFFFFFF);
            return;
        }
        g.setFont(font);
        // Resets the clip to the full canvas each frame so each draw routine starts unclipped.
        g.setClip(0, 0, getWidth(), getHeight());
        switch(state)
        {
            // Splash and intro share drawLogo, which moves to state + 1 after 30 frames: splash to
            // intro, then intro to loading.
            case stateIntro :
            case stateSplash :
                drawLogo(g);
                break;
            case stateLoading :
                drawLoading(g);
                break;
            case stateMenu :
                drawTitle(g);
                break;
            // In play, drawPauseMenu draws either the board or, when inSubView is set, the pause
            // menu.
            case stateGame :
                drawPauseMenu(g);
                break;
            case stateCredits :
                drawCredits(g);
                break;
            case stateThanks :
                drawThanks(g);
                break;
            case stateHelp :
                drawHelp(g);
                break;
            case stateOptions :
                drawSettings(g);
                break;
            // Shows the result message through the board and returns to the menu after more than
            // five frames; setState is called from inside paint.
            case stateLose :
                board.drawMessage(g, "\u6e38\u620f\u5931\u8d25", false);
                if(frameCount > 5)
                    setState(stateMenu);
                break;
            case stateWin :
                board.drawMessage(g, "\u6e38\u620f\u80dc\u5229", false);
                if(frameCount > 5)
                    setState(stateMenu);
                break;
        }
        // Wraps before the int count can grow large; frame timers compare only small values, so a
        // wrap just restarts them.
        if(++frameCount >= 32767)
            frameCount = 0;
    }
    
    /*! \brief  Changes the game state.
     *
     *  \param  newState    New game state.
     */
    protected synchronized void setState(byte newState) {
        // Set new state.
        state = newState;
        stopSound();
        selection = 0;
        frameCount = 0;
        
        switch(state) {
            case stateSplash:
                try {
                    // A failed load is swallowed and leaves logoImage unchanged; drawLogo then
                    // shows nothing new but still advances after 30 frames.
                    logoImage = Image.createImage("/monternet40.png");
                } catch(IOException ioe) {}
                break;
            case stateIntro :
                logoImage = null;
                try {
                    logoImage = Image.createImage("/DigiFUN40.png");
                }
                catch(IOException ioe) {}
                break;
            case stateLoading :
                selection = 0;
                logoImage = null;
                try {
                    // drawLoading returns at once while logoImage is null, so this image is needed
                    // for the loading steps to run.
                    logoImage = Image.createImage("/logo.png");
                }
                catch(IOException ioe) {}
                break;
            case stateMenu :
                logoImage = null;
                // The board and logo are dropped and a collection requested before the title image
                // is loaded, to free memory for it.
                board = null;
                Runtime.getRuntime().gc();
                try {
                    // Loaded only once; a game start releases it, and the next visit to the menu
                    // loads it again.
                    if(titleImage == null)
                    {
                        titleImage = Image.createImage("/title.png");
                    }
                }
                catch(IOException ioe) {}
                playSound(0, 0);
                break;
            case stateGame :
                // The title image is released and memory collected before the board and its
                // mission data are created.
                titleImage = null;
                Runtime.getRuntime().gc();
                board = new Game(this);
                board.savedState = null;
                // Every new game starts at mission 1, level 1; a failure in startMission is
                // swallowed and play proceeds with the board as built.
                board.mission = 1;
                board.level = 1;
                try {
                    board.startMission(1, 1);
                } catch(Exception e) {
                }
                playSound(2, 0);
                break;
            case stateCredits :
                // Credits are wrapped 10 pixels narrower than the screen. scrollRange is the full
                // text height, for example 12 lines at fontHeight 12 give 168 pixels, and scrollY
                // starts at the bottom edge so the text rises into view.
                lines = wrapText("发行\nExample Publisher\nwww.publisher.example" + 
                    "\n\n制作\nExample Studio\nwww.studio.example" + 
                    "\n\n设计：alex" + 
                    "\n\n开发：sam" + 
                    "\n\n美工: kim"
                    , width - 10, font);
                scrollRange = (fontHeight + 2) * lines.length;
                scrollY = height;
                break;
            case stateThanks :
                // Make the thanks text into an array.
                lines = wrapText("感谢使用Example Publisher产品!\n请访问\nwww.publisher.example\n加入Example Publisher社区获得更多娱乐",
                    width - 10, font);
                // Settings are saved only here, just before drawThanks closes the application.
                saveSettings(optionValues, savedValue);
                break;
            case stateHelp :
                // Setup the text menu.
                inHelpPage = 0;
                // The help menu's top row is drawn at y 10; the same value is restored whenever a
                // help text is closed.
                scrollY = 10;
                break;
            case stateWin:
                // The win sound is requested with count 1, unlike the menu and game sounds, which
                // use 0.
                playSound(4, 1);
                break;
        }
    }
    
    /*! \brief  Draws the logo screens.
     *
     *  \param  g   Graphics object to use for drawing.
     */
    private void drawLogo(Graphics g) {
        if(logoImage != null)
            g.drawImage(logoImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
        if(frameCount >= 30)
            setState((byte)(state + 1));
    }
    
    /*! \brief  Draws the game loading state.
     *
     *  \param  g   Graphics object to use for drawing.
     */
    private void drawLoading(Graphics g) {
        // Make sure we have a logo image.
        if(logoImage == null)
            return;
        
        // Centres a block made of the logo, the separator, two text rows and the progress bar,
        // which together add 2 * fontHeight + 31 pixels. Example: height 208, logo 100 and
        // fontHeight 12 give a top of (208 - 55 - 100) / 2 = 26.
        int loadingTop = (height - (2 * fontHeight + 31) - logoImage.getHeight()) / 2;
        
        // Fill background.
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, width, height);
        
        g.setColor(0x72BC);
        
        // Draw logo.
        int y = loadingTop;
        if(logoImage != null)
            g.drawImage(logoImage, width / 2, y, Graphics.TOP | Graphics.HCENTER);
        
        // Draw separator line.
        y += logoImage.getHeight() + 3;
        g.fillRect(20, y, width - 40, 2);
        
        // Draw web address.
        y += 4;
        g.drawString("www.studio.example", width / 2, y, Graphics.TOP | Graphics.HCENTER);
        
        // Draw loading...
        y += fontHeight + 6;
        // Loads one resource step per painted frame, so the bar visibly grows between loads; at
        // step 10 it switches to the menu.
        loadNextResource();
        g.drawString("加载中", width / 2, y, Graphics.TOP | Graphics.HCENTER);
        
        // Draw loading progress.
        y += fontHeight + 4;
        g.setColor(0x72BC);
        // Bar length is selection tenths of the inner width. Example: width 176 and selection 4
        // give 4 * 158 / 10 = 63 pixels.
        g.fillRect(9, y, selection * (width - 18) / 10, 7);
        g.setColor(0x00);
        g.drawRect(9, y - 1, width - 18, 8);
    }
    
    /**
     * Shows only the selected main menu item in outlined text over the title image, with small
     * arrows above and below it.
     */
    private void drawTitle(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        if(titleImage != null)
            g.drawImage(titleImage, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
        
        drawOutlinedText(g, mainMenuItems[selection], width / 2, height - 35, Graphics.TOP | Graphics.HCENTER, 
            0xFFFFFF, 0x9E2626);
        
        g.setColor(0xFFFFFF);
        // frameCount % 7 < 5 makes the arrows visible for 5 of every 7 frames. The up arrow
        // appears only when an item exists above, and the down arrow only when one exists below.
        if(selection > 0 && frameCount % 7 < 5)
        {
            g.drawLine(64, height - 40, 64, height - 40);
            g.drawLine(63, height - 39, 65, height - 39);
            g.drawLine(62, height - 38, 66, height - 38);
        }
        if(selection < mainMenuItems.length - 1 && frameCount % 7 < 5)
        {
            g.drawLine(62, height - 17, 66, height - 17);
            g.drawLine(63, height - 16, 65, height - 16);
            g.drawLine(64, height - 15, 64, height - 15);
        }
    }
    
    /**
     * In play, draws the pause menu if inSubView is set and the board otherwise. The square marker
     * at 32 + 18 * selection lines up with the item rows at y 30, 48 and 66.
     */
    private void drawPauseMenu(Graphics g)
    {
        if(inSubView)
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            drawOutlinedText(g, pauseMenuItems[0], 48, 30, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0x9E2626);
            drawOutlinedText(g, pauseMenuItems[1], 48, 48, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0x9E2626);
            drawOutlinedText(g, pauseMenuItems[2], 48, 66, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0x9E2626);
            g.setColor(0x9E2626);
            g.fillRect(35, 32 + 18 * selection, 8, 8);
        }
        else
        {
            // Guards the frames in which the board has already been dropped while the game state
            // is still set.
            if(board == null)
                return;
            board.draw(g);
        }
    }
    
    /**
     * Moves the text up one pixel per frame. Once scrollY reaches -scrollRange, the whole text has
     * left the top and it restarts from the bottom edge.
     */
    private void drawCredits(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        
        g.setColor(0xFFFFFF);
        for(int i = 0; i < lines.length; i++)
            g.drawString(lines[i], width / 2, scrollY + i * (fontHeight + 2), Graphics.TOP | Graphics.HCENTER);
        
        if(scrollY > -scrollRange)
            scrollY--;
        else
            scrollY = height;
    }
    
    /**
     * Centres the wrapped lines vertically. After 15 frames it turns the backlight off and ends
     * the application through Front.instance.destroyApp.
     */
    private void drawThanks(Graphics g) {
        int y = (height - lines.length * (fontHeight + 2)) / 2;
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        for(int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += fontHeight + 2;
        }
        if(frameCount > 15)
        {
            DeviceControl.setLights(0, 0);
            Front.instance.destroyApp(true);
        }
    }
    
    /**
     * On the help menu page, draws every title with the selected one in white. On a text page,
     * draws only the current slice of lines, starting at the vertical offset computed when the
     * page opened.
     */
    private void drawHelp(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        if(inHelpPage == 0)
        {
            for(int i = 0; i < helpMenuItems.length; i++)
            {
                if(selection == i)
                    g.setColor(0xFFFFFF);
                else
                    g.setColor(0x333333);
                g.drawString(helpMenuItems[i], width / 2, scrollY + i * (fontHeight + 2), Graphics.TOP | Graphics.HCENTER);
            }
        }
        else
        {
            g.setColor(0xFFFFFF);
            for(int i = pageStart; i < pageEnd; i++)
                g.drawString(lines[i], 5, scrollY + (i - pageStart) * (fontHeight + 2), Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draws each option's label joined to its current value text, one row per option, with the
     * selected row in white.
     */
    private void drawSettings(Graphics g) {
        int y = 12;
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        for(int i = 0; i < optionRows.length; i++) {
            if(selection == i)
                g.setColor(0xFFFFFF);
            else
                g.setColor(0x333333);
            g.drawString(optionRows[i][0] + optionRows[i][optionValues[i] + 1],
                26, y, Graphics.TOP | Graphics.LEFT);
            y += fontHeight + 4;
        }
    }
    
    /*! \brief  Loads resources, used for the loading progress bar.
     */
    private void loadNextResource() {
        if(selection == 10) {
            Runtime.getRuntime().gc();
            setState(stateMenu);
        }
        else
        {
            try {
                if(selection == 0)
                {
                    tilesImage = Image.createImage("/tiles.png");
                    unitsImage = Image.createImage("/units.png");
                }
                else if(selection == 1)
                {
                    projectileImages = new Image[2];
                    projectileImages[0] = Image.createImage("/projectile_1.gif");
                    projectileImages[1] = Image.createImage("/projectile_2.gif");
                }
                else if(selection == 2)
                {
                    buildingsImage = Image.createImage("/buildings.png");
                    crosshairImage = Image.createImage("/crosshair.gif");
                    wallsImage = Image.createImage("/walls.gif");
                    bangImage = Image.createImage("/bang7.gif");
                    actIconsImage = Image.createImage("/actIcons.gif");
                }
                else if(selection == 3)
                {
                    // Each of the six sound slots is loaded from the same resource file.
                    sounds[0] = loadSound("/title.ott", Sound.FORMAT_TONE);
                    sounds[1] = loadSound("/title.ott", Sound.FORMAT_TONE);
                    sounds[2] = loadSound("/title.ott", Sound.FORMAT_TONE);
                    sounds[3] = loadSound("/title.ott", Sound.FORMAT_TONE);
                    sounds[4] = loadSound("/title.ott", Sound.FORMAT_TONE);
                    sounds[5] = loadSound("/title.ott", Sound.FORMAT_TONE);
                }
            }
            catch(Exception ioe) {}
            
            // Increase selection, so that the next image is loaded.
            selection++;
        }
    }
    
    /*! \brief  Called when a canvas keypad button is pressed.
     *
     *  \param  keyCode Code of keypad button pressed
     */
    protected void keyPressed(int keyCode) {
        if(paused)
        {
            paused = false;
            return;
        }
        else if(state == stateIntro || state == stateSplash)
        {
            // The pre-increment changes the field before setState assigns it again, so this is the
            // same as moving to state + 1.
            setState(++state);
            return;
        }
        // Game actions let both the arrow keys and the digit keys drive the menus, while the soft
        // keys have no game action and are matched by raw code.
        int key = getGameAction(keyCode);
        if (keyCode == -6) {
                // Left soft button.
                switch(state) {
                    case stateMenu :
                    case stateHelp :
                    case stateOptions :
                    case stateWin :
                        // The left soft key behaves as FIRE here by calling keyPressed again with
                        // the key code mapped to FIRE.
                        keyPressed(this.getKeyCode(Canvas.FIRE));
                        break;
                    case stateGame :
                        if(inSubView)
                            keyPressed(this.getKeyCode(Canvas.FIRE));
                        else
                        {
                            // Opening the pause menu: frameCount and selection are reset by hand
                            // because setState is not called, so the board stays intact.
                            inSubView = true;
                            frameCount = 0;
                            selection = 0;
                        }
                        break;
                }
            }
            else if (keyCode == -7) {
                // Right soft button.
                switch(state) {
                    // Leaving options with the right soft key does not save; changes reach the
                    // record store only when the thanks screen is entered.
                    case stateOptions:
                        setState(stateMenu);
                        break;
                    case stateGame:
                        if(inSubView)
                        {
                            inSubView = false;
                            selection = 0;
                        }
                        else
                            board.keyPressed(keyCode);
                        break;
                    case stateCredits:
                        setState(stateMenu);
                        delayMs = 50;
                        break;
                    case stateHelp:
                        if(inHelpPage == 0)
                        {
                            // When help was opened from the pause menu, inSubView is still true.
                            // The state is then set directly, not through setState, which would
                            // build a new Game. The two forced repaints draw one board frame and
                            // then the pause menu.
                            if(inSubView)
                            {
                                // Return to the pause menu of the running game.
                                state = stateGame;
                                inSubView = false;
                                repaint();
                                serviceRepaints();
                                inSubView = true;
                                repaint();
                                serviceRepaints();
                                frameCount = 0;
                                selection = 0;
                            }
                            else
                                setState(stateMenu);
                        }
                        else
                        {
                            // Closes a help text and goes back to the help menu at its normal top
                            // position.
                            inHelpPage = 0;
                            scrollY = 10;
                        }
                        break;
                    case stateWin:
                        keyPressed(this.getKeyCode(Canvas.FIRE));
                        break;
                }
            } else if (key == Canvas.UP || key == Canvas.KEY_NUM2) {
                switch(state) {
                    case stateMenu:
                        if(selection > 0)
                            selection--;
                        break;
                    case stateOptions:
                        if(selection > 0)
                            selection--;
                        break;
                    case stateHelp:
                        if(inHelpPage == 1)
                        {
                                // Moves back one page only when the current page is not the first.
                                // Every earlier page is full, so pageEnd is always pageStart +
                                // linesPerPage.
                                if(pageStart >= linesPerPage)
                                {
                                    pageStart -= linesPerPage;
                                    pageEnd = pageStart + linesPerPage;
                                }
                        }
                        else
                        {
                            if(selection > 0)
                                selection--;
                        }
                        break;
                    case stateGame:
                        if(inSubView)
                        {
                            if(selection > 0)
                                selection--;
                        }
                        else
                            board.keyPressed(keyCode);
                        break;
                }
            } else if (key == Canvas.DOWN || key == Canvas.KEY_NUM8) {
                switch(state) {
                    case stateMenu:
                        if(selection < mainMenuItems.length - 1)
                            selection++;
                        break;
                    case stateOptions:
                        if(selection < optionRows.length - 1)
                            selection++;
                        break;
                    case stateHelp:
                        if(inHelpPage == 1)
                        {
                            // Does nothing on the last page; otherwise advances one page and
                            // clamps pageEnd. Example: 23 lines at 10 per page give the slices
                            // 0–10, 10–20 and 20–23.
                            if(lines.length <= pageStart + linesPerPage)
                                break;
                            pageStart += linesPerPage;
                            if(lines.length > pageStart + linesPerPage)
                                pageEnd = pageStart + linesPerPage;
                            else
                                pageEnd = lines.length;
                        }
                        else
                        {
                            if(selection < helpMenuItems.length - 1)
                                selection++;
                        }
                        break;
                    case stateGame:
                        if(inSubView)
                        {
                            // The pause menu has three entries, so selection stops at 2.
                            if(selection < 2)
                                selection++;
                        }
                        else
                            board.keyPressed(keyCode);
                        break;
                }
            } else if (key == Canvas.LEFT || key == Canvas.KEY_NUM4 || key == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
                // Left and right keys matter only during active play and are passed to the board.
                if(state == stateGame && !inSubView)
                    board.keyPressed(keyCode);
            } else if (key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                // Center key.
                switch(state) {
                    case stateMenu:
                        // Selections 1 to 4 reach setState directly; selection 0 also clears the
                        // logo before the game is built.
                        if(selection == 0) {
                            logoImage = null;
                            setState(stateGame);
                        }
                        else if(selection == 1)
                            setState(stateOptions);
                        else if(selection == 2)
                            setState(stateHelp);
                        else if(selection == 3) {
                            setState(stateCredits);
                            // Set after setState so the faster scroll delay takes effect for the
                            // credits screen.
                            delayMs = 8;
                        }
                        else
                            setState(stateThanks);
                        break;
                    case stateOptions:
                        // Selection corresponds to the setting.
                        switch(selection) {
                            case 0:
                                // Toggle sound on/off.
                                if(optionValues[0] == 1) {
                                    optionValues[0] = 0;
                                    playSound(0, 0);
                                }
                                else {
                                    optionValues[0] = 1;
                                    stopSound();
                                }
                                break;
                            case 1:
                                // Toggle backlight brightness.
                                if(optionValues[1] == 1) {
                                    optionValues[1] = 0;
                                    try {
                                        DeviceControl.setLights(0, 100);
                                    }
                                    catch(Exception ce) {}
                                }
                                else {
                                    optionValues[1] = 1;
                                    try {
                                        DeviceControl.setLights(0, 50);
                                    }
                                    catch(Exception ce) {}
                                }
                                break;
                            // Toggles the third stored value, which no row in optionRows displays.
                            case 2:
                                // Toggle vibration on/off.
                                if(optionValues[2] == 1)
                                    optionValues[2] = 0;
                                else
                                    optionValues[2] = 1;
                                break;
                        }
                        break;
                    case stateHelp:
                        if(inHelpPage == 0)
                        {
                            // Opens the help text for the selected title. It wraps the text, fits
                            // as many lines as the screen height minus 10 allows, and centres that
                            // block vertically.
                            inHelpPage = 1;
                            // Go to first help text.
                            lines = wrapText(helpTexts[selection], width - 10, font);
                            pageStart = 0;
                            // Example: height 208 and fontHeight 12 give 198 / 14 = 14 lines per
                            // page and a top offset of (208 - 196) / 2 + 1 = 7.
                            linesPerPage = (height - 10) / (fontHeight + 2);
                            scrollY = (height - (linesPerPage * (fontHeight + 2))) / 2 + 1;
                            if(linesPerPage >= lines.length)
                                pageEnd = lines.length;
                            else
                                pageEnd = pageStart + linesPerPage;
                        }
                        else
                        {
                            // FIRE on the last page closes the text and returns to the help menu;
                            // on other pages it acts like the down key.
                            if(lines.length <= pageStart + linesPerPage)
                            {
                                inHelpPage = 0;
                                scrollY = 10;
                                break;
                            }
                            pageStart += linesPerPage;
                            if(lines.length > pageStart + linesPerPage)
                                pageEnd = pageStart + linesPerPage;
                            else
                                pageEnd = lines.length;
                        }
                        break;
                    case stateGame:
                        if(inSubView)
                        {
                            // Resume clears the pause view so the run loop starts updating the
                            // board again.
                            if(selection == 0)
                            {
                                // Resume
                                inSubView = false;
                                selection = 0;
                                // Makes this canvas the current displayable again through the
                                // application's Display.
                                Display.getDisplay(Front.instance).setCurrent(this);
                            }
                            else if(selection == 1)
                                setState(stateHelp);
                            else if(selection == 2)
                            {
                                // Quitting resets the pause flags before setState(stateMenu),
                                // which also drops the board.
                                selection = 0;
                                inSubView = false;
                                setState(stateMenu);
                                board = null;
                            }
                            break;
                        }
                        else
                        {
                            board.keyPressed(keyCode);
                            break;
                        }
                    // The stateGame case above ends in a break on both branches, so it never falls
                    // through to here.
                    case stateWin:
                        setState(stateMenu);
                        break;
                }
            }
            else if(board != null && state == stateGame)
            {
                // Other keys go to the game.
                board.keyPressed(keyCode);
            }
    }
    
    /*! \brief  Called when a canvas keypad button is released.
     *
     *  \param  keyCode Code of keypad button that has been released.
     */
    protected void keyReleased(int keyCode) {
        // Call keyReleased in Game.
        if(state == stateGame)
            board.keyReleased(keyCode);
    }
    
    /*! \brief  Controls when the screen is refreshed.
     */
    public void run() {
        // During active play the loop does not sleep, so its pace depends on board.update; in
        // every other state it sleeps delayMs between frames. Nothing is updated or repainted
        // while paused.
        while(running) {
            if(!paused)
            {
                if(state == stateGame && !inSubView)
                {                
                    // Holds the canvas lock that setState also uses, so update never runs on a
                    // board that is being replaced.
                    synchronized(this) { if(board != null) board.update(); }
                }
                else
                {
                    try   {Thread.sleep(delayMs);}
                    catch(Exception ex) {}
                }
                // serviceRepaints waits until paint has finished, so each loop pass paints exactly
                // one frame and frameCount advances once.
                repaint();
                serviceRepaints();
            }
        }
    }
    
    /*! \brief  Stops the drawing thread.
     */
    public void stopThread() {
        // Stop the thread.
        running = false;
        // Waits for run to finish its current pass after seeing running cleared.
        try {
            if(thread != null) {
                thread.join();
                thread = null;
            }
        }
        catch(Exception e) {}
    }
    
    /*! \brief  Plays a sound.
     *
     *  \param  s   Sound to play, as given by an index into the Sound array.
     */
    protected void playSound(int s, int n) {
        // Check whether sound is on.
        if(optionValues[0] == 0 && (currentSound != s || n != 0)) {
            // Plays only when sound is on and the request is either a different track or has a
            // non-zero count, so a repeated request for the current track with count 0 is ignored.
            // Example: with currentSound 0, playSound(0, 0) does nothing, while playSound(4, 1)
            // stops track 0 and plays track 4.
            if(currentSound != -1)
                stopSound();
            
            if(sounds[s] != null) {
                // Play the sound.
                sounds[s].setGain(100);
                sounds[s].play(n);
            }
        }
        // Recorded even when sound is off or the slot is empty, so the repeat check and stopSound
        // still refer to the last request.
        currentSound = s;
    }
    
    /*! \brief  Stops the currently playing sound.
     */
    private void stopSound() {
        // Check for a current sound.
        if(currentSound != -1 && sounds[currentSound] != null) {
            // Stop the sound.
            if(sounds[currentSound].getState() == Sound.SOUND_PLAYING)
                sounds[currentSound].stop();
            // Reset to -1 only when the slot holds a loaded sound; for an empty slot the index is
            // kept.
            currentSound = -1;
        }
    }
    
    /*! \brief  Loads a sound file.
     *
     *  \param  uri         Reference to the sound file to load.
     *  \param  format      Format of the sound to load.
     *
     *  \return Sound that has been loaded.
     */
    private Sound loadSound(String uri, int format) {
        // Reads the whole resource into memory in 1 KB chunks, because Sound is built from a byte
        // array. Any failure, including a missing resource for which getResourceAsStream returns
        // null, yields null, which playSound and stopSound then skip.
        Sound s = null;
        try {
            InputStream is = this.getClass().getResourceAsStream(uri);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int x = -1;
            while((x = is.read(b)) != -1) {
                baos.write(b, 0, x);
            }
            is.close();
            s = new Sound(baos.toByteArray(), format);
        }
        catch(Exception e) {}
        return s;
    }
    
    /**
     * Draws the text eight times in the outline colour, offset one pixel in every direction, then
     * once on top in the main colour.
     */
    protected void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColor, int mainColor)
    {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.setColor(mainColor);
        g.drawString(text, x, y, anchor);
    }
    
    /**
     * Breaks text into lines whose summed character widths fit the given width, measuring one
     * character at a time. A line ends before the first character that would exceed the width, and
     * that character starts the next line. A newline ends a line and is not kept in it. Example:
     * width 20 with 8-pixel characters turns "abcd" into "ab" and "cd". An empty string gives one
     * empty line.
     */
    public static String[] wrapText(String text, int width, Font font)
    {
        String[] lines = null;
        int nGlyph = 0, curPos = 0, curY = 0, nStringLength, nStart, nEnd;
        Vector vc = new Vector();
        boolean addFlag = false;
        
        nStringLength = text.length();
        nStart = 0;
        nEnd = 0;
        
        do {
            nStart = nEnd;
            nGlyph = 0;
            addFlag = false;
            for(curPos = nStart; curPos < nStringLength; curPos++) {
                if(text.charAt(curPos) == '\n') {
                    // Steps past the newline so the next line starts after it, which is why the
                    // substring below ends at curPos - 1.
                    curPos++;
                    addFlag = true;
                    break;
                }
                nGlyph += font.stringWidth(text.charAt(curPos) + "");
                if(nGlyph <= width)
                    continue;
                // The overflowing character is not included; the next pass restarts measuring from
                // it.
                nEnd = curPos;
                break;
            }
            curY++;
            
            if(addFlag) {
                nEnd = curPos;
                vc.addElement(text.substring(nStart, curPos - 1));
            }
            else {
                nEnd = curPos;
                vc.addElement(text.substring(nStart, nEnd));
            }
            
        } while(curPos < nStringLength);
        
        // curY counts one line per loop pass, which equals the number of elements added to the
        // vector.
        lines = new String[curY];
        vc.copyInto(lines);
        
        return lines;
    }
    
    /**
     * Opens the store without creating it, so on first run the open throws and the defaults of
     * zero remain. Records 1 to 4 hold the three option values and savedValue as decimal strings.
     */
    private void loadSettings() {
        RecordStore settingsRS = null;
        try {
                settingsRS = RecordStore.openRecordStore(recordStoreName, false);
                if(settingsRS.getNumRecords() > 0) {
                    optionValues[0] = Integer.parseInt(new String(settingsRS.getRecord(1)));
                    optionValues[1] = Integer.parseInt(new String(settingsRS.getRecord(2)));
                    optionValues[2] = Integer.parseInt(new String(settingsRS.getRecord(3)));
                    savedValue = (byte)Integer.parseInt(new String(settingsRS.getRecord(4)));
                }
                settingsRS.closeRecordStore();
        }
        catch(Exception e) {}
    }
    
    /**
     * Deletes and recreates the store so record IDs start again at 1, matching the fixed IDs
     * loadSettings reads. The three values in v and then n are written in that order as decimal
     * strings, giving records 1 to 4.
     */
    private void saveSettings(int[] v, int n) {
        RecordStore settingsRS = null;
        byte[] b;
        
        // Delete record store.
        try {
            // Open and close record store.
            settingsRS = RecordStore.openRecordStore(recordStoreName, true);
            settingsRS.closeRecordStore();
            
            // Delete it.
            RecordStore.deleteRecordStore(recordStoreName);
            
            // Create new record store.
            settingsRS = RecordStore.openRecordStore(recordStoreName, true);
        }
        catch(RecordStoreException r) {
        }
        
        // Add settings as records in the record store.
        try {
            // Record order here decides which ID each value gets and must stay aligned with
            // loadSettings.
            for(int i = 0; i < v.length; i++) {
                b = new Integer(v[i]).toString().getBytes();
                settingsRS.addRecord(b, 0, b.length);
            }
            b = new Integer(n).toString().getBytes();
            settingsRS.addRecord(b, 0, b.length);
            settingsRS.closeRecordStore();
        }
        catch(Exception e) {}
    }
}
