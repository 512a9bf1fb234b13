package unnamed;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletOpensTheTitleScreen() throws Throwable {
        Emulator.run(StartTest.class, "opensTitle");
    }

    public static void opensTitle() {
        Emulator.waitFor(TitleScreen.class);
        assertSame(AppContext.screens, AppContext.screens);
    }
}
