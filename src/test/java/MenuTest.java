/*
 * JUnit tests for the screens outside the battle: the start sequence, the five-item menu, the
 * settings and their record store, help pages, the scrolling credits, the resume prompt after
 * hideNotify, wrapText and exit. Each test starts from Phone.start and drives the canvas with key
 * presses and paint counts, reading private fields through Phone.get.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The start, the menus, the settings store, the resume prompt. */
public class MenuTest {
    GameCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void startGoesFromSplashAndLogoThroughLoadingToMenu() throws Exception {
        canvas.setState(canvas.stateSplash);
        Phone.press(Canvas.KEY_NUM1);
        assertEquals(canvas.stateIntro, Phone.state());
        // The logo lasts 31 paints and loading another 11 before the menu appears with its images
        // loaded.
        Phone.paint(31);
        assertEquals(canvas.stateLoading, Phone.state());
        Phone.paint(10);
        assertEquals(canvas.stateLoading, Phone.state());
        Phone.paint(1);
        assertEquals(canvas.stateMenu, Phone.state());
        assertNotNull(canvas.unitsImage);
        assertNotNull(canvas.bangImage);
    }

    @Test
    public void menuMovesThroughFiveItemsAndOpensTheOneShown() throws Exception {
        // Six presses down stop on the last of five items, index 4, instead of wrapping.
        for(int i = 0; i < 6; i++)
            Phone.press(Phone.code(Canvas.DOWN));
        assertEquals(4, Phone.get("selection"));
        Phone.press(Phone.code(Canvas.UP));
        Phone.press(Phone.code(Canvas.UP));
        Phone.press(Phone.code(Canvas.FIRE));
        assertEquals(canvas.stateHelp, Phone.state());
        canvas.setState(canvas.stateMenu);
        Phone.press(Phone.code(Canvas.DOWN));
        // Soft key -6 opens the selected item like fire: item 1 opens options.
        Phone.press(-6);
        assertEquals(canvas.stateOptions, Phone.state());
    }

    @Test
    public void settingsToggleOnTheSelectedRowAndAreReadBackAtTheNextStart() throws Exception {
        canvas.setState(canvas.stateOptions);
        // Fire toggles the selected row: row 0 goes to 1, and row 1 goes 1, 0, then 1 again.
        Phone.press(Phone.code(Canvas.FIRE));
        assertEquals(1, canvas.optionValues[0]);
        Phone.press(Phone.code(Canvas.DOWN));
        Phone.press(Phone.code(Canvas.FIRE));
        assertEquals(1, canvas.optionValues[1]);
        Phone.press(Phone.code(Canvas.FIRE));
        assertEquals(0, canvas.optionValues[1]);
        Phone.press(Phone.code(Canvas.FIRE));
        Phone.paint(1);
        Phone.press(-7);
        assertEquals(canvas.stateMenu, Phone.state());

        // Entering the thanks state stores the settings; a new canvas reads them back, and with
        // the store deleted it starts from zeros.
        canvas.setState(canvas.stateThanks);
        GameCanvas next = new GameCanvas();
        next.stopThread();
        assertArrayEquals(new int[] {1, 1, 0}, next.optionValues);

        RecordStore.deleteRecordStore("sound");
        next = new GameCanvas();
        next.stopThread();
        assertArrayEquals(new int[] {0, 0, 0}, next.optionValues);
        // The shared canvas is reset so later tests start with settings off.
        canvas.optionValues[0] = 0;
        canvas.optionValues[1] = 0;
    }

    @Test
    public void helpOpensATopicPagesThroughItAndBacksOut() throws Exception {
        canvas.setState(canvas.stateHelp);
        Phone.press(Phone.code(Canvas.DOWN));
        Phone.press(Phone.code(Canvas.DOWN));
        Phone.press(Phone.code(Canvas.FIRE));
        assertEquals(1, Phone.get("inHelpPage"));
        assertEquals(0, Phone.get("pageStart"));
        int perPage = ((Integer) Phone.get("linesPerPage")).intValue();
        // Down and fire each advance the page by linesPerPage lines and up goes back; -7 leaves
        // the page and then help.
        Phone.press(Phone.code(Canvas.DOWN));
        assertEquals(perPage, Phone.get("pageStart"));
        Phone.press(Phone.code(Canvas.UP));
        assertEquals(0, Phone.get("pageStart"));
        Phone.press(Phone.code(Canvas.FIRE));
        assertEquals(perPage, Phone.get("pageStart"));
        Phone.paint(1);
        Phone.press(-7);
        assertEquals(0, Phone.get("inHelpPage"));
        Phone.press(-7);
        assertEquals(canvas.stateMenu, Phone.state());
    }

    @Test
    public void aboutScrollsTheCreditsUpInALoop() throws Exception {
        for(int i = 0; i < 3; i++)
            Phone.press(Phone.code(Canvas.DOWN));
        Phone.press(Phone.code(Canvas.FIRE));
        assertEquals(canvas.stateCredits, Phone.state());
        int top = ((Integer) Phone.get("scrollY")).intValue();
        // scrollY drops by one per paint; 5 + top + range - 4 paints, top + range + 1 in all,
        // bring it back to top.
        Phone.paint(5);
        assertEquals(top - 5, Phone.get("scrollY"));
        int range = ((Integer) Phone.get("scrollRange")).intValue();
        Phone.paint(top + range - 4);
        assertEquals(top, Phone.get("scrollY"));
        Phone.press(-7);
        assertEquals(canvas.stateMenu, Phone.state());
    }

    @Test
    public void hiddenCanvasShowsTheResumePromptUntilAKey() throws Exception {
        canvas.setState(canvas.stateOptions);
        canvas.hideNotify();
        assertTrue(((Boolean) Phone.get("paused")).booleanValue());
        Phone.paint(1);
        // The key that clears the pause is used up: the menu selection and state do not change.
        Phone.press(Phone.code(Canvas.DOWN));
        assertFalse(((Boolean) Phone.get("paused")).booleanValue());
        assertEquals(0, Phone.get("selection"));
        assertEquals(canvas.stateOptions, Phone.state());
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndAtTheWidth() {
        assertArrayEquals(new String[] {"ab", "cd"}, GameCanvas.wrapText("ab\ncd", 100, GameCanvas.font));
        assertArrayEquals(new String[] {"a", "", "b"}, GameCanvas.wrapText("a\n\nb", 100, GameCanvas.font));
        assertArrayEquals(new String[] {""}, GameCanvas.wrapText("", 100, GameCanvas.font));
        int w = GameCanvas.font.stringWidth("m");
        // With a width of two m's, five m's break into lines of 2, 2 and 1.
        assertArrayEquals(new String[] {"mm", "mm", "m"}, GameCanvas.wrapText("mmmmm", 2 * w, GameCanvas.font));
    }

    @Test
    public void exitShowsThanksSavesTheSettingsAndDestroysTheMidlet() throws Exception {
        canvas.optionValues[0] = 1;
        for(int i = 0; i < 4; i++)
            Phone.press(Phone.code(Canvas.DOWN));
        Phone.press(Phone.code(Canvas.FIRE));
        assertEquals(canvas.stateThanks, Phone.state());
        RecordStore store = RecordStore.openRecordStore("sound", false);
        // Exit saves the settings in four records of the sound store, the first holding setting 0
        // as text; 17 paints later the MIDlet is gone.
        assertEquals(4, store.getNumRecords());
        assertEquals("1", new String(store.getRecord(1)));
        store.closeRecordStore();
        canvas.optionValues[0] = 0;
        Phone.paint(17);
        assertNotSame(Front.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
