/*
 * Runs the MIDlet three times over record stores kept in files. The first run turns music off and
 * quits. The second places two marks and holds POUND, which ends the MIDlet. The third checks that
 * the options, level, marks and time left came back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuitAndRestoreTest {

    /**
     * TemporaryFolder gives each run an empty folder, so no record store left from an earlier run
     * is read.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void quitAndPoundSaveWhatTheNextStartRestores() throws Exception {
        // MicroEmulator keeps file record stores under the user's home
        System.setProperty("user.home", home.getRoot().getPath());

        Phone.startAtMenu("file");
        Phone.choose("Options");
        Phone.waitForScreen(10);
        Form options = (Form) Phone.current();
        Phone.onEventThread(() -> ((ChoiceGroup) options.get(0)).setSelectedIndex(1, true));
        Phone.command("Back");
        Phone.waitForScreen(2);
        Phone.command("Quit");
        Phone.waitFor("the MIDlet's end", () -> !Phone.running());

        // options only: no level to continue
        Phone.startAtMenu("file");
        assertFalse(Phone.app.musicOn);
        assertEquals("New game", ((List) Phone.current()).getString(0));
        Phone.choose("New game");
        Phone.waitForPlay();
        int[][] spots = (int[][]) Phone.field(Phone.game, "differences");
        Phone.markAt(spots[1]);
        Phone.markAt(spots[4]);
        int timeLeft = Phone.game.timeLeft;
        Phone.hold(Phone.KEY_POUND);
        Phone.waitFor("the MIDlet's end", () -> !Phone.running());

        Phone.startAtMenu("file");
        assertFalse(Phone.app.musicOn);
        assertEquals("Continue...", ((List) Phone.current()).getString(0));
        assertEquals(0, Phone.game.currentLevel);
        assertEquals(2, Phone.game.marksPlaced);
        // Time may have run down between the read above and the save, but by less than 1000 units.
        assertTrue(Phone.game.timeLeft <= timeLeft && Phone.game.timeLeft > timeLeft - 1000);
        boolean[] marked = new boolean[6];
        // A mark counts as placed when its third entry is 0 or more; only the marks for
        // differences 1 and 4 should be.
        for (int i = 0; i < 6; i++) {
            marked[i] = Phone.game.marks[i][2] >= 0;
        }
        assertArrayEquals(new boolean[] { false, true, false, false, true, false }, marked);
    }
}
