/*
 * Shows another screen over a running level, the way an incoming call would. With marks still to
 * find, the game goes to the game menu and keeps its mark; with all six found, it goes to the won
 * screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptionTest {

    /**
     * The swap runs on the event thread, so it is ordered with the game's own key and paint
     * events.
     */
    private static void interrupt() throws Exception {
        Phone.onEventThread(() -> Display.getDisplay(Phone.app).setCurrent(new Form("Incoming call")));
    }

    @Test
    public void aHiddenLevelLeavesToTheGameMenuOrTheWonScreen() throws Exception {
        Phone.startAtMenu();
        Phone.choose("New game");
        Phone.waitForPlay();
        int[][] spots = (int[][]) Phone.field(Phone.game, "differences");
        Phone.markAt(spots[0]);
        interrupt();
        Phone.waitForCanvas(5);
        assertEquals(1, Phone.game.marksPlaced);

        Phone.press(Phone.KEY_FIRE);
        Phone.waitForCanvas(4);
        for (int i = 1; i < 6; i++) {
            Phone.markAt(spots[i]);
        }
        interrupt();
        Phone.waitForCanvas(8);
        // reached by the interruption, before the countdown to the won screen ran out
        assertTrue(Phone.game.resultDelay > 0);
    }
}
