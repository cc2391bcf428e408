/*
 * Opens the game menu during play with one mark placed and walks its buttons. Play resumes the
 * level with the mark kept, the strip button moves the selection to 3, and selection 2 leaves for
 * the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameMenuTest {

    @Test
    public void theButtonsResumeShowTheStripLeaveAndTheCornerReturns() throws Exception {
        Phone.startAtMenu();
        Phone.choose("New game");
        Phone.waitForPlay();
        Phone.markAt(((int[][]) Phone.field(Phone.game, "differences"))[0]);
        Phone.press(Phone.SOFT_MENU);
        Phone.waitForCanvas(5);
        assertEquals(0, Phone.gameInt("selection"));

        // play resumes the level where it was left
        Phone.press(Phone.KEY_FIRE);
        Phone.waitForCanvas(4);
        assertEquals(1, Phone.game.marksPlaced);
        assertEquals(0, Phone.gameInt("introTicks"));
        Phone.press(Phone.SOFT_MENU);
        Phone.waitForCanvas(5);

        Phone.press(Phone.KEY_RIGHT);
        Phone.press(Phone.KEY_FIRE);
        assertEquals(3, Phone.gameInt("selection"));
        // Inside the strip, DOWN moves the selection to 4, and FIRE there brings it back to the
        // button at 1.
        Phone.press(Phone.KEY_DOWN);
        assertEquals(4, Phone.gameInt("selection"));
        Phone.press(Phone.KEY_FIRE);
        assertEquals(1, Phone.gameInt("selection"));

        Phone.press(Phone.KEY_RIGHT);
        Phone.press(Phone.KEY_FIRE);
        Phone.waitForScreen(2);
    }
}
