package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoryTest {
    @Test
    public void newGameReadsTheIntroPagesToChapterOnesMap() throws Throwable {
        Emulator.run(StoryTest.class, "readIntro");
    }

    @Test
    public void skippingTheIntroScenesReachesTheMap() throws Throwable {
        Emulator.run(StoryTest.class, "skipIntro");
    }

    @Test
    public void chapterEndPlaysTheStoryThenOpensTheNextMap() throws Throwable {
        Emulator.run(StoryTest.class, "endChapter");
    }

    @Test
    public void keyOneInTheIntroReturnsToTheTitle() throws Throwable {
        Emulator.run(StoryTest.class, "leaveIntro");
    }

    /** Presses a key that leaves the screen or story stage and waits for the screen that follows. */
    private static GameTimer next(final int key) {
        final int stage = AppContext.player.storyStage;
        final GameTimer screen = Emulator.screen();
        Emulator.press(key);
        for (int i = 0; i < 100 && (AppContext.player.storyStage == stage && Emulator.screen() == screen || Emulator.screen() == null); i++) {
            Emulator.sleep(50);
        }
        Emulator.sleep(300);
        return Emulator.screen();
    }

    /** Stage 0 runs over two pages (Fire turns the first, left soft the last), then the settings, then stages 1-3. */
    public static void readIntro() {
        Emulator.waitFor(TitleScreen.class);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(StoryScreen.class);
        assertEquals(0, AppContext.player.storyStage);
        assertEquals(1, AppContext.player.chapter);
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(1000);
        assertTrue(Emulator.screen() instanceof StoryScreen);
        assertEquals(0, AppContext.player.storyStage);
        assertTrue(next(Emulator.LEFT_SOFT) instanceof SettingsScreen);
        assertEquals(1, AppContext.player.storyStage);
        for (int stage = 1; stage <= 3; stage++) {
            assertTrue(next(stage == 1 ? Emulator.LEFT_SOFT : Emulator.FIRE) instanceof StoryScreen);
            assertEquals(stage, AppContext.player.storyStage);
        }
        assertTrue(next(Emulator.FIRE) instanceof GameMenuScreen);
        assertEquals(4, AppContext.player.storyStage);
        assertEquals(1, AppContext.player.chapter);
    }

    /** The right soft key ends stage 0 at its first page, and on stage 1 it jumps past stages 2 and 3. */
    public static void skipIntro() {
        Emulator.waitFor(TitleScreen.class);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(StoryScreen.class);
        assertTrue(next(Emulator.RIGHT_SOFT) instanceof SettingsScreen);
        assertTrue(next(Emulator.LEFT_SOFT) instanceof StoryScreen);
        assertTrue(next(Emulator.RIGHT_SOFT) instanceof GameMenuScreen);
        assertEquals(4, AppContext.player.storyStage);
        assertEquals(1, AppContext.player.chapter);
    }

    /**
     * The Village gate (event type 10) ends chapter 1: stage 4's four scenes (Fire pressed
     * steadily, also while its fades run), the settings, stage 5, then chapter 2's overview and map.
     * Key 1 no longer leaves the story there.
     */
    public static void endChapter() {
        Emulator.newGame();
        Emulator.press(Emulator.FIRE, 3);
        Emulator.press(Emulator.DOWN, 5);
        Emulator.press(Emulator.FIRE, 2);
        assertTrue(next(Emulator.FIRE) instanceof StoryScreen);
        assertEquals(4, AppContext.player.storyStage);
        assertEquals(2, AppContext.player.chapter);
        Emulator.press(Canvas.KEY_NUM1);
        assertTrue(Emulator.screen() instanceof StoryScreen);
        for (int i = 0; i < 12 && AppContext.player.storyStage == 4; i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitFor(SettingsScreen.class);
        assertTrue(next(Emulator.LEFT_SOFT) instanceof StoryScreen);
        assertTrue(next(Emulator.FIRE) instanceof GameMenuScreen);
        for (int i = 0; i < 100 && AppContext.pendingTransition; i++) {
            Emulator.sleep(100);
        }
        assertFalse(AppContext.pendingTransition);
        Emulator.waitFor(GameMenuScreen.class);
        assertEquals(6, AppContext.player.storyStage);
        assertEquals(2, AppContext.player.chapter);
    }

    /** Key 1 leaves stage 0 and, after the settings, stage 1 for the title. */
    public static void leaveIntro() {
        Emulator.waitFor(TitleScreen.class);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(StoryScreen.class);
        Emulator.press(Canvas.KEY_NUM1);
        Emulator.waitFor(TitleScreen.class);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(StoryScreen.class);
        next(Emulator.RIGHT_SOFT);
        assertTrue(next(Emulator.LEFT_SOFT) instanceof StoryScreen);
        Emulator.press(Canvas.KEY_NUM1);
        Emulator.waitFor(TitleScreen.class);
    }
}
