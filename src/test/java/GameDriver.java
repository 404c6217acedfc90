import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import org.junit.After;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the game once per test JVM in MicroEmulator's headless host and presses its keys on the
 * host's event thread, the way the host delivers them.
 */
public class GameDriver {
    public static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, SELECT = 20, SOFT1 = 21, SOFT2 = 22;

    public interface Condition {
        boolean holds() throws Exception;
    }

    private static boolean started;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public static synchronized SniperGame start() throws Exception {
        if (!started) {
            started = true;
            PrintStream err = System.err;
            System.setErr(new PrintStream(new OutputStream() {
                public void write(int b) {
                    err.write(b);
                    printed.write(b);
                }
            }, true));
            Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
        }
        waitFor(() -> Midlet.instance != null && Midlet.instance.canvas != null);
        return game();
    }

    /** The game and the host print the exceptions they catch; none may have been caught. */
    @After
    public void nothingThrown() {
        String text = printed.toString();
        printed.reset();
        assertFalse(text, text.contains("Exception"));
    }

    public static SniperGame game() {
        return (SniperGame) Midlet.instance.canvas;
    }

    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached; screen " + GameState.screen);
            }
            Thread.sleep(5);
        }
    }

    public interface Action {
        void run() throws Exception;
    }

    /** Runs on the host's event thread and waits until it has run. */
    public static void onEventThread(Action action) throws Exception {
        final boolean[] done = {false};
        final Throwable[] failure = {null};
        Display.getDisplay(Midlet.instance).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable ex) {
                failure[0] = ex;
            }
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            while (!done[0]) {
                done.wait(20000);
            }
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw (Exception) failure[0];
        }
    }

    public static Object callOnEventThread(String method, Object... args) throws Exception {
        Object[] result = {null};
        onEventThread(() -> result[0] = call(method, args));
        return result[0];
    }

    /** Presses and releases a key on a screen that handles it in keyPressed. */
    public static void press(int code) throws Exception {
        onEventThread(() -> {
            game().keyPressed(code);
            game().keyReleased(code);
        });
    }

    /** Presses a key in play and holds it until the game loop has read it once. */
    public static void hold(int code) throws Exception {
        onEventThread(() -> game().keyPressed(code));
        waitFor(() -> !(Boolean) get("keyDown") || GameState.screen != 2 && GameState.screen != 4);
    }

    public static void release() throws Exception {
        onEventThread(() -> game().keyReleased(0));
    }

    public static void pressInPlay(int code) throws Exception {
        hold(code);
        release();
    }

    /** Holds a key for a few frames of the game loop, as a person's press does. */
    public static void pressFrames(int code, int frames) throws Exception {
        onEventThread(() -> game().keyPressed(code));
        int tick = GameState.tick;
        waitFor(() -> GameState.tick > tick + frames);
        release();
    }

    public static Object get(String name) throws Exception {
        Field field = SniperGame.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game());
    }

    public static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) throws Exception {
        Field field = SniperGame.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(game(), value);
    }

    public static Object call(String name, Object... args) throws Exception {
        for (Method method : SniperGame.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(game(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Brings the game back to the title menu from any screen, with the given item selected. */
    public static void toTitle(int item) throws Exception {
        waitFor(() -> GameState.screen != 64 && GameState.screen != 128);
        while (GameState.screen != 32) {
            switch (GameState.screen) {
            case 2:
            case 4:
                press(SOFT1);
                break;
            case 2048:
                while (getInt("menuIndex") != 3) {
                    press(UP);
                }
                press(SELECT);
                break;
            case 8:
            case 16:
                press(SELECT);
                break;
            default:
                press(SOFT1);
                break;
            }
        }
        if ((Boolean) get("titleFirstShown")) {
            press(SELECT);
        }
        while (getInt("titleSelection") != item) {
            press(DOWN);
        }
    }

    public static Tower[] buildings() throws Exception {
        return (Tower[]) get("buildings");
    }

    public static Walker[] enemies() throws Exception {
        return (Walker[]) get("enemies");
    }

    /** Starts a new game and plays level n, loaded through the pause menu. */
    public static void playLevel(int level) throws Exception {
        newGame();
        if (level != 1) {
            press(SOFT1);
            onEventThread(() -> {
                set("levelNumber", level);
                call("loadLevel", level);
            });
            resume();
        }
    }

    /** Leaves the pause menu by its first item. */
    public static void resume() throws Exception {
        while (getInt("menuIndex") != 0) {
            press(UP);
        }
        press(SELECT);
        waitFor(() -> GameState.screen == 2 || GameState.screen == 4);
    }

    /** Switches the map to mode 1 (free), 2 (buildings) or 3 (enemies) with the right soft key. */
    public static void mode(int page) throws Exception {
        while (getInt("mapMode") != page) {
            pressInPlay(SOFT2);
        }
    }

    /** Selects the guard in enemy mode and opens the aiming view on it. */
    public static void aimAt(Walker guard) throws Exception {
        mode(3);
        for (int i = 0; get("selectedEnemy") != guard; i++) {
            assertTrue("guard not in the ring", i < 10);
            pressInPlay(LEFT);
        }
        pressInPlay('0');
        waitFor(() -> GameState.screen == 4);
    }

    /** Moves the crosshair to the middle of the guard's body and fires. */
    public static void shootBody() throws Exception {
        Walker guard = (Walker) get("selectedEnemy");
        while (getInt("swayBaseY") - guard.sniperY < 18) {
            pressInPlay(DOWN);
        }
        while (getInt("swayBaseY") - guard.sniperY > 22) {
            pressInPlay(UP);
        }
        pressInPlay(SELECT);
    }

    public static void killSelected() throws Exception {
        Walker guard = (Walker) get("selectedEnemy");
        while (guard.alive) {
            assertTrue("out of shots", getInt("bulletCount") > 0);
            shootBody();
        }
    }

    /** Walks the building ring in building mode to the given building and moves in. */
    public static void walkTo(Tower building) throws Exception {
        mode(2);
        for (int i = 0; get("pendingTarget") != building; i++) {
            assertTrue("building not in the ring", i < 10);
            pressInPlay(LEFT);
        }
        pressInPlay(SELECT);
    }

    /** Wins level 1: kills its guard and moves into the goal building. */
    public static void winLevelOne() throws Exception {
        Tower[] buildings = buildings();
        if (enemies()[1].alive) {
            aimAt(enemies()[1]);
            killSelected();
            pressInPlay('0');
        }
        walkTo(buildings[1]);
        walkTo(buildings[0]);
        waitFor(() -> GameState.screen == 8);
        int tick = GameState.tick;
        waitFor(() -> GameState.tick > tick + 1);
    }

    /** Reads the record store the game saves to: the ten scores, then the sound flag. */
    public static int[] storedRecords() throws Exception {
        int[] records = new int[11];
        onEventThread(() -> {
            RecordStore store = RecordStore.openRecordStore("SNIPERRIFLE2200511", false);
            for (int i = 0; i < 10; i++) {
                records[i] = SniperGame.readInt(store.getRecord(i + 1));
            }
            records[10] = store.getRecord(11)[0];
            store.closeRecordStore();
        });
        return records;
    }

    public static int[] storedScores() throws Exception {
        return Arrays.copyOf(storedRecords(), 10);
    }

    /** Starts a new game from the title and confirms the level 1 briefing. */
    public static void newGame() throws Exception {
        toTitle(0);
        press(SELECT);
        press(SELECT);
        waitFor(() -> GameState.screen == 2);
    }
}
