import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, with the system class loader so that
 * GameCanvas.instance is the live canvas, and plays it as a user does: keys go through the
 * emulator's display, in order with the frames the game paints.
 */
final class GameDriver {
    /**
     * Key codes as the emulator's device sends them: negative for the arrows and soft keys,
     * character codes for * and #.
     */
    static final int UP = -1, DOWN = -2, SELECT = -5;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8, STAR = 42, POUND = 35;
    /**
     * Values of the canvas's screenState field.
     */
    static final int SPLASH = 0, MENU = 1, GAME = 2, OPTIONS = 3, SHOP = 5, HELP = 6, ABOUT = 7, SCORE = 8, WIN = 9, NAME = 10;

    /**
     * Display of the running MIDlet; start and restart set it, and onEventThread queues its work
     * on it.
     */
    private static Display display;

    private GameDriver() {
    }

    /** Starts the emulator with the MIDlet and waits for the main menu after the two logos. */
    static GameCanvas start() {
        Headless.main(new String[] {"--usesystemclassloader", "MainMidlet"});
        waitFor("the canvas", () -> GameCanvas.instance != null, 10000);
        display = Display.getDisplay(MainMidlet.instance);
        // The limit covers both logo screens.
        waitFor("the main menu", () -> screen() == MENU, 20000);
        return GameCanvas.instance;
    }

    /**
     * Starts the MIDlet again in the same emulator, as its launcher does after EXIT. A phone gives
     * the new run fresh static fields; this JVM keeps them, so the one flag that tells a first start
     * from a pause is set back to its initial value.
     */
    static GameCanvas restart() {
        final GameCanvas old = GameCanvas.instance;
        final Common emulator = (Common) MIDletBridge.getMicroEmulator();
        // The ended MIDlet must be gone and the launcher on screen before a new run is started.
        waitFor("the launcher", () -> {
            MIDletContext launcher = MIDletBridge.getMIDletContext(emulator.getLauncher());
            return launcher != null && launcher.getMIDletAccess().getDisplayAccess() != null
                    && launcher.getMIDletAccess().getDisplayAccess().getCurrent() != null;
        }, 10000);
        setStatic("firstStart", Boolean.TRUE);
        emulator.initMIDlet(true);
        // GameCanvas.instance still holds the ended run's canvas until the new one replaces it.
        waitFor("the new canvas", () -> GameCanvas.instance != old, 10000);
        display = Display.getDisplay(MainMidlet.instance);
        waitFor("the main menu", () -> screen() == MENU, 20000);
        return GameCanvas.instance;
    }

    /**
     * Polls every 20 ms and fails the test once millis have passed; a condition that is already
     * true returns at once.
     */
    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turned into an unchecked exception so that callers need not declare
            // InterruptedException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keys enter through the MIDlet's DisplayAccess, the path a device key takes.
     */
    private static DisplayAccess input() {
        return MIDletBridge.getMIDletAccess(MainMidlet.instance).getDisplayAccess();
    }

    /** Like a player, waits for a new screen to settle: the canvas ignores keys for its first frames. */
    private static void settle() {
        waitFor("the screen to take keys", () -> !is("busy") && !is("transitioning"), 5000);
    }

    /** A key pressed and let go, as the device sends it; returns once the canvas has handled it. */
    static void press(int key) {
        // A key sent while the screen is busy or transitioning would be dropped.
        settle();
        DisplayAccess input = input();
        input.keyPressed(key);
        input.keyReleased(key);
        // The empty call is queued behind the key events, so it returns after the canvas has
        // handled them; a key such as EXIT may end the MIDlet.
        onEventThread(() -> null, true);
        // no thumb is faster than a frame: some screens take in a choice when they draw it
        sleep(40);
    }

    /**
     * Presses without releasing, for moves that last over frames; pair it with release.
     */
    static void hold(int key) {
        settle();
        input().keyPressed(key);
        sync();
    }

    static void release(int key) {
        input().keyReleased(key);
        sync();
    }

    /** Opens entry {@code index} of the main menu with the select key. */
    static void open(int index) {
        // At most eight DOWN presses, then SELECT takes whatever entry is framed, even if index
        // was never reached.
        for (int i = 0; i < 8 && GameCanvas.instance.menuIndex != index; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Runs code on the emulator's event thread, between two frames, and returns its result. */
    static Object onEventThread(final Callable code) {
        return onEventThread(code, false);
    }

    /**
     * With midletMayEnd false the MIDlet must still be running; the wait ends early if it stops
     * while the code is queued.
     */
    private static Object onEventThread(final Callable code, boolean midletMayEnd) {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        final CountDownLatch done = new CountDownLatch(1);
        final MainMidlet midlet = MainMidlet.instance;
        assertTrue("the MIDlet has ended", midletMayEnd || MIDletBridge.getMIDletContext(midlet) != null);
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    result.set(code.call());
                } catch (Throwable e) {
                    failure.set(e);
                } finally {
                    done.countDown();
                }
            }
        });
        // a MIDlet that ends (EXIT) runs nothing more on its display
        waitFor("the event thread", () -> done.getCount() == 0 || MIDletBridge.getMIDletContext(midlet) == null, 10000);
        // A failure inside code reaches the test thread as IllegalStateException, with the
        // original as its cause.
        if (failure.get() != null) {
            throw new IllegalStateException(failure.get());
        }
        return result.get();
    }

    /**
     * Lets the code given to onEventThread throw checked exceptions, as reflection and RecordStore
     * calls do.
     */
    interface Callable {
        Object call() throws Exception;
    }

    /**
     * Returns once everything queued on the event thread before it has run.
     */
    static void sync() {
        onEventThread(() -> null);
    }

    /** The first record of a record store, read between two frames; null when there is no such store. */
    static DataInputStream record(final String name) {
        // Only record 1 is read, and the store is closed again before the stream is returned.
        return (DataInputStream) onEventThread(() -> {
            if (!GameCanvas.recordStoreExists(name)) {
                return null;
            }
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] bytes = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(bytes));
        });
    }

    static int screen() {
        // -1 before any canvas exists, so a wait for a screen cannot match too early.
        return GameCanvas.instance == null ? -1 : ((Number) get("screenState")).intValue();
    }

    static boolean is(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    /** Steps bought of upgrade {@code upgrade}: Health, Speed, Magic, Fire. */
    static int upgradeLevel(int upgrade) {
        return ((byte[]) get("upgradeLevels"))[upgrade];
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    /** Reads a field of the live canvas that nothing on the screen gives away. */
    static Object get(String name) {
        try {
            // Reads on the calling thread, not between frames; callers that need a settled value
            // poll it with waitFor.
            return field(name).get(GameCanvas.instance);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets fields of the live canvas (name, value, ...) between two frames; each test says why it needs them. */
    static void set(final Object... namesAndValues) {
        onEventThread(() -> {
            // Names and values alternate; each value must be boxed as the field's type or a type
            // that widens to it.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                field((String) namesAndValues[i]).set(GameCanvas.instance, namesAndValues[i + 1]);
            }
            return null;
        });
    }

    private static void setStatic(String name, Object value) {
        try {
            // A null owner because the field is static.
            field(name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a private method of the live canvas on the event thread. */
    static Object call(final String name) {
        return onEventThread(() -> {
            // Only methods without parameters can be called.
            Method method = GameCanvas.class.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(GameCanvas.instance);
        });
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class, not at its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The state of the MIDI player behind sound slot {@code slot} of the canvas. */
    static int soundState(int slot) {
        return soundState(GameCanvas.instance.sounds[slot]);
    }

    static int soundState(SoundPlayer sound) {
        // One of Player's state constants, from UNREALIZED to CLOSED.
        return ((Player) field(sound, "player")).getState();
    }
}
