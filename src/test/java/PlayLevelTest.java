import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayLevelTest {

    /**
     * Holds the key until the cursor's spot on the map comes near the target; the repeat already
     * queued, and maybe one more frame, still step up to 6 pixels each.
     */
    private static void steer(int key, boolean horizontal, int target) throws Exception {
        Phone.hold(key);
        while ((horizontal ? Phone.game.cursorX + Phone.game.scrollX
                : Phone.game.cursorY + Phone.game.scrollY) < target - 9) {
            Phone.frame();
        }
        Phone.release(key);
    }

    @Test
    public void theCursorScrollsTheMapAndSixMarksEndTheLevel() throws Exception {
        Phone.startAtMenu();
        Phone.choose("New game");
        Phone.waitForPlay();
        int[][] spots = (int[][]) Phone.field(Phone.game, "differences");

        // the difference lowest on the map lies beyond the window's right and bottom edges
        int[] far = spots[0];
        for (int[] spot : spots) {
            far = spot[0] + spot[1] > far[0] + far[1] ? spot : far;
        }
        steer(Phone.KEY_RIGHT, true, far[0]);
        steer(Phone.KEY_DOWN, false, far[1]);
        assertEquals(137, Phone.game.cursorX);
        assertEquals(75, Phone.game.cursorY);
        assertTrue(Phone.game.scrollX > 0 && Phone.game.scrollY > 0);
        Phone.press(Phone.KEY_FIRE);
        assertEquals(1, Phone.game.marksPlaced);

        for (int[] spot : spots) {
            if (spot != far) {
                Phone.markAt(spot);
            }
        }
        assertEquals(6, Phone.game.marksPlaced);
        // the level ends after a short delay, not at once
        assertEquals(4, Phone.game.state);
        assertTrue(Phone.game.resultDelay > 0);
        Phone.waitForCanvas(8);
    }
}
