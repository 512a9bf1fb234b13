package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the game in MicroEmulator without a window, loaded by the emulator's own MIDlet class
 * loader at 240x320 with an in-memory record store, and drives it by key codes. A test body runs
 * inside that class loader, so it sees the running game's classes and statics.
 */
public final class Emulator {
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    /**
     * Starts a fresh game and runs the static method of the test class inside its class loader.
     */
    public static void run(final Class testClass, final String method) throws Throwable {
        final Common common = new Common(new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(final String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(final String url) {
                return false;
            }
        });
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "unnamed.AppContext"})), null, J2SEDevice.class);
        common.initMIDlet(true);
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        try {
            midlet.getClass().getClassLoader().loadClass(testClass.getName()).getMethod(method).invoke(null);
        }
        catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
        finally {
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        }
    }

    /** Presses and releases a key on the game's canvas, then leaves the game a few frames to react. */
    public static void press(final int key) {
        final ScreenHost host = (ScreenHost) AppContext.display.getCurrent();
        host.keyPressed(key);
        sleep(120);
        host.keyReleased(key);
        sleep(300);
    }

    public static void press(final int key, final int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * Starts a new game from the title screen as a player does: New game, skip the opening, keep
     * the settings, skip the next scene, and waits for chapter 1's map.
     */
    public static GameMenuScreen newGame() {
        waitFor(TitleScreen.class);
        press(FIRE);
        waitFor(StoryScreen.class);
        press(RIGHT_SOFT);
        waitFor(SettingsScreen.class);
        press(LEFT_SOFT);
        waitFor(StoryScreen.class);
        press(RIGHT_SOFT);
        return (GameMenuScreen) waitFor(GameMenuScreen.class);
    }

    /** The screen the manager runs now, or null while it switches. */
    public static GameTimer screen() {
        return AppContext.screens != null && ((Short) field(AppContext.screens, "state")).shortValue() == 0 ? (GameTimer) field(AppContext.screens, "currentScreen") : null;
    }

    /** A private field of a game object, read by reflection. */
    public static Object field(final Object owner, final String name) {
        try {
            final Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Waits until a screen of the given class runs, and returns it. */
    public static GameTimer waitFor(final Class screenClass) {
        for (int i = 0; i < 300; i++) {
            final GameTimer screen = screen();
            if (screenClass.isInstance(screen)) {
                sleep(300);
                return screen;
            }
            sleep(50);
        }
        throw new AssertionError(screenClass.getName() + " never ran; the screen is " + screen());
    }

    public static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
