/*
 * Wins two levels and returns to the main menu, then works the gallery. It checks where the strip
 * starts, that a locked entry will not open, and that an open picture pans with the arrows, steps
 * between pictures with keys 1 and 3, and closes back to the strip.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GalleryTest {

    @Test
    public void anUnlockedPictureOpensPansStepsAndCloses() throws Exception {
        Phone.startAtMenu();
        Phone.choose("New game");
        Phone.winLevel();
        Phone.press(Phone.KEY_RIGHT);
        Phone.press(Phone.KEY_FIRE);
        Phone.winLevel();
        Phone.press(Phone.KEY_FIRE);
        Phone.waitForCanvas(5);
        Phone.backToMainMenu();

        Phone.choose("Gallery: Halloween");
        Phone.waitForCanvas(5);
        assertEquals(-1, Phone.game.currentLevel);
        assertEquals(3, Phone.gameInt("selection"));
        // the strip starts at the last won picture; the one after it is locked and stays shut
        assertEquals(1, Phone.gameInt("stageIndex"));
        // RIGHT steps onto the locked third picture; FIRE there leaves the state at 5, the game
        // menu.
        Phone.press(Phone.KEY_RIGHT);
        Phone.frames(5);
        Phone.press(Phone.KEY_FIRE);
        assertEquals(5, Phone.game.state);
        Phone.press(Phone.KEY_LEFT);
        Phone.frames(5);

        Phone.press(Phone.KEY_FIRE);
        Phone.waitForCanvas(11);
        Phone.frames(12);
        int mapX = Phone.gameInt("mapX");
        Phone.press(Phone.KEY_RIGHT);
        assertEquals(mapX + 1, Phone.gameInt("mapX"));
        // KEY_1 and KEY_3 set previewStage to 0 and 1. The frames after each press let the step be
        // drawn before the next key.
        Phone.press(Phone.KEY_1);
        assertEquals(0, Phone.gameInt("previewStage"));
        Phone.frames(3);
        Phone.press(Phone.KEY_3);
        assertEquals(1, Phone.gameInt("previewStage"));
        Phone.frames(3);

        Phone.press(Phone.KEY_FIRE);
        Phone.waitForCanvas(5);
        assertEquals(3, Phone.gameInt("selection"));
    }
}
