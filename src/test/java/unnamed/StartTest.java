package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletOpensTheTitleScreen() throws Throwable {
        Emulator.run(StartTest.class, "opensTitle");
    }

    /** The MIDlet shows its canvas and the title screen runs whole frames (debugText ends in "ok"). */
    public static void opensTitle() {
        Emulator.waitFor(TitleScreen.class);
        assertTrue(AppContext.display.getCurrent() instanceof ScreenHost);
        boolean frameDone = false;
        for (int i = 0; i < 20 && !frameDone; i++) {
            frameDone = AppContext.screens.debugText.endsWith("ok");
            Emulator.sleep(20);
        }
        assertTrue(frameDone);
    }
}
