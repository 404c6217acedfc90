/*
 * Drives the title menu of one shared game and checks each screen it opens, the help paging, the
 * score table and the sound setting. The game is started once for the class, after the audio
 * output file is deleted, so the music check sees only samples written during this run. Tests that
 * rewrite the record store or the in-memory score table put the saved values back before
 * returning, because later tests reuse the same game and the same store.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu and the screens it opens. */
public class MenuTest extends GameDriver {
    /**
     * Raw audio output read by the music check, which treats any non-zero byte in it as sound
     * actually produced.
     */
    private static final File AUDIO = new File("target/sound.raw");

    @BeforeClass
    public static void startGame() throws Exception {
        AUDIO.delete();
        start();
    }

    @Test
    public void titleMenuWrapsAndOpensItsScreens() throws Exception {
        toTitle(0);
        // The title menu wraps: UP from item 0 lands on the last item, 5, and DOWN from 5 comes
        // back to 0.
        press(UP);
        assertEquals(5, getInt("titleSelection"));
        press(DOWN);
        assertEquals(0, getInt("titleSelection"));
        // Screen codes expected for title items 1 to 4; index 0 is only a placeholder, because
        // item 0 starts a game and the loop begins at 1.
        int[] screens = {16, 4096, 512, 256, 1024};
        for (int item = 1; item < screens.length; item++) {
            toTitle(item);
            press(SELECT);
            assertEquals(screens[item], GameState.screen);
        }
    }

    @Test
    public void helpShowsSevenLinesAPageAndTurnsWithinBounds() throws Exception {
        toTitle(3);
        press(SELECT);
        assertEquals(256, GameState.screen);
        String[] lines = (String[]) get("helpPages");
        for (String line : lines) {
            // Each help line holds at most 10 characters.
            assertTrue(line.length() <= 10);
        }
        int pages = getInt("helpPageCount");
        // Seven lines fit on a page, so the page count is the line count rounded up: 15 lines give
        // (15 + 6) / 7 = 3 pages.
        assertEquals((lines.length + 6) / 7, pages);
        // LEFT on the first page stays at 0, and pressing RIGHT two more times than there are
        // pages still stops at the last page.
        press(LEFT);
        assertEquals(0, getInt("helpPageIndex"));
        press(RIGHT);
        assertEquals(1, getInt("helpPageIndex"));
        for (int i = 0; i < pages + 2; i++) {
            press(RIGHT);
        }
        assertEquals(pages - 1, getInt("helpPageIndex"));
        press(SOFT1);
        assertEquals(32, GameState.screen);
    }

    private static void writeRecord(int id, byte[] data) throws Exception {
        onEventThread(() -> {
            RecordStore store = RecordStore.openRecordStore("SNIPERRIFLE2200511", false);
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        });
    }

    @Test
    public void highScoresAreReadFromTheRecordStoreAndShown() throws Exception {
        // The current ten stored scores are kept so they can be written back at the end; records 1
        // to 10 hold one four-byte score each.
        int[] saved = storedScores();
        int[] scores = {9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000, 500};
        byte[] buffer = new byte[4];
        for (int i = 0; i < 10; i++) {
            SniperGame.writeInt(scores[i], buffer);
            // Each record gets its own copy of the four bytes, because buffer is refilled on the
            // next pass.
            writeRecord(i + 1, buffer.clone());
        }
        // loadScores runs on the event thread, the same thread the game's own calls run on, and
        // reads the records into highScores.
        callOnEventThread("loadScores");
        assertArrayEquals(scores, (int[]) get("highScores"));
        toTitle(2);
        press(SELECT);
        assertEquals(512, GameState.screen);
        press(SOFT1);
        assertEquals(32, GameState.screen);
        // Writes the saved scores back and reloads them, so later tests see the table as it was.
        for (int i = 0; i < 10; i++) {
            SniperGame.writeInt(saved[i], buffer);
            writeRecord(i + 1, buffer.clone());
        }
        callOnEventThread("loadScores");
    }

    @Test
    public void scoreTableKeepsTheTenHighestInDescendingOrder() throws Exception {
        // This is the game's own array, so changes made by insertScore show up in table directly,
        // and the saved copy is written back into it at the end.
        int[] table = (int[]) get("highScores");
        int[] saved = table.clone();
        // The ten inserts come in mixed order; all ten must push out every existing score and end
        // sorted from highest down.
        int[] inserts = {3000000, 1000000, 7000000, 2000000, 10000000, 5000000, 4000000, 9000000, 6000000, 8000000};
        for (int score : inserts) {
            callOnEventThread("insertScore", score);
        }
        int[] expected = {10000000, 9000000, 8000000, 7000000, 6000000, 5000000, 4000000, 3000000, 2000000, 1000000};
        assertArrayEquals(expected, table);
        // 1500000 falls between 2000000 and 1000000, so it takes the last slot and 1000000 drops
        // off the table.
        callOnEventThread("insertScore", 1500000);
        assertEquals(1500000, table[9]);
        assertEquals(2000000, table[8]);
        System.arraycopy(saved, 0, table, 0, 10);
    }

    @Test
    public void soundIsToggledSavedReadAndTitleMusicPlays() throws Exception {
        toTitle(0);
        // Waits until the music player has started, then checks that the title has set musicIndex
        // to 7.
        waitFor(() -> get("musicPlayer") != null && ((Player) get("musicPlayer")).getState() == Player.STARTED);
        assertEquals(7, getInt("musicIndex"));
        // A started player alone is not enough: this waits until the audio file holds a non-zero
        // sample.
        waitFor(() -> {
            byte[] audio = AUDIO.exists() ? Files.readAllBytes(AUDIO.toPath()) : new byte[0];
            for (byte sample : audio) {
                if (sample != 0) {
                    return true;
                }
            }
            return false;
        });
        toTitle(1);
        press(SELECT);
        assertEquals(4096, GameState.screen);
        // SOFT2 on the sound screen toggles the setting, and each toggle is written at once to
        // record 11 as 0 or 1.
        press(SOFT2);
        assertFalse((Boolean) get("soundOn"));
        assertEquals(0, storedRecords()[10]);
        press(SOFT2);
        assertTrue((Boolean) get("soundOn"));
        assertEquals(1, storedRecords()[10]);
        // Writing record 11 directly and then calling loadSound checks the other direction: the
        // stored byte sets soundOn.
        writeRecord(11, new byte[] {0});
        callOnEventThread("loadSound");
        assertFalse((Boolean) get("soundOn"));
        writeRecord(11, new byte[] {1});
        callOnEventThread("loadSound");
        assertTrue((Boolean) get("soundOn"));
        press(SOFT1);
        assertEquals(32, GameState.screen);
    }

    @Test
    public void creditsShowAndGoBack() throws Exception {
        toTitle(4);
        press(SELECT);
        assertEquals(1024, GameState.screen);
        press(SOFT1);
        assertEquals(32, GameState.screen);
    }
}
