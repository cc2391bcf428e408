import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet App in MicroEmulator's Headless launcher as the N70, in this JVM, and drives it
 * as a player does: list entries and their commands, and key presses on the game's canvas.
 */
final class Phone {

    static final int KEY_1 = 49, KEY_3 = 51, KEY_LEFT = 52, KEY_FIRE = 53,
            KEY_RIGHT = 54, KEY_DOWN = 56, KEY_0 = 48, KEY_STAR = 42, KEY_POUND = 35, SOFT_MENU = -7;

    static App app;
    static GameTask game;

    private Phone() {
    }

    /** Starts the MIDlet with the record store kept in memory or in files ("memory" or "file"). */
    static void start(String rms) throws Exception {
        Headless.main(new String[] { "--device", "org/microemu/device/default/nokia-n70.xml",
                "--rms", rms, "--appclassloader", "system", "App" });
        app = (App) MIDletBridge.getCurrentMIDlet();
        game = (GameTask) field(app, "game");
    }

    /** Starts the MIDlet and skips the splash or the fade with a key, as a player may. */
    static void startAtMenu() throws Exception {
        startAtMenu("memory");
    }

    static void startAtMenu(String rms) throws Exception {
        start(rms);
        waitFor("the splash", () -> (game.state == 0 || game.state == 1) && current() instanceof Canvas);
        press(KEY_FIRE);
        waitForScreen(2);
    }

    /** Reads a field that the game keeps to itself; a class as owner gives its static field. */
    static Object field(Object owner, String name) {
        try {
            Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int gameInt(String name) {
        return ((Integer) field(game, name)).intValue();
    }

    /** Whether SoundPlayer's MIDI player is playing the music. */
    static boolean musicPlaying() {
        return ((Player[]) field(SoundPlayer.class, "players"))[0].getState() == Player.STARTED;
    }

    static Displayable current() {
        return Display.getDisplay(app).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what + "; state " + game.state);
            }
            Thread.sleep(10);
        }
    }

    /** Waits for a list or form screen of App (its state and its displayable). */
    static void waitForScreen(int state) throws Exception {
        waitFor("screen " + state, () -> game.state == state);
        // the event that set the state ends first, then the switch of displayable that it posted
        onEventThread(() -> { });
        onEventThread(() -> { });
    }

    /** Waits for a canvas state of GameTask, shown and painted once, so that keys are taken. */
    static void waitForCanvas(int state) throws Exception {
        waitFor("canvas state " + state, () -> game.state == state && current() instanceof Canvas);
        frame();
    }

    static boolean running() {
        return MIDletBridge.getMIDletContext(app) != null;
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action on the emulator's event thread, where keys, commands and paints run. */
    static void onEventThread(Action action) throws Exception {
        Exception[] failure = new Exception[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(app).callSerially(() -> {
            try {
                action.run();
            } catch (Exception e) {
                failure[0] = e;
            }
            done.countDown();
        });
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread did not answer");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Lets what is queued run, then one whole frame of the canvas. */
    static void frame() throws Exception {
        if (!running()) {
            return;
        }
        onEventThread(() -> { });
        Displayable d = current();
        if (d instanceof Canvas) {
            ((Canvas) d).repaint();
            ((Canvas) d).serviceRepaints();
        }
    }

    static void frames(int n) throws Exception {
        while (n-- > 0) {
            frame();
        }
    }

    /** Holds a key down on the game's canvas, as the emulator hands it on. */
    static void hold(int key) throws Exception {
        frame();
        onEventThread(() -> ((GameCanvas) current()).keyPressed(key));
    }

    static void release(int key) throws Exception {
        onEventThread(() -> ((GameCanvas) current()).keyReleased(key));
        frame();
    }

    /** A short press: down and up before the next frame. */
    static void press(int key) throws Exception {
        frame();
        onEventThread(() -> {
            ((GameCanvas) current()).keyPressed(key);
            ((GameCanvas) current()).keyReleased(key);
        });
        frame();
    }

    /** Fires a command with this label through App's CommandListener, as a soft key does. */
    static void command(String label) {
        MIDletBridge.getMIDletAccess(app).getDisplayAccess()
                .commandAction(new Command(label, Command.OK, 1), current());
    }

    static void choose(String entry) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                command("Select");
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + list.getTitle());
    }

    /** Moves the cursor over a difference at the map's top-left spot and selects it. */
    static void markAt(int[] spot) throws Exception {
        Image map = ((Image[]) field(game, "battleImages"))[0];
        onEventThread(() -> {
            // the cursor near the 165x103 window's middle, the map scrolled as far as it goes
            game.scrollX = Math.max(0, Math.min(spot[0] - 67, map.getWidth() - 165));
            game.scrollY = Math.max(0, Math.min(spot[1] - 36, map.getHeight() - 103));
            game.cursorX = spot[0] + 1 - game.scrollX;
            game.cursorY = spot[1] + 1 - game.scrollY;
        });
        press(KEY_FIRE);
    }

    /** From the game menu: Menu jumps to the back button, which leaves; with no level Menu leaves. */
    static void backToMainMenu() throws Exception {
        while (game.state == 5 && gameInt("selection") != 2) {
            press(SOFT_MENU);
        }
        if (game.state == 5) {
            press(KEY_FIRE);
        }
        waitForScreen(2);
    }

    /** Waits for the level's intro to end. */
    static void waitForPlay() throws Exception {
        waitForCanvas(4);
        int full = game.timeLeft;
        waitFor("the intro's end", () -> game.timeLeft < full);
    }

    /** Plays the started level to the level-won screen, with the picture settled. */
    static void winLevel() throws Exception {
        waitForPlay();
        for (int[] spot : (int[][]) field(game, "differences")) {
            markAt(spot);
        }
        waitForCanvas(8);
        frames(10);
    }
}
